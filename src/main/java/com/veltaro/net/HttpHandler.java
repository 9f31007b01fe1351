/*
 * Android Handler that turns messages posted to its looper into HttpCaller callbacks, choosing the
 * callback by msg.what. Subclasses implement every abstract callback.
 */
package com.veltaro.net;

import android.os.Handler;
import android.os.Message;

/**
 * Handler per gestire la risposta dei download
 */
public abstract class HttpHandler extends Handler implements HttpCaller {

	@Override
	public void handleMessage(Message msg) {

		// Code 0 passes arg1 as the notify ID. Code 5 expects an HttpResponse in obj, 99 an
		// uploadprogress, and -1, -3 and -4 an HttpException. Any other code is ignored.
		switch (msg.what) {
		
		case 0:
			onRequestStart(msg.arg1);
			break;
			
		case 5:
			onResponseReady((HttpResponse) msg.obj);
			break;

		case 99:
			onResponseProgress((uploadprogress) msg.obj);
			break;			
			
		case -4:
		case -3:
		case -1:
			onResponseError((HttpException) msg.obj);	
			break;
		}
	
	}
	
	
	abstract public void onRequestStart();	

	abstract public void onRequestStart(int notifyId);	
	
	
	abstract public void onResponseReady(HttpResponse rsp);
	
	abstract public void onResponseProgress(String s);
	
	abstract public void onResponseProgress(uploadprogress s);
	
	abstract public void onResponseError( HttpException error);
	
	
	

}

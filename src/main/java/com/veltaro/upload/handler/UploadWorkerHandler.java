package com.veltaro.upload.handler;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Bridge between the upload worker's thread and the UI thread. This class
 * receives messages from the worker thread and calls the method that must be
 * executed in the UI thread.
 * 
 */
public abstract class UploadWorkerHandler extends Handler implements UploadWorkerCaller {

	@Override
	public void handleMessage(Message msg) {
		// Null for start messages, which carry the index in arg1 instead; every other case needs a
		// non-null UploadHandlerObject.
		UploadHandlerObject obj = (UploadHandlerObject) msg.obj;
		// Local constant, so the logging below is off unless edited here.
		boolean DEBUG = false;
		if (DEBUG) Log.d("UploadWorker", "- ricevoMessage" + msg.what);

		switch (msg.what) {
			case HandlerMessage_start:
				if (DEBUG) Log.d("UploadWorker", "- ricevoMessage0");
				// Reads arg1, not obj, so the sender must set arg1 for start messages.
				onUploadStart(msg.arg1);
				break;
			case HandlerMessage_progress:
				if (DEBUG) Log.d("UploadWorker", "- ricevoMessage1");
				onUploadProgress(obj.id, obj.progress, obj.info);
				break;
			case HandlerMessage_end:
				if (DEBUG) Log.d("UploadWorker", "- ricevoMessage2");
				onUploadEnd(obj.id, obj.success);
				break;
			case HandlerMessage_fail:
				if (DEBUG) Log.d("UploadWorker", "- ricevoMessage3");
				onUploadFail(obj.id, obj.reason);
				break;
			case HandlerMessage_fileprogress:
				if (DEBUG) Log.d("UploadWorker", "- ricevoMessage4");
				// File progress is routed to onUploadProgress, not onFileUploadProgress.
				onUploadProgress(obj.id, obj.progress, obj.info);
				break;
            case HandlerMessage_tokenexpired:
                if (DEBUG) Log.d("UploadWorker", "- ricevoMessage5");
                // Token expiry reaches the UI as an ordinary failure; the reason in obj tells it
                // apart.
                onUploadFail(obj.id, obj.reason);
                break;
			// Unknown codes are silently ignored.
			default:
				if (DEBUG) Log.d("uploadHandler", "message non riconosciuto");
				break;
		}
	}

	// ////////////////////////////////////
	//
	// these are the methods that must be
	// implemented in the UI thread
	//
	// ///////////////////////////////////

	abstract public void onUploadStart(int index);

	/**
	 * All callbacks run on the thread whose Looper this Handler is bound to.
	 */
	abstract public void onUploadProgress(int index, double percent, String bytesTransferred);

	abstract public void onUploadEnd(int index, boolean remove);

	abstract public void onUploadFail(int index, FailReason reason);

	abstract public void onFileUploadProgress(int index, double percent, String type);
}

/*
 * Wraps an HTTP failure and can tag it with notification and segment IDs. It flags a connection
 * error when the cause is a ConnectException or an HttpHostConnectException. Only the Throwable
 * constructors log the cause and run that check. The String constructors leave the flag false and
 * both IDs at -1.
 */
package com.veltaro.net;

import android.util.Log;

import java.net.ConnectException;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Eccezione scatenatasi durante l'HTTP Request.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1903198013393942254L;

	/**
	 * -1 means no ID was given, and only the three-argument constructor changes them.
	 */
	private int notificationID = -1, segmentID = -1;
	private boolean connectionError = false;

	public HttpException() {
		super();
		connectionError = false;
	}
	
	public HttpException(String error) {
		super(error);
	}
	
	public HttpException(String error, Exception ex){
		super(error, ex);
	}

	public HttpException( Throwable ex){
		super(ex);
		String errData;
		errData = "(soloEX)Errore:" + ex.getClass().getCanonicalName() + " - Message:" + ex.getMessage(); 
		Log.e(this.getClass().toString(), errData); 
		checkThrowable(ex);
	}

	public HttpException( Throwable ex, int notificationID, int segmentID){
		super(ex);
		String errData;
		
		errData = "Errore:" + ex.getClass().getCanonicalName() + " - Message:" + ex.getMessage();
		Log.e(this.getClass().toString(), errData); 
		checkThrowable(ex);
		this.notificationID = notificationID;
		this.segmentID = segmentID;		
	}

	
	
	/**
	 * The flag is reset first and then set for ConnectException or any subclass, or for
	 * HttpHostConnectException. Any other cause leaves it false.
	 */
	private void checkThrowable(Throwable ex) {
		// Controllo se è un Errore di tipo Connection
		connectionError = false;
		if(ex.getClass().equals(ConnectException.class)){
			connectionError = true;
		} else if(ex instanceof ConnectException){
			connectionError = true;
		} else if(ex instanceof HttpHostConnectException){
			connectionError = true;
		}
	}

	public int getNotificationID() {
		return notificationID;
	}

	public int getSegmentID() {
		return segmentID;
	}

	public boolean isConnectionError() {
		return connectionError;
	}
	
	
}

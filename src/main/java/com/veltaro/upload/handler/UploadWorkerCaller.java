/*
 * Defines the message codes that UploadWorkerHandler switches on, the failure reasons and the
 * callbacks it dispatches to. The start message carries its index in arg1; every other code reads
 * an UploadHandlerObject from obj, so a sender must attach one for those codes.
 */
package com.veltaro.upload.handler;

public interface UploadWorkerCaller {

	int HandlerMessage_start = 0;
	int HandlerMessage_progress = 1;
	int HandlerMessage_end = 2;
	int HandlerMessage_fail = 3;
	int HandlerMessage_fileprogress = 4;
	int HandlerMessage_tokenexpired = 5;


	public enum FailReason{
		NOTFOUND, INVALIDUSER, INVALIDCONNECTION, TOOMANYATTEMPTS, NOCONNECTION, NOVALIDCONNECTION, UPLOADDONE, UNKNOW, DYHIERROR, TOKENEXPIRED
	}

	public abstract void onUploadStart(int index);
	public abstract void onUploadProgress(int index, double percent, String bytesTransferred);
	public abstract void onUploadEnd(int index, boolean remove);
	public abstract void onUploadFail(int index, FailReason reason);
	public abstract void onFileUploadProgress(int index, double percent, String type);

}

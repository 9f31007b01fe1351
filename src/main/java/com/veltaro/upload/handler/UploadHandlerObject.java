/*
 * Carries one upload event from the worker to UploadWorkerHandler, which reads id plus progress
 * and info, success, or reason depending on the message type; fields a constructor does not set
 * keep Java defaults.
 */
package com.veltaro.upload.handler;

public class UploadHandlerObject {
	public int id;
	public UploadWorkerCaller.FailReason reason;
	public double progress;
	public String info;
	public boolean success;
	
	public UploadHandlerObject(int _id, boolean _success, UploadWorkerCaller.FailReason _reason) {
		this.id = _id;
		this.success = _success;
		this.reason = _reason;
	}

	public UploadHandlerObject(int _id, UploadWorkerCaller.FailReason _reason) {
		this.id = _id;
		this.reason = _reason;
	}
	
	public UploadHandlerObject(int _id, double _progress, String _info) {
		this.id = _id;
		this.info = _info;
		this.progress = _progress;
	}
}

package com.veltaro.object;

/**
 * Upload data could not be read from the local file.
 */
public class UploadDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public UploadDataException(String message, boolean enableSuppression, boolean writableStackTrace) {
		// No cause is kept; callers put the original error in the message.
		super(message, null, enableSuppression, writableStackTrace);
	}
}

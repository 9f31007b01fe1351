package com.veltaro.server;

/**
 * Callback for download updates, passed four strings and an isAsync flag.
 */
public interface DownloadListener {

	public void onDownloadUpdate(String VAR,
							 	 String key,
							 	 String message,
							 	 boolean isAsync,
							 	 String message2) ;
	
}

/*
 * Declares an 8 KiB I/O buffer size and an empty constructor.
 */
package com.veltaro.object;

public class HttpRequestImage {
	final int IO_BUFFER_SIZE = 8 * 1024;
	
	public HttpRequestImage(){
		
	}

}

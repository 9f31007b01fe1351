/*
 * Callbacks a transport calls on a response object through one HTTP exchange: connect, post,
 * header and body reads, send progress, errors and finish.
 */
package com.veltaro.net;

import com.veltaro.ssl.VeltaRoHttpClient;

import java.net.HttpURLConnection;

public interface HttpResponseDelegate {
	public void onReadyToConnect();

	public void onReadyToConnect(int notification);

	public void onReadyToPost();

	public void onReadyToRead(HttpURLConnection uc);

	public void onReadyToRead(VeltaRoHttpClient uc);

	public void onDataRead(String line);

	public void onDataRead(byte[] data, int p);

	public void onDataSend(int size, int _total);

	public void onReadError(Exception ex);

	public void onFinishedReading();
}

/*
 * Holds the state and result of one HTTP exchange and relays each step to registered Android
 * Handlers as Messages whose what field is the state code. A transport drives the
 * HttpResponseDelegate callbacks in order: onReadyToConnect resets everything, onReadyToPost marks
 * the connection, onReadyToRead captures status and headers and starts a buffer, onDataRead
 * appends body text, and onFinishedReading parses JSON when asked and sets DATA_READY. Handlers
 * registered after an error or DATA_READY get the current state at once; earlier ones are queued
 * in callers. Upload progress from onDataSend goes out as PROGRESS_UPDATE messages carrying an
 * uploadprogress object.
 */
package com.veltaro.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veltaro.ssl.VeltaRoHttpClient;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse implements HttpResponseDelegate {

	private static final String mTAG = "veltaroUpload";

	/**
	 * With JSON_RESPONSE_TYPE, onFinishedReading parses the buffer into json and getResults
	 * returns that JSONObject instead of text.
	 */
	public static final int DEFAULT_RESPONSE_TYPE = 0;
	public static final int JSON_RESPONSE_TYPE = 1;
	public static final int XML_RESPONSE_TYPE = 2;
	public static final int BINARY_RESPONSE_TYPE = 3;

	/**
	 * States, sent as Message.what; negative codes are errors, and registerCaller treats any
	 * negative code or one at least DATA_READY as final.
	 */
	public static final int NEW = 0;
	public static final int CONNECTED = 1;
	public static final int READING_DATA = 2;
	public static final int PARSING_DATA = 3;
	public static final int DATA_READY = 5;

	/**
	 * Kept apart from the state codes so handlers can tell progress from state; the message object
	 * is an uploadprogress, not this.
	 */
	public static final int PROGRESS_UPDATE = 99;

	public static final int READING_ERROR = -1;
	public static final int PARSING_ERROR = -3;
	public static final int JSON_PARSING_ERROR = -4;

	private int resultCode = NEW;
	private String resultMsg = null;
	/**
	 * Stays null until an onReadyToRead call, so getStringResponse and getResults must not run
	 * before it.
	 */
	private StringBuffer result = null;
	private String _httpResponseCode = null;
	private String _httpResponseMessage = null;
	private int _httpContentLength = -1;
	private Map<String, List<String>> _httpHeaders = null;

	/**
	 * Every method that walks this list is synchronized on the same object as registerCaller.
	 */
	private Vector<Handler> callers = new Vector<Handler>();
	private JSONObject json = null;

	/**
	 * Filled on the first getStringResponse call and cleared only by onReadyToConnect, so text
	 * appended after that first call is not reflected until a reset.
	 */
	private String strResponse = null;
	private int _type = DEFAULT_RESPONSE_TYPE;

	/**
	 * -1 means not set; the value tags progress messages and read-error exceptions.
	 */
	private int _arraypos = -1;
	private int _segmento = -1;

	public HttpResponse() {

	}

	public HttpResponse(int rType) {
		_type = rType;
	}

	public HttpResponse(int rType, int arPos, int segNum) {
		_type = rType;
		_arraypos = arPos;
		_segmento = segNum;
	}

	public synchronized boolean ready() {
		return resultCode == DATA_READY;
	}

	/**
	 * Returns null until DATA_READY; after that it gives the JSONObject for JSON type and the
	 * buffered text for every other type.
	 */
	public synchronized Object getResults() {
		if (!ready())
			return null;
		if (_type == JSON_RESPONSE_TYPE)
			return json;
		return result.toString();
	}

	public synchronized JSONObject getJSONResults() {
		if (!ready())
			return null;
		return json;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public String getHttpResponse() {
		// Gives text such as "200 - OK"; before headers are read both parts print as null.
		return String.format("%s - %s", _httpResponseCode, _httpResponseMessage);
	}

	public String getHttpResponseCode() {
		return _httpResponseCode;
	}

	public String getHttpResponseMessage() {
		return _httpResponseMessage;
	}

	public Map<String, List<String>> getHeaders() {
		return _httpHeaders;
	}

	/**
	 * Valid only once onReadyToRead(HttpURLConnection) has stored the header map, since it reads
	 * _httpHeaders directly.
	 */
	public List<String> getHeader(String nm) {
		return _httpHeaders.get(nm);
	}

	public int getContentLength() {
		return _httpContentLength;
	}

	public String getStringResponse() {
		if (strResponse == null) {
			strResponse = result.toString();
		}
		return strResponse;
	}

	public int getType() {
		return _type;
	}

	public int getArrayPosition() {
		return _arraypos;
	}

	public int getSegment() {
		return _segmento;
	}

	public void setType(int _type) {
		this._type = _type;
	}

	/**
	 * If the state is already final, for example DATA_READY (5), the handler at once gets what 5
	 * with this as object and is not stored; in states 0 to 3 it is queued for later messages.
	 */
	public synchronized void registerCaller(Handler handler) {
		if (resultCode < 0 || resultCode >= DATA_READY) {
			handler.sendMessage(handler.obtainMessage(resultCode, this));
		} else {
			callers.add(handler);
		}
	}

	private synchronized void updateCallers(uploadprogress msg) {
		Iterator<Handler> itr = callers.iterator();
		while (itr.hasNext()) {
			Handler hc = itr.next();
			hc.sendMessage(hc.obtainMessage(PROGRESS_UPDATE, msg));
		}
	}

	/**
	 * Builds progress with zero total and remaining, carrying only the byte count.
	 */
	private void updateCallers(int bRead) {
		updateCallers(new uploadprogress(_arraypos, bRead, 0, 0));
	}

	private synchronized void notifyCallers() {
		Iterator<Handler> itr = callers.iterator();
		while (itr.hasNext()) {
			Handler hc = itr.next();
			hc.sendMessage(hc.obtainMessage(resultCode, this));
		}
	}

	/**
	 * Stores the error code first so later registerCaller calls see a final state; here the
	 * message object is the exception, not this.
	 */
	private synchronized void notifyCallers(int errType, HttpException ex) {
		resultCode = errType;
		Iterator<Handler> itr = callers.iterator();
		while (itr.hasNext()) {
			Handler hc = itr.next();
			hc.sendMessage(hc.obtainMessage(resultCode, ex));
		}
	}

	/**
	 * arg1 carries notifica so handlers can tell which item the message is about.
	 */
	private synchronized void notifyCallers(int errType, int notifica) {
		resultCode = errType;
		Iterator<Handler> itr = callers.iterator();
		while (itr.hasNext()) {
			Handler hc = itr.next();
			Message obj = hc.obtainMessage(resultCode, this);
			obj.arg1 = notifica;
			hc.sendMessage(obj);
		}
	}

	private void updateStatus(int newState) {
		resultCode = newState;
		notifyCallers();
	}

	private void updateStatus(int newState, int notifica) {
		resultCode = newState;
		notifyCallers(newState, notifica);
	}

	@Override
	public void onReadyToConnect() {
		// Notifies with arg1 set to the array position, then clears every result of an earlier
		// exchange so the object can be reused.
		updateStatus(NEW, _arraypos);
		_httpContentLength = -1;
		_httpResponseCode = null;
		_httpResponseMessage = null;
		_httpHeaders = null;
		resultCode = NEW;
		resultMsg = null;
		result = null;
		strResponse = null;
	}

	@Override
	public void onReadyToConnect(int notification) {
		// Same reset, but arg1 carries the caller's notification value.
		updateStatus(NEW, notification);
		_httpContentLength = -1;
		_httpResponseCode = null;
		_httpResponseMessage = null;
		_httpHeaders = null;
		resultCode = NEW;
		resultMsg = null;
		result = null;
		strResponse = null;
	}

	@Override
	public void onReadyToPost() {
		updateStatus(CONNECTED);
	}

	@Override
	public void onReadyToRead(VeltaRoHttpClient uc) {
		try {
			// This variant only opens the buffer: no status, length or headers are captured, and a
			// failure is printed without changing state.
			result = new StringBuffer();
			updateStatus(READING_DATA);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onReadyToRead(HttpURLConnection uc) {
		try {
			// A failure reading any of these moves the state to READING_ERROR instead of
			// READING_DATA.
			_httpContentLength = uc.getContentLength();
			_httpResponseCode = String.valueOf(uc.getResponseCode());
			_httpResponseMessage = uc.getResponseMessage();
			_httpHeaders = uc.getHeaderFields();
			Log.v(mTAG, "Leggo lunghezza:" + _httpContentLength);
			Log.e(mTAG, "Http Results: " + getHttpResponse());
			result = new StringBuffer();
			updateStatus(READING_DATA);
		} catch (Exception ex) {
			Log.e(mTAG, "Errore get Header:" + ex);
			updateStatus(READING_ERROR);
		}
	}

	@Override
	public void onDataRead(String line) {
		// Each piece is appended exactly as given, with no separator added.
		result.append(line);
	}

	@Override
	public void onDataRead(byte[] data, int sz) {
	}

	@Override
	public void onDataSend(int size, int _total) {
		// Only positive values are forwarded; remaining is computed as _total minus size, e.g.
		// size 4096 with _total 81920 gives 77824.
		if (size > 0 && _total > 0) {

			updateCallers(new uploadprogress(_arraypos, size, _total, _total - size));
		}

	}

	@Override
	public void onReadError(Exception ex) {
		// The exception is wrapped with array position and segment so handlers can tell which part
		// failed.
		notifyCallers(READING_ERROR, new HttpException(ex, _arraypos, _segmento));
	}

	@Override
	public void onFinishedReading() {
		// PARSING_DATA is always sent; a JSON parse failure then sends JSON_PARSING_ERROR (-4) and
		// returns, so ready() stays false.
		updateStatus(PARSING_DATA);
		if (_type == JSON_RESPONSE_TYPE) {
			try {
				String js = result.toString();
				json = new JSONObject(js);
			} catch (JSONException ex) {
				json = null;
				notifyCallers(JSON_PARSING_ERROR, new HttpException(ex));
				return;
			}
		}
		updateStatus(DATA_READY);
	}

}

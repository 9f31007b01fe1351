/*
 * Wraps one server reply: a request title, a success flag and the raw reply text, which start as
 * false and empty. setResponseData stores the text and marks success. The two integer helpers
 * strip JSON punctuation and the word result, then parse what remains.
 */
package com.veltaro.utility;

import java.io.Serializable;

/**
 * incapsulazione del risultato restituito dal server di veltaro
 * 
 * @see {@link responseXML} {@link responseDav}
 */
public class responseData implements Serializable {
	protected String mTitle;
	protected boolean success;
	protected String jsonobject;

	public responseData(String requestitle) {
		mTitle = requestitle;
		success = false;
		jsonobject = "";
	}

	/**
	 * quando restituisce "[]" ritorna false
	 * 
	 * @return true se il risultato numerico e' maggiore di zero
	 */
	public boolean getBooleanResult() {
		boolean booleanResult = false;
		if (success != false && jsonobject != null && jsonobject.length() != 0) {
			// For {"result":11} this leaves 11, which parses to 11 and gives true. "[]" leaves an
			// empty string, so the parse throws and the -1 default gives false. Spaces are not
			// removed, so a reply that contains one fails the parse.
			String digits = jsonobject.replace("{", "").replace("}", "").replace(":", "").replace("\"", "").replace("[", "").replace("]", "").replace("result", "");
			int _result = -1;
			try {
				_result = Integer.parseInt(digits);
			} catch (Exception e) {
			}
			if (_result > 0)
				booleanResult = true;
		}
		return booleanResult;
	}

	// {"result":11}

	/**
	 * quando restituisce "[]" ritorna -1
	 * 
	 * @param result
	 * @return
	 */
	public static int DecodeIntResult(String result) {
		int value = -1;
		if (result != null && result.length() != 0) {
			// Uses the same stripping as getBooleanResult; any text that is not a bare integer
			// falls back to -1.
			String digits = result.replace("{", "").replace("}", "").replace(":", "").replace("\"", "").replace("[", "").replace("]", "").replace("result", "");
			try {
				value = Integer.parseInt(digits);
			} catch (Exception e) {
			}
		}
		return value;
	}

	public void setResponseData(String json_) {
		jsonobject = json_;
		success = true;
	}

	public void setRequestState(Boolean stato) {
		success = stato;
	}

	public Boolean RequestOk() {
		return success;
	}

	public String RequestName() {
		return mTitle;
	}

	public String RequestData() {
		return jsonobject;
	}

	@Override
	public String toString() {
		return jsonobject;
	}
}

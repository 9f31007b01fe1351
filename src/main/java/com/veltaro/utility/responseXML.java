package com.veltaro.utility;

import com.veltaro.adapter.PhotoAdapter;

/**
 * incapsulazione del risultato restituito dal server di veltaro
 * 
 * @see {@link responseData} {@link responseDav}
 */
public class responseXML extends responseData {

	/**
	 * Created empty with each response and returned by getAdapter.
	 */
	protected PhotoAdapter dati = new PhotoAdapter();

	public responseXML(String requestitle) {
		super(requestitle);
	}

	/**
	 * restore directory context list
	 * 
	 * @return
	 */
	public PhotoAdapter getAdapter() {
		return dati;
	}
}

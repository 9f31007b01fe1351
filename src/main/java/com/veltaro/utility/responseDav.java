package com.veltaro.utility;

import com.veltaro.adapter.WebDavAdapter;

/**
 * incapsulazione del risultato restituito dal server webdav
 * 
 * @see {@link responseData} {@link responseXML}
 */
public class responseDav extends responseData {

	/**
	 * Created empty with each response and returned by getAdapter.
	 */
	protected WebDavAdapter dati = new WebDavAdapter();

	public responseDav(String requestitle) {
		super(requestitle);
	}

	/**
	 * restore directory context list
	 * 
	 * @return
	 */
	public WebDavAdapter getAdapter() {
		return dati;
	}
}

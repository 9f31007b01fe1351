package com.veltaro.net;

/**
 * Callbacks for one request. HttpHandler maps Handler messages onto these methods.
 */
public interface HttpCaller {

	/**
	 * Chiamato quando viene iniziato un download.
	 */
	public void onRequestStart();
	
	/**
	 * Chiamato quando viene ricevuta la risposta.
	 */
	public void onResponseReady(HttpResponse rsp);
	
	
	/**
	 * Chiamato quando ci sono stati errori di download o di comunicazione
	 */
	public void onResponseError( HttpException error);
	
	/**
	 * Evento di progresso del download
	 * @param s Stringa ricevuta
	 */
	public void onResponseProgress(String s);
}

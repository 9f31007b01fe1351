package com.veltaro.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP request per le richieste JSON e XML.
 * 
 */
public class HttpRequest {	

	// Attributi Per la Risposta dell'HttpRequest
	 
	public static final int NEW = 0, READING = 1, DONE = 2, ERROR = -1, JSON_REQUEST_TYPE = 1, XML_REQUEST_TYPE = 2,
			DEFAULT_REQUEST_TYPE = 0;
	    
	private static final String mTAG = "veltaroUpload";
	
	
	private String _url = null;
	private String _data = null;
	
	private static final String DEFAULT_OP = "POST";
	private String _httpOp = DEFAULT_OP;
	
	private int _type = DEFAULT_REQUEST_TYPE;

	private static final int DEFAULT_BUFFER_SIZE = 5*1024;
	/**
	 * setBufferSize caps values above 2 MiB (2097152 bytes).
	 */
	private static final int MAX_BUFFER_SIZE = 2048*1024;
	private int _bfsz = DEFAULT_BUFFER_SIZE;
	
	private int _state = NEW;

	/**
	 * Costruttore Standard
	 */
	public HttpRequest() {
	}

	/**
	 * Costruttore base dell'Http request: vuole l'url e i dati da postare.
	 * 
	 * Il modo è settato con il default.
	 * 
	 * @param url
	 * @param data
	 */
	public HttpRequest(String url, String data) {
		_url = url;
		_data = data;
	}

	/**
	 * Costruttore con indicazione del modo.
	 * 
	 * @param url
	 * @param data
	 * @param rType
	 */
	public HttpRequest(String url, String data, int rType) {
		_url = url;
		_data = data;
		_type = rType;
	}
	
	/**
	 * Costruttore completo.
	 * 
	 * @param url
	 * @param data
	 * @param rType
	 * @param op
	 */
	public HttpRequest(String url, String data, int rType, String op) {
		_url = url;
		_data = data;
		_type = rType;
		_httpOp = op;
	}	

	/**
	 * Consente la sottomissione
	 * @param url
	 * @param data
	 * @param rType
	 * @param ctx
	 * @return
	 * @throws HttpException
	 */
	static public HttpResponse submit(String url, String data, int rType, Context ctx, Handler handler) throws HttpException {
		HttpResponse rsp = new HttpRequest(url, data, rType).fetch(ctx, -1, 1, handler);
		return rsp;
	}

	/**
	 * jsonFetch
	 * 
	 * @param url
	 * @param data
	 * @param ctx
	 * @param handler
	 * @return
	 * @throws HttpException
	 */
	static public HttpResponse jsonFetch(String url, String data, Context ctx, Handler handler) throws HttpException {
		return submit(url, data, JSON_REQUEST_TYPE, ctx, handler);
	}

	/**
	 * xmlFetch
	 * 
	 * @param url
	 * @param data
	 * @param ctx
	 * @param handler
	 * @return
	 * @throws HttpException
	 */
	static public HttpResponse xmlFetch(String url, String data, Context ctx, Handler handler) throws HttpException {
		return submit(url, data, XML_REQUEST_TYPE, ctx, handler);
	}
	
	/**
	 * setBufferSize Setta il Buffer di lettura.
	 * @param bfsz
	 */
	public void setBufferSize ( int bfsz )
	{
		_bfsz = (bfsz > MAX_BUFFER_SIZE)?MAX_BUFFER_SIZE:bfsz;
	}
	
	/**
	 * getBufferSize ottiene la dimensione del Buffer di lettura.
	 * @return
	 */
	public int getBufferSize()
	{
		return _bfsz;
	}
	
	/**
	 * Ottiene lo stato di operatività dell'HttpRequest.
	 * @return
	 */
	public int getStatus () {
		return _state;
	}

	/**
	 * Esegue la richiesta e notifica il delegato durante l'invio e la lettura della risposta.
	 * 
	 * @param dlgt
	 */
	synchronized public void post(HttpResponseDelegate dlgt) {
		// Both start as null so that the finally block can tell what was opened.
		InputStream isr = null;
		HttpURLConnection uc = null;
		Log.d(mTAG, "[" + _httpOp + "] " + _url);
		
		try {
			
			// Controllo se l'operatività è realmente supportata
			
			if (_httpOp.equals(DEFAULT_OP) == false && !_httpOp.equals("GET"))
				throw new HttpException("Unsupported Method ("+_httpOp+")");			
			
			// Url da utilizzare
			
			URL reqUrl = new URL(_url);
			dlgt.onReadyToConnect();
			Log.d(mTAG,"readyToConnect");
			// Connects directly, bypassing any configured proxy.
			uc = (HttpURLConnection) reqUrl.openConnection(Proxy.NO_PROXY);
			uc.setRequestMethod(_httpOp);
			// The body is sent as form-urlencoded whatever the request type is.
			uc.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			// Only POST writes a body. GET just connects.
			if (DEFAULT_OP.equals(_httpOp.toUpperCase()) == true) {
				uc.setDoOutput(true);		
				uc.setDoInput(true);
				
				// The body is encoded as UTF-8, and its byte length drives the progress totals.
				byte[] data = _data.getBytes("UTF-8");
				Log.v(mTAG,"Lunghezza:" + data.length);
				
				// Invio i dati con un evento
				uc.connect();
				Log.d(mTAG,"readyToPost");
				
				OutputStream out = new BufferedOutputStream(uc.getOutputStream());
				// Writes in 32768-byte chunks and reports cumulative progress after each one.
				// Example: 70000 bytes go out as 32768, 32768 and 4464, with progress 32768, 65536
				// and 70000.
				int i = 32768, byteremain = data.length, currentSended = 0, totalSize = data.length;
				
				// Carica i dati
				while (byteremain > 0)
				{	
					// Shrinks the last chunk so the write never goes past the end of the array.
					if (byteremain-i < 0) i = byteremain; 
					out.write(data, currentSended, i);
					byteremain -= i;
					currentSended += i;
					dlgt.onDataSend(currentSended, totalSize);
				}
				out.flush();
				out.close();				
				Log.d(mTAG,"endPost");
			}
			else
				uc.connect();
			
			Log.d(mTAG,"Ready for Reading");
			
			isr = uc.getInputStream();
			_state = READING;	
			
			Log.d(mTAG,"Start Reading");
			
			dlgt.onReadyToRead(uc);
			
			// Lines are read with an 8192-character buffer and the platform default charset.
			BufferedReader rd = new BufferedReader(new InputStreamReader(uc.getInputStream()), 8192);
            String line;
            while ((line = rd.readLine()) != null)
            	dlgt.onDataRead(line);
			
            Log.d(mTAG,"End Reading");
            
			// Operazioni per gestire la chiusura del canale
			_state = DONE;
			Log.d(mTAG,"Finish");
			dlgt.onFinishedReading();
		} 
		catch (Exception ex) {
			// Any exception, including a non-success status from getInputStream, ends in ERROR and
			// onReadError.
			_state = ERROR;
			Log.d(mTAG, "HTTPREQUEST:Error:" + ex);
			ex.printStackTrace();
			dlgt.onReadError(ex);
			return;
		}
		finally {
			// Cleanup runs on success and on failure. isr or uc may still be null, and exceptions
			// thrown while closing them are swallowed.
			try {
				isr.close();
			} catch (Exception e) {  } finally {
				// Operazione che consente alla socket di essere chiusa
				try { uc.disconnect(); } catch (Exception f) {}			
			}						
		}		
	}

	/**
	 * Ritorna una conversione forzata alla codifica Ascii della stringa
	 * 
	 * @param data
	 * @param encodevalue
	 * @return
	 */
	private byte[] encodeParams(String data, boolean encodevalue) {
		StringBuilder sb = new StringBuilder();
		String[] nvp = data.split("&");
		for (int i = 0; i < nvp.length; i++) {
			String[] p = nvp[i].split("=");
			if (sb.length() > 0)
				sb.append("&");
			if (encodevalue)
				sb.append(p[0]).append("=").append(URLEncoder.encode(p[1]));
			else			
				sb.append(p[0]).append("=").append(p[1]);
		}
		try {
			return sb.toString().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			Log.e(mTAG,"Errore charset:" + e );
			return sb.toString().getBytes();
		}
	}

	/**
	 * fetch tenta un fecth con i parametri stabiliti.
	 * 
	 * Questi metodi richiedono una risposta per l'operazione.
	 * 
	 */
	public HttpResponse fetch(Context ctx, final int posizione, final int segmento, Handler handler) throws HttpException {
		// Verifica lo stato della connessione
		_verifyConnectivity(ctx);

		HttpResponse rsp = new HttpResponse(_type , posizione, segmento);
		
		rsp.registerCaller(handler);
		

		/*
		 * Il Runnable incapsula il codice di lettura, mentre il Thread da a
		 * questo codice un thread, in questo modo il chiamante non rimane
		 * inchiodato sulla lenta lettura dei dati dalla rete. Ogni chiamante
		 * dovrà fornire un'istanza Handler, che riceverà
		 * i messaggi emessi dall'oggetto HttpResponse che sarà costruito.
		 */
		Thread bkgThread = new Thread(new Runnable() {
			@Override
			public void run() {
				post(rsp);
			}
		});
		bkgThread.start();

		return rsp;
	}

	/**
	 * fetchJSON Effettua il fetch di una richiesta JSON asincrona.
	 * @param ctx
	 * @param handler
	 * @return
	 * @throws HttpException
	 */
	public HttpResponse fetchJSON(Context ctx, Handler handler) throws HttpException {
		setType (JSON_REQUEST_TYPE);
		return fetch(ctx, -1, 1, handler);
	}
	
	/**
	 * fetchXML Effettua il fetch di una richiesta XML CON un handler esterno.
	 * @param ctx
	 * @param handler
	 * @return
	 * @throws HttpException
	 */
	public HttpResponse fetchXML(Context ctx, Handler handler) throws HttpException {
		setType (XML_REQUEST_TYPE);
		return fetch(ctx, -1, 1, handler);
	}

	/**
	 * _verifyConnectivity verifica che la connessione di rete sia disponibile
	 * e connessa.
	 * 
	 * @param ctx
	 * @throws HttpException
	 */
	private void _verifyConnectivity(Context ctx) throws HttpException {
		if( ctx != null ) {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni == null || !ni.isAvailable() || !ni.isConnected()) {
					throw new HttpException("Network is not available.");
				}
			}
		}
	}
	
	/**
	 * Ottiene l'oggetto dati
	 * @return
	 */
	public String getData() {
		return _data;
	}
	
	/**
	 * Setta l'oggetto dati
	 * @param _data
	 */
	public void setData(String _data) {
		this._data = _data;
	}
	
	/**
	 * Ottiene l'indirizzo di base dell'HttpRequest
	 * @return
	 */
	public String getUrl() {
		return _url;
	}
	
	/**
	 * Setta l'indirizzo di base per l'HttpRequest
	 * @param _url
	 */
	public void setUrl(String _url) {
		this._url = _url;
	}
	
	/**
	 * Ottiene il tipo di richiesta Http da richiedere, quindi JSON o XML.
	 * @return
	 */
	public int getType() {
		return _type;
	}
	
	/**
	 * Setta il tipo di richiesta Http da richiedere, quindi JSON o XML.
	 * @param _type
	 */
	public void setType(int _type) {
		this._type = _type;
	}

	/**
	 * Ottiene l'oggetto operativo preferito, quindi GET o POST
	 * @return
	 */
	public String getHttpOp() {
		return _httpOp;
	}

	/**
	 * Setta l'oggetto operativo preferito, quindi GET o POST
	 * @param _httpOp
	 */
	public void setHttpOp(String _httpOp) {
		this._httpOp = _httpOp;
	}
}

package com.veltaro.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.veltaro.ssl.VeltaRoHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * HTTP request per le richieste JSON e XML.
 * 
 */
public class HttpMultiRequest {	

    // Attributi Per la Risposta dell'HttpMultiRequest
    public static final int NEW = 0, READING = 1, DONE = 2, ERROR = -1, JSON_REQUEST_TYPE = 1, XML_REQUEST_TYPE = 2,
	    DEFAULT_REQUEST_TYPE = 0;
    private static final String mTAG = "veltaroUpload";

    private String _url = null;
    private MultipartEntity _data = null;
    
    private static final String DEFAULT_OP = "POST";
    private String _httpOp = DEFAULT_OP;
    
    private int _type = DEFAULT_REQUEST_TYPE;

    private static final int DEFAULT_BUFFER_SIZE = 5*1024;
    /**
     * setBufferSize caps values above 1 MiB (1048576 bytes). Smaller values, including zero or
     * negative ones, are kept as given.
     */
    private static final int MAX_BUFFER_SIZE = 1024*1024;
    private int _bfsz = DEFAULT_BUFFER_SIZE;
    
    private int _state = NEW;

    /**
     * Costruttore Standard
     */
    public HttpMultiRequest() {
    }

    /**
     * Costruttore base dell'HttpMultiRequest: vuole l'url e i dati da postare.
     * 
     * Il modo è settato con il default.
     * 
     * @param url
     * @param data
     */
    public HttpMultiRequest(String url, MultipartEntity data) {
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
    public HttpMultiRequest(String url, MultipartEntity data, int rType) {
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
    public HttpMultiRequest(String url, MultipartEntity data, int rType, String op) {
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
    static public HttpResponse submit(String url, MultipartEntity data, int rType, Context ctx, Handler handler) throws HttpException {
	// -1 and 1 are passed as posizione and segmento of the response.
	HttpResponse rsp = new HttpMultiRequest(url, data, rType).fetch(ctx, -1, 1, handler);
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
    static public HttpResponse jsonFetch(String url, MultipartEntity data, Context ctx, Handler handler) throws HttpException {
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
    static public HttpResponse xmlFetch(String url, MultipartEntity data, Context ctx, Handler handler) throws HttpException {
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
	VeltaRoHttpClient httpClient = new VeltaRoHttpClient();
	Log.d(mTAG,"Creazione httpClient");

	try {
	    org.apache.http.HttpResponse response;
	    HttpRequestBase httpPost;
	    
	    // Only "POST" and "GET" pass, matched case-sensitively, each sent with its own method.
	    if (_httpOp.equals(DEFAULT_OP))
		httpPost = new HttpPost(_url);
	    else if (_httpOp.equals("GET"))
		httpPost = new HttpGet(_url);
	    else
		throw new HttpException("Unsupported Method ("+_httpOp+")");   
	    
	    
	    Log.d(mTAG,"Avvio per la connessione Web");
	    // The delegate is notified before the body is attached and the request executed.
	    dlgt.onReadyToConnect();
	    
	    
	    HttpEntity myEntity;
	    // The multipart body is attached only for POST. A GET request is sent without a body.
	    if (DEFAULT_OP.equals(_httpOp.toUpperCase()) == true) {
		Log.d(mTAG,"pre invio byte file/segmento Post byte da inviare " + _data.getContentLength() + " ");
		((HttpPost) httpPost).setEntity(_data);
		Log.d(mTAG,"end invio byte file/segmento Post byte inviati " + _data.getContentLength() + " ");
	    }
	    
	    Log.d(mTAG,"Pre call HttpResponse");
	    response = httpClient.execute(httpPost); // Esegue l'httpPost

	    // State goes from NEW to READING once execute returns, then to DONE, or to ERROR on any
	    // exception.
	    _state = READING;

	    Log.d(mTAG,"Avvio lettura httpResponse");
	    dlgt.onReadyToRead(httpClient);
	    // Processa la risposta
	    myEntity = response.getEntity();
	    if (myEntity == null) {
		Log.d(mTAG,"No Entity");
	    }

	    InputStream contenuto = (myEntity == null) ? null : myEntity.getContent();
	    if (contenuto != null) {
		// The response is decoded as UTF-8 and handed to the delegate line by line. Line breaks
		// are not kept in the accumulated text.
		BufferedReader reader = new BufferedReader(new InputStreamReader(contenuto, "UTF-8"));
		StringBuilder s = new StringBuilder();

		for (String sResponse = null; (sResponse = reader.readLine()) != null;) {
		    s.append(sResponse);
		    dlgt.onDataRead(sResponse);
		}

		Log.d(mTAG,"Letto:" + s.toString());
		Log.d(mTAG,"Fine lettura httpResponse:" + s.toString());
	    } else {
		Log.d(mTAG,"No Content");
	    }
	    Log.d(mTAG,"Fine lettura httpResponse");

	    _state = DONE;

	    Log.d(mTAG,"Fine HttpResponse per Upload");
	    dlgt.onFinishedReading();

	} catch (Exception ex) {
	    _state = ERROR;
	    Log.d(mTAG,"HTTPREQUEST:Error:" + ex);
	    ex.printStackTrace();
	    dlgt.onReadError(ex);
	    return;
	}finally
	{
	    Log.d(mTAG,"HttpMultiRequest... Clean DATA OBJECT- RISPOSTA RICEVUTA, elemento non necessario!");
	    // The body is released however the attempt ends. Another post on this instance needs
	    // setData first.
	    _data = null;
	}
    }

    /**
     * 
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
	    // Encoded output is plain ASCII. The fallback uses the platform default charset.
	    return sb.toString().getBytes("US-ASCII");
	} catch (UnsupportedEncodingException e) {
	    Log.e(mTAG,"Errore charset:" + e );
	    return sb.toString().getBytes();
	}
    }

    /**
     * 
     * fetch tenta un fecth con i parametri stabiliti.
     * 
     * Questi metodi richiedono una risposta per l'operazione.
     * 
     */
    public HttpResponse fetch(Context ctx, final int posizione, final int segmento, Handler handler) throws HttpException {
	// Verifica lo stato della connessione
	_verifyConnectivity(ctx);

	// The returned response is also the delegate passed to post, so the caller holds the object
	// that receives the results.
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
		Log.d(mTAG,"Runnable Pre Post (HttpMultiRequest)");
		post(rsp);
	    }
	});
	// Returns at once. Results arrive later through the registered handler.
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
	// A null context or a missing ConnectivityManager skips the check entirely.
	if( ctx != null ) {
	    ConnectivityManager cm = (ConnectivityManager) ctx
		    .getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null) {
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Called synchronously from fetch, so an offline device throws before any thread starts.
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
    public MultipartEntity getData() {
        return _data;
    }
    
    /**
     * Setta l'oggetto dati
     * @param _data
     */
    public void setData(MultipartEntity _data) {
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

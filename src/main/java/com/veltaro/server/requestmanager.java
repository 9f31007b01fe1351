/*
 * Starts requests to the app's server, each on its own background AsyncTask, and hands each result
 * to one registered EndReadingListener. A public method checks the stored credentials or token and
 * packs its string arguments into the task's postData in a fixed order. It then runs the task with
 * a Comandi value, and doInBackground picks the matching private worker by that value. Each worker
 * builds an HTTPS or WebDAV request, reads the body, and wraps it in a responseData or one of its
 * subtypes. Some workers first look in the shared static FileCacheManager, using a key built from
 * the URL and parameters. onPostExecute passes the result to the listener, so setonEndReading
 * should be called before any request is started.
 */
package com.veltaro.server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veltaro.app.veltaroApp;
import com.veltaro.dati.AlbumNodeContentHandler;
import com.veltaro.dati.WebDavContentHandler;
import com.veltaro.net.HttpPropFind;
import com.veltaro.utility.Base64;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.responseDav;
import com.veltaro.utility.responseXML;
import com.veltaro.utility.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class requestmanager {
	
	/**
	 * Static, so all instances share it; each constructor replaces it with the current app's
	 * manager. Workers use it as a string-keyed store for response bodies: existsByHashCode,
	 * getInputStreambyHashCode and StoreHashCode.
	 */
	public static RemoteResourceManager FileCacheManager;
	
	/**
	 * Starts from commonFunction.isDEBUG and is overwritten by each constructor with
	 * app.isDebug(). Because it is static, the last instance created decides verbose logging for
	 * every running task.
	 */
	private static boolean DEBUG = commonFunction.isDEBUG;
	/**
	 * Holds the app-specific fragment returned by utilities.getUserAgentString, which the
	 * constructor appends to the system http.agent property.
	 */
	private static String userAgentString = "";
	final private String currentLang = "1";
	
	private EndReadingListener onendreading;
	private Context contesto;
	/**
	 * Holds the system http.agent value as read on the first construction, so later constructions
	 * rebuild the property from that value instead of appending to an already extended one.
	 */
	private static String baseUserAgentString="";
	private userserver user;
	private String mTAG = "veltaroRM";
	
	/**
	 * Copies the user, debug flag and cache manager out of the app, then adjusts the process-wide
	 * http.agent property. Every instance re-runs these steps, and the static fields end up with
	 * the last app's values.
	 */
	public requestmanager(Context ctx, veltaroApp app)
	{
		contesto = ctx;
		user = app.getUserServer();
		DEBUG = app.isDebug();
		FileCacheManager = app.getRemoteResourceManager();
        // Read only while the field is still empty, so the original agent is captured once per
        // process.
        if (baseUserAgentString.length()==0){
        	baseUserAgentString = System.getProperty("http.agent");
        }
        
        userAgentString = utilities.getUserAgentString(ctx);
        // Appends only when the base does not already contain the fragment. With base "B" and
        // fragment "F", the property becomes "B F"; a later instance with the same fragment leaves
        // it as it is.
        if( baseUserAgentString.indexOf(userAgentString) == -1 )
        	System.setProperty("http.agent", baseUserAgentString + " " + userAgentString);
	}

	/**
	 * The field is read only when a task finishes, inside onPostExecute. A listener set after a
	 * task completes misses that result. The same listener receives the results of every request
	 * kind, and each result carries the command string it was built with.
	 */
	public void setonEndReading(EndReadingListener evento)
	{
		onendreading = evento;
	}

	/**
	 * Called on the main thread by onPostExecute; when no listener is set, the result is
	 * discarded.
	 */
	private void onEndReading(responseData result)
	{
		if(onendreading != null)
		{
			if(result==null) onendreading.onEndReading(new responseData("null"));
			onendreading.onEndReading(result);
		}
	}
	
	/**
	 * Needs no credentials or token; it always starts the task and returns true.
	 */
	public boolean getFreeInformation( )
	{
		/* INFORMAZIONI FREE */
		SyncAsync server = new SyncAsync();
		server.execute(Comandi.freeinfo);
		return true;
	}
	
	/**
	 * Returns false without starting anything if any argument is empty. Because postData gets
	 * three elements, doInBackground picks the overload that fills the PC name from
	 * user.getDeviceName().
	 */
	public boolean setJFavorites(String nameUser,String passwordUser,String AudID )
	{
		 if(nameUser.length()==0 || passwordUser.length()==0 || AudID.length()==0) return false;
		SyncAsync server = new SyncAsync();
		server.setPostData(nameUser,passwordUser,AudID);
		server.execute(Comandi.setJFavorites);
		return true;
	}
	
	/**
	 * Four postData elements make doInBackground call the overload that takes the given PC name.
	 */
	public boolean setJFavorites(String nameUser,String passwordUser,String AudID ,String PCName)
	{
		 if(nameUser.length()==0 || passwordUser.length()==0 || AudID.length()==0|| PCName.length()==0) return false;
		SyncAsync server = new SyncAsync();
		server.setPostData(nameUser,passwordUser,AudID , PCName);
		server.execute(Comandi.setJFavorites);
		return true;
	}
	
	/**
	 * A true result only means the task was started; whether the account was created arrives later
	 * through the listener, tagged with the createuser command.
	 */
	public boolean createUser(String userLogin,String password)
	{
		 if(userLogin.length()==0 || password.length()==0) return false;
		 SyncAsync server = new SyncAsync();
		 server.setPostData(userLogin,password);
		 server.execute(Comandi.createuser);
		 return true;
	}
	
	/* Effettua la chiamata di login utilizzando la mail e la password inserita dall'utente nell'apposita maschera*/
	public boolean LoginUser()
	{
		boolean ritorno = false;
		String[] credenziali = user.getLogin();
		
		if(DEBUG) Log.d(this.mTAG,"START LoginUser");
		
		// user.getLogin() must return at least two elements, with a non-empty user name and a
		// non-null, non-empty password; otherwise no request is sent and false is returned.
		if(credenziali.length < 2 || credenziali[0].length()==0 || credenziali[1]==null || credenziali[1].length()==0) return ritorno;
		
		SyncAsync server = new SyncAsync();
		server.setPostData(credenziali[0],credenziali[1]);
		server.execute(Comandi.loginuser);
		
		ritorno = true;
		
		return ritorno;
	}
	
	/* Rinnova il token utlizzando le credenziali già memorizzate in memoria */
	public boolean RenewToken()
	{
		boolean ritorno = false;
		String[] credenziali = user.getLogin();
		
		if(DEBUG) Log.d(this.mTAG,"START RenewToken from credentials");
		
		if(credenziali.length < 2 || credenziali[0].length()==0 || credenziali[1]==null || credenziali[1].length()==0) return ritorno;
		
		return RenewToken(credenziali[0],credenziali[1]);
		
	}
	
	/**
	 * Posts to the same login endpoint as LoginUser, but the background worker tags the result
	 * with Comandi.renewToken, so the listener can tell a renewal from a first login.
	 */
	public boolean RenewToken(String userLogin, String userPassword)
	{
		boolean ritorno = false;
		
		if(userLogin.length()==0 || userPassword == null || userPassword.length()==0) return ritorno;
		
		if(DEBUG) Log.d(this.mTAG,"START RenewToken");
		SyncAsync server = new SyncAsync();
		server.setPostData(userLogin,userPassword);
		server.execute(Comandi.renewToken);
		
		ritorno = true;
		
		return ritorno;
	}
	
	/* Richiede le informazioni dell'utente tramite il token di autenticazione */
	public boolean InfoUser()
	{
		boolean ritorno = false;
		String token_autenticazione = user.getAuthorization();
		
		
		// A token shorter than ten characters, including an empty one, counts as absent; for
		// example, "abc" has length 3, so no request is made and false is returned.
		if(token_autenticazione.length()>=10)
		{
			SyncAsync server = new SyncAsync();
			server.setPostData("#@token@#",token_autenticazione);
			server.execute(Comandi.userInfo);
			ritorno = true;
		}
		
		return ritorno;
	}
	
	public boolean upgradeUser(String username,String transID)
	{

		// Null or empty arguments return false before any task is created.
		if(transID==null || username == null || transID.length()==0 || username.length()==0) return false;
		
		SyncAsync server = new SyncAsync();
		server.setPostData(username,transID);
		server.execute(Comandi.upgradeuser);
		return true;
	}
	
	/**
	 * forceCache is passed straight to NoCache, so true means skip the cache lookup; the fresh
	 * response is still written to the cache afterwards.
	 */
	public boolean getMostRecent(boolean forceCache)
	{
		boolean ritorno = false;
		if(DEBUG) Log.d(this.mTAG,"START mostrecent");
		
		String token_autenticazione = user.getAuthorization();
		
		if(token_autenticazione.length()>=10)
		{
			SyncAsync server = new SyncAsync();
			/*** Imposta se ignorare la cache per l'operazione */
			server.NoCache(forceCache);
			server.setPostData("#@token@#",token_autenticazione);
			server.execute(Comandi.mostrecent);
			
			
			
			ritorno = true;
		}
		
		return ritorno;
	}
	
	public boolean getSearch(String searchquery)
	{
		boolean ritorno = false;
		if(DEBUG) Log.d(this.mTAG,"START search");
		String token_autenticazione = user.getAuthorization();
		
		// Same ten-character token threshold as the other token-based calls. The query is trimmed
		// here, so " cats " is sent as "cats".
		if(token_autenticazione.length()>=10)
		{
			SyncAsync server = new SyncAsync();
			server.setPostData("#@token@#",token_autenticazione,searchquery.trim());
			server.execute(Comandi.search);
			
		}
		
		// ritorno is never set to true, so false is returned whether or not a task was started;
		// only the listener reports the outcome.
		return ritorno;
	}
	

	/**
	 * An empty token is replaced by the placeholder "noauthtoken". The background getShareUrl
	 * builds its request from the stored login or authorization and does not send this argument.
	 */
	public boolean getSocialShareUrl(String authToken,String filePath)
	{
		SyncAsync server = new SyncAsync();
		server.setPostData(authToken.length()==0 ? "noauthtoken" : authToken,filePath);
		server.execute(Comandi.getSocialShareUrl);
		return false;
	}
	
	public boolean shareFile(String toEmail,String horas,String authToken, String pc, String path,String subject, String password)
	{
		final String uname = user.getUserName();
		SyncAsync server = new SyncAsync();
		// postData order is user name, token, hours, recipient, pc, path, subject, password. In
		// the background shareFile this order becomes una, file, periodo, to and so on, so the
		// token arrives there as file.
		server.setPostData(uname,authToken.length()==0 ? "noauthtoken" : authToken,horas,toEmail,pc,path,subject,password);
		server.execute(Comandi.share);
		
		return false;
	}
	
	public boolean shareFileNew(String token, String mpath,boolean Mandatory)
	{
		SyncAsync server = new SyncAsync();
		// The flag travels as "true" or "false" and is turned back into a boolean with
		// Boolean.parseBoolean in doInBackground.
		server.setPostData(token,mpath,String.valueOf(Mandatory));
		server.execute(Comandi.newshare);
		return false;
	}
	
	public boolean getAlbum()
	{
		return this.getAlbum(false);
	}
	
	/**
	 * Both assignments set the same nocache flag. true makes the background getAlbum skip the
	 * cached copy and go to the network.
	 */
	public boolean getAlbum(boolean NoCache)
	{
		boolean ritorno = false;
		if(DEBUG) Log.d(this.mTAG,"START getAlbum");
		String token_autenticazione = user.getAuthorization();
		
		if(token_autenticazione.length()>=10)
		{
			SyncAsync server = new SyncAsync();
			server.nocache = NoCache;
			server.NoCache(NoCache);
			server.setPostData("#@token@#",token_autenticazione);
			// album_year makes doInBackground pass an empty createdate, which selects yearly
			// grouping.
			server.execute(Comandi.album_year);
			
			
			
		}
		
		return ritorno;
	}
	
	public boolean getAlbumbyYear(String linkDate)
	{
		return this.getAlbumbyYear(linkDate, false);
	}
	
	public boolean getAlbumbyYear(String linkDate,boolean NoCache)
	{
		boolean ritorno = false;
		if(DEBUG) Log.d(this.mTAG,"START getAlbumbyYear");
		String token_autenticazione = user.getAuthorization();
		
		if(token_autenticazione.length()>=10)
		{
			SyncAsync server = new SyncAsync();
			server.nocache = NoCache;
			server.NoCache(NoCache);
			server.setPostData("#@token@#",token_autenticazione,linkDate);
			// linkDate becomes createdate, which selects monthly grouping limited to that date.
			server.execute(Comandi.album_month);

		}
		
		return ritorno;
	}
	
	public boolean getAlbumList(String linkDate)
	{
		return this.getAlbumList(linkDate, false);
	}
	
	/**
	 * linkDate is placed in the request unencoded by the background getAlbumList. NoCache only
	 * sets the field, with the same effect as calling NoCache.
	 */
	public boolean getAlbumList(String linkDate,boolean NoCache)
	{
		boolean ritorno = false;
		if(DEBUG) Log.d(this.mTAG,"START album_list");
		String token_autenticazione = user.getAuthorization();
		
		if(token_autenticazione.length()>=10)
		{
			SyncAsync server = new SyncAsync();
			/*** Forza l'utilizzo o meno della cache per l'operazione */
			server.nocache = NoCache;
			server.setPostData("#@token@#",token_autenticazione,linkDate);
			server.execute(Comandi.album_list);

		}
		
		return ritorno;
	}
	
	/* Carica la struttura della cartella specificata */
	public boolean getFolder(String path,boolean NoCache)
	{
		boolean ritorno = false;
		
		String[] credenziali = user.getLogin();
		
		if(DEBUG) Log.d(this.mTAG,"START getFolder");
		
		// WebDAV uses Basic authentication, so this request needs the stored user name and
		// password rather than the token; it returns false in every case.
		if(credenziali.length < 2 || credenziali[0].length()==0 || credenziali[1]==null || credenziali[1].length()==0) return ritorno;
		
		SyncAsync server = new SyncAsync();
		server.NoCache(NoCache);
		server.setPostData(credenziali[0],credenziali[1] ,path);
		server.execute(Comandi.folder);
		
		return ritorno;
	}
	
	public boolean getFolder()
	{
		// Always bypasses the cache and starts from commonFunction.getBrowser_start().
		return getFolder(commonFunction.getBrowser_start(), true);
	}
	
	/**
	 * One instance per request, and an AsyncTask can be executed only once. postData and nocache
	 * are set on the calling thread before execute. doInBackground runs on a worker thread, and
	 * onPostExecute runs on the main thread.
	 */
	private class SyncAsync extends AsyncTask<Comandi, String, responseData>
	{
	    private static final String TAG = "memopalbackupRequest";
	    /**
	     * Positional arguments whose meaning depends on the command; the indexes read in
	     * doInBackground must match the order used by the public method that filled them.
	     */
	    private String[] postData;
		/**
		 * false means the worker reads the cache first. Several workers set it to true after a
		 * cache hit, so any further call through the same task goes to the network.
		 */
		private boolean nocache;
	 
		@Override
		protected void onPostExecute(responseData result)
		{
	        onEndReading(result);
	    }
	 
	    /**
	     * Copies the varargs into a new array, so later changes to the caller's array do not
	     * affect the request.
	     */
	    public void setPostData(String... par)
	    {
	        postData = new String[par.length];
	        for (int i = 0; i < par.length; i++) postData[i] = par[i];
	    }
	    
	    public void  NoCache(boolean setvalue)
	    {
	    	nocache = setvalue;
	    }

	    /** Crea un lettore SAX con le entità esterne disabilitate */
	    private XMLReader newXmlReader() throws Exception
	    {
	    	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	factory.setNamespaceAware(true);
	    	XMLReader xr = factory.newSAXParser().getXMLReader();
	    	try {
	    		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	} catch (Exception e) {
	    		// il parser non supporta queste opzioni
	    	}
	    	return xr;
	    }

	 
		@Override
		protected responseData doInBackground(Comandi... arg0) {
			
			responseData risulta = null;
			
			// Only arg0[0] is used. A Comandi value without a case leaves risulta null, and that
			// null goes to onPostExecute.
			switch( arg0[0] )
			{				
				case loginuser:
					risulta = this.userLogin(postData[0], postData[1],0);
					break;
				case mostrecent:
					risulta = this.getMostRecent(postData[0], postData[1],0);
					break;
				case search:
					risulta = this.getSearch(postData[0], postData[1],postData[2],0);
					break;
				case share:
					// This path starts with five retries, while most other retrying workers start
					// with three.
					risulta = this.shareFile(postData[0], postData[1], postData[2], postData[3], postData[4], postData[5], postData[6],postData[7],5);
					break;
				case album_year:
					// An empty createdate makes getAlbum group by year and omit the createdate
					// parameter.
					risulta = this.getAlbum(postData[0], postData[1],"");
					break;
				case album_month:
					risulta = this.getAlbum(postData[0], postData[1], postData[2]);
					break;
				case album_list:
					risulta = this.getAlbumList(postData[0], postData[1], postData[2]);
					break;
				case folder :
					risulta = this.getFolder(postData[0], postData[1], postData[2]);
					break;
				case createuser:
					risulta = this.userCreate(postData[0], postData[1],0);
					break;
				case upgradeuser:
					risulta = this.upgradeUser(postData[0], postData[1]);
					break;
				case getSocialShareUrl:
					risulta = this.getShareUrl(postData[0],postData[1]);
					break;
				case userInfo:
					risulta = this.userInfo(postData[0], postData[1],0);
					break;
				case setJFavorites:
					// Four elements mean the caller supplied a PC name; three mean the device name
					// is looked up here.
					if(postData.length == 4)
						risulta = this.setJFavorites(postData[0], postData[1], postData[2], postData[3] );
					else
						risulta = this.setJFavorites(postData[0], postData[1], postData[2] );
					break;
				case renewToken:
					risulta = this.renewToken(postData[0], postData[1] );
					break;
				case freeinfo:
					risulta = this.getFreeInfo();
					break;
				case newshare:
					risulta = this.new_shareFile(postData[0], postData[1],Boolean.parseBoolean(postData[2]));
					break;
			}
			
			return risulta;
		}
		
		/**
		 * Allows up to three retries after the first attempt.
		 */
		private responseData getShareUrl(String authToken, String filePath)
		{
			return this.getShareUrl(authToken, filePath, 3);
		}
		
		/**
		 * Unauthenticated GET to the free-info URL with an empty query. Unlike most workers it
		 * keeps a "\n" after each line. On an exception the result is returned without
		 * setRequestState(true).
		 */
		private responseData getFreeInfo()
		{
			responseData risulta = new responseData(Comandi.freeinfo.toString());
			try
			{
				
				String requestInfo = commonFunction.getFreeInfoUrl() + "?";
				
				URL u = new URL(requestInfo);
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);

				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.connect();
				
				BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 4096);
				String line;
				String responseStream = "";
				while ((line = rd.readLine()) != null) {
				    responseStream+=line + "\n";
				}
				// Wraps every ampersand in a CDATA section, so "a&b" becomes "a<![CDATA[&]]>b" and
				// an XML parser reading the text keeps a literal ampersand instead of expecting an
				// entity.
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Errore:" + e.toString());
			}
			return risulta;
		}
		
		private responseData getShareUrl(String authToken, String filePath,int test)
		{
			responseData risulta = new responseData(Comandi.getSocialShareUrl.toString());
			try
			{
				// The path is decoded before it is encoded again, so an already encoded "a%20b" is
				// sent as "a+b" rather than double encoded.
				String path = URLDecoder.decode(filePath, "UTF-8");
				String requestInfo = commonFunction.getSocialShareUrl();
				requestInfo += "?";
				String[] credenziali = user.getLogin();
				
				// commonFunction.shouldUseTokenForUpload chooses between the stored authorization
				// token and the stored user name and password; the authToken argument is only
				// handed on to retries.
				if( commonFunction.shouldUseTokenForUpload())
				{
					requestInfo += "auth_type=token&";
					requestInfo += "authcode=" + URLEncoder.encode(user.getAuthorization(),"UTF-8");
				}
				else
				{
					requestInfo += "username=" + URLEncoder.encode(credenziali[0],"UTF-8");
					requestInfo += "&password=" + URLEncoder.encode(credenziali[1],"UTF-8");
				}
				
					requestInfo += "&path=" + URLEncoder.encode(path,"UTF-8");
				URL u = new URL(requestInfo);
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);
	
				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.connect();
				
				BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 4096);
				String line;
				String responseStream = "";
				while ((line = rd.readLine()) != null) {
				    responseStream+=line ;
				}
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
				// Each retry lowers test by one, so with test 3 the calls run 3, 2, 1, 0, and the
				// last one returns whatever it read without retrying again.
				if(responseStream.length() ==0 && test>0)
				{
					risulta = getShareUrl(authToken,path, test-1);
				}
				else if(responseStream.toLowerCase().equals("error_code\":\"0\""))
				{
					if(test>0)
						risulta = getShareUrl(authToken,path, test-1);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Errore:" + e.toString());
			}
			return risulta;
		}
		
		private responseData new_shareFile(String token,String mpath,boolean isMandadtory)
		{
			return this.new_shareFile(token, mpath, isMandadtory,3);
		}
		
		/**
		 * Tagged with the share command. Retries when the body is empty or contains "no data" in
		 * any case; any other body is accepted.
		 */
		private responseData new_shareFile(String token,String mpath,boolean isMandadtory,int test)
		{
			responseData risulta = new responseData(Comandi.share.toString());
			try
			{
				// A null or empty token falls back to the stored authorization. The value is
				// appended to the query without URL encoding.
				if(token==null) token="";
				String authToken = token;
				if(authToken.length() == 0)
					authToken=user.getAuthorization();
				
				String requestInfo = commonFunction.getNewShareUrl();
				requestInfo += "?auth_type=token&authcode=" + authToken;
				
				// Collapses doubled slashes, so "/a//b" becomes "/a/b", and the retry reuses the
				// collapsed path.
				String fpath = mpath.replace("//", "/");
				try {
					requestInfo +="&mpath=" + URLEncoder.encode(fpath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				requestInfo += "&mandatory=" + (isMandadtory ? 1 : 0);
				
				
				URL u = new URL(requestInfo);
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);
				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.connect();
				
				if( DEBUG ) Log.d(TAG,"CONNECTED");
	
				BufferedReader rd;
				rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 4096);
				
				
				String line;
				String responseStream = "";
				while ( (line = rd.readLine()) != null )
					responseStream+=line ;
				
				
				
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
				if(responseStream.length() ==0 && test>0)
				{
					risulta = new_shareFile(token,fpath,isMandadtory, test-1);
				}
				else if(responseStream.toLowerCase().contains("no data"))
				{
					if(test>0)
						risulta = new_shareFile(token,fpath,isMandadtory, test-1);
				}
				else {
					risulta.setResponseData(responseStream);
					risulta.setRequestState(true);
				}
			}
			catch(Exception e)
			{
				Log.v(TAG, "ERRORE: " + e.toString());
			}
			return risulta;
		}
		
		
		/**
		 * una is the sender, file holds the token or share link, periodo the validity in hours,
		 * and to the recipient. With no usable token, one is fetched through userLogin. Success
		 * means the body equals "resp=1" in any case; anything else is retried while test is above
		 * zero.
		 */
		private responseData shareFile(String una,String file,String periodo,String to, String pc, String path,String subject, String password,int test)
		{
			responseData risulta = new responseData(Comandi.share.toString());
			try
			{
				String token = "";
				boolean hasToken = true;
				
				String requestInfo = "";
				
				// The placeholder literal passed in by shareFile means no token was given, so one
				// is obtained by logging in with the stored credentials.
				if(file.length()== 0 || file == "noauthtoken")
				{
					if(DEBUG) Log.d(TAG,"Cerco Auth token!");
					String[] credenziali = user.getLogin();
					responseData getToken = this.userLogin(credenziali[0], credenziali[1],0);
					// userLogin ends each line with "\n", which lets the token be cut at the next
					// newline. For "ok\ntoken=XYZ\nend", the substring is "token=XYZ\nend", then
					// "token=XYZ", and "XYZ" is sent as a.
					if(getToken.RequestData().indexOf("token=")!=-1)
						token = getToken.RequestData().substring(getToken.RequestData().indexOf("token="));
					
					if(token.indexOf("\n")!= -1)
						token = token.substring(0,token.indexOf("\n"));
					
					if(commonFunction.isDEBUG) Log.e("SHARE", "TEST[shareFile]-OTTENUTO TOKEN:" + token.replace("token=", "").trim());
					requestInfo = commonFunction.getShareUrl() + "?a=" + token.replace("token=", "").trim();
					
					 
					if(commonFunction.isDEBUG) Log.e("SHARE", "TEST[shareFile]-URL:" + requestInfo);
					// Marks that the token came from a login, which allows the PC name to be
					// derived from the path further down.
					hasToken = false;
				}
				else
				{
				
					// A full download URL is used unchanged. Otherwise a sendit.php prefix is
					// removed, so "/d/sendit.php?a=K" becomes "K", which is sent as a on the share
					// URL.
					if(file.startsWith(commonFunction.getDownloadUrl()))
						requestInfo = file;
					else
					{
					
						if(file.indexOf("/d/sendit.php?a=")>-1)
							file = file.replace("/d/sendit.php?a=", "");
						else
							file = file.replace("/d/sendit.php?q=", "");
					
						requestInfo = commonFunction.getShareUrl();
						requestInfo += "?";
						requestInfo += "a=" + file;
					}
					
				}
				
				
					
					
					// These three parameters are always added; URLEncoder turns spaces into "+"
					// and "@" into "%40".
					requestInfo += "&validityHours=" + URLEncoder.encode(periodo,"UTF-8");
					requestInfo += "&senderEmail=" + URLEncoder.encode(una,"UTF-8");
					requestInfo += "&recipientemail=" + URLEncoder.encode(to,"UTF-8");
					
					if(path.length()>0)
					{
						// Without a token or PC name, the first path segment becomes the PC. For
						// "/MyPC/docs/a.txt", pc becomes "MyPC/" and then "MyPC", and path becomes
						// "docs/a.txt". With no slash, indexOf gives -1, pc stays empty, and path
						// is unchanged.
						if(!hasToken && pc.length()==0 )
						{
							/*** E' utilizzato  dall'utente senza device utilizza il percorso del file
							 *  per impostare il percorso remoto
							 */
							if(DEBUG) Log.d(TAG,"Imposto manualmente il PC..." );
							if(path.startsWith("/")) path = path.substring(1);
							pc = path.substring(0,path.indexOf('/')+1);
							path = path.substring(pc.length());
							if(pc.length()>0 && pc.charAt(pc.length()-1)=='/') pc = pc.substring(0, pc.length()-1);
						}
						if(commonFunction.isDEBUG) Log.d(TAG,"Path:" + path);
						requestInfo += "&path=" + URLEncoder.encode(path,"UTF-8");
					}
					
					if(pc.length()>0)
						requestInfo += "&pc=" + URLEncoder.encode(pc,"UTF-8");
					
					if(subject.length()>0)
						requestInfo += "&subject=" + URLEncoder.encode(subject,"UTF-8");
					
					if(password.length()>0)
						requestInfo += "&sharePass=" + URLEncoder.encode(password,"UTF-8");
					
					if(commonFunction.isDEBUG) Log.d(TAG,"SHARE PARAMS:" + requestInfo);
				
				URL u = new URL(requestInfo);
				
				if(commonFunction.isDEBUG) Log.e("SHARE", "TEST[shareFile]-UrlFinale:" + requestInfo );
				
				if(commonFunction.isDEBUG) Log.d(TAG,"AVVIO CONDI: " + u.toString());
				
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);

				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.connect();
				
				if( DEBUG ) Log.d(TAG,"CONNECTED");
	
				BufferedReader rd;
				rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 4096);
				
				
				String line;
				String responseStream = "";
				while ( (line = rd.readLine()) != null )
					responseStream+=line ;
				
				
				
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
				if(commonFunction.isDEBUG) Log.v(TAG,"Risposta share:" + responseStream);
				// With test starting at 5, a body that never equals "resp=1" leads to six attempts
				// in all. Retries reuse the possibly rewritten file, pc and path.
				if(responseStream.length() ==0 && test>0)
				{
					risulta = shareFile(una,file,periodo,to, pc, path,subject,password, test-1);
				} else if(!responseStream.toLowerCase().equals("resp=1"))
					{
						if(test>0)
							risulta = shareFile(una,file,periodo,to, pc, path,subject,password, test-1);
					}
			}
			catch(Exception e)
			{
				Log.v(TAG, "ERRORE: " + e.toString());
			}
			return risulta;
		}
		
		private responseData upgradeUser(String user,String transID)
		{
			return upgradeUser(user, transID, 3);
		}
		
		/**
		 * The parameters travel in the query string even though the method is POST; offer comes
		 * from commonFunction.getProductID().
		 */
		private responseData upgradeUser(String user,String transID,int test)
		{
			responseData risulta = new responseData(Comandi.upgradeuser.toString());
			try
			{
				
				String requestInfo = "";
				requestInfo += "username=" + URLEncoder.encode(user,"UTF-8");
				requestInfo += "&offer=" + URLEncoder.encode(commonFunction.getProductID() ,"UTF-8");
				requestInfo += "&TRANSACTION_ID=" + URLEncoder.encode(transID ,"UTF-8");
				
				URL u = new URL(commonFunction.getUpgradeUrl() + "?" + requestInfo);
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);

				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.connect();
	
				BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 8192);
				String line;
				String responseStream = "";
				while ((line = rd.readLine()) != null) {
				    responseStream+=line ;
				}
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
				if(responseStream.length() ==0 && test==0)
				{
					risulta = upgradeUser(user,transID, test-1);
				}
			}
			catch(Exception ex)
			{
				Log.v(TAG, "ERRORE: " + ex.toString());
				 // An exception is retried while test is above zero, so starting from 3 gives up
				 // to four attempts. After the last one the result carries state false and empty
				 // data.
				 if (test>0)
					 risulta = upgradeUser(user,transID, test-1);
				 else
				 {
					 risulta.setRequestState(false);
					 risulta.setResponseData("");
				 }
			}
			
			return risulta;
		}
		
		private responseData userCreate(String user,String pword)
		{
			return userCreate(user, pword, 3);
		}
		
		/**
		 * The credentials and language go in the form body, and the language is also added to the
		 * query string.
		 */
		private responseData userCreate(String user,String pword,int test)
		{
			responseData risulta = new responseData(Comandi.createuser.toString());
			try
			{
				
				String requestInfo = "";
				String postData = "";
				postData += "username=" + URLEncoder.encode(user,"UTF-8");
				postData += "&password=" + URLEncoder.encode(pword,"UTF-8");
				postData += "&lang="+ URLEncoder.encode(Locale.getDefault().getLanguage(),"UTF-8");
				
				requestInfo += "?lang="+ URLEncoder.encode(Locale.getDefault().getLanguage(),"UTF-8");
				
				URL u = new URL(commonFunction.getCreateUrl() + "?" + requestInfo);
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);

				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				
				// Opening the output stream connects the connection implicitly, so the later
				// connect() call has no further effect; the body must be written before
				// getInputStream reads the reply.
				OutputStream os = c.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(postData);
				
				writer.flush();
				writer.close();
				os.close();
				c.connect();
	
				BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 8192);
				String line;
				String responseStream = "";
				while ((line = rd.readLine()) != null) {
				    responseStream+=line ;
				}
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
				if(responseStream.length() ==0 && test==0)
				{
					risulta = userCreate(user,pword, test-1);
				}
			}
			catch(Exception ex)
			{
				Log.v(TAG, "ERRORE: " + ex.toString());
				 if (test>0)
					 risulta = userCreate(user,pword, test-1);
				 else
				 {
					 risulta.setRequestState(false);
					 risulta.setResponseData(""); 
				 }
			}
			
			return risulta;
		}
		
		/**
		 * Fills in the PC name from user.getDeviceName().
		 */
		private responseData setJFavorites(String nameUser,String passwordUser, String AudID)
		{
			return setJFavorites( nameUser, passwordUser, AudID, user.getDeviceName());
		}
		
		/**
		 * Builds a JSON object by string concatenation and sends it as the json query parameter.
		 * Only the values are URL-encoded; braces, quotes and colons are left as they are. There
		 * is no retry, and an exception gives state false with empty data.
		 */
		private responseData setJFavorites(String nameUser,String passwordUser, String AudID, String PcName)
		{
			responseData risulta = new responseData(Comandi.setJFavorites.toString());
			try
			{
				String requestInfo = "";
				requestInfo += "json=";
				requestInfo += "{\"u\":\"" + URLEncoder.encode(nameUser,"UTF-8") + "\",";
				requestInfo += "\"t\":\"" + URLEncoder.encode(passwordUser,"UTF-8") + "\",";
				requestInfo += "\"devid\":\"" + URLEncoder.encode(AudID,"UTF-8") + "\",";
				// isTablet() chooses "tablet" or "phone"; the fixed device type 2 always yields
				// "android".
				final int request_screen_type = commonFunction.isTablet() ? 1 : 2;
				final int request_device_type = 2; /** ANDROID*/
				
				requestInfo += "\"type\":\"" + ( request_screen_type == 1 ? "tablet" : "phone" ) + "\",";
				requestInfo += "\"os\":\"" + ( request_device_type == 1 ? "ios" : "android" ) + "\",";
				requestInfo += "\"pc\":\"" + URLEncoder.encode(PcName,"UTF-8") + "\",";
				// The favorites list always contains just the root folder "/".
				requestInfo += "\"FavoritesFoldersList\":[{\"Name\":\"/\"}]}";
				URL u = new URL(commonFunction.getDownloadUrl() + "/f/setjfavorites?" + requestInfo);
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);

				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				
				c.connect();
	
				BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 8192);
				String line;
				String responseStream = "";
				while ((line = rd.readLine()) != null) {
				    responseStream+=line ;
				}
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
			}
			catch(Exception ex)
			{
				Log.v(TAG, "ERRORE: " + ex.toString());
				risulta.setRequestState(false);
				risulta.setResponseData("");   
			}
			
			return risulta;
		}
		
		/**
		 * Calls the login endpoint with test 0, which allows at most one more attempt on an empty
		 * body.
		 */
		private responseData renewToken(String user,String pword)
		{
			return this.userLogin(user, pword, 0, Comandi.renewToken);
		}
		
		/* Effettua la chiamata di login e ritorna il token di connessione */
		private responseData userLogin(String user,String pword,int test)
		{
			return this.userLogin(user, pword, test, Comandi.loginuser);
		}
		
		/**
		 * u and p are posted as a form body to the login URL. Lines are joined with "\n" so that
		 * callers such as shareFile can cut the token at a line break. An exception leaves the
		 * result without setRequestState(true).
		 */
		private responseData userLogin(String user,String pword,int test, Comandi comando)
		{
			responseData risulta = new responseData(comando.toString());
			try
			{
				
				String requestInfo = "";
				requestInfo += "u=" + URLEncoder.encode(user,"UTF-8");
				requestInfo += "&p=" + URLEncoder.encode(pword,"UTF-8");
				if(DEBUG) Log.d(TAG,commonFunction.getLoginUrl());
				URL u = new URL(commonFunction.getLoginUrl()   );
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);

				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setDoInput(true);
				
				OutputStream os = c.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(requestInfo);
				
				writer.flush();
				writer.close();
				os.close();
				c.connect();
				if(DEBUG) Log.d(TAG,"CONNECTED to " + c.getURL().toString());
				
				
	
				BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 8192);
				String line;
				String responseStream = "";
				while ((line = rd.readLine()) != null) {
				    responseStream+=line + "\n";
				}
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
				
				
				
				// Only the first call, with test 0, can retry, and the retry passes 1, so there is
				// at most one repeat.
				if(responseStream.length() ==0 && test == 0)
				{
					risulta = userLogin(user,pword,1);
				}
				else
					if (commonFunction.isDEBUG) Log.d("LOGIN-TEST", "Response." + responseStream);
			}
			catch(Exception ex)
			{
				if(DEBUG) Log.v(TAG, "ERRORE: " + ex.toString());
			}
			
			return risulta;
		}
		
		/**
		 * Se l'user è "#@token@#" utilizza pword come token di autenticazione,
		 * altrimenti invia user e password
		 */
		private responseData userInfo(String user,String pword,int test)
		{
			responseData risulta = new responseData(Comandi.userInfo.toString());
			try
			{
				
				String requestInfo = "";
				// With the sentinel user the token is sent unencoded as authcode with
				// auth_type=TOKEN in a GET query; otherwise u and p are encoded.
				if(user.equalsIgnoreCase("#@token@#") )
					requestInfo += "auth_type=TOKEN&authcode=" + pword ;
				else
				{
					requestInfo += "u=" + URLEncoder.encode(user,"UTF-8");
					requestInfo += "&p=" + URLEncoder.encode(pword,"UTF-8");
				}
				if(DEBUG) Log.d(TAG,commonFunction.getUserInfoUrl() + "?" + requestInfo);
				URL u = new URL(commonFunction.getUserInfoUrl() + "?" + requestInfo );

				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);

				c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.connect();
				if(DEBUG) Log.d(TAG,"CONNECTED");
				

				BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 8192);
				String line;
				String responseStream = "";
				while ((line = rd.readLine()) != null) {
				    responseStream+=line ;
				}
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
				
				if(responseStream.length() ==0 && test==0)
				{
					risulta = userLogin(user,pword,1);
				}	
				else
					if(DEBUG) Log.d("TEST", "Response: " + responseStream);
			}
			catch(Exception ex)
			{
				Log.v(TAG, "ERRORE: " + ex.toString());
			}
			
			return risulta;
		}
		
		/**
		 * getMostRecent, dato un User Password richiede la cartella rc.
		 * Se l'user è "#@token@#" allora pword è il token di autenticazione e i dati
		 * sono inviati in POST; in tutti gli altri casi user e pword sono le credenziali
		 * dell'utente.
		 */
		private responseData getMostRecent(String user,String pword,int test)
		{
			responseData risulta = new responseData(Comandi.mostrecent.toString());
			
			try
			{
				
				String requestInfo = "";
				boolean useToken = false;
				if(user.equalsIgnoreCase("#@token@#") )
				{
					requestInfo += "a=" + pword ;
					useToken = true;
				}
				else
				{
					requestInfo += "u=" + URLEncoder.encode(user,"UTF-8");
					requestInfo += "&p=" + URLEncoder.encode(pword,"UTF-8");
				}
				
				// For token "T" this gives "a=T&f=rc"; for user "u" and password "p" it gives
				// "u=u&p=p&f=rc".
				requestInfo += "&f=rc";
				String urlFinale = commonFunction.getRequestUrl();
				if(!useToken) urlFinale += "?" + requestInfo;
				URL u = new URL( urlFinale );
				if(DEBUG) Log.d("TEST","MOSTRECENT URL: " + (u.toString() + requestInfo ) + "\nUsa cache:" + this.nocache );
				
				if(!this.nocache)
				{
					if(DEBUG) Log.d("CACHE","CONTROLLO : " + u.toString() + requestInfo);
					responseData Result = new responseData(Comandi.mostrecent.toString());
					/*** Verifico se la risposta è in cache */
					if( FileCacheManager.existsByHashCode(u.toString() + requestInfo) )
					{
						InputStream dataFromCache =  FileCacheManager.getInputStreambyHashCode(u.toString() + requestInfo);
						/*** Carico il dato dalla cache ***/
						if(dataFromCache != null)
						{
							
							StringBuilder str_cache = new StringBuilder();
							BufferedReader rd = new BufferedReader(new InputStreamReader(dataFromCache), 8192);
							String line;
							while ((line = rd.readLine()) != null) {
							   str_cache.append(line);
							}
							if(DEBUG) Log.d("CACHE", "Ho cache...\n" + str_cache.toString());
							if(str_cache.toString().length()>0)
							{
								Result.setRequestState(true);
								Result.setResponseData(str_cache.toString());
								this.nocache = true;
								return Result;
							}
						}
					}
				}
				
				
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);
				// setDefaultUseCaches changes the default for URLConnections opened later, not
				// just this one; response caching is left to FileCacheManager.
				c.setDefaultUseCaches(false);
				 
				c.setDoOutput(true);
				c.setDoInput(true);
				if(useToken)
				{
					c.setRequestMethod("POST");
					c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				else
				{
					c.setRequestMethod("GET");
					c.addRequestProperty("Content-Type", "text/html" );
				}
				

				// The token body must be written before getInputStream; writing the stream also
				// connects the connection.
				if(useToken)
				{
					OutputStream os = c.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
					        new OutputStreamWriter(os, "UTF-8"));
					writer.write(requestInfo);
					
					writer.flush();
					writer.close();
					os.close();
				}
				
				c.connect();
	
				BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 8192);
				String line;
				StringBuilder responseStream = new StringBuilder();
				while ((line = rd.readLine()) != null) {
				    // The replacement is done per line, before the text is both returned and
				    // cached.
				    responseStream.append(line.replace("&", "<![CDATA[&]]>")) ;
				}
				
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream.toString());
				
				// An empty body on the first call triggers one retry, and that retry stores its
				// own result. Any other body, including an empty one on the retry, is cached as
				// received.
				if(responseStream.length() ==0 && test==0)
				{
					risulta = getMostRecent(user,pword,1);
				}
				else{
					/** salvo in cache il risultato della richiesta */
					FileCacheManager.StoreHashCode(u.toString() + requestInfo, risulta.RequestData());
				}
			}
			catch(Exception e)
			{
				Log.d(TAG,e.toString());
			}
			
			return risulta;
		}
		
		/*** Ritorna l'album in formato XML */
		private responseXML getAlbum(String user,String pword,String createdate)
		{
			responseXML myData = null;
			responseXML risulta = new responseXML(createdate.length()>0 ? Comandi.album_month.toString() : Comandi.album_year.toString());
			try
			{
				
				String requestInfo = "";
				boolean useToken = false;
				String parametriImmagini = "";
				// An empty createdate gives "year=1&..."; a value such as "X" gives
				// "month=1&...&createdate=X".
				String groupby = "year=1";
				if(createdate.length()>0) groupby = "month=1";
						
				requestInfo += groupby ;
				
				if(user.equalsIgnoreCase("#@token@#") )
				{
					requestInfo += "&auth_type=token" ;
					requestInfo += "&authcode=" + pword ;

					useToken = true;
				}
				else
				{
					requestInfo += "&u=" + URLEncoder.encode(user,"UTF-8");
					requestInfo += "&p=" + URLEncoder.encode(pword,"UTF-8");
				}
				
				requestInfo += "&format=rss";
				parametriImmagini +=  "format=rss";
				requestInfo += "&mime=image%2Fjpg";
				parametriImmagini +=  "&mime=image%2Fjpg";
				
				parametriImmagini +=  "&" + groupby;
				
				if(createdate.length()>0)
					requestInfo += "&createdate=" + URLEncoder.encode(createdate,"UTF-8");
				
				String urlFinale = commonFunction.getAlbumUrl();
				// In token mode, for example, the URL carries
				// "?format=rss&mime=image%2Fjpg&year=1" and the POST body carries
				// "year=1&auth_type=token&authcode=T&format=rss&mime=image%2Fjpg".
				if(!useToken) urlFinale += "?" + requestInfo;
				if(useToken) urlFinale += "?" + parametriImmagini;
				
				URL u = new URL( urlFinale );
				if(DEBUG) Log.d("TEST","RICHIEDO: " + u   );
				if(DEBUG) Log.d("TEST","PARAMETRI: " + requestInfo  );
				
				/*** Verifico se devo caricare i dati dalla cache ***/
				String cacheUrl = user + u.toString() + requestInfo;
				try{
					
					// Without a cache manager the lookup is skipped; the network path still calls
					// StoreHashCode, and that failure is caught and printed there.
					if(requestmanager.FileCacheManager == null) {
						if(DEBUG) Log.d("CACHE","impossiible ottenere il resource manager");
					} else 
					if(!this.nocache)
					{
						if( requestmanager.FileCacheManager.existsByHashCode(cacheUrl) )
						{
							InputStream dataFromCache =  requestmanager.FileCacheManager.getInputStreambyHashCode(cacheUrl);
							if(dataFromCache != null)
							{
								try
								{
									myData = new responseXML(createdate.length()>0 ? Comandi.album_month.toString() : Comandi.album_year.toString());
								    //Configura il lettore SAX XML.
								    XMLReader xr = newXmlReader();
								    //Assegna al parser il gestore di contenuti personalizzato.
								    DefaultHandler dh = new AlbumNodeContentHandler(myData.getAdapter());
								    xr.setContentHandler(dh);
								
								    InputStream data = dataFromCache;
								    xr.parse(new InputSource(data));
								    myData.setRequestState(true);
								    data.close();
								}
								catch(Exception exCache)
								{
									Log.d("CACHE","Errore retrieve cache:" + exCache);
									myData = null;
								}
							}
						}
						else if(DEBUG) Log.d("CACHE","Non esiste url");
					}
				}
				catch(Exception e){
					Log.e("TEST", e.toString() ) ;
					e.printStackTrace();
				}
				
				/*** se ho dati allora li restituisco **/
				if(myData != null)
				{
					if(DEBUG) Log.d("CACHE","Adapter : " + myData.getAdapter().getCount());
					// myData is marked as successful only after its parse finishes, so a parse
					// failure has already set it to null and the code falls through to the
					// network.
					if(myData.RequestOk()) return myData;
					else if(DEBUG) Log.d("CACHE", "Lettura eseguita ma ï¿½ stato salvato il risultato di una richiesta fallita");
				}else if(DEBUG) Log.d("CACHE", "myData = null");
				
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);
						 
				c.setDoOutput(true);
				c.setDoInput(true);
				if(useToken)
				{
					c.setRequestMethod("POST");
					c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				else
				{
					c.setRequestMethod("GET");
					c.addRequestProperty("Content-Type", "text/html" );
				}
				

				if(useToken)
				{
					OutputStream os = c.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
					        new OutputStreamWriter(os, "UTF-8"));
					writer.write(requestInfo);
					
					writer.flush();
					writer.close();
					os.close();
				}
				
				
				c.connect();
				
				if(DEBUG) Log.d(TAG , "album Has Data!");
				InputStream data = c.getInputStream();
		
				BufferedReader rd = new BufferedReader(new InputStreamReader(data), 8192);
				String line;
				StringBuilder responseStream = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					responseStream.append(line);
				}
				// The whole body is already in memory, so the connection can be released before
				// parsing.
				c.disconnect();
				rd.close();
				
				if(DEBUG) Log.d(TAG , responseStream.toString());
			
				XMLReader xr = newXmlReader();
			    /** Assegna al parser il gestore di contenuti personalizzato. */
			    DefaultHandler dh = new AlbumNodeContentHandler(risulta.getAdapter());
			    xr.setContentHandler(dh);
			    
			    /** creo una nuova sorgente */
			    InputSource nuovodato = new InputSource();
			    nuovodato.setEncoding("UTF-8");
			    nuovodato.setCharacterStream(new StringReader(responseStream.toString()));
			    xr.parse(nuovodato);
			    
			    c.disconnect();
			    rd.close();
				
				try
				{
					// Only replies that produced at least one adapter item are cached, so an empty
					// album is always fetched again.
					if(risulta.getAdapter().getCount()>0)
						requestmanager.FileCacheManager.StoreHashCode(cacheUrl, responseStream.toString());
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
				if (DEBUG) Log.d("CACHE","Dal Web->ample: " + risulta.getAdapter().getCount());
				risulta.setRequestState(true);
			}
			catch(Exception ex)
			{
				if(DEBUG)Log.d(TAG,ex.toString());
			}
			
			return risulta;
		}
		
		/*** Ritorna la lista delle immagini dell'album in formato XML */
		private responseXML getAlbumList(String user,String pword,String createdate )
		{
			responseXML myData = null;
			responseXML risulta = new responseXML(Comandi.album_list.toString());
			try
			{
				boolean usa_token = false;
				String requestInfo = "";
				String parametriImmagini = "";
				
				// With token T this gives
				// "createdate=X&month=1&auth_type=token&authcode=T&format=rss&mime=image%2Fjpg".
				requestInfo += "createdate=" + createdate ;
				requestInfo += "&month=1" ;
				if(user.equalsIgnoreCase("#@token@#") )
				{
					requestInfo += "&auth_type=token" ;
					requestInfo += "&authcode=" + pword ;

					usa_token = true;
				}
				else
				{
					requestInfo += "&u=" + URLEncoder.encode(user,"UTF-8");
					requestInfo += "&p=" + URLEncoder.encode(pword,"UTF-8");
				}
				
				requestInfo += "&format=rss";
				parametriImmagini +=  "format=rss";
				requestInfo += "&mime=image%2Fjpg";
				parametriImmagini +=  "&mime=image%2Fjpg";
				
				String urlFinale = commonFunction.getAlbumListUrl();
				if(!usa_token) urlFinale += "?" + requestInfo;
				if(usa_token) urlFinale += "?" + parametriImmagini;
				
				URL u = new URL(urlFinale );
				if(DEBUG) Log.d("TEST","GetAlbumlist url:" + u);
				if(DEBUG) Log.d("TEST","GetAlbumlist para:" + requestInfo);
				
				if(DEBUG) Log.d("CACHE","Cache Enabled?? " + nocache);
				
				/*** Verifico se devo caricare i dati dalla cache ***/
				String cacheUrl = user + u.toString() + requestInfo;
				try{
					
					if(requestmanager.FileCacheManager == null) {
						if(DEBUG) Log.d("CACHE","impossiible ottenere il resource manager");
					} else 
					if(!this.nocache)
					{
						if( requestmanager.FileCacheManager.existsByHashCode(cacheUrl) )
						{
							InputStream dataFromCache =  requestmanager.FileCacheManager.getInputStreambyHashCode(cacheUrl);
							if(dataFromCache != null)
							{
								try
								{
									myData = new responseXML(Comandi.album_list.toString());
								    //Configura il lettore SAX XML.
								    XMLReader xr = newXmlReader();
	
								    //Assegna al parser il gestore di contenuti personalizzato.
								    DefaultHandler dh = new AlbumNodeContentHandler(myData.getAdapter());
								    xr.setContentHandler(dh);
								
								    InputStream data = dataFromCache;
								    xr.parse(new InputSource(data));
								    myData.setRequestState(true);
								    data.close();
								}
								catch(Exception exCache)
								{
									Log.d("CACHE", "Errore retrieve cache:" + exCache );
									myData = null;
								}
							}
						}
						else if(DEBUG) Log.d("CACHE","Non esiste url");
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				/*** se ho dati allora li restituisco **/
				if(myData != null)
				{
					if(DEBUG) Log.d("CACHE","Adapter : " + myData.getAdapter().getCount());
					if(myData.RequestOk()) return myData;
					else if(DEBUG) Log.d("CACHE", "Lettura eseguita ma ï¿½ stato salvato il risultato di una richiesta fallita");
				}else if(DEBUG) Log.d("CACHE", "myData = null");
				
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);
						 
				c.setDoOutput(true);
				c.setDoInput(true);
				if(usa_token)
				{
					c.setRequestMethod("POST");
					c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				else
				{
					c.setRequestMethod("GET");
					c.addRequestProperty("Content-Type", "text/html" );
				}
				

				if(usa_token)
				{
					OutputStream os = c.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
					        new OutputStreamWriter(os, "UTF-8"));
					writer.write(requestInfo);
					
					writer.flush();
					writer.close();
					os.close();
				}
				
				
				c.connect();
				
				if(DEBUG) Log.d(TAG , "albumList Has Data!");
				InputStream data = c.getInputStream();
		
				BufferedReader rd = new BufferedReader(new InputStreamReader(data), 8192);
				String line;
				StringBuilder responseStream = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					responseStream.append(line);
				}
				c.disconnect();
				rd.close();
				
				if(DEBUG) Log.d(TAG , responseStream.toString());
			
				XMLReader xr = newXmlReader();
			    /** Assegna al parser il gestore di contenuti personalizzato. */
			    DefaultHandler dh = new AlbumNodeContentHandler(risulta.getAdapter());
			    xr.setContentHandler(dh);
			    /** creo una nuova sorgente */
			    InputSource nuovodato = new InputSource();
			    nuovodato.setEncoding("UTF-8");
			    
			    nuovodato.setCharacterStream(new StringReader(responseStream.toString()));
			    xr.parse(nuovodato);
			    
			    c.disconnect();
			    rd.close();
				
				try
				{
					if(risulta.getAdapter().getCount()>0)
						requestmanager.FileCacheManager.StoreHashCode(cacheUrl,responseStream.toString());
					
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
				risulta.setRequestState(true);
			}
			catch(Exception e)
			{
				Log.d(TAG,e.toString());
			}
			
			return risulta;
		}
		
		/*** Richiede il contenuto della cartella via WebDAV (PROPFIND) e ne popola l'adapter,
		 *   utilizzando la cache se abilitata */
		private responseDav getFolder(String user,String pword,String path )
		{

			responseDav myData = null;
			responseDav risulta = new responseDav(Comandi.folder.toString());
			try
			{
				
				/** 1.-Crea la richiesta */
				URL u = new URL(commonFunction.getBrowserUrl());
				
				// The header value is the Base64 encoding of the bytes of "user:password", so user
				// "u" with password "p" encodes "u:p".
				String userString = Base64.encodeBytes((user + ":" + pword).getBytes());
				
				if(DEBUG) Log.d(mTAG, "Richiedo Folder: " + path + ", Usa Cache: " + this.nocache);
				
				/*** VERIFICO SE LA RISPOSTA è IN CACHE  */
				String cacheFileName = user + pword + u.toString() + path;
				if(!this.nocache)
				{
					
					if(DEBUG) Log.d("CACHE","CONTROLLO : " + cacheFileName);
					myData = new responseDav(Comandi.folder.toString());
					/*** Verifico se la risposta è in cache */
					if( FileCacheManager.existsByHashCode(cacheFileName) )
					{
						InputStream dataFromCache =  FileCacheManager.getInputStreambyHashCode(cacheFileName);
						/*** Carico il dato dalla cache ***/
						if(dataFromCache != null)
						{
							
							StringBuilder str_cache = new StringBuilder();
							BufferedReader rd = new BufferedReader(new InputStreamReader(dataFromCache), 8192);
							String line;
							while ((line = rd.readLine()) != null) {
							   str_cache.append(line);
							}
							if(str_cache.toString().length()>0)
							{
								myData.setResponseData(str_cache.toString());
								XMLReader xr = newXmlReader();
							    /** Assegna al parser il gestore di contenuti personalizzato. */
							    DefaultHandler dh = new WebDavContentHandler(myData.getAdapter(),path);
							    xr.setContentHandler(dh);
							    /** creo una nuova sorgente */
							    
							    InputSource nuovodato = new InputSource();
							    nuovodato.setEncoding("UTF-8");
							    nuovodato.setCharacterStream(new StringReader(str_cache.toString()));
							    xr.parse(nuovodato);
							    
							    myData.setRequestState(true);
								this.nocache = true;
								return myData;
							}
						}
					}
				}

				// Plain sockets on port 80 and the Apache SSL socket factory with strict hostname
				// checking on port 443.
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

				org.apache.http.conn.ssl.SSLSocketFactory socketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
				socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
				schemeRegistry.register(new Scheme("https", socketFactory, 443));

				// Allows up to 100 connections in total and per route, turns off Expect:
				// 100-continue so the request is sent without waiting for an interim reply, and
				// uses HTTP/1.1 with UTF-8 content.
				HttpParams params = new BasicHttpParams();
				params.setParameter("http.conn-manager.max-total", 100);
				params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(100));
				params.setParameter("http.protocol.expect-continue", false);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "utf8");
				ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
				HttpClient client = new DefaultHttpClient(cm, params);


				// path is appended without encoding; URI.create throws IllegalArgumentException on
				// characters such as a space. The outer catch then returns risulta without a
				// success state.
				URI myurlo = URI.create(commonFunction.getBrowserUrl() + path);
				HttpPropFind getRequest = new HttpPropFind(myurlo);
				getRequest.addHeader("Authorization", "Basic " + userString);
				getRequest.addHeader("Content-Type","text/xml; charset=\"utf-8\" ");

				HttpResponse response = client.execute(getRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				// Both 200 and 207 Multi-Status count as success; a parse error below turns esito
				// back to false.
				boolean esito = statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_MULTI_STATUS;
				if (statusCode != HttpStatus.SC_OK) {
					risulta.setRequestState(false);
				}

				HttpEntity entity = response.getEntity();
				StringBuilder responseStream = new StringBuilder();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						if(DEBUG) Log.d(TAG, "webDav Has Data!");
						inputStream = entity.getContent();
						BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream), 8192);
						String line;
						while ((line = rd.readLine()) != null) {
							responseStream.append(line);
						}


						if(DEBUG) Log.d(TAG , responseStream.toString());

						XMLReader xr = newXmlReader();
						/** Assegna al parser il gestore di contenuti personalizzato. */
						DefaultHandler dh = new WebDavContentHandler(risulta.getAdapter(),path);
						xr.setContentHandler(dh);
						
						/** creo una nuova sorgente */
						InputSource nuovodato = new InputSource();
						nuovodato.setEncoding("UTF-8");
						nuovodato.setCharacterStream(new StringReader(responseStream.toString()));
						xr.parse(nuovodato);
					} catch (Exception ex) {
						Log.w(TAG,"errore in webdav "+ex);
						esito = false;
						ex.printStackTrace();
					} finally {
						if (inputStream != null)
							inputStream.close();

						// In finally, consumeContent releases the entity and lets the connection
						// manager reuse the connection even if parsing failed.
						entity.consumeContent();
					}
				}
				
				// Failed or unparsable replies return early, so nothing is cached for them.
				if(!esito)
				{
					risulta.setRequestState(false);
					return risulta;
				}
				
				// Any non-empty body of a successful, parsed response is cached.
				if(responseStream.toString().length()>0)
					requestmanager.FileCacheManager.StoreHashCode(cacheFileName, responseStream.toString());
				
				risulta.setRequestState(true);
			}
			catch(Exception ex)
			{
				if(DEBUG) Log.d(TAG,ex.toString());
			}
			
			return risulta;
		}
		
		/**
		 * The result is tagged with the mostrecent command, so the listener receives search
		 * results under the same tag as the most-recent list. Cache handling matches
		 * getMostRecent, with the key built from the final URL plus the POST body.
		 */
		private responseData getSearch(String user,String pword,String searchquery,int test)
		{
			responseData risulta = new responseData(Comandi.mostrecent.toString());
			
			try
			{
				
				String requestInfo = "";
				String searchString = "";
				boolean useToken = false;
				if(user.equalsIgnoreCase("#@token@#") )
				{
					requestInfo += "a=" + pword ;
					useToken = true;
				}
				else
				{
					requestInfo += "u=" + URLEncoder.encode(user,"UTF-8");
					requestInfo += "&p=" + URLEncoder.encode(pword,"UTF-8");
					requestInfo += "&f=s";
					requestInfo += "&q=" + URLEncoder.encode(searchquery,"UTF-8");
				}
				
				// The query always goes in the URL in token mode; for example, "a b" becomes
				// "?f=s&q=a+b", while only "a=<token>" is POSTed.
				searchString += "?f=s";
				searchString += "&q=" + URLEncoder.encode(searchquery,"UTF-8");
				
				String urlFinale = commonFunction.getRequestUrl();
				String urlPost = "";
				if(!useToken) urlFinale += "?" + requestInfo;
				if(useToken)
				{
					urlPost = requestInfo;
					urlFinale += searchString;
				}
				
				URL u = new URL( urlFinale );
				String cacheFileName = urlFinale + urlPost;
				if(!this.nocache)
				{
					Log.d("CACHE","CONTROLLO : " + u.toString());
					responseData Result = new responseData(Comandi.mostrecent.toString());
					/*** Verifico se la risposta è in cache */
					if( FileCacheManager.existsByHashCode(cacheFileName) )
					{
						InputStream dataFromCache =  FileCacheManager.getInputStreambyHashCode(cacheFileName);
						/*** Carico il dato dalla cache ***/
						if(dataFromCache != null)
						{
							
							StringBuilder str_cache = new StringBuilder();
							BufferedReader rd = new BufferedReader(new InputStreamReader(dataFromCache), 8192);
							String line;
							while ((line = rd.readLine()) != null) {
							   str_cache.append(line);
							}
							if(str_cache.toString().length()>0)
							{
								Result.setResponseData(str_cache.toString());
								Result.setRequestState(true);
								this.nocache = true;
								return Result;
							}
						}
					}
				}
				
				
				HttpsURLConnection c = (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);

				c.setDoOutput(true);
				c.setDoInput(true);
				if(useToken)
				{
					c.setRequestMethod("POST");
					c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				else
				{
					c.setRequestMethod("GET");
					c.addRequestProperty("Content-Type", "text/html" );
				}
				
				
				if(useToken)
				{
					OutputStream os = c.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
					        new OutputStreamWriter(os, "UTF-8"));
					writer.write(requestInfo);
					
					writer.flush();
					writer.close();
					os.close();
				}
				c.connect();
	
				BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()), 4096);
				String line;
				String responseStream = "";
				while ((line = rd.readLine()) != null) {
				    responseStream+=line ;
				}
				responseStream = responseStream.replace("&", "<![CDATA[&]]>");
				rd.close();
				
				risulta.setRequestState(true);
				risulta.setResponseData(responseStream);
				
				// As in getMostRecent, an empty first reply is retried once, and every other reply
				// is cached as received.
				if(responseStream.length() ==0 && test==0)
				{
					risulta = getSearch(user,pword,searchquery,1);
				}
				else{
					/** salvo in cache il risultato della richiesta */
					FileCacheManager.StoreHashCode(cacheFileName, risulta.RequestData());
				}
			}
			catch(Exception e)
			{
				Log.d(TAG,e.toString());
			}
			
			return risulta;
		}

	}
	
	
	/*** Questa funzione installa come predefinito un trust manager che verifica i certificati https
	 *   tramite quello di sistema.                                                                              
	 */
	@SuppressWarnings("unused")
	private static void save_trustAllHosts() {
		// Does nothing unless commonFunction.trustAllEnabled is set. Otherwise it builds an
		// X509TrustManager that forwards each check to the platform default and installs it in a
		// TLS SSLContext. That context becomes the default socket factory for every
		// HttpsURLConnection opened afterwards in the process; on an exception the trace is
		// printed and the default is left unchanged.
		if(!commonFunction.trustAllEnabled) return;
	    try {
	            final X509TrustManager platformTrust = defaultTrustManager();
	            // Create a trust manager that validates certificate chains with the platform default
	            TrustManager[] trustCerts = new TrustManager[] { new X509TrustManager() {
	                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	                            return platformTrust.getAcceptedIssuers();
	                    }

						public void checkClientTrusted(X509Certificate[] chain,
								String authType) throws CertificateException {
							platformTrust.checkClientTrusted(chain, authType);
						}

						public void checkServerTrusted(X509Certificate[] chain,
								String authType) throws CertificateException {
							platformTrust.checkServerTrusted(chain, authType);
						}
	            } };

	            // Install the trust manager
	            SSLContext sc = SSLContext.getInstance("TLS");
	            sc.init(null, trustCerts, new SecureRandom());
	            HttpsURLConnection
	                            .setDefaultSSLSocketFactory(sc.getSocketFactory());
	    } catch (Exception e) {
	            e.printStackTrace();
	    }
	}

	/**
	 * Initializing the factory with a null KeyStore makes it use the system's default trust store.
	 * The first X509TrustManager found is returned, and a GeneralSecurityException is thrown if
	 * there is none.
	 */
	private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
		}
		throw new GeneralSecurityException("No X509TrustManager available");
	}



}

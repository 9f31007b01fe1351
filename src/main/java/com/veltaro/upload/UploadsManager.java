/*
 * Queues files for upload as rows in a content provider and runs one background worker at a time
 * that uploads them, showing overall progress in a status-bar notification. The singleton's
 * constructor registers a content observer and calls getLista, which picks the oldest unfinished,
 * non-aborted row of the current user and starts an UploadWorker on a new looper thread. The
 * worker reports through workerHandler and pHandler, whose callbacks update the row, recompute the
 * batch totals in popolaNotifica and redraw the notification. When an upload ends, setUploadFinito
 * calls getLista again, so the queue drains one row after another. Credentials come from default
 * shared preferences, or from SecurePreferences when "stored_cript" is set.
 */
package com.veltaro.upload;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.veltaro.R;
import com.veltaro.gallery.ImageManager;
import com.veltaro.gallery.gallery.IImage;
import com.veltaro.gallery.gallery.IImageList;
import com.veltaro.net.HttpException;
import com.veltaro.net.HttpHandler;
import com.veltaro.net.HttpResponse;
import com.veltaro.net.UploadFile;
import com.veltaro.net.uploadprogress;
import com.veltaro.server.userserver;
import com.veltaro.upload.handler.UploadWorkerCaller.FailReason;
import com.veltaro.upload.handler.UploadWorkerHandler;
import com.veltaro.utility.SecurePreferences;
import com.veltaro.utility.TipiCampo;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;

import java.util.Arrays;
import java.util.Date;

public class UploadsManager
{
	/**
	 * Shared instance created lazily by getManager; it keeps the context from the first call, and
	 * contexts passed on later calls are ignored.
	 */
	private static UploadsManager istanza = null;
	/**
	 * Event kinds for NotificaUtente: Fail and Success choose the message text, Start never sets a
	 * message, and Progress and FileProgress only redraw the bar.
	 */
	public enum TipoNotifica { Start, Progress, Fail, Success, FileProgress };
	private Context contesto;
	/**
	 * After getManager this holds the full combined "http.agent" value, which startWorker hands to
	 * each UploadWorker.
	 */
	private static String userAgentString="";
	/**
	 * System agent captured once, before the app agent is appended, so every later call appends to
	 * this original value.
	 */
	private static String baseUserAgentString="";
	/**
	 * Runs its agent logic on every call, not just the first. With base "Dalvik/x" and app agent
	 * "App/y", the property becomes "Dalvik/x App/y". The indexOf check looks at the cached base,
	 * so later calls set the same value again and do not make it longer.
	 */
	public static UploadsManager getManager(Context ctx)
	{
		if (istanza == null)
			istanza = new UploadsManager(ctx);
		if (baseUserAgentString.length() == 0)
			baseUserAgentString = System.getProperty("http.agent");
		userAgentString = utilities.getUserAgentString(ctx);
		if (baseUserAgentString.indexOf(userAgentString) == -1)
			System.setProperty("http.agent", baseUserAgentString + " " + userAgentString);
		Log.d("UploadsManager",System.getProperty("http.agent"));
		userAgentString = System.getProperty("http.agent");
		
		return istanza;
	}
	private static final boolean isDebug = commonFunction.isDEBUG;
	private final String mTAG = "UploadsManager";
	private Thread workerThread;
	
	/**
	 * Projection for getLista: column 0 (_id) is the row id passed to the worker, and column 1
	 * (uri) is only logged.
	 */
	private String[] checkColumns = new String [] {"_id","uri","path","user","group_name"};
	private String currentUser = "";
	/**
	 * Batch totals refreshed by popolaNotifica and read by NotificaUtente. sommaByteInupload is
	 * the sum of file_size and is the divisor for the progress percentage.
	 */
	private long sommaByteInupload = 0;
	/**
	 * Pending rows with is_group=0; together with totaleGROUP it gives the count shown in the
	 * notification.
	 */
	private long totaleElementiNOGROUP =0;
	private long totaleGROUP = 0;
	/**
	 * Sum of status_nr from the provider; setUploadProgress(int,int,int) also adds transferred
	 * bytes to it in memory until the next popolaNotifica overwrites it.
	 */
	private long totalePROGRESS = 0;
	/**
	 * All pending rows in the batch; NotificaUtente uses it as the denominator for the
	 * refresh-broadcast ratio.
	 */
	private long totaleGenerale = 0;
	/**
	 * Returns the cached currentUser when it is non-empty; otherwise reads NomeUtente from storage
	 * on each call without caching it.
	 */
	public String getCurrentUser()
	{
		if ((currentUser != null) && (currentUser.length() > 0))
			return currentUser;
		else
		{
			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(contesto
					.getApplicationContext());
			// "stored_cript" picks the store: SecurePreferences opened with a key that includes
			// "li", or the plain default preferences.
			boolean cript = app_preferences.getBoolean("stored_cript", false);
			String ret = "";
			if (cript)
			{
				// The "li" preference, falling back to the device id from TelephonyManager, is
				// appended to the key string, so the secure store can only be read with that same
				// value.
				String li = app_preferences.getString("li", utilities
						.getDeviceID((TelephonyManager) contesto
								.getSystemService(Context.TELEPHONY_SERVICE)));
				SecurePreferences sp = new SecurePreferences(contesto,
						"Usp_Veltaro", "SECURE_PREFS_KEY_PLACEHOLDER"
								+ li, true);
				ret = sp.getString(TipiCampo.NomeUtente.toString());
			} else
				ret = app_preferences.getString(TipiCampo.NomeUtente.toString(), "");
			return ret;
		}
	}
	/**
	 * Same two-store lookup as getCurrentUser, but for the Password key, with no caching.
	 */
	public String getCurrentPassword()
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(contesto
				.getApplicationContext());
		boolean cript = app_preferences.getBoolean("stored_cript", false);
		String ret = "";
		if (cript)
		{
			String li = app_preferences.getString("li", utilities
					.getDeviceID((TelephonyManager) contesto
							.getSystemService(Context.TELEPHONY_SERVICE)));
			SecurePreferences sp = new SecurePreferences(contesto,
					"Usp_Veltaro", "SECURE_PREFS_KEY_PLACEHOLDER"
							+ li, true);
			ret = sp.getString(TipiCampo.Password.toString());
		} else
			ret = app_preferences.getString(TipiCampo.Password.toString(), "");
		return ret;		
	}
	/**
	 * Same lookup for the Authorization token; startUpload uses it when the caller passes an empty
	 * token.
	 */
	public String getCurrentToken()
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(contesto);
		boolean cript = app_preferences.getBoolean("stored_cript", false);
		String ret = "";
		if (cript)
		{
			String li = app_preferences.getString("li", utilities
					.getDeviceID((TelephonyManager) contesto
							.getSystemService(Context.TELEPHONY_SERVICE)));
			SecurePreferences sp = new SecurePreferences(contesto,
					"Usp_Veltaro", "SECURE_PREFS_KEY_PLACEHOLDER"
							+ li, true);
			ret = sp.getString(TipiCampo.Authorization.toString());
		} else
			ret = app_preferences.getString(TipiCampo.Authorization.toString(), "");
		return ret;		
	}
	/**
	 * Only sets the thread's interrupt flag. Whether the upload actually stops depends on
	 * UploadWorker, and no provider row is changed here.
	 */
	public void stopUploads()
	{
		if ((workerThread != null) &&(workerThread.isAlive()))
		{
			if (isDebug) Log.d(mTAG, "il worker \ufffd in esecuzione, lo devo Stoppare!!");
			try
			{
				workerThread.interrupt();
			}
			catch (Exception th)
			{
				th.printStackTrace();
				if (isDebug) Log.e(mTAG,"Impossibile Stoppare il thread:" + th);
			}
		}
	}

	/**
	 * Clears is_fail and is_finished on failed rows that are not aborted, so getLista's filter
	 * picks them up again. Rows aborted in setUploadFinito (NOTFOUND, UNKNOW, DYHIERROR) stay out
	 * of the queue.
	 */
	public void restartUploads()
	{
		ContentValues content = new ContentValues();
		content.put("is_fail", 0);
		content.put("is_finished", 0);
		contesto.getContentResolver().update(UploadMetaData.CONTENT_URI,
				content,
				"is_aborted=0 AND is_fail=1 ",
				null);
		// Starts the oldest pending row right away instead of waiting for the content observer.
		getLista(false);
	}
	
	/**
	 * Queues every gallery image as a grouped "PhotoUploads" row, inserting pages of up to 100
	 * with bulkInsert. Returns false, with a toast, when offline, when only-wifi is requested off
	 * wifi, or when the image list can't be built.
	 */
	public boolean uploadGallery(String utente,String password,String token,boolean isSolo,String host)
	{
		Toast.makeText(contesto,
				String.format(contesto.getString(R.string.upload_gallerystart),contesto.getString(R.string.app_name)), 
				Toast.LENGTH_LONG).show();
		if (isDebug) Log.d(mTAG,"Avvio upload intera gallery");
		if (contesto == null)
		{
			if (isDebug) Log.d(mTAG,"Impossibile avviare upload gallery contesto nullo");
			Toast.makeText(contesto,
					contesto.getString(R.string.upload_error4), 
					Toast.LENGTH_LONG).show();
			return false;
		}
		// Index 0 is the online state and index 1 is the wifi state.
		boolean[] stati = utilities.getConnectionState(contesto);
		boolean mIsOnline=stati[0];
		boolean mIsWifi = stati[1];
		// If either the user or the password is empty, both are replaced from commonFunction; the
		// token is filled separately below.
		if ((utente.length() == 0) || (password.length() == 0))
		{
			 utente = commonFunction.getCurrentUserName();
			 password = commonFunction.getCurrentPassword();
		}
		if (token.length()==0)
			token = commonFunction.getCurrentAuthcode();
		if (contesto != null)
		{
		   // The host goes into userserver and commonFunction before any row is queued, so the
		   // worker later talks to that domain.
		   userserver um = userserver.UserServer(contesto);
		   um.setDomainSubstring(host);
		}
		commonFunction.setDomainPrefix(host);
		// getLista filters rows by the cyphered currentUser, so it must match the user written
		// into the rows.
		if (utente.length() > 0)
			currentUser=utente;
		
		if (!mIsOnline)
		{
			if (isDebug) Log.d(mTAG,"Impossibile avviare upload gallery connessione internet assente!");
			Toast.makeText(contesto,
					contesto.getString(R.string.upload_error3), 
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (mIsOnline)
			if (!mIsWifi && isSolo)
			{
				Toast.makeText(contesto,
						contesto.getString(R.string.upload_error5), 
						Toast.LENGTH_LONG).show();
				return false;
			}
		IImageList _imageList = null;
		try {
			new ImageManager();

			_imageList = ImageManager.makeImageList(
				contesto.getContentResolver(),
				ImageManager.DataLocation.ALL, 
				5,
				1,
				null);

        }
		catch (Exception  imageEx)
		{
			imageEx.printStackTrace();
			if (isDebug) Log.e(mTAG,"Impossibile avviare upload gallery image List ERRORE");
			Toast.makeText(contesto,
					contesto.getString(R.string.upload_error1), 
					Toast.LENGTH_LONG).show();
			return false;
		}

		if (_imageList!=null)
			{
				
				int numerodiElementi = _imageList.getCount();
				int elementiRimanenti = _imageList.getCount();
				int inserimentoRemoto = 100;
				int pager = 0;
				Toast.makeText(contesto,
						String.format(contesto.getString(R.string.upload_gallery_start_2),""+_imageList.getCount()), 
						Toast.LENGTH_LONG).show();
				// Paging trace for 250 images: page 0 covers indexes 0..99, page 1 covers
				// 100..199, and page 2 computes 300, which is clamped to 250, giving 200..249.
				// elementiRimanenti falls only by the rows actually built on each page.
				while (elementiRimanenti >0)
				{
					if (isDebug) Log.e("TEST_1", "Pagina Corrente: "+pager);
					int elementiInseriti = 0;
					int inserimentoC = ((pager * inserimentoRemoto) + inserimentoRemoto);
					if (isDebug) Log.e("TEST_1", "Set Elementi "+(pager * inserimentoRemoto)+" --> "+inserimentoC);
					// The count-1 test clamps the end when it reaches the last index. With 200
					// images, page 1 computes 200 >= 199 and clamps to 200, which is the same
					// value.
					if (inserimentoC >= _imageList.getCount()-1)
					{	
						if (isDebug) Log.e("TEST_1", "[Eccede]Set Elementi "+(pager * inserimentoRemoto)+" --> "+inserimentoC);
						inserimentoC = _imageList.getCount();
					}
					if (isDebug) Log.e("TEST_1","[VERIFICA]Set Elementi "+(pager * inserimentoRemoto)+" --> "+inserimentoC);
					// Stops the loop when rows were skipped. With 250 images of which 3 were null,
					// 3 remain after page 2; page 3 then starts at 300, which is at or past the
					// end of 250, so the loop breaks.
					if (inserimentoC <= (pager * inserimentoRemoto))
					{
						if (isDebug) Log.e("TEST_1", "Errore impossibile elementi <0");
						break;
					}
					else
					{
					 // Sized to the page's end index rather than the page length. It is filled
					 // from slot 0 by elementiInseriti and trimmed with copyOfRange before
					 // bulkInsert, so unused slots are never sent.
					 ContentValues[] valori = new ContentValues[inserimentoC];
					for  (int i = (pager * inserimentoRemoto);i<inserimentoC;i++)
					{
						IImage immagineCorrente = _imageList.getImageAt(i);
						if (immagineCorrente == null)
						{
							if (isDebug) Log.d("TEST_1","Impossibile avviare upload IMAGE=NULL!");
							continue;
						}
						else
						{
							String _file = "file://" + immagineCorrente.getDataPath();
								String path="";
								boolean isShare=false;
								boolean isGrouped=true;
								String groupName="PhotoUploads";
						if ((_file.length() == 0) && (path.length() == 0))
						{
							if (isDebug) Log.d("TEST_1","Impossibile avviare upload intent!"); 
							elementiInseriti++;
							continue;
						}
						Uri file = Uri.parse(_file);
						if (file == null)
						{
							if (isDebug) Log.d("TEST_1","Impossibile avviare upload FILE=NULL!"); 
							} 
						else
						{
								// Manage options with defaults
								
								if (path == null) //GESTIONE DEL PATH...
									path = "";
								
								// An empty upload path is replaced by the default from
								// commonFunction.
								if ((path.length() == 0))
								{
									path = commonFunction.getUPLOAD_PATH();
								}
								// prepare for fill ContentValues
								UploadFile fileact =  utilities.getUploadData(file,contesto,path,
										new String[]{utente,password},token,isShare,isGrouped,groupName,isSolo);
								fileact.setContext(contesto);
								if (fileact != null) 
								{
									ContentValues _tmp = prepareValuesForInsert(_file, 
											path, 
											new String[]{ utente,password},
											token, 
											isShare, 
											isGrouped,
											groupName,
											isSolo,  
											fileact);
									if (_tmp != null)
									{
										valori[elementiInseriti]   = _tmp;
										elementiInseriti++;

									}
								}
							}
							
						}

						} // fine del per
					pager++;
					elementiRimanenti = elementiRimanenti - elementiInseriti;
					if (isDebug) {
						Log.d("TEST_1","Elementi Aggiungi in uploadInCorso:"+numerodiElementi);
						Log.d("TEST_1","Elementi Aggiungi in uploadInCorso:"+(pager*inserimentoRemoto)+elementiInseriti);
						Log.d("TEST_1","Elementi Rimanenti:"+elementiRimanenti);  
					}
					
				// bulkInsert runs only when the page produced at least one row, and only on the
				// trimmed array.
				if (elementiInseriti > 0)
				{
					Log.w(mTAG, "Alcuni files sono stati scartati dalla galleria: "+numerodiElementi+"/"+elementiInseriti);
					valori = Arrays.copyOfRange(valori, 0, elementiInseriti);
					if (isDebug) Log.d(mTAG, "Elementi Inseriti Reali:"+elementiInseriti+", Lunghezza arrya:"+valori.length);
					int res = contesto.getContentResolver().bulkInsert(UploadMetaData.CONTENT_URI, valori);
					if (isDebug) Log.d(mTAG, "Bulk Insert Spedita: "+res);
				}
				
					} //fine del singolo else
				}
				
				Log.e(mTAG,"Elementi Rimanenti:"+elementiRimanenti);
						// Returns true after paging ends, even when some images were skipped.
						return true;
					}
				else
				{
					if (isDebug) Log.e(mTAG,"Impossibile avviare upload gallery image List NULLO");
					Toast.makeText(contesto,
							contesto.getString(R.string.upload_error1), 
							Toast.LENGTH_LONG).show();
					return false;
				}
		
	}
	/**
	 * Validates a single file, fills missing credentials and token from storage, and inserts one
	 * "new" row. No worker is started here; starting depends on the content observer registered in
	 * getResolver.
	 */
	public void startUpload(String file,String path,String[] credenziali, String token,boolean isShare,boolean isGrouped,String groupName,boolean  isSolo,String host)
	{
		try
		{
			Log.d("UploadsManager", "Prima di Inserire Verifico se il file \ufffd Valido");
			UploadFile _tmp = utilities.getUploadData(Uri.parse(file),contesto,path,credenziali,token,isShare,isGrouped,groupName,isSolo);
			if (!_tmp.isValid )
			{
				if (isDebug) Log.e(mTAG, "Notifica all'utente che il file non \ufffd valido.");
				Toast.makeText(contesto,
						contesto.getString(R.string.upload_error1), 
						Toast.LENGTH_LONG).show();
				return;
			}
			
			if (commonFunction.isDEBUG) Log.e("TEST","FILE PATH:"+path+"\nURI: "+file+"\nLenght:"+_tmp.fileLength);
			if (commonFunction.isDEBUG) Log.d(mTAG,"Avvio singolo upload: "+ file);
			// The caller's credenziali array is changed in place.
			if (credenziali[0].length() == 0)
			{
				if (isDebug) Log.w(mTAG,"Devo acquisire nomeutente da preferences");
				credenziali[0] = getCurrentUser();
				if (isDebug) Log.w(mTAG,"Utente Trovato:"+credenziali[0]);
			}
			if (credenziali[1].length() == 0)
			{
				if (isDebug) Log.w(mTAG,"Devo acquisire password da preferences");
				credenziali[1] = getCurrentPassword();
				if (isDebug) Log.w(mTAG,"Password Trovata:"+(credenziali[1].length() > 0 ? "****" : ""));	
			}
			if (token.length() ==0)
			{
				if (isDebug) Log.w(mTAG,"Devo acquisire token da preferences");
				token = getCurrentToken();
				if (isDebug) Log.w(mTAG,"Token Trovato:"+(token.length() > 0 ? "****" : ""));					
			}
			
			// A row is inserted only in the final else, which needs a non-empty token. With user
			// "a", password "b" and no stored token, the third branch is taken, only a debug log
			// is written, and nothing is queued.
			if ((credenziali[0].length() == 0) && (token.length() == 0))
				{if (isDebug) Log.e(mTAG, "Notifica all'utente che le credenziali [u] non sono valide.");}
			else
			if ((credenziali[1].length() == 0) && (token.length() == 0))
				{if (isDebug) Log.e(mTAG, "Notifica all'utente che le credenziali [p] non sono valide.");}
			else
			if (token.length() ==0)
				{if (isDebug) Log.e(mTAG, "Notifica all'utente che le credenziali [p] non sono valide.");}
			else
			{
				if (isDebug) Log.d(mTAG, "file: "+file+", valido, procedo all'inserimento, len:"+_tmp.fileLength);
				if (contesto != null)
				{
				   userserver um = userserver.UserServer(contesto);
				   um.setDomainSubstring(host);
				}
				commonFunction.setDomainPrefix(host);
				currentUser = credenziali[0];
				Uri addUrl =UploadMetaData.CONTENT_URI;
				ContentValues valori = new ContentValues();
			    valori.put("uri",file);
			    valori.put("path",path);
			    // User and password are stored cyphered. getLista compares "user" against
			    // cypher(currentUser), so it finds the row only if cypher gives the same output
			    // for the same name.
			    valori.put("user",utilities.Utilities().cypher(credenziali[0]));
			    valori.put("user_pass",utilities.Utilities().cypher(credenziali[1]));
			    valori.put("token",token);
			    valori.put("is_share", (isShare?1:0));
			    valori.put("is_group",(isGrouped?1:0));
			    valori.put("group_name",groupName);
			    valori.put("only_wifi",(isSolo?1:0));
			    valori.put("is_finished",0); 
			    valori.put("is_fail",0);    
			    valori.put("in_upload",0);    
			    valori.put("is_aborted",0);    
			    valori.put("status","new"); 
			    // Epoch milliseconds; getLista sorts by this ascending, so the oldest row uploads
			    // first.
			    valori.put("upload_date",new Date().getTime());
			    valori.put("status_nr",0.0);
			    valori.put("file_size",_tmp.fileLength);
			    Uri urlNuovo = contesto.getContentResolver().insert(addUrl, valori); 	
			    if (isDebug) Log.d(mTAG,"Elemento inserito: "+ urlNuovo+" Len:"+_tmp.fileLength);
				
			}
			
		}
		catch (Exception ex)
		{
			// Any failure is logged and swallowed, and the caller gets no result.
			Log.e(mTAG,"Errore addUpload");
			ex.printStackTrace();
		}
	}
	/**
	 * Builds the same columns as startUpload plus calculon=1. Returns null, after showing a toast,
	 * when the file is invalid.
	 */
	private ContentValues  prepareValuesForInsert(String file,String path,String[] credenziali, String token,boolean isShare,boolean isGrouped,String groupName,boolean isSolo,UploadFile fileAct )
	{
		if (!fileAct.isValid )
		{
			if (isDebug) Log.e(mTAG, "Notifica all'utente che il file non \ufffd valido.");
			Toast.makeText(contesto,
					contesto.getString(R.string.upload_error1), 
					Toast.LENGTH_LONG).show();
			return null;
		}
		ContentValues valori = new ContentValues();
	    valori.put("uri",file);
	    valori.put("path",path);
	    valori.put("user",utilities.Utilities().cypher(credenziali[0]));
	    valori.put("user_pass",utilities.Utilities().cypher(credenziali[1]));
	    valori.put("token",token);
	    valori.put("is_share",(isShare?1:0));
	    valori.put("is_group",(isGrouped?1:0));
	    valori.put("group_name",groupName);
	    valori.put("only_wifi",(isSolo?1:0)); // isso = "devi mandare solo su wifi"
	    valori.put("is_finished",0); 
	    valori.put("is_fail",0);    
	    valori.put("in_upload",0);    
	    valori.put("is_aborted",0);    
	    valori.put("status","new"); 
	    valori.put("upload_date",new Date().getTime());
	    valori.put("status_nr",0.0);
	    valori.put("file_size",fileAct.fileLength);
	    // popolaNotifica counts only rows with calculon=1, and callSetCalculon sets finished rows
	    // back to 0 once the batch is over.
	    valori.put("calculon",1);
	    return valori;		
	}
	/**
	 * Allows at most one live worker. If one is running, this returns and the row waits for the
	 * getLista(true) that setUploadFinito runs when the current upload ends.
	 */
	private void startWorker(final int indice)
	{
		if ((workerThread != null) &&(workerThread.isAlive()))
		{
			if (isDebug) Log.d(mTAG, "il worker \ufffd in esecuzione, appena finito se ne parla!");
			return;
		}
		workerThread = new Thread(new Runnable() {
		    public void run() {
		    	// Gives the new thread a Looper so handlers created while the worker is being
		    	// built can bind to it.
		    	Looper.prepare();
				if (isDebug) Log.d(mTAG, "Worker sta per partire");
				// The worker gets both callback handlers, the row id to upload and the combined
				// user agent.
				new UploadWorker(workerHandler,pHandler,indice,contesto,userAgentString);
				if (isDebug) Log.d(mTAG, "Worker ha finto!");
				if (isDebug) Log.d(mTAG, "main...loop finito?!");
	    		}
		  });
		if (isDebug) Log.d(mTAG, "Worker Avviato!");
		workerThread.start();   		
		
	}
	/**
	 * The Handler binds onChange to the calling thread's looper, so the thread that builds the
	 * manager needs a Looper; new Handler() throws on a thread without one. Descendant URIs of
	 * CONTENT_URI_NEWFILE also trigger the observer.
	 */
	private void getResolver()
	{
		ContentResolver cr = contesto.getContentResolver();
		ContentObserver uploadObserver = new ContentObserver(new Handler()) {
	        @Override
	        public void onChange(boolean selfChange) {
	            super.onChange(selfChange);
	            variazioneLista(selfChange);
	        }
	    };
	    cr.registerContentObserver(UploadMetaData.CONTENT_URI_NEWFILE, true, uploadObserver); 
	}
	/**
	 * Marks every finished row calculon=0 so popolaNotifica's sums leave them out and the next
	 * batch starts from zero. getLista(true) calls it when nothing is left to upload.
	 */
	private void callSetCalculon()
	{
		ContentValues x = new ContentValues();
		x.put("calculon",0);
		contesto.getContentResolver().update(UploadMetaData.CONTENT_URI, 
									x, 
									"is_finished=1",
									null);
	}
	/**
	 * Picks the oldest pending row of currentUser, refreshes totals and starts the worker.
	 * ultimoUpload is true only when called after an upload ends; then an empty queue or null
	 * cursor resets calculon.
	 */
	private void getLista(boolean ultimoUpload)
	{
		String [] mSelectionArgs = { "" };
		String mSelectionClause = "user = ?" +
				" and is_finished = 0" +
				" and is_aborted = 0 ";
		mSelectionArgs[0] = utilities.Utilities().cypher(currentUser);
		Cursor lista = contesto.getContentResolver().query (UploadMetaData.CONTENT_URI, 
				checkColumns, 
				mSelectionClause, 
				mSelectionArgs,
				"upload_date ASC");
		if (lista == null)
		{
			if (isDebug) Log.e(mTAG, "Errore nel cursore - Upload");
			if (ultimoUpload)
				callSetCalculon();
			else return;
		}
		else
		{
			if ( lista.getCount() <1)
			{
				if (isDebug) Log.v(mTAG,"Nulla da uploadare!");
				if (ultimoUpload)
					try
					{
						callSetCalculon();
					}
					catch (Exception ex)
					{
						if (isDebug) Log.e(mTAG, "getLista Impossibile rimuovere la notifica!");
						ex.printStackTrace();
					}
			}
			else
			{
				// Only the first row is used; later rows are taken one at a time as each upload
				// finishes.
				lista.moveToFirst();
				if (isDebug) Log.d(mTAG, "Elemento da caricare:"+ lista.getInt(0)+", Name: "+ lista.getString(1));
				try
				{
					// Totals are refreshed before the worker starts, so the first progress events
					// divide by the current batch size.
					popolaNotifica();
				}
				catch (Exception ex)
				{
					if (isDebug) Log.e("TEST_1", "Impossibile popolare la notifica"+ex);
					ex.printStackTrace();
				}
				startWorker(lista.getInt(0));
			}
			lista.close();
		}
	}	
	/**
	 * Runs five aggregate queries, all filtered on calculon=1 and is_aborted=0. A counter keeps
	 * its previous value when its cursor is null or empty.
	 */
	private void popolaNotifica()
	{
		ContentResolver cr = contesto.getContentResolver();
		long oldElementiNoGroup = totaleElementiNOGROUP;
		
		Cursor cursor = cr.query(UploadMetaData.CONTENT_URI,
				new String[]{ " COUNT(_id) as somma"} ,
				"is_fail=0 AND is_finished=0 AND calculon=1 AND is_aborted=0 ",
				null,
				null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				totaleGenerale = cursor.getInt(0);
			}
			cursor.close();
		}
		cursor = cr.query(UploadMetaData.CONTENT_URI,
				new String[]{ " COUNT(_id) as somma"} ,
				"is_fail=0 AND is_finished=0 AND is_group=0 AND calculon=1 AND is_aborted=0 ",
				null,
				null);
		
		if  (cursor != null)
		{

			 if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					totaleElementiNOGROUP = cursor.getInt(0);
				}
				cursor.close();
		}
		cursor = cr.query(UploadMetaData.CONTENT_URI,
				new String[]{ " COUNT(_id) as somma"} ,
				"is_fail=0 AND is_finished=0 AND is_group=1 AND calculon=1 AND is_aborted=0 ",
				null,
				null);
		if  (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				totaleGROUP = cursor.getInt(0);
			}
			cursor.close();
			
		}
		// The byte and progress sums do not filter on is_finished, so rows already finished in
		// this batch still count until callSetCalculon clears their calculon.
		cursor = cr.query(UploadMetaData.CONTENT_URI,
				new String[]{ " SUM(file_size) as somma"} ,
				"is_fail=0 AND calculon=1 AND is_aborted=0 ",
				null,
				null);
		if  (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				sommaByteInupload = cursor.getInt(0);
			}
			cursor.close();
			
		}
		cursor = cr.query(UploadMetaData.CONTENT_URI,
				new String[]{ " SUM(status_nr) as somma"} ,
				"is_fail=0 AND calculon=1 AND is_aborted=0 ",
				null,
				null);
		if  (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				totalePROGRESS = cursor.getInt(0);
			}
			cursor.close();
		}
		if (isDebug) Log.d(mTAG,"Notifiche popolate!\nTotale Byte da Mandare: "+sommaByteInupload+"\nTotale Elementi: \t\t"+totaleElementiNOGROUP+"\nTotale Gruppi: \t\t"+totaleGROUP+"\nTotale Progresso: \t\t"+totalePROGRESS);
		if (oldElementiNoGroup > totaleElementiNOGROUP)
			if (isDebug) Log.d(mTAG,"Notifiche popolate: Finito un file no gorup");
	}
	/**
	 * Picks a message only when the row exists, is ungrouped and the event is not Start; the
	 * reason decides the text. It then draws progress as totalePROGRESS / sommaByteInupload * 100,
	 * capped at 100. For example, 1500 of 3000 shows "50.00%".
	 */
	private void NotificaUtente(int fileID,TipoNotifica tipo,FailReason fail)
	{
		UploadFile file = getProviderFile(fileID);
		String setMessageResult ="";
		if ((file == null) 
				|| (file.isGrouped()) 
				|| (tipo == TipoNotifica.Start))
		{ }
		else
		{
			if (tipo == TipoNotifica.Fail)
			{
				if ((fail == FailReason.NOCONNECTION) ||
					(fail == FailReason.INVALIDCONNECTION) ||
					(fail == FailReason.NOVALIDCONNECTION))
					setMessageResult = contesto.getString(R.string.upload_fail);
				if ((fail == FailReason.NOTFOUND) ||
						(fail == FailReason.DYHIERROR))
						setMessageResult = contesto.getString(R.string.upload_error1);
				if ((fail == FailReason.INVALIDUSER) ||
						(fail == FailReason.TOOMANYATTEMPTS) ||
						(fail == FailReason.UNKNOW))
						setMessageResult = contesto.getString(R.string.upload_error2);
			}
			else
				if (tipo == TipoNotifica.Success)
					if (fail == FailReason.UPLOADDONE)
						setMessageResult = contesto.getString(R.string.upload_done);
		}
		// A zero byte total with positive progress gives Infinity, which the cap turns into 100.
		// 0/0 gives NaN, which passes the cap and rounds to 0, unless the pending-row check below
		// forces 100.
		float progresso = ((float) totalePROGRESS  / sommaByteInupload)*100;
		if (progresso > 100)
			{
				progresso = 100;
			}
		// With no pending rows the bar is shown as complete, whatever the sums say.
		if ((totaleElementiNOGROUP + totaleGROUP) <=0) 
			progresso = 100;
		String stato =contesto.getString(R.string.uploading)+" "+String.format("%.2f",progresso)+"%";
		// Content info is the result text followed by the number of pending rows.
		String message = setMessageResult+" "+(totaleGROUP+totaleElementiNOGROUP);
		Context context = contesto;
		NotificationManager mNotificationManager = (NotificationManager) context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
			       android.R.drawable.ic_menu_upload);
		Intent notificationIntent = new Intent(this.contesto, commonFunction.getMainClass());
		notificationIntent.putExtra("showupload", true);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
	    	      Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
	    	      Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

	    // Tapping the notification brings the main activity forward with "showupload" set.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context)
            	.setContentInfo(message)
            	.setSmallIcon(R.drawable.ic_icon)
            	.setLargeIcon(largeIcon)
            	.setContentTitle(String.format(context.getString(R.string.upload_widget), commonFunction.getAppName()))
            	.setContentText(stato)
            	.setContentIntent(contentIntent)
            	.setOnlyAlertOnce(true)
            	.setProgress(100, Math.round(progresso), false);
        
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(commonFunction.getMainClass());
        stackBuilder.addNextIntent(notificationIntent);
        stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
                );
        // Fixed id 100, so each call replaces the single upload notification, and rimuoviNotifica
        // cancels the same id.
        mNotificationManager.notify(100, mBuilder.build());
        if ((totaleElementiNOGROUP +totaleGROUP) > 0)
   
    	{
        // ric is the pending share of the batch in percent. The broadcast fires only when ric % 10
        // equals exactly 1: 11 pending of 100 gives 11.0 and fires, while 3 of 7 gives 42.857… and
        // does not.
        double ric = (((double) (totaleGROUP +totaleElementiNOGROUP) / totaleGenerale) * 100);
        	if ((ric % 10) == 1)
        	{
        		if (isDebug) Log.d(mTAG,"Modulo di 10..."+ric+" Mdule:"+(ric%10));
        		this.contesto.sendBroadcast(new Intent(commonFunction.getINTENT_ACTION_Main()+"_FORCEREQUEST"));
        	}
    	}
        // Once nothing is pending, the FinishHandler message 1 s later calls rimuoviNotifica,
        // which waits another 60 s.
        if ((totaleElementiNOGROUP +totaleGROUP) <=0) 
       	   finishHandler.sendMessageDelayed(new Message(), 1000);
        if ((totaleElementiNOGROUP  + totaleGROUP ) <= 0)
        	{}
	}

	/**
	 * Cancels notification 100 and broadcasts FORCEREQUEST after 60 s, on the looper of the thread
	 * that calls it.
	 */
	void rimuoviNotifica()
	{
		final Handler h = new Handler(); 
		h.postDelayed(new Runnable() { 
		    public void run()  { 
		    	((NotificationManager) contesto.
						getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100);
		    	contesto.sendBroadcast(new Intent(commonFunction.getINTENT_ACTION_Main()+"_FORCEREQUEST"));
		    } 
		}, 60000); 	
	}

	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * manager, and handleMessage runs there.
	 */
	private class FinishHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			rimuoviNotifica();
		}
	}	
	/**
	 * Marks the row in progress. The Start event sets no message and only redraws the bar with the
	 * current totals.
	 */
	private void setUploadAvviato(int id)
	{
		ContentValues valori = new ContentValues();
		valori.put("in_upload",1); 
		Uri updateUri = Uri.parse(UploadMetaData.CONTENT_URI.toString() + "/" + id);
	    contesto.getContentResolver().update(updateUri, valori, null, null);
	    NotificaUtente(id,TipoNotifica.Start,FailReason.UNKNOW);		
	}
	/**
	 * Writes the final state through CONTENT_URI_FINISH/id, then refreshes totals, notifies and
	 * moves to the next row. NOTFOUND, UNKNOW and DYHIERROR also set is_aborted=1, which keeps the
	 * row out of getLista and restartUploads.
	 */
	private void setUploadFinito(int id,boolean uploadOk,FailReason fail)
	{
		ContentValues valori = new ContentValues();
		valori.put("in_upload",0); 
		if (uploadOk)
			valori.put("status_nr",100);
		else 
			valori.put("status_nr",0);
		valori.put("is_fail", (uploadOk?0:1));
		valori.put("status", uploadOk?"UPLOADED":"FAILED");  
		valori.put("is_finished",1);
		Uri updateUri = Uri.parse(UploadMetaData.CONTENT_URI_FINISH.toString() + "/" + id);
		// onUploadEnd with uploaded=false passes UNKNOW, so a plain failed end also aborts the
		// row; a success passes UPLOADDONE and is never aborted.
		switch (fail)
		{
			case NOTFOUND:
			case UNKNOW:
			case DYHIERROR: 
				valori.put("is_aborted",1);
				Log.e(mTAG, "Errore di upload GRAVE o RIPETUTO, BLOCCO FILE:"+updateUri.toString());
			default: break;
		}
		contesto.getContentResolver().update(updateUri, valori, null, null);
		// Totals are recomputed before NotificaUtente so the bar includes the row that just
		// finished.
		popolaNotifica();
		// The row is read back after the update. If it is gone, the notification and the next
		// getLista still run.
		UploadFile f = getProviderFile(id);
    	if (f == null)
    	{
    		if (isDebug) Log.e(mTAG, "Upload non trovato pi\ufffd...");
    		NotificaUtente(id,uploadOk?TipoNotifica.Success:TipoNotifica.Fail,uploadOk?FailReason.UPLOADDONE:fail);
    		getLista(true);
    	}
    	else
    	{
    		if (f.isFromShare)
			{
				Intent xShare = new Intent(commonFunction.getShareIntent());
				userserver _um = userserver.UserServer(contesto);
				String device = _um.getDeviceName();
				if (device.length() ==0)
					device = commonFunction.getUpload_Device();
				String fileP = f.getPath().replace(f.filename, "").replace("file://", "");
				fileP.indexOf("/");
				if (commonFunction.isDEBUG) Log.d("mainViewShare", "Sto per mandare lo shareP:"+fileP);
				xShare.putExtra("fromupload",true);
				xShare.putExtra("pc", device);
				xShare.putExtra("path", fileP);
				xShare.putExtra("name", f.filename);
				xShare.putExtra("length",f.fileLength);
				xShare.putExtra("fileUrl",f.fileUrl);
				xShare.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING |Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |Intent.FLAG_FROM_BACKGROUND );
				contesto.sendBroadcast(xShare);
			}
    		NotificaUtente(id,uploadOk?TipoNotifica.Success:TipoNotifica.Fail,uploadOk?FailReason.UPLOADDONE:fail);
    		getLista(true);
    	}
	}
	/**
	 * Stores the worker's progress value as status_nr and redraws the notification from freshly
	 * queried totals.
	 */
	private void setUploadProgress(int id,double progresso,String message)
	{
		ContentValues valori = new ContentValues();
		valori.put("in_upload",1);
		valori.put("status_nr",progresso);
		valori.put("status", "UPLOADING");  
		valori.put("is_finished",0);
		Uri updateUri = Uri.parse(UploadMetaData.CONTENT_URI.toString() + "/" + id);
		contesto.getContentResolver().update(updateUri, valori, null, null);
		popolaNotifica();
		NotificaUtente(id,TipoNotifica.Progress,FailReason.UNKNOW);		
	}
	/**
	 * Percentage at the last write to the row; byte progress is written again only after it rises
	 * more than 5 points above this.
	 */
	private float ultimoPrint = 0;
	/**
	 * Adds each transferred chunk to totalePROGRESS and writes to the row only in steps of more
	 * than 5 points. With a 10,000,000-byte batch and ultimoPrint 0, reaching 600,000 gives 6%,
	 * which writes and sets ultimoPrint to 6; reaching 1,000,000 gives 10%, a rise of 4, which is
	 * skipped.
	 */
	private void setUploadProgress(int id,int avanzamento,int partSize)
	{
		if (isDebug) Log.d(mTAG, "Ricevo Avanzamento: :"+avanzamento+",[Part:"+partSize+"] Progrss: "+totalePROGRESS);
		totalePROGRESS =totalePROGRESS +avanzamento;
		float p = ((float) totalePROGRESS  / sommaByteInupload)*100;
		if (isDebug) Log.d(mTAG, "Percentuale avanzata:"+p+", Progress: "+totalePROGRESS);
		if (isDebug) Log.d(mTAG, "Percentuale differenza:"+(p-ultimoPrint));
		if (isDebug) Log.d(mTAG,"Notifiche Progress!\nTotale Byte da Mandare: "+sommaByteInupload+"\nTotale Elementi: \t\t"+totaleElementiNOGROUP+"\nTotale Gruppi: \t\t"+totaleGROUP+"\nTotale Progresso: \t\t"+totalePROGRESS);
		if ((p - ultimoPrint) > 5) // avanzato di oltre il 5% dall'ultimo aggiornamento
		{ultimoPrint  = p ;
			if (isDebug) Log.d(mTAG, "(modulo)Percentuale avanzata:"+p);
			ContentValues valori = new ContentValues();
			valori.put("in_upload",1);
			// The value stored as status_nr here is partSize, which pHandler fills from totalSize.
			valori.put("status_nr",partSize);
			valori.put("status", "UPLOADING");  
			valori.put("is_finished",0);
			Uri updateUri = Uri.parse(UploadMetaData.CONTENT_URI.toString() + "/" + id);
			contesto.getContentResolver().update(updateUri, valori, null, null);
			NotificaUtente(id,TipoNotifica.FileProgress,FailReason.UNKNOW);
		}
	}
	/**
	 * Only the uploadprogress overload does work; it passes progresso.array as the row id. The
	 * other callbacks only log.
	 */
	private HttpHandler pHandler = new HttpHandler()
	{
		@Override
		public void onResponseProgress(uploadprogress progresso){
			setUploadProgress(progresso.array, progresso.transferred, progresso.totalSize);
		}
		@Override
		public void onResponseProgress(String progresso){
			if (isDebug) Log.v(mTAG,"HttpHandler[onResponseProgress]:"+progresso);
		}
		
		@Override
		public void onResponseReady(HttpResponse rsp){
			if (isDebug) Log.v(mTAG,"HttpHandler[onResponseReady]");
		}
		@Override
		public void onResponseError(HttpException hx){
			if (isDebug) Log.v(mTAG,"HttpHandler[onResponseError]:"+hx);
		}
		@Override
		public void onRequestStart(){
			if (isDebug) Log.v(mTAG,"HttpHandler[onRequestStart]");
		}  
		@Override
		public void onRequestStart(int notifica){
			if (isDebug) Log.v(mTAG,"HttpHandler[onRequestStart]_notifica");
		}
	};
	private Handler finishHandler = new FinishHandler();
	/**
	 * Maps worker events to row updates. onFileUploadProgress only logs, and every other callback
	 * calls setUploadAvviato, setUploadProgress or setUploadFinito.
	 */
	private UploadWorkerHandler workerHandler = new UploadWorkerHandler()
	{

		@Override
		public void onUploadStart(int id)
		{
			if (isDebug) Log.d(mTAG, "Upload avviato!");
			setUploadAvviato(id);
		}
		@Override
		public void onUploadProgress(int id,double progresso,String message)
		{
			if (isDebug) Log.d(mTAG, "Upload avanzamento:"+id+", Progresso: "+progresso+", "+message);
			setUploadProgress(id,progresso,message);		
		}
		
		@Override
		public void onUploadFail(int id, FailReason fail)
		{
			if (isDebug) Log.d(mTAG, "Upload Fallito["+id+"]:"+fail.toString());
			setUploadFinito(id,false,fail);
		}

		@Override
		public void onUploadEnd(int id,boolean uploaded)
		{
			if (isDebug) Log.d(mTAG, "Upload Finito["+id+"] > Fallito?"+ (uploaded?"NO":"SI"));
			setUploadFinito(id,uploaded,(uploaded? FailReason.UPLOADDONE : FailReason.UNKNOW));
		}

		@Override
		public void onFileUploadProgress(int id, double progresso,
				String message) {
			if (isDebug) Log.d(mTAG, "Upload file Progress: ["+id+"]: "+progresso);
			
		}

		
	};
	/**
	 * Each provider change reruns getLista(false). If a worker is alive, startWorker returns, but
	 * popolaNotifica still refreshes the totals.
	 */
	private void variazioneLista(boolean selfChange)
	{
		if (isDebug) Log.d(mTAG, "Variazione Lista Contenuti:"+selfChange);
		getLista(false);
		
	}
	/**
	 * Reads one row by id and rebuilds its UploadFile. It uses column indexes 1 uri, 2 cyphered
	 * user, 3 path, 4 share, 5 group, 6 group name, 7 only-wifi, 8 password and 16 token, so it
	 * depends on the order of UploadProvider.UploadTableColumns. Returns null when the cursor is
	 * null or empty.
	 */
	@SuppressLint("NewApi") private UploadFile getProviderFile(int currentFile)
	{
		Uri provider;
		Cursor c;
		boolean flag = true;
		UploadFile retFile = null;
		provider = Uri.parse(UploadMetaData.CONTENT_URI.toString() + "/" + currentFile);
		c = contesto.getContentResolver().query(provider,
    			UploadProvider.UploadTableColumns, 
    			null,
    			null,
    			null);
		if (c == null) return null;
		if (c.getCount()<1)
		{
			c.close();
			return null;
		}
		c.moveToFirst();
		retFile =  utilities.getUploadData(Uri.parse(c.getString(1)), contesto, c.getString(3), 
				new String[]{utilities.Utilities().decypher(c.getString(2)),utilities.Utilities().decypher(c.getString(8))}, c.getString(16),
				(c.getInt(4)==1), (c.getInt(5)==1), c.getString(6), (c.getInt(7)==1 ? flag:false));
		if (commonFunction.isDEBUG) Log.e("TEST","PROVA A LEGGERE FILE:"+retFile.filename);
		c.close();
		return retFile;
	}
	/**
	 * contesto must be set before getCurrentUser, and the observer must be registered before
	 * getLista runs. getLista reads the currentUser field, which only uploadGallery and
	 * startUpload assign, not the value getCurrentUser looks up.
	 */
	private UploadsManager(Context ctx)  
	{ 
		contesto = ctx;
		if(isDebug) Log.d(mTAG, "Test Credenziali: "+getCurrentUser()+", ****");
		getResolver();		
		getLista(false);
		
	}

}

/*
 * Runs as an Android service that starts uploads on background threads and watches the external
 * images table for newly added pictures. Bound clients get an AIDL stub whose calls either pass an
 * intent to startUpload or start a gallery upload, and IncomingHandler routes ADDUPLOAD messages
 * to startUpload as well. onCreate stores the application context in a static field, creates the
 * shared UploadsManager and registers a ContentObserver that turns the newest image into an upload
 * request intent carrying the stored credentials. The static fields manager, serviceContext,
 * isRunning and DEBUG are shared by every thread, so startUpload and the binder methods rely on
 * onCreate having run. Each upload thread prepares its own Looper, hands the work to the manager
 * and then stays in Looper.loop.
 */
package com.veltaro.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.veltaro.app.veltaroApp;
import com.veltaro.upload.UploadsManager;
import com.veltaro.utility.commonFunction;

import java.io.File;

public class UploadService extends Service {
	
    private static final String TAG = "UploadService";
    /**
     * Message.what code that IncomingHandler maps to startUpload, with msg.obj taken as the
     * Intent.
     */
    public static final int ADDUPLOAD = 1;
    /**
     * Overwritten from commonFunction.isDEBUG whenever a gallery upload is requested; until then
     * logging stays on.
     */
    private static boolean DEBUG = true;
    
    /**
     * Shared by the binder, the observer and every upload thread; each of them creates it with
     * UploadsManager.getManager(serviceContext) only while it is still null.
     */
    private static UploadsManager manager;
    /**
     * Application context set in onCreate; the static startUpload and the binder methods read it.
     */
    private static Context serviceContext;
    /**
     * Set true in onCreate and false in onDestroy, and reported to clients through getIsRunning.
     */
    private static boolean isRunning = false;
    /**
     * Kept so onDestroy can unregister the same observer instance it registered.
     */
    private ContentObserver mediaChangeObserver;
            

    /**
     * Returned from onBind; its methods run on binder threads, so the upload entry points hand the
     * work to new threads instead of doing it inline.
     */
    private final IUploadService.Stub binder = new IUploadService.Stub() {

        public void getServizio() throws RemoteException {
            
        }

        public boolean getIsRunning() throws RemoteException {
           return isRunning();
        }

        // Forwards the intent unchanged; startUpload drops it unless its action equals the upload
        // request action.
        public void avviaUpload(Intent _i) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG,"Richiesto upload!");
            }
            startUpload(_i);   
        }

        public int remoteProcessPid() throws RemoteException {     
            return getServicePid();
        }

        // Fills in missing values before starting the gallery upload: onlywifi defaults to true
        // when absent, and credentials or token come from userserver when they are null or empty.
        public void avviaUploadGallery(Intent _i) throws RemoteException 
        {
            DEBUG = commonFunction.isDEBUG;
            boolean onlywifi = _i.getBooleanExtra("onlywifi",true);
            String username = _i.getStringExtra("username");
            String password = _i.getStringExtra("password");
            String domainprefix = _i.getStringExtra("domain_prefix");
            String token = _i.getStringExtra("token");
            // Username and password are replaced together if either is missing, taking index 0 and
            // 1 of getLogin.
            if(username == null || username.length() == 0 || password == null || password.length() == 0 )
            {
            	if (DEBUG) {
                    Log.d(TAG,"pre userserver");
                }
            	userserver _um = userserver.UserServer(serviceContext);
                String[] cred = _um.getLogin();
                username = cred[0];
                password = cred[1];
            }
            if(token == null || token.length() == 0)
            {
            	userserver _um = userserver.UserServer(serviceContext);
            	token   = _um.getAuthorization();
            }
            if (DEBUG) {
                Log.d(TAG,"Avvio Galleria fatto!");
            }
            
            // Calls the outer private method of the same name, which runs the gallery upload on a
            // new thread.
            UploadService.this.avviaUploadGallery(onlywifi, username, password, token,domainprefix);
			
        }
        
        // Sets a flag for each non-null domainPrefix, username and password extra, then only
        // creates the manager when the flag expression holds and none exists yet; with just
        // domainPrefix present, p is true and pw and u are false, so (!p | pw) | u is false and
        // nothing happens.
        public void aggiornaDatiUtente(Intent _i) throws RemoteException {
           if(_i != null){
        	   boolean p = false;
        	   boolean u = false;
        	   boolean pw = false;
        	   if(_i.hasExtra("domainPrefix")){
        		   if(_i.getStringExtra("domainPrefix") != null){
        			   String prefisso = _i.getStringExtra("domainPrefix");
        			   p = true;
        		   }
        	   }
        	   if(_i.hasExtra("username")){
        		   if(_i.getStringExtra("username") != null){
        			   String us = _i.getStringExtra("username");
        			   u = true;
        		   }
        	   }
        	   if(_i.hasExtra("token")){
        		   if(_i.getStringExtra("token") != null){
        			   String token = _i.getStringExtra("token");
        		   }
        	   }
        	   if(_i.hasExtra("password")){
        		   if(_i.getStringExtra("password") != null){
        			   String password = _i.getStringExtra("password");
        			   pw = true;
        		   }
        	   }
        	   if((!p | pw) | u)
        	   {
        		   if(manager == null)
            	   {
            		   manager = UploadsManager.getManager(serviceContext);
            	   }
        	   }
           } 
        }
    };
    
	/**
	 * Prepares a Looper on the new thread before calling uploadGallery, so handlers the manager
	 * creates there have a queue; the thread then stays in Looper.loop, and the log after it runs
	 * only once that looper is quit.
	 */
	private void avviaUploadGallery(final boolean onlywifi, final String username, final String password, final String token,final String domainprefix) {
		DEBUG = commonFunction.isDEBUG;
		Thread th = new Thread (new Runnable (){
        	public void run()
        	{
        		Looper.prepare();
        		if (manager == null)
        		{
        			manager = UploadsManager.getManager(serviceContext);
        		}
        		
        		manager.uploadGallery(username, password, token, onlywifi, domainprefix);
        		Looper.loop();
        		if (DEBUG) {
                    Log.d(TAG,"After Looper!!");
                }
        	}
        });
		th.start();
	}

	private int getServicePid() 
    {
    	return android.os.Process.myPid();
    }
    
    /**
     * Any message code other than ADDUPLOAD falls through to the default Handler handling.
     */
    class IncomingHandler extends Handler{
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ADDUPLOAD:
            	startUpload((Intent)msg.obj);
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }
    
    @Override
	public void onCreate() {
    	// Recording the package name is wrapped on its own so a failure there does not stop the
    	// rest of onCreate.
    	try
		{
			veltaroApp.setVeltaroPackageName(getApplicationContext().getPackageName());
		}catch(Exception e){}
    	super.onCreate();
		try {
			// Set before the rest of setup, so isRunning is true even if a later step throws.
			isRunning = true;
		    serviceContext = getApplicationContext();
			if (DEBUG) {
	            Log.v(TAG,"Avvio manager Upload:"+serviceContext.getPackageName());
	        }
			if (manager == null)
			{
				manager = UploadsManager.getManager(serviceContext);
			}
			if (DEBUG) {
                Log.v(TAG,"Pid del Servizio:"+android.os.Process.myPid());
            }
				
				// new Handler() binds to the looper of the thread running onCreate, so onChange is
				// delivered on that thread.
				mediaChangeObserver = new ContentObserver(new Handler()) {

			        @Override
			        public void onChange(boolean selfChange) {
			            super.onChange(selfChange);
			            if(DEBUG){
			            	Log.d(TAG, "Ricevo notifica "+ "getMediaScannerUri" +":" +selfChange);
			            }
			            // readFromMediaStore orders by DATE_ADDED descending, so the newest image
			            // row is taken as the one that caused the change.
			            Media fittizia = readFromMediaStore(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			            if(DEBUG){
			            	Log.d(TAG, "detected picture:" + fittizia.getFile().getName());
			            }
			            // Paths containing the app name, compared case-insensitively, are only
			            // logged; every other path becomes an upload request.
			            if(fittizia.getFile().getAbsolutePath().toLowerCase().indexOf(commonFunction.getAppName().toLowerCase()) > -1){
			            	if(DEBUG){
			            		Log.d(TAG, "Imagine Interna di Veltaro");
			            	}
			            }else{
			            	if(DEBUG){
			            		Log.d(TAG, "detected picture:" + fittizia.getFile().getAbsolutePath() + ", Size:" );
			            	}
			            	// Uses the upload request action so startUpload accepts the intent
			            	// instead of dropping it.
			            	Intent i = new Intent(commonFunction.getUploadRequestIntent());
			            	String p = fittizia.getFile().getAbsolutePath();
			            	if(p.toString().startsWith("content://")){
			            		i.putExtra("uri", p.toString());
			            	}else{
			            		if(p.toString().startsWith("file://"))
			            		{
				            		i.putExtra("uri", p.toString());
			            		}else{
			            			i.putExtra("uri", "file://"+p);
			            		}
			            	}
			            	i.putExtra("path", "file://");
			            	i.putExtra("isShare", false);
			            	i.putExtra("isGrouped", false);
			            	i.putExtra("groupName","" );
			            	// Credentials, token, upload mode and domain prefix are read from
			            	// userserver on every change rather than cached.
			            	userserver _um = userserver.UserServer(serviceContext);
			                i.putExtra("username", _um.getLogin()[0]);
			                i.putExtra("password", _um.getLogin()[1]);
			                i.putExtra("token", _um.getAuthorization());
			                i.putExtra("onlywifi", _um.getUploadMode());
			                i.putExtra("domain_prefix", _um.getDomainSubstring());
			                startUpload(i);
			            }
			        }
				};
				// notifyForDescendants is true, so changes to child URIs of the external images
				// table also reach onChange.
				getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaChangeObserver);
			}catch(Exception e)
			{
				// A failure anywhere in setup is only logged, and only when DEBUG is on; onCreate
				// still completes.
				if (DEBUG)
					Log.d(TAG,"Errore: "+e);
			}
			if (DEBUG) {
                Log.d(TAG,"Servizio AVVIATO!");
            }    
	}

    
	@Override
    public void onDestroy() {
		if (DEBUG) {
            Log.d(TAG,"Servizio CHIUSO!");
        }
		// The null check covers an onCreate that threw before the observer was created.
		if (mediaChangeObserver != null) {
			getContentResolver().unregisterContentObserver(mediaChangeObserver);
		}
		isRunning = false;
		super.onDestroy();
    }
	
	/**
	 * Static so the handler, the binder and the observer can all call it; intents with any other
	 * action are ignored without a log line.
	 */
	public static void startUpload(Intent _intent)
	{
		if(commonFunction.getUploadRequestIntent().equals(_intent.getAction())){
			if(DEBUG){
				Log.d(TAG,"Avvio upload via intent");
			}
			final Intent intent = _intent;
			Thread th = new Thread (new Runnable (){
	        	public void run()
	        	{
	        		Looper.prepare();
	        		if(DEBUG){
	        			Log.d(TAG,"Inside Looper!");
	        		}
	        		// Defaults used when an extra is absent; credenziali entries stay null until
	        		// filled.
	        		String _file = "";
	        		String path = "";
	        		Context context = serviceContext;
	        		String[] credenziali = new String[2];
	        		String token = "";
	        		String domain_prefix = "";

	        		boolean isShare = false;
	        		boolean isGrouped = false;
	        		String groupName = "";
	        		boolean onlywifi = false;
	        		if(intent.hasExtra("uri")){
	        			_file = intent.getStringExtra("uri");
	        		}
	        		if(intent.hasExtra("path")){
	        			path = intent.getStringExtra("path");
	        		}
	        		if(intent.hasExtra("isShare")){
	        			isShare = intent.getBooleanExtra("isShare", false);
	        		}
	        		if(intent.hasExtra("isGrouped")){
	        			isGrouped = intent.getBooleanExtra("isGrouped", false);
	        		}
	        		if(intent.hasExtra("groupName")){
	        			groupName = intent.getStringExtra("groupName");
	        		}
	        		if(intent.hasExtra("onlywifi")){
	        			onlywifi = intent.getBooleanExtra("onlywifi", false);
	        		}
	        		if(intent.hasExtra("domain_prefix")){
	        			domain_prefix = intent.getStringExtra("domain_prefix");
	                }
	        		if(intent.hasExtra("username")){
	        			credenziali[0] = intent.getStringExtra("username");
	                }
	           		if(intent.hasExtra("password")){
	           			credenziali[1] = intent.getStringExtra("password");
	                }
	                if(intent.hasExtra("token")){
	               		token = intent.getStringExtra("token");
	                }
	                // Both uri and path must be non-empty, otherwise only a log line is written
	                // and nothing is uploaded.
	                if(_file.length() != 0 && path.length() != 0){
	                    if(path.startsWith("file://")){
	                    	path = "";
	                	}else{
	                            if(path.startsWith("file://")){
	                            	path = "";
	                            }	
	                	}
	                	    // As in avviaUploadGallery, both credentials are replaced from
	                	    // userserver if either is null or empty.
	                	    if(credenziali[0] == null || credenziali[0].length() == 0 || credenziali[1] == null || credenziali[1].length() == 0)
	                		{
	                			userserver _um = userserver.UserServer(serviceContext);
	                			credenziali = _um.getLogin();
	                		}
	                		
	                		if(DEBUG){
	                   	     	Log.d(TAG,"Sono le cred: "+credenziali[0]);
	                		}
	                		if(DEBUG){
	                			Log.d(TAG,"Upload Pronto...chiamo l'istanza!");
	                		}
	                		if (manager == null){
	                				manager = UploadsManager.getManager(serviceContext);
	                		}
	                		manager.startUpload(_file, path, credenziali, token, isShare, isGrouped, groupName,onlywifi, domain_prefix);
	                		Looper.loop();
	                		if(DEBUG){
	                			Log.d(TAG,"After Looper!!");
	                		}
	                	}else{
	                		Log.d(TAG,"Impossibile avviare upload intent!");
	                	}
	        	}
	        });
	        th.start();
			}
		}// if _intent uploadRequest 
		
	
	
    public static boolean isRunning() {
        return isRunning;
    }

	/**
	 * Clients receive the AIDL stub, not a MyBinder.
	 */
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	/**
	 * Queries the URI newest first and builds a Media from the first row's data path and MIME
	 * type, returning null when there are no rows; the MediaStore.Audio.Media column constants are
	 * inherited from MediaStore.MediaColumns, so they name the same columns on the images table.
	 */
	private Media readFromMediaStore(Context context, Uri uri)
	{
	    Cursor cursor = context.getContentResolver().query(uri, null, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
	    Media m = null;
	    if(cursor.moveToNext())
	    {
	        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
	        String filePath = cursor.getString(columnIndex);
	        columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
	        String mimeType = cursor.getString(columnIndex);
	        m = new Media(new File(filePath), mimeType);
	    }
	    // Closed whether or not a row was found, before returning.
	    cursor.close();
	    return m;
	}


	/**
	 * Pairs a file with the MIME type read from the same media store row.
	 */
	private class Media
	{
	    private File file;
	    private String type;
	
	    public Media(File file, String type)
	    {
	        this.file = file;
	        this.type = type;
	    }
	
	    /**
	     * @return the type
	     */
	    public String getType()
	    {
	        return type;
	    }
	
	    /**
	     * @return the file
	     */
	    public File getFile()
	    {
	        return file;
	    }
	
	}

	/**
	 * Hands back the service instance itself; onBind returns the AIDL stub, not this binder.
	 */
	public class MyBinder extends Binder
	{
	    public UploadService getService()
	    {
	        Log.d(TAG, "Richiesto getService...");
	        return UploadService.this;
	    }
	
	    public Context getServiceContext()
	    {
	        return UploadService.this.getApplicationContext();
	    }
	}

}

/*
 * Sets up the process-wide pieces of the app when it starts: a shared ImageLoader, a
 * RemoteResourceManager disk cache with its working folders, a binding to UploadService and a
 * check of the stored login. onCreate fixes the order. It sets the package name first, then
 * configures the image loader and creates the user manager. It then builds the resource managers,
 * binds the service, registers the media receiver and runs the login. Once the service binding
 * arrives, UploadReceiver turns app broadcasts into calls on the IUploadService binder. Login
 * outcomes go back out as login or logout broadcasts, and refreshLogin reruns the login at most
 * once per ten seconds.
 */
package com.veltaro.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;

import com.veltaro.R;
import com.veltaro.adapter.PhotoAdapter;
import com.veltaro.dati.UserInfo;
import com.veltaro.provider.EmailProviderAbstract;
import com.veltaro.provider.EmailProviderAdapterAbstract;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.FileDownloader;
import com.veltaro.server.IUploadService;
import com.veltaro.server.NullDiskCache;
import com.veltaro.server.RemoteResourceManager;
import com.veltaro.server.UploadService;
import com.veltaro.server.requestmanager;
import com.veltaro.server.userserver;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.utilities;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.testflightapp.lib.TestFlight;

import java.io.File;

public class veltaroApp extends Application {

	/**
	 * Filled from the context in onCreate and read by getVersionString; holds its initial empty
	 * string until then.
	 */
	protected static String PACKAGE_NAME = "";
	protected static String _APP_NAME = "Veltaro";

	/**
	 * Lazily filled by getClearAPPNAME and reused as the folder name for every cache directory
	 * built here.
	 */
	protected static String cleanAPP_NAME = "";

	/**
	 * Gates most logging in this class and selects the six-thread image loader configuration in
	 * onCreate.
	 */
	protected static boolean DEBUG = false;
	
	private userserver userMan;
	private static final String TAG = "veltaroApp";
	
	private RemoteResourceManager mRemoteResourceManager;
	/**
	 * Set once in onCreate from the display metrics; separate from the int screenDensity that
	 * getScreenDensity reports.
	 */
	private static float screendensity;

	/**
	 * Absolute path of the working cache folder chosen by loadResourceManagers or the media
	 * receiver; an empty string means no folder could be found or created.
	 */
	private String appDirectory;
	/**
	 * Folder under the public Downloads directory, returned by getSavePath.
	 */
	private String appSaveDirectory;
	/**
	 * Zero means unset; getScreenDensity turns it into -1.
	 */
	int  screenDensity = 0;
	
	private String mVersion = null;

	private UploadService mServ;
	/**
	 * Read in loadResourceManagers, where false picks the internal cache directory instead of the
	 * external one.
	 */
	private boolean sdCardAvailable = false;
	boolean showMam = true;
	//private string for conextion
	private String _conName;
	/**
	 * Connection details stored by setConnectionInfo; resetCurrentUser clears only the connected
	 * flag.
	 */
	private int _contype;
	private boolean _isconnected;
	
	/**
	 * True from just before LoginUser is sent until its callback runs, exposed through
	 * isLoginRunning.
	 */
	private boolean loginrunning;
	/**
	 * Static, so every reference sees one value; onCreate resets it to false.
	 */
	private static boolean forcerefresh;
	/**
	 * Time in milliseconds when the last login response was handled; 0 until the first one, so the
	 * first refreshLogin always logs in again.
	 */
	private long lastLoginCheck;
	
	/**
	 * Stores into the static mAllImages, so the adapter outlives whichever screen set it.
	 */
	public void setPhotoList(PhotoAdapter current){
		mAllImages = current;
		
	}
	public PhotoAdapter getPhotoList(){
		return mAllImages;
	}
	
	/**
	 * Returns whatever onCreate or setVeltaroPackageName stored; the empty-name branch only logs
	 * and still returns an empty string.
	 */
	public static String getVeltaroPackageName(){
		String pkg = PACKAGE_NAME;
		if(PACKAGE_NAME ==""){
			pkg = "";
			if(DEBUG){
				Log.v("CHECK","Impossibile Trovare il package...,applico quella del sistema");}
		}
		return pkg;
	}
	
	public static void setVeltaroPackageName(String pack){
		if(DEBUG)
			Log.v("CHECK","Set Package Name!");
		PACKAGE_NAME = pack;
	}
	
	/**
	 * Delegates to the static prefix in commonFunction, so the change is global rather than per
	 * instance.
	 */
	public void setDomainSubstring(String tmp){
		commonFunction.setDomainPrefix(tmp);
	}
	protected static String getAPPNAME(){
		return _APP_NAME;
	}
	
	/**
	 * Computes the decimal String.hashCode of the app name once and caches it; the result can
	 * start with a minus sign when the hash is negative.
	 */
	protected static String getClearAPPNAME(){
		if(cleanAPP_NAME.length()==0){
			cleanAPP_NAME = String.valueOf(_APP_NAME.hashCode());
		}
		return cleanAPP_NAME;
	}
	
	protected static String getSaveAPPNAME(){
		return _APP_NAME;
	}
	
	/**
	 * This implementation only logs and returns null, so callers must handle a null provider
	 * unless a subclass overrides it.
	 */
	public EmailProviderAbstract getEmailProvider(){
		if(isDebug())
			Log.e(getAPPNAME(),"No Email Provider - Library");
		return null;
	}
	
	public com.veltaro.provider.EmailProviderAdapterAbstract getEmailProviderAdapter(Context context,Cursor xcursor){
		if(isDebug())
			Log.e(getAPPNAME(),"No Email EmailProviderAdapter");
		return null;
	}
	
	/**
	 * The binder arrives asynchronously after bindService in onCreate; until onServiceConnected
	 * runs, iService is null and UploadReceiver is not registered, so upload broadcasts sent
	 * earlier are not handled.
	 */
	private ServiceConnection serv = new ServiceConnection() {

		
		public void onServiceDisconnected(ComponentName arg0) {
			if(DEBUG)
				Log.d("veltaroApp","servizio disconnesso");
			mServ = null;
		}
		
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			if(DEBUG)
				Log.d("veltaroApp","servizio connesso");
			// asInterface gives the local object when the service runs in this process, or a proxy
			// otherwise.
			iService = IUploadService.Stub.asInterface(arg1);
			if (iService != null) {
				try {
					if(DEBUG)
						Log.d("veltaroApp","IServizio Avviato:"+ iService.getIsRunning());
					int n = iService.remoteProcessPid();
					if(DEBUG)
						Log.d("veltaroApp","Remote PID:" + n);
					if(DEBUG)
						Log.d("veltaroApp","Local PID: " + android.os.Process.myPid());
					// Remote or in this process, the service gets the upload requests from here.
					Log.d("veltaroApp","Associo Upload BroadCaster...sono in main app");
					new UploadReceiver().register();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Created when the class loads, so getPhotoList returns a non-null adapter even if
	 * setPhotoList was never called.
	 */
	private static PhotoAdapter mAllImages = new PhotoAdapter();
	private IUploadService iService;
	
	public IUploadService getUploadService(){
		return iService;
	}
	/**
	 * Routes four broadcast actions: user-info refresh, domain-prefix update, gallery upload and
	 * plain upload. Both upload actions are forwarded to the bound service.
	 */
	public class UploadReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(commonFunction.getUploadRequestIntent());
			intentFilter.addAction(commonFunction.getUploadRequestIntent()+"Gallery");
			intentFilter.addAction(commonFunction.getRetrieveUserInfoIntent());
			intentFilter.addAction(commonFunction.getUploadRequestUserIntent()); //utente e prefisso
			// From API 33, a receiver registered at runtime must say whether it is exported;
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
				registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(this, intentFilter);
		}

		
		public void onReceive(Context context, Intent intent) {

			// Runs independently of the chain below; only the domainPrefix extra changes state,
			// and it is ignored when absent.
			if(commonFunction.getUploadRequestUserIntent().equals(intent.getAction())){
				if(commonFunction.isDEBUG)
					Log.e("TEST","@@ Receive Update User Info Broadcast");
				if(intent.hasExtra("domainPrefix")){
			    	commonFunction.updatePrefix(intent.getStringExtra("domainPrefix"));
			    }
			}
			
			if(commonFunction.getRetrieveUserInfoIntent().equals(intent.getAction())){
				getUserInfo();
			}else if((commonFunction.getUploadRequestIntent()+"Gallery").equals(intent.getAction())){
				if(iService!=null){
					try {
						// If the service is not running, the intent is dropped after a debug log;
						// it is not queued.
						if(iService.getIsRunning()){
							if(DEBUG)
								Log.d("veltaroApp","Invio i dati al servizio");
							iService.avviaUploadGallery(intent);
						}else{
							if(DEBUG)
								Log.d("veltaroApp","Nessun Servizio pronto!");	
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			else if(commonFunction.getUploadRequestIntent().equals(intent.getAction())){
				if(iService!=null){
					try {
						if(DEBUG)
							Log.d("veltaroApp","Servizio AVVIATO?"+iService.getIsRunning());
						if(iService.getIsRunning()){
							if(DEBUG)
								Log.d("veltaroApp","Invio i dati al servizio");
							iService.avviaUpload(intent);
						}else{
							if(DEBUG)
								Log.d("veltaroApp","Nessun Servizio pronto!");	
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						// DeadObjectException is the RemoteException subclass raised when the
						// process hosting the binder has died.
						if(e instanceof DeadObjectException)
							Log.e("veltaroApp","IMPOSSIBILE AVVIARE L'OGGETTO BINDER");
					}
				}else{
					if(DEBUG)
						Log.d("veltaroApp","No UploadService...");
				}
			}
		}
		
	}

	/**
	 * Rebuilds the caches when external media is mounted or unmounted, then picks a new value for
	 * appDirectory.
	 */
	private class MediaCardStateBroadcastReceiver extends BroadcastReceiver {

		
		public void onReceive(Context context, Intent intent) {
			if(DEBUG)
				Log.d("veltaroApp","Media state changed, reloading resource managers:"+intent.getAction());
			if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
				// Stops the current manager before loadResourceManagers replaces it and
				// republishes the new one to requestmanager.
				getRemoteResourceManager().shutdown();
				loadResourceManagers();
				// appDirectory is reassigned after loadResourceManagers has built its manager, so
				// it can differ from the folder that manager writes to.
				File x = new File(Environment.getDataDirectory(), getClearAPPNAME());
    			if(x.exists() && x.isDirectory()){
    				appDirectory = x.getAbsolutePath();
    			} else{
    				// When x is missing, mkdirs on the nested folder creates x and the nested
    				// folder together.
    				File x2 = new File(x,".veltaro");
    				try{
        				if(x2.mkdirs())
    					appDirectory = x2.getAbsolutePath();
    				}catch (Exception e) {
    					if(DEBUG)
        					Log.d(TAG,"Impossibile assegnare path: "+e);
    				}
    			}
		    } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				loadResourceManagers();
				File x = new File(getDir(getClearAPPNAME(),Context.MODE_WORLD_READABLE), getClearAPPNAME());
    			if(x.exists() && x.isDirectory()){
    				appDirectory = x.getAbsolutePath();
    			} else{
    				File x2 = new File(x,".veltaro");
    				try{
        				if(x2.mkdirs())
    					appDirectory = x2.getAbsolutePath();
    				}catch (Exception e) {
					}
    			}
		    }
			if(DEBUG)
				Log.d(TAG,"fine avvio 2 + path trovata: "+appDirectory);
		}

		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry a file: URI; a filter without a matching data scheme would
			// not receive them.
			intentFilter.addDataScheme("file");
			registerReceiver(this, intentFilter);
		}
	}
		
	public void setForceRefresh(boolean enable){
		forcerefresh = enable;
	}
	
	public boolean getForceRefresh(){
		return forcerefresh;
	}
	
	/**
	 * Runs only with valid stored user data; the response is decoded into a UserInfo whose fields
	 * are copied into the user manager.
	 */
	private void getUserInfo() {
		
		if (userMan.IsDataValid()) {
			
			requestmanager rw = new requestmanager(this, this);
			rw.InfoUser();
			rw.setonEndReading(new EndReadingListener() {
				public void onEndReading(responseData result) {
					UserInfo x = utilities.decodeUserInfoResponse(result.RequestData());
					userMan.setExpirationData(x.expire);
					userMan.setPercentualeUser(x.percenutale);
					userMan.setPercentualeMBUser(x.percentualemb);
					userMan.setTotalSpace(x.freeSpace);
					userMan.setTotalSpaceUnlimited(x.isUnlimited);
				}
			});
		}
	}
	
	@Override
	public void onCreate() {

		// Must come first: getVersionString, called later in this method, looks up the package by
		// this name.
		PACKAGE_NAME = getCurrentAppContext().getPackageName();
		
		forcerefresh = false;
		
		lastLoginCheck = 0;
		
		Log.v("veltaroApp","Using Debug Log:\t"+DEBUG);
		
		if(DEBUG)
			Log.d("veltaroApp","[Library] Avvio Applicazione");
	    if (DEBUG)
	    	Log.d("veltaroApp","[Library] Avvio Package:"+PACKAGE_NAME);

	    // The reporting library starts only in debug builds and only when a non-empty key is
	    // configured.
	    if(DEBUG){
	    	if(commonFunction.getTestFlight().length()>0){
	    		TestFlight.takeOff(this, commonFunction.getTestFlight());
	    	} 
	    }
		
	    loginrunning = false;
	    
		// StorageUtils returns the external cache directory when it can be used, otherwise the
		// internal one.
		File cacheDir = StorageUtils.getCacheDirectory(this);
		// Uses the launcher icon for empty or failed URIs and waits 200 ms before loading. RGB_565
		// stores 2 bytes per pixel instead of 4 for ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher)
		.resetViewBeforeLoading(true)
		.delayBeforeLoading(200)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// The two configurations differ only in thread pool size, 6 versus 4. Memory is
		// 2*1024*1024 = 2,097,152 bytes, and disk is 50*1024*1024 = 52,428,800 bytes capped at 100
		// files.
		if(isDebug()){
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(options)
			.memoryCache(new LRULimitedMemoryCache(2*1024*1024))
			.memoryCacheSize(2*1024*1024)
			.diskCache(new LruDiscCache(cacheDir, new HashCodeFileNameGenerator(),50* 1024 * 1024,100))
			.diskCacheSize(50*1024*1024)
			.diskCacheFileCount(100)
			.threadPoolSize(6)
			.diskCacheExtraOptions(480, 320, null)
			.threadPriority(4)
			.build();
			// ImageLoader is a process-wide singleton and has to be initialised before any screen
			// asks it to display an image.
			ImageLoader.getInstance().init(config);
		}else{
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(options)
			.memoryCache(new LRULimitedMemoryCache(2*1024*1024))
			.memoryCacheSize(2*1024*1024)
			.diskCache(new LruDiscCache(cacheDir, new HashCodeFileNameGenerator(),50* 1024 * 1024,100))
			.diskCacheSize(50*1024*1024)
			.diskCacheFileCount(100)
			.threadPoolSize(4)
			.diskCacheExtraOptions(480, 320, null)
			.threadPriority(4)
			.build();
			ImageLoader.getInstance().init(config);
		}
		
	
		
		// Must exist before loadmemoPal and UploadReceiver call getUserInfo, because both
		// dereference userMan.
		userMan = userserver.UserServer(this.getApplicationContext());
		
		// getVersionString rethrows a missing package as a RuntimeException, which would abort
		// onCreate here.
		mVersion = getVersionString(this);
		
		screendensity = getApplicationContext().getResources().getDisplayMetrics().density;
		
		appDirectory = "";
		
		loadResourceManagers();
		
		if(DEBUG)
			Log.d("veltaroApp","Bind Service...");
		// BIND_AUTO_CREATE starts the service if needed; the connection is delivered later to
		// serv, not during this call.
		bindService(new Intent(this, UploadService.class), serv,
				Context.BIND_AUTO_CREATE);

		if(DEBUG)
			Log.d("veltaroApp","Servizio Avviato?"+UploadService.isRunning());
		
		new MediaCardStateBroadcastReceiver().register();
		if(DEBUG){
			Log.v("veltaroApp","Check Application Package ... devo capire!");
			Log.v("veltaroApp","Current applicationName: " + android.os.Process.myPid());
			Log.v("veltaroApp","Service Package: " + getString(R.string.servicename));
		}
		// Runs after the user manager and resource managers exist, since the login flow reads the
		// first and FileDownloader.init follows it.
		loadmemoPal();
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Converts pixels to dp by dividing by density; for example, 1920 px at density 3.0 gives
		// 640 dp.
		float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
		float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
		
		
		// A global pixel size read from a dimension resource, so it already reflects the device
		// density.
		commonFunction.ThumbSize = getResources().getDimensionPixelSize(R.dimen.thumb_size);
		
		// Always built but logged only when commonFunction.isDEBUG is set.
		String s ="Debug-infos:";
		s += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		s += "\n OS API Level: " + android.os.Build.VERSION.SDK;
		s += "\n Device: " + android.os.Build.DEVICE;
		s += "\n Density: " + getString(R.string.density);
		s += "\n SWdpi: " + dpWidth;
		s += "\n SHdpi: " + dpHeight;
		s += "\n ThumbSize: " +  commonFunction.ThumbSize;
		s += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
		s += "\n Tablet Resource: " + getResources().getString(R.string.istablet) + ")";
		if(commonFunction.isDEBUG)
			Log.v("TEST", "RISULTATO: "+s);
		
	}

	/**
	 * With valid stored data, it applies any saved domain prefix and sends LoginUser. The callback
	 * broadcasts logout for "KO", an empty result or any exception, and login for any other
	 * non-empty result. Invalid data clears the user code and broadcasts logout at once.
	 * FileDownloader.init runs in both cases.
	 */
	private void loadmemoPal() {
		
		if (DEBUG)
			Log.d("veltaroApp","Avvio mamoPal App");

		if (userMan.IsDataValid()) {

			
			if(DEBUG)
				Log.d("veltaroApp","Tento login utente");	
			if(commonFunction.isDEBUG)
				Log.e("TEST","Se utente Valido verifico il dominio:"+userMan.getDomainSubstring());
			// Only a non-empty stored prefix overrides the global one.
			if(userMan.getDomainSubstring().length() >0)
				commonFunction.setDomainPrefix(userMan.getDomainSubstring());
			requestmanager rw = new requestmanager(this,this);
			rw.setonEndReading(new EndReadingListener() {
				
				public void onEndReading(responseData result) {
					
					if(DEBUG)
						Log.d("veltaroApp", "SERVER: "+result.toString());

					try {
						// result, analizza i dati di ritorno
						String datij = result.toString();
						// Stamped before decoding, so even a response that fails to decode counts
						// toward refreshLogin's ten-second window.
						lastLoginCheck = System.currentTimeMillis();
						if(DEBUG)
							Log.d("veltaroApp", "primo check Time: "+lastLoginCheck);
						String userResponse = utilities.decodeUserResult(datij,userMan,veltaroApp.this);

						if(DEBUG)
							Log.d("veltaroApp","Response user Decode: "+userResponse);
						
						if (userResponse.equals("KO")) {
							loginrunning = false;
							Intent xx = new Intent(
								commonFunction.getINTENT_ACTION_Logout());
							sendBroadcast(xx);
						} else {
							if (userResponse.length() > 0) {
								loginrunning = false;
								Intent xx = new Intent(
										commonFunction.getINTENT_ACTION_Login());
									sendBroadcast(xx);
									
									
							} else {
								loginrunning = false;
								Intent xx = new Intent(
										commonFunction.getINTENT_ACTION_Logout());
									sendBroadcast(xx);
							}
						}
	
					} catch (Exception e) {
						// An exception while handling the response also wipes the stored user
						// code, not just the login state.
						userMan.setUserCode("");
						if(DEBUG)
							Log.d("veltaroApp","errore in login user:"+e.getMessage());
						loginrunning = false;
						Intent xx = new Intent(
								commonFunction.getINTENT_ACTION_Logout());
						sendBroadcast(xx);
					}
				}
			});
			// Set before the request goes out so isLoginRunning reports true while it is pending.
			loginrunning = true;
			rw.LoginUser();
		} else {
			if(DEBUG)
				Log.d("veltaroApp","Dati utente non validi");
			loginrunning = false;
			userMan.setUserCode("");
			Intent xx = new Intent(commonFunction.getINTENT_ACTION_Logout());
			sendBroadcast(xx);
		}
    	
		FileDownloader.init(this);
	}

	public Context getCurrentAppContext() {
		return this.getApplicationContext();
	}

	/**
	 * The first pass creates the Downloads save folder and a folder named by getClearAPPNAME under
	 * the external or internal cache. If no path results, it falls back to a private app directory
	 * with a cache subfolder. It then builds an absolute-path manager, falling back to
	 * NullDiskCache if that fails, and publishes it.
	 */
	private void loadResourceManagers() {
		appDirectory = "";
		
		try{
			if(DEBUG)
				Log.d(TAG,"Avvio sistema di caching");
            // Later steps normally replace this manager; it survives only if the fallback block
            // throws before its own assignment.
            mRemoteResourceManager = new RemoteResourceManager("cache",this);
            File xSave = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),getSaveAPPNAME());
            if(!xSave.exists()){
            	xSave.mkdirs();
            }
            // Assigned even if mkdirs failed, so the save path may point to a folder that does not
            // exist.
            appSaveDirectory = xSave.getAbsolutePath();
            File x;
            if(sdCardAvailable)
            	x = new File(getExternalCacheDir(), getClearAPPNAME());
            else
            	x = new File(getCacheDir(), getClearAPPNAME());
            if (x.exists() && x.isDirectory()) {
            	if(DEBUG)
            		Log.d(TAG,"ESISTE LA DIR" + x);
            	appDirectory = x.getAbsolutePath();
            } else {
            	try {
            		if (x.mkdirs()) {
            			appDirectory = x.getAbsolutePath();
            		}
            	} catch (Exception e) {
            		if(DEBUG)
            			Log.d(TAG, "Errore in creazione" + e);
            	}
            }
			if(DEBUG)
				Log.d(TAG,"path trovata: "+appDirectory);
		}catch(IllegalStateException e){
			if(DEBUG)
				Log.d(TAG,"Impossibile lavorare sulla SDCARD -NullDiskCache quasi attivo");
		}
        // Empty here means neither an existing nor a newly created cache folder was found.
        if(appDirectory.length() == 0){
        	// no cache directory yet: fall back to the app's private directory
        	try{
        		File x = new File(getDir(getClearAPPNAME(),Context.MODE_WORLD_READABLE), getClearAPPNAME());
        		if (x.exists() && x.isDirectory()) {
        			if(DEBUG)
        				Log.d(TAG,"ESISTE LA DIR2 " + x);
        			appDirectory = x.getAbsolutePath();
        		} else {
        			try {
        				if (x.mkdirs()) {
        					appDirectory = x.getAbsolutePath();
        				}
        			} catch (Exception e) {
        				if(DEBUG){
        					Log.d(TAG, "2Errore in creazione" + e);
        				}
        			}
        		}
        		File cha = new File(x,"cache");
        		if(!cha.exists()){
        			cha.mkdir();
        		}
        		try{
        			if(DEBUG)
        				Log.d(TAG,"avvio la versione locale");
        			mRemoteResourceManager = new RemoteResourceManager(cha.getAbsolutePath(),this,true);
        		}catch(Exception e){
        			if(DEBUG)
        				Log.d(TAG,"Impossibile creare cache in abs mode");
        			// Falls back to a manager without disk storage, so mRemoteResourceManager is
        			// still assigned when the path-based constructor throws.
        			mRemoteResourceManager = new RemoteResourceManager(new NullDiskCache());
        		}
        		
        	}catch(Exception e){
        		if(DEBUG)
        			Log.d(TAG,"Impossibile assegnare path: "+e);
        	}
        }else{
        	try{
        		if(DEBUG)
        			Log.d(TAG,"avvio la versione locale");
        		mRemoteResourceManager = new RemoteResourceManager(appDirectory,this,true);
        	}catch(Exception e){
        		if(DEBUG)
        			Log.d(TAG,"Impossibile creare cache in abs mode");
        		mRemoteResourceManager = new RemoteResourceManager(new NullDiskCache());
        	}
        }
        if(DEBUG)
    		Log.d(TAG,"fine abbio 1 PATH:"+appDirectory);
        if(DEBUG)
        	Log.d(TAG,"Aggiorno il remote resource Manager dell'App nuovo punto di scrittura :#"+mRemoteResourceManager.getCurrentSaveFolder()+"#");
		// Static field, so every requestmanager shares the app's current manager; each call,
		// including those from the media receiver, republishes it.
		requestmanager.FileCacheManager = getRemoteResourceManager();
	}

	public RemoteResourceManager getRemoteResourceManager() {
		return mRemoteResourceManager;
	}


	public int getScreenDensity() {
		
		// Reports -1 instead of 0 while no density has been set.
		return screenDensity==0?-1:screenDensity;
	}

	public void setScreenDensity(int screendensity) {
		this.screenDensity = screendensity;
	}

	public boolean getShowMam() {
		
		return showMam;
	}
	
	public void setShowMam(boolean value) {
		showMam = value;
	}
	
	public boolean isDebug(){
		return DEBUG;
	}
	
	public void setConnectionInfo(int contype,String conName,boolean isconnected) {
		_contype = contype;
		_conName = conName;
		_isconnected = isconnected;
	}

	public String getSavePath() {
		return appSaveDirectory;
	}
	
	/**
	 * Returns "package:versionCode", for example "com.example.app:12" for version code 12.
	 */
	private static String getVersionString(Context context) {
			try {
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(PACKAGE_NAME, 0);
					String v = PACKAGE_NAME + ":" + String.valueOf(pi.versionCode); 
					return v;
			} catch (PackageManager.NameNotFoundException e) {
					if(DEBUG)
						Log.d(TAG, "Could not retrieve package info", e);
					throw new RuntimeException(e);
			}
	}

	public userserver getUserServer() {

		return this.userMan;
	}

	public String getUserId_2() {

		return userMan.currentUser();
	}
	
	public String getUserToken (){
		return userMan.getAuthorization();
	}
	
	public boolean isLoginRunning(){
		return loginrunning;
	}
	
	public String getCurrentUser() {
		return userMan.getUserName();
	}
	
	public boolean IsLoggedIn(){
		
		return userMan.IsDataValid();
	}
	
	/**
	 * Clears the stored user and broadcasts logout; the result is always true.
	 */
	public boolean resetCurrentUser(){
		
		userMan.resetUser();
		_isconnected = false;
		Intent xx = new Intent(commonFunction.getINTENT_ACTION_Logout());
		sendBroadcast(xx);
		return true;
	}
	/**
	 * Logs in again only if more than 10,000 ms have passed since the last handled response. For
	 * example, a last check at 1,000 and a call at 11,500 gives 10,500 and triggers loadmemoPal,
	 * while exactly 10,000 does not.
	 */
	public void refreshLogin() {
		long  currentTimeCheck = System.currentTimeMillis();
		if((currentTimeCheck-lastLoginCheck) > 10000){
			if(DEBUG)
				Log.d("veltaroApp","Need relogin");
			loadmemoPal();
		}
	}
	
}

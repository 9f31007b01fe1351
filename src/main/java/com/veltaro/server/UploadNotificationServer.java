/*
 * Reacts to connectivity changes and to the app's upload, share and progress broadcasts. A
 * connectivity change reads the active network, calls userserver.UserServer, then stops or
 * restarts uploads through UploadsManager and, when online, rebroadcasts the change. The two
 * upload-request actions hand the intent to an IUploadService, taken from the application when the
 * context is an Activity, but only if that service says it is running. The share action opens the
 * share activity with selected extras copied over. Progress updates build one ongoing notification
 * on first use, then add or refresh rows in its UploadRemoteView and post it again.
 */
package com.veltaro.server;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.object.notifiche;
import com.veltaro.upload.UploadsManager;
import com.veltaro.utility.commonFunction;
import com.veltaro.widget.UploadRemoteView;

import java.util.ArrayList;

public class UploadNotificationServer extends BroadcastReceiver {
	private static final String TAG = "NOTIFICATION_SERVICE";
	
	/**
	 * Static, so it is shared by every receiver instance; onReceive sets it to 1 before branching,
	 * so addNotifica and every later notify post under the same id and replace one another instead
	 * of stacking.
	 */
	static int NotificationID = 0; 
	private Notification notification = null;
	/**
	 * Rows announced with addFile=true are appended here as well as to the view; this class never
	 * removes them, and being static the list outlives each receiver instance.
	 */
	static ArrayList<notifiche> elementi = new ArrayList<notifiche>();
	Messenger mService = null;
	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		}
	
	
	 @Override
	 public void onReceive(Context context, Intent intent) {
	    if (commonFunction.isDEBUG && intent != null && intent.getAction() != null)
	    	Log.d(TAG,"Evento Ricevuto: " + intent.getAction() );
	     ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NotificationID = 1;
	     // la connessione di rete è cambiata
	     if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

	         if (DEBUG)Log.v(TAG, "Connection State changed!");
	         boolean onlin = false;
	         boolean conning = false;
	         boolean wifin = false;
	         // With no active network this is null, so all three flags stay false and the offline
	         // branch runs.
	         NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

	         if (netInfo != null) {
	             onlin = netInfo.isConnected();
	             conning = netInfo.isConnectedOrConnecting();

	             // A connected network also counts as connecting, so conning is cleared here and
	             // stays true only in the in-between state. Example: wifi fully up gives
	             // onlin=true, conning=false, wifin=true.
	             if (onlin) {
	                 conning = false;
	                 wifin = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
	             }
	         }


	         if (DEBUG)Log.v(TAG,
	                       
	                       "Connection State: "+
	                       "Connected:"+onlin + ", "+
	                       "Connecting: " +conning + ", "+
	                       "Wifi: "+wifin);

	         
	         // Both branches call userserver.UserServer first; only the online branch sends
	         // CONNECTION_CHANGE with "onlin"=true before uploads resume.
	         if (onlin == false ){
	        	  userserver.UserServer(context);
	        	  UploadsManager.getManager(context).stopUploads();
	         }
	         else{
	        	 userserver.UserServer(context);
    			 Intent x = new Intent("com.veltaro.net.CONNECTION_CHANGE");
    			 x.putExtra("onlin", true);
    			 context.sendBroadcast(x);
	        	 UploadsManager.getManager(context).restartUploads();
	         }
	        
	     }
	     else
	     {
	     // The two upload actions are tested with separate ifs; the share/update chain hangs off
	     // the second test, so an intent matching only this first action also reaches the final
	     // else and its debug log.
	     if (commonFunction.getUploadRequestUserIntent().equals(intent.getAction()))
	    	 	{
	    		// servizio upload
	    		 try
	    		 	{
	    			 // The handle is fetched only when the context is an Activity, through the
	    			 // veltaroApp application; with any other context it stays null and forwarding
	    			 // is skipped. A failing cast is caught below.
	    			 if (uploadeService == null)
	    				 if (context instanceof Activity)
	    					{uploadeService = ((veltaroApp) ((Activity) context).getApplication()).getUploadService();}
	    			}
	    		 catch (Exception e) 
	    			{
	    			if (DEBUG) 
	    				Log.d(TAG, "Errore avvio binding..."); e.printStackTrace();
	    			}
	    		 
	    		 // controllo se il servizio è gia stato avviato
	    		 if (uploadeService != null)
	    		 {
	    			try {
	    				
	    				 if (DEBUG) Log.d(TAG, "Servizio AVVIATO?" + uploadeService.getIsRunning());
	    				 // Forwarding happens only while the service reports running; otherwise
	    				 // the intent is dropped after a debug log.
	    				 if(uploadeService.getIsRunning())
	    				 { 
	    					 if (DEBUG) Log.d(TAG, "Invio i dati al servizio");
	    					 uploadeService.aggiornaDatiUtente(intent);
	    					
	    				 }
	    				 else
	    				 { 
	    					 if (DEBUG) Log.d(TAG, "Nessun Servizio pronto!");
	    				 }
	    		 	 }
	    			catch (RemoteException e) 
	    		 	{
	    				// il servizio non risponde
	    				if (DEBUG) Log.e(TAG,"Eccezione Nella connessione al servizio");
	    					 e.printStackTrace();
	    			}
	    		 }
	    		
	    	 }
	     
	     if (commonFunction.getUploadRequestIntent().equals(intent.getAction()))
	    	 	{
	    		// servizio upload
	    		 try
	    		 	{
	    			 if (uploadeService == null)
	    				 if (context instanceof Activity)
	    					uploadeService = ((veltaroApp) ((Activity) context).getApplication()).getUploadService();
	    			}
	    		 catch (Exception e) 
	    			{
	    			if (DEBUG) 
	    				Log.d(TAG, "Errore avvio binding..."); e.printStackTrace();
	    			}
	    		 
	    		 // controllo se il servizio è gia stato avviato
	    		 if (uploadeService != null)
	    		 {
	    			try {
	    				
	    				 if (DEBUG) Log.d(TAG, "Servizio AVVIATO?" + uploadeService.getIsRunning());
	    				 if(uploadeService.getIsRunning())
	    				 { 
	    					 if (DEBUG) Log.d(TAG, "Invio i dati al servizio");
	    					 // Same lookup as the branch above, but the intent goes to avviaUpload
	    					 // instead of aggiornaDatiUtente.
	    					 uploadeService.avviaUpload(intent);
	    				 }
	    				 else
	    				 { 
	    					 if (DEBUG) Log.d(TAG, "Nessun Servizio pronto!");
	    				 }

	    			} catch (RemoteException e) {
	    				e.printStackTrace();
	    			}
	    		 
	    		 }else{
	    			 if (DEBUG) Log.d(TAG, "No UploadService...");
	    		 }
	    		
			   }
	     else if (commonFunction.getShareIntent().equals(intent.getAction()))
	    	 	{
	    		  try{
	    			// The target activity class is resolved by name at run time; an unknown name
	    			// throws ClassNotFoundException, caught below, and nothing opens.
	    			Intent fileIntent = new Intent(context.getApplicationContext(),Class.forName(commonFunction.getShareActivity()));
	    			fileIntent.setAction(commonFunction.getShareIntent()); // invio il comando di apertura share
	    			fileIntent.putExtra("fromupload", true);
	    			
	    			if (intent.hasExtra("pc"))
	    				fileIntent.putExtra("pc", intent.getStringExtra("pc"));
	    			if (intent.hasExtra("path"))
	    				fileIntent.putExtra("path", intent.getStringExtra("path"));
	    			if (intent.hasExtra("name"))
	    				fileIntent.putExtra("name", intent.getStringExtra("name"));
	    			// Each extra is copied only when present, so the share activity can tell a
	    			// missing length from a length of 0.
	    			if (intent.hasExtra("length"))
	    				fileIntent.putExtra("length", intent.getIntExtra("length", 0));
	    			if (intent.hasExtra("fileUrl"))
	    				fileIntent.putExtra("fileUrl", intent.getStringExtra("fileUrl"));
	    				
	    			// NEW_TASK lets the launch work from a context that is not an Activity;
	    			// SINGLE_TOP and REORDER_TO_FRONT bring an existing instance forward rather
	    			// than stacking a new one.
	    			fileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
	    					Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |Intent.FLAG_FROM_BACKGROUND);
	    				context.startActivity(fileIntent);
	    			}
	    			catch (Exception ex)
	    			{
	    				if (DEBUG)Log.e(TAG, "StartShare Error:" + ex.toString());
	    			}
	    		}
	     else if (commonFunction.getUPLOADUPDATE_ACTIVITY().equals(intent.getAction()))
	     	{
		    	 try {
			    	 // IMPOSTO LA NOTIFICA E COSI VIA!
			    	 boolean addFile = intent.getBooleanExtra("addFile", false);
			    	 String filename = "";
			    	 if (intent.hasExtra("FileName"))
			    	  filename = intent.getStringExtra("FileName");
			    	 
			    	 // Missing extras fall back to FileID -1 and Progress 0, so an incomplete
			    	 // update still yields a row instead of failing.
			    	 int fileID = intent.getIntExtra("FileID", -1);
			    	 int progress = intent.getIntExtra("Progress", 0);
			    	 
			    	 if (DEBUG) Log.v(TAG, "Stato Aggiornamento: "+addFile + "\nName:"+filename + ", " + fileID + ", " + progress);
			    	
			    		 // The notification is built on first use; its views are then updated
			    		 // and the notification is posted again.
			    		 if (notification == null)
			    			 addNotifica(context);
			    		 // If building the notification threw, the catch below logs it and
			    		 // notification stays null; this guard skips the row update in the case
			    		 // where it returned without creating one.
			    		 if (notification != null)
			    		 {
				    		 // inizializzo la widget di aggiornamento
				    		 AppWidgetManager.getInstance(context.getApplicationContext());
			    			 if (DEBUG) Log.d(TAG, "Creo notifica!");
				    		 // se aggiungo un file alla lista di aggiornamenti
					    	 if (addFile == true)
					    	 {
					    		notifiche not =  new notifiche();
					    		not.setFileId(fileID);
					    		not.setProgress(progress);
					    		not.setTitle(filename);
					    		((UploadRemoteView)notification.contentView).AddFileToList(not);
								elementi.add(not);
					    	 }
					    	 else
					    	 {
					    		notifiche not =  new notifiche();
					    		not.setFileId(fileID);
					    		not.setProgress(progress);
					    		not.setTitle(filename);
					    		((UploadRemoteView)notification.contentView).UpdateFileView(not);
					    	 }
					    	 ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NotificationID, notification);
					    	 if (DEBUG) Log.d(TAG, "Fine notifica!");
			    		 }
	    		
		    	 	}
		    	 catch (Exception er)
		    	 	{
			    	 if (DEBUG) Log.e(TAG, "Errore:" + er);
		    	 	}
			}
		else
			if (DEBUG) Log.v(TAG, "Evento errato, esco");
	     }
	    	 
	}

	private void addNotifica(Context _contesto) {
		
		// Builds and posts the notification once; the update branch reuses it through the
		// notification field afterwards.
		Context context1 = _contesto.getApplicationContext();
		   _contesto.getApplicationContext();
		   
		   
		    NotificationManager notificationManager = (NotificationManager) context1.getSystemService(Context.NOTIFICATION_SERVICE);
		    
		    int icon = commonFunction.getDrawableIcon();        // icon from resources
		    CharSequence tickerText = _contesto.getString(R.string.upload_widget, commonFunction.getAppName());              // ticker-text
	
		    // Tapping reopens the class of whichever context delivered the first update, with
		    // showupload=true.
		    Intent notificationIntent = new Intent(_contesto, _contesto.getClass());
		    notificationIntent.putExtra("showupload", true);
		    PendingIntent contentIntent = PendingIntent.getActivity(_contesto, 0, notificationIntent, 0);
	
		    // proceed to build the Notification
		   
		    notification = new Notification(icon, tickerText,System.currentTimeMillis());
		    // FLAG_ONGOING_EVENT keeps the notification from being cleared by the user while
		    // uploads are shown.
		    notification.flags |= Notification.FLAG_ONGOING_EVENT;
		    // The custom UploadRemoteView is what the update branch later casts contentView to
		    // when adding and refreshing rows.
		    notification.contentView = new UploadRemoteView(_contesto.getPackageName(), R.layout.notification_upload);
		    notification.contentIntent = contentIntent; // intent, if clicked it will trigger the application

		    notificationManager.notify(NotificationID, notification);
		
	}
	
	 /**
	  * Backs mMessenger; message code 1 only logs, other codes go to the default Handler handling.
	  */
	 class IncomingHandler extends Handler {

		 @Override
		   public void handleMessage(Message msg) {
		       switch (msg.what) {
		       case 1:
		    	   if(DEBUG)Log.d(TAG, "Add Upload handler locale!");
		    	   
		           break;
		       default:
		           super.handleMessage(msg);
		       }
		   }
	 }

	 /** gestione UploadManager */
	  private IUploadService uploadeService;
	  private boolean mIsBound;
	  /**
	   * Instance field set to false, so the logs it guards stay off unless changed here; only the
	   * first log in onReceive follows commonFunction.isDEBUG instead.
	   */
	  private boolean DEBUG = false; // debug...
	  final Messenger mMessenger = new Messenger(new IncomingHandler());
		   
	  /**
	   * On connect the binder is wrapped through the IUploadService stub and its running state
	   * logged; on disconnect the handle is cleared, which makes both forwarding branches skip.
	   */
	  private ServiceConnection servUploadConn = new ServiceConnection() {
		  	public void onServiceDisconnected(ComponentName name) {
			  	if (DEBUG) Log.d(TAG, "servizio disconnesso");
			  	uploadeService = null;
	   	}
	 
		 	public void onServiceConnected(ComponentName name, IBinder service) {
		 		if (DEBUG) Log.d(TAG, "servizio connesso");
		 		uploadeService = IUploadService.Stub.asInterface(service);
		 		if (uploadeService != null)
		 		{
		 			try {
						if (DEBUG)Log.d(TAG, "IServizio Avviato:" + uploadeService.getIsRunning() );
					} catch (RemoteException e) {
						e.printStackTrace();
					}
		 		}
		 
	 	}
	 
	};

	  /** nuovi binding con il servizio upload */
	private ServiceConnection mConnection = new ServiceConnection() {
	    // Keeps a Messenger on the binder for message-based calls; it is reset to null when the
	    // connection drops.
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	mService = new Messenger(service);
	        if (DEBUG) Log.d(TAG, "Service Attached.");
	    }
	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	    	mService = null;
	    }
	};
	  
	/**
	 * BIND_AUTO_CREATE creates UploadService if it is not running; mIsBound records that a bind
	 * was requested and is set even before mConnection reports a connection.
	 */
	void doBindService(Context ctx) {
		  ctx.bindService(new Intent(ctx, 
			        UploadService.class), mConnection, Context.BIND_AUTO_CREATE);
			    mIsBound = true;
		}
	}

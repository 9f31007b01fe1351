/*
 * Shows the app's welcome screen, with buttons that lead to login, free registration, paid
 * registration, a learn-more page and a replay of the intro tour. onCreate builds the phone or
 * tablet layout, sets up in-app billing when purchases are enabled, asks the server for free-tier
 * information to fill the info lines, and opens the welcome wizard fragment if it has not been
 * completed. Billing observer registration and the login/connection broadcast receiver follow the
 * lifecycle: they are registered in onResume and released in onPause, onStop and onDestroy. A
 * login broadcast moves the user to the main activity, and a connection change triggers a new
 * login attempt.
 */
package com.veltaro.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.billing.BillingService;
import com.veltaro.billing.PurchaseObserver;
import com.veltaro.billing.ResponseHandler;
import com.veltaro.dati.FreeInfo;
import com.veltaro.object.WelcomeWizardHandler;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.server.userserver;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.TipiCampo;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.utilities;
import com.veltaro.widget.CustomFontTextView;
import com.veltaro.widget.WelcomeWizardFragment;

public class welcome_mobile extends FragmentActivity {
	private String _username;
	private String _password;
	/**
	 * User server taken from the application object in onCreate; it also stores the WelcomeWizard
	 * preference used by the tour and the wizard.
	 */
	private userserver _um;
	/**
	 * Request manager bound to this activity; it issues the free-info request and the login calls,
	 * and returns results through its end-reading listener.
	 */
	private requestmanager _rm;
	private static String TAG="mainMemoLogin-Welcome";
	private boolean DEBUG=false;
	private boolean isIN=false;
	private boolean isBuy=false;
	private boolean isNew=false;
	private boolean preBuy=false;
	/**
	 * Stays false unless purchases are enabled and the service reports "inapp" support; it decides
	 * whether the paid-registration button is shown.
	 */
	private boolean billingSupported=false;
	private veltaroApp currentApp;
	private LoginPhase currentPhase;
	private LinearLayout animLayer;
	
	private veltaroApp app;

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (commonFunction.getHideStatusBar())
			utilities.setFullscreen(this,true);
        super.onCreate(savedInstanceState);

        
		if (commonFunction.getHideStatusBar())
			utilities.setFullscreen(this,true);
        
        
        DEBUG=commonFunction.isDEBUG;
        
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        if (commonFunction.isTablet())
        	setContentView(R.layout.welcome_tablet);
        else
        	setContentView(R.layout.welcome_mobile);
        
        billingSupported=false;
        if (commonFunction.isPurchaseEnabled())
        {
			// The Handler is created here on the UI thread and is passed to the purchase
			// observer's superclass.
			mHandler = new Handler();
			billingObserver = new RegisterPurchaseObserver(mHandler);
			if (DEBUG) Log.d(TAG,"Avvio il Server, Debug Mode:"+commonFunction.isDEBUG);
			billingService = new BillingService();
			if (DEBUG) Log.d(TAG,"Imposto il Contesto");
			billingService.setContext(this);
			if (DEBUG) Log.d(TAG,"Registro l'observer");
			ResponseHandler.register(billingObserver);
		}
        
		animLayer = (LinearLayout)findViewById(R.id.buttonLayer);

        
        if (DEBUG) Log.d(TAG,"Verifico se bill is supported");
        // billingService exists only when purchases are enabled, so this check has to stay under
        // the same condition.
        if (commonFunction.isPurchaseEnabled()){
        	if (billingService.checkBillingSupported("inapp"))
        {
        	billingSupported=true;
        }
        else
        	billingSupported=false;
        }
		
        isIN=false;
        app = ((veltaroApp) getApplication());
        _um=app.getUserServer();

    	_rm=new requestmanager(this,app);
        
        //Bottone 1
    	Button xb=(Button)findViewById(R.id.button1);
        // Each button is looked up by id and wired only if the inflated layout contains it.
        if (xb!=null)
    		xb.setOnClickListener(LogUser);
        //Bottone 2
    	xb=(Button)findViewById(R.id.button2);
        // Free registration is offered only when new accounts are enabled; otherwise the button is
        // removed from the layout.
        if (xb!=null)
        	if (commonFunction.isNewAccountEnabled())
        		xb.setOnClickListener(RegFreUser);
        	else
        		xb.setVisibility(View.GONE);
        
        //Bottone 3
    	xb=(Button)findViewById(R.id.button3);
        if (xb!=null)
        	if (billingSupported)
        		xb.setOnClickListener(RegBuyUser);
        	else
        		xb.setVisibility(View.GONE);
        
        
        xb=(Button)findViewById(R.id.learmore);
        if (xb!=null)
        	xb.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
			        // Opens the URL held in the learn-more string resource with ACTION_VIEW, so
			        // whichever app handles the link shows it.
			        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.home_learnmore_url)));
			        startActivity(myIntent);
					
				}
			});
        
        //Bottone rivedi tour
        Button tourButton=null;
        
        if(findViewById(R.id.rivedi_tour)!=null)
        	tourButton=(Button) findViewById(R.id.rivedi_tour);
        
    	if (tourButton!=null)
    	{
    		// The tour button is visible only when the wizard preference is true, which
    		// onCloseWizard sets once the wizard has been closed.
    		boolean wizardShown=_um.getPreferenzaBoolean(TipiCampo.WelcomeWizard);
    		
    		tourButton.setVisibility(wizardShown? View.VISIBLE: View.GONE);
    		tourButton.setText(R.string.home_riveditour);
        
    		tourButton.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    		        FragmentManager fm=getSupportFragmentManager();
    		        
    		        // The preference is cleared while the tour is open. If the user leaves without
    		        // closing it, the flag stays false and the next onCreate opens the wizard
    		        // automatically, provided the wizard is enabled.
    		        _um.setPreferenzaBoolean(TipiCampo.WelcomeWizard,false);
    		        					
    					//La transizione serve per creare la nuova vista;
    		        FragmentTransaction ft=fm.beginTransaction();
    		        WelcomeWizardFragment wwf=new WelcomeWizardFragment();
    		        wwf.setWelcomeWizardListener(new WelcomeWizardHandler() {
    					
    					public void onCloseWizard() {
    						_um.setPreferenzaBoolean(TipiCampo.WelcomeWizard,true);
    						if (getSupportFragmentManager().findFragmentByTag("welcome")!=null)
    							getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("welcome")).commit();
    					}
    				});
    		        // The tag "welcome" must match the tag that onCloseWizard uses to find and
    		        // remove this fragment.
    		        ft.add(R.id.LinearLayout1, wwf,"welcome");
    		        ft.commit();
    					
    			}
    		});
    	}
        
        
    		Log.d(TAG,"Prova richiesta FREE");
    		// The listener acts only on a successful freeinfo response; any other request or a
    		// failed one leaves the info lines unchanged.
    		_rm.setonEndReading(new EndReadingListener() {
				
				public void onEndReading(responseData result) {
					if (DEBUG) Log.d(TAG,"SONO IL RESULT:"+result.RequestName()+" -> "+result.toString()+" ->"+result.RequestOk());
					if ((result.RequestName()==Comandi.freeinfo.toString()) && (result.RequestOk()))
					{
						if (DEBUG) Log.v(TAG,"FREE Result OK");
						Log.d(TAG,"Informazioni FREE:"+result.RequestData());
						FreeInfo free=utilities.getFreeInfo(result.RequestData());
						
				    	// Line one is filled only when the info parsed, free_space is non-empty
				    	// and the view exists. For example, free_space "2GB" is placed into the
				    	// format string's placeholder.
				    	if (free!=null)
				    		if ((free.free_space!=null) && (free.free_space.length()>0))
				    			if (findViewById(R.id.infoLineOne)!=null)
				    			{
				    				CustomFontTextView lone=(CustomFontTextView)findViewById(R.id.infoLineOne);
				    				if (commonFunction.isNewAccountEnabled())
				    					lone.setText(String.format(getString(R.string.login_welcome_lineone_format), free.free_space));
				    				else
				    				{
				    					// Without account creation a different sentence is used,
				    					// and line two, if the layout has it, gets a fixed
				    					// follow-up text.
				    					lone.setText(String.format(getString(R.string.login_welcome_nocreate), free.free_space));
				    					if (findViewById(R.id.infoLineTwo)!=null)
				    					{
				    						lone=(CustomFontTextView)findViewById(R.id.infoLineTwo);
				    						lone.setText(getString(R.string.login_welcome_nocreate_linetwo));
				    					}
				    						
				    						
				    				}
				    			}
					}
					
					
					
				}

			});
    		_rm.getFreeInformation();
    		//Bottoni  finiti
    		
    		boolean wizardShown=_um.getPreferenzaBoolean(TipiCampo.WelcomeWizard);
    		//Avvio il wizard
        if (commonFunction.getWizardEnabled() && !wizardShown)
        {
	        FragmentManager fm=getSupportFragmentManager();
			//La transizione serve per creare la nuova vista;
	        FragmentTransaction ft=fm.beginTransaction();
	        WelcomeWizardFragment wwf=new WelcomeWizardFragment();
	        wwf.setWelcomeWizardListener(new WelcomeWizardHandler() {
				
				public void onCloseWizard() {
					_um.setPreferenzaBoolean(TipiCampo.WelcomeWizard,true);
					if (getSupportFragmentManager().findFragmentByTag("welcome")!=null)
						getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("welcome")).commit();
				}
			});
	        ft.add(R.id.LinearLayout1, wwf,"welcome");

	        
	        ft.commit();
        }
        
		
    }

	@Override
	public void onBackPressed() {
		//exit
		confirmExit();
		
		
	}
	
	/**
	 * Asks for confirmation before leaving. "Yes" dismisses the dialog and finishes the activity;
	 * "No" only dismisses it.
	 */
	private void confirmExit() {
	        AlertDialog.Builder build=new AlertDialog.Builder(this);
	        build.setTitle(R.string.app_name);
	        build.setIcon(R.drawable.icon);
	        // The confirm_exit string is formatted with the app name from commonFunction.
	        build.setMessage(String.format(getString(R.string.confirm_exit), commonFunction.getAppName()));
	        
	        build.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					veltaroApp app=((veltaroApp) getApplication());
					welcome_mobile.this.finish();
				}
			});
	        build.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

	        
	        build.create().show();	
		
	}
    
    @Override
	public void onResume(){
		super.onResume();
		if (commonFunction.isPurchaseEnabled())
		{
			// The observer is rebuilt only if it is missing, then registered so billing responses
			// reach this activity while it is in the foreground.
			if (billingObserver==null)
			{
				mHandler = new Handler();

				billingObserver = new RegisterPurchaseObserver(mHandler);
				
			}
			ResponseHandler.register(billingObserver);
								
		}
		// One receiver object is registered for two actions; onReceive tells them apart by the
		// intent's action.
		registerReceiver(mLoggedInReceiver, new IntentFilter(commonFunction.getINTENT_ACTION_Login()));
		registerReceiver(mLoggedInReceiver, new IntentFilter("com.veltaro.net.CONNECTION_CHANGE"));

		
		if (DEBUG) Log.d(TAG,"Resume Server, Debug Mode:"+commonFunction.isDEBUG);

		ResponseHandler.register(billingObserver);
		
		// The slide-in animation is loaded and started on the button layer on every resume, so the
		// buttons animate each time the screen returns.
		Animation slideUpIn = AnimationUtils.loadAnimation(this,
                R.anim.slidein);

		
		if (DEBUG) Log.d(TAG,"Resume Server, Avvio animazione!");
		animLayer.setAnimationCacheEnabled(true);
        animLayer.setAnimation(slideUpIn);
        animLayer.startLayoutAnimation();	


		// The "&cd" parameter sets the screen name, and the app-view hit is then sent under that
		// name.
		if (commonFunction.getAnalyticsEnabled())
		{
			Tracker tk=EasyTracker.getInstance(this);

			tk.set("&cd","Welcome Mobile");
			tk.send(MapBuilder.createAppView().build());    
		}

		
	}
    
    
	private BillingService billingService;
	private Handler mHandler;
	private RegisterPurchaseObserver billingObserver;

	private String mPayloadContents = null;
    
	/**
	 * Purchase callbacks in this class only produce log text through logProductActivity, which
	 * writes nothing unless DEBUG is set.
	 */
	private class RegisterPurchaseObserver extends PurchaseObserver {
		public RegisterPurchaseObserver(Handler handler) {
			super(welcome_mobile.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported,String type) {
			if (DEBUG) {
				Log.i(TAG, "supported: " + supported);
			}
			if (type!=null)
				if (type.equals("inapp"))
				{
					
				}
		}

		@Override
		public void onPurchaseStateChange(commonFunction.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if (DEBUG) {
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
						+ purchaseState);
			}

			// When a developer payload is present, it is added to the state text on a new,
			// tab-indented line.
			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t"
						+ developerPayload);
			}

			if (purchaseState == commonFunction.PurchaseState.PURCHASED) {
			
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				commonFunction.ResponseCode responseCode) {
			if (DEBUG) {
				Log.d(TAG, request.mProductId + ": " + responseCode);
				Log.d(TAG, request.mDeveloperPayload+ ": " + responseCode);
			}
			// The response code is turned into one of three activity messages: sent, dismissed by
			// the user, or failed with the code appended.
			if (responseCode == commonFunction.ResponseCode.RESULT_OK) {
				if (DEBUG) {
					Log.i(TAG, "purchase was successfully sent to server");
				}
				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == commonFunction.ResponseCode.RESULT_USER_CANCELED) {
				if (DEBUG) {
					Log.i(TAG, "user canceled purchase");
				}
				logProductActivity(request.mProductId, "dismissed purchase dialog");
			} else {
				if (DEBUG) {
					Log.i(TAG, "purchase failed");
				}
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
			}
		}
		/**
		 * A restore-transactions result is only logged, and only in DEBUG mode.
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				commonFunction.ResponseCode responseCode) {
			if (responseCode == commonFunction.ResponseCode.RESULT_OK) {
				if (DEBUG) {
					Log.d(TAG, "completed RestoreTransactions request");
				}
			} else {
				if (DEBUG) {
					Log.d(TAG, "RestoreTransactions error: " + responseCode);
				}
			}
		}
		
		
	}
    
    @Override
    public void onPause(){
      super.onPause();
      if (DEBUG) Log.d(TAG,"PAUSE Response handler da de-registrare");
		// Registration in onResume is matched here, so the observer does not receive responses
		// while the activity is paused.
		if (commonFunction.isPurchaseEnabled())
			ResponseHandler.unregister(billingObserver);
    }
	 @Override
	  protected void onStart() {
	    super.onStart();
	    if (commonFunction.getAnalyticsEnabled())
	    	EasyTracker.getInstance(this).activityStart(this);
	  }
	
    @Override
    public void onStop(){
      super.onStop();
      if (DEBUG) Log.d(TAG,"STOP Response handler da de-registrare");
      if (commonFunction.isPurchaseEnabled())
      {
	      // The billing service is unbound here and again in onDestroy when purchases are enabled.
	      billingService.unbind();
	      ResponseHandler.unregister(billingObserver);
      }
      
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
      // onStop and onDestroy both call it, and the empty catch absorbs the exception from the
      // second call.
      try{
    	  unregisterReceiver(mLoggedInReceiver);
          }
          catch (Exception ex)
          {
          	
          }
      
      
    	if (commonFunction.getAnalyticsEnabled()) EasyTracker.getInstance(this).activityStop(this);

    }
    
    @Override
    protected void onDestroy() {
      super.onDestroy();
		if (commonFunction.isPurchaseEnabled())
			billingService.unbind();
    	// Same guarded unregister as in onStop, because the receiver may already be released by
    	// the time this runs.
    	try{
        	unregisterReceiver(mLoggedInReceiver);
        }
        catch (Exception ex)
        {
        	
        }
	 }
    
    
	
	  /**
	   * Product activity is written to the log only in DEBUG mode; otherwise the call has no
	   * effect.
	   */
	  private void logProductActivity(String product, String activity) {
			if (DEBUG) {
				Log.d(TAG,"prodotto:" + product + ", Act:" + activity);
					}
		}

    
    
    
    
	private void LoginResult(String risultato)
	{
		if (DEBUG) Log.d(TAG,"Risultato LoginResult:"+risultato);
		// decodeUserResult turns the raw server reply into a code. An empty code or "KO" shows the
		// login_ko toast, "ACT" shows the activation dialog, and any other code counts as success.
		String _getCode=utilities.decodeUserResult(risultato, _um,(veltaroApp)getApplication());
		if (_getCode!="")
		{
			//Notifica l'utente del Risultato
			if (_getCode=="KO"){
				
				
				Toast.makeText(this, getString(R.string.login_ko), Toast.LENGTH_LONG).show();
				
			}
			else if (_getCode=="ACT")
			{
				AlertDialog.Builder AMalert = new AlertDialog.Builder(this);
				
				AMalert.setTitle(getString(R.string.login_act));
				
				AMalert.setMessage(getString(R.string.login_actmsg));
				AlertDialog aad=AMalert.create();
				aad.show();
				
			}
			else
			{
				if (DEBUG) Log.d(TAG,"new User Code:"+_um.currentUser());
				if (DEBUG) Log.d(TAG,"vado a interfaccia interna..");
				// The token is the substring from "token=" to the end of the reply, including the
				// key. For example, "ok&token=abc" gives "token=abc". If the key is missing, the
				// user code is set to an empty string.
				String tok=""; 
				if (risultato.indexOf("token=")!=-1)
					tok=risultato.substring(risultato.indexOf("token="));
					int _len=tok.length();

				//Imposto il Token
				_um.setUserCode(tok);
				switchToMain(true);
			}
		}
		else
			Toast.makeText(this, getString(R.string.login_ko), Toast.LENGTH_LONG).show();
		
	}
	
	// Cambio View
	private void switchToMain(boolean exit)
	{
		
		// The main activity is started through the action name from commonFunction, and this
		// screen is finished only when exit is true.
		startActivity(new Intent(commonFunction.getMAIN_ACTIVITY()));
		if (exit)
			finish();
		
	}
	
	
	private View.OnClickListener LogUser =new View.OnClickListener() {
		
		public void onClick(View v) {
			// Without a connection an error dialog is shown and the user stays here; otherwise
			// this screen is finished and login_mobile opens in "login" mode.
			if (utilities.isOnline(welcome_mobile.this)==false)
			{
				utilities.showInternetErrorDialog(welcome_mobile.this);
			}else {
			welcome_mobile.this.finish();
			Intent log=new Intent(welcome_mobile.this, login_mobile.class);
			
			log.putExtra("mode","login");
			
			startActivity(log);
			}
		}
	};
	
	private View.OnClickListener RegFreUser =new View.OnClickListener() {
		
		public void onClick(View v) {
			if (utilities.isOnline(welcome_mobile.this)==false)
			{
				utilities.showInternetErrorDialog(welcome_mobile.this);
			}else {
			welcome_mobile.this.finish();
			Intent log=new Intent(welcome_mobile.this, login_mobile.class);
			
			// Same flow as the login button, except login_mobile receives the "freereg" mode.
			log.putExtra("mode","freereg");
			
			startActivity(log);
		}
		}
	};
	
	private View.OnClickListener RegBuyUser =new View.OnClickListener() {
		
		public void onClick(View v) {
			if (utilities.isOnline(welcome_mobile.this)==false)
			{
				utilities.showInternetErrorDialog(welcome_mobile.this);
			}else {
				welcome_mobile.this.finish();
				Intent log=new Intent(welcome_mobile.this, login_mobile.class);
				
				// The paid button is normally shown only when billing is supported, but the mode
				// falls back to "freereg" if purchases are disabled.
				if (commonFunction.isPurchaseEnabled())
					log.putExtra("mode","buyreg");
				else
					log.putExtra("mode","freereg");
				startActivity(log);
			}
			
		}
	};

    /**
     * Names the steps of the login and registration flow; the only use in this class is the
     * currentPhase field.
     */
    private enum LoginPhase { BuyUser,FreeUser,LoginUser,TermAndCondition, UploadOrSkip, HomeScreen}

    private void gotoList() {
			if (DEBUG) Log.d(TAG,"->"+_um.IsDataValid());
			
			// The login request is sent only when the user server reports valid stored data.
			if (_um.IsDataValid())
			{
				if (DEBUG) Log.d(TAG,"SONO IO");
				_rm.LoginUser();
			}

	    }
    
    
    private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if (DEBUG) Log.d(TAG,"Loggato...");
			// The login action sends the user to the main activity and finishes this one. A
			// connection change starts a new login through the request manager.
			if (intent.getAction().equals(commonFunction.getINTENT_ACTION_Login()))
				switchToMain(true);
			if (intent.getAction().equals("com.veltaro.net.CONNECTION_CHANGE"))
			{			
				_rm.LoginUser();
				return;	
			}
		}
    };
}

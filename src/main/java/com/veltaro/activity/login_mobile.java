/*
 * Drives the app's sign-in and sign-up screens. A ViewFlipper holds the shared credential form,
 * the upload-or-skip step and the connection-choice step. LogUserFunction, RegFreUserFunction and
 * RegBuyUserFunction each reconfigure that one form for login, free registration or paid
 * registration. Requests go through a requestmanager whose single EndReadingListener routes
 * replies by request name to LoginResult or registerStep, and a PurchaseObserver handles the
 * in-app purchase that can follow a paid registration. The field _registrazione remembers which
 * form flow was entered and currentPhase which step is showing; Back handling and configuration
 * changes read both. A successful login ends in switchToMain, which opens the main activity or
 * shows the first-run upload-or-skip step.
 */
package com.veltaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.billing.BillingService;
import com.veltaro.billing.PurchaseObserver;
import com.veltaro.billing.ResponseHandler;
import com.veltaro.dati.FreeInfo;
import com.veltaro.gallery.ImageManager;
import com.veltaro.gallery.gallery.IImage;
import com.veltaro.gallery.gallery.IImageList;
import com.veltaro.net.veltaroUpload;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.server.userserver;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.TipiCampo;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.utilities;
import com.veltaro.widget.CustomFontButton;
import com.veltaro.widget.CustomFontTextView;
import com.veltaro.widget.ImageInfoView;
import com.veltaro.widget.UploadAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The launching intent's "mode" extra, read in onResume, picks the initial form. The optional
 * "direct_login" extra, read in onCreate, makes Back simply close the activity.
 */
public class login_mobile extends Activity {

	private static String TAG = "mainMemoLogin-user";

	Animation animFlipInNext, animFlipInPrevious;
	Animation animFlipOutPrevious, animFlipOutNext;
	CustomFontTextView infoLineOne_welcome, infoLineTwo_welcome;
	CustomFontTextView infoLineOne_step, infoLineTwo_step;
	TextView userLabel;
	ViewFlipper viewFlipper;
	EditText username, password, re_password;
	CustomFontButton back_toLogin,create_account;
	Button save_btm, forgot_pw, terms_btm;
	RadioButton onlywifi, wifi3g;
	private veltaroApp app;
	/**
	 * Holds the form flow last entered (LoginUser, FreeUser or BuyUser). BackPressed uses it to
	 * return to that form from later steps, and the free-space callback uses it to decide whether
	 * the welcome lines may be filled.
	 */
	private LoginPhase _registrazione;
	/**
	 * _username and _password are assigned only after local validation passes in registerUser or
	 * LoginUserAfterClick. registerStep, LoginResult, buyCompleted and the upload broadcast read
	 * them afterwards, so they stay null until one of those validations has succeeded.
	 */
	private String _username, _password, _token;
	private requestmanager _rm;
	private userserver _um;
	private boolean DEBUG = false;
	private FreeInfo freeInfo;
	/**
	 * Becomes true as soon as any of the three form methods runs. The free-space callback then
	 * keeps the second welcome line hidden, because the form has already replaced the welcome
	 * view.
	 */
	private boolean isIN = false;

	UploadAction uploadAction;
	ImageInfoView logoViewStep2;
	LinearLayout progressDialog;

	/**
	 * isBuy selects the paid path in TermAgree and registerStep. isNew makes registerStep3 show
	 * the "registered" toast once and then clears it.
	 */
	private boolean isBuy = false, isNew = false;
	/**
	 * Remembers that the paid form is showing, so that pressing Enter in the repeat-password field
	 * restores isBuy to true even if a dialog reset it.
	 */
	private boolean preBuy = false;
	/**
	 * Set when a registration reply with error 401 is turned into a login attempt. LoginResult
	 * then shows the 403 message on failure, and registerStep3 suppresses the "registered" toast.
	 */
	private boolean isLoggingInByRegistration = false;
	/**
	 * When true, Back finishes the activity instead of stepping between forms.
	 */
	private boolean must_close = false;

	/**
	 * Chooses what the form step shows above the fields: the logo, the two info lines with their
	 * divider, or neither.
	 */
	public enum LoginStep2Style {
		NoLogoNoText, LogoNoText, NoLogoText
	};

	/**
	 * The step currently on screen. BackPressed and onConfigurationChanged switch on it; it stays
	 * null until a form method or a flipper step sets it.
	 */
	private LoginPhase currentPhase;
	private veltaroApp currentApp;

	public login_mobile() {

	}

	/**
	 * Returning false suppresses the system search UI while this screen is showing.
	 */
	@Override
	public boolean onSearchRequested() {

		return false;
	}

	/**
	 * This default is overwritten in onCreate from commonFunction.getLoginStyle(). Only the two
	 * registration forms honour it; LogUserFunction picks its own style.
	 */
	private LoginStep2Style loginstyle = LoginStep2Style.NoLogoNoText;
	private BillingService billingService;
	private Handler mHandler;
	private RegisterPurchaseObserver billingObserver;
	/**
	 * Set from checkBillingSupported in onCreate; it stays false when purchases are disabled.
	 */
	private boolean billingSupported = false;
	private String mPayloadContents = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Fullscreen and FEATURE_NO_TITLE are applied here because Android requires window
		// features to be requested before setContentView adds content.
		if(commonFunction.getHideStatusBar()) {
			utilities.setFullscreen(this, true);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DEBUG = commonFunction.isDEBUG;

		if (getIntent() != null) {
			// Only the exact value "login" sets must_close; any other value of the extra is
			// ignored.
			if (getIntent().hasExtra("direct_login")) {
				if (getIntent().getStringExtra("direct_login").equals("login")) {
					must_close = true;
				}
			}
		}
		
        // The tablet and phone layouts are expected to share view ids. Several lookups below are
        // null-checked because some views exist in only one layout.
        if( commonFunction.isTablet()) {        	
        	this.setContentView(R.layout.login_tablet);
        }
        else {
        	this.setContentView(R.layout.login_mobile);        	
        }
		
		loginstyle = commonFunction.getLoginStyle();
				

		billingSupported = false;
		// The handler, observer and BillingService are created only when purchases are enabled.
		// onResume recreates any that are missing, and onStop and onDestroy touch them under the
		// same flag.
		if (commonFunction.isPurchaseEnabled()) {
			mHandler = new Handler();
			billingObserver = new RegisterPurchaseObserver(mHandler);
			if (DEBUG)
				Log.d(TAG, "Avvio il Server, Debug Mode:" + commonFunction.isDEBUG);

			billingService = new BillingService();

			if (DEBUG)
				Log.d(TAG, "Imposto il Contesto");
			billingService.setContext(this);

			if (DEBUG)
				Log.d(TAG, "Registro l'observer");
			ResponseHandler.register(billingObserver);
		}

		if (commonFunction.isPurchaseEnabled()) {
			if (DEBUG)
				Log.d(TAG, "Verifico se bill is supported");
			// Asks the billing service whether in-app ("inapp") items are supported; the answer is
			// kept in billingSupported.
			if (!billingService.checkBillingSupported("inapp")) {
				billingSupported = false;
			} else
				billingSupported = true;
		}

		isIN = false;		
		app = (veltaroApp) getApplication();
		_um = app.getUserServer();
		_rm = new requestmanager(this, app);

		infoLineOne_welcome = (CustomFontTextView) findViewById(R.id.infoLineOne);
		infoLineTwo_welcome = (CustomFontTextView) findViewById(R.id.infoLineTwo);
		infoLineOne_step = (CustomFontTextView) findViewById(R.id.infoLineOnes2);
		infoLineTwo_step = (CustomFontTextView) findViewById(R.id.infoLineTwos2);
		logoViewStep2 = (ImageInfoView) findViewById(R.id.ImageView01s2);

		if (infoLineOne_welcome != null) {
			infoLineOne_welcome.setVisibility(View.GONE);
		}

		if (infoLineTwo_step != null) {
			infoLineTwo_step.setVisibility(View.GONE);
		}
		
		// The cancel button runs the same phase-aware logic as the hardware Back key.
		CustomFontButton b_Annulla = (CustomFontButton) findViewById(R.id.annulla);
		if (b_Annulla != null) {
			b_Annulla.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BackPressed();
				}
			});
		}
		
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		re_password = (EditText) findViewById(R.id.repassword);
		save_btm = (Button) findViewById(R.id.buttonreg);
		save_btm.setText(R.string.registerbtm);
		userLabel = (TextView) findViewById(R.id.userlabel);
		// The repeat-password field starts visible. The form methods later hide it for login and
		// show it for registration.
		re_password.setVisibility(View.VISIBLE);

		forgot_pw = (Button) findViewById(R.id.buttonforgot);
		terms_btm = (Button) findViewById(R.id.buttonTerms);
		back_toLogin = (CustomFontButton) findViewById(R.id.buttonloginback);
		create_account = (CustomFontButton) findViewById(R.id.buttoncreate);
		
		if (DEBUG)
			Log.d(TAG, "Cerco pulsante back to login:" + back_toLogin);
		if (DEBUG)
			Log.d(TAG, "Cerco pulsante Crea:" + create_account);

		progressDialog = (LinearLayout) findViewById(R.id.progressloader);

		// Enter in either password field submits the form; see keyBoardListener for how the field
		// decides between login and registration.
		if (password != null) {
			password.setOnKeyListener(keyBoardListener);
		}

		if (re_password != null) {
			re_password.setOnKeyListener(keyBoardListener);
		}

		onlywifi = (RadioButton) findViewById(R.id.radiowifi);
		wifi3g = (RadioButton) findViewById(R.id.radioumts);

		// The stored upload mode 1 and the "upload_mode2" preference written below both record
		// Wi-Fi plus mobile as the default. The second upload button overwrites them when the user
		// picks Wi-Fi only.
		wifi3g.setChecked(true);
		// Default upload mode: Wifi AND Mobile Network
		app.getUserServer().setUploadMode(1);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(app.getCurrentAppContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("upload_mode2", getResources().getString(
				R.string.wifi_umts));
		editor.commit();

		// Prefills the username field with the account already stored on the user server, if there
		// is one.
		if (_um.getUserName().length() > 0) {
			username.setText(_um.getUserName());
		}

		if (onlywifi != null) {

			// These setChecked calls run before the listeners are attached, so they do not trigger
			// the mirroring below.
			onlywifi.setChecked(true);

			// Each radio button unchecks the other when it becomes checked, so the pair behaves as
			// a single choice even without a shared RadioGroup.
			onlywifi.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					wifi3g.setChecked(!isChecked);
				}

			});
		}

		if (wifi3g != null) {

			wifi3g.setChecked(false);

			wifi3g.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					onlywifi.setChecked(!isChecked);
				}

			});
		}

		// The forgot-password button stays hidden here; only LogUserFunction makes it visible.
		if (forgot_pw != null) {
			// set the onClick listener
			forgot_pw.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ForgotPassword();
				}
			});
			forgot_pw.setVisibility(View.GONE);
		}

		if(back_toLogin != null) {
			if(DEBUG)Log.d(TAG,"Attivo BacktoLogin Method");
			back_toLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (DEBUG) Log.d(TAG, "Switch to Login User");

					BacktoLoginFunction();
				}
				
			});
		}
		if(create_account != null) {

			create_account.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (DEBUG) Log.d(TAG, "Switch to Registra User");

					// Asks for the free-space information again before the registration form
					// opens, so that its info line can show the latest free quota.
					if (_rm != null) {
						_rm.getFreeInformation();
					}

					CreateFunction();
				}
			});
		}

		// The terms button starts hidden. RegFreUserFunction shows it when new accounts are
		// enabled, and RegBuyUserFunction always shows it.
		if (terms_btm != null) {
			terms_btm.setOnClickListener(termDialogRequest);
			terms_btm.setVisibility(View.GONE);	

		}
		
		Button tA = (Button) findViewById(R.id.button4);
		WebView t = (WebView) findViewById(R.id.textView2);
		
		// The inline terms view gets a transparent background so the layout's own background shows
		// behind the HTML.
		if (t != null) {
			t.setBackgroundColor(Color.TRANSPARENT);
			loadWebView(t);
		}
		
		if (tA != null)
			tA.setOnClickListener(TermAgree);

		Button tSkip = (Button) findViewById(R.id.buttonfirstskip);
		Button tUpload = (Button) findViewById(R.id.buttonfirstupd);
		Button tSkip2 = (Button) findViewById(R.id.buttonfirstskip2);		
		Button tUpload2 = (Button) findViewById(R.id.buttonfirstupd2);
		
		// Both skip buttons record the first-run step as done for the current user, then log in
		// again through gotoList, which comes back to switchToMain.
		if (tSkip != null) {
			tSkip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_um.setFirstTime(_um.getUserName());
					gotoList();
				}
			});
		}
		if (tSkip2 != null) {
			tSkip2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_um.setFirstTime(_um.getUserName());
					gotoList();
				}
			});
		}

		// Builds the static uploadList from every image location, then moves the flipper to child
		// 3, the Wi-Fi versus mobile choice.
		if (tUpload != null) {
			tUpload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					uploadList = ImageManager.makeImageList(getContentResolver(), ImageManager.DataLocation.ALL,
							1, 1, null);

					if (DEBUG) Log.v(TAG, "Found " + uploadList.getCount() + " items in your gallery.");
			
					viewFlipper.setInAnimation(animFlipInPrevious);
					viewFlipper.setOutAnimation(animFlipOutPrevious);
					viewFlipper.setDisplayedChild(3);
					currentPhase = LoginPhase.ChooseConnection;
			
					
				}

			});
		}

		// This second upload button reads uploadList, so it relies on the first upload button
		// having filled that list before this step is reached.
		if (tUpload2 != null) {
			tUpload2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					ShowProgress();



					if (DEBUG) {
						Log.d(TAG, "Force");
					}
										
					if (DEBUG) {
						Log.d(TAG, "REQUEST");
					}

					viewFlipper.setInAnimation(animFlipInPrevious);
					viewFlipper.setOutAnimation(animFlipOutPrevious);
					viewFlipper.setDisplayedChild(4);
					currentPhase = LoginPhase.ChooseConnection;
			
					TextView c = (TextView)findViewById(R.id.image_info);
					
					if(c != null) {
						c.setText("Found " + uploadList.getCount() + " items in your gallery.");					
					}
					_um.setFirstTime(_um.getUserName());
					
					// The broadcast action is the configured upload-request action with "Gallery"
					// appended. setPackage limits delivery to receivers inside this app.
					Intent newIntent = new Intent(commonFunction.getUploadRequestIntent()+"Gallery");
					newIntent.setPackage(getPackageName());
					
					boolean onlyWifi = false;
					if(onlywifi != null) {
						onlyWifi = onlywifi.isChecked();
					}
					
					// With Wi-Fi only selected, the user server gets mode 0 and the preference is
					// rewritten. Otherwise the server gets mode 1 and the preference keeps the
					// Wi-Fi plus mobile value written in onCreate.
					if (onlyWifi) {

						_um.setUploadMode(0);
					
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app.getCurrentAppContext());
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("upload_mode2", getResources().getString(R.string.wifi_only));
						editor.commit();

					} else {
						_um.setUploadMode(1);
					}
					
					newIntent.putExtra("onlywifi", onlyWifi);
					newIntent.putExtra("domain_prefix", _um.getDomainSubstring());
					// Prefers the credentials typed in this session. When a field is empty it
					// falls back to the pair returned by getLogin(), with element 0 as the user
					// and element 1 as the password.
					newIntent.putExtra("username", _username.length() > 0 ? _username : _um.getLogin()[0]);
					newIntent.putExtra("password", _password.length() > 0 ? _password : _um.getLogin()[1]);
					newIntent.putExtra("token", _um.getAuthorization());
					
					sendBroadcast(newIntent);     
		            gotoList();

				}
			});
		}

		View _v = findViewById(R.id.repasswordline);
		if (_v != null) {
			_v.setVisibility(View.VISIBLE);
		}

		// Set the view flipper on this activity's layout
		viewFlipper = (ViewFlipper) findViewById(R.id.flipperLayout);

		// Load the animations
		animFlipInNext = AnimationUtils.loadAnimation(this, R.anim.flipinnext);
		// The "previous" animation pair is the only one used for step changes in this class.
		animFlipOutNext = AnimationUtils.loadAnimation(this, R.anim.flipoutnext);
		animFlipInPrevious = AnimationUtils.loadAnimation(this, R.anim.flipinprevious);
		animFlipOutPrevious = AnimationUtils.loadAnimation(this, R.anim.flipoutprevious);

		// Set the on end reading listener
		_rm.setonEndReading(new EndReadingListener() {

			// One listener serves every request made through _rm. It branches on RequestName(),
			// and a reply that is not OK is dropped without any message to the user.
			public void onEndReading(responseData result) {
				if (DEBUG)
					Log.d(TAG, "SONO IL RESULT:" + result.RequestName() + " -> " + result.toString()
							+ " ->" + result.RequestOk());

				if (result.RequestName() == Comandi.freeinfo.toString()) {
					// free information
					if (result.RequestOk()) {

						if (DEBUG)
							Log.v(TAG, "FREE Result OK");
						freeInfo = utilities.getFreeInfo(result.RequestData());

						/*
						 * in login welcome show also how much free gb is
						 * available
						 */

						if (freeInfo != null && freeInfo.free_space != null
								&& freeInfo.free_space.length() > 0
								&& _registrazione != LoginPhase.BuyUser
								&& _registrazione != LoginPhase.LoginUser) {
							CustomFontTextView lone;
							if (findViewById(R.id.infoLineOne) != null) {
								lone = (CustomFontTextView) findViewById(R.id.infoLineOne);
								if (commonFunction.isNewAccountEnabled()) {
									lone.setText(String.format(
											getString(R.string.login_welcome_lineone_format),
											freeInfo.free_space));
								} else {
									lone.setText(String.format(
											getString(R.string.login_welcome_nocreate),
											freeInfo.free_space));
								}
								lone.setVisibility(View.VISIBLE);
							}

							if (findViewById(R.id.infoLineTwo) != null) {
								lone = (CustomFontTextView) findViewById(R.id.infoLineTwo);

								if (commonFunction.isNewAccountEnabled()) {
									lone.setText(String.format(
											getString(R.string.login_stepfree_linetwo_format),
											freeInfo.free_space));
								} else {
									lone.setText(getString(R.string.login_welcome_nocreate_linetwo));
								}

								// Line two becomes visible only before any form has been opened
								// (isIN false), and only when the app's package name does not
								// match the fixed name tested here.
								if (!isIN && !veltaroApp.getVeltaroPackageName().equals("com.netdisk.tablet"))
									lone.setVisibility(View.VISIBLE);
							}
						}

					}
				} else if (result.RequestName() == Comandi.loginuser.toString()) {
					if (result.RequestOk()) {
						if (DEBUG)
							Log.v(TAG, "Login Result OK");
						LoginResult(result.RequestData());
					}
				} else if (result.RequestName() == Comandi.createuser.toString()) {
					if (result.RequestOk()) {
						if (DEBUG)
							Log.v(TAG, "Create Result OK:" + result.RequestData());
						registerStep(result.RequestData());

					}
				}

			}

		});

		Log.d(TAG, "Prova richiesta FREE");
		// This first free-space request runs after the listener is set, so its reply can be
		// routed.
		_rm.getFreeInformation();
	}

	/**
	 * Lets a pending UploadAction act on the returned result, then logs in again with the stored
	 * credentials.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (uploadAction!=null) {
			uploadAction.checkIsUploadAndSend(app, this, requestCode, resultCode, data);	
		}		
		gotoList();
	}


	/**
	 * Thin wrappers so that the button listeners and other callers share one entry point per form.
	 */
	public void BacktoLoginFunction() {

		LogUserFunction();
	}

	public void CreateFunction() {
		RegFreUserFunction();
	}

	/**
	 * Opens the password-recovery URL from configuration in whatever app handles ACTION_VIEW.
	 */
	public void ForgotPassword() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(commonFunction.getPasswordLoseUrl()));
		startActivity(i);
	}

	/**
	 * The connectivity check runs first, so an offline tap only shows the error dialog and does
	 * not touch the form.
	 */
	private View.OnClickListener loginUserClick = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!utilities.isOnline(login_mobile.this)) {
				utilities.showInternetErrorDialog(login_mobile.this);
			} else {
				LoginUserAfterClick();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				
			}
		}
	};

	/**
	 * The free and paid register buttons differ only in the isBuy value set before registerUser;
	 * registerStep later reads that value.
	 */
	private View.OnClickListener registerFreeClick = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!utilities.isOnline(login_mobile.this)) {
				utilities.showInternetErrorDialog(login_mobile.this);
			} else {
				isBuy = false;
				registerUser();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		}
	};
	private View.OnClickListener registerPayClick = new Button.OnClickListener() {
		public void onClick(View v) {
			if (!utilities.isOnline(login_mobile.this)) {
				utilities.showInternetErrorDialog(login_mobile.this);
			} else {
				isBuy = true;
				registerUser();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		}
	};
	/**
	 * Builds the terms dialog with a WebView. The CSS embeds the configured font from the app's
	 * assets when one is set, and otherwise only sets the text colour.
	 */
	private View.OnClickListener termDialogRequest = new Button.OnClickListener() {
		public void onClick(View v) {

			AlertDialog.Builder dlg = new AlertDialog.Builder(login_mobile.this)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.register_termTitle)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			WebView webV = new WebView(login_mobile.this);
			String style;
			
			if(commonFunction.getBaseButtonFont().length() > 0) {
				if(DEBUG)Log.d("TEST","P:/"+commonFunction.getBaseButtonFont());
				style = "@font-face { font-family: 'KievitCompPro'; src: url('file:///android_asset/"+commonFunction.getBaseButtonFont()+"'); }body {font-family: 'KievitCompPro';color:#333;}";
			} else {
				style = "body {color:#333;}";
			}
			
			// Any language code that is empty or longer than three characters falls back to "en".
			// For example, "it" is kept and looks up the file it.lproj/terms_conditions.html among
			// the assets.
			String linguaCorrente = Locale.getDefault().getLanguage();
			if(DEBUG) Log.d(TAG, "Locale Found: "+linguaCorrente);
			if (linguaCorrente.length() == 0 || linguaCorrente.length() > 3) linguaCorrente = "en";
			linguaCorrente = linguaCorrente.toLowerCase();
			if(DEBUG)Log.d(TAG, "Locale Attuale: "+linguaCorrente);
			
			AssetManager mg = getResources().getAssets();
			String testo;
			try {
				if(DEBUG)Log.d(TAG, "Verifica esistenza: "+linguaCorrente+".lproj/terms_conditions.html");
				testo = getTextFromInputStream(mg.open(linguaCorrente+".lproj/terms_conditions.html"));
			} catch (IOException e) {
				if (DEBUG) Log.d(TAG, "Non Esiste...");
				testo = "";
			}
			// When the localized asset is missing or empty, the dialog falls back to the terms
			// text from string resources.
			if(testo.length() == 0) {
				testo = getString(R.string.register_termText);
			}
			// The base URL is the asset root, so the font URL in the CSS and any relative links in
			// the terms resolve against the bundled assets.
			webV.loadDataWithBaseURL("file:///android_asset/", "<html><style>"+style+"</style><body>"+testo+"</body></html>", 
			        "text/html", "UTF-8", null);

			// inviamo tramite dlg la webview
			dlg.setView(webV);
			dlg.show();
		}
	};

	/**
	 * Accepting the terms continues registration: the paid path first asks for purchase
	 * confirmation, and the free path creates the user at once.
	 */
	private View.OnClickListener TermAgree = new Button.OnClickListener() {
		public void onClick(View v) {
			// dobbiamo creare il nuovo utente
			if (isBuy) {
				showAlertBuy();
			} else {
				startRegister();
			}
		}

	};
	/**
	 * These three listeners open the matching form only when a network connection is available;
	 * otherwise they show the connectivity dialog.
	 */
	private View.OnClickListener LogUser = new Button.OnClickListener() {
		public void onClick(View v) {
			if (utilities.isOnline(login_mobile.this))
				LogUserFunction();
			else
				utilities.showInternetErrorDialog(login_mobile.this);
		}

	};
	private View.OnClickListener RegFreUser = new Button.OnClickListener() {
		public void onClick(View v) {
			if (utilities.isOnline(login_mobile.this))
				RegFreUserFunction();
			else
				utilities.showInternetErrorDialog(login_mobile.this);
		}

	};
	private View.OnClickListener RegBuyUser = new Button.OnClickListener() {
		public void onClick(View v) {
			if (utilities.isOnline(login_mobile.this))
				RegBuyUserFunction();
			else
				utilities.showInternetErrorDialog(login_mobile.this);
		}

	};

	public void onBackPressed() {
		Log.d("TEST", "PREMO IL BAC");
		BackPressed();
	}

	/**
	 * From the upload-or-skip and terms steps, Back returns to the form the user came from. A paid
	 * form falls back to the free form when purchases are disabled. From a form, Back restarts the
	 * configured login activity, and any other phase closes this screen.
	 */
	public void BackPressed() {
		// è il back button della view su SDK
		if (DEBUG)
			Log.v("TEST", "Back Pressed Fase:" + currentPhase);

		if (must_close) {
			finish();
		} else {
			switch (currentPhase) {
			case UploadOrSkip:
			case TermAndCondition:
				if (_registrazione == LoginPhase.LoginUser) {
					LogUserFunction();
				} else if (_registrazione == LoginPhase.FreeUser) {
					RegFreUserFunction();
				} else if (_registrazione == LoginPhase.BuyUser) {
					if (commonFunction.isPurchaseEnabled())
						RegBuyUserFunction();
					else
						RegFreUserFunction();
				}
				break;
			case FreeUser:
			case BuyUser:
			case LoginUser:
				if (DEBUG)
					Log.v("TEST", "torna alla welcome Fase:" + currentPhase);

				this.finish();
				Intent myIntent = new Intent(this, commonFunction.getLoginClass());
				startActivity(myIntent);

				break;
			default:
				this.finish();
			}
		}
	}

	/**
	 * Reacts only to the release of Enter. It always returns false, so the key event still reaches
	 * the field's default handling.
	 */
	private View.OnKeyListener keyBoardListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// if key released and "enter" is pressed
			if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

				if (v.getId() == R.id.password) {
					re_password.getVisibility();
				}
				// Enter in the repeat-password field hides the keyboard and registers, restoring
				// isBuy from preBuy so the paid form keeps its paid path.
				if (v.getId() == R.id.repassword) {
					// esegui operazione di registra
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					isBuy = preBuy;
					if (!utilities.isOnline(login_mobile.this))
						utilities.showInternetErrorDialog(login_mobile.this);
					else
						registerUser();
				} else {
					// Enter in the password field submits a login only while the repeat-password
					// field is hidden, which is the case only on the login form.
					if (v.getId() == R.id.password && re_password.getVisibility() == View.GONE) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						if (!utilities.isOnline(login_mobile.this))
							utilities.showInternetErrorDialog(login_mobile.this);
						else
							LoginUserAfterClick();
					}
				}
				return false;
			} else {
				return false;
			}
		}
	};

	/**
	 * Sends an analytics screen view when analytics are enabled, and hides any progress overlay
	 * left over from before the pause.
	 */
	public void onResume() {
		super.onResume();

		if (commonFunction.getAnalyticsEnabled()) {
			Tracker easyTracker = EasyTracker.getInstance(this);				
			easyTracker.set("&cd", "Login Mobile");
			easyTracker.send(MapBuilder.createAppView().build());
		}
		
		if(progressDialog != null) {
			HideProgress();
		}
		
		if (DEBUG)
			Log.d(TAG, "Resume Login_Mobile");

		try {
			// Recreates any billing object that is missing and registers the observer again,
			// because onStop unbinds the service and unregisters the observer.
			if (commonFunction.isPurchaseEnabled()) {
				if (mHandler == null)
					mHandler = new Handler();
				if (billingObserver == null)
					billingObserver = new RegisterPurchaseObserver(mHandler);

				if (billingService == null) {
					billingService = new BillingService();
					billingService.setContext(this);
				}

				ResponseHandler.register(billingObserver);

			}
			// The receiver is registered on every resume and unregistered in onStop, so it is
			// active only while the screen is visible.
			registerReceiver(mLoggedInReceiver, new IntentFilter(
					"com.veltaro.net.CONNECTION_CHANGE"));

			if (DEBUG)
				Log.d(TAG, "Resume Server, Debug Mode:" + commonFunction.isDEBUG);
		} catch (Exception ex) {
			if (DEBUG)
				Log.e(TAG, "Errore in resume di Billing:" + ex.toString());
		}
		if (DEBUG)
			Log.d(TAG, "Verifica Evento di Avvio!");
		Intent IN = getIntent();
		if (IN != null) {

			// Values are compared in lowercase: "login", "freereg" and "buyreg" select a form, and
			// "buyreg" becomes a free registration when purchases are disabled. Any other value
			// leaves the current screen unchanged.
			String currentPhase = IN.getStringExtra("mode").toLowerCase();
			if (DEBUG)
				Log.d(TAG, "Verifica Evento di Avvio ACTION:" + currentPhase);
			if (currentPhase.equals("login")) {
				LogUserFunction();
			} else if (currentPhase.equals("freereg")) {
				RegFreUserFunction();
			} else if (currentPhase.equals("buyreg")) {
				if (commonFunction.isPurchaseEnabled()) {
					RegBuyUserFunction();
				} else {
					RegFreUserFunction();
				}
			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();

		if (commonFunction.getAnalyticsEnabled()) {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	/**
	 * Unbinds billing and unregisters the observer and receiver, mirroring onResume.
	 */
	public void onStop() {
		super.onStop();

		if (commonFunction.isPurchaseEnabled()) {
			billingService.unbind();
			ResponseHandler.unregister(billingObserver);
		}
		// unregisterReceiver throws when the receiver is not registered, and onDestroy unregisters
		// it again, so both calls swallow the exception.
		try {
			unregisterReceiver(mLoggedInReceiver);
		} catch (Exception l) {

		}

		if (commonFunction.getAnalyticsEnabled())
			EasyTracker.getInstance(this).activityStop(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (commonFunction.isPurchaseEnabled()) {

			billingService.unbind();
		}
		try {
			unregisterReceiver(mLoggedInReceiver);
		} catch (Exception l) {

		}
	}

	/**
	 * A login broadcast goes straight to switchToMain. A connection change only keeps the soft
	 * keyboard hidden.
	 */
	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (DEBUG)
				Log.d(TAG, "Loggato...");
			if (intent.getAction().equals(commonFunction.getINTENT_ACTION_Login())) {

				switchToMain(true);
			}
			if (intent.getAction().equals("com.veltaro.net.CONNECTION_CHANGE")) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				
			}
		}
	};
	
	/**
	 * Any message posted to this handler triggers a new login with the stored credentials.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (DEBUG)
				Log.d(TAG, "Arrivata fine invio elementi in coda!");

			gotoList();
		}

	};
	
	
	/**
	 * bringToFront keeps the progress overlay above the flipper's children.
	 */
	private void ShowProgress()
	{
		if(progressDialog != null) {	
			if(DEBUG)
			Log.d(TAG,"Apro progress");
			progressDialog.setVisibility(View.VISIBLE);
			progressDialog.bringToFront();
			
			if(DEBUG)
			Log.d(TAG,"[0]Mostro progess:"+progressDialog.getVisibility());
		}
		
	}
	
	private void HideProgress() {
		if(progressDialog != null) {
			progressDialog.setVisibility(View.GONE);
			if(DEBUG)Log.d(TAG,"Nascondi Progress");
		}
	}

	/**
	 * Hides the background image in landscape, reloads the inline terms from the top, and then
	 * re-runs the setup for the current phase so views hidden or shown by that phase match it
	 * again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(DEBUG)
			Log.d(TAG,"configurazione:" + newConfig.orientation );

		super.onConfigurationChanged(newConfig);

	
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {			
		    ImageView x = (ImageView) findViewById(R.id.imageView2Sfondo);
		    x.setVisibility(View.GONE);
		} else {
		    ImageView x = (ImageView) findViewById(R.id.imageView2Sfondo);
		    x.setVisibility(View.VISIBLE);			
		}
			
			
		if(currentPhase != null) {
			if(currentPhase != LoginPhase.HomeScreen) {
				
				WebView t = (WebView) findViewById(R.id.textView2);
				
				if (t != null) {
					t.setBackgroundColor(Color.TRANSPARENT);
					loadWebView(t);					
					t.scrollTo(0, 0);
				}
				
				if(DEBUG)
					Log.d(TAG,"Fase Corrente: "+currentPhase);
				// Form phases are rebuilt by their form method. UploadOrSkip is rebuilt with isNew
				// cleared so the toast does not appear twice. ChooseConnection only moves the
				// flipper back to child 3.
				switch(currentPhase) {
				case BuyUser :
					if(commonFunction.isPurchaseEnabled())
						RegBuyUserFunction();
					else
						RegFreUserFunction();
					break;
				case FreeUser :
					RegFreUserFunction();
					break;
				case LoginUser:
					LogUserFunction();
					break;
				case UploadOrSkip:
					isNew = false;
					registerStep3();
					break;
				case ChooseConnection:
					viewFlipper.setInAnimation(animFlipInPrevious);
					viewFlipper.setOutAnimation(animFlipOutPrevious);
					viewFlipper.setDisplayedChild(3);

					break;
					default	:
						
					break;
					
				}
				
			}
		}
	}

	/**
	 * Handles the create-user reply. Success requires both the "ok" error string and error code 0
	 * in the lowercased body.
	 */
	private void registerStep(String response) {
		HideProgress();
		if (DEBUG) Log.v(TAG, "Create user Response:" + response);
		boolean isValid = false;
		isNew = true;
		String s = response.toLowerCase();
		if (s.indexOf("error_string\":\"ok\"") > -1
			&& s.indexOf("error_code\":\"0\"") > -1) isValid = true;

		
			if (!isValid) {
				// Strips the outer `{"api":` wrapper and its closing brace before parsing. For
				// example, `{"api":{"error_code":401}}` becomes `{"error_code":401}`. The error
				// code stays 400 if parsing fails or the field is missing.
				String s1 = s.replace("{\"api\":", "");
				if (DEBUG) Log.d(TAG, "Risposta AP;" + s1);
				if (s1.length() - 1 > 1)
					s1 = s1.substring(0, s1.length() - 1);
				int errorCode = 400;				
				try {
					JSONObject json = new JSONObject(s1);
					if (json.has("error_code")) {
						errorCode = json.getInt("error_code");
					}
				} catch (Exception k) {
				}

				// Error 401 is treated as an existing account: when setUser accepts the same
				// credentials, a login is attempted instead of showing the failure dialog, and the
				// reply comes back through LoginResult.
				if (errorCode == 401) {
					isLoggingInByRegistration = true;
					if (_um.setUser(_username, _password)) {
						_rm.LoginUser();
						return;
					}
				}
				isLoggingInByRegistration = false;
				new AlertDialog.Builder(login_mobile.this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.register_failTitle)
						.setMessage(commonFunction.getErrorStringByError(errorCode))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();

			} else {

				// On success the new credentials are stored on the user server before the optional
				// purchase or the upload-or-skip step.
				_um.setUser(_username, _password); // dati di registrazione!
				_um.IsDataValid();

				if (isBuy) {
					ShowProgress();
					
					if(DEBUG) Log.d(TAG, "Registro l'observer");
					// The observer is registered again before the purchase request, so the
					// purchase callbacks reach this activity.
					ResponseHandler.register(billingObserver);

					if (DEBUG)
						Log.d(TAG, "Avvio acquisto");
					
					// The developer payload is built from the username. If the request cannot be
					// sent, a dialog explains this and registration continues to the
					// upload-or-skip step without the purchase.
					if (!billingService.requestPurchase(commonFunction.getProductID(),
							"inapp", commonFunction.getBillingDeveloperPayLoad(_username))) {
						if (DEBUG)
							Log.d(TAG, "Acquisto NON SUPPORTATO");
						new AlertDialog.Builder(login_mobile.this).setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.buynotsupported_title)
								.setMessage(R.string.buynotsupported_text)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

										registerStep3();

									}
								}).show();
					} else {
						if (DEBUG)
							Log.d(TAG, "Acquisto supportato");
						
					}

				} else {
					// effettua i prossimi passi!
					registerStep3();
				}
			}
	}
	
	/**
	 * Shows flipper child 2, the upload-or-skip step. The success toast appears only for a fresh
	 * registration and not for a login that started from a 401 reply.
	 */
	private void registerStep3() {
		HideProgress();
		viewFlipper.setInAnimation(animFlipInPrevious);
		viewFlipper.setOutAnimation(animFlipOutPrevious);
		viewFlipper.setDisplayedChild(2);
		currentPhase = LoginPhase.UploadOrSkip;
		
		if(isNew) {
			if (!isLoggingInByRegistration) {
				Toast.makeText(login_mobile.this, getString(R.string.register_ok), 0).show();
			}
			isNew = false;
		}
		
		
	}
	

	/**
	 * Reports the upgrade to the server and marks it locally for _username. The purchase callback
	 * passes its developer payload in as the transaction id.
	 */
	private void buyCompleted(String transactionID) {

		_rm.upgradeUser(_username, transactionID);
		_um.setUpgrade(TipiCampo.Acquisto, true, _username);

		new AlertDialog.Builder(login_mobile.this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.buysuccess_title).setMessage(R.string.buysuccess_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						registerStep3();

					}
				}).show();
	}

	/**
	 * byUser picks the message for a cancelled purchase versus a failed one. Either way the OK
	 * button continues to the upload-or-skip step.
	 */
	private void buyFailed(boolean byUser) {
		new AlertDialog.Builder(login_mobile.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.buyfailed_title)
				.setMessage((byUser) ? R.string.buyfailed_text_user : R.string.buyfailed_text_fail)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						registerStep3();

					}
				}).show();
	}

	/**
	 * Decodes the login reply into a status code. "KO" shows a failure toast, using the 403 text
	 * when the login came from registration. "ACT" shows a dialog asking for account activation.
	 * Any other non-empty code counts as logged in, and an empty code shows the generic failure
	 * toast.
	 */
	private void LoginResult(String risultato) {
		if (DEBUG)
			Log.d(TAG, "Risultato LoginResult:" + risultato);
		_um.setUser(_username, _password); // dati di registrazione!
		String _getCode = utilities.decodeUserResult(risultato, _um, (veltaroApp) getApplication());

		if (_getCode != "") {
			if (_getCode == "KO") {
				// errore in login non può andare avanti...
				// messaggio in alert box
				if (isLoggingInByRegistration) {
					Toast.makeText(login_mobile.this, getString(R.string.error_403), 1).show();
				} else
					Toast.makeText(login_mobile.this, getString(R.string.login_ko), 1).show();
			} else if (_getCode == "ACT") {
				// attendi attivazione all'indirizzo email
				// messaggio in alert box
				AlertDialog.Builder AMalert = new AlertDialog.Builder(this);
				AMalert.setTitle(getString(R.string.login_act));
				AMalert.setMessage(getString(R.string.login_actmsg));
				AlertDialog aad = AMalert.create();
				aad.show();
			} else {
				// ok esegui il resto dei valori:

				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

				if (DEBUG) {					
					Log.d(TAG, "serial = '" + utilities.getDeviceSerialId() + "'");
					Log.d(TAG, "imei = '" + utilities.getDeviceID(tm) + "'");
					Log.d(TAG, "MAC = '" + utilities.getMACAddress() + "'");
					Log.d(TAG, "u = '" + _um.getUserName() + "'");
				}

				// The device hash is SHA-1 of the telephony device id. If that comes out blank, it
				// is SHA-1 of SHA-256 over the serial id joined with the MAC address. A hashing
				// exception leaves the value empty.
				String audid = "";
				try {
					audid = utilities.SHA1(utilities.getDeviceID(tm), "UTF-8");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
					
				if (audid.trim().length() == 0) {
					try {
						audid = utilities.SHA1(
								utilities.SHA256(utilities.getDeviceSerialId() + utilities.getMACAddress()),
								"UTF-8");
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				// Favorites registration is sent only when a non-blank device hash was produced; a
				// login without one still proceeds to switchToMain.
				if (audid.trim().length() != 0) {
					_rm.setJFavorites(_um.getUserName(), _um.getAuthorization(), audid);
				} else {
					if (DEBUG)
						Log.d(TAG, "audid='" + audid + "'");
				}

				_token = _um.getAuthorization();
				if (DEBUG) {
					Log.d(TAG, "new User Code:" + _um.currentUser());

					Log.d(TAG, "vado a interfaccia interna..");
				}
				switchToMain(true);

			}
		} else
			Toast.makeText(this, getString(R.string.login_ko), 0).show();
	}
	
	/**
	 * Builds an implicit intent whose action is the configured main-activity action.
	 */
	public Intent getMainActivityIntent() {
		return new Intent(commonFunction.getMAIN_ACTIVITY());
	}

	/**
	 * On the first run for this user, the upload-or-skip step is shown instead of the main
	 * activity. Otherwise the main activity starts, the first-run mark is written, and this screen
	 * closes when exit is true.
	 */
	private void switchToMain(boolean exit) {
		boolean isFirstTime = _um.isFirstTime();

		if (DEBUG)
			Log.d(TAG, "isFirstTime:" + isFirstTime + " - " + _um.getUserName());

		if (!isFirstTime) {
			startActivity(getMainActivityIntent());
			_um.setFirstTime(_um.getUserName());
			if(exit) finish();
		} 
		else
		{
			registerStep3();
		}
	}

	/**
	 * Logs in only when the user server reports valid stored data. The reply arrives later through
	 * the loginuser branch of the EndReadingListener.
	 */
	private void gotoList() {
		if (DEBUG)
			Log.d(TAG, "->" + (_um.IsDataValid()));

		if (_um.IsDataValid()) {
			if (DEBUG)
				Log.d(TAG, "SONO IO");

			_rm.LoginUser();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);			
		}
	}

	/**
	 * The progress overlay stays visible until registerStep hides it when the create-user reply
	 * arrives.
	 */
	private void startRegister() {
		ShowProgress();
		_rm.createUser(_username, _password);
	}

	/**
	 * "Yes" keeps isBuy true, so registerStep starts the purchase after the account is created.
	 * "No" clears isBuy and the same account is created as free.
	 */
	private void showAlertBuy() {
		new AlertDialog.Builder(login_mobile.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.buytitle).setMessage(R.string.buystring)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						startRegister();

					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isBuy = false;
						startRegister();

					}
				}).show();
	}

	/**
	 * The checks run in order: matching passwords, then non-blank fields, then a trimmed length of
	 * at least 5 for both fields. For example, "abc@x" with "1234" fails the last check and shows
	 * the length message.
	 */
	private void registerUser() { // registrazione dell'utente!

		// ESEGUI LA REGISTRAZIONE DELL'UTENTE
		String uname = utilities.ValidaCredenziali(username.getText().toString());
		String pword = password.getText().toString();
		// The normalized username is written back into the field, so the user sees the value that
		// will be sent.
		username.setText(uname);
		String rword = re_password.getText().toString();
		if (pword.equals(rword)) {
			if (uname.trim().length() != 0 && pword.trim().length() != 0) {

				if ((uname.trim().length() >= 5) && (pword.trim().length() >= 5)) {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(re_password.getWindowToken(), 0);
					isNew = true;
					_username = uname;
					_password = pword;

					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					
					if (isBuy) {

						showAlertBuy();
					} else {

						startRegister();
					}
				} else
					Toast.makeText(this, getString(R.string.login_ko_length), 1).show();
			} else
				Toast.makeText(this, getString(R.string.login_ko), 1).show();
		} else
			Toast.makeText(this, getString(R.string.register_ko), 1).show();
	}

	/**
	 * Login needs only non-blank fields. The session credentials are kept, and the login sent,
	 * only when setUser accepts them.
	 */
	private void LoginUserAfterClick() {
		String uname = utilities.ValidaCredenzialiLogin(username.getText().toString());
		String pword = password.getText().toString();
		username.setText(uname);
		if (uname.trim().length() != 0 && pword.trim().length() != 0) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
			if (_um.setUser(uname, pword)) {
				_username = uname;
				_password = pword;
				gotoList();
			}
		} else
			Toast.makeText(this, getString(R.string.login_ko), 1).show();
	}

	/**
	 * Reads the stream one byte at a time and decodes the bytes with the platform default charset.
	 * An IOException keeps whatever was read before it.
	 */
	private String getTextFromInputStream(InputStream inputStream) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i;
		try {
			i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toString();
	}

	/**
	 * Turns the shared form into the login form: it resets the registration flags, shows
	 * forgot-password and, when allowed, create-account, and hides the repeat-password field and
	 * the terms button.
	 */
	private void LogUserFunction() {
		
		if(commonFunction.getHideStatusBar()) {
			utilities.setFullscreen(this, true);
		}
		
		isIN = true;
		preBuy = false;
		isNew = false;
		isLoggingInByRegistration = false;
		_registrazione = LoginPhase.LoginUser;
		currentPhase = LoginPhase.LoginUser;
		forgot_pw.setVisibility(View.VISIBLE);
		if(back_toLogin != null) {
			back_toLogin.setVisibility(View.GONE);
		}
		if(create_account != null) {
			if(commonFunction.isNewAccountEnabled()) {
				create_account.setVisibility(View.VISIBLE);
			} else {
				create_account.setVisibility(View.GONE);
			}
		}
		terms_btm.setVisibility(View.GONE);
		viewFlipper.setInAnimation(animFlipInPrevious);
		viewFlipper.setOutAnimation(animFlipOutPrevious);
		userLabel.setText(R.string.product_user);
		username.setHint(R.string.login_uname);

		re_password.setVisibility(View.VISIBLE);
		re_password.setVisibility(View.GONE);
		
		// The save button is rebound on every form switch, so its listener always matches the
		// current form.
		save_btm.setOnClickListener(loginUserClick);

		infoLineOne_step.setVisibility(View.GONE);
		infoLineTwo_step.setVisibility(View.GONE);
		logoViewStep2.setVisibility(View.GONE);

		View _v = findViewById(R.id.repasswordline);
		if (_v != null) {
			_v.setVisibility(View.GONE);

		}
		
		View tmp = findViewById(R.id.infoLineDivider);
    	if(tmp != null) {    		
        	tmp.setVisibility(View.GONE);        		
    	}
    	
		// The login form ignores loginstyle: phones show the logo and tablets show neither logo
		// nor text.
		LoginStep2Style soloLogin = LoginStep2Style.LogoNoText;		
		if(commonFunction.isTablet())
			soloLogin = LoginStep2Style.NoLogoNoText;
			
	    switch(soloLogin) {
			case NoLogoText:			
				infoLineOne_step.setVisibility(View.VISIBLE);
	    		infoLineTwo_step.setVisibility(View.VISIBLE);
	    		if(tmp != null) {
	    			tmp.setVisibility(View.VISIBLE);	        		
	    		}
				break;
			case LogoNoText:				
				logoViewStep2.setVisibility(View.VISIBLE);
				break;			
			default:
				break;
	    }	    
	    
	    
		save_btm.setText(R.string.loginbtm);

	}

	/**
	 * Turns the shared form into free registration: it shows the repeat-password field and the
	 * back-to-login button, and points the save button at registerFreeClick.
	 */
	private void RegFreUserFunction() {

		if(commonFunction.isNewAccountEnabled()) {
			
		}
		
		isIN = true;
		preBuy = false;
		isNew = false;
		isLoggingInByRegistration = false;
		_registrazione = LoginPhase.FreeUser;
		currentPhase = LoginPhase.FreeUser;
		forgot_pw.setVisibility(View.GONE);
		if(back_toLogin != null) {
			back_toLogin.setVisibility(View.VISIBLE);
		}
		if(create_account != null) {
			create_account.setVisibility(View.GONE);
		}
		
		// The terms button appears only when new accounts are enabled, unlike the paid form, which
		// always shows it.
		if(commonFunction.isNewAccountEnabled())
			terms_btm.setVisibility(View.VISIBLE);
		viewFlipper.setInAnimation(animFlipInPrevious);
		viewFlipper.setOutAnimation(animFlipOutPrevious);
		re_password.setVisibility(View.VISIBLE);
		View _v = findViewById(R.id.repasswordline);
		if (_v != null) {
			_v.setVisibility(View.VISIBLE);
		}
		save_btm.setOnClickListener(registerFreeClick);
		userLabel.setText(R.string.product_free);
		username.setHint(R.string.login_email);

		infoLineOne_step.setVisibility(View.GONE);
		infoLineTwo_step.setVisibility(View.GONE);
		logoViewStep2.setVisibility(View.GONE);
		
		View tmp = findViewById(R.id.infoLineDivider);
		if(tmp != null) {
			tmp.setVisibility(View.GONE);		
		}
		
		switch(loginstyle) {
		case NoLogoText:
			infoLineOne_step.setVisibility(View.VISIBLE);
			infoLineTwo_step.setVisibility(View.VISIBLE);
			if(tmp != null)
				tmp.setVisibility(View.VISIBLE);
			break;
		case LogoNoText:
			logoViewStep2.setVisibility(View.VISIBLE);
			break;			
		default:
			break;
		}

		infoLineOne_step.setText(getString(R.string.login_stepfree_lineone));
		infoLineTwo_step.setText(getString(R.string.login_stepfree_linetwo));

		// Once the free-space reply has arrived, line two shows the free quota instead of the
		// plain text. The check reads infoLineOne, so this happens only in layouts that contain
		// that view.
		if (freeInfo != null && freeInfo.free_space != null && freeInfo.free_space.length() > 0) {
			if (findViewById(R.id.infoLineOne) != null) {
				infoLineTwo_step.setText(String.format(getString(R.string.login_stepfree_linetwo_format),
						freeInfo.free_space));

			}
		}

		save_btm.setText(R.string.registerbtm);
	}

	/**
	 * Same setup as the free form, but preBuy is set, the save button calls registerPayClick, and
	 * the texts describe the paid product.
	 */
	private void RegBuyUserFunction() {

		isIN = true;
		preBuy = true;
		isNew = false;
		isLoggingInByRegistration = false;
		_registrazione = LoginPhase.BuyUser;
		currentPhase = LoginPhase.BuyUser;
		if(back_toLogin != null) {
			back_toLogin.setVisibility(View.VISIBLE);
		}
		if(create_account != null) {
			create_account.setVisibility(View.GONE);
		}
		forgot_pw.setVisibility(View.GONE);
		terms_btm.setVisibility(View.VISIBLE);
		viewFlipper.setInAnimation(animFlipInPrevious);
		viewFlipper.setOutAnimation(animFlipOutPrevious);
		re_password.setVisibility(View.VISIBLE);
		View _v = findViewById(R.id.repasswordline);
		if (_v != null) {
			_v.setVisibility(View.VISIBLE);
		}
		save_btm.setOnClickListener(registerPayClick);
		userLabel.setText(R.string.product_pay);
		username.setHint(R.string.login_email);

		infoLineOne_step.setVisibility(View.GONE);
		infoLineTwo_step.setVisibility(View.GONE);
		logoViewStep2.setVisibility(View.GONE);
		View tmp = findViewById(R.id.infoLineDivider);
		if(tmp != null) {
			tmp.setVisibility(View.GONE);
		}
		
		switch(loginstyle) {
		case NoLogoText:
			infoLineOne_step.setVisibility(View.VISIBLE);
			infoLineTwo_step.setVisibility(View.VISIBLE);
			if(tmp != null) {
				tmp.setVisibility(View.VISIBLE);
			}
			break;
		case LogoNoText:
			logoViewStep2.setVisibility(View.VISIBLE);
			break;			
		default:
			break;
		}
		
		infoLineOne_step.setText(getString(R.string.login_stepbuy_lineone));
		infoLineTwo_step.setText(getString(R.string.login_stepbuy_linetwo));

		save_btm.setText(R.string.registerbtm);
	}
		

	
	/**
	 * Writes the product event to the debug log only; it has no other effect.
	 */
	private void logProductActivity(String product, String activity) {
		if (DEBUG)
			Log.d(TAG, "prodotto:" + product + ", Act:" + activity);
	}

	/**
	 * Bridges billing callbacks to this activity; the constructor hands the activity and the UI
	 * handler to the base observer.
	 */
	private class RegisterPurchaseObserver extends PurchaseObserver {

		public RegisterPurchaseObserver(Handler handler) {
			super(login_mobile.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported,
				String type) {
			if (DEBUG) {
				Log.i(TAG, "supported: " + supported);
			}
			
			if (type != null && type.equals("inapp")) {
			}
		}

		@Override
		public void onPurchaseStateChange(commonFunction.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if (DEBUG) {
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			}

			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}

			// Only the PURCHASED state completes the upgrade, using the developer payload as the
			// transaction id. Other states are only logged.
			if (purchaseState == commonFunction.PurchaseState.PURCHASED) {
				if (DEBUG) Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);								
				buyCompleted(developerPayload);
			}
			
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				commonFunction.ResponseCode responseCode) {
			
			if (DEBUG) {
				Log.d(TAG, request.mProductId + ": " + responseCode);
				Log.d(TAG, request.mDeveloperPayload + ": " + responseCode);
			}
			
			// RESULT_OK means only that the request reached the billing server; completion arrives
			// later through onPurchaseStateChange. A cancel or any other code shows the failure
			// dialog.
			if (responseCode == commonFunction.ResponseCode.RESULT_OK) {
				if (DEBUG) {
					Log.i(TAG, "purchase was successfully sent to server");
				}
				
				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == commonFunction.ResponseCode.RESULT_USER_CANCELED) {
				if (DEBUG) {
					Log.i(TAG, "user canceled purchase");
				}
				
				buyFailed(true);
				
				logProductActivity(request.mProductId, "dismissed purchase dialog");
			} else {
				if (DEBUG) {
					Log.i(TAG, "purchase failed");
				}
				
				buyFailed(false);
				
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);								
				
			}
			
		}

		/**
		 * A restore reply is only logged, whatever its response code.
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

	/**
	 * BuyUser, FreeUser and LoginUser are the form phases and also the values stored in
	 * _registrazione. The other phases mark later steps.
	 */
	private enum LoginPhase {
		BuyUser, FreeUser, LoginUser, TermAndCondition, UploadOrSkip, HomeScreen, ChooseConnection
	};

	/**
	 * Renders the terms string resource with the same CSS as the terms dialog, but never reads the
	 * localized asset files.
	 */
	private void loadWebView(WebView t) {
		String style;
		if(commonFunction.getBaseButtonFont().length() > 0) {
			if(DEBUG)
				Log.d("TEST","P:/"+commonFunction.getBaseButtonFont());
			style = "@font-face { font-family: 'KievitCompPro'; src: url('file:///android_asset/"+commonFunction.getBaseButtonFont()+"'); }body {font-family: 'KievitCompPro';color:#333;}";
		} else {
			style = "body {color:#333;}";
		}
		
		t.loadDataWithBaseURL("file:///android_asset/", "<html><style>"+style+"</style><body>" +this.getString(R.string.register_termText)+"</body></html>", 
		        "text/html", "UTF-8", null);
	}
	
	
	/**
	 * uploadList is static, so it is shared by every instance of this activity. The first upload
	 * button fills it, and later upload steps read it.
	 */
	static IImageList uploadList;
	
	static ImageManager imageManager = new ImageManager();
	
	/**
	 * Shows the progress overlay and flipper child 4 on the UI thread, then queues an upload for
	 * every image in uploadList in the background and logs in again.
	 */
	class AddUploadListener extends AsyncTask <Integer, Integer, Integer> {		
		protected void onPreExecute() {
	        super.onPreExecute();
	        ShowProgress();
	        if (DEBUG) {
				Log.d(TAG, "Force");
			}
								
			if (DEBUG) {
				Log.d(TAG, "REQUEST");
			}

			viewFlipper.setInAnimation(animFlipInPrevious);
			viewFlipper.setOutAnimation(animFlipOutPrevious);
			viewFlipper.setDisplayedChild(4);
			
			if (DEBUG) {
				Log.d(TAG, "Con flipper");
			}
	
			TextView c = (TextView)findViewById(R.id.image_info);
			
			if(c != null) {
				c.setText("Found " + uploadList.getCount() + " items in your gallery.");					
			}	    
		}

		protected Integer doInBackground(Integer... params) {						
			_um.setFirstTime(_um.getUserName());
						
	        // The pool size equals the CPU count and is at least 1. With 4 CPUs, for example,
	        // there are 4 threads and a fair queue of capacity 4; CallerRunsPolicy runs a task on
	        // the submitting thread when both are full.
	        int cpus = Runtime.getRuntime().availableProcessors(); 
	    	int maxThreads = 1 * cpus; if( maxThreads <= 0 ) maxThreads = 1;
	    		    	
	    	if (DEBUG) {
		        Log.d(TAG,"numero di CPU:"+ (cpus));
		        Log.d(TAG,"numero di maxThreads:"+ (maxThreads));    		
	    	}

	        java.util.concurrent.ExecutorService executorService =
	          new ThreadPoolExecutor(
	        		  maxThreads, maxThreads, 1L, java.util.concurrent.TimeUnit.SECONDS,
	             new java.util.concurrent.ArrayBlockingQueue < Runnable > (maxThreads, true),
	             new ThreadPoolExecutor.CallerRunsPolicy()
	          );
			
			executorService.submit(new Runnable(){
	    		public void run() {
	    			for (int i = 0; i < uploadList.getCount(); ++i) {

	    				  IImage test = uploadList.getImageAt(i);
						
						if (DEBUG) Log.d(TAG, "Image:" + test.getTitle() + " " + test.getDataPath());

						boolean onlyWifi = false;						
						if(onlywifi != null) {
							onlyWifi = onlywifi.isChecked();
						}
						veltaroUpload.veltaroUploadInstance().callUpload(Uri.parse("file://" + test.getDataPath()), "",
								   getApplicationContext(), app.getUserServer().getLogin(),
								   app.getUserServer().getAuthorization(), false, true,
								   "PhotoUploads", true);
	    			}
	    			
	    			if (DEBUG) {
						Log.d(TAG, "Fine Aggiunta upload");
					}
	    		}
	    	});
			// shutdown accepts no new tasks and lets the submitted one finish.
			executorService.shutdown();
	        
	        try {
	            // Waits up to 120 s. If the task is still running, shutdownNow interrupts it and
	            // the code waits up to another 120 s, so gotoList can come as late as about 240 s
	            // after the task starts.
	            if (!executorService.awaitTermination(120, TimeUnit.SECONDS)) {
	               // ripuliamo
	               executorService.shutdownNow();
	            }	            
	            executorService.awaitTermination(120, TimeUnit.SECONDS);	            
	          }
	         catch (InterruptedException ie) {
	        	 executorService.shutdownNow();
	             Thread.currentThread().interrupt();
	         }
			
			// Logs in again after the queueing ends, and the task's result is always -1.
			gotoList();
	        
			return -1;	        
	    }	
	}	
	
}

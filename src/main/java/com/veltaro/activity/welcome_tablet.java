/*
 * Runs a tablet login and registration dialog whose ViewFlipper moves between four pages: the home
 * choices (0), a shared credential form (1), the terms text (2) and an upload-or-skip page (3).
 * The home buttons set up the form for login, free signup or paid signup, and they swap the
 * listener on the single save button. Login goes through gotoList and the request manager, whose
 * reply reaches LoginResult and then switchToMain. Registration goes from the terms page to
 * createUser, whose reply reaches registerStep, which may start an in-app purchase before ending
 * in registerStep3. A purchase observer is registered with ResponseHandler when the dialog is
 * shown and unregistered when it really closes, and the close is reported to the owner's handler
 * with the accepted credentials.
 */
package com.veltaro.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.billing.BillingService;
import com.veltaro.billing.PurchaseObserver;
import com.veltaro.billing.ResponseHandler;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.server.userserver;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.TipiCampo;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.utilities;
import com.veltaro.widget.UploadAction;

/**
 * Marked for Honeycomb, the API level that brought DialogFragment, FragmentTransaction and
 * View.setLayerType, which this class relies on.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class welcome_tablet extends DialogFragment {
	/**
	 * Its end-reading listener, set in onCreate, receives the login and create-user replies.
	 */
	private requestmanager _rm;
	/**
	 * Taken from the application object, so user state and the first-time flag are shared beyond
	 * this dialog.
	 */
	private userserver _um;
	/**
	 * Set only after the input passes validation, then handed to the handler on close and to
	 * upgradeUser after a purchase.
	 */
	private String _username;
	private String _password;
	/**
	 * Overwritten in onCreate with commonFunction.isDEBUG.
	 */
	private boolean DEBUG = false;
	private veltaroApp app;
	private WelcomeTabletHandler event;
	/**
	 * True while the dialog is off the home page; onCancel and onBackPressed read it to return to
	 * page 0 instead of closing.
	 */
	private boolean isIN = false;
	/**
	 * Decides whether a successful registration goes on to a purchase request; the free button,
	 * the buy button and the No answer in showAlertBuy set it.
	 */
	private boolean isBuy = false;
	private boolean isNew = false;
	/**
	 * Remembers whether the form was opened from the buy button, so pressing Enter in the
	 * repeat-password field can restore isBuy without the save button.
	 */
	private boolean preBuy = false;
	/**
	 * Decides in onCreateView whether the buy button is shown.
	 */
	private boolean billingSupported = false;

	/**
	 * Passed as the developer payload to requestPurchase.
	 */
	private String mPayloadContents = null;

	/**
	 * Created when the upload button is tapped; onActivityResult forwards activity results to it.
	 */
	UploadAction uploadAction;

	ViewFlipper viewFlipper;
	Animation animFlipInNext;
	Animation animFlipOutNext;
	Animation animFlipInPrevious;
	Animation animFlipOutPrevious;

	TextView userLabel;

	EditText username;
	EditText password;
	EditText re_password;
	Button forgot_pw;

	Button save_btm;

	private static String TAG = "mainMemoLogin";

	private RegisterPurchaseObserver billingObserver;
	private BillingService billingService;
	private Handler mHandler;

	/**
	 * Written on every page change to match the flipper's displayed child.
	 */
	private LoginPhase currentPhase;

	private enum LoginPhase {
		BuyUser, FreeUser, LoginUser, TermAndCondition, UploadOrSkip, HomeScreen
	};

	/**
	 * Runs the same post-login branch as a successful login reply.
	 */
	public void onLoginReceived() {
		switchToMain(true);
	}

	/**
	 * Null is ignored, so an existing handler is never cleared through this setter.
	 */
	public void setWelcomTabletHandler(WelcomeTabletHandler handler) {
		if (handler != null)
			event = handler;
	}

	private void onOpenDialog() {
		if (event != null)
			event.onDialogOpen();
	}

	private void onDialogClose(String username, String password) {
		if (event != null)
			event.onDialogClose(username, password);
	}

	/**
	 * The dialog is made non-cancelable here, so it closes through the code paths below rather
	 * than by the user cancelling it.
	 */
	public static welcome_tablet newInstance() {
		welcome_tablet frag = new welcome_tablet();
		frag.setCancelable(false);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (commonFunction.getHideStatusBar())
			utilities.setFullscreen(getActivity(), true);

		// Must run in onCreate, before the dialog is built, for the no-title style and theme to
		// apply.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.loginDialogTablet);
		billingSupported = false;
		mHandler = new Handler();
		billingService = new BillingService();
		app = (veltaroApp) getActivity().getApplication();

		DEBUG = commonFunction.isDEBUG;

		_um = app.getUserServer();

		_rm = new requestmanager(getActivity(), app);

		// Dispatches replies by request name; failed replies and other requests are ignored
		// without any message.
		_rm.setonEndReading(new EndReadingListener() {

			public void onEndReading(responseData result) {

				
				if (DEBUG)
					Log.d(TAG, "SONO IL RESULT:" + result.RequestName()+ " -> " + result.toString()+ " ->" + result.RequestOk());
					
				
				if (result.RequestName() == Comandi.loginuser.toString()) {
					if (result.RequestOk()) {
						if (DEBUG)
							Log.v(TAG, "Login Result OK");
						LoginResult(result.RequestData());
					}
				} else {
					if (result.RequestName() == Comandi.createuser.toString()) {
						if (result.RequestOk()) {
							if (DEBUG)
								Log.v(TAG, "Create Result OK");
							registerStep(result.RequestData());
						}
					}
				}
			}

		});

		// animation
		animFlipInNext = AnimationUtils.loadAnimation(getActivity(), R.anim.flipinnext);
		// The Next pair animates only returns to the home page in onCancel and onBackPressed; the
		// Previous pair animates every forward move.
		animFlipOutNext = AnimationUtils.loadAnimation(getActivity(), R.anim.flipoutnext);
		
		animFlipInPrevious = AnimationUtils.loadAnimation(getActivity(), R.anim.flipinprevious);
		animFlipOutPrevious = AnimationUtils.loadAnimation(getActivity(), R.anim.flipoutprevious);

	}

	/**
	 * Commits the fragment, sets up billing if the fragment is already attached, then tells the
	 * handler that the dialog opened.
	 */
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		int meShow = super.show(transaction, tag);

		// Lazy creation keeps a single handler and observer across repeated show calls.
		if (billingObserver == null) {
			// Create the Handler to Register the Observer
			mHandler = new Handler();
			// Create the pablic class observer to give to the Billingservice
			billingObserver = new RegisterPurchaseObserver(mHandler);
		}

		if (billingService == null)
			billingService = new BillingService();

		// getActivity() returns null until the committed transaction attaches the fragment, so in
		// that case billing setup waits for onCreateView, which repeats it.
		if (getActivity() != null) {
			if (DEBUG)
				Log.d(TAG, "Verifico se bill is supported");

			// Verifico se il biling Ã¨ suportato o no!
			if (billingService.checkBillingSupported("inapp"))
				billingSupported = true;
			else
				billingSupported = false;

			if (DEBUG)
				Log.d(TAG, "Resume Server, Debug Mode:" + commonFunction.isDEBUG);
			// Create the pablic class observer to give to the Billingservice
			billingObserver = new RegisterPurchaseObserver(mHandler);

			if (DEBUG)
				Log.d(TAG, "Avvio il Server, Debug Mode:" + commonFunction.isDEBUG);

			if (DEBUG)
				Log.d(TAG, "Imposto il Contesto");
			// Register the current context to the Billing Service
			billingService.setContext(getActivity());

			if (DEBUG)
				Log.d(TAG, "Registro l'observer");
			// Register the Observer!
			ResponseHandler.register(billingObserver);
		}

		// The handler is notified whether or not the billing setup ran.
		onOpenDialog();

		return meShow;
	}

	/**
	 * Set when a cancel only returns to the home page, so that the dismiss callback that follows
	 * is used up without unregistering the observer or reporting a close.
	 */
	boolean isCancelling = false;

	/**
	 * When off the home page, a cancel flips back to page 0 and keeps the dialog's state. On the
	 * home page it unregisters the observer and reports the current credentials, which are null if
	 * none were accepted.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (DEBUG)
			Log.d(TAG, "login cancel");

		if (isIN) {
			super.onCancel(null);
			isCancelling = true;

			isIN = false;

			viewFlipper.setInAnimation(animFlipInNext);
			viewFlipper.setOutAnimation(animFlipOutNext);

			viewFlipper.setDisplayedChild(0);

			currentPhase = LoginPhase.HomeScreen;
			
			Log.d(TAG,"Esco da canceLDialog!");
			
		} else {
		
			super.onCancel(dialog);
			ResponseHandler.unregister(billingObserver);
			onDialogClose(_username, _password);
		}

	}

	/**
	 * A real dismiss does the same cleanup as a home-page cancel; a dismiss that follows a
	 * back-to-home cancel only clears the flag.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (isCancelling)
			isCancelling = false;
		else {

			if (DEBUG)
				Log.d(TAG, "login dismiss");

			ResponseHandler.unregister(billingObserver);
			onDialogClose(_username, _password);
		}
	}

	/**
	 * Lets the upload helper handle a picker result, then tries to log in with the stored user,
	 * the same as after Skip.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (uploadAction != null)
			uploadAction.checkIsUploadAndSend(app, getActivity(), requestCode, resultCode, data);

		gotoList();
	}

	/**
	 * Builds the pages, repeats the billing setup and checks support before choosing which home
	 * buttons to show, then wires the form, terms and upload controls.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.login_tablet, container, true);

		if (billingObserver == null) {
			// Create the Handler to Register the Observer
			mHandler = new Handler();
			// Create the pablic class observer to give to the Billingservice
			billingObserver = new RegisterPurchaseObserver(mHandler);
		}

		if (billingService == null)
			billingService = new BillingService();

		if (getActivity() != null) {
			if (DEBUG)
				Log.d(TAG, "FROM onCreateView se bill is supported: " + getActivity().getClass().toString());

			if (DEBUG)
				Log.d(TAG, "Resume Server, Debug Mode:" + commonFunction.isDEBUG);
			// Create the pablic class observer to give to the Billingservice
			billingObserver = new RegisterPurchaseObserver(mHandler);

			if (DEBUG)
				Log.d(TAG, "Avvio il Server, Debug Mode:" + commonFunction.isDEBUG);

			if (DEBUG)
				Log.d(TAG, "Imposto il Contesto");
			// Register the current context to the Billing Service
			billingService.setContext(getActivity());

			if (DEBUG)
				Log.d(TAG, "Registro l'observer");
			// Register the Observer!
			ResponseHandler.register(billingObserver);

			// Verifico se il biling Ã¨ suportato o no!
			if (billingService.checkBillingSupported("inapp"))
				billingSupported = true;
			else
				billingSupported = false;

		}

		Button first = (Button) v.findViewById(R.id.button1);

		if (first != null) {
			first.setOnClickListener(LogUser);
		}

		first = (Button) v.findViewById(R.id.button2);

		if (first != null) {
			// The free signup button appears only when new accounts are enabled.
			if (commonFunction.isNewAccountEnabled())
				first.setOnClickListener(RegFreUser);
			else
				first.setVisibility(View.GONE);
		}

		first = (Button) v.findViewById(R.id.button3);

		if (first != null) {

			// Without in-app billing support the paid signup path cannot be reached.
			if (billingSupported)
				first.setOnClickListener(RegBuyUser);
			else
				first.setVisibility(View.GONE);
		}

		first = (Button) v.findViewById(R.id.learmore);

		if (first != null) {
			first.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.home_learnmore_url)));
					startActivity(myIntent);
				}

			});
		}

		// A new view always starts on the home page.
		isIN = false;

		username = (EditText) v.findViewById(R.id.username);
		password = (EditText) v.findViewById(R.id.password);
		re_password = (EditText) v.findViewById(R.id.repassword);

		viewFlipper = (ViewFlipper) v.findViewById(R.id.flipperLayout);

		save_btm = (Button) v.findViewById(R.id.buttonreg);
		// The form defaults to registration mode; LogUser switches it to login mode.
		save_btm.setText(R.string.registerbtm);

		userLabel = (TextView) v.findViewById(R.id.userlabel);

		re_password.setVisibility(View.VISIBLE);

		forgot_pw = (Button) v.findViewById(R.id.buttonforgot);

		// Pressing Enter in either password field submits the form through keyBoardListener.
		if (password != null) {
			password.setOnKeyListener(keyBoardListener);
		}

		if (re_password != null) {
			re_password.setOnKeyListener(keyBoardListener);
		}

		if (forgot_pw != null) {
			forgot_pw.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(commonFunction.getPasswordLoseUrl()));
					startActivity(i);
				}

			});

			// Hidden until LogUser shows the login form.
			forgot_pw.setVisibility(View.GONE);
		}

		final Button tA = (Button) v.findViewById(R.id.button4);

		WebView t = (WebView) v.findViewById(R.id.textView2);

		if (t != null) {

			// The root view and the WebView use software layers to go with the transparent
			// background set next, so the terms text draws over the dialog's own background.
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			t.setBackgroundColor(0x00000000);

			t.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			// registerUser reloads the same HTML when the terms page is reached.
			t.loadData("<html><body style=\"color:#333;background-color: transparent;\">" + getString(R.string.register_termText) + "</body></html>", "text/html", null);

		}

		if (tA != null)
			tA.setOnClickListener(TermAgree);

		final Button tSkip = (Button) v.findViewById(R.id.buttonfirstskip);
		final Button tUpload = (Button) v.findViewById(R.id.buttonfirstupd);

		if (tSkip != null) {
			tSkip.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Clears the first-time state for the current user, so later logins dismiss
					// the dialog at once.
					_um.setFirstTime(_um.getUserName());

					gotoList();
				}

			});
		}

		if (tUpload != null)
			tUpload.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// Each tap builds a new helper, which replaces the one used by
					// onActivityResult.
					uploadAction = UploadAction.getInstance(R.string.upd_option_title, new int[] { R.string.upd_option_pick, R.string.upd_option_image, R.string.upd_option_video },
							R.string.upd_title, R.drawable.icon, R.string.upload_hint, R.string.upload_ignore, R.layout.alert_noastro_mobile, R.id.alert_checkbox,
							R.string.upload_download);

					if (DEBUG)
						Log.d(TAG, "CREATED T Upload ");

					_um.setFirstTime(_um.getUserName());

					// The picker result comes back through onActivityResult, which then logs in.
					uploadAction.requestUploadDialog(app, getActivity(), null);
				}

			});

		View _v = v.findViewById(R.id.repasswordline);

		if (_v != null)
			_v.setVisibility(View.VISIBLE);

		return v;
	}

	/**
	 * Not a framework callback; it runs only when the owner calls it or through the backPressed
	 * listener, and it does nothing on the home page.
	 */
	public void onBackPressed() {

		if (isIN) {
			isIN = false;

			viewFlipper.setInAnimation(animFlipInNext);
			viewFlipper.setOutAnimation(animFlipOutNext);

			viewFlipper.setDisplayedChild(0);

			currentPhase = LoginPhase.HomeScreen;

		}
	}

	public String getCurrentUsername() {
		return _username;
	}

	public String getCurrentPassword() {
		return _password;
	}

	private final OnClickListener loginUserClick = new OnClickListener() {
		public void onClick(View v) {
			LoginUserAfterClick();
		}
	};

	/**
	 * Free and paid saves differ only in the isBuy value that registerUser carries forward.
	 */
	private final OnClickListener registerFreeClick = new OnClickListener() {
		public void onClick(View v) {

			isBuy = false;

			registerUser();
		}
	};

	private final OnClickListener registerPayClick = new OnClickListener() {
		public void onClick(View v) {

			isBuy = true;

			registerUser();
		}
	};

	/**
	 * Paid signups are first asked to confirm the purchase; free ones create the account at once.
	 */
	private final OnClickListener TermAgree = new OnClickListener() {
		public void onClick(View v) {

			if (isBuy)
				showAlertBuy();
			else
				startRegister();

		}
	};

	/**
	 * Turns page 1 into a login form: it hides the repeat-password row, shows the forgot-password
	 * link and points the save button at the login handler.
	 */
	private final OnClickListener LogUser = new OnClickListener() {
		public void onClick(View v) {
			isIN = true;
			preBuy = false;
			currentPhase = LoginPhase.LoginUser;

			forgot_pw.setVisibility(View.VISIBLE);

			viewFlipper.setInAnimation(animFlipInPrevious);
			viewFlipper.setOutAnimation(animFlipOutPrevious);

			userLabel.setText(R.string.product_user);

			username.setHint(R.string.login_uname);

			re_password.setVisibility(View.GONE);

			save_btm.setOnClickListener(loginUserClick);

			View _v = getView().findViewById(R.id.repasswordline);

			if (_v != null)
				_v.setVisibility(View.GONE);

			save_btm.setText(R.string.loginbtm);

			viewFlipper.setDisplayedChild(1);
		}
	};

	private final OnClickListener backPressed = new OnClickListener() {
		public void onClick(View v) {

			onBackPressed();
		}
	};

	/**
	 * Turns page 1 into a free signup form with an email hint and the repeat-password row.
	 */
	private final OnClickListener RegFreUser = new OnClickListener() {
		public void onClick(View v) {
			isIN = true;
			preBuy = false;
			currentPhase = LoginPhase.FreeUser;

			forgot_pw.setVisibility(View.GONE);

			viewFlipper.setInAnimation(animFlipInPrevious);
			viewFlipper.setOutAnimation(animFlipOutPrevious);

			re_password.setVisibility(View.VISIBLE);

			View _v = getView().findViewById(R.id.repasswordline);

			if (_v != null)
				_v.setVisibility(View.VISIBLE);

			save_btm.setOnClickListener(registerFreeClick);

			userLabel.setText(R.string.product_free);
			username.setHint(R.string.login_email);

			viewFlipper.setDisplayedChild(1);
		}
	};

	/**
	 * Same as the free form except for the label and preBuy, and the save button points at the
	 * paid handler.
	 */
	private final OnClickListener RegBuyUser = new OnClickListener() {
		public void onClick(View v) {
			isIN = true;
			preBuy = true;
			currentPhase = LoginPhase.BuyUser;

			forgot_pw.setVisibility(View.GONE);

			viewFlipper.setInAnimation(animFlipInPrevious);
			viewFlipper.setOutAnimation(animFlipOutPrevious);

			re_password.setVisibility(View.VISIBLE);

			View _v = getView().findViewById(R.id.repasswordline);

			if (_v != null)
				_v.setVisibility(View.VISIBLE);

			save_btm.setOnClickListener(registerPayClick);

			userLabel.setText(R.string.product_pay);
			username.setHint(R.string.login_email);

			viewFlipper.setDisplayedChild(1);
		}
	};

	/**
	 * Enter in the repeat-password field registers, taking isBuy from preBuy. Enter in the
	 * password field logs in only in login mode, which is detected by the hidden repeat field.
	 */
	private final OnKeyListener keyBoardListener = new OnKeyListener() {

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (v.getId() == R.id.repassword) {

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						isBuy = preBuy;

						registerUser();

						return true;
					} else if (v.getId() == R.id.password) {

						if (re_password.getVisibility() == View.GONE) {

							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

							LoginUserAfterClick();

							return true;
						}
					}
				}

			}
			// Other keys, and Enter in registration mode's password field, pass through to normal
			// handling.
			return false;
		}
	};

	/**
	 * Decides success by substring matching on the lowercased reply. For example,
	 * {"Error_String":"OK","Error_Code":"0"} becomes error_string":"ok" and error_code":"0", so
	 * both checks match; a reply missing either one fails.
	 */
	private void registerStep(String response) {
		if (DEBUG)
			Log.v(TAG, "Create user Response:" + response);

		boolean isValid = false;

		// Set before validation, so even a failed create makes registerStep3 show the success
		// toast later.
		isNew = true;

		String s = response.toLowerCase();

		if (s.indexOf("error_string\":\"ok\"") > -1 && s.indexOf("error_code\":\"0\"") > -1)
			isValid = true;

		if (!isValid) {
			// On failure the lowercased raw reply is appended to the message, and the form stays
			// on the terms page.
			new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.register_failTitle)
					.setMessage(getString(R.string.register_failText) + s).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

		} else {

			// Segno s user is logged!;
			_um.setUser(_username, _password);
			_um.IsDataValid();

			// When requestPurchase returns true, the flow continues later in the observer's
			// callbacks, and buyCompleted and buyFailed both end in registerStep3. When it returns
			// false, an alert is shown and its OK button goes there directly.
			if (isBuy) {

				if (!billingService.requestPurchase(commonFunction.getProductID(), "inapp", mPayloadContents)) {
					new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.buynotsupported_title).setMessage(R.string.buynotsupported_text)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									registerStep3();
								}
							}).show();

				}

			} else
				registerStep3();

		}

	}

	/**
	 * Moves to the upload-or-skip page; isNew stays false unless a create-user reply arrived, so a
	 * login that lands here shows no toast.
	 */
	private void registerStep3() {

		viewFlipper.setInAnimation(animFlipInPrevious);
		viewFlipper.setOutAnimation(animFlipOutPrevious);

		viewFlipper.setDisplayedChild(3);

		currentPhase = LoginPhase.UploadOrSkip;

		if (isNew)
			Toast.makeText(getActivity(), getString(R.string.register_ok), Toast.LENGTH_LONG).show();
	}

	/**
	 * Receives in-app billing callbacks through ResponseHandler once registered; it is built with
	 * the fragment's current activity and the shared handler.
	 */
	private class RegisterPurchaseObserver extends PurchaseObserver {
		public RegisterPurchaseObserver(Handler handler) {
			super(getActivity(), handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			if (DEBUG)
				Log.i(TAG, "supported: " + supported);
			// Support is checked directly in show and onCreateView, so this callback only logs.
			if (type != null && type.equals("inapp")) {
			}
		}

		@Override
		public void onPurchaseStateChange(commonFunction.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			if (DEBUG)
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}

			if (purchaseState == commonFunction.PurchaseState.PURCHASED && itemId != null && itemId.equals(commonFunction.getProductID())) {
				buyCompleted(developerPayload);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, commonFunction.ResponseCode responseCode) {
			if (DEBUG) {
				Log.d(TAG, request.mProductId + ": " + responseCode);

				Log.d(TAG, request.mDeveloperPayload + ": " + responseCode);
			}
			if (responseCode == commonFunction.ResponseCode.RESULT_OK) {
				if (commonFunction.isDEBUG)
					Log.i(TAG, "purchase was successfully sent to server");

				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == commonFunction.ResponseCode.RESULT_USER_CANCELED) {
				if (DEBUG)
					Log.i(TAG, "user canceled purchase");

				buyFailed(true);

				logProductActivity(request.mProductId, "dismissed purchase dialog");
			} else {
				if (DEBUG)
					Log.i(TAG, "purchase failed");

				buyFailed(false);

				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, commonFunction.ResponseCode responseCode) {
			if (responseCode == commonFunction.ResponseCode.RESULT_OK) {

				if (DEBUG)
					Log.d(TAG, "completed RestoreTransactions request");
			} else {
				if (DEBUG)
					Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

	/**
	 * Upgrades the account on the server and locally, then moves to page 3 once the user confirms.
	 */
	private void buyCompleted(String transactionID) {
		_rm.upgradeUser(_username, transactionID);

		_um.setUpgrade(TipiCampo.Acquisto, true, _username);

		new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.buysuccess_title).setMessage(R.string.buysuccess_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						registerStep3();
					}
				}).show();

	}

	/**
	 * Registration has already succeeded at this point, so a failed purchase still continues to
	 * page 3 after the alert.
	 */
	private void buyFailed(boolean byUser) {

		new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.buyfailed_title).setMessage(byUser ? R.string.buyfailed_text_user : R.string.buyfailed_text_fail)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						registerStep3();
					}
				}).show();
	}

	/**
	 * The code from decodeUserResult picks the outcome: an empty string or KO shows a failure
	 * toast, ACT shows an alert, and any other code counts as a successful login.
	 */
	private void LoginResult(String risultato) {
		if (DEBUG)
			Log.d(TAG, "Risultato LoginResult:" + risultato);

		String _getCode = utilities.decodeUserResult(risultato, _um, (veltaroApp) getActivity().getApplication());

		if (_getCode != "") {
			if (_getCode == "KO") {
				Toast.makeText(getActivity(), getString(R.string.login_ko), Toast.LENGTH_LONG).show();
			} else if (_getCode == "ACT") {
				AlertDialog.Builder AMalert = new AlertDialog.Builder(getActivity());
				AMalert.setTitle(getString(R.string.login_act));
				AMalert.setMessage(getString(R.string.login_actmsg));
				AlertDialog aad = AMalert.create();
				aad.show();
			} else {
				if (DEBUG) {
					Log.d(TAG, "new User Code:" + _um.currentUser());
					Log.d(TAG, "vado a interfaccia interna..");
				}

				switchToMain(true);
			}

		} else {
			Toast.makeText(getActivity(), getString(R.string.login_ko), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A user not flagged as first-time is marked and the dialog is dismissed, which reports the
	 * close. Otherwise the upload-or-skip page is shown.
	 */
	private void switchToMain(boolean exit) {

		boolean isFirstTime = _um.isFirstTime();

		if (DEBUG)
			Log.d(TAG, "isFirstTime:" + isFirstTime + " - " + _um.getUserName());

		if (!isFirstTime) {
			_um.setFirstTime(_um.getUserName());

			dismiss();

			if (DEBUG)
				Log.d(TAG, "Nascondi Login Dialog!!!");
		} else {
			registerStep3();

		}
	}

	/**
	 * Sends a login request only when the user server holds valid data; the reply is handled in
	 * LoginResult through the listener set in onCreate.
	 */
	private void gotoList() {

		if (DEBUG)
			Log.d(TAG, "->" + _um.IsDataValid());

		if (_um.IsDataValid()) {

			if (DEBUG)
				Log.d(TAG, "SONO IO");

			_rm.LoginUser();
		}
	}

	/**
	 * The reply arrives through the listener set in onCreate and is handled by registerStep.
	 */
	private void startRegister() {
		_rm.createUser(_username, _password);
	}

	/**
	 * Yes keeps isBuy true for the purchase after creation; No clears it so the signup goes on as
	 * free.
	 */
	private void showAlertBuy() {
		new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.buytitle).setMessage(R.string.buystring)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startRegister();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Continue con Free register
						isBuy = false;
						startRegister();
					}
				}).show();
	}

	/**
	 * The match check runs before the emptiness check. Two empty passwords pass the first check
	 * and then fail the second, so they show login_ko rather than register_ko. "abc" against "abd"
	 * shows register_ko.
	 */
	private void registerUser() {

		String uname = username.getText().toString();
		String pword = password.getText().toString();
		String rword = re_password.getText().toString();

		if (!pword.equals(rword)) {
			Toast.makeText(getActivity(), getString(R.string.register_ko), Toast.LENGTH_LONG).show();
			return;
		}

		if ((uname.trim().length() != 0) && (pword.trim().length() != 0)) {
			// Credentials are kept only after both checks pass; startRegister later sends them.
			_username = uname;
			_password = pword;

			WebView t = (WebView) getView().findViewById(R.id.textView2);

			if (t != null) {

				getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				t.setBackgroundColor(0x00000000);

				t.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				t.loadData("<html><body style=\"color:#333;background-color: transparent;\">" + getString(R.string.register_termText) + "</body></html>", "text/html", null);

			}

			viewFlipper.setInAnimation(animFlipInPrevious);
			viewFlipper.setOutAnimation(animFlipOutPrevious);

			viewFlipper.setDisplayedChild(2);

			currentPhase = LoginPhase.TermAndCondition;

		} else {
			Toast.makeText(getActivity(), getString(R.string.login_ko), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Credentials are stored only when the user server accepts them in setUser; when it rejects
	 * them nothing is shown and no request is sent.
	 */
	private void LoginUserAfterClick() {
		String uname = username.getText().toString();
		String pword = password.getText().toString();

		if ((uname.trim().length() != 0) && (pword.trim().length() != 0)) {

			if (_um.setUser(uname, pword)) {
				_username = uname;
				_password = pword;

				gotoList();
			}

		} else {
			Toast.makeText(getActivity(), getString(R.string.login_ko), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Only writes to the log, and only in debug mode.
	 */
	private void logProductActivity(String product, String activity) {

		if (DEBUG)
			Log.d(TAG, "prodotto:" + product + ", Act:" + activity);
	}

}

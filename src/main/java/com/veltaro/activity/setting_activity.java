/*
 * Settings screen that loads the preference XML, shows the signed-in user's name and remaining
 * storage, offers logout and, for trial users, a buy button backed by in-app billing. onCreate
 * builds the screen, starts IabHelper setup and an inventory query when purchases are enabled, and
 * asks the server for fresh user info; the reply is copied into the user server and then redrawn
 * by aggiornaDatiUtente. A purchase runs launchPurchaseFlow, then consumption, then buyCompleted
 * or buyFailed. Upload mode and device name changes pass through onPreferenceChange, and menu
 * items move to other screens.
 */
package com.veltaro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.memopa.billingv2.util.IabHelper;
import com.memopa.billingv2.util.IabResult;
import com.memopa.billingv2.util.Inventory;
import com.memopa.billingv2.util.Purchase;
import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.billing.BillingService;
import com.veltaro.billing.PurchaseObserver;
import com.veltaro.dati.UserInfo;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.server.userserver;
import com.veltaro.upload.UploadMetaData;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.TipiCampo;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.utilities;
import com.veltaro.widget.CustomFontTextView;
import com.veltaro.widget.UploadActivity;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class setting_activity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private static String TAG = "veltaroSettingsAct";
	private boolean DEBUG = false;
	/**
	 * Created in onCreate only when purchases are enabled; otherwise it stays null, and onDestroy
	 * sets it back to null after disposing it.
	 */
	private IabHelper mHelper;
	private boolean billingSupported = false;

	veltaroApp app;

	String pref;

	ListPreference mUploadMode;
	EditTextPreference mUploadName;
	/**
	 * Last device name known to this screen, read from the default shared preferences key
	 * "upload_device" in onCreate; onPreferenceChange compares new names against it so the server
	 * is only contacted when the name really changes.
	 */
	String oldUploadName;

	Context mContext;

	private String mPayloadContents = null;
	/**
	 * Logout handler: clears the current user, deletes every stored upload metadata row,
	 * broadcasts the logout action so other components can react, and returns the logout code to
	 * the caller before finishing.
	 */
	private View.OnClickListener clickBotton = new View.OnClickListener() {
		public void onClick(View v) {
			app.resetCurrentUser();

			if (setting_activity.this != null) {
				// / Cancello tutti i metadati di upload
				((Context) setting_activity.this).getContentResolver()
						.delete(UploadMetaData.CONTENT_URI_DELETEALL, "", null);
			}

			Intent x = new Intent(commonFunction.getINTENT_ACTION_Logout());
			sendBroadcast(x);
			setting_activity.this.setResult(commonFunction.getLogoutCode());
			setting_activity.this
					.finishActivity(commonFunction.getSettingActivityResultCode());
			setting_activity.this.finish();
			if (DEBUG)
				Log.d(TAG, "Esco dall'Activity");
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (DEBUG)
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode
					+ "," + data);
		// IabHelper must see the result first because the purchase flow it launched returns here;
		// only results it does not claim, or all results when billing is off, reach the
		// superclass.
		if (mHelper == null
				|| !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.memopalpreference);
		this.setContentView(R.layout.settinglayout);
		app = ((veltaroApp) getApplication());
		// DEBUG starts false and takes the shared flag here, so logging in the field initializers
		// and before this line is always off.
		DEBUG = commonFunction.isDEBUG;
		billingSupported = false;
		if (commonFunction.isPurchaseEnabled()) {
			mHelper = new IabHelper(this, commonFunction.getBillingSecret());
			mHelper.enableDebugLogging(commonFunction.isDEBUG);
			// Setup is asynchronous; on success it chains into queryInventoryAsync for the single
			// product ID, and the answer arrives later in mGotInventoryListener.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						if (DEBUG)
							Log.d(TAG, "Problem setting up in-app billing: "
									+ result);
						billingSupported = false;
						AggiornaGraficaNoBilling();
						return;
					} else {
						if (DEBUG)
							Log.d(TAG, "Setup successful. Querying inventory.");

						ArrayList<String> stre = new ArrayList<String>();
						stre.add(commonFunction.getProductID());

						mHelper.queryInventoryAsync(true, stre,
								mGotInventoryListener);
					}

				}
			});
		} else {
			AggiornaGraficaNoBilling();
		}
		if (DEBUG)
			Log.d(TAG, "Avvio il Server, Debug Mode:"
					+ commonFunction.isDEBUG);

		if (DEBUG)
			Log.d(TAG, "Imposto il Contesto");

		if (DEBUG)
			Log.d(TAG, "Registro l'observer");

		if (DEBUG)
			Log.d(TAG, "Verifico se bill is supported");
		LayoutInflater inflate = getLayoutInflater();
		LinearLayout header = (LinearLayout) inflate.inflate(
				R.layout.settingsheader, null);
		LinearLayout footer = (LinearLayout) inflate.inflate(
				R.layout.settingsfooter, null);
		getListView().addHeaderView(header);

		// A non-zero trial mode marks a user who can still upgrade, so only those users get the
		// extra buy header.
		if (app.getUserServer().getTrialMode() != 0) {
			LinearLayout buyme = (LinearLayout) inflate.inflate(
					R.layout.settingsbuymore, null);

			getListView().addHeaderView(buyme);
			Button xBuy = (Button) findViewById(R.id.btmbuymore);
			xBuy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 9100009 is the request code IabHelper hands to the billing intent;
					// handleActivityResult in onActivityResult matches it to route the answer to
					// mPurchaseFinishedListener. The developer payload is built from the current
					// user.
					mHelper.launchPurchaseFlow(setting_activity.this,
							commonFunction.getProductID(), 9100009,
							mPurchaseFinishedListener, commonFunction
									.getBillingDeveloperPayLoad(app
											.getCurrentUser()));
				}

			});
			// The button is shown only when purchases are enabled, which is also the only case
			// where mHelper is created, so the click handler above never runs without a helper.
			if (!commonFunction.isPurchaseEnabled()) {
				xBuy.setVisibility(View.GONE);
			} else {
				xBuy.setVisibility(View.VISIBLE);
			}
		}
		getListView().addFooterView(footer);
		Button x = ((Button) findViewById(R.id.btmlogout));
		x.setOnClickListener(clickBotton);
		// Draws the cached values at once; the server reply below triggers a second call with
		// updated figures.
		aggiornaDatiUtente();
		requestmanager rm = new requestmanager(app, app);
		rm.setonEndReading(new EndReadingListener() {

			@Override
			public void onEndReading(responseData result) {
				if (DEBUG)
					Log.d(TAG,
							"evento di ricezione dati:"
									+ result.RequestData());
				if (DEBUG)
					Log.d(TAG,
							"evento di ricezione nome:"
									+ result.RequestName());
				if (DEBUG)
					Log.d(TAG,
							"evento di ricezione success:"
									+ result.RequestOk());
				// Only a successful userInfo reply is applied; any other request name or a failed
				// reply leaves the screen unchanged.
				if (result.RequestOk()
						&& result.RequestName().equals(
								Comandi.userInfo.toString())) {

					UserInfo nuoveInfo = utilities.decodeUserInfoResponse(result
							.RequestData());
					// The resource string is parsed as a number of gigabytes, so for example "5"
					// gives 5 and a free space of 5 × 1024 = 5120. A non-numeric string would make
					// Float.valueOf throw.
					float totalFromRes = Float.valueOf(app.getResources()
							.getString(R.string.free_gb_amount));
					// A NaN MB percentage together with zero percent on a limited account is
					// treated as an empty account: both percentages become 0 and the full free
					// quota is assumed.
					if (Float.isNaN(nuoveInfo.percentualemb)
							&& nuoveInfo.percenutale == 0 && !nuoveInfo.isUnlimited) {
						nuoveInfo.percenutale = 0;
						nuoveInfo.percentualemb = 0;
						nuoveInfo.freeSpace = totalFromRes * 1024;
						nuoveInfo.freePercentage = 100;
					}
					app.getUserServer().setExpirationData(nuoveInfo.expire);
					app.getUserServer().setPercentualeMBUser(
							nuoveInfo.percentualemb);
					app.getUserServer().setPercentualeUser(nuoveInfo.percenutale);
					// Total space is scaled by 1024 before being stored, and aggiornaDatiUtente
					// compares the stored total with 1024 to pick GB or MB.
					app.getUserServer().setTotalSpace(nuoveInfo.spaziototale * 1024);
					app.getUserServer().setTotalSpaceUnlimited(nuoveInfo.isUnlimited);

					aggiornaDatiUtente();
				}
			}
		});
		rm.InfoUser();

		if (findViewById(R.id.settingsVersion) != null) {

			((TextView) findViewById(R.id.settingsVersion)).setText("v. "
					+ commonFunction.getCurrentVersion());

		}
		// Read before the preference listeners are attached so the first change has a value to
		// compare against.
		oldUploadName = PreferenceManager.getDefaultSharedPreferences(
				app.getCurrentAppContext()).getString(
				"upload_device", "");

		PreferenceScreen prefs = getPreferenceScreen();
		mUploadMode = (ListPreference) prefs
				.findPreference("upload_mode2");
		mUploadMode.setOnPreferenceChangeListener(this);
		mUploadName = (EditTextPreference) prefs
				.findPreference("upload_device");
		mUploadName.setOnPreferenceChangeListener(this);
	}

	/**
	 * Turns the cached used figures into remaining figures: the used percentage is clamped to
	 * 0..100 and the used MB to the total, then both are subtracted from their maximum. Example:
	 * used 30% and 300 MB of a 2048 MB total give 70% and 1748 MB, shown as "1.71GB (70.00%)" with
	 * "2.00GB" as the total. String.format follows the default locale, so the decimal separator
	 * may be a comma.
	 */
	private void aggiornaDatiUtente() {
		TextView user = (TextView) findViewById(R.id.userText);
		user.setText(app.getUserServer().getUserName());
		TextView perc = (TextView) findViewById(R.id.freeSpace);
		TextView tot = (TextView) findViewById(R.id.totalSpace);
		CustomFontTextView perc_label = (CustomFontTextView)findViewById(R.id.textView_used);
		float percMB = app.getUserServer().getPercentualeUsedMB(); // Valore in
																	// MB
		float percP = app.getUserServer().getPercentualeUsed(); // Valore in
																// Percentuale
																// Usata
		float total = app.getUserServer().getTotalSpace(); // Totale Spazio
															// Utilizzabile
		boolean isUnlimited = app.getUserServer().getTotalSpaceUnlimited(); // true=user
																				// unlimited

		if (percP > 100)
			percP = 100;
		if (percP < 0)
			percP = 0;
		if (percMB > total)
			percMB = total;

		percP = 100 - percP;

		percMB = total - percMB; // Valore in MB Rimasto

		// After the clamps above neither value can go below zero here; these checks keep that true
		// if the clamps change.
		if (percMB < 0)
			percMB = 0;
		if (percP < 0)
			percP = 0;

		if (!isUnlimited) {
			// A label already hidden stays hidden, so this only re-shows views left invisible,
			// never ones set to GONE.
			if (perc.getVisibility()!=View.GONE) perc.setVisibility(View.VISIBLE);
			if (perc_label.getVisibility()!=View.GONE) perc_label.setVisibility(View.VISIBLE);
			if (percMB > 1024) {

				perc.setText(String.format("%.2f", (percMB / 1024)) + "GB ("
						+ String.format("%.2f", percP) + "%)");
			} else {

				perc.setText(percMB + "MB (" + String.format("%.2f", percP)
						+ "%)");
			}
			// Totali
			if (total > 1024) {
				tot.setText(String.format("%.2f", (total / 1024)) + "GB");
			} else {
				// A zero total with no percentage left means the figures have not arrived yet, so
				// a dash is shown instead of "0.00MB".
				if (percP == 0 && total == 0) {
					tot.setText("-");
				} else
					tot.setText(String.format("%.2f", total) + "MB");
			}
		} else {
			// Utente Unlimited
			perc_label.setVisibility(View.GONE);
			perc.setVisibility(View.GONE);
			if (percMB > 1024) {
				perc.setText(String.format("%.3f", (percMB / 1024)) + "GB");
			} else {
				perc.setText(percMB + "MB");
			}

			tot.setText(R.string.setting_space_unlimited);
		}

	}

	private void AggiornaGraficaNoBilling() {
	}

	@Override
	public void onDestroy() {
		if (DEBUG)
			Log.d(TAG, "Destroying helper.");
		if (commonFunction.isPurchaseEnabled()) {
			if (mHelper != null)
				mHelper.dispose();
			mHelper = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Returning true lets the preference save the new value; returning false rejects the
		// change and leaves the stored value as it was.
		if (preference == mUploadMode) {
			String[] array1 = getResources().getStringArray(
					R.array.OpzioniUpload);
			int i;
			int valCapacitiveBacklight = -1;
			if (DEBUG)
				Log.d("SHEET", "CHIAVE " + preference.getKey() + " - VALORE:"
						+ newValue);
			// The upload mode is sent as the position of the chosen entry in
			// R.array.OpzioniUpload: with entries {"a","b","c"} and a new value "b" the index is
			// 1. A value not found keeps -1 and falls through to return false.
			for (i = 0; i < array1.length; i++) {
				if (array1[i].equals(newValue.toString())) {

					valCapacitiveBacklight = i;
					break;
				}
			}
			if (valCapacitiveBacklight > -1) {
				if (DEBUG)
					Log.d("SHEET", "Indice: " + valCapacitiveBacklight);
				app.getUserServer().setUploadMode(valCapacitiveBacklight);
				return true;
			}

		} else if (preference == mUploadName) {

			userserver _um = app.getUserServer();
			// A name equal to the last known one skips the server call, but the name is still
			// stored on the user server below.
			if (oldUploadName.compareTo((String) newValue) != 0) {

				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				app = ((veltaroApp) getApplication());
				DEBUG = commonFunction.isDEBUG;

				requestmanager _rm = new requestmanager(this, app);

				if (DEBUG)
					Log.d(TAG, "serial = '"
							+ utilities.getDeviceSerialId() + "'");
				if (DEBUG)
					Log.d(TAG, "imei = '" + utilities.getDeviceID(tm)
							+ "'");
				if (DEBUG)
					Log.d(TAG, "MAC = '" + utilities.getMACAddress()
							+ "'");
				if (DEBUG)
					Log.d(TAG, "u = '" + _um.getUserName() + "'");
				String audid = "";

				// The device ID is an SHA-1 of the telephony device ID; if hashing fails the
				// exception is only printed and audid stays empty, which sends control to the
				// fallback below.
				try {
					audid = utilities.SHA1(utilities.getDeviceID(tm),
							"UTF-8");
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				// Fallback ID: SHA-1 of the SHA-256 of the device serial followed by the MAC
				// address, used when the telephony ID gave nothing.
				if (audid.trim().length() == 0) {
					try {
						audid = utilities.SHA1(utilities.SHA256(""
								+ utilities.getDeviceSerialId()
								+ utilities.getMACAddress()), "UTF-8");
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// The new name is sent to the server only when some device ID could be built;
				// otherwise the change is kept locally only.
				if (audid.trim().length() != 0)
					_rm.setJFavorites(_um.getUserName(),
							_um.getAuthorization(), audid, (String) newValue);
				else if (DEBUG)
					Log.d(TAG, "audid='" + audid + "'");

			}
			_um.setDeviceName((String) newValue);
			// Updated even when no request was sent, so a later change is compared against this
			// value.
			oldUploadName = (String) newValue;
			return true;
		}

		return false;
	}

	//
	// The rest of this is only used for catching and handling billing events:
	// onBillingSupported()
	// onPurchaseStateChange()
	// onRequestPurchaseResponse()
	// onRestoreTransactionsResponse()
	//
	private class RegisterPurchaseObserver extends PurchaseObserver {
		/**
		 * Observer for the older BillingService callbacks; it reports through the same
		 * buyCompleted and buyFailed dialogs as the IabHelper flow.
		 */
		public RegisterPurchaseObserver(Handler handler) {
			super(setting_activity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			if (DEBUG)
				Log.i(TAG, "supported: " + supported);

			if (type != null && type.equals("inapp")) {
			}
		}

		@Override
		public void onPurchaseStateChange(commonFunction.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			if (DEBUG)
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
						+ purchaseState);

			// The payload is added to the logged line only when one was sent with the purchase.
			if (developerPayload == null) {

				logProductActivity(itemId, purchaseState.toString());
			} else {

				logProductActivity(itemId, purchaseState + "\n\t"
						+ developerPayload);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				commonFunction.ResponseCode responseCode) {
			if (DEBUG) {
				Log.d(TAG, "mProductId " + request.mProductId + ": "
						+ responseCode);
				Log.d(TAG, "mDeveloperPayload " + request.mDeveloperPayload
						+ ": " + responseCode);
				Log.d(TAG, "mProductType " + request.mProductType + ": "
						+ responseCode);

			}
			// On success the developer payload stands in for the transaction ID when present,
			// otherwise the product ID. A user cancel and other errors pick different failure
			// texts through the flag passed to buyFailed.
			if (responseCode == commonFunction.ResponseCode.RESULT_OK) {
				if (DEBUG)
					Log.i(TAG, "purchase was successfully sent to server");

				buyCompleted(request.mDeveloperPayload == null ? request.mProductId
						: request.mDeveloperPayload);

				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == commonFunction.ResponseCode.RESULT_USER_CANCELED) {
				if (DEBUG)
					Log.i(TAG, "user canceled purchase");
				buyFailed(true);
				logProductActivity(request.mProductId,
						"dismissed purchase dialog");
			} else {
				if (DEBUG)
					Log.i(TAG, "purchase failed");
				buyFailed(false);
				logProductActivity(request.mProductId,
						"request purchase returned " + responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				commonFunction.ResponseCode responseCode) {
			// The outcome of a restore is only logged; nothing on screen changes.
			if (responseCode == commonFunction.ResponseCode.RESULT_OK) {
				if (DEBUG)
					Log.d(TAG, "completed RestoreTransactions request");
			} else {
				if (DEBUG)
					Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

	private void logProductActivity(String product, String activity) {
		if (DEBUG)
			Log.d(TAG, "prodotto:" + product + ", Act:" + activity);

	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (DEBUG)
				Log.d(TAG, "Query inventory finished.");
			// A failed query is only logged, and the buy button stays as onCreate set it.
			if (result.isFailure()) {
				if (DEBUG)
					Log.d(TAG, "Failed to query inventory: " + result);
				return;
			} else {
				if (DEBUG) {
					Log.d(TAG, "Query inventory was successful.");
					Log.d(TAG,
							"Verifico Elemento: "
									+ inventory
											.getSkuDetails(commonFunction
													.getProductID()));
				}

				// Do we have the premium upgrade?
				boolean mIsPremium = inventory
						.hasPurchase(commonFunction.getProductID());
				if (DEBUG)
					Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

				if (DEBUG)
					Log.d(TAG,
							"Initial inventory query finished; enabling main UI.");
			}
		}

	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (DEBUG)
				Log.d(TAG, "Purchase finished: " + result + ", purchase: "
						+ purchase);

			// Every failure, a user cancel included, shows the "not supported" alert and stops
			// before any consumption.
			if (result.isFailure()) {

				// Handle error
				new AlertDialog.Builder(setting_activity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.buynotsupported_title)
						.setMessage(R.string.buynotsupported_text)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).show();
				return;
			} else {
				if (DEBUG)
					Log.d(TAG, "Purchase successful.");

				// The product is consumed right after purchase so it can be bought again; only the
				// configured product ID starts consumption, and any other SKU leaves the flow
				// here.
				if (purchase.getSku().equals(commonFunction.getProductID())) {
					// Prodotto acquistato: lo consumo
					if (DEBUG)
						Log.d(TAG,
								"Purchase is gas. Starting gas consumption.");
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}

		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (DEBUG)
				Log.d(TAG, "Consumption finished. Purchase: " + purchase
						+ ", result: " + result);

			// A successful consumption passes the order ID to buyCompleted; the empty-string
			// concatenation turns a null order ID into the text "null" rather than null.
			if (result.isSuccess()) {
				buyCompleted(purchase.getOrderId() + "");
			} else {

				buyFailed(false);
			}
			if (DEBUG)
				Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Tells the server about the upgrade with the given transaction ID, marks the purchase on the
	 * local user server, then confirms with an info dialog; the server call and the local flag are
	 * both issued before the user sees the message.
	 */
	private void buyCompleted(String transactionID) {

		userserver _um = app.getUserServer();
		requestmanager _rm = new requestmanager(this, app);
		_rm.upgradeUser(_um.getUserName(), transactionID);
		_um.setUpgrade(TipiCampo.Acquisto, true, _um.getUserName());
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.buysuccess_title)
				.setMessage(R.string.buysuccess_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * byUser selects the cancel text, otherwise the generic failure text; the dialog only informs
	 * and its OK button does nothing more.
	 */
	private void buyFailed(boolean byUser) {

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.buyfailed_title).setMessage((byUser) ? R.string.buyfailed_text_user : R.string.buyfailed_text_fail)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retval = true;
		// This check stands apart from the chain below, so after starting UploadActivity a menu_u
		// selection also reaches the final else and the return value comes from the superclass.
		if (item.getItemId() == R.id.menu_u) {
			Intent newIntent = new Intent(setting_activity.this,
					UploadActivity.class);
			startActivity(newIntent);
			finish();
		}
		if (item.getItemId() == R.id.menu_mr) {
			// Il tasto è sceso finisco l'attività corrente

			try {
				finish();
			} catch (Exception e) {

				e.printStackTrace();
			}

		} else if (item.getItemId() == R.id.menu_s) {

			try {
				// Target screens are found by class name under the app package at run time; if a
				// class is missing the exception is printed, nothing opens and true is still
				// returned.
				Class<?> cerca = Class
						.forName(getPackageName() + ".cerca");
				Intent intent = new Intent(setting_activity.this, cerca);

				// Opened for a result with request code 10000, so this screen stays open, unlike
				// the other targets which finish it.
				startActivityForResult(intent, 10000);
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}
		} else if (item.getItemId() == R.id.photo_album) {
			// Il tasto è sceso finisco l'attività corrente

			try {
				Class<?> album = Class.forName(getPackageName()
						+ ".main");
				Intent intent = new Intent(setting_activity.this, album);
				// The "photo_album" extra set to true tells the main screen which view to open.
				intent.putExtra("photo_album", true);
				startActivity(intent);
				finish();
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}
		} else if (item.getItemId() == R.id.menu_fb) {
			// Il tasto è sceso finisco l'attività corrente

			try {
				Class<?> browse = Class.forName(getPackageName()
						+ ".FileBrowser");
				Intent intent = new Intent(setting_activity.this, browse);
				startActivity(intent);
				finish();
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}
		} else {
			retval = super.onMenuItemSelected(featureId, item);
		}
		return retval;
	}

}

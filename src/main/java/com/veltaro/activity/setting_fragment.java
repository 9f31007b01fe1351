/*
 * A settings screen that shows the signed-in account's name, storage use and app version, offers
 * logout, accepts changes to the upload mode and device name, and can sell an upgrade through
 * in-app billing run by the hosting main_tablet activity. onCreate loads the preference XML and
 * the application object, which onCreateView then needs to build the list, start billing setup and
 * request fresh account data. The server reply is copied into the shared userserver, and
 * aggiornaDatiUtente redraws the storage figures from it. A purchase runs from the buy button
 * through mPurchaseFinishedListener to consumption, then to buyCompleted or buyFailed.
 * RegisterPurchaseObserver maps the response codes of the BillingService path onto those same two
 * methods.
 */
package com.veltaro.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Preference fragment for account and upload settings; it registers itself as the change listener
 * for two of its preferences so it can check a new value and pass it on to the userserver before
 * the preference stores it.
 */
@TargetApi(11)
public class setting_fragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static String TAG = "veltaroSettingsAct";

    String pref;

    Context mContext;
    veltaroApp app;
    private View contentView;
    /**
     * Starts true but is replaced in onCreate by commonFunction.isDEBUG, so the log lines that run
     * from onCreate onward follow the global flag.
     */
    private boolean DEBUG = true;
    private boolean billingSupported = false;
    private String mPayloadContents = null;

    /**
     * Set only when the host activity is a main_tablet; every billing call in this fragment goes
     * through it.
     */
    main_tablet masterActivity;

    /**
     * Last known device name, read from the "upload_device" default preference; the server update
     * in onPreferenceChange is sent only when a new name differs from it.
     */
    String oldUploadName;
    ListPreference mUploadMode;
    EditTextPreference mUploadName;

    /**
     * Logout handler for the logout button in the footer.
     */
    private View.OnClickListener clickBotton = new View.OnClickListener() {
        public void onClick(View v) {
            app.resetCurrentUser();
            //CLEAN COMPLETE UPLOADS HISTORY
            if (getActivity() != null) getActivity().getContentResolver().delete(UploadMetaData.CONTENT_URI_DELETEALL, "", null);

            // Sends the logout action as a broadcast; this fragment does no navigation itself and
            // leaves that to whatever receives the action.
            Intent x = new Intent(commonFunction.getINTENT_ACTION_Logout());
            getActivity().sendBroadcast(x);

        }
    };

    /**
     * Builds the list with header, optional buy-more header and footer, starts billing setup and
     * the user-info request, and attaches the preference listeners; onCreate must already have set
     * app and loaded the preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.settinglayout, null);

        if (getActivity() instanceof main_tablet) {
            masterActivity = (main_tablet) getActivity();
        }

        // Reset on each view creation so an earlier billing state does not carry over.
        billingSupported = false;
        if (commonFunction.isPurchaseEnabled()) {
            // Billing setup is asynchronous; on success the inventory is queried for the single
            // configured product, and mGotInventoryListener receives the result.
            masterActivity.preparePurchase(
                    new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (DEBUG) Log.d(TAG, "Setup finished.");

                            if (!result.isSuccess()) {
                                // Oh noes, there was a problem.
                                if (DEBUG) Log.d(TAG, "Problem setting up in-app billing: " + result);
                                billingSupported = false;
                                AggiornaGraficaNoBilling();
                                return;
                            }


                            if (DEBUG) Log.d(TAG, "Setup successful. Querying inventory.");
                            ArrayList<String> stre = new ArrayList<String>();
                            stre.add(commonFunction.getProductID());
                            masterActivity.purchaseHelperQueryInventory(true, stre, mGotInventoryListener);

                        }
                    }
            );
        } else {
            AggiornaGraficaNoBilling();
        }

        if (DEBUG) Log.d(TAG, "Avvio il Server, Debug Mode:" + commonFunction.isDEBUG);
        if (DEBUG) Log.d(TAG, "Imposto il Contesto");
        if (DEBUG) Log.d(TAG, "Registro l'observer");
        if (DEBUG) Log.d(TAG, "Verifico se bill is supported");
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.settingsheadertablet, null);
        LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.settingsfooter, null);
        ListView listaMadre = (ListView) v.findViewById(android.R.id.list);
        listaMadre.addHeaderView(header);
        // A nonzero trial mode adds the buy-more header; its button starts the purchase flow with
        // a developer payload built from the current user.
        if (app.getUserServer().getTrialMode() != 0) {
            LinearLayout buyme = (LinearLayout) inflater.inflate(R.layout.settingsbuymore, null);
            listaMadre.addHeaderView(buyme);
            Button xBuy = (Button) v.findViewById(R.id.btmbuymore);
            xBuy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    masterActivity.launchPurchaseFlow(
                            commonFunction.getProductID(),
                            9100009,
                            mPurchaseFinishedListener,
                            commonFunction.getBillingDeveloperPayLoad(app.getCurrentUser()));
                }
            });
            // The button is still inflated when purchases are disabled but is hidden, so the
            // header shows without a working buy action.
            if (!commonFunction.isPurchaseEnabled()) xBuy.setVisibility(View.GONE);
            else xBuy.setVisibility(View.VISIBLE);
        }
        listaMadre.addFooterView(footer);

        Button x = (Button) v.findViewById(R.id.btmlogout);
        x.setOnClickListener(clickBotton);

        // The listener must be set before InfoUser is called, because the reply arrives through
        // onEndReading.
        requestmanager rm = new requestmanager(app, app);
        rm.setonEndReading(new EndReadingListener() {

            @Override
            public void onEndReading(responseData result) {
                if (DEBUG) Log.d(TAG, "evento di ricezione dati:" + result.RequestData());
                if (DEBUG) Log.d(TAG, "evento di ricezione nome:" + result.RequestName());
                if (DEBUG) Log.d(TAG, "evento di ricezione success:" + result.RequestOk());
                // Only a successful reply to the userInfo command is used; failed replies and
                // other commands are ignored.
                if (result.RequestOk() && result.RequestName().equals(Comandi.userInfo.toString())) {
                    UserInfo nuoveInfo = utilities.decodeUserInfoResponse(result.RequestData());
                    // Free quota in GB, parsed from a string resource; Float.valueOf throws
                    // NumberFormatException if the resource is not a number.
                    float totalFromRes = Float.valueOf(app.getResources().getString(R.string.free_gb_amount));
                    //Devo aggiungere le informazioni userserver
                    if (Float.isNaN(nuoveInfo.percentualemb) && (nuoveInfo.percenutale == 0) && (!nuoveInfo.isUnlimited)) {
                        nuoveInfo.percenutale = 0;
                        nuoveInfo.percentualemb = 0;
                        nuoveInfo.freeSpace = totalFromRes * 1024f;
                        nuoveInfo.freePercentage = 100f;
                    }
                    app.getUserServer().setExpirationData(nuoveInfo.expire);
                    app.getUserServer().setPercentualeMBUser(nuoveInfo.percentualemb);
                    app.getUserServer().setPercentualeUser(nuoveInfo.percenutale);
                    // The total is multiplied by 1024 before it is stored, so 5 becomes 5120,
                    // which aggiornaDatiUtente shows as 5.00 GB.
                    app.getUserServer().setTotalSpace(nuoveInfo.spaziototale * 1024f);
                    app.getUserServer().setTotalSpaceUnlimited(nuoveInfo.isUnlimited);
                    // Uses the view captured from onCreateView, so the redraw targets the layout
                    // this fragment returned.
                    aggiornaDatiUtente(v);
                }
            }
        });


        rm.InfoUser();
        // The version label is optional in the layout and is filled only when present.
        if (v.findViewById(R.id.settingsVersion) != null) {
            ((TextView) v.findViewById(R.id.settingsVersion)).
                    setText("v. " + commonFunction.getCurrentVersion());
        }
        TextView user = (TextView) v.findViewById(R.id.userText);
        user.setText(app.getUserServer().getUserName());
        oldUploadName = PreferenceManager
                .getDefaultSharedPreferences(app.getCurrentAppContext()).getString("upload_device", "");


        // These preference keys must exist in the XML loaded in onCreate, since the lookups are
        // cast and used without a check.
        PreferenceScreen prefs = getPreferenceScreen();

        mUploadMode = (ListPreference) prefs.findPreference("upload_mode2");
        mUploadMode.setOnPreferenceChangeListener(this);

        mUploadName = (EditTextPreference) prefs.findPreference("upload_device");
        mUploadName.setOnPreferenceChangeListener(this);

        return v;
    }

    /**
     * Called when purchases are disabled or billing setup fails; its empty body leaves the layout
     * as inflated.
     */
    private void AggiornaGraficaNoBilling() {
    }


    /**
     * Redraws the user name and storage labels from the values held in the userserver, clamping
     * them so that out-of-range server data cannot produce negative or oversized figures.
     */
    private void aggiornaDatiUtente(View v) {


        if (DEBUG) Log.d(TAG, "aggiorno dati utente");
        TextView user = (TextView) v.findViewById(R.id.userText);
        user.setText(app.getUserServer().getUserName());
        float percMB = app.getUserServer().getPercentualeUsedMB();

        TextView perc = (TextView) v.findViewById(R.id.freeSpace);
        TextView tot = (TextView) v.findViewById(R.id.totalSpace);
        CustomFontTextView perc_label = (CustomFontTextView) v.findViewById(R.id.textView_used);

        float percP = app.getUserServer().getPercentualeUsed();
        float total = app.getUserServer().getTotalSpace();
        boolean isUnlimited = app.getUserServer().getTotalSpaceUnlimited();

        // Percentage is clamped to 0–100, and the used amount is capped at the total.
        if (percP > 100) percP = 100;
        if (percP < 0) percP = 0;
        if (percMB > total) percMB = total;

        // The percentage becomes the free share, so 30 used shows as 70.00%.
        percP = 100 - percP; //inverse

        if (!isUnlimited) {
            // VISIBLE is forced only on views not already GONE, so once the unlimited branch hides
            // them they stay hidden for the life of this view.
            if (perc.getVisibility() != View.GONE) perc.setVisibility(View.VISIBLE);
            if (perc_label.getVisibility() != View.GONE) perc_label.setVisibility(View.VISIBLE);
            // Above 1024 MB the amount is shown in GB with two decimals, so 2048 with 30% used
            // shows "2.00 GB (70.00%)"; String.format uses the default locale, so the decimal
            // separator can differ.
            if (percMB > 1024) {
                perc.setText("" + String.format("%.2f", percMB / 1024f) + " GB (" + String.format("%.2f", percP) + "%)");
            } else {
                // Below the threshold the raw float is concatenated, giving text such as "512.0
                // MB".
                perc.setText("" + percMB + " MB (" + String.format("%.2f", percP) + "%)");
            }
            if (total > 1024) {
                tot.setText("" + String.format("%.2f", total / 1024f) + " GB");
            } else if (percP == 0 && total == 0) {
                tot.setText("-");
            } else {
                tot.setText("" + String.format("%.2f", total) + " MB");
            }
        } else {
            // Unlimited accounts hide the used-space label and value; the text below is still set
            // on the hidden view, and the total shows the unlimited string.
            perc_label.setVisibility(View.GONE);
            perc.setVisibility(View.GONE);

            if (percMB > 1024) {
                perc.setText("" + String.format("%.3f", percMB / 1024f) + " GB");
            } else {
                perc.setText("" + percMB + " MB");
            }
            tot.setText(R.string.setting_space_unlimited);
        }

    }


    /**
     * Runs before onCreateView, so the preferences and the app reference are ready when the view
     * is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.memopalpreference);

        app = ((veltaroApp) getActivity().getApplication());

        DEBUG = commonFunction.isDEBUG;
        if (DEBUG) Log.d(TAG, "Verifico se bill is supported");

    }

    /**
     * Handles the result of launchPurchaseFlow: a failure shows an alert, and a success for the
     * configured product is consumed through the host activity.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (DEBUG) Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.buynotsupported_title)
                        .setMessage(R.string.buynotsupported_text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        })
                        .show();

                return;
            } else {
                if (DEBUG) Log.d(TAG, "Purchase successful.");

                // Only the configured product ID is consumed; a purchase of any other SKU ends
                // here with no message.
                if (purchase.getSku().equals(commonFunction.getProductID())) {
                    if (DEBUG) Log.d(TAG, "Purchase is gas. Starting gas consumption.");
                    masterActivity.consumePurchaseAsync(purchase, mConsumeFinishedListener);
                }
            }
        }
    };


    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // A successful consumption reports the order ID to the server through
                // buyCompleted; "" + turns a null ID into the text "null". A failed consumption
                // shows the generic failure dialog.
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (DEBUG) {
                        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                    }
                    if (result.isSuccess()) {
                        buyCompleted("" + purchase.getOrderId());
                    } else {
                        buyFailed(false);
                    }
                    if (DEBUG) Log.d(TAG, "End consumption flow.");
                }
            };

    //Check we have the possibilty to buy
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // Receives the inventory query started after billing setup; a failure returns early, and a
        // success only writes log lines, with no change to the UI or stored state.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (DEBUG)Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                if (DEBUG)Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            if (DEBUG)Log.d(TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            if (DEBUG)
                Log.d(TAG, "Verifico Elemento: " + inventory.getSkuDetails(commonFunction.getProductID()));
            boolean mIsPremium = inventory.hasPurchase(commonFunction.getProductID());
            if (DEBUG)Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

            if (DEBUG)Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };


    /**
     * Returns true to let the preference store the new value, or false to reject it; a preference
     * other than the two registered here is always rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean result = false;
        if (preference == mUploadMode) {

            // Maps the chosen label to its position in the OpzioniUpload array, so the third entry
            // gives index 2; a value missing from the array leaves the index at -1 and the change
            // is rejected.
            String[] array1 = getResources().getStringArray(R.array.OpzioniUpload);
            int index = -1;
            if (DEBUG) Log.d("SHEET", "CHIAVE " + preference.getKey() + " - VALORE:" + newValue);
            for (int i = 0; i < array1.length; i++) {
                if (array1[i].equals(newValue.toString())) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                if (DEBUG) Log.d("SHEET", "Indice: " + index);
                app.getUserServer().setUploadMode(index);
                result = true;
            }
        } else if (preference == mUploadName) {
            //comando WS per aggiornare il device
            userserver _um = app.getUserServer();
            // The server call runs only when the name actually changes; compareTo throws if the
            // old name is null.
            if (oldUploadName.compareTo((String) newValue) != 0) {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // The app reference and debug flag are read again from the activity before the
                // request is built.
                app = ((veltaroApp) getActivity().getApplication());
                DEBUG = commonFunction.isDEBUG;
                requestmanager _rm = new requestmanager(getActivity(), app);

                if (DEBUG) {
                    Log.d(TAG, "serial = '" + utilities.getDeviceSerialId() + "'");
                    Log.d(TAG, "imei = '" + utilities.getDeviceID(tm) + "'");
                    Log.d(TAG, "MAC = '" + utilities.getMACAddress() + "'");
                    Log.d(TAG, "u = '" + _um.getUserName() + "'");
                }
                //Audid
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
                        audid = utilities.SHA1(utilities.SHA256(utilities.getDeviceSerialId() + utilities.getMACAddress()), "UTF-8");
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // The device name goes to the server only when some ID was obtained; otherwise the
                // attempt is only logged.
                if (audid.trim().length() != 0)
                    _rm.setJFavorites(_um.getUserName(), _um.getAuthorization(), audid, (String) newValue);
                else if (DEBUG) Log.d(TAG, "audid='" + audid + "'");
            }
            // The new name is stored locally and accepted even when no server request was sent.
            _um.setDeviceName((String) newValue);
            oldUploadName = (String) newValue;
            result = true;
        }

        return result;
    }


    private void logProductActivity(String product, String activity) {
        if (DEBUG) Log.d(TAG, "prodotto:" + product + ", Act:" + activity);
    }

    /**
     * Reports the transaction to the server, marks the local user as upgraded by purchase, then
     * shows the success dialog; getActivity must be non-null for the dialog.
     */
    private void buyCompleted(String transactionID) {
        userserver _um = app.getUserServer();
        //Add userserver transaction ID
        requestmanager _rm = new requestmanager(getActivity(), app);
        _rm.upgradeUser(_um.getUserName(), transactionID);
        _um.setUpgrade(TipiCampo.Acquisto, true, _um.getUserName());


        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.buysuccess_title)
                .setMessage(R.string.buysuccess_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

    }

    /**
     * Shows the failure dialog; byUser selects the cancelled-by-user text rather than the generic
     * failure text.
     */
    private void buyFailed(boolean byUser) {

        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.buyfailed_title)
                .setMessage(byUser ? R.string.buyfailed_text_user : R.string.buyfailed_text_fail)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

    }

    /**
     * Billing observer built on PurchaseObserver; the constructor passes getActivity(), so it must
     * be created while the fragment is attached.
     */
    private class RegisterPurchaseObserver extends PurchaseObserver {
        public RegisterPurchaseObserver(Handler handler) {
            super(getActivity(), handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            if (DEBUG) Log.i(TAG, "supported: " + supported);

            if (type != null && type.equals("inapp")) {
            }
        }

        @Override
        public void onPurchaseStateChange(commonFunction.PurchaseState purchaseState, String itemId,
                                          int quantity, long purchaseTime, String developerPayload) {
            if (DEBUG) {
                Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            }

            // The developer payload, when present, is appended to the log entry on a new indented
            // line.
            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }

            if (purchaseState == commonFunction.PurchaseState.PURCHASED) {
            }
        }

        /**
         * Maps the purchase request response onto the shared outcome methods: OK calls
         * buyCompleted, a cancel calls buyFailed(true), and any other code calls buyFailed(false).
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                              commonFunction.ResponseCode responseCode) {
            if (DEBUG) {
                Log.d(TAG, "mProductId " + request.mProductId + ": " + responseCode);
            }
            if (DEBUG) {
                Log.d(TAG, "mDeveloperPayload " + request.mDeveloperPayload + ": " + responseCode);
            }
            if (DEBUG) {
                Log.d(TAG, "mProductType " + request.mProductType + ": " + responseCode);
            }
            if (responseCode == commonFunction.ResponseCode.RESULT_OK) {
                if (DEBUG) {
                    Log.i(TAG, "purchase was successfully sent to server");
                }
                // The developer payload is passed as the transaction ID, or the product ID when no
                // payload was sent.
                buyCompleted((request.mDeveloperPayload == null ? request.mProductId : request.mDeveloperPayload));
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == commonFunction.ResponseCode.RESULT_USER_CANCELED) {
                if (DEBUG) Log.i(TAG, "user canceled purchase");
                buyFailed(true);
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else {
                if (DEBUG) Log.i(TAG, "purchase failed");
                buyFailed(false);
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        /**
         * Restore-transactions results are only logged, for both success and error.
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

}

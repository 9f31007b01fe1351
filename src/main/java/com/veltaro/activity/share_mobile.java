/*
 * Lets the user share one file as an email link sent by the server, as a Facebook wall post and as
 * a tweet, from a single form. onCreate opens the saved-recipient suggestions, handles a Twitter
 * OAuth redirect and builds the layout. onResume works out which file to share and enables the
 * share button. ShareMe starts each chosen channel and adds its tag to pendingShare. Each
 * channel's callback removes its tag and calls FineCondivisione, which closes the activity with
 * result 9000 once no tags remain.
 */
package com.veltaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.FileNode;
import com.veltaro.provider.EmailProviderAbstract;
import com.veltaro.provider.EmailProviderAdapterAbstract;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.social.FacebookBaseRequestListener;
import com.veltaro.social.FacebookSessionEvents;
import com.veltaro.social.TwitterEvents;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.utilities;
import com.veltaro.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.IDs;
import twitter4j.Location;
import twitter4j.OEmbed;
import twitter4j.PagableResponseList;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.SavedSearch;
import twitter4j.Trends;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.api.HelpResources;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Form dove vengono acquisiti Email, Password e numero di giorni di validita
 * di un link.
 */
public class share_mobile extends Activity {
    /**
     * Log tag shared by most of the logging in this activity; a few calls use their own literal
     * tags instead.
     */
    private static String TAG = "mainViewShare";
    /**
     * Copied from the application in onCreate. It gates most debug logging, though some code asks
     * memopalapp.isDebug() directly.
     */
    private boolean DEBUG = false;

    /**
     * The toString() names of these constants are the tags kept in pendingShare, one for each
     * channel whose result is still awaited.
     */
    private enum ShareAction {
        Facebook, Server, Twitter
    }

    /**
     * Application object that supplies the debug flag, the email suggestion provider and adapter,
     * and the user server used to restore and save social sessions.
     */
    private veltaroApp memopalapp;

    /**
     * Static, so every instance of the activity shares the last provider and adapter assigned in
     * onCreate.
     */
    protected static EmailProviderAbstract emailProvider;
    protected static EmailProviderAdapterAbstract emailSuggestion;

    /**
     * Provider rows whose title column is not null, in the provider's default order; it backs the
     * autocomplete adapter on the recipient field.
     */
    private Cursor emailCursor;

    // Controllo Elementi GUI
    private AutoCompleteTextView _to; // To
    /**
     * _sub is the message text, used as the email body and as the Facebook post message; _pw is an
     * optional password sent with the email share.
     */
    private EditText _sub, _pw; // Sub Password
    private TextView _validitalabel, currentFile; // label validita link
    private ImageView icona; // icona del file
    private Button _shareBtn; // pulsante per condividere
    /**
     * Range 0..3: 1 day, 7 days, 30 days or unlimited; the label listener and ShareMe apply the
     * same thresholds.
     */
    private SeekBar _validita; // barra di selezione della validita
    /**
     * The button, the area panel and the label text all share the apriMailPanel listener that
     * shows or hides emailPanel.
     */
    private ImageButton openEmailbtm;
    private LinearLayout emailAreaPanel;
    private LinearLayout emailPanel;

    /**
     * The file being shared. It is saved in onSaveInstanceState under "currentItem", so it
     * survives recreation of the activity.
     */
    private FileNode currentItem; // Dati del File

    /**
     * Cleared in ShareMe and set in ShareSocial from the server's share_code. It then becomes the
     * public link used in the post and the tweet.
     */
    private String fileSocialUrl;

    /**
     * ShareMe sends the email share only while this is true, so a recipient typed into a hidden
     * panel is ignored.
     */
    private boolean emailPanelVisible;
    private ProgressDialog progressdialog;  // apre finestrella di attesa risultato

    // //////////////////////////////[FACEBOOK]
    private Facebook mFacebook;

    /**
     * Runs Graph requests off the UI thread; ShareSocial uses it to post to the feed.
     */
    private AsyncFacebookRunner mAsyncRunner;
    /**
     * userFacebook follows the switch; sendFacebook means an authorized session already exists.
     * Turning the switch on while sendFacebook is false starts the authorization dialog.
     */
    private boolean userFacebook, sendFacebook; // se true l'utente vuole
    // condividere su facebook
    private boolean userTwitter, sendTwitter; // se true l'utente vuole
    // condividere su Twitter

    // ///////////////////////////////////////////////

    // /// Twitter Variable
    private static AsyncTwitter twitter = null;
    /**
     * Static so that the client and the step-one request token are still there when the browser
     * redirect returns and step two needs them.
     */
    private static RequestToken twitter_requestToken = null;

    // ///////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.share_mobile);

        memopalapp = (veltaroApp) getApplication();
        // Read before the restore block below, so its log lines follow the debug setting.
        DEBUG = memopalapp.isDebug();

        if (savedInstanceState != null) {
            // ci sono dati salvati?
            if (DEBUG) {
                Log.d(TAG, "Restore previous State...");
            }

            // If the activity is recreated, the file restored here stops onResume from rebuilding
            // it from the intent extras.
            if (savedInstanceState.containsKey("currentItem")) {
                currentItem = savedInstanceState.getParcelable("currentItem");
                if (DEBUG) {
                    Log.d(TAG, "Has Item:" + currentItem.getName());
                }
            }

        }

        emailProvider = memopalapp.getEmailProvider();

        // Selection keeps only rows whose title column is not null. For example, a provider whose
        // title column is "email" gets the clause "email IS NOT NULL ".
        emailCursor = this.getContentResolver().query(emailProvider.getCONTENT_URI(), emailProvider.getProjection(), emailProvider.getTitle() + " IS NOT NULL ", null,
                emailProvider.getDefaultSort());

        // The adapter has to exist before initLayout, which attaches it to the recipient field.
        emailSuggestion = memopalapp.getEmailProviderAdapter(this,emailCursor);

        // The data URI is set when the browser redirects to the Twitter callback after the user
        // authorizes the app.
        Uri uri = this.getIntent().getData();
        if (uri != null) {
            if (DEBUG) {
                Log.d(TAG, "Uri:" + uri.toString());
            }
        }

        // Only a URI starting with the callback prefix starts step two of OAuth. The task
        // exchanges the stored request token plus the verifier from the query for an access token.
        if ((uri != null) && uri.toString().startsWith(commonFunction.getTwitterOAuthCallBack())) {
            // time to get the authtoken!

            String verifier = uri.getQueryParameter(commonFunction.getTwitterIEXTRA_OAUTH_VERIFIER());
            try {
                new AsyncTwitterLogin().execute(commonFunction.getTwitterIEXTRA_OAUTH_TOKEN(), verifier);
            } catch (Exception e) {
                Log.e(TAG, "Twitter non autorizzato");
                e.printStackTrace();
            }

        }

        // Runs last so the views exist before onResume writes to currentFile and _shareBtn.
        initLayout();
    }

    /**
     * The key "currentItem" must match the one read in onCreate and onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // salvo lo stato della finestra
        outState.putParcelable("currentItem", currentItem);
        if (DEBUG) {
            Log.d(TAG, "Salvo lo stato di share_mobile");
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (DEBUG) {
            Log.d(TAG, "Recupero lo stato di share_mobile");
        }

        // Restores the same file that onCreate may already have restored; both read the same key.
        if (savedInstanceState.containsKey("currentItem")) {
            currentItem = savedInstanceState.getParcelable("currentItem");
        }

    }

    // ////////////////////////////////////////////////////////////////////////////
    // /Notifiche di ritorno di finestre di altre activity
    // //////////////////////////////////////////////////////////////////////////*/
    boolean receiveFromUpload = false;

    /**
     * Runs on every resume. Upload extras take priority and build a new FileNode; otherwise a
     * parcelable FileNode from the extras is used if no file is already held. The button state is
     * then set from the result.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Recupero dati del file da condividere
        Intent intent = this.getIntent();
        // When there is neither an intent nor a held file, it shows share_error0, disables sharing
        // and stops.
        if ((intent == null) && (currentItem == null)) {
            // se i dati del file sono vuoti esco dalla finestra
            currentFile.setText(getString(R.string.share_error0));
            _shareBtn.setEnabled(false);
            return;
        }

        Bundle donnee = intent.getExtras();
        String[] login;

        if ((donnee == null) && (currentItem == null)) {
            // se i dati del file sono vuoti esco dalla finestra
            currentFile.setText(getString(R.string.share_error0));
            _shareBtn.setEnabled(false);
            return;
        }

        // The upload screen passes separate fields instead of a FileNode, so the node is built
        // here from "pc", "path", "name" and "length".
        if ((intent != null) && intent.hasExtra("fromupload")) {
            if (intent.getBooleanExtra("fromupload", false)) {
                // devo ricavare i dati da quelli inseriti in intent dalla finestra upload
                String pc = "";
                String path = "";
                String auth = "";
                int length = 0;
                String name = "";

                // Login credentials from the user server; elements 0 and 1 are passed to the
                // thumbnail URL builder below.
                login = memopalapp.getUserServer().getLogin();

                auth = memopalapp.getUserServer().getAuthorization();

                if (intent.hasExtra("pc")) {
                    pc = intent.getStringExtra("pc");

                }

                if (intent.hasExtra("path")) {
                    path = intent.getStringExtra("path");

                }
                if (intent.hasExtra("name")) {
                    name = intent.getStringExtra("name");

                }
                if (intent.hasExtra("fileUrl")) {
                    intent.getStringExtra("fileUrl");

                }
                if (intent.hasExtra("length")) {
                    length = intent.getIntExtra("length", 0);

                }
                // crea il path reale al file sul server

                String realPath = new StringBuilder(String.valueOf(path)).append("/").append(name).toString().replace("//", "/");
                // The server path is path/name, with doubled slashes collapsed and one leading
                // slash removed. For example, path "/docs" and name "a.txt" give "/docs/a.txt" and
                // then "docs/a.txt". The string always contains "/", so charAt(0) has a character
                // to read.
                if (realPath.charAt(0) == '/') {
                    realPath = realPath.substring(1);
                }
                if (DEBUG) {
                    Log.d(TAG, "ricevo File: " + realPath);
                }
                // costriusco il conteiner
                currentItem = new FileNode();
                currentItem.setName(name);
                // The upload time is taken as the file's date, and the integer length as its size
                // string.
                currentItem.setDatefromDate(new Date());
                currentItem.setSize(String.valueOf(length));
                currentItem.setRealPath(realPath);

                // The thumbnail path also carries the pc prefix. For example, pc "PC1", path
                // "docs" and name "a.txt" give "PC1/docs/a.txt".
                realPath = new StringBuilder(String.valueOf(pc)).append("/").append(path).append("/").append(name).toString().replace("//", "/");
                if (realPath.charAt(0) == '/') {
                    realPath = realPath.substring(1);
                }
                if (DEBUG) {
                    Log.d(TAG, "ricevo File: " + realPath);
                }
                // The SV value is placed in front of the real path when ShareMe asks the server
                // for the social share code.
                currentItem.setSV(pc);

                if (DEBUG) {
                    Log.d(TAG, "ricevo PC: " + pc);
                }
                // costriusco la thumb dell'immagine
                currentItem.setThumb(commonFunction.getWebDavThumb(login[0], login[1], auth, realPath, "256"));

                // e' stato caricato il file
                receiveFromUpload = true;
            }
        }

        // Without an upload, the file must come from the "currentItem" extra; if that is missing,
        // sharing is disabled.
        if (currentItem == null) {
            if ((donnee.get("currentItem") == null) && !receiveFromUpload) {
                // se non ci sono dati esco
                currentFile.setText(getString(R.string.share_error0));

                _shareBtn.setEnabled(false);
                return;
            }

            if (!receiveFromUpload) {
                // se il file non arriva da upload viene passato un filenode che
                // description il file corrente
                currentItem = donnee.getParcelable("currentItem");
            }
        }

        if (DEBUG) {
            Log.d(TAG, "Se arrivo qui un currentITem c'\ufffd per forza");
        }
        // LoadFileData enables the button whenever a file exists; CheckToEnableShare runs next and
        // can disable it again based on the switches and recipient.
        LoadFileData();

        // verifica se puo abilitare il pulsante di condivisione
        CheckToEnableShare();
    }

    /**
     * carica i dati del file da caricare
     */
    private void LoadFileData() {
        // Shows the file name and enables sharing when a file is held; otherwise it shows
        // share_error0 and disables the button.
        if (DEBUG) {
            Log.d(TAG, "sto leggendo il file");
        }
        if (currentItem == null) {
            currentFile.setText(getString(R.string.share_error0));

            _shareBtn.setEnabled(false);
        } else {

            currentFile.setText(currentItem.getName());

            _shareBtn.setEnabled(true);
        }
    }

    /**
     * Opens welcome_mobile and finishes this activity, so Back does not return here.
     */
    private void CaricaLogin() {

        Intent intent = new Intent(this, welcome_mobile.class);
        this.startActivity(intent);

        finish();

    }
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // controlla se è possibile condividere
    // //////////////////////////////////////////////////////////////////////////////////////////

    private void CheckToEnableShare() {
        // abilita lo share se è stato cliccato facebook o twitter
        // oppure se e' stato inserito un indirizzo email valido
        ToggleButton fb = (ToggleButton) this.findViewById(R.id.fbSwitch);
        // Both switches are looked up again on each call instead of being kept in fields.
        ToggleButton twi = (ToggleButton) this.findViewById(R.id.twitterSwitch);

        boolean enableShare = true;
        boolean isEmailValid = utilities.checkEmail(_to.getText().toString().trim());

        // Sharing is disabled only when both switches are off and the recipient is empty or fails
        // utilities.checkEmail. For example, both off with "abc" gives false, and Facebook on with
        // an empty recipient gives true.
        if (!fb.isChecked() && !twi.isChecked() && ((_to.getText().toString().trim().length() == 0) || (!isEmailValid))) {
            enableShare = false;
        }

        // se i social non sono abilitati basta un destinatario
        if (!commonFunction.isSocialEnabled()) {
            if (_to.getText().toString().trim().length() > 0) {
                enableShare = true;
            }
        }

        _shareBtn.setEnabled(enableShare);

    }

    /**
     * inizializza tutti gli elementi del layout
     */
    private void initLayout() {
        // inizializzo i controlli
        icona = (ImageView) findViewById(R.id.vf_img);
        // Binds every view that the other methods use; onResume and CheckToEnableShare assume this
        // has already run.
        currentFile = (TextView) findViewById(R.id.vf_currentfile);

        _to = (AutoCompleteTextView) findViewById(R.id.sf_a);
        // Suggestions come from the provider cursor opened in onCreate.
        _to.setAdapter(emailSuggestion);

        _sub = (EditText) this.findViewById(R.id.sf_sub);
        _pw = (EditText) this.findViewById(R.id.sf_password);

        // The default subject is the share_default_obj format filled with the current user's name.
        _sub.setText(String.format(getString(R.string.share_default_obj), ((veltaroApp) getApplication()).getCurrentUser()));

        _shareBtn = (Button) this.findViewById(R.id.sf_share);
        _validita = (SeekBar) this.findViewById(R.id.sf_seek);
        _validitalabel = (TextView) this.findViewById(R.id.sf_validita);
        openEmailbtm = (ImageButton) findViewById(R.id.imageButton1);
        emailPanel = (LinearLayout) findViewById(R.id.emailPanel);
        emailAreaPanel = (LinearLayout) findViewById(R.id.emailAreaPanel);
        // Declared as a field further down; it is one of the three click targets that open the
        // email panel.
        emailLabelText = (CustomFontTextView) findViewById(R.id.emailLabelText);

        if (memopalapp.isDebug()) {
            Log.d(TAG, "Prepare Facebook:" + commonFunction.getFacebookAppID());
        }
        // ///////////////////////////////////////////////////////
        // prepara Facebook
        mFacebook = new Facebook(commonFunction.getFacebookAppID());
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);

        // agisce sul pulsante On Off di Facebook
        ToggleButton facebookSwitch = (ToggleButton) this.findViewById(R.id.fbSwitch);
        ToggleButton twitterSwitch = (ToggleButton) this.findViewById(R.id.twitterSwitch);

        // Both switches are reset before any listener is attached, so these setChecked calls
        // trigger no callback.
        sendFacebook = false;
        sendTwitter = false;
        facebookSwitch.setChecked(sendFacebook);
        twitterSwitch.setChecked(sendTwitter);

        // recupera da Facebook anche i precedenti permessi
        mFacebook = memopalapp.getUserServer().restoreFacebook(mFacebook, this);

        // Receives login success or failure, which LoginDialogListener reports through
        // FacebookSessionEvents.
        FacebookSessionEvents.addAuthListener(new SampleAuthListener());
        // /////////////////////////////////////////////////////////////
        if (memopalapp.isDebug()) {
            Log.d(TAG, "Facebook is token? " + (mFacebook.getAccessToken() != null));
            Log.d(TAG, "Facebook is logged? " + mFacebook.isSessionValid());
            sendFacebook = mFacebook.isSessionValid();
        }
        // A restored valid session with a token turns the switch on and sets sendFacebook, so
        // enabling the switch later will not ask for authorization again.
        if (mFacebook.isSessionValid()) {
            if (mFacebook.getAccessToken() != null) {
                if (memopalapp.isDebug()) {
                    Log.d(TAG, "Facebook is logged!");
                }
                sendFacebook = true;
                userFacebook = true;
                facebookSwitch.setChecked(userFacebook);
                CheckToEnableShare();
            }
        }

        // Turning the switch on without an authorized session starts authorize with the configured
        // permissions. The result comes back through onActivityResult and LoginDialogListener.
        facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userFacebook = isChecked; // l'utente vuole condividere su Facebook?

                CheckToEnableShare();

                if (!sendFacebook && userFacebook) {
                    // e' la prima volta che si condivide su facebook
                    if (memopalapp.isDebug()) {
                        Log.d(TAG, "Facebook Perms Request:" + Arrays.toString(commonFunction.getFacebookPermissions()));
                    }
                    mFacebook.authorize(share_mobile.this, commonFunction.getFacebookPermissions(), facebookLoginDialog);

                }

                if (!isChecked) {
                    CheckToEnableShare();

                }

            }
        });

        // Set before the listener is attached, so restoring a saved Twitter session does not start
        // a login.
        twitterSwitch.setChecked(EnableTwitter());

        // /////////////////////////////////////////////////////////////
        twitterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userTwitter = isChecked; // il pulsante Twitter e' attivo?

                // Turning the switch on without a restored session starts step one of OAuth in the
                // background, which ends by opening the authentication page in the browser.
                if (!sendTwitter && userTwitter) {
                    // richiede l'autorizzazione al login su Twitter
                    new AsyncTwitterLogin().execute(commonFunction.getTwitterIEXTRA_AUTH_URL());
                }

                if (!isChecked) {
                    CheckToEnableShare();

                }

            }

        });
        // //////////////////////////////////////////////////////////////////

        _validita.setMax(3);
        _validita.setProgress(3);

        _validitalabel.setText(getString(R.string.share_label) + ": " + getString(R.string.vf_unlimited));
        _validita.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // delegato per l'aggiornamento della label del seekbar
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String valore;

                // Label mapping: 0 gives 1 day, 1 gives 7 days, 2 gives 30 days and 3 gives
                // unlimited. ShareMe turns the same positions into 24, 168, 720 or -1 hours.
                if (progress < 1) {
                    valore = "1 " + getString(R.string.share_day);
                } else if (progress < 2) {
                    valore = "7 " + getString(R.string.share_days);
                } else if (progress < 3) {
                    valore = "30 " + getString(R.string.share_days);
                 } else {
                   valore = getString(R.string.vf_unlimited);
                }
                _validitalabel.setText(getString(R.string.share_label) + ": " + valore);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // //////////////////////////////////////////////////////////////////
        _shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Logged without the DEBUG check, unlike most other log lines.
                Log.d(TAG, "Condividi");

                ShareMe();
            }
        });

        // Puts the initial focus on the seekbar rather than on the recipient field.
        _validita.requestFocus();
        // The email panel starts hidden, and a single listener toggles it from three views, so
        // emailPanelVisible must stay in step with the panel's visibility.
        emailPanelVisible = false;
        emailPanel.setVisibility(View.GONE);
        emailAreaPanel.setClickable(true);
        emailAreaPanel.setOnClickListener(apriMailPanel);
        openEmailbtm.setOnClickListener(apriMailPanel);
        emailLabelText.setOnClickListener(apriMailPanel);

        // anche utente premendo invio deve abilitare il tasto condividi
        _to.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            public void afterTextChanged(Editable arg0) {
                CheckToEnableShare();
            }
        });

        // Choosing a suggestion replaces the text and re-checks the button at once.
        _to.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                CheckToEnableShare();
            }
        });

        CheckToEnableShare();

        // Keeps the soft keyboard closed when the form opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Abilita il login su Twitter
    // se il token non è presente
    // restusiuce false
    // /////////////////////////////////////////////////////////////////////////////////////////
    private boolean EnableTwitter() {
        // Restores a saved Twitter client through the user server. If one exists, it marks Twitter
        // as authorized and chosen, attaches the tweet result listener and returns true. Otherwise
        // it returns false and leaves the flags unchanged.
        boolean ret = true;

        twitter = memopalapp.getUserServer().restoreTwitter();


        if (twitter != null) {
            if (memopalapp.isDebug()) {
                Log.d(TAG, "Twitter is logged!");
            }
            sendTwitter = true;
            userTwitter = true;

            // Listener di Twitter
            twitter.addListener(new TwitterEvents() {


                public void updatedProfileBanner() {

                }

                public void gotUserLists(ResponseList<UserList> userLists) {

                }

                public void gotSavedSearches(ResponseList<SavedSearch> result) {

                }

                public void gotSavedSearch(SavedSearch result) {

                }

                public void gotRateLimitStatus(Map<String, RateLimitStatus> rateLimitStatus) {

                }

                public void gotPlaceTrends(Trends trends) {

                }

                public void gotOEmbed(OEmbed oembed) {

                }

                public void gotOAuthRequestToken(RequestToken token) {

                }

                public void gotOAuthAccessToken(AccessToken token) {

                }

                public void gotOAuth2Token(OAuth2Token token) {

                }

                public void gotLanguages(ResponseList<HelpResources.Language> languages) {

                }

                public void gotFriendsList(PagableResponseList<User> users) {

                }

                public void gotFollowersList(PagableResponseList<User> users) {

                }

                public void gotContributors(ResponseList<User> users) {

                }

                public void gotContributees(ResponseList<User> users) {

                }

                public void gotClosestTrends(ResponseList<Location> trends) {

                }

                public void gotBlocksList(ResponseList<User> blockingUsers) {

                }

                public void gotBlockIDs(IDs blockingUsersIDs) {

                }

                public void destroyedUserListMember(UserList userList) {

                }

                public void destroyedSavedSearch(SavedSearch destroyedSavedSearch) {

                }

                public void createdUserListMembers(UserList userList) {

                }

                public void createdUserListMember(UserList userList) {

                }

                public void createdSavedSearch(SavedSearch createdSavedSearch) {

                }

                public void removedProfileBanner() {

                }

                public void TwitterUpdateStatus(twitter4j.Status status) {
                    if (DEBUG) {
                        Log.d(TAG, "Twitter End Success");
                    }

                    // A posted tweet clears the Twitter tag; FineCondivisione closes the activity
                    // only if no other channel is still pending.
                    pendingShare.remove(ShareAction.Twitter.toString());
                    // se anche le altre opzioni sono state completate chiudi
                    FineCondivisione();


                }

                // A failed call still removes the Twitter tag, so the activity can close; the
                // error flag only suppresses the success toast.
                public void TwitterError(TwitterException ee, TwitterMethod twitterMethod) {
                    if (DEBUG) {
                        Log.d(TAG, "Twitter Error: " + twitterMethod.name() + "\nErrore:" + ee.getMessage()+","+ ee.getStatusCode());
                    }
                    // indica che la scrittura su twitter non è andata a buon fine
                    twitter_shareError = true;
                    // Displays a toast while share fails
                    Toast.makeText(share_mobile.this, getString(R.string.twi_fail), Toast.LENGTH_SHORT).show();

                    pendingShare.remove(ShareAction.Twitter.toString());
                    FineCondivisione();

                }
            });
        } else {
            // twitter è nullo o non loggato

            ret = false;
        }

        return ret;
    }


    // ///////////////////////////////////////////////////////////////////////////////////////
    // /Ricevo il codice di condivisione e invio il socilalstring
    // /
    // //////////////////////////////////////////////////////////////////////////////////// */
    private void ShareSocial(String nommeriUrl) {
        // Handles the server's reply to the social share URL request. It strips the wrapper,
        // parses the JSON and checks error_code and share_code. Then it builds the thumbnail and
        // public link and posts to Facebook and Twitter for whichever switches are on.
        String jsonText = "";

        String imageLink = "";

        // rimuove l'involucro {"api": ... } dalla risposta
        jsonText = nommeriUrl.replace("{\"api\":", "");
        // Drops the wrapper's closing brace. For example,
        // {"api":{"error_code":"0","share_code":"X"}} becomes {"error_code":"0","share_code":"X"}}
        // after the replace, and {"error_code":"0","share_code":"X"} after the substring.
        jsonText = jsonText.substring(0, jsonText.length() - 1);

        if (DEBUG) {
            Log.d(TAG, "Share Result:" + jsonText);
        }

        String msg = _sub.getText().toString().trim();

        try {
            JSONObject implet = new JSONObject(jsonText);
            Log.d(TAG, implet.toString());
            // Starts as an error, so only an error_code of "0" clears it. A reply without
            // error_code, or with an empty share_code, counts as failed.
            boolean responseE = true;

            if (implet.has("error_code")) {
                responseE = !implet.getString("error_code").equals("0");
            }

            if (implet.has("share_code")) {
                fileSocialUrl = implet.getString("share_code");
                if (fileSocialUrl.length() == 0) {
                    responseE = true;
                } else {
                    //costruisco la immagine...

                    imageLink = commonFunction.getSocialThumb(fileSocialUrl);

                    fileSocialUrl = commonFunction.buildSocialShareUrl(fileSocialUrl);
                }
            }

            // On failure, the social tags are removed and each requested channel is flagged as
            // failed. The method returns before posting anything and does not call
            // FineCondivisione, so the activity stays open.
            if (responseE) {
                // rimuove le operazioni di twitter e facebook
                pendingShare.remove(ShareAction.Twitter.toString());
                pendingShare.remove(ShareAction.Facebook.toString());
                facebook_shareError = userFacebook;
                twitter_shareError = userTwitter;
                Toast.makeText(share_mobile.this, getString(R.string.share_bad), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Errore in condivisione...");
                return;

            }
        } catch (JSONException e) {
            // tolgo l'attesa di risposta

            pendingShare.remove(ShareAction.Twitter.toString());
            pendingShare.remove(ShareAction.Facebook.toString());
            facebook_shareError = userFacebook;
            twitter_shareError = userTwitter;
            Toast.makeText(share_mobile.this, getString(R.string.share_bad), Toast.LENGTH_SHORT).show();

            e.printStackTrace();

            return;
        }

        if (DEBUG) {
            Log.d(TAG, "Ho shareUrl:" + fileSocialUrl);
        }


        // The Facebook tag is added before the request, so SampleRequestListener always has a tag
        // to remove when the request completes.
        if (userFacebook && (mAsyncRunner != null)) {
            pendingShare.add(ShareAction.Facebook.toString());

            // parametri del messaggio da pubblicare sulla bacheca dell'utente
            Bundle parameters = new Bundle();

            parameters.putString("access_token", mFacebook.getAccessToken());
            parameters.putString("picture", imageLink);
            parameters.putString("message", msg);
            // The post title comes from the fb_message format, filled with the file name and the
            // app name.
            parameters.putString("name", getString(R.string.fb_message, currentItem.getName(), getString(R.string.app_name)));

            try {
                parameters.putString("link", fileSocialUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            parameters.putString("caption", getString(R.string.fb_caption, commonFunction.getAppName(), commonFunction.getAppUrl()));

            // The action object is hand-built JSON naming a download link that points at the share
            // URL.
            parameters.putString("actions", "{\"name\": \"Download from " + commonFunction.getAppName() + "\", \"link\": \"" +
                    fileSocialUrl + "\"}"
            );
            parameters.putString("privacy", "{\"value\": \"EVERYONE\"}");

            // An asynchronous POST to the user's feed; SampleRequestListener reports success or
            // failure.
            mAsyncRunner.request("me/feed", parameters, "POST", new SampleRequestListener(), null);


        }

        // Runs only when a Twitter client exists. updateStatus is asynchronous, and its result
        // reaches the TwitterEvents listener added in EnableTwitter.
        if (userTwitter && (twitter != null)) {
            pendingShare.add(ShareAction.Twitter.toString());

            // costruisco il tweet e lo invio...
            String tweet = getString(R.string.twi_message, fileSocialUrl, commonFunction.getAppName());

            if (DEBUG) {
                Log.d(TAG, "Invio Tweet:" + tweet);
            }

            twitter.updateStatus(tweet);

            if (DEBUG) {
                Log.d(TAG, "Tweet Inviato:" + tweet);
            }
        }

    }

    /**
     * Holds the tags of channels still in progress. Each channel adds its tag when it starts and
     * removes it when it finishes, and FineCondivisione closes the activity when the list is
     * empty.
     */
    ArrayList<String> pendingShare = new ArrayList<String>();
    /**
     * Per-channel failure flags, reset at the start of ShareMe. Any flag that is true suppresses
     * the success toast but does not stop the activity from closing.
     */
    private boolean facebook_shareError = false;
    private boolean twitter_shareError = false;
    private boolean server_shareError = false;

    /**
     * funzioni per la condivisione del contenuto
     */
    private void ShareMe() {
        // Clears the state left by an earlier attempt, so a retry starts with no pending tags and
        // no errors.
        pendingShare.clear();
        facebook_shareError = false;
        twitter_shareError = false;
        server_shareError = false;

        // One listener handles both server replies and tells them apart by RequestName: the social
        // share URL reply goes to ShareSocial, and any other reply is treated as the email share
        // result.
        requestmanager rp = new requestmanager(this.getApplicationContext(), memopalapp);
        rp.setonEndReading(new EndReadingListener() {
            // registro l'evento di fine caricamento dei dati
            public void onEndReading(responseData svData) {
                // quando termina la lettura lo registro
                Log.d(TAG, "evento di ricezione dati:" + svData.RequestData());
                if (svData.RequestName().equals(Comandi.getSocialShareUrl.toString())) {
                    ShareSocial(svData.RequestData());
                } else {

                    // quando l'operazione di condivisione è terminata

                    HideProgressDialog();

                    // The email share succeeds only when the body is "resp=1", ignoring case. On
                    // any other reply the Server tag stays in the list, so the activity does not
                    // close.
                    if (svData.RequestData().toLowerCase().equals("resp=1")) {

                        pendingShare.remove(ShareAction.Server.toString());
                        // se anche le altre opzioni sono state completate chiudi
                        FineCondivisione();

                    } else {
                        // indica che la scrittura sul server non e' andata a buon fine
                        server_shareError = true;
                        Toast.makeText(share_mobile.this, getString(R.string.share_bad), Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });


        // Cleared so that a link from an earlier attempt is not reused if this reply fails.
        fileSocialUrl = "";
        // il messaggio da condividere
        String msg = _sub.getText().toString().trim();

        // pubblica il messaggio su Facebook e Twitter
        if (userFacebook || userTwitter) {
            // The path is SV, a slash, then the real path, with doubled slashes collapsed. For
            // example, SV "PC1" and real path "docs/a.txt" give "PC1/docs/a.txt".
            rp.getSocialShareUrl("", new StringBuilder(String.valueOf(currentItem.getSV())).append("/").append(currentItem.getRealPath()).toString().replace("//", "/"));
        }


        if (emailPanelVisible) // prova se si sta condividendo anche tramite email
        {

            String to = _to.getText().toString().trim();
            String password = _pw.getText().toString().trim();
            int validita = _validita.getProgress();

            // Rejects an empty recipient or the literal "a:" (any case), then an empty message,
            // showing a toast for each case.
            if (to.length() == 0 || to.equalsIgnoreCase("a:")) {
                Toast.makeText(this, getString(R.string.share_error1), Toast.LENGTH_SHORT).show();

            } else if (msg.length() == 0) {
                Toast.makeText(this, getString(R.string.share_error3), Toast.LENGTH_SHORT).show();
            } else {// ***  dati regolari ******/

                // validita del link in ore (-1 = illimitata)
                int v = -1;

                // Converts the seekbar position to hours: 0 gives 24, 1 gives 168, 2 gives 720 and
                // 3 gives -1 for unlimited.
                if (validita < 1) {
                    v = 24;
                } else if (validita < 2) {
                    v = 24 * 7;
                } else if (validita < 3) {
                    v = 24 * 30;
                } else {
                        v = -1;
                }

                if (DEBUG) {
                    Log.d("SHEET", "share time: " + v + " --> " + String.valueOf(v));
                }

                // Stores the recipient in the email provider so that it appears among later
                // suggestions.
                ContentValues emailTask = new ContentValues();
                emailTask.put(emailProvider.getTitle(), to);
                Uri ur = this.getContentResolver().insert(emailProvider.getCONTENT_URI(), emailTask);
                if (DEBUG) {
                    Log.d("SHEET", "Inserisco: " + emailProvider.getTitle() + "->" + to + " --> " + ur);
                }

                // invio messaggio di attesa
                try {
                    // Errors while showing the dialog are only logged, so the share request still
                    // goes out.
                    setProgressDialog(this.getString(R.string.share_wait));
                    progressdialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "Errore ShareDialog:" + e.toString());
                }

                if (DEBUG) {
                    Log.d("SHEET", "start share:" + currentItem.getShareUrl());
                }

                // Added before the request so the reply handler can remove it.
                pendingShare.add(ShareAction.Server.toString());

                rp.shareFile(to, String.valueOf(v), currentItem.getShareUrl(), currentItem.getSV(), currentItem.getRealPath(), msg, password);
            }
        } else {
            // With the panel hidden and no social switch on, nothing is sent and the activity
            // stays open.
            if (!userFacebook && !userTwitter) {
                // qui ci vuole  una scelta netta di qualcosa da fare
                Log.d(TAG, "Nulla da condividere, fai una scelta!");
            }

        }
    }

    /**
     * Called after each channel finishes. Once pendingShare is empty, it posts to the UI thread,
     * shows the success toast if no flag is set, sets result 9000 and finishes; otherwise it only
     * logs.
     */
    private void FineCondivisione() {

        // controlla se la lista delle condivisioni e' vuota
        if (pendingShare.size() == 0) {
            if (memopalapp.isDebug()) {
                Log.d(TAG, "Share Status: \nServer:\t" + server_shareError + "\nFacebook:\t" + facebook_shareError + "\nTwitter:\t" + twitter_shareError);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // quando l'operazione di condivisione è terminata senza errori
                    if (!facebook_shareError && !server_shareError && !twitter_shareError) {
                        if (memopalapp.isDebug()) {
                            Log.d(TAG, "Good Share!");
                        }
                        Toast.makeText(share_mobile.this, getString(R.string.share_good), Toast.LENGTH_SHORT).show();
                    }
                    // The result is 9000 whether or not any channel failed.
                    setResult(9000);

                    if (memopalapp.isDebug()) {
                        Log.d(TAG, "Close ShareMobile!"   );
                    }
                    finish();

                }
            }
            );

        }

        if (pendingShare.size() > 0) {
            if (memopalapp.isDebug()) {
                Log.v(TAG, "Ci sono ancora share da completare!");
            }
        }
    }

    /**
     * Hides any dialog already showing and creates a new non-cancelable spinner with the given
     * message; the caller must call show().
     */
    private void setProgressDialog(String msg) {
        if (progressdialog != null && progressdialog.isShowing()) {
            progressdialog.hide();
        }
        progressdialog = new ProgressDialog(share_mobile.this);
        progressdialog.setCancelable(false);
        progressdialog.setTitle(commonFunction.getAppName());

        progressdialog.setMessage(msg);
        progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Passed to mFacebook.authorize when the Facebook switch is first turned on.
     */
    private LoginDialogListener facebookLoginDialog = new LoginDialogListener();

    /**
     * nasconde la finestra di attesa
     */
    public void HideProgressDialog() {
        // Called when the email share reply arrives; the dialog is hidden, not dismissed.
        if (progressdialog != null) {
            progressdialog.hide();
        }

    }

    /**
     * Toggles the email panel and the button's selected state together, then flips
     * emailPanelVisible, which ShareMe reads to decide whether to send the email.
     */
    private View.OnClickListener apriMailPanel = new View.OnClickListener() {
        public void onClick(View v) {
            if (emailPanelVisible) {
                emailPanel.setVisibility(View.GONE);

                openEmailbtm.setSelected(false);
            } else {
                openEmailbtm.setSelected(true);
                emailPanel.setVisibility(View.VISIBLE);

            }
            emailPanelVisible = !emailPanelVisible;

        }
    };
    /**
     * Bound in initLayout and used as one of the panel's click targets.
     */
    CustomFontTextView emailLabelText;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Lets the Facebook client finish the authorization started by authorize. The outcome
        // reaches LoginDialogListener and then SampleAuthListener.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
        CheckToEnableShare();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles the Twitter callback redirect in the same way as onCreate, for when it reaches
        // an activity instance that is already running.
        super.onNewIntent(intent);


        if (DEBUG) {
            Log.d("mainMemo", "Sono la share activity...qualcuno mi ha richiesto...");
        }

        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Log.d(TAG, "Uri:" + uri.toString());
            }

            if ((uri != null) && uri.toString().startsWith(commonFunction.getTwitterOAuthCallBack())) {
                // time to get the authtoken!

                String verifier = uri.getQueryParameter(commonFunction.getTwitterIEXTRA_OAUTH_VERIFIER());
                try {
                    new AsyncTwitterLogin().execute(commonFunction.getTwitterIEXTRA_OAUTH_TOKEN(), verifier);
                } catch (Exception e) {
                    Log.e(TAG, "Twitter non autorizzato");
                    e.printStackTrace();
                }

            }

            // Re-checks the button for every new intent, whether or not it carries the callback.
            CheckToEnableShare();
        }
    }

    // ////////////////////////////////////Facebook class

    /*
     * Callback for the result of the post on the user's feed.
     */
    public class SampleRequestListener extends FacebookBaseRequestListener {

        /**
         * A reply whose JSON has a non-empty "id" means the post succeeded, and the Facebook tag
         * is removed on the UI thread. A reply without "id" flags an error and also removes the
         * tag. An empty "id", a JSON error or a FacebookError is only logged, so the tag stays.
         */
        public void onComplete(final String response, final Object state) {
            JSONObject jsonted;

            try {
                if (DEBUG) {
                    Log.d("Facebook-Example", "Response: " + response.toString());
                }
                jsonted = Util.parseJson(response);

                if (jsonted.has("id")) {
                    // il messaggio e' andato correttamente
                    final String id_message = jsonted.getString("id");
                    if (id_message.length() > 0) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                pendingShare.remove(ShareAction.Facebook.toString());
                                // se anche le altre opzioni sono state completate chiudi
                                FineCondivisione();

                            }
                        });

                    }

                } else {

                    runOnUiThread(new Runnable() {

                                      @Override
                                      public void run() {
                                          // indica che la scrittura su facebook non è andata a buon fine
                                          facebook_shareError = true;

                                          // Displays a toast while share fails
                                          Toast.makeText(share_mobile.this, getString(R.string.fb_fail), Toast.LENGTH_SHORT).show();


                                          pendingShare.remove(ShareAction.Facebook.toString());
                                          FineCondivisione();


                                      }
                                  }
                    );

                }

            } catch (JSONException e) {
                if (DEBUG) {
                    Log.w("Facebook-Example", "JSON Error in response");
                }
            } catch (FacebookError e) {
                if (DEBUG) {
                    Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
                }
            }
        }


    }

    private final class LoginDialogListener implements Facebook.DialogListener {
        /**
         * Turns the dialog outcome into FacebookSessionEvents calls that reach SampleAuthListener;
         * a cancel is reported as a login error with "Action Canceled".
         */
        public void onComplete(Bundle values) {
            FacebookSessionEvents.onLoginSuccess();
        }

        public void onFacebookError(FacebookError error) {
            FacebookSessionEvents.onLoginError(error.getMessage());
        }

        public void onError(DialogError error) {
            FacebookSessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            FacebookSessionEvents.onLoginError("Action Canceled");
        }
    }

    /**
     * Auth listener that saves the Facebook session on success
     * and turns the Facebook switch off on failure.
     */
    public class SampleAuthListener implements FacebookSessionEvents.AuthListener {

        /**
         * Marks the session as authorized so the switch will not ask again, and saves the session
         * through the user server for later restores.
         */
        public void onAuthSucceed() {
            if (DEBUG) {
                Log.d(TAG, "Facebook authorizzato");
            }
            sendFacebook = true;

            memopalapp.getUserServer().saveFacebook(mFacebook, share_mobile.this);


            CheckToEnableShare();


        }

        /**
         * Clears both flags and turns the switch off; setChecked(false) also runs the switch
         * listener, which re-checks the button.
         */
        public void onAuthFail(String error) {
            sendFacebook = false;
            userFacebook = false;
            ToggleButton fb = (ToggleButton) findViewById(R.id.fbSwitch);
            if (fb != null) {
                fb.setChecked(false);
            }

            CheckToEnableShare();

            if (memopalapp.isDebug()) {
                Log.e(TAG, "Facebook login Error:" + error);
            }
        }
    }


    // /////////////////////////////////////////////Facebook class

    // ////////////////////////////////////////////////////////
    // /////////////////////////////// Classe per la richiesta di accesso a twitter
    private final class AsyncTwitterLogin extends AsyncTask<String, Void, String> {

        /**
         * Step one of OAuth, run on the background thread. It builds a fresh client from the
         * configured consumer key and secret and stores a request token that carries the callback
         * URL. It then opens the authentication URL in the browser from the UI thread.
         */
        private void TwittergetAuthRequestToken() {
            if (memopalapp.isDebug()) {
                Log.d(TAG, "Twitter need Login ->" + commonFunction.getTwitterOAuthCallBack());
            }
            ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();


            configurationBuilder.setOAuthConsumerKey(commonFunction.getTwitterConsumerKey());
            configurationBuilder.setOAuthConsumerSecret(commonFunction.getTwitterConsumerSecret());
            Configuration configuration = configurationBuilder.build();
            twitter = new AsyncTwitterFactory(configuration).getInstance();

            try {
                if (memopalapp.isDebug()) {
                    Log.d(TAG, "Sto per richiedere il token!");
                }
                // The request token is kept in a static field because step two, run after the
                // redirect, must pass it back.
                twitter_requestToken = twitter.getOAuthRequestToken(commonFunction.getTwitterOAuthCallBack());

            } catch (TwitterException e) {
                e.printStackTrace();
            }

            share_mobile.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // apre la pagina di autorizzazione di Twitter
                    Toast.makeText(share_mobile.this, String.format(getString(R.string.twi_auth), commonFunction.getAppName()), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(twitter_requestToken.getAuthenticationURL())));
                }
            });

        }

        /**
         * Step two of OAuth: it exchanges the stored request token and verifier for an access
         * token and saves the token and its secret through the user server. It then calls
         * EnableTwitter on the UI thread, which restores the client from the saved token and
         * attaches the result listener.
         */
        private void TwittergetVerifier(String oauth_verifier) {

            try {
                if (DEBUG) {
                    Log.d(TAG, "Verifica:" + oauth_verifier);
                }


                // The client is rebuilt with the same consumer settings if the static field is
                // empty when the redirect arrives.
                if (twitter == null) {
                    if (DEBUG) {
                        Log.d(TAG, "Twitter nullo");
                    }
                    ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();

                    configurationBuilder.setOAuthConsumerKey(commonFunction.getTwitterConsumerKey());
                    configurationBuilder.setOAuthConsumerSecret(commonFunction.getTwitterConsumerSecret());
                    Configuration configuration = configurationBuilder.build();
                    twitter = new AsyncTwitterFactory(configuration).getInstance();

                }

                if (oauth_verifier == null)
                    oauth_verifier = "";
                AccessToken mAccessTocken = twitter.getOAuthAccessToken(twitter_requestToken, oauth_verifier);

                //########### Salvo il token in user_services in locale
                memopalapp.getUserServer().saveTwitter(mAccessTocken.getToken(), mAccessTocken.getTokenSecret());

                // The switch is refreshed only when a non-empty token was returned.
                if (mAccessTocken.getToken().length() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToggleButton twi = (ToggleButton) share_mobile.this.findViewById(R.id.twitterSwitch);
                            if (twi != null) {
                                twi.setChecked(EnableTwitter());
                            }
                            CheckToEnableShare();

                        }
                    }
                    );

                }


            } catch (TwitterException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(String... param) {
            // param[0] selects the step and defaults to the auth URL action; param[1] is the
            // verifier and defaults to "". For example, execute(authUrlAction) runs step one, and
            // execute(oauthTokenAction, verifier) runs step two.
            String action = param.length >= 1 ? param[0] : commonFunction.getTwitterIEXTRA_AUTH_URL();

            String oauth_verifier = param.length >= 2 ? param[1] : "";

            if (action.equals(commonFunction.getTwitterIEXTRA_AUTH_URL())) {
                //apre l'autorizzazione per  Twitter
                TwittergetAuthRequestToken();
            } else if (action.equals(commonFunction.getTwitterIEXTRA_OAUTH_TOKEN())) {
                TwittergetVerifier(oauth_verifier);
            } else {
                if (DEBUG) {
                    Log.d(TAG, "Twitter command unrecognized:" + action);
                }
            }
            // The return value is not read; results reach the UI through runOnUiThread inside each
            // step.
            return "";
        }

    }

    // ///////////////////////////////////////////////////////////
}

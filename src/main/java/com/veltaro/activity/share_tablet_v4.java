/*
 * Shows a dialog that shares one file by email, with an optional subject, password and validity
 * period, and optionally on Facebook or Twitter. onCreateDialog builds email suggestions from the
 * application's provider, inflates the layout, wires the widgets in initLayout and shows the file
 * name in LoadFileData. CheckToEnableShare runs after every toggle or recipient change and decides
 * whether the share button is enabled. Turning on a social toggle whose service the host activity
 * has not yet authorized reverts the toggle, shows a spinner and broadcasts an auth request;
 * enableFacebook and enableTwitter are the entry points that switch it on and hide the spinner.
 * The share button passes everything to the EndShareListener and dismisses the dialog.
 */
package com.veltaro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.EndShareListener;
import com.veltaro.dati.FileNode;
import com.veltaro.provider.EmailProviderAbstract;
import com.veltaro.provider.EmailProviderAdapterAbstract;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;
import com.veltaro.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Arrays;

public class share_tablet_v4 extends DialogFragment {

	private ScrollView contenitore;
	/**
	 * Static, so every instance shares it; it is assigned in onCreateDialog and read by the
	 * Facebook toggle listener.
	 */
	private static veltaroApp memopalapp = null;

	private TextView currentFile,_validitalabel;
	private ImageView icona;
	private Button _shareBtn;
	private EditText _sub,_pw;
	/**
	 * This dialog's own file; newInstance also keeps it in the arguments, so a dialog restored
	 * after a restart shares the same file.
	 */
	private FileNode myfile = null;

	/**
	 * Static and shared across instances, like emailSuggestion below; onCreateDialog reassigns
	 * both only when the application returns a provider.
	 */
	protected static EmailProviderAbstract emailProvider;
	private Cursor emailCursor;
	protected static EmailProviderAdapterAbstract emailSuggestion;
	/**
	 * Toggled by apriMailPanel and reset to false in initLayout, so it must match emailPanel's
	 * visibility or the first tap inverts the panel.
	 */
	private boolean emailPanelVisible;
	private LinearLayout emailPanel,emailAreaPanel;
	private SeekBar _validita;
	private View contentView;
	private ImageButton openEmailbtm;
	CustomFontTextView emailLabelText;
	private AutoCompleteTextView _to;

	private static final String TAG = "share_tablet";

	/**
	 * Starts true, so anything logged before onCreateDialog replaces it with the application's
	 * isDebug() is logged.
	 */
	private boolean DEBUG = true;
	private EndShareListener onendshare = null;
	/**
	 * sendFacebook and sendTwitter hold whether the host reports each service as ready;
	 * userFacebook and userTwitter hold the user's choice and are what ShareMe reports.
	 */
	private boolean sendFacebook;
	private boolean sendTwitter;
	private boolean userTwitter;
	private boolean userFacebook;
	private String fileSocialUrl;

	
	private enum ShareAction {
		Facebook,
		Server,
		Twitter
	}

	

	
	ArrayList<String> pendingShare = new ArrayList<String>();

	// Apre o chiude il pannello email
	View.OnClickListener apriMailPanel=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The same listener is attached to three views in initLayout, so tapping any of them
			// flips the panel.
			emailPanelVisible = (emailPanelVisible) ? false : true;
			if (emailPanelVisible) {
				
				openEmailbtm.setSelected(true);
				emailPanel.setVisibility(View.VISIBLE);
			} else {
				openEmailbtm.setSelected(false);
				emailPanel.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Permette di abilitare di fatto l'interfaccia per twitter.
	 * Se abilita questa funzione viene automaticamente attuata
	 */
	public void enableTwitter(boolean bool){
		// Needs contentView, so it can only run after onCreateDialog; setting both flags keeps the
		// toggle listener from broadcasting another auth request, and setChecked fires that
		// listener, which re-checks the share button.
		ToggleButton twi = (ToggleButton) contentView.findViewById(R.id.twitterSwitch);
		sendTwitter = bool;
		userTwitter = bool;
		if (twi!=null){
			twi.setChecked(bool);
			if(bool)CheckToEnableShare();
		}
		
		hideLoading();
	}
	
	public void enableFacebook(boolean bool){
		// Mirrors enableTwitter: both flags change together, and the spinner started by the toggle
		// listener is hidden whatever the value.
		ToggleButton fb = (ToggleButton) contentView.findViewById(R.id.fbSwitch);
		sendFacebook = bool;
		userFacebook = bool;
		
		if (fb!=null){
			fb.setChecked(bool);
			if(bool)CheckToEnableShare();
		}
		if(DEBUG)Log.d(TAG, "Impostato il value di Facebook:"+bool);
		hideLoading();
	}
	


	@Override
	public void onResume() {
		
		super.onResume();
		if (commonFunction.isDEBUG)Log.e("TEST", "Resume del fragmet");
		// Availability is asked again on every resume; if the host is not main_tablet, both flags
		// stay false.
		sendFacebook = false;
		sendTwitter = false;
		if (getActivity() instanceof main_tablet) sendFacebook = ((main_tablet)getActivity()).initFacebook();
		
		if (getActivity() instanceof main_tablet) sendTwitter = ((main_tablet)getActivity()).EnableTwitter();
		
		if (commonFunction.isDEBUG)Log.e("TEST", "Facebook can Enable:"+ this.sendFacebook);
		if (commonFunction.isDEBUG)Log.e("TEST", "Twitter can Enable:"+ this.sendTwitter);
		
		try
		{
			ToggleButton twi = (ToggleButton) contentView.findViewById(R.id.twitterSwitch);
			if (twi!=null) {
				// Only a toggle that is already checked is updated, so a resume can switch a
				// service off but never on; exceptions here, such as a null contentView, are
				// swallowed.
				if (twi.isChecked())twi.setChecked(sendTwitter);
			}
			
		}
		catch(Exception ex){}
		
		try
		{
			ToggleButton fb = (ToggleButton) contentView.findViewById(R.id.fbSwitch);
			if (fb!=null){
				if (fb.isChecked())fb.setChecked(sendFacebook);
			}
		}
		catch(Exception ex){}
		
		
		hideLoading();
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the static adapter only when this dialog still uses it, so an adapter installed
		// by another instance is kept; then the cursor opened in onCreateDialog is closed.
		if (_to != null && _to.getAdapter() == emailSuggestion) emailSuggestion = null;
		if (emailCursor != null) {
			emailCursor.close();
			emailCursor = null;
		}
	}

	/**
	 * Ritorna la View attualmente caricata.
	 */
	public View getContentView()
	{
		return contentView;
	}
	
	/**
	 * Costruttore
	 */
	public share_tablet_v4() {
		
		
	}

	/**
	 * Metodo per impostare il listener per controllo chiusura popup
	 */
	public void setOnEndShareListener(EndShareListener current)
	{
		this.onendshare = current;
	}
	
	
	/**
	 * Metodo statico per construire il dialogfragment
	 */
	public static share_tablet_v4 newInstance(FileNode sharethis) {
		// setFile keeps the file in this instance, and the Bundle copy lets LoadFileData recover
		// it when the dialog is rebuilt through the empty constructor.
		share_tablet_v4 frag = new share_tablet_v4();
		frag.setFile(sharethis);
		Bundle args = new Bundle();
		args.putParcelable("file", sharethis);
		frag.setArguments(args);
		return frag;
	}

	public void setFile(FileNode mt) {
		myfile = mt;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		memopalapp = (veltaroApp) getActivity().getApplication();
		DEBUG =memopalapp.isDebug();

		if(DEBUG)
		Log.d(TAG, "Avvio share Tablet! Degub mode:"+DEBUG+" Applicazione Corrente:"+getActivity().getApplication().getClass());
		// When there is no provider, the static emailSuggestion keeps its earlier value, which may
		// be null, and initLayout attaches that to the recipient field.
		emailProvider = memopalapp.getEmailProvider();

		if (emailProvider != null) {
			if(DEBUG)Log.d(TAG, "INIT EMAILCURSOR");
			// Takes every row whose title column is not null, in the provider's default order; the
			// cursor stays open for the adapter until onDestroyView.
			emailCursor = getActivity().getContentResolver().query(
					emailProvider.getCONTENT_URI(), emailProvider.getProjection(),
					emailProvider.getTitle() + " IS NOT NULL ", null,
					emailProvider.getDefaultSort());
			if(DEBUG)Log.d(TAG, "INIT EMAILSUGGESTION");
			emailSuggestion = memopalapp.getEmailProviderAdapter(getActivity(), emailCursor);
		}

		AlertDialog.Builder biuldo = new AlertDialog.Builder(getActivity());
		biuldo.setTitle(R.string.vf_share);

		// lettura dal fragment layout
		LayoutInflater x = getActivity().getLayoutInflater();
		// The null parent is used because the AlertDialog, not a ViewGroup, hosts the view.
		contentView = x.inflate(R.layout.share_tabletlayout, null);

		initLayout();
		// initLayout must run first because it assigns currentFile, icona and _shareBtn;
		// LoadFileData then enables the button unconditionally, and the CheckToEnableShare call
		// after setView sets its real state.
		LoadFileData();

		// Attacco la view ad una finestra di dailogo
		biuldo.setView(contentView);

		// setto i settaggi neccessari
		this.CheckToEnableShare();

		// builde la finestra
		return biuldo.create();
	}



	/**
	 * Mostro la rotella per attendere caricamento
	 */
	private void showLoading() {
		// The null checks let this run before the layout exists or in a layout without the
		// spinner.
		if (contentView != null && contentView.findViewById(R.id.share_loading_view)!=null)
			contentView.findViewById(R.id.share_loading_view).setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Nascondo la rotella di caricamento
	 */
	private void hideLoading() {
		if (contentView != null && contentView.findViewById(R.id.share_loading_view)!=null)
			contentView.findViewById(R.id.share_loading_view).setVisibility(View.GONE);
	}
	

	/**
	 * Se uno dei bottoni riceve modifice chiamo questo metodo che si occupa di abilitare e disabilitare l'iterfaccia user
	 * per condividere il documento o meno.
	 */
	private void CheckToEnableShare()
	{	
		// The button is disabled only when neither toggle is checked and the trimmed recipient is
		// empty or rejected by utilities.checkEmail; for example, both toggles off with "  " as
		// recipient gives disabled, while Facebook on with an empty recipient gives enabled.
		boolean enableShare = true;
		ToggleButton fb = (ToggleButton) contentView.findViewById(R.id.fbSwitch);
		ToggleButton twi = (ToggleButton) contentView.findViewById(R.id.twitterSwitch);
		
		if(this.DEBUG)Log.d("share", "check fb("+fb.isChecked()+") tw("+twi.isChecked()+") text("+_to.getText().toString()+")");
		
		//se non c'e' sia il valore del campo txt per la mail e' null 
		boolean isEmailValid=utilities.checkEmail(_to.getText().toString().trim());

		if (commonFunction.isDEBUG)Log.e("TEST", "TWITTER:"+twi.isChecked());
		//e non sono cliccati ne twitte ne fb
		if(!fb.isChecked()&&!twi.isChecked() && (_to.getText().toString().trim().length()==0 || !isEmailValid))
		{	
			//disabilito il Button
			enableShare = false;
		}
		
		_shareBtn.setEnabled(enableShare);
	}
	
	

	private void initLayout() {

		icona = (ImageView) contentView.findViewById(R.id.vf_img);
		currentFile = (TextView) contentView.findViewById(R.id.vf_currentfile);
		contenitore = (ScrollView) contentView.findViewById(R.id.scrollcontainer);
		_to = (AutoCompleteTextView) contentView.findViewById(R.id.sf_a);
		_to.setAdapter(emailSuggestion);
		_sub = (EditText) contentView.findViewById(R.id.sf_sub);
		_pw = (EditText) contentView.findViewById(R.id.sf_password);
		_sub.setText(String.format(getString(R.string.share_default_obj), ((veltaroApp)(getActivity().getApplication())).getCurrentUser()));
		_shareBtn = (Button) contentView.findViewById(R.id.sf_share);
		_validita = (SeekBar) contentView.findViewById(R.id.sf_seek);

		_validitalabel = (TextView) contentView.findViewById(R.id.sf_validita);
		openEmailbtm = (ImageButton) contentView.findViewById(R.id.imageButton1);
		emailPanel = (LinearLayout) contentView.findViewById(R.id.emailPanel);
		emailAreaPanel = (LinearLayout) contentView.findViewById(R.id.emailAreaPanel);
		emailLabelText = (CustomFontTextView) contentView.findViewById(R.id.emailLabelText);
		
		ToggleButton fb = (ToggleButton) contentView.findViewById(R.id.fbSwitch);
		ToggleButton twi = (ToggleButton) contentView.findViewById(R.id.twitterSwitch);
			if(DEBUG)Log.d(TAG, "Facebook Valore corrente:"+this.sendFacebook);
			// Both toggles start unchecked; userFacebook is only raised here, never cleared, and
			// the change listener is attached after this setChecked, so the initial state sends no
			// broadcast.
			sendFacebook = false;
			sendTwitter = false;
			fb.setChecked(false);
			twi.setChecked(false);
			
			if (getActivity() instanceof main_tablet) sendFacebook = ((main_tablet)getActivity()).initFacebook();
			
			if (sendFacebook )userFacebook = true;
			
			fb.setChecked(userFacebook);	
			// When the user turns Facebook on before it is authorized, setChecked(false) re-enters
			// this listener synchronously with false, leaving userFacebook false, and the
			// broadcast requests login; enableFacebook later checks the toggle.
			fb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					userFacebook = isChecked;
					CheckToEnableShare();
				
					if (!sendFacebook &&userFacebook)
					{
						if(memopalapp.isDebug())Log.d(TAG, "Facebook Perms Request:"+Arrays.toString(commonFunction.getFacebookPermissions()));
						Intent autFB = new Intent("request_facebook_login");
						showLoading();
						ToggleButton fb = (ToggleButton) contentView.findViewById(R.id.fbSwitch);
						fb.setChecked(false);
						//richiesta di auth FB
						getActivity().sendBroadcast(autFB);
					}
					
					CheckToEnableShare();
				}
			});
		
		
			if (getActivity() instanceof main_tablet){
				if (commonFunction.isDEBUG)Log.e("TEST", "Verifica twitter...");
				// Unlike Facebook, the user's Twitter choice is set straight from the host's
				// availability, and the toggle is checked before its listener is attached.
				sendTwitter = ((main_tablet)getActivity()).EnableTwitter();
				userTwitter = sendTwitter;
			}
			twi.setChecked(sendTwitter);
			
			twi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					userTwitter=isChecked;
					
					// The same revert-and-broadcast flow as Facebook, with the action
					// "share_twitter"; enableTwitter turns the toggle back on.
					if (!sendTwitter && userTwitter)
					{
						//messaggio di auth
						
						Intent autTW = new Intent("share_twitter");
						
						ToggleButton twi = (ToggleButton) contentView.findViewById(R.id.twitterSwitch);
						twi.setChecked(false);
						//richiesta di auth TW
						showLoading();
						getActivity().sendBroadcast(autTW);
						
						CheckToEnableShare();
					}
					
					CheckToEnableShare();
				}
			});
		

		/*
		 * Listener
		 */
		_to.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
				// The recipient field's action key moves focus to the subject; returning false
				// leaves the default handling in place.
				_sub.requestFocus();
				return false;
			}
		});

		_sub.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				_pw.requestFocus();
			
					return false;
				}
		});

		_pw.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// The password field's action key hides the soft keyboard instead of moving focus.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_pw.getWindowToken(), 0);
				
				return false;
			}
		});
		
		// The slider has four steps, 0 to 3, and starts at 3, meaning unlimited; the label is set
		// by hand because the listener is attached after setProgress.
		_validita.setMax(3);
		_validita.setProgress(3);
		_validitalabel
				.setText(getString(R.string.share_label) + ": " + getString(R.string.vf_unlimited));
		_validita
				.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						String valore;
						// Step 0 shows 1 day, 1 shows 7 days, 2 shows 30 days and 3 shows
						// unlimited; ShareMe converts the same steps into hours.
						if (progress < 1)
							valore = "1 " + getString(R.string.share_day);
						else if (progress < 2)
							valore = "7 " + getString(R.string.share_days);
						else if (progress < 3)
							valore = "30 " + getString(R.string.share_days);
						else
							valore = getString(R.string.vf_unlimited);
						_validitalabel.setText(getString(R.string.share_label) + ": "
								+ valore);

					}
				});

		_shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(DEBUG)Log.d(TAG, "Condividi");

				ShareMe();

			}
		});
		
		

		// The email panel starts hidden, matching emailPanelVisible = false.
		emailPanelVisible = false;
		emailPanel.setVisibility(View.GONE);
		emailAreaPanel.setClickable(true);
		emailAreaPanel.setOnClickListener(apriMailPanel);
		openEmailbtm.setOnClickListener(apriMailPanel);
		emailLabelText.setOnClickListener(apriMailPanel);
		
		_to.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Re-checks the button after every edit, and after a suggestion is picked, so
				// typing a valid address can enable sharing.
				CheckToEnableShare();
			}
		});
		
		_to.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckToEnableShare();
			}
        });		

		CheckToEnableShare();
		// Clears any spinner left visible from a previous auth request.
		hideLoading();
		
	}
	
	private void LoadFileData() {

		if (DEBUG)Log.d(TAG, "sto leggendo il file");

		if (myfile == null)
			myfile = getArguments().getParcelable("file");
		currentFile.setText(myfile.getName());
		_shareBtn.setEnabled(true);
		icona.setVisibility(View.GONE);

	}

	/**
	 * Funzione di share
	 */
	private void ShareMe() {

		boolean validEmail  =true;
		String to = _to.getText().toString().trim();
		String sub = _sub.getText().toString().trim();
		String pw = _pw.getText().toString().trim();
		// Slider steps become hours: 0 gives 24, 1 gives 168, 2 gives 720, and 3 gives -1 for
		// unlimited, passed to the listener as the string "-1".
		int progress = _validita.getProgress();
		int realProgress;

		Context current = getActivity();

		// calcolo le ore

		if (progress < 1)
			realProgress = 24;
		else if (progress < 2)
			realProgress = 7 * 24;
		else if (progress < 3)
			realProgress = 30 * 24;
		else
			realProgress = -1;

		//se l'indirizzo e' vuoto o e' il valore di default non e' valido
		if (to.length() == 0 || to.equalsIgnoreCase("a:"))validEmail = false;
		
		//Se non e' stato inserito niente di giusto per l'email e nessun social e' selezionato svuoto il destinatario.
		if (!userTwitter && !userFacebook && !validEmail) {
			// Only an empty recipient or "a:" counts as invalid here, a looser test than
			// checkEmail; with no social choice, the recipient is blanked and an error shown, yet
			// the listener is still called.
			to="";
			Toast.makeText(current, current.getString(R.string.share_error1), Toast.LENGTH_SHORT).show();
		}

		// An empty subject only shows a warning; sharing goes on.
		if (sub.length() == 0) {
			Toast.makeText(current, current.getString(R.string.share_error3), Toast.LENGTH_SHORT).show();
		}

		// Reports the social choices, recipient, hours, file, subject and password; with no
		// listener set nothing is reported, and the dialog closes either way.
		if (onendshare!=null)onendshare.onEndShare(userFacebook, userTwitter, to, String.valueOf(realProgress), myfile, sub, pw);
		dismiss();
	}
}

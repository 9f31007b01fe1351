/*
 * Shows a dialog in which the user shares one file by email and, optionally, on Facebook and
 * Twitter. onCreateDialog loads email suggestions from the app's provider, inflates the layout,
 * wires the controls in initLayout, fills in the file name and sets the share button state. Each
 * social toggle keeps two flags: the user's choice (userFacebook/userTwitter) and whether the host
 * activity reports the service ready (sendFacebook/sendTwitter). Turning a toggle on while its
 * service is not ready sends a login broadcast and shows a loading view. enableFacebook and
 * enableTwitter are the entry points that later switch the toggle on with the outcome. Pressing
 * share passes the inputs and the file to the EndShareListener and closes the dialog.
 */
package com.veltaro.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

@TargetApi(11)
public class share_tablet extends DialogFragment
{

	/**
	 * Inflated in onCreateDialog, and every view lookup goes through it, so enableTwitter,
	 * enableFacebook and CheckToEnableShare must only run after the dialog has been created.
	 */
	private View	                      contentView;
	private ImageView	                  icona;
	/**
	 * This dialog's own file; newInstance also keeps it in the arguments, so a dialog restored
	 * after a restart shares the same file.
	 */
	private FileNode                    myfile;
	// valori della schermata
	private TextView	                  currentFile;
	private ScrollView	               contenitore;

	private AutoCompleteTextView	      _to;
	private EditText	                  _sub;
	private EditText	                  _pw;
	private SeekBar	                  _validita;
	private TextView	                  _validitalabel;
	private Button	                     _shareBtn;
	private final static String	      TAG    = "share_tablet";

	/**
	 * Static, so it is shared by every instance; it is set in onCreateDialog and read later by the
	 * Facebook toggle listener.
	 */
	private static veltaroApp	         memopalapp;
	private ImageButton	               openEmailbtm;
	private LinearLayout	               emailPanel;
	/**
	 * Mirrors whether emailPanel is shown; only apriMailPanel flips it.
	 */
	private boolean	                  emailPanelVisible;
	private LinearLayout	               emailAreaPanel;

	/**
	 * Both are static and are assigned only when the app has an email provider; otherwise they
	 * keep whatever an earlier dialog stored, or stay null.
	 */
	protected static EmailProviderAbstract	      emailProvider;
	protected static EmailProviderAdapterAbstract	emailSuggestion;
	private Cursor	                              emailCursor;
	CustomFontTextView	                        emailLabelText;

	/**
	 * The send flags hold what the host activity reports as ready; the user flags hold what the
	 * toggles ask for, and only the user flags reach onEndShare.
	 */
	private boolean	                  sendFacebook;
	private boolean	                  sendTwitter;
	private boolean	                  userFacebook;
	private boolean	                  userTwitter;
	private String	                     fileSocialUrl;

	/**
	 * Starts true so that logging happens until onCreateDialog replaces it with the application's
	 * debug setting.
	 */
	private boolean	                  DEBUG  = true;

	// gestisce l'interfaccia per i messaggi di ritorno da main.
	private EndShareListener	         onendshare;

	/**
	 * Both flags are set before setChecked because setChecked fires the toggle listener: with
	 * sendTwitter already true, the listener sees nothing to request and sends no second
	 * broadcast. With value false, the listener only clears userTwitter.
	 */
	public void enableTwitter(boolean value)
	{
		ToggleButton twi = (ToggleButton) contentView.findViewById(R.id.twitterSwitch);
		sendTwitter = value;
		userTwitter = value;
		if (twi != null)
		{
			twi.setChecked(value);
			if (value)
				CheckToEnableShare();
		}
		// Clears the loading view that the toggle listener showed when it asked for login.
		hideLoading();
	}

	public void enableFacebook(boolean value)
	{
		ToggleButton fb = (ToggleButton) contentView.findViewById(R.id.fbSwitch);
		sendFacebook = value;
		userFacebook = value;
		if (fb != null)
		{
			fb.setChecked(value);
			if (value)
				CheckToEnableShare();
		}
		if (DEBUG)
			Log.d(TAG, "Impostato il value di Facebook:" + value);
		hideLoading();
	}

	/**
	 * Re-reads readiness from the host each time the fragment resumes, for example after returning
	 * from a login screen.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if (commonFunction.isDEBUG)
			Log.e("TEST", "Resume del fragmet");
		sendFacebook = false;
		sendTwitter = false;
		if (this.getActivity() instanceof main_tablet)
			sendFacebook = ((main_tablet) this.getActivity()).initFacebook();
		if (this.getActivity() instanceof main_tablet)
			sendTwitter = ((main_tablet) this.getActivity()).EnableTwitter();

		if (commonFunction.isDEBUG)
			Log.e("TEST", "Facebook can Enable:" + sendFacebook);
		if (commonFunction.isDEBUG)
			Log.e("TEST", "Twitter can Enable:" + sendTwitter);

		try
		{
			// Only a checked toggle is touched. It stays on if the service is still ready;
			// otherwise setChecked(false) runs its listener, which clears the matching user flag
			// without sending a new request.
			ToggleButton twi = (ToggleButton) contentView.findViewById(R.id.twitterSwitch);
			if (twi != null && twi.isChecked())
				twi.setChecked(sendTwitter);
		}
		catch (Exception e)
		{
		}

		try
		{
			ToggleButton fb = (ToggleButton) contentView.findViewById(R.id.fbSwitch);
			if (fb != null && fb.isChecked())
				fb.setChecked(sendFacebook);
		}
		catch (Exception e)
		{
		}

		hideLoading();
	}

	public View getContentView()
	{
		return contentView;
	};

	public void setOnEndShareListener(EndShareListener current)
	{
		onendshare = current;
	}

	/**
	 * The "file" key must match the one LoadFileData reads back when the field is empty after the
	 * fragment is recreated.
	 */
	public static share_tablet newInstance(FileNode	sharethis)
	{
		share_tablet frag = new share_tablet();
		frag.setFile(sharethis);
		Bundle args = new Bundle();
		args.putParcelable("file", sharethis);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Imposta il file che possiamo condividere
	 * 
	 * @param mt
	 */
	public void setFile(FileNode mt)
	{
		myfile = mt;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Kept in the static field so the toggle listeners can reach the application after this
		// method returns.
		memopalapp = (veltaroApp) this.getActivity().getApplication();
		DEBUG = memopalapp.isDebug();

		if (DEBUG)
			Log.d(TAG, "Avvio share Tablet! Degub mode:" + DEBUG + " Applicazione Corrente:"
			    + this.getActivity().getApplication().getClass());

		// verifica se e' presente il provider di email se ok carica i dati pù per le
		// email .. annesso dell'utente
		emailProvider = memopalapp.getEmailProvider();
		if (emailProvider != null)
		{
			if (DEBUG)
				Log.d(TAG, "INIT EMAILCURSOR");
			// Selects the provider rows whose title column is not null, in the provider's default
			// order; the adapter built on this cursor supplies the recipient suggestions.
			emailCursor = this.getActivity().getContentResolver()
			    .query(
					emailProvider.getCONTENT_URI(),
					emailProvider.getProjection(),
					emailProvider.getTitle() + " IS NOT NULL ",
					null,
					emailProvider.getDefaultSort());

			if (DEBUG)
				Log.d(TAG, "INIT EMAILSUGGESTION");
			// cursore per il provider .
			emailSuggestion = memopalapp.getEmailProviderAdapter(this.getActivity(), emailCursor);
		}
		// usiamo un dialog ..
		AlertDialog.Builder biuldo = new AlertDialog.Builder(this.getActivity());
		biuldo.setTitle(R.string.vf_share);
		LayoutInflater x = this.getActivity().getLayoutInflater();
		// The order matters: initLayout needs the inflated views and attaches emailSuggestion,
		// LoadFileData fills views that initLayout looked up, and the final CheckToEnableShare
		// replaces LoadFileData's unconditional enable with a state that matches the inputs.
		contentView = x.inflate(R.layout.share_tabletlayout, null);
		initLayout();
		LoadFileData();
		biuldo.setView(contentView);
		CheckToEnableShare();

		return biuldo.create();
	}

	/**
	 * The null checks let this and hideLoading run before inflation or on a layout without the
	 * loading view.
	 */
	private void showLoading()
	{
		if (contentView != null && contentView.findViewById(R.id.share_loading_view) != null)
			contentView.findViewById(R.id.share_loading_view).setVisibility(View.VISIBLE);
	}

	private void hideLoading()
	{
		if (contentView != null && contentView.findViewById(R.id.share_loading_view) != null)
			contentView.findViewById(R.id.share_loading_view).setVisibility(View.GONE);
	}

	/**
	 * verifica se si condivide verso /dal server o verso twitter abilita il bottone !
	 */
	private void CheckToEnableShare()
	{
		// The button stays enabled when either social toggle is checked, even with no recipient.
		// With both toggles off, an empty or invalid address disables it; for example, an empty
		// field with Facebook checked is enabled, and the same field with both off is disabled.
		boolean enableShare = true;

		ToggleButton fb = (ToggleButton) contentView.findViewById(R.id.fbSwitch);
		ToggleButton twi = (ToggleButton) contentView.findViewById(R.id.twitterSwitch);

		if (DEBUG)
			Log.d("share",
			    "check fb(" + fb.isChecked() + ") tw(" + twi.isChecked() + ") text(" + _to.getText().toString() + ")");

		boolean isEmailValid = utilities.checkEmail(_to.getText().toString().trim());
		
		if(commonFunction.isDEBUG)
			Log.e("TEST", "TWITTER:"+ twi.isChecked());

		if (!fb.isChecked() && !twi.isChecked()) // non postiamo né su facebook né
		                                         // twitter
			if (_to.getText().toString().trim().length() == 0 || !isEmailValid)
				enableShare = false; // verifichiamo se l'utente ha messo almeno una
			                          // mail ..
		_shareBtn.setEnabled(enableShare);
	}

	/**
	 * Effettua l'inizilizzazione della schermata.
	 */
	private void initLayout()
	{
		icona = (ImageView) this.contentView.findViewById(R.id.vf_img);
		currentFile = (TextView) this.contentView.findViewById(R.id.vf_currentfile);
		contenitore = (ScrollView) this.contentView.findViewById(R.id.scrollcontainer);
		_to = (AutoCompleteTextView) this.contentView.findViewById(R.id.sf_a);
		// emailSuggestion may be null here when the app has no email provider, and then no
		// suggestions appear.
		_to.setAdapter(emailSuggestion);

		_sub = (EditText) this.contentView.findViewById(R.id.sf_sub);
		_pw = (EditText) this.contentView.findViewById(R.id.sf_password);

		// Prefills the subject by formatting the default-subject string with the current user.
		_sub.setText(String.format(getString(R.string.share_default_obj),
		    ((veltaroApp) this.getActivity().getApplication()).getCurrentUser()));

		_shareBtn = (Button) contentView.findViewById(R.id.sf_share);
		_validita = (SeekBar) this.contentView.findViewById(R.id.sf_seek);
		_validitalabel = (TextView) this.contentView.findViewById(R.id.sf_validita);
		openEmailbtm = (ImageButton) contentView.findViewById(R.id.imageButton1);

		emailPanel = (LinearLayout) contentView.findViewById(R.id.emailPanel);
		emailAreaPanel = (LinearLayout) contentView.findViewById(R.id.emailAreaPanel);
		emailLabelText = (CustomFontTextView) contentView.findViewById(R.id.emailLabelText);

		ToggleButton tbFB = (ToggleButton) contentView.findViewById(R.id.fbSwitch);
		ToggleButton tbTWI = (ToggleButton) contentView.findViewById(R.id.twitterSwitch);

		if (DEBUG)
			Log.d(TAG, "Facebook Valore corrente:" + sendFacebook);
		// Both toggles are reset and set again before their listeners are attached, so these
		// setChecked calls send no login broadcast during setup.
		sendFacebook = false;
		sendTwitter = false;
		tbFB.setChecked(false);
		tbTWI.setChecked(false);

		// Check if Facebook work..
		if (this.getActivity() instanceof main_tablet)
			sendFacebook = ((main_tablet) this.getActivity()).initFacebook();

		// Facebook readiness can only turn the user's choice on here; if it is not ready, the
		// toggle shows the userFacebook value already held (false on a new instance).
		if (sendFacebook)
			userFacebook = true;

		tbFB.setChecked(userFacebook);
		tbFB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// If the service is not ready, the toggle is unchecked inside this listener, which
				// re-enters it with false and clears userFacebook. After the broadcast the user's
				// choice is therefore off until enableFacebook(true) arrives.
				userFacebook = isChecked;
				CheckToEnableShare();
				if (!sendFacebook && userFacebook)
				{
					if (memopalapp.isDebug())
						Log.d(TAG, "Facebook Perms Request:" + Arrays.toString(commonFunction.getFacebookPermissions()));

					Intent autFB = new Intent("request_facebook_login");
					showLoading();
					((ToggleButton) contentView.findViewById(R.id.fbSwitch)).setChecked(false);
					getActivity().sendBroadcast(autFB);
				}
				CheckToEnableShare();
			}
		});

		if (this.getActivity() instanceof main_tablet)
		{
			if(commonFunction.isDEBUG)
				Log.e("TEST", "Verifica twitter...");
			// Unlike Facebook, Twitter readiness sets both flags, so a ready service starts with
			// the toggle on and a service that is not ready starts with it off.
			sendTwitter = ((main_tablet) this.getActivity()).EnableTwitter();
			userTwitter = sendTwitter;
		}

		tbTWI.setChecked(sendTwitter);
		tbTWI.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				userTwitter = isChecked;
				if (!sendTwitter && userTwitter)
				{
					// Same request path as Facebook: the toggle is unchecked by re-entering this
					// listener, then loading is shown and the "share_twitter" broadcast is sent.
					Intent autTW = new Intent("share_twitter");
					((ToggleButton) contentView.findViewById(R.id.twitterSwitch)).setChecked(false);
					showLoading();
					getActivity().sendBroadcast(autTW);
					CheckToEnableShare();
				}
				CheckToEnableShare();
			}
		});

		_to.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The editor actions move focus from recipient to subject, then to password, and
				// the last one hides the keyboard; returning false leaves the default handling in
				// place.
				_sub.requestFocus();
				return false;
			}
		});

		_sub.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				_pw.requestFocus();
				return false;
			}
		});
		_pw.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				    Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_pw.getWindowToken(), 0);

				return false;
			}
		});
		// Positions 0 to 3; it starts at 3 (unlimited) and the label is set by hand because the
		// listener is attached afterwards.
		_validita.setMax(3);
		_validita.setProgress(3);
		_validitalabel.setText(getString(R.string.share_label) + ": " + getString(R.string.vf_unlimited));
		_validita.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				String valore;
				// Position 0 shows 1 day, 1 shows 7 days, 2 shows 30 days and 3 shows unlimited.
				// These must match the hour values chosen in ShareMe.
				if (progress < 1)
					valore = "1 " + getString(R.string.share_day);
				else
					if (progress < 2)
						valore = "7 " + getString(R.string.share_days);
					else
						if (progress < 3)
							valore = "30 " + getString(R.string.share_days);
						else
							valore = getString(R.string.vf_unlimited);
				_validitalabel.setText(getString(R.string.share_label) + ": " + valore);
			}
		});

		_shareBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (DEBUG)
					Log.d("share_tablet", "Condividi");
				ShareMe();
			}
		});

		// The panel starts hidden, and three views share apriMailPanel so that tapping any of them
		// toggles it.
		emailPanelVisible = false;
		emailPanel.setVisibility(View.GONE);
		emailAreaPanel.setClickable(true);
		emailAreaPanel.setOnClickListener(apriMailPanel);
		openEmailbtm.setOnClickListener(apriMailPanel);
		emailLabelText.setOnClickListener(apriMailPanel);

		_to.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Re-checks the button after every edit of the recipient, and again when a
				// suggestion is picked.
				CheckToEnableShare();
			}
		});

		_to.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				CheckToEnableShare();
			}
		});

		CheckToEnableShare();
		hideLoading();
	}

	/**
	 * In base all'oggetto cui andremo a condividere (il singolo file) andremo a leggere i dati ...
	 */
	private void LoadFileData()
	{
		if (DEBUG)
			Log.d(TAG, "sto leggendo il file");
		// After a restart the field is empty and the file comes from the arguments set by
		// newInstance; one of the two must hold a file, since its name is read next.
		if (myfile == null)
			myfile = getArguments().getParcelable("file");
		currentFile.setText(myfile.getName());
		// Enables the button only for the moment; onCreateDialog calls CheckToEnableShare right
		// after this method.
		_shareBtn.setEnabled(true);

		icona.setVisibility(View.GONE);

	}

	/**
	 * Andremo a condividere il file
	 */
	private void ShareMe()
	{
		String to = _to.getText().toString().trim();
		String sub = _sub.getText().toString().trim();
		String pw = _pw.getText().toString().trim();

		int progress = _validita.getProgress();
		int realProgress;

		Context current = this.getActivity();

		// Maps the bar position to hours: 0 gives 24, 1 gives 168, 2 gives 720 and 3 gives -1 for
		// no limit. For example, position 2 is sent as the string "720".
		if (progress < 1)
			realProgress = 24;
		else
			if (progress < 2)
				realProgress = 168;
			else
				if (progress < 3)
					realProgress = 720;
				else
					realProgress = -1; // infinite

		// This test is looser than CheckToEnableShare: any non-empty text other than "a:" counts.
		boolean validEmail = (to.length() != 0 && !to.equalsIgnoreCase("a:"));
		if (!userTwitter && !userFacebook && !validEmail)
		{
			// The error toast does not stop the share: the listener still gets an empty recipient,
			// and the dialog still closes.
			to = "";
			Toast.makeText(current, current.getString(R.string.share_error1), Toast.LENGTH_SHORT).show();
		}

		// An empty subject only produces a toast; the empty text is still passed on.
		if (sub.length() == 0)
			Toast.makeText(current, current.getString(R.string.share_error3), Toast.LENGTH_SHORT).show();

		// With no listener set, pressing share only closes the dialog.
		if (onendshare != null)
			onendshare.onEndShare(
			    userFacebook,
			    userTwitter,
			    to,
			    String.valueOf(realProgress),
			    myfile,
			    sub,
			    pw); // abbiamo posto la condivisione sempre come file !
		this.dismiss();
	}

	/**
	 * Destinazioni della condivisione
	 */
	private static enum ShareAction
	{
		Facebook,
		Server,
		Twitter
	}

	ArrayList<String>	pendingShare	= new ArrayList<String>();

	View.OnClickListener	apriMailPanel	= new View.OnClickListener()
		                               {
			                               @Override
			                               public void onClick(View v)
			                               {

				                               // The button's selected state follows the panel, and
				                               // the flag is flipped only after the views have been
				                               // updated.
				                               if (emailPanelVisible)
				                               {
					                               emailPanel.setVisibility(View.GONE);
					                               openEmailbtm.setSelected(false);
				                               }
				                               else
				                               {
					                               openEmailbtm.setSelected(true);
					                               emailPanel.setVisibility(View.VISIBLE);
				                               }
				                               emailPanelVisible = !emailPanelVisible;
			                               }
		                               };

}

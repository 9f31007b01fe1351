/*
 * Combines a text field and a voice-search button, inflated from a layout, into one search bar.
 * Text and listener calls are forwarded to the inner EditText. The voice button stays disabled
 * until setSearchActivity supplies an activity and some installed activity handles speech
 * recognition. A click then starts the recognizer with a pending intent that delivers its result
 * as an ACTION_SEARCH to that activity's component.
 */
package com.veltaro.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaro.R;
import com.veltaro.utility.commonFunction;

import java.util.List;

public class SearchEditBar extends LinearLayout {
	/**
	 * Last text written by setText or read by getText; it does not follow typing in the field.
	 */
	private String    _currentText;	
	private EditText _editText;
	private ImageButton _speakButton;
    /**
     * The listeners are kept even when the inner field is absent, as in the layout editor preview.
     */
    private TextView.OnEditorActionListener mEditorActionListener;
    private View.OnFocusChangeListener mFocusChangeListener;
    private View.OnKeyListener mKeyListener;
    /**
     * Target of the voice search result; createVoiceAppSearchIntent reads its component name, so
     * it must be set before a voice click.
     */
    private Activity mSearchActivity;
    /**
     * Static, so all instances share it and each initSelf replaces it with an equivalent new
     * intent.
     */
    private static Intent mVoiceAppSearchIntent;
    public void setSearchActivity (Activity value) {
    	mSearchActivity=value;
    	// Re-checks voice support now that an activity is known; the check in initSelf ran without
    	// one.
    	_speakButton.setEnabled(hasVoiceSearch());
    }
	public void setText(String value) {
		_currentText=value;
		_editText.setText(_currentText);
	}
	public Editable getText() {
		// Refreshes _currentText and returns the live Editable, so edits made through it change
		// the field directly.
		_currentText =_editText.getText().toString();
		return _editText.getText(); 
	}
	public SearchEditBar(Context context) {
		super(context);	
		// Skips inflation in the layout editor preview, leaving the child views null; the listener
		// setters check for that.
		if (!isInEditMode())
		      initSelf(context);
	}
	public SearchEditBar(final Context context, AttributeSet attrs) {
		super(context, attrs);		
		if (!isInEditMode())
		      initSelf(context);
	}
	private void initSelf(Context context){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.searcheditbar, this,true);
		
		mVoiceAppSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The new-task flag allows starting the recognizer from the view's context, which need not
		// be an activity.
		mVoiceAppSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		_editText=(EditText)findViewById(R.id.searchText);
		_speakButton = (ImageButton)findViewById(R.id.search_voice_btn);
        // The hint is a string resource formatted with the app name.
        _editText.setHint(context.getString(R.string.search_hint2, commonFunction.getAppName()));
        
		// A fresh instance has no search activity yet, so this disables the button until
		// setSearchActivity runs.
		_speakButton.setEnabled(hasVoiceSearch());
		
		_speakButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					// Any failure while building or starting the voice intent is only logged, so a
					// click never propagates an exception.
					try {
	                    Intent appSearchIntent = createVoiceAppSearchIntent(mVoiceAppSearchIntent);
	                    getContext().startActivity(appSearchIntent);
                		
					} catch (Exception e) {
						Log.w("TEST","Could not find voice search activity");
					}
				}
			}
		);
		
	}	
	public void setOnEditorActionListener(TextView.OnEditorActionListener listener)
	{
		mEditorActionListener=listener;
		// A null listener is stored but not passed on, so the field keeps its earlier listener;
		// the focus and key setters below behave the same way.
		if (_editText!=null && listener!=null) _editText.setOnEditorActionListener(mEditorActionListener);
	}
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener)
	{
		mFocusChangeListener=listener;
		if (_editText!=null && listener!=null) _editText.setOnFocusChangeListener(mFocusChangeListener);
	}
	public void setOnKeyListener(View.OnKeyListener listener)
	{
		mKeyListener=listener;
		if (_editText!=null && listener!=null) _editText.setOnKeyListener(mKeyListener);
	}
    private boolean hasVoiceSearch() {
        boolean hasVoiceSearch = false;
        if (mSearchActivity != null) {
            PackageManager pm = getContext().getPackageManager();
            // Any activity matching the speech action counts; flag 0 applies no extra filtering.
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0) {
               hasVoiceSearch = true;
            }
        }
        return hasVoiceSearch;
	}
	
    private Intent createVoiceAppSearchIntent(Intent baseIntent) {
        ComponentName searchActivity = mSearchActivity.getComponentName();       
        
        // search intent that the recognizer fires at the search activity with the results
        Intent queryIntent = new Intent(Intent.ACTION_SEARCH);
        queryIntent.setComponent(searchActivity);
        // The recognizer fires this one-shot pending intent, with the bundle below added, to hand
        // its result to the search activity as a search.
        PendingIntent pending =PendingIntent.getActivity(getContext(), 0, queryIntent,
                PendingIntent.FLAG_ONE_SHOT);
        Bundle queryExtras = new Bundle();
        
        // marks the search as started by voice
        queryExtras.putBoolean("flagVoice", true);

        // Copies the shared base intent so the extras go on a new intent and the static one stays
        // unchanged.
        Intent voiceIntent = new Intent(baseIntent);
        String languageModel = RecognizerIntent.LANGUAGE_MODEL_FREE_FORM;
        String prompt = null;
        String language = null;
        // Only the best match is requested.
        int maxResults = 1;
        
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, languageModel);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                searchActivity == null ? null : searchActivity.flattenToShortString());
        voiceIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT,
                pending);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE,
                queryExtras);
        // The voice flag is set here and in the pending-intent bundle, so both the recognizer
        // request and the resulting search carry it.
        voiceIntent.putExtra("flagVoice", true);
        
        return voiceIntent;
    }	
	
}

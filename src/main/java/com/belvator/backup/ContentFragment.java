/*
 * Shows a list of file nodes in one of two modes, most recent files or search results, and reacts
 * to taps, long presses and pull-to-refresh on that list. A load starts in refreshNodes, which
 * calls the LoadAync task directly. The task asks ResultObservable to send a most-recent or search
 * request through its request manager. When the response arrives, ResultObservable parses the XML
 * into a shared FilesAdapter and notifies ResultObserver, which calls updateListView to show
 * either the list or the no-result panel. The search bar, the quick-tag grid and the quick-search
 * broadcast all set currentQuery and currentQuick, and modoContent decides which request is sent.
 * Views, mResult and caricatore are built in onCreateView, the receiver is registered in onResume
 * and unregistered in onPause, and a chosen node is handed to the title fragment tagged
 * "mainTITLE".
 */
package com.belvator.backup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.veltaro.adapter.FilesAdapter;
import com.veltaro.dati.FileNode;
import com.veltaro.dati.FileNodeContentHandler;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.utilities;
import com.veltaro.widget.SearchButtons;
import com.veltaro.widget.SearchButtonsListener;
import com.veltaro.widget.SearchEditBar;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.xml.sax.SAXException;

/**
 * Classe principale per la gestione del Fragment del ContentAreaFragment, ovvero il fragment della lista dei file all'interno del progetto.
 * <br/><br/>
 * Questa classe si occupa delle operazioni di:
 * <ul>
 * <li>Visualizzazione della lista dei file</li>
 * <li>Operazioni di ricerca e di preparazione della ricerca</li>
 * <li>Tutte le operazioni di analisi e gestione delle interazioni dell'utente.</li>
 * </ul>
 */
public class ContentFragment extends Fragment {
	
	
    /**
     * Log tag used by every debug message in this fragment.
     */
    private static final String TAG = "SHEET";
    /**
     * Application object, assigned in onActivityCreated; it supplies the debug flag, the login
     * state and the user server flags read in setNoData.
     */
    private veltaroApp memopalapp;
    
    /**
     * Node last tapped or long-pressed in the list; set back to null whenever the mode changes or
     * a search is rejected as too short.
     */
    private FileNode currentNode;
    /**
     * Current display mode; it stays null until onCreateView or onActivityCreated sets it, and
     * caricaNodi uses it to pick the request type.
     */
    private Comandi modoContent;
    /**
     * Set by AggiornaNodi and read by refreshNodes and LoadAync to ask for a cache-overriding
     * load; refreshNodes clears it once the load has been started.
     */
    private boolean refreshing;
    
    private LinearLayout waitpanel;
    private View mContentView;
    /**
     * Non-null while the contextual action mode started by a long press on the content view is
     * running; onDestroyActionMode sets it back to null.
     */
    private ActionMode mCurrentActionMode;
    /**
     * Loading overlay added by showLoading and removed by hideLoading; null when no overlay is on
     * screen.
     */
    private loadingView loader;
	private RelativeLayout linearLayout1;
	
	//---  Lista dei file ------
	private PullToRefreshListView listaR;
	
	//---  No Result -----------
	private PullToRefreshScrollView noResult;
	private TextView noResultText;
	
	//---- Loader dei dati ------
	private LoadAync caricatore;
	/**
	 * Created in onCreateView; owns the request manager and the FilesAdapter that every load
	 * refills.
	 */
	private ResultObservable mResult;
    
	//---- Search Mode ---------
	private SearchEditBar searchText;
	private ImageButton startSearchBtm;
	private SearchButtons gesToolbar;
	private LinearLayout mSearchView;
	
    /**
     * Registered on mResult in onCreateView so that each finished load calls updateListView.
     */
    private ResultObserver mResultObserver= new ResultObserver();
    /**
     * Set to true at the end of every updateListView pass, including passes that end in the
     * no-data view.
     */
    private boolean loadedData = false;

	/**
	 * Starts from the static flag and is replaced by the application's isDebug value in
	 * onActivityCreated.
	 */
	private boolean DEBUG=commonFunction.isDEBUG;
    
    /**
     * Tiene in memoria se l'open ha mezzo cache sulle richieste, cio√® non setta il refresh nella richiesta.
     */
    private boolean useCache = false;
    
    /**
     * Copy of the "searchmode" argument; onResume acts on it once and then sets it back to false.
     */
    private boolean startInSearchMode= false;
    /**
     * Set to true on each onResume so that the first too-short search check after resuming shows
     * no toast; both checks clear it after use.
     */
    private boolean firstOpen = false;
    
    /**
     * String query che rappresenta la ricerca corrente. <br/>
     * Serve per sapere il termine della ricerca corrente ed avere la possibilita di salvare le query all'uscita per poterle recuperare nella nuova schermata.
     */
	private String currentQuery="";	

	 /**
     * String QuickQuery che rappresenta la ricerca Quick di tags.<br/>
     *  Serve per sapere il termine della ricerca corrente ed avere la possibilita di salvare le query all'uscita per poterle recuperare nella nuova schermata.
     */
	private String currentQuick="";
	
	/**
	 * Last non-empty query read from the main activity's search params in onResume; it keeps its
	 * previous value when the stored query is empty, and it is passed to setSearchMode.
	 */
	private String oldQuery="";

	/**
	 * Returns null until a mode has been assigned.
	 */
	public Comandi getModoContent() {
		return modoContent;
	}


	/**
	 * Restituisce un'istanza di questo fragment
	 * @param searchmode Impostare a  vero se si vuole avviare in ricerca
	 * @param tmpquery  Se si specifica una query, automaticamente viene settato in ricerca.
	 * @return Nuova istanza del fragment.
	 */
	public static ContentFragment newInstance(boolean searchmode, String tmpquery){
		// Arguments are stored in the Bundle and read back in onCreateView; the special value
		// "##SEARCHMODE##" as tmpquery opens search mode with an empty query.
		ContentFragment mFrag= new ContentFragment();
		 Bundle args = new Bundle();
		 args.putString("tmpquery", tmpquery);
		 args.putBoolean("searchmode", searchmode);
		 mFrag.setArguments(args);
		return mFrag;
	}

    /**
     * Saves the query, the quick value and the mode ordinal, using the most-recent ordinal when no
     * mode is set yet; onActivityCreated only logs the saved query and then resets both strings.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
        if(DEBUG) Log.d(TAG,"Get the configuration");
    	outState.putString("currentQuery", currentQuery);
    	outState.putString("currentQuick", currentQuick);
        if(modoContent!=null)
            outState.putInt("currentMode", getModoContent().ordinal());
        else
        	 outState.putInt("currentMode", Comandi.mostrecent.ordinal());
    	super.onSaveInstanceState(outState);
    }//fine saved instace state.

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// The host application must be a veltaroApp, or this cast throws.
	memopalapp=(veltaroApp)getActivity().getApplication();
	DEBUG= memopalapp.isDebug();

    if(DEBUG) Log.d(TAG,"Creo Activity Content...");
    if(savedInstanceState!=null){
    if(DEBUG)Log.d(TAG,"Saved State: "+savedInstanceState.getString("currentQuery"));
    }

    // Both strings start empty here; in search mode onResume reloads them from the main activity's
    // stored search params.
    currentQuery="";
	currentQuick="";
    if(DEBUG)  Log.d(TAG,"Richiesto Cosa:"+modoContent);
    if(modoContent==null)
    	modoContent=Comandi.mostrecent;
    

	try{
	// Any failure here, such as a failed cast or a detached fragment, is caught and only logged,
	// so activity creation continues.
	TitlesFragment titleFrag=(TitlesFragment)getActivity().getFragmentManager().findFragmentByTag("mainTITLE");
	if(titleFrag!=null){
		titleFrag.setTitle(getString(R.string.mostrecent_label),-1);
		titleFrag.hideActionDialog();
	}
    
	}catch(Exception ex){
		if(DEBUG) Log.d(TAG,"OnActCreated(err): "+ex);
		ex.printStackTrace();
	}//fine try catch
	if(DEBUG) Log.d(TAG,"Fine Created");
  }//fine onactivityCreated
	
	
	/**
	 * Takes the full text of the search bar as the query and the received value as the quick
	 * filter. It stores both on the host only when the host class is exactly main, not a subclass,
	 * and reloads only when the fragment is already in search mode.
	 */
	private void startQuickSearch(String quick){
		String action=quick;
		currentQuery=searchText.getText().toString(); //recupera la ricerca dell'utennte.
    	currentQuick=action;
    	
    	if(DEBUG)Log.d(TAG,"Avvio ricerca: Q:"+currentQuery+","+currentQuick);
    	if(getActivity().getClass().equals(main.class)){ //in ogni caso, setto i parametri (anche se sono stringhe nulle)
    		((main)getActivity()).setSearchParams(currentQuery, currentQuick);
    	}
    	    	    	
    	if(modoContent==Comandi.search){
    		AggiornaNodi();
    	}
    	
	}
	
    /**
     * Handles two broadcast actions in the same way: each calls startQuickSearch, and only when
     * the intent carries a non-null "action" extra. onResume registers it with the quick-search
     * action only.
     */
    private BroadcastReceiver mQuickSearch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(DEBUG)Log.d(TAG,"ricevo evento broadcast"+intent.getAction());
        	
        	if(intent.getAction().equals(commonFunction.getINTENT_ACTION_Main())){
        		if(DEBUG)Log.d(TAG,"Ricevo azione QuickSearch");
        			if(intent.getStringExtra("action")!=null)
        				startQuickSearch(intent.getStringExtra("action"));
        	} 
        	
        	if(intent.getAction().equals(commonFunction.getINTENT_ACTION_QuickSearch())){
        		if(DEBUG)Log.d(TAG,"Ricevo azione QuickSearch");
        			if(intent.getStringExtra("action")!=null)
        				startQuickSearch(intent.getStringExtra("action"));
        	} //fine IF
        }};	    	

	/**
	 * Removes any existing overlay first so that only one loader is ever attached. The new overlay
	 * fills linearLayout1 below the internal search box and fades in.
	 */
	private void showLoading(){
			if(loader!=null) //fallback di sicurezza
				hideLoading();
		
		
	    loader=new loadingView(getActivity());
	    RelativeLayout.LayoutParams pam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    pam.addRule(RelativeLayout.BELOW,R.id.internalSearchBox);
	    linearLayout1.addView(loader,pam);
	    loader.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
	    loader.StartAnimation();
		}

	/**
	 * Fades out, stops and detaches the overlay, then clears the field even when no overlay was
	 * present; exceptions are printed and swallowed.
	 */
	private void hideLoading(){
		try{
			if(loader!=null){
		    loader.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		    loader.StopAnimation();
		    linearLayout1.removeView(loader);
			}
		    loader=null;
			}catch(Exception es){
				es.printStackTrace();
			}
		}

	/**
	 * Without force, a reload happens only when the requested mode differs from the current one.
	 */
	public void setMode(Comandi metodo){
		setMode(metodo,false);
	}
	/**
	 * Questo metodo imposta la modalita' di visualizzazione corrente. <br/> <br/>
	 * Le modalita' di lavoro possono essere:
	 * <ul>
	 * <li>{@link Comandi#mostrecent} <br/> Visualizza l'ultimo file lavorato</li>
	 * <li>{@link Comandi#search} <br/> Visualizza il risultato di una ricerca</li>
	 * </ul>
	 * @param metodo  Modalita' che si vuole impostare.  Vedi valori {@link Comandi}
	 * @param force Consente di indicare al modulo di FORZARE il caricamento se la modalita' attiva Ã¨ uguale al comando specifico.
	 */
	public void setMode(Comandi metodo, boolean force){
		// Search box and wait panel are hidden first; the search branch below shows them again.
		if(mSearchView!=null)
			mSearchView.setVisibility(View.GONE);
			
			if(waitpanel!=null)
				waitpanel.setVisibility(View.GONE);
		
		if(modoContent!=metodo){
			//abbandonando il recent esco dal search
			
			if(modoContent==Comandi.mostrecent){
				currentQuery="";
				currentQuick="";
				if(getActivity().getClass().equals(main.class)){
					((main)getActivity()).unsetSearchParams();
				} //fine IF
				force=true;
				
			} //fine IF
			
		} //fine IF
		

		// Runs on a real mode change or when forced. It updates the title, clears the open file,
		// starts a reload and then hides the list.
		if(modoContent!=metodo || force){
		modoContent=metodo;			
			switch(modoContent){
			
			case search:{
				try{
			    	if(mSearchView!=null)
			    		mSearchView.setVisibility(View.VISIBLE);
					
					if(waitpanel!=null)
						waitpanel.setVisibility(View.VISIBLE);
					
				// In search mode the title shows the search label and icon, and the title
				// fragment's action dialog is shown.
				TitlesFragment titleFrag=(TitlesFragment)getFragmentManager().findFragmentByTag("mainTITLE");
					if(titleFrag!=null){
						titleFrag.setTitle(getString(R.string.search_label),android.R.drawable.ic_menu_search);
						titleFrag.ShowActionDialog();
					}//fine if
				
			    
			}catch(Exception ex){
				if(DEBUG)Log.d(TAG, "SetMode(content-search): "+ex);
			} //fine try/catch
			break;}
					
			default:
				{
					try{
					TitlesFragment titleFrag=(TitlesFragment)getFragmentManager().findFragmentByTag("mainTITLE");
						if(titleFrag!=null){
							titleFrag.setTitle(getString(R.string.mostrecent_label),-1);
							titleFrag.hideActionDialog();
						}
					
				}catch(Exception ex){
					if(DEBUG)Log.d(TAG, "SetMode(content-recent): "+ex);
				}
				break;}
			} //fine switch
			
			currentNode=null;
			updateFileView(null);
			
			try{
			// Errors from the reload are swallowed so that the list is still hidden below.
			refreshNodes();
			} catch (Exception e){
				if(DEBUG) Log.d(TAG,"Errore in refreshNodes");
			}
			listaR.setVisibility(View.GONE);
		} //fine IF
	 } //fine SetMode


	/**
	 * Imposta il modo di ricerca per questo fragment. Se si indicata una stringa, allora fa partire direttamente la ricerca, altrimenti aspetta la ricerca dell'utente.
	 * @param query
	 */
	public void setSearchMode(String query){
		noResultText.setText("");
		boolean forcedFlush=false;
		
		if("##SEARCHMODE##".equals(query)){
			forcedFlush=true;
			currentQuery="";
		} else
			if(query.length()>0){ //vuol dire che si sta passando una query
				if(DEBUG)Log.d(TAG, "Test Query:"+query);
				currentQuery=query;
				forcedFlush=true;
				searchText.setText(currentQuery); //imposto la stringa di ricerca.
			}
		
		// The mode is set to search before setMode is called. setMode therefore sees no change,
		// skips the clearing done when leaving most recent, keeps the query, and reloads only
		// because force is true.
		modoContent=Comandi.search;
		
		if(mSearchView!=null)
			mSearchView.setVisibility(View.VISIBLE);
		
		if(waitpanel!=null)
			waitpanel.setVisibility(View.VISIBLE);
		
		boolean newSearch=true;
		if(DEBUG)Log.d("ContentFragment", "query='"+query+"' startquery='"+currentQuery+"'");
		
        TitlesFragment titleFrag=(TitlesFragment)getFragmentManager().findFragmentByTag("mainTITLE");
        	if(titleFrag!=null){
        		if(DEBUG)Log.d(TAG, "Title frag da aggiornare");
        		titleFrag.setTitle(getString(R.string.search_label),android.R.drawable.ic_menu_search);
        		titleFrag.ShowActionDialog(); //mostro l'icona per chiudere.
		} //fine if
        
		// Example: query "ab" with empty quick gives length 2, so the reload runs, but
		// refreshNodes then rejects it as shorter than 3 characters and shows the no-result panel.
		if((currentQuery+currentQuick).length()>0 || forcedFlush){
			
			// After setMode, the file view is cleared and refreshNodes runs for the search.
			setMode(Comandi.search,true);
			if(modoContent.equals(Comandi.search) && newSearch){
				if(DEBUG)Log.d(TAG, "avvio ricerca");
				updateFileView(null);
				refreshNodes();
			} else  { //imposto il search mode
				setMode(Comandi.search);
			}
		}
		
	}
		
	public ContentFragment() {
		super();
	}
	
	
	/**
	 * Toggles the quick filter using the value mapped to the tag. If that value equals
	 * currentQuick the filter is cleared, otherwise it replaces currentQuick. The tag must be a
	 * key of the map, or the lookup result is null and equals throws.
	 */
	private void SetInnerFilter(boolean add, String taggo){
		 if(waitpanel!=null)
		      waitpanel.setVisibility(View.VISIBLE);
		
		if(utilities.getQuickSearchMap().get(taggo).equals(currentQuick)) //tolgo il tag
		    	currentQuick="";
		else
			currentQuick=utilities.getQuickSearchMap().get(taggo); //imposto il valore.
		
			
	}
	   
	 /**
	  * Hides the keyboard and needs at least 3 characters in the bar or in the quick value,
	  * otherwise it shows a toast. It then splits the bar text into quick and query parts and
	  * broadcasts the quick value.
	  */
	 private void startSeachAction(){
		 	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0); //nascondo la tastiera
	    	
	    	String currentText=searchText.getText().toString();
	    	
	    	if(currentText.length()<3 && currentQuick.length()<3){ //servono almeno 3 caratteri nella ricerca o nella Quick
	    		Toast.makeText(getActivity(), getResources().getString(R.string.search_error), 2500).show();
	    	} else {
	    	 if(DEBUG) Log.d(TAG,"Buton Search: quick:"+currentQuick);
	    	 if(DEBUG) Log.d(TAG,"Buton Search: query:"+currentQuery);
	    	 
	    	 // Example: currentQuery "report" and bar "report pdf" give quick " pdf".trim() =
	    	 // "pdf", which differs from the bar text, so query becomes "report pdf" without
	    	 // "pdf", trimmed to "report".
	    	 if(currentQuick.equals(""))    		
	    		 currentQuick=currentText.replace(currentQuery, "").trim(); 	 //se la ricerca quick da "" estraggo dalla barra la quick search
	    	 
	    	 if(currentQuick.equals(currentText))
	    		 currentQuick=""; //se capita che la ricerca quick sia uguale alla stringa della barra --> si comporta come se non avessi fatto nessuna ricerca quick.
	    	 
	    	 currentQuery=currentText.replace(currentQuick, "").trim();
	    	 
	    	 try{
	    		 updateFileView(null); //chiudo la visualizzazione del file aperto (se presente) prima di visualizzare la lista dei file
	    	 }catch(Exception e){
	    		 if(DEBUG) Log.e(TAG,"Errore reset file by quickAction");
	    		 
	    	 } //fine try/catch
	    	 
	    	 
	    	 // The broadcast reaches mQuickSearch while the fragment is resumed, and that receiver
	    	 // calls startQuickSearch with the "action" extra.
	    	 Intent x = new Intent(VeltaroCommon.getINTENT_ACTION_QuickSearch());
	    	x.putExtra("action",currentQuick);
	    	 getActivity().sendBroadcast(x);
	    	}

		 }
	 
	 /**
	  * Starts a search from three triggers: the IME done or search action, Enter released on the
	  * bar, and the search button.
	  */
	 private void initSearchToolbar(){
	    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean x=true;
				// Returns false after starting the search so the default IME handling still runs;
				// every other action is reported as consumed.
				if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_SEARCH) {
					if(DEBUG) Log.d(TAG, "Tasto premuto EDITOR ");
					startSeachAction();
					x=false;
					return false;
				}
				return x;
			}
		}); //fine editor
	    
	   searchText.setOnKeyListener(new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean x=true;

			if(DEBUG) Log.d(TAG, "Tasto premuto: "+keyCode+" , "+KeyEvent.KEYCODE_ENTER);
			
			// Only the Enter key-up event is consumed; every other key, including Enter key-down,
			// falls through to default handling.
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
				startSeachAction();
			} else
				x=false;
		return x;}
	}); 
	   
	   startSearchBtm.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			startSeachAction();
		}});
		 
	 }
	 

	 
	 /**
	  * Clears the open file and broadcasts the given tag as the quick-search action, the same path
	  * startSeachAction uses.
	  */
	 private void StartQuickAction(String tag){
		 if(DEBUG) Log.d(TAG, "Start Action:"+tag);
		 
		 try{
    		 updateFileView(null); //chiudo la visualizzazione del file aperto (se presente) prima di visualizzare la lista dei file
    	 }catch(Exception e){
    		 if(DEBUG) Log.e(TAG,"Errore reset file by quickAction");
    		 
    	 } //fine try/catch
    	 
    	 Intent x = new Intent(VeltaroCommon.getINTENT_ACTION_QuickSearch());
    	 x.putExtra("action",tag); //aggiungo gli elementi che riguardano i tag
    	 getActivity().sendBroadcast(x);  
		 
	 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        if(DEBUG) Log.d(TAG,"OnCreat(contentFragment)");
        boolean searchmode=false;
        String tmpquery="";
        // Arguments are read when present: "searchmode" and "tmpquery" from newInstance.
        if(getArguments()!=null){
        	if(getArguments().containsKey("searchmode"))
        		searchmode=getArguments().getBoolean("searchmode");
        	
        	if(getArguments().containsKey("tmpquery"))
        		tmpquery=getArguments().getString("tmpquery");
        	
        }
        
        startInSearchMode=searchmode;
        // The special marker switches to search mode with both strings empty; any other value,
        // including "", becomes the current query.
        if("##SEARCHMODE##".equals(tmpquery)){
        	currentQuery="";
        	currentQuick="";
        	modoContent=Comandi.search;
        } else
        	currentQuery=tmpquery;
        
        
 		// Inflated without a parent; the returned view becomes the fragment's root.
 		mContentView=inflater.inflate(R.layout.content_welcome, null);

 		listaR=(PullToRefreshListView)mContentView.findViewById(R.id.lista);
		
 		mSearchView=(LinearLayout)mContentView.findViewById(R.id.internalSearchBox);
	    searchText=(SearchEditBar)mContentView.findViewById(R.id.searchTextView);
	    searchText.setSearchActivity(getActivity()); //aggiungo la referenza all'activity da far chiudere (in caso necessario).
	    
	    waitpanel=(LinearLayout)mContentView.findViewById(R.id.waitpanel);
	      // The wait panel starts visible only when the mode is already search, which here is only
	      // after the marker argument.
	      if(waitpanel!=null && getModoContent()==Comandi.search)
	          waitpanel.setVisibility(View.VISIBLE);
	    
	    startSearchBtm=(ImageButton)mContentView.findViewById(R.id.startSearchBtm);
	    
	    
        noResult=(PullToRefreshScrollView)mContentView.findViewById(R.id.mainNoResult);
	    noResultText=(TextView)mContentView.findViewById(R.id.errorview);
	    linearLayout1= (RelativeLayout)mContentView.findViewById(R.id.linearLayout1);
        
	    // The ResultObservable constructor calls getActivity, so it must be created while the
	    // fragment is attached; the observer is then registered before any load can finish.
	    mResult=new ResultObservable();
	    caricatore=new LoadAync();
        mResult.addObserver(mResultObserver);
		// Retrieve an instance of the activity
		Activity activity = getActivity();
		
		// The close button clears the open file from the title area.
		if(mContentView.findViewById(R.id.chiudi_btm)!=null)
			((Button)mContentView.findViewById(R.id.chiudi_btm)).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					 updateFileView(null); //chiudo la visualizzazione del file aperto (se presente) prima di visualizzare la lista dei file
				  
				}});
				
		
		// Pulling either the list or the no-result panel calls AggiornaNodi, which clears the
		// adapter and forces a non-cached reload.
		listaR.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    			AggiornaNodi();
			}});
		
				
		if(noResult!=null)		
			noResult.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){
	
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				AggiornaNodi();
			}});
		else
			if(DEBUG) Log.e(TAG, "Errore no result Scroll FALLITA");
					
		 // Tag grid: tapping the tag that is already active deselects it (-1) and clears the quick
		 // filter, while any other tag is selected and becomes the filter; no search starts until
		 // the user triggers one.
		 gesToolbar=((SearchButtons)mContentView.findViewById(R.id.searchbuttongrid));
		 
		 gesToolbar.setListener(new SearchButtonsListener(){

			@Override
			public void onClick(int position, String current) {
				String tag=current;
			
				if(utilities.getQuickSearchMap().get(tag).equals(currentQuick)){ //tolgo il tag
					gesToolbar.setCurrentSelected(-1);
					SetInnerFilter(false,tag);}
				else {
					gesToolbar.setCurrentSelected(position);
					
					SetInnerFilter(true,tag);
					}
			}});
		
		 

		 // Focus on the search bar shows the wait panel; losing focus leaves it unchanged.
		 searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) 
						 if(waitpanel!=null)
							  waitpanel.setVisibility(View.VISIBLE);
					
				}
			});
		 
		  initSearchToolbar();
	    
		
		// Listener for system UI visibility changes
		mContentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null) {
					
					mContentView.setSystemUiVisibility(visibility);
					
					if(visibility!=0){
						actionBar.show();
					}	
				}//fine IF
			}//fine onSystemUiChange
		});

		mContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		// A long press starts the contextual action mode only when none is running; otherwise the
		// event is left unconsumed.
		mContentView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				boolean x=true;
			
				  if (mCurrentActionMode != null) {
					  // ActionMode is already running --> NO ACTION 
					  x=false;
				  } else {
					  mCurrentActionMode = getActivity().startActionMode(mContentSelectionActionModeCallback);
					  mContentView.setSelected(true);
				     }
		            
		            // consume the event
		            return x;
			}
         
		});

		return mContentView;
        
        
	}	
	
	/**
	 * Marks the next load as a refresh, empties the current adapter so stale rows disappear at
	 * once, then reloads.
	 */
	public void AggiornaNodi(){
			refreshing=true;
	        if(mResult!=null)
	        	if(mResult.nodeAdap!=null)
	        		mResult.nodeAdap.clearItems();
	        		
	        refreshNodes();
	}
	
	 /**
	  * In search mode with fewer than 3 combined characters it shows a toast (unless just
	  * resumed), clears the file view and shows the no-result panel. Otherwise, when the loader is
	  * not running and the user is logged in, it shows the overlay, hides the keyboard and starts
	  * the request.
	  */
	 private void refreshNodes(){
		 
		 int refreshCode=1;
		 if(DEBUG)Log.d(TAG, "startquery='"+currentQuery+"'");
		 
		// This check does not trim, but caricaNodi does. Example: query " ab" passes here with
		// length 3, then fails there as "ab" with length 2, so caricaNodi shows the toast and
		// removes the overlay.
		if((currentQuery+currentQuick).length()<3 && modoContent==Comandi.search){
			if(!firstOpen)
				Toast.makeText(getActivity(), getResources().getString(R.string.search_error), 2500).show();
			
			firstOpen=false;
			currentNode=null;
		    updateFileView(null);
		    listaR.setVisibility(View.GONE);
		    noResult.setVisibility(View.VISIBLE);
		}  else {
		  if(caricatore.getStatus()!=AsyncTask.Status.RUNNING)
			  if(memopalapp.IsLoggedIn()){
				  showLoading();
				  InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			      imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0); //nascondo la tastiera
				  
				  // doInBackground is invoked directly, so caricaNodi runs on the calling thread
				  // inside this call; argument 1 marks a refresh and 0 a normal load.
				  caricatore.doInBackground(!refreshing?0:refreshCode);
				  refreshing=false;
			  }//fine IF
		} //fine IF
	 } //fine refresNodes
	   
	
	@Override
	public void onResume() {//ContentFragment
		if(DEBUG) Log.d(TAG,"RESUME(contentFragment)?");
		super.onResume();
		// Suppresses the too-short toast for the first check after resuming.
		firstOpen=true;
		
		// The no-result panel is shown when there is no adapter yet or the adapter is empty, and
		// hidden otherwise.
		if(noResult!=null){
		noResult.setVisibility(View.GONE);
		
		if(mResult.nodeAdap==null){
			noResult.setVisibility(View.VISIBLE);
			noResult.requestFocus();
		}
		if(mResult.nodeAdap!=null)
			if(mResult.nodeAdap.getCount()==0){
				noResult.setVisibility(View.VISIBLE);
				noResult.requestFocus();
			}//fine IF
				
		}//fine IF
		
		try{
			 // In search mode, or when started in search mode, it restores the query and quick
			 // value from the main activity and lets setSearchMode reload; otherwise it reloads
			 // directly.
			 if(startInSearchMode || modoContent==Comandi.search){
    			   updateFileView(null); //chiudo la visualizzazione del file aperto (se presente) prima di procedere
    			   if(DEBUG)Log.d(TAG,"sono il search mode");
    			   startInSearchMode=false;
    			   
    			   if(getActivity().getClass().equals(main.class)){ //in ogni caso, setto i parametri (anche se sono stringhe nulle)
    					   // Index 0 holds the query and index 1 the quick value. Example:
    					   // {"ab","pdf"} sets query "ab" and quick "pdf", while {"a","pdf"} sets
    					   // query "a" and leaves quick unchanged, because the quick value is
    					   // taken only when the query part has at least 2 characters.
    					   String[] params=((main)getActivity()).getSearchParams();
    					   if(params[0].length()>=1)
    						   currentQuery=params[0];
    				   
    					   if(params[0].length()>=2)
    						   currentQuick=params[1];
    	    		   
    					   if(currentQuery.length()>0){
    						   oldQuery=currentQuery;
    					   }//fine IF
    					   
    			   }
    			   setSearchMode(oldQuery);   //imposto il search mode e lascio che il set refressi la pagina.
						
			 } else  //altrimenti in nessun caso.
				  refreshNodes();


		 // The receiver is live only between onResume and onPause. An exception earlier in this
		 // try skips this registration and the login refresh.
		 getActivity().registerReceiver(mQuickSearch,new IntentFilter(commonFunction.getINTENT_ACTION_QuickSearch()));
		 
		 // Starts a login refresh when the user is not logged in or a login is still in progress.
		 if(!memopalapp.IsLoggedIn() || memopalapp.isLoginRunning()){
        		memopalapp.refreshLogin(); //mi riconnetto al server.
	        } //fine IF
		 
		if(getActivity().getIntent()!=null){
			Intent current=getActivity().getIntent();
			if(current.getAction()!=null){
				if(!current.getAction().equals(Intent.ACTION_SEND))
				if(current.getAction().equals(Intent.ACTION_SEND_MULTIPLE)){
	
					}
				
			}//fine IF NULL
		}//fine IF NULL
	
		
		}catch (Exception ex){
			if(DEBUG)Log.d(TAG,"Errore avvio content Frag:"+ex);
		}
		
	} // fine resume.
	 
	 @Override
	public void onPause() {
		 try{
		// Unregistering fails if registration was skipped in onResume; that exception is ignored.
		getActivity().unregisterReceiver(mQuickSearch);
		 } catch (Exception e){
			 
		 }
		super.onPause();
	}
	
	/**
	 * Called on each notification from mResult, after every finished or failed load.
	 */
	private class ResultObserver implements Observer {

	        @Override
	        public void update(Observable observable, Object data) {
	        	if(DEBUG) Log.d(TAG,"ho finito di leggere il tutto...");
	            updateListView();
	        }

	    } //fine result Observer

	/**
	 * Runs only while attached. It completes any pull refresh, shows the no-result panel and picks
	 * a message by mode. Search mode clears the query and shows the search message, most-recent
	 * mode also shows a toast, and in every mode the first-run message replaces the text once,
	 * after which the user server flag is cleared.
	 */
	private void setNoData(){
        if(DEBUG) Log.d(TAG,"SET NO DATA MODE!");
        if(getActivity()!=null){ //ho bloccato il run se l'activity e' nulla.
        	if(noResult!=null){
        	noResult.onRefreshComplete();
        	noResult.setVisibility(View.VISIBLE);
        	}
        
        	noResultText.setText(R.string.mostrecent_noresult);
        
        if(modoContent==Comandi.search){
        		currentQuery="";
        		listaR.setVisibility(View.GONE);
	            final String msg = getString(R.string.search_noresult);
	            noResultText.setText(msg);
	            if(DEBUG)Log.d(TAG, "SET NO DATA MODE!--> Search "+msg);
	            
	            
	            if(noResult!=null){
		            noResult.setVisibility(View.VISIBLE);
		            if(DEBUG)Log.e(TAG, "dovresti vedere la no Result!");
	            } else if(DEBUG) Log.e(TAG, "impossibile attivare la noResult");
	            
	            if(memopalapp.getUserServer().isFirstMostRecent()){
	            	noResultText.setText(getString(R.string.firstmostrecent,commonFunction.getAppName()));
	            	memopalapp.getUserServer().setNotFirstMostRecent();
	            }
		 } else 
			 if(modoContent==Comandi.mostrecent){
				 Toast.makeText(getActivity(), getString(R.string.mostrecent_noresult),3000).show();
		  		
		            final String msg = getString(R.string.mostrecent_noresult);
		            noResultText.setText(R.string.mostrecent_noresult);
		  			if(DEBUG)Log.d(TAG, "SET NO DATA MODE!--> MostRecent "+msg);
		  			
		  			if(noResult!=null)
		  			noResult.setVisibility(View.VISIBLE);
		  			
		        listaR.setVisibility(View.GONE);
		  			if(memopalapp.getUserServer().isFirstMostRecent()){
		            	noResultText.setText(getString(R.string.firstmostrecent,commonFunction.getAppName()));
		            	memopalapp.getUserServer().setNotFirstMostRecent();
		            }
			 } else
		           if(memopalapp.getUserServer().isFirstMostRecent()){
		               noResultText.setText(getString(R.string.firstmostrecent,commonFunction.getAppName()));
		               memopalapp.getUserServer().setNotFirstMostRecent();
		           }
        }
      }
	
	/**
	 * Sends an analytics event on every call, including null. A non-null node is given to the
	 * title fragment, whose container is made visible and shown with a slide animation. A null
	 * node is only passed to updateFile, and errors are logged.
	 */
	public void updateFileView(FileNode node){
		EasyTracker easyTracker=EasyTracker.getInstance(getActivity());
		easyTracker.send(MapBuilder.createEvent("ui_action","Apro File", "Visutalizzo File node",null).build());
		
		try{
	    	TitlesFragment titleFrag=(TitlesFragment)getFragmentManager().findFragmentByTag("mainTITLE");
	    	if(titleFrag!=null && node!=null){ //apro la finestra del file nel titolo.
	    		titleFrag.updateFile(node);
	    		LinearLayout currentTitle=(LinearLayout)getActivity().findViewById(R.id.frag_titlecont);
	    		if(currentTitle!=null)
	    			currentTitle.setVisibility(View.VISIBLE);
	    		
	         	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	             transaction.setCustomAnimations(R.anim.from_left,R.anim.from_right);
	        	 transaction.show(titleFrag);
	            transaction.commit();
	    	}
	    	else {
	    		if(titleFrag!=null){ //aggiorno solo il file
	    			if(DEBUG)Log.d(TAG, "mi hai chiamato");
	    			titleFrag.updateFile(node);
	    			
	    		}
	    	}//fine else
	    	
	
	    } catch (Exception ex){
	    	if(DEBUG)Log.d(TAG, "UpdateFileview(err):"+ex);
	    }
		
		
	} //fine updateFileView
	
    /**
     * Aggiorna la lista grafica con i dati scaricati e preparati per la lettura.
     */
    public void updateListView() {
    	if(noResult!=null){
          if(DEBUG) Log.d(TAG,"Refresh complete (from NoResult)");
    	  noResult.onRefreshComplete();
    	}
    	
    	if(waitpanel!=null)
    		waitpanel.setVisibility(View.GONE);
    	
    	try{

            
    		if(mResult.nodeAdap==null){
                if(DEBUG) Log.d(TAG,"no adapter");
                setNoData();
                return;
    		}
    		if(mResult.nodeAdap.getCount()==0){
                if(DEBUG) Log.d(TAG,"no item in adapter");
                setNoData();
                return;
    		}
	        listaR.setVisibility(View.VISIBLE);
	        if(noResult!=null)
	        	noResult.setVisibility(View.GONE);
	        
	        listaR.onRefreshComplete();
	        
            // The adapter and item listeners are attached only once. Later loads refill the same
            // FilesAdapter instance in analizzaDati, so the list updates without being
            // re-attached.
            if(listaR.getRefreshableView().getAdapter()==null){
	          listaR.setAdapter(mResult.nodeAdap);
              listaR.setFocusable(true);
              listaR.requestFocus();
			
				listaR.setOnItemClickListener(fileClick);
				listaR.setOnItemLongClickListener(fileLongClick);
				
           } //fine controllo adattatore basato sul contesto gfx
            
            if(DEBUG) Log.d(TAG,"ho ottenuto i nodi: ");
    	} catch(Exception ex){
            if(DEBUG) Log.d(TAG,ex.toString());
            setNoData();
    	}
    	finally {
            loadedData = true;
            hideLoading();
    	}
    	try{
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    	}catch (Exception e){
    		if(DEBUG) Log.e(TAG, "Errore imm:"+e);
    	}
 
    }//fine LoadListView
    
	/**
	 * Maps the tapped row to an adapter item. If the list wraps the adapter with headers, the
	 * header count is subtracted and negative positions are clamped to 0. Example: 1 header and
	 * position 3 give item 2, while position 0 gives item 0.
	 */
	private final AdapterView.OnItemClickListener fileClick = new AdapterView.OnItemClickListener() {
				@Override 
				public void onItemClick(AdapterView<?> parent, View v, int position, long id){
					
					FilesAdapter subAdapter;
					int headerCount=0;
					
					if(parent.getAdapter() instanceof HeaderViewListAdapter){
						subAdapter=(FilesAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter();
						headerCount=((HeaderViewListAdapter)parent.getAdapter()).getHeadersCount();
					} else {
						subAdapter=((FilesAdapter)parent.getAdapter());
						headerCount=0;
					}
					
					int testPos=(position-headerCount);
					if(testPos<0)
						testPos=0;
					  
					currentNode=((FileNode)subAdapter.getItem(testPos));
					
					updateFileView(currentNode);
				}
			};
	
			
	/**
	 * Uses the same position mapping as a tap, sends the node to the title fragment, then offers
	 * two options: index 0 opens its download dialog and index 1 its share dialog. Returns false,
	 * so the long click is not consumed.
	 */
	private final AdapterView.OnItemLongClickListener fileLongClick = new AdapterView.OnItemLongClickListener() {
	 			
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					
					FilesAdapter subAdapter;
					int headerCount=0;
					
					if(parent.getAdapter() instanceof HeaderViewListAdapter){
						subAdapter=(FilesAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter();
						headerCount=((HeaderViewListAdapter)parent.getAdapter()).getHeadersCount();
					} else {
						subAdapter=((FilesAdapter)parent.getAdapter());
						headerCount=0;
					}
					
					int testPos=(position-headerCount);
					if(testPos<0)
						testPos=0;
		  
					currentNode=((FileNode)subAdapter.getItem(testPos));
					
                    TitlesFragment titleFrag=(TitlesFragment)getFragmentManager().findFragmentByTag("mainTITLE");
                    if(titleFrag!=null)
                      titleFrag.updateFile(currentNode);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    builder.setTitle(getString(R.string.vw_option_title));
				 	CharSequence[] items = new CharSequence[]{getString(R.string.vw_option_download),getString(R.string.vw_option_share)};
				   
					builder.setItems(items, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(DEBUG) Log.d(TAG,"Scelto:"+which);
								
								   switch(which){
				        		
				        			case 0:
				        			{
				        				   TitlesFragment titleFrag=(TitlesFragment)getFragmentManager().findFragmentByTag("mainTITLE");
				        				   if(titleFrag!=null)
				        					   titleFrag.ShowDownloadDialog();
				        				break;}
				        			case 1:
				        			{
					                   TitlesFragment titleFrag=(TitlesFragment)getFragmentManager().findFragmentByTag("mainTITLE");
				        				   if(titleFrag!=null)
				        			         titleFrag.ShowShareDialog();
				        				break;
				        			}
				        		
					        	}
								}});
					 AlertDialog dialog=builder.create();
					 dialog.show();
		        		return false;
				}
		};
    
		 //CONTEXT Mode add Item
    private ActionMode.Callback mContentSelectionActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.setTitle("azione ...");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        	return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            mContentView.setSelected(false);
            mCurrentActionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                default: {
                    return false;}
            } //fine switch
        } //fine on Action Button select
    }; //context Mode Listener

    /**
     * Wraps the request manager. Each response is stored in _currentData and parsed by
     * analizzaDati, which always ends by notifying observers, except when the response is parsed
     * without error and no exception follows.
     */
    private class ResultObservable extends Observable{
    	private requestmanager _rm;
    	private responseData _currentData;
    	private FilesAdapter nodeAdap;

    	public ResultObservable() {
    		super();
    		if(DEBUG)Log.d(TAG,"Init ResultObservable");
    		
    		_rm=new requestmanager(getActivity(),(veltaroApp)getActivity().getApplication());
    		_rm.setonEndReading(new EndReadingListener() {

				@Override
				public void onEndReading(responseData result) {
					
					if(DEBUG)Log.d(TAG,"evento di ricezione dati");
					_currentData=result;
					analizzaDati();
				}});
    		    		
		}
    	
    	
    	/**
    	 * Most-recent mode passes the flag straight to getMostRecent. Search mode needs at least 3
    	 * trimmed characters and sends query, a space, then quick; for example "report" and "pdf"
    	 * give "report pdf". No request is sent in any other mode.
    	 */
    	public void caricaNodi(boolean overridecache){
    		
    		if(DEBUG)Log.d(TAG, "Avvio la richiesta...");
        	if(modoContent.equals(Comandi.mostrecent)){
        		
        		_rm.getMostRecent(overridecache);
        		
        	} else
        		if(modoContent.equals(Comandi.search)){

        				if((currentQuick+currentQuery).trim().length()<3){
        					if(!firstOpen)
        						Toast.makeText(getActivity(), getResources().getString(R.string.search_error), 2500).show();
        					
        					firstOpen=false;
        					// A rejected search removes the overlay here, because no response will
        					// arrive to trigger updateListView.
        					hideLoading();
        				} else
        					_rm.getSearch(new StringBuilder(String.valueOf(currentQuery)).append(" ").append(currentQuick).toString());
        	}
    	}

		/**
		 * A null or empty response sets the adapter to null, so the observer shows the no-data
		 * view. Otherwise the adapter is created or emptied and filled by parsing the response
		 * text as XML with FileNodeContentHandler.
		 */
		private void analizzaDati(){
    		
            ArrayList<FileNode> nodi= new ArrayList<FileNode>();                    	
            

            if(_currentData.RequestData()==null){
		            if(DEBUG) Log.d(TAG, "Lancio update agli observer -dati null");
		            nodeAdap=null;
		            setChanged();
		            notifyObservers();
            } else
              if(_currentData.RequestData().length()==0){
            	if(DEBUG) Log.d(TAG, "Lancio update agli observer -dati 0");
            	nodeAdap=null;
              	setChanged();
              	notifyObservers();
              } else {

	            
	            try {
	            	// The adapter is reused when it exists, because updateListView attaches it to
	            	// the list only the first time.
	            	if(nodeAdap==null){
		                nodeAdap=new FilesAdapter();
		                nodeAdap.setContext(getActivity(),(veltaroApp)getActivity().getApplication());
	            	} else {
	            		nodeAdap.clearItems();
	            		nodeAdap.notifyDataSetInvalidated();
	            	}
	            	
	            	
					try {
						Xml.parse(_currentData.toString(),new FileNodeContentHandler(nodeAdap));
						nodeAdap.notifyDataSetChanged();
					} catch (SAXException e1) {
			        	if(DEBUG) Log.d(TAG, "E: "+e1 );
						
		                setChanged();
		                notifyObservers();
		                return;
					}
					
		            
		            
	             if(DEBUG) Log.d(TAG, "ho trovato:"+nodeAdap.getCount());
	             // With an empty adapter this debug read of item 0 can throw; the catch below
	             // absorbs it, and observers are still notified.
	             if(DEBUG) Log.d(TAG, "ho provo name[0]:"+((FileNode)nodeAdap.getItem(0)).getName());
	            } catch (Exception ex){
	                if(DEBUG) Log.d(TAG,ex.toString());
	                nodi.clear();
	            }
	            
	            if(DEBUG) Log.d(TAG, "Lancio update agli observer");
	            setChanged();
	            notifyObservers();
              }
    		}//fine caricamento dati
    	}

	/**
	 * Classe per la gestione del caricamento dei nodi. <br/>
	 * Questa classe si occupa di avviare la richiesta dei dati da visualizzare.
	 *
	 */
	private class LoadAync extends AsyncTask<Integer, Integer, Integer>{
		private String innerRequest;
		
		/**
		 * The flag is true when the argument is 1 or refreshing is set, and it is passed to
		 * caricaNodi as overridecache. Example: AggiornaNodi gives true, while a plain
		 * refreshNodes call gives argument 0 with refreshing false, which gives false.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			
			boolean cacheMode=false;
			if(params[0]==1)
				cacheMode=true;
			
			if(refreshing)
				cacheMode=true;
			
			if(DEBUG) Log.d(TAG, "mi hai chiamato...");
			  mResult.caricaNodi(cacheMode);
			  return 0;
		} //fine doInBackgorund
	}
	
}

/*
 * Shows a pull-to-refresh list of a remote WebDAV folder and lets the user walk into subfolders or
 * open a file in a side panel. A load runs from caricaLista through LoadAync.doInBackground to
 * ResultObservable.caricaLista, which asks requestmanager for the folder. The requestmanager's
 * end-of-reading callback stores the response, builds the WebDavAdapter in cur and notifies
 * ResultObserver, which calls updateGriglia to bind the list. currentPath is the shared cursor:
 * clicks, returnBack and saved instance state change it, and every reload reads it. The
 * TitlesFragment tagged BROWSESIDE is shown when a file is opened and hidden when a response
 * arrives.
 */
package com.belvator.backup.browser;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belvator.backup.R;
import com.belvator.backup.TitlesFragment;
import com.belvator.backup.loadingView;
import com.belvator.backup.veltaroApp;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltaro.adapter.WebDavAdapter;
import com.veltaro.dati.FileNode;
import com.veltaro.dati.WebDavNode;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.responseDav;
import com.veltaro.utility.utilities;
import com.veltaro.widget.DownloadFragmentTablet;

import java.net.URLDecoder;
import java.util.Observable;
import java.util.Observer;

public class browse_content extends Fragment{
	private static final String TAG = "BROWSE";
	/**
	 * Adapter built by ResultObservable.analizzaDati and read by updateGriglia. It is null until
	 * the first successful response and keeps the last one when a later request fails.
	 */
	private WebDavAdapter cur;
	private ResultObserver mResultObserver;
	private ResultObservable mResult;
	private View mContentView;
	private veltaroApp memopalapp;
	private loadingView loader;
	private boolean isLoading=false;
	private LoadAync caricatore;
	private boolean downloadActive;
	private PullToRefreshListView mListR;
	/**
	 * Folder being shown; empty means the root, which is requested with the argument-less
	 * getFolder. Folder clicks and returnBack move it, and onSaveInstanceState keeps it across
	 * recreation.
	 */
	private String currentPath;
	private DownloadFragmentTablet newDownDialog;
	private FileNode currentNode;
	private boolean DEBUG=false;
	/**
	 * Starts true so the first reloadAll forces a refresh; a pull sets it again, and reloadAll
	 * clears it after each use.
	 */
	private boolean forceRefresh=true;
	
	public browse_content()
	{
		mResultObserver=new ResultObserver();
	}
	/**
	 * Runs after onCreateView, so mListR already exists when caricaLista shows the loader.
	 * memopalapp must be set before ResultObservable is built, because its constructor hands the
	 * activity and memopalapp to requestmanager.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		currentPath="";
		if(savedInstanceState!=null)
			if(savedInstanceState.get("currentPath")!=null)
			currentPath=savedInstanceState.getString("currentPath");
		
		memopalapp=(veltaroApp)getActivity().getApplication();
		DEBUG=commonFunction.isDEBUG;
		if(DEBUG)
		Log.d(TAG,"sono fragment BROWSE");
		mResult =new ResultObservable();
		caricatore=new LoadAync();
		mResult.addObserver(mResultObserver);
		
		// This first load does not force a refresh, unlike the first reloadAll.
		caricaLista(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.browsemainlist, null);
		mListR=(PullToRefreshListView)mContentView.findViewById(R.id.lista);
		mListR.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				forceRefresh=true;
				reloadAll();
			}
		});	
		// Creating the view clears the file shown in the title fragment, through the null branch
		// of openFile.
		openFile(null);
		return mContentView;
	}
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(DEBUG)
		Log.d(TAG,"Mi chiami per salvarmi");
		savedInstanceState.putString("currentPath", currentPath);
	}

	/**
	 * Does nothing unless the user is logged in. The flag travels as a string through LoadAync and
	 * is read back with Boolean.parseBoolean, so "true" forces a refresh and anything else does
	 * not.
	 */
	private void caricaLista(boolean refresh)
	{
		if(caricatore.getStatus() != AsyncTask.Status.RUNNING && memopalapp.IsLoggedIn())
		{			
			showLoading();
			// doInBackground is called directly rather than through execute, so the request is
			// issued on the calling thread.
			caricatore.doInBackground(currentPath,String.valueOf(refresh));
		}
	}
	
	/**
	 * After a pull forceRefresh is true, so that load forces a refresh; the next click-driven
	 * reload then passes false.
	 */
	public void reloadAll()
	{
	    caricaLista(forceRefresh);
	    forceRefresh=false;
	}
	/**
	 * A null file clears the TitlesFragment. Otherwise the node becomes a FileNode marked as
	 * WebDAV, with a "256" thumbnail URL built from the user's login, token and the file link, and
	 * goes to the TitlesFragment, whose container is made visible and which is shown with a slide
	 * animation.
	 */
	public void openFile(WebDavNode file)
	{
 		TitlesFragment titleFrag = (TitlesFragment)  getFragmentManager().findFragmentByTag("BROWSESIDE"); 

		if((file==null)&&(titleFrag!=null)){
			titleFrag.updateFile(null);
		}
		else if (file!=null)
		{
			String[] credenziali=memopalapp.getUserServer().getLogin();
			String token=memopalapp.getUserServer().getAuthorization();
					
				FileNode  loadedfile= new FileNode();	
				loadedfile.setDatefromDate(file.getDate());
				loadedfile.setName(file.getDisplayName());
				// realPath is set here from the URL-decoded link, but the step below overwrites
				// it.
				loadedfile.setRealPath(URLDecoder.decode(file.getLink()));
				loadedfile.setShareLink("");
				loadedfile.setSizeByte(file.getSize());
				loadedfile.setSV("");
				loadedfile.setThumb(commonFunction.getWebDavThumb(credenziali[0], credenziali[1],token, file.getLink(),"256"));
				loadedfile.setIsWebDav(true);
				try
				{
					loadedfile.setUrl(file.getLink());
				}
				catch(Exception ex){}
				// realPath ends up as utilities.getRealPathFromUrl of the link, or the raw link if
				// that call throws.
				try
				{
					loadedfile.setRealPath(utilities.getRealPathFromUrl(file.getLink()));
				}
				catch(Exception ex)
				{loadedfile.setRealPath(file.getLink());}
				
				// With no TitlesFragment present, the FileNode just built is discarded.
				if (titleFrag!=null)
			     {
						titleFrag.updateFile(loadedfile);
						LinearLayout currentTitle=(LinearLayout)getActivity().findViewById(R.id.frag_titlecont);
						if (currentTitle!=null)
						{
							currentTitle.setVisibility(View.VISIBLE);
						}
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
					    transaction.setCustomAnimations(R.anim.from_left,R.anim.from_right);
						transaction.show(titleFrag);
						transaction.commit();
						if(DEBUG)
						Log.d(TAG,"aggiorno il titlesfrag da browsecontent");						
			     }
				
			}
		else
		{              
			if (titleFrag!=null)
		     {
				titleFrag.updateFile(null);
		     }
		}

	}
	/**
	 * Builds a FileNode with an empty thumbnail from the node, keeps it in currentNode and creates
	 * a DownloadFragmentTablet for it with index 0.
	 */
	private void openFile00(WebDavNode file)
	{
		FileNode loadedfile= new FileNode();
		loadedfile.setDatefromDate(file.getDate());
		loadedfile.setName(file.getDisplayName());
		loadedfile.setRealPath(file.getLink());
		loadedfile.setShareLink("");
		loadedfile.setSizeByte(file.getSize());
		loadedfile.setSV("");
		loadedfile.setThumb("");
		try
		{
			loadedfile.setUrl(file.getLink());
		}
		catch(Exception ex){}
		try
		{
			loadedfile.setRealPath(utilities.getRealPathFromUrl(file.getLink()));
		}
		catch(Exception ex)
		{loadedfile.setRealPath(file.getLink());}
		
		
		currentNode=loadedfile;
		newDownDialog=DownloadFragmentTablet.newInstance(getFragmentManager(), currentNode,0,currentNode.getThumb(),currentNode.getName(),memopalapp.getRemoteResourceManager(),currentNode.getIsWebDav());
	}
	
	/**
	 * Climbs one folder. For "/a/b/" the first cut gives "/a/b" and the second "/a/", which is
	 * reloaded and true returned. If the parent comes out as "/", nothing reloads and false is
	 * returned, though currentPath is already "/". An empty path returns false unchanged.
	 */
	public boolean returnBack()
	{
		boolean result=false;
		
		if ((currentPath.length()!=0 )&&(currentPath.indexOf("/")>=-1))
        {
            currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            currentPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
            if (!currentPath.equals("/"))
            {
                if (DEBUG)
                	Log.d("TEST", "hit back: " + currentPath);
                reloadAll();
                result=true;
            }

        }
		return result;
	}
	
	/**
	 * The list's parent must be a RelativeLayout; the spinner fills it while the list is gone. Any
	 * earlier loader is removed first, so only one is attached.
	 */
	private void showLoading()
	{
		mListR.setVisibility(View.GONE);
		if (loader!=null)hideLoading();
		loader= new loadingView(getActivity());
	    ((RelativeLayout)mListR.getParent()).addView(loader,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));										
	    loader.startAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_in));	
	    loader.StartAnimation();
	}
	/**
	 * Also runs with no loader attached; the list is still made visible and loader cleared.
	 */
	private void hideLoading()
	{
		if (loader!=null)
        {
            loader.startAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_out));
            loader.StopAnimation();
            ((RelativeLayout)mListR.getParent()).removeView(loader);
        }
        mListR.setVisibility(View.VISIBLE);									
        loader=null;
	}
	
	/**
	 * Reached through ResultObserver after every response, failed ones included. It ends the pull
	 * state, hides the file panel and, when an adapter exists, binds it with a click handler; modo
	 * is only logged.
	 */
	public void updateGriglia(int modo)
	{
		mListR.onRefreshComplete();
		if(DEBUG)
		Log.d(TAG,"sono pronto per caricare:"+modo);
		// Returns early when the fragment is detached. In that case the loader stays up.
		if(getFragmentManager()==null)return;
        // hide panel
		
 		TitlesFragment titleFrag = (TitlesFragment)  getFragmentManager().findFragmentByTag("BROWSESIDE"); 
		if (titleFrag!=null)
		{
		      	LinearLayout currentTitle=(LinearLayout)getActivity().findViewById(R.id.frag_titlecont);
				if (currentTitle!=null)
				{
					currentTitle.setVisibility(View.GONE);
				}
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
			    transaction.setCustomAnimations(R.anim.from_left,R.anim.from_right);
			    transaction.hide(titleFrag);
				transaction.commit();
		}
		
		// cur is null only when no response has yet produced an adapter; the loader is removed and
		// the list shown as it is.
		if (cur==null)
		{
			hideLoading();
		}
        else 
        {
        	try
        	{
        		if(DEBUG)
				Log.d(TAG,"sono pronto per caricare:"+cur.getCount());
        		mListR.getRefreshableView().setAdapter(cur);
        		mListR.setVisibility(View.VISIBLE);
				mListR.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									if(DEBUG)
									Log.d(TAG,"Click: +"+position);
									
									// The list may hand the adapter back wrapped in a
									// HeaderViewListAdapter, so clicked positions include its
									// headers. With one header, position 3 maps to item 2, and a
									// header position clamps to item 0.
									int headerCount = 0;
									WebDavAdapter subAdapter;
									if(parent.getAdapter() instanceof HeaderViewListAdapter)
									{
										subAdapter = (WebDavAdapter) ((HeaderViewListAdapter) parent
												.getAdapter()).getWrappedAdapter();
										
										headerCount = ((HeaderViewListAdapter) parent.getAdapter()).getHeadersCount();
									}
									else
										subAdapter = (WebDavAdapter) parent.getAdapter();
									
									int testPos=position-headerCount;
									if (testPos<0)testPos=0;
									WebDavNode currentNode= (WebDavNode) subAdapter.getItem(testPos);
									
									// Files open in the side panel. Folders become the new
									// currentPath and reload, except "/", which is stored but not
									// loaded.
									if (currentNode.isFile())
									{
										openFile(currentNode);
									}
									else
									{
										currentPath=currentNode.getLink();
										if (currentPath.equals("/"))
										{
											if(DEBUG)
											Log.d("TEST","prima di qui no,");
										}
										else
										{
											if(DEBUG)
											Log.d("TEST","vai a "+currentPath); 
											reloadAll();
										}
									}
            	
				}
				});
				isLoading=false;
        	}
        	catch(Exception ex){
        		if(DEBUG)
        		Log.e(TAG,ex.toString());
        		
        		Toast.makeText(getActivity(),"errore "+ex.toString() ,2500).show();}
        	// Runs whether binding succeeded or threw, so the loader is removed once a response
        	// with an adapter is handled.
        	hideLoading();
        }
     }
		
	/**
	 * Only doInBackground is overridden; results come back through the requestmanager listener,
	 * not onPostExecute.
	 */
	private class LoadAync extends AsyncTask<String, Integer, Integer> {
  
		private String innerRequest;
        @Override
        protected Integer doInBackground(String ... params)
        {
        	if(DEBUG)
			Log.d(TAG,"mi hai chiamato...");
        	mResult.caricaLista(params[0],Boolean.parseBoolean(params[1]));
            return 0;
        }
    }
	
	/**
	 * Wraps one requestmanager and turns its end-of-reading callback into an Observer
	 * notification.
	 */
	private class ResultObservable extends Observable{
		private requestmanager _rm;
		private responseDav _currentData;
		
		public ResultObservable(){
			_rm=new requestmanager(getActivity(),memopalapp);
			// A root folder request goes out as soon as this is built, before the listener below
			// is attached.
			_rm.getFolder();
			_rm.setonEndReading(new EndReadingListener(){
				@Override
				public void onEndReading(responseData result)
				{
					if(DEBUG)
					Log.d(TAG,"evento di ricezione dati");
					
			        // Null or failed results notify without touching cur, so updateGriglia redraws
			        // with the previous adapter.
			        if (result==null)
			        {
			            annullaChiamata();
			        }
			        else if (!result.RequestOk())
			        {
			            annullaChiamata();
			        }
			        else
			        {
			        	// Only an exact responseDav, not a subclass, replaces the stored data. Any
			        	// other successful result reuses the previous responseDav with its request
			        	// state set to false, or just notifies when there is none.
			        	if (result.getClass().equals(responseDav.class))
			            {
			        		_currentData=(responseDav)(result);
			            }
			            else
			            {
			            	if(DEBUG)
			            	Log.d("TEST", "Errore non sono un xml parsed!");
			            	if (_currentData==null)
			            	{
			            		annullaChiamata();
			            		return;
			            	}
			            	_currentData.setRequestState(false);
			            	
			            }
			            analizzaDati();
			        }
				}
			});
		}
		/**
		 * setChanged must come first, since notifyObservers sends nothing unless the observable is
		 * marked changed. ResultObserver ignores the argument.
		 */
		private void annullaChiamata()
		{
			  setChanged();
		      notifyObservers(Comandi.album_year.toString());
		}
		/**
		 * If getAdapter throws, cur keeps the fresh WebDavAdapter from the line before; observers
		 * are notified either way.
		 */
		private void analizzaDati() {
			try{
				cur=new WebDavAdapter();
				cur =_currentData.getAdapter();
				cur.setContext(getActivity(),memopalapp);
		    }catch(Exception eS)
		    {
		    	if(DEBUG)
				Log.d(TAG,"EA: "+eS);
		    	isLoading=false;
		    }

		    setChanged();
		    notifyObservers(Comandi.album_year.toString());
		}
		/**
		 * An empty path requests the root through the argument-less getFolder, which takes no
		 * refresh flag.
		 */
		public void caricaLista(String path,boolean forceRefresh)
		{
			if(path.length()==0)
		    	_rm.getFolder();
		    else
		    	_rm.getFolder(path,forceRefresh);
		}
	}
	private class ResultObserver implements Observer{
		@Override
		public void update(Observable observable, Object data) 
		{
			if(DEBUG)
			Log.d(TAG,"ho finito di leggere il tutto...");
			try
			{
				// Exceptions from updateGriglia are caught and logged here, so they do not reach
				// the requestmanager callback.
				updateGriglia(0);
			}catch(Exception e)
			{Log.e("TEST","Errore in update Griglia browse_content");commonFunction.getAnalyticsEnabled();}
		}
	}
}

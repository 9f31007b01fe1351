/*
 * Shows a cloud photo album as a three-level grid: years, the months of a chosen year, then the
 * photos of a chosen month. The navigation state is currentMode (-1 none, 0 year, 1 month, 2 list)
 * plus currentYear and currentMoth, and it picks which request the inner ResultObservable sends
 * through its requestmanager. When the end-of-reading callback brings back a parsed XML response,
 * the observable builds the shared adapter cur and notifies ResultObserver with the command name,
 * which calls updateGriglia to bind the grid and remove the loading view. A click in year or month
 * mode stores that item's link and loads the next level; in list mode it hands cur to the
 * application and opens ViewImage, whose result can start an email share. onActivityCreated must
 * run before any load, since it creates mResult, rm and caricatore.
 */
package com.belvator.backup;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvator.backup.provider.EmailProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.veltaro.adapter.AlbumAdapter;
import com.veltaro.adapter.PhotoAdapter;
import com.veltaro.dati.AlbumNode;
import com.veltaro.dati.AlbumNodeContentHandler;
import com.veltaro.dati.FileNode;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.PhotoClick;
import com.veltaro.server.requestmanager;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.responseXML;
import com.veltaro.utility.utilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.Observable;
import java.util.Observer;

import org.xml.sax.SAXException;

/**
 * Lint's NewApi check is silenced for the whole class; the Display.getSize call, added in API 13,
 * is guarded by an SDK_INT check in onCreateView.
 */
@SuppressLint("NewApi")
public class AlbumFragment extends Fragment {

	private veltaroApp        memopalapp;
	/**
	 * Shared adapter for every level. The ResultObservable loaders write it, and updateGriglia,
	 * LoadData and LoadGalleryFrom read it; null means nothing is loaded, which onActivityCreated
	 * uses to choose between rebinding and a fresh year request.
	 */
	PhotoAdapter              cur;
	private final static String TAG="ALBUM";
	private LinearLayout photocontainer=null;
	private View mContentView;
	private PullToRefreshGridView nList;

	// I provider usati per caricare i dati dal cloud

	private requestmanager rm; //controller per le richieste dati al cloud
	private ResultObservable mResult; //provider dati...tramite evento onEndReading dal requestmanager e Observer/Observable pattern Java
	/**
	 * Created with the field, but only registered on mResult in onActivityCreated.
	 */
	private ResultObserver   mResultObserver=new ResultObserver();

	/**
	 * Raw XML handed to LoadData(String) and parsed into cur by LoadData().
	 */
	private String xmlData;

	/**
	 * At most one loading view is attached at a time; showLoading removes the previous one before
	 * adding a new one.
	 */
	private loadingView loader;

	private TooltipView tooltip;

	private TextView mLabel;

	// variabili che tengono traccia delle directory dove ci poniamo...

	private String currentYear="";
	/**
	 * Holds the link of the clicked month item, which caricaList sends as the album-list argument;
	 * currentYear plays the same role for caricaMese.
	 */
	private String currentMoth="";

	/**
	 * Gates popolaMesi. It is set true there and reset by a successful updateGriglia or by the
	 * error paths of the loaders and parsers.
	 */
	private boolean isLoading=false;

    /**
     * Starts from the static flag and is replaced by the application's isDebug() value in
     * onActivityCreated.
     */
    private boolean DEBUG = commonFunction.isDEBUG;

	/* gestisce il cambio di dati dopo parsing del xml*/
	private final Runnable mLoadDataOnDisplay = new Runnable() {
		@Override
		public void run() {
			// LoadData(String) calls this through run() rather than posting it, so LoadData() runs
			// on whichever thread called LoadData(String).
			LoadData();
		}
	};

	/**
	 * Maps the command name sent by ResultObservable to a mode: year gives 0, month gives 1, list
	 * gives 2. A String matching none of them falls back to 0, and payloads of any other type are
	 * ignored.
	 */
	private class ResultObserver implements Observer{  // riceve à l'evento che mi dice che a andato tutto bene

        @Override
        public void update(Observable observable, Object data) {
            if (DEBUG) Log.d(TAG,"ho finito di leggere il tutto..."); //debug..ok posso caricare tramite il mio nuovo adapter!

            if(data.getClass().equals(String.class))
            {
                // For example, notifyObservers(Comandi.album_month.toString()) fails the first
                // equals, matches the second and leaves modo at 1.
                int modo=0;

                if(((String)data).equals(Comandi.album_year.toString()))
                {
                    modo=0;
                }
                else
                {
                    if(((String)data).equals(Comandi.album_month.toString()))
                    {
                        modo=1;
                    }
                    else
                    {
                        if(((String)data).equals(Comandi.album_list.toString()))
                        {
                            modo=2;
                        }
                    }
                }

                // Observable.notifyObservers calls update synchronously, so the grid update runs
                // on the thread that sent the notification.
                updateGriglia(modo);
            }
        }

	}

	/**
	 * Owns the requestmanager and the last parsed response. A public
	 * caricaAnno/caricaMesi/caricaLista call sends a request, onEndReading stores the response,
	 * analizzaDati picks the loader by request name, and the loader replaces cur and notifies the
	 * observers.
	 */
	private class ResultObservable extends Observable {
		private requestmanager _rm;

		private responseXML _currentData;

		public ResultObservable() {
			// Needs getActivity() to be non-null, so it is only built from onActivityCreated.
			_rm=new requestmanager(getActivity(),((veltaroApp) getActivity().getApplication()));

			_rm.setonEndReading(new EndReadingListener() {

				@Override
				public void onEndReading(responseData result) {
					if(DEBUG) Log.d(TAG, "evento di ricezione dati");
					result.RequestOk().booleanValue();

					// The class is compared exactly, so only a plain responseXML is kept as the
					// current data; anything else counts as a failure.
					if(result.getClass().equals(responseXML.class))
					{
						_currentData=(responseXML)result;
					}
					else
					{
						if(DEBUG) Log.d("TEST","Errore non sono un xml parsed!");

						// A failed response arriving before any XML one skips analizzaDati and
						// asks for the year view directly; with cur still null, updateGriglia then
						// shows the no-result toast.
						if(_currentData==null)
						{
							setChanged();
							notifyObservers(Comandi.album_year.toString());
							return;
						}

						// Otherwise the previous XML response is kept but its request state is set
						// false before analizzaDati, which branches on RequestOk.
						_currentData.setRequestState(false);

					}

					analizzaDati();
				}
			});

		}

		/**
		 * A failed request always notifies the year mode, whatever level was asked for. A
		 * successful response whose name matches none of the three commands sends no notification,
		 * so the loading view stays up.
		 */
		private void analizzaDati()
		{
			if(!_currentData.RequestOk()) // richiesta fallita: si notifica comunque la vista degli anni
			{
				setChanged();
				notifyObservers(Comandi.album_year.toString());
			}
			else
			{
				if(_currentData.RequestName().equals(Comandi.album_year.toString())) // questa è la richiesta di ritorno degli anni
				{
					caricaAnni();
				}

				if(_currentData.RequestName().equals(Comandi.album_month.toString())) // questa è la richiesta di ritorno dei mesi
				{
					caricaMesi();
				}

				if(_currentData.RequestName().equals(Comandi.album_list.toString())) // questa è la richiesta di ritorno dei contenuti
				{
					caricaLista();
				}
			}
		}

		/**
		 * The new PhotoAdapter is replaced at once by the response's adapter. If getAdapter
		 * throws, cur keeps that fresh instance; if it returns null, setViewMode throws and cur
		 * stays null. The notification is sent even after a caught exception, so updateGriglia
		 * always runs and handles the empty cases.
		 */
		private void caricaAnni()
		{
            try
            {
                cur = new PhotoAdapter();
                cur = _currentData.getAdapter();
                cur.setViewMode(AlbumAdapter.viewmode.YEAR);
				cur.setContext(getActivity(),(veltaroApp)getActivity().getApplication());
            }
            catch(Exception eS)
            {
                if(DEBUG) Log.d(TAG, "EA: " + eS);
                isLoading=false;
            }

			setChanged();
			notifyObservers(Comandi.album_year.toString());
		}

		/**
		 * Same flow as caricaAnni, but in MONTH view mode and with the month command sent to the
		 * observers.
		 */
		private void caricaMesi()
		{
            try
            {
                cur = new PhotoAdapter();
                if(DEBUG) Log.d(TAG,"sto per caricare lista");
                cur = _currentData.getAdapter();
                cur.setViewMode(AlbumAdapter.viewmode.MONTH);
				cur.setContext(getActivity(),(veltaroApp)getActivity().getApplication());

            }
            catch(Exception eS)
            {
                if(DEBUG) Log.d(TAG, "EA: " + eS);
                isLoading=false;
            }

			setChanged();
			notifyObservers(Comandi.album_month.toString());
		}

		/**
		 * Same flow again in LIST mode; cur then holds the photos that LoadGalleryFrom hands to
		 * ViewImage.
		 */
		private void caricaLista()
		{
            try
            {
                cur = new PhotoAdapter();
                cur = _currentData.getAdapter();

                if(DEBUG) Log.d(TAG,"sto per caricare lista");

                cur.setViewMode(AlbumAdapter.viewmode.LIST); // dico di veder sotto forma di Foto
				cur.setContext(getActivity(),(veltaroApp)getActivity().getApplication());

            }
            catch(Exception eS)
            {
                if(DEBUG) Log.d(TAG, "EA: " + eS);
                isLoading=false;
            }

			setChanged();
			notifyObservers(Comandi.album_list.toString());
		}

		/**
		 * Returns the fragment's shared cur field, not a copy kept by this object.
		 */
		public PhotoAdapter getPhotoAdapter()
		{
			return cur;
		}

		/**
		 * Passes the current clearCache value and then resets it, so a pull-to-refresh forces
		 * exactly one request to skip the cache.
		 */
		public void caricaAnno()
		{
			_rm.getAlbum(clearCache);
            clearCache=false;
		}

		public void caricaMesi(String anno)
		{
			_rm.getAlbumbyYear(anno,clearCache);
            clearCache=false;
		}

		public void caricaLista(String mese)
		{
			_rm.getAlbumList(mese,clearCache);
            clearCache=false;
		}

	}

	/**
	 * params[0] is the command name; for the month and list commands params[1] carries the year or
	 * month link.
	 */
	private class LoadAync extends AsyncTask<String,Integer,Integer>{

		private String innerRequest;

		@Override
		protected Integer doInBackground(String... params) {
            boolean z=clearCache;
            if(DEBUG) Log.d(TAG,"mi hai chiamato...");
            if(params[0].equals(Comandi.album_year.toString()))
            {
                mResult.caricaAnno();
            }
            else
            {
                if(params[0].equals(Comandi.album_month.toString()))
                {
                    if(params.length>=1)
                        mResult.caricaMesi(params[1]);
                }
                else
                {
                    if(params[0].equals(Comandi.album_list.toString()))
                    {
                        if(params.length>=1)
                            mResult.caricaLista(params[1]);
                    }
                }
            }

			return 0;
		}

	}

	/**
	 * A single instance, created in onActivityCreated and reused for every load.
	 */
	private LoadAync caricatore;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        // Only currentMode is restored; the year and month strings keep their field values or
        // whatever setStartData set.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.get("CurrentMode")!=null)
            {
                currentMode=savedInstanceState.getInt("CurrentMode");
            }
        }

		memopalapp=(veltaroApp)getActivity().getApplication();

        DEBUG = memopalapp.isDebug();

		if(DEBUG) Log.d(TAG,"sono fragment album");

		mResult=new ResultObservable();

        // The same requestmanager the observable listens on, so the responses to popolaMesi's
        // requests also go through onEndReading and analizzaDati.
        rm=mResult._rm;

        caricatore=new LoadAync();

		// Registered before the first caricaAnno below, so the first notification already has a
		// listener.
		mResult.addObserver(mResultObserver);

        utilities.logHeap(AlbumFragment.class);

		if(DEBUG) Log.d(TAG,"Mi stai chiamando - ONACT CREATED");

		// cur is an instance field, so when the same fragment instance gets a new activity it
		// still holds the last adapter, and that adapter is rebound without a new request.
		if(cur!=null) // se esco e rientro...ho giè un frammento
				{
			if(DEBUG) Log.v(TAG,"Ho giï¿½ il frammento!!");

			updateGriglia(currentMode);
		}
		else
		{
			caricaAnno();
		}

	}

    /**
     * Pixel width of a grid cell, set in onCreateView and given to a new PhotoAdapter as both
     * thumbnail width and height in LoadData(String).
     */
    private float _sizeThumbnail=0;

	/**
	 * Only loads when the user is logged in. doInBackground is called directly rather than through
	 * execute, so the request is sent from the calling thread.
	 */
	private void caricaAnno()
    {
        if(caricatore.getStatus() != AsyncTask.Status.RUNNING) {
            if (memopalapp.IsLoggedIn()) {
                showLoading();
                caricatore.doInBackground(Comandi.album_year.toString());
            }
        }
    }

	/**
	 * Requests the months of currentYear, which gridItemClicked sets from the clicked year's link.
	 */
	private void caricaMese()
    {
        if(caricatore.getStatus() != AsyncTask.Status.RUNNING) {
            if (memopalapp.IsLoggedIn()) {
                showLoading();
                caricatore.doInBackground(Comandi.album_month.toString(), currentYear);
            }
        }
    }

	private void caricaList()
    {
        if(caricatore.getStatus() != AsyncTask.Status.RUNNING)
        {
            if(memopalapp.IsLoggedIn())
            {
                showLoading();
                caricatore.doInBackground(Comandi.album_list.toString(),currentMoth);
            }
        }
    }

    /**
     * Metodi per definire lo stato iniziale in quando si apre il frammento dall'esterno
     * @param mode
     * @param month
     * @param year
     */

    public void setStartData(int mode, String month, String year)
    {
        // Only stores the values. onResume reloads the list when mode is 2, and caricaMese and
        // caricaList read the stored year and month.
        currentMode=mode;
        currentMoth=month;
        currentYear=year;
    }

    public int getCurrentMode()
    {
        return currentMode;
    }

    public String getCurrentYear()
    {
        return currentYear;
    }

    public String getCurrentMonth()
    {
        return currentMoth;
    }

	/**
	 * Per tornare indietro di livello vale a dire vai verso l'anno
	 *
	 */
	public boolean returnBack()
	{
		// Goes up one level and reloads it. From list mode (2) it drops to 1, reloads the months
		// of currentYear and returns true. From year mode (0) it drops to -1, empties the adapter
		// and returns false, telling the caller to leave the gallery.
		boolean isBack=false;

        if(DEBUG) Log.d(TAG,"richiesto BACK: " + currentMode);

		currentMode--;

        // Keeps repeated back presses at -1 instead of going further negative, so every later call
        // also returns false.
        if(currentMode<-1)
            currentMode=-1;

        switch (currentMode)
        {
            case 0: caricaAnno();
                    if(DEBUG) Log.d(TAG,"richiesto BACK(vado ad anno): " + currentMode);
                    break;
            case 1: caricaMese();
                    if(DEBUG) Log.d(TAG,"richiesto BACK(vado ad mese): " + currentMode);
                    break;
            case 2: caricaList();
                    if(DEBUG) Log.d(TAG,"richiesto BACK(vado a lista): " + currentMode);
                    break;
        }

        if(currentMode==-1) {
            // una volta uscito dalla gallery bisogna uscire...

            if (DEBUG) Log.d(TAG,"Prima di uscire dalla gallery");

            if (DEBUG) Log.d(TAG,"Esco dalla gallery");

            if(cur!=null)
            {
                // Emptying and dropping the adapter makes the next onActivityCreated start with a
                // fresh year request.
                cur.clearItem();
            }
            cur=null;

        }
        else
        {
            isBack=true;
        }
		return isBack;
	}

	/**
	 * Declared with -1, so a new fragment starts with no level until a load result sets the mode.
	 */
	private int currentMode=-1; // -1 none, 0 anno, 1 mese, 2 list

    private float getPxFromDp(int size)
    {
        // Converts dp to pixels with the screen density; for example 180 dp at density 2.0 gives
        // 360 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,getActivity().getResources().getDisplayMetrics());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
		
		mContentView = inflater.inflate(R.layout.content_album , null);

		nList=(PullToRefreshGridView)mContentView.findViewById(R.id.griglia_photo); // ora grid

		mLabel=(TextView)mContentView.findViewById(R.id.album_tmplbl);

        final Activity activity = getActivity();

        int versioneAnd=android.os.Build.VERSION.SDK_INT;

        // The column width scales the raw value 180 to the screen width against a 1280 base,
        // without dp conversion. For example, a landscape width of 1920 gives 180/1280*1920 = 270
        // px, and a portrait width of 1080 gives about 151.9, rounded to 152.
        if(versioneAnd>=13) {

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            float larghezzaSchermo = size.x;
            boolean isLandscape = false;

            if(size.x >size.y)
                isLandscape=true;

            float widthBase=1280;

            float griglia=180;

            if(isLandscape)
                griglia=180;

            float grigliaSpazio=10;

            if(isLandscape)
                grigliaSpazio=20;

            float griglia180=getPxFromDp((int)griglia);
            // The spacing is converted to pixels first. In landscape at density 2.0, 20 dp is 40
            // px, which scales to 40/1280*1920 = 60 px on a 1920-wide screen.
            float spazio=getPxFromDp((int)grigliaSpazio);

            if(DEBUG) Log.d(TAG, "Griglia Base: " + griglia180);
            if(DEBUG) Log.d(TAG, "Griglia Width: " + larghezzaSchermo);

            float newW=(griglia/widthBase)*larghezzaSchermo;
            float newS=(spazio/widthBase)*larghezzaSchermo;

            if(DEBUG) Log.d(TAG, "Griglia newW: " + newW);
            if(DEBUG) Log.d(TAG, "Griglia newS: " + newS);

            // A floor of 10 px applies before the portrait case, which replaces the spacing with
            // 30 dp in pixels whatever the screen width.
            if(newS<10)
                newS=10;

            if(!isLandscape)
                newS=getPxFromDp(30);

            nList.getRefreshableView().setColumnWidth(Math.round(newW));
            nList.getRefreshableView().setVerticalSpacing(Math.round(newS));
            nList.getRefreshableView().setHorizontalSpacing(Math.round(newS));

            if(DEBUG) Log.d(TAG, "Cambio la griglia...dim: " + newW);

            _sizeThumbnail=newW;
        }
        else
        {
            // Before API 13 the cell size is a fixed 180 dp in pixels and the grid's own column
            // settings are left as they are.
            _sizeThumbnail=getPxFromDp(180);
        }

        // Sets clearCache so the reload for the current level skips the cache; with mode -1
        // nothing is requested.
        nList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // Do work to refresh the list here.
                clearCache=true;

                switch (currentMode)
                {
                    case 0: caricaAnno(); break;
                    case 1: caricaMese(); break;
                    case 2: caricaList(); break;
                }

            }
        });

        // Universal Image Loader pauses loading while the grid is scrolled or flung.
        nList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		
		mContentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
		
		// Photo-frame overlay added to the parent container, which must be non-null here. It
		// starts hidden, and every load path hides it again.
		photocontainer=new LinearLayout(getActivity());

        LayoutInflater testv = inflater;
		
		photocontainer.addView(testv.inflate(R.layout.test, null));

        photocontainer.setBackgroundResource(R.drawable.picture_frame_default); // cornice per la foto

        photocontainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));

		photocontainer.setVisibility(View.GONE);
		
		container.addView(photocontainer);

        // listener per capire quando visualizzare l'actionbar e in che contesto

        mContentView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    // Classic technique: when we detect a system UI state change, temporarily
                    // show system bars (as well as the ActionBar)
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Applies the new system UI flags to the content view, then shows the
                        // action bar only when no flag is set and hides it otherwise.
                        ActionBar actionBar = activity.getActionBar();
                        if (actionBar != null) {
                            mContentView.setSystemUiVisibility(visibility); // bene che vada mettiamo la gallery sopra

                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                actionBar.show();
                            } else {
                                actionBar.hide();
                            }

                        }
                    }
                });
		
		return mContentView;
	}

	/**
	 * Hides the label and the grid, then swaps in a new loader. nList's parent must be a
	 * RelativeLayout, because the loader is added to it and removed from it there.
	 */
	private void showLoading()
    {
        mLabel.setVisibility(View.GONE);
		nList.setVisibility(View.GONE);
        nList.getRefreshableView().setVisibility(View.GONE);

        if(loader!=null)
        {
          hideLoading();
        }

        loader=new loadingView(getActivity());

        ((RelativeLayout)nList.getParent()).addView(loader, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));

        loader.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

        loader.StartAnimation();
	}

	private void hideLoading() {
        // Returns early when the fragment is detached, so the loader, if any, stays attached.
        if(getActivity()==null)
        {
            Log.e(TAG,"Errore nessun activity");
            return;
        }

        if(loader!=null)
        {

            loader.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

            loader.StopAnimation();

            ((RelativeLayout) nList.getParent()).removeView(loader);
        }

		nList.setVisibility(View.VISIBLE);
        nList.getRefreshableView().setVisibility(View.VISIBLE);

        // Cleared even when nothing was attached, so the next showLoading starts clean.
        loader=null;
        utilities.logHeap(AlbumFragment.class);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		if(DEBUG) Log.d(TAG,"Qualcuno richiede qualcosa:" + requestCode);

		// 10002 is the request code LoadGalleryFrom uses to start ViewImage, which can return an
		// AlbumNode under "shareme" to ask for a share.
		if(requestCode==10002)
		{
			if (data == null || !data.hasExtra("shareme"))
	        {
	        	return;
	        }

	        AlbumNode currentSharing=(AlbumNode)data.getParcelableExtra("shareme");

	        requestShareDialog(currentSharing);
		}

        // Drops the photo list the application held for ViewImage; the early return above skips
        // this when the share extra is missing.
        memopalapp.setPhotoList(null);
	}

	private String getLinkByItem(int item)
	{
		String link="";

        // -1 stands for no item and gives an empty link without touching the adapter.
        if(item == -1)
        {
            return "";
        }

		if(cur==null)
		{
			link="";
		}
		else
		{
            if(cur.getCount()<item) {
                link = "";
            }
            else
            {
                AlbumNode tmp = (AlbumNode) cur.getItem(item);

                link = tmp.getLink();
            }
		}

		return link;
	}

    public void gridItemClicked(int quale)
    {
        if(DEBUG) Log.d(TAG, "Cliccata Foto[gridItemClicked]: " + quale + ", Mode:" + currentMode);

        // Forces the mode into the range 0..2, so a click made while the mode is -1 is handled as
        // a year click.
        if(currentMode<0)
            currentMode=0;

        if(currentMode>2)
            currentMode=2;

        switch (currentMode)
        {
            case 0: currentYear=getLinkByItem(quale);
                caricaMese();
                break;
            case 1: currentMoth=getLinkByItem(quale);
                caricaList();
                break;

            case 2: if(DEBUG) Log.d(TAG, "Apri Gallery single-Foto[gridItemClicked]: " + quale + ", Mode:" + currentMode);
                    LoadGalleryFrom(quale);
                    break;
        }
    }

	/**
	 * Sets currentMode first, even when there is nothing to show. Both the null and the empty
	 * adapter give the no-result toast and remove the loader.
	 */
	public void updateGriglia(int modo) // aggiornamento della vista
	{

        if(DEBUG) Log.d(TAG,"sono pronto per caricare:" + modo);

        currentMode=modo;

        photocontainer.setVisibility(View.GONE);

		if(cur==null) // dati non caricati in qualche modo
		{
            Toast.makeText(getActivity(), getString(R.string.album_noresult), 2500).show();
			hideLoading();
		}
		else
		{

            if(cur.getCount()==0)
            {
                Toast.makeText(getActivity(), getString(R.string.album_noresult), 2500).show();
                hideLoading();
            }
            else {
                try {
                    nList.setVisibility(View.VISIBLE);
                    nList.getRefreshableView().setVisibility(View.VISIBLE);
                    // Ends any pull-to-refresh indicator before the adapter is bound.
                    nList.onRefreshComplete();
                    nList.setAdapter(cur);
                    // A new click handler is set on every bind and sends clicks through
                    // gridItemClicked, so the current mode decides between going deeper and
                    // opening the photo; share clicks do nothing.
                    cur.setPhotoClick(new PhotoClick() {

                        @Override
                        public void onPhotoClick(int quale) {
                            if (DEBUG) Log.d(TAG, "Cliccata Foto: " + quale);

                            gridItemClicked(quale);
                        }

                        @Override
                        public void onShareClick(AlbumNode current) {

                        }

                    });

                    if (cur.getCount() > 0) {
                    }

                    mLabel.setVisibility(View.GONE);

                    isLoading = false;

                } catch (Exception eS) {
                    if (DEBUG) Log.e(TAG, eS.toString());
                    Toast.makeText(getActivity(), "errore " + eS.toString(), 2500).show();
                }

                hideLoading();
            }
		}
	}
	
	/**
	 * Parses xmlData with a SAX content handler that fills cur, so cur must be non-null. A
	 * SAXException returns before binding; other exceptions reach the catch in LoadData(String).
	 * Clicks bound here always open the gallery, whatever the mode.
	 */
	public void LoadData()
	{
		nList.onRefreshComplete();
		
		try
		{

		  Xml.parse(xmlData, new AlbumNodeContentHandler(cur));
		  cur.setContext(getActivity(),((veltaroApp)getActivity().getApplication()));
          cur.notifyDataSetChanged();

		}
		catch(SAXException eS)
		{	
			if(DEBUG) Log.d(TAG, "EA: " + eS);
			isLoading=false;
			return;
		}

		nList.setVisibility(View.VISIBLE);
        nList.getRefreshableView().setVisibility(View.VISIBLE);
		nList.setAdapter(cur);
		
		cur.setPhotoClick(new PhotoClick() {
			
			@Override
			public void onPhotoClick(int quale) {

                LoadGalleryFrom(quale);
				
			}

            @Override
            public void onShareClick(AlbumNode current) {

            }

		});

        if(cur.getCount()>0) {
            mLabel.setVisibility(View.GONE);
			nList.setVisibility(View.VISIBLE);
            nList.getRefreshableView().setVisibility(View.VISIBLE);
		}
		
		isLoading=false;
	}

	/**
	 * Set by pull-to-refresh and cleared by the next ResultObservable request.
	 */
	private boolean clearCache = false;
	
	public void LoadData(String data)
	{

		photocontainer.setVisibility(View.GONE);
		
		try
		{

		
		// Reuses the existing adapter after emptying it, or creates one sized to the thumbnail
		// width worked out in onCreateView.
		if(cur!=null)
		{

			cur.clearItem();
			cur.notifyDataSetInvalidated();

		}
		else
		{
            cur = new PhotoAdapter();

            if(_sizeThumbnail>-1)
			  cur.setContext(getActivity(), (veltaroApp) getActivity().getApplication(),_sizeThumbnail,_sizeThumbnail);
            else
              cur.setContext(getActivity(),(veltaroApp)getActivity().getApplication());
		}

		if(DEBUG) Log.d(TAG,"sto per caricare lista");

		// A null argument throws here; the catch below only logs it and clears isLoading.
		xmlData=data.toString();
		mLoadDataOnDisplay.run();
		
		
		}
		catch(Exception eS)
		{
			if(DEBUG) Log.d(TAG, "EA: " + eS);
			isLoading=false;
		}
	}
	
	public void ReturntoGrid()
	{
		photocontainer.setVisibility(View.GONE);
	}
	
	public void LoadGalleryFrom(int quale)
	{
        // Clears the adapter's cache before the adapter is passed on to the image viewer.
        cur.clearCache();

        // When analytics is on, sends one event with category "album" and label "Foto:" plus the
        // index.
        if(commonFunction.getAnalyticsEnabled())
        {
            Log.e(TAG,"Invio evento di controllo su apertura gallery");

            Tracker easyTracker = EasyTracker.getInstance(getActivity());

            easyTracker.send(
                    MapBuilder.createEvent("album",     // Category
                            "Richiesta-Apetura-Foto",  // Action
                            "Foto:" + quale,   // Label
                            null) // Value
                            .build()
            );
        }

				
		if(DEBUG) Log.d(TAG,"Prima di aprire la foto via activity");
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
					
					Intent myAlbum = new Intent(getActivity(), ViewImage.class);

                    // The viewer reads the photos from the application object, not from the
                    // intent; only the starting index goes in the extras.
                    memopalapp.setPhotoList(cur);
						
					myAlbum.putExtra("currentPhoto", quale);

					if(DEBUG) Log.d(TAG,"Dentro esecuzione uiThread");

					startActivityForResult(myAlbum,10002);
			
				
			}
		});
	}

    /**
     * A title containing "|" is read as date|pc|path|..., with at least three parts. For example
     * "d1|pc1|img.jpg" gives date "d1", SV "pc1", and real path and name "img.jpg". With fewer
     * parts nothing is set, not even the name. Non-empty getPC and getPath values then override
     * the pc and path.
     */
    public void requestShareDialog(AlbumNode quale) {

        if(quale!=null)
        {
            FileNode current=new FileNode();

            String tmp=quale.getTitle();

            String tmp_pc=quale.getPC();

            String tmp_path=quale.getPath();

            String filePath="";

            if(commonFunction.isDEBUG) Log.e("SHARE","tmp:" + tmp);

            if(tmp.indexOf("|")>-1) //la trasformo in stringa...
            {
                String[] parts=tmp.split("\\|");
                if(parts.length>=3) {

                    if(commonFunction.isDEBUG) Log.e("SHARE","TEST P:" + parts[0]);

                    current.setSV(parts[1].trim());
                    current.setRealPath(parts[2].trim()); //trovare il giusto algoritmo x togliere il path relativo
                    current.setDate(parts[0].trim());
                    // The last part is kept in filePath, which is only written to the log.
                    filePath=parts[parts.length-1].trim();
                    current.setName(parts[2].trim());
                }
            }
            else
            {

                //solo il nome come da richiesta...

                current.setName(quale.getTitle());
            }

            // Se presenti, le due variabili han la precedenza su quelle nel titolo

            if(tmp_pc.length()>0)
            {
                if(commonFunction.isDEBUG) Log.e("SHARE","Imposto il pc da variabile nuova");

                current.setSV(tmp_pc);
            }

            if(tmp_path.length()>0)
            {
                if(commonFunction.isDEBUG) Log.e("SHARE","Imposto il path da variabile nuova");

                current.setRealPath(tmp_path);
            }

            // lo share-link arriva dall'albumnode...

            current.setShareLink(quale.getShareUrl());
            current.setThumb(quale.getThumb());

            if(commonFunction.isDEBUG) Log.e("SHARE","PATH GENERATO:" + filePath);

            utilities.requestShareByEmail(current, getActivity(), memopalapp, false);
        }
    }

    /**
     * A non-empty recipient is inserted into EmailProvider, one row per call. All the share
     * options then go out in a "request_share" broadcast limited to this app's package.
     */
    public void StartShare(boolean useFacebook, boolean useTwitter, String to,String timeShare,FileNode currentItem, String obj, String pw) {

        if(memopalapp.isDebug() && DEBUG) Log.d(TAG, "Ricevo Share Action..");

        if(to.length()>0) {

            ContentValues cv=new ContentValues();

            cv.put("email", to);

            getActivity().getContentResolver().insert(EmailProvider.CONTENT_URI, cv);
        }

        Intent iShare = new Intent("request_share");

        iShare.setPackage(getActivity().getPackageName());

        iShare.putExtra("useFacebook", useFacebook);

        iShare.putExtra("useTwitter", useTwitter);

        iShare.putExtra("to",to);

        iShare.putExtra("timeShare",timeShare);

        iShare.putExtra("currentItem", currentItem);

        iShare.putExtra("obj",obj);

        iShare.putExtra("pw", pw);

        if(memopalapp.isDebug() && DEBUG) Log.d(TAG, "Invio Share Action..");

        getActivity().sendBroadcast(iShare);
    }

    /**
     * Skips the call while a load is pending. It sends the one-argument album-list request on the
     * shared requestmanager, whose answer comes back through onEndReading, and sets isLoading
     * after sending.
     */
    public void popolaMesi(String data)
	{
		if(isLoading)
		{
			if(DEBUG) Log.d("SHEET","NON carico");
			return;
		}
		
		showLoading();
		
		photocontainer.setVisibility(View.GONE);
		nList.setVisibility(View.GONE);
        nList.getRefreshableView().setVisibility(View.GONE);
		
		rm.getAlbumList(data);
		
		isLoading=true;
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if(DEBUG) Log.d(TAG,"Mi chiami per salvarmi");
        // Only the mode is saved; onActivityCreated reads it back under the same key.
        savedInstanceState.putInt("CurrentMode", currentMode);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(DEBUG) Log.d(TAG,"Torno Attivo..." + currentMode);

        // Resumes the image loader, which PauseOnScrollListener may have left paused.
        ImageLoader.getInstance().resume();

        if(currentMode==2) {
            currentMode=2;
            // caricaList calls showLoading again, which replaces the loader added here; the list
            // is reloaded for the stored currentMoth.
            showLoading();
            caricaList();
        }
    }
}

/*
 * Shows a second list of the same remote WebDAV tree, using the load chain of browse_content:
 * caricaLista runs LoadAync.doInBackground, ResultObservable asks requestmanager for currentPath,
 * and the requestmanager's end-of-reading callback fills cur and notifies ResultObserver, which
 * calls updateGriglia. updateGriglia calls removeFile on the adapter before binding it, and only
 * clicks on non-file rows react, moving currentPath and reloading. Unlike browse_content it shows
 * no loader, opens no files and always forces a refresh for non-root paths.
 */
package com.belvator.backup.browser;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belvator.backup.R;
import com.belvator.backup.veltaroApp;
import com.veltaro.adapter.WebDavAdapter;
import com.veltaro.dati.WebDavNode;
import com.veltaro.server.EndReadingListener;
import com.veltaro.server.requestmanager;
import com.veltaro.utility.Comandi;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.responseData;
import com.veltaro.utility.responseDav;

import java.util.Observable;
import java.util.Observer;

public class browse_side extends Fragment
{
    private static final String TAG = "BROWSE";
    private WebDavAdapter cur;
    private ResultObserver mResultObserver;
    private ResultObservable mResult;
    private ListView mList;
    private View mContentView;
    private veltaroApp memopalapp;
    private boolean isLoading = false;
    private LoadAync caricatore;
    /**
     * Folder shown; empty means the root. It is saved in onSaveInstanceState and restored in
     * onActivityCreated.
     */
    private String currentPath;
    private boolean DEBUG = false;

    public browse_side()
    {
        mResultObserver = new ResultObserver();
    }

    /**
     * memopalapp must be set before ResultObservable is built, since its constructor passes it to
     * requestmanager. The first load starts here, after onCreateView has created mList.
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        currentPath = "";
        if (savedInstanceState != null)
            if (savedInstanceState.get("currentPath") != null)
                currentPath = savedInstanceState.getString("currentPath");

        memopalapp = (veltaroApp) getActivity().getApplication();
        DEBUG = commonFunction.isDEBUG;
        if (DEBUG)
            Log.d(TAG, "sono fragment BROWSE");
        mResult = new ResultObservable();
        caricatore = new LoadAync();
        mResult.addObserver(mResultObserver);

        caricaLista();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = inflater.inflate(R.layout.browsesidelist, null);

        mList = (ListView) mContentView.findViewById(R.id.lista);

        return mContentView;
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (DEBUG)
            Log.d(TAG, "Mi chiami per salvarmi");
        savedInstanceState.putString("currentPath", currentPath);
    }

    /**
     * Loads only when the user is logged in and shows no loading view. doInBackground is called
     * directly, so the request starts on the calling thread.
     */
    private void caricaLista()
    {
        if (caricatore.getStatus() != AsyncTask.Status.RUNNING && memopalapp.IsLoggedIn())
        {
            caricatore.doInBackground(currentPath);
        }
    }

    public void reloadAll()
    {
        caricaLista();
    }

    /**
     * Runs after every response. A null adapter and an empty one both give the same no-result
     * toast and leave the list as it was. Otherwise removeFile is applied before binding, so the
     * count can drop between the two logs.
     */
    public void updateGriglia(int modo)
    {
        if (DEBUG)
            Log.d(TAG, "sono pronto per caricare:" + modo);

        if (cur == null)
            Toast.makeText(getActivity(), getString(R.string.mostrecent_noresult), 2500).show();
        else if (cur.getCount() == 0)
            Toast.makeText(getActivity(), getString(R.string.mostrecent_noresult), 2500).show();
        else
        {
            try
            {
                if (DEBUG)
                    Log.d(TAG, "sono pronto per caricare:" + cur.getCount());
                cur.removeFile();
                if (DEBUG)
                    Log.d(TAG, "sono pronto per (senza files):" + cur.getCount());
                mList.setAdapter(cur);

                mList.setVisibility(View.VISIBLE);
                mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (DEBUG)
                            Log.d(TAG, "Click: +" + position);
                        // mList is a plain ListView whose adapter is cast straight to
                        // WebDavAdapter, so position is used as the item index.
                        WebDavAdapter cur = (WebDavAdapter) parent.getAdapter();
                        WebDavNode currentNode = (WebDavNode) cur.getItem(position);

                        if (!currentNode.isFile())
                        {
                            currentPath = currentNode.getLink();
                            // Row 0 is treated as the way up: its link is cut back one folder, so
                            // "/a/b/" becomes "/a/". A result of "/" is stored but not loaded.
                            if (position == 0)
                            {
                                currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                                currentPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
                            }

                            if (currentPath.equals("/"))
                            {
                                if (DEBUG)
                                    Log.d("TEST", "prima di qui no,");
                            }
                            else
                            {
                                if (DEBUG)
                                    Log.d("TEST", "vai a " + currentPath);
                                reloadAll();
                            }
                        }
                    }
                });


                isLoading = false;
            } catch (Exception ex)
            {
                if (DEBUG)
                    Log.e(TAG, ex.toString());

                Toast.makeText(getActivity(), "errore " + ex.toString(), 2500).show();
            }
        }
    }

    /**
     * Only doInBackground is defined; results return through the requestmanager listener, not
     * onPostExecute.
     */
    private class LoadAync extends AsyncTask<String, Integer, Integer> {

        private String innerRequest;


        @Override
        protected Integer doInBackground(String... params)
        {
            if (DEBUG)
                Log.d(TAG, "mi hai chiamato...");
            mResult.caricaLista(params[0]);
            return 0;
        }
    }

    /**
     * Handles responses as browse_content does. A null or failed result notifies without changing
     * cur. An exact responseDav replaces the stored data. Any other successful result reuses the
     * previous one with request state false.
     */
    private class ResultObservable extends Observable {
        private requestmanager _rm;
        private responseDav _currentData;

        public ResultObservable()
        {
            _rm = new requestmanager(getActivity(), memopalapp);
            // A root request goes out at construction, before the listener is attached.
            _rm.getFolder();
            _rm.setonEndReading(new EndReadingListener() {
                @Override
                public void onEndReading(responseData result)
                {
                    if (DEBUG)
                        Log.d(TAG, "evento di ricezione dati");

                    if (result == null)
                    {
                        annullaChiamata();
                    } else if (!result.RequestOk())
                    {
                        annullaChiamata();
                    } else
                    {
                        if (result.getClass().equals(responseDav.class))
                        {
                            _currentData = (responseDav) (result);
                        } else
                        {
                            if (DEBUG)
                                Log.d("TEST", "Errore non sono un xml parsed!");
                            if (_currentData == null)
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
         * setChanged must come first or notifyObservers sends nothing; ResultObserver ignores the
         * string argument.
         */
        private void annullaChiamata()
        {
            setChanged();
            notifyObservers(Comandi.album_year.toString());
        }

        /**
         * If getAdapter throws, cur keeps the new WebDavAdapter from the line before, and
         * observers are still notified.
         */
        private void analizzaDati() {
            try
            {
                cur = new WebDavAdapter();
                cur = _currentData.getAdapter();
                cur.setContext(getActivity(), memopalapp);
            } catch (Exception eS)
            {
                if (DEBUG)
                    Log.d(TAG, "EA: " + eS);
                isLoading = false;
            }

            setChanged();
            notifyObservers(Comandi.album_year.toString());
        }

        /**
         * Non-root paths always pass true to force a refresh; the root uses the argument-less
         * getFolder.
         */
        public void caricaLista(String path)
        {
            if (path.length() == 0)
                _rm.getFolder();
            else
                _rm.getFolder(path, true);
        }
    }

    private class ResultObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            if (DEBUG)
                Log.d(TAG, "ho finito di leggere il tutto...");
            // The data argument is not read; cur already holds the result when this runs.
            updateGriglia(0);
		}
	}
}

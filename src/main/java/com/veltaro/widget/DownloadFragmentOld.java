/*
 * Shows one file download in a dialog, with its name, a progress bar and an abort button, and
 * drives either a plain or a WebDAV downloader. newInstance or _reloadDownload put the file node,
 * start progress, icon, name and transport flag into the arguments and show the dialog under the
 * tag "dialog". onCreateDialog builds the view, reads those arguments and calls setFile, which
 * creates the needed downloader 250 ms later and starts it. Progress, completion and errors come
 * back through one listener and end in ondownloadfinished, which dismisses, opens the file on
 * success and notifies the DownloadFinished handler; downloadActive and annullo_file_esiste decide
 * what abort, dismiss and failure do.
 */
package com.veltaro.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.FileNode;
import com.veltaro.server.DownloadListener;
import com.veltaro.server.FileDownloader;
import com.veltaro.server.RemoteResourceManager;
import com.veltaro.server.WebDavFileDownloader;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadFragmentOld extends DialogFragment{
	private static final String TAG="DownloadFragment";
	/**
	 * Static slot holding the last fragment created by newInstance, so the next call can dismiss
	 * it first.
	 */
	private static DownloadFragmentOld frag=null;
	private TextView _downfile;
	private Button _downAbort;
	private ImageView _downImage;
	private ProgressBar _downProgress;
	/**
	 * Progress kept in 0..100 so it can be applied to the progress bar once onCreateDialog creates
	 * it.
	 */
	private int download_progress;
	private String mfile;
	private String mIcona;
	private FileDownloader downloader;
	private WebDavFileDownloader davDownloader;
	private View contentView;
	private boolean isDav;
	/**
	 * True after requestDownload returns or after any positive progress; abort, dismiss and cancel
	 * stop the downloader only while it is set.
	 */
	private boolean downloadActive;
	private FileNode myfile;
	private RemoteResourceManager mrisorse;
	private DownloadFinished mHandler;
	/**
	 * Shared by both downloaders: completed with an empty message means success, not completed
	 * with an empty message is a progress update, and not completed with a message while active is
	 * a failure. Any other case, such as completed with a message or an error after the transfer
	 * is inactive, is handled as a completion with the given uri.
	 */
	private DownloadListener downloadProgress=new DownloadListener() {
		
		@Override
		public void onDownloadUpdate(String message, String progress, String timeRemaining,
				boolean completed,String downloaduri) {
			if (completed && message.length()==0) {
				//Download Terminato
				DownloadCompleted(downloaduri);
				
			}else if (!completed && message.length()==0) {
				//Download In Corso
				setProgresso(progress, timeRemaining);
			}else if (!completed && downloadActive) {
				//errore Download
				Log.e(TAG, "Errore Download:"+message);
				DownloadFailed();
			}else {
				DownloadCompleted(downloaduri);
			}

		}
	};

	/**
	 * Cleared when a download starts and set on completion; while set, DownloadFailed does nothing
	 * and onDismiss reports no failure, so the dismiss caused by success is not turned into a
	 * failed result.
	 */
	private boolean annullo_file_esiste=false;

	/**
	 * 
	 * @param manager (support FragmentManager)
	 * @param file (Filenode class)
	 * @param intProgress (int download startprogress [0...100])
	 * @param icona (icona String url)
	 * @param mfile (Nome del File di Download)
	 * @param risorse (RemoteRessourceManager - da loggato utente)
	 * @param isWebDav (vero se il download è attraverso webDav)
	 * @return il fragment mostrato
	 */
	public static DownloadFragmentOld newInstance(FragmentManager manager,com.veltaro.dati.FileNode file,int intProgress,String icona,String mfile,RemoteResourceManager risorse, boolean isWebDav){
		// Only one instance is kept in a static field; a later call dismisses the dialog already
		// shown and replaces it with a new fragment carrying the new arguments.
		if (frag!=null) {
			frag.dismiss();
		}
		frag=new DownloadFragmentOld();
		FragmentTransaction ft = manager.beginTransaction();
		// Removing any fragment already tagged "dialog" in the same transaction keeps a single
		// download dialog in the manager.
		Fragment prev = manager.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// These keys must match the ones onCreateDialog reads back; the start of the download
		// happens there, not here.
		Bundle parametri=new Bundle();
		parametri.putInt("startProgress", intProgress);
		parametri.putString("img", icona);
		parametri.putString("downname",mfile);
		parametri.putParcelable("downme", file);
		parametri.putBoolean("isWebDav", isWebDav);
		frag.setArguments(parametri);
		frag.show(ft, "dialog");

		return frag;
	}


	/**
	 * Same setup as newInstance, but it reuses this instance and does not touch the static slot.
	 */
	public void _reloadDownload(FragmentManager manager,com.veltaro.dati.FileNode file,int intProgress,String icona,String mfile,RemoteResourceManager risorse, boolean isWebDav){
		FragmentTransaction ft = manager.beginTransaction();
		Fragment prev = manager.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		Bundle parametri=new Bundle();
		parametri.putInt("startProgress", intProgress);
		parametri.putString("img", icona);
		parametri.putString("downname",mfile);
		parametri.putParcelable("downme", file);
		parametri.putBoolean("isWebDav", isWebDav);
		setArguments(parametri);
		show(ft, "dialog");

	}

	
	public DownloadFragmentOld() {
		super();
	}
	
	
	public View getContentView() {
		return contentView;
	}



	/**
	 * Validates the node, cleans its name with clearNameforDownload, checks the target with name
	 * and size, then requests the transfer. WebDAV URLs are prefixed with the browser URL and sent
	 * with the user login. A null node or any exception marks the download inactive and reports
	 * failure.
	 */
	private void startDownload(){
		annullo_file_esiste=false;
		if(commonFunction.isDEBUG)
			Log.e("TEST", "STO PER AVVIARE IL DOWNLOAD");
		if (myfile==null) {
			if(commonFunction.isDEBUG)
				Log.e("TEST", "possibile errore my file null");
			downloadActive=false;
			DownloadFailed();
		}else {
			if(commonFunction.isDEBUG){
				Log.e("TEST", "DATI:" +
						"\nisWebDav;"+
						isDav+
						"\nUrl;"+ myfile.getUrl()+
						"\nSize;"+ myfile.getSize()+
						"\nName;"+myfile.getName()+"\n");
			}
			try {
				if (!isDav) {
					// If checkFileisGoog throws, requestDownload is skipped and the catch reports
					// failure.
					downloader.checkFileisGoog(utilities.clearNameforDownload(myfile.getName()),myfile.getSize());
					downloader.requestDownload(myfile.getUrl(), utilities.clearNameforDownload(myfile.getName()));
				}else {
					davDownloader.checkFileisGoog(utilities.clearNameforDownload(myfile.getName()),myfile.getSize());
					davDownloader.requestDownload(commonFunction.getBrowserUrl()+myfile.getUrl(), utilities.clearNameforDownload(myfile.getName()),((veltaroApp)getActivity().getApplication()).getUserServer().getLogin());
				}
				// Set only after the request returned without throwing, so a failed request never
				// enables abort.
				downloadActive=true;
			}catch(Exception es){
				es.printStackTrace();
				downloadActive=false;
				DownloadFailed();
				
			}
			
		}


	}
	
	/**
	 * Created once per fragment and bound to the shared listener; startDownload needs it before it
	 * runs.
	 */
	private void initDownloader(){
		if (downloader==null) {
			downloader= FileDownloader.init(((veltaroApp)getActivity().getApplication()));
			downloader.setonDownloadListener(downloadProgress);
		}
	}
	private void initDownloaderWD(){
		if (davDownloader==null) {
			davDownloader= WebDavFileDownloader.init(((veltaroApp)getActivity().getApplication()));
			davDownloader.setonDownloadListener(downloadProgress);
		}
	}


	/**
	 * Per modificare le impostazioni del donwload
	 * 
	 * @param mt (filenode class)
	 * @param downname (Nome del File)
	 * @param img (icona di destatura url)
	 * @param startProgress (progresso di partenza del download [0..100])
	 * @param risorse (RemoteResourceManager da loggato utente)
	 * @param isWebDav (vero se il download è attraverso webDav)
	 */
	public void setFile(com.veltaro.dati.FileNode mt,String downname,String img,int startProgress,RemoteResourceManager risorse,boolean isWebDav){
		// Stores everything the start and the UI need, refreshes the name label if the view
		// exists, then schedules the start.
		this.myfile=mt;
		this.mfile=downname;
		this.mIcona=img;
		this.download_progress=startProgress;
		this.mrisorse=risorse;
		this.isDav=isWebDav;
		if (_downfile!=null) {
			_downfile.setText(downname);
		}
		if(commonFunction.isDEBUG)
			Log.e("TEST", "Sto per scaricare size:"+myfile.getSize());
		// The start runs 250 ms later on this thread's looper; if the fragment has no activity by
		// then, nothing is started.
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				//Inizia il Download
				if (getActivity()==null) {
					return;
				}
				// isDav was assigned above, so the downloader created matches the one
				// startDownload will use.
				if (!isDav) {
					initDownloader();
				}else{
					initDownloaderWD();
				}
				startDownload();
			}
		}, 250);
	}
	/**
	 * Set progress Value in ProgressBar
	 * 
	 * @param value (int [0..100])
	 */
	public void setProgress(int value){
		// Called with the stored value from onCreateDialog and with parsed values from the
		// listener.
		this.download_progress=value;
		if (_downProgress!=null) {
			this._downProgress.setProgress(this.download_progress);
		}
		if (download_progress>0) {//se c'è una partenza del progresso in progressbar allora setto il downloadActive per l'aborta manuale
			this.downloadActive=true;
		}
	}

	private void setProgresso(String message, String timeRemaining) {
		float progresso;
		try {
			// Strips the percent sign and turns a decimal comma into a point: "42,5%" becomes
			// 42.5, which Math.round makes 43. Text that cannot be parsed gives 0.
			progresso=Float.parseFloat(message.replace("%", "").replace(",", "."));
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			progresso=0;
		}
		setProgress(Math.round(progresso));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder biuldo=new AlertDialog.Builder(getActivity());
		//impostazioni download

		biuldo.setTitle(R.string.download_hint);
		LayoutInflater x=getActivity().getLayoutInflater();
		contentView=x.inflate(R.layout.memopaldownloadtablet,null);
		_downfile=(TextView)contentView.findViewById(R.id.dw_nome);
		_downImage=(ImageView)contentView.findViewById(R.id.dw_img);
		// The icon view stays hidden even when ImageLoader fills it below.
		_downImage.setVisibility(View.GONE);
		_downProgress=(ProgressBar)contentView.findViewById(R.id.dw_progress);
		_downfile.setText(mfile);
		_downAbort=(Button)contentView.findViewById(R.id.button1);
		if (mIcona!=null && mIcona.length()>0) {
			ImageLoader.getInstance().displayImage(mIcona, _downImage);
		}
		_downAbort.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Richiesta abort manuale:"+downloadActive);
				// Stops the active downloader and clears the flag before ondownloadfinished, so
				// the dismiss it causes does not stop the transfer a second time; the result is
				// reported as failed with an empty path.
				if (downloadActive) {//se siamo in fase di download
					if (!isDav) {
						downloader.stopDownloadThread2();
					}else {
						davDownloader.stopDownloadThread2();
					}
					downloadActive=false;
					ondownloadfinished("", true);
				}
			}
		});
		// Applies a progress value stored before the view existed.
		this.setProgress(download_progress);
		biuldo.setView(contentView);
		// Missing keys fall back to 0, "", "", false and null; a null node makes startDownload
		// report failure.
		if(getArguments()!=null){
			int _startprogress=0;
			String _img="";
			String _downname="";
			boolean _isWebDav=false;
			FileNode _nodo=null;
			if (getArguments().containsKey("startProgress")) {
				_startprogress=getArguments().getInt("startProgress");
			}
			if (getArguments().containsKey("img")) {
				_img=getArguments().getString("img");
			}
			if (getArguments().containsKey("downname")) {
				_downname=getArguments().getString("downname");
			}
			if (getArguments().containsKey("isWebDav")) {
				_isWebDav=getArguments().getBoolean("isWebDav");
			}
			if (getArguments().containsKey("downme")) {
				_nodo=getArguments().getParcelable("downme");
			}
			if(commonFunction.isDEBUG)
				Log.e("TEST", "STO PER IMPOSTARE:"+_downname);

			// Runs whenever the dialog is created, so each new dialog starts its own download.
			setFile(_nodo, _downname, _img, _startprogress, ((veltaroApp)getActivity().getApplication()).getRemoteResourceManager(), _isWebDav);

		}
		return biuldo.create();
	}
	/**
	 * A null handler is ignored and the previous one is kept.
	 */
	public void setOnDownloadFinished(DownloadFinished handler) {
		if (handler !=null) {
			this.mHandler=handler;
		}

	}

	/**
	 * Clears the flag first so the onDismiss caused by dismiss neither stops nor reports again. It
	 * dismisses only while added, opens the file only on success with an activity, logs any
	 * opening error, and calls the handler last in both cases.
	 */
	private void ondownloadfinished(String path,boolean failed){
		downloadActive=false;
		setProgress(0);
		ImageLoader.getInstance().clearMemoryCache();
		if (super.isAdded()) {//se il fragment è ancora visibile
			super.dismiss();
		}
		if (getActivity()!=null && !failed) {
			try {
				utilities.downloadCompleted(getActivity(), path, mfile);
			} catch (Exception e) {
				Log.e(TAG, "Errore apertura File...");
			}
		}
		if (mHandler!=null) {
			mHandler.OnDownloadCompleted(path, failed);
		}
	}
	/**
	 * Skipped once a completion was seen. It shows a short toast, then reports an empty path as
	 * failed.
	 */
	private void DownloadFailed(){
		if(!annullo_file_esiste){
			downloadActive=false;
			if (super.isAdded()) {//se il fragment è ancora visibile
				super.dismiss();
			}
			if (getActivity()!=null) {
				Toast.makeText(getActivity(),getActivity().getString(R.string.download_bad)+" ",
						Toast.LENGTH_SHORT).show();
			}
			ondownloadfinished("", true);
		}
		
	}
	/**
	 * Sets the completion flag before anything else, so a failure or dismiss arriving afterwards
	 * is not reported as a failure.
	 */
	private void DownloadCompleted(String filePath){
		annullo_file_esiste=true;
		setProgress(100);
		downloadActive=false;
		ondownloadfinished(filePath, false);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A dismiss from outside during a transfer stops it; failure is reported only if no
		// completion was seen.
		if (downloadActive) {//se siamo in fase di download
			if (!isDav) {
				downloader.stopDownloadThread2();
			}else {
				davDownloader.stopDownloadThread2();
			}
			downloadActive=false;
			if(!annullo_file_esiste){
				ondownloadfinished("", true);
			}
		}
		super.onDismiss(dialog);
	}
	
	/**
	 * Does the same stop-and-report as the abort button: stop the active downloader, clear the
	 * flag and report an empty path as failed.
	 */
	private DialogInterface.OnCancelListener downloaddialogCancel= new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if (downloadActive) {//se siamo in fase di download
				if (!isDav) {
					downloader.stopDownloadThread2();
				}else {
					davDownloader.stopDownloadThread2();
				}
				downloadActive=false;
				ondownloadfinished("", true);
			}
		}
	}; 


}

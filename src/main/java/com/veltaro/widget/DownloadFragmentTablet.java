/*
 * Shows a download progress dialog for one FileNode and drives either a FileDownloader or a
 * WebDavFileDownloader, chosen by the isDav flag. Callers pass the file and options through
 * newInstance or _reloadDownload, which pack them into fragment arguments. onCreateDialog builds
 * the view, reads those arguments and calls setFile, which starts the download 250 ms later.
 * Progress and outcome arrive through the shared downloadProgress listener and end in
 * ondownloadfinished, which dismisses the dialog, opens the file on success and notifies the
 * DownloadFinished handler. The downloadActive and annullo_file_esiste flags keep abort, dismissal
 * and completion from stopping or reporting the same download twice.
 */
package com.veltaro.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DownloadFragmentTablet extends DialogFragment
{

	private static final String TAG = "DownloadFragment";
	private int download_progress;
	private TextView _downfile;
	private ImageView _downImage;
	private String mIcona;
	private String mfile;
	private Button _downAbort;
	private ProgressBar _downProgress;
	private DownloadFinished mHandler;
	private FileNode myfile;
	private RemoteResourceManager mrisorse;
	private FileDownloader downloader;
	private WebDavFileDownloader davDownloader;
	private boolean isDav;
	/**
	 * True from a successful download request, or from any progress above zero, until completion,
	 * failure or abort; the abort button and onDismiss stop the downloader only while it is set.
	 */
	private boolean downloadActive;
	private View contentView;
	/**
	 * One instance is shared by every newInstance call; a later call dismisses it and shows it
	 * again with new arguments.
	 */
	private static DownloadFragmentTablet frag = null;

	/**
	 * Routes downloader callbacks by the finished flag and by whether message is empty: finished
	 * with no message completes, unfinished with no message updates progress, and unfinished with
	 * a message fails only while downloadActive is set.
	 */
	private DownloadListener downloadProgress = new DownloadListener()
	{

		@Override
		public void onDownloadUpdate(String message, String percentuale,
				String timerimasto, boolean finished, String downloaduri)
		{

			if (finished && message.length() == 0)
			{
				DownloadCompleted(downloaduri);
			}
			else if (!finished && message.length() == 0)
			{
				setProgresso(percentuale, timerimasto);
			}
			else if (!finished && downloadActive)
			{
				Log.e(TAG, "Errore Download:" + message);
				DownloadFailed();
			}
			else
			{

				// The remaining cases go here with the given uri: a finished callback that carries
				// a message, or a message that arrives while no download is active.
				DownloadCompleted(downloaduri);
			}

		}

	};

	/**
	 * Set by DownloadCompleted and cleared at each startDownload; while it is set, DownloadFailed
	 * does nothing and onDismiss does not report an abort.
	 */
	private boolean annullo_file_esiste = false;

	public View getContentView()
	{
		// Null until onCreateDialog has inflated the layout.
		return contentView;
	}

	/**
	 * The risorse argument is not put in the bundle; onCreateDialog takes the
	 * RemoteResourceManager from the application instead.
	 */
	public static DownloadFragmentTablet newInstance(FragmentManager manager,
			FileNode downme, int startProgress, String img, String downname,
			RemoteResourceManager risorse, boolean isWebDav)
	{
		if (frag == null)
		{

			frag = new DownloadFragmentTablet();
            
		}
		else
		{
			frag.dismiss();
		}

		// Any fragment already tagged "dialog" is removed in the same transaction that shows this
		// one, so only one such dialog is on screen, and the back stack entry lets back undo the
		// show.
		FragmentTransaction ft = manager.beginTransaction();
		Fragment orev = manager.findFragmentByTag("dialog");
		if (orev != null)
		{
			ft.remove(orev);
		}
		ft.addToBackStack(null);

		Bundle parametri = new Bundle();

		parametri.putInt("startProgress", startProgress);
		parametri.putString("img", img);
		parametri.putString("downname", downname);
		parametri.putParcelable("downme", downme);
		parametri.putBoolean("isWebDav", isWebDav);
		frag.setArguments(parametri);

		frag.show(ft, "dialog"); // "dialog" è un TAG
		return frag;
	}

	/**
	 * Same steps as newInstance, applied to this instance without dismissing it first.
	 */
	public void _reloadDownload(FragmentManager manager, FileNode downme,
			int startProgress, String img, String downname,
			RemoteResourceManager risorse, boolean isWebDav)
	{
		FragmentTransaction ft = manager.beginTransaction();
		Fragment orev = manager.findFragmentByTag("dialog");
		
		if (orev != null)
		{
			ft.remove(orev);
		}
		
		ft.addToBackStack(null);
		Bundle parametri = new Bundle();
		parametri.putInt("startProgress", startProgress);
		parametri.putString("img", img);
		parametri.putString("downname", downname);
		parametri.putParcelable("downme", downme);
		parametri.putBoolean("isWebDav", isWebDav);
		this.setArguments(parametri);
		show(ft, "dialog");

	}

	// start download()

	private void startDownload()
	{

		// Cleared so that a failure of this new download is not suppressed by the completion of an
		// earlier one.
		annullo_file_esiste = false;
		if (commonFunction.isDEBUG)
		{
			Log.e("TEST", "STO PER AVVIARE IL DOWNLOAD");
		}

		if (myfile != null)
		{
			if (commonFunction.isDEBUG)
			{
				Log.e("TEST",
						"DATI:\n" + "isWebDav;" + isDav + "\n" + "Url;"
								+ myfile.getUrl() + "\n" + "Size;"
								+ myfile.getSize() + "\n" + "Name;"
								+ myfile.getName() + "\n");

			}

			try
			{

				// Both paths check and request with the name passed through clearNameforDownload;
				// the WebDav path also prefixes the browser URL to the file URL and passes the
				// login of the application's user server.
				if (!isDav)
				{
					downloader.checkFileisGoog(
							utilities.clearNameforDownload(myfile.getName()),
							myfile.getSize());
					downloader.requestDownload(myfile.getUrl(),
							utilities.clearNameforDownload(myfile.getName()));

				}
				else
				{
					davDownloader.checkFileisGoog(
							utilities.clearNameforDownload(myfile.getName()),
							myfile.getSize());
					davDownloader
							.requestDownload(
									commonFunction.getBrowserUrl()
											+ myfile.getUrl(),
									utilities
											.clearNameforDownload(myfile.getName()),
									((veltaroApp) getActivity()
											.getApplication()).getUserServer()
											.getLogin());
				}

				// Set only after the request calls return; an exception takes the failure path
				// instead, which dismisses the dialog and reports failure.
				downloadActive = true;
			}
			catch (Exception es)
			{
				es.printStackTrace();
				downloadActive = false;
				DownloadFailed();
			}

		}
		else
		{

			if (commonFunction.isDEBUG)
			{
				Log.e("TEST", "possibile errore my file null");
			}
			// With no file to fetch, the dialog goes straight to the failure path.
			downloadActive = false;
			DownloadFailed();
		}

	}

	/**
	 * Creates the downloader once and attaches the shared listener; later calls reuse it.
	 */
	private void initDownloader()
	{
		if (downloader == null)
		{
			downloader = FileDownloader
					.init((veltaroApp) getActivity().getApplication());

			downloader.setonDownloadListener(downloadProgress);

		}
	}

	private void initDownloaderWD()
	{
		if (davDownloader == null)
		{
			davDownloader = WebDavFileDownloader
					.init((veltaroApp) getActivity().getApplication());

			davDownloader.setonDownloadListener(downloadProgress);
		}
	}

	/**
	 * Called from onCreateDialog with the argument values; the name label is updated here because
	 * the view is already bound on that path.
	 */
	public void setFile(FileNode mt, String downname, String img,
			int startProgress, RemoteResourceManager risorse, boolean isWebDav)
	{

		myfile = mt;
		mfile = downname;
		mIcona = img;
		download_progress = startProgress;
		mrisorse = risorse;
		isDav = isWebDav;
		if (_downfile != null)
		{

			_downfile.setText(downname);
		}
		if (commonFunction.isDEBUG)
		{
			Log.e("TEST", "Sto per scaricare size:" + myfile.getSize());
		}

		// avvio il download con un breve ritardo
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The start is dropped if the fragment was detached during the 250 ms wait, since
				// initialising a downloader needs the activity's application.
				if (!isAdded() || getActivity() == null)
				{
					return;
				}

				// init downloader
				if (!isDav)
				{
					initDownloader();
				}
				else
				{
					initDownloaderWD();
				}

				startDownload();
			}
		}, 250);

	}

	// gestione della progress bar

	public void setProgress(int progresso)
	{
		// Any value above zero marks the download active, while zero leaves the flag unchanged;
		// this is why ondownloadfinished clears the flag itself.
		download_progress = progresso;
		if (_downProgress != null)
		{
			_downProgress.setProgress(download_progress);
		}

		if (download_progress > 0)
		{
			downloadActive = true;
		}
	}

	private void setProgresso(String messaggio, String totale)
	{
		float progresso;
		try
		{
			// Parses a percentage text such as "45,5%": the percent sign is dropped and the comma
			// becomes a dot, giving 45.5, which rounds to 46. Text that cannot be parsed gives 0.
			progresso = Float.parseFloat(messaggio.replace("%", "").replace(",",
					"."));
		}
		catch (Exception e)
		{

			Log.d(TAG, e.toString());
			progresso = 0;
		}

		setProgress(Math.round(progresso));
	}

	/***************************************************************************
	 * Imposto la dialog in ingresso
	 ***************************************************************************/

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The view is built before the arguments are read, so that setFile finds the name label
		// and the progress bar already bound.
		AlertDialog.Builder biuldo = new AlertDialog.Builder(getActivity());
		biuldo.setTitle(R.string.download_hint);

		LayoutInflater x = getActivity().getLayoutInflater();
		contentView = x.inflate(R.layout.memopaldownloadtablet, null);

		_downfile = (TextView) contentView.findViewById(R.id.dw_nome);
		_downImage = (ImageView) contentView.findViewById(R.id.dw_img);
		// The image view stays hidden; an icon URL, if given, is still loaded into it below.
		_downImage.setVisibility(View.GONE);

		_downProgress = (ProgressBar) contentView
				.findViewById(R.id.dw_progress);
		_downfile.setText(mfile);
		_downAbort = (Button) contentView.findViewById(R.id.button1);

		if (mIcona != null && mIcona.length() > 0)
		{

			ImageLoader.getInstance().displayImage(mIcona, _downImage);
		}
		_downAbort.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Log.d(TAG, "Richiesta abort manuale:" + downloadActive);

				// Acts only while a download is running. The flag is cleared before
				// ondownloadfinished dismisses the dialog, so onDismiss neither stops the
				// downloader again nor reports a second time.
				if (downloadActive)
				{

					if (!isDav)
					{
						downloader.stopDownloadThread2();
					}
					else
					{
						davDownloader.stopDownloadThread2();
					}
					downloadActive = false;
					ondownloadfinished("", true);
				}
			}
		});

		setProgress(download_progress);

		biuldo.setView(contentView);
		// Missing keys fall back to 0, empty strings, false and a null node; a null node makes
		// startDownload take the failure path.
		if (getArguments() != null)
		{
			int _startprogress = 0;

			String _img = "";
			String _downname = "";
			boolean _isWebDav = false;
			FileNode _nodo = null;

			if (getArguments().containsKey("startProgress"))
			{
				_startprogress = getArguments().getInt("startProgress");
			}

			if (getArguments().containsKey("img"))
			{
				_img = getArguments().getString("img");
			}

			if (getArguments().containsKey("downname"))
			{
				_downname = getArguments().getString("downname");
			}

			if (getArguments().containsKey("isWebDav"))
			{
				_isWebDav = getArguments().getBoolean("isWebDav");
			}
			if (getArguments().containsKey("downme"))
			{
				_nodo = getArguments().getParcelable("downme");
			}
			if (commonFunction.isDEBUG)
			{
				Log.e("TEST", "STO PER IMPOSTARE:" + _downname);
			}
			this.setFile(
					_nodo,
					_downname,
					_img,
					_startprogress,
					((veltaroApp) getActivity().getApplication())
							.getRemoteResourceManager(), _isWebDav);
		}

		return biuldo.create();

	}

	public void setOnDownloadFinished(DownloadFinished handler)
	{

		// A null handler leaves any previous one in place.
		if (handler != null)
		{
			mHandler = handler;

		}

	}

	// quando il download è concluso
	private void ondownloadfinished(String path, boolean failed)
	{
		// Clearing the flag first keeps onDismiss, which the dismiss below triggers, from stopping
		// the downloader or reporting again.
		downloadActive = false;
		setProgress(0);
		ImageLoader.getInstance().clearMemoryCache();

		if (super.isAdded())
		{
			super.dismiss();
		}

		// The file is handed to utilities.downloadCompleted only on success and while an activity
		// is attached; its exceptions are only logged. The handler is told last, with an empty
		// path on failure.
		if (getActivity() != null && !failed)
		{
			try
			{
				utilities
						.downloadCompleted(getActivity(), path, mfile);

			}
			catch (Exception e)
			{

				Log.e(TAG, "Errore apertura File...");
			}
		}

		if (mHandler != null)
		{
			mHandler.OnDownloadCompleted(path, failed);
		}
	}

	// se il download fallisce
	private void DownloadFailed()
	{

		// Ignored once the current download has completed, so a late error callback cannot turn a
		// success into a failure.
		if (!annullo_file_esiste)
		{
			downloadActive = false;
			if (super.isAdded())
			{
				dismiss();
			}

			if (getActivity() != null)
			{
				Toast.makeText(
						getActivity(),
						getActivity().getString(R.string.download_bad) + " ",
						Toast.LENGTH_SHORT).show();

			}

			ondownloadfinished("", true);

		}

	}

	// quando il download è completato
	private void DownloadCompleted(String filePath)
	{
		// Set first so that later failure callbacks and onDismiss do not report failure.
		// setProgress(100) sets downloadActive again, which is why it is cleared on the next line
		// before ondownloadfinished dismisses the dialog.
		annullo_file_esiste = true;
		setProgress(100);
		downloadActive = false;
		ondownloadfinished(filePath, false);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
	}

	// se dismetto la dialog
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Reached when the dialog closes while a download runs, for example through back or an
		// outside touch: the matching downloader is stopped and, unless the download already
		// completed, the handler gets a failure.
		if (downloadActive)
		{
			if (!isDav)
			{
				downloader.stopDownloadThread2();
			}
			else
			{
				davDownloader.stopDownloadThread2();
			}
			downloadActive = false;
			// a questo punto se ho abortito devo far partire il listener
			if (!annullo_file_esiste)
			{
				ondownloadfinished("", true);
			}
		}
		super.onDismiss(dialog);
	}

	/**
	 * Performs the abort button's stop-and-report steps when a cancel event arrives while a
	 * download is active.
	 */
	private DialogInterface.OnCancelListener downloaddialogCancel = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{

			if (downloadActive)
			{
				if (!isDav)
				{
					downloader.stopDownloadThread2();
				}
				else
				{
					davDownloader.stopDownloadThread2();
				}
				downloadActive = false;
				ondownloadfinished("", true);
			}
		}
	};

}

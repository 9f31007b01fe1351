/*
 * Modal dialog that downloads one file and shows its name, icon, a progress bar and an abort
 * button. A constructor stores the arguments and shows the dialog. onCreate builds the views and,
 * 250 ms later, starts either FileDownloader or the WebDav downloader, both of which report to one
 * listener. Every ending path passes through ondownloadfinished, which resets progress, hides the
 * window and notifies the DownloadFinished callback. downloadActive turns true only once a
 * positive progress arrives.
 */
package com.veltaro.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.server.DownloadListener;
import com.veltaro.server.FileDownloader;
import com.veltaro.server.RemoteResourceManager;
import com.veltaro.server.WebDavFileDownloader;
import com.veltaro.utility.utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadDialogMobile extends Dialog {
	private static final String TAG = "DownloadDialog";
	private String mfile, mIcona, mUrl, mName;
	/**
	 * mDav selects the WebDav downloader. downloadActive is set by setProgress when progress goes
	 * above zero and is cleared on every ending path.
	 */
	private boolean downloadActive, mDav;
	private int download_progress;
	private RemoteResourceManager mrisorse;
	private ImageView _downImage;
	private Button _abortDownload;
	private TextView _downfile;
	private ProgressBar _downProgress;
	private veltaroApp currentApp;
	private FileDownloader downloader;
	private WebDavFileDownloader davDownloader;
	private DownloadFinished mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.memopaldialogmobile);
		getOwnerActivity();
		_downfile = (TextView) findViewById(R.id.dw_nome);
		_downImage = (ImageView) findViewById(R.id.dw_img);
		_downProgress = (ProgressBar) findViewById(R.id.dw_progress);
		_abortDownload = (Button) findViewById(R.id.button1);
		// mfile is already set here because StartDownload assigns every field before calling show,
		// which triggers onCreate.
		_downfile.setText(mfile);

		// ANIMAZIONE LOADING
		LinearLayout maincont = (LinearLayout) findViewById(R.id.downDialog);
		LinearLayout loadingview = new LinearLayout(getContext());
		LinearLayout.LayoutParams myParam = new LinearLayout.LayoutParams(50, 50);
		loadingview.setGravity(Gravity.CENTER);
		loadingview.setBackgroundColor(Color.parseColor("#00FFFFFF"));
		myParam.gravity = Gravity.CENTER;

		ImageView _v = new ImageView(getContext());
		_v.setBackgroundResource(R.drawable.loading_normal);
		AnimationDrawable loadingAnimation = (AnimationDrawable) _v.getBackground();
		loadingview.addView(_v, myParam);
		loadingAnimation.start();
		// Index 0 puts the loading animation before the dialog's other children.
		maincont.addView(loadingview, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		Animation animate = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		loadingview.startAnimation(animate);
		// FINE ANIMAZIONE

		if (mIcona != null) {
			_downImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A null icon leaves the image view untouched; an empty one only sets the scale type.
			if (mIcona.length() > 0)
				ImageLoader.getInstance().displayImage(mIcona, _downImage);
		}

		if (_abortDownload != null)
			_abortDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CancelDownload();
				}
			});

		// A positive initial progress already marks the download active, so cancel and hide will
		// stop the downloader.
		this.setProgress(download_progress);
		Handler handler = new Handler();
		// start the download shortly after the dialog is shown
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Without an app object neither downloader is created and no progress will arrive.
				if (currentApp != null) {
					if (!mDav) {
						Log.d(TAG, "Avvio downloaded Normale");
						initDownloader();
						downloader.requestDownload(mUrl, utilities.clearNameforDownload(mfile));
					} else {
						Log.d(TAG, "Avvio downloaded WD");
						initDownloaderWD();
						davDownloader.requestDownload(mUrl, utilities.clearNameforDownload(mfile), currentApp.getUserServer().getLogin());
					}
				}
			}

		}, 250);
	}

	public DownloadDialogMobile(Context context, int download_progress, String image, String nameFile, String url, RemoteResourceManager risorse, veltaroApp app) {
		super(context, R.style.veltaroDialogMobile);
		// Only an Activity context gets an owner. Otherwise getOwnerActivity returns null, and the
		// failure toast and the completion call into utilities are skipped.
		if (context instanceof Activity)
			super.setOwnerActivity((Activity) context);
		currentApp = app;
		// This constructor always uses the plain downloader, never WebDav.
		StartDownload(download_progress, image, nameFile, url, risorse, false);
	}

	public DownloadDialogMobile(Context context, int download_progress, String image, String nameFile, String url, RemoteResourceManager risorse, veltaroApp app, boolean isWebDav) {
		super(context, R.style.veltaroDialogMobile);
		if (context instanceof Activity)
			super.setOwnerActivity((Activity) context);
		currentApp = app;
		StartDownload(download_progress, image, nameFile, url, risorse, isWebDav);
	}

	/**
	 * This runs from the constructor, so the dialog is shown before the caller can call
	 * setOnDownloadFinished.
	 */
	private void StartDownload(int download_progress, String image, String nameFile, String url, RemoteResourceManager risorse, boolean isWebDav) {
		mfile = nameFile;
		mIcona = image;
		mUrl = url;
		this.download_progress = download_progress;
		mrisorse = risorse;
		downloadActive = false;
		mDav = isWebDav;
		this.setOnCancelListener(downloaddialogCancel);
		show();
	}

	private DialogInterface.OnCancelListener downloaddialogCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			CancelDownload();
		}
	};

	/**
	 * The downloader is created once per dialog and bound to the shared listener before
	 * requestDownload is called.
	 */
	private void initDownloader() {
		if (downloader == null) {
			downloader = FileDownloader.init(currentApp);
			downloader.setonDownloadListener(downloadProgress);
		}
	}

	private void initDownloaderWD() {
		if (davDownloader == null) {
			davDownloader = WebDavFileDownloader.init(currentApp);
			davDownloader.setonDownloadListener(downloadProgress);
		}
	}

	/**
	 * Reports showing while a download is active, even after the window itself was hidden.
	 */
	@Override
	public boolean isShowing() {
		if (downloadActive)
			return true;
		else
			return super.isShowing();
	}

	@Override
	public void hide() {
		// Stops the running downloader thread; downloadActive is not cleared here.
		if (downloadActive) {
			if (!mDav)
				downloader.stopDownloadThread2();
			else
				davDownloader.stopDownloadThread2();
		}
		if (super.isShowing())
			super.hide();
	}

	private void CancelDownload() {
		// Before the first positive progress downloadActive is false, so no thread is stopped and
		// no callback fires.
		if (downloadActive) {
			if (!mDav)
				downloader.stopDownloadThread2();
			else
				davDownloader.stopDownloadThread2();
			// The flag is cleared before notifying, so the later cancel that super.onBackPressed
			// triggers finds nothing active and does not report twice.
			downloadActive = false;
			ondownloadfinished("", true);
		}
		this.isShowing();
	}

	@Override
	public void onBackPressed() {
		CancelDownload();
		super.onBackPressed();
	}

	public void setOnDownloadFinished(DownloadFinished handler) {
		// A null handler is ignored, which keeps the one already set.
		if (handler != null)
			mHandler = handler;
	}

	private void ondownloadfinished(String path, boolean downloaderror) {
		downloadActive = false;
		this.setProgress(0);
		// super.hide is used so that the overridden hide does not try to stop the downloader
		// again.
		if (super.isShowing())
			super.hide();
		if (mHandler != null)
			mHandler.OnDownloadCompleted(path, downloaderror);
	}

	private void DownloadFailed() {
		downloadActive = false;
		if (super.isShowing())
			hide();
		if (getOwnerActivity() != null)
			Toast.makeText(getOwnerActivity(), getOwnerActivity().getString(R.string.download_bad) + " ", Toast.LENGTH_SHORT).show();
		ondownloadfinished("", true);
	}

	private void DownloadCompleted(String file) {
		// setProgress(100) sets downloadActive to true, so the flag must be cleared on the next
		// line before completion is reported.
		this.setProgress(100);
		downloadActive = false;
		if (getOwnerActivity() != null)
			utilities.downloadCompleted(getOwnerActivity(), file, mfile);
		ondownloadfinished(file, false);
	}

	public void setProgress(int progress) {
		download_progress = progress;
		if (_downProgress != null)
			_downProgress.setProgress(download_progress);
		// Only positive values set the flag; zero or a negative value never clears it.
		if (download_progress > 0)
			downloadActive = true;
	}

	private void setProgresso(String progress, String timeRemaining) {
		float progresso = 0;
		try {
			// For "45,5%" the percent sign is dropped and the comma becomes a dot, giving 45.5,
			// which rounds to 46. Unparseable text leaves 0, and setProgress(0) does not change
			// downloadActive.
			progresso = Float.parseFloat(progress.replace("%", "").replace(",", "."));
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
		}

		this.setProgress(Math.round(progresso));
	}

	/**
	 * This listener is shared by both downloaders, so progress, failure and completion are handled
	 * the same way for plain and WebDav downloads.
	 */
	private DownloadListener downloadProgress = new DownloadListener() {
		@Override
		public void onDownloadUpdate(String failed, String progress, String timeRemaining, boolean completed, String file) {
			// Empty failed text while incomplete means progress. Any other incomplete update is a
			// failure, even before any positive progress arrived.
			if (!completed && failed.length() == 0)
				setProgresso(progress, timeRemaining);
			else if (!completed)
				DownloadFailed();
			else
				DownloadCompleted(file);
		}
	};
}

/*
 * Downloads a single file over HTTP or HTTPS with Basic authentication into the app's save
 * directory, reporting progress, completion and failure to one registered listener. A caller
 * obtains the shared instance through init, sets a listener, then calls requestDownload; that
 * method either reports an existing recent file at once or starts a background Downloader thread.
 * The thread sends a HEAD request for the size, streams a GET into the file, and posts messages to
 * a Handler. The Handler runs the on* callbacks, which format the results and pass them to the
 * listener. Download URL, name and credentials are instance fields shared between requestDownload
 * and the thread.
 */
package com.veltaro.server;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.veltaro.app.veltaroApp;
import com.veltaro.utility.Base64;
import com.veltaro.utility.commonFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.text.DecimalFormat;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Holds a single shared instance; the last download request's URL, name and credentials sit in
 * fields that the next Downloader thread reads.
 */
public class WebDavFileDownloader {
	/**
	 * Created once by init; every later caller gets this same object.
	 */
	private static WebDavFileDownloader me;

	/**
	 * Sole receiver of results; when it is null, onEndReading drops every update silently.
	 */
	private DownloadListener ondownloadprogress;
	/**
	 * Credentials from requestDownload; index 0 is joined with index 1 as "user:password" for
	 * Basic auth, so at least two entries are required.
	 */
	private String[] UserData;
	private String DownloadUrl;
	private String DownloadName;
	private static final String EXTRA_DATA_PATH = "DownloaderActivity_data_path";
	private static final String EXTRA_FILETODOWNLOAD = "downloadURL";

	private static final String LOG_TAG = "FileDownloader";

	private static final String EXTRA_USER_AGENT = "DownloaderActivity_user_agent";
	private Intent callerIntent;

	/**
	 * Identifies the current download thread; reports from any other thread are discarded, so a
	 * replaced or interrupted thread cannot reach the listener.
	 */
	private volatile Thread mDownloadThread;
	private boolean mSuppressErrorMessages;
	private long mStartTime;

	/**
	 * DecimalFormat multiplies by 100 for a percent pattern, so a fraction of 0.25 prints as
	 * "25.00 %".
	 */
	private final DecimalFormat mPercentFormat = new DecimalFormat("0.00 %");

	private static final int MSG_DOWNLOAD_SUCCEEDED = 0;
	private static final int MSG_DOWNLOAD_FAILED = 1;
	private static final int MSG_REPORT_PROGRESS = 2;
	private static final int MSG_REPORT_VERIFYING = 3;

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this object, so the
	 * callbacks below run there rather than on the download thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_SUCCEEDED:
				onDownloadSucceeded();
				break;
			case MSG_DOWNLOAD_FAILED:
				String str = (String) msg.obj;
				onDownloadFailed(str);
				break;
			case MSG_REPORT_PROGRESS:
				onReportProgress(msg.arg1);
				break;
			case MSG_REPORT_VERIFYING:
				onReportVerifying();
				break;
			default:
				throw new IllegalArgumentException("Unknown message id "
						+ msg.what);
			}
		}
	};

	private static final long MS_PER_SECOND = 1000;
	private static final long MS_PER_MINUTE = 60 * MS_PER_SECOND;
	private static final long MS_PER_HOUR = 60 * MS_PER_MINUTE;
	private static final long MS_PER_DAY = 24 * MS_PER_HOUR;

	private static final String USER_AGENT = "Veltaro Downloader";
	/**
	 * Static and set by the constructor; every file name in this class is resolved against this
	 * directory.
	 */
	private static String DATA_PATH = "";

	/**
	 * Creates the save directory with mkdir, which makes only the last path level, and keeps its
	 * absolute path in DATA_PATH.
	 */
	private WebDavFileDownloader(veltaroApp currentApp) {
        
        File m = new File(currentApp.getSavePath());
        if(!m.exists())m.mkdir();
        DATA_PATH=m.getAbsolutePath();
        Log.d(LOG_TAG, "Download Path:"+DATA_PATH);
	}

	/**
	 * Lazily builds the singleton; the currentApp passed on later calls is ignored because the
	 * path is already fixed.
	 */
	public static WebDavFileDownloader init(veltaroApp currentApp) {
		if (me == null)
			me = new WebDavFileDownloader(currentApp);
		return me;
	}

	/**
	 * Deletes the named file when it is empty or its length differs from a size text such as "1.5
	 * MB" by more than 1%. A text with no recognised unit leaves _size at 0, so any nonempty file
	 * gives an infinite ratio and is deleted. A number that does not parse throws
	 * NumberFormatException.
	 */
	public void checkFileisGoog(String filename, final String size) {
		File x = new File(DATA_PATH, filename);
		if (x != null && x.exists() && x.isFile()) {
			if (commonFunction.isDEBUG)Log.e("TEST", "LUNGHEZZA: " + x.length() + ", Size:" + size);
			if (x.length() <= 0) {
				x.delete();
			} else {
				String testSize = size.toLowerCase();
				long bit_size = 0;
				float _size = 0;
				float divisore = 1;

				if (testSize.contains("kb")) {
					divisore = divisore * 1024;
					_size = Float.parseFloat(testSize.replace("kb", "").trim());
				} else if (testSize.contains("mb")) {
					divisore = divisore * 1024 * 1024;
					_size = Float.parseFloat(testSize.replace("mb", "").trim());
				} else if (testSize.contains("gb")) {
					divisore = divisore * 1024 * 1024 * 1024;
					_size = Float.parseFloat(testSize.replace("gb", "").trim());
				}
				// Example: "2 kb" gives 2 * 1024 = 2048 bytes; a 2060-byte file differs by 12, a
				// ratio of about 0.006, so it is kept.
				bit_size = Math.round((_size * divisore));
				long diff = x.length() - bit_size;
				if (diff < 0)
					diff = diff * (-1);
				if (commonFunction.isDEBUG)Log.e("TEST", "misura ilevata:" + bit_size);
				if (((float) diff / (float) bit_size) > 0.01) {
					if (commonFunction.isDEBUG)Log.e("TEST", "ELIMINO PERCHE differenza > 5%:" + ((float) diff / (float) bit_size));
					x.delete();
				}

			}
		}
	}

	public boolean requestDownload(String downloadURL, String filename,
			String[] credential) {
		return requestDownload(downloadURL, filename, credential, false);
	}

	/**
	 * Returns true only when a recent local copy is reported as finished. A false result either
	 * means the credentials were rejected or means a download has started, with the outcome
	 * arriving through the listener.
	 */
	public boolean requestDownload(String downloadURL, String filename,
			String[] credential, boolean force) {
		File fff = new File(DATA_PATH, filename);
		boolean good = false;
		if (force) {
			fff.delete();
			good = true;
		}
		// A file last modified more than five minutes ago is treated as stale and is downloaded
		// again.
		if (fff.isFile() && good == false) {
			if ((fff.lastModified() + (MS_PER_MINUTE * 5)) < System
					.currentTimeMillis())
				good = true;
		}
		// A file that exists and is less than five minutes old is reported at once as complete,
		// with no network access.
		if (fff.exists() && good == false) {
			try {
				Log.d(LOG_TAG, "File Esiste:" + fff.toURL().toString());
				onEndReading("", "100%", "", true, fff.getAbsolutePath());
				return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "File Esiste[" + filename + "]:ERRORE: " + e);
			}
		}
		if (fff.exists() == true && good == true) {
			fff.delete();
		}
		// These checks run after any stale or forced file has already been deleted, so a rejected
		// request can still remove a local copy.
		if (credential == null) {
			Log.d(LOG_TAG, "errore credenziali");
			return false;
		}
		if (credential.length < 2) {
			Log.d(LOG_TAG, "errore credenziali(array)");
			return false;
		}
		Log.d(LOG_TAG, "richiesto download di: " + downloadURL + " nome: "
				+ filename);
		DownloadUrl = downloadURL;
		DownloadName = filename;
		UserData = credential;
		// The running thread is interrupted and then replaced in mDownloadThread, so its later
		// reports fail the thread check.
		if (mDownloadThread != null) {
			mSuppressErrorMessages = true;
			mDownloadThread.interrupt();
		}
		startDownloadThread();
		// Returns false right after starting the thread because the outcome is asynchronous.
		return false;
	}

	public void setonDownloadListener(DownloadListener l) {
		ondownloadprogress = l;
	}

	/**
	 * The only point of contact with the listener. Progress, success and failure all go through
	 * here: failures use "-1" as the percent, and only a success carries a file path.
	 */
	private void onEndReading(String patheror, String percent,
			String timeremain, boolean completed, String downloadedFileName) {
		if (ondownloadprogress != null)
			ondownloadprogress.onDownloadUpdate(patheror, percent, timeremain,
					completed, downloadedFileName);
	}

	public static boolean deleteData(String parentFN) {
		return deleteTree(new File(parentFN), true);
	}

	/**
	 * Removes children first because File.delete fails on a non-empty directory. The result is
	 * true only if every single delete succeeded.
	 */
	private static boolean deleteTree(File base, boolean deleteBase) {
		boolean result = true;

		if (base.isDirectory()) {
			File[] files = base.listFiles();

			for (File f : files) {
				result &= deleteTree(f, true);
			}
		}

		if (deleteBase) {
			result &= base.delete();
		}
		return result;
	}

	/**
	 * The Downloader captures DownloadName when constructed here, but reads DownloadUrl only when
	 * run starts. Resetting mStartTime lets the time estimate begin again with the first progress
	 * report.
	 */
	public void startDownloadThread() {
		mSuppressErrorMessages = false;
		mStartTime = 0;
		mDownloadThread = new Thread(new Downloader(), "Downloader");
		mDownloadThread.setPriority(Thread.NORM_PRIORITY - 2);
		mDownloadThread.start();
	}

	public void stopDownloadThread() {
		if (mDownloadThread == null)
			return;
	}

	/**
	 * Deletes the partial file. It interrupts the thread only if that thread is RUNNABLE, but
	 * reports "interrupt" whenever a thread has been started.
	 */
	public void stopDownloadThread2() {
		try {
			File x = new File(DATA_PATH, DownloadName);
			if (x != null && x.exists() && x.isFile()) {
				x.delete();
			}
		} catch (Exception eX) {
			eX.printStackTrace();
		}
		if (mDownloadThread == null)
			return;
		if (mDownloadThread != null) {
			if ((mDownloadThread != null)
					&& (mDownloadThread.getState().equals(Thread.State.RUNNABLE))) {
				mSuppressErrorMessages = true;
				mDownloadThread.interrupt();
				try {
					File x = new File(DATA_PATH, DownloadName);
					if (x != null && x.exists() && x.isFile()) {
						x.delete();
					}
				} catch (Exception eX) {
					eX.printStackTrace();
				}
			}
			onEndReading("interrupt", "-1", "", false, "");

		}
	}

	/**
	 * Runs on the Handler thread after the download thread returns. It reports the file's path as
	 * a completed download only if the file is actually present.
	 */
	private void onDownloadSucceeded() {
		Log.i(LOG_TAG, "Download succeeded");
		File x = new File(DATA_PATH);
		if (x.exists()) {
			File dwn = new File(x, DownloadName);
			if (dwn.exists())
				try {
					onEndReading("", "100%", "", true,
							dwn.getAbsolutePath());
					return;
				} catch (Exception e) {
					Log.d(LOG_TAG, "ErroreDownloadMANAGER   -> " + e);
				}
		}
		onEndReading("file not found", "100%", "", false, "");
	}

	/**
	 * The failure text ends with "\n" and the stack trace, added by reportFailure, so only the
	 * first line reaches the listener.
	 */
	private void onDownloadFailed(String errorMessage) {
		Log.e(LOG_TAG, "Download stopped: " + errorMessage);

		int newlineIndex = errorMessage.indexOf('\n');
		if (newlineIndex >= 0) {
			errorMessage = errorMessage.substring(0, newlineIndex);
		}
		onEndReading(errorMessage, "-1", "", false, "");
		return;

	}

	/**
	 * Progress is in hundredths of a percent, from 0 to 10000. The start time is taken from the
	 * first report, so the estimate measures time since progress began.
	 */
	private void onReportProgress(int progress) {
		String Perc = mPercentFormat.format((double) progress / 10000.0D);
		String timeRemaining = "sconosciuto";
		long now = SystemClock.elapsedRealtime();
		if (mStartTime == 0) {
			mStartTime = now;
		}
		long delay = now - mStartTime;
		// No estimate is given until 3 seconds have passed and progress is above 1%, which avoids
		// wild figures early on.
		if ((delay > 3000) && (progress > 100)) {
			// Scales elapsed time to 100%. Example: 6000 ms at 2000 (20%) gives 30000 ms in total,
			// 24000 ms remaining, shown rounded up as "24 secondi".
			long estimatedDuration = 10000 * delay / progress;
			long msRemaining = Math.max(0, estimatedDuration - delay);
			if (msRemaining > MS_PER_DAY) {
				timeRemaining = Long
						.toString((msRemaining + MS_PER_DAY - 1) / MS_PER_DAY)
						+ " " + "giorni";
			} else if (msRemaining > MS_PER_HOUR) {
				timeRemaining = Long
						.toString((msRemaining + MS_PER_HOUR - 1) / MS_PER_HOUR)
						+ " " + "ore";
			} else if (msRemaining > MS_PER_MINUTE) {
				timeRemaining = Long
						.toString((msRemaining + MS_PER_MINUTE - 1)
								/ MS_PER_MINUTE)
						+ " " + "minuti";
			} else {
				timeRemaining = Long
						.toString((msRemaining + MS_PER_SECOND - 1)
								/ MS_PER_SECOND)
						+ " " + "secondi";
			}
		}
		Log.i(LOG_TAG, "Download progress:" + Perc + "/ " + timeRemaining);
		onEndReading("", Perc, timeRemaining, false, "");

	}

	private void onReportVerifying() {

	}

	static final int fiveMinute = 300000;

	/**
	 * Runs one download on its own thread and posts results back through mHandler. It reports
	 * success only when downloadFile returns without throwing.
	 */
	private class Downloader implements Runnable {
		private static final int CHUNK_SIZE = 32768;

		private String mCurrentUrl;
		private String mCurrentDest;
		/**
		 * Set when the Downloader is constructed, so a later change to DownloadName does not
		 * rename the file this thread writes.
		 */
		private final String mCurrentName = DownloadName;

		private long mTotalExpectedSize;
		private long mDownloadedSize;

		private String mFileConfigUrl;

		private int mReportedProgress;

		private DefaultHttpClient mHttpClient;
		private HttpGet mHttpGet;
		private File mDataDir;

		/**
		 * One reusable read buffer of 32 KiB; downloadStream fills it and updateDigest reads from
		 * it.
		 */
		byte[] mFileIOBuffer = new byte[CHUNK_SIZE];

		/**
		 * The size must be fetched before the body: mTotalExpectedSize drives both the progress
		 * percentage and the length check in downloadPart.
		 */
		public void run() {
			mCurrentUrl = DownloadUrl;
			mCurrentDest = DATA_PATH;
			mDataDir = new File(mCurrentDest);

			try {
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Plain HTTP on port 80 and TLS on port 443. The HTTPS factory is given the strict
				// hostname verifier.
				schemeRegistry.register(new Scheme("http",
						PlainSocketFactory.getSocketFactory(), 80));
				final HostnameVerifier DO_NOT_VERIFY = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

				final SSLSocketFactory sf = org.apache.http.conn.ssl.SSLSocketFactory
						.getSocketFactory();

				sf.setHostnameVerifier((X509HostnameVerifier) DO_NOT_VERIFY);
				schemeRegistry.register(new Scheme("https", sf, 443));

				HttpParams params = new BasicHttpParams();

				ConnManagerParams.setMaxTotalConnections(params, 160);
				ConnManagerParams.setMaxConnectionsPerRoute(params,
						new ConnPerRouteBean(160));
				HttpProtocolParams.setUseExpectContinue(params, false);
				params.setParameter("http.useragent",
						System.getProperty("http.agent"));

				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

				// A single-connection manager serves the HEAD request and then the GET one after
				// the other on this thread.
				ClientConnectionManager cm = new SingleClientConnManager(
						params, schemeRegistry);

				mHttpClient = new DefaultHttpClient(cm, params);

				mTotalExpectedSize = getSize(mCurrentUrl);

				downloadFile(mCurrentUrl, mCurrentName);
				reportSuccess();
			} catch (Exception e) {
				// Every failure, including interruption, goes to reportFailure with its message
				// and stack trace; onDownloadFailed trims this to the first line.
				reportFailure(e.toString() + "\n" + Log.getStackTraceString(e));

			}
		}

		private void reportSuccess() {
			// Drops the report if this thread was replaced by a newer request or is no longer
			// current.
			if (Thread.currentThread() != mDownloadThread)
				return;
			mHandler.sendMessage(Message.obtain(mHandler,
					WebDavFileDownloader.MSG_DOWNLOAD_SUCCEEDED));
		}

		private void reportFailure(String message) {
			if (Thread.currentThread() != mDownloadThread)
				return;
			mHandler.sendMessage(Message.obtain(mHandler,
					WebDavFileDownloader.MSG_DOWNLOAD_FAILED, message));
		}

		private void reportProgress(int progress) {
			if (Thread.currentThread() != mDownloadThread)
				return;
			mHandler.sendMessage(Message.obtain(mHandler,
					WebDavFileDownloader.MSG_REPORT_PROGRESS, progress, 0));
		}

		private void reportVerifying() {
			mHandler.sendMessage(Message.obtain(mHandler,
					WebDavFileDownloader.MSG_REPORT_VERIFYING));
		}

		private void noisyDelete(File file) throws IOException {
			if (!file.delete()) {
				throw new IOException("could not delete " + file);
			}
		}

		private void downloadFile(String url, String filetodownload)
				throws DownloaderException, FileNotFoundException, IOException,
				ClientProtocolException {
			boolean overwrite = false;

			File dest = new File(mDataDir, filetodownload);
			if (dest.exists() && dest.isFile() && overwrite) {
				dest.delete();
			}

			download(url, filetodownload);
		}

		private void updateDigest(MessageDigest digest, int bytesRead) {
			// A full read hashes the whole buffer. A shorter read copies only the valid bytes, so
			// stale data left from a previous chunk is not hashed.
			if (bytesRead == mFileIOBuffer.length) {
				digest.update(mFileIOBuffer);
			} else {
				// Case when we reach the end of a stream.
				byte[] temp = new byte[bytesRead];
				System.arraycopy(mFileIOBuffer, 0, temp, 0, bytesRead);
				digest.update(temp);
			}
		}

		/**
		 * A HEAD request with the same Basic credentials. Any status other than 200 throws and
		 * fails the download before the file is opened.
		 */
		private long getSize(String url) throws ClientProtocolException,
				IOException {
			Log.i(LOG_TAG, "Head " + url);

			String theUserPass = UserData[0] + ":" + UserData[1];
			String userString = Base64.encodeBytes(theUserPass.getBytes());

			HttpHead httpGet = new HttpHead(url);
			httpGet.addHeader("Authorization", "Basic " + userString);
			Log.d(LOG_TAG, "Invio Autorizzazione per: " + url);
			Log.d(LOG_TAG, "Invio Autorizzazione dati");

			HttpResponse response = mHttpClient.execute(httpGet);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				throw new IOException("Unexpected Http status code "
						+ response.getStatusLine().getStatusCode());
			}
			long expected = -1;
			
			
			
			// Returns -1 when there is no Content-Length; the length check is then skipped and
			// progress jumps to 10000 after the first chunk.
			Header[] clHeaders = response.getHeaders("Content-Length");
			if (clHeaders.length > 0) {
				Header cl = clHeaders[0];
				expected = Long.parseLong(cl.getValue());
			}
			return expected;
		}

		private InputStream get(String url, long startOffset, long expectedLength)
				throws ClientProtocolException, IOException {
			Log.i(LOG_TAG, "Get " + url);

			String theUserPass = UserData[0] + ":" + UserData[1];
			String userString = Base64.encodeBytes(theUserPass.getBytes());

			mHttpGet = new HttpGet(url);
			mHttpGet.addHeader("Authorization", "Basic " + userString);
			Log.d(LOG_TAG, "Invio Autorizzazione per: " + url);
			Log.d(LOG_TAG, "Invio Autorizzazione dati");

			int expectedStatusCode = HttpStatus.SC_OK;
			// Example: an offset of 1000 and a length of 5000 request "bytes=1000-4999" and expect
			// 206 instead of 200.
			if (startOffset > 0) {
				String range = "bytes=" + startOffset + "-";
				if (expectedLength >= 0) {
					range += expectedLength - 1;
				}
				Log.i(LOG_TAG, "requesting byte range " + range);
				mHttpGet.addHeader("Range", range);
				expectedStatusCode = HttpStatus.SC_PARTIAL_CONTENT;
			}

			HttpResponse response = mHttpClient.execute(mHttpGet);
			long bytesToSkip = 0;

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != expectedStatusCode) {
				// A server that ignores Range answers with 200 and the whole body; skipping the
				// offset keeps the written bytes aligned.
				if (statusCode == HttpStatus.SC_OK
						&& expectedStatusCode == HttpStatus.SC_PARTIAL_CONTENT) {
					Log.i(LOG_TAG, "Byte range request ignored");
					// The server sends the whole file, so skip the part already requested
					bytesToSkip = startOffset;
				} else {
					throw new IOException("Unexpected Http status code "
							+ statusCode + " expected " + expectedStatusCode);
				}
			}

			HttpEntity entity = response.getEntity();
			
			Log.d(LOG_TAG, "Test Tipe:"+entity.getContentType());
			// An HTML reply may be an error page, so its body is read as text to look for the "NO
			// DATA" marker.
			if (entity.getContentType() != null && entity.getContentType().getValue().equals("text/html")) {
				Log.d(LOG_TAG, "Possibile errore, mime text");
				// Buffering makes the entity repeatable, so getContent can still return the full
				// body after the reader has consumed it.
				entity = new BufferedHttpEntity(entity);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
		                entity.getContent(), "UTF-8"));			
				
				
				StringBuilder s = new StringBuilder();
				while (true) {
					String sResponse = reader.readLine();
					if(sResponse==null)break;
					s.append(sResponse);
				}
				Log.d(LOG_TAG, "Letto :"+s.toString());
				
				// A null return makes downloadStream throw on its first read; downloadPart then
				// turns that into a DownloaderException.
				if(s.toString().contains("NO DATA"))
				{
					return null;
				}
			}
			
			InputStream is = entity.getContent();
			// skip may skip fewer bytes than requested; its return value is not checked here.
			if (bytesToSkip > 0) {
				is.skip(bytesToSkip);
			}

			return is;
		}

		private File download(String src, String dest)
				throws DownloaderException, ClientProtocolException,
				IOException {
			File destFile = new File(mDataDir, dest);
			// Append is false, so any existing file of that name is truncated before writing.
			FileOutputStream os = openOutput(dest, /* append */false);
			try {
				downloadPart(src, os, 0, mTotalExpectedSize, null);
			} finally {
				os.close();
			}
			return destFile;
		}

		private void downloadPart(String src, FileOutputStream os,
				long startOffset, long expectedLength, MessageDigest digest)
				throws ClientProtocolException, IOException,
				DownloaderException {
			// A negative length (-1 from getSize) disables both the offset bound and the
			// received-bytes comparison.
			boolean lengthIsKnown = expectedLength >= 0;

			if (startOffset < 0) {
				throw new IllegalArgumentException("Negative startOffset:"
						+ startOffset);
			}
			if (lengthIsKnown && startOffset > expectedLength) {
				throw new IllegalArgumentException("startOffset > expectedLength"
						+ startOffset + " " + expectedLength);
			}

			InputStream is = get(src, startOffset, expectedLength);
			try {
				// A length mismatch fails the download. Any exception while streaming is replaced by
				// one generic DownloaderException, so the cause is lost.
				long bytesRead = downloadStream(is, os, digest);

				if (lengthIsKnown) {
					long expectedBytesRead = expectedLength - startOffset;
					if (expectedBytesRead != bytesRead) {
						Log.e(LOG_TAG, "[Lunghezza]Bad file transfer from server: "
								+ src + " Expected " + expectedBytesRead
								+ " Received " + bytesRead);
						throw new DownloaderException("Bad file transfer from server: " + src);
					}
				}
			}
			catch(Exception eX)
			{
				throw new DownloaderException("Unable download file, check your internet connection");
			}
			finally {
				if (is != null) {
					is.close();
				}
				mHttpGet = null;
			}
		}

		/**
		 * Creates missing parent directories, then checks again, because mkdirs can fail without
		 * throwing.
		 */
		private FileOutputStream openOutput(String dest, boolean append)
				throws FileNotFoundException, DownloaderException {
			File destFile = new File(mDataDir, dest);
			File parent = destFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			// Reaching here means the directory still does not exist after mkdirs, so no output
			// can be opened.
			if (!parent.exists()) {
				throw new DownloaderException("Could not create directory "
						+ parent.toString());
			}
			FileOutputStream os = new FileOutputStream(destFile, append);
			return os;
		}

		private long downloadStream(InputStream is, FileOutputStream os,
				MessageDigest digest) throws DownloaderException, IOException {
			long totalBytesRead = 0;
			while (true) {
				// Interruption is checked once per chunk. Aborting the GET releases the connection
				// before the thread exits with an exception.
				if (Thread.interrupted()) {
					// We have been interrupted - need to exit
					Log.i(LOG_TAG, "downloader thread interrupted.");
					mHttpGet.abort();
					throw new DownloaderException("Thread interrupted");
				}

				int bytesRead = is.read(mFileIOBuffer);
				if (bytesRead < 0) {
					break;
				}

				if (digest != null) {
					updateDigest(digest, bytesRead);
				}

				totalBytesRead += bytesRead;

				os.write(mFileIOBuffer, 0, bytesRead);

				mDownloadedSize += bytesRead;

				// Progress is scaled to 0 to 10000 and capped there. Math.max(1, ...) avoids
				// dividing by zero or a negative size. Example: 5000 of 20000 bytes gives 2500,
				// shown as "25.00 %".
				int progress = (int) Math.min(10000L, 10000L
						* mDownloadedSize
						/ Math.max(1, mTotalExpectedSize));
				// A message is posted only when the value changes, which limits Handler traffic to
				// at most about 10000 messages per download.
				if (progress != mReportedProgress) {
					mReportedProgress = progress;
					reportProgress(progress);
				}
			}

			return totalBytesRead;
		}
	}

	private static void quietClose(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}

	private class DownloaderException extends Exception {
		public DownloaderException(String str) {
			super(str);
		}
	}

}

package com.veltaro.server;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.veltaro.app.veltaroApp;
import com.veltaro.utility.commonFunction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FileDownloader {
	/**
	 * Progress arrives in hundredths of a percent and is divided by 10000 before formatting, so
	 * 2500 is shown as "25.00 %".
	 */
	private final DecimalFormat mPercentFormat = new DecimalFormat("0.00 %");
	private static final String LOG_TAG = "FileDownloader";
	private static final String EXTRA_USER_AGENT = "DownloaderActivity_user_agent";
	private static final String EXTRA_DATA_PATH = "DownloaderActivity_data_path";
	private static final String EXTRA_FILETODOWNLOAD= "downloadURL";
	/**
	 * Freshness window for a cached file: 300000 ms. A file older than this is downloaded again by
	 * requestDownload.
	 */
	static final int fiveMinute=1000*60*5;

	private static final int MSG_DOWNLOAD_SUCCEEDED = 0;
	private static final int MSG_DOWNLOAD_FAILED = 1;
	private static final int MSG_REPORT_PROGRESS = 2;
	private static final int MSG_REPORT_VERIFYING = 3;

	private static final long MS_PER_SECOND = 1000;
	private static final long MS_PER_MINUTE = 60 * MS_PER_SECOND;
	private static final long MS_PER_HOUR = 60 * MS_PER_MINUTE;
	private static final long MS_PER_DAY = 24 * MS_PER_HOUR;
	private static final String USER_AGENT = "Example Downloader";
	/**
	 * Set by the constructor to the absolute save directory; every file name in this class is
	 * resolved against it.
	 */
	private static String DATA_PATH = "";
	private Thread mDownloadThread;
	private boolean mSuppressErrorMessages;
	private long mStartTime;
	private Intent callerIntent;


	private DownloadListener ondownloadprogress;
	private String DownloadUrl;
	private String DownloadName;
	/**
	 * Single instance returned by init.
	 */
	private static FileDownloader me;
	private static Context contesto;

	/**
	 * Creates the save directory if it is missing and publishes its absolute path to the static
	 * DATA_PATH.
	 */
	private FileDownloader(veltaroApp currentApp){
		File basePath=new File(currentApp.getSavePath());
		if(!basePath.exists())
			basePath.mkdir();
		DATA_PATH=basePath.getAbsolutePath();
		contesto=currentApp;
		
	}
	
	/**
	 * Builds the instance only on the first call; later calls return it and ignore their argument.
	 */
	public static FileDownloader  init(veltaroApp currentApp){
		if (me==null)
			me= new FileDownloader(currentApp);
		return me;
	}
	public boolean requestDownload(String fileUrl,String fileName){
		return requestDownload(fileUrl, fileName, false);
	}

	/**
	 * Deletes the local file when it is empty or its length differs from the size text by more
	 * than 1%. Example: "2 MB" becomes 2 × 1048576 = 2097152 bytes; a 2,000,000-byte file differs
	 * by 97152, a ratio of about 0.046, so it is deleted. A size with none of the three units
	 * leaves bit_size at 0, so the ratio is positive infinity and any non-empty file is deleted. A
	 * number that cannot be parsed makes Float.parseFloat throw.
	 */
	public void checkFileisGoog(String filename,String size){

		File dest = new File(DATA_PATH,filename);
		if (dest.exists() && dest.isFile()){
			if (commonFunction.isDEBUG){ Log.e("TEST","LUNGHEZZA: " +dest.length() + ", Size:" +size); }

			if (dest.length()<=0) 
				 dest.delete();	
			else{

			 
			//Dimensione Byte File Scaricato
			String testSize=size.toLowerCase();
			float _size=0f;
			float divisore=1f;
			if (testSize.contains("kb")){
				divisore=divisore*1024f; 
				_size=Float.parseFloat(testSize.replace("kb", "").trim());
			}
			else if (testSize.contains("mb")){
				divisore=divisore*1048576f;
				_size=Float.parseFloat(testSize.replace("mb", "").trim());
			}
			else if (testSize.contains("gb")){
				divisore=divisore*1024f*1048576f;
				_size=Float.parseFloat(testSize.replace("gb", "").trim());
			}
 
			long bit_size=Math.round(_size*divisore); 
			long diff=dest.length()-bit_size;
			if (diff<0) diff=diff*-1L;
			if (commonFunction.isDEBUG){ Log.e("TEST","misura ilevata:" +bit_size); }
			if (((float)diff/(float)bit_size) > 0.01){
				if (commonFunction.isDEBUG){ Log.e("TEST","ELIMINO PERCHE differenza > 5%:" +((float)diff/(float)bit_size)); }

				dest.delete();
				 
			} 

			}
		}
		 	
		
	}
	/**
	 * Returns true only when an existing file is reused; the listener is then called at once with
	 * isEnd true and the file's path. Otherwise it starts a download and returns false, and the
	 * result comes later through the listener.
	 */
	public boolean requestDownload(String fileUrl,String fileName,boolean overrideExists){
		File oldFile = null;
		boolean needDownload=false;
		

		//Controllo se il file esiste gia, se esiste faccio return true.
		oldFile = new File(DATA_PATH,fileName);
		// Forcing a download deletes the old copy first, so the checks below never reuse it.
		if (overrideExists) {
			oldFile.delete();
			needDownload=true;
		}

		// A file last modified more than fiveMinute ago counts as stale.
		if (oldFile.isFile() && !needDownload && oldFile.lastModified()+fiveMinute< System.currentTimeMillis()) 		
			needDownload=true;


		// If reporting the cached file throws, needDownload is still false, so the file is kept
		// and a new download starts anyway.
		if (oldFile.exists() && !needDownload){
			try{

				//Vero FIle esistenza + apertura

				Log.d(LOG_TAG,"File Esiste:"+new File(DATA_PATH,fileName).toURL().toString());
				onEndReading("","100%","",true,new File(DATA_PATH,fileName).getAbsolutePath());
				return true;

			}catch(Exception U){							
				U.printStackTrace();
				Log.d(LOG_TAG,"File Esiste["+fileName+"]:ERRORE: "+U);
			}

		} 
		
		
		if (oldFile.exists() && needDownload)
			oldFile.delete();


		this.DownloadUrl=fileUrl;
		this.DownloadName=fileName;
  
		// The old thread is interrupted so it stops at its next chunk. Its failure report is then
		// skipped because mDownloadThread points to the new thread by the time run checks it.
		if (mDownloadThread != null) {
			mSuppressErrorMessages = true;
			mDownloadThread.interrupt();
		}
	
		startDownloadThread();
 

		return false;
	}

	public void setonDownloadListener(DownloadListener listener){
		this.ondownloadprogress=listener;
	}

	private void onEndReading(String failedMessage, String progressPercentage, 	String remainingTimeEstimate, boolean isEnd, String downloaduri) {
		if (ondownloadprogress!=null) 
			ondownloadprogress.onDownloadUpdate(failedMessage, progressPercentage, remainingTimeEstimate, isEnd, downloaduri );
	}


	public static boolean deleteData(String directory){
		return deleteTree(new File(directory), true);
	}
	/**
	 * Deletes children depth-first and then the base itself. The &= keeps deleting after a failure
	 * but returns false if any delete failed.
	 */
	private static boolean deleteTree(File base, boolean deleteBase) {

		boolean result = true;
		if (base.isDirectory()) {
			for (File file : base.listFiles()) {
				result &= deleteTree(file, true);
			}
		}
		if (deleteBase) {
			result &= base.delete();
		}
		return result;
	}


	/**
	 * Clears the suppression flag so the new thread can report its own failures. It runs one level
	 * below normal priority.
	 */
	public void startDownloadThread() {
		mSuppressErrorMessages = false;
		mDownloadThread = new Thread(new Downloader(), "Downloader");
		mDownloadThread.setPriority(Thread.NORM_PRIORITY-1);
		mDownloadThread.start();
	}

	public void stopDownloadThread() {
		
		if (mDownloadThread == null) 
			return;

	}

	/**
	 * Deletes the target file, interrupts the worker only while it is RUNNABLE, and then tells the
	 * listener "interrupt" with progress "-1". When no thread was ever started it returns before
	 * notifying.
	 */
	public void stopDownloadThread2() {

		//Non tengo conto del controllo file ma lo elimino brutalmente
		try{
			File x=new File(DATA_PATH,DownloadName);
			if (x.exists()){
				if (x.isFile()){
					x.delete();
				}
			}
		}catch(Exception eX) {eX.printStackTrace(); }
		
		if (mDownloadThread == null) 
			return;

		// The file is deleted a second time after the interrupt because the worker may have
		// written more data in the meantime.
		if (mDownloadThread != null && mDownloadThread.getState().equals(Thread.State.RUNNABLE)) {
			mSuppressErrorMessages = true;
			mDownloadThread.interrupt();
			
			
			try{
				File x=new File(DATA_PATH,DownloadName);
				if (x.exists()){
					if (x.isFile()){
						x.delete();
					}
				}
			}catch(Exception eX) {eX.printStackTrace(); }
		}

		onEndReading("interrupt","-1","",false,"");
	}



	/**
	 * Runs a single transfer of DownloadUrl into DownloadName. The byte counters and the reported
	 * progress start from zero for each new Downloader.
	 */
	private class Downloader implements Runnable {

		private static final int CHUNK_SIZE = 32768;
		private File mDataDir;
		private long mDownloadedSize;
		private long mTotalExpectedSize;
		private String mCurrentDest;
		private int mReportedProgress;

		private DefaultHttpClient mHttpClient;
		private HttpGet mHttpGet;
		private String mFileConfigUrl;
		private String mCurrentUrl;

		public Downloader() {
		}

		/**
		 * One 32 KB buffer is reused for every read and for the digest update.
		 */
		byte[] mFileIOBuffer = new byte[CHUNK_SIZE];

		public void run() {

			// The stored URL is appended to the prefix from commonFunction.getDownloadUrl().
			mCurrentUrl = commonFunction.getDownloadUrl()+FileDownloader.this.DownloadUrl;
			mCurrentDest = DATA_PATH;
			mDataDir = new File(mCurrentDest);
 
			// A fresh client is built on each run, with plain HTTP on port 80 and HTTPS on port
			// 443 using strict host-name checking.
			try {
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
				HostnameVerifier verifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
				SSLSocketFactory sls= SSLSocketFactory.getSocketFactory();
				sls.setHostnameVerifier((X509HostnameVerifier) verifier);
				schemeRegistry.register(new Scheme("https", sls, 443)); 
				HttpParams params = new BasicHttpParams();
				params.setParameter("http.conn-manager.max-total", 100);
				params.setParameter("http.conn-manager.max-per-route",new ConnPerRouteBean(100));
				params.setParameter(CoreProtocolPNames.USER_AGENT,System.getProperty("http.agent"));
				params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				SingleClientConnManager cm = new SingleClientConnManager(params,schemeRegistry);
				mHttpClient = new DefaultHttpClient(cm, params);

				// The HEAD size must be known before the GET because downloadStream divides by it
				// to compute progress.
				mTotalExpectedSize = getSize(mCurrentUrl);
				downloadFile(mCurrentUrl,DownloadName);
				reportSuccess();
			} catch (Exception ex) {
				// Failures are reported only by the current, unsuppressed thread, so a replaced or
				// stopped download stays silent.
				if (!mSuppressErrorMessages && Thread.currentThread() == mDownloadThread)
					reportFailure(ex.toString()+ "\n"+ Log.getStackTraceString(ex));
			}
		}

		private void reportSuccess() {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_SUCCEEDED));
		}

		private void reportFailure(String message) {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_FAILED, message));
		}

		private void reportProgress(int progress) {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_REPORT_PROGRESS, progress, 0));
		}

		private void reportVerifying() {
			mHandler.sendMessage(Message.obtain(mHandler, MSG_REPORT_VERIFYING));
		}

		private void noisyDelete(File file) throws IOException {
			if (!file.delete()) {
				throw new IOException("could not delete " + file);
			}
		}



		/**
		 * Always starts the transfer. With overwrite fixed to false the delete branch is not
		 * taken, and openOutput later truncates the file anyway.
		 */
		private void downloadFile(String url, String filetodownload) throws DownloaderException, FileNotFoundException,IOException, ClientProtocolException {

			boolean overwrite = false;
			File dest = new File(mDataDir,filetodownload);
			if (dest.exists() && dest.isFile() && overwrite) {
				dest.delete();
			}

			download(url, filetodownload);
		}

		/**
		 * Only the first len bytes of the buffer are valid after a short read, so they are copied
		 * out before hashing.
		 */
		private void updateDigest(MessageDigest digest, int len) {
			if (len == mFileIOBuffer.length) {
				digest.update(mFileIOBuffer);
			} else {
				byte[] temp = new byte[len];
				System.arraycopy(mFileIOBuffer, 0, temp, 0, len);
				digest.update(temp);
			}
		}

		/**
		 * Throws on any status other than 200. Returns -1 when the response has no Content-Length,
		 * which later disables the byte-count check.
		 */
		private long getSize(String src)throws ClientProtocolException, IOException {
			HttpHead ghead = new HttpHead(src);
			HttpResponse response = mHttpClient.execute(ghead);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException("Unexpected Http status code " + response.getStatusLine().getStatusCode());

			Header[] clHeaders = response.getHeaders("Content-Length");
			long contentLength = -1;
			if (clHeaders.length > 0) {
				contentLength = Long.parseLong(clHeaders[0].getValue());
			}
			return contentLength;
		}

		/**
		 * With startOffset 1000 and expectedLength 5000 it sends "bytes=1000-4999" and expects
		 * 206. If the server answers 200 with the whole body, the first 1000 bytes are skipped
		 * instead.
		 */
		private InputStream get(String url, long startOffset, long expectedLength) throws ClientProtocolException, IOException {
			mHttpGet = new HttpGet(url);
			int expectedStatusCode = HttpStatus.SC_OK;
			if (startOffset > 0) {
				String range = "bytes=" + startOffset + "-";
				if (expectedLength >= 0) 
					range += expectedLength - 1;

				mHttpGet.addHeader("Range", range);
				expectedStatusCode = HttpStatus.SC_PARTIAL_CONTENT;
			}
			HttpResponse response = mHttpClient.execute(mHttpGet);
			long skipped = 0;

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != expectedStatusCode) {
				if (statusCode == HttpStatus.SC_OK && expectedStatusCode == HttpStatus.SC_PARTIAL_CONTENT) {
					skipped = startOffset;
				} else {
					throw new IOException("Unexpected Http status code " + statusCode + " expected " + expectedStatusCode);
				}
			}
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			if (skipped > 0) {
				is.skip(skipped);
			}
			return is;
		}

		/**
		 * Downloads the whole file from src into dest inside the data directory.
		 */
		private File download(String src, String dest) throws DownloaderException, ClientProtocolException, IOException {

			// The file is opened without append, which truncates any earlier content. If the
			// transfer does not complete, the finally block deletes the partial file and the
			// exception propagates.
			File destFile = new File(mDataDir, dest);
			FileOutputStream os = openOutput(dest, false);
			boolean completed = false;

			try {
				downloadPart(src, os, 0, mTotalExpectedSize, null);
				completed = true;
			} finally {
				quietClose(os);
				if (!completed)
					destFile.delete();
			}
			return destFile;
		}

		/**
		 * Any exception raised while streaming, including a wrong byte count or an interrupt, is
		 * rethrown as the generic connection message. The stream is closed and mHttpGet cleared in
		 * every case.
		 */
		private void downloadPart(String src, FileOutputStream os, long startOffset, long expectedLength, MessageDigest digest) throws ClientProtocolException, IOException,DownloaderException {
			boolean lengthIsKnown = expectedLength >= 0;
			if (startOffset < 0) 
				throw new IllegalArgumentException("Negative startOffset:" + startOffset);
			if (lengthIsKnown && startOffset > expectedLength) 
				throw new IllegalArgumentException("startOffset > expectedLength" + startOffset + " " + expectedLength);

			if (commonFunction.isDEBUG){ Log.d("TEST","Sto per scaricare parte: \nstartOffset:"+startOffset+"\nExpected Lenght:"+expectedLength+"\nLengthIsKnown:"+lengthIsKnown);}
			InputStream is = get(src, startOffset, expectedLength);
			try {
				long bytesWritten = downloadStream(is, os, digest);
				if (lengthIsKnown) {
					long expectedBytesWritten = expectedLength - startOffset;
					if (expectedBytesWritten != bytesWritten) {
						Log.e(LOG_TAG, "Bad file transfer from server: " + src+ " Expected " + expectedBytesWritten+ " Received " + bytesWritten);
						throw new DownloaderException("Incorrect number of bytes received from server");
					}
				}
			}catch(Exception ex){ throw new DownloaderException("Unable download file, check your internet connection");}
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, e.toString());
					}
				}
				mHttpGet = null;
			}
		}

		/**
		 * Opens an output stream on dest inside the data directory, creating
		 * any missing parent directories.
		 */
		private FileOutputStream openOutput(String dest, boolean append)throws FileNotFoundException, DownloaderException {
			File destFile = new File(mDataDir, dest);
			File parent = destFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			if (!parent.exists()) {
				throw new DownloaderException("Could not create directory " + parent.toString());
			}
			FileOutputStream os = new FileOutputStream(destFile,append);
			return os;
		}

		/**
		 * Checks for an interrupt before each read; when one is found it aborts the GET, so the
		 * connection is dropped rather than drained. Returns the number of bytes copied by this
		 * call.
		 */
		private long downloadStream(InputStream is, FileOutputStream os,	MessageDigest digest) throws DownloaderException, IOException {

			long totalBytesWritten = 0;
			while (true) {
				if (Thread.interrupted()) {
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
				totalBytesWritten += bytesRead;

				os.write(mFileIOBuffer, 0, bytesRead);

				mDownloadedSize += bytesRead;
				// Example: 1,250,000 of 5,000,000 bytes gives 2500. With an unknown size (-1) the
				// value is -1, so it is reported once and then stays the same. A report is sent
				// only when the value changes.
				int progress = (int) Math.min(mTotalExpectedSize,(mDownloadedSize * 10000) / Math.max(1, mTotalExpectedSize));
				if (progress != mReportedProgress) {
					mReportedProgress = progress;
					reportProgress(mReportedProgress);
				}
			}
			return totalBytesWritten;
		}
	}

	private class DownloaderException extends Exception {
		public DownloaderException(String message) {
			super(message);
		}
	}

	/**
	 * Created together with the instance, so it uses the looper of the thread that first called
	 * init. The worker's reports therefore reach the listener on that thread. Unknown message ids
	 * throw.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_SUCCEEDED:
				onDownloadSucceeded();
				break;

			case MSG_DOWNLOAD_FAILED:
				onDownloadFailed((String) msg.obj);
				break;

			case MSG_REPORT_PROGRESS:
				onReportProgress(msg.arg1);
				break;

			case MSG_REPORT_VERIFYING:
				onReportVerifying();
				break;

			default:
				throw new IllegalArgumentException("Unknown message id "+ msg.what);
			}
		}
	};

	/**
	 * Confirms that the file is on disk before reporting completion with its path; if it is
	 * missing, the listener receives "file not found" with isEnd false.
	 */
	private void onDownloadSucceeded() {

		File x= new File(DATA_PATH);
		if (x.exists()){
			File dwn=new File(x,DownloadName);
			if (dwn.exists()) {
				try{
					onEndReading("","100%","",true,dwn.getAbsolutePath());
					return;
				}catch(Exception e) {
					Log.d(LOG_TAG,"ErroreDownloadMANAGER   -> "+e);
				}
			}

		}
		onEndReading("file not found","100%","",false,"");
	}



	/**
	 * run adds a newline and the stack trace after the message, so only the first line reaches the
	 * listener.
	 */
	private void onDownloadFailed(String message) {
		Log.e(LOG_TAG, "Download stopped: " + message);
		int i = message.indexOf('\n');
		if (i >= 0) {
			message = message.substring(0, i);
		}

		onEndReading(message,"-1","",false,"");
	}

	private void onReportProgress(int progress) {

		
		// The start time is taken from the first progress report. The remaining time is estimated
		// only after 3 seconds and above 1% progress.
		String percentuale = mPercentFormat.format(progress / 10000.0);
		String tempoRestante = "sconosciuto";
		long now = SystemClock.elapsedRealtime();
		if (mStartTime == 0) 
			mStartTime = now;

		long delta = now - mStartTime;
		if (delta > 3000 && progress > 100) {
			// Projected total time minus elapsed time. Example: 6000 ms at 2500 gives 10000 × 6000
			// / 2500 − 6000 = 18000 ms, which rounds up to "18 secondi".
			long currentEstimate = (10000L * delta / progress - delta);
			currentEstimate = Math.max(0, currentEstimate);

			if (currentEstimate > MS_PER_DAY) {
				long roundUp = currentEstimate + MS_PER_DAY - 1;
				roundUp /= MS_PER_DAY;
				tempoRestante = Long.toString(roundUp) + " " + "giorni";
			} else if (currentEstimate > MS_PER_HOUR) {
				long roundUp = currentEstimate + MS_PER_HOUR - 1;
				roundUp /= MS_PER_HOUR;
				tempoRestante = Long.toString(roundUp) + " " + "ore";
			} else if (currentEstimate > MS_PER_MINUTE) {
				long roundUp = currentEstimate + MS_PER_MINUTE - 1;
				roundUp /= MS_PER_MINUTE;
				tempoRestante = Long.toString(roundUp) + " " + "minuti";
			} else {
				long roundUp = currentEstimate + MS_PER_SECOND - 1;
				roundUp /= MS_PER_SECOND;
				tempoRestante =  Long.toString(roundUp) + " " + "secondi";
			}

		}

		onEndReading("",percentuale,tempoRestante,false,"");

 
	}

	private void onReportVerifying() {
	}

	/**
	 * Close errors are ignored, so cleanup in a finally block cannot hide the original exception.
	 */
	private static void quietClose(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}
}

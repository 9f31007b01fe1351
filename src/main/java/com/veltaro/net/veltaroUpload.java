/*
 * Queues files for upload to the server at commonFunction.getUploadUrl() and drives each one
 * through a cycle of "do you have it" checks and multipart sends. A single object keeps two static
 * lists that every path shares: one UploadFile per source URI, and one uploaditem per
 * file-and-segment send. The entry points (callUpload, callUploadGallery and the restore path)
 * hand files to CallUploadAsync. CallUploadAsync asks the server through getDoYouHaveIt,
 * configures segmentation from the reply and calls sendFileSegmentedMultiPart. The reply to each
 * send reaches pHandler, then askSendFileCompleted and checkSegmentState, which send the next
 * segment or finish the file and start StartNextAsync for the waiting entries. Failures go through
 * ritentaInvioSync or drop the file, and a lost connection saves the queue to the cache directory
 * so that isOnlineAndRestore can resubmit it.
 */
package com.veltaro.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.gallery.ImageManager;
import com.veltaro.gallery.gallery.IImage;
import com.veltaro.gallery.gallery.IImageList;
import com.veltaro.object.doyouhaveitresponse;
import com.veltaro.server.userserver;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;
import com.veltaro.widget.UploadRemoteView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Reached through veltaroUploadInstance, but almost all state is static, so the extra instance
 * made on the retry path shares the same lists, context and connection flags.
 */
public class veltaroUpload
{
	private static final String mTAG = "veltaroUpload";
	private final boolean isDebug = false;
	/**
	 * Context used for toasts, notifications, broadcasts and the cache directory. The entry points
	 * and restoreLists set it, and the notification, toast and broadcast helpers call it directly,
	 * so one of those must have run first.
	 */
	static Context _contesto = null;
	private static veltaroUpload istanza = null;
	/**
	 * One entry per source URI. Callers detect duplicates by comparing sourceUri before adding.
	 * saveLists serializes this list and restoreLists resubmits it, so UploadFile must stay
	 * serializable.
	 */
	private static ArrayList<UploadFile> uploadInCorso = null;
	/**
	 * Send records keyed by source URI plus segment number. checkSegmentState removes a record
	 * when its segment completes, and the failure paths remove every record carrying a file's
	 * notificationID.
	 */
	private static ArrayList<uploaditem> elementiInCorso = null;
	private ProgressDialog pDlg = null;
	/**
	 * Refreshed from utilities.getConnectionState at every entry point and on connection errors.
	 * isOnlineAndRestore compares the old and new online values to decide between saving and
	 * restoring, and mIsWifi decides whether Wi-Fi-only entries may start.
	 */
	private static boolean mIsOnline = false;
	private static boolean mIsWifi = false;
	private Notification notification = null;
	/**
	 * The hashCode of this name becomes part of the cache file name, so saves and restores for
	 * different users use different files.
	 */
	static String _currentUname;
	/**
	 * Upper bound on started entries. Callers count started entries against it before starting
	 * more.
	 */
	private static final int MAXITEM = 50;

	/**
	 * Creates each list only when it is still null, so building a second instance does not wipe a
	 * queue that is already in progress.
	 */
	private veltaroUpload()
	{
		if (uploadInCorso == null)
			uploadInCorso = new ArrayList<UploadFile>();
		if (elementiInCorso == null)
			elementiInCorso = new ArrayList<uploaditem>();
	}

	public static veltaroUpload veltaroUploadInstance()
	{
		if (istanza == null)
			istanza = new veltaroUpload();

		return istanza;
	}

	/**
	 * Returns the shared list itself, so any change the caller makes alters the live queue.
	 */
	public ArrayList<UploadFile> getElementi()
	{
		return uploadInCorso;
	}

	/**
	 * Reacts only to a change in connectivity. For example, going from offline to online (prev
	 * false, online true) restores the list saved for username, and going from online to offline
	 * saves the queue and clears both lists. Repeated calls with the same state do nothing.
	 */
	public void isOnlineAndRestore(boolean online, boolean iswifi,
			Context contesto, String username)
	{
		boolean prevOnline = mIsOnline;
		isOnline(online, iswifi);
		if ((mIsOnline != prevOnline) && mIsOnline)
		{
			// Sono passato da NOLINK a Link
			Log.d(mTAG, "Richiesto restore..." + username);
			restoreLists(contesto, username);

		} else if ((mIsOnline != prevOnline) && !mIsOnline)
		{
			// Sono passato da Link a NOLINK
			saveLists(true);
		}
	}

	private void isOnline(boolean online, boolean iswifi)
	{
		mIsOnline = mIsOnline;
		mIsOnline = online;
		mIsWifi = iswifi;
	}

	/**
	 * Salva il contenuto della lista di uploadInCorso
	 */
	private void saveLists(boolean clearAfterSave)
	{
		// A null name falls back to an empty string, so the two-argument save always has a name to
		// hash.
		if (_currentUname == null)
		{
			_currentUname = "";
		}
		saveLists(clearAfterSave, _currentUname);
	}

	/**
	 * The username argument is used only while _currentUname is null; otherwise the current name
	 * decides the file. The file holds an int count followed by that many UploadFile objects, the
	 * exact order restoreLists reads back. An empty queue deletes the file, so a later restore
	 * finds nothing to resume.
	 */
	private void saveLists(boolean clearAfterSave, String username)
	{
		if (_currentUname == null)
		{
			_currentUname = username;
		}
		String filePath1 = "uploadInCorso_" + _currentUname.hashCode() + ".dat";

		if (null != _contesto)
		{
			// Salva nella cache interna
			File cache = _contesto.getCacheDir();

			File saveFile = new File(cache + "/" + filePath1);
			try
			{
				// The lists are cleared only after both streams are closed. If writing throws, the
				// catch blocks log the error and the queue stays in memory.
				if (uploadInCorso.size() != 0)
				{
					FileOutputStream saveList = new FileOutputStream(saveFile,
							false);
					ObjectOutputStream scrivih = new ObjectOutputStream(
							saveList);

					// Salva prima gli elementi di uploadInCorso
					scrivih.writeInt(uploadInCorso.size());
					for (UploadFile x : uploadInCorso)
					{
						scrivih.writeObject(x);
					}

					scrivih.close();
					saveList.close();
					if (clearAfterSave)
					{
						elementiInCorso.clear();
						uploadInCorso.clear();
					}
				} else
				{
					if (saveFile.exists())
						saveFile.delete();
				}
			} catch (FileNotFoundException e)
			{
				Log.e(mTAG, "Errore File: " + e.toString());
			} catch (IOException e)
			{
				Log.e(mTAG, "Errore IO: " + e.toString());

			} catch (Exception e)
			{
				Log.e(mTAG, "Errore Generico: " + e.toString());
			}
		}
	}

	/**
	 * Ripristina il contenuto della lista
	 */
	@SuppressWarnings("unchecked")
	private void restoreLists(Context context, String username)
	{
		// Both lists are replaced, then each saved entry is passed back through callUpload with
		// its stored settings instead of being inserted directly. This way connectivity,
		// credentials and duplicate checks run again and CallUploadAsync re-adds the entry. The
		// cache file itself is left in place until the next saveLists overwrites or deletes it.
		_contesto = context;
		_currentUname = username;
		String filePath1 = "uploadInCorso_" + username.hashCode() + ".dat";

		if (null != _contesto)
		{
			// Legge dalla cache interna
			File cache = _contesto.getCacheDir();
			File saveFile = new File(cache + "/" + filePath1);

			if (saveFile.exists())
			{
				try
				{
					FileInputStream inStream = new FileInputStream(cache + "/"
							+ filePath1);
					ObjectInputStream objectInStream = new ObjectInputStream(
							inStream);

					// Leggi prima la lista di uploadInCorso
					int count = objectInStream.readInt();
					// The fresh lists replace the old ones before reading starts, so anything
					// queued earlier without being saved is dropped from the shared lists.
					uploadInCorso = new ArrayList<UploadFile>(count);
					elementiInCorso = new ArrayList<uploaditem>();

					for (int c = 0; c < count; c++)
					{
						UploadFile tmp = (UploadFile) objectInStream
								.readObject();
						// callUpload may return false without queueing, for example while offline.
						// The next save then leaves that entry out.
						callUpload(Uri.parse(tmp.sourceUriString),
								tmp.filePath, _contesto, tmp.getCredenziali(),
								tmp.getAuthCode(), tmp.isFromShare,
								tmp.isGrouped(), tmp.GroupName(), tmp.onlyWifi);
					}

					objectInStream.close();
				} catch (FileNotFoundException e1)
				{
					Log.e(mTAG, "Errore File: " + e1.toString());
					e1.printStackTrace();
				} catch (StreamCorruptedException e)
				{
					Log.e(mTAG, "Errore Stream: " + e.toString());
					e.printStackTrace();
				} catch (IOException e)
				{
					Log.e(mTAG, "Errore IO: " + e.toString());
					e.printStackTrace();
				} catch (ClassNotFoundException e)
				{
					Log.e(mTAG, "Errore Classe: " + e.toString());
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * Adds every image from the device image list to the queue as a grouped upload in group
	 * "PhotoUploads", then starts only the first entry. The remaining entries start later, when
	 * StartNextAsync runs after an upload completes. Returns false if the context, credentials,
	 * connection or image list are missing, and true once the loop has run, even when nothing new
	 * was added.
	 */
	public boolean callUploadGallery(boolean onlywifi, String[] credenziali,
			String token, Context contesto)
	{
		Log.d(mTAG, "Avvio upload intera gallery");
		if (contesto == null)
		{
			Log.d(mTAG, "Impossibile avviare upload gallery contesto nullo");
			return false;
		}
		boolean[] state = utilities.getConnectionState(contesto);
		mIsOnline = state[0];
		mIsWifi = state[1];

		if (credenziali.length < 2)
		{
			Log.d(mTAG,
					"Impossibile avviare upload gallery credenziali non valide!");
			return false;
		}

		// Empty user or password fields are replaced inside the caller's array, so the caller sees
		// the filled-in values afterwards.
		if (credenziali[0].length() == 0 || credenziali[1].length() == 0)
		{
			credenziali[0] = commonFunction.getCurrentUserName();
			credenziali[1] = commonFunction.getCurrentPassword();
		}

		if (token.length() == 0)
		{
			token = commonFunction.getCurrentAuthcode();
		}
		_contesto = contesto;
		_currentUname = credenziali[0];

		if (!mIsOnline)
		{
			Log.d(mTAG,
					"Impossibile avviare upload gallery connessione internet assente!");
			return false;
		}

		IImageList uploadList = null;
		try
		{
			new ImageManager();
			uploadList = ImageManager.makeImageList(
					_contesto.getContentResolver(),
					ImageManager.DataLocation.ALL, 5, 1, null);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e(mTAG, "Impossibile avviare upload gallery image List ERRORE");
			return false;
		}
		if (uploadList == null)
		{
			Log.e(mTAG, "Impossibile avviare upload gallery image List NULLO");
			return false;
		}
		synchronized (uploadInCorso)
		{
			// The loop walks the image list from its last index down to zero, so the upload queue
			// receives the images in reverse index order.
			for (int i = uploadList.getCount() - 1; i >= 0; i--)
			{
				IImage test = uploadList.getImageAt(i);
				// Prefixing the data path with the file scheme turns it into a URI that Uri.parse
				// and the later sourceUri comparison can use.
				String _file = "file://" + test.getDataPath();
				String path = "";
				boolean isShare = false;
				boolean isGrouped = true;
				String groupName = "PhotoUploads";

				if (_file.length() == 0 && path.length() == 0)
				{
					Log.d(mTAG, "Impossibile avviare upload intent!");
				} else
				{
					Uri file = Uri.parse(_file);
					if (file == null)
					{
						if (!isGrouped)
							Toast.makeText(_contesto,
									_contesto.getString(R.string.upload_error1),
									Toast.LENGTH_SHORT).show();
					} else
					{
						if (path == null)
							path = "";
						if (path.length() == 0)
							path = commonFunction.getUPLOAD_PATH();

						// Ok avvio upload del file
						UploadFile fileact = utilities.getUploadData(file,
								_contesto, path, credenziali, token, isShare,
								isGrouped, groupName, onlywifi);
						fileact.setContext(_contesto);
						if (fileact != null)
						{
							// Aggiunge il file solo se non c'è già un upload
							// per lo stesso file
							int currentUpload = -1;
							// An image that is already queued under an equal sourceUri is skipped,
							// so calling this twice does not upload any image twice.
							if (uploadInCorso.size() > 0)
							{
								for (int x = 0; x < uploadInCorso.size(); x++)
								{
									if (uploadInCorso.get(x).sourceUri
											.equals(fileact.sourceUri))
									{
										currentUpload = x;
										break;
									}
								}
							}
							if (currentUpload == -1)
							{
								// Every entry here is grouped, so each one gets the hashCode of
								// "PhotoUploads" as its notificationID. The whole gallery run
								// therefore shares a single notification.
								currentUpload = fileact.sourceUri.toString()
										.hashCode();
								if (!fileact.isGrouped())
								{
									fileact.notificationID = currentUpload;
								} else
								{
									int caz = fileact.GroupName().hashCode();
									fileact.notificationID = caz;
								}
								uploadInCorso.add(fileact);
								int lastIndex = uploadInCorso.size() - 1;

							}
						}
					}
				}
			}
		}
		Log.d(mTAG, "Elementi Aggiungi in uploadInCorso:" + uploadInCorso.size());
		if (uploadInCorso.size() > 0)
		{
			Toast.makeText(
					_contesto,
					_contesto.getString(R.string.upload_gallerystart,
							commonFunction.getAppName()), Toast.LENGTH_LONG)
					.show();
			// Only the first entry is started. CallUploadAsync finds it already in the list by URI
			// and reuses that position rather than adding it again.
			new CallUploadAsync().execute(uploadInCorso.get(0));
		}
		return true;
	}

	public boolean callUpload(Uri file, String path, Context contesto,
			String[] credenziali, String token)
	{
		return callUpload(file, path, contesto, credenziali, token, false);
	}

	/**
	 * Sends a single, ungrouped file, with the Wi-Fi-only setting taken from the stored upload
	 * mode in userserver.
	 */
	public boolean callUpload(Uri file, String path, Context contesto,
			String[] credenziali, String token, boolean isShare)
	{
		return callUpload(file, path, contesto, credenziali, token, isShare,
				false, "", userserver.UserServer(contesto).getUploadMode());
	}

	/**
	 * Returns true whatever callUpload decides, so a caller of this variant cannot tell whether
	 * the file was queued.
	 */
	public boolean callUpload2(Uri file, String path, Context contesto,
			String[] credenziali, String token, boolean isShare,
			boolean isGrouped, String groupName, boolean onlywifi)
	{
		callUpload(file, path, contesto, credenziali, token, isShare, isGrouped, groupName, onlywifi);
		return true;
	}
	/**
	 * Main entry point for one file. It refreshes connectivity, fills in missing credentials and
	 * token, resolves the target path and builds the UploadFile, and CallUploadAsync does the rest
	 * in the background. A true result only means the task was started; the outcome arrives later
	 * through pHandler.
	 */
	public boolean callUpload(Uri file, String path, Context contesto,
			String[] credenziali, String token, boolean isShare,
			boolean isGrouped, String groupName, boolean onlywifi)
	{
		
		if (contesto == null)
			return false;

		boolean[] state = utilities.getConnectionState(contesto);
		mIsOnline = state[0];
		mIsWifi = state[1];

		if (credenziali.length < 2)
			return false;

		if (credenziali[0].length() == 0 || credenziali[1].length() == 0)
		{
			credenziali[0] = commonFunction.getCurrentUserName();
			credenziali[1] = commonFunction.getCurrentPassword();
		}
		
		if (token.length() == 0)
		{
			token = commonFunction.getCurrentAuthcode();
		}

		// The null-file check comes before the connectivity check, so a null file reports
		// upload_error1 even while offline. Grouped calls stay silent, so a batch of files does
		// not raise one toast per file.
		if (file == null)
		{
			if (!isGrouped)
				Toast.makeText(_contesto,
						_contesto.getString(R.string.upload_error1),
						Toast.LENGTH_SHORT).show();
			return false;
		} else if (!mIsOnline)
		{
			if (!isGrouped)
				Toast.makeText(_contesto,
						_contesto.getString(R.string.upload_error3),
						Toast.LENGTH_SHORT).show();
			return false;
		} else
		{
			// The shared context and user name change only after every check has passed, so a
			// rejected call leaves the previous session's values untouched.
			_contesto = contesto;
			_currentUname = credenziali[0];
			if (path == null)
				path = "";
			if (path.length() == 0)
				path = commonFunction.getUPLOAD_PATH();

			// Ok avvio upload del file
			UploadFile fileact = utilities.getUploadData(file, _contesto, path,
					credenziali, token, isShare, isGrouped, groupName, onlywifi);
			fileact.setContext(_contesto);
			new CallUploadAsync().execute(fileact);
		}
		return true;
	}
	/**
	 * Performs the full check-and-send sequence on the calling thread, where CallUploadAsync does
	 * it in the background. The method is synchronized, so two calls on the same instance cannot
	 * interleave. Oversized or invalid files are rejected before they are queued.
	 */
	public synchronized boolean callUpload_OLDNOUSE(Uri file, String path,
			Context contesto, String[] credenziali, String token,
			boolean isShare, boolean isGrouped, String groupName, boolean onlywifi)
	{
		if (contesto == null)
			return false;

		boolean[] state = utilities.getConnectionState(contesto);
		mIsOnline = state[0];
		mIsWifi = state[1];

		if (credenziali.length < 2)
			return false;

		if (file == null)
		{
			if (!isGrouped)
				Toast.makeText(_contesto,
						_contesto.getString(R.string.upload_error1),
						Toast.LENGTH_SHORT).show();
			return false;
		} else if (!mIsOnline)
		{
			if (!isGrouped)
				Toast.makeText(_contesto,
						_contesto.getString(R.string.upload_error3),
						Toast.LENGTH_SHORT).show();
			return false;
		} else
		{
			_contesto = contesto;
			_currentUname = credenziali[0];
			if (path == null)
				path = "";
			if (path.length() == 0)
				path = commonFunction.getUPLOAD_PATH();

			// Ok avvio upload del file
			UploadFile fileact = utilities.getUploadData(file, _contesto, path,
					credenziali, token, isShare, isGrouped, groupName, onlywifi);
			fileact.setContext(_contesto);
			if (fileact == null)
			{
				if (!isGrouped)
					Toast.makeText(_contesto,
							_contesto.getString(R.string.upload_error1),
							Toast.LENGTH_SHORT).show();
				return false;
			}
			if (fileact != null)
			{
				if (fileact.isTooBig())
				{
					if (!isGrouped)
						Toast.makeText(_contesto,
								_contesto.getString(R.string.upload_error1),
								Toast.LENGTH_SHORT).show();
					return false;
				} else if (!fileact.isValid)
				{
					if (!isGrouped)
						Toast.makeText(_contesto,
								_contesto.getString(R.string.upload_error1),
								Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			// currentUpload holds either the list position of an existing entry or, for a new
			// entry, the URI hash. currentUploadIndex always holds the list position, which is
			// what the later remove needs.
			int currentUpload = -1;
			int currentUploadIndex = -1;
			synchronized (uploadInCorso)
			{
				Log.d(mTAG, "uploadInCorso libero!");
				// Se c'è già un upload per lo stesso file, usa quello
				if (uploadInCorso.size() > 0)
				{
					for (int x = 0; x < uploadInCorso.size(); x++)
					{
						if (uploadInCorso.get(x).sourceUri
								.equals(fileact.sourceUri))
						{
							currentUpload = x;
							currentUploadIndex = x;
							break;
						}
					}
				}
				if (currentUpload == -1)
				{
					currentUpload = fileact.sourceUri.toString().hashCode();
					if (!fileact.isGrouped())
					{
						fileact.notificationID = currentUpload;
					} else
					{
						int caz = fileact.GroupName().hashCode();
						fileact.notificationID = caz;
					}
					uploadInCorso.add(fileact);
					currentUploadIndex = uploadInCorso.size() - 1;
				}
			}
			final String _rifFile = path;
			// The count only runs once the list holds more than MAXITEM entries. For example, with
			// 51 entries of which 50 are already started, runCount reaches 50 and the call returns
			// false without sending.
			if (uploadInCorso.size() > MAXITEM)
			{
				// Limito a 50 item = 50 upload connessi contemporaneamente
				int runCount = 0;

				for (int x = 0; x < uploadInCorso.size(); x++)
				{
					if (uploadInCorso.get(x).isStarted())
					{
						runCount++;
						if (runCount >= MAXITEM)
							break;
					}
				}
				if (runCount >= MAXITEM)
					return false;
			}

			int sendSegmento = -1;
			String get_dyhi = "";
			try
			{
				// The first query describes the whole file: no segment checksum, segment -1, and
				// the full length as both sizes. Any exception is swallowed, leaving an empty
				// reply, so the code skips the reply handling and sends with the segmentation the
				// entry already has.
				get_dyhi = getDoYouHaveIt(fileact.getCheckSumNew(), "",
						_rifFile + fileact.filename, fileact.fileLength,
						fileact.fileLength, fileact.getFileDate(), -1,
						credenziali, fileact.getAuthCode());

			} catch (Exception e)
			{
			}
			if (get_dyhi.length() > 0)
			{
				doyouhaveitresponse risposta = utilities
						.parseDoyouHaveItResponse(get_dyhi);
				// The server already holds this file, so nothing is sent. The user is told, the
				// share step and refresh run where they apply, and the entry leaves the queue.
				if (risposta.resp == 1)
				{
					// File gia presente
					if (!isGrouped)
						Toast.makeText(_contesto,
								_contesto.getString(R.string.upload_done),
								Toast.LENGTH_SHORT).show();
					else
						alertMessage(fileact.notificationID,
								fileact.isGrouped(), fileact.GroupName());
					if (fileact.isSharingUpload() && !isGrouped)
						StartShareAction(fileact);
					if (!isGrouped)
						RefreshActivityOnSuccess();
					synchronized (uploadInCorso)
					{
						if (currentUpload > -1)
							uploadInCorso.remove(currentUploadIndex);
					}
					return true;
				} else if (risposta.resp == 79 || risposta.resp == 80)
				{
					// Token Errato...
				} else
				{
					// Invio segmentato?
					if (risposta.delay > 0)
					{
						// The server can ask the client to wait, so the thread sleeps for the
						// requested delay before sending.
						try
						{
							Thread.sleep(risposta.delay);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					// Segmented sending applies only when the server gives a segment size no
					// larger than the file. A resume segment of -1 or -100 means start at zero.
					// Otherwise the remaining bytes skip the finished part: for a 10,000,000-byte
					// file with 1,000,000-byte segments resuming at segment 3, 7,000,000 bytes
					// remain.
					if (risposta.segsize != -1
							&& risposta.segsize <= fileact.fileLength)
					{
						// Invio segmentato
						fileact.setSegmentation(true);
						fileact.setSegmentSize((int) risposta.segsize);
						sendSegmento = (int) risposta.resume_segment;
						if (sendSegmento == -1 || sendSegmento == -100)
							sendSegmento = 0;
						fileact.currentSegment = sendSegmento;
						if (sendSegmento > 0)
							fileact.setByteRemains((int) (fileact.fileLength - (sendSegmento * risposta.segsize)));
					} else
					{
						fileact.setSegmentation(false);
						fileact.setSegmentSize(fileact.fileLength);
					}
				}
			}
			
			// An unsegmented file is sent as one part, with segment -1.
			if (!fileact.HasSegment())
			{
				alertMessage(currentUpload);
				if (sendFileSegmentedMultiPart(fileact.arrayID,
						fileact.notificationID, -1, credenziali, token,
						_rifFile, 0))
				{
					if (!isGrouped)
						Toast.makeText(_contesto,
								_contesto.getString(R.string.upload_start),
								Toast.LENGTH_SHORT).show();

				} else
				{
					if (!isGrouped)
						Toast.makeText(_contesto,
								_contesto.getString(R.string.upload_error1),
								Toast.LENGTH_SHORT).show();
				}
				return false;

			} else
			{
				alertMessage(currentUpload);
				if (sendFileSegmentedMultiPart(fileact.arrayID,
						fileact.notificationID, sendSegmento, credenziali,
						token, _rifFile, sendSegmento))
				{
					if (!isGrouped)
						Toast.makeText(_contesto,
								_contesto.getString(R.string.upload_start),
								Toast.LENGTH_SHORT).show();
					return true;
				} else
				{
					if (!isGrouped)
						Toast.makeText(_contesto,
								_contesto.getString(R.string.upload_error1),
								Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
	}

	/** Shows a message on the main thread, as the upload tasks run on their own threads. */
	private void showToast(final int message)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(_contesto, _contesto.getString(message), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Runs on a StartNextAsync thread and starts every entry that has not started yet, which is
	 * why its messages go through showToast. Started and newly started entries both count toward
	 * MAXITEM, and the pass stops once that many have been counted. A Wi-Fi-only entry skipped for
	 * lack of Wi-Fi has already been counted.
	 */
	private void startNextItem()
	{
		int runCount = 0;
		Log.d(mTAG, "riavvio upload...elementi:" + uploadInCorso.size());
		for (int i = 0; i < uploadInCorso.size(); i++)
		{
			if (runCount >= MAXITEM)
				return;

			if (uploadInCorso.get(i).isStarted())
			{
				runCount++;
			} else
			{
				runCount++;

				UploadFile fileact = uploadInCorso.get(i);
				// The entry's own user name becomes the current one, so a save triggered while
				// this file is sent writes that user's cache file.
				_currentUname = fileact.getCredenziali()[0];
				String get_dyhi = "";
				try
				{
					// A Wi-Fi-only file waits in the list while the device is on another network.
					if (mIsWifi || !fileact.onlyWifi)
					{
						// Same whole-file query as at the first submission. An empty reply, from a
						// failure or an exception, skips the reply handling and the entry is sent
						// with its existing segmentation.
						get_dyhi = getDoYouHaveIt(fileact.getCheckSumNew(), "",
								fileact.getPath() + fileact.filename,
								fileact.fileLength, fileact.fileLength,
								fileact.getFileDate(), -1,
								fileact.getCredenziali(), fileact.getAuthCode());
					} else
						continue;

				} catch (Exception e)
				{
				}
				if (get_dyhi.length() > 0)
				{
					doyouhaveitresponse risposta = utilities
							.parseDoyouHaveItResponse(get_dyhi);
					if (risposta.resp == 1)
					{
						// File gia presente
						if (!fileact.isGrouped())
							showToast(R.string.upload_done);
						else
							alertMessage(fileact.notificationID,
									fileact.isGrouped(), fileact.GroupName());
						if (fileact.isSharingUpload() && !fileact.isGrouped())
							StartShareAction(fileact);
						if (!fileact.isGrouped())
							RefreshActivityOnSuccess();
						// Done: off the list, whose next item now stands at i.
						synchronized (uploadInCorso)
						{
							uploadInCorso.remove(i--);
						}
						continue;
					} else if (risposta.resp == 79 || risposta.resp == 80)
					{
						// Token Errato...
						Log.d(mTAG, "Token non valido...");
					} else
					{
						// Invio segmentato?
						if (risposta.delay > 0)
						{
							try
							{
								Thread.sleep(risposta.delay);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						if (risposta.segsize != -1
								&& risposta.segsize <= fileact.fileLength)
						{
							// Invio segmentato
							fileact.setSegmentation(true);
							fileact.setSegmentSize((int) risposta.segsize);
							int sendSegmento = (int) risposta.resume_segment;
							if (sendSegmento == -1 || sendSegmento == -100)
								sendSegmento = 0;

							fileact.currentSegment = sendSegmento;
							if (sendSegmento > 0)
								fileact.setByteRemains((int) (fileact.fileLength - (sendSegmento * risposta.segsize)));
						} else
						{
							fileact.setSegmentation(false);
							fileact.setSegmentSize(fileact.fileLength);
							fileact.currentSegment = 0;
						}
					}
				}
				// The entry is written back at the same position so that later lookups by arrayID
				// see the updated segmentation.
				uploadInCorso.set(i, fileact);
				if (!fileact.HasSegment())
				{
					alertMessage(i);
					if (sendFileSegmentedMultiPart(fileact.arrayID,
							fileact.notificationID, -1,
							fileact.getCredenziali(), fileact.getAuthCode(),
							fileact.getPath(), 0))
					{
						if (!fileact.isGrouped())
							showToast(R.string.upload_start);
					} else
					{
						if (!fileact.isGrouped())
							showToast(R.string.upload_error1);
					}
				} else
				{
					alertMessage(i);
					if (sendFileSegmentedMultiPart(fileact.arrayID,
							fileact.notificationID, fileact.currentSegment,
							fileact.getCredenziali(), fileact.getAuthCode(),
							fileact.getPath(), fileact.currentSegment))
					{
						if (!fileact.isGrouped())
							showToast(R.string.upload_start);
					} else
					{
						if (!fileact.isGrouped())
							showToast(R.string.upload_error1);
					}

				}
			}
		}

	}

	/**
	 * Sends one request for a file. _arrayPOS locates the UploadFile through
	 * utilities.getUploadFileInArrayIndex, segment -1 means the whole file, and for a segment
	 * sendsegment must equal segment. The file is marked started, and the segment's bytes and
	 * checksum are prepared and checked again with the server. A multipart request is built, an
	 * uploaditem is recorded and the request is fetched with pHandler. A true result means the
	 * request was handed off; completion arrives through pHandler.
	 */
	private boolean sendFileSegmentedMultiPart(int _arrayPOS,
			int notificationID, int segment, String[] credenziali,
			String token, String path, int sendsegment)
	{
		// A whole-file send is always dispatched at once. For a segmented send, inviasubito is
		// true only when the requested segment is also the one to send.
		boolean issegmented = (segment == -1 ? false : true);
		boolean inviasubito = (sendsegment == segment ? true : false);
		if (!issegmented)
			inviasubito = true;

		UploadFile current = null;

		int _currentIndex = utilities.getUploadFileInArrayIndex(uploadInCorso,
				_arrayPOS);
		if (_currentIndex > -1)
			current = uploadInCorso.get(_currentIndex);

		if (current == null)
			return false;
		else
		{
			current.setStarted(true);
			uploadInCorso.get(_currentIndex).setStarted(true);
		}

		HttpMultiRequest rpc = null;
		
		// A segmented call whose two segment numbers differ sends nothing and reports false, after
		// the file has already been marked started.
		if (inviasubito == false)
			return false;
		
		String checksumSG = "";
		int segmentLenght = current.getSegmentSize();
		try
		{
			String urlStringa = commonFunction.getUploadUrl();
			if (inviasubito)
			{
				VeltaroMultiPartEntity reqInfo = new VeltaroMultiPartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, _arrayPOS,
						segment, 0, current.fileLength, this.pHandler);
				byte segmentdata[] = new byte[0];
				String checksumAS = current.getCheckSumNew();
				if (issegmented)
				{
					// Byte range of the segment. For a 2,500,000-byte file with 1,000,000-byte
					// segments, segment 2 starts at 2,000,000, and the length is clamped to
					// 500,000 so the read stops at the end of the file.
					int start = segment * current.getSegmentSize();
					if (start < 0)
						start = 0;

					int end = current.getSegmentSize();
					if (start + end > current.fileLength)
						end = current.fileLength - start;

					segmentLenght = end;
					byte segmenteCorrente[] = new byte[end];
					segmentdata = current.getFileByte(start,
							segmenteCorrente.length);
					// An empty read means the bytes could not be obtained, so the send stops with
					// false.
					if (segmentdata.length == 0)
						return false;

					// Calcolo il nuovo checksum
					checksumSG = utilities.getFileCheckSum(segmentdata,
							segmentdata.length, "ASCII");

					// Posso fare una verifica esatta con un nuovo DYHI
					try
					{
						// Second query, this time about this exact segment: its checksum, its
						// length and its number. This lets the server report a segment it already
						// holds, so the segment is not sent again.
						String get_dyhi = getDoYouHaveIt(
								current.getCheckSumNew(), (current
										.HasSegment() ? checksumSG : ""),
										current.filePath,
										(current.HasSegment() ? segmentLenght
												: current.fileLength),
										current.fileLength,
												current.getFileDate(),
												(current.HasSegment() ? segment : -1),
																	current.getCredenziali(),
																	current.getAuthCode());
						doyouhaveitresponse risposta = utilities
								.parseDoyouHaveItResponse(get_dyhi);
						if (risposta == null)
						{
							// An unparseable reply restarts the whole file from segment 0 through
							// a recursive call.
							return sendFileSegmentedMultiPart(_arrayPOS,
									notificationID, 0, credenziali, token,
									path, 0);
						} else if (risposta.resp == 1)
						{
							// Segmento gia presente
							int nextsegment = (int) risposta.resume_segment;
							// A segment the server already holds is skipped by recursing to the
							// next one. That is the server's resume segment when it gives one,
							// otherwise segment plus one, with the requested delay applied first.
							if (nextsegment == -1 || nextsegment == -100)
							{
								nextsegment = segment + 1;
							}
							if (risposta.delay > 0)
							{
								try
								{
									Thread.sleep(risposta.delay);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							
							return sendFileSegmentedMultiPart(_arrayPOS,
									notificationID, nextsegment, credenziali,
									token, path, nextsegment);

						} else if (risposta.resp == 79 || risposta.resp == 80)
						{
							// Token Errato...
						}
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}

				// Faccio il send in mutipart
				reqInfo.addPart("a", new StringBody("s"));
				// Segmented sends pass the whole-file checksum through utilities.ScrambleCheckSum;
				// whole-file sends send it unchanged. In both cases scs carries the segment
				// checksum, or an empty string for a whole file.
				if (issegmented)
					checksumAS = utilities.ScrambleCheckSum(checksumAS);
				reqInfo.addPart("cs", new StringBody(checksumAS));
				reqInfo.addPart("scs", new StringBody(
						(issegmented ? checksumSG : "")));
				reqInfo.addPart("s", new StringBody(String
						.valueOf((issegmented ? segmentLenght
								: current.fileLength))));
				reqInfo.addPart("ts", new StringBody(String
						.valueOf(current.fileLength)));
				reqInfo.addPart("sn", new StringBody(
						(issegmented ? (String.valueOf(segment)) : "-1")));
				reqInfo.addPart("lm", new StringBody(current.getFileDate()));
				reqInfo.addPart("un", new StringBody(utilities.Utilities()
						.decypher(credenziali[0])));
				reqInfo.addPart("pw", new StringBody(utilities.Utilities()
						.decypher(credenziali[1])));
				userserver _um = userserver.UserServer(_contesto);
				_um.refreshPrefencesContext();
				String device = _um.getDeviceName();
				if (device.length() == 0)
					device = commonFunction.getUpload_Device();
				reqInfo.addPart("pc", new StringBody(device));
				reqInfo.addPart("ver", new StringBody("1"));
				reqInfo.addPart("platfm", new StringBody("Android"));
				reqInfo.addPart("dotnet", new StringBody("Native"));
				reqInfo.addPart("its", new StringBody("0"));

				// Cancella il nome del file dal path
				String fileP = path.replace(current.filename, "")
						+ current.filename;
				reqInfo.addPart("p", new StringBody(fileP));

				if (!issegmented)
				{
					// A whole-file send reads all fileLength bytes into memory at once; a
					// segmented send already holds just its segment.
					segmentdata = current.getFileByte(0, current.fileLength);
				}

				reqInfo.addPart("fc", new MultipartByteBody(segmentdata));

				rpc = new HttpMultiRequest(urlStringa, reqInfo, 0);
			}

			// Invia sempre un uploaditem
			uploaditem sendMe = new uploaditem();
			int found = -1;
			sendMe.arrayID = _arrayPOS;
			sendMe.notificationID = notificationID;
			sendMe.isGrouped = current.isGrouped();
			sendMe.groupName = current.GroupName();
			sendMe.key = current.sourceUri.toString() + segment;
			sendMe.segmento = segment;
			sendMe.path = path;
			sendMe.credenziali = credenziali;
			sendMe.filename = current.filename;
			sendMe.segmentLen = segmentLenght;
			sendMe.sending = false;
			sendMe.issegmented = issegmented;
			sendMe.segmentChecksum = checksumSG;

			if (elementiInCorso.size() > 0)
			{
				for (int x = 0; x < elementiInCorso.size(); x++)
				{
					if (elementiInCorso.get(x).key.equals(current.sourceUri
							.toString()
							+ segment))
					{
						sendMe = elementiInCorso.get(x);
						if (sendMe.sending)
						{
							sendMe.segmentChecksum = checksumSG;
						}
						found = x;

						break;
					}
				}
			}

			// Se non c'è già questo segmento lo aggiunge, altrimenti lo
			// aggiorna
			if (found == -1)
			{
				// A new record's segmentID is its position in the list. It is flagged as sending
				// when that position matches sendsegment or when the whole file is being sent.
				found = elementiInCorso.size();
				sendMe.segmentID = found;
				if (found == sendsegment || !issegmented)
					sendMe.sending = true;
				synchronized (elementiInCorso)
				{
					elementiInCorso.add(sendMe);
				}
			} else
			{
				synchronized (elementiInCorso)
				{
					elementiInCorso.set(found, sendMe);
				}
			}

			// For a segmented send, the guard above makes sendsegment equal segment, so the first
			// fetch runs. Whole-file callers pass segment -1 with sendsegment 0, so only the
			// second fetch runs. Either way exactly one request leaves per call.
			if (sendsegment == sendMe.segmento && rpc != null)
				rpc.fetch(_contesto, _arrayPOS, segment, pHandler);
			if (issegmented == false && rpc != null)
				rpc.fetch(_contesto, _arrayPOS, -1, pHandler);
		} catch (HttpException e)
		{
			// A failure while building or starting the request returns false. The file stays in
			// the queue, marked started.
			e.printStackTrace();
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Callback object passed to every fetch. Only the ready and error callbacks do anything; the
	 * start and progress callbacks are empty.
	 */
	HttpHandler pHandler = new HttpHandler()
	{

		@Override
		public void onResponseReady(HttpResponse resp)
		{
			// The response body is passed on as-is, with its segment and array position, to
			// askSendFileCompleted, which reads the result code from it. An exception there
			// cancels the notifications: online, -1 with grouped false cancels them all.
			String json = resp.getStringResponse();
			String insult = "";
			try
			{
				insult = json;
				if (commonFunction.isDEBUG)
				{
					Log.d(mTAG, "Sono il ResponseReady: " + resp.getSegment()
							+ " - POS: " + resp.getArrayPosition()
							+ " - INSULT:" + insult);
				}

				askSendFileCompleted(resp.getSegment(),
						resp.getArrayPosition(), insult);

			} catch (Exception e)
			{
				e.printStackTrace();
				CancelNotification(false, "", -1, false);
				StackTraceElement[] m = e.getStackTrace();
				for (int i = 0; i < m.length; i++)
				{
				}
			}

		}

		@Override
		public void onResponseProgress(String message)
		{
		}

		@Override
		public void onRequestStart(int notifica)
		{
		}

		@Override
		public void onRequestStart()
		{
		}

		// An error counts as a connection failure when the exception says so or its message
		// contains "timeout". Such failures refresh connectivity, save and clear the queue, and
		// cancel the notifications, leaving isOnlineAndRestore to resubmit everything on
		// reconnection. Other errors retry the failed segment when both IDs are known.
		@Override
		public void onResponseError(HttpException er)
		{
			boolean connectionError = false;
			if (er.isConnectionError())
				connectionError = true;
			if (!connectionError
					&& er.getMessage().toLowerCase().contains("timeout"))
				connectionError = true;
			if (connectionError)
			{
				boolean[] stati = new boolean[]{false, false};
				if (_contesto != null)
				{
					stati = utilities.getConnectionState(_contesto);
					mIsOnline = stati[0];
					mIsWifi = stati[1];
				} else
				{
					mIsOnline = false;
				}
				saveLists(true);
				CancelNotification(false, "", -1, false);
			} else
			{
				int currentNotifica = er.getNotificationID();
				int currentSegment = er.getSegmentID();
				if (currentNotifica > -1 && currentSegment > -1)
				{
					if (!ritentaInvio(currentNotifica, currentSegment))
						Toast.makeText(_contesto,
								_contesto.getString(R.string.upload_fail),
								Toast.LENGTH_SHORT).show();
				} else
				{
					CancelNotification(false, "", -1, false);
				}
			}
		}

		@Override
		public void onResponseProgress(uploadprogress message)
		{
		}
	};

	/**
	 * Sorts the server reply by substring. A reply containing "resp=1" counts as done and goes to
	 * checkSegmentState. "resp=2" drops the file and broadcasts the user-info intent. Anything
	 * else is retried, and if ritentaInvio declines, the file is dropped with a failure toast.
	 */
	private void askSendFileCompleted(int segmentID, int arrayID, String response)
	{

		if (commonFunction.isDEBUG)
		{
			Log.v(mTAG, "FINE DI TUTTO: " + response + " (Segment: " + segmentID + ")");
		}
		responseState currentSegmentState = responseState.fail;

		if (response.contains("resp=1"))
			currentSegmentState = responseState.done;

		else if (response.contains("resp=2"))
			currentSegmentState = responseState.user;

		switch (currentSegmentState)
		{
			case done:
				checkSegmentState(arrayID, segmentID);
				break;

			case user:
				Toast.makeText(_contesto,
						_contesto.getString(R.string.upload_error2),
						Toast.LENGTH_SHORT).show();
				rimuoviElementi(arrayID, segmentID);
				CancelNotification(false, null, arrayID, false);
				_contesto.sendBroadcast(new Intent(
						commonFunction.getRetrieveUserInfoIntent()));
				break;

			default:
				if (!ritentaInvio(arrayID, segmentID))
				{
					Toast.makeText(_contesto,
							_contesto.getString(R.string.upload_fail),
							Toast.LENGTH_SHORT).show();
					rimuoviElementi(arrayID, segmentID);
				}
				break;
		}
	}

	/**
	 * Only raises the Abort flag. The upload actually stops when checkSegmentState handles the
	 * next finished segment, or when a retry sees the flag.
	 */
	public void requestAbort(int quale)
	{
		UploadFile master = utilities.getUploadFileInArray(uploadInCorso,
				quale);
		if (master != null)
			master.Abort = true;
	}

	/**
	 * Runs after each successful send. A missing segment record or file goes to the retry path.
	 * Otherwise an aborted file is removed. For a segmented file, the segment's bytes are
	 * subtracted, progress is broadcast and the next segment is sent until no bytes remain. A
	 * whole-file send, or an aborted one, is finished here.
	 */
	private void checkSegmentState(int arrayID, int segmento)
	{
		uploaditem sample = utilities.getUploadItemInArray(elementiInCorso,
				arrayID, segmento);
		int indiceMas = utilities.getIndexFileInArray(uploadInCorso, arrayID);

		if (sample == null)
		{
			if (!ritentaInvio(arrayID, segmento))
			{
				// Rimuovi UploadFile
				CancelNotification(false, null, arrayID, false);
			}
		} else if (indiceMas == -1)
		{
			if (!ritentaInvio(arrayID, segmento))
			{
				// Rimuovi UploadFile
				CancelNotification(false, null, arrayID, false);
			}
		} else
		{
			UploadFile master = uploadInCorso.get(indiceMas);
			int segmento1 = sample.segmento;

			// Qui controllo segmenti
			if (master.Abort)
			{
				// An aborted file leaves the queue at once and the next waiting entries start. The
				// list is then saved under the name utilities returns for the file's stored user.
				CancelNotification(master.isGrouped(), master.GroupName(),
						master.arrayID, false, true);
				synchronized (uploadInCorso)
				{
					uploadInCorso.remove(master);
				}
				if (uploadInCorso.size() > 0)
				{
					new StartNextAsync().execute("");
				}
				saveLists(false,
						utilities.Utilities().decypher(
								master.getCredenziali()[0]));
				if (!master.isGrouped())
					RefreshActivityOnSuccess(true);
			}

			if (master.HasSegment() && !master.Abort)
			{

				// Qui elimino dalla lista elementi in coda il segmento chiuso
				synchronized (elementiInCorso)
				{
					elementiInCorso.remove(sample);
				}
				// The next segment is always the one after the finished record, whatever segment
				// the server reported earlier.
				int pSegment = sample.segmento + 1;

				// Adesso posso aggiornare il numero di segmenti e la percentuale
				master.setByteRemains(master.getByteRemains()
						- sample.segmentLen);
				master.EncreaseDoneSegment();

				synchronized (uploadInCorso)
				{
					uploadInCorso.set(indiceMas, master);
				}

				// For a single file, the percentage is the sent bytes over the length: 4,000,000
				// bytes with 1,000,000 remaining gives 75. For a group, the sums run over the
				// queued files of the group. With files of 1,000,000 and 3,000,000 bytes, where
				// the first is done and the second untouched, the result is 1,000,000 / 4,000,000
				// = 25.
				float percentuale = 0;
				if (master.isGrouped())
				{
					// Devo calcolare la percentuale del gruppo anzichè
					// dell'elemento
					float lunghezza = 0;
					float dainviare = 0;
					for (UploadFile xM : uploadInCorso)
					{
						if (xM.GroupName().equalsIgnoreCase(master.GroupName()))
						{
							lunghezza += xM.fileLength;
							dainviare += xM.fileLength - xM.getByteRemains();
						}
					}
					
					percentuale = ((dainviare / lunghezza) * 100);
					Log.e(mTAG,
							"checkSegmentState: CALCOLO GENRALE:" + lunghezza
									+ ", Rem: " + dainviare
									+ ",PERC:" + percentuale);
				} else
					percentuale = ((float) (master.fileLength - master
							.getByteRemains()) / (float) master.fileLength) * 100;

				// Sveglia altre attività
				Intent i = new Intent("updateProgress");
				// Activities listening for "updateProgress" receive the item ID and the rounded
				// percentage.
				i.putExtra("itemid", arrayID);
				i.putExtra("percentuale", Math.round(percentuale));
				_contesto.sendBroadcast(i);

				master.progress = Math.round(percentuale);

				if (master.isGrouped())
					updateNotification(master.arrayID, master.progress + "%",
							master.GroupName());
				else
					updateNotification(arrayID, master.progress + "%");

				// The next segment goes out with the credentials, token and path stored in the
				// finished segment's record, not those of the UploadFile.
				if (master.getByteRemains() > 0)
				{

					sendFileSegmentedMultiPart(master.arrayID,
							master.notificationID, pSegment, sample.credenziali,
							sample.token, sample.path, pSegment);
				} else
				{
					if (master.Abort)
						CancelNotification(master.isGrouped(),
								master.GroupName(), master.arrayID, false, true);
					else
						CancelNotification(master.isGrouped(),
								master.GroupName(), master.arrayID, true);
					synchronized (uploadInCorso)
					{
						uploadInCorso.remove(master);
					}
					if (uploadInCorso.size() > 0)
					{
						new StartNextAsync().execute("");
					}
					saveLists(false);
					if (!master.isGrouped())
						RefreshActivityOnSuccess();
				}
			} else
			{
				// Reached for whole-file sends, and also after an abort was handled above. The
				// file is removed, waiting entries are started and the list is saved.
				if (master.Abort)
					CancelNotification(master.isGrouped(), master.GroupName(),
							master.arrayID, false, true);
				else
					CancelNotification(master.isGrouped(), master.GroupName(),
							master.arrayID, true);
				synchronized (uploadInCorso)
				{
					uploadInCorso.remove(master);
				}
				if (uploadInCorso.size() > 0)
				{
					new StartNextAsync().execute("");
				}
				saveLists(false);
				if (master.isGrouped())
					RefreshActivityOnSuccess();
			}
		}

	}

	/**
	 * Removes the file found under notifica, starts the next waiting entries and saves. It then
	 * deletes every send record whose notificationID equals notifica, without advancing the index
	 * after a removal so that no neighbour is skipped.
	 */
	private void rimuoviElementi(int notifica, int segmento)
	{
		// Cerco su UploadFile
		UploadFile master = utilities
				.getUploadFileInArray(uploadInCorso, notifica);
		if (master != null)
		{
			synchronized (uploadInCorso)
			{
				uploadInCorso.remove(master);
			}
			if (uploadInCorso.size() > 0)
			{
				new StartNextAsync().execute("");
			}
			saveLists(false);
		}
		// Elimino tutti i path del notificationID
		int x = 0;
		while (x < elementiInCorso.size())
		{
			if (elementiInCorso.get(x).notificationID == notifica)
			{
				synchronized (elementiInCorso)
				{
					elementiInCorso.remove(x);
				}
				continue;
			}
			x++;
		}
		saveLists(false);
	}

	// Tentativo di gestire un sistema di riavvio in caso di errore
	private boolean ritentaInvio(int notifica, int segmento)
	{
		// The retry runs synchronously, on whichever thread delivered the callback, including its
		// server query and any requested sleep.
		return ritentaInvioSync(notifica, segmento);
	}

	/**
	 * Same steps as ritentaInvioSync, packaged as an AsyncTask that takes the notification and
	 * segment as its two parameters.
	 */
	private class ritentaInvioAsync_NOUSE extends AsyncTask<Integer, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			int notifica = params[0];
			int segmento = params[1];

			uploaditem sample = utilities.getUploadItemInArray(elementiInCorso,
					notifica, segmento);
			int uploadIndex = utilities.getUploadFileInArrayIndex(
					uploadInCorso, notifica);
			if (uploadIndex != -1 && sample != null)
			{
				UploadFile current = utilities.getUploadFileInArray(
						uploadInCorso, notifica);
				if (current.Abort)
				{
					CancelNotification(current.isGrouped(),
							current.GroupName(), notifica, false, true);
					UploadFile master = utilities.getUploadFileInArray(
							uploadInCorso, notifica);
					if (master != null)
					{
						synchronized (uploadInCorso)
						{
							uploadInCorso.remove(master);
						}
						if (uploadInCorso.size() > 0)
						{
							new StartNextAsync().execute("");
						}
					}
					// Elimino tutti i path del notificationID
					int x = 0;
					while (x < elementiInCorso.size())
					{
						if (elementiInCorso.get(x).notificationID == notifica)
						{
							synchronized (elementiInCorso)
							{
								elementiInCorso.remove(x);
							}
							continue;
						}
						x++;
					}
					saveLists(false);
				}

				if (current.getTentativi() > 0 && !current.Abort)
				{
					veltaroUpload nuovo = new veltaroUpload();
					_contesto = _contesto;
					int segmentLen = sample.segmentLen;
					String segmentChecksum = sample.segmentChecksum;
					int segmento1 = sample.segmento;
					int segLen = current.getSegmentSize();
					byte segmenteData[] = current.getFileByte(0, segLen);
					String segCheck = utilities.getFileCheckSum(segmenteData,
							segLen, "ASCII");
					int seg = 0;
					current.setByteRemains((current.fileLength - (current
							.getSegmentSize() * seg)));
					String get_dyhi = "";
					try
					{
						get_dyhi = getDoYouHaveIt(current.getCheckSumNew(),
								(current.HasSegment() ? segCheck : ""),
								current.getPath(), segLen, current.fileLength,
								current.getFileDate(), seg,
								current.getCredenziali(), current.getAuthCode());

					} catch (Exception e)
					{
					}
					doyouhaveitresponse risposta = utilities
							.parseDoyouHaveItResponse(get_dyhi);
					if (risposta.delay > 0)
					{
						try
						{
							Thread.sleep(risposta.delay);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					int sendSegmento = -1;
					if (risposta.resp == 1)
					{
						// File gia presente
						{
							return true;
						}
					} else if (risposta.resp == 79 || risposta.resp == 80)
					{
						// Token Errato...
					} else
					{
						// Invio segmentato?
						if (risposta.segsize != -1
								&& risposta.segsize <= current.fileLength)
						{
							// Invio segmentato
							current.setSegmentation(true);
							current.setSegmentSize((int) risposta.segsize);
							sendSegmento = (int) risposta.resume_segment;
							if (sendSegmento == -1 || sendSegmento == -100)
								sendSegmento = seg;
						} else
						{
							current.setSegmentation(false);
							current.setSegmentSize(current.fileLength);
						}
					}

					current.setTentativo();
					synchronized (uploadInCorso)
					{
						uploadInCorso.set(uploadIndex, current);
					}

					if (current.HasSegment())
						sendFileSegmentedMultiPart(current.arrayID,
								current.notificationID, sendSegmento,
								current.getCredenziali(),
								current.getAuthCode(), current.getPath(),
								sendSegmento);
					else
						sendFileSegmentedMultiPart(current.arrayID,
								current.notificationID, -1,
								current.getCredenziali(),
								current.getAuthCode(), current.getPath(), 0);

					return true;
				} else
				{
					UploadFile master = utilities.getUploadFileInArray(
							uploadInCorso, notifica);
					if (master == null)
						CancelNotification(false, "", notifica, false);
					else
						CancelNotification(master.isGrouped(),
								master.GroupName(), notifica, false);
					if (master != null)
					{
						synchronized (uploadInCorso)
						{
							uploadInCorso.remove(master);
						}
					}
					if (uploadInCorso.size() > 0)
					{
						new StartNextAsync().execute("");
					}

					// Elimino tutti i path del notificationID
					int x = 0;
					while (x < elementiInCorso.size())
					{
						if (elementiInCorso.get(x).notificationID == notifica)
						{
							synchronized (elementiInCorso)
							{
								elementiInCorso.remove(x);
							}
							continue;
						}
						x++;
					}

					saveLists(false);
				}
			} else
			{
				rimuoviElementi(notifica, segmento);
				CancelNotification(false, "", notifica, false);
			}

			Toast.makeText(_contesto,
					_contesto.getString(R.string.upload_fail),
					Toast.LENGTH_SHORT).show();
			return false;
		}

	}

	/**
	 * Acts only when both the send record and the file can be found. An aborted file is dropped.
	 * If tries remain, the file restarts from segment 0 after a fresh server query, the try is
	 * recorded through setTentativo, and the method returns true. Otherwise the file and its
	 * records are removed, a failure toast appears and the method returns false.
	 */
	private boolean ritentaInvioSync(int notifica, int segmento)
	{
		uploaditem sample = utilities.getUploadItemInArray(elementiInCorso,
				notifica, segmento);
		int uploadIndex = utilities.getUploadFileInArrayIndex(uploadInCorso,
				notifica);
		// When either lookup fails, nothing is retried: the file and its records are removed and
		// the notification is cancelled.
		if (uploadIndex != -1 && sample != null)
		{
			UploadFile current = utilities.getUploadFileInArray(uploadInCorso,
					notifica);
			// After an abort, this block removes everything. Because the next condition also
			// requires no abort, control then reaches the removal branch below and returns false.
			if (current.Abort)
			{
				CancelNotification(current.isGrouped(), current.GroupName(),
						notifica, false, true);
				UploadFile master = utilities.getUploadFileInArray(
						uploadInCorso, notifica);
				if (master != null)
				{
					synchronized (uploadInCorso)
					{
						uploadInCorso.remove(master);
					}
					if (uploadInCorso.size() > 0)
					{
						new StartNextAsync().execute("");
					}
				}
				// Elimino tutti i path del notificationID
				int x = 0;
				while (x < elementiInCorso.size())
				{
					if (elementiInCorso.get(x).notificationID == notifica)
					{
						synchronized (elementiInCorso)
						{
							elementiInCorso.remove(x);
						}
						continue;
					}
					x++;
				}
				saveLists(false);
			}
			if (current.getTentativi() > 0 && !current.Abort)
			{
				veltaroUpload nuovo = new veltaroUpload();
				_contesto = _contesto;
				int segmentLen = sample.segmentLen;
				String segmentChecksum = sample.segmentChecksum;
				int segmento1 = sample.segmento;
				int segLen = current.getSegmentSize();
				// The checksum covers only the first segSize bytes, because the retry restarts
				// from the first segment.
				byte segmenteData[] = current.getFileByte(0, segLen);
				String segCheck = utilities.getFileCheckSum(segmenteData,
						segLen, "ASCII");
				// seg stays 0, so the remaining bytes are reset to the whole file length
				// (fileLength minus segment size × 0), matching the restart from the beginning.
				int seg = 0;
				current.setByteRemains((current.fileLength - (current
						.getSegmentSize() * seg)));
				String get_dyhi = "";
				try
				{
					get_dyhi = getDoYouHaveIt(current.getCheckSumNew(),
							(current.HasSegment() ? segCheck : ""),
							current.getPath(), segLen, current.fileLength,
							current.getFileDate(), seg,
							current.getCredenziali(), current.getAuthCode());

				} catch (Exception e)
				{
				}
				Log.d(mTAG, "Ritenta: Risposta DYHI: ["
						+ get_dyhi.replace('\n', ' ') + "]");
				doyouhaveitresponse risposta = utilities
						.parseDoyouHaveItResponse(get_dyhi);
				if (risposta.delay > 0)
				{
					try
					{
						Thread.sleep(risposta.delay);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				int sendSegmento = -1;
				// The server already holds the file. The retry counts as handled and returns true
				// without sending; the queue is left as it is.
				if (risposta.resp == 1)
				{
					// File gia presente
					return true;
				} else if (risposta.resp == 79 || risposta.resp == 80)
				{
					// Token Errato...
				} else
				{
					// Invio segmentato?
					if (risposta.segsize != -1
							&& risposta.segsize <= current.fileLength)
					{
						// Invio segmentato
						current.setSegmentation(true);
						current.setSegmentSize((int) risposta.segsize);
						sendSegmento = (int) risposta.resume_segment;
						// Without a resume position from the server, sending restarts at seg,
						// which is 0.
						if (sendSegmento == -1 || sendSegmento == -100)
							sendSegmento = seg;
					} else
					{
						current.setSegmentation(false);
						current.setSegmentSize(current.fileLength);
					}
				}

				// setTentativo runs after the server query and before the resend, so each retry
				// that reaches a send is recorded.
				current.setTentativo();
				synchronized (uploadInCorso)
				{
					uploadInCorso.set(uploadIndex, current);
				}

				if (current.HasSegment())
					sendFileSegmentedMultiPart(current.arrayID,
							current.notificationID, sendSegmento,
							current.getCredenziali(),
							current.getAuthCode(), current.getPath(),
							sendSegmento);
				else
					sendFileSegmentedMultiPart(current.arrayID,
							current.notificationID, -1,
							current.getCredenziali(),
							current.getAuthCode(), current.getPath(), 0);

				return true;
			} else
			{
				// No tries left: the notification is cancelled, the file and all its send records
				// are removed and the remaining queue is restarted.
				UploadFile master = utilities.getUploadFileInArray(
						uploadInCorso, notifica);
				if (master == null)
					CancelNotification(false, "", notifica, false);
				else
					CancelNotification(master.isGrouped(),
							master.GroupName(), notifica, false);
				if (master != null)
				{
					synchronized (uploadInCorso)
					{
						uploadInCorso.remove(master);
					}
				}
				if (uploadInCorso.size() > 0)
				{
					new StartNextAsync().execute("");
				}

				// Elimino tutti i path del notificationID
				int x = 0;
				while (x < elementiInCorso.size())
				{
					if (elementiInCorso.get(x).notificationID == notifica)
					{
						synchronized (elementiInCorso)
						{
							elementiInCorso.remove(x);
						}
						continue;
					}
					x++;
				}

				saveLists(false);
			}
		} else
		{
			rimuoviElementi(notifica, segmento);

			CancelNotification(false, "", notifica, false);
		}

		Toast.makeText(_contesto,
				_contesto.getString(R.string.upload_fail),
				Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Background half of every submission. It rejects oversized or invalid files and adds the
	 * entry or reuses an existing one with the same URI. It then applies the limit on running
	 * grouped uploads and holds Wi-Fi-only files off Wi-Fi. Finally it asks the server about the
	 * whole file and either finishes at once or configures segmentation and sends the first part.
	 */
	@SuppressLint("ShowToast")
	private class CallUploadAsync extends AsyncTask<UploadFile, String, String>
	{

		@Override
		protected String doInBackground(UploadFile... params)
		{
			UploadFile fileact = null;
			fileact = params[0];

			if (fileact == null)
			{
				if (!fileact.isGrouped())
					showToast(R.string.upload_error1);
				return "";
			}

			// The entry's user name becomes current, so any save during this send writes that
			// user's cache file.
			_currentUname = fileact.getCredenziali()[0];

			if (fileact.isTooBig())
			{
				if (!fileact.isGrouped())
					showToast(R.string.upload_error1);
				return "";
			} else if (!fileact.isValid)
			{
				if (!fileact.isGrouped())
					showToast(R.string.upload_error1);
				return "";
			}

			int currentUpload = -1;
			int currentUploadIndex = -1;

			// The duplicate search runs without holding the list lock; only the add below is
			// synchronized.
			if (uploadInCorso.size() > 0)
			{
				for (int x = 0; x < uploadInCorso.size(); x++)
				{
					if (uploadInCorso.get(x).sourceUri
							.equals(fileact.sourceUri))
					{
						currentUpload = x;
						currentUploadIndex = x;
						break;
					}
				}
			}
			// A new entry's notificationID is its URI hash when single and its group name hash
			// when grouped, so all files of a group update one notification.
			if (currentUpload == -1)
			{
				currentUpload = fileact.sourceUri.toString().hashCode();
				if (!fileact.isGrouped())
				{
					fileact.notificationID = currentUpload;
				} else
				{
					int caz = fileact.GroupName().hashCode();
					fileact.notificationID = caz;
				}
				synchronized (uploadInCorso)
				{
					uploadInCorso.add(fileact);
					currentUploadIndex = uploadInCorso.size() - 1;
				}
			}

			// Only started grouped entries are counted, and only grouped files are held back. For
			// example, with 51 queued entries of which 50 are started grouped uploads, a new
			// grouped file returns here and stays queued for startNextItem. A single file still
			// proceeds.
			if (uploadInCorso.size() > MAXITEM)
			{
				// Limito a 50 item = 50 upload connessi contemporaneamente
				int runCount = 0;

				for (int x = 0; x < uploadInCorso.size(); x++)
				{
					if (uploadInCorso.get(x).isStarted())
					{
						if (uploadInCorso.get(x).isGrouped())
							runCount++;
						if (runCount >= MAXITEM)
							break;
					}
				}
				if (runCount >= MAXITEM && fileact.isGrouped())
					return "";
			}
			int sendSegmento = -1;
			String get_dyhi = "";
			try
			{
				// A Wi-Fi-only file waits in the list while the device is on another network.
				if (mIsWifi || !fileact.onlyWifi)
				{
					// A Wi-Fi-only file returns here without sending but stays in the list, so
					// startNextItem can start it once the device is on Wi-Fi.
					get_dyhi = getDoYouHaveIt(fileact.getCheckSumNew(), "",
							fileact.filePath + fileact.filename,
							fileact.fileLength, fileact.fileLength,
							fileact.getFileDate(), -1, fileact.getCredenziali(), fileact.getAuthCode());
				} else
					return "";

			} catch (Exception e)
			{
			}
			if (get_dyhi.length() > 0)
			{
				doyouhaveitresponse risposta = utilities
						.parseDoyouHaveItResponse(get_dyhi);
				// The file is already on the server, so it is removed and StartNextAsync runs at
				// once to start the other waiting entries.
				if (risposta.resp == 1)
				{
					// File gia presente
					if (!fileact.isGrouped())
					{
						showToast(R.string.upload_done);
					} else
					{
						alertMessage(fileact.notificationID,
								fileact.isGrouped(), fileact.GroupName());
					}
					if (fileact.isSharingUpload() && !fileact.isGrouped())
						StartShareAction(fileact);
					if (!fileact.isGrouped())
						RefreshActivityOnSuccess();
					if (currentUpload > -1)
					{
						synchronized (uploadInCorso)
						{
							uploadInCorso.remove(currentUploadIndex);
						}
					}
					new StartNextAsync().execute("");
					return "";
				} else
				{
					// Invio segmentato?
					if (risposta.delay > 0)
					{
						try
						{
							Thread.sleep(risposta.delay);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					if (risposta.segsize != -1
							&& risposta.segsize <= fileact.fileLength)
					{
						// Invio segmentato
						fileact.setSegmentation(true);
						fileact.setSegmentSize((int) risposta.segsize);
						sendSegmento = (int) risposta.resume_segment;
						if (sendSegmento == -1 || sendSegmento == -100)
							sendSegmento = 0;
						fileact.currentSegment = sendSegmento;
						if (sendSegmento > 0)
							fileact.setByteRemains((int) (fileact.fileLength - (sendSegmento * risposta.segsize)));
					} else
					{
						fileact.setSegmentation(false);
						fileact.setSegmentSize(fileact.fileLength);
					}
				}
			}
			
			Log.e(mTAG,"File corrente: \nSeg:"+fileact.HasSegment()+ "\nSegNum:"+fileact.currentSegment + "\nFine:");
			
			// The configured entry is stored back at its position. If that position has become
			// invalid, the entry is appended instead and its arrayID is set to the new index, so
			// that later lookups can find it.
			if (currentUploadIndex < uploadInCorso.size())
			{
				try
				{
					uploadInCorso.set(currentUploadIndex, fileact);
				} catch (IndexOutOfBoundsException e)
				{
					uploadInCorso.add(fileact);
					currentUpload = uploadInCorso.indexOf(fileact);
					fileact.arrayID = currentUpload;
					uploadInCorso.set(currentUpload, fileact);
				}
			}

			if (!fileact.HasSegment())
			{
				alertMessage(currentUpload);
				if (sendFileSegmentedMultiPart(fileact.arrayID,
						fileact.notificationID, -1, fileact.getCredenziali(),
						fileact.getAuthCode(), fileact.filePath, 0))
				{
					if (!fileact.isGrouped())
						showToast(R.string.upload_start);
				} else
				{
					if (!fileact.isGrouped())
						showToast(R.string.upload_error1);
				}
				return "";
			} else
			{
				alertMessage(currentUpload);
				if (sendFileSegmentedMultiPart(fileact.arrayID,
						fileact.notificationID, sendSegmento,
						fileact.getCredenziali(), fileact.getAuthCode(),
						fileact.filePath, sendSegmento))
				{
					if (!fileact.isGrouped())
						showToast(R.string.upload_start);
				} else
				{
					if (!fileact.isGrouped())
						showToast(R.string.upload_error1);
				}
			}

			return "1";
		}

	}

	/**
	 * Builds a form-encoded "do you have it" request describing a file or a segment and returns
	 * the raw reply, or an empty string on failure. Only the path, user name, password or token
	 * and device name are URL-encoded. commonFunction.shouldUseTokenForUpload decides whether the
	 * password or the token is sent. On the main thread the call still blocks, waiting on the
	 * task's result.
	 */
	private String getDoYouHaveIt(String checksum, String segmentCheckSum,
			String path, long segmentSize, long totalSize, String dateFile,
			int segmentNumber, String[] credenziali, String token) throws UnsupportedEncodingException
	{
		StringBuilder request = new StringBuilder();

		// A null path is sent as an empty value rather than making URLEncoder fail.
		String s = URLEncoder.encode(path == null ? "" : path, "UTF-8");
		request.append("a=hi");
		request.append("&cs=" + checksum);
		request.append("&scs=" + segmentCheckSum);
		request.append("&p=" + s);
		request.append("&s=" + segmentSize);
		request.append("&ts=" + totalSize);
		request.append("&lm=" + dateFile);
		request.append("&seg=" + segmentNumber);
		request.append("&thr=p");
		request.append("&un=" + URLEncoder.encode(utilities.Utilities().decypher(credenziali[0]), "UTF-8"));
		if (!commonFunction.shouldUseTokenForUpload())
			request.append("&pw="
					+ URLEncoder.encode(utilities.Utilities().decypher(credenziali[1]), "UTF-8"));
		else
			request.append("&token=" + URLEncoder.encode(token, "UTF-8"));
		
		userserver _um = userserver.UserServer(_contesto);
		String device = _um.getDeviceName();
		if (device.length() == 0)
			device = commonFunction.getUpload_Device();
		request.append("&pc=" + URLEncoder.encode(device, "UTF-8"));
		request.append("&ver=1");
		request.append("&platfm=Android");
		request.append("&dotnet=Native");
		request.append("&its=0");
		
		String responseStream = "";
		boolean isMainThread = false;
		// Detects the main thread by comparing it with the main looper's thread, because a network
		// call there must go through a background task.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			isMainThread = true;

		try
		{
			// Sul thread principale la richiesta passa da un AsyncTask, on the pool so that it does
			// not wait behind the upload tasks of the serial executor
			if (isMainThread)
			{
				AsyncTask<String, Void, String> leggi = new DoYouHaveItAsync()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "MAI", request.toString());
				responseStream = leggi.get();
			} else
				responseStream = DoYouHaveItSync("MAI", request.toString());

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseStream;
	}

	/**
	 * Posts the form body to commonFunction.getUploadUrl() and returns the reply lines, each
	 * followed by a newline. The first parameter is only checked for being non-empty. A malformed
	 * URL or any IOException gives an empty string.
	 */
	private class DoYouHaveItAsync extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			if (params.length < 2)
				return "";
			String url = params[0];
			String requestString = params[1];
			if (url.length() == 0 || requestString.length() == 0)
				return "";

			URL reqUrl = null;

			HttpURLConnection uc = null;
			InputStream isr = null;
			OutputStream out = null;
			String responseString = "";
			BufferedReader rd = null;
			try
			{
				reqUrl = new URL(commonFunction.getUploadUrl());
			} catch (MalformedURLException e)
			{
				e.printStackTrace();
				return "";
			}
			try
			{

				uc = (HttpURLConnection) reqUrl.openConnection(Proxy.NO_PROXY);
				uc.setRequestMethod("POST");
				uc.addRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				uc.setDoOutput(true);
				uc.setDoInput(true);
				uc.setUseCaches(false);
				byte[] data = requestString.getBytes("UTF-8");
				uc.connect();
				out = new BufferedOutputStream(uc.getOutputStream());
				// The body is written in chunks of up to 32 KB. For a 70,000-byte body the writes
				// are 32,768, 32,768 and 4,464 bytes, and the loop breaks once nothing remains;
				// iterating over data only bounds the number of passes.
				int bufferSize = 1024 * 32;
				int byteremain = data.length;
				int currentSended = 0;

				for (int x : data)
				{
					int readByte = bufferSize;
					if (byteremain - bufferSize < 0)
						readByte = byteremain;

					out.write(data, currentSended, readByte);
					byteremain -= readByte;
					currentSended += readByte;
					if (byteremain <= 0)
						break;
				}

				// Read Response
				out.flush();
				out.close();

				isr = uc.getInputStream();

				rd = new BufferedReader(new InputStreamReader(
						uc.getInputStream()), 8192);
				String line = null;
				while ((line = rd.readLine()) != null)
				{
					responseString += (line + "\n");
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				return "";
			} finally
			{
				try
				{
					// Both close calls swallow every exception, including the case where an early
					// failure left the stream or connection null.
					isr.close();
				} catch (Exception e)
				{
				}

				try
				{
					uc.disconnect();
				} catch (Exception e)
				{
				}
			}

			return responseString;
		}

	}

	/**
	 * Same request as DoYouHaveItAsync, run on the calling thread. The cast requires the upload
	 * URL to be https. Otherwise the ClassCastException gets past the IOException catch and
	 * reaches the catch in getDoYouHaveIt, which returns an empty reply.
	 */
	private String DoYouHaveItSync(String... params)
	{
		if (params.length < 2)
			return "";
		String url = params[0];
		String requestString = params[1];
		if (url.length() == 0 || requestString.length() == 0)
			return "";

		URL reqUrl = null;

		HttpsURLConnection uc = null;
		InputStream isr = null;
		OutputStream out = null;
		String responseString = "";
		BufferedReader rd = null;
		try
		{
			reqUrl = new URL(commonFunction.getUploadUrl());
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			return "";
		}

		try
		{

			uc = (HttpsURLConnection) reqUrl.openConnection(Proxy.NO_PROXY);
			uc.setRequestMethod("POST");
			uc.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setUseCaches(false);
			byte[] data = requestString.getBytes("UTF-8");
			uc.connect();
			out = new BufferedOutputStream(uc.getOutputStream());
			int bufferSize = 1024 * 32;
			int byteremain = data.length;
			int currentSended = 0;

			for (int x : data)
			{
				int readByte = bufferSize;
				if (byteremain - bufferSize < 0)
					readByte = byteremain;

				out.write(data, currentSended, readByte);
				byteremain -= readByte;
				currentSended += readByte;
				if (byteremain <= 0)
					break;
			}

			// Read Response
			out.flush();
			out.close();

			isr = uc.getInputStream();

			rd = new BufferedReader(new InputStreamReader(uc.getInputStream()),
					8192);
			String line = null;
			while ((line = rd.readLine()) != null)
			{
				responseString += (line + "\n");
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			return "";
		} finally
		{
			try
			{
				isr.close();
			} catch (Exception e)
			{
			}

			try
			{
				uc.disconnect();
			} catch (Exception e)
			{
			}
		}

		return responseString;
	}

	/**
	 * Runs startNextItem off the main thread. Each execute queues another full pass over the list
	 * behind any upload task already running on the same executor.
	 */
	private class StartNextAsync extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... arg0)
		{
			startNextItem();
			return "";
		}

	}

	private void updateNotification(int posizione, String quanto)
	{
		updateNotification(posizione, quanto, "");
	}

	/**
	 * Outcome of a send, as askSendFileCompleted reads it from the reply text.
	 */
	private enum responseState
	{
		done, user, fail
	}

	/**
	 * Rebuilds the ongoing progress notification for the entry found under posizione. A grouped
	 * entry posts under the hash of its group name, the same ID the grouped notificationID uses,
	 * so the whole group shares one notification. A single entry posts under posizione. Nothing is
	 * shown when the entry is not found.
	 */
	private void updateNotification(int posizione, String quanto,
			String groupname)
	{
		UploadFile master = utilities.getUploadFileInArray(uploadInCorso,
				posizione);
		if (master != null)
		{
			// quanto must be an integer followed by "%". For example "75%" gives 75; anything else
			// makes parseInt throw.
			int perc = Integer.parseInt(quanto.replace("%", ""));
			NotificationManager mNtf = (NotificationManager) _contesto
					.getApplicationContext().getSystemService(
							Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(_contesto,
					_contesto.getClass());
			notificationIntent.putExtra("showupload", true);
			PendingIntent contentIntent = PendingIntent.getActivity(_contesto,
					0, notificationIntent, 0);
			notification = new Notification(R.drawable.icon, _contesto.getString(
					R.string.upload_widget, commonFunction.getAppName()),
					System.currentTimeMillis());
			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_ONLY_ALERT_ONCE;
			notification.contentView = new RemoteViews(
					_contesto.getPackageName(),
					R.layout.notification_upload_item);

			notification.contentIntent = contentIntent;
			if (groupname.length() > 0)
			{
			}
			notification.contentView
					.setImageViewResource(
							R.id.status_icon,
							android.R.drawable.ic_menu_save);
			// The count includes every valid queued entry in the same group, whether or not it has
			// started.
			if (master.isGrouped())
			{
				Log.e(mTAG, "Dovrei Aggiunger il GRUPPO:" + groupname);
				int numero = 0;
				for (UploadFile xM : uploadInCorso)
				{
					if (xM.isValid)
					{
						if (xM.isGrouped() && xM.GroupName().equals(groupname))
							numero++;
					}
				}
				notification.contentView.setTextViewText(R.id.status_text,
						"Upload Photos&Video (" + numero + ") - " + quanto);
			} else
				notification.contentView.setTextViewText(
						R.id.status_text,
						master.filename 
								+ " - " + quanto);
			notification.contentView.setProgressBar(R.id.status_progress,
					100, perc, false);
			
			if (master.isGrouped())
			{
				mNtf.notify(master.GroupName().hashCode(),
						notification);
			}
			else
			{
				mNtf.notify(posizione, notification);
			}
		}
	}

	/**
	 * Builds the group's progress text from the queued files of that group. For example, files of
	 * 1,000,000 and 3,000,000 bytes with 1,000,000 sent give "Upload Photos&Video (25.0) - 25.0%".
	 * alertMessage parses the number after the last "-" back out of this text.
	 */
	private String getPercentualeGroup(String groupname)
	{
		// Devo calcolare la percentuale del gruppo anzichè dell'elemento
		float lunghezza = 0;
		float dainviare = 0;

		for (UploadFile xM : uploadInCorso)
		{
			if (xM.GroupName().equalsIgnoreCase(groupname))
			{
				lunghezza += xM.fileLength;
				dainviare += xM.fileLength - xM.getByteRemains();
			}
		}
		
		// With no matching files both sums stay 0, and float division gives NaN. Float.parseFloat
		// reads "NaN" back, and Math.round then turns it into a 0 for the progress bar.
		float percentuale = ((dainviare / lunghezza) * 100);
		return "Upload Photos&Video (" + percentuale + ") - " + percentuale
				+ "%";
	}

	private void alertMessage(int notifica)
	{
		alertMessage(notifica, false, "");
	}

	/**
	 * Posts the initial notification for an upload. A grouped file shows the group percentage, and
	 * a single file shows its name at 0%. Nothing is posted when the entry is not found and the
	 * call is not grouped.
	 */
	private void alertMessage(int notifica, boolean grouped, String groupName)
	{
		NotificationManager mNtf = (NotificationManager) _contesto
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);

		UploadFile master = utilities.getUploadFileInArray(uploadInCorso,
				notifica);
		if (master != null || grouped)
		{
			Intent notificationIntent = new Intent(_contesto,
					_contesto.getClass());
			notificationIntent.putExtra("showupload", true);
			PendingIntent contentIntent = PendingIntent.getActivity(_contesto,
					0, notificationIntent, 0);
			notification = new Notification(R.drawable.icon, _contesto.getString(
					R.string.upload_widget, commonFunction.getAppName()),
					System.currentTimeMillis());
			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_ONLY_ALERT_ONCE;
			notification.contentView = new UploadRemoteView(
					_contesto.getPackageName(),
					R.layout.notification_upload_item);
			notification.contentIntent = contentIntent;
			notification.contentView
					.setImageViewResource(
							R.id.status_icon,
							android.R.drawable.ic_menu_save);
			String messageP = "0%";
			float percentuale = 0;
			// The percentage is parsed from the text after the last "-" in the group message, with
			// the "%" and dash removed.
			if (grouped && groupName.length() > 0)
			{
				messageP = getPercentualeGroup(groupName);
				percentuale = Float.parseFloat(messageP.substring(messageP
						.lastIndexOf("-")).replace("%", "").replace("-", "")
						.trim());

				notification.contentView.setTextViewText(R.id.status_text,
						messageP);
			} else if (master != null)
			{
				if (master.isGrouped())
				{
					messageP = getPercentualeGroup(master.GroupName());
					percentuale = Float.parseFloat(messageP.substring(messageP
							.lastIndexOf("-")).replace("%", "")
							.replace("-", "").trim());

					notification.contentView.setTextViewText(R.id.status_text,
							messageP);
				} else
				{
					notification.contentView.setTextViewText(
							R.id.status_text,
							master.filename
									+ " - " + "0%");
				}
			}
			notification.contentView.setProgressBar(R.id.status_progress, 100,
					Math.round(percentuale), false);

			// Grouped notifications use the group name hash and single ones use the entry's
			// notificationID, the same IDs the update and cancel paths use.
			if (grouped)
				mNtf.notify(groupName.hashCode(), notification);
			else if (master != null)
			{
				if (master.isGrouped())
					mNtf.notify(master.GroupName().hashCode(), notification);
				else
					mNtf.notify(master.notificationID, notification);
			}
		}
	}

	private void RefreshActivityOnSuccess()
	{
		RefreshActivityOnSuccess(false);
	}

	/**
	 * A progress broadcast with item -1 and 0% resets any visible progress bar, and the forced
	 * refresh on the application object is set only when the context is an Activity. Listeners of
	 * the main action are then notified through a broadcast.
	 */
	private void RefreshActivityOnSuccess(boolean abort)
	{
		// Invia Progress a 0
		Intent iX = new Intent("updateProgress");
		iX.putExtra("itemid", -1);
		iX.putExtra("percentuale", Math.round(0));
		_contesto.sendBroadcast(iX);

		veltaroApp currentApp = null;
		if (_contesto instanceof Activity)
		{
			currentApp = (veltaroApp) ((Activity) _contesto).getApplication();
		}

		if (currentApp != null)
		{
			currentApp.setForceRefresh(true);
		}

		Intent i = new Intent(_contesto.getApplicationContext(),
				commonFunction.getMainClass());
		i.setAction(Intent.ACTION_VIEW);
		i.putExtra("forcerefresh", true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_FROM_BACKGROUND);

		Intent b = new Intent(commonFunction.getINTENT_ACTION_Main());
		_contesto.sendBroadcast(b);
	}

	/**
	 * Finds the entry by notificationID through utilities.getIndexFileInArray and shares it if it
	 * is still queued.
	 */
	private void StartShareAction(int notificationID)
	{
		int indiceMas = utilities.getIndexFileInArray(uploadInCorso,
				notificationID);
		if (indiceMas != -1)
		{
			UploadFile master = uploadInCorso.get(indiceMas);
			StartShareAction(master);
		}
	}

	/**
	 * Only uploads that came from a share request trigger the broadcast. It carries the device
	 * name, the remote path, the file name, its length and fileUrl.
	 */
	private void StartShareAction(UploadFile uploadadedFile)
	{
		UploadFile master = uploadadedFile;
		if (master != null && master.isFromShare && _contesto != null)
		{
			Intent xShare = new Intent(commonFunction.getShareIntent());
			userserver _um = userserver.UserServer(_contesto);
			String device = _um.getDeviceName();
			if (device.length() == 0)
				device = commonFunction.getUpload_Device();
			xShare.putExtra("pc", device);
			xShare.putExtra("path", master.getPath());
			xShare.putExtra("name", master.filename);
			xShare.putExtra("length", master.fileLength);
			xShare.putExtra("fileUrl", master.fileUrl);
			xShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_FROM_BACKGROUND);
			_contesto.sendBroadcast(xShare);
		}
	}

	/**
	 * A successful single upload triggers its share broadcast first. A group notification is kept
	 * while any queued file of that group still has bytes to send. Offline, or when the number is
	 * -1 for a single file, every notification is cancelled; otherwise only the given number is.
	 * An empty queue clears everything.
	 */
	public void CancelNotification(boolean isGrouped, String groupName,
			int number, boolean success)
	{
		if (success && !isGrouped)
			StartShareAction(number);

		// Stays true when the group has no queued files left with remaining bytes, which is what
		// lets a finished group's notification be cancelled.
		boolean removeGroup = true;
		// Verifica se deve eliminare l'intero gruppo
		if (isGrouped)
		{
			for (UploadFile x : uploadInCorso)
			{
				if (x.GroupName().equals(groupName))
				{
					if (x.getByteRemains() > 0)
					{
						removeGroup = false;
						break;
					}
				}
			}
		} else if (mIsOnline)
		{
			Toast.makeText(
					_contesto,
					_contesto
							.getString(success ? R.string.upload_done
									: R.string.upload_fail), Toast.LENGTH_SHORT)
					.show();
		}
		NotificationManager notificationmanager = (NotificationManager) _contesto
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
		// Without a connection every notification is removed, not only this upload's.
		if (!mIsOnline)
		{
			notificationmanager.cancelAll();
		} else
		{
			if (number == -1 && !isGrouped)
			{
				notificationmanager.cancelAll();
			} else if (!isGrouped)
			{
				notificationmanager.cancel(number);
			} else if (isGrouped && removeGroup)
				notificationmanager.cancel(number);

			if (uploadInCorso.size() == 0)
			{
				notificationmanager.cancelAll();
			}
		}
	}

	/**
	 * Variant used when the user may have aborted. A single aborted upload gets the abort message.
	 * A grouped one reports done or failed only once the whole group has no remaining bytes.
	 * Unlike the four-argument form, it does not cancel every notification when the queue becomes
	 * empty.
	 */
	public void CancelNotification(boolean isGrouped, String groupName,
			int number, boolean success, boolean userAbort)
	{
		if (userAbort)
		{
			if (!isGrouped)
				Toast.makeText(_contesto,
						_contesto.getString(R.string.upload_abort_message),
						Toast.LENGTH_SHORT).show();
			else
			{
				if (success && !isGrouped)
					StartShareAction(number);
				if (mIsOnline && !isGrouped)
					Toast.makeText(
							_contesto,
							_contesto.getString(success ? R.string.upload_done
									: R.string.upload_fail),
							Toast.LENGTH_SHORT).show();
			}
		}

		boolean removeGroup = true;
		// Verifica se deve eliminare l'intero gruppo
		if (isGrouped)
		{
			for (UploadFile x : uploadInCorso)
			{
				if (x.GroupName().equals(groupName))
				{
					if (x.getByteRemains() > 0)
					{
						removeGroup = false;
						break;
					}
				}
			}
		}
		if (isGrouped && removeGroup)
		{
			if (mIsOnline)
				Toast.makeText(
						_contesto,
						_contesto
								.getString(success ? R.string.upload_done
										: R.string.upload_fail),
						Toast.LENGTH_SHORT).show();
		}

		NotificationManager notificationmanager = (NotificationManager) _contesto
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
		if (!mIsOnline)
		{
			notificationmanager.cancelAll();
		} else
		{
			if (number == -1 && !isGrouped)
			{
				notificationmanager.cancelAll();
			} else if (!isGrouped)
			{
				notificationmanager.cancel(number);
			} else if (isGrouped && removeGroup)
				notificationmanager.cancel(number);
		}
	}

}

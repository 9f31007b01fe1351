/*
 * Turns a user's choice of upload source into a broadcast upload request. requestUploadDialog
 * lists the configured options plus a final gallery entry, and a click runs BackgroundWorker in
 * mode 0, which either broadcasts a gallery request, starts a camera capture into a pre-created
 * file (request code 10004), or opens a content chooser (10003) or an in-app file dialog. The host
 * activity must hand its activity result to checkIsUploadAndSend, which runs BackgroundWorker in
 * mode 1 to broadcast the chosen file. The context and app fields are written by these entry
 * points and read by later steps, so the dialog must run before a result is handled. Each
 * broadcast is limited to the app's own package and carries the file uri plus login, token and
 * upload settings from the app's user server.
 */
package com.veltaro.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.utility.TipiCampo;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class UploadAction 
{
	/**
	 * Single shared instance, created on the first getInstance call and kept for the process.
	 */
	private static UploadAction instance = null;
	private final String TAG = "UploadAction";
	/**
	 * Resource ids written only by the constructor, so the first getInstance call fixes them for
	 * every later use.
	 */
	private static int[] _options;
	private static int _title;
	private static int _updtitle;
	private static int _icon;
	private static int _upload_hint;
	private static int _upload_ignore;
	private static int _alert_noastro;
	private static int _alert_checkbox;
	private static int _upload_download;
	/**
	 * Name of the form "imagetmp<millis>.jpg", rebuilt each time a non-gallery option is chosen
	 * and read back through getTmpFile.
	 */
	private static String tmpFile ="";
	/**
	 * requestUploadDialog sets both this pair and the _current/_app pair; checkIsUploadAndSend
	 * sets only the underscore pair, and its background step copies those into this pair.
	 */
	private Activity currentContext;
	private veltaroApp currentApp;
	private Activity _current;
	private veltaroApp _app;
	/**
	 * Result intent kept here because BackgroundWorker receives only integers and reads the intent
	 * from this field.
	 */
	private Intent _data;
	/**
	 * f and cameraFile are set by the camera branch of startUploadActivity_Async and read when the
	 * 10004 result arrives.
	 */
	private File f;
	private String cameraFile = null;
	private File dir;
	private File destImage;
	/**
	 * Set in startUploadActivity_Async: false on tablets, otherwise whether an activity answers
	 * the external file-chooser action.
	 */
	private boolean hasAstro = false;
	private final int FirstWelcome = 4;
	private final int NormalUpload = 5;
	private final int UploadRequest = 0;
	private final int UploadResponse = 1;

	private UploadAction(int title, int[] options, int updtitle, int icon, int upload_hint, int upload_ignore, int alert_noastro, int alert_checkbox, int upload_download) 
	{
		_title = title;
		_options = options;
		_updtitle = updtitle;
		_icon = icon;
		_upload_hint = upload_hint;
		_upload_ignore = upload_ignore;
		_alert_noastro = alert_noastro;
		_alert_checkbox = alert_checkbox;
		_upload_download = upload_download;
		tmpFile = "";
	}

	/**
	 * Arguments matter only when no instance exists yet; later calls return the existing instance
	 * unchanged.
	 */
	public static UploadAction getInstance(int title, int[] options, int updtitle, int icon, int upload_hint, int upload_ignore, int alert_noastro, int alert_checkbox, int upload_download) 
	{
		if (instance == null) 
			instance = new UploadAction(title, options, updtitle, icon, upload_hint, upload_ignore, alert_noastro, alert_checkbox, upload_download);
		return instance;
	}
	
	public String getTmpFile()
	{
		return tmpFile;
	}

	public static void startUploadActionBroadCast(veltaroApp _app, final Context context, final Uri file, final String path, Context contesto, final String credenziali[], final boolean isShare) 
	{
		final String absPath = file.toString();
		final Intent newIntent = new Intent(commonFunction.getUploadRequestIntent());
		if(absPath.toString().startsWith("content://"))
			newIntent.putExtra("uri", absPath.toString());
		else if(absPath.toString().startsWith("file://"))
		 newIntent.putExtra("uri", absPath.toString());
		else newIntent.putExtra("uri", "file://" + absPath);
		newIntent.putExtra("path", "file://");
		newIntent.putExtra("isShare", isShare);
		newIntent.putExtra("isGrouped", false);
		newIntent.putExtra("groupName", "");
		newIntent.putExtra("username", _app.getUserServer().getLogin()[0]);
		newIntent.putExtra("password", _app.getUserServer().getLogin()[1]);
		newIntent.putExtra("token", _app.getUserServer().getAuthorization());
		newIntent.putExtra("onlywifi", _app.getUserServer().getUploadMode());
		newIntent.putExtra("domain_prefix",_app.getUserServer().getDomainSubstring());
		// Restricting the broadcast to this package means only the app's own receivers get the
		// credentials it carries.
		newIntent.setPackage(context.getPackageName());
		context.sendBroadcast(newIntent);
	}
	
	/**
	 * Stores its arguments in fields and defers the work to BackgroundWorker in mode 1, which
	 * forwards requestCode and resultCode as its second and third parameters.
	 */
	public void checkIsUploadAndSend(final veltaroApp app, final Activity current, final int requestCode, final int resultCode, final Intent data_intent)
	{
		_app = app;
		_current = current;
		_data = data_intent;
		
		if(commonFunction.isDEBUG)Log.e("TEST", "STO PER AVVIARE UPLOAD - CHIAMO ASYNC");
		BackgroundWorker _tmp = new BackgroundWorker();
		_tmp.execute(1, requestCode, resultCode);
	}
	
	public void checkIsUploadAndSend_async(final veltaroApp app, final Activity current, final int requestCode, final int resultCode, final Intent data_intent)
	{
		currentApp = app;
		currentContext = current;
		
		if(commonFunction.isDEBUG)Log.e("TEST", "STO PER AVVIARE UPLOAD - CODE:"+requestCode);
		
		// Camera results (10004) are sent only when resultCode is RESULT_OK, so a cancelled
		// capture does not broadcast the pre-created file.
		if (requestCode == 10004 && resultCode == Activity.RESULT_OK) // caso in cui l'utente 
								// ha scattato una foto ora la
								// inviamo
		{

			try
			{

				// Prefers the File set when the capture started and falls back to the stored path
				// string.
				if(f == null)
				{

					if(this.cameraFile != null)
					{
						f = new File(this.cameraFile);
						
					}
					else
					{
						if(commonFunction.isDEBUG)Log.e("check", "camera file object null line no 279");
					}
				}
				else
				{
					if(commonFunction.isDEBUG)Log.e("check", f.getAbsolutePath());
				}

				final Intent newIntent = new Intent(commonFunction.getUploadRequestIntent());
				// If neither f nor cameraFile is set, this throws a NullPointerException, which
				// the catch below only logs, so nothing is broadcast.
				String absPath = f.getAbsolutePath();
				if (absPath.toString().startsWith("content://"))
					newIntent.putExtra("uri", absPath.toString());
				else if (absPath.toString().startsWith("file://"))
					newIntent.putExtra("uri", absPath.toString());
				else
					newIntent.putExtra("uri", "file://" + absPath);
				newIntent.putExtra("path", "file://");
				newIntent.putExtra("isShare", false);
				newIntent.putExtra("isGrouped", false);
				newIntent.putExtra("groupName", "");
				newIntent.putExtra("username", app.getUserServer().getLogin()[0]);
				newIntent.putExtra("password",app.getUserServer().getLogin()[1]);
				// The token comes from _app, which checkIsUploadAndSend set to the same app object
				// just before.
				newIntent.putExtra("token",  _app.getUserServer().getAuthorization());
				newIntent.putExtra("onlywifi", app.getUserServer().getUploadMode());
				newIntent.putExtra("domain_prefix",app.getUserServer().getDomainSubstring());
				newIntent.setPackage(currentContext.getPackageName());
				currentContext.sendBroadcast(newIntent);
			} 
			catch (Exception e)
			{
				Log.d("UploadAction", "File non trovato");
			}

		} 
		else if (requestCode == 10003 && resultCode == Activity.RESULT_OK) 
		{

			// The chooser result carries the picked item as the intent's data uri; a result
			// without data would fail at the toString calls below.
			final Uri uri = data_intent.getData();
			data_intent.resolveType(currentContext);

			final Intent newIntent = new Intent(commonFunction.getUploadRequestIntent());
			if (uri.toString().startsWith("content://"))
				newIntent.putExtra("uri", uri.toString());
			else if (uri.toString().startsWith("file://"))
				newIntent.putExtra("uri", uri.toString());
			else
				newIntent.putExtra("uri", "file://" + uri);
			newIntent.putExtra("path", "file://");
			newIntent.putExtra("isShare", false);
			newIntent.putExtra("isGrouped", false);
			newIntent.putExtra("groupName", "");
			newIntent.putExtra("username", app.getUserServer().getLogin()[0]);
			newIntent.putExtra("password",app.getUserServer().getLogin()[1]);
			newIntent.putExtra("token",  _app.getUserServer().getAuthorization());
			newIntent.putExtra("onlywifi", app.getUserServer().getUploadMode());
			newIntent.putExtra("domain_prefix",app.getUserServer().getDomainSubstring());
			newIntent.setPackage(currentContext.getPackageName());
			currentContext.sendBroadcast(newIntent);
			
		}	
	}

	
	@SuppressWarnings("static-access")
	public void requestUploadDialog(final veltaroApp app, final Activity contesto, DialogInterface.OnCancelListener annullaPopup)
	{

		currentContext = contesto;
		currentApp = app;
		_current = contesto;
		_app = app;
		
		AlertDialog.Builder bb = new AlertDialog.Builder(contesto);
		bb.setTitle(contesto.getString(R.string.upload_form_title));
		// One slot per configured option plus a final slot for the gallery entry, so index
		// _options.length means gallery.
		CharSequence[] pulsanti = new CharSequence[_options.length + 1];
		for (int i = 0; i < _options.length; i++) 
		{
			pulsanti[i] = currentContext.getString(_options[i]);
		}
		pulsanti[pulsanti.length - 1] = currentContext.getString(R.string.upload_form_gallery);

		bb.setItems(pulsanti, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
				if(commonFunction.isDEBUG) Log.d("UploadAction", "Scelto:"+arg1);
				// The clicked index is handed on unchanged and interpreted in
				// startUploadActivity_Async.
				startUploadActivity(arg1);
			}
		});
		// Cancelling the dialog runs the caller's listener only when one was supplied.
		if(annullaPopup != null)
			bb.setOnCancelListener(annullaPopup);

		bb.create().show();

	}
	
	
	private void CallIntentChooser(String fileType)
	{
		// The wildcard type uses an in-app file dialog opened in the Download folder of external
		// storage instead of a system chooser.
		if(fileType.equals("*/*"))
		{
			final FileChooserDialog dialog = new FileChooserDialog(currentContext);
			dialog.loadFolder(Environment.getExternalStorageDirectory() + "/Download/");
			dialog.setFolderMode(false);
			dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
				public void onFileSelected(Dialog source, File file) 
				{
					// Picking a file broadcasts the request directly, with no activity result
					// involved.
					source.hide();
					
					final veltaroApp app = (veltaroApp)currentContext.getApplication();
					final Intent newIntent = new Intent(commonFunction.getUploadRequestIntent());
					
					Toast toast = Toast.makeText(currentContext, file.getAbsolutePath(), 4000); 
					toast.show();
					
					// The absolute path is always prefixed with the file scheme here, with no
					// content-uri check.
					newIntent.putExtra("uri", "file://" + file.getAbsolutePath());
					newIntent.putExtra("path", "file://");
					newIntent.putExtra("isShare", false);
					newIntent.putExtra("isGrouped", false);
					newIntent.putExtra("groupName", "");
					newIntent.putExtra("username", app.getUserServer().getLogin()[0]);
					newIntent.putExtra("password",app.getUserServer().getLogin()[1]);
					newIntent.putExtra("token", _app.getUserServer().getAuthorization());
					newIntent.putExtra("onlywifi", app.getUserServer().getUploadMode());
					newIntent.putExtra("domain_prefix",app.getUserServer().getDomainSubstring());
					newIntent.setPackage(currentContext.getPackageName());
					currentContext.sendBroadcast(newIntent);
					
				}
				// Folder selection only shows a toast and sends nothing.
				public void onFileSelected(Dialog source, File folder, String name) 
				{
					source.hide();
					Toast toast = Toast.makeText(source.getContext(), "folder selected: " + folder.getName(), Toast.LENGTH_LONG);
					toast.show();
				}
			});
			dialog.show();	
		}
		else
		{
			// Both SDK branches build the same openable GET_CONTENT chooser titled with _updtitle;
			// the pick returns through request code 10003.
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType(fileType);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				Intent finalIntent = Intent.createChooser(intent, currentContext.getString(_updtitle));
				currentContext.startActivityForResult(finalIntent,10003);
			}
			else
			{					

				 	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
					 	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType(fileType);
						Intent finalIntent = Intent.createChooser(intent, currentContext.getString(_updtitle));
						currentContext.startActivityForResult(finalIntent,10003);
					
					}

			}
		}
	}
	
	@SuppressWarnings("static-access")
	private void startUploadActivity(int what)
	{
		// Mode 0 tells BackgroundWorker to run startUploadActivity_Async with the clicked index.
		BackgroundWorker _tmp = new BackgroundWorker();
		_tmp.execute(0, what);		
	}
	
	@SuppressWarnings("static-access")
	private void startUploadActivity_Async(int what)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(currentContext);
		SharedPreferences.Editor edit = app_preferences.edit();
		
		// The stored capture path is cleared on every choice, but the removal only takes effect
		// where the editor is committed, which the gallery branch never does.
		if (app_preferences.contains("upd_tmpFile")) {
			edit.remove("upd_tmpFile");
		}

		// 100 stays as a placeholder when the index is past the options, that is, for the gallery
		// entry.
		int resClicked = 100;
		if (what < _options.length) 
		{
			resClicked = _options[what];
		}
		
		if (what == _options.length) 
		{
			Intent newIntent = new Intent(commonFunction.getUploadRequestIntent()+"Gallery");
			// The gallery request always asks for Wi-Fi only, ignoring the user's upload mode.
			boolean onlyWifi = true;

			newIntent.putExtra("onlywifi", onlyWifi );
			newIntent.putExtra("username",  _app.getUserServer().getLogin()[0]);
			newIntent.putExtra("password",_app.getUserServer().getLogin()[1]);
			newIntent.putExtra("token",  _app.getUserServer().getAuthorization());
			newIntent.putExtra("domain_prefix",_app.getUserServer().getDomainSubstring());
			
			
			if(currentContext !=null)
			{
				newIntent.setPackage(currentContext.getPackageName());
				currentContext.sendBroadcast(newIntent);
		
				// This method runs in doInBackground, so the toast is posted to the UI thread.
				currentContext.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						Toast.makeText(currentContext, R.string.upload_gallery_start, Toast.LENGTH_LONG).show();
					}
				});
			}


		} 
		else 
		{
			String fileType = null;
			
			if (resClicked == R.string.upd_option_image) 
			{
				fileType = "image/*";
				what = 0;
			}
			else if (resClicked == R.string.upd_option_video) 
			{
				fileType = "video/*";
				what = 1;
			} 
			else if (resClicked == R.string.upd_option_audio) 
			{
				fileType = "audio/*";
				what = 2;
			}
			else if (resClicked == R.string.upd_option_pick) 
			{
				fileType = "image/*";
				what = 3;
			}
			else 
			{
				// Unrecognised options keep what as the dialog index, so such an option at index 3
				// also takes the camera branch.
				fileType = "*/*";
			}
			
			if(commonFunction.isDEBUG) Log.d("UploadAction", "richiesto UPLOAD TAG:"+what+" -->"+fileType);
			
			final long myDate = new Date().getTime(); // get current date	
			
			tmpFile = "imagetmp" + myDate + ".jpg";
			if (what == 3) 
			{
				// The capture folder sits under external storage and is named after the app; it is
				// created only if no directory exists there.
				dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),String.valueOf(commonFunction.getAppName()));;
				if (!dir.isDirectory()) 
				{
					dir.mkdir();
				}
			
				destImage = new File(dir, new StringBuilder().append(
								new Date().getTime()).append(".jpg").toString());

				cameraFile = destImage.getAbsolutePath();

				try 
				{

					// A failed create is only printed, and the capture request is still sent for
					// the same path.
					destImage.createNewFile();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				f = new File(destImage.getAbsolutePath());

				Intent i = new Intent("android.media.action.IMAGE_CAPTURE");

				// Put your value to the extra of the intent 
				// to get image (photo) in high resolution
				edit.putString("upd_tmpFile", Uri.fromFile(destImage).toString());
				edit.commit();
				// EXTRA_OUTPUT makes the camera write into destImage, which is why the 10004
				// handler reads the file from f rather than from the result intent.
				i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(destImage));

				currentContext.startActivityForResult(i,10004);

			} 
			else 
			{	
				edit.commit();	
				if(commonFunction.isTablet())
					hasAstro = false;
				else      
					hasAstro = utilities.isIntentAvailable(currentContext, "com.metago.astro.action.FILE_CHOOSER");
				// The install prompt appears only for the wildcard type on phones when the
				// external chooser is missing and the user has not set the NoAstro preference to
				// "true"; otherwise the chooser opens directly.
				if(!commonFunction.isTablet()&&fileType.equals("*/*") && !hasAstro && !currentApp.getUserServer().getPreferenza(TipiCampo.NoAstro).equalsIgnoreCase("true"))
				{
					currentContext.runOnUiThread(new Runnable()
					{
						public void run() 
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
							builder.setIcon(_icon);
							builder.setTitle(_upload_hint);
							builder.setInverseBackgroundForced(true);
							final LayoutInflater factory = LayoutInflater.from(currentContext);
							final View textEntryView = factory.inflate(_alert_noastro, null);
							builder.setView(textEntryView);
							// The ignore button saves the opt-out if the checkbox is ticked, then
							// falls back to the in-app file dialog.
							builder.setNegativeButton(_upload_ignore, 
							new DialogInterface.OnClickListener() 
							{
								@SuppressWarnings("static-access")
								public void onClick(DialogInterface dialog, int which) 
								{
									CheckBox tmp;
									if(textEntryView!=null && textEntryView.findViewById(_alert_checkbox)!=null)
									{
										tmp = (CheckBox)textEntryView.findViewById(_alert_checkbox);
										if(tmp.isChecked())
											currentApp.getUserServer().setPreferenza(TipiCampo.NoAstro, true);
									}
									Log.e("UploadAction", "CHIAMO CallIntentChooser");
									CallIntentChooser("*/*");
								}
							});
							// The download button also saves the opt-out, then opens a store
							// search; no file is picked on this path.
							builder.setPositiveButton(_upload_download,
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									CheckBox tmp;
									if(textEntryView!=null && textEntryView.findViewById(_alert_checkbox)!=null)
									{
										tmp = (CheckBox)textEntryView.findViewById(_alert_checkbox);
										if(tmp.isChecked())
											currentApp.getUserServer().setPreferenza(TipiCampo.NoAstro, true);
									}
								
									Intent scarica = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pname:com.metago.astro"));
									currentContext.startActivity(scarica);
								}
							});

							builder.create().show();
						}
					});
				}
				else 
				{ 
					final String passType = fileType;
					if(commonFunction.isDEBUG) Log.e(TAG, "CHIAMA INTENT CHOOSER NUOVO:"+fileType); 
					// Dialogs and activity starts must come from the UI thread, while this code
					// runs on the worker thread.
					currentContext.runOnUiThread(new Runnable()
					{
						
						public void run() 
						{
							CallIntentChooser(passType);
						}
					});
				}
			}
		}	
	}
	
	/**
	 * Moves both halves of the flow off the UI thread. The first parameter selects the mode, and
	 * the rest are the mode's integer arguments.
	 */
	private class BackgroundWorker extends AsyncTask < Integer, Integer, Integer > 
	{
		public BackgroundWorker()
		{
			super();
		}
		@SuppressWarnings("static-access")
		protected Integer doInBackground(Integer...params) 
		{
			// Mode 0 expects the clicked index in params[1]; mode 1 expects requestCode and
			// resultCode in params[1] and params[2].
			if(params[0]==0) //UPLOADREQUEST
			{
				startUploadActivity_Async(params[1]);
			}
			if(params[0]==1) //UPLOADRESPONSE
			{
				checkIsUploadAndSend_async(_app, _current, params[1], params[2], _data);
			}
			 return null;
		}  
	}
}

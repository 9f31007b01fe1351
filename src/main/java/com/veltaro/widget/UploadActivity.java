/*
 * Shows the user's unfinished uploads (rows with is_finished 0) from the upload content provider
 * and opens the upload chooser from a button or the options menu. onCreate builds the UploadAction
 * from resource IDs, then initLayout wires the button and calls loadQuery, which runs the query,
 * registers a ContentObserver and installs the cursor adapter. Two sources refresh the list: the
 * observer re-queries on provider changes, and an "updateProgress" broadcast tells the adapter to
 * redraw. The receiver lives from onResume to onPause and the observer until onDestroy. The
 * activity closes itself once a broadcast finds the list empty.
 */
package com.veltaro.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.veltaro.R;
import com.veltaro.adapter.UploadItemAdapter;
import com.veltaro.app.veltaroApp;
import com.veltaro.upload.UploadCursorItemAdapter;
import com.veltaro.upload.UploadMetaData;
import com.veltaro.upload.UploadProvider;
import com.veltaro.utility.commonFunction;

public class UploadActivity extends Activity {

	private static final String TAG = "UPLOADDIALOG";
	private UploadItemAdapter adapter;
	private UploadCursorItemAdapter cursore;
	private ListView elenco;
	private ImageView image;
	private Button[] button = new Button[3];
	private int currentView = 0;
	private View contentView;
	private UploadAction uploadaction;
	private ContentObserver uploadObserver;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling has begun finishing this activity, and also closes
		// any activity it started with request code 1001.
		finishActivity(1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every returned result, whatever its request code, is handed to UploadAction first. Then
		// the class named "<package>.main" is found by reflection and started, and this activity
		// finishes; if that class is missing, only a stack trace is printed and this screen stays
		// open.
		if (uploadaction != null) {
			uploadaction.checkIsUploadAndSend((veltaroApp) this.getApplication(), this, requestCode, resultCode, data);
			try {
				Class<?> main_ = Class.forName(getPackageName() + ".main");
				Intent intent = new Intent(this, main_);
				startActivityForResult(intent, 10000);
				finish();
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}
		}
		// The button was disabled when the chooser opened, and the cancel listener re-enables it
		// only on cancel, so a completed pick re-enables it here.
		final Button uploadBTM = (Button) findViewById(R.id.button_upload);
		if (uploadBTM != null) {
			uploadBTM.setEnabled(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Has to come before setContentView; Android throws if a window feature is requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.uploadactivity);

		// Passes the chooser's resource IDs: the title, five option labels in the order image,
		// video, audio, pick, any, the dialog title and icon, hint and ignore strings, a layout
		// with its checkbox ID, and a download string.
		uploadaction = UploadAction.getInstance(R.string.upd_option_title,
				new int[] { R.string.upd_option_image, R.string.upd_option_video, R.string.upd_option_audio,
						R.string.upd_option_pick, R.string.upd_option_any }, R.string.upd_title, R.drawable.icon,
				R.string.upload_hint, R.string.upload_ignore, R.layout.alert_noastro, R.id.alert_checkbox,
				R.string.upload_download);

		initLayout();
		

	}

	/**
	 * Registered in onResume, so broadcasts arrive only while the activity is in the foreground.
	 */
	private BroadcastReceiver mUpdateUpload = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("updateProgress")) {
				// Goes through cursore, the adapter that shows the list.
				cursore.notifyDataSetChanged();
				// For example, when the last pending upload leaves the list the count becomes 0
				// and the screen closes.
				if (cursore.getCount() == 0)
					UploadActivity.this.finish();

			}

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so these two calls must stay paired.
		unregisterReceiver(mUpdateUpload);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.registerReceiver(mUpdateUpload, new IntentFilter("updateProgress"));
	}

	@Override
	protected void onDestroy() {
		// The observer is not tied to pause and resume, so it keeps refreshing the list in the
		// background until the activity is destroyed.
		if (uploadObserver != null) {
			getContentResolver().unregisterContentObserver(uploadObserver);
			uploadObserver = null;
		}
		super.onDestroy();
	}

	/**
	 * Must run after setContentView, because every view lookup here reads the inflated layout.
	 */
	private void initLayout() {
		
		elenco = (ListView) findViewById(R.id.listView1);
		image = (ImageView) findViewById(R.id.ImageView01);
		final Button uploadBTM = (Button) findViewById(R.id.button_upload);
		if (uploadBTM != null) {
			uploadBTM.setEnabled(true);
			uploadBTM.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Disabling the button stops a second tap from opening the chooser again;
					// cancel or onActivityResult turns it back on.
					v.setEnabled(false);

					uploadaction.requestUploadDialog((veltaroApp) getApplication(), UploadActivity.this,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									uploadBTM.setEnabled(true);
								}
							});

				}
			});
		}

		currentView = 0;

		image.setBackgroundResource(commonFunction.getMainLogo());

		loadQuery();

	}

	/**
	 * Loads pending uploads from CONTENT_URI_PRE, grouped by header, with the newest upload_date
	 * first within each group.
	 */
	private void loadQuery() {

		Cursor uploads;
		
		uploads	= this.getContentResolver().query(UploadMetaData.CONTENT_URI_PRE,
				UploadProvider.UploadTableColumns, "is_finished =0 ", null, "header asc, upload_date desc, is_finished asc");
		elenco.setItemsCanFocus(false);

		// Removing the old observer first leaves only one registered, however often this method
		// runs.
		if (uploadObserver != null) {
			getContentResolver().unregisterContentObserver(uploadObserver);
		}

		// new Handler() binds to the looper of the calling thread, here the main thread, so
		// onChange can touch the list views directly.
		uploadObserver = new ContentObserver(new Handler()) {

			public void onChange(boolean selfChange) {

				super.onChange(selfChange);
				Cursor uploads = getContentResolver().query(UploadMetaData.CONTENT_URI_PRE,
						UploadProvider.UploadTableColumns, "is_finished =0 ", null, "header asc, upload_date desc, is_finished asc");
				// Repeats the same query and swaps the fresh cursor into the adapter so the list
				// shows the new rows.
				cursore.changeCursor(uploads);
				elenco.invalidate();
			}
		};

		ContentResolver cr = getContentResolver();
		// Passing true also reports changes to child URIs, such as a single row at CONTENT_URI +
		// "/42" deleted by the upload dialogs.
		cr.registerContentObserver(UploadMetaData.CONTENT_URI, true, uploadObserver);

		// Empty from and to arrays bind no columns by name, so filling each row is left to
		// UploadCursorItemAdapter.
		cursore = new UploadCursorItemAdapter(this, R.layout.uploadcursoritemlayout, uploads, new String[] {},
				new int[] {});
		elenco.setAdapter(cursore);
	}

	/**
	 * Requires every entry of button to be set and number to be 0, 1 or 2; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void changeButton(int number) {
		for (int i = 0; i < button.length; i++) {
			button[i].setTextColor(getResources().getColor(R.color.default_blackcolor));
			button[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.unsel_line));

		}
		button[number].setTextColor(getResources().getColor(R.color.black));
		button[number].setBackgroundDrawable(getResources().getDrawable(R.drawable.sel_line));

		// Every call replaces the observer, because loadQuery unregisters the previous one before
		// registering a new one.
		loadQuery();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// menu_u is handled by its own if, not by the else-if chain, so that item also reaches the
		// final else and status takes super's result.
		boolean status = false;
		if (item.getItemId() == R.id.menu_u) {
			final Button uploadBTM = (Button) findViewById(R.id.button_upload);
			if (uploadBTM != null) {
				uploadBTM.setEnabled(false);
			}

			uploadaction.requestUploadDialog((veltaroApp) getApplication(), this, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					uploadBTM.setEnabled(true);
				}
			});
		}
		if (item.getItemId() == R.id.menu_profile) {
			final Intent newIntent = new Intent(this, commonFunction.getSettingActivity());
			startActivity(newIntent);
			this.finish();

			status = true;

		}

		else if (item.getItemId() == R.id.menu_mr) {
			try {
				this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}

			status = true;
		} else if (item.getItemId() == R.id.menu_s) {
			try {
				// The target class is resolved by name at run time: for package p this loads
				// p.cerca.
				Class<?> cerca = Class.forName(getPackageName() + ".cerca");
				Intent intent = new Intent(this, cerca);
				startActivityForResult(intent, 10000);
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}

			status = true;
		} else if (item.getItemId() == R.id.photo_album) {
			try {
				Class<?> album = Class.forName(getPackageName() + ".main");
				Intent intent = new Intent(this, album);
				// Opens the main screen with the "photo_album" extra set to true.
				intent.putExtra("photo_album", true);
				startActivity(intent);
				this.finish();

			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}

			status = true;
		} else if (item.getItemId() == R.id.menu_fb) {

			try {
				Class<?> browse = Class.forName(getPackageName() + ".FileBrowser");
				Intent intent = new Intent(this, browse);
				startActivity(intent);
				this.finish();

			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}

			status = true;
		} 
		else {
			status = super.onMenuItemSelected(featureId, item);

		}

		return status;

	}
}

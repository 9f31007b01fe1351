/*
 * Shows pending uploads in a dialog built on the framework DialogFragment, and lets the user
 * remove a row. onCreateDialog inflates the layout, calls initLayout and then loadQuery to query
 * unfinished uploads, register a ContentObserver and install the cursor adapter, and then
 * registers the "updateProgress" receiver. Tapping a row asks for confirmation and then deletes
 * that row by its URI; the observer sees the change and re-queries. The receiverRegistered flag
 * ensures the receiver is unregistered only once, and mUploadObserver keeps the observer so
 * onDestroyView can remove it. The upload button only acts when the host is main_tablet.
 */
package com.veltaro.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.veltaro.R;
import com.veltaro.activity.main_tablet;
import com.veltaro.adapter.UploadItemAdapter;
import com.veltaro.upload.UploadCursorItemAdapter;
import com.veltaro.upload.UploadMetaData;
import com.veltaro.upload.UploadProvider;
import com.veltaro.utility.commonFunction;

/**
 * The annotation only tells lint the class targets Honeycomb, where this DialogFragment first
 * appears; it adds no runtime check.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UploadDialog extends DialogFragment {

	private static final String TAG = "UPLOADDIALOG";
	private UploadItemAdapter adapter;
	private UploadCursorItemAdapter cursore;
	private ListView elenco;
	private ImageView image;
	private Button[] button = new Button[3];
	private int currentView = 0;
	private View contentView;
	private UploadAction uploadaction;
	/**
	 * True only from registration in onCreateDialog until the first unregister.
	 */
	private boolean receiverRegistered = false;
	private ContentObserver mUploadObserver;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Needs an attached activity; both the builder and the inflater come from it.
		AlertDialog.Builder biuldo = new AlertDialog.Builder(getActivity());
		biuldo.setTitle(R.string.uploaddialog_title);
		final LayoutInflater x = getActivity().getLayoutInflater();
		contentView = x.inflate(R.layout.uploaddialog, null);
		// Called before setView, so the list and its adapter are in place when the dialog is first
		// shown.
		initLayout();
		biuldo.setView(contentView);

		// Unregistered by dismiss() or onDestroyView(), whichever runs first.
		getActivity().registerReceiver(mUpdateUpload, new IntentFilter("updateProgress"));
		receiverRegistered = true;

		return biuldo.create();
	}

	private BroadcastReceiver mUpdateUpload = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("updateProgress")) {
				Log.d(TAG, "Ricevo update degli uploads");
				// Uses cursore, the adapter the list displays.
				cursore.notifyDataSetChanged();
				// An empty list closes the dialog, and the overridden dismiss also removes this
				// receiver.
				if (cursore.getCount() == 0)
					UploadDialog.this.dismiss();

			}

		}
	};

	private void initLayout() {
		elenco = (ListView) contentView.findViewById(R.id.listView1);

		final Button uploadBTM = (Button) contentView.findViewById(R.id.button_upload);
		if (uploadBTM != null) {
			uploadBTM.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With any other host activity, the click does nothing.
					if (getActivity() instanceof main_tablet) {
						((main_tablet) getActivity()).requestUploadDialog();
					}

				}
			});
		}

		currentView = 0;

		loadQuery();

	}

	private void loadQuery() {

		Cursor uploads;
		getActivity().getContentResolver();
		if (getActivity() != null && getActivity().getContentResolver() != null) {

			uploads = getActivity().getContentResolver().query(UploadMetaData.CONTENT_URI_PRE,
					UploadProvider.UploadTableColumns, "is_finished =0 ", null,
					"header asc, upload_date desc, is_finished asc");

			elenco.setItemsCanFocus(false);

			// On every provider change this repeats the query and swaps the fresh cursor into the
			// adapter.
			ContentObserver uploadObserver = new ContentObserver(new Handler()) {

				public void onChange(boolean selfChange) {

					super.onChange(selfChange);
					if (getActivity() != null && getActivity().getContentResolver() != null
							&& getActivity() != null && getActivity().getContentResolver() != null) {
						Cursor uploads = UploadDialog.this.getActivity().getContentResolver()
								.query(UploadMetaData.CONTENT_URI_PRE, UploadProvider.UploadTableColumns,
										"is_finished =0 ", null, "header asc, upload_date desc, is_finished asc");
						// A null result leaves the current cursor, and so the current rows, in
						// place.
						if (uploads != null) {

							cursore.changeCursor(uploads);
							elenco.invalidate();
						}
					}
				}
			};

			if (getActivity() != null && getActivity().getContentResolver() != null) {

				ContentResolver cr = getActivity().getContentResolver();

				// The observer is kept so it can be removed when the view is destroyed.
				cr.registerContentObserver(UploadMetaData.CONTENT_URI, true, uploadObserver);
				mUploadObserver = uploadObserver;

				// Empty column mappings leave row binding to UploadCursorItemAdapter.
				cursore = new UploadCursorItemAdapter(getActivity(), R.layout.uploadcursoritemlayout, uploads,
						new String[] {}, new int[] {});
				elenco.setAdapter(cursore);

				elenco.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						Cursor xC = ((UploadCursorItemAdapter) arg0.getAdapter()).getCursor();
						// arg2 is the tapped position; the cursor is moved there before any column
						// is read.
						xC.moveToPosition(arg2);

						// The cursor is moved to the clicked row, so these reads refer to that row.
						final int id_file = xC.getInt(xC.getColumnIndex("_id"));
						final int finito = xC.getInt(xC.getColumnIndex("is_finished"));
						final int fallito = xC.getInt(xC.getColumnIndex("is_fail"));
						final int lung = xC.getInt(xC.getColumnIndex("file_size"));
						final int progresso = xC.getInt(xC.getColumnIndex("status_nr"));
						if (commonFunction.isDEBUG) {
							Log.e("TEST", "cliccato item:" + finito + ", Fallito:" + fallito + ",Lung:" + lung + ", prog:"
									+ progresso);
						}

						// The query only returns rows with is_finished 0, so which prompt appears
						// mostly depends on is_fail: 0 gives the cancel prompt and 1 gives the
						// erase prompt. Both Yes buttons delete the same row.
						if (finito != 1 && fallito != 1) {
							(new AlertDialog.Builder(getActivity()))
									.setMessage("Are you sure you want to cancel this upload?")
									.setNegativeButton("No", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											ContentResolver cr = getActivity().getContentResolver();
											// The row is addressed by URI only, for example
											// CONTENT_URI + "/42" for _id 42; the selection passed
											// to delete is empty and has no arguments.
											Uri xDelete = Uri.parse(UploadMetaData.CONTENT_URI.toString() + "/" + id_file);
											cr.delete(xDelete, "", new String[] {});
										}
									}).show();
						} else {
							(new AlertDialog.Builder(getActivity()))
									.setMessage("Do you want to erase this file from history?")
									.setNegativeButton("No", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											ContentResolver cr = getActivity().getContentResolver();
											Uri xDelete = Uri.parse(UploadMetaData.CONTENT_URI.toString() + "/" + id_file);
											cr.delete(xDelete, "", new String[] {});
										}
									}).show();
						}

					}
				});
			}
		}
	}

	@Override
	public void dismiss() {
		// The receiver is unregistered only once, whichever of dismiss() and onDestroyView()
		// runs first.
		unregisterUpdateReceiver();
		super.dismiss();
	}

	@Override
	public void onDestroyView() {
		// Runs when the view is torn down, even if dismiss was never called, so the receiver and
		// the observer are both released here.
		unregisterUpdateReceiver();
		if (mUploadObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mUploadObserver);
			mUploadObserver = null;
		}
		super.onDestroyView();
	}

	/**
	 * The flag is cleared before the call, so a second call from dismiss or onDestroyView does
	 * nothing.
	 */
	private void unregisterUpdateReceiver() {
		if (receiverRegistered) {
			receiverRegistered = false;
			getActivity().unregisterReceiver(mUpdateUpload);
		}
	}
}

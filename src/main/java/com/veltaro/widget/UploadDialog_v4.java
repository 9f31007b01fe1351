/*
 * Gives the same pending-upload dialog on the support library's DialogFragment. onCreateDialog
 * inflates the layout, loadQuery installs a cursor adapter over unfinished uploads and registers a
 * ContentObserver, and then an "updateProgress" receiver is registered so broadcasts redraw the
 * list. Tapping a row confirms and then deletes that row's URI; the observer re-queries
 * afterwards. Teardown goes through dismiss and onDestroyView, which share
 * unregisterUpdateReceiver, with receiverRegistered guarding against a double unregister, and
 * onDestroyView also drops the saved observer. The upload button forwards to
 * main_tablet.requestUploadDialog when that is the host.
 */
package com.veltaro.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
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

public class UploadDialog_v4 extends DialogFragment {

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
	 * Set to true right after the receiver is registered; reset to false by the first unregister.
	 */
	private boolean receiverRegistered = false;
	/**
	 * The observer registered in loadQuery, kept only so onDestroyView can unregister it.
	 */
	private ContentObserver mUploadObserver;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Needs the fragment to be attached, because the builder and inflater both come from
		// getActivity().
		AlertDialog.Builder biuldo = new AlertDialog.Builder(getActivity());
		biuldo.setTitle(R.string.uploaddialog_title);
		final LayoutInflater x = getActivity().getLayoutInflater();
		contentView = x.inflate(R.layout.uploaddialog, null);
		// Runs before the view is passed to the builder, so the adapter is installed before the
		// dialog first shows.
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
				// When the list is empty the dialog dismisses itself, and the overridden dismiss
				// then unregisters this receiver.
				if (cursore.getCount() == 0)
					UploadDialog_v4.this.dismiss();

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
					// The click only does something when the host activity is main_tablet.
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
		// Nothing is loaded when the fragment has no activity or the activity has no content
		// resolver.
		if (getActivity() == null || getActivity().getContentResolver() == null) {
		} else {

			uploads = getActivity().getContentResolver().query(UploadMetaData.CONTENT_URI_PRE,
					UploadProvider.UploadTableColumns, "is_finished =0 ", null,
					"header asc, upload_date desc, is_finished asc");

			elenco.setItemsCanFocus(false);

			// Re-runs the pending-upload query on every change under CONTENT_URI and gives the new
			// cursor to the adapter.
			ContentObserver uploadObserver = new ContentObserver(new Handler()) {

				public void onChange(boolean selfChange) {

					super.onChange(selfChange);
					if (getActivity() == null || getActivity().getContentResolver() == null) {
					} else if (getActivity() == null || getActivity().getContentResolver() == null) {
					} else {

						Cursor uploads = UploadDialog_v4.this.getActivity().getContentResolver()
								.query(UploadMetaData.CONTENT_URI_PRE, UploadProvider.UploadTableColumns,
										"is_finished =0 ", null, "header asc, upload_date desc, is_finished asc");
						// If the query returns null, the old cursor and its rows stay on screen.
						if (uploads != null) {
							cursore.changeCursor(uploads);
							elenco.invalidate();

						}

					}

				}
			};

			if (getActivity() == null || getActivity().getContentResolver() == null) {

			} else {
				ContentResolver cr = getActivity().getContentResolver();

				// The observer is kept so it can be removed when the view is destroyed.
				cr.registerContentObserver(UploadMetaData.CONTENT_URI, true, uploadObserver);
				mUploadObserver = uploadObserver;

				// With empty from and to arrays no column is bound automatically, so row content
				// depends on UploadCursorItemAdapter.
				cursore = new UploadCursorItemAdapter(getActivity(), R.layout.uploadcursoritemlayout, uploads,
						new String[] {}, new int[] {});
				elenco.setAdapter(cursore);

				elenco.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						// The adapter's cursor is moved to the clicked row, so column reads match
						// that item.
						Cursor xC = ((UploadCursorItemAdapter) arg0.getAdapter()).getCursor();
						xC.moveToPosition(arg2);

						final int id_file = xC.getInt(xC.getColumnIndex("_id"));
						final int finito = xC.getInt(xC.getColumnIndex("is_finished"));
						final int fallito = xC.getInt(xC.getColumnIndex("is_fail"));
						final int lung = xC.getInt(xC.getColumnIndex("file_size"));
						final int progresso = xC.getInt(xC.getColumnIndex("status_nr"));
						if (commonFunction.isDEBUG) {
							Log.e("TEST", "cliccato item:" + finito + ", Fallito:" + fallito + ",Lung:" + lung
									+ ", prog:" + progresso);
						}

						// Shown rows all had is_finished 0 when queried, so a row with is_fail 0
						// gets the cancel prompt and one with is_fail 1 gets the erase prompt.
						// Either Yes deletes the row.
						if (finito != 1 && fallito != 1) {
							(new AlertDialog.Builder(getActivity()))
									.setMessage("Are you sure you want to cancel this upload?")
									.setNegativeButton("No", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											ContentResolver cr = getActivity().getContentResolver();
											// Builds the row URI from its _id; for example, 7
											// gives CONTENT_URI + "/7".
											Uri xDelete = Uri.parse(UploadMetaData.CONTENT_URI.toString() + "/"
													+ id_file);
											// Deletion relies on the row URI alone; the selection
											// is an empty string with no arguments.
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
									})
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											ContentResolver cr = getActivity().getContentResolver();
											Uri xDelete = Uri.parse(UploadMetaData.CONTENT_URI.toString() + "/"
													+ id_file);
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
		// Releases the receiver, in case dismiss did not run, and the content observer before the
		// view goes away.
		unregisterUpdateReceiver();
		if (mUploadObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mUploadObserver);
			mUploadObserver = null;
		}
		super.onDestroyView();
	}

	/**
	 * The flag is cleared first, so whichever of dismiss and onDestroyView runs second skips the
	 * unregister.
	 */
	private void unregisterUpdateReceiver() {
		if (receiverRegistered) {
			receiverRegistered = false;
			getActivity().unregisterReceiver(mUpdateUpload);
		}
	}
}

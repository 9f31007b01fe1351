/*
 * Provides a list adapter that shows one row per upload, each with its file name, a progress bar
 * and a cancel button. Row data is read on every call from the shared veltaroUpload list. Each
 * row's views are cached in a ProgressHolder stored as the row's tag. The cancel button carries
 * the upload's notificationID and passes it to requestAbort when tapped.
 */
package com.veltaro.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaro.R;
import com.veltaro.net.UploadFile;
import com.veltaro.net.veltaroUpload;

/**
 * Rows come straight from the shared veltaroUpload list, so the count and items follow that list
 * as it changes between layout passes.
 */
public class UploadItemAdapter extends BaseAdapter {

	Context context;

	private LayoutInflater mInflater;

	public UploadItemAdapter(Context current) {
		context = current;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return veltaroUpload.veltaroUploadInstance().getElementi().size();
	}

	public Object getItem(int position) {
		return veltaroUpload.veltaroUploadInstance().getElementi().get(position);
	}

	public long getItemId(int position) {
		// Uses the upload's notificationID as the row id, so a row's id stays with its upload when
		// other uploads leave the list.
		return veltaroUpload.veltaroUploadInstance().getElementi().get(position).notificationID;
	}

	/**
	 * A recycled convertView reuses the holder kept in its tag. Only a new row is inflated and has
	 * its child views looked up.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ProgressHolder holder;
		UploadFile tmp = (UploadFile) getItem(position);
		if (convertView == null) {
			holder = new ProgressHolder();
			try {
				convertView = mInflater.inflate(R.layout.notificationmobile, null);
				holder.title = (TextView) convertView.findViewById(R.id.status_text);
				holder.icon = (ImageView) convertView.findViewById(R.id.status_icon);
				holder.progresso = (ProgressBar) convertView.findViewById(R.id.status_progress);
				holder.cancelBtm = (Button) convertView.findViewById(R.id.button1);
				convertView.setTag(holder);
			} catch (Exception ex) {
				Log.e("SHEET", "errore qui " + ex.toString());
			}
		} else {
			holder = (ProgressHolder) convertView.getTag();
		}

		holder.title.setText(tmp.filename);
		holder.icon.setImageResource(android.R.drawable.ic_menu_save);
		// With the maximum fixed at 100, tmp.progress is read as a value out of 100; for example,
		// 40 fills two fifths of the bar.
		holder.progresso.setMax(100);
		holder.progresso.setProgress(tmp.progress);
		// The id is stored as a String tag so the click handler can read it back from the view it
		// receives, with no captured reference to tmp.
		holder.cancelBtm.setTag(String.valueOf(tmp.notificationID));
		// The listener is set again on every bind, and the tag is reset just above, so a recycled
		// row cancels the upload it now shows.
		holder.cancelBtm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("UploadAdapter", "Richiesto Elimina File: " + v.getTag());
				// The exact class test means a Button subclass keeps its label. The toast and the
				// abort request below still run.
				if (v.getClass() == Button.class) {
					((Button) v).setText(R.string.upload_abort_pending);
				}
				Toast.makeText(context,
						context.getResources().getString(R.string.upload_abort_pendingm), Toast.LENGTH_SHORT)
						.show();
				// Parses back the notificationID stored as the tag and asks the shared upload list
				// to abort that upload.
				veltaroUpload.veltaroUploadInstance().requestAbort(Integer.parseInt((String) v.getTag()));
			}
		});

		return convertView;
	}

	static class ProgressHolder {
		Button cancelBtm;
		TextView title;
		ImageView icon;
		ProgressBar progresso;
	}

}

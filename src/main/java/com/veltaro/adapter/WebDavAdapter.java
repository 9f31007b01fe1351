/*
 * Lists WebDAV entries, with one inflated row per WebDavNode. A row shows the display name, and
 * for files also the byte length and a short date-time. The icon is chosen from the name. For
 * .jpg, .png and .gif names, ImageLoader then loads a thumbnail into the icon, from a URL built
 * with the user's login pair and authorization token. The node list is held by reference: addFile
 * creates it on first use, and removeFile removes files from it in place.
 */
package com.veltaro.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.WebDavNode;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class WebDavAdapter extends BaseAdapter {
	private boolean DEBUG = false;
	protected Context context = null;
	protected LayoutInflater mInflater;
	protected veltaroApp currentApp = null;
	protected ArrayList<WebDavNode> nodeList = null;

	/**
	 * Leaves the list null. getCount then reports 0 and getItem returns Integer 0, until addFile
	 * creates the list.
	 */
	public WebDavAdapter() {
		context = null;
		currentApp = null;
		nodeList = null;
	}

	public WebDavAdapter(Context context, veltaroApp _currentapp,
			ArrayList<WebDavNode> courses, LayoutInflater layout) {
		this.context = context;
		this.currentApp = _currentapp;
		this.DEBUG = this.currentApp.isDebug();
		// Empties ImageLoader's memory cache, so thumbnails shown by this adapter are fetched
		// again rather than taken from memory.
		ImageLoader.getInstance().clearMemoryCache();
		this.nodeList = courses;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Removes every node whose isFile() is true, so only folders remain. The iterator's own remove
	 * avoids a ConcurrentModificationException. This throws if the list was never created.
	 */
	public void removeFile() {
		Iterator<WebDavNode> iterator = this.nodeList.iterator();
		while (iterator.hasNext()) {
			WebDavNode item = iterator.next();
			if (item.isFile()) {
				iterator.remove();
			}

		}
	}

	/**
	 * Returns the same list object as getList, so changes made through either one reach this
	 * adapter.
	 */
	public ArrayList<WebDavNode> copyList() {
		return this.nodeList;
	}

	public ArrayList<WebDavNode> getList() {
		return this.nodeList;
	}

	/**
	 * Rebuilds the inflater from the new context, so later rows are inflated with it.
	 */
	public void setContext(Context context, veltaroApp _currentapp) {
		this.context = context;
		this.currentApp = _currentapp;
		mInflater = LayoutInflater.from(context);
	}

	public void addFile(WebDavNode current) {
		if (nodeList == null) {
			nodeList = new ArrayList<WebDavNode>();
		}
		nodeList.add(current);
	}

	public int getCount() {
		return (nodeList == null ? 0 : nodeList.size());
	}

	public Object getItem(int position) {
		return (nodeList == null ? Integer.valueOf(0) : nodeList
				.get(position));
	}

	/**
	 * The id is only the position, so after removeFile an id can point to a different node.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWebDav holder;
		boolean isfile = false;
		WebDavNode course = nodeList.get(position);
		// A fresh holder and row are inflated on every call, and the passed convertView is
		// replaced.
		holder = new ViewWebDav();
		try {
			convertView = mInflater.inflate(R.layout.webdav_item, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.displayname);
			holder.size = (TextView) convertView.findViewById(R.id.sizefile);
			holder.date = (TextView) convertView.findViewById(R.id.datefile);
			holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
			convertView.setTag(holder);
		} catch (Exception ex) {
			if (DEBUG)
				Log.e("SHEET", "errore qui " + ex.toString());
		}
		// Any exception while binding is printed, and the row is returned as far as it was filled.
		try {
			convertView.setVisibility(View.VISIBLE);
			isfile = course.isFile();
			String myTitle = course.getDisplayName().trim();
			holder.title.setText(myTitle);
			String titolo = holder.title.getText().toString();
			if (!commonFunction.isTablet()) {
				if (DEBUG)
					Log.d("test", "prima ='" + titolo
							+ "' dopo='" + utilities.trimStringToLength(titolo, 40) + "'");
				// Phones cut the title to 40 characters with trimStringToLength. On tablets the
				// full trimmed display name is kept.
				titolo = utilities.trimStringToLength(titolo, 40); // max 40 caratteri
			}
			holder.title.setText(titolo);
			holder.size.setText(isfile ? String.valueOf(course.getLength()) : "");
			final int resIcon = utilities
					.getIconResource((isfile ? myTitle : "file.folder"));
			holder.icon.setImageDrawable(null);
			holder.icon.setImageDrawable(context.getResources().getDrawable(
					resIcon));
			// The extension test is done in lowercase, so "PHOTO.JPG" also gets a thumbnail.
			String ext = myTitle.toLowerCase();
			if (ext.endsWith(".jpg") || ext.endsWith(".png")
					|| ext.endsWith(".gif")) {
				if (commonFunction.isDEBUG) {
					Log.e("test", "SONO IN POS 0 - mostro sempre folder");
				}

				final String[] creo = currentApp.getUserServer().getLogin();
				final String token = currentApp.getUserServer()
						.getAuthorization();
				// creo[0] and creo[1] are the two login values from getLogin. They are passed with
				// the token, the node link and ThumbSize to build the thumbnail URL.
				String getIcoUrl = commonFunction.getWebDavThumb(creo[0],
						creo[1], token, course.getLink(),
						String.valueOf(commonFunction.ThumbSize));
				// ImageLoader loads the thumbnail asynchronously, and it replaces the type icon
				// set above once it arrives.
				ImageLoader.getInstance().displayImage(getIcoUrl, holder.icon);
			}
			DateFormat dt = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT);
			holder.date.setText(isfile ? dt.format(course.getDate()) : "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	static class ViewWebDav {
		TextView title;
		TextView size;
		TextView date;
		ImageView icon;
	}
}

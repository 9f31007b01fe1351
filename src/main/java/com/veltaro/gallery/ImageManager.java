package com.veltaro.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.veltaro.gallery.gallery.IImage;
import com.veltaro.gallery.gallery.IImageList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Lists the device's pictures and videos from the MediaStore.
 */
public class ImageManager {

	public enum DataLocation { ALL }

	private static final int INCLUDE_IMAGES = 1;
	private static final int INCLUDE_VIDEOS = 4;
	private static final int SORT_ASCENDING = 1;

	private static final String[] PROJECTION = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.TITLE, MediaStore.Images.ImageColumns.BUCKET_ID,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN };

	/**
	 * inclusion: INCLUDE_IMAGES and/or INCLUDE_VIDEOS bits; sort SORT_ASCENDING = oldest first by
	 * date taken, otherwise newest first; bucketId null = every bucket.
	 */
	public static IImageList makeImageList(ContentResolver cr, DataLocation location, int inclusion, int sort, String bucketId) {
		ImageList list = new ImageList();
		if ((inclusion & INCLUDE_IMAGES) != 0) list.load(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bucketId);
		if ((inclusion & INCLUDE_VIDEOS) != 0) list.load(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bucketId);
		final int order = sort == SORT_ASCENDING ? 1 : -1;
		Collections.sort(list.images, new Comparator<Image>() {
			public int compare(Image a, Image b) {
				return order * (a.dateTaken < b.dateTaken ? -1 : a.dateTaken == b.dateTaken ? 0 : 1);
			}
		});
		return list;
	}

	private static class Image implements IImage {
		Uri uri;
		String dataPath, title, bucketId, bucketName;
		long dateTaken;

		public String getDataPath() {
			return dataPath;
		}

		public String getTitle() {
			return title;
		}
	}

	private static class ImageList implements IImageList {
		final ArrayList<Image> images = new ArrayList<Image>();

		void load(ContentResolver cr, Uri base, String bucketId) {
			Cursor c = cr.query(base, PROJECTION, bucketId == null ? null : MediaStore.Images.ImageColumns.BUCKET_ID + " = ?",
					bucketId == null ? null : new String[] { bucketId }, null);
			if (c == null) return;
			try {
				while (c.moveToNext()) {
					Image img = new Image();
					img.uri = Uri.withAppendedPath(base, c.getString(0));
					img.dataPath = c.getString(1);
					img.title = c.getString(2);
					img.bucketId = c.getString(3);
					img.bucketName = c.getString(4);
					img.dateTaken = c.getLong(5);
					images.add(img);
				}
			} finally {
				c.close();
			}
		}

		public int getCount() {
			return images.size();
		}

		public IImage getImageAt(int i) {
			return i >= 0 && i < images.size() ? images.get(i) : null;
		}

		public IImage getImageForUri(Uri uri) {
			for (Image img : images)
				if (img.uri.equals(uri)) return img;
			return null;
		}

		public int getImageIndex(IImage img) {
			return images.indexOf(img);
		}

		public boolean removeImage(IImage image) {
			return images.remove(image);
		}

		public boolean removeImageAt(int i) {
			return i >= 0 && i < images.size() && images.remove(i) != null;
		}

		public HashMap<String, String> getBucketIds() {
			HashMap<String, String> ids = new HashMap<String, String>();
			for (Image img : images)
				ids.put(img.bucketId, img.bucketName);
			return ids;
		}

		public boolean isEmpty() {
			return images.isEmpty();
		}

		public void close() {
			images.clear();
		}
	}
}

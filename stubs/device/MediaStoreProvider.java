// Stands in for the device's media store (Android's MediaProvider, authority "media"), which Robolectric
// lacks: it answers queries of the pictures and videos tables (content://media/external/images/media and
// .../video/media) with the pictures or videos in the folder the system property device.media names.
// Tests and the start command register it: Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "_data", "title", "bucket_id", "bucket_display_name", "datetaken", "mime_type" };
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "mov", "avi", "webm");

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Only the "bucket_id = ?" selection is understood; the sort order is by file name. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String kind = path.size() > 1 ? path.get(1) : "";
		List<String> exts = "images".equals(kind) ? IMAGES : "video".equals(kind) ? VIDEOS : null;
		MatrixCursor c = new MatrixCursor(projection == null ? COLUMNS : projection);
		String dir = System.getProperty("device.media");
		// Only the folder's own files are listed; subfolders are not searched, unlike the real
		// media store, which indexes them too.
		File[] files = dir == null || exts == null ? null : new File(dir).getAbsoluteFile().listFiles();
		if (files == null)
			return c;
		Arrays.sort(files);
		// _id is the file's position among all sorted entries, skipped ones included, so ids can
		// have gaps.
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			String bucket = String.valueOf(f.getParent().toLowerCase().hashCode());
			if (!f.isFile() || !exts.contains(ext) || selection != null && !bucket.equals(selectionArgs[0]))
				continue;
			Object[] row = new Object[c.getColumnCount()];
			for (int k = 0; k < row.length; k++) {
				String col = c.getColumnName(k);
				row[k] = col.equals("_id") ? Long.valueOf(i + 1) : col.equals("_data") ? f.getPath()
						: col.equals("title") ? name.substring(0, name.length() - ext.length() - 1) : col.equals("bucket_id") ? bucket
						: col.equals("bucket_display_name") ? f.getParentFile().getName() : col.equals("datetaken") ? Long.valueOf(f.lastModified())
						: col.equals("mime_type") ? ("images".equals(kind) ? "image/" : "video/") + (ext.equals("jpg") ? "jpeg" : ext) : null;
			}
			c.addRow(row);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

/*
 * Holds one remote file entry: name, URL, size in bytes, modified date, thumbnail and share URLs,
 * sv, real path and a WebDAV flag. Text input is made tolerant: a size that does not parse becomes
 * 0, and an empty or unparseable date becomes the current time. getSize and getTextDate format
 * values for display. writeToParcel and the private Parcel constructor move every field except
 * sv-independent order changes, in one fixed sequence.
 */
package com.veltaro.dati;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileNode implements Parcelable {
	private static final long serialVersionUID = -5442986628894534824L;
	protected String _filename = "";
	protected String _url = "";
	protected double _size = 0;
	protected Date _datemod = null;
	protected String _thumburl = "";
	protected String _shareurl = "";
	protected String _sv = "";
	protected String _realpath = "";
	protected boolean _isWebDav = false;

	public FileNode() {

	}

	/**
	 * The size is parsed from text, and any parse failure leaves it at 0. The date goes through
	 * decodeDate, so sv and realpath start empty.
	 */
	public FileNode(String filename, String url, String size, String datemod,
			String thumb, String share) {
		_filename = filename;
		_url = url;
		_size = 0;
		try {
			_size = Double.parseDouble(size);
		} catch (Exception ex) {
			_size = 0;
		}
		_datemod = decodeDate(datemod);
		_thumburl = thumb;
		_shareurl = share;
		_sv = "";
		_realpath = "";
	}
	
	public void setIsWebDav(boolean iswebdav) {
		_isWebDav = iswebdav;
	}

	public boolean getIsWebDav() {
		return _isWebDav;
	}


	/**
	 * Parses the pattern yyyy-MM-dd HH:mm:ss. A blank string, or one that fails to parse, yields
	 * the current time instead of null.
	 */
	private Date decodeDate(String date) {
		Date d = null;
		String s = date.trim();
		try {
			if (s.length() > 0) {
				SimpleDateFormat curFormater = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				d = curFormater.parse(s);
			} else
				d = new Date();
		} catch (Exception ex) {
			d = new Date();
		}
		return d;
	}

	public void setDate(String date) {
		Date datemod = decodeDate(date);
		this._datemod = datemod;
	}

	public void setDatefromDate(Date date) {
		this._datemod = date;
	}

	public void setName(String name) {
		this._filename = name;
	}

	public void setSV(String sv) {
		this._sv = sv;
	}

	public void setRealPath(String rp) {
		this._realpath = rp;
	}

	public void setUrl(String url) {
		this._url = url;
	}

	public void setSizeByte(double size) {
		this._size = size;
	}

	/**
	 * A size that does not parse, such as "abc", leaves the size at 0 rather than keeping the
	 * previous value.
	 */
	public void setSize(String size) {
		this._size = 0;
		try {
			this._size = Double.parseDouble(size);
		} catch (Exception ex) {
			this._size = 0;
		}
	}

	public void setThumb(String thumb) {
		this._thumburl = thumb;
	}

	public void setShareLink(String share) {
		this._shareurl = share;
	}

	public String getName() {
		return this._filename;
	}

	public String getSV() {
		return this._sv;
	}

	public String getRealPath() {
		return this._realpath;
	}

	public Date getDate() {
		return this._datemod;
	}

	/**
	 * Returns an empty string when no date is set. Otherwise it formats the date in the locale's
	 * short date and time style.
	 */
	public String getTextDate() {
		String s = "";
		if (this._datemod == null)
			s = "";
		else {
			DateFormat dt = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT);
			s = dt.format(this._datemod);
		}
		return s;
	}

	public String getThumb() {
		return this._thumburl;
	}

	public String getShareUrl() {
		return this._shareurl;
	}

	public String getUrl() {
		return this._url;
	}

	/**
	 * Uses strict greater-than tests, so exactly 1024 bytes shows as "1024 b", while 1536 gives
	 * 1536/1024 = 1.5, shown as "1.5 kb". The divisions are floating point because _size is a
	 * double.
	 */
	public String getSize() {
		return (this._size > 1048576 ? String.valueOf(Math
				.round(this._size / 1048576 * 100) / 100.0)
				+ " mb" : (this._size > 1024 ? String.valueOf(Math
						.round(this._size / 1024 * 100) / 100.0)
						+ " kb" : String.valueOf(Math.round(this._size)) + " b"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this._filename);
		dest.writeString(this._sv);
		dest.writeString(this._realpath);
		dest.writeString(this._thumburl);
		dest.writeString(this._shareurl);
		dest.writeString(this._url);
		dest.writeDouble(this._size);
		// The date is stored as epoch milliseconds and the WebDAV flag as 1 or 0. Both are decoded
		// in the same positions by FileNode(Parcel).
		dest.writeLong(this._datemod.getTime());
		dest.writeInt(_isWebDav ? 1 : 0);
	}

	public static final Parcelable.Creator<FileNode> CREATOR = new Parcelable.Creator<FileNode>() {
		public FileNode createFromParcel(Parcel in) {
			return new FileNode(in);
		}

		public FileNode[] newArray(int size) {
			return new FileNode[size];
		}
	};

	/**
	 * Must read the fields in exactly the order writeToParcel writes them: six strings, the size,
	 * the date in milliseconds, then the flag.
	 */
	private FileNode(Parcel in) {
		this._filename = in.readString();
		this._sv = in.readString();
		this._realpath = in.readString();
		this._thumburl = in.readString();
		this._shareurl = in.readString();
		this._url = in.readString();
		this._size = in.readDouble();
		this._datemod = new Date(in.readLong());
		this._isWebDav = in.readInt()==1;
	}

}

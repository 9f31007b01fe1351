/*
 * Holds one album entry as seven strings: title, content URL, thumbnail, link, share URL, pc and
 * path. The fields start as empty strings, and plain setters and getters expose them. The entry
 * can travel in a Parcel: writeToParcel writes the seven strings in a fixed order, and CREATOR's
 * createFromParcel reads them back through the private constructor.
 */
package com.veltaro.dati;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumNode implements Parcelable {
	private static final long serialVersionUID = -5442986628894564824L;
	private String _title = "";
	private String _content = "";
	private String _thumb = "";
	private String _link = "";
	private String _share = "";
	private String _pc = "";
	private String _path = "";

	public AlbumNode() {

	}

	public void setPC(String tmp) {
		this._pc = tmp;
	}

	public void setPath(String tmp) {
		this._path = tmp;
	}

	public void setTitle(String tmp) {
		this._title = tmp;
	}

	public void setContent(String tmp) {
		this._content = tmp;
	}

	public void setShareUrl(String tmp) {
		this._share = tmp;
	}

	public void setThumb(String tmp) {
		this._thumb = tmp;
	}

	public void setLink(String tmp) {
		this._link = tmp;
	}

	public String getTitle() {
		return this._title;
	}

	public String getContent() {
		return this._content;
	}

	public String getThumb() {
		return this._thumb;
	}

	public String getLink() {
		return this._link;
	}

	public String getShareUrl() {
		return this._share;
	}

	public String getPC() {
		return this._pc;
	}

	public String getPath() {
		return this._path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this._title);
		dest.writeString(this._content);
		dest.writeString(this._thumb);
		dest.writeString(this._link);
		dest.writeString(this._share);
		dest.writeString(this._pc);
		dest.writeString(this._path);
	}

	/**
	 * Android uses this CREATOR to rebuild AlbumNode objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<AlbumNode> CREATOR = new Parcelable.Creator<AlbumNode>() {
		public AlbumNode createFromParcel(Parcel in) {
			return new AlbumNode(in);
		}

		public AlbumNode[] newArray(int size) {
			return new AlbumNode[size];
		}
	};

	/**
	 * Reads in the same order writeToParcel writes: title, content, thumb, link, share, pc, path.
	 */
	private AlbumNode(Parcel in) {
		this._title = in.readString();
		this._content = in.readString();
		this._thumb = in.readString();
		this._link = in.readString();
		this._share = in.readString();
		this._pc = in.readString();
		this._path = in.readString();
	}

}

/*
 * Describes one file-browser entry: name, path, size, and directory and system flags. The
 * two-argument constructor makes a system entry with size 0 that is not a directory. The
 * four-argument one makes a non-system entry with the given size and directory flag. decodeSize
 * turns a byte count into text in b, kb or mb, with up to two decimals.
 */
package com.veltaro.dati;

public class FileBrowserItem {

	private String _path, _name;
	private boolean _isdirectory, _system;
	private long _size;

	public FileBrowserItem(String name, String path) {
		_name = name;
		_path = path;
		_isdirectory = false;
		_size = 0;
		_system = true;
	}

	public FileBrowserItem(String name, String path, long size, boolean isdirectory) {
		_name = name;
		_path = path;
		_size = size;
		_isdirectory = isdirectory;
		_system = false;
	}

	public String getPath() {
		return _path;
	}

	public String getName() {
		return _name;
	}

	public String getSize() {
		return decodeSize(_size);
	}

	public boolean IsDirectory() {
		return _isdirectory;
	}

	public boolean IsSystem() {
		return _system;
	}

	public String toString() {
		return _name;
	}

	/**
	 * At or above 1048576 the count is shown in mb, and at or above 1024 in kb. Rounding to
	 * hundredths gives, for example, 1536 becoming 1.5 kb and 1024 becoming 1.0 kb. Smaller counts
	 * are shown as bytes, such as 500 b.
	 */
	public static final String decodeSize(long mysize) {
		return mysize >= 1048576 ? String.valueOf(Math.round(mysize / 1048576.0 * 100) / 100.0) + " mb" : (mysize >= 1024 ? String.valueOf(Math.round(mysize / 1024.0 * 100) / 100.0)
				+ " kb" : String.valueOf(Math.round(mysize) + " b"));
	}
}

/*
 * Declares one callback, onEndShare, which takes two flags, key strings, a FileNode and path
 * strings.
 */
package com.veltaro.dati;

public interface EndShareListener {
	public void onEndShare(boolean notModed, boolean isNew, String key, String old, FileNode file, String sv, String path);
}

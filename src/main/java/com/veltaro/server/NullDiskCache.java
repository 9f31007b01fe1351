/*
 * Implements DiskCache with nothing stored: every lookup misses, exists is false, store,
 * invalidate, clear and cleanup do nothing, and the save path is empty.
 */
package com.veltaro.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Disk cache used when no storage is available: it keeps nothing.
 */
public class NullDiskCache implements DiskCache {

	@Override
	public File getFile(String key) {
		return null;
	}

	@Override
	public InputStream getInputStream(String key) throws IOException {
		// Throws instead of returning null, so callers that read a stream must handle IOException.
		throw new IOException("NullDiskCache: no entry " + key);
	}

	@Override
	public void store(String key, InputStream is) {
	}

	@Override
	public void store(String key, String content) {
	}

	@Override
	public boolean exists(String key) {
		return false;
	}

	@Override
	public String getCurrentSavePath() {
		return "";
	}

	@Override
	public void invalidate(String key) {
	}

	@Override
	public void clear() {
	}

	@Override
	public void cleanup() {
	}
}

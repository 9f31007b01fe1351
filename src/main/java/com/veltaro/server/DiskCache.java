/*
 * Contract for a key-addressed file cache: look up or open an entry, store from a stream or a
 * string, test existence, invalidate one key, and clear or trim all entries.
 */
package com.veltaro.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {

	public File getFile(String key);
	
	public InputStream getInputStream(String key) throws IOException;
	
	
	public void store(String key, InputStream is);
	
	public void store(String key, String content);

	public boolean exists(String key);	
	
	public String getCurrentSavePath();

	public void invalidate(String key);
	
	public void clear();
	
	public void cleanup();
}

/*
 * Keeps string and stream payloads as ".txt" files under one cache directory, keyed by a name with
 * a fixed percent-encoded prefix stripped. Each constructor creates the directory plus a
 * ".nomedia" marker. If that fails, mStorageDirectory stays null, getFile returns null and
 * getFilePath returns an empty string, so later stores do nothing. getFile and getFilePath pick
 * the directory on each call: the cache directory while external storage is mounted, otherwise
 * temporaryPath. exists reports an entry only for ten minutes after its last write. cleanupSimple
 * trims the directory on construction, cleanup drops tiny files and clear empties it.
 */
package com.veltaro.server;

import android.os.Environment;
import android.util.Log;

import com.veltaro.utility.Base64;
import com.veltaro.utility.commonFunction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;

public class BaseDiskCache implements DiskCache {

	private static final String TAG = "BaseDiskCache";
	private static final boolean DEBUG = commonFunction.isDEBUG;
    private static final String NOMEDIA = ".nomedia";
    /**
     * Files of this many bytes or fewer are deleted by cleanup.
     */
    private static final int MIN_FILE_SIZE_IN_BYTES = 100;
    /**
     * Entry lifetime in milliseconds: 600 * 1000 = 600,000 ms, i.e. ten minutes, measured by
     * exists from the file's last-modified time.
     */
    private static final int EXPIRE_FILE_OFFSET = 600*1000;
    /**
     * Null when directory creation failed; the methods that check it then return null or an empty
     * string, or do nothing.
     */
    private File mStorageDirectory;    
    /**
     * Fallback directory used in place of mStorageDirectory whenever external storage is not
     * mounted.
     */
    private String temporaryPath;    

    /**
     * Places the cache at <external storage>/<dirPath>/<name>; for example, dirPath "app" and name
     * "cache" give ".../app/cache". Any exception, including those thrown by createDirectory,
     * leaves mStorageDirectory null.
     */
    BaseDiskCache(String dirPath , String name, String tmpPath){
    	try {    		
    		temporaryPath = tmpPath;
    		final File baseDirectory = new File(
    		Environment.getExternalStorageDirectory(), dirPath);
    		final File storageDirectory = new File(baseDirectory, name);
    		createDirectory(storageDirectory);
    		mStorageDirectory = storageDirectory;
    	} catch (Exception e) {    		
    		if(DEBUG)Log.e(TAG, "problema SDCARD, USO altro environmnt");
    	}    		
    	// Runs even when setup failed; cleanupSimple does nothing without a directory.
    	cleanupSimple();
    }
    
    
    /**
     * With useabsolute false the directory is dirPath/name/name, e.g. ("/data", "c") gives
     * "/data/c/c". With useabsolute true, name alone is the path and dirPath is only logged. Setup
     * failures are swallowed, as in the other constructor.
     */
    BaseDiskCache(String dirPath , String name, String tmpPath, boolean useabsolute){
    	
    	if(DEBUG)Log.d(TAG, "Avvio base Disk Caching..."+"\n"+ 
    							"dirPath:"+"\n"+ dirPath +"\n"+    								    							
    							"Name:\t"+name+"\n"+
    							"tmpPath:\t"+tmpPath+"\n"+
    							"UseAbsolute:\t"+useabsolute);
    	try {    		
    		
    		temporaryPath = tmpPath;
    		
    		if(useabsolute==false){    		
    		
    		
    		final File baseDirectory = new File(dirPath,name);
    		final File storageDirectory = new File(baseDirectory, name);
    		createDirectory(storageDirectory);
    		mStorageDirectory = storageDirectory;
    		} else {
    			if(DEBUG)Log.d(TAG, "USO ABSOLUE");    			
    			
    			final File storageDirectory = new File(name);
    			createDirectory(storageDirectory);
    			mStorageDirectory = storageDirectory;
    			
    		}
    	} catch (Exception e) {    		    		
    		if(DEBUG)Log.e(TAG, "problema SDCARD, USO altro environmnt");
    	}    		
    	cleanupSimple();
    }    


	@Override
	public boolean exists(String key) {
		if(DEBUG)Log.d(TAG, "File esiste?:"+getFilePath(key));
		File fileS = getFile(key);		
		
		if(fileS != null) {
			
			// The age test runs before the existence test: a file older than EXPIRE_FILE_OFFSET is
			// reported absent though it is still on disk. File.lastModified returns 0 for a
			// missing file, so that case also returns false here.
			if(System.currentTimeMillis() - fileS.lastModified() > EXPIRE_FILE_OFFSET){
				if(DEBUG)Log.d(TAG, "File Scaduto...:" + fileS.getAbsolutePath());
				return false;
			}
			return fileS.exists();			
		} else
			return false;
	}

	/**
	 * Builds <dir>/<key>.txt without touching the disk; for example, key "abc" with the cache at
	 * "/sdcard/app/cache" yields "/sdcard/app/cache/abc.txt". Returns null only when no cache
	 * directory was set up.
	 */
	@Override
	public File getFile(String key) {
		if (mStorageDirectory == null) {
        	return null;
		}
        
        // The storage state is read on every call, so the same key can map to different
        // directories as storage is mounted or unmounted.
        final String state = Environment.getExternalStorageState();
        String baseFilename = mStorageDirectory.toString();
        String suffix = ".txt";
        String baseCommonDirectory = temporaryPath; //-- Problema sdcard, uso altro environmen
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        
        	baseCommonDirectory = baseFilename; //--		
        } 
        
        //-- Rimuovo l encoding...
        if (key.startsWith("https%3A%2F%2Fapps.filecloud.example%2Ff%2F")){
        	// The prefix test means replace only runs when the key begins with the prefix; replace
        	// then removes every occurrence, not just the leading one.
        	key = key.replace("https%3A%2F%2Fapps.filecloud.example%2Ff%2F", "");
        }
        
        final File file = new File(baseCommonDirectory + File.separator + key + suffix);
        return file;
	}	
	/**
	 * Same path rule as getFile, returned as a string; gives "" instead of null when there is no
	 * cache directory, which store(String, String) uses as its signal to skip writing.
	 */
	public String getFilePath(String key) {
		String result;
		if (mStorageDirectory == null) {
        	result =  "";
		} else {
		        
		    final String state = Environment.getExternalStorageState();
		    String baseFilename = mStorageDirectory.toString();
		    String suffix = ".txt";
		    String baseCommonDirectory = temporaryPath; //-- Problema sdcard, uso altro environmen
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		    
		    	baseCommonDirectory = baseFilename; 
		    }
		    
		    //-- Rimuovo l encoding...
	    	if (key.startsWith("https%3A%2F%2Fapps.filecloud.example%2Ff%2F")){
	        	key = key.replace("https%3A%2F%2Fapps.filecloud.example%2Ff%2F", "");
	        }
		    
		    result =  baseCommonDirectory + File.separator + key + suffix;
		}
	    return result;
	}


	@Override
	public InputStream getInputStream(String key) throws IOException {
		if(DEBUG)Log.d(TAG, "getInputStream:"+getFilePath(key));
		// Opens the file without the expiry check in exists, so an expired entry still on disk
		// remains readable; a missing file raises FileNotFoundException.
		return new FileInputStream(getFile(key));
	}
		
	
	/**
	 * Default-level deflate in 100-byte chunks, then Base64; if UTF-8 encoding fails,
	 * the input is returned unchanged.
	 */
	public String compressString(String dato){
		
		
		Deflater compresso = new Deflater();//per la compressione di default
		byte[] output = new byte[100];
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		
		try {
			compresso.setInput(dato.getBytes("UTF-8"));
			compresso.finish();
			// Each deflate call fills at most the 100-byte buffer, so the loop repeats until
			// finish() has flushed all output; e.g. 250 compressed bytes take three passes of 100,
			// 100 and 50.
			while (!compresso.finished()) {
				int n = compresso.deflate(output);
				compressed.write(output, 0, n);
			}
		} catch (UnsupportedEncodingException e) {
			return dato;
		} finally {
			// end() frees the deflater's native memory; being in finally, it also runs on the
			// early return.
			compresso.end();
		}
		
		return Base64.encodeBytes(compressed.toByteArray());

	}

	/**
	 * Copies the stream into the key's file in reads of up to 1024 bytes until read returns 0 or
	 * -1. On an IOException the partial file is closed and deleted, so no truncated entry remains.
	 * The caller keeps ownership of is and must close it.
	 */
	@Override
	public void store(String key, InputStream is) {
		if(DEBUG)Log.d(TAG, "store stream. key: " + key);
		
		//-- Rimuovo l encoding...
    	if (key.startsWith("https%3A%2F%2Fapps.filecloud.example%2Ff%2F")){
        	key = key.replace("https%3A%2F%2Fapps.filecloud.example%2Ff%2F", "");
        }
    	
		InputStream bis = new BufferedInputStream(is);
		final File file = getFile(key);
		// Null means no cache directory, so the stream is left unread.
		if (file == null) {
			return;
		}
		OutputStream bos = null;
    	try {		
			bos = new BufferedOutputStream(new FileOutputStream(file));
			if(DEBUG)Log.d(TAG, "store: " + key);
			final byte[] b = new byte[1024];
			int count;
			int total = 0;
			while((count = bis.read(b)) > 0) {
				if(DEBUG)Log.d(TAG, "store byte: " + total);
				bos.write(b, 0, count);
				total += count;
			}
			// Closing flushes the buffered output; it sits inside the try so a flush failure also
			// reaches the delete path.
			bos.close();
			if(DEBUG)Log.d(TAG, "store complete: " + key);
		} catch (IOException e) {
			if(DEBUG)Log.d(TAG, "store failed to store: " + key, e);
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ignored) {
				}
			}
			file.delete();
		}
	}

	/**
	 * Writes the text through a PrintStream, replacing any earlier content of the file.
	 */
	@Override
	public void store(String key, String content) {
		if(DEBUG)Log.d(TAG, "store string. key: " + key);
		
		//-- Rimuovo l encoding...
		if (key.startsWith("https%3A%2F%2Fapps.filecloud.example%2Ff%2F")){
    		key = key.replace("https%3A%2F%2Fapps.filecloud.example%2Ff%2F", "");
    	}
		
		PrintStream ps = null;
		try {
			if(DEBUG)Log.d(TAG, "Sto per salvare: " + getFilePath(key));
			if(DEBUG)Log.d(TAG, "Contenuto: " + content.length());
			
			try {
				String toSavePath = getFilePath(key);
				
				// An empty path means no cache directory exists, so nothing is written; the
				// finally block still runs but finds ps null.
				if (toSavePath.length() == 0){
					return;
				}
				ps = new PrintStream(new FileOutputStream(toSavePath));
				ps.print(content);
			} catch (FileNotFoundException e) {
				
				// A missing parent directory or an unwritable path surfaces as
				// FileNotFoundException, which is only logged, so callers get no signal of
				// failure.
				if(DEBUG)Log.d(TAG, "store2 impossibile scrivere file: " + e);
			}
			
			if(DEBUG)Log.d(TAG, "store2 complete: " + key);
		} finally {
			if(ps != null){
				ps.close();
			}
		}
	}

	/**
	 * Deletes the entry's file; File.delete simply returns false when the file is already gone.
	 */
	@Override
	public void invalidate(String key) {
		final File file = getFile(key);
		file.delete();
	}
	/**
	 * Removes every entry of MIN_FILE_SIZE_IN_BYTES (100) bytes or fewer, e.g. a 100-byte file
	 * goes and a 101-byte file stays; the .nomedia marker is always kept.
	 */
	@Override
	public void cleanup() {
		final String[] children = mStorageDirectory.list();
		if(children != null) {
			for(int i = 0; i < children.length; i++) {
				final File child = new File(mStorageDirectory, children[i]);
				final File nomediaFile = new File(mStorageDirectory, NOMEDIA);
				if(!child.equals(nomediaFile)) {					
					if(child.length() <= MIN_FILE_SIZE_IN_BYTES) {
						if(DEBUG)Log.d(TAG, "Deleting: " + child);
						child.delete();
					}
				}
			}
		}
	}

	/**
	 * Once the directory holds more than 1000 names, deletes the last 50 in the order File.list
	 * returns them, which is not sorted by age. With 1200 names, i runs from 1199 down to 1150,
	 * removing 50; with exactly 1000 nothing happens. The .nomedia marker is not skipped here.
	 */
	public void cleanupSimple() {
		if (mStorageDirectory != null){
			final String[] children = mStorageDirectory.list();
			if(children != null) {
				if(DEBUG)Log.d(TAG, "Found disk cache length to be: " + children.length);
				if(children.length > 1000) {
					if(DEBUG)Log.d(TAG, "Disk cache found to : " + children);
					for(int i = children.length - 1, l = i - 50; i > l; i--) {
						
						final File child = new File(mStorageDirectory, children[i]);
						if(DEBUG)Log.d(TAG, "  deleting: " + child.getName());
						child.delete();
					}
				}
			}
		}
	}

	/**
	 * Deletes every entry except .nomedia, then calls delete on the directory itself; File.delete
	 * removes a directory only when it is empty.
	 */
	@Override
	public void clear() {
		if (mStorageDirectory != null){
			String[] children = mStorageDirectory.list();
			if(children != null) {
				
				for(int i = 0; i < children.length; i++) {
					final File child = new File(mStorageDirectory, children[i]);
					final File nomediaFile = new File(mStorageDirectory, NOMEDIA);
					if(!child.equals(nomediaFile)) {					
						if(DEBUG)Log.d(TAG, "Deleting: " + child);
						child.delete();						
					}
				}
			}		
			mStorageDirectory.delete();
		}
	}
	

	/**
	 * Makes the directory and its parents if absent, logging the state of it and the two levels
	 * above, then ensures a .nomedia marker exists. Throws IllegalStateException if the marker
	 * cannot be created, and RuntimeException if the directory or marker is still missing
	 * afterwards; both constructors catch these.
	 */
	private static final void createDirectory(File storageDirectory) {
		if(!storageDirectory.exists()) {
			boolean dirCreated = storageDirectory.mkdirs();
			if(DEBUG)Log.d(TAG, "Trying to create storageDirectory: " + dirCreated);
			if(DEBUG)Log.d(TAG, "Exists: " + storageDirectory+ " " + storageDirectory.exists());
			if(DEBUG)Log.d(TAG, "State: " + Environment.getExternalStorageState());
			if(DEBUG)Log.d(TAG, "Isdir: " + storageDirectory + " " + storageDirectory.isDirectory());
			if(DEBUG)Log.d(TAG, "Readable: " + storageDirectory + " " + storageDirectory.canRead());
			if(DEBUG)Log.d(TAG, "Writable: " + storageDirectory + " " + storageDirectory.canWrite());
			
			File tmp = storageDirectory.getParentFile();
			if(DEBUG)Log.d(TAG, "Exists: " + tmp + " " + tmp.exists());
			if(DEBUG)Log.d(TAG, "Isdir: " + tmp + " " + tmp.isDirectory());
			if(DEBUG)Log.d(TAG, "Readable: " + tmp + " " + tmp.canRead());
			if(DEBUG)Log.d(TAG, "Writable: " + tmp + " " + tmp.canWrite());
			
			tmp = tmp.getParentFile();
			if(DEBUG)Log.d(TAG, "Exists: " + tmp + " " + tmp.exists());
			if(DEBUG)Log.d(TAG, "Isdir: " + tmp + " " + tmp.isDirectory());
			if(DEBUG)Log.d(TAG, "Readable: " + tmp + " " + tmp.canRead());
			if(DEBUG)Log.d(TAG, "Writable: " + tmp + " " + tmp.canWrite());
			
		}
		if(DEBUG)Log.d(TAG, "STO PER CREARE NO MEDIA...");
		final File nomediaFile = new File(storageDirectory, NOMEDIA);
		if(!nomediaFile.exists()) {
			try {
				boolean fileCreated = nomediaFile.createNewFile();
				if(DEBUG)Log.d(TAG, "Created file: " + nomediaFile  +" " +fileCreated);
			} catch (IOException e) {
				if(DEBUG)Log.d(TAG, "Unable to create .nomedia file for some reason.", e);
				throw new IllegalStateException("Unable to create nomedia file.");
			}
		}else{
			if(DEBUG)Log.d(TAG, "No media esiste..."+nomediaFile.exists()+ " ->"+ nomediaFile.getAbsolutePath());
		}
		// Needed because mkdirs reports failure by returning false rather than by throwing.
		if(!storageDirectory.isDirectory() || !nomediaFile.exists()) {
			throw new RuntimeException("Unable to create storage directory and nomedia file.");
		}
	}


	/**
	 * Absolute cache directory path, or "" when setup failed; unlike getFile, it ignores the
	 * mounted-state switch.
	 */
	@Override
	public String getCurrentSavePath() {
		return (mStorageDirectory !=null) ? mStorageDirectory.getAbsolutePath() : "";
	}
}

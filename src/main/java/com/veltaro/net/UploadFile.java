/*
 * Holds one upload's state (source Uri, credentials, token, destination path, retry and progress
 * counters) and serves the file's bytes in ranges for sending. setContent must run before any
 * read: with a non-empty path it takes the length from a local file or, in content-resolver mode,
 * from the Uri, which needs setContext first; with an empty path it keeps the given bytes in
 * memory and decides segmentation. Each mode computes a checksum over the last up to 2,000,000
 * bytes together with the length, and getFileByte then reads from whichever source was chosen. The
 * context, in-memory bytes, Uri and started flag are transient, so sourceUriString keeps the Uri
 * as text across serialization.
 */
package com.veltaro.net;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.veltaro.object.UploadDataException;
import com.veltaro.utility.utilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

public class UploadFile implements Serializable {
	
	private static final long serialVersionUID = -4259231825258134403L;
	/**
	 * Set only by the in-memory branch of setContent or by setSegmentSize, so it stays 0 in the
	 * file and Uri modes until set.
	 */
	private int _segmentSize;
	/**
	 * Starts equal to fileLength and changes afterwards only through setByteRemains.
	 */
	private int _byteremain;
	private String path;
	/**
	 * Held as an int, so the long sizes read in setContent and getPicasaFileSize are cast down to
	 * it.
	 */
	public int fileLength;
	private String[] credenziali;
	public boolean isFromShare;
	public String filename;
	private String token;
	public int progress;
	public int notificationID;
	public int currentSegment;
	private int segmentnumber;
	/**
	 * Count of finished segments, raised only by EncreaseDoneSegment.
	 */
	private int donesegment=0;
	public int arrayID;
	private String realfile;
	private transient byte[] content;
	private transient Context _contesto;
	/**
	 * Set only by setInputStreamFile; once true, getFileByte reads through the content resolver
	 * before it considers realfile or content.
	 */
	private boolean usesInputStream;
	public boolean Abort;
	public String fileUrl;
	private transient boolean isstarted=false;
	public String filePath;
	public String content64;
	/**
	 * 524288 = 512 * 1024 bytes, the segment size used for in-memory content.
	 */
	private final int Start_segmentSize = 524288;// 512 k
	/**
	 * Ten segments, 5,242,880 bytes; in-memory content longer than this is split into segments.
	 */
	final int segmentActivator = Start_segmentSize * 10;// 5Mb
	final int base64Limit = 1024*1024;//1M
	public transient Uri sourceUri;
	/**
	 * Uri non è serializzabile, quindi viene salvato anche come stringa
	 * **/
	public String sourceUriString;
	/**
	 * True only after setSegmentation(true) or when in-memory content exceeds segmentActivator;
	 * setSegmentSize clears it.
	 */
	private boolean hasSegment;

	private boolean _exceedSize;
	private long _transferredSize;
	private String mGroupName;
	private boolean mGrouped;
	private Date fileDate;
	/**
	 * Starts at 5 and drops by one for each setTentativo call, with no lower bound here.
	 */
	private int tentativi;
	private String fileChecksum;
	public boolean onlyWifi;
	
	/**
	 * fileUri must be non-null because toString is called on it; arrayID is the hash of the Uri
	 * text, so two uploads of the same Uri get the same ID.
	 */
	public UploadFile(Uri fileUri, String[] userlogin, String _token,
			String uploadpath,boolean isfromshare,boolean isgrouped,String groupname) {		
		sourceUri = fileUri;
		sourceUriString = this.sourceUri.toString();
		hasSegment = false;
		_exceedSize = false;
		segmentnumber = -1;
		fileChecksum = "";
		notificationID=-1;
		arrayID=fileUri.toString().hashCode();
		donesegment=0;
		fileDate=new Date();
		tentativi = 5;
		path = uploadpath;
		credenziali = userlogin;
		token = _token;
		donesegment=0;	
		realfile=null;
		content=new byte[0];
		usesInputStream=false;
		_contesto=null;
		progress = 0;
		Abort = false;
		isFromShare = isfromshare;
		mGrouped = isgrouped;
		mGroupName = groupname;
		onlyWifi = false;
		filePath="";
	}

	public UploadFile(Uri fileUri, String[] userlogin, String token,
			String uploadpath,boolean isfromshare) {
		// Delegates as an ungrouped upload with an empty group name.
		this(fileUri,userlogin,token,uploadpath,isfromshare,false,"");
		
	}
	public String getPath() {
		return path;
	}

	public String[] getCredenziali() {
		return credenziali;
	}

	public String getAuthCode() {
		return token;
	}

	public String getRealFile() {
		return realfile;
	}
	public void setRealFile(String filepath)
	{
		realfile=filepath;
	}

	public void EncreaseDoneSegment()
	{
		donesegment++;
	}
	public int getDoneSegment()
	{
		return donesegment;
	}

	public boolean isTooBig() {
		return _exceedSize;
	}
	public void setExceedSize(boolean value) {
		_exceedSize = value;
	}

	public void setTentativo(){
		tentativi--;
	}
	
	public int getTentativi() {
		return tentativi;
	}

	public int getSegmentSize(){
		return _segmentSize;
	}
	
	public int getByteRemains(){
		return _byteremain;
	}
	
	public void setByteRemains(int bytesended){
		_byteremain = bytesended;
	}
	
	/**
	 * Clears hasSegment only when the size is strictly larger than fileLength: with fileLength
	 * 1000, a size of 2000 clears it, while a size of 1000 leaves it unchanged.
	 */
	public void setSegmentSize(int newsize){
		_segmentSize = newsize;
		if (newsize>fileLength)
		{
			hasSegment = false;
		}
	}
	
	public boolean isSharingUpload(){
		return isFromShare;
	}

	public boolean HasSegment()
	{
		return hasSegment;
	}
	public void setSegmentation(boolean enablesegment)
	{
		hasSegment = enablesegment;
	}
	public boolean isStarted()
	{
		return isstarted;
	}
	public void setStarted(boolean value)
	{
		isstarted=value;
	}
	public boolean isGrouped() {
		return mGrouped;
	}
	public String GroupName(){
		return mGroupName;
	}
	public String getFileDate() {
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", fileDate).toString();
	}

	/**
	 * Chooses its source in this order: stream mode, then the local file in realfile, then the
	 * in-memory array. A failed file read returns an empty array, and in memory mode start + count
	 * must not pass content.length, or arraycopy throws.
	 */
	public byte[] getFileByte(int start, int count)
	{
		byte[] tmp;
		if(usesInputStream)
		{
			tmp = getFileByteFromStream(start, count);
		}else{
			if(realfile!=null)
			{
				try
				{
					tmp = (utilities.getFileByte(realfile, start, count));
				}catch(UploadDataException e)
				{
					//Ignora
					tmp = new byte[0];
				}
			}else
			{
				tmp = new  byte[count];
				System.arraycopy(content, start, tmp, 0, count);
			}
		}
		return tmp;
	}
	/**
	 * Clamps the range to the file end: fileLength 1000, start 900, count 200 gives leng 100. A
	 * fresh stream is opened and skipped on every call, so later ranges cost more, and any
	 * exception yields an empty array.
	 */
	private byte[] getFileByteFromStream(int start, int count)
	{
		byte[] tmp;
		if(_contesto==null)
		{
			Log.e("veltaroUpload", "getFileByteFromStream NOCONTESTO");
			tmp = new byte[0];
		}else
		{
			int leng;
			if((start+count)>fileLength)
			{
				leng = fileLength - start;
			}else
			{
				leng = count;
			}
			tmp = new byte[leng];
			try
			{
				InputStream inputStream = _contesto.getContentResolver().openInputStream(sourceUri);
				// posiziona lo stream all'offset richiesto
				long skipped = 0;
				// skip may move fewer bytes than asked or none, so this loops until start is
				// reached or the stream ends.
				while(skipped < start)
				{
					long n = inputStream.skip(start - skipped);
					if(n <= 0)
					{
						// A skip returning 0 falls back to reading one byte; end of stream stops the loop.
						if(inputStream.read() < 0)
						{
							break;
						}
						n = 1;
					}
					skipped = skipped + n;
				}
				// read can return fewer bytes than requested; this keeps filling until leng bytes
				// or end of stream, and any unfilled tail stays zero.
				for(int offset = 0;offset < leng;)
				{
					int numRead = inputStream.read(tmp, offset, leng - offset);
					if(numRead < 0)
					{
						break;
					}
					offset = offset + numRead;
				}
				inputStream.close();
			}catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("veltaroUpload", "getFileByteFromStream " + e.toString());
				tmp = new byte[0];

			} catch (IOException e) {
				e.printStackTrace();
				Log.e("veltaroUpload", "getFileByteFromStream " + e.toString());
				tmp = new byte[0];
			}catch(Exception ex)
			{
				ex.printStackTrace();
				Log.e("veltaroUpload", "getFileByteFromStream " + ex.toString());
				tmp = new byte[0];
			}
		}
		return tmp;

	}

	/**
	 * Needs setContext first; takes the size from the resolver's cursor, counts bytes from the
	 * stream if that fails, then builds the checksum, wrapping any failure in UploadDataException.
	 */
	private void setInputStreamFile() throws UploadDataException {
		usesInputStream=true;
		if(_contesto==null)
		{
			throw new UploadDataException("No context Set - use setContext", false, true);
		}		
		try
		{
			fileLength = -1;
			fileLength = getPicasaFileSize();
			if(fileLength == -1)
			{
				Log.e("veltaroUpload", "FileLengh By Cursor Failed..readSlowly:"+System.currentTimeMillis());
				fileLength = getPicasaFileSizeSlowly();
				Log.e("veltaroUpload", "FileLengh readed Slowly[" +System.currentTimeMillis()+ "]:" + fileLength);
			}
			_byteremain = fileLength;
			// For a 5,000,000-byte file the checksum covers bytes 3,000,000 to 4,999,999.
			if(fileLength>2000000)
			{
				byte[] lastBytecontent=getFileByteFromStream(fileLength-2000000, 2000000);
				fileChecksum = utilities.getFileCheckSum(lastBytecontent,fileLength,"ASCII");
			}else
			{
				byte[] lastBytecontent=getFileByteFromStream(0, fileLength);
				fileChecksum = utilities.getFileCheckSum(lastBytecontent,fileLength,"ASCII");
			}

		}catch(Exception e)
		{
			throw new UploadDataException("No File Found:" + e.toString(), false, true);
		}
	}

	/**
	 * Reads the "_size" column and returns the first non-negative value found; it returns -1 when
	 * there is no cursor, no such column or no row.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getPicasaFileSize()
	{
		ContentResolver resolver = _contesto.getContentResolver();
		String[] proj = { "_size" };
		Cursor cursor = resolver.query(
				this.sourceUri,
				proj,
				null,
				null, 
				null);
		int realSize = -1;
		if(cursor!=null)
		{
			int column_index = cursor.getColumnIndex("_size");
			while(cursor.moveToNext())
			{
				if(column_index > -1)
				{
					Log.d("veltaroUpload", "Get[by cursor] Lenght:" + cursor.getType(column_index) + "->" + cursor.getLong(column_index));
					realSize = (int)cursor.getLong(column_index);
				}
				if(realSize > -1)
				{
					break;
				}
			}
			cursor.close();
			return realSize;
		}else
		{
			return -1;
		}
	}
	/**
	 * Counts the bytes one read() at a time and returns -1 if the stream can't be opened or read.
	 */
	private int getPicasaFileSizeSlowly()
	{
		try
		{
			InputStream ioFile = _contesto.getContentResolver().openInputStream(sourceUri);
			int fileLeght = 0;
			for(;;)
			{
				int thisLine = ioFile.read();
				if(thisLine == -1)
				{
					break;
				}
				fileLeght++;
			}
			ioFile.close();
			return fileLeght;
		}catch (FileNotFoundException e) {
			return -1;	
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

	}
	public void setContext(Context contesto)
	{
		_contesto=contesto;
	}	
	public void setContent(byte[] contenuto,String filePath) {
		
		setContent(contenuto,filePath,false);
	}
	/**
	 * filepath must be non-null; a non-empty path selects file mode, and isPicasa switches it to
	 * content-resolver mode. Failures are logged and set isValid to false instead of throwing.
	 */
	public void setContent(byte[] contenuto,String filepath,boolean isPicasa) {
		if(filepath.length()>0){
			setRealFile(filepath);
			if(isPicasa)
			{
				try
				{
					setInputStreamFile();
				}catch(UploadDataException e)
				{
					Log.e("uploadFile","filepath="+filepath+"\nerrore="+e.toString());
					isValid=false;	
					
				}
			}else
			{
				try
				{
					fileLength =(int) utilities.getFileSize(filepath);
					_byteremain = fileLength;
					if(fileLength>2000000)
					{
						byte[] lastBytecontent=utilities.getFileByte(realfile, fileLength-2000000, 2000000);
						fileChecksum = utilities.getFileCheckSum(lastBytecontent,fileLength,"ASCII");
					}else
					{
						byte[] lastBytecontent=utilities.getFileByte(realfile, 0, fileLength);
						fileChecksum = utilities.getFileCheckSum(lastBytecontent,fileLength,"ASCII");
					}
				}catch(UploadDataException e)
				{
					Log.e("uploadFile","filepath="+filepath+"\nerrore="+e.toString());
					isValid=false;
				}
			}
		}else
		{
			// An empty path selects in-memory mode. For 6,000,000 bytes: 6,000,000 / 524,288 = 11,
			// with a remainder of 232,832, so segmentnumber is 12. Content up to 5,242,880 bytes
			// is sent as one segment the size of the content.
			_segmentSize = Start_segmentSize;
			content = contenuto;
			_byteremain=content.length;
			fileLength =content.length;
			segmentnumber = -1;
	
			if(content.length> segmentActivator)
			{
				hasSegment=true;
				segmentnumber = (content.length / Start_segmentSize)
						+ (content.length % Start_segmentSize != 0 ? 1 : 0);
			}
			else {
				_segmentSize=content.length;
			}
			fileChecksum = utilities.getFileCheckSum(content,fileLength,"ASCII");
		}
	}
	
	public String getCheckSumNew()
	{
		return fileChecksum;
	}
	public void setTransferredSize(long transferred)
	{
		_transferredSize = transferred;
	}
	public long getTransferredSize()
	{
		return _transferredSize;
	}
	/**
	 * Set to false by setContent when the length or checksum can't be read.
	 */
	public boolean isValid;
}

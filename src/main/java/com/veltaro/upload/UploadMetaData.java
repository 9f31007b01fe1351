/*
 * Defines the upload provider's authority, the table's column names, its content URIs, database
 * name and version, and MIME types. AUTHORITY is resolved once at class initialisation. It first
 * reads a constant by reflection from an instance class. If that is empty, it tries a class under
 * the package name returned by veltaroApp, keeping a literal fallback if that lookup fails. Static
 * fields initialise in textual order, so AUTHORITY must stay above the content URIs that
 * concatenate it. UploadProvider's URI matcher also reads it.
 */
package com.veltaro.upload;

import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.veltaro.app.veltaroApp;
import com.veltaro.utility.commonFunction;

import java.lang.reflect.Field;

public class UploadMetaData {
	
	private UploadMetaData(){}
	
	public static String AUTHORITY = initAuthority();
	
	private static String initAuthority()
	{
		String myAuth = getInstanceAuthority();
		
		// Only an empty instance authority falls through to the lookup below; getInstanceAuthority
		// returns an empty string when its class or field is absent.
		if(myAuth.length()<=0)
		{
			// The fallback is assigned before the try, so any exception below leaves this value in
			// place.
			myAuth = "com.veltaro.provider.Uploads";
			
			String veltaroPakage = "com.veltaro";
			
			try
			{
				veltaroPakage = veltaroApp.getVeltaroPackageName();
				// The class name is the package name plus ".upload.UploadProviderAuthority"; for
				// the default package this is the UploadProviderAuthority class in this package.
				String classeName = new StringBuilder(veltaroPakage).append(".upload.UploadProviderAuthority").toString();
				
				ClassLoader classLoader = UploadMetaData.class.getClassLoader();
				Class<?> clazz = classLoader.loadClass(classeName);
				
				if(commonFunction.isDEBUG)
					  Log.d("CHECK","Classe Trovata: "+clazz.toString());
				
				Field  field = clazz.getDeclaredField("CONTENT_AUTHORITY");
				
			    // A static field is read with a null receiver; myAuth changes only if every
			    // earlier step succeeded.
			    myAuth = field.get(null).toString();
				
				if(commonFunction.isDEBUG)
					  Log.d("CHECK","Authority ...: "+myAuth);
				
			}catch (ClassNotFoundException e)
			{
			  Log.e("CHECK","Authority ...: "+e);
			}catch (NoSuchFieldException e)
			{
			  Log.e("CHECK","Authority ...: "+e);
			}catch (IllegalArgumentException e)
			{
			 Log.e("CHECK","Authority ...: "+e);
			}
			catch (IllegalAccessException e)
			{
			 Log.e("CHECK","Authority ...: "+e);
			}
			catch (Exception e)
			{
				  Log.e("CHECK","Authority ...: "+e);
			}
			
			if(commonFunction.isDEBUG)
				  Log.d("CHECK","Authority ...: "+myAuth);
		}
		
		return myAuth;
	}
	
	/**
	 * Looks up the instance authority class by reflection; any failure is logged and an empty
	 * string is returned, so this never returns null unless the field itself holds null.
	 */
	private static String getInstanceAuthority()
	{
		
		// Starts empty so that a failed lookup returns the empty string that makes initAuthority
		// try its second lookup.
		String myAuth = "";
		String veltaroPakage = "com.veltaro";
		
		try
		{
			ClassLoader classLoader = UploadMetaData.class.getClassLoader();
			// The package is fixed here rather than taken from veltaroApp, so only the class in
			// com.veltaro.upload is tried.
			Class<?> clazz = classLoader.loadClass(new StringBuilder(veltaroPakage).append(".upload.UploadProviderAuthorityInstance").toString());
	
			if(commonFunction.isDEBUG)
				  Log.d("CHECK","Instance :Classe Trovata: "+clazz.toString());
	
			Field  field = clazz.getDeclaredField("CONTENT_AUTHORITY");
			
		    // If the field holds null, toString throws and the catch below leaves myAuth empty.
		    myAuth = field.get(null).toString();
		    if(commonFunction.isDEBUG)
				  Log.d("CHECK","Instance :Authority ...: "+myAuth);
	
		}catch (ClassNotFoundException e)
		{
		  Log.e("CHECK","Authority ...: "+e);
		}catch (NoSuchFieldException e)
		{
		  Log.e("CHECK","Authority ...: "+e);
		}catch (IllegalArgumentException e)
		{
		 Log.e("CHECK","Authority ...: "+e);
		}
		catch (IllegalAccessException e)
		{
		 Log.e("CHECK","Authority ...: "+e);
		}
		catch (Exception e)
		{
			  Log.e("CHECK","Authority ...: "+e);
		}
		
			
			
			if(commonFunction.isDEBUG)
				Log.d("CHECK","Authority ...: "+myAuth);
		
	    
		return myAuth;
	}
	
	/**
	 * Column names shared by the provider's schema, projection map and updates and by the list
	 * adapter. ID has the same "_id" value as BaseColumns._ID, which the create statement uses, so
	 * both name one column. CALCULON is absent from the provider's projection map and from
	 * UploadTableColumns.
	 */
	public class UploadsTable implements BaseColumns {
        public static final String TABLE_NAME = "tblUploads";
        public static final String ID = "_id";
        public static final String URI = "uri";
        public static final String PATH = "path";
        public static final String USER = "user";
        public static final String PASSWORD = "user_pass";
        public static final String TOKEN = "token";
        public static final String GROUP_NAME = "group_name";
        public static final String STATUS = "status";
        public static final String SHARE = "is_share";
        public static final String GROUP = "is_group";
        public static final String ONLY_WIFY = "only_wifi";
        public static final String STATUS_NR = "status_nr";
        public static final String FINISHED = "is_finished";
        public static final String FAIL = "is_fail";
        public static final String LENGTH = "file_size";
        public static final String INUPLOAD = "in_upload";
        public static final String DATE = "upload_date";
        public static final String ABORT = "is_aborted";
        public static final String CALCULON = "calculon";

        private UploadsTable(){}
    }
	/**
	 * These paths must agree with the patterns registered in UploadProvider; the progress and
	 * finish URIs need a numeric row id appended to match, and insert_new is only used as a
	 * change-notification target.
	 */
	public static Uri CONTENT_URI = Uri.parse("content://" + UploadMetaData.AUTHORITY + "/uploads");
    public static Uri CONTENT_URI_NEWFILE = Uri.parse("content://" + UploadMetaData.AUTHORITY + "/uploads/insert_new");
    public static Uri CONTENT_URI_PRE = Uri.parse("content://" + UploadMetaData.AUTHORITY + "/uploads/showpreview");
    public static Uri CONTENT_URI_CHECKEXISTS = Uri.parse("content://" + UploadMetaData.AUTHORITY + "/checkuploadexists");
    public static Uri CONTENT_URI_UPD = Uri.parse("content://" + UploadMetaData.AUTHORITY + "/uploads/progress");
    public static Uri CONTENT_URI_FINISH = Uri.parse("content://" + UploadMetaData.AUTHORITY + "/uploads/finish");
    public static Uri CONTENT_URI_DELETEALL = Uri.parse("content://" + UploadMetaData.AUTHORITY + "/uploads/deleteAll");
    // Database info
    public static String DATABASE_NAME = "mp_uploads.db";
    /**
     * Raising this makes the helper's onUpgrade drop and recreate the table, discarding every
     * stored upload.
     */
    public static int DATABASE_VERSION = 3;
    /**
     * Returned by getType for the list and single-row URIs respectively.
     */
    public static String CONTENT_TYPE_ARTICLES_LIST = "vnd.android.cursor.dir/vnd.veltaro.uploads";
    public static String CONTENT_TYPE_ARTICLE_ONE = "vnd.android.cursor.item/vnd.veltaro.uploads";
}

/*
 * Stores upload records in one SQLite table and exposes them through URIs under
 * UploadMetaData.AUTHORITY. Each call maps its URI to a code with the static matcher and branches
 * on it, so unknown URIs throw IllegalArgumentException. A preview query builds a three-part union
 * with a trailing header column that the list adapter reads to tell pending rows, a single header
 * row and finished rows apart. Updates come in three forms: a plain update, a progress increment
 * and a finish step. Successful updates notify the given URI, and delete notifies it
 * unconditionally. The open helper is created in onCreate and must exist before any other call.
 */
package com.veltaro.upload;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.veltaro.upload.UploadMetaData.UploadsTable;

import java.util.HashMap;

public class UploadProvider extends ContentProvider
{

/**
 * Matcher codes, one per registered pattern; their values only need to be distinct.
 */
private static final int            UPLOAD_TYPE_LIST      = 1;
private static final int            UPLOAD_TYPE_ONE       = 2;
private static final int            UPLOAD_TYPE_PRE       = 3;
private static final int            UPLOAD_TYPE_UPD       = 4;
private static final int            UPLOAD_TYPE_END       = 5;
private static final int            DELETE_ALL            = 6;
private static final int            UPLOAD_CHECKEXISTS           = 7;

/**
 * Created in onCreate; each data method opens its database handle through it.
 */
private UploadsDBHelper             mDbHelper;

private static final UriMatcher     sUriMatcher           = new UriMatcher(UriMatcher.NO_MATCH);
private static final HashMap<String, String> sUploadsProjectionMap;
public static final String[] UploadTableColumns;

/**
 * Runs on first use of the class and reads UploadMetaData.AUTHORITY, which triggers that class's
 * reflective authority lookup. Each '#' matches a numeric segment only, so "uploads/progress/5"
 * cannot be mistaken for a single-row URI.
 */
static
{
    sUriMatcher.addURI(UploadMetaData.AUTHORITY, "uploads", UPLOAD_TYPE_LIST);
    sUriMatcher.addURI(UploadMetaData.AUTHORITY, "uploads/#", UPLOAD_TYPE_ONE);
    sUriMatcher.addURI(UploadMetaData.AUTHORITY, "uploads/progress/#", UPLOAD_TYPE_UPD);
    sUriMatcher.addURI(UploadMetaData.AUTHORITY, "uploads/finish/#", UPLOAD_TYPE_END);
    sUriMatcher.addURI(UploadMetaData.AUTHORITY, "uploads/showpreview", UPLOAD_TYPE_PRE);
    sUriMatcher.addURI(UploadMetaData.AUTHORITY, "uploads/deleteAll", DELETE_ALL);
    sUriMatcher.addURI(UploadMetaData.AUTHORITY, "checkuploadexists", UPLOAD_CHECKEXISTS);
    
    // Identity mapping that bounds which columns a projection may name; the preview branch and
    // isValidSortOrder also check names against it before splicing them into raw SQL.
    sUploadsProjectionMap = new HashMap<String, String>();
    sUploadsProjectionMap.put(UploadsTable.ID, UploadsTable.ID);
    sUploadsProjectionMap.put(UploadsTable.URI, UploadsTable.URI);
    sUploadsProjectionMap.put(UploadsTable.USER, UploadsTable.USER);
    sUploadsProjectionMap.put(UploadsTable.PATH, UploadsTable.PATH);
    sUploadsProjectionMap.put(UploadsTable.SHARE, UploadsTable.SHARE);
    sUploadsProjectionMap.put(UploadsTable.GROUP, UploadsTable.GROUP);
    sUploadsProjectionMap.put(UploadsTable.GROUP_NAME, UploadsTable.GROUP_NAME);
    sUploadsProjectionMap.put(UploadsTable.ONLY_WIFY, UploadsTable.ONLY_WIFY);
    sUploadsProjectionMap.put(UploadsTable.STATUS, UploadsTable.STATUS);
    sUploadsProjectionMap.put(UploadsTable.STATUS_NR, UploadsTable.STATUS_NR);
    sUploadsProjectionMap.put(UploadsTable.FINISHED, UploadsTable.FINISHED);
    sUploadsProjectionMap.put(UploadsTable.FAIL, UploadsTable.FAIL);
    sUploadsProjectionMap.put(UploadsTable.LENGTH, UploadsTable.LENGTH);
    sUploadsProjectionMap.put(UploadsTable.INUPLOAD, UploadsTable.INUPLOAD);
    sUploadsProjectionMap.put(UploadsTable.DATE, UploadsTable.DATE);
    sUploadsProjectionMap.put(UploadsTable.ABORT, UploadsTable.ABORT);
    sUploadsProjectionMap.put(UploadsTable.PASSWORD, UploadsTable.PASSWORD);
    sUploadsProjectionMap.put(UploadsTable.TOKEN, UploadsTable.TOKEN);
    
    
    // Holds the projection map's columns except ABORT, in a fixed order.
    UploadTableColumns = 
    	new String[] {
    			UploadsTable.ID,
    			UploadsTable.URI,
    			UploadsTable.USER,
    			UploadsTable.PATH, 
    			UploadsTable.SHARE, 
    			UploadsTable.GROUP,
    			UploadsTable.GROUP_NAME,
    			UploadsTable.ONLY_WIFY,
    			
    			UploadsTable.PASSWORD,
    			UploadsTable.STATUS,
    			UploadsTable.STATUS_NR,
    			UploadsTable.FINISHED, 
    			UploadsTable.FAIL,
    			UploadsTable.LENGTH, 
    			UploadsTable.INUPLOAD,
    			UploadsTable.DATE,
    			UploadsTable.TOKEN 
    			};
}

@Override
public boolean onCreate()
{
    // The helper opens or creates the database file only on the first getReadableDatabase or
    // getWritableDatabase call.
    mDbHelper = new UploadsDBHelper(getContext());
    return false;
}

public SQLiteDatabase getDbHandle()
{
    // Gives callers a direct database handle, bypassing URI checks and change notifications.
    return mDbHelper.getReadableDatabase();
}

@Override
public int delete(Uri uri, String where, String[] whereArgs)
{
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    int count;
    switch (sUriMatcher.match(uri))
    {
        case UPLOAD_TYPE_LIST:
            count = db.delete(UploadsTable.TABLE_NAME, where, whereArgs);
            break;
        case UPLOAD_TYPE_ONE:
            // For "uploads/5" the segments are ["uploads", "5"]; the '#' pattern guarantees
            // digits, so concatenating the id into SQL yields a numeric comparison.
            String rowId = uri.getPathSegments().get(1);

            count = db.delete(UploadsTable.TABLE_NAME,
                        UploadsTable.ID + " = " + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
            break;

        case DELETE_ALL:
        	// Caller selection is ignored; AUTOINCREMENT ids start at 1, so "_id>0" matches every
        	// row.
        	count = db.delete(UploadsTable.TABLE_NAME, "_id>0", new String[] {});
            break;	
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    // Unlike update, this notifies even when no row was deleted.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
}

@Override
public String getType(Uri uri)
{
    String s;

    switch (sUriMatcher.match(uri))
    {
        case UPLOAD_TYPE_LIST:
            s = UploadMetaData.CONTENT_TYPE_ARTICLES_LIST;
            break;
        case UPLOAD_TYPE_ONE:
            s = UploadMetaData.CONTENT_TYPE_ARTICLE_ONE;
            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    return s;
}

@Override
public Uri insert(Uri uri, ContentValues values)
{
    // Only the list URI accepts inserts; ContentValues must be non-null.
    if (sUriMatcher.match(uri) != UPLOAD_TYPE_LIST)
    {
        throw new IllegalArgumentException("[Insert](01)Unknown URI: " + uri);
    }

    // Every column is NOT NULL and the schema has no defaults, so this column is filled in when
    // the caller omits it; every other column must come from the caller or the insert fails.
    if (values.get(UploadsTable.CALCULON) == null) {     
        values.put(UploadsTable.CALCULON, 1);
    }

    
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    // SQLiteDatabase.insert returns -1 on failure instead of throwing, which falls through to the
    // exception below.
    long rowId = db.insert(UploadsTable.TABLE_NAME, null, values);
    if (rowId > 0)
    {
        // The returned URI has the form ".../uploads/<id>", which matches the single-row pattern.
        Uri articleUri = ContentUris.withAppendedId(UploadMetaData.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(articleUri, null);
        getContext().getContentResolver().notifyChange(UploadMetaData.CONTENT_URI_NEWFILE, null);
        return articleUri;
    }

    throw new IllegalArgumentException("[Insert](02)Unknown URI: " + uri);
}

@SuppressWarnings("deprecation")
@Override
public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
{
	
    SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
    Cursor ret=null;
    int matchUri = sUriMatcher.match(uri);
    
    switch (matchUri)
    {
        case UPLOAD_TYPE_LIST:
        case UPLOAD_TYPE_PRE:
            // The list and preview codes share this setup; for the preview, the builder is only
            // used to join the union text.
            sqlBuilder.setTables(UploadsTable.TABLE_NAME);
            sqlBuilder.setProjectionMap(sUploadsProjectionMap);
            break;
        case UPLOAD_TYPE_ONE:
            sqlBuilder.setTables(UploadsTable.TABLE_NAME);
            sqlBuilder.setProjectionMap(sUploadsProjectionMap);
            sqlBuilder.appendWhere(UploadsTable.ID + " = " + uri.getPathSegments().get(1));
            break;
        // Same as the list query: the caller's selection decides which rows count as existing.
        case UPLOAD_CHECKEXISTS:
            sqlBuilder.setTables(UploadsTable.TABLE_NAME);
            sqlBuilder.setProjectionMap(sUploadsProjectionMap);
            break;    
        default:
            throw new IllegalArgumentException("QUERY Unknown URI: " + uri);
    }
    
    SQLiteDatabase db = mDbHelper.getReadableDatabase();
   
   // This branch ignores selection and selectionArgs, and it requires a non-null projection.
   if(matchUri == UPLOAD_TYPE_PRE)
    {
    	// Union of pending uploads, a single header row and finished uploads
    	String primacolonne = "";
    	String baseColumn = "";
    	String secondaColumn = "";
    	// The sort order and column names are spliced into raw SQL, so both are checked against
    	// the projection map first.
    	if(sortOrder != null && !isValidSortOrder(sortOrder))
    	{
    		throw new IllegalArgumentException("Invalid sort order " + sortOrder);
    	}
    	for(int i=0; i<projection.length; i++)
    	{
    		if(!sUploadsProjectionMap.containsKey(projection[i]))
    		{
    			throw new IllegalArgumentException("Invalid column " + projection[i]);
    		}
    		primacolonne = primacolonne + projection[i] + ", ";
    		secondaColumn = secondaColumn + projection[i] + ", ";
    		baseColumn = baseColumn + "'0' as " + projection[i] + ", ";
    	}
    	// The header column comes last in every part, which is where the adapter reads it. For
    	// projection {"_id","uri"}, the middle part is "SELECT '0' as _id, '0' as uri,  '1' as
    	// header". It has no FROM, so it yields exactly one row.
    	primacolonne = primacolonne + " '0' as header";
    	secondaColumn = secondaColumn + " '2' as header";
    	baseColumn = baseColumn + " '1' as header";
    	
		String primo = "SELECT "+primacolonne + " FROM tblUploads WHERE is_finished=0 AND is_group=0 ";
		String header = "SELECT "+baseColumn;
		String terzo = "SELECT "+ secondaColumn + " FROM tblUploads WHERE is_finished=1 ";
		
		// buildUnionQuery joins the parts with UNION, which drops duplicate rows. Sorting by
		// header first puts pending rows ('0'), then the header ('1'), then finished rows ('2').
		String query = sqlBuilder.buildUnionQuery(new String[] {primo,header,terzo,},sortOrder, null);
		ret = db.rawQuery(query, null);
  }
   else
   {	 
    	ret = sqlBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
   }
	   
 
    
    
    // The cursor is flagged for reload when this URI is notified.
    ret.setNotificationUri(getContext().getContentResolver(), uri);
    return ret;
}

private static boolean isValidSortOrder(String sortOrder)
{
    // An empty or blank order counts as valid and means no ordering.
    if (sortOrder.trim().length() == 0)
        return true;
    for (String term : sortOrder.split(","))
    {
        // Each comma-separated term must be a known column or "header", optionally followed by ASC
        // or DESC. "header ASC, _id DESC" passes. "_id COLLATE NOCASE" has three parts and fails,
        // and an empty term such as in "a,,b" fails because "" is not a column.
        String[] parts = term.trim().split("\\s+");
        if (parts.length > 2)
            return false;
        if (!sUploadsProjectionMap.containsKey(parts[0]) && !"header".equals(parts[0]))
            return false;
        if (parts.length == 2 && !parts[1].equalsIgnoreCase("ASC") && !parts[1].equalsIgnoreCase("DESC"))
            return false;
    }
    return true;
}

@SuppressLint("NewApi")
@Override
public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
{
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    boolean sendUpdate = false;
    int count = 0;
    
    switch (sUriMatcher.match(uri))
    {
        case UPLOAD_TYPE_LIST:
            count = db.update(UploadsTable.TABLE_NAME, values, where, whereArgs);
            if(count >0)
                sendUpdate = true;
            break;
        case UPLOAD_TYPE_ONE:
            String rowId = uri.getPathSegments().get(1);
            String wherePa = "";
            String[] updArgs = whereArgs;
            // When a new progress value is given, "status_nr <= ?" is added so progress cannot
            // move backward. For example, stored 300 and new 200 make 300 <= 200 false, so the
            // update changes no rows and sends no notification.
            if(values.get(UploadsTable.STATUS_NR) != null)
            {
                wherePa = UploadsTable.STATUS_NR +" <= ?";
                // The new value's placeholder comes before the caller's where clause in the SQL,
                // so it is placed first in the argument array and the caller's arguments are
                // shifted right by one.
                updArgs = new String[1 + (whereArgs == null ? 0 : whereArgs.length)];
                updArgs[0] = String.valueOf(values.get(UploadsTable.STATUS_NR));
                if(whereArgs != null)
                    System.arraycopy(whereArgs, 0, updArgs, 1, whereArgs.length);
            }
                
            count = db.update(UploadsTable.TABLE_NAME, values, UploadsTable.ID + " = " + rowId + (wherePa.length()>0 ? " AND "+wherePa : "" ) + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), updArgs);
            if(count >0)
                sendUpdate = true;
            break;
        case UPLOAD_TYPE_UPD:
            // For "uploads/progress/7" the segments are ["uploads","progress","7"], so the id is
            // at index 2.
            String rowId2 = uri.getPathSegments().get(2);
            // The increment is bound into an SQL expression, so the column is added to rather
            // than overwritten.
            SQLiteStatement stmt2 = db.compileStatement("UPDATE " + UploadsTable.TABLE_NAME + " SET " + UploadsTable.STATUS_NR + " = " + UploadsTable.STATUS_NR + " + ? WHERE " + UploadsTable.ID + " = " + rowId2 + " AND "+ UploadsTable.STATUS_NR +" <= " + UploadsTable.STATUS_NR + " + ?");
            
            // Both placeholders take the same increment. With stored 100, an increment of 50
            // stores 150; an increment of -10 makes 100 <= 90 false and changes no rows.
            stmt2.bindString(1, String.valueOf(values.get(UploadsTable.STATUS_NR)));
            stmt2.bindString(2, String.valueOf(values.get(UploadsTable.STATUS_NR)));
            count = stmt2.executeUpdateDelete();
            stmt2.close();
            if(count >0)
                sendUpdate = true;
            break;    
        case UPLOAD_TYPE_END:
        	// The values must carry FAIL; getAsInteger returning null would throw on unboxing in
        	// the comparisons below.
        	String rowId3 = uri.getPathSegments().get(2);    
        	// fare update 
        	String statement = "UPDATE "+ UploadsTable.TABLE_NAME + " SET " + UploadsTable.STATUS_NR + " = " +
        	                   ((values.getAsInteger(UploadsTable.FAIL)==1 ? "0" : UploadsTable.LENGTH))+", " +
        			           UploadsTable.STATUS + " = '" +((values.getAsInteger(UploadsTable.FAIL)!=1 ? "UPLOADED" : "FAILED")) +"', "+
        	                   UploadsTable.FAIL + " = " + values.getAsInteger(UploadsTable.FAIL) + ", "+ 
        			           UploadsTable.INUPLOAD + " = " + 0 +", "+
        	                   UploadsTable.FINISHED + " = 1 " + 
        			           " WHERE "+UploadsTable.ID +" = " + rowId3;
        	
        	// The compiled statement reports the row count, which drives the change
        	// notification.
        	SQLiteStatement stmt3 = db.compileStatement(statement);
        	count = stmt3.executeUpdateDelete();
        	stmt3.close();
        	if(count >0)
        	    sendUpdate = true;
            break;    
        default:
            throw new IllegalArgumentException("UPDATE - Unknown URI: " + uri);
    }
    
    // Notifications go out only when at least one row changed.
    if (sendUpdate)
        getContext().getContentResolver().notifyChange(uri, null);

    return count;
}

private static class UploadsDBHelper extends SQLiteOpenHelper
{
    /**
     * Each column is NOT NULL, so inserts must supply all of them. Progress is DOUBLE while the
     * adapter reads it with getInt, and the date column is read back as epoch milliseconds.
     */
    private static final String SQL_QUERY_CREATE = "CREATE TABLE " + UploadsTable.TABLE_NAME + " ("
                                                   + UploadsTable._ID       + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                   + UploadsTable.URI       + " TEXT NOT NULL, "
                                                   + UploadsTable.USER      + " TEXT NOT NULL, "
                                                   + UploadsTable.PASSWORD  + " TEXT NOT NULL, "
                                                   + UploadsTable.TOKEN     + " TEXT NOT NULL, " 
                                                   + UploadsTable.PATH      + " TEXT NOT NULL, " 
                                                   + UploadsTable.GROUP_NAME+ " TEXT NOT NULL, "
                                                   + UploadsTable.STATUS    + " TEXT NOT NULL, " 
                                                   + UploadsTable.SHARE     + " TEXT NOT NULL, " 
                                                   + UploadsTable.GROUP     + " TEXT NOT NULL, "
                                                   + UploadsTable.ONLY_WIFY+ " TEXT NOT NULL, "
                                                   + UploadsTable.STATUS_NR + " DOUBLE NOT NULL, "
                                                   + UploadsTable.FINISHED  + " SMALLINT NOT NULL, "        
                                                   + UploadsTable.FAIL      + " SMALLINT NOT NULL, "
                                                   + UploadsTable.LENGTH    + " BIGINT NOT NULL, "
                                                   + UploadsTable.INUPLOAD  + " SMALLINT NOT NULL, "
                                                   + UploadsTable.ABORT     + " SMALLINT NOT NULL, "
                                                   + UploadsTable.CALCULON  + " SMALLINT NOT NULL, "
                                                   + UploadsTable.DATE + " DATETIME NOT NULL);";
    
    private static final String SQL_QUERY_DROP   = "DROP TABLE IF EXISTS " + UploadsTable.TABLE_NAME + ";";

    public UploadsDBHelper(Context c)
    {
        // The name and version come from UploadMetaData; a version above the one stored on the
        // device triggers onUpgrade.
        super(c, UploadMetaData.DATABASE_NAME, null, UploadMetaData.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_QUERY_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {
        // Drops the table and recreates it, so every stored row is lost on upgrade.
        db.execSQL(SQL_QUERY_DROP);
        onCreate(db);
    }

}

@Override
public int bulkInsert(Uri uri, ContentValues[] values) {
	// The default implementation calls insert once per value, so each row is inserted and notified
	// separately, without a shared transaction.
	return super.bulkInsert(uri, values);
}


}

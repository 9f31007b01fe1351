/*
 * A content provider that keeps email addresses, each unique, in one SQLite table, reachable as
 * the whole list ("emails") or one row ("emails/<id>"). onCreate opens the database through the
 * nested helper and stores this instance in the static field that getMe returns. query, insert,
 * delete and update all run on that shared database handle, and all but query notify the content
 * resolver afterwards. insert returns the URI of an existing row rather than storing an address
 * twice. The getters at the end return the class constants.
 */
package com.belvator.backup.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.veltaro.provider.EmailProviderAbstract;
import com.veltaro.utility.commonFunction;

public class EmailProvider extends EmailProviderAbstract
{
	private static EmailProvider me = null;
		
	/**
	 * Returns the instance recorded by onCreate, or creates one lazily if none has been recorded
	 * yet.
	 */
	public static EmailProvider getMe(){
		if(me == null){
			Log.d("EMAILPROVIDER","Sono nullo..non inizializzato");
			me = new EmailProvider();
		}
		return me;
	}
	
	public static final String PROVIDER_NAME = "com.belvator.backup.provider.EmailProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://"+ PROVIDER_NAME + "/emails");

	
	public static final String TITLE = "email";
	public static final String DEFAULT_SORT = "email ASC";

	private static final int EMAIL = 1;
	private static final int EMAIL_ID = 2;

	/**
	 * Maps ".../emails" to EMAIL and ".../emails/<number>" to EMAIL_ID; any other URI gives
	 * NO_MATCH, which getType, delete and update reject with IllegalArgumentException, while query
	 * treats it like EMAIL.
	 */
	private static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "emails", EMAIL);
		uriMatcher.addURI(PROVIDER_NAME, "emails/#", EMAIL_ID);
	}

	//---for database use---
	private static final String DATABASE_NAME = "VeltaroEmail";
	private static final String DATABASE_TABLE = "emails";
	public static final String _ID = "_id";
	/**
	 * Raising this value makes onUpgrade run on existing installs, which drops and recreates the
	 * table.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * The unique constraint would make a plain insert of a repeated address fail; insert avoids
	 * that by looking the address up first.
	 */
	private static final String DATABASE_CREATE =
		"create table emails (_id integer primary key autoincrement, email text unique not null);";

	private SQLiteDatabase emailsDB;
	public static final String[] PROJECTION = new String[]{_ID, TITLE};


	

	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.d("SHEET","Create database:"+DATABASE_CREATE);
			// creo la tabella delle email per l'autocompletamento
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d("SHEET","Upgrading database from version " + oldVersion 
					+ " to "
					+ newVersion + ", which will destroy all old data");
			// The table is dropped whatever oldVersion is, so every upgrade discards all stored
			// addresses.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() 
	{
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		/**
		 * Create a write able database which will trigger its 
		 * creation if it doesn't already exist. 
		 */
		emailsDB = dbHelper.getWritableDatabase();
		Log.d("SHEET","prov abilitato");
		me = this;
		// Returns true only when getWritableDatabase produced a handle; storing this in me lets
		// getMe hand out the system-created instance.
		return (emailsDB == null)? false:true;
	}

	@Override
	public String getType(Uri uri) 
	{
		String ret ="";
		switch (uriMatcher.match(uri))
		{
		case EMAIL:
			ret =  "vnd.android.cursor.dir/vnd."+commonFunction.getDefaultFolder()+".emails ";
			break;
		case EMAIL_ID:
			ret = "vnd.android.cursor.item/vnd."+commonFunction.getDefaultFolder()+".emails ";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(DATABASE_TABLE);

		// For a single row, the second path segment becomes the restriction, e.g. ".../emails/7"
		// adds "_id = 7", which the builder combines with any caller selection.
		if (uriMatcher.match(uri) == EMAIL_ID){
			//---se richiesto un singolo record---
			sqlBuilder.appendWhere(_ID + " = " 
					+ uri.getPathSegments().get(1));
		}
		// With no sort order, rows come back sorted by the email column in SQLite's default
		// ascending order.
		if (TextUtils.isEmpty(sortOrder))
			sortOrder = TITLE;

		Cursor c = sqlBuilder.query(
				emailsDB, 
				projection, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				sortOrder);
		//---register to watch a content URI for changes---
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	
	{
		
		//	---add a new emails---
		String email =values.getAsString(TITLE);
		// Looks for a row with the same address, passed as a bound argument; String.valueOf turns
		// a missing value into the text "null".
		Cursor c = emailsDB.query(
				DATABASE_TABLE, 
				PROJECTION, 
				TITLE+"=?", 
				new String[]{String.valueOf(email)}, 
				null, 
				null, 
				null);
		Uri _uri = null;
		
		// con count mi accorgo se esiste l'email
		if(c.getCount()>0){
			// controllo se l'email è stata già inserita 
			c.moveToFirst();
			long xID = c.getLong(0);
			c.close();
			_uri = ContentUris.withAppendedId(CONTENT_URI, xID);
			Log.d("SHEET","email giˆ esistente");
		}
		else{
			c.close();
			long rowID = emailsDB.insert(DATABASE_TABLE, "", values);
			// controllo se l'inserimento è andato a buon fine
			if (rowID > 0){
				_uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
				return _uri;
			}
			else{
				// Reached when insert reports no valid row id, e.g. when values has no email,
				// which the not-null column rejects.
				throw new SQLException("Failed to insert row into " + uri);
			}
		}
		return _uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		int count = 0;

		switch (uriMatcher.match(uri))
		{
		case EMAIL:
			count = emailsDB.delete(
					DATABASE_TABLE, 
					selection, 
					selectionArgs);
			break;

		case EMAIL_ID:
			String id = uri.getPathSegments().get(1);
			// The id is joined with any caller selection in parentheses, e.g. ".../emails/5" with
			// "email=?" gives "_id = 5 AND (email=?)".
			count = emailsDB.delete(
					DATABASE_TABLE,                     
					_ID +  " = " + id + 
					(!TextUtils.isEmpty(selection) ? " AND (" + 
							selection + ')' : ""), 
							selectionArgs);
			break;

		default: 
			throw new IllegalArgumentException("Unknown URI " + uri);    
		}

		// Observers of the URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, 
			String[] selectionArgs) 
	{
		int count = 0;

		switch (uriMatcher.match(uri)){
		case EMAIL:
			count = emailsDB.update(
					DATABASE_TABLE, 
					values,
					selection, 
					selectionArgs);
			break;

		case EMAIL_ID:
			// Same restriction as in delete: the row id from the path, ANDed with the caller's
			// selection when one is given.
			count = emailsDB.update(
					DATABASE_TABLE, 
					values,
					_ID + " = " + uri.getPathSegments().get(1) + 
					(!TextUtils.isEmpty(selection) ? " AND (" + 
							selection + ')' : ""), 
							selectionArgs);
			break;

		default: 
			throw new IllegalArgumentException("Unknown URI " + uri );        
		}

		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * These overrides expose the class constants through instance methods.
	 */
	@Override
	public String getPROVIDER_NAME() {
		return PROVIDER_NAME;
	}

	@Override
	public Uri getCONTENT_URI() {
		return CONTENT_URI;
	}

	@Override
	public String getID() {
		return _ID;
	}

	@Override
	public String getTitle() {
		return TITLE;
	}

	@Override
	public String[] getProjection() {
		return PROJECTION;
	}

	@Override
	public String getDefaultSort() {
		return DEFAULT_SORT;
	}
}

/*
 * Abstract cursor-backed adapter whose subclasses must also supply filtering; its constructor only
 * passes the context and cursor to CursorAdapter.
 */
package com.veltaro.provider;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.Filterable;

public abstract class EmailProviderAdapterAbstract extends CursorAdapter implements Filterable {


	 public EmailProviderAdapterAbstract(Context context, Cursor c) {
		super(context, c);		
	}

}

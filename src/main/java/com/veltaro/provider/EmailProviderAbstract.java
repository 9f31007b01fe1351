/*
 * Base for content providers that also expose a content URI, an ID, a title, a column projection,
 * a default sort order and a provider name.
 */
package com.veltaro.provider;

import android.content.ContentProvider;
import android.net.Uri;

abstract public class EmailProviderAbstract extends ContentProvider{
	 
	 abstract public Uri getCONTENT_URI();
	 abstract public String getID();
	 abstract public String getTitle();
	 abstract public String[] getProjection();
	 abstract public String getDefaultSort(); 
	 abstract public String getPROVIDER_NAME();
	 
}

package com.belvator.backup.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaro.provider.EmailProviderAdapterAbstract;

/**
 * Cursor adapter that shows stored emails in a one-line dropdown and filters them by prefix.
 */
public class EmailProviderAdapter extends EmailProviderAdapterAbstract
{
	private static EmailProviderAdapter me = null;
	private ContentResolver mContent;
	private TextView mName;
	
	/**
	 * Returns the most recently constructed adapter, or null if none has been built yet.
	 */
	public static EmailProviderAdapter getMe(){
		return me;
	}
	
    public EmailProviderAdapter(Context content, Cursor c)
    {
    	super(content,c);
        mContent = content.getContentResolver();
        me = this;
    } 
    
    /**
     * Creo una View gerarchica. Al LinearLayOut metto in dentro il testo.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // The inflated text view is wrapped in a vertical layout; bindView relies on it being
        // child 0.
        LinearLayout ret = new LinearLayout(context);
        mName = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        ret.setOrientation(LinearLayout.VERTICAL);
        
        int nameIdx = cursor.getColumnIndexOrThrow(EmailProvider.TITLE);
        String name = cursor.getString(nameIdx);
        
        mName.setText(name);
        ret.addView(mName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return ret;
    }

    /**
     * Associo alla vista l'email.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Throws if the cursor lacks the email column, so queries must include it.
        int nameIdx = cursor.getColumnIndexOrThrow(EmailProvider.TITLE);
        String name = cursor.getString(nameIdx);
        
        ((TextView)((LinearLayout)view).getChildAt(0)).setText(name);
    }
    
    /**
     * Definisco la stringa che verrà scritta nel campo di testo
     */
    @Override
    public String convertToString(Cursor cursor)
    {
    	 // This value is what gets written into the text field when a suggestion is picked.
    	 int numCol = cursor.getColumnIndexOrThrow(EmailProvider.TITLE);
         String number = cursor.getString(numCol);
        return number;
    }
    
    /**
     * Associo il cursore che il modello verrà utilizzato per associare la
     * stringa a quanto è stato inserito nel campo di testo. 
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        // A filter query provider set on the adapter overrides the built-in prefix query.
        if (getFilterQueryProvider() != null)
        {
            return getFilterQueryProvider().runQuery(constraint);
        }

        StringBuilder buffer = null;
        String[] args = null;
        if (constraint != null)
        {
            buffer = new StringBuilder();
            // Null emails are excluded because UPPER on null would never match the pattern.
            buffer.append(EmailProvider.TITLE+" IS NOT NULL AND ");
            // Note the "glob" operator is not the same as "like". Glob is
            // shell style quoting ('*' matched a range of characters).
            buffer.append("UPPER(");
            buffer.append(EmailProvider.TITLE);
            buffer.append(") GLOB ?");
            // Both sides are upper-cased so matching ignores case; "abc" becomes pattern "ABC*",
            // matching any email starting with abc. Glob wildcards typed by the user are not
            // escaped.
            args = new String[] { constraint.toString().toUpperCase() + "*" };
        }
        // imposto l'URI da queryare. Viene ritrovato dal campo CONTENT_URI importato da EmailProvider
        return mContent.query(EmailProvider.CONTENT_URI, EmailProvider.PROJECTION,
        		buffer == null ? null : buffer.toString(), args, EmailProvider.DEFAULT_SORT);
    } 
}

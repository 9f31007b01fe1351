/*
 * Binds one row of an upload cursor to a list item, showing either a section header or an upload's
 * progress. The header flag comes from the cursor's last column, which the provider's preview
 * union query fills with '0', '1' or '2'; only '1' marks the header. Other rows turn the stored
 * byte counts into a size and percentage line, which is replaced by a date or a failure message
 * once the row is finished or failed.
 */
package com.veltaro.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltaro.R;
import com.veltaro.upload.UploadMetaData.UploadsTable;
import com.veltaro.utility.utilities;

import java.util.Date;

public class UploadCursorItemAdapter extends SimpleCursorAdapter{

	public UploadCursorItemAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		
	}
    
	/**
	 * Every view's visibility is set in both branches because list items are recycled and may
	 * still carry the other branch's state.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView titolo = (TextView)view.findViewById(R.id.textView1);
		TextView titolo2 = (TextView)view.findViewById(R.id.textView_head);
		
		TextView progresso_info = (TextView)view.findViewById(R.id.textView2);
		ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);
        ImageView image = (ImageView)view.findViewById(R.id.imageView1);
        Button cancelBtm = (Button)view.findViewById(R.id.button1);
        
        String x = cursor.getString(cursor.getColumnIndex(UploadsTable.URI));
        Uri filePath = Uri.parse(x);
        
        // When the stored URI text is empty, the raw text is shown; otherwise utilities resolves a
        // display name from the parsed URI.
        if(filePath.toString().length()>0)
        {
        	titolo.setText(utilities.getUploadFileName(filePath, context));
        }
        else
        {
        	titolo.setText(x);
        }
        
        // The last column is the "header" marker produced by the preview query
        boolean isHeader = false;
        String mHeader =  cursor.getString(cursor.getColumnCount()-1);
        
        // The marker is text, so it is compared as a string; each branch of the preview union sets
        // a literal there, so this column is never null for that query.
        if(mHeader.equals("1"))
        {
        	isHeader =  true;
        }
        
        if(isHeader){
        	titolo2.setText(context.getResources().getString(R.string.upload_recent));
        	titolo.setVisibility(View.GONE);
        	titolo2.setVisibility(View.VISIBLE);
        	progresso_info.setVisibility(View.GONE);
        	progresso_info.setVisibility(View.GONE);
        	cancelBtm.setVisibility(View.GONE);
        	image.setVisibility(View.GONE);
        	progressBar.setVisibility(View.GONE);
        	titolo2.setBackgroundColor(context.getResources().getColor(R.color.semitrasparent));
        	titolo2.setTextColor(context.getResources().getColor(R.color.white));
        }
        else{
        	titolo.setVisibility(View.VISIBLE);
        	titolo2.setVisibility(View.GONE);
        	progresso_info.setVisibility(View.VISIBLE);
        	progresso_info.setVisibility(View.VISIBLE);
        	progressBar.setVisibility(View.VISIBLE);
        	cancelBtm.setVisibility(View.VISIBLE);
        	image.setVisibility(View.VISIBLE);
        	
	        int finito     =   cursor.getInt(cursor.getColumnIndex(UploadsTable.FINISHED));
	        int fallito    =   cursor.getInt(cursor.getColumnIndex(UploadsTable.FAIL));
	        int lung       =   cursor.getInt(cursor.getColumnIndex(UploadsTable.LENGTH));
	        int progresso  =   cursor.getInt(cursor.getColumnIndex(UploadsTable.STATUS_NR));
	        // For example, progresso 512 and lung 2048 give 25.0, and the status reads "2.00kb. -
	        // 25.00%;"; with lung 0 the double division yields NaN or Infinity rather than
	        // throwing.
	        double percentuale = ((double)progresso / (double)lung)*100;
	        String status = String.format("%.2f", (lung/(double)1024))+"kb. - "+ String.format("%.2f",percentuale) +"%;" ;
	        if(finito == 1)
	        {
	        	progressBar.setVisibility(View.GONE);
	        	// The date column is read as epoch milliseconds.
	        	Date dt = new java.util.Date(cursor.getLong(cursor.getColumnIndex(UploadsTable.DATE)));
	        	status = context.getResources().getString(R.string.uploaded) + " @" +dt.toLocaleString();
	        }
	        // Checked after the finished case, so a row flagged both finished and failed shows the
	        // failure message.
	        if(fallito == 1)
	        {
	        	progressBar.setVisibility(View.GONE);
	        	status = context.getResources().getString(R.string.upload_failed);
	        }
	        
	        progresso_info.setText(status);
	        progressBar.setMax(100);
	        // The percentage is rounded onto a 0..100 bar; a finished upload has status_nr equal
	        // to file_size after the finish update, giving 100.
	        progressBar.setProgress((int)Math.round(percentuale));
        
	        // This overrides the VISIBLE set above, so the button ends hidden on every progress
	        // row.
	        cancelBtm.setVisibility(View.GONE);
	        
        }
		
	}
	
	
	
}

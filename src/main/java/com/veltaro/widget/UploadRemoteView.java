/*
 * Builds a notification layout that holds one nested row per uploading file, each showing an icon,
 * a "name - percent%" label and a progress bar. AddFileToList creates a row, appends it to the
 * status container and records it with the file's ID in items. UpdateFileView later finds that row
 * by ID to move its bar.
 */
package com.veltaro.widget;

import android.annotation.TargetApi;
import android.util.Log;
import android.widget.RemoteViews;

import com.veltaro.R;
import com.veltaro.object.notifiche;
import com.veltaro.utility.commonFunction;

import java.util.ArrayList;

public class UploadRemoteView   extends RemoteViews {

	/**
	 * Rows are kept in the order they were added. Lookups scan the list and stop at the first
	 * matching ID, so with a duplicate ID only the earliest row is ever updated.
	 */
	private ArrayList<RemoteViewMan> items = new ArrayList<RemoteViewMan>();
	private String currentPackage;
	
	public UploadRemoteView(String packageName, int layoutId) {
		super(packageName, layoutId);
		currentPackage = packageName;
	}

	public void updateNotifica(int id, int progress)
	{
	}
	
	@TargetApi(7)
	public void AddFileToList(notifiche file)
	{
		//CREO IL NUOVO OGGETTO.
		RemoteViewMan figlio = new RemoteViewMan();
		figlio.vista = new RemoteViews(currentPackage,
				R.layout.notification_upload_item);
		//AGGIORNO I CAMPI
		figlio.vista.setImageViewResource(R.id.status_icon, commonFunction.getDrawableIcon());
		figlio.vista.setTextViewText(R.id.status_text, file.getFile()+" - "+file.getProgress()+"%");
		// The bar's maximum is fixed at 100, so getProgress is read as a percentage.
		figlio.vista.setProgressBar(R.id.status_progress, 100, file.getProgress(), false);
		figlio.id = file.getFileID();
		
		// The row is attached to this layout before it is stored, so every entry in items is
		// already part of the layout.
		this.addView(R.id.status_container, figlio.vista);
		
		items.add(figlio);
	}
	
	public void UpdateFileView(notifiche file)
	{
		//SEARCH FOR ID
			for (RemoteViewMan vista : items) {
				if(file.getFileID()==vista.id)
				{
					//TROVATO!
					vista.vista.setProgressBar(R.id.status_progress, 100, file.getProgress(), false);
					break;
				}
			}
			
		Log.d("NOTIFICATION_SERVICE", "Aggiornata!");
	}

	private void removeFileFromList(notifiche file) {
		
		for (RemoteViewMan vista : items) {
			if(file.getFileID()==vista.id)
			{
				//TROVATO!
				Log.d("NOTIFICATION_SERVICE", "Eliminata-Dovrei Eliminare!");
				break;
			}
		}
		
		Log.d("NOTIFICATION_SERVICE", "Eliminata!");
	}
	
	
	class RemoteViewMan
	{
		RemoteViews vista;
		int id;
	}
	
}

/*
 * Binds a list of AlbumNode items to Android list rows, each showing a thumbnail loaded by the
 * shared ImageLoader and a title chosen by view mode. The list comes from the constructor or grows
 * through addFile. A context must be set, by constructor or setContext, before rows are drawn,
 * because the inflater comes from it. The static getAlbumTitle, which PhotoAdapter also uses,
 * turns date titles into month and year labels.
 */
package com.veltaro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.AlbumNode;
import com.veltaro.object.ImageViewTouchBase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlbumAdapter extends BaseAdapter {

	public enum viewmode {
		YEAR,MONTH,LIST
	}
	protected Context context;
	protected veltaroApp currentApp;
	protected  ArrayList<AlbumNode> nodeList=null;	
	protected LayoutInflater mInflater;
	protected viewmode mViewmode;
  
	/**
	 * Returns the same list object as getList, not a new list, so edits made by the caller change
	 * what the adapter shows.
	 */
	public ArrayList<AlbumNode> copyList()
	{
		return nodeList;
	}
	public ArrayList<AlbumNode> getList()
	{
		return nodeList;
	}
	public void setViewMode(viewmode ViewMode)
	{
		mViewmode=ViewMode;
	}
	public AlbumAdapter(){
		context=null;
		currentApp=null;
		nodeList=null;
		mViewmode=viewmode.LIST;
	}
	public AlbumAdapter ( Context context, veltaroApp _currentapp, ArrayList<AlbumNode> courses, LayoutInflater layout ){
		this.context = context;
		currentApp=_currentapp;
		ImageLoader.getInstance().clearMemoryCache();
	    this.nodeList = courses;
	    this.mInflater = LayoutInflater.from(context);     
	 }

	 public void setContext (Context context,  veltaroApp _currentapp )
	 {
		 this.context = context;
		 currentApp=_currentapp;
		 this.mInflater = LayoutInflater.from(context);
	 }

	 /**
	  * Creates the list on first use, so an adapter built with the no-argument constructor can be
	  * filled one item at a time.
	  */
	 public void addFile(AlbumNode current)
	 {
		 if(nodeList==null)
			 nodeList= new 	ArrayList<AlbumNode>();
		 nodeList.add(current);
	 }
	
	 @Override
	 public int getCount () {
		 return nodeList==null ? 0 : nodeList.size();
	 }
	
	 /**
	  * With no list this returns the boxed Integer 0 rather than an AlbumNode; getCount reports 0
	  * in that case.
	  */
	 @Override
	 public Object getItem ( int position ) {
		 return nodeList==null ? 0 : nodeList.get(position);
	 }

	 @Override
	 public long getItemId ( int position ) {
		 return position;
	 }

	 @Override
	 public View getView (final int position, View convertView, ViewGroup parent) {
		 final AlbumNode course = nodeList.get(position);
		 ViewYear holder;
		 if ( convertView == null ) 
		 {
			 holder = new ViewYear();
			 try
			 {
				 convertView = mInflater.inflate(R.layout.albumlist_item, null);
				 holder.title = (TextView) convertView.findViewById(R.id.titleView1);
				 holder.icon = (ImageViewTouchBase) convertView.findViewById(R.id.imageView1);
				 convertView.setTag(holder);
			 }
			 catch(Exception ex)
			 {
				 Log.e("SHEET","errore qui "+ex.toString());
			 }

		 } 
		 else 
		 {
			 holder = (ViewYear) convertView.getTag();
		 }
		 if(context!=null)
		 {
			 holder.title.setBackgroundColor(context.getResources().getColor(R.color.black));			 
		 }
		
		 try {
			 switch(mViewmode)
			 {
				 case MONTH:
				 {
					 holder.title.setText(getAlbumTitle(course.getTitle().trim()));
					 break;
				 }
				 case LIST:
				 {
					 holder.title.setVisibility(View.GONE);	
					 break;
				 }
				 default:
					 holder.title.setText(course.getTitle().trim());	 
			 }
			 holder.title.setText(getAlbumTitle(course.getTitle().trim()));
			 DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
			 holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			 holder.icon.setBackgroundColor(Color.TRANSPARENT);
			 ImageLoader.getInstance().displayImage(course.getThumb(), holder.icon);
		 } catch (Exception e) {
			 e.printStackTrace();
	     }
		 return convertView;
	 }
/**
 * Turns a dash-separated date title into a month and year. "2013-09-21" builds
 * GregorianCalendar(2013, 8, 21), with the month lowered by one because Calendar months start at
 * zero, then formats it as MMM yyyy, such as Sep 2013 in an English locale. "2013-09" uses day 10
 * instead. Titles without a dash, or with parts that fail to parse, come back unchanged because
 * the exception is swallowed.
 */
public static String getAlbumTitle(String tmp)
{
	try {
		if( tmp.indexOf('-') > -1) {
			android.text.format.DateFormat df = new android.text.format.DateFormat();
			String[] date = tmp.split("-");
			// 2013-09 OPPURE 2013-09-21 - gestione di appoggio
			if (date.length > 2) {
				Calendar dd = new GregorianCalendar(Integer.valueOf(date[0]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[2]));
				tmp = df.format("MMM yyyy", dd).toString();
			} else if (date.length == 2) {
				Calendar dd = new GregorianCalendar(Integer.valueOf(date[0]), Integer.valueOf(date[1]) - 1, 10);
				tmp = df.format("MMM yyyy", dd).toString();
			}
		}
	}catch (Exception ex)
		{}
	return tmp;
}
	/**
	 * Empties the list under a lock on the list object, shrinks its capacity, then drops cached
	 * images. With no list, nothing is cleared, not even the cache.
	 */
	public void clearItem()
	{
		if(nodeList!=null)
		{
			synchronized (nodeList){
				nodeList.clear();
				nodeList.trimToSize();
			}
			ImageLoader.getInstance().clearMemoryCache();
		}
	}
	public void clearCache()
	{
		ImageLoader.getInstance().clearMemoryCache();
	}
	static class ViewYear {
		ImageViewTouchBase icon;
		TextView title;
	}
}

/*
 * Album grid adapter built on AlbumAdapter that adds optional fixed cell sizes, a click callback
 * and a stored range of visible positions. getView sizes each new cell from the caller's grid size
 * or from the grid_album_item dimension plus caption room, then binds the title and thumbnail by
 * view mode. A tap goes from the icon's tag to onPhotoClick and on to the listener set with
 * setPhotoClick.
 */
package com.veltaro.adapter;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.AlbumNode;
import com.veltaro.server.PhotoClick;
import com.veltaro.utility.utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PhotoAdapter extends AlbumAdapter {
	private PhotoClick listener;
	private int firstVisible=-1;
	private int lastVisible=-1;
	private float _gridW,_gridH;
	
	/**
	 * Sizes of -1 select the fallback in getView: full width, with a height taken from the
	 * dimension resource.
	 */
	public PhotoAdapter(){
		context=null;
		currentApp=null;
		nodeList=null;
		_gridW=-1.0f;
		_gridH=-1.0f;
	}
    
    
   
	 /**
	  * These constructors set context, which getView needs for context.getResources.
	  */
	 public PhotoAdapter ( Context context, veltaroApp _currentapp, ArrayList<AlbumNode> courses, LayoutInflater layout ){
		    this.context=context;
		    this.currentApp=_currentapp;
		    this.nodeList = courses;
		    this.mInflater = LayoutInflater.from(context);
	 }
	 public PhotoAdapter ( Context context, veltaroApp _currentapp, ArrayList<AlbumNode> courses, LayoutInflater layout , float gridW, float gridH){
		    this.context=context;
		    this.currentApp=_currentapp;
		    this.nodeList = courses;
		    this.mInflater = LayoutInflater.from(context);
		    _gridW=gridW;
		    _gridH=gridH;
	 }
	 
	 /**
	  * Resets the range stored by setVisible to -1, -1.
	  */
	 @Override
	 public void setViewMode(AlbumAdapter.viewmode ViewMode)
	 {
		 super.setViewMode(ViewMode);
		 firstVisible=-1;
		 lastVisible=-1;
	 }
	 
	 public void setVisible(int first, int last)
	 {
		 firstVisible=first;
		 lastVisible=last;
	 }
	 
	 public void setContext (Context context, veltaroApp _currentapp, float gridW, float gridH ){
		 super.setContext(context, _currentapp);
		 _gridW=gridW;
		 _gridH=gridH;
	 }

	/**
	 * Does nothing without a listener; any exception thrown by the listener is logged instead of
	 * reaching the click handler.
	 */
	public void onPhotoClick(int posizione) {
		try {
			if (listener != null) {
				listener.onPhotoClick(posizione);
			}
		} catch (Exception ex) {
			Log.e("SHEET", "Errore load Image:"+ex);
		}
	}
	public void setPhotoClick(PhotoClick list) {
		listener = list;
	}

	@Override
	public ArrayList<AlbumNode> getList()
	{
		return nodeList;
	}
 @Override
	  public View getView (int position, View convertView, ViewGroup parent) {
		View view=null;
		 if(nodeList!=null)
		 {
			 if(position>=0 && position<nodeList.size())
			 {
				 final AlbumNode course = nodeList.get(position);
				 int versioneAnd = Build.VERSION.SDK_INT;
				 // The caption allowance is 20 dp in YEAR and MONTH modes and 0 in LIST, converted
				 // to pixels for the display. At density 2.0 the 20 dp become 40 px added to the
				 // grid_album_item height.
				 float addText, griglia180 = context.getResources().getDimensionPixelSize(R.dimen.grid_album_item);
				 switch(mViewmode)
				 {
					 case YEAR:
						 addText=20;
						 break;
					 case MONTH:
						 addText=20;
						 break;
					 default:
						 addText =0;
						 break;
				 }
				 addText = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, addText, context.getResources().getDisplayMetrics());
				 PhotoView holder;
				 if (convertView == null) {
					 holder = new PhotoView();
					 try {
						 convertView = mInflater.inflate(R.layout.album_item, null);
						 // The fixed cell size is used only when both sizes exceed -1. Layout
						 // params are set only at first inflation, so later size changes reach
						 // only new cells.
						 if (_gridW > -1.0f && _gridH > -1.0f)
							 convertView.setLayoutParams(new AbsListView.LayoutParams(Math.round(_gridW), Math.round(_gridH)));
						 else
							 convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(griglia180+addText)));
						 holder.title = (TextView) convertView.findViewById(R.id.photo_title);
						 holder.icon = (ImageView) convertView.findViewById(R.id.photo_thumb);
						 convertView.setTag(holder);
					 } catch (Exception e) {

					 }
				 }
				 else {
					 holder = (PhotoView) convertView.getTag();
				 }
				 try {
					 // The position is kept as text in the icon's tag and rewritten on every bind,
					 // so a recycled cell reports its current position when tapped.
					 holder.icon.setTag(String.valueOf(position));
					 holder.icon.setOnClickListener(new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 onPhotoClick(Integer.parseInt(v.getTag().toString()));
						 }
					 });
					 holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
					 holder.title.setVisibility(View.VISIBLE);
					 switch (mViewmode) {
						 case MONTH: {
							 holder.title.setText(utilities.Capitalize(getAlbumTitle(course.getTitle().trim())));
							 break;
						 }
						 case LIST: {
							 holder.title.setVisibility(View.GONE);
							 break;
						 }
						 default:
							 holder.title.setText(utilities.Capitalize(course.getTitle().trim()));
					 }
					 ImageLoader.getInstance().displayImage(course.getThumb(), holder.icon);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
				 view = convertView;
			 }
			 else {
				 // An out-of-range position is logged, and null is returned.
				 Log.e("ERROR", "PhotoAdapter fuori dai limiti:" + position + ", Max: " + nodeList.size());
			 }
		 }

			
	   return view;
	  }
	  static class PhotoView {
	        ImageView icon;
	        TextView title;
	    }
	 
	  /**
	   * Rebuilds a URL with each query value URL-encoded as UTF-8: p?a=1&b=x y becomes
	   * p?a=1&b=x+y, with the first pair keeping its ? inside the key. Pairs without a value
	   * vanish, only the text between the first and second = is kept, and a query with no & is
	   * dropped, leaving just the path.
	   */
	  static String normalizeUrl(String tmp)
	 {
		String s = tmp.trim();
		  if (s.indexOf("?") > -1) {
			  String x = s.substring(s.indexOf("?"));
			  s = s.substring(0, s.indexOf("?"));
			  if (x.indexOf("&") > -1) {
				  String[] xp = x.split("&");
				  for (int i = 0, l = xp.length; i < l; i++) {
					  String[] xTmp = xp[i].split("=");
					  if(xTmp.length>=2) {
						  try {
							  xp[i] = (i>0?"&":"") + xTmp[0] + "=" + URLEncoder.encode(xTmp[1], "UTF-8");
						  } catch (UnsupportedEncodingException e) {
							  xp[i] = "";
						  }
					  } else {
						  xp[i] = "";
					  }
					  s += xp[i];
				  }
			  }
		  }
		 return s;
	 }
	  
	  /**
	   * Keeps the trimmed text before the first bar, so "Summer | Lake" gives "Summer".
	   */
	  static String getTitle(String tmp)
	 {
		  if (tmp.indexOf("|")>-1) {
			  tmp = tmp.substring(0, tmp.indexOf('|'));
		  }
		 return tmp.trim();
	 }
	  	 
}

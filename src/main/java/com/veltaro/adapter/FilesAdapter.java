/*
 * Fills file_list_item rows from a list of FileNode entries: the name as the title, the size and a
 * short date-time as the subtitle, and a thumbnail loaded by the shared ImageLoader with a size
 * limit added to its URL. The list comes from the constructor or from addFile. setContext or the
 * full constructor must run first, because getView inflates through the inflater built from the
 * context.
 */
package com.veltaro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.FileNode;
import com.veltaro.utility.commonFunction;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;

public class FilesAdapter extends BaseAdapter
{
	  private Context context;
	  private veltaroApp currentApp;
	  private ArrayList<FileNode> nodeList=null;
	 
	  private LayoutInflater mInflater;
		
	  public FilesAdapter(){
			context=null;
			currentApp=null;
			nodeList=null;
	 }
	 public FilesAdapter ( Context context, veltaroApp _currentapp, ArrayList<FileNode> courses, LayoutInflater layout ){
		    this.context = context;
		    currentApp=_currentapp;
		    this.nodeList = courses;
		    this.mInflater = LayoutInflater.from(context);
	  }
	 
	 public void setContext (Context context, veltaroApp _currentapp )
	 {
		 this.context = context;
		 currentApp=_currentapp;
		 this.mInflater = LayoutInflater.from(context);
	 }
	 
	 public void addFile(FileNode current)
	 {
		 if(nodeList==null)
			 nodeList= new 	ArrayList<FileNode>();
		 nodeList.add(current);
	 }
	 
	 
	  @Override
	  public int getCount() {
	   return nodeList==null ? 0 : nodeList.size();
	  }
	  @Override
	  public Object getItem(int position) {
	   return nodeList==null ? 0 : nodeList.get(position);
	  }
	  @Override
	  public long getItemId(int position) {
	   return position;
	  }
	  /**
	   * A position beyond the list size gets an empty placeholder View. Otherwise the row is
	   * recycled through the ViewHolder in convertView's tag, and errors while filling it are
	   * printed.
	   */
	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	   View view=null;
	    if(position>nodeList.size())
	    	view= new View(context);
	    else
	    {
	    	final FileNode course = nodeList.get(position);
	    	 ViewHolder holder;
	    	 if (convertView == null) {
	 	        
	 	        	holder = new ViewHolder();
	 	            
	 	        	try
	     			{
	     					convertView = mInflater.inflate(R.layout.file_list_item, null);
	     					holder.title = ( TextView ) convertView.findViewById ( R.id.titleView1 );
	     				     holder.subtitle = ( TextView ) convertView.findViewById ( R.id.titleView2);
	     				    holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
	     					convertView.setTag( holder );
	     			}
	     			catch(Exception e)
	     			{
	     				
	     			}
	 	        } 
	 	        else 
	 	        {
	 	            holder = (ViewHolder) convertView.getTag();
	 	        }
	    	 
	    	 try {
	    		 holder.title.setText ( course.getName() );
	 	        // The subtitle reads as the size, a bar, then the date in the default locale's
	 	        // SHORT date and time style.
	 	        DateFormat dt= DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
	 	       holder.subtitle.setText(course.getSize() + " | " + dt.format(course.getDate())); 
	 	       
	 	      String thumb = course.getThumb();
	 	      // Adds a maxsize parameter only when the URL lacks one in any letter case. The
	 	      // leading ampersand expects an existing query, so img?id=5 becomes img?id=5&maxsize=
	 	      // followed by commonFunction.ThumbSize.
	 	      if (thumb.toLowerCase().indexOf("maxsize")==-1) {
	 	    	  thumb += "&maxsize=" + String.valueOf(commonFunction.ThumbSize);
	 	      }
	 	      ImageLoader.getInstance().displayImage(thumb, holder.icon);
	    	 } catch (Exception e) {
	    		 e.printStackTrace();
	         }
	   view=convertView;
	  }
	    return view;
	  }
	 
	  /**
	   * Drops cached images first, then empties the list while holding its lock. The list object
	   * itself stays, so anything sharing it sees it empty.
	   */
	  public void clearItems()
	  { 
		ImageLoader.getInstance().clearMemoryCache();  
		
		if(nodeList!=null)
		{
			synchronized (nodeList){
				nodeList.clear();
			}
		}
	  }
	  static class ViewHolder {
	        ImageView icon;
	        TextView title;
	        TextView subtitle;
	    }
	}

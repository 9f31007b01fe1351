/*
 * Shows a list of FileBrowserItem entries, each drawn as a FilesBrowserAdapterView built in code.
 * The list comes from the constructor or grows through addFile, and a context must be set before
 * rows are drawn.
 */
package com.veltaro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veltaro.app.veltaroApp;
import com.veltaro.dati.FileBrowserItem;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserAdapter extends BaseAdapter
{
	  private Context context;
	  private veltaroApp currentApp;
	  private List<FileBrowserItem> nodeList=null;
	  public FileBrowserAdapter(){
			context=null;
			currentApp=null;
			nodeList=null;
	 }
	 public FileBrowserAdapter ( Context context, veltaroApp _currentapp, List<FileBrowserItem> directoryEntries  ){
		    this.context = context;
		    currentApp=_currentapp;
		    this.nodeList = directoryEntries;
	  }
	 
	 public void setContext (Context context, veltaroApp _currentapp ){
		 this.context = context;
		 currentApp=_currentapp;
	 }
	 
	 public void addFile(FileBrowserItem current)
	 {
		 if(nodeList==null)
			 nodeList= new 	ArrayList<FileBrowserItem>();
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
	   * Builds a new row view on every call and ignores convertView, so no row is recycled. The
	   * row reads its density from the context set earlier.
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    FileBrowserItem course = nodeList.get(position);
	    FilesBrowserAdapterView view=new FilesBrowserAdapterView(context, course );
	   return view;
	  }
	 
	}

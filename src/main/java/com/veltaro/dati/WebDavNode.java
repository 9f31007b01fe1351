/*
 * Holds one WebDAV entry: name, link, resource and content type, size and last-modified date. The
 * constructor fills every field with an empty string, the current time or 0, so getters return
 * non-null values before any setter runs. It implements Parcelable so it can travel between
 * Android components. writeToParcel and the private Parcel constructor must keep the same field
 * order.
 */
package com.veltaro.dati;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WebDavNode implements Parcelable {

	private String _displayname,_resourcetype,_contenttype,_link;
	private Date _lastmodified;
	private long _len;

	public WebDavNode()
	{
		_displayname="";
		_lastmodified=new Date();
		_resourcetype="";
		_contenttype="";
		_link="";
		_len=0;

	}

	public boolean isFile()
	{	
		// The match ignores case; an empty content type therefore counts as a file.
		return !_contenttype.toLowerCase().contains("unix-directory");
	}


	public void setDisplayName(String tmp){ _displayname=tmp; }
	public void setLenght(long tmp){ _len=tmp; }
	/**
	 * An empty string or a value that doesn't fit "yyyy-MM-dd HH:mm:ss" is ignored, leaving the
	 * previous date, which is initially the construction time.
	 */
	public void setDate(String tmp){

		try{
			if(	tmp.length() > 0 )
			{
				SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				Date dateObj = curFormater.parse(tmp); 
				_lastmodified=dateObj;
			}
		}catch(Exception e)
		{}

	}
	public void setResourceType(String tmp){ _resourcetype=tmp; }
	public void setContentType(String tmp){ _contenttype=tmp; }
	public void setLink(String tmp){_link=tmp; }

	public String getDisplayName(){ return _displayname; }
	public Date getDate(){ return _lastmodified; }
	public String getResourceType(){ return _resourcetype; }
	public String getContentType(){ return _contenttype; }
	public String getLink(){ return _link; }
	public long getSize(){ return _len; }	
	/**
	 * Both thresholds are strict and results are rounded to two decimals, e.g. 1536 gives
	 * round(153600/1024)=150, then 1.5, so "1.5 kb", while exactly 1024 gives "1024 b".
	 */
	public String getLength(){
		if(_len>(1024*1024))
			return String.valueOf(Math.round((_len*100.0)/(1024*1024))/100.0)+" mb";

		if(_len>1024)
			return String.valueOf(Math.round((_len*100.0)/1024l)/100.0)+" kb";

		return String.valueOf(Math.round(_len))+" b";
	}

	@Override
	public int describeContents() {

		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_displayname);
		// The date is stored as epoch milliseconds and rebuilt from them on read.
		dest.writeLong(_lastmodified.getTime());
		dest.writeString(_resourcetype);
		dest.writeString(_contenttype);
		dest.writeString(_link);
		dest.writeLong(_len);
	}

	private WebDavNode(Parcel in) {
		_displayname = in.readString();
		// Reads must follow the order in which writeToParcel wrote the fields.
		_lastmodified =new Date(in.readLong());
		_resourcetype = in.readString();
		_contenttype = in.readString();
		_link = in.readString();
		_len = in.readLong();
	}

	public static final Parcelable.Creator<WebDavNode> CREATOR
	= new Parcelable.Creator<WebDavNode>() {
		public WebDavNode createFromParcel(Parcel in) {
			return new WebDavNode(in);
		}

		public WebDavNode[] newArray(int size) {
			return new WebDavNode[size];
		}
	};

}

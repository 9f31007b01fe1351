/*
 * SAX handler that turns a WebDAV-style XML listing into WebDavNode objects and passes the ones it
 * keeps to a WebDavAdapter. A "response" start tag creates the current node in _file, and the
 * tracked child tags inside it open a fresh text buffer in builder that characters() fills. At
 * each tracked end tag, takeText() hands the buffered text to the matching node setter and clears
 * the buffer. At the end of "response" the node is added only if its name, taken from the href, is
 * non-empty and passes utilities.ValidExt; then _file is cleared.
 */
package com.veltaro.dati;

import com.veltaro.adapter.WebDavAdapter;
import com.veltaro.utility.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WebDavContentHandler extends DefaultHandler {

	WebDavNode _file=null;
	WebDavAdapter _fileadapter=null;
	StringBuilder builder=null;	
	String _currentPath="";
	public WebDavContentHandler(WebDavAdapter fileAdapter,String currentPath){
		_fileadapter=fileAdapter;
		_currentPath=currentPath;
	}
	
	// Called when tag starts
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (localName.equals("response")) {			
			_file = new WebDavNode();
		}
		else{
			// Child tags outside a "response" element are ignored because no node exists to
			// receive their text.
			if(_file!=null){

				if (localName.equals("displayname")) {
					builder = new StringBuilder();
				}
				else
					if (localName.equals("getlastmodified")) {
						builder = new StringBuilder();
					}
					else
						if (localName.equals("resourcetype")) {
							builder = new StringBuilder();
						}
						else
							if (localName.equals("getcontenttype")) {
								builder = new StringBuilder();
							}
							else
								if (localName.equals("getcontentlength")) {
									builder = new StringBuilder();
								}
								else
									if (localName.equals("href")) {
										builder = new StringBuilder();
									}
			}
		}
	}

	// Called when tag closing
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(_file!=null){
			if (localName.equals("href")) {

				// takeText also clears builder, so text after this end tag is not collected.
				String myHref=takeText();
				_file.setLink(myHref);

				// Every occurrence of the current path is removed, not only a leading one; the
				// listed folder's own href therefore reduces to an empty name and is dropped at
				// the end of "response".
				String s=myHref.replace(_currentPath, "");
				String goodTitle;

				try {
					// Decoding twice undoes double encoding, e.g. "/dav/a%2520b.jpg" with current
					// path "/dav/" gives "a%2520b.jpg", then "a%20b.jpg", then "a b.jpg".
					goodTitle=URLDecoder.decode(URLDecoder.decode(s,"UTF-8"),"UTF-8");
				}
				catch (UnsupportedEncodingException e) { goodTitle=myHref.replace(_currentPath, ""); }
				catch(IllegalArgumentException e) { goodTitle=myHref.replace(_currentPath, ""); }
				goodTitle=goodTitle.replace("%25", "%");
				// All slashes are removed, so a folder href ending in "/" yields a bare name.
				_file.setDisplayName(goodTitle.replace("/", ""));

			}
			if (localName.equals("getcontentlength")) {
				String tSIZE=takeText();
				// A missing or non-numeric length leaves the size at 0.
				long _l=0;
				try { _l=Long.parseLong(tSIZE);}
				catch(Exception e){}
				_file.setLenght(_l);
			}
			if (localName.equals("getcontenttype")) {
				_file.setContentType(takeText());
			}
			if (localName.equals("resourcetype")) {
				_file.setResourceType(takeText());
			}
			if (localName.equals("getlastmodified")) {
				_file.setDate(takeText());
			}
			if (localName.equals("displayname")) {
				// The displayname text is discarded; the visible name always comes from the href
				// instead.
				takeText();
			}
			if (localName.equals("response")) {
				if(_file.getDisplayName().length()>0 && utilities.ValidExt(_file.getDisplayName()))
					_fileadapter.addFile(_file);
				_file=null; 
			}
		}
	} 


	public void characters(char[] text, int start, int length)
	throws SAXException {
		// SAX may deliver one element's text in several chunks, so the chunks are appended rather
		// than assigned.
		if (builder != null)
			builder.append(text, start, length);
	}

	String takeText(){
		try {
			 return builder.toString();
		 } finally {
			 builder = null;
		 }
	}
}

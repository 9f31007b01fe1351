/*
 * Builds AlbumNode objects from SAX events. An item element starts a node, and its end hands the
 * node to the AlbumAdapter. Content, thumbnail, shareurl, pc and path values come from each
 * child's url attribute. The title and link values come from element text, which characters
 * collects in builder and takeText returns. Child elements outside an item are ignored, because
 * _file is null there.
 */
package com.veltaro.dati;

import com.veltaro.adapter.AlbumAdapter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlbumNodeContentHandler extends DefaultHandler {
	AlbumNode _file = null;
	AlbumAdapter _fileadapter = null;
	StringBuilder builder = null;

	public AlbumNodeContentHandler(AlbumAdapter fileAdapter) {
		_fileadapter = fileAdapter;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("item")) {
			_file = new AlbumNode();
		} else if (_file != null) {
			if (localName.equals("title")) {
				builder = new StringBuilder();
			} else if (localName.equals("content")) {
				// The content, thumbnail and shareurl children overwrite the field only when a url
				// attribute is present, so a missing attribute keeps the empty default.
				if (attributes.getValue("url") != null)
					_file.setContent(attributes.getValue("url"));
			} else if (localName.equals("thumbnail")) {
				if (attributes.getValue("url") != null)
					_file.setThumb(attributes.getValue("url"));
			} else if (localName.equals("pc")) {
				builder = new StringBuilder();
				// Unlike content, pc and path store the url attribute even when it is absent,
				// which makes the field null.
				_file.setPC(attributes.getValue("url"));
			} else if (localName.equals("path")) {
				builder = new StringBuilder();
				_file.setPath(attributes.getValue("url"));
			} else if (localName.equals("shareurl")) {
				if (attributes.getValue("url") != null)
					_file.setShareUrl(attributes.getValue("url"));
			} else if (localName.equals("link")) {
				builder = new StringBuilder();
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (_file != null) {
			if (localName.equals("link")) {
				_file.setLink(takeText());
			}
			if (localName.equals("title")) {
				_file.setTitle(takeText());
			}
			// The node is added only when its item closes, and _file is then cleared so later
			// elements cannot change it.
			if (localName.equals("item")) {
				_fileadapter.addFile(_file);
				_file = null;
			}
		}
	}

	@Override
	public void characters(char[] text, int start, int length)
			throws SAXException {
		// Text is collected only while a builder is open, which is from a title, link, pc or path
		// start until takeText runs.
		if (this.builder != null)
			this.builder.append(text, start, length);
	}

	/**
	 * Returns the collected text and always clears builder, so text after the field ends does not
	 * build up. It assumes a builder is open.
	 */
	String takeText() {
		try {
			return builder.toString();
		} finally {
			builder = null;
		}
	}
}

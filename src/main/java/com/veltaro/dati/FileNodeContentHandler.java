/*
 * Parses a SAX stream into FileNode objects for a FilesAdapter. Each r element is one record, and
 * the text of its child elements fills the node's fields. On the record's end, the node is added
 * only if utilities.ValidExt accepts its name. The constructor empties the adapter first, so each
 * parse replaces the earlier list.
 */
package com.veltaro.dati;

import com.veltaro.adapter.FilesAdapter;
import com.veltaro.utility.utilities;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileNodeContentHandler extends DefaultHandler {
	FileNode _file = null;
	FilesAdapter _fileadapter = null;
	StringBuilder builder = null;

	public FileNodeContentHandler(FilesAdapter fileAdapter) {
		_fileadapter = fileAdapter;
		// Clears the adapter only when it has items, so a parse always starts from an empty list.
		if (!_fileadapter.isEmpty()) _fileadapter.clearItems();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("r")) {
			_file = new FileNode();
		} else if (_file != null) {
			// Text is collected only for these eight tags. Any other child of r contributes
			// nothing.
			if (localName.equals("t") || localName.equals("fl")
					|| localName.equals("sv") || localName.equals("p")
					|| localName.equals("sl") || localName.equals("sbytes")
					|| localName.equals("d") || localName.equals("thumb")) {
				builder = new StringBuilder();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (_file != null) {
			// Tag mapping: t is the name, fl the URL, sl the share link, sv the sv value, p the
			// real path, sbytes the size and d the date. Size and date text go through FileNode's
			// tolerant parsers.
			if (localName.equals("t"))
				_file.setName(takeText());
			if (localName.equals("fl"))
				_file.setUrl(takeText());
			if (localName.equals("sl"))
				_file.setShareLink(takeText());
			if (localName.equals("sv"))
				_file.setSV(takeText());
			if (localName.equals("p"))
				_file.setRealPath(takeText());
			if (localName.equals("sbytes"))
				_file.setSize(takeText());
			if (localName.equals("d"))
				_file.setDate(takeText());
			if (localName.equals("thumb"))
				_file.setThumb(takeText());
			if (localName.equals("r")) {
				// Records whose names fail ValidExt are dropped, and _file is cleared in either
				// case.
				if (utilities.ValidExt(_file.getName()))
					_fileadapter.addFile(_file);
				_file = null;
			}
		}
	}

	@Override
	public void characters(char[] text, int start, int length)
			throws SAXException {
		if (this.builder != null)
			this.builder.append(text, start, length);
	}

	/**
	 * Hands back the collected text and always resets builder, so characters between fields are
	 * not collected.
	 */
	String takeText() {
		try {
			return builder.toString();
		} finally {
			builder = null;
		}
	}
}

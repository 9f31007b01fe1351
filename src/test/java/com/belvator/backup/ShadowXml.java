package com.belvator.backup;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stands in for Android's native Expat reader behind Xml.parse, which Robolectric lacks: the JDK's
 * SAX parser, namespace-aware as Expat is on a device (handlers match on local names).
 */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			XMLReader r = f.newSAXParser().getXMLReader();
			r.setContentHandler(contentHandler);
			r.parse(new InputSource(new StringReader(xml)));
		} catch (IOException | ParserConfigurationException e) {
			// A StringReader gives no real I/O, and a configuration error is a setup fault; both
			// fail the test rather than widen the throws clause beyond SAXException.
			throw new AssertionError(e);
		}
	}
}

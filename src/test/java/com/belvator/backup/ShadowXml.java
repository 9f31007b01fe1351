package com.belvator.backup;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Xml.parse runs on native Expat, which Robolectric lacks: the JDK's SAX parser, namespace-aware as Expat. */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	public static void parse(String xml, ContentHandler handler) throws SAXException {
		try {
			SAXParserFactory f = SAXParserFactory.newDefaultInstance();
			f.setNamespaceAware(true);
			XMLReader r = f.newSAXParser().getXMLReader();
			r.setContentHandler(handler);
			r.parse(new InputSource(new StringReader(xml)));
		} catch (IOException e) {
			throw new AssertionError(e);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}

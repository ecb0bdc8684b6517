/*
 * Parses one XML file with a SAX parser and hands its events to a UserHandler built with the
 * PDFCreator given at construction. Loading of external entities and external DTDs is switched off
 * before the parser is created.
 */
package com.jalnolix.stylevision.pdfform;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class XMLParser {
	private PDFCreator m_pdfCreator = null;

	public XMLParser(PDFCreator pdfCreator) {
		m_pdfCreator = pdfCreator;
	}

	public void DoParsing(String strXMLFile) throws ParserConfigurationException, SAXException, IOException {
		File input = new File(strXMLFile);
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Features must be set before newSAXParser so the new parser gets them; a factory that
		// does not recognize a feature name throws here instead of parsing.
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = parserFactory.newSAXParser();
		UserHandler handler = new UserHandler(m_pdfCreator);
		parser.parse(input, handler);
	}
}

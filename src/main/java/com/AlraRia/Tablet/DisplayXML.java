package com.AlraRia.Tablet;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Reads the display lines out of a media item's DisplayXML (Search, the SOAP browser)
public class DisplayXML {

	// The non-empty texts of the leaf elements, in document order: entry 0 is the item's name,
	// then its display lines. Never null; XML that can't be read gives an empty list.
	public static ArrayList<String> getMetadata(String xml) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			NodeList elements = document.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String text = element.getTextContent().trim();
				if (element.getElementsByTagName("*").getLength() == 0 && text.length() != 0)
					lines.add(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines;
	}
}

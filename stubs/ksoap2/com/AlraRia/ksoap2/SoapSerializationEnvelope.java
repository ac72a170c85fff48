/*
 * The project's small stand-in for the SOAP client library that CTService imports, written from
 * the app's calls: writes a SOAP 1.1 request envelope around the output SoapObject and reads the
 * response envelope back into SoapObjects. A SOAP Fault in the response throws an IOException.
 */
package com.AlraRia.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SoapSerializationEnvelope {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	// true: the method element and its parameters are all in the method's namespace (.NET style);
	// false: only the method element is, its parameters are unqualified
	public boolean dotNet;
	private SoapObject request;
	private Object response;

	// Only SOAP 1.1 (version 110) is written
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject request) {
		this.request = request;
	}

	// The first child of the method's response element (null when it is nil or absent)
	public Object getResponse() {
		return response;
	}

	String write() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"")
				.append(XSI).append("\"><soap:Body>");
		String tag = dotNet ? request.name : "n0:" + request.name;
		xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(request.namespace)).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String name = request.propertyNames.get(i);
			Object value = request.propertyValues.get(i);
			if (value == null)
				xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
			else
				xml.append('<').append(name).append('>').append(escape(value.toString()))
						.append("</").append(name).append('>');
		}
		xml.append("</").append(tag).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}

	void parse(InputStream in) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		Element body = child(document.getDocumentElement(), "Body");
		Element method = body == null ? null : child(body, null);
		if (method == null)
			throw new IOException("no SOAP Body in the response");
		if (ENV.equals(method.getNamespaceURI()) && method.getLocalName().equals("Fault")) {
			Element code = child(method, "faultcode");
			Element reason = child(method, "faultstring");
			throw new IOException("SOAP fault " + (code == null ? "" : code.getTextContent())
					+ ": " + (reason == null ? "" : reason.getTextContent()));
		}
		Element result = child(method, null);
		response = result == null ? null : value(result);
	}

	// The first child element with that local name (any name when null)
	private static Element child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& (localName == null || localName.equals(node.getLocalName())))
				return (Element) node;
		}
		return null;
	}

	// nil -> null; child elements -> SoapObject; otherwise the element's text
	private static Object value(Element element) {
		if ("true".equals(element.getAttributeNS(XSI, "nil")))
			return null;
		String text = element.getTextContent();
		if (child(element, null) == null && text.length() != 0)
			return text;
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Element e = child(element, null); e != null; e = next(e))
			object.addProperty(e.getLocalName(), value(e));
		return object;
	}

	private static Element next(Element element) {
		for (Node node = element.getNextSibling(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE)
				return (Element) node;
		}
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}

/*
 * The project's small stand-in for the SOAP client library that CTService imports, written from
 * the app's calls: a named element in a namespace holding named properties, in order. A property
 * value is a nested SoapObject, the text of a leaf element (a String) or null (nil).
 */
package com.AlraRia.ksoap2;

import java.util.ArrayList;

public class SoapObject {
	final String namespace;
	final String name;
	final ArrayList<String> propertyNames = new ArrayList<String>();
	final ArrayList<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
	}

	// The first property of that name, or null when there is none
	public Object getProperty(String name) {
		int index = propertyNames.indexOf(name);
		return index < 0 ? null : propertyValues.get(index);
	}

	// The property at that position, or null past the end
	public Object getProperty(int index) {
		return index < propertyValues.size() ? propertyValues.get(index) : null;
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	// The text the element holds; "" for an empty element
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Object value : propertyValues) {
			if (value != null)
				text.append(value.toString());
		}
		return text.toString();
	}
}

/*
 * Sends SOAP 1.1 calls to a web service on the current server and returns the reply's SoapObject,
 * or null on failure. Each sendWebServiceMethod overload builds a request named after the method,
 * adds up to five name/value properties in the order given and hands it to soapTalk. soapTalk
 * builds the envelope and a fresh transport aimed at the server address, makes the call and
 * records any failure text in the shared error field. Callers check for null and may read error to
 * learn why.
 */
package com.AlraRia.Tablet;

import com.AlraRia.ksoap2.KeepAliveHttpTransportSE;
import com.AlraRia.ksoap2.SoapObject;
import com.AlraRia.ksoap2.SoapSerializationEnvelope;

public class CTService {
	static final String NAMESPACE = "http://vendor.example/WebService/2009/07";
	/**
	 * Appended after the server IP, so requests go to port 8731 on whatever server is current.
	 */
	private static final String URL = ":8731/AlraRia/WebServices/2009/07";

	/**
	 * The method name is appended to form each call's SOAP action.
	 */
	private static final String SOAP_ACTION = "http://vendor.example/WebService/2009/07/ISystemSvc/";
	static int SOAP_TIMEOUT = 10000;
	static int LONG_TIMEOUT = 30000;
	/**
	 * Cleared at the start of every soapTalk and set to the exception text when a call fails, so
	 * it describes only the latest call.
	 */
	static String error;
	

	/**
	 * Sends a call with no parameters, using SOAP_TIMEOUT.
	 */
	public static Object sendWebServiceMethod(String method) {
		SoapObject Request = new SoapObject(NAMESPACE, method);
		String soapAction = SOAP_ACTION + method;
		return soapTalk(Request, soapAction, SOAP_TIMEOUT);
	}
	
	public static Object sendWebServiceMethod(String method,
			String propertyName, Object propertyValue) {

		SoapObject Request = new SoapObject(NAMESPACE, method);
		Request.addProperty(propertyName, propertyValue);
		String soapAction = SOAP_ACTION + method;
		return soapTalk(Request, soapAction, SOAP_TIMEOUT);
		
	}
	public static Object sendWebServiceMethod(String method,
			String propertyName, Object propertyValue, String propertyName2, Object propertyValue2) {

		SoapObject Request = new SoapObject(NAMESPACE, method);
		Request.addProperty(propertyName, propertyValue);
		Request.addProperty(propertyName2, propertyValue2);
		String soapAction = SOAP_ACTION + method;
		return soapTalk(Request, soapAction, SOAP_TIMEOUT);

	}
	public static Object sendWebServiceMethod(String method,
			String propertyName, Object propertyValue, String propertyName2, Object propertyValue2, String propertyName3, Object propertyValue3) {

		SoapObject Request = new SoapObject(NAMESPACE, method);
		Request.addProperty(propertyName, propertyValue);
		Request.addProperty(propertyName2, propertyValue2);
		Request.addProperty(propertyName3, propertyValue3);
		String soapAction = SOAP_ACTION + method;
		return soapTalk(Request, soapAction, SOAP_TIMEOUT);

	}
	
	public static Object sendWebServiceMethod(String method,
			String propertyName, Object propertyValue, String propertyName2, Object propertyValue2, String propertyName3, Object propertyValue3, String propertyName4, Object propertyValue4) {

		SoapObject Request = new SoapObject(NAMESPACE, method);
		Request.addProperty(propertyName, propertyValue);
		Request.addProperty(propertyName2, propertyValue2);
		Request.addProperty(propertyName3, propertyValue3);
		Request.addProperty(propertyName4, propertyValue4);
		String soapAction = SOAP_ACTION + method;
		return soapTalk(Request, soapAction, SOAP_TIMEOUT);

	}
	
	/**
	 * The only overload that takes its own timeout; every other overload passes SOAP_TIMEOUT.
	 */
	public static Object sendWebServiceMethod(String method,
			String propertyName, Object propertyValue, String propertyName2, Object propertyValue2, String propertyName3, Object propertyValue3, String propertyName4, Object propertyValue4, int customTimeOut) {

		SoapObject Request = new SoapObject(NAMESPACE, method);
		Request.addProperty(propertyName, propertyValue);
		Request.addProperty(propertyName2, propertyValue2);
		Request.addProperty(propertyName3, propertyValue3);
		Request.addProperty(propertyName4, propertyValue4);
		String soapAction = SOAP_ACTION + method;
		return soapTalk(Request, soapAction, customTimeOut);

	}
	public static Object sendWebServiceMethod(String method,
			String propertyName, Object propertyValue, String propertyName2, Object propertyValue2, String propertyName3, Object propertyValue3, String propertyName4, Object propertyValue4, String propertyName5, Object propertyValue5) {

		SoapObject Request = new SoapObject(NAMESPACE, method);
		Request.addProperty(propertyName, propertyValue);
		Request.addProperty(propertyName2, propertyValue2);
		Request.addProperty(propertyName3, propertyValue3);
		Request.addProperty(propertyName4, propertyValue4);
		Request.addProperty(propertyName5, propertyValue5);
		String soapAction = SOAP_ACTION + method;
		
		
		return soapTalk(Request, soapAction, SOAP_TIMEOUT);

	}


	static Object soapTalk(SoapObject Request, String soapAction, int timeOut) {

		// 110 = SOAP 1.1
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
				110);

		// Makes ksoap2 serialise the request in the form .NET services expect.
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(Request);

		error = null;

		// Built anew for each call, so a changed serverIP takes effect on the next request.
		KeepAliveHttpTransportSE transport = new KeepAliveHttpTransportSE("http://"
				+ ViewByRoom.serverIP + URL, timeOut);
		SoapObject response = null;

		try {

			transport.call(soapAction, soapEnvelope);

			// A reply that is not a SoapObject throws ClassCastException here; the catch below
			// handles it like any other failure.
			response = (SoapObject) soapEnvelope.getResponse();

		} catch (Exception e) {
			error = e.toString();
		}

		// Stays null unless both the call and the cast succeeded.
		return response;

	}

}

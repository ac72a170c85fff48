/*
 * The project's small stand-in for the SOAP client library that CTService imports, written from
 * the app's calls: POSTs an envelope to the service URL with its SOAPAction and reads the reply
 * into the same envelope. The connection is left to HttpURLConnection's keep-alive.
 */
package com.AlraRia.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class KeepAliveHttpTransportSE {
	private final String url;
	private final int timeout;

	public KeepAliveHttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		connection.setFixedLengthStreamingMode(request.length);
		OutputStream out = connection.getOutputStream();
		out.write(request);
		out.close();

		// A SOAP 1.1 fault comes with status 500: its body is read like any other
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null)
			throw new IOException("HTTP " + status);
		try {
			envelope.parse(in);
		} finally {
			in.close();
		}
		if (status >= 400)
			throw new IOException("HTTP " + status);
	}
}

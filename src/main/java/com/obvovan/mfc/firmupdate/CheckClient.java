/*
 * Sends one request string to a notice endpoint by HTTPS POST and returns the reply body as text.
 * Call open first to set up the connection, then check for the exchange, then close to disconnect
 * it. Failures surface as CheckException, whose ID tells whether building the URL, opening the
 * connection or the exchange itself failed.
 */
package com.obvovan.mfc.firmupdate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CheckClient {

	HttpsURLConnection mConnection = null;
	
	public void open() throws CheckException {
		try {
			// The mfc.notice.url system property points this at a stand-in server.
			URL url = new URL(System.getProperty("mfc.notice.url", "https://firmware.maker.example/KNE_NOTICE_SSL/version.asmx/notice"));
			mConnection = (HttpsURLConnection)url.openConnection();
			mConnection.setRequestMethod("POST");
			// Output must be enabled before check can write a request body to the connection.
			mConnection.setDoOutput(true);
		} catch (MalformedURLException e) {
			throw new CheckException(CheckException.ID.EXP_INTERNAL);
		} catch (IOException e) {
			throw new CheckException(CheckException.ID.EXP_OPEN);
		}
	}
	
	public void close() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}
	
	/**
	 * Writes req as UTF-8 and closes the writer to end the request body, then reads the reply line
	 * by line. Line breaks are dropped, so a reply of "a\nb" comes back as "ab".
	 */
	public String check(String req) throws CheckException {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		String buff = "";
		
		try {
			writer = new BufferedWriter(new OutputStreamWriter(mConnection.getOutputStream(), "UTF-8"));
			writer.write(req);
			writer.flush();
			writer.close();
			
			reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream(), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			buff = sb.toString();
		} catch (IOException e) {
			throw new CheckException(CheckException.ID.EXP_IO);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return buff;
	}
}

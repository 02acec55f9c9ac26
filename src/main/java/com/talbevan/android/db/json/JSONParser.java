/*
 * Sends a form-encoded POST to a web service and turns the response body into a JSONObject.
 * getJSONFromUrl writes the request, reads the reply line by line into the json field, then parses
 * it. A failure at any stage falls through to the next stage rather than returning early, so the
 * caller always gets a non-null object, which is empty on error. The public conn, exception and
 * jObj fields keep the state of the last call, and setTimeout affects only calls made after it.
 */
package com.talbevan.android.db.json;

import android.os.Build;
import android.util.Log;

import com.talbevan.android.utility.EvletoMGR;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Make the connection to the web service and get the JSON obj.
 */
public class JSONParser {

	public HttpURLConnection conn = null;
	/**
	 * Set true by any failure while sending the request; getJSONFromUrl never clears it.
	 */
	public boolean exception = false;
	
	public JSONObject jObj = null;
	private String json = "";
	/**
	 * Milliseconds, used for both the connect and the read timeout; 60000 is one minute.
	 */
	private int timeout = 60000;

	/**
	 * get JSON from server.
	 * 
	 * @param url
	 *            url where call web service
	 * @param method
	 *            method of the web service
	 * @param JSonRequest
	 *            Json Request sent to the web service
	 * @return the JSON object received
	 */
	public JSONObject getJSONFromUrl(String url, String method, String JSonRequest) {

		conn = null;
		OutputStreamWriter wr = null;
		String data;
		// Cleared so that a failed read leaves an empty string, which the final parse turns into
		// an empty JSONObject.
		json = "";

		try {

			// The body has two fields, e.g. method "getList" and request "{}" give
			// method=getList&JSonRequest=%7B%7D.
			data = URLEncoder.encode("method", "UTF-8") + "="
					+ URLEncoder.encode(method, "UTF-8");
			data += "&" + URLEncoder.encode("JSonRequest", "UTF-8") + "="
					+ URLEncoder.encode(JSonRequest, "UTF-8");
			
			// On API level 9 and lower, every occurrence of "https" in the URL string is replaced
			// with "http".
			if (Build.VERSION.SDK_INT <= 9)
				url = url.replace("https", "http");

			URL myURL = new URL(url);
			conn = (HttpURLConnection) myURL.openConnection();
			HttpURLConnection.setFollowRedirects(true);
			conn.setDoOutput(true);

			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();

		} catch (ConnectException e) {
			exception = true;
			// A connect timeout of exactly 1, set through setTimeout, suppresses the
			// network-problem notice while the failure is still recorded.
			if (conn == null || conn.getConnectTimeout() != 1)
				EvletoMGR.networkProblem();
			e.printStackTrace();
			jObj = new JSONObject();

		} catch (UnsupportedEncodingException e) {
			exception = true;
			if (conn == null || conn.getConnectTimeout() != 1)
				EvletoMGR.networkProblem();
			e.printStackTrace();
			jObj = new JSONObject();

		} catch (ClientProtocolException e) {
			exception = true;
			if (conn == null || conn.getConnectTimeout() != 1)
				EvletoMGR.networkProblem();
			e.printStackTrace();
			jObj = new JSONObject();

		} catch (IOException e) {
			exception = true;
			if (conn == null || conn.getConnectTimeout() != 1)
				EvletoMGR.networkProblem();
			e.printStackTrace();
			jObj = new JSONObject();

		}
        catch (Exception e) {
        	exception = true;
        	if (conn == null || conn.getConnectTimeout() != 1)
                EvletoMGR.networkProblem();
        	e.printStackTrace();
        	jObj = new JSONObject();
        	
        }
 
		try {

			// If sending failed before openConnection, conn is null and this throws; the catch
			// below then yields an empty result.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuilder sb = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				// Each line gets a trailing newline and getJson strips only the last one, so a
				// one-line reply "{}" comes back as "{}".
				sb.append(line + "\n");
			}

			wr.close();
			reader.close();
			setJson(sb.toString());
		} catch (Exception e) {
			jObj = new JSONObject();
			Log.e("Buffer Error", "Error converting result " + e.toString());

		}

		// try parse the string to a JSON object
		try {
			jObj = new JSONObject(getJson());
		} catch (JSONException e) {
			jObj = new JSONObject();
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		return jObj;

	}

	public String getJson() {

		if (json.endsWith("\n"))
			return json.substring(0, json.length() - 1);

		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}

/*
 * Sends form-encoded account and receipt requests to endpoints read from IABConfig and reports
 * each outcome through a NetworkResponseListener. The constructor reads both URLs and the
 * Authorization token through MFApp's static context, so the application object must have been
 * created first. createAccount and setReceipt add two device fields to the caller's Bundle and
 * pass it to connect. connect flattens the Bundle into a URL-encoded body, sends a POST and parses
 * the JSON reply. Results and failures both arrive as a success flag plus a message string;
 * nothing is returned to the caller.
 */
package com.calvabex.useraccount;

import android.os.Bundle;

import com.calvabex.iap.IABConfig;
import com.calvabex.utils.MFApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONObject;

public class UserAccount {

	private final String createAccountApiUrl;
	private final String setReceiptApiUrl;
	private final String authToken;
	/**
	 * May stay null; every callback site checks it before calling.
	 */
	private NetworkResponseListener responseListener = null;

	public UserAccount(NetworkResponseListener responseListener) {
		this.responseListener = responseListener;

		// getMFAppContext returns null until MFApp.onCreate has stored the context.
		IABConfig iabConfig = new IABConfig(MFApp.getMFAppContext());
		this.createAccountApiUrl = iabConfig.getCreateAccountApi();
		this.setReceiptApiUrl = iabConfig.getSetReceiptApi();
		this.authToken = iabConfig.getAuthToken();
	}

	public void createAccount(Bundle params) {
		try {
			// Writes into the caller's Bundle, replacing any existing values under these two keys.
			// The catch below only sees failures before connect, such as a null Bundle, because
			// connect catches its own exceptions.
			params.putString("devicetype", "android");
			params.putString("device", "android_id");

			connect(createAccountApiUrl, params);
		} catch (Exception e) {
			e.printStackTrace();

			if (responseListener != null) {
				String errMsg = e.getMessage();
				if (errMsg == null || errMsg.length() == 0)
					errMsg = "createAccount():Unknown Error.";
				responseListener.onResponseReceived(false, errMsg);
			}
		}
	}

	public void setReceipt(Bundle params) {
		try {
			params.putString("devicetype", "android");
			params.putString("device", "android_id");

			// Same flow as createAccount, posted to the receipt endpoint instead.
			connect(setReceiptApiUrl, params);
		} catch (Exception e) {
			e.printStackTrace();

			if (responseListener != null) {
				String errMsg = e.getMessage();
				if (errMsg == null || errMsg.length() == 0)
					errMsg = "createAccount():Unknown Error.";
				responseListener.onResponseReceived(false, errMsg);
			}
		}
	}

	/**
	 * Runs synchronously on the calling thread and can block for up to 8 s to connect plus 8 s per
	 * read. Every exception is caught, including a bad URL, a timeout, an I/O failure or malformed
	 * JSON, and is reported as a false callback carrying the exception message or a fallback text.
	 */
	private void connect(String connectURL, Bundle params) {
		try {
			URL url = new URL(connectURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(8000);
			conn.setConnectTimeout(8000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The configured token is sent unchanged as the whole header value.
			conn.setRequestProperty("Authorization", authToken);
			conn.setUseCaches(false);

			String queryParams = flattenBundleToString(params);

			// getOutputStream already opens the connection, so the later connect() call adds
			// nothing; the body is fully written before getResponseCode waits for the reply.
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(queryParams);
			writer.flush();
			writer.close();
			os.close();

			conn.connect();

			int response = conn.getResponseCode();
			// Only exactly 200 counts as a reply; a 201 or 204 is reported as "HTTP Error: 201"
			// and the like.
			if (response == 200) {
				InputStream is = new BufferedInputStream(conn.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder result = new StringBuilder();

				String line;
				// readLine drops line terminators, so a multi-line JSON body is joined without
				// separators, which JSON parsing tolerates.
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}

				reader.close();

				String jsonString = result.toString();
				JSONObject jsonObject = new JSONObject(jsonString);
				// Both keys are required; if either is missing, a JSONException goes to the catch
				// below and becomes a false callback.
				boolean successFlag = jsonObject.getBoolean("success");
				String respStr = jsonObject.getString("display");

				if (responseListener != null) {
					responseListener.onResponseReceived(successFlag, respStr);
				}
			} else {
				if (responseListener != null) {
					String httpError = "HTTP Error: " + response;
					responseListener.onResponseReceived(false, httpError);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			if (responseListener != null) {
				String errMsg = e.getMessage();
				if (errMsg == null || errMsg.length() == 0)
					errMsg = "createAccount():Unknown Error.";
				responseListener.onResponseReceived(false, errMsg);
			}
		}
	}

	/**
	 * Builds a key=value body joined by '&', in the Bundle's key iteration order. For example,
	 * devicetype=android and name "a b" give "devicetype=android&name=a+b". Keys are appended
	 * unencoded. Any exception yields null.
	 */
	private String flattenBundleToString(Bundle params) {
		try {
			Set<String> set = params.keySet();
			String[] descKeys = new String[20];
			set.toArray(descKeys);
			int len = params.size();
			StringBuilder sb = new StringBuilder(len);
			for (int i = 0; i < len; i++) {
				if (i > 0)
					sb.append("&");
				// Values are form-encoded so that '&', '=' or '+' in them stay intact
				String value = params.getString(descKeys[i]);
				// getString returns null for a missing or non-String value, and that pair is
				// written as "key=null".
				sb.append(descKeys[i] + "=" + (value == null ? null : URLEncoder.encode(value, "UTF-8")));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean getReceiptStatus(String accountID, String bundleID,
									String receiptData) {
		return false;
	}

	/**
	 * Receives one flag plus either the server's "display" text or an error message.
	 */
	public interface NetworkResponseListener {
		void onResponseReceived(boolean success, String responseStr);
	}
}

/*
 * Signs a user in over HTTPS and, on success, stores the returned product list. login builds a
 * form body, picks the endpoint, posts it, checks for status 200, reads a body that may be
 * gzip-compressed, and tests its "result" field. The outcome goes both to the optional listener
 * and to the return value. reLogin replays the saved credentials, or clears them when no endpoint
 * is configured.
 */
package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.calvabex.analytics.AnalyticsData;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager extends NetworkHelper {
	/**
	 * isSocialLogin is always false from login; getSubscription is true only on success; the text
	 * is the HTTP response message on a non-200 reply, otherwise null.
	 */
	public interface LoginResponseListener{
		void onLoginResponseReceived(boolean loginSuccessful, String loggedInText, 
				boolean isSocialLogin, boolean getSubscription);
	}
	
	public static boolean login(Context context, String username, String password, LoginResponseListener loginResponseListener) {
		try {
			// The publication name and device go after the credentials; auth_ip is appended only
			// when the useAuthIp resource flag is set.
			String lastPart = "&pubname=" + new ConfigPrefs.AppPrefs(context).getPubWSMName() + "&device=android";

			boolean useAuthIp = context.getResources().getBoolean(R.bool.useAuthIp);
			if(useAuthIp){
				lastPart += "&auth_ip="+Utils.getDeviceIpAddress(context);
			}

			// String.valueOf turns a null username or password into the text "null" instead of
			// throwing.
			String postUrl = "username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
					+ "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8") + lastPart;

			String tmpUrl = new ConfigPrefs.AppPrefs(context).getLoginUrl();
			// A configured login URL wins; the authentication URL is the fallback when it is
			// empty.
			String loginUrl = TextUtils.isEmpty(tmpUrl) ? new ConfigPrefs.AppPrefs(context).getAuthenticationUrl() : tmpUrl;

			URL url = new URL(loginUrl);
			// The cast needs an https URL; a plain http one throws, which the catch reports as a
			// failed login.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
			connection.setConnectTimeout(8000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");


			// The credentials also go in a Basic header. For example, "a" and "b" give "a:b",
			// which encodes to "YTpi". NO_WRAP keeps a line break out of the header value.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());

			wr.write(postUrl);
			wr.flush();
			wr.close();

			// Reading the response code sends the request; any code other than 200, including
			// other 2xx codes, is treated as a failure.
			int code = connection.getResponseCode();
			if (code != 200) {
				Utils.log("HTTP Error " + code + ": " + code);
				if(loginResponseListener != null){
					loginResponseListener.onLoginResponseReceived(false, connection.getResponseMessage(), false, false);
				}
				return false;
			}

			InputStream inputStream = connection.getInputStream();
			// The body is decompressed only when the Content-Encoding header is exactly "gzip".
			String response = readInputStream("gzip".equals(connection.getContentEncoding())
					? new GZIPInputStream(inputStream) : inputStream, 0L);

			JSONObject json = new JSONObject(response);
			// "result" is read as a string and parsed; non-numeric text throws into the catch, and
			// any number except 1 reports a failure with a null message.
			int status = Integer.parseInt(json.getString("result"));
			if (status == 1) {
				JSONArray json_array = json.getJSONArray("response");
				ProductsTable productsTable = new ProductsTable();
				// Products are stored before the listener runs, so the listener can rely on them.
				productsTable.addProducts(json_array);

				if(loginResponseListener != null){
					loginResponseListener.onLoginResponseReceived(true, null, false, true);
				}
				AnalyticsData.logIn();
				return true;
			}
			if(loginResponseListener != null){
				loginResponseListener.onLoginResponseReceived(false, null, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(loginResponseListener != null){
				loginResponseListener.onLoginResponseReceived(false, null, false, false);
			}
		}
		return false;
	}

	/**
	 * Acts only when the user is marked as logged in, normally or with Facebook. With an endpoint
	 * configured, Facebook users are checked through Gigya and others sign in again, through Gigya
	 * or login. Facebook users are left alone when Gigya is off. Every result is ignored because
	 * no listener is passed.
	 */
	public static void reLogin(Context context) {
		try {
			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
			boolean shouldReLogin = false;
			if(userPrefs.isLoggedIn() || userPrefs.isLoggedInWithFacebook()){
				shouldReLogin = true;
			}
			boolean isJsonConfigAvailable = false;
			String tmp = new ConfigPrefs.AppPrefs(context).getLoginUrl();
			String loginUrl = TextUtils.isEmpty(tmp) ? new ConfigPrefs.AppPrefs(context).getAuthenticationUrl() : tmp;
			if(loginUrl != null && loginUrl.length() > 0){
				isJsonConfigAvailable = true;
			}
			// isJsonConfigAvailable means the same non-empty URL that login would use.
			if(isJsonConfigAvailable && shouldReLogin){
				boolean shouldUseGigya = GigyaLoginManager.shouldUseGigyaLoginManager(context);
				if(userPrefs.isLoggedInWithFacebook()){
					if(shouldUseGigya){
						if(!GigyaLoginManager.getInstance(context).isSessionValid()){
							//Session is no longer valid: log out and clear the saved Facebook login.
							GigyaLoginManager.getInstance(context).logout();
							userPrefs.setLoggedInWithFacebook(false);
							userPrefs.setGigyaSUID(null);
						}else {
							//passing the SUID as username and empty string as password 
							login(context,userPrefs.getGigyaSUID(), "", null);
						}
					}
				}else{
					String name = userPrefs.getLoginName();
					String password = userPrefs.getPassword(); 
					if(shouldUseGigya){
						GigyaLoginManager.getInstance(context).login(name, password, null);
					}else {
						login(context, name, password, null);
					}							
				}
			}else if(!isJsonConfigAvailable && shouldReLogin){
				// Without any login endpoint the saved session cannot be renewed, so both login
				// flags and the stored name and password are cleared.
				userPrefs.setLoggedIn(false);
				userPrefs.setLoggedInWithFacebook(false);
				userPrefs.setLoginName("");
				userPrefs.setPassword("");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

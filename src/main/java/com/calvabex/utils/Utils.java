/*
 * Static helpers shared across the app: debug logging through Crashlytics, push-path selection
 * from string resources, HTML-to-text cleanup, dp-to-pixel conversion, alert dialogs, mailto
 * intents, private file writes, billing helper creation, device IP lookup, short-link expansion
 * over HTTPS, account and version lookups, image-loader options with a listener that toggles a
 * tagged placeholder view, and a refresh-interval check. Most methods catch every exception, print
 * its stack trace and return null, zero or nothing, so callers must handle those fallback values
 * rather than exceptions. Utils holds no static fields, so calls need no particular order.
 */
package com.calvabex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	public enum BaronType {
		RADAR, FORECAST, ALERTS
	}

	/**
	 * Mutable holder of one list row's views and its position, with rowType telling which kind of
	 * row it backs.
	 */
	public static class ViewHolder {

		public enum RowType {
			FEATURE_ROW, ROW_WITH_ICON, ROW_WITHOUT_ICON, AD_ROW
		}

		public int position;
		public TextView title;
		public TextView desc;
		public TextView pubDate;
		public ImageView icon;
		public ImageView contentType;
		public FrameLayout adLayout;
		public FrameLayout native_ad;
		public ImageView defaultThumbnail;
		public ImageView shareButton;
		public RowType rowType;
		public TextView photoCount;
		public ImageView photosIcon;
		public ImageView videoIcon;
	}

	public static void log(String message) {
		Crashlytics.log(Log.DEBUG, "MF", message);
	}

	public static void log(String TAG, String message) {
		Crashlytics.log(Log.DEBUG, TAG, message);
	}

	public static void logPush(String message) {
		Log.d("FCM-PUSH", message);
	}

	/**
	 * True when either push path is configured; both checks return false whenever
	 * UIUtils.isKindleFire() is true, so push is off there.
	 */
	public static boolean shallUsePush(Context context) {
		return shallUseUA(context) || shallUseWhizFCM(context);
	}

	public static boolean shallUseUA(Context context) {
		if (UIUtils.isKindleFire())
			return false;
		String fcmAppID = context.getResources().getString(R.string.fcmAppID);
		String uaAppKey = context.getResources().getString(R.string.uaAppKeyProduction);
		String uaAppSVNT = context.getResources().getString(R.string.uaAppSecretProduction);
		// All three resource strings must be non-empty; an empty value in any of them turns this
		// push path off.
		return (!TextUtils.isEmpty(fcmAppID) && !TextUtils.isEmpty(uaAppKey) && !TextUtils.isEmpty(uaAppSVNT));
	}

	public static boolean shallUseWhizFCM(Context context) {
		if (UIUtils.isKindleFire())
			return false;
		String pushSystem = context.getResources().getString(R.string.pushSystem);
		// Only the exact, case-sensitive value "fcm" enables this path; the isEmpty check also
		// guards against a null string before equals.
		return (!TextUtils.isEmpty(pushSystem) && pushSystem.equals("fcm"));
	}

	/**
	 * Order matters: escaped brackets are decoded first so escaped markup is stripped as tags, and
	 * entity unescaping runs last so a decoded < or > in text is kept. Example: "&lt;b&gt;Hi\n
	 * there&amp;you&lt;/b&gt;" becomes "<b>Hi\n there&amp;you</b>", then "Hi\n there&amp;you",
	 * then "Hi there&amp;you", finally "Hi there&you". A null input throws inside the try and
	 * comes back as null.
	 */
	public static String stripHTMLTags(String data) {
		try {
			// Decode escaped angle brackets
			data = data.replaceAll("\\&lt;", "<");
			data = data.replaceAll("\\&gt;", ">");

			// Strip All HTML
			data = data.replaceAll("\\<.*?\\>", "");
			data = data.replaceAll("<br/>", "");

			// Replace newlines and tabs with spaces
			data = data.replaceAll("\\r", " ");
			data = data.replaceAll("\\n", " ");
			data = data.replaceAll("\\t", " ");

			// collapse runs of spaces into a single space
			data = data.replaceAll(" +", " ");

			// trim the data
			data = data.trim();

			data = data.replaceAll("&apos;", "'");
			data = StringEscapeUtils.unescapeHtml4(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	public static int scalePixels(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5,
		// plus 0.5 gives 8 px.
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}

	public static void showDialog(Activity activity, int titleId, int messageId, int positiveId, int negativeId, final Runnable btn1action, final Runnable btn2action) {

		// A resource id of zero or below leaves that text out and passes it on as null.
		String title = titleId > 0 ? activity.getString(titleId) : null;
		String message = messageId > 0 ? activity.getString(messageId) : null;
		String positive = positiveId > 0 ? activity.getString(positiveId) : null;
		String negative = negativeId > 0 ? activity.getString(negativeId) : null;

		showDialog(activity, title, message, positive, negative, btn1action, btn2action);
	}

	public static void showDialog(Activity activity, String title, String message, String positive, String negative, final Runnable btn1action, final Runnable btn2action) {
		// A null action leaves its button with no listener, so clicking it only dismisses the
		// dialog.
		DialogInterface.OnClickListener positiveListener = null;
		if (btn1action != null) {
			positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					btn1action.run();
				}
			};

		}

		DialogInterface.OnClickListener negativeListener = null;
		if (btn2action != null) {
			negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					btn2action.run();
				}
			};
		}

		try {
			// The dialog cannot be cancelled by back or an outside touch, so it closes only
			// through a button; any failure while building or showing it is caught and printed.
			new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(title)
					.setMessage(message != null ? message.trim() : null)
					.setPositiveButton(positive, positiveListener)
					.setNegativeButton(negative, negativeListener)
					.setCancelable(false)
					.create()
					.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Intent createEmailIntent(String s) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		try {
			MailTo mt = MailTo.parse(s);
			String body = mt.getBody();
			String subject = mt.getSubject();
			String cc = mt.getCc();
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
			if (body != null) {
				i.putExtra(Intent.EXTRA_TEXT, body);
			}
			if (subject != null) {
				i.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (cc != null) {
				i.putExtra(Intent.EXTRA_CC, cc);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return i;
	}

	/**
	 * Overwrites any file of that name in the app's private files directory and returns its
	 * absolute path, or null if writing fails, including for null data.
	 */
	public static String createFile(Context context, String fileName, String data) {
		try {
			File f = new File(context.getFilesDir(), fileName);
			FileWriter fw = new FileWriter(f);
			fw.write(data, 0, data.length());
			fw.flush();
			fw.close();
			return f.getAbsolutePath();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null when the license key from IABConfig is null or empty, or when building the
	 * config or helper throws, so callers must check the result; no setup call is made on the
	 * helper here.
	 */
	public static IabHelper getIabHelper(Context context) {
		try {
			IABConfig iabConfig = new IABConfig(context);
			String base64EncodedPublicKey = iabConfig.getGoogleLicenseKey();

			log("Creating IAB helper.");
			if (base64EncodedPublicKey != null && base64EncodedPublicKey.length() != 0) {
				IabHelper mHelper = new IabHelper(context, base64EncodedPublicKey);
				return mHelper;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static String getDeviceIpAddress(Context context) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			// With no active or connected network this falls through to return null.
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// the address is packed little-endian, lowest byte first
					int ipAddress = wifiInfo.getIpAddress();
					return String.valueOf(ipAddress & 0xff) + "." + String.valueOf((ipAddress >> 8) & 0xff) + "." + String.valueOf((ipAddress >> 16) & 0xff) + "." + String.valueOf((ipAddress >>> 24) & 0xff);
				} else {
					// On non-Wi-Fi networks the result is the first non-loopback address of any
					// interface in enumeration order, which may be an IPv6 address or belong to an
					// interface other than the active one.
					for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
						NetworkInterface intf = (NetworkInterface) en.nextElement();
						for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
							InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress()) {
								return inetAddress.getHostAddress().toString();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Posts the short URL and an access token as a form body to the configured expand endpoint and
	 * returns long_url from the first entry of data.expand, or null when the token resource is
	 * empty, the status is not 200 or anything fails.
	 */
	public static String getExpandedBitlyURL(Context context, String sourceUrl) {
		HttpsURLConnection urlConnection = null;
		try {
			String accessToken = context.getResources().getString(R.string.bitlyAccessToken);
			if (accessToken == null || accessToken.length() == 0)
				return null;

			String bitlyExpandUrl = context.getResources().getString(R.string.bitlyExpandUrl);

			String body = "access_token=" + accessToken + "&shortUrl=" + sourceUrl;
			URL urlObject = new URL(bitlyExpandUrl);
			urlConnection = (HttpsURLConnection) urlObject.openConnection();
			urlConnection.setConnectTimeout(8000);
			urlConnection.setRequestMethod("POST");

			OutputStream os = urlConnection.getOutputStream();
			os.write(body.getBytes());
			os.flush();
			os.close();

			InputStream is = urlConnection.getInputStream();

			if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				// Only the first line of the body is read, so the JSON must arrive on a single
				// line.
				String json = br.readLine();

				try {
					JSONObject jsonResponse = new JSONObject(json);
					JSONObject dataObject = jsonResponse.getJSONObject("data");
					JSONArray array = dataObject.getJSONArray("expand");
					// A missing data or expand key, or an empty expand array, throws here and ends
					// in null; optString gives an empty string when long_url is absent, so "" can
					// also come back.
					JSONObject innerObj = array.getJSONObject(0);
					String longUrl = innerObj.optString("long_url");
					return longUrl;
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Disconnect runs on every exit path; on the early return for an empty token the
			// connection is still null and is skipped.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Returns the name of the first com.google account in AccountManager's order, or null when
	 * there is none or the lookup throws.
	 */
	public static String getPrimaryGoogleAccount(Activity activity) {
		try {
			final AccountManager manager = AccountManager.get(activity);
			final Account[] accounts = manager.getAccountsByType("com.google");

			if (accounts.length == 0)
				return null;

			return accounts[0].name;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns 0 if the app's own package can't be found; this is the integer version code, not the
	 * version name.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * A new options object is built on each call; images are cached in memory and on disk, EXIF
	 * orientation is ignored and decoding downsamples by an integer factor.
	 */
	public static DisplayImageOptions getImageOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(new ColorDrawable(0xCCCCCC))
				.showImageForEmptyUri(new ColorDrawable(0xCCCCCC))
				.showImageOnFail(new ColorDrawable(0xCCCCCC))
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
	}

	/**
	 * Each target view's tag must hold a placeholder View, shown when loading starts and hidden on
	 * failure or completion; a tag of another type makes the cast throw.
	 */
	public static SimpleImageLoadingListener getImageListener() {
		return new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (view != null) {
					View loadingLogoView = (View) view.getTag();
					if (loadingLogoView != null)
						loadingLogoView.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (view != null) {
					View loadingLogoView = (View) view.getTag();
					if (loadingLogoView != null)
						loadingLogoView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (view != null) {
					View loadingLogoView = (View) view.getTag();
					if (loadingLogoView != null)
						loadingLogoView.setVisibility(View.GONE);
				}
			}
		};
	}

	/**
	 * The interval is read in minutes from user prefs; a zero or negative value is replaced by the
	 * resource default and saved back. Elapsed time is truncated to whole seconds: with 15 minutes
	 * (900 s), 900,999 ms gives 900 > 900, false, while 901,000 ms gives true. A future
	 * lastUpdateMillis gives a negative difference and false.
	 */
	public static boolean isUpdateNeeded(long lastUpdateMillis) {
		long now = new Date().getTime();
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(MFApp.getMFAppContext());
		int minutes = userPrefs.getUpdateInterval();
		if (minutes <= 0) {
			minutes = MFApp.getMFAppContext().getResources().getInteger(R.integer.updateInterval);
			userPrefs.setUpdateInterval(minutes);
		}
		long s = (minutes * 60);
		return ((now - lastUpdateMillis) / 1000) > s;

	}

	/**
	 * Opens the system settings page for one of this app's notification channels, chosen by the
	 * customNotificationSound flag; needs API 26 or later.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public static void openSystemNotificationSettings(Context context) {
		try {
			Intent intent = new Intent();
			String channelID = context.getResources().getBoolean(R.bool.customNotificationSound) ?
					context.getString(R.string.notificationChannelCustomSound) : context.getString(R.string.notificationChannelName);
			intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
			intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelID);
			context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Calls WebView.onPause through reflection and silently ignores any failure, including a null
	 * webView.
	 */
	public static void pauseWebviewMediaPlayback(WebView webView) {
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(webView, (Object[]) null);

		} catch (Exception e) {
		}
	}

	/**
	 * Counterpart of pauseWebviewMediaPlayback, with the same reflective call and silent failure.
	 */
	public static void resumeWebviewMediaPlayback(WebView webView) {
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onResume", (Class[]) null)
					.invoke(webView, (Object[]) null);

		} catch (Exception e) {
		}
	}
}

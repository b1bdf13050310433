/*
 * Loads current weather for the configured zip code and shows it in a widget on the current
 * screen. The public setWeather is throttled by a shared lastUpdated timestamp, fetches data on a
 * background thread into the static weatherInfo field, loads the icon synchronously, then hands
 * off to the UI thread. There the icon, city (non-phone layouts only) and temperature views are
 * filled and lastUpdated is stamped. The passed context must be an Activity holding those view
 * ids.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;

import java.util.Date;

public class Weather {
	/**
	 * Zero means never shown; only a successful UI update sets it, so failed loads are not
	 * throttled.
	 */
	private static long lastUpdated = 0;
	private static final int UPDATE_INTERVAL = 300000;	//ms

	public static boolean isWeatherAvailable(Context context) {
		try
		{
			String zipCode = new ConfigPrefs.AppPrefs(context).getZipCode();
			// Both prefs must be non-empty and not the literal text "null", compared ignoring
			// case.
			if (zipCode != null && zipCode.length() > 0 && !zipCode.equalsIgnoreCase("null")) {
				String weatherUrl = new String(new ConfigPrefs.AppPrefs(context).getWeatherUrl());
				if (weatherUrl.length() > 0 && ! weatherUrl.equalsIgnoreCase("null")) {
					return true;
				}
			}
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		return false;
	}

	public static void setWeather(final Context activityContext, final int sectionId, boolean forced) {
		if( !UIUtils.canShowWeatherWidgetOnSectionFront(activityContext ) )
			return;

		if( !forced ) {
			// Unforced calls within five minutes of the last successful update are skipped; the
			// timestamp is shared by every caller and section.
			if( lastUpdated > 0 && ((new Date().getTime()) - lastUpdated) < UPDATE_INTERVAL )
			{
				return;
			}
		}

		Thread loadWeather = new Thread("GetWeather") {
			public void run() {
				try {
					// The result lands in the shared static field that the UI step later reads; if
					// no bitmap loads, the screen and lastUpdated stay unchanged.
					weatherInfo = NetworkHelper.getWeather(activityContext, true);
					if( weatherInfo != null )
					{
						final Bitmap bmp = ImageLoader.getInstance().loadImageSync(weatherInfo.mWeatherImage);
						if( bmp != null )
						{
							// A non-Activity context fails this cast, which the catch below
							// swallows.
							final Activity activity = (Activity)activityContext;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setWeather(activityContext, activity, bmp);
								}
							});
						}

					}

				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		loadWeather.start();
	}

	private static void setWeather(Context context, Activity activity, Bitmap bitmap) {
		try
		{
			ImageView imageIcon = (ImageView) activity.findViewById(R.id.weatherImage);
			BitmapDrawable drawableIcon = new BitmapDrawable(context.getResources(), bitmap);
			drawableIcon.setTargetDensity(context.getResources().getDisplayMetrics());
			imageIcon.setImageDrawable(drawableIcon);

			if( !MFApp.isPhone() ) {
				TextView cityName = (TextView) activity.findViewById(R.id.cityName);
				cityName.setText(weatherInfo.mLocation);
				cityName.setTextColor(Color.BLACK);
			}

			TextView temperature = (TextView) activity.findViewById(R.id.temperature);
			temperature.setText(weatherInfo.mTemperature + "\u00B0");
			temperature.setTextColor( Color.BLACK );

			activity.findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
			lastUpdated = new Date().getTime();
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
	}

	public static class WeatherInfo {
		public String mLocation;
		public String mTemperature;
		public String mWeatherImage;
		public String mConditionText;
		public String mWeatherDetailsUrl = null;

		public WeatherInfo() {
		}
	}

	public static WeatherInfo weatherInfo;
}

/*
 * Shows an interstitial ad when the app comes back to the foreground, at most once per configured
 * interval unless the caller forces it. One lazily created instance reads the interval in minutes
 * and the ad unit id from the interstitial-ads JSON in app preferences, and falls back to separate
 * preference values when either is missing. showForegroundAd creates and loads the ad through
 * initForegroundAd, compares the stored last-shown time with the interval, and posts the show one
 * second later. The listener requests a new ad after each close, so the next call can find one
 * already loaded.
 */
package com.calvabex.ads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.calvabex.activity.ISay;
import com.calvabex.activity.MFActivity;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.utils.ConfigPrefs;

import org.json.JSONObject;

public class ForegroundAd 
{
	/**
	 * Built on the first getInstance call with that call's context; contexts passed later are
	 * ignored.
	 */
	private static ForegroundAd foregroundAd;
	private PublisherInterstitialAd interstitialAd = null;

	/**
	 * Minutes between shows that are not forced; showForegroundAd converts it to milliseconds.
	 */
	private int intervalTime = 0;
	private String ad_unit_id = null;
	
	private ForegroundAd(Context context)
	{
		String str = new ConfigPrefs.AppPrefs(context).getInterstitialAds();
		
		JSONObject json;
		try {
			json = new JSONObject(str);
			// optString returns "" for a missing key, which selects the preference fallback. A
			// non-numeric value throws, and the catch below then skips reading the ad unit id from
			// the JSON.
			String val = json.optString("app_foreground_freq");
			if(!TextUtils.isEmpty(val))
				intervalTime = Integer.parseInt(val);
			else
				intervalTime = new ConfigPrefs.AppPrefs(context).getForegroundTimeLimit();
			ad_unit_id = json.optString("dfp_app_foreground_code");
		} catch (Exception e) {
			// Reached when the JSON or the interval cannot be parsed; ad_unit_id is then still
			// null and is filled from preferences below.
			intervalTime = new ConfigPrefs.AppPrefs(context).getForegroundTimeLimit();
		}
		if(TextUtils.isEmpty(ad_unit_id))
		{
			ad_unit_id = new ConfigPrefs.AppPrefs(context).getDfpForegroundAd();
		}
	}
	
	public static ForegroundAd getInstance(Context context) 
	{
		// The configuration is read only once, so preference changes made after the first call are
		// not picked up.
		if(foregroundAd == null)
			foregroundAd = new ForegroundAd(context);
		
		return foregroundAd;
	}
	
	private PublisherAdRequest buildRequest() {
		return new PublisherAdRequest.Builder().build();
	}
	
	public void showForegroundAd(final Context context, boolean takeOverControl) 
	{
		try
		{
			// Without an ad unit no ad can be created, so the call does nothing.
			if(TextUtils.isEmpty(ad_unit_id))
				return;
			
			if(interstitialAd == null)
				initForegroundAd(context);			
			
			Long fgLong = new ConfigPrefs.AppPrefs(context).getBgFgAdTime();	
			// For example, an intervalTime of 30 gives 30 * 60 * 1000 = 1,800,000 ms.
			Long interval = intervalTime * 60 * 1000l;
			Long tsLong = System.currentTimeMillis() - fgLong;
			
			// Show when forced, or when loaded, the interval since the last ad has passed and no ISay overlay is visible
			if(takeOverControl || (interstitialAd.isLoaded() && (fgLong==0 || tsLong>interval) && !ISay.getVisibility()))
			{
				// A Handler made here posts to the calling thread's looper. When the call is
				// forced, the show is posted even if no ad is loaded yet.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						interstitialAd.show();
					}}, 1000);
				
				// Forced shows leave the stored time alone, so they do not push back the next
				// timed show.
				if(!takeOverControl)
					new ConfigPrefs.AppPrefs(context).setBgFgAdTime(System.currentTimeMillis());
				
				Log.d("Foreground Ad", "Ad displayed.");
			}
			else if(interstitialAd.isLoading())
				Log.d("Foreground Ad", "Ad is still loading.");
			else if(!interstitialAd.isLoaded()) 
			{
				// The ad is neither loaded nor loading, for example after a failed load, so a new
				// request is started.
				initForegroundAd(context);
				Log.d("Foreground Ad", "Ad is not loaded.");
			} 
			else
				Log.d("Foreground Ad", "Ad is not ready.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void initForegroundAd(Context context)
	{
		try
		{
			// The ad object is created once; later calls reuse it and only send a fresh request.
			if(interstitialAd == null && !TextUtils.isEmpty(ad_unit_id))
			{
				interstitialAd = new PublisherInterstitialAd(context);
				interstitialAd.setAdUnitId(ad_unit_id);
				InterstitialAdListener listener = new InterstitialAdListener(context);
				interstitialAd.setAdListener(listener);
			}
			
			// Skipping while a load is in progress keeps requests from overlapping.
			if(interstitialAd!=null && !interstitialAd.isLoading())
			{
				PublisherAdRequest request = buildRequest();
				interstitialAd.loadAd(request);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private class InterstitialAdListener extends AdListener 
	{
		Context context = null;
		
		public InterstitialAdListener(Context context)
		{
			super();
			this.context = context;
		}
		
		@Override
		public void onAdLoaded() {
			log("onAdLoaded");
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			log(String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode)));
		}

		@Override
		public void onAdOpened() {
			log("onAdOpened");
		}

		@Override
		public void onAdClosed() {
			log("onAdClosed");
			// Clears the leaveCalled flags on both activity base classes before the next ad is
			// requested.
			MFFragmentActivity.leaveCalled = false;
			MFActivity.leaveCalled = false;
			// Preloads the next ad so a later foreground call can show it without waiting.
			initForegroundAd(context);
		}

		@Override
		public void onAdLeftApplication() {
			log("onAdLeftApplication");
		}
		
		private void log(String msg) {
			Log.d("DfpInterstitial", msg);
		}
		
		private String getErrorReason(int errorCode) 
		{
			String errorReason = "";
			// Turns SDK error codes into text for the log; any code other than the four listed
			// logs "Unknown error".
			switch (errorCode) 
			{
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					errorReason = "Internal error";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					errorReason = "Invalid request";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					errorReason = "Network Error";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					errorReason = "No fill";
					break;
				default:
					errorReason = "Unknown error";
					break;
			}
			return errorReason;
		}
	}
}

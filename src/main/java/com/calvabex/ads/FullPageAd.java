/*
 * Shows a full-page ad either as a network AdView or as a local HTML script in a WebView, chosen
 * by appPrefs.useDfpAds(). The AdView unit ids for each orientation come from intent extras, while
 * the script paths and sizes come from app preferences. On creation and on every configuration
 * change, the layout is inflated again, an impression is recorded, and loadFullPageAds picks the
 * ad for the current orientation. In script mode the activity finishes itself when no usable ad is
 * configured; the close button finishes it in either mode.
 */
package com.calvabex.ads;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calvabex.activity.MFActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

public class FullPageAd extends MFActivity
{
	private ConfigPrefs.AppPrefs appPrefs;
	/**
	 * Null when the intent has no such extra; no AdView is then requested in landscape.
	 */
	private String adCodeLandscape;
	private String adCodePortrait;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appPrefs = new ConfigPrefs.AppPrefs(this);
		
		Intent intent = getIntent();
		adCodeLandscape = intent.getStringExtra("AdCodeLandscape");
		adCodePortrait = intent.getStringExtra("AdCodePortrait");
		setPortraitOnlyOnPhone();
		
		setContentView(R.layout.full_page_ad);
		ProgressBar busy = (ProgressBar)findViewById(R.id.busy);
		UIUtils.setAppColor(busy);
		Analytics.onAdImpressionEvent("FullPageAd", null);
		loadFullPageAds();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-inflating drops the old views, so the ad is rebuilt for the new orientation, and this
		// counts as a fresh impression.
		setContentView(R.layout.full_page_ad);
		ProgressBar busy = (ProgressBar)findViewById(R.id.busy);
		UIUtils.setAppColor(busy);
		Analytics.onAdImpressionEvent("FullPageAd", null);
		loadFullPageAds();
	}
	
	private void loadFullPageAds()
	{
		// In this branch an empty code for the current orientation requests nothing but leaves the
		// activity open, unlike the script branch, which finishes.
		if (appPrefs.useDfpAds())
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				if (!TextUtils.isEmpty(adCodeLandscape))
					loadDFPFullPageAd(adCodeLandscape, true);
			}
			else
			{
				if (!TextUtils.isEmpty(adCodePortrait))
					loadDFPFullPageAd(adCodePortrait, false);
			}
		}
		else
		{
			String scriptPath = null;
			int width, height;
			
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (landscape)
			{
				scriptPath = appPrefs.getFullPageAdScriptPathLandscape();
				height = appPrefs.getFullPageAdHeightLandscape();
				width = appPrefs.getFullPageAdWidthLandscape();
			}
			else
			{
				scriptPath = appPrefs.getFullPageAdScriptPathPortrait();
				height = appPrefs.getFullPageAdHeightPortrait();
				width = appPrefs.getFullPageAdWidthPortrait();
			}
			
			if (MFApp.is7InchTab() || MFApp.is10InchTab()) 
			{
				//Tablets only show a 700 x 700 ad, scaled down to 500 x 500 on 7" tablets
				if (height != 700 || width != 700)
				{
					// Any other configured size closes the activity on a tablet; for example, 728
					// x 90 finishes at once.
					finish();
					return;
				}
				else if (MFApp.is7InchTab())
					height = width = 500;
			}
			
			// A missing script path closes the activity instead of showing an empty page.
			if (TextUtils.isEmpty(scriptPath))
			{
				finish();
				return;
			}
			
			showFullPageAd(scriptPath, height,  width);
		}
		
		// Reached only when the script branch did not already finish and return.
		findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	private void loadDFPFullPageAd(String adCode, final boolean isLandscapeMode)
	{
		try
		{
			// Hides the WebView so only the AdView container shows; showFullPageAd does the
			// reverse.
			findViewById(R.id.advt).setVisibility(View.GONE);
			
			//DFP Interstitial-Full Page Ad		
			FrameLayout adLayout = (FrameLayout)findViewById(R.id.dfp_fullpage);
			adLayout.setVisibility(View.VISIBLE);
			AdView mAdView = new AdView(this);
			mAdView.setAdUnitId(adCode);
			
			// Phones use 320 x 480 and larger devices 500 x 800, with width and height swapped in
			// landscape.
			if (MFApp.isPhone())
			{
				if (isLandscapeMode)
					mAdView.setAdSize(new AdSize(480, 320));
				else
					mAdView.setAdSize(new AdSize(320, 480));
			}
			else
			{
				if (isLandscapeMode)
					mAdView.setAdSize(new AdSize(800, 500));
				else
					mAdView.setAdSize(new AdSize(500, 800));
			}
			
			// A new AdView is added on each load; after a configuration change the layout has been
			// re-inflated, so the container starts empty.
			adLayout.addView(mAdView);
			
			Bundle extras = new Bundle();
			// Sent as network extras to the AdMob adapter: an app flag, position "2", and sub,
			// which is true when the user is logged in or subscribed to free content.
			extras.putString("app", "true");
			extras.putString("pos", "2");
			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
			extras.putBoolean("sub", userPrefs.isLoggedIn() || userPrefs.isSubscribedToFreeContent());
			AdRequest.Builder builder = new AdRequest.Builder();
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			
			// The current location is tried first, then the last known one; with neither, the
			// request is sent without a location.
			Location location = LocationHelper.getLocation();
			if (location == null)
				location = LocationHelper.getLastKnownLocation(getApplicationContext());
			if (location != null)
				builder.setLocation(location);
			
			AdRequest adRequest = builder.build();
			mAdView.loadAd(adRequest);
			
			mAdView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event) 
				{
					if (isLandscapeMode)
						Analytics.logEvent("Advertisement Tapped", "Selection", "Article Landscape");
					else
						Analytics.logEvent("Advertisement Tapped", "Selection", "Article Portrait");
					
					// Returning false lets the AdView still handle the touch, so logging does not
					// block the click.
					return false;
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void showFullPageAd(String scriptPath, final int height, final int width)
	{
		try
		{
			findViewById(R.id.dfp_fullpage).setVisibility(View.GONE);
			WebView advt = (WebView)findViewById(R.id.advt);
			advt.setBackgroundColor(Color.TRANSPARENT);
			advt.setFocusable(false);
			
			advt.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
				{
					// The new window's WebView is handed back through the transport message and is
					// not added to any layout.
					WebView newWebView = new WebView(view.getContext());
		            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
		            transport.setWebView(newWebView);
		            resultMsg.sendToTarget();
		            return true;
				}
				
				@Override
				public void onProgressChanged(WebView view, int progress) 
				{
					// Only at full load is the view resized to the scaled ad size and the busy
					// indicator hidden; on a 7-inch tablet this is 500 x 500 before scaling.
					if (progress == 100) 
					{
						ViewGroup.LayoutParams params = view.getLayoutParams();
						params.height = Utils.scalePixels(FullPageAd.this, height);
						params.width = Utils.scalePixels(FullPageAd.this, width);
						view.setLayoutParams(params);
						findViewById(R.id.busy).setVisibility(View.INVISIBLE);
					}
				}
			});
			
			// Swallow move events so the ad page cannot be scrolled
			advt.setOnTouchListener(new View.OnTouchListener() 
			{
		    	@Override
		    	public boolean onTouch(View v, MotionEvent event) {
		    		// Other actions return false, so taps still reach the page.
		    		return (event.getAction() == MotionEvent.ACTION_MOVE);
		    	}
			});
			
			WebSettings settings = advt.getSettings();
			settings.setSavePassword(false);
			settings.setSaveFormData(false);
			// JavaScript runs the ad script, and multiple-window support makes the WebView call
			// onCreateWindow above.
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(false);
			settings.setSupportMultipleWindows(true);
			advt.loadUrl("file://" + scriptPath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

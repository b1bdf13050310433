/*
 * Loads ads for news sections and article screens and decides which network serves each slot.
 * Banners come either from a local HTML page in a WebView or from Google Mobile Ads publisher
 * views, and some of those views are placed straight into the activity's containers. A
 * section-driven banner waterfall passes an AdDataHolder from step to step: each load callback
 * that fails starts the next network, and each success goes to an AdLoadingListener. Interstitials
 * follow a similar chain but park the ready ad in the shared static slot interstitialAds.
 * showFullPageAdIfRequired later reads that slot, shows the ad and empties it.
 */
package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.vervewireless.advert.Ad;
import com.vervewireless.advert.AdClickedListener;
import com.vervewireless.advert.AdError;
import com.vervewireless.advert.AdPosition;
import com.vervewireless.advert.AdRequest;
import com.vervewireless.advert.AdResponse;
import com.vervewireless.advert.AdView;
import com.vervewireless.advert.Category;
import com.vervewireless.advert.mediation.DFPExtras;
import com.vervewireless.advert.mediation.VWDFPCustomEventBanner_Android;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.StoryView;
import com.calvabex.analytics.Analytics;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.AdLoadingListener;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads banner and interstitial ads through a waterfall in the following sequence:
 * 1. DFP1: the sold ad unit.
 * 2. Verve partner keyword.
 * 3. DFP2: the remnant ad unit.
 * 4. FB placement.
 */
public class AdUtils implements AdLoadingListener
{
	private View[] adView;
	public static final int MAX_ADS = 5;

	/**
	 * Single-slot cache for a ready interstitial, which may be a PublisherInterstitialAd, a Verve
	 * InterstitialAd or a facebook InterstitialAd. The load callbacks fill it, and
	 * showFullPageAdIfRequired empties it after showing. While it is non-null,
	 * startInterstitialAdWaterfall does nothing.
	 */
	private static Object[] interstitialAds = new Object[1];

	/**
	 * Shared list that the banner callback in initBannerAdWaterFall adds each ready view to. The
	 * same callback empties it again before it returns.
	 */
	public static Vector<View> objects = new Vector<View>();
	
	/**
	 * Carries the ad codes of one slot through the waterfall so that each fallback step can see
	 * which later steps have a code. Empty strings mark steps that are not configured.
	 */
	public static class AdDataHolder
	{
		private String mDFP1DAdUnit = "";
		private String mVervePartnerKeyword = "";
		private String mDFP2DAdUnit = "";
		private String mPlacementID = "";
		/**
		 * Kept as a string taken from the JSON. loadDFP parses it as an integer, where "1" selects
		 * 300x250 and "0" selects 320x50 on phones, and any other content falls back to resource
		 * sizes.
		 */
		private String mIsLarge = "";
		
		public AdDataHolder(String dFP1DAdUnit, String vervePartnerKeyword, String dFP2DAdUnit, String placementID,String isLarge)
    {
	    super();
	    mDFP1DAdUnit = dFP1DAdUnit;
	    mVervePartnerKeyword = vervePartnerKeyword;
	    mDFP2DAdUnit = dFP2DAdUnit;
	    mPlacementID = placementID;
	    mIsLarge = isLarge;
    }

		public String getDFP1DAdUnit()
    {
    	return mDFP1DAdUnit;
    }

		public void setDFP1DAdUnit(String mDFP1DAdUnit)
    {
    	this.mDFP1DAdUnit = mDFP1DAdUnit;
    }

		public String getVervePartnerKeyword()
    {
    	return mVervePartnerKeyword;
    }

		public void setVervePartnerKeyword(String mVervePartnerKeyword)
    {
    	this.mVervePartnerKeyword = mVervePartnerKeyword;
    }

		public String getDFP2DAdUnit()
    {
    	return mDFP2DAdUnit;
    }

		public void setDFP2DAdUnit(String mDFP2DAdUnit)
    {
    	this.mDFP2DAdUnit = mDFP2DAdUnit;
    }

		public String getPlacementID()
    {
    	return mPlacementID;
    }

		public void setPlacementID(String mPlacementID)
    {
    	this.mPlacementID = mPlacementID;
    }

		public String getLarge() {
	    return mIsLarge;
    }

		public void setLarge(String mIsLarge) {
	    this.mIsLarge = mIsLarge;
    }
		
	}

	/**
	 * Values that AppPrefs.useArticleAds may return. loadBannerAd compares them to decide whether
	 * a banner is shown on this device and screen.
	 */
	private static int NO_ARTICLE_AD = 0;
	private static int ARTICLE_AD_ON_PHONE_TABLET = 1;
	private static int ARTICLE_AD_ON_PHONE = 2;
	private static int ARTICLE_AD_ON_TABLET = 3;
	
	/**
	 * Prefix for the log tags of the waterfall steps, so that every ad network's log lines can be
	 * filtered together.
	 */
	private static String TAG="Current Ad: ";

	
	/**
	 * Shows the bottom banner of an activity. It first checks the article-ad mode, then takes one
	 * of two paths on the UI thread. With DFP enabled it resolves the section's ad unit and loads
	 * a PublisherAdView into R.id.dfp_banner_ad. Otherwise it loads the configured local HTML
	 * banner into the WebView R.id.ad. A null section returns at once.
	 */
	public static void loadBannerAd(final MFFragmentActivity activity,final NewsSection newsSection,final String storyURL)
	{

		if (newsSection == null)
			return;

		final AppPrefs appPrefs = new AppPrefs(activity);
		
		boolean showBannerAd=true;
		int useBannerAd = appPrefs.useArticleAds();
		
		// Mode 0 hides every banner. Mode 3 hides the banner only on a phone StoryView. Mode 2
		// hides it on any non-phone device. Mode 1, or any other value, keeps showing it.
		if (useBannerAd == NO_ARTICLE_AD) 
			showBannerAd = false;
		else if(useBannerAd == ARTICLE_AD_ON_TABLET && MFApp.isPhone() && activity instanceof StoryView)//no banner ad on the phone story view screen
			showBannerAd = false;
		else if (useBannerAd == ARTICLE_AD_ON_PHONE && !MFApp.isPhone())//show banner ad only on phones
			showBannerAd = false;
		
		if(!showBannerAd)
		{
			return;
		}
		
		// The impression event is logged once the mode allows a banner, before it is known whether
		// a DFP code exists or whether the page loads.
		Analytics.onAdImpressionEvent("BannerAd", null);
		
		if (appPrefs.useDfpAds())
		{
			// Views of the activity are changed inside, so the work is posted to the UI thread.
			// This lets loadBannerAd be called from any thread.
			activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					
					boolean isLandscape = false;
					if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						isLandscape = true;
					
					String dfpAdCode = getDfpBannerAdCode(activity,newsSection, isLandscape);
					
					// A section without a banner ad code gets no DFP banner, and the containers
					// are left as they were.
					if (dfpAdCode == null || dfpAdCode.length() == 0)
						return;
					
					loadDFPBannerAd(activity,dfpAdCode,isLandscape,storyURL);
				}

			});
			
		}
		//Web banner loading
		else
		{
			// Read once here and captured by the runnables below. A value of zero or less leaves
			// the WebView unconfigured and unloaded.
			final int bannerAdHeight = appPrefs.getBannerAdHeight();

			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The DFP container is hidden so that only the web banner occupies the
						// banner area.
						activity.findViewById(R.id.dfp_banner_ad).setVisibility(View.GONE);
						final WebView wv = (WebView) activity.findViewById(R.id.ad);
						
						final ViewGroup.LayoutParams layoutParams = wv.getLayoutParams();
						// A positive height means an earlier load already completed and sized the
						// view. The page is then refreshed after 3000 ms instead of being
						// configured again, so setup happens only once per WebView.
						if(layoutParams.height > 0)
						{
							wv.postDelayed(new Runnable()
							{
								
								@Override
								public void run()
								{
									wv.reload();									
								}
							}, 3000);
							return;						
						}
						
						// The WebView stays collapsed until its page reports full progress, so a
						// half-loaded banner takes no space.
						layoutParams.height = 0;
						wv.setLayoutParams(layoutParams);
												
						wv.setWebChromeClient(new WebChromeClient()
						{
							// Serves window.open requests from the ad page by handing back a new
							// WebView through the transport message. Returning true tells the
							// WebView that a window was supplied.
							public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
							{
								WebView popupWV = new WebView(view.getContext());
								WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
								transport.setWebView(popupWV);
								resultMsg.sendToTarget();
								return true;
							}

							public void onProgressChanged(WebView view, int newProgress)
							{
								super.onProgressChanged(view, newProgress);

								// At 100 the view is resized to the configured banner width and
								// height, each passed through Utils.scalePixels.
								if (newProgress == 100)
								{
									int wd = Utils.scalePixels(activity, appPrefs.getBannerAdWidth());

									ViewGroup.LayoutParams lp = view.getLayoutParams();
									lp.height = Utils.scalePixels(activity, bannerAdHeight);
									lp.width = wd;
									view.setLayoutParams(lp);
								}
							}
						});
		
						wv.setOnTouchListener(
						new OnTouchListener()
						{
							// Returning true for ACTION_MOVE consumes drag gestures so the banner
							// page cannot be scrolled. Taps still reach the page, because every
							// other action returns false.
							public boolean onTouch(View arg0, MotionEvent arg1) {
								//If the motionevent is MOVE, disable this event(return true), else return false.
								    return (arg1.getAction()==MotionEvent.ACTION_MOVE);
							}
						});

						// Skipping this block when the height is not positive means no URL is
						// loaded and the view stays at height zero.
						if (bannerAdHeight > 0)
						{
							WebSettings webSettings = wv.getSettings();

							webSettings.setSavePassword(false);
							webSettings.setSaveFormData(false);
							webSettings.setJavaScriptEnabled(true);
							webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
							webSettings.setSupportZoom(false);
							webSettings.setAppCacheEnabled(false);
							webSettings.setDatabaseEnabled(false);
							webSettings.setDomStorageEnabled(true);

							
							webSettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
							webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
							webSettings.setRenderPriority(RenderPriority.HIGH);
							webSettings.setSupportMultipleWindows(true);
							
							wv.setFocusable(false);

							wv.setBackgroundColor(Color.TRANSPARENT);
							
							wv.setAnimationCacheEnabled(false);
							wv.setDrawingCacheEnabled(false);

							String adPath = appPrefs.getBannerAdHTMLPath();

							if (adPath != null && adPath.length() > 0)
							{
								// The stored value is a local path, so the file scheme is
								// prepended. An empty or null path loads nothing.
								wv.loadUrl("file://" + adPath);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}

	}

	
	 /**
	  * Picks the DFP banner ad unit. On a non-phone StoryView it asks SectionTable for the
	  * section's article banner for this orientation and, if that is empty, uses the app-wide
	  * article banner from AppPrefs. On every other screen it uses the section's own mDfpBannerAd.
	  * The result may be null or empty.
	  */
	 private static String getDfpBannerAdCode(Activity activity,NewsSection newsSection,boolean isLandscape)
		{
			String dfpAdCode = null;
			
			//use article specific banner ads
			if( activity instanceof StoryView && !MFApp.isPhone() ) 
			{
				SectionTable db = new SectionTable();
				dfpAdCode = db.getArticleBannerAd(newsSection.mSectionId, isLandscape);
				
				if(TextUtils.isEmpty(dfpAdCode))
				{
					dfpAdCode = new AppPrefs(activity).getArticleBannerAd(isLandscape);
				}
												
			}
			else
				dfpAdCode = newsSection.mDfpBannerAd;	
			
			
			
			return dfpAdCode;
		}
	 
	 /**
	  * Places a PublisherAdView in R.id.dfp_banner_ad, sizes the container to match the chosen ad
	  * size and starts the request. Any exception is printed and leaves the container in whatever
	  * state it had reached.
	  */
	 private static void loadDFPBannerAd(Activity activity,String dfpAdCode,boolean isLandscape,String storyURL)
	 {
		 Log.d("", "ad code: "+dfpAdCode);
		 try
		 {
			 try{
				 // Hiding the web banner has its own try so that a layout without R.id.ad still
				 // goes on to load the DFP banner.
				 activity.findViewById(R.id.ad).setVisibility(View.GONE);
			 }catch(Exception e)
			 {
				 e.printStackTrace();
			 }
			 
			 final FrameLayout ad = (FrameLayout) activity.findViewById(R.id.dfp_banner_ad);
			 ad.setVisibility(View.VISIBLE);
			 android.view.ViewGroup.LayoutParams layoutParams = ad.getLayoutParams();
			 
			 PublisherAdView adView = new PublisherAdView(activity);
			 adView.setAdUnitId(dfpAdCode);
			 
			 
			 // Container height follows the ad size. Phones, and StoryView in landscape, get 50
			 // high with a 320x50 banner. Seven-inch tablets get 60 with 468x60. Larger tablets
			 // get 90 with 728x90.
			 if (MFApp.isPhone() || (activity instanceof StoryView && isLandscape==true) )
			 {
				 layoutParams.height = Utils.scalePixels(activity,50);
					// Create a banner ad. The ad size and ad unit ID must be set before loadAd is called.
				 adView.setAdSizes( AdSize.BANNER);// All devices
			 }
			 else if(MFApp.is7InchTab())
			 {
				 //Phone - W: 320 - H: 570
				 //7 inch - W: 600 - H: 1024
				 //First get density
				 DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				 Utils.log("Density: "+dm.density+ " - ht: "+dm.heightPixels+" wd: "+dm.widthPixels);				 
				 // Computes the pixel width that 600 density units need. For example, at density
				 // 2.0 this is 1200 px, so a 1080 px wide screen takes the first branch. Both
				 // branches set the same 468x60 size.
				 float minWdReqIn7InchTab = dm.density * 600;
				 if( minWdReqIn7InchTab > dm.widthPixels)//Phone
				 {
					 Utils.log("Using phone banner ad. 900x90 doesn't fit here");
					 layoutParams.height = Utils.scalePixels(activity,60);					 
					 adView.setAdSizes( new AdSize(468, 60) );
				 }
				 else//7 inch tablets
				 {
					 layoutParams.height = Utils.scalePixels(activity,60);
					 adView.setAdSizes( new AdSize(468, 60));
				 }
			 }
			 else
			 {
				 layoutParams.height = Utils.scalePixels(activity,90);
					// Create a banner ad. The ad size and ad unit ID must be set before loadAd is called.
					adView.setAdSizes( new AdSize(728, 90) );// Tablet
			 }

			 ad.setLayoutParams(layoutParams);

			 try
			 {
				 // Earlier banner views are removed so that repeated calls leave one ad view in
				 // the container.
				 ad.removeAllViews();
			 } 
			 catch (Exception e)
			 {e.printStackTrace();}
			 
			 ad.addView(adView);
			 
			 //Start loading ad			
			 Bundle extras = new Bundle();
			 // Key-value targeting sent with the AdMob network extras. "sub" is true when the user
			 // is logged in or subscribed to free content.
			 extras.putString("app", "true");
			 extras.putString("pos", "1");
			 
			 UserPrefs userPrefs = new UserPrefs(activity);
			 boolean isSubscribed = userPrefs.isLoggedIn() || userPrefs.isSubscribedToFreeContent();
			 
			 extras.putBoolean("sub",isSubscribed);
			 PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
			 
			 //IN case of verve, send partner keyword
			 String partnerKeyWord = activity.getResources().getString(R.string.my_partner_keyword);
			 
			 // An empty my_partner_keyword string sends the targeting extras and the story URL as
			 // the content URL. A non-empty one instead sends Verve custom event extras holding
			 // the keyword and the news category, and neither the targeting extras nor the story
			 // URL are added.
			 if (TextUtils.isEmpty(partnerKeyWord)){					
				 adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				 if (storyURL != null && storyURL.length() > 0)
					 adRequestBuilder.setContentUrl(storyURL);
			 }
			 else
			 {				 
				 	DFPExtras dfpExtras = new DFPExtras();
				 	dfpExtras.setPartnerKeyword(partnerKeyWord);
					dfpExtras.setCategory(Category.NEWS_AND_INFORMATION);
					Bundle b = dfpExtras.toBundle();
					adRequestBuilder.addCustomEventExtrasBundle(
												VWDFPCustomEventBanner_Android.class, b);
			 }
			 
			 //Set location info
			 Location location = LocationHelper.getLocation();
			 
			 // The helper's current location is preferred. The last known fix is the fallback, and
			 // with neither the request carries no location.
			 if(location == null)//Try to get current location
				 location = LocationHelper.getLastKnownLocation(activity);

			if(location != null)
				 adRequestBuilder.setLocation(location);
			 
			 // Start loading the ad in the background.
			 adView.loadAd(adRequestBuilder.build());
			 
			 // Returning false logs the tap without consuming it, so the ad view still handles the
			 // click.
			 adView.setOnTouchListener(new OnTouchListener()
			{
				 public boolean onTouch(View arg0, MotionEvent arg1)
				 {
					 Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
					 
					 return false;
				}
			});
		}catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		
	 }


	 /**
	  * Builds and requests a publisher banner of the given size and ad unit, using the same
	  * targeting as the method above. The view is not added right away. It is placed in the
	  * FrameLayout with id adViewCotainerId only once an ad has loaded, so an empty container
	  * stays unchanged when nothing fills.
	  */
	 public static void loadDFPBannerAd(final Activity activity, String dfpAdCode, String storyURL, AdSize adSize, int adViewCotainerId)
	 {
		 Log.d("", "ad code: "+dfpAdCode);
		 final int adViewParentResId=adViewCotainerId;
		 try
		 {

			 final PublisherAdView adView = new PublisherAdView(activity);
			 adView.setAdUnitId(dfpAdCode);
			 adView.setAdSizes(adSize);

			 //Start loading ad
			 Bundle extras = new Bundle();
			 extras.putString("app", "true");
			 extras.putString("pos", "1");

			 UserPrefs userPrefs = new UserPrefs(activity);
			 boolean isSubscribed = userPrefs.isLoggedIn() || userPrefs.isSubscribedToFreeContent();

			 extras.putBoolean("sub",isSubscribed);
			 PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

			 //IN case of verve, send partner keyword
			 String partnerKeyWord = activity.getResources().getString(R.string.my_partner_keyword);

			 if (TextUtils.isEmpty(partnerKeyWord)){
				 adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				 if (storyURL != null && storyURL.length() > 0)
					 adRequestBuilder.setContentUrl(storyURL);
			 }
			 else
			 {
				 DFPExtras dfpExtras = new DFPExtras();
				 dfpExtras.setPartnerKeyword(partnerKeyWord);
				 dfpExtras.setCategory(Category.NEWS_AND_INFORMATION);
				 Bundle b = dfpExtras.toBundle();
				 adRequestBuilder.addCustomEventExtrasBundle(
						 VWDFPCustomEventBanner_Android.class, b);
			 }

			 //Set location info
			 Location location = LocationHelper.getLocation();

			 if(location == null)//Try to get current location
				 location = LocationHelper.getLastKnownLocation(activity);

			 if(location != null)
				 adRequestBuilder.setLocation(location);

			 // Start loading the ad in the background.
			 adView.loadAd(adRequestBuilder.build());

			 // The listener is attached after loadAd has been called. On success it replaces
			 // whatever the container held and raises the ad above its siblings.
			 adView.setAdListener(new AdListener(){

				 @Override
				 public void onAdLoaded()
				 {
					 FrameLayout fl=(FrameLayout)activity.findViewById(adViewParentResId);
					 fl.removeAllViews();
					 fl.addView(adView);
					 adView.bringToFront();
				 }
			 });

			 adView.setOnTouchListener(new OnTouchListener()
			 {
				 public boolean onTouch(View arg0, MotionEvent arg1)
				 {
					 Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");

					 return false;
				 }
			 });
		 }catch(Exception e)
		 {
			 e.printStackTrace();
		 }

	 }


	 
	/**
	 * Returns a publisher banner that is already loading, so the caller can place it in its own
	 * layout. Sizes follow the device and orientation, as in loadDFPBannerAd. The view is returned
	 * even when setup throws, in which case it may have no ad unit or request.
	 */
	public static PublisherAdView getDFPBannerAd(final Activity activity, NewsSection newsSection)
	{
		
		final PublisherAdView adView = new PublisherAdView(activity);
		 
		try
		{
						
			final boolean isLandscape;
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				isLandscape = true;
			else
				isLandscape=false;
			
			 // Create a banner ad. The ad size and ad unit ID must be set before loadAd is called.
			adView.setAdUnitId(getDfpBannerAdCode(activity,newsSection, isLandscape));
			
			 if (MFApp.isPhone() || (activity instanceof StoryView && isLandscape==true) )
			 {
				 	int width = activity.getResources().getInteger(R.integer.banner_ad_width);
					int height = activity.getResources().getInteger(R.integer.banner_ad_height);
					// When both resource integers are zero, the phone banner accepts any of six
					// sizes and the server picks one. Otherwise it takes only the single size from
					// resources.
					if(height ==0 && width == 0)
					{
						adView.setAdSizes( new AdSize(320,40),new AdSize(320, 50),new AdSize(320, 100),new AdSize(330, 250), new AdSize(336, 280), new AdSize(300, 250));//phone
					}										
					else
						adView.setAdSizes( new AdSize(width, height) );//phone
			 }
			 else if(MFApp.is7InchTab())
			 {
				//7 inch tab
				 //Phone - W: 320 - H: 570
				 //7 inch - W: 600 - H: 1024
				 //First get density
				 DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				 Utils.log("Density: "+dm.density+ " - ht: "+dm.heightPixels+" wd: "+dm.widthPixels);				 
				 float minWdReqIn7InchTab = dm.density * 600;
				 if( minWdReqIn7InchTab > dm.widthPixels)//Phone
				 {
					 Utils.log("Using phone banner ad. 900x90 doesn't fit here");			 
					 adView.setAdSizes( new AdSize(468, 60) );
				 }
				 else//7 inch tablets
					 adView.setAdSizes( new AdSize(468, 60) );	
			 }
			 else
			 {
				 //Large tablet
					// Create a banner ad. The ad size and ad unit ID must be set before loadAd is called.
					adView.setAdSizes( new AdSize(728, 90) );// Tablet 
			 }

			 //Start loading ad 
			 Bundle extras = new Bundle();
			 extras.putString("app", "true");
			 extras.putString("pos", "1");
			 
			 UserPrefs userPrefs = new UserPrefs(activity);
			 boolean isSubscribed = userPrefs.isLoggedIn() || userPrefs.isSubscribedToFreeContent();
			 
			 extras.putBoolean("sub",isSubscribed);
			 PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
			 
			//IN case of verve, send partner keyword
			 String partnerKeyWord = activity.getResources().getString(R.string.my_partner_keyword);				 
			 // Unlike the two loaders above, no content URL is set here, even when the keyword is
			 // empty.
			 if (TextUtils.isEmpty(partnerKeyWord))
				 adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			 else
			 {
				  DFPExtras extras1 = new DFPExtras();
				  extras1.setPartnerKeyword(partnerKeyWord);
				  extras1.setCategory(Category.NEWS_AND_INFORMATION);
				  Bundle b = extras1.toBundle();
				  adRequestBuilder.addCustomEventExtrasBundle(
				    VWDFPCustomEventBanner_Android.class, b);
			 }
			 
			 Location location = LocationHelper.getLocation();
			 
			 if(location == null)//Try to get current location
				 location = LocationHelper.getLastKnownLocation(activity);
			
			 if(location != null)
				 adRequestBuilder.setLocation( location );
			 
			 PublisherAdRequest adRequest = adRequestBuilder.build();
			 // Start loading the ad in the background.			 
			 adView.loadAd(adRequest);
			 // The built request is stored as the view's tag so that later code can reach the
			 // request used for this view.
			 adView.setTag(adRequest);
			 adView.setOnTouchListener(new OnTouchListener()
			{
				 public boolean onTouch(View arg0, MotionEvent arg1)
				 {
					 Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
					 
					 return false;
				}
			});
			 
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return adView;
		
	}
	 	
	 
	//Ads -----------------------------------------------------------------------------
	 
	 /**
	  * Reads the banner ad codes from the section's banner ad JSON (or the app's default banner ads when no
	  * section is given) and starts the banner ad waterfall. Each loaded ad is handed to the container listener.
	  */
	public static void initBannerAdWaterFall(final Context context, NewsSection nesection, final onAdContainerReadyListener onAdContainerReadyListener, boolean isArticle)
	 {

		 try {
			 AppPrefs appPrefs = new AppPrefs(context);

			 String jsonStr = "";

			 // Section-level codes take priority, and the app-wide banner JSON is used only when
			 // no section is given.
			 if (nesection!=null) {
				 jsonStr = nesection.mBannerAdJson;
			 }
			 else {
				 jsonStr = appPrefs.getBannerAds();
			 }


			 // A null (DFP ads off) or malformed JSON throws and no banner is loaded. Keys that
			 // are absent become empty strings through optString.
			 JSONObject jsonObject = new JSONObject(jsonStr);

			 String dfp1 = jsonObject.optString("dfp_code_sold");
			 String verve = jsonObject.optString("verve_partner_keyword");
			 String dfp2 = jsonObject.optString("dfp_code_remnant");
			 String FbPlacementID = jsonObject.optString("fb_android_section_inline_pid");
			 String isLarge = jsonObject.optString("section_inline_large_size");

			 AdDataHolder adDataHolder = new AdDataHolder(dfp1, verve, dfp2, FbPlacementID,isLarge);


			 // The callback forwards each of the three banner view types to the container
			 // listener. Any other view type is dropped.
			 startBannerAdWaterfall(context, adDataHolder, new AdLoadingListener() {
				 @Override
				 public void onAdReady(View adView, AdDataHolder adDataHolder) {
					 if (adView instanceof PublisherAdView) {
						 final PublisherAdView ad = (PublisherAdView) adView;
						 objects.add(ad);
						 onAdContainerReadyListener.onAdContainerReady(ad);
					 }
					 else if (adView instanceof AdView) {
						 final AdView ad = (AdView) adView;
						 objects.add(ad);
						 onAdContainerReadyListener.onAdContainerReady(ad);
					 }
					 else if (adView instanceof com.facebook.ads.AdView) {
						 final com.facebook.ads.AdView ad = (com.facebook.ads.AdView) adView;
						 objects.add(ad);
						 onAdContainerReadyListener.onAdContainerReady(ad);
					 }

					 // The vector is cleared after each dispatch, so it holds the ready view only
					 // while onAdContainerReady runs.
					 objects.removeAllElements();
				 }
			 }, isArticle);

		 } catch (JSONException | NullPointerException e) {
			 e.printStackTrace();
		 }


	 }

	 /**
	  * Starts the banner chain at the first configured step: sold DFP, then Verve keyword, then
	  * remnant DFP, else FB. Later steps are started from failure callbacks inside each loader. A
	  * null isArticle throws when it is unboxed on phones, and loadDFP's catch block then moves on
	  * down the chain.
	  */
	 public static void startBannerAdWaterfall(final Context context, final AdDataHolder adDataHolder, final AdLoadingListener adLoadingListener, Boolean isArticle)
	 {
		 try {


		 	 if(!TextUtils.isEmpty(adDataHolder.getDFP1DAdUnit()))
	    {
				 loadDFP(context, adDataHolder, true, adLoadingListener, true, isArticle);
	    }
		 	else if (!TextUtils.isEmpty(adDataHolder.getVervePartnerKeyword()))
		 	{
		 		loadVerveAd(context, adDataHolder, adLoadingListener, true,isArticle);
		 	}
		 	else if (!TextUtils.isEmpty(adDataHolder.getDFP2DAdUnit()))
		 	{
		 		loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
		 	}
				else
				{
					// The FB step is reached even when the placement id is empty. Whether that
					// loads anything is decided by the ads library.
					loadFBAd(context, adDataHolder, adLoadingListener, true);
		 	}

		 }catch (Exception e) {
			 e.printStackTrace();
		 }

	 }
	 
    
	 /**
	  * Creates a publisher banner for the sold unit (isDFP1or2 true) or the remnant unit (false),
	  * chooses its sizes and starts loading. With shouldListen, a failure moves the holder on to
	  * the next configured network and a success is reported through adLoadingListener. The view
	  * is returned at once while loading goes on in the background.
	  */
	 public static PublisherAdView  loadDFP(final Context context, final AdDataHolder adDataHolder, final boolean isDFP1or2, final AdLoadingListener adLoadingListener, final boolean shouldListen, final Boolean isArticle)
	{
	     final PublisherAdView dfpADView = new PublisherAdView(context);
		 
		try
		{			
			final boolean isLandscape;
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				isLandscape = true;
			else
				isLandscape=false;

			// Create a banner ad. The ad size and ad unit ID must be set before loadAd is called.
			String adUnit="";
			// The flag only selects which of the holder's two DFP codes to use. It also decides
			// which fallback chain runs on failure.
			if (isDFP1or2)
				adUnit=adDataHolder.getDFP1DAdUnit();
			else
				adUnit=adDataHolder.getDFP2DAdUnit();
			
			dfpADView.setAdUnitId(adUnit);
			
			
			 if (MFApp.isPhone())
			 {
				 // Article banners on phones are fixed at 320x50, whatever the holder's size flag
				 // says.
				 if(isArticle){
					 dfpADView.setAdSizes( new AdSize(320, 50));
					}
				 else{				 
				 int width;
				 int height;
				 // For example, "1" gives 300x250. A non-numeric value makes parseInt throw
				 // NumberFormatException, which lands in the outer catch and starts the fallback
				 // chain as if the load had failed.
				 if(!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge)==1){
					 width = 300;
					 height = 250;
				 }
				 else if(!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge)==0){
					 width = 320;
					 height = 50;
				 }
				 else{
					 width = context.getResources().getInteger(R.integer.banner_ad_width);
					 height = context.getResources().getInteger(R.integer.banner_ad_height);
				 }
					// The resource sizes are used only when mIsLarge is empty or neither 0 nor 1.
					// If both are zero, the six sizes below are offered instead.
					if(height ==0 && width == 0)
					{
						dfpADView.setAdSizes( new AdSize(320,40),new AdSize(320, 50),new AdSize(320, 100),new AdSize(330, 250), new AdSize(336, 280), new AdSize(300, 250));//phone
					}										
					else
						dfpADView.setAdSizes( new AdSize(width, height) );//phone
				}
			 }
			 else if(MFApp.is7InchTab())
			 {
				//7 inch tab
				 if (context instanceof StoryView && isLandscape == true)
					 dfpADView.setAdSizes( new AdSize(320, 50) );
				 else{				 
					 //Phone - W: 320 - H: 570
					 //7 inch - W: 600 - H: 1024
					 //First get density
					 DisplayMetrics dm = context.getResources().getDisplayMetrics();
					 Utils.log("Density: "+dm.density+ " - ht: "+dm.heightPixels+" wd: "+dm.widthPixels);				 
					 // At density 1.5, for example, 600 units need 900 px, so an 800 px wide
					 // screen counts as narrow. Both outcomes still request 468x60.
					 float minWdReqIn7InchTab = dm.density * 600;
					 if( minWdReqIn7InchTab > dm.widthPixels)//Phone
					 {
						 Utils.log("Using phone banner ad. 900x90 doesn't fit here");			 
						 dfpADView.setAdSizes( new AdSize(468, 60) );
					 }
					 else//7 inch tablets
						 dfpADView.setAdSizes( new AdSize(468, 60) );	
				 }
			 }
			 else
			 {
				//Large tablet

				 if (context instanceof StoryView && isLandscape == true)
					 dfpADView.setAdSizes( new AdSize(320, 50) );
				 else
					// Create a banner ad. The ad size and ad unit ID must be set before loadAd is called.
					 dfpADView.setAdSizes( new AdSize(728, 90) );// Tablet 
			 }

			 //Start loading ad 
			 Bundle extras = new Bundle();
			 extras.putString("app", "true");
			 extras.putString("pos", "1");
			 
			 UserPrefs userPrefs = new UserPrefs(context);
			 boolean isSubscribed = userPrefs.isLoggedIn() || userPrefs.isSubscribedToFreeContent();
			 
			 extras.putBoolean("sub",isSubscribed);
			 PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
			 
			 // Verve mediation is used only for the sold unit, only when the resource flag enables
			 // it and only with a keyword. In that case the AdMob targeting extras are not
			 // attached. Remnant requests always take the AdMob extras.
			 if(context.getResources().getBoolean(R.bool.useVerveMediationAdapter) && isDFP1or2 && !TextUtils.isEmpty(adDataHolder.mVervePartnerKeyword)) {
						// ..Verve params
				 		String partnerKeyword = adDataHolder.mVervePartnerKeyword;
				 		
				 		//send section tags to Verve
				 		if (!TextUtils.isEmpty(partnerKeyword)) {
				 			DFPExtras dfpExtras = new DFPExtras();
				 			dfpExtras.setPartnerKeyword(partnerKeyword);
				 			dfpExtras.setCategory(Category.NEWS_AND_INFORMATION);
				 			Bundle b = dfpExtras.toBundle();
				 			adRequestBuilder.addCustomEventExtrasBundle(VWDFPCustomEventBanner_Android.class, b);
				 		}
				 	}
				 else
				 	adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			 
			 Location location = LocationHelper.getLocation();
			 
			 if(location == null)//Try to get current location
				 location = LocationHelper.getLastKnownLocation(context);
			
			 if(location != null)
				 adRequestBuilder.setLocation( location );
			 
			 PublisherAdRequest adRequest = adRequestBuilder.build();
			 // Start loading the ad in the background.			 
			 dfpADView.loadAd(adRequest);
			 dfpADView.setTag(adRequest);
			 dfpADView.setOnTouchListener(new OnTouchListener()
			{
				 public boolean onTouch(View arg0, MotionEvent arg1)
				 {
					 Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
					 
					 return false;
				}
			});
			
			// Without shouldListen the view loads silently: no fallback runs and no ready callback
			// fires.
			if(shouldListen)
				 dfpADView.setAdListener(new AdListener()
				 {
	

					// After a sold-unit failure the next step is the first non-empty of Verve, the
					// remnant DFP unit and the FB placement. After a remnant failure only FB is
					// tried. If none is configured, the chain stops here.
					public void onAdFailedToLoad(int errorCode)
					{
						if(isDFP1or2){
							// Inside this branch isDFP1or2 is true, so the ternary yields 1. In
							// the else branch below it yields 2.
							Log.w(TAG+"Google ad","Google ad "+(!isDFP1or2?2:1)+" failed.");
							if (!TextUtils.isEmpty(adDataHolder.mVervePartnerKeyword))
								loadVerveAd(context, adDataHolder, adLoadingListener, true,isArticle);
				        else if(!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit))
				        	loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
				        else if(!TextUtils.isEmpty(adDataHolder.mPlacementID))
				        	loadFBAd(context, adDataHolder, adLoadingListener, true);
						}
						else{
							Log.w(TAG+"Google ad","Google ad "+(!isDFP1or2?2:1)+" failed.");
							if(!TextUtils.isEmpty(adDataHolder.mPlacementID))
								loadFBAd(context, adDataHolder, adLoadingListener, true);
						}
					}
	
					public void onAdLoaded()
					{
						if(isDFP1or2)
							Log.w(TAG+"Google ad","Google ad 1 loaded.");
						else
							Log.w(TAG+"Google ad","Google ad 2 loaded.");

						// A null listener still lets the ad load into the view, but no one is told
						// it is ready.
						if (adLoadingListener != null)
						{
							adLoadingListener.onAdReady(dfpADView, adDataHolder);
				    }
					}
				});
			
		}catch(Exception e)
		{
			e.printStackTrace();
			
     	// An exception during setup runs the same fallback chain as an asynchronous load failure,
     	// whether or not shouldListen was set.
     	if(isDFP1or2){
     		Log.w(TAG+"Google ad","Google ad "+(!isDFP1or2?2:1)+" failed.");
     		if (!TextUtils.isEmpty(adDataHolder.mVervePartnerKeyword))
     			loadVerveAd(context, adDataHolder, adLoadingListener, true, isArticle);
     		else if(!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit))
     			loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
     		else if(!TextUtils.isEmpty(adDataHolder.mPlacementID))
     			loadFBAd(context, adDataHolder, adLoadingListener, true);
     	}
     	else{
     		Log.w(TAG+"Google ad","Google ad "+(!isDFP1or2?2:1)+" failed.");
     		if(!TextUtils.isEmpty(adDataHolder.mPlacementID))
     			loadFBAd(context, adDataHolder, adLoadingListener, true);
     	}
			
		}
		
		// The returned view is the one being loaded, even if setup failed part way.
		return dfpADView;
	
	}
	
	

	/**
	 * Requests a Verve banner for the holder's partner keyword in the bottom position. With
	 * shouldListen, an error or an empty response falls through to the remnant DFP unit, then to
	 * the FB placement, and a loaded ad goes to adLoadingListener. The view is returned before any
	 * result arrives.
	 */
	public static com.vervewireless.advert.AdView loadVerveAd(final Context context,final AdDataHolder adDataHolder, final AdLoadingListener adLoadingListener, boolean shouldListen,final boolean isArticle)
	{
		final com.vervewireless.advert.AdView verveAd = new com.vervewireless.advert.AdView(context);

		try
		{
			// The keyword is the only targeting value. An empty keyword is passed to the Verve
			// view unchanged.
			verveAd.setAdKeyword(adDataHolder.mVervePartnerKeyword);
			
			verveAd.setAdClickedListener( new AdClickedListener()
			{
				@Override
				public boolean onAdClicked(Ad ad, Uri uri) {
					Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
					return false;
				}
			});
			
			if(shouldListen)
				verveAd.setAdListener( new com.vervewireless.advert.AdListener()
				{

					@Override
					public void onAdError(AdError error)
					{
						// Verve ad failed, continue with the remnant DFP ad or the FB ad
						Log.w(TAG+"Verve Ad","AdView error:" + error);
						
					 // Only later steps are tried from here, so a Verve failure never returns to
					 // the sold DFP unit.
					 if(!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit))
					 	loadDFP(context, adDataHolder, false, adLoadingListener, true,isArticle);
					 else if(!TextUtils.isEmpty(adDataHolder.mPlacementID))
					 	loadFBAd(context, adDataHolder, adLoadingListener, true);
					 
					}
					
					@Override
					public void onAdPageFinished()
					{
						Log.w(TAG+"Verve Ad","AdView page finished loading");
					}

					@Override
					public void onNoAdReturned(AdResponse arg0) {
						// No Verve ad, continue with the remnant DFP ad or the FB ad
						Log.w(TAG+"Verve Ad","AdView no ad");
						if(!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit))
					 	loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
					 else if(!TextUtils.isEmpty(adDataHolder.mPlacementID))
					 	loadFBAd(context, adDataHolder, adLoadingListener, true);
					}
	
					@Override
					public void onAdLoaded(AdResponse renderingAdInfo)
					{
						Log.w(TAG+"Verve Ad", "AdView loaded");
						if (adLoadingListener != null)
						{
							adLoadingListener.onAdReady(verveAd, adDataHolder);
				    }
					}
				});
		
	
			 // NEWS_AND_INFORMATION matches the category that the DFP requests attach through
			 // DFPExtras.
			 AdRequest adRequest = new AdRequest();
			 adRequest.setCategory(Category.NEWS_AND_INFORMATION);
			 adRequest.setPosition(AdPosition.BOTTOM);
			 verveAd.requestAd(adRequest);
			 
		}catch(Exception e)
		{
			e.printStackTrace();
			
			// A setup exception follows the same remnant-then-FB order as the listener's error
			// callbacks.
			if(!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit))
		 	loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
		 else if(!TextUtils.isEmpty(adDataHolder.mPlacementID))
		 	loadFBAd(context, adDataHolder, adLoadingListener, true);
			
		}
		
		return verveAd;
			
	}
	
	/**
	 * The last step of the banner waterfall: a 50-high FB banner for the holder's placement id. A
	 * failure is only logged, so the chain ends here, and a success is passed to adLoadingListener
	 * when one is given.
	 */
	public static com.facebook.ads.AdView loadFBAd(final Context context,final AdDataHolder adDataHolder, final AdLoadingListener adLoadingListener, boolean shouldListen)
	{
		// The height-50 size matches the 320x50 slots that the DFP steps use on phones.
		final com.facebook.ads.AdSize adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
		final com.facebook.ads.AdView fbAd = new com.facebook.ads.AdView(context, adDataHolder.mPlacementID, adSize);
		
		try
		{
			if(shouldListen)
				fbAd.setAdListener( new com.facebook.ads.AdListener()
				{
					@Override
					public void onError(com.facebook.ads.Ad arg0,	com.facebook.ads.AdError arg1)
					{
						// No further network is tried after an FB error.
						Log.w(TAG+"FBBannerAd:","FB banner ad not loaded."+arg1.getErrorMessage());
	
	        }
	
					@Override
					public void onAdLoaded(com.facebook.ads.Ad arg0)
	        {
						Log.w(TAG+"FBBannerAd:","FB banner ad loaded.");
						if (adLoadingListener != null)
						{
							adLoadingListener.onAdReady(fbAd, adDataHolder);
				    }
	        }
	
					@Override
					public void onAdClicked(com.facebook.ads.Ad arg0)
	        {			
							Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");						
	        }
	
					@Override
					public void onLoggingImpression(com.facebook.ads.Ad arg0)
	        {
	        	
	        }
				});
		
	
			// The call returns before the ad arrives. The returned view is filled later, and
			// onAdLoaded reports it.
			fbAd.loadAd();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		return fbAd;
			
	}
	
	/**
	 * Counts story views and, once the count reaches the section's frequency, shows the cached
	 * interstitial and resets the count. Both full-page ad codes of the section must be non-empty,
	 * or nothing happens and the count is not changed.
	 */
	public static void showFullPageAdIfRequired(Activity activity, NewsSection newsSection)
	{
		try
		{
			// A section missing either the landscape or the portrait code is treated as having
			// interstitials switched off.
			if(newsSection==null || TextUtils.isEmpty(newsSection.mDfpFullPageAdLandscape) || TextUtils.isEmpty(newsSection.mDfpFullPageAdPortrait))
				return;
			
			int photosPerAd;
			String secInlineJson = newsSection.mInterstitialAdJson;
			
			try
			{
				JSONObject jsonObject = new JSONObject(secInlineJson);
				// app_content_freq is the number of views between interstitials. For example, "3"
				// shows an ad on every third view once one is ready.
				String freq = jsonObject.optString("app_content_freq");
				
				if(!TextUtils.isEmpty(freq))
				{
					photosPerAd = Integer.parseInt(freq);
				}
				else
				{
					AppPrefs appPrefs = new AppPrefs(activity);
					photosPerAd = appPrefs.getPhotosPerAd();
				}
				
			}
			catch(Exception e)
			{
				// A null or malformed interstitial JSON, or a non-numeric frequency, falls back to
				// the app-wide photos-per-ad setting.
				AppPrefs appPrefs = new AppPrefs(activity);
				photosPerAd = appPrefs.getPhotosPerAd();
			}			
			
			if(photosPerAd>0)
			{
				UserPrefs userPrefs = new UserPrefs(activity);
				// Trace with photosPerAd 3 and a stored count of 2: count becomes 3, which reaches
				// the limit. If an ad is cached it is shown and 0 is stored. If none is cached, 3
				// is stored and the next view tries again with 4.
				int count = userPrefs.getStoryViewCount() + 1;
				
				if(count >= photosPerAd)
				{
					//show ad
					if (interstitialAds != null && interstitialAds[0] != null)
					{
						if (interstitialAds[0] == null)
						  return;
						else if (interstitialAds[0] != null && interstitialAds[0] instanceof PublisherInterstitialAd)
						{
						  // A DFP interstitial that is not loaded yet returns before the count is
						  // saved, so this view is not counted.
						  if(!((PublisherInterstitialAd)interstitialAds[0]).isLoaded())
						    return;
						  
							((PublisherInterstitialAd)interstitialAds[0]).show();
						}
						else if (interstitialAds[0] != null && interstitialAds[0] instanceof com.vervewireless.advert.InterstitialAd)
						{
							((com.vervewireless.advert.InterstitialAd)interstitialAds[0]).display();
						}
						else if (interstitialAds[0] != null	&& interstitialAds[0] instanceof com.facebook.ads.InterstitialAd)
						{
							((com.facebook.ads.InterstitialAd)interstitialAds[0]).show();
						}
						// Emptying the slot lets startInterstitialAdWaterfall fetch a fresh
						// interstitial. It also stops the same ad from being shown twice.
						interstitialAds[0] = null;
						count = 0;
					}
				}
				// Every path that reaches this point stores the count, whether it grew or was
				// reset.
				userPrefs.setStoryViewCount(count);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Starts loading an interstitial for the section unless one is already waiting in
	 * interstitialAds. The first non-empty code picks the starting network, in the same order as
	 * the banner chain. Later networks are chosen by the interstitial loaders' failure callbacks.
	 */
	public static void startInterstitialAdWaterfall(final Context context, NewsSection section)
	{
		
		try
		{
			// Only one interstitial is kept at a time, so a waiting ad blocks further requests
			// until it has been shown.
			if(interstitialAds[0] != null)
				return;
			
			String secInterstitialJson = section.mInterstitialAdJson;
			
			JSONObject jsonObject = new JSONObject(secInterstitialJson);
			
			String dfp1 = jsonObject.optString("dfp_code_sold");			
			String verve = jsonObject.optString("verve_partner_keyword");
			String dfp2 = jsonObject.optString("dfp_code_remnant");			
			String FbPlacementID = jsonObject.optString("fb_android_section_inline_pid");
			
			
			// Interstitials have no size choice, so the large-size flag is left empty.
			AdDataHolder adDataHolder = new AdDataHolder(dfp1, verve, dfp2, FbPlacementID,"");			
			
		 	if(!TextUtils.isEmpty(dfp1))
		 	{
				loadDFPInterstitial(context, adDataHolder, true);
			}
		 	else if (!TextUtils.isEmpty(verve))
		 	{
		 		loadVerveInterstitial(context, adDataHolder);
		 	}
		 	else if (!TextUtils.isEmpty(dfp2))
		 	{
		 		loadDFPInterstitial(context, adDataHolder, false);
		}
		 	else
		 	{
		 		loadFBIntersitial(context, adDataHolder);
		 	}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Requests a publisher interstitial for the sold or remnant unit. The request carries only
	 * location, with no targeting extras. When it loads it goes into interstitialAds. If the sold
	 * unit fails, the Verve interstitial is tried next. If the remnant unit fails, FB is tried.
	 */
	private static void loadDFPInterstitial(final Context context, final AdDataHolder adDataHolder, final boolean isDFP1or2)
	{
		final PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(context);
		
		if (isDFP1or2)
			interstitialAd.setAdUnitId(adDataHolder.getDFP1DAdUnit());
		else
			interstitialAd.setAdUnitId(adDataHolder.getDFP2DAdUnit());
		                                       
		// Location is looked up the same way as for banners: current location first, then the last
		// known fix.
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		Location location = LocationHelper.getLocation();
		
		if(location == null)//Try to get current location
			location = LocationHelper.getLastKnownLocation(context);
		
		if(location != null)
			builder.setLocation(location);
		
		final AdListener adListener = new AdListener()
		{
			public void onAdLoaded()
			{
				super.onAdLoaded();
				if(isDFP1or2)
					Log.w(TAG+"Google Interstitial Ad","Google ad 1 loaded.");
				else
					Log.w(TAG+"Google Interstitial Ad","Google ad 2 loaded.");
				
				// Storing the ad is what makes it available to showFullPageAdIfRequired. Nothing
				// is shown at this point.
				interstitialAds[0] = interstitialAd;
			}
			
			public void onAdFailedToLoad(int errorCode)
			{
				super.onAdFailedToLoad(errorCode);
				// Unlike the banner chain, the sold-unit failure goes straight to Verve without
				// checking the keyword.
				if(isDFP1or2){
				Log.w(TAG+"Google Interstitial Ad","Google ad "+(!isDFP1or2?2:1)+" failed.");
				loadVerveInterstitial(context, adDataHolder);}
				else{
					Log.w(TAG+"Google Interstitial Ad","Google ad "+(!isDFP1or2?2:1)+" failed.");
					loadFBIntersitial(context, adDataHolder);			
				}
			}
		};
		interstitialAd.setAdListener(adListener);
		interstitialAd.loadAd(builder.build());
	}
	/**
	 * Requests a Verve interstitial with the holder's keyword. A ready ad is cached in
	 * interstitialAds. An empty response or an error moves on to the remnant DFP interstitial.
	 */
	private static void loadVerveInterstitial(final Context context,	final AdDataHolder adDataHolder)
	{
		final com.vervewireless.advert.InterstitialAd interstitialAd = new com.vervewireless.advert.InterstitialAd(context);
		interstitialAd.setAdKeyword(adDataHolder.getVervePartnerKeyword());
		
		interstitialAd.setInterstitialAdListener(new com.vervewireless.advert.InterstitialAdListener() {

			@Override
			public void onNoAdReturned() {
				Log.w(TAG+"Verve Interstitial","No Verve ad returned.");
				// No-ad and error callbacks both continue with the remnant unit, the same as in
				// the banner chain.
				loadDFPInterstitial(context, adDataHolder, false);
			}

			@Override
			public void onAdReady() {
				Log.w(TAG+"Verve Interstitial","Verve ad loaded.");
				// The Verve ad is shown later through display() in showFullPageAdIfRequired.
				interstitialAds[0] = interstitialAd;
			}

			@Override
			public void onAdFailed(AdError arg0) {
				Log.w(TAG+"Verve Interstitial","Verve ad failed.");
				loadDFPInterstitial(context, adDataHolder, false);
			}

			@Override
			public void onAdClosed() {
				
			}
		});
		
		com.vervewireless.advert.AdRequest adRequest = new com.vervewireless.advert.AdRequest();
		adRequest.setCategory(Category.NEWS_AND_INFORMATION);
		interstitialAd.requestAd(adRequest);
		
	}
	
	/**
	 * The last interstitial step, using the holder's FB placement id. A loaded ad is cached in
	 * interstitialAds. An error is only logged, so the interstitial chain ends here.
	 */
	private static void loadFBIntersitial(final Context context, final AdDataHolder adDataHolder)
	{
		final com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(	context, adDataHolder.getPlacementID());
		
		interstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {

			@Override
			public void onInterstitialDisplayed(com.facebook.ads.Ad arg0) {
				
			}
			@Override
			public void onLoggingImpression(com.facebook.ads.Ad arg0) {
				
			}
			@Override
			public void onInterstitialDismissed(com.facebook.ads.Ad arg0) {
				// The ad object is released once the user closes it. The slot was already emptied
				// when the ad was shown.
				interstitialAd.destroy();
			}
			@Override
			public void onError(com.facebook.ads.Ad arg0, com.facebook.ads.AdError arg1) {
				// Nothing is cached on failure, so the next startInterstitialAdWaterfall call
				// starts the chain again from the top.
				Log.w(TAG+"Facebook Interstitial","Facebook ad failed.");
		}
			@Override
			public void onAdLoaded(com.facebook.ads.Ad arg0) {
				Log.w(TAG+"Facebook Interstitial","Facebook ad loaded.");
				// The slot is filled from the library's callback, so the slot can be changed from
				// outside the calling code's flow.
				interstitialAds[0] = interstitialAd;
			}
			@Override
			public void onAdClicked(com.facebook.ads.Ad arg0) {
				
			}
		});
	
		AdSettings.addTestDevice("TEST_DEVICE_HASH");
		
		
			interstitialAd.loadAd();
	}

	/**
	 * Builds a publisher request that carries only the device location, or an empty request when
	 * no location is known.
	 */
	public static PublisherAdRequest buildRequest(final Activity activity){
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		Location location = LocationHelper.getLocation();
		
		if(location == null)//Try to get current location
			location = LocationHelper.getLastKnownLocation(activity);
		
		if(location != null)
			builder.setLocation(location);
		
		return builder.build();
	}
	
	/**
	 * Ad listener that only writes each interstitial lifecycle event to the log under the
	 * DfpInterstitial tag.
	 */
	private static class InterstitialAdListener extends AdListener
	{
	    @Override
	    public void onAdLoaded()
	    {
	        Log.d("DfpInterstitial", "onAdLoaded");
	    }

	    @Override
	    public void onAdFailedToLoad(int errorCode)
	    {
	        Log.d("DfpInterstitial",
	              String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode)));
	    }

	    @Override
	    public void onAdOpened()
	    {
	        Log.d("DfpInterstitial", "onAdOpened");
	    }

	    @Override
	    public void onAdClosed()
	    {
	        Log.d("DfpInterstitial", "onAdClosed");
	    }

	    @Override
	    public void onAdLeftApplication()
	    {
	        Log.d("DfpInterstitial", "onAdLeftApplication");
	    }

	    /**
	     * Turns the four PublisherAdRequest error codes into readable text. Any other code gives
	     * "Unknown error".
	     */
	    private String getErrorReason(int errorCode)
	    {
	        String errorReason = "Unknown error";
	        switch (errorCode) {
	            case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
	                errorReason = "Internal error";
	                break;
	            case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
	                errorReason = "Invalid request";
	                break;
	            case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
	                errorReason = "Network Error";
	                break;
	            case PublisherAdRequest.ERROR_CODE_NO_FILL:
	                errorReason = "No fill";
	                break;
	        }
	        return errorReason;
	    }
	}

	/**
	 * The instance-level AdLoadingListener callback has an empty body. The static loaders take
	 * their own listener objects instead.
	 */
	@Override
	public void onAdReady(View dfpADView, AdDataHolder adDataHolder)
	{
		
	}

	/**
	 * Single-method callback that takes an ad code and returns a string computed from it.
	 */
	public interface AdCodeProcessor
	{
		String execute(String adCode);
	}

}

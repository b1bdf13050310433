/*
 * Static helpers shared by the app's screens cover several jobs: colouring views with the app
 * colour, web view text zoom, screen and status bar measurements, an edit-text clear icon that
 * also wipes the matching stored user field, and launchers for the section front and the forecast
 * SDK screens. Most helpers read the app colour or context from MFApp, so they assume it is set
 * up. Several wrap their body in a catch that only prints the stack trace, so a failure there
 * leaves the view unchanged instead of propagating.
 */
package com.calvabex.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.forecast.BSForecastActivity;
import com.sybemex.forecastsdk.ui.maps.BSMapActivity;
import com.calvabex.activity.MFActivity;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFront;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class UIUtils {
	

	public static void paintBanner( ImageView homeButton, View header ) {
		try {
			homeButton.setImageResource(R.drawable.banner_logo_image);
			
			header.setBackgroundColor(Color.WHITE);
		}
		catch(Exception ex)  {
			ex.printStackTrace();
		}
	}

	public static void updateImageButton( ImageView ivButton, int zID, boolean bOn )
	{
		try {
			ivButton.setImageResource(zID);
			// The on state uses a dark grey tint and the off state a light grey, both drawn over
			// the image's own pixels only (SRC_ATOP).
			if(bOn)
				ivButton.setColorFilter(0xFF444444,PorterDuff.Mode.SRC_ATOP);
			else
				ivButton.setColorFilter(0xFFAAAAAA,PorterDuff.Mode.SRC_ATOP);
		}
		catch(Exception ex)  {
			ex.printStackTrace();
		}
	}

	/**
	 * With these bounds and this step, the allowed range holds six sizes: 80, 100, 120, 140, 160
	 * and 180.
	 */
	public static final int MAX_FONT_SIZE = 180;	//how big
	public static final int MIN_FONT_SIZE = 80;	//how small
	public static final int FONT_SIZE_STEP = 20;	//resize increment
	
	public static void setWebViewTextSize( WebSettings webSettings, int fontSize )	//update font size
	{
		try
		{
			// The value is a text zoom percentage, so 100 is the normal size and 180 is 1.8 times
			// it.
			webSettings.setTextZoom(fontSize);
		}
		catch(Exception ex)  {
			ex.printStackTrace();
		}
	}

    public static int getStatusBarHeight(Context zContext ) {
    	int nHeight = 0;
		Resources resources = zContext.getResources();
		// The platform's status_bar_height dimension is looked up by name; an id of 0 means it was
		// not found.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			nHeight = resources.getDimensionPixelSize(resourceId);
		}
		else
		{
		    // The fallback reads the top of the visible window frame, which requires zContext to
		    // be an Activity; a plain context fails the cast.
		    Rect rectangle = new Rect();
			Window window = ((Activity)zContext).getWindow();
		    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            nHeight = rectangle.top;
		}
		return nHeight;
    }
	
    public static void setEditTextClearButtonListener(final EditText editText ) {
		try {
			editText.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					EditText edittext = (EditText) v;

					final int xPosition = 2;

					// Index 2 of the compound drawables is the right-hand drawable; without one,
					// the touch is passed on unhandled.
					Drawable drawableRight = edittext.getCompoundDrawables()[xPosition];

					if (drawableRight == null) {
                        return false;
                    }
					// A touch counts as hitting the icon when x lies past the icon's left edge.
					// With a width of 600, right padding of 20 and a 48 px icon, any x above 532
					// clears the text.
					if (event.getX() > (v.getMeasuredWidth() - v.getPaddingRight() - drawableRight
							.getIntrinsicWidth())) {
						edittext.setText("");

						/* The view's tag names the stored user field that is
						   cleared along with the text. */
						try
						{
							String tag = (String)editText.getTag();
							ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(MFApp.getMFAppContext());
							// Tags are matched ignoring case; a missing or different tag clears
							// only the visible text.
							if(!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("name")) {
								userPrefs.setUserName("");
							}
							else if(!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("phone")) {
								userPrefs.setUserPhone("");
							}
							else if(!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("email")) {
								userPrefs.setUserEmail("");
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
						// Returning true consumes the touch, so the text field does not handle it
						// further.
						return true;
					}

					return false;
				}
			});
		}
		catch(Exception ex)  {
			ex.printStackTrace();
		}
	}
    
    @SuppressWarnings("deprecation")
	public static int getLogicalScreenHeight(Activity act) {
		int result = 0;

		// From API 13 the height comes from the display metrics; older versions use the deprecated
		// display height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			DisplayMetrics metrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			result = metrics.heightPixels;
		} else
			result = act.getWindowManager().getDefaultDisplay().getHeight();

		return result;
	}
    
    public static boolean isKindleFire(){
		return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
	}
    
    
	public static boolean isLandscape() {
		// Reads the application context's current configuration, not that of any one activity.
		return MFApp.getMFAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; 
	}
	
	public static void launchSectionFront( Activity act )
	{
		Log.d( "", "launchSectionFront()");
		Intent i = new Intent( act, SectionFront.class );
		// NEW_TASK with CLEAR_TOP reuses an existing section front and closes the activities above
		// it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(i);
	} 
	
	public static void setAppColor( Button box )
	{
		box.setBackgroundColor(MFApp.getAppColor());
	}

	public static void setAppColor( TextView box )
	{
		box.setTextColor( MFApp.getAppColor() );
	}

	public static void setAppColor( ImageView box )
	{
		box.setColorFilter(MFApp.getAppColor());
	}
	
	@TargetApi(21)
	public static void setAppColor( ProgressBar box )
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// An app colour of 0 is treated as unset and replaced by the default colour resource;
			// below Lollipop the bar is left untinted.
			if(MFApp.getAppColor() == 0)
				box.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(MFApp.getMFAppContext(), R.color.app_default_color)));
			else
				box.setIndeterminateTintList(ColorStateList.valueOf(MFApp.getAppColor()));
		}
	}
	
	public static Drawable getMediaRouteButtonDrawable(Context ctx) {
		// The theme wrapper lets the media router style resolve even when ctx's own theme lacks
		// it; the typed array is recycled after the drawable is read.
		Context wrapper = new ContextThemeWrapper(ctx, android.support.v7.mediarouter.R.style.Theme_MediaRouter);
		TypedArray styledAttributes = wrapper.obtainStyledAttributes(null, android.support.v7.mediarouter.R.styleable.MediaRouteButton, android.support.v7.mediarouter.R.attr.mediaRouteButtonStyle, 0);
		Drawable drawable = styledAttributes.getDrawable(android.support.v7.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
		styledAttributes.recycle();

		return drawable;
	}
	
	public static void setAppColor( Context ctx, MediaRouteButton mediaRouteButton, boolean active ) {
		Drawable mediaRouteButtonDrawable = getMediaRouteButtonDrawable(ctx);
		// Active routes are tinted with the app colour and inactive ones white.
		if (active)
			DrawableCompat.setTint(mediaRouteButtonDrawable, MFApp.getAppColor());
		else
			DrawableCompat.setTint(mediaRouteButtonDrawable, ContextCompat.getColor(ctx, android.R.color.white));
		mediaRouteButton.setRemoteIndicatorDrawable(mediaRouteButtonDrawable);
	}
	  
	  public static void setStroke(ImageButton imgBtn){
		  
		  // The button background must be a state list whose first two children are
		  // GradientDrawables; both get a 2 px stroke in the app colour.
		  DrawableContainer.DrawableContainerState dc = (DrawableContainer.DrawableContainerState) ((StateListDrawable)imgBtn.getBackground()).getConstantState();
		   Drawable[] drrr = dc.getChildren();
		   for(Drawable dr:drrr){
			   if(dr != null){
				   GradientDrawable s1 = (GradientDrawable)drrr[0];
				   s1.setStroke(2, MFApp.getAppColor());
				   GradientDrawable s2 = (GradientDrawable)drrr[1];
				   s2.setStroke(2, MFApp.getAppColor());
			   }
		   }
	  }
	  
	  
	  public static boolean canShowWeatherWidgetOnSectionFront(Context ctx) {
		  if(!MFApp.isPhone())
			  return true;
		  else {
		      int screenDpi = ctx.getResources().getDisplayMetrics().densityDpi;
		      // Tablets always show the widget; phones show it only at densities other than low,
		      // medium and high, such as xhdpi and above.
		      if(screenDpi == DisplayMetrics.DENSITY_LOW || screenDpi == DisplayMetrics.DENSITY_MEDIUM || screenDpi == DisplayMetrics.DENSITY_HIGH)
		    	  return false;
		      else
		    	  return true;
		  }
	  }

	  public static void launchBaron(Context ctx, Utils.BaronType baronType, String forecastAdKey, String radarAdKey){
		  	if(baronType == Utils.BaronType.FORECAST) {
					ArrayList<BSAdInfo> adInfoList = new ArrayList<>();
					// a section without a banner ad code shows no ad ("none" to the SDK)
					if (forecastAdKey == null) forecastAdKey = "none";
					// The forecast SDK receives four ad slots, all banners with the same key.
					adInfoList.add(new BSAdInfo(forecastAdKey, "banner"));
					adInfoList.add(new BSAdInfo(forecastAdKey, "banner"));
					adInfoList.add(new BSAdInfo(forecastAdKey, "banner"));
					adInfoList.add(new BSAdInfo(forecastAdKey, "banner"));
					BaronForecast.getInstance().forecastAdKeys = adInfoList;
					Intent openBaronForecast = new Intent(ctx, BSForecastActivity.class);
					openBaronForecast.putExtra("moduleType", BSForecastActivity.AllowedModuleType.BOTH);
					ctx.startActivity(openBaronForecast);
					// After an SDK screen starts, the leaveCalled flags on both activity bases are
					// set; types other than the three listed start nothing and set no flag.
					MFFragmentActivity.leaveCalled = true;
					MFActivity.leaveCalled = true;
			}
		  	else if(baronType == Utils.BaronType.ALERTS) {
					Intent openBaronAlerts = new Intent(ctx, BSAlertsInboxActivity.class);
					ctx.startActivity(openBaronAlerts);
					MFFragmentActivity.leaveCalled = true;
					MFActivity.leaveCalled = true;
			 }
			 else if(baronType == Utils.BaronType.RADAR) {
					// The radar ad key is passed as given, null included.
					BaronForecast.getInstance().mapAdKey = radarAdKey;
					Intent openBaronMap = new Intent(ctx, BSMapActivity.class);
					ctx.startActivity(openBaronMap);
					MFFragmentActivity.leaveCalled = true;
					MFActivity.leaveCalled = true;
		 	}
	  }
	
} // class UIUtils

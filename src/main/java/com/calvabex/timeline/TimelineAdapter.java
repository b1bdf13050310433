/*
 * Lays out a grid of news items from the shared SectionFront.mContentList, numColumns cells per
 * row, and mixes ads into those rows. The constructor reads the ad row settings from stored JSON
 * preferences and asks AdUtils for five banner containers, which come back through
 * onAdContainerReady and are kept in adView. It also starts one Google native content ad, and a
 * Facebook native ad is tried if that one fails to load. For each row, getView reuses or inflates
 * the row layout, places the native ad or a banner when that row qualifies, and then fills each
 * column through createCell.
 */
package com.calvabex.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd.Image;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.SectionFront;
import com.calvabex.ads.AdUtils;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Utils.ViewHolder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineAdapter extends ArrayAdapter<ContentItem> implements onAdContainerReadyListener {

	/**
	 * Must be the SectionFront activity, because createCell casts it to the click listener for
	 * each cell.
	 */
	private final Context mContext;
	private final DisplayImageOptions imgOptions = Utils.getImageOptions();
	/**
	 * Set first from the current section, then overwritten in createCell for each item's own
	 * section.
	 */
	private boolean canUsePaidContentIcon = false;
	private boolean usePaidContentIcon = false;
	private String timeZone = null;
	private int firstAdRowIndex;
	private int adFrequency;
	private final int numColumns;
	/**
	 * Zero-based row positions for the Google native ad, taken from one-based resource values in
	 * the constructor.
	 */
	private int nativeAd1;
	private int nativeAd2;
	private NativeContentAd nativeContentAd;
	private NativeContentAdView nativeAdView;
	private LinearLayout facebookAdView;
	private NativeAd facebookNativeAd = null;
	private boolean fallback_to_fb = false;
	private String facebookPlacementID;
	/**
	 * One-based row numbers that get the Facebook native ad, compared with rowIndex + 1 in
	 * getView.
	 */
	private Vector<Integer> indexes = new Vector<Integer>();
	/**
	 * Banner containers, filled from the front in arrival order by onAdContainerReady; the five
	 * slots match the five requests made in getAds.
	 */
	private View[] adView = new View[5];
	/**
	 * Round-robin cursor used by getAdIndex to choose which banner container the next ad row
	 * shows.
	 */
	private int ad_position = 0;
	private int ad_width = 0;
	private int ad_height = 0;


	/**
	 * getAds runs before the other fields are set, so it may only rely on mContext.
	 */
	public TimelineAdapter(Context context, int numColumns) {
		super(context, -1);
		mContext = context;
		getAds();
		ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(context);
		this.numColumns = numColumns;
		// Converts the one-based resource value to a row index; for example, resource value 3
		// matches rowIndex 2.
		nativeAd1 = context.getResources().getInteger(R.integer.nativeAd1) - 1;
		nativeAd2 = context.getResources().getInteger(R.integer.nativeAd2) - 1;

		String freq = "";
		String start_row = "";
		try {
			// optString gives an empty string for a missing key, so a missing key, or JSON that
			// cannot be parsed, falls back to the resource defaults below.
			JSONObject inline = new JSONObject(prefs.getBannerAds());
			start_row = inline.optString("section_inline_start_row");
			freq = inline.optString("section_inline_freq");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(start_row)) {
			firstAdRowIndex = Integer.parseInt(start_row);
		} else {
			firstAdRowIndex = context.getResources().getInteger(
					R.integer.firstAdRowNumber);
		}

		if (!TextUtils.isEmpty(freq)) {
			adFrequency = Integer.parseInt(freq);
		} else {
			adFrequency = context.getResources().getInteger(
					R.integer.adFrequency);
		}

		// The Facebook row list and placement id are read only when fallback_to_fb is "1"; any
		// exception leaves whatever rows were added before it.
		try {
			String js = prefs.getNativeAds();
			if (!TextUtils.isEmpty(js)) {
				JSONObject mObject = new JSONObject(js);
				fallback_to_fb = mObject.optString("fallback_to_fb").equals(
						"1");
				if (fallback_to_fb) {
					JSONArray params = mObject.getJSONArray("indexes");
					if (params != null) {
						for (int i = 0; i < params.length(); i++) {
							indexes.add((Integer) params.get(i));
						}
						facebookPlacementID = mObject.getString("fanid_android");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must come after nativeAd1 and nativeAd2 are set, because loadNativeAd checks them.
		loadNativeAd();
		canUsePaidContentIcon = canUsePaidContentIcon(SectionFront.mSection);
		usePaidContentIcon = context.getResources().getBoolean(
				R.bool.usePaidContentIcon);
		timeZone = new ConfigPrefs.AppPrefs(mContext).getTimezone();
	}
	
	/**
	 * Returns false for a null section, or for a product code that is empty or the text "null".
	 * When the forcePaidContentIcon resource is true, it also needs a login URL, or else an
	 * authentication URL, that is non-empty and not "null".
	 */
	private boolean canUsePaidContentIcon(NewsSection sec) {
		if (sec == null || TextUtils.isEmpty(sec.mProductCode) || sec.mProductCode.equalsIgnoreCase("null")) {
			return false;
		}
		if (mContext.getResources().getBoolean(R.bool.forcePaidContentIcon)) {
			String authenticationUrl= new ConfigPrefs.AppPrefs(mContext).getLoginUrl();
			if (TextUtils.isEmpty(authenticationUrl))
				authenticationUrl= new ConfigPrefs.AppPrefs(mContext).getAuthenticationUrl();
			if (authenticationUrl == null || authenticationUrl.length() <= 0 ||
				authenticationUrl.equalsIgnoreCase("null")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the number of rows, rounded up: 7 items in 3 columns pad to 9, giving 3 rows.
	 */
	@Override
	public int getCount() {
		if(SectionFront.mContentList == null)
			return 0;
		int size = SectionFront.mContentList.size();
		while (size % numColumns > 0) {
			size += 1;
		}
		return (size / numColumns);
	}

	/**
	 * Maps a grid position to a list position: row 2, column 1 with 3 columns gives index 7. A
	 * cell past the end is made INVISIBLE rather than GONE, so the row keeps its column widths.
	 */
	private void createCell(int rowIndex, int columnIndex,
			View v, ViewHolder vh) {
		int index = 0;
		index = rowIndex * numColumns + columnIndex;
		if (index >= SectionFront.mContentList.size()) {
			v.setVisibility(View.INVISIBLE);
			return;
		} else {
			v.setVisibility(View.VISIBLE);
			// The tag carries the list index, so the SectionFront click handler can tell which
			// item was tapped.
			v.setTag(Integer.valueOf(index));
			v.setOnClickListener(((SectionFront)mContext));
		}

		// A non-ContentItem entry stays visible and clickable, but its cell keeps whatever content
		// it had before.
		if (!(SectionFront.mContentList.get(index) instanceof ContentItem)) {
			return;
		}

		final ContentItem item = (ContentItem) SectionFront.mContentList
				.get(index);

		String icon = item.getIconPath();
		boolean hasIcon = !(TextUtils.isEmpty(icon)
				|| icon.equalsIgnoreCase("null"));

		View l;
		// Each cell holds two alternate layouts and only one is shown. The shared ViewHolder
		// fields are pointed at the visible one on every call, so they end up describing the last
		// cell processed.
		if (hasIcon) {
			l = (View) v.findViewById(R.id.cellWithoutImage);
			l.setVisibility(View.INVISIBLE);
			l = (View) v.findViewById(R.id.cellWithImage);
			l.setVisibility(View.VISIBLE);
			vh.desc = (TextView) l.findViewById(R.id.description);
			vh.contentType = (ImageView) l.findViewById(R.id.type);
			vh.photoCount = (TextView) l.findViewById(R.id.photoCount);
			vh.photosIcon = (ImageView) l.findViewById(R.id.photos);
			vh.videoIcon = (ImageView) l.findViewById(R.id.video);
			vh.icon = (ImageView) l.findViewById(R.id.thumbnail);
			vh.icon.setScaleType(ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(icon, vh.icon, imgOptions);
			// Video and audio get a play badge. Galleries get a photo count from
			// SectionFront.getPhotoCount. Other items show the photos icon only when there is more
			// than one media entry, and the video icon only when hasVideo is true.
			if (item.getType().equals("video")|| item.getType().equals("audio")) {
				vh.photosIcon
						.setVisibility((item.getMediaCount() > 1 ? View.VISIBLE
								: View.GONE));
				vh.photoCount.setVisibility(View.GONE);
				vh.videoIcon.setVisibility(View.GONE);
				vh.contentType.setVisibility(View.VISIBLE);
				vh.contentType.setImageResource(R.drawable.play);
			} else if (item.getType().equals("gallery")) {
				vh.contentType.setVisibility(View.VISIBLE);
				vh.contentType.setImageResource(R.drawable.gallery);
				vh.photosIcon.setVisibility(View.VISIBLE);
				vh.photoCount.setVisibility(View.VISIBLE);
				int count = SectionFront.getPhotoCount(item);
				vh.photoCount.setText(count+"");
				vh.videoIcon.setVisibility(View.GONE);
			} else {
				vh.photoCount.setVisibility(View.GONE);
				vh.contentType.setVisibility(View.GONE);
				vh.photosIcon
						.setVisibility((item.getMediaCount() > 1 ? View.VISIBLE
								: View.GONE));
				vh.videoIcon
						.setVisibility((item.hasVideo() ? View.VISIBLE
								: View.GONE));
			}
		} else {
			l = (View) v.findViewById(R.id.cellWithImage);
			l.setVisibility(View.INVISIBLE);
			l = (View) v.findViewById(R.id.cellWithoutImage);
			l.setVisibility(View.VISIBLE);
			vh.desc = (TextView) l.findViewById(R.id.description);
		}
		vh.title = (TextView) l.findViewById(R.id.title);
		vh.pubDate = (TextView) l.findViewById(R.id.pubDate);

		NewsSection ns = SectionHandler.getSection(item.getSectionID());
        // Takes the item's own section, which can differ from the displayed section on a timeline.
        canUsePaidContentIcon= canUsePaidContentIcon(ns);

		if (item.getTitle() != null) {
			String headline = item.getTitle();
			if (usePaidContentIcon && item.isPaid()) {
				if (canUsePaidContentIcon) {
					int imageWidth = 1;
					ImageSpan is; 
					is = new ImageSpan(mContext, R.drawable.paid_content);
					// Adds two leading spaces and puts the paid_content drawable over the first
					// one, so "Budget" shows as the icon, a space, then "Budget".
					String paidHeadline = "  " + headline;
					SpannableString s = new SpannableString(paidHeadline);
					s.setSpan(is, 0, imageWidth, 0);
					vh.title.setText(s);
				} else {
					vh.title.setText(headline);
				}
			} else {
				vh.title.setText(headline);
			}
		}

		// A description is shown only in cells without a thumbnail; otherwise it is hidden.
		if (vh.desc != null && !hasIcon && !TextUtils.isEmpty(item.getDescription())) {
			vh.desc.setText(item.getDescription());
			vh.desc.setVisibility(View.VISIBLE);
		} else if(vh.desc != null){
			vh.desc.setVisibility(View.GONE);
		}
		
		// The modified date wins over the original date. It is shifted to the configured time zone
		// only when the item's section has no mUrl.
		Timestamp ts = (item.getModifiedPubDate() != null) ? item.getModifiedPubDate(): item.getPubDate();
		if (ts != null) {
			if (ns.mUrl == null && timeZone != null && timeZone.length() > 0) {
				ts = ArticleTimeStamp.convertToLocalTime(ts, timeZone);
			}
			String timeStamp = ArticleTimeStamp.getTimeStamp(mContext, ts ,  false);
			// Timeline sections put the section label and a bullet before the time; other sections
			// show the time in upper case.
			if(SectionFront.mSection.mSectionType == SectionType.TIMELINE){
				vh.pubDate.setText(ns.mLabel + "  \u25CF  " + timeStamp);
			}else{
				vh.pubDate.setText(timeStamp.toUpperCase());
			}
		}
	}

	@Override
	public View getView(final int rowIndex, View layout, ViewGroup parent) {
		View v = null;
		try {
			ViewHolder vh = null;
			if (layout != null) {
				vh = (ViewHolder) layout.getTag();
				if(vh == null || vh.rowType != ViewHolder.RowType.ROW_WITH_ICON){
					layout = null;
				}
			} else {
				vh = null;
			}
			if (layout == null) {
				v = View.inflate(mContext, R.layout.timeline_row, null);
				vh = new ViewHolder();
				vh.rowType = ViewHolder.RowType.ROW_WITH_ICON;
				vh.adLayout = (FrameLayout) v.findViewById(R.id.dfp_banner_ad);
				vh.native_ad = (FrameLayout) v.findViewById(R.id.native_ad_container);
				v.setTag(vh);
			} else {
				v = layout;
			}

			try {//Adding Ads
				// There is only one Google native ad view. addView needs the view to have no
				// parent, and any exception here is caught and only logged.
				if (nativeContentAd != null
						&& nativeAdView != null
						&& (rowIndex == nativeAd1 || rowIndex == nativeAd2)) {
					vh.native_ad.removeView(nativeAdView);
					try {
						vh.native_ad.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}
					vh.native_ad.addView(nativeAdView);
					vh.native_ad.setVisibility(View.VISIBLE);
				} else if (nativeContentAd == null
						&& (facebookNativeAd != null & facebookAdView != null)
						&& indexes.contains(rowIndex + 1)) {
					vh.native_ad.removeView(facebookAdView);
					try {
						vh.native_ad.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}
					vh.native_ad.addView(facebookAdView);
					vh.native_ad.setVisibility(View.VISIBLE);
				} else {
					// Rows without a native ad detach both ad views and hide the container, since
					// a recycled row may have held one.
					if (facebookAdView != null) {
						vh.native_ad.removeView(facebookAdView);
					}
					if (nativeAdView != null) {
						vh.native_ad.removeView(nativeAdView);
					}
					try {
						vh.native_ad.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (vh.native_ad != null) {
						vh.native_ad.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e1) { e1.printStackTrace();}
			}

			// isAdNeeded takes a one-based row number.
			if (adFrequency > 0) {
				if (isAdNeeded(rowIndex + 1)) {
					int position = getAdIndex();
					Log.e("MF", "Ad " + position + " Loaded at position: " + rowIndex);
					vh.adLayout.removeView(adView[position]);
					try {
						vh.adLayout.removeAllViews();
						// A banner container can be attached to only one parent, so it is detached
						// from the row that last held it before being added here.
						FrameLayout parentView = (FrameLayout) adView[position].getParent();
						if (parentView != null) {
							removeAds(parentView);
						}
						if (adView[position] != null) {
							// Facebook AdView banners get a fixed 320 by 50 dp size converted to
							// pixels; other containers fill the width and wrap their content.
							if (adView[position] instanceof AdView) {
								
								float heightdb = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, mContext.getResources().getDisplayMetrics());
								float widthdb = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
								adView[position].setLayoutParams(new ViewGroup.LayoutParams(((int)heightdb), ((int)widthdb)));
							} else{
								adView[position].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							}
							vh.adLayout.addView(adView[position]);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					((LinearLayout) vh.adLayout.getParent()).setVisibility(View.VISIBLE);
				} else {
					try {
						vh.adLayout.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}
					removeAds(vh.adLayout);
					((LinearLayout) vh.adLayout.getParent()).setVisibility(View.GONE);
				}
			} else{
				((LinearLayout) vh.adLayout.getParent()).setVisibility(View.GONE);
			}
			((LinearLayout) v).setWeightSum(numColumns);

			// weightSum equals numColumns, and columns beyond numColumns are hidden so the visible
			// ones share the row width.
			if (numColumns == 1) {
				v.findViewById(R.id.col2).setVisibility(View.GONE);
				v.findViewById(R.id.col3).setVisibility(View.GONE);
			} else if (numColumns == 2) {
				v.findViewById(R.id.col3).setVisibility(View.GONE);
			}
			for (int i = 0; i < numColumns; i++) {
				View col = null;
				if (i == 0)
					col = v.findViewById(R.id.col1);
				else if (i == 1)
					col = v.findViewById(R.id.col2);
				else if (i == 2)
					col = v.findViewById(R.id.col3);
				createCell(rowIndex, i, col, vh);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// If building the row failed before any view existed, a blank View is returned instead of
		// null.
		return (v != null) ? v : new View(mContext);
	}

	/**
	 * Counts the filled leading slots, then steps the cursor through positions 0 up to that count
	 * before wrapping. With three filled slots it returns 0, 1, 2, 3, 0, 1, and so on.
	 */
	private int getAdIndex() {
		int count = 0;
		while(adView.length > count && adView[count] != null){
			count++;
		}
		if (ad_position <= count) {
			int r = ad_position;
			ad_position++;
			if (r >= adView.length) {
				ad_position = 0;
				r = 0;
			}
			return r;
		} else if (ad_position > count) {
			ad_position = 0;
			ad_position++;
			return 0;
		} else
			return 0;
	}

	/**
	 * Detaches every banner container from the given layout, so none stays attached there.
	 */
	private void removeAds(FrameLayout layout) {
		for (int i = 0; i < adView.length; i++) {
			try {
				layout.removeView(adView[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

		/**
		 * Runs only on phones, only when both native rows are configured, and only once while no
		 * ad or view exists yet. The DFP banner unit id from preferences is used as the ad unit.
		 */
		private void loadNativeAd() {
		if (!MFApp.isPhone() || nativeAd1 < 0 || nativeAd2 <= 0 
				|| nativeAdView != null || nativeContentAd != null)
			return;
		String localNativeAd = new ConfigPrefs.AppPrefs(mContext).getDfpBannerAd();
		AdLoader adLoader = new AdLoader.Builder(mContext, localNativeAd)
				.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
					@Override
					public void onContentAdLoaded(NativeContentAd ad) {
						Log.d("Google Ad:", "Loaded google native ad.");
						// The view is inflated and filled here; rows pick it up the next time
						// getView runs for nativeAd1 or nativeAd2.
						if (ad != null) {
							nativeContentAd = ad;
							LayoutInflater inflater = (LayoutInflater) mContext
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							nativeAdView = (NativeContentAdView) inflater
									.inflate(R.layout.native_ad_timeline, null);
							populateContentAdView();
						}
					}
				}).withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						Log.w("Google Ad:", "Failed to load google native ad.");
						// A Google load failure is what starts the Facebook attempt.
						showNativeAd();
					}
				}).build();
		adLoader.loadAd(new PublisherAdRequest.Builder().build());
	}

	private void showNativeAd() {
		// On phones this goes on only when the Facebook fallback is enabled.
		if (MFApp.isPhone() && !fallback_to_fb)
			return;

		facebookNativeAd = new NativeAd(mContext, facebookPlacementID);
		facebookNativeAd.setAdListener(new NativeAdListener() {

			@Override
			public void onError(Ad ad, AdError error) {
				Log.w("Facebook Ad",
						"onError: " + error.getErrorMessage() + " Error Code: "
								+ error.getErrorCode());
			}

			@Override
			public void onAdLoaded(Ad ad) {
				Log.d("Facebook Ad", "Ad Loaded.");
				try {
					// Callbacks for an ad other than the current one are ignored. The old view
					// registration is cleared before a new view is inflated and registered.
					if (facebookNativeAd != null && facebookNativeAd == ad) {
						if (facebookNativeAd != null) {
							facebookNativeAd.unregisterView();
						}
						LayoutInflater inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						facebookAdView = (LinearLayout) inflater.inflate(
								R.layout.native_ad_facebook_timeline, null);
						TextView nativeAdTitle = (TextView) facebookAdView
								.findViewById(R.id.native_ad_title);
						MediaView nativeAdMedia = (MediaView) facebookAdView
								.findViewById(R.id.native_ad_media);
						Button nativeAdCallToAction = (Button) facebookAdView
								.findViewById(R.id.native_ad_call_to_action);
						TextView sponsoredLabel = (TextView) facebookAdView
								.findViewById(R.id.txt_sponsor);
						nativeAdTitle.setText(facebookNativeAd
								.getAdvertiserName());
						nativeAdCallToAction
								.setVisibility(facebookNativeAd
										.hasCallToAction() ? View.VISIBLE
										: View.INVISIBLE);
						nativeAdCallToAction.setText(facebookNativeAd
								.getAdCallToAction());
						sponsoredLabel.setText(facebookNativeAd
								.getSponsoredTranslation());
						LinearLayout adChoicesContainer = (LinearLayout) facebookAdView
								.findViewById(R.id.ad_choices_container);
						AdChoicesView adChoicesView = new AdChoicesView(
								mContext, facebookNativeAd, true);
						adChoicesContainer.addView(adChoicesView);
						// Only the call-to-action button is registered as clickable, together with
						// the ad container and media view.
						List<View> clickableViews = new ArrayList<View>();
						clickableViews.add(nativeAdCallToAction);
						facebookNativeAd.registerViewForInteraction(
								facebookAdView, nativeAdMedia, clickableViews);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
				Log.d("Facebook Ad", "onAdClicked");
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				Log.d("Facebook Ad", "onLoggingImpression");
			}

			@Override
			public void onMediaDownloaded(Ad ad) {
			}
		});
		facebookNativeAd.loadAd();
	}

	/**
	 * Needs both nativeContentAd and nativeAdView to be set, so it is only called from the load
	 * callback. The date field shows "SPONSORED", and only the first image is used.
	 */
	private void populateContentAdView() {
		TextView adSource = (TextView) nativeAdView.findViewById(R.id.pubDate);
		adSource.setText("SPONSORED");

		nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.title));
		ImageView thumbnail = (ImageView) nativeAdView
				.findViewById(R.id.thumbnail);
		thumbnail.setScaleType(ScaleType.CENTER_CROP);
		nativeAdView.setImageView(thumbnail);

		((TextView) nativeAdView.getHeadlineView()).setText(nativeContentAd
				.getHeadline());

		List<Image> images = nativeContentAd.getImages();
		if (images.size() > 0) {
			((ImageView) nativeAdView.getImageView()).setImageDrawable(images
					.get(0).getDrawable());
		}
		// setNativeAd comes last, after the headline and image views have been registered on the
		// ad view.
		nativeAdView.setNativeAd(nativeContentAd);
	}

	@Override
	public void onAdContainerReady(View adContainer) {
		for (int i = 0; i < adView.length; i++) {
			if (adView[i] == null) {
				adView[i] = adContainer;
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Takes a one-based row number and returns false when it equals the item count of
	 * SectionFront.mContentList. With firstAdRowIndex 3 and adFrequency 5, rows 3 and 8 match the
	 * first two tests, and from row 8 onward every multiple of 5 matches, giving 3, 8, 10, 15, 20.
	 */
	private boolean isAdNeeded(int index) {
		if (index == SectionFront.mContentList.size())
			return false;
		if (index == firstAdRowIndex)
			return true;
		if (index != 0
				&& index <= adFrequency + firstAdRowIndex
				&& index % (adFrequency + firstAdRowIndex) == 0) {
			return true;
		}
		if (index != 0 && index >= adFrequency + firstAdRowIndex
				&& index % adFrequency == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sends five banner requests, one per adView slot. Each passes this adapter as the listener,
	 * whose onAdContainerReady stores whatever container is delivered.
	 */
	public void getAds() {
		int n = 5;
		for (int i = 0; i < n; i++) {
			AdUtils.initBannerAdWaterFall(mContext, SectionFront.mSection, this, false);
		}
	}
}

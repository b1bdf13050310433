/*
 * Lets the user type a search term, fetches matching articles on a worker thread, and lists them;
 * tapping a row opens StoryView at that position. onCreateView inflates the layout once, builds a
 * search section from AppPrefs and wires the UI. onResume rebuilds the banner ad and restores the
 * last search time. doSearch saves the term and time in UserPrefs and writes the term into
 * mSection before the fetch thread starts. The fetch results are posted back to the UI thread,
 * where they replace mContentList and a new ListArrayAdapter is attached; that adapter reads
 * mContentList and mSection from the fragment.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vervewireless.advert.Category;
import com.vervewireless.advert.mediation.DFPExtras;
import com.vervewireless.advert.mediation.VWDFPCustomEventBanner_Android;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.DrawableUtils.DrawableStateList;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Utils.ViewHolder;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements OnItemClickListener{
	public static final String TAG = "SEARCH_FRAGMENT";
	/**
	 * Request code passed to startActivityForResult when a tapped row opens StoryView.
	 */
	private final int REQ_SHOW_ARTICLE = 7;
	
	/**
	 * Root view is inflated once and kept, so later onCreateView calls return the same instance
	 * and the views bound in initialiseUI stay valid.
	 */
	private View mViewParent = null;
	private EditText mEditSearchText = null;
	private ListView mListStories = null;
	private TextView mTvMsg = null;
	private TextView mTvPubDate = null;
	private ProgressBar mProgressBar = null;
	private NewsSection mSection = null;
	/**
	 * Results of the latest finished search, replaced on the UI thread; null before the first
	 * search and whenever a fetch returns null.
	 */
	private Vector<ContentItem> mContentList = null;
	private ListArrayAdapter mListAdapter = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation, section setup and listener wiring happen only on the first call; later calls
		// reuse the cached root.
		if(mViewParent == null){
			mViewParent = inflater.inflate(R.layout.fragment_search, container, false);
			mSection = getSearchSection();
			initialiseUI();
		}
		
		return mViewParent;
	}
	
	@Override
	public void onResume() {
		try{
			// Each resume replaces the banner view with a new one.
			FrameLayout dfpBanerContainer = (FrameLayout)mViewParent.findViewById(R.id.dfp_banner_ad_search);
			// A banner is shown only when the search section carries an ad unit code from the
			// banner-ads config; otherwise the container is collapsed with GONE.
			if(!TextUtils.isEmpty(mSection.mDfpBannerAd)){
				dfpBanerContainer.setVisibility(View.VISIBLE);
				dfpBanerContainer.removeAllViews();
				dfpBanerContainer.addView(getDFPBannerAd(getActivity(), mSection));
			}else{
				dfpBanerContainer.setVisibility(View.GONE);
			}
			
			// Restores the time of the last search saved by doSearch; an empty value leaves the
			// label's current text.
			try{
				UserPrefs user = new UserPrefs(getActivity());
				String strDate = user.getLastSearchedDate();
				if(!TextUtils.isEmpty(strDate))
					mTvPubDate.setText(strDate);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Failures above are caught, so super.onResume is still reached after the banner work.
		super.onResume();
	}
	
	private void initialiseUI(){
		mEditSearchText = (EditText) mViewParent.findViewById(R.id.searchText);
		
		mEditSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is also reported when Enter is pressed, so both the keyboard's search
				// action and Enter start a search; the event is consumed only when doSearch
				// reports a search was started.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL)
		        {
					try{
						return doSearch();
					}catch(Exception e){
						e.printStackTrace();
					}
		            return false;
		        }
				return false;
			}
		});
		
		//restore last search text.
		UserPrefs user = new UserPrefs(getActivity());
		String searchText = user.getLastSearchText();
		// The cursor is moved to the end so typing continues after the restored text.
		if(searchText != null){
			mEditSearchText.setText(searchText);
			mEditSearchText.setSelection(searchText.length());
		}
		
		// a tap on the right-hand compound drawable starts the search
		mEditSearchText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EditText editText = (EditText) v;
				// Index 2 of getCompoundDrawables is the right-hand drawable, in the order left,
				// top, right, bottom.
				Drawable clearIcon = editText.getCompoundDrawables()[2];
				// A touch counts as on the icon when x lies within the icon's width left of the
				// right padding; for example, a width of 400, padding of 16 and a 48-wide icon
				// give x > 336.
				if(clearIcon != null && event.getX() > editText.getMeasuredWidth() - editText.getPaddingRight()
						- clearIcon.getIntrinsicWidth()){
					// Every event in the icon area is consumed, so the EditText never receives it,
					// but only ACTION_UP starts the search, so one tap runs it once.
					if(event.getAction() == MotionEvent.ACTION_UP)
						doSearch();
					return true;
				}
				return false;
			}
		});
		
		mTvMsg = (TextView) mViewParent.findViewById(android.R.id.message);
		
		mTvPubDate = (TextView) mViewParent.findViewById(R.id.pubDate);
		
		mProgressBar = (ProgressBar) mViewParent.findViewById(android.R.id.progress);
		UIUtils.setAppColor(mProgressBar);
		mListStories = (ListView) mViewParent.findViewById(android.R.id.list);
		// A pressed-state selector from DrawableStateList replaces the list's default selector.
		DrawableStateList selectorList = new DrawableStateList();
		selectorList.addState(android.R.attr.state_pressed, -1, true);
		mListStories.setSelector(selectorList);
		mListStories.setOnItemClickListener(this);
	}
	
	/**
	 * Builds a section that is not taken from the section list: it has id -99, the search-results
	 * label, type SEARCH_RESULTS, no feature story and no inline ads, and its URL and product code
	 * come from AppPrefs. A missing dfp_search_banner_code key or bad JSON is caught and leaves
	 * the ad code null, which onResume treats as no banner.
	 */
	private NewsSection getSearchSection(){
		AppPrefs mAppConfig = new AppPrefs(getActivity());
		NewsSection searchSection = new NewsSection();
		searchSection.mSectionId = -99;
		searchSection.mLabel = getString(R.string.search_results);
		searchSection.mParentLabel = null;
		searchSection.mAType = "";
		String dfpAd = null;
		try{
			String dfpAds = mAppConfig.getBannerAds();
			if(!TextUtils.isEmpty(dfpAds)){
				JSONObject ads = new JSONObject(dfpAds);
				dfpAd = ads.getString("dfp_search_banner_code");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		searchSection.mDfpBannerAd = dfpAd;

		searchSection.mUrl = mAppConfig.getSearchUrl();
		searchSection.mProductCode = mAppConfig.getSearchProductCode();
		searchSection.mUseFeatureStory = false;
		searchSection.mInlineAdFrequency = 0;
		searchSection.mSectionType = SectionType.SEARCH_RESULTS;
		
		return searchSection;
	}
	
	/**
	 * The text is set through post so callers may run off the UI thread; updates run on the UI
	 * thread in the order they were posted.
	 */
	private void setMessage(final String msg){
		mTvMsg.post(new Runnable() {
			
			@Override
			public void run() {
				mTvMsg.setText(msg);
			}
		});
	}
	
	/**
	 * Returns true only when a non-empty term was accepted and the fetch thread started; an empty
	 * term or any exception returns false, so the editor listener leaves the action unconsumed.
	 */
	private boolean doSearch(){
		try{
			final String searchTerm = mEditSearchText.getText().toString();
			if(searchTerm.length()> 0){
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
				setMessage("Searching for \"" + searchTerm + "\"...");
				
				//save last search text.
				UserPrefs user = new UserPrefs(getActivity());
				user.setLastSearchText(searchTerm);
				
				// Spaces become slashes in the term stored on the section, so "city council"
				// becomes "city/council". Both analytics calls and the fetch receive the section
				// carrying this form, while the messages show the raw text.
				mSection.mSearchTerm = searchTerm.replaceAll(" ", "/");
				Analytics.onSearchEvent("Search", mSection.mUrl, mSection.mSearchTerm);
				WhizGoogleAnalytics.logEvent("Search", "Selection", mSection.mSearchTerm);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null)
					imm.hideSoftInputFromWindow(mEditSearchText.getWindowToken(), 0);
				// Each call starts its own thread, and each thread posts its own results when its
				// fetch finishes.
				Thread searchInBack = new Thread("Search") {
					public void run() {
						// This runs on a worker thread; the results reach mContentList only in the
						// posted Runnable below, on the UI thread, just before the new adapter is built.
						final Vector<ContentItem> results = NetworkHelper.getSectionContents(getActivity(), mSection, false);
						mListStories.post(new Runnable() {
							
							@Override
							public void run() {
								mContentList = results;
								if(mContentList == null || mContentList.size() == 0)
									setMessage("No results for \"" + searchTerm + "\"");
								else
									setMessage("Results for \"" + searchTerm + "\"");
								// A new adapter is built for each result set because
								// ListArrayAdapter captures the list size in its constructor.
								ListArrayAdapter contentAdapter = new ListArrayAdapter();
								mListStories.setAdapter(contentAdapter);
								
								// Hiding the progress bar is posted again, so it runs after the
								// adapter has been attached.
								mProgressBar.post(new Runnable() {
									
									@Override
									public void run() {
										mProgressBar.setVisibility(ProgressBar.GONE);
									}
								});
							}
						});
					}
				};
				searchInBack.start();
				
				// The pattern gives the day name, month, day, a comma, the year, 12-hour time with
				// an AM/PM marker and the zone, in the default locale. The time is taken when the
				// search starts, not when results arrive, and it is saved so onResume can show it
				// again.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd,yyyy hh:mm a z");
				Date now = new Date();
				String strDate = sdf.format(now);
				mTvPubDate.setText(sdf.format(now));
				UserPrefs user1 = new UserPrefs(getActivity());
				user1.setLastSearchedDate(sdf.format(now));
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// StoryView gets the list and section through static setters, so both are set before the
		// intent is launched; position indexes into that same list.
		StoryView.setContentList(mContentList);
		StoryView.setSection(mSection);
		Intent intent = new Intent(getActivity(), StoryView.class);
		intent.putExtra("ContentIdPosition", position);
		intent.putExtra("timeline", false);
		startActivityForResult(intent, REQ_SHOW_ARTICLE);
		
	}
	
	/**
	 * Builds a 320x50 banner for the section's ad unit and starts loading it at once. With a
	 * non-empty partner keyword, the request carries DFPExtras custom-event extras; otherwise it
	 * carries AdMob network extras with app, pos and sub. Errors are caught, so a view is returned
	 * even when setup failed partway.
	 */
	private PublisherAdView getDFPBannerAd(Activity activity, NewsSection section) {
		PublisherAdView adView = new PublisherAdView(activity);
		
		try{
			adView.setAdUnitId(section.mDfpBannerAd);
			adView.setAdSizes(new AdSize(320, 50));

			Bundle extras = new Bundle();
			extras.putString("app", "true");
			extras.putString("pos", "1");
			UserPrefs user = new UserPrefs(activity);
			// sub is true when the user is logged in or subscribed to free content; it is sent
			// only in the network-extras branch.
			extras.putBoolean("sub", user.isLoggedIn() || user.isSubscribedToFreeContent());
			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
			String partnerKeyword = activity.getResources().getString(R.string.my_partner_keyword);
			boolean isPartnerKeywordPresent = true;
			if(TextUtils.isEmpty(partnerKeyword))
				isPartnerKeywordPresent = false;
			else
				isPartnerKeywordPresent = true;
			
			if(isPartnerKeywordPresent){
				DFPExtras customInfo = new DFPExtras();
				customInfo.setPartnerKeyword(partnerKeyword);
				customInfo.setCategory(Category.NEWS_AND_INFORMATION);
				builder.addCustomEventExtrasBundle(VWDFPCustomEventBanner_Android.class, customInfo.toBundle());
			}else{
				builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
			
			// The current location is tried first, then the last known one; with neither, the
			// request carries no location.
			Location loc = LocationHelper.getLocation();
			if(loc == null)
				loc = LocationHelper.getLastKnownLocation(activity);
			if(loc != null)
				builder.setLocation(loc);
			
			PublisherAdRequest adRequest = builder.build();
			adView.loadAd(adRequest);
			adView.setTag(adRequest);
			adView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false logs the tap without consuming it, so the ad view still
					// handles the click.
					Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
					return false;
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		return adView;
	}
	
	/**
	 * Adapter over the fragment's mContentList rather than its own storage; the superclass gets
	 * resource -1 because getView inflates rows itself. count is fixed at construction, so the
	 * list must not change size while this adapter is attached, and doSearch attaches a new
	 * adapter for each result set.
	 */
	private class ListArrayAdapter extends ArrayAdapter<ContentItem> {
		private final int count;
		private boolean canUsePaidContentIcon = false;
		private String timeZone = null;
		private final DisplayImageOptions imgOptions = Utils.getImageOptions();
		private final Context mContext = getActivity();
		
		public ListArrayAdapter() {
			super(getActivity(), -1);
			canUsePaidContentIcon = canUsePaidContentIcon(mSection);
			timeZone = new AppPrefs(getActivity()).getTimezone();
			count = mContentList != null ? mContentList.size() : 0;
		}
		
		/**
		 * True only for a section with a real product code (not empty and not the text "null")
		 * when either the forcePaidContentIcon flag is set or a usable login URL exists; the
		 * authentication URL is used when the login URL is empty.
		 */
		private boolean canUsePaidContentIcon(NewsSection section){
			boolean canUsePaidContentIcon = false;
			if(section != null && section.mProductCode != null && section.mProductCode.length() > 0 && !section.mProductCode.equalsIgnoreCase("null")){
				if(getResources().getBoolean(R.bool.forcePaidContentIcon)) {
					return true;
				}
				String loginUrl = new AppPrefs(getActivity()).getLoginUrl();
				if(TextUtils.isEmpty(loginUrl)){
					loginUrl = new AppPrefs(getActivity()).getAuthenticationUrl();
				}
				if(loginUrl != null && loginUrl.length() > 0 && !loginUrl.equalsIgnoreCase("null"))
						canUsePaidContentIcon = true;
			}
			return canUsePaidContentIcon;
		}

		@Override
		public int getCount() {
			return count;
		}
		
		@Override
		public ContentItem getItem(int position) {
			// Reads the shared list directly; the list view passes positions below count.
			return mContentList.get(position);
		}
		
		/**
		 * A null entry makes its row disabled, so it cannot be tapped.
		 */
		public boolean isEnabled(int position) {
			ContentItem item = mContentList.get(position);
			if (item == null) {
				return false;
			}
			
			return super.isEnabled(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			final String MEDIA_ICON = "media", THUMBNAIL_ICON = "thumbnail";
			try {
				ContentItem item = getItem(position);
				boolean video = false;
				String iconPath = item.getIconPath();
				// Without an icon path, the first media entry supplies one: its thumbnail for
				// video or audio, otherwise its media field. JSON errors are caught and leave the
				// path unresolved.
				if(TextUtils.isEmpty(iconPath) || iconPath.equalsIgnoreCase("null")){//check for thumbnail image
					String strMedia = item.getMediaList();
					if (strMedia != null) {
						try {
							JSONArray media = new JSONArray(strMedia);
							if (media.length() > 0 && !media.isNull(0)) {
								JSONObject jo = media.getJSONObject(0);
								String type = jo.optString("type");
								if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
									iconPath = jo.optString(THUMBNAIL_ICON);
									video = true; //code to use separate icon for video or audio.
								}else{
									iconPath = jo.optString(MEDIA_ICON);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
								
				ViewHolder holder = null;
				boolean isWithIcon = false;
				if(!TextUtils.isEmpty(iconPath) && !iconPath.equalsIgnoreCase("null"))
					isWithIcon = true;

				// There are two row layouts; a recycled view is reused only when its ViewHolder
				// tag has the needed row type, otherwise a new row of the right type is inflated.
				if (isWithIcon) {
					if (convertView != null) {
						holder = (ViewHolder) convertView.getTag();
						if (holder == null || holder.rowType != ViewHolder.RowType.ROW_WITH_ICON) {
							holder = null;
							view = null;
						} else {
							view = convertView;
							// placeholder until the new image is loaded
							holder.icon.setImageDrawable(new ColorDrawable(0xCCCCCC));
						}
					} else {
						view = null;
						holder = null;
					}
					
					if (view == null) {
						//add row with icon
						view = View.inflate(getActivity(), R.layout.section_front_row_with_icon, null);
						holder = new ViewHolder();
						holder.rowType = ViewHolder.RowType.ROW_WITH_ICON;
						holder.title = (TextView) view.findViewById(R.id.title);
						holder.desc = (TextView) view.findViewById(R.id.description);
						holder.icon = (ImageView) view.findViewById(R.id.icon);
						holder.contentType = (ImageView) view.findViewById(R.id.type);
						view.setTag(holder);
					}
					ImageLoader.getInstance().displayImage(iconPath, holder.icon, imgOptions);
					if(video || item.getType().equals("video") || item.getType().equals("audio")){
						holder.contentType.setVisibility(View.VISIBLE);
					}else{
						holder.contentType.setVisibility(View.GONE);
					}
				} else {
					if (convertView != null) {
						holder = (ViewHolder) convertView.getTag();
						if (holder == null || holder.rowType != ViewHolder.RowType.ROW_WITHOUT_ICON) {
							holder = null;
							view = null;
						} else {
							view = convertView;
						}
					} else {
						view = null;
						holder = null;
					}

					if (view == null) {
						view = View.inflate(getActivity(), R.layout.section_front_row_without_icon, null);
						holder = new ViewHolder();
						holder.rowType = ViewHolder.RowType.ROW_WITHOUT_ICON;
						holder.title = (TextView) view.findViewById(R.id.title);
						holder.desc = (TextView) view.findViewById(R.id.description);
						view.setTag(holder);
					}
				}
				
				// Dark text is used for saved and search sections, for every row after the first,
				// and for rows without an icon; only row 0 with an icon in other section types
				// gets white and light gray. mSection here comes from getSearchSection, so the
				// first branch applies.
				if(mSection.mSectionType == SectionType.SAVED || mSection.mSectionType == SectionType.SEARCH_RESULTS || position != 0 || !isWithIcon){
					holder.title.setTextColor(Color.BLACK);
					holder.desc.setTextColor(Color.DKGRAY);
				}else{
					//first item with icon in a story list uses light text
					holder.title.setTextColor(Color.WHITE);
					holder.desc.setTextColor(Color.LTGRAY);
				}
				
					if(holder.title != null && item.getTitle() != null){
						String title = Utils.stripHTMLTags(item.getTitle());
						//add icon if the article is a paid one.
						if(canUsePaidContentIcon && item.isPaid()){
							// For saved sections the flag is recomputed from the item's own
							// section and written back to the field, so the result carries into
							// later rows.
							if(mSection.mSectionType == SectionType.SAVED){
								canUsePaidContentIcon = canUsePaidContentIcon(SectionHandler.getSection(item.getSectionID()));//check whether it's allowed to show
							}
							if(canUsePaidContentIcon){
								ImageSpan paidImageSpan = new ImageSpan(getActivity(), R.drawable.paid_content);
								// The two leading spaces give the ImageSpan a character to replace
								// at index 0, and the second space stays as a gap before the
								// title.
								SpannableString str = new SpannableString("  " + title);
								str.setSpan(paidImageSpan, 0, 1, 0);
								holder.title.setText(str);
							}else{
								holder.title.setText(title);
							}
						}else{
							holder.title.setText(title);
						}
					}
					
					// The modified date is preferred; the publication date is used only when it is
					// null.
					Timestamp date = item.getModifiedPubDate();
					if(date == null)
						date = item.getPubDate();
					if(holder.desc != null && date != null){
						// Times are converted to the configured timezone only when the section has
						// no URL and a timezone is set.
						if(mSection.mUrl == null && timeZone != null && timeZone.length() > 0){
							date = ArticleTimeStamp.convertToLocalTime(date, timeZone);
						}
						// Colour and text both come from ArticleTimeStamp, and this colour
						// overrides the gray set above.
						int timestampColor = Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, date));
						String timestampText = Utils.stripHTMLTags(ArticleTimeStamp.getTimeStamp(mContext, date, false));
						holder.desc.setText(timestampText);
						holder.desc.setTextColor(timestampColor);
					}
				
				holder.position = position;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (view == null) {
				Log.w("MFApp", "Something went wrong here...");
			} else {
				// Each row gets the fixed savedSectionRowHeight height, whichever layout was
				// inflated.
				int height = (int) getResources().getDimension(R.dimen.savedSectionRowHeight);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			}
			
			// A blank View stands in when building the row failed, so the list always receives a
			// non-null view.
			return view == null ? new View(getActivity()) : view;
		}
	}

}

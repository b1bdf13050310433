/*
 * Adapts the audio items of the current section into list rows of up to three cells each, with
 * banner and native ads placed between them. Items come from SectionFront.mContentList, and the
 * row count is fixed once in the constructor. getView adds ad containers and then fills each cell
 * through createCell. Five DFP banner views are built up front and reused across ad rows through
 * getAdIndex. One Google native content ad is requested at construction, and a Facebook native ad
 * is loaded only if that request fails and the config enables the fallback. Cell state also reads
 * AudioPlayer's selected index, so the playing item shows a play icon.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.calvabex.ads.AdUtils;
import com.calvabex.audioplayer.AudioPlayer;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each list position is a row, not an item: with several columns, row i shows items i*numColumns
 * up to i*numColumns+numColumns-1.
 */
public class AudioSectionAdapter extends ArrayAdapter<ContentTable.ContentItem>{
    private final Context mContext;
    private final int numColumns;
    /**
     * Number of rows, set only in the constructor, so later changes to the content list are not
     * reflected here.
     */
    private int count;
    /**
     * Starts from the current section but createCell overwrites it with the value for each item's
     * own section.
     */
    private boolean canUsePaidContentIcon = false;
    private boolean usePaidContentIcon = false;
    private String timeZone = null;
    private final DisplayImageOptions imgOptions = Utils.getImageOptions();

    private NativeContentAd nativeContentAd;
    private NativeContentAdView nc_adView;

    private NativeAd facebookNativeAd = null;
    private FrameLayout facebookAdView;
    private boolean fallback_to_fb = false;
    private String facebookPlacementID;
    /**
     * One-based row numbers that may show the Facebook ad; getView compares them against
     * position+1.
     */
    private Vector<Integer> indexes = new Vector<>();

    public AudioSectionAdapter(Context context, int numColumns) {
        // The -1 resource id is never used, because getView inflates its own row layout.
        super(context, -1);
        this.mContext = context;
        this.numColumns = numColumns;

        // Resources give one-based row numbers; decrementing makes them comparable to zero-based
        // adapter positions.
        nativeAd1 = mContext.getResources().getInteger(R.integer.nativeAd1);
        nativeAd1--;
        nativeAd2 = mContext.getResources().getInteger(R.integer.nativeAd2);
        nativeAd2--;

        adFrequency = mContext.getResources().getInteger(R.integer.adFrequency);
        if (adFrequency > 0)
        {
            // Five banner views are created once and reused; the cast needs the context to be an
            // Activity.
            adView = new PublisherAdView[5];
            for (int i=0; i<5; i++) {
                adView[i] = AdUtils.getDFPBannerAd((Activity) mContext, SectionFront.mSection);
            }
            // Only set when banners are on, so it stays 0 when adFrequency is 0 or less.
            firstAdRowIndex = mContext.getResources().getInteger(R.integer.firstAdRowNumber);
            firstAdRowIndex--;
        }

        try {
            // Reads the native-ad config JSON; any failure, including an index that is not an
            // Integer, is only logged and leaves whatever was read before it.
            String native_ads_string = new ConfigPrefs.AppPrefs(context).getNativeAds();
            JSONObject jsonObj = new JSONObject(native_ads_string);
            fallback_to_fb = jsonObj.optString("fallback_to_fb").equals("1");
            if (fallback_to_fb) {
                JSONArray jArr = jsonObj.getJSONArray("indexes");
                if (jArr != null) {
                    for (int i = 0; i < jArr.length(); i++) {
                        indexes.add((Integer) jArr.get(i));
                    }
                    facebookPlacementID = jsonObj.getString("fanid_android");
                }
            }
        } catch (Exception e) {
               e.printStackTrace();
        }

        loadNativeAd();

        canUsePaidContentIcon = canUsePaidContentIcon(SectionFront.mSection);
        usePaidContentIcon = mContext.getResources().getBoolean(R.bool.usePaidContentIcon);
        timeZone = new ConfigPrefs.AppPrefs(mContext).getTimezone();

        // Rounds the item count up to whole rows, e.g. 7 items in 3 columns: count rises to 9,
        // giving 3 rows. With no list the count stays 0.
        if (SectionFront.mContentList != null) {
            count = SectionFront.mContentList.size();
            if (numColumns > 1) {
                while (count % numColumns > 0)
                    count++;
                count = (count / numColumns);
            }
        }
    }

    /**
     * True only when the section has a product code that is non-empty and not the text "null", and
     * either the force flag is set or a login URL (falling back to the authentication URL) is also
     * non-empty and not "null".
     */
    private boolean canUsePaidContentIcon(SectionHandler.NewsSection section)
    {
        if (section != null && section.mProductCode != null && section.mProductCode.length()>0 && !section.mProductCode.equalsIgnoreCase("null"))
        {
            if (mContext.getResources().getBoolean(R.bool.forcePaidContentIcon)) {
                return true;
            }

            String loginUrl = new ConfigPrefs.AppPrefs(mContext).getLoginUrl();
            if(TextUtils.isEmpty(loginUrl)){
                loginUrl = new ConfigPrefs.AppPrefs(mContext).getAuthenticationUrl();
            }
            if (loginUrl != null && loginUrl.length()>0 && !loginUrl.equalsIgnoreCase("null"))
                return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return count;
    }

    private boolean createCell(int i, int colNo, View rowView, Utils.ViewHolder holder)
    {
        // Maps row and column to an item index, e.g. row 2, column 1 of 3 columns gives 7.
        int id= i * numColumns + colNo;
        if (id >= SectionFront.mContentList.size()) {
            // Past the end, a multi-column cell is made INVISIBLE so it keeps its grid space,
            // while a single-column cell is removed from layout.
            rowView.setVisibility((numColumns==1) ? View.GONE : View.INVISIBLE);
            return false;
        }

        rowView.setVisibility(View.VISIBLE);
        rowView.setTag(id);
        // Clicks go to the hosting SectionFront, which reads the item index from the tag set
        // above.
        rowView.setOnClickListener((SectionFront)mContext);

        ContentTable.ContentItem item = SectionFront.mContentList.get(id);

        holder.contentType = (ImageView) rowView.findViewById(R.id.thumbnail2);
        // The cell whose item index matches the player's selected index gets the play icon; every
        // other cell gets the mic icon.
        int selectedPosition = AudioPlayer.getSelectedAudioIndex();
        if(selectedPosition == id){
            holder.contentType.setImageResource(android.R.drawable.ic_media_play);
        }
        else{
            holder.contentType.setImageResource(R.drawable.mic);
        }

        // Holder fields are reassigned for every column, so after a row is built they point at the
        // last column's views.
        holder.title = (TextView) rowView.findViewById(R.id.title);;
        holder.pubDate = (TextView) rowView.findViewById(R.id.pubDate);
        holder.desc = (TextView) rowView.findViewById(R.id.txtDuration);

        SectionHandler.NewsSection newsSec = SectionHandler.getSection(item.getSectionID());
        canUsePaidContentIcon = canUsePaidContentIcon(newsSec);

        String title = item.getTitle();
        if (title != null) {
            // The paid icon needs both the app-wide flag and a section that allows it; otherwise
            // the plain title is shown.
            if (usePaidContentIcon && item.isPaid()) {
                if (canUsePaidContentIcon) {
                    ImageSpan imageSpan = new ImageSpan(mContext, R.drawable.paid_content);
                    // The ImageSpan covers only the first of the two spaces, so the drawable
                    // replaces it and the second space separates it from the title.
                    SpannableString content = new SpannableString("  " + title);  // this is your literal string with an extra character
                    content.setSpan(imageSpan, 0, 1, 0);
                    holder.title.setText(content);
                } else {
                    holder.title.setText(title);
                }
            } else {
                holder.title.setText(title);
            }
        }

        String strParsonData = item.getMediaList();
        setDuration(strParsonData, holder.desc);

        // Prefers the modified publication date and falls back to the original one.
        Timestamp pubDate = item.getModifiedPubDate();
        if (pubDate == null)
        {
            pubDate = item.getPubDate();
        }

        if (pubDate != null) {

            // Local-time conversion is applied only for sections without a URL and only when a
            // time zone is configured.
            if (newsSec.mUrl == null) {
                /* Adjust pubdate */
                if (timeZone != null && timeZone.length() > 0)
                    pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, timeZone);
            }

            String ts = ArticleTimeStamp.getTimeStamp(mContext, pubDate, false);
            holder.pubDate.setText(ts);
        }

        return true;
    }

    /**
     * Takes the first entry of a JSON media list and shows its "duration" field; a parse failure
     * or an empty value hides the view.
     */
    public static void setDuration(String src, TextView desc){
        String duration = "";
        try {
            JSONArray mediaList = new JSONArray(src);
            JSONObject json = mediaList.optJSONObject(0);
            if (json != null) duration = json.optString("duration");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        if (TextUtils.isEmpty(duration)) {
            desc.setVisibility(View.GONE);
        }else {
            // Drops a zero hour from an HH:MM:SS value, e.g. "00:04:32" becomes "04:32", while
            // "01:04:32" is left as it is.
            if(duration.length()==8 && duration.startsWith("00:")){
                duration = duration.substring(3);
            }

            desc.setVisibility(View.VISIBLE);
            desc.setText(duration);
        }
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        Utils.ViewHolder holder = null;
        try
        {
            if (rowView != null)
            {
                // A row without a holder tag, such as the blank View returned below for an empty
                // row, is discarded and inflated afresh.
                holder = (Utils.ViewHolder) rowView.getTag();
                if (holder == null)
                  rowView = null;
            }

            if (rowView == null)
            {
                rowView = View.inflate(mContext, R.layout.section_front_audio_row, null);

                holder = new Utils.ViewHolder();
                // The position is recorded only when the row is first inflated, not each time it
                // is reused.
                holder.position = position;
                holder.adLayout = (FrameLayout)rowView.findViewById(R.id.dfp_banner_ad);
                holder.native_ad = (FrameLayout)rowView.findViewById(R.id.native_ad_container);
                rowView.setTag(holder);
            }

            if (adFrequency <= 0)  {
                ((LinearLayout)holder.adLayout.getParent()).setVisibility(View.GONE);
            }
            else {
                // An ad row is the first ad row or any later row where (position-1) is a multiple
                // of adFrequency. For example, a first ad row number of 2 and a frequency of 3
                // give rows 1, 4, 7 and so on.
                if (position == this.firstAdRowIndex || ((position-1) % adFrequency == 0 && position > firstAdRowIndex)) {
                            /* In the first row display first Ad and then add an Ad after each "adFrequency" rows */
                    if (position == getCount()-1) {
                        removeAds(holder.adLayout);
                        ((LinearLayout)holder.adLayout.getParent()).setVisibility(View.GONE);
                        try {
                            rowView.findViewById(R.id.ad_divider).setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        int i = getAdIndex(position);
                        // A view can have only one parent, so the pooled banner is detached from
                        // the row that last showed it before being added here.
                        FrameLayout parent1 = (FrameLayout)adView[i].getParent();
                        if (parent1 != null)
                        {
                            parent1.removeView(adView[i]);
                        }

                        holder.adLayout.addView(adView[i]);
                        ((LinearLayout)holder.adLayout.getParent()).setVisibility(View.VISIBLE);
                        try {
                            rowView.findViewById(R.id.ad_divider).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Non-ad rows strip every pooled banner, so a recycled row does not keep one
                    // from its previous position.
                    removeAds(holder.adLayout);
                    ((LinearLayout)holder.adLayout.getParent()).setVisibility(View.GONE);
                    try {
                        rowView.findViewById(R.id.ad_divider).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            /**************** Native Ads: Remove previous views ****************/

            try {
                // The Google ad takes priority at the two configured rows on phones. The Facebook
                // ad is used only when there is no Google ad, at rows listed in indexes.
                boolean isPhone = MFApp.isPhone();
                if (isPhone && nativeContentAd != null && nc_adView != null && (nativeAd1 == position || nativeAd2 == position)) {
                    FrameLayout parent1 = (FrameLayout) nc_adView.getParent();
                    if (parent1 != null)
                    {
                        parent1.removeView(nc_adView);
                    }
                    holder.native_ad.addView(nc_adView);
                    holder.native_ad.setVisibility(View.VISIBLE);
                    rowView.findViewById(R.id.native_ad_divider).setVisibility(View.VISIBLE);
                } else if (nativeContentAd == null && facebookNativeAd != null & facebookAdView != null && indexes.contains((position+1))) {
                    LinearLayout parent1 = (LinearLayout)facebookAdView.getParent();
                    if (parent1 != null)
                    {
                        parent1.removeView(facebookAdView);
                    }
                    holder.native_ad.addView(facebookAdView);
                    holder.native_ad.setVisibility(View.VISIBLE);
                    rowView.findViewById(R.id.native_ad_divider).setVisibility(View.VISIBLE);
                } else {
                    // Removing both native views from this row's container keeps a recycled row
                    // from showing an ad that belongs elsewhere.
                    if (facebookAdView != null) {
                        holder.native_ad.removeView(facebookAdView);
                    }
                    if (nc_adView != null) {
                        holder.native_ad.removeView(nc_adView);
                    }
                    if (holder.native_ad != null) {
                        holder.native_ad.setVisibility(View.GONE);
                    }
                    try {
                        rowView.findViewById(R.id.native_ad_divider).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The row root is a LinearLayout whose weight sum is set to the column count, and the
            // unused column views are hidden below.
            LinearLayout ll = (LinearLayout)rowView;
            ll.setWeightSum(numColumns);

            View v;

            if (numColumns == 1) {
                v = rowView.findViewById(R.id.col2);
                v.setVisibility(View.GONE);
                v = rowView.findViewById(R.id.col3);
                v.setVisibility(View.GONE);
            }
            else if (numColumns == 2) {
                v = rowView.findViewById(R.id.col3);
                v.setVisibility(View.GONE);
            }

            for(int i = 0; i < numColumns; i++) {
                v = null;
                if (i==0)
                    v = rowView.findViewById(R.id.col1);
                else if (i==1)
                    v = rowView.findViewById(R.id.col2);
                else if (i==2)
                    v = rowView.findViewById(R.id.col3);

                // A single-column row without an item becomes a blank view; in a multi-column row
                // the missing cell was already made invisible.
                if (!createCell(position, i, v, holder)) {
                    if (numColumns == 1) {
                        // Single-column row without an item is replaced by an empty view
                        rowView = null;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rowView == null)
        {
            return new View(mContext);
        }
        return rowView;
    }

    /**
     * Rows between banner ads; 0 or less turns banners off and leaves adView null.
     */
    private int adFrequency;
    private int firstAdRowIndex;
    private PublisherAdView adView[];
    private int nativeAd1;
    private int nativeAd2;

    /**
     * Picks one of the five pooled banners so each appears in turn. With first ad index 1 and
     * frequency 3: position 1 gives 0, 4 gives 1, 7 gives 2, 10 gives 3, 13 gives 4, and 16 wraps
     * back to 0 because (16-1) mod 15 is 0.
     */
    private int getAdIndex(int position)
    {
        if (position == firstAdRowIndex) return 0;
        if ((position-1) % (adFrequency * 5) == adFrequency) return 1;
        if ((position-1) % (adFrequency * 5) == (adFrequency * 2)) return 2;
        if ((position-1) % (adFrequency * 5) == (adFrequency * 3)) return 3;
        if ((position-1) % (adFrequency * 5) == (adFrequency * 4)) return 4;
        return 0;
    }

    /**
     * Removes every pooled banner from one container; removing a view that is not a child leaves
     * the container unchanged.
     */
    private void removeAds(FrameLayout adLayout)
    {
        for (int i=0; i<5; i++) {
            try {
                adLayout.removeView(adView[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reloads every pooled banner with the PublisherAdRequest held in its tag; the cast needs that
     * tag to be such a request.
     */
    public void refreshAds()
    {
        if (adFrequency > 0) {
            for (int i = 0; i < 5; i++) {
                    adView[i].loadAd((PublisherAdRequest)adView[i].getTag());
            }
        }
    }

    /**
     * Requested once, on phones only, when both native positions are set (the second at row number
     * 2 or later) and no ad is loaded. Rows already on screen show the ad only after getView runs
     * for them again.
     */
    private void loadNativeAd()
    {
        boolean isPhone = MFApp.isPhone();
        if (!isPhone) return;
        if (nativeAd1 >= 0 && nativeAd2 > 0 && nc_adView == null && nativeContentAd == null) {

            String adUnitId = getSectionTargetingAdCode(SectionFront.mSection);

            // The ad unit comes from the section's targeting code. On success the ad and its
            // inflated view are stored for getView; on failure the Facebook fallback is tried.
            AdLoader adLoader = new AdLoader.Builder(mContext, adUnitId).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                    Log.d("Google Ad:", "Loaded google native ad.");
                    AudioSectionAdapter.this.nativeContentAd = nativeContentAd;
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    nc_adView = (NativeContentAdView) inflater.inflate(R.layout.native_ad_non_timeline, null);
                    populateContentAdView();

                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.w("Google Ad:", "Failed to load google native ad.");
                    showNativeAd();
                }
            }).build();
            adLoader.loadAd(new PublisherAdRequest.Builder().build());
        }
    }

    private void showNativeAd() {
        boolean isPhone = MFApp.isPhone();
        // On phones this goes on only when the config enabled the Facebook fallback; its view
        // exists only after onAdLoaded runs.
        if (isPhone && !fallback_to_fb) {
            return;
        }
        facebookNativeAd = new NativeAd(mContext, facebookPlacementID);
        facebookNativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.w("Facebook Ad", "onError: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                facebookAdView = (FrameLayout) inflater.inflate(R.layout.native_ad_facebook_non_timeline, null);
                TextView adTitle = (TextView) facebookAdView.findViewById(R.id.native_ad_title);
                MediaView adMedia = (MediaView) facebookAdView.findViewById(R.id.native_ad_media);
                Button nativeAdCallToAction = (Button) facebookAdView.findViewById(R.id.native_ad_call_to_action);
                adTitle.setText(facebookNativeAd.getAdHeadline());

                // INVISIBLE keeps the button's space in the layout when the ad has no call to
                // action.
                nativeAdCallToAction.setVisibility(facebookNativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(facebookNativeAd.getAdCallToAction());
                LinearLayout adChoicesContainer = (LinearLayout) facebookAdView.findViewById(R.id.ad_choices_container);
                AdChoicesView adChoicesView = new AdChoicesView(mContext, facebookNativeAd, true);
                adChoicesContainer.addView(adChoicesView);
                List<View> clickableViewsList = new ArrayList<>();
                clickableViewsList.add(nativeAdCallToAction);
                clickableViewsList.add(adMedia);
                // Only the call-to-action button and the media view are registered as clickable,
                // so taps elsewhere in the ad view are not routed to the ad.
                facebookNativeAd.registerViewForInteraction(facebookAdView, adMedia, clickableViewsList);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        facebookNativeAd.loadAd();
    }

    /**
     * Uses the section's own banner ad code from the section table and falls back to the app-wide
     * DFP banner code when it is empty.
     */
    private String getSectionTargetingAdCode(SectionHandler.NewsSection sec)
    {
        SectionTable sectionTable = new SectionTable();
        String sectionTargetingAdCode = sectionTable.getArticleBannerAd(sec.mSectionId, false);
        if (TextUtils.isEmpty(sectionTargetingAdCode))
           sectionTargetingAdCode = new ConfigPrefs.AppPrefs(mContext).getDfpBannerAd();
        return sectionTargetingAdCode;
    }

    private void populateContentAdView() {
        List<com.google.android.gms.ads.formats.NativeAd.Image> images;
        ((TextView)nc_adView.findViewById(R.id.pubDate)).setText("SPONSORED");
        nc_adView.setHeadlineView(nc_adView.findViewById(R.id.title));

        ImageView thumbnail = (ImageView)nc_adView.findViewById(R.id.thumbnail);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        nc_adView.setImageView(thumbnail);

        ((TextView)nc_adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        images = nativeContentAd.getImages();
        // Only the first image is shown; with no images the thumbnail is left empty.
        if(images.size() > 0)
        {
            ((ImageView)nc_adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }
        // Called last so the headline and image views are already registered with the ad view when
        // the ad is attached.
        nc_adView.setNativeAd(nativeContentAd);
    }


}

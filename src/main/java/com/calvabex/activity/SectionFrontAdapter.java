/*
 * Binds the items of the current section, read from the static lists on SectionFront, into list
 * rows of numColumns cells each, and places three kinds of ads among those rows. The constructor
 * reads ad placement settings from the section's banner JSON and from app preferences. It requests
 * five banner ads, whose containers arrive later through onAdContainerReady and fill the adView
 * slots. It also starts a Google native content ad load that falls back to a Facebook native ad
 * when the load fails. getCount turns the item count into a row count; getView picks a row layout,
 * attaches a rotating banner where isAdNeeded allows and a native ad at configured rows, then
 * fills each cell through createCell. Row 0 is recycled apart from the other rows through the
 * holder's row type.
 */
package com.calvabex.activity;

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
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.ads.AdUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.onAdContainerReadyListener;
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

public class SectionFrontAdapter extends ArrayAdapter<ContentTable.ContentItem>
        implements
        onAdContainerReadyListener {
    /**
     * Display options passed to the image loader for every thumbnail that createCell shows.
     */
    private final DisplayImageOptions imgOptions = Utils.getImageOptions();
    private final Context mContext;
    /**
     * Static, so the constructor's assignment sets it for every instance; getCount, getView and
     * createCell all read it to map rows to items.
     */
    public static int numColumns;
    /**
     * When true, row 0 inflates the feature layout; with exactly two columns that row holds a
     * single item, which getCount and createCell both offset by one.
     */
    public static boolean useFeatureRow = false;
    /**
     * Last computed row count; getCount returns this earlier value, 0 at first, when
     * SectionFront.mContentList is null.
     */
    private int count;
    /**
     * Chosen once in the constructor by shallUseTimelineUI and decides which pair of row layouts
     * is inflated.
     */
    private boolean useTimelineLayout = true;
    private int layoutResId;
    private int featureRowLayoutResId;
    /**
     * Recomputed in createCell from each item's own section, so it holds the result for the last
     * bound cell.
     */
    private boolean canUsePaidContentIcon = false;
    /**
     * Resource switch; a paid item gets the icon only when this and canUsePaidContentIcon are both
     * true.
     */
    private boolean usePaidContentIcon = false;
    /**
     * Time zone from preferences; when non-empty, timestamps of sections without a URL are
     * converted to it.
     */
    private String timeZone = null;
    /**
     * Both are 1-based row numbers for banner placement; isAdNeeded combines them.
     */
    private int firstAdRowIndex, adFrequency;
    private NativeAd facebookNativeAd = null;
    /**
     * Set from the native-ads preference; indexes holds 1-based row numbers for the Facebook ad,
     * compared with position + 1 in getView.
     */
    private boolean fallback_to_fb = false;
    private Vector<Integer> indexes = new Vector<Integer>();
    /**
     * Facebook ad row built in onAdLoaded and moved between row containers as rows are bound.
     */
    private FrameLayout facebookAdView;
    /**
     * Google native ad view and its ad, both set in onContentAdLoaded; while both are non-null
     * they take priority over the Facebook fallback.
     */
    private NativeContentAdView nativeAdView = null;
    private NativeContentAd nativeContentAd;

    /**
     * Up to five banner containers from onAdContainerReady, filled from index 0 upward without
     * gaps; a view can sit in only one row at a time, so it is detached before each reuse.
     */
    private View[] adView = new View[5];
    /**
     * Rotation cursor advanced by getAdIndex each time a banner row is bound.
     */
    private int ad_position = 0;
    private String facebookPlacementID;
    private int ad_width = 0;
    private int ad_height = 0;
    /**
     * Zero-based list positions for the Google native ad, derived in the constructor from 1-based
     * resource values.
     */
    private int nativeAd1 = 0;
    private int nativeAd2 = 0;

    // Constructor
    public SectionFrontAdapter(Context context, int numColumns) {
        // ArrayAdapter gets resource id -1 and an empty item list; getCount and getView are
        // overridden to read SectionFront.mContentList, so nothing is inflated from that resource.
        // SectionFront.mSection and mContentList must be set before construction, since both are
        // read here.
        super(context, -1);
        mContext = context;
        // Requests the five banner ads at once; each container comes back through
        // onAdContainerReady, which stores it and refreshes the list.
        getAds();
        ConfigPrefs.AppPrefs mAppPrefs = new ConfigPrefs.AppPrefs(context);

        this.numColumns = numColumns;
        // Resource values count rows from 1; subtracting one makes them comparable with getView's
        // zero-based position, e.g. a value of 3 places the ad at position 2.
        nativeAd1 = mContext.getResources().getInteger(R.integer.nativeAd1) - 1;
        nativeAd2 = mContext.getResources().getInteger(R.integer.nativeAd2) - 1;

        // Empty strings mean there is no section override, so the resource defaults below apply.
        String sectionInlineStartRow = "";
        String sectionInlineFreq = "";
        String mBannerAdJson = SectionFront.mSection.mBannerAdJson;
        // A JSONException or NullPointerException while parsing is logged and leaves both strings
        // empty.
        try {
            JSONObject mJsonObject = new JSONObject(mBannerAdJson);
            sectionInlineStartRow = mJsonObject
                    .optString("section_inline_start_row");
            sectionInlineFreq = mJsonObject.optString("section_inline_freq");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // A section value overrides the firstAdRowNumber resource; the frequency follows the same
        // pattern below.
        if (!TextUtils.isEmpty(sectionInlineStartRow)) {
            firstAdRowIndex = Integer.parseInt(sectionInlineStartRow);
        } else {
            firstAdRowIndex = mContext.getResources().getInteger(
                    R.integer.firstAdRowNumber);
        }

        if (!TextUtils.isEmpty(sectionInlineFreq)) {
            adFrequency = Integer.parseInt(sectionInlineFreq);
        } else {
            adFrequency = mContext.getResources().getInteger(
                    R.integer.adFrequency);
        }

        // The native-ads preference is JSON. fallback_to_fb equal to "1" enables the Facebook
        // fallback, and only then are its row list and placement id read. Any exception, such as a
        // non-integer entry in indexes, stops reading and keeps the entries added so far.
        try {
            String nativeAdsVal = mAppPrefs.getNativeAds();
            JSONObject jsonObject = new JSONObject(nativeAdsVal);
            fallback_to_fb = jsonObject.optString("fallback_to_fb").equals("1");

            if (fallback_to_fb) {
                JSONArray indexesJSON = jsonObject.getJSONArray("indexes");
                if (indexesJSON != null) {
                    for (int i = 0; i < indexesJSON.length(); i++) {
                        indexes.add((Integer) indexesJSON.get(i));
                    }
                    facebookPlacementID = jsonObject.getString("fanid_android");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after nativeAd1 and nativeAd2 are set, because its guard reads them, and after
        // fallback_to_fb and facebookPlacementID, which its failure path uses.
        loadNativeAd();

        // Initial value for the current section; createCell recomputes it for each item's section.
        canUsePaidContentIcon = canUsePaidContentIcon(SectionFront.mSection);
        usePaidContentIcon = mContext.getResources().getBoolean(
                R.bool.usePaidContentIcon);

        timeZone = new ConfigPrefs.AppPrefs(mContext).getTimezone();

        // The assignment inside the condition stores the decision and picks the matching row and
        // feature-row layouts in one step.
        if (useTimelineLayout = shallUseTimelineUI()) {
            layoutResId = R.layout.timeline_row;
            featureRowLayoutResId = R.layout.timeline_feature_row;
        } else {
            layoutResId = R.layout.section_front_row;
            featureRowLayoutResId = R.layout.section_front_feature_row;
        }
    }

    /**
     * On phones the timeline layout is chosen when the first item's type is photo, video or audio,
     * ignoring case, so the list must hold at least one item. On other devices the result is
     * false.
     */
    private boolean shallUseTimelineUI() {
        if (MFApp.isPhone()) {
            String type = SectionFront.mContentList.get(0).getType();
            if (!TextUtils.isEmpty(type)
                    && (type.equalsIgnoreCase("photo")
                    || type.equalsIgnoreCase("video") || type
                    .equalsIgnoreCase("audio")))
                return true;
        } else {
            int len = SectionFront.mContentList.size();
            for (int i = 0; i < len; i++) {
                if (TextUtils.isEmpty(SectionFront.mContentList.get(i)
                        .getIconPath()))
                    return false;
            }
        }

        return false;
    }

    /**
     * Needs a section whose product code is non-empty and not the text "null"; a null section
     * gives false. The forcePaidContentIcon resource then grants it outright. Otherwise a login
     * URL, or the authentication URL when the login URL is empty, must be non-empty and not
     * "null".
     */
    private boolean canUsePaidContentIcon(SectionHandler.NewsSection section) {
        if (section != null && section.mProductCode != null
                && section.mProductCode.length() > 0
                && !section.mProductCode.equalsIgnoreCase("null")) {
            if (mContext.getResources().getBoolean(R.bool.forcePaidContentIcon))
                return true;

            String loginUrl =

                    new ConfigPrefs.AppPrefs(mContext).getLoginUrl();
            if (TextUtils.isEmpty(loginUrl))
                loginUrl = new ConfigPrefs.AppPrefs(mContext).getAuthenticationUrl();

            if (loginUrl != null && loginUrl.length() > 0
                    && !loginUrl.equalsIgnoreCase("null")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns rows, not items: items are padded up to a multiple of numColumns and then divided.
     * With 7 items and 3 columns, 7 pads to 9, giving 3 rows. A two-column feature row first adds
     * one slot, so 5 items become 6 and then 3 rows, with row 0 holding one item. With one column
     * the item count is returned as is.
     */
    @Override
    public int getCount() {
        if (SectionFront.mContentList != null) {
            count = SectionFront.mContentList.size();
            if (numColumns > 1) {
                if (useFeatureRow) {
                    if (numColumns == 2)
                        count = count + 1;
                    while (count % numColumns > 0)
                        count = count + 1;
                    count = count / numColumns;
                } else {
                    while (count % numColumns > 0)
                        count = count + 1;
                    count = count / numColumns;
                }
            }
        }

        return count;
    }

    /**
     * Each row can host a banner in dfp_banner_ad and a native ad in native_ad_container. Both
     * views are shared across rows and must be detached from the earlier row before they are
     * added, because a view has only one parent. Any exception ends binding, and a blank View is
     * returned instead of null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Utils.ViewHolder holder;

        try {
            if (position == 0) {
                // Row 0 is tagged FEATURE_ROW even when useFeatureRow is false, which keeps it out
                // of the view pool used by the other rows.
                if (convertView == null
                        || (holder = (Utils.ViewHolder) convertView.getTag()) == null
                        || holder.rowType != Utils.ViewHolder.RowType.FEATURE_ROW) {
                    holder = null;
                    v = null;
                } else {
                    v = convertView;
                }

                if (v == null) {
                    v = useFeatureRow ? View.inflate(mContext,
                            featureRowLayoutResId, null) : View.inflate(
                            mContext, layoutResId, null);
                    holder = new Utils.ViewHolder();
                    holder.rowType = Utils.ViewHolder.RowType.FEATURE_ROW;
                    holder.adLayout = (FrameLayout) v
                            .findViewById(R.id.dfp_banner_ad);

                    holder.native_ad = (FrameLayout) v
                            .findViewById(R.id.native_ad_container);

                    v.setTag(holder);
                }
                // Row 0 shows a banner only when the first ad row is row 1, and it always uses
                // slot 0 rather than the rotation in getAdIndex.
                if (firstAdRowIndex == 1 && adView[0] != null) {
                    // The container may still sit in another row's frame; removing it first avoids
                    // adding a view that already has a parent.
                    FrameLayout parent1 = (FrameLayout) adView[0].getParent();
                    if (parent1 != null)
                        removeAds(parent1);
                    try {
                        holder.adLayout.removeAllViews();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // Facebook AdView banners get a fixed size of 320 by 50 dp converted to
                    // pixels, e.g. 640 by 100 px at a density of 2.0; other containers fill the
                    // width and wrap their height.
                    if (adView[0] instanceof AdView) {
                        float px = TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                        320, mContext.getResources()
                                                .getDisplayMetrics());
                        float py = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 50, mContext
                                        .getResources().getDisplayMetrics());
                        adView[0].setLayoutParams(new ViewGroup.LayoutParams((int) px,
                                (int) py));
                    } else {
                        adView[0].setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    // The banner frame's parent is cast to LinearLayout; its visibility shows or
                    // hides the whole ad strip.
                    holder.adLayout.addView(adView[0]);
                    ((LinearLayout) holder.adLayout.getParent())
                            .setVisibility(View.VISIBLE);
                    try {
                        v.findViewById(R.id.ad_divider).setVisibility(
                                View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // No banner here: the five ad views and any other children are dropped, then
                    // the strip and its divider are hidden, because a recycled row may have shown
                    // one.
                    try {
                        removeAds(holder.adLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        holder.adLayout.removeAllViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        ((LinearLayout) holder.adLayout.getParent())
                                .setVisibility(View.GONE);

                        v.findViewById(R.id.ad_divider).setVisibility(
                                View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The Google native ad comes first: on phones, once loaded, at position nativeAd1
                // or nativeAd2. The Facebook ad is used only when no Google ad is loaded and the
                // 1-based row number is listed in indexes. Otherwise the native container is
                // emptied and hidden.
                try {
                    if (MFApp.isPhone() && nativeContentAd != null
                            && nativeAdView != null
                            && (nativeAd1 == position || nativeAd2 == position)) {
                        FrameLayout par = (FrameLayout) nativeAdView.getParent();
                        if (par != null)
                            par.removeView(nativeAdView);

                        try {
                            holder.native_ad.removeAllViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        holder.native_ad.addView(nativeAdView);
                        holder.native_ad.setVisibility(View.VISIBLE);
                        v.findViewById(R.id.native_ad_divider).setVisibility(
                                View.VISIBLE);
                    } else if (nativeContentAd == null && facebookNativeAd != null
                            & facebookAdView != null
                            && indexes.contains(position + 1)) {
                        // The Facebook view is detached from the row that last showed it before it
                        // is added here.
                        LinearLayout par = (LinearLayout) facebookAdView
                                .getParent();
                        if (par != null)
                            par.removeView(facebookAdView);

                        try {
                            holder.native_ad.removeAllViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        holder.native_ad.addView(facebookAdView);
                        holder.native_ad.setVisibility(View.VISIBLE);
                        v.findViewById(R.id.native_ad_divider).setVisibility(
                                View.VISIBLE);
                    } else {
                        if (holder.native_ad != null) {

                            holder.native_ad.removeView(facebookAdView);
                            holder.native_ad.removeView(nativeAdView);
                            try {
                                holder.native_ad.removeAllViews();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            holder.native_ad.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                holder.position = position;
                // In the feature layout only cell1 is filled when there are one or two columns;
                // with more columns cells 1 to 3 take items 0 to 2.
                if (useFeatureRow) {
                    createCell(position, 0, v.findViewById(R.id.cell1), holder);
                    if (numColumns > 2) {
                        createCell(position, 1, v.findViewById(R.id.cell2),
                                holder);
                        createCell(position, 2, v.findViewById(R.id.cell3),
                                holder);
                    }
                } else {
                    ((LinearLayout) v).setWeightSum(numColumns);
                    // With the weight sum set to numColumns each visible column gets an equal
                    // share; layouts hold three columns, so those beyond numColumns are set to
                    // GONE.
                    if (numColumns == 1) {
                        v.findViewById(R.id.col2).setVisibility(View.GONE);
                        v.findViewById(R.id.col3).setVisibility(View.GONE);
                    } else if (numColumns == 2) {
                        v.findViewById(R.id.col3).setVisibility(View.GONE);
                    }

                    for (int i = 0; i < numColumns; i++) {
                        View cell = i == 0 ? v.findViewById(R.id.col1)
                                : i == 1 ? v.findViewById(R.id.col2)
                                : i == 2 ? v.findViewById(R.id.col3) : null;
                        createCell(position, i, cell, holder);
                    }
                }

            } else {
                // Later rows reuse only ROW_WITH_ICON views; any other convertView is discarded
                // and a new row is inflated.
                if (convertView == null
                        || (holder = (Utils.ViewHolder) convertView.getTag()) == null
                        || holder.rowType != Utils.ViewHolder.RowType.ROW_WITH_ICON) {
                    holder = null;
                    v = null;
                } else {
                    v = convertView;
                }

                if (v == null) {
                    v = View.inflate(mContext, layoutResId, null);
                    holder = new Utils.ViewHolder();
                    holder.rowType = Utils.ViewHolder.RowType.ROW_WITH_ICON;
                    holder.position = position;
                    holder.adLayout = (FrameLayout) v
                            .findViewById(R.id.dfp_banner_ad);

                    holder.native_ad = (FrameLayout) v
                            .findViewById(R.id.native_ad_container);

                    v.setTag(holder);
                }

                // A frequency of zero or less turns off banners on these rows. It also keeps
                // isAdNeeded, which divides by the frequency, from being called.
                if (adFrequency <= 0) {
                    ((LinearLayout) holder.adLayout.getParent())
                            .setVisibility(View.GONE);
                } else {
                    // isAdNeeded counts rows from 1, hence position + 1.
                    if (isAdNeeded(position + 1)) {
                        // Each bind of a banner row advances the rotation, so a row scrolled back
                        // into view may get a different slot than before.
                        int adIndex = getAdIndex();
                        Log.e("MF", "Ad " + adIndex + " Loaded at position: "
                                + position);

                        try {
                            // This row's frame is cleared and the chosen view is detached from
                            // whichever row held it, then sized and added as for row 0; failures
                            // are logged and the strip is still shown.
                            holder.adLayout.removeView(adView[adIndex]);
                            holder.adLayout.removeAllViews();
                            FrameLayout parent1 = (FrameLayout) adView[adIndex]
                                    .getParent();
                            if (parent1 != null)
                                removeAds(parent1);
                            if (adView[adIndex] != null) {
                                if (adView[adIndex] instanceof AdView) {
                                    float px = TypedValue
                                            .applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    320, mContext
                                                            .getResources()
                                                            .getDisplayMetrics());
                                    float py = TypedValue
                                            .applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    50, mContext.getResources()
                                                            .getDisplayMetrics());
                                    adView[adIndex]
                                            .setLayoutParams(new ViewGroup.LayoutParams(
                                                    (int) px, (int) py));
                                } else {
                                    adView[adIndex]
                                            .setLayoutParams(new ViewGroup.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                                }
                                holder.adLayout.addView(adView[adIndex]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ((LinearLayout) holder.adLayout.getParent())
                                .setVisibility(View.VISIBLE);
                        try {
                            v.findViewById(R.id.ad_divider).setVisibility(
                                    View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            holder.adLayout.removeAllViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            removeAds(holder.adLayout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ((LinearLayout) holder.adLayout.getParent())
                                .setVisibility(View.GONE);

                        try {
                            v.findViewById(R.id.ad_divider).setVisibility(
                                    View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Same native-ad choice as row 0: the Google ad at nativeAd1 or nativeAd2 on
                // phones, else the Facebook ad at rows listed in indexes.
                try {
                    if (MFApp.isPhone() && nativeContentAd != null
                            && nativeAdView != null
                            && (nativeAd1 == position || nativeAd2 == position)) {
                        FrameLayout par = (FrameLayout) nativeAdView.getParent();
                        if (par != null)
                            par.removeView(nativeAdView);

                        holder.native_ad.addView(nativeAdView);
                        holder.native_ad.setVisibility(View.VISIBLE);
                        v.findViewById(R.id.native_ad_divider).setVisibility(
                                View.VISIBLE);
                    } else if (nativeContentAd == null && facebookNativeAd != null
                            & facebookAdView != null
                            && indexes.contains(position + 1)) {
                        LinearLayout par = (LinearLayout) facebookAdView
                                .getParent();
                        if (par != null)
                            par.removeView(facebookAdView);

                        holder.native_ad.addView(facebookAdView);
                        holder.native_ad.setVisibility(View.VISIBLE);
                        v.findViewById(R.id.native_ad_divider).setVisibility(
                                View.VISIBLE);
                    } else {
                        // Only the two native ad views are removed here, then the container and
                        // its divider are hidden.
                        if (facebookAdView != null)
                            holder.native_ad.removeView(facebookAdView);

                        if (nativeAdView != null)
                            holder.native_ad.removeView(nativeAdView);

                        if (holder.native_ad != null)
                            holder.native_ad.setVisibility(View.GONE);

                        v.findViewById(R.id.native_ad_divider).setVisibility(
                                View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((LinearLayout) v).setWeightSum(numColumns);
                if (numColumns == 1) {
                    v.findViewById(R.id.col2).setVisibility(View.GONE);
                    v.findViewById(R.id.col3).setVisibility(View.GONE);
                } else if (numColumns == 2) {
                    v.findViewById(R.id.col3).setVisibility(View.GONE);
                }

                for (int i = 0; i < numColumns; i++) {
                    View cell = i == 0 ? v.findViewById(R.id.col1) : i == 1 ? v
                            .findViewById(R.id.col2) : i == 2 ? v
                            .findViewById(R.id.col3) : null;
                    // In single-column mode a row past the end of the list becomes a blank View
                    // instead of a row with an empty cell; with more columns the row stays and
                    // createCell leaves the missing cell invisible.
                    if (!createCell(position, i, cell, holder) && numColumns == 1) {
                        v = null;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A failure while binding is logged; v may then be null and is replaced below.
            e.printStackTrace();
        }

        // The list never receives null from this adapter; a plain empty View takes its place.
        if (v == null) {
            v = new View(mContext);
        }

        return v;
    }

    // Picks the next loaded banner ad in rotation.
    private int getAdIndex() {
        // Counts the filled leading slots and stops at the first empty one, since
        // onAdContainerReady fills slots in order. The local count shadows the row-count field,
        // which stays untouched.
        int size = 0;
        int count = 0;
        for (count = 0; count < 5; count++) {
            if (adView[count] != null)
                size++;
            else
                break;
        }

        // A cursor no greater than the filled count is returned and then advanced; once it reaches
        // 5 it resets and 0 is returned. A cursor above the filled count returns 0 and moves to 1.
        // With two filled slots, successive calls return 0, 1, 2, 0, 1, 2.
        int index = 0;
        if (ad_position <= size) {
            index = ad_position;
            if ((ad_position++) >= 5) {
                ad_position = 0;
                return 0;
            } else {
                return index;
            }
        } else if (ad_position > size) {
            index = 0;
            ad_position = 0;
            ad_position++;
            return index;
        }
        return index;
    }

    /**
     * Tries to remove each of the five banner containers from the given frame; each removal has
     * its own try, so one failure does not stop the rest.
     */
    private void removeAds(FrameLayout holder) {
        for (int i = 0; i < 5; i++) {
            try {
                holder.removeView(adView[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the item for one column of one row into cell v, and returns false when the computed
     * index lies past the end of the list. The index is row * numColumns + col, less one after a
     * two-column feature row: row 2, column 1 with two columns gives 2 * 2 + 1 - 1 = 4.
     */
    private boolean createCell(int row, int col, View v,
                               Utils.ViewHolder holder) {
        int cellIndex = (row * numColumns) + col;
        if (row > 0 && useFeatureRow && numColumns == 2) {
            cellIndex -= 1;
        }

        int len = SectionFront.mContentList.size();
        if (cellIndex >= len) {
            // Single-column rows collapse the cell; multi-column rows keep it invisible, so the
            // remaining cells keep their widths.
            v.setVisibility((numColumns == 1 ? View.GONE : View.INVISIBLE));
            return false;
        }

        v.setVisibility(View.VISIBLE);

        // The tag carries the item index into the click listener, which receives this view; the
        // context must be a SectionFront, since it is cast to the listener.
        v.setTag(Integer.valueOf(cellIndex));
        v.setOnClickListener((SectionFront) mContext);

        ContentTable.ContentItem item = SectionFront.mContentList.get(cellIndex);
        String iconPath = item.getIconPath();
        // A path that is empty or the literal text "null" counts as no icon.
        boolean hasIcon = !TextUtils.isEmpty(iconPath)
                && !iconPath.equalsIgnoreCase("null");
        if (hasIcon) {
            // Rows after 0 hold two alternate sub-cells; the image one is shown and becomes v for
            // the lookups below, while row 0 looks up views in the cell itself.
            if (row > 0) {
                v.findViewById(R.id.cellWithoutImage).setVisibility(
                        View.INVISIBLE);
                v = v.findViewById(R.id.cellWithImage);
                v.setVisibility(View.VISIBLE);
            }

            // Each cell overwrites the holder fields, so after a row is bound they point at the
            // last cell's views.
            holder.desc = (TextView) v.findViewById(R.id.description);
            holder.contentType = (ImageView) v.findViewById(R.id.type);
            holder.photoCount = (TextView) v.findViewById(R.id.photoCount);
            holder.photosIcon = (ImageView) v.findViewById(R.id.photos);
            holder.videoIcon = (ImageView) v.findViewById(R.id.video);
            holder.icon = (ImageView) v.findViewById(R.id.thumbnail);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(iconPath, holder.icon,
                    imgOptions);

            // Video and audio get the play badge, gallery gets the gallery badge and photo count,
            // and other types get no badge but show the video icon when the item has video. The
            // photos icon marks more than one media item, except on galleries, where it is always
            // shown.
            if (item.getType().equals("video")
                    || item.getType().equals("audio")) {
                holder.photosIcon.setVisibility(item.getMediaCount() > 1 ? View.VISIBLE
                        : View.GONE);
                holder.photoCount.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.contentType.setVisibility(View.VISIBLE);
                holder.contentType.setImageResource(R.drawable.play);
            } else {
                if (item.getType().equals("gallery")) {
                    holder.contentType.setVisibility(View.VISIBLE);
                    holder.contentType.setImageResource(R.drawable.gallery);
                    holder.photosIcon.setVisibility(View.VISIBLE);
                    holder.photoCount.setVisibility(View.VISIBLE);
                    int photoCount = SectionFront.getPhotoCount(item);
                    holder.photoCount.setText("" + photoCount);
                    holder.videoIcon.setVisibility(View.GONE);

                } else {
                    holder.photoCount.setVisibility(View.GONE);
                    holder.contentType.setVisibility(View.GONE);
                    holder.photosIcon.setVisibility(item.getMediaCount() > 1 ? View.VISIBLE
                            : View.GONE);
                    holder.videoIcon.setVisibility(item.hasVideo() ? View.VISIBLE
                            : View.GONE);
                }
            }
        } else {
            // Without an icon the text-only sub-cell is shown, and the image sub-cell is hidden
            // but keeps its space.
            v.findViewById(R.id.cellWithImage).setVisibility(View.INVISIBLE);
            v = v.findViewById(R.id.cellWithoutImage);
            v.setVisibility(View.VISIBLE);
            holder.desc = (TextView) v.findViewById(R.id.description);
        }

        holder.title = (TextView) v.findViewById(R.id.title);
        holder.pubDate = (TextView) v.findViewById(R.id.pubDate);

        // The paid-icon check uses the item's own section, which can differ from the section being
        // shown.
        SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());
        canUsePaidContentIcon = canUsePaidContentIcon(section);

        if (item.getTitle() != null) {
            String title = item.getTitle();
            // The two leading spaces give the ImageSpan a character to replace at index 0 and
            // leave a gap before the title.
            if (usePaidContentIcon && item.isPaid()) {
                if (canUsePaidContentIcon) {
                    ImageSpan mImage = new ImageSpan(mContext,
                            R.drawable.paid_content);
                    SpannableString cs = new SpannableString("  " + title);
                    cs.setSpan(mImage, 0, 1, 0);
                    holder.title.setText(cs);
                } else
                    holder.title.setText(title);
            }
            else
                holder.title.setText(title);
        }

        String excerpt = item.getDescription();
        if (holder.desc != null && !TextUtils.isEmpty(excerpt)) {
            holder.desc.setText(excerpt);
            holder.desc.setVisibility(View.VISIBLE);
        } else if (holder.desc != null)
            holder.desc.setVisibility(View.GONE);

        // The modified publication date is used when present, else the original one. Conversion to
        // the preference time zone happens only for sections without a URL and with a non-empty
        // zone.
        Timestamp ts = item.getModifiedPubDate() != null ? item
                .getModifiedPubDate() : item.getPubDate();
                if (ts != null) {
                    ts = (section.mUrl == null && timeZone != null && timeZone.length() > 0) ? ArticleTimeStamp
                            .convertToLocalTime(ts, timeZone) : ts;
                            String timeStampStr = ArticleTimeStamp.getTimeStamp(mContext, ts,
                                    false);

                            holder.pubDate.setText(timeStampStr);
                }
                return true;
    }

    // Row numbers here are 1-based.
    private boolean isAdNeeded(int i) {

        // A row number equal to the item count never gets an ad.
        if (i == SectionFront.mContentList.size())
            return false;

        if (i == firstAdRowIndex)
            return true;

        // Ads go at the first ad row, at the row firstAdRowIndex + adFrequency, and at each
        // multiple of adFrequency from that row on. With firstAdRowIndex 3 and adFrequency 5 that
        // gives rows 3, 8, 10, 15 and 20; row 5 fails every test.
        if ((i != 0) && (i <= (adFrequency + firstAdRowIndex))
                && (i % (adFrequency + firstAdRowIndex) == 0))
            return true;

        // This modulo divides by adFrequency, so getView checks that it is above zero before
        // calling.
        if ((i != 0) && (i >= (adFrequency + firstAdRowIndex))
                && i % adFrequency == 0)
            return true;

        return false;
    }

    /**
     * Issues five waterfall requests with this adapter as the listener; each delivered container
     * lands in the next empty adView slot, and onAdContainerReady stores none beyond five.
     */
    public void getAds() {
        for (int i = 0; i < 5; i++) {
            AdUtils.initBannerAdWaterFall(mContext, SectionFront.mSection,
                    this, false);
        }
    }

    /**
     * On phones, loads one Google native content ad when both configured rows are valid (resource
     * values at least 1 and 2) and none is loaded yet, using the ad unit from
     * getSectionTargetingAdCode. On success the ad and its inflated view are stored and filled
     * without notifying the adapter, so the ad appears at the next bind of a matching row. On
     * failure the Facebook fallback starts.
     */
    private void loadNativeAd() {
        if (MFApp.isPhone() && nativeAd1 >= 0 && nativeAd2 > 0
                && nativeAdView == null && nativeContentAd == null) {
            String adCode = getSectionTargetingAdCode(SectionFront.mSection);
            AdLoader adLoader = new AdLoader.Builder(mContext, adCode)
                    .forContentAd(
                            new NativeContentAd.OnContentAdLoadedListener() {
                                @Override
                                public void onContentAdLoaded(
                                        NativeContentAd ad) {
                                    Log.d("Google Ad:",
                                            "Loaded google native ad.");
                                    nativeContentAd = ad;
                                    LayoutInflater inflater = (LayoutInflater) mContext
                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    nativeAdView = (NativeContentAdView) inflater
                                            .inflate(
                                                    R.layout.native_ad_non_timeline,
                                                    null);
                                    populateContentAdView();
                                }
                            }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.w("Google Ad:",
                                    "Failed to load google native ad.");
                            showNativeAd();
                        }
                    }).build();

            adLoader.loadAd(new PublisherAdRequest.Builder().build());
        }
    }

    /**
     * On phones the Facebook request goes ahead only when fallback_to_fb is set; the placement id
     * comes from the preference parsing in the constructor.
     */
    private void showNativeAd() {
        if (MFApp.isPhone() && !fallback_to_fb)
            return;

        facebookNativeAd = new com.facebook.ads.NativeAd(mContext,
                facebookPlacementID);

        facebookNativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Log.w("Facebook Ad", "onError: " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    // Callbacks for any ad other than the current one are ignored; the current
                    // ad's earlier view registration is cleared before a new view is built.
                    if (facebookNativeAd == null || facebookNativeAd != ad)
                        return;

                    if (facebookNativeAd != null)
                        facebookNativeAd.unregisterView();

                    LayoutInflater inflater = (LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflate the Ad view.
                    facebookAdView = (FrameLayout) inflater.inflate(
                            R.layout.native_ad_facebook_non_timeline, null);

                    // Create native UI using the ad metadata.
                    TextView adTitle = (TextView) facebookAdView
                            .findViewById(R.id.native_ad_title);
                    MediaView nativeAdMedia = (MediaView) facebookAdView
                            .findViewById(R.id.native_ad_media);
                    Button nativeAdCallToAction = (Button) facebookAdView
                            .findViewById(R.id.native_ad_call_to_action);
                    TextView sponsoredLabel = (TextView) facebookAdView
                            .findViewById(R.id.txt_sponsor);

                    // Set the Text.
                    adTitle.setText(facebookNativeAd.getAdvertiserName());
                    nativeAdCallToAction
                            .setVisibility(facebookNativeAd.hasCallToAction() ? View.VISIBLE
                                    : View.INVISIBLE);
                    nativeAdCallToAction.setText(facebookNativeAd
                            .getAdCallToAction());
                    sponsoredLabel.setText(facebookNativeAd
                            .getSponsoredTranslation());

                    // Add the AdChoices icon
                    LinearLayout adChoicesContainer = (LinearLayout) facebookAdView
                            .findViewById(R.id.ad_choices_container);
                    AdChoicesView adChoicesView = new AdChoicesView(mContext,
                            facebookNativeAd, true);
                    adChoicesContainer.addView(adChoicesView);

                    // Register the CTA button to listen for clicks.
                    List<View> clickableViews = new ArrayList<View>();
                    // Only the call-to-action button is registered as clickable; the media view is
                    // passed separately for the ad's media.
                    clickableViews.add(nativeAdCallToAction);
                    facebookNativeAd.registerViewForInteraction(facebookAdView,
                            nativeAdMedia, clickableViews);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // Initiate a request to load an ad.
        facebookNativeAd.loadAd();
    }

    /**
     * Uses the section's article banner ad code, or the app-wide DFP banner code when that is
     * empty; the section must not be null.
     */
    private String getSectionTargetingAdCode(SectionHandler.NewsSection section) {
        SectionTable table = new SectionTable();
        String adCode = table.getArticleBannerAd(section.mSectionId, false);
        if (TextUtils.isEmpty(adCode))
            adCode = new ConfigPrefs.AppPrefs(mContext).getDfpBannerAd();

        return adCode;
    }

    /**
     * Called only right after nativeContentAd and nativeAdView are set. The pubDate slot shows a
     * fixed SPONSORED label, and the headline and image views are registered with the ad view
     * before setNativeAd binds the ad to it.
     */
    private void populateContentAdView() {
        ((TextView) nativeAdView.findViewById(R.id.pubDate))
                .setText("SPONSORED");
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.title));

        ImageView imgView = ((ImageView) nativeAdView
                .findViewById(R.id.thumbnail));
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        nativeAdView.setImageView(imgView);

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeContentAd
                .getHeadline());

        List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeContentAd.getImages();
        // Only the first image is used; when there are none the thumbnail stays empty.
        if (images.size() > 0) {
            ((ImageView) nativeAdView.getImageView()).setImageDrawable(images
                    .get(0).getDrawable());
        }

        // Assign native ad object to the native view.
        nativeAdView.setNativeAd(nativeContentAd);
    }

    /**
     * Stores the container in the first empty slot of five and re-binds the visible rows so the
     * banner can appear. When all slots are full the container is not stored, but the list still
     * refreshes.
     */
    @Override
    public void onAdContainerReady(View v) {
        for (int i = 0; i < 5; i++) {
            if (adView[i] == null) {
                adView[i] = v;
                break;
            }
        }

        notifyDataSetChanged();
    }

}

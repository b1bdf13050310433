/*
 * Assembles the timeline: a merged list of content items from every section the user selected,
 * plus a TIMELINE-type NewsSection built from stored JSON. Selections come from
 * SectionFilter.getUserSectionList, and a null there means no timeline.
 * getTimelineContentFromCache reads only the local ContentTable. getTimelineContent refetches
 * stale or forced sections over the network and stamps the refresh time that SectionFilter resets
 * to 0 on save. Both remove duplicate items and then sort by ContentItem's natural order.
 */
package com.calvabex.timeline;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.network.JsonParser;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class TimeLine {
    
    /**
     * Checks the same two conditions under which getUserSectionList returns a list: a non-empty
     * saved string, or no selection update yet plus non-null default favourites. It only checks
     * that the string is non-empty and does not parse it.
     */
    public static boolean canLoadTimeline(Context c) {
        boolean hasSavedTimeline = false;
        
        ConfigPrefs.UserPrefs pref = new ConfigPrefs.UserPrefs(c);
        String userSections = pref.getUserSections();
        if (userSections != null && !TextUtils.isEmpty(userSections)) {
            hasSavedTimeline = true;
        } else {
            if (!pref.hasTimelineSectionSelectionUpdated()) {
                SectionTable t = new SectionTable();
                List<Integer> data = t.getDefaultFavoriteSectionIds();
                hasSavedTimeline = (data != null ? true : false);
            }
        }
        
        return hasSavedTimeline;
    }
    
    /**
     * Process-wide cache filled by getTimelineSection; it stays null after a parse failure or an
     * empty stored string, so the next call tries again.
     */
    private static NewsSection timelineNewsSection;
    
    public static NewsSection getTimelineSection(Context c) {
        if (timelineNewsSection != null)
            return timelineNewsSection;
        
        ConfigPrefs.AppPrefs pref = new ConfigPrefs.AppPrefs(c);
        String timelineStr = pref.getTimelineJSONString();
        if (!TextUtils.isEmpty(timelineStr)) {
            try {
                
                JSONObject json = new JSONObject(timelineStr);
                SectionTable.Section section = JsonParser.readSectionJson(json);
                
                // App-wide ad settings are read first to serve as fallbacks wherever the section's
                // own value is empty.
                boolean useDfpAds = pref.useDfpAds();
                String bannerAds = pref.getBannerAds();
                String interstitialAds = pref.getInterstitialAds();
                String dfpBannerAd = pref.getDfpBannerAd();
                String dfpFullPageAdLandscape = pref.getDfpFullPageAdLandscape();
                String dfpFullPageAdPortrait = pref.getDfpFullPageAdPortrait();
                String prerollAdUrl = pref.getPrerollAdUrl();
                
                timelineNewsSection = new NewsSection();
                
                timelineNewsSection.mSectionId = section.getSectionId();
                timelineNewsSection.mLabel = section.getSectionLabel();
                timelineNewsSection.mParentLabel = null;
                timelineNewsSection.mAType = section.getSectionAType();
                // The type is fixed to TIMELINE rather than read from the JSON; the URL and parent
                // label are cleared.
                timelineNewsSection.mSectionType = SectionType.TIMELINE;
                timelineNewsSection.mUrl = null;
                timelineNewsSection.mProductCode = section.getProductCode();
                timelineNewsSection.mUseFeatureStory = false;
                timelineNewsSection.mInlineAdFrequency = section
                        .getInlineAdFrequency();

                // The banner, interstitial and DFP fields are filled only when DFP ads are
                // enabled; otherwise they keep NewsSection's defaults. For example, an empty
                // section banner JSON takes the app-wide banner setting.
                if (useDfpAds) {
                    timelineNewsSection.mBannerAdJson = section.getBannerAds();
                    if (TextUtils.isEmpty(timelineNewsSection.mBannerAdJson)) {
                        timelineNewsSection.mBannerAdJson = bannerAds;
                    }

                    timelineNewsSection.mInterstitialAdJson = section
                            .getInterstitialAds();
                    if (TextUtils
                            .isEmpty(timelineNewsSection.mInterstitialAdJson)) {
                        timelineNewsSection.mInterstitialAdJson = interstitialAds;
                    }

                    timelineNewsSection.mDfpBannerAd = section.getDfpBannerAd();
                    if (timelineNewsSection.mDfpBannerAd == null
                            || timelineNewsSection.mDfpBannerAd.length() == 0) {
                        timelineNewsSection.mDfpBannerAd = dfpBannerAd;
                    }

                    timelineNewsSection.mDfpFullPageAdPortrait = section
                            .getDfpFullPageAdPortrait();
                    if (TextUtils
                            .isEmpty(timelineNewsSection.mDfpFullPageAdPortrait)) {
                        timelineNewsSection.mDfpFullPageAdPortrait = dfpFullPageAdPortrait;
                    }

                    timelineNewsSection.mDfpFullPageAdLandscape = section
                            .getDfpFullPageAdLandscape();
                    if (TextUtils
                            .isEmpty(timelineNewsSection.mDfpFullPageAdLandscape)) {
                        timelineNewsSection.mDfpFullPageAdLandscape = dfpFullPageAdLandscape;
                    }
                }

                // The preroll URL falls back to the app-wide value whatever the DFP flag says.
                timelineNewsSection.mPrerollAdUrl = section.getPrerollAdUrl();
                if (timelineNewsSection.mPrerollAdUrl == null
                        || timelineNewsSection.mPrerollAdUrl.length() == 0) {
                    timelineNewsSection.mPrerollAdUrl = prerollAdUrl;
                }
                
                return timelineNewsSection;

            } catch (Exception ex) {
                // Parse errors are logged, and the method falls through to return null.
                ex.printStackTrace();
            }
        }
        
        return null;
    }
    
    /**
     * Cache-only: no network access and no timestamp update. Returns null when there is no
     * selection, otherwise a possibly empty list.
     */
    public static Vector<ContentTable.ContentItem> getTimelineContentFromCache(Context context) {
        Vector<ContentItem> timeline = new Vector<ContentTable.ContentItem>();
                
        List<Integer> secIdList = SectionFilter.getUserSectionList(context);
        if (secIdList == null) {
            return null;
        }
        
        ContentTable table = new ContentTable();
        for (int i = 0, size = secIdList.size(); i < size; i++) {
            int secId = secIdList.get(i);
            // Each selected ID is queried separately; sections with no stored items add nothing.
            Vector<ContentItem> contents = table.getAllContentList(secId, false);
            if (contents != null && contents.size() > 0)
                timeline.addAll(contents);
        }
        
        // LinkedHashSet drops repeats by ContentItem equals and hashCode and keeps first
        // occurrences, so an item stored under two sections appears once.
        Vector<ContentItem> finalTimeLine = new Vector<ContentTable.ContentItem>(new LinkedHashSet<ContentTable.ContentItem>(timeline));        
        try {
            // Sorts by ContentItem's compareTo; if that throws, the error is logged and the
            // deduplicated but unsorted list is returned.
            Collections.sort(finalTimeLine);            
        } catch (Exception e) {
            e.printStackTrace();
        }            
        
        return finalTimeLine;
    }
    
    /**
     * Returns null only when no selection exists; otherwise a possibly empty deduplicated, sorted
     * list. Only sections needing refresh are fetched from the network; fresh sections contribute
     * their cached items.
     */
    public static Vector<ContentTable.ContentItem> getTimelineContent(Context context, boolean forceUpdate) {
        Vector<ContentItem> timeline = new Vector<ContentTable.ContentItem>();
        
        List<Integer> secIdList = SectionFilter.getUserSectionList(context);
        if (secIdList == null) {
            return null;
        }
        
        UserPrefs pref = new UserPrefs(context);
        long timelineLastUpdatedAt = pref.getTimelineLastUpdated();
        
        for (int i = 0, size = secIdList.size(); i < size; i++) {
            int secId = secIdList.get(i);
            
            // A forced call, or a global timestamp of 0 or less as after SectionFilter saves,
            // refetches every section. Otherwise each section's own last-update time decides
            // through Utils.isUpdateNeeded, and a section never updated (0 or less) is fetched.
            boolean needUpdate = forceUpdate || (timelineLastUpdatedAt <= 0);
            
            if (!needUpdate) {
                SectionTable t = new SectionTable();
                long timeStamp = t.getLastUpdated(secId);
                needUpdate = ((timeStamp <= 0) || Utils.isUpdateNeeded(timeStamp));
            }
                        
            Vector<ContentTable.ContentItem> contents = null;
            if (needUpdate) {
                NewsSection section = SectionHandler.getSection(secId);
                // WEBKIT sections and IDs unknown to SectionHandler are not fetched, and since
                // this path skips the cache, they contribute nothing.
                if (section != null && section.mSectionType != SectionType.WEBKIT) {
                    contents = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), section, false);
                }
                // An empty network result is treated like a failure: the section adds nothing this
                // run instead of falling back to cached items.
                if (contents == null || contents.size() <= 0)
                    contents = null;
            } else {
                // Sections that are still fresh are read from the local table.
                contents = new ContentTable().getAllContentList(secId, false);
            }
            
            if (contents != null && contents.size() > 0)
                timeline.addAll(contents);
        }
        
        // The timestamp advances only when the timeline holds at least one item, so an all-empty run
        // retries next time.
        if (timeline.size() > 0) {
            new UserPrefs(context).setTimelineLastUpdated(new Date().getTime());
        }
        
        // Merged as in the cache variant: first occurrence kept, then a natural-order sort, with a
        // failed sort leaving the list unsorted.
        Vector<ContentItem> finalTimeLine = new Vector<ContentTable.ContentItem>(new LinkedHashSet<ContentTable.ContentItem>(timeline));        
        try {
            Collections.sort(finalTimeLine);            
        } catch (Exception e) {
            e.printStackTrace();
        }            
        
        return finalTimeLine;
    }

}

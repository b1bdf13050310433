/*
 * Builds the app's section tree from stored section rows, keeps it in static state and tracks
 * which section is current. initSections turns each Section row into a NewsSection in this order:
 * an optional timeline entry first, then top-level rows of known types, then externally created
 * sections, and finally each main section's child rows. Ad settings fall back from the child to
 * its parent and then to app-wide preferences. The lookup, default and radio methods all read
 * mMainSectionList, so initSections has to run first. Selecting a section sets mCurrentSection and
 * notifies the single registered listener on a new thread.
 */
package com.calvabex.utils;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.activity.SectionFront;
import com.calvabex.alertbar.BreakingNewsAlertBar;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.database.SectionTable.Section;
import com.calvabex.network.NetworkHelper;
import com.calvabex.timeline.TimeLine;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class SectionHandler {
    
    /**
     * A mutable, serializable record for one main section or subsection. Its fields are public and
     * are assigned directly, mostly by initSections, which also overwrites the type and id of
     * externally created sections.
     */
    public static class NewsSection implements Serializable {
        
        private static final long serialVersionUID = 1L;

        public static final int SEARCH_SECTION_ID = -99;
        
        /**
         * getSection(long) maps this id to the alert bar's own section instead of searching the
         * list.
         */
        public static final int BREAKING_NEWS_SECTION_ID = -98;
        
        public static int PUSH_STORY_SECTION_ID = -97;
        
        /**
         * The key used by getSection(long), setCurrentSection(long) and equals. initSections also
         * matches it against child rows' parent ids to attach subsections.
         */
        public int mSectionId;
        
        /**
         * Stays UNKNOWN unless assigned. getDefaultSection and the radio lookups choose sections
         * by this value.
         */
        public SectionType mSectionType = SectionType.UNKNOWN;
        
        /**
         * The raw type string from the row, kept alongside the enum it was mapped to.
         */
        public String mAType;
        
        public String mLabel;
        
        /**
         * Null for main sections and set to the parent's label for subsections. toString reads it.
         */
        public String mParentLabel;
        
        /**
         * Set only for WEBKIT, BARON_WEATHER and LIVEAUDIO sections, or when the row's parser type
         * is "whiz_rss_stories"; otherwise initSections sets it to null.
         */
        public String mUrl;
        
        public String mSearchTerm = null;
        
        public String mProductCode;
        
        /**
         * This and the other DFP and interstitial ad fields stay null unless the DFP preference
         * was on when initSections ran. When they are filled, an empty row value is replaced by a
         * fallback.
         */
        public String mBannerAdJson;
        
        public String mInterstitialAdJson;
        
        public String mDfpBannerAd;
        
        public String mDfpFullPageAdPortrait;
        
        public String mDfpFullPageAdLandscape;
        
        /**
         * Unlike the DFP fields, this is resolved whatever the DFP preference says: the row value
         * first, then the parent's or the app-wide default.
         */
        public String mPrerollAdUrl;
        
        /**
         * Comes from the row. When the home page is shown and the row has none, it is fetched from
         * NetworkHelper.getSectionImage.
         */
        public String mIconUrl;

        public boolean mUseFeatureStory;
        
        /**
         * Null until initSections reaches this section's parent pass. Every main section that
         * survives that pass, including timeline and external ones, gets a non-null list, which
         * may be empty.
         */
        public List<NewsSection> mSubSectionList = null;
        
        public int mInlineAdFrequency;
        
        /**
         * Gives ids to externally created sections, counting down one per call from this start
         * value.
         */
        private static int lastAllocatedSectionId = -88;
        
        private static int getNextSectionId() {
            // Post-decrement returns the current value and then lowers it, so the first call
            // yields -88 and the second -89.
            return lastAllocatedSectionId--;
        }
        
        @Override
        public String toString() {
            // A subsection labelled "Local" under "News" prints as "[News] Local"; a main section
            // prints only its label.
            if(mParentLabel == null)
                return mLabel;
            else
                return "[" + mParentLabel + "] " + mLabel;
        }
        
        /**
         * Two sections count as equal here when their ids match; labels and all other fields are
         * ignored. A null argument throws.
         */
        public boolean equals(NewsSection s) {
            return this.mSectionId == s.mSectionId;
        }
    }
    
    /**
     * initSections maps row type strings to ISAY, WEBKIT, LIST, LIVEAUDIO and, for "sybemex",
     * BARON_WEATHER, and stamps EXTERNAL on createSections results. The other values are not
     * assigned in this class.
     */
    public enum SectionType { 
        UNKNOWN,
        LIST,
        LIVEAUDIO,
        SAVED,
        ISAY,
        WEBKIT,
        SEARCH_RESULTS,
        BREAKING_NEWS,
        PUSH_STORY,
        BARON_WEATHER,
        TIMELINE,
        EXTERNAL
    };
    
    /**
     * loadSection calls this on a new background thread, not on the thread that selected the
     * section.
     */
    public static interface OnSectionChangeListener {
        
        public void onSectionChanged(NewsSection section, boolean fetch);
    }
    
    /**
     * The label of the last top-level "menu" row seen by initSections; null if there was none.
     */
    private static String homePageTitle;

    /**
     * initSections replaces this with a new Vector on each call. Until the first call it is null,
     * and the lookups then fall into their catch blocks.
     */
    protected static List<NewsSection> mMainSectionList;
    
    /**
     * initSections sets this to the default section, and every load and set method below updates
     * it.
     */
    protected static NewsSection mCurrentSection;
    
    /**
     * There is only one listener; setting it replaces the previous one, and null turns
     * notifications off.
     */
    private static OnSectionChangeListener mOnSectionChangeListener;
    
    /**
     * Only ever set to true in this class, so once a menu row turns it on, it stays on across
     * later initSections calls.
     */
    private static boolean showHomePage;
    
    public static boolean showHomePage() {
        return showHomePage;
    }
    
    public static String getHomePageTitle() {
        return homePageTitle;
    }
    
    /**
     * Returns the same list object held here, so changes made by a caller are seen by every method
     * in this class.
     */
    public static List<NewsSection> getSectionList() {
        return mMainSectionList;
    }
    
    public static void setOnSectionChangeListener(OnSectionChangeListener listener) {
        mOnSectionChangeListener = listener;
    }
    
    /**
     * Returns true once the tree is built. It returns false when no rows can be read, or when any
     * exception is thrown, which is printed. A null sectionList means the rows are read from
     * SectionTable instead.
     */
    public static boolean initSections(Context context, List<Section> sectionList) {
        boolean waitForSectionList = false;
        if(sectionList == null) {
            waitForSectionList = true;
        }
        boolean useDfpAds, phone;
        
        String bannerAdJson, interstitialAdJson, dfpBannerAd, dfpFullPageAdPortrait, dfpFullPageAdLandscape, prerollAdUrl;
    
        // The app-wide ad values are read once up front and serve as fallbacks for every main
        // section and subsection.
        ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(context);
        
        useDfpAds = prefs.useDfpAds();
        dfpBannerAd = prefs.getDfpBannerAd();
        bannerAdJson = prefs.getBannerAds();
        interstitialAdJson = prefs.getInterstitialAds();
        dfpFullPageAdLandscape = prefs.getDfpFullPageAdLandscape();
        dfpFullPageAdPortrait = prefs.getDfpFullPageAdPortrait();
      
        prerollAdUrl = prefs.getPrerollAdUrl();
        
        try {
            phone = !MFApp.isPhone();
            
            // The new empty list is created before the table read, so an early false return leaves
            // an empty list, not the previous one.
            mMainSectionList = new Vector<NewsSection>(0);
            
            SectionTable sectionTable = null;
            if (waitForSectionList == true){
                sectionTable = new SectionTable();
                // "order" is quoted because it is an SQL keyword. The rows come back sorted by
                // that column, which sets the order of the main list.
                sectionList = sectionTable.getSectionList(-1, "\"order\"");
                if(sectionList == null) {
                    return false;
                }
            }
            
            // Add the Timeline to the top of the section list
            NewsSection section = TimeLine.getTimelineSection(context);
            // When a timeline section exists, it becomes index 0, ahead of all row-based sections.
            if (section != null) {
                mMainSectionList.add(section);
            }

            int i, n = 0;

            n = sectionList.size();

            // A "menu" entry anywhere in the list turns on the home page before the sections get their icons.
            for (Section s : sectionList)
                if (s.getParentId() <= 0 && s.canInclude(phone) && s.getSectionAType().equalsIgnoreCase("menu"))
                    showHomePage = true;

            // The first pass handles only top-level rows. Subsections are attached in the second
            // pass, once every possible parent is in the list.
            for (i = 0; i < n; i++) {
                Section s = sectionList.get(i);
                if (s.getParentId() > 0)
                    continue; // skip all subsections here
                if (s.canInclude(phone) == false)
                    continue;
                // Only five type strings produce a section. Any other type, including "menu", is
                // skipped here.
                SectionType sectionType = null;
                String sectionAType = s.getSectionAType();
                if (sectionAType.equalsIgnoreCase("isay"))
                    sectionType = SectionType.ISAY;
                else if (sectionAType.equalsIgnoreCase("webkit"))
                    sectionType = SectionType.WEBKIT;
                else if (sectionAType.equalsIgnoreCase("list"))
                    sectionType = SectionType.LIST;
                else if (sectionAType.equalsIgnoreCase("liveaudio"))
                    sectionType = SectionType.LIVEAUDIO;
                else if (sectionAType.equalsIgnoreCase("sybemex"))
                    sectionType = SectionType.BARON_WEATHER;
                else {
                    // A menu row adds no list entry; it only supplies the home-page title and
                    // flag. If several menu rows appear, the last one's label wins.
                    if (sectionAType.equalsIgnoreCase("menu")) {
                        homePageTitle = s.getSectionLabel();
                        showHomePage = true;
                    }
                    continue;
                }

                NewsSection news_section = new NewsSection();
                news_section.mSectionId = s.getSectionId();
                news_section.mLabel = s.getSectionLabel();
                news_section.mParentLabel = null;
                news_section.mAType = s.getSectionAType();
                news_section.mSectionType = sectionType;
                // Only these types, or rows with the given parser type, keep a source URL;
                // list-style sections resolve their content elsewhere.
                if (sectionType == SectionType.WEBKIT || sectionType == SectionType.BARON_WEATHER || sectionType == SectionType.LIVEAUDIO
                        || (s.getParserType() != null && s.getParserType().equals("whiz_rss_stories"))) {
                    news_section.mUrl = s.getSourceUri();
                } else {
                    news_section.mUrl = null;
                }
                news_section.mProductCode = s.getProductCode();
                news_section.mUseFeatureStory = s.getUseFeatureStory();
                news_section.mInlineAdFrequency = s.getInlineAdFrequency();

                // With DFP off, all five ad fields stay null for main sections. With DFP on, each
                // empty row value is replaced by the app-wide default read above.
                if (useDfpAds) {
                    news_section.mBannerAdJson = s.getBannerAds();
                    if (TextUtils.isEmpty(news_section.mBannerAdJson))
                        news_section.mBannerAdJson = bannerAdJson;

                    news_section.mInterstitialAdJson = s.getInterstitialAds();
                    if (TextUtils.isEmpty(news_section.mInterstitialAdJson))
                        news_section.mInterstitialAdJson = interstitialAdJson;

                    news_section.mDfpBannerAd = s.getDfpBannerAd();
                    // The same emptiness test as TextUtils.isEmpty, written out.
                    if (news_section.mDfpBannerAd == null || news_section.mDfpBannerAd.length() == 0)
                        news_section.mDfpBannerAd = dfpBannerAd;

                    news_section.mDfpFullPageAdPortrait = s.getDfpFullPageAdPortrait();
                    if (TextUtils.isEmpty(news_section.mDfpFullPageAdPortrait))
                        news_section.mDfpFullPageAdPortrait = dfpFullPageAdPortrait;

                    news_section.mDfpFullPageAdLandscape = s.getDfpFullPageAdLandscape();
                    if (TextUtils.isEmpty(news_section.mDfpFullPageAdLandscape))
                        news_section.mDfpFullPageAdLandscape = dfpFullPageAdLandscape;
                }

                news_section.mPrerollAdUrl = s.getPrerollAdUrl();
                news_section.mIconUrl = s.getIconUrl();
                
                // Main sections get a computed icon only when the home page is shown, the row has
                // no icon, and the context is not a SectionFront.
                if(showHomePage && TextUtils.isEmpty(news_section.mIconUrl) && !(context instanceof SectionFront))
                    news_section.mIconUrl = NetworkHelper.getSectionImage(context, news_section, false);
                
                // The preroll URL falls back to the app default whether or not DFP ads are on.
                if (news_section.mPrerollAdUrl == null || news_section.mPrerollAdUrl.length() == 0) {
                    news_section.mPrerollAdUrl = prerollAdUrl;
                }
                mMainSectionList.add(news_section);
            }

            // add external product section to the end of the list
            NewsSection[] arr = MFApp.createSections();
            // External sections are appended after all row-based sections. Their type is forced to
            // EXTERNAL and they get fresh negative ids, whatever createSections set.
            if (arr != null) {

                int len = arr.length;
                for (i = 0; i < len; i++) {
                    arr[i].mSectionType = SectionType.EXTERNAL;
                    arr[i].mSectionId = NewsSection.getNextSectionId();
                    mMainSectionList.add(arr[i]);
                }
            }

            int j, m;
            String parentLabel;
            // This count includes the timeline and external sections, so they also receive child
            // rows whose parent id equals their id.
            n = mMainSectionList.size();
            for (i = 0; i < n; i++) {
                // For each parent, its effective ad values are its own value or the app default.
                // If the parent's DFP banner is "X" and the child's is empty, the child gets "X";
                // if both are empty, the child gets the preference value.
                parentLabel = mMainSectionList.get(i).mLabel;

                String dfpBannerAd1 = mMainSectionList.get(i).mDfpBannerAd;
                if (dfpBannerAd1 == null || dfpBannerAd1.length() == 0)
                    dfpBannerAd1 = dfpBannerAd;

                String dfpFullPageAdPortrait1, dfpFullPageAdLandscape1, prerollAd1;
                dfpFullPageAdPortrait1 = mMainSectionList.get(i).mDfpFullPageAdPortrait;
                dfpFullPageAdLandscape1 = mMainSectionList.get(i).mDfpFullPageAdLandscape;

                if (dfpFullPageAdPortrait1 == null || dfpFullPageAdPortrait1.length() == 0)
                    dfpFullPageAdPortrait1 = dfpFullPageAdPortrait;
                if (dfpFullPageAdLandscape1 == null || dfpFullPageAdLandscape1.length() == 0)
                    dfpFullPageAdLandscape1 = dfpFullPageAdLandscape;

                prerollAd1 = mMainSectionList.get(i).mPrerollAdUrl;
                if (prerollAd1 == null || prerollAd1.length() == 0)
                    prerollAd1 = prerollAdUrl;

                List<NewsSection> newsSectionList = new Vector<NewsSection>(0);
                boolean hasSubSections = false;
                boolean removeMainSection = false;

                // Every parent scans the full row list again, so the cost grows as parents times
                // rows.
                m = sectionList.size();
                int id = mMainSectionList.get(i).mSectionId;
                for (j = 0; j < m; j++) { // check all items against parent id
                    Section s = sectionList.get(j);
                    // This flag is set before the include and type checks. A parent whose child
                    // rows are all excluded or of unknown type therefore counts as having
                    // children.
                    if (s.getParentId() == id) {
                        hasSubSections = true;
                        if (s.canInclude(phone) == false) {
                            continue;
                        }
                        SectionType sectionType = null;
                        String sectionAType = s.getSectionAType();
                        if (sectionAType.equalsIgnoreCase("isay"))
                            sectionType = SectionType.ISAY;
                        else if (sectionAType.equalsIgnoreCase("webkit"))
                            sectionType = SectionType.WEBKIT;
                        else if (sectionAType.equalsIgnoreCase("list"))
                            sectionType = SectionType.LIST;
                        else if (sectionAType.equalsIgnoreCase("liveaudio"))
                            sectionType = SectionType.LIVEAUDIO;
                        else if (sectionAType.equalsIgnoreCase("sybemex"))
                            sectionType = SectionType.BARON_WEATHER;
                        else {
                            // A menu child turns on the home page but, unlike a top-level menu
                            // row, sets no title.
                            if (sectionAType.equalsIgnoreCase("menu"))
                                showHomePage = true;
                            continue;
                        }

                        NewsSection news_section = new NewsSection();
                        news_section.mSectionId = s.getSectionId();
                        news_section.mLabel = s.getSectionLabel();
                        news_section.mParentLabel = parentLabel;
                        news_section.mSectionType = sectionType;


                        if (useDfpAds) {
                            // Banner and interstitial JSON fall back straight to the app defaults,
                            // not to the parent. Only the three DFP values use the parent's
                            // effective value.
                            news_section.mBannerAdJson = s.getBannerAds();
                            if (TextUtils.isEmpty(news_section.mBannerAdJson))
                                news_section.mBannerAdJson = bannerAdJson;

                            news_section.mInterstitialAdJson = s.getInterstitialAds();
                            if (TextUtils.isEmpty(news_section.mInterstitialAdJson))
                                news_section.mInterstitialAdJson = interstitialAdJson;

                            String sectionAd = s.getDfpBannerAd();

                            if (sectionAd == null || sectionAd.length() == 0)
                                news_section.mDfpBannerAd = dfpBannerAd1;
                            else
                                news_section.mDfpBannerAd = s.getDfpBannerAd();

                            String t;
                            t = s.getDfpFullPageAdPortrait();
                            if (TextUtils.isEmpty(t))
                                news_section.mDfpFullPageAdPortrait = dfpFullPageAdPortrait1;
                            else
                                news_section.mDfpFullPageAdPortrait = t;

                            t = s.getDfpFullPageAdLandscape();
                            if (TextUtils.isEmpty(t))
                                news_section.mDfpFullPageAdLandscape = dfpFullPageAdLandscape1;
                            else
                                news_section.mDfpFullPageAdLandscape = t;

                            // inherit from parent section

                        }

                        news_section.mPrerollAdUrl = s.getPrerollAdUrl();
                        news_section.mIconUrl = s.getIconUrl();
                        // The preroll fallback is the parent's effective preroll URL, resolved
                        // above, whatever the DFP setting.
                        if (news_section.mPrerollAdUrl == null || news_section.mPrerollAdUrl.length() == 0) {
                            news_section.mPrerollAdUrl = prerollAd1;
                        }

                        news_section.mAType = s.getSectionAType();
                        if (sectionType == SectionType.WEBKIT || sectionType == SectionType.BARON_WEATHER || sectionType == SectionType.LIVEAUDIO
                                || (s.getParserType() != null && s.getParserType().equals("whiz_rss_stories"))) {
                            news_section.mUrl = s.getSourceUri();
                        } else {
                            news_section.mUrl = null;
                        }
                        news_section.mProductCode = s.getProductCode();
                        news_section.mUseFeatureStory = s.getUseFeatureStory();
                        news_section.mInlineAdFrequency = s.getInlineAdFrequency();

                        // Unlike main sections, subsections get a computed icon even when the
                        // context is a SectionFront.
                        if(showHomePage && TextUtils.isEmpty(news_section.mIconUrl)) 
                            news_section.mIconUrl = NetworkHelper.getSectionImage(context, news_section, false);
                        
                        newsSectionList.add(news_section);
                    }
                }
                // If a parent has two child rows and both fail canInclude, the flag is true and
                // the list is empty, so the parent is dropped. A parent with no child rows at all
                // keeps an empty list.
                if (hasSubSections == true && newsSectionList.size() == 0) {
                    removeMainSection = true;
                }

                if (removeMainSection == true) {
                    // After removal the next section shifts into slot i. Decrementing i and n
                    // makes the loop revisit that slot and stay within the shorter list.
                    mMainSectionList.remove(i);
                    i--;
                    n--;
                } else {
                    mMainSectionList.get(i).mSubSectionList = newsSectionList;
                }
            }
            // The current section starts as the default without the timeline, so it may be a list
            // section even when a timeline is at the top.
            mCurrentSection = getDefaultSection();
            return true;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing unless the home page is on. Otherwise it copies each built section's icon URL
     * into the matching row by id, then saves every given row, matched or not, through
     * Database.saveSections. It relies on initSections having given each main section a non-null
     * subsection list.
     */
    public static void initHomePageSections(Context context, List<Section> list) {
        if(!showHomePage) return;
        Vector<Section> sectionList = new Vector<Section>();
        for (int i = 0; i < list.size(); i++) {
            Section s = list.get(i);
            for (int j = 0; j < mMainSectionList.size(); j++) {
                int sectionId = s.getSectionId();
                int id = mMainSectionList.get(j).mSectionId;
                // A subsection match sets the icon but ends only the inner scan; the outer loop
                // keeps looking and stops only when a main-section id matches.
                if(mMainSectionList.get(j).mSubSectionList.size() != 0) {
                    List<NewsSection> newsSectionList = mMainSectionList.get(j).mSubSectionList;
                    int j2 = 0;
                    while(j2 < newsSectionList.size()) {
                        if(s.getSectionId() == newsSectionList.get(j2).mSectionId){
                            s.setIconUrl(newsSectionList.get(j2).mIconUrl);
                            break;
                        }
                        j2++;
                    }
                }
                if(sectionId == id){
                    s.setIconUrl(mMainSectionList.get(j).mIconUrl);
                    break;
                }
            }
            sectionList.add(s);
        }
        Database.saveSections(context, sectionList, -1);
    }

    /**
     * The lookup allows the timeline, so when the timeline is the chosen default, nothing is
     * downloaded, because the timeline is skipped here.
     */
    public static void downloadFirstSectionContentIfNotTimeline(Context context) {
        // getDefaultSection can return null, for example on an empty list, and then nothing is
        // downloaded.
        NewsSection firstSection = getDefaultSection(true);
        if (firstSection != null && firstSection.mSectionType != SectionType.TIMELINE){
            NetworkHelper.getSectionContents(context, firstSection, false);
        }
    }

    /**
     * Excludes the timeline, as initSections does when it picks the starting section.
     */
    public static NewsSection getDefaultSection() {
        return getDefaultSection(false);
    }
    
    /**
     * First it picks the first main section of type LIST or LIVEAUDIO, or TIMELINE when allowed.
     * If that section has children, it returns the first child of those types, or null if none
     * qualifies, without trying later main sections. For the list [Timeline, Webkit W, List L], it
     * returns L without the timeline and Timeline with it.
     */
    private static NewsSection getDefaultSection(boolean includeTimeline) {
        try {
            NewsSection newsSection = null;
            int i, n;
            n = mMainSectionList.size();
            // Without a match the last main section is used
            for (i = 0; i < n; i++) {
                newsSection = mMainSectionList.get(i);
                if (newsSection.mSectionType == SectionType.LIST || newsSection.mSectionType == SectionType.LIVEAUDIO) {
                    break;
                } else if (includeTimeline && newsSection.mSectionType == SectionType.TIMELINE) {
                    break;
                }
            }
            if (newsSection != null) {
                // Children take priority over their parent, so a main section with children is
                // never returned itself.
                if (newsSection.mSubSectionList != null && newsSection.mSubSectionList.size() != 0) {
                    List<NewsSection> newsSectionList = newsSection.mSubSectionList;
                    n = newsSectionList.size();
                    for (i = 0; i < n; i++) {
                        newsSection = newsSectionList.get(i);
                        if (newsSection.mSectionType == SectionType.LIST || newsSection.mSectionType == SectionType.LIVEAUDIO) {
                            return newsSection;
                        } else if (includeTimeline && newsSection.mSectionType == SectionType.TIMELINE) {
                            return newsSection;
                        }
                    }
                    return null;
                } else {
                    return newsSection;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Searches each main section and then its children, in list order and only one level deep. The
     * first match wins, so with duplicate ids the earlier one is returned. Returns null when
     * nothing matches or the list is missing.
     */
    public static NewsSection getSection(long sectionId) {
        try {
            if (sectionId == NewsSection.BREAKING_NEWS_SECTION_ID) {
                return BreakingNewsAlertBar.getSection();
            }
            
            for (int i = 0; i < mMainSectionList.size(); i++) {
                if (mMainSectionList.get(i).mSectionId == sectionId) {
                    return mMainSectionList.get(i);
                } else {
                    List<NewsSection> subSectionListSectionFront = mMainSectionList.get(i).mSubSectionList;
                    if (subSectionListSectionFront != null) {
                        final int n = subSectionListSectionFront.size();
                        for (int j = 0; j < n; j++) {
                            if (subSectionListSectionFront.get(j).mSectionId == sectionId) {
                                return subSectionListSectionFront.get(j);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Matches labels ignoring case, searching each main section before its children. The first
     * match wins, so two sections sharing a label resolve to the earlier one.
     */
    public static NewsSection getSection(String sectionName) {
        try {
            for (int i = 0; i < mMainSectionList.size(); i++) {
                if (mMainSectionList.get(i).mLabel.equalsIgnoreCase(sectionName)) {
                    return mMainSectionList.get(i);
                } else {
                    List<NewsSection> subSectionListSectionFront = mMainSectionList.get(i).mSubSectionList;
                    if (subSectionListSectionFront != null) {
                        final int n = subSectionListSectionFront.size();
                        for (int j = 0; j < n; j++) {
                            if (subSectionListSectionFront.get(j).mLabel.equalsIgnoreCase(sectionName)) {
                                return subSectionListSectionFront.get(j);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The current section is set right away, but the listener runs on a new thread for each call.
     * Callers therefore return before it runs, and two quick calls may be handled in either order.
     */
    public static void loadSection(final NewsSection section, final boolean fetch) {
        mCurrentSection = section;
        if(mOnSectionChangeListener != null) {
            new Thread() {
                @Override
                public void run() {
                    mOnSectionChangeListener.onSectionChanged(section, fetch);
                }
            }.start();
        }
    }
    
    /**
     * Unlike getDefaultSection(), this allows the timeline. It may set the current section to null
     * and pass null to the listener.
     */
    public static void loadDefaultSection(boolean fetch) {
        mCurrentSection = getDefaultSection(true);
        loadSection(mCurrentSection, fetch);
    }
    
    /**
     * Looks for a LIVEAUDIO section, checking each main section and then its children, in list
     * order. If a main section without a subsection list is reached first, the exception is caught
     * and the result is false.
     */
    public static boolean hasRadioSection() {
        NewsSection radioNewsSectionSectionFront = null;
        try {
            for (NewsSection newsSection : mMainSectionList) {
                if (newsSection.mSectionType == SectionType.LIVEAUDIO) {
                    radioNewsSectionSectionFront = newsSection;
                    break;
                }
                // This break ends only the child loop; the check below it ends the outer loop.
                for (NewsSection newsSection2 : newsSection.mSubSectionList) {
                    if (newsSection2.mSectionType == SectionType.LIVEAUDIO) {
                        radioNewsSectionSectionFront = newsSection2;
                        break;
                    }
                }
                if (radioNewsSectionSectionFront != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return radioNewsSectionSectionFront != null;
    }
    
    /**
     * The same search as hasRadioSection. The first LIVEAUDIO section found becomes current and is
     * loaded without a fetch; when none is found, the current section is unchanged.
     */
    public static void loadRadioSection() {
        NewsSection radioNewsSectionSectionFront = null;
        try {
            for (NewsSection newsSection : mMainSectionList) {
                if (newsSection.mSectionType == SectionType.LIVEAUDIO) {
                    radioNewsSectionSectionFront = newsSection;
                    break;
                }
                for (NewsSection newsSection2 : newsSection.mSubSectionList) {
                    if (newsSection2.mSectionType == SectionType.LIVEAUDIO) {
                        radioNewsSectionSectionFront = newsSection2;
                        break;
                    }
                }
                if (radioNewsSectionSectionFront != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(radioNewsSectionSectionFront != null) {
            mCurrentSection = radioNewsSectionSectionFront;
            loadSection(mCurrentSection, false);
        }
    }
    
    /**
     * Notifies again with the current section, which may be null before initSections has run.
     */
    public static void reloadCurrentSection(boolean fetch) {
        loadSection(mCurrentSection, fetch);
    }
    
    public static NewsSection getCurrentSection() {
        return mCurrentSection;
    }
    
    /**
     * Always loads with a fetch, unlike setCurrentSection(long), which never fetches.
     */
    public static void setCurrentSection(NewsSection section) {
        mCurrentSection = section;
        loadSection(mCurrentSection, true);
    }
    
    /**
     * Searches main sections and their children by id and loads the first match without a fetch.
     * Unlike getSection(long), the breaking-news id is not special here, and an unknown id changes
     * nothing.
     */
    public static void setCurrentSection(long sectionId) {
        try {
            for (int i = 0; i < mMainSectionList.size(); i++) {
                if (mMainSectionList.get(i).mSectionId == sectionId) {
                    mCurrentSection = mMainSectionList.get(i);
                    loadSection(mCurrentSection, false);
                    return;
                } else {
                    List<NewsSection> subSectionListSectionFront = mMainSectionList.get(i).mSubSectionList;
                    if (subSectionListSectionFront != null) {
                        final int n = subSectionListSectionFront.size();
                        for (int j = 0; j < n; j++) {
                            if (subSectionListSectionFront.get(j).mSectionId == sectionId) {
                                mCurrentSection = subSectionListSectionFront.get(j);
                                loadSection(mCurrentSection, false);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

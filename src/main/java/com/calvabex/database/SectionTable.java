/*
 * Creates an SQLite table of sections, writes rows to it, reads them back, and carries each row as
 * a Section object. createSectionTable and addSection use the database handle the caller passes
 * in, while the other methods fetch one from Database.getDB(). getSectionList maps columns to
 * Section fields by position, so the column order in the CREATE statement and the indexes read
 * there must stay in step. Each table method catches exceptions from its SQL call, prints the
 * stack trace and returns a fallback such as -1 or null instead of throwing. Section holds the
 * values, filters itself by device in canInclude and sorts by favorite order.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Vector;

public class SectionTable {

    /**
     * Name of the table used by every statement below; the column names that follow are instance
     * fields, so callers reach them through a SectionTable instance.
     */
    public final String SECTION_TABLE = "category";

    public final String KEY_ID = "_id";
    public final String KEY_NAME = "name";
    public final String KEY_ATYPE = "atype";
    public final String KEY_LABEL = "label";
    public final String KEY_SOURCE_URI = "source_uri";
    public final String KEY_AD_INVOCATION_CODE = "ad_invocation_code";
    public final String KEY_AD_HEIGHT = "ad_height";
    public final String KEY_AD_WIDTH = "ad_width";
    public final String KEY_PARENT_ID = "parent_id";
    public final String KEY_FAVORITE = "favorite";
    public final String KEY_PRODUCT_CODE = "product_code";
    public final String KEY_DEVICE = "device";
    public final String KEY_USE_FEATURE_STORY = "use_feature_story";
    public final String KEY_INLINE_AD_FREQUENCY = "inline_ad_frequency";
    public final String KEY_PARSER_TYPE = "parser_type";
    public final String KEY_LAST_UPDATED = "last_updated";
    public final String KEY_DFP_BANNER_AD = "dfp_banner_ad";
    public final String KEY_DFP_BANNER_AD_JSON = "dfp_banner_ad_json";
    public final String KEY_DFP_INTERSTITIAL_AD_JSON = "dfp_interstitial_ad_json";
    public final String KEY_DFP_FULLPAGE_AD_PORTRAIT = "dfp_fullpage_ad_portrait";
    public final String KEY_DFP_FULLPAGE_AD_LANDSCAPE = "dfp_fullpage_ad_landscape";
    public final String KEY_DFP_ARTICLE_AD_PORTRAIT = "dfp_article_ad_portrait";
    public final String KEY_DFP_ARTICLE_AD_LANDSCAPE = "dfp_article_ad_landscape";
    /**
     * The column is stored as preroll_url_phone even though the constant's name does not say
     * phone; queries must use this string.
     */
    public final String KEY_PREROLL_AD_URL = "preroll_url_phone";
    public final String KEY_ICON_URL = "icon_url";

    /**
     * Values for the pSectionId argument of getSectionList: ALL_SECTIONS drops the parent filter,
     * and any other value is matched against parent_id. Because parent_id defaults to -1, rows
     * inserted without a parent cannot be selected on their own; asking for -1 returns every row
     * instead.
     */
    public final static int FAVORITE_SECTIONS = 1;
    public final static int ROOT_SECTIONS = 0;
    public final static int ALL_SECTIONS = -1;

    /**
     * The column is named order, which is an SQL keyword, so the constant carries the double
     * quotes that SQLite needs to treat it as an identifier in CREATE and ORDER BY clauses.
     */
    public final static String KEY_ORDER = "\"order\"";
    public final static String KEY_FAVORITE_ORDER = "favorite_order";

    public void createSectionTable(SQLiteDatabase pDb) {

        // Column positions follow this list, starting at 0 for _id: parent_id 1, name 2, atype 3,
        // label 4, source_uri 5, ad code 6, ad height 7, ad width 8, order 9, favorite 10,
        // favorite_order 11, and so on up to icon_url 26. The article landscape column comes
        // before portrait here (23 and 24), and getSectionList reads them in that order. IF NOT
        // EXISTS makes a repeat call a no-op, so an existing table keeps its old columns.
        final String query = "CREATE TABLE IF NOT EXISTS "
                + SECTION_TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_PARENT_ID + " INTEGER DEFAULT(-1), "
                + KEY_NAME + " TEXT NOT NULL, "
                + KEY_ATYPE + " TEXT NOT NULL, "
                + KEY_LABEL + " TEXT NOT NULL, "
                + KEY_SOURCE_URI + " TEXT NOT NULL, "
                + KEY_AD_INVOCATION_CODE + " TEXT, "
                + KEY_AD_HEIGHT + " INTEGER DEFAULT(0), "
                + KEY_AD_WIDTH + " INTEGER DEFAULT(0), "
                + KEY_ORDER + " INTEGER DEFAULT(-1), "
                + KEY_FAVORITE + " INTEGER DEFAULT(0), "
                + KEY_FAVORITE_ORDER + " INTEGER DEFAULT(-1), "
                + KEY_PRODUCT_CODE + " TEXT, "
                + KEY_DEVICE + " TEXT, "
                + KEY_USE_FEATURE_STORY + " INTEGER, "
                + KEY_INLINE_AD_FREQUENCY + " INTEGER, "
                + KEY_PARSER_TYPE + " TEXT, "
                + KEY_LAST_UPDATED + " DATE, "
                + KEY_DFP_BANNER_AD + " TEXT, "
                + KEY_DFP_BANNER_AD_JSON + " TEXT, "
                + KEY_DFP_INTERSTITIAL_AD_JSON + " TEXT, "
                + KEY_DFP_FULLPAGE_AD_PORTRAIT + " TEXT, "
                + KEY_DFP_FULLPAGE_AD_LANDSCAPE + " TEXT, "
                + KEY_DFP_ARTICLE_AD_LANDSCAPE + " TEXT, "
                + KEY_DFP_ARTICLE_AD_PORTRAIT + " TEXT, "
                + KEY_PREROLL_AD_URL + " TEXT, "
                + KEY_ICON_URL + " TEXT)";

        // A failed CREATE is only printed; the caller gets no signal, and later queries against a
        // missing table fail inside their own catch blocks.
        try {
            pDb.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails. Failure includes values that omit one
     * of the NOT NULL columns (name, atype, label, source_uri). Keys in pValues must be the column
     * names defined above.
     */
    public long addSection(SQLiteDatabase pDb, ContentValues pValues) {
        long sectionId = -1;
        try {
            sectionId = pDb.insert(SECTION_TABLE, null, pValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sectionId;
    }

    /**
     * Stores pLastUpdated on the row whose _id matches. If no row has that id, the update changes
     * nothing and reports nothing. Database.getDB() is called outside the try, so an exception
     * there reaches the caller.
     */
    public void setLastUpdated(int pSectionId, long pLastUpdated) {
        SQLiteDatabase db = Database.getDB();
        // The id is an int appended to the clause, so the WHERE text is plain, for example _id=42.
        String where = new StringBuilder()
                .append(KEY_ID)
                .append("=").append(pSectionId)
                .toString();

        ContentValues values = new ContentValues(1);
        values.put(KEY_LAST_UPDATED, pLastUpdated);

        try {
            db.update(SECTION_TABLE, values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored last_updated value for one section, or -1 when no row matches or the
     * query throws. For example, after setLastUpdated(42, 1000L), getLastUpdated(42) reads 1000
     * from column 0 of the single-column result.
     */
    public long getLastUpdated(int pSectionId) {
        SQLiteDatabase db = Database.getDB();
        String where = new StringBuilder()
                .append(KEY_ID)
                .append("=").append(pSectionId)
                .toString();

        Cursor cursor = null;
        long lastUpdated = -1;
        try {
            cursor = db.query(
                    SECTION_TABLE,
                    new String[] {
                    KEY_LAST_UPDATED },
                    where,
                    null,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                lastUpdated = cursor.getLong(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor whether the read succeeded, found no row or
            // threw.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return lastUpdated;
    }

    /**
     * pSectionId is a parent id, not a section's own id. getSectionList(0, KEY_ORDER) gives rows
     * with parent_id=0 sorted by the order column. pOrderBy is passed unchanged as the ORDER BY
     * text, and null leaves the order to SQLite. The result is null, not an empty Vector, when
     * nothing matches or the query fails.
     */
    public Vector<Section> getSectionList(int pSectionId, String pOrderBy) {
        String where = null;

        if (pSectionId != ALL_SECTIONS) {
            where = new StringBuilder()
                    .append(KEY_PARENT_ID)
                    .append("=").append(pSectionId)
                    .toString();
        }

        Cursor cursor = null;
        Vector<Section> sections = null;
        try {
            // A null projection returns all columns in table order, which is what makes the fixed
            // indexes below line up with the CREATE statement.
            cursor = Database.getDB().query(
                    SECTION_TABLE, 
                    null, 
                    where, 
                    null, 
                    null, 
                    null, 
                    pOrderBy);

            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    sections = new Vector<Section>(cursor.getCount());
                    do {
                        Section section = new Section();
                        // Columns 6, 7, 8 and 17 (ad code, ad height, ad width, last_updated) are
                        // not read, so sections built here keep null, 0, 0 and 0 for those fields.
                        section.setSectionId(cursor.getInt(0));
                        section.setParentId(cursor.getInt(1));
                        section.setSectionName(cursor.getString(2));
                        section.setSectionAType(cursor.getString(3));
                        section.setSectionLabel(cursor.getString(4));
                        section.setSourceUri(cursor.getString(5));
                        section.setOrder(cursor.getInt(9));
                        // Integer flags become booleans by testing against zero, so any nonzero
                        // stored value, not just 1, counts as favorite.
                        section.setFavorite(cursor.getInt(10)!=0);
                        section.setFavoriteOrder(cursor.getInt(11));
                        section.setProductCode(cursor.getString(12));
                        section.setDevice(cursor.getString(13));
                        section.setUseFeatureStory(cursor.getInt(14)!=0);
                        section.setInlineAdFrequency(cursor.getInt(15));
                        section.setParserType(cursor.getString(16));
                        // Indexes 18 to 26 hold the ad and URL text columns in CREATE order; index
                        // 23 is article landscape and 24 article portrait, matching the setters
                        // called on them.
                        section.setDfpBannerAd(cursor.getString(18));
                        section.setBannerAds(cursor.getString(19));
                        section.setInterstitialAds(cursor.getString(20));
                        section.setDfpFullPageAdPortrait(cursor.getString(21));
                        section.setDfpFullPageAdLandscape(cursor.getString(22));
                        section.setDfpArticleAdLandscape(cursor.getString(23));
                        section.setDfpArticleAdPortrait(cursor.getString(24));
                        section.setPrerollAdUrl(cursor.getString(25));
                        section.setIconUrl(cursor.getString(26));
                        sections.add(section);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Runs after every call, including calls that found no rows or threw, since it sits in
            // finally.
            System.gc();
        }

        return sections;
    }
    
    /**
     * Returns the article ad text for one section, choosing the landscape or portrait column from
     * pLandscape. It gives null when no row matches, when the chosen column holds NULL, or when
     * the query throws.
     */
    public String getArticleBannerAd(int pSectionId, boolean pLandscape) {
        SQLiteDatabase db = Database.getDB();
        String where = new StringBuilder()
                .append(KEY_ID)
                .append("=").append(pSectionId)
                .toString();

        Cursor cursor = null;
        String bannerAds = null;
        try {
            cursor = db.query(
                    SECTION_TABLE,
                    new String[]{pLandscape ? KEY_DFP_ARTICLE_AD_LANDSCAPE : KEY_DFP_ARTICLE_AD_PORTRAIT},
                    where, 
                    null, 
                    null, 
                    null, 
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                bannerAds = cursor.getString(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bannerAds;
    }

    /**
     * Collects the ids of rows whose favorite column is greater than 0. This tests the favorite
     * flag, not favorite_order, and no ORDER BY is given, so the id order is whatever SQLite
     * returns. The result is null rather than empty when no section is a favorite.
     */
    public Vector<Integer> getDefaultFavoriteSectionIds() {
        String where = new StringBuilder()
                .append(KEY_FAVORITE)
                .append(" > 0")
                .toString();

        Cursor cursor = null;
        Vector<Integer> ids = null;
        try {
            cursor = Database.getDB().query(
                    SECTION_TABLE,
                    new String[]{KEY_ID}, 
                    where, 
                    null, 
                    null, 
                    null, 
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    ids = new Vector<Integer>();
                    do {
                        ids.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * A null WHERE clause removes every row but leaves the table and its columns in place, so
     * addSection can refill it without calling createSectionTable again.
     */
    public void deleteAllSections() {
        try {
            Database.getDB().delete(SECTION_TABLE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain value holder for one section row. Serializable lets it travel whole, for example in a
     * Bundle, and Comparable gives a natural sort by favorite order.
     */
    public static class Section implements Comparable<Section>, Serializable {

        /**
         * Keeping this at 1L lets previously serialized instances still deserialize after
         * compatible field changes; changing it makes those older forms fail to load.
         */
        private static final long serialVersionUID = 1L;

        private int mSectionId;
        private int mParentId;
        private String mLabel;
        private String mName;
        private String mAType;
        private String mAdCode;
        private String mSourceUri;
        private int mAdWidth;
        private int mAdHeight;
        /**
         * Position among sections of the same parent, read from the order column. mFavoriteOrder
         * is separate and is the only field compareTo uses.
         */
        private int mOrder;
        private boolean mFavorite;
        private int mFavoriteOrder;
        private String mProductCode;
        private String mDevice;
        private boolean mUseFeatureStory;
        private int mInlineAdFrequency;
        private String mParserType;
        private long mLastUpdated;
        private String mDfpBannerAd;
        private String mBannerAds;
        private String mInterstitialAds;
        private String mDfpFullPageAdPortraitAd;
        private String mDfpFullPageAdLandscapeAd;
        private String mDfpArticleAdPortrait;
        private String mDfpArticleAdLandscape;
        private String mPrerollAdUrl;
        private String mIconUrl;

        public String getIconUrl() {
			return mIconUrl;
		}

		public void setIconUrl(String pIconUrl) {
        	mIconUrl = pIconUrl;
		}

        public String getPrerollAdUrl() {
        	return mPrerollAdUrl;
        }

        public void setPrerollAdUrl(String pAdUrl) {
        	mPrerollAdUrl = pAdUrl;
        }

        public String getDfpBannerAd() {
            return mDfpBannerAd;
        }

        public void setDfpBannerAd(String pDfpBannerAd) {
            mDfpBannerAd = pDfpBannerAd;
        }

        public String getDfpFullPageAdPortrait() {
            return mDfpFullPageAdPortraitAd;
        }

        public void setDfpFullPageAdPortrait(String pAdCode) {
            mDfpFullPageAdPortraitAd = pAdCode;
        }

        public String getDfpFullPageAdLandscape() {
            return mDfpFullPageAdLandscapeAd;
        }

        public void setDfpFullPageAdLandscape(String pAdCode) {
            mDfpFullPageAdLandscapeAd = pAdCode;
        }

        public String getDfpArticleAdPortrait() {
            return mDfpArticleAdPortrait;
        }

        public void setDfpArticleAdPortrait(String pAdCode) {
            mDfpArticleAdPortrait = pAdCode;
        }

        public String getDfpArticleAdLandscape() {
            return mDfpArticleAdLandscape;
        }

        public void setDfpArticleAdLandscape(String pAdCode) {
            mDfpArticleAdLandscape = pAdCode;
        }

		public int getSectionId() {
            return mSectionId;
        }

        public void setSectionId(int pId) {
            mSectionId = pId;
        }

        public int getParentId() {
            return mParentId;
        }

        public void setParentId(int pSectionId) {
            mParentId = pSectionId;
        }

        public String getSectionLabel() {
            return mLabel;
        }

        public void setSectionLabel(String pTitle) {
            mLabel = pTitle;
        }

        public String getSectionAType() {
            return mAType;
        }

        public void setSectionAType(String pType) {
            mAType = pType;
        }

        public String getSectionName() {
            return mName;
        }

        public void setSectionName(String pName) {
            mName = pName;
        }

        public String getAdCode() {
            return mAdCode;
        }

        public void setAdCode(String pAdCode) {
            mAdCode = pAdCode;
        }

        public String getSourceUri() {
            return mSourceUri;
        }

        public void setSourceUri(String pSourceUri) {
            mSourceUri = pSourceUri;
        }

        public int getAdHeight() {
            return mAdHeight;
        }

        public void setAdHeight(int pAdHeight) {
            mAdHeight = pAdHeight;
        }

        public int getAdWidth() {
            return mAdWidth;
        }

        public void setAdWidth(int pAdWidth) {
            mAdWidth = pAdWidth;
        }

        public int getOrder() {
            return mOrder;
        }

        public void setOrder(int pOrder) {
            mOrder = pOrder;
        }

        public void setFavorite(boolean pFavorite) {
            mFavorite = pFavorite;
        }

        public boolean isFavorite() {
            return mFavorite;
        }

        public void setFavoriteOrder(int pFavoriteOrder) {
            mFavoriteOrder = pFavoriteOrder;
        }

        public int getFavoriteOrder() {
            return mFavoriteOrder;
        }

        public void setProductCode(String pProductCode) {
            mProductCode = pProductCode;
        }

        public String getProductCode() {
            return mProductCode;
        }

        public void setDevice(String pDevice) {
            mDevice = pDevice;
        }

        public String getDevice() {
            return mDevice;
        }

        public void setUseFeatureStory(boolean pUseFeatureStory) {
            mUseFeatureStory = pUseFeatureStory;
        }

        public boolean getUseFeatureStory() {
            return mUseFeatureStory;
        }

        public void setInlineAdFrequency(int pInlineAdFrequency) {
            mInlineAdFrequency = pInlineAdFrequency;
        }

        public int getInlineAdFrequency() {
            return mInlineAdFrequency;
        }

        public void setParserType(String pParserType) {
            mParserType = pParserType;
        }

        public String getParserType() {
            return mParserType;
        }

        public void setLastUpdated(long pLastUpdated) {
            mLastUpdated = pLastUpdated;
        }

        public long getLastUpdated() {
            return mLastUpdated;
        }

        /**
         * Decides whether the section shows on this kind of device. A null or empty device, or
         * "both" in any letter case, allows every device. Otherwise the value must equal "tablet"
         * or "phone", ignoring case, to match isTablet. For example, device "Tablet" with isTablet
         * false checks "phone" and returns false, and an unrecognised value such as "tv" is
         * excluded on both kinds.
         */
        public boolean canInclude (boolean isTablet)
        {
            if (TextUtils.isEmpty(mDevice)) {
                return true;
            } else if (mDevice.equalsIgnoreCase("both")) {
                return true;
            } else if (isTablet) {
                return mDevice.equalsIgnoreCase("tablet");
            } else {
                return mDevice.equalsIgnoreCase("phone");
            }

        }

        /**
         * In getSectionList this receives the dfp_banner_ad_json column (index 19), and
         * setInterstitialAds receives dfp_interstitial_ad_json (index 20). The single
         * dfp_banner_ad column goes to setDfpBannerAd instead.
         */
        public void setBannerAds(String pBannerAds) {
            mBannerAds = pBannerAds;
        }

        public void setInterstitialAds(String pInterstitialAds) {
            mInterstitialAds = pInterstitialAds;
        }

        public String getBannerAds() {
            return mBannerAds;
        }

        public String getInterstitialAds() {
            return mInterstitialAds;
        }

        @Override
        public String toString() {
            // Printing or listing a Section shows its label; this returns null if the label was
            // never set.
            return mLabel;
        }

        /**
         * Two sections with the same favorite order compare as equal and return 0. For example,
         * orders 2 and 2 give 0, while 1 and 3 give -1.
         */
        @Override
        public int compareTo(Section pSection) {
            // Comparing directly instead of subtracting keeps the sign right at the extremes;
            // Integer.MIN_VALUE against 1 would overflow as a difference. A section left at the
            // column default favorite_order of -1 sorts ahead of any with 0 or more.
            return (mFavoriteOrder < pSection.mFavoriteOrder) ? -1
                    : ((mFavoriteOrder == pSection.mFavoriteOrder) ? 0 : 1);
        }
    }
}

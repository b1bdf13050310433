/*
 * Keeps one process-wide SQLite connection in a static field that every method here and every
 * table helper shares. initDatabase builds the file path, reads the schema version from resources
 * and constructs the helper, whose constructor opens the writable database. When the stored
 * version differs, onUpgrade drops and rebuilds the tables through the table classes, then tells
 * the registered listener. Section and content lists are written as bulk inserts, each inside one
 * transaction on the shared connection, so initDatabase has to have run before any save call.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import java.util.Vector;

public class Database extends SQLiteOpenHelper{

	private static final String DB_NAME = "FeedDatabase.db";
	/**
	 * Shared by all callers and by the table classes through getDB(); set during construction and
	 * replaced by getDB() when it is closed or read-only.
	 */
	private static SQLiteDatabase mDatabase = null;
	private static DatabaseChangeListener mDatabaseChangeListener;
	private static String DB_PATH;

	private Database(Context context, int dbVersion) {
		super(context, DB_NAME, null, dbVersion);
		initDB();
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws SQLException {
		new ContentTable().createContentTable(db);
		new SectionTable().createSectionTable(db);
		new ProductsTable().createProductsTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change, up or down, wipes all cached data rather than migrating it.
		if (oldVersion != newVersion) {
			db.execSQL("DROP TABLE IF EXISTS content");
			db.execSQL("DROP TABLE IF EXISTS saved_content");
			db.execSQL("DROP TABLE IF EXISTS category");
			db.execSQL("DROP TABLE IF EXISTS productCodes");
			onCreate(db);
			// The listener is dereferenced without a null check, so setDatabaseChangeListener is
			// expected to have run before a version change is detected.
			mDatabaseChangeListener.onDatabaseChanged();
		}
	}

	public static void initDatabase(Context context) {
		// Only the first call does anything; the helper object is not kept, since the work happens
		// in its constructor through initDB().
		if (mDatabase == null) {
			DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
			int dbVersion = context.getResources().getInteger(R.integer.dbVersion);
			Database db = new Database(context, dbVersion);
		}
	}

	/**
	 * Tries getWritableDatabase first, falls back to reopening by path, and retries
	 * getWritableDatabase once more outside the try if both left the field null, letting that last
	 * failure propagate.
	 */
	private void initDB() {
		try {
			mDatabase = getWritableDatabase();
			if (mDatabase == null) {
				mDatabase = getDB();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mDatabase == null){
			mDatabase = getWritableDatabase();
		}
	}

	public static SQLiteDatabase getDB()
	{
		try {
			// Reopens directly from DB_PATH, so this depends on initDatabase having set the path;
			// open errors are printed and the old, possibly null, handle is returned.
			if (mDatabase == null || !mDatabase.isOpen() || mDatabase.isReadOnly()) {
				mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mDatabase;
	}

	public static Vector<SectionTable.Section> parseSections(final Context context, final Vector<SectionTable.Section> sectionList) {

		// Stays -1 when no section name matches the video ad key, so no section is later skipped
		// unless one has id -1; if several match, the last one wins.
		int videoSectionId = -1;
		try {
			final ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
			final int sectionCount = sectionList.size();
			String videoAdKey = appPrefs.getVideoAdKey();
			final int videoSection;
			for (int i = 0; i < sectionCount; i++) {
				if (sectionList.get(i).getSectionName().equals(videoAdKey)) {
					videoSectionId = sectionList.get(i).getSectionId();
					appPrefs.setInt("WHIZ_APP_PREFS", "video_ad_category_id", videoSectionId);
				} else {
					String format = sectionList.get(i).getSectionAType();
					String title = sectionList.get(i).getSectionLabel();
					if (format.equalsIgnoreCase("isay")) {
						appPrefs.setString("WHIZ_APP_PREFS", "isay_title", title);
					}
				}
			}
			videoSection = videoSectionId;
			// The save runs on its own thread, so the list is returned to the caller before the
			// database reflects it.
			Thread saveSections = new Thread("SaveSections()") {
				@Override
				public void run() {
					saveSections(context, sectionList, videoSection);
				}
			};
			saveSections.start();
			return sectionList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void saveSections(Context context, Vector<SectionTable.Section> sectionList, int videoSectionId) {
		int sectionCount = 0;
		try {
			SectionTable sectionTable = new SectionTable();
			// This runs before beginTransaction, so the old rows are gone even if the later insert
			// loop fails and rolls back.
			sectionTable.deleteAllSections();
			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
			// The cache flag is cleared first and set again only after the transaction is marked
			// successful, so an interrupted save leaves it false.
			userPrefs.setCacheAvilable(false);
			mDatabase.beginTransaction();
			sectionCount = sectionList.size();
			int i = 0;
			for (; i < sectionCount; i++) {
				if (sectionList.get(i).getSectionId() != videoSectionId) {
					ContentValues values = new ContentValues();
					values.put("_id", sectionList.get(i).getSectionId());
					values.put("parent_id", sectionList.get(i).getParentId());
					values.put("name", sectionList.get(i).getSectionName());
					values.put("atype", sectionList.get(i).getSectionAType());
					values.put("label", sectionList.get(i).getSectionLabel());
					values.put("source_uri", sectionList.get(i).getSourceUri());
					// Quoted because ORDER is an SQL keyword. The value is the index in the full
					// list, including the skipped video section, so with the video section at
					// index 1 the stored orders run 0, 2, 3.
					values.put("\"order\"", i);
					values.put("favorite", sectionList.get(i).isFavorite());
					values.put("favorite_order", i);
					values.put("product_code", sectionList.get(i).getProductCode());
					values.put("device", sectionList.get(i).getDevice());
					values.put("use_feature_story", sectionList.get(i).getUseFeatureStory());
					values.put("inline_ad_frequency", sectionList.get(i).getInlineAdFrequency());
					values.put("parser_type", sectionList.get(i).getParserType());
					values.put("dfp_banner_ad", sectionList.get(i).getDfpBannerAd());
					values.put("dfp_banner_ad_json", sectionList.get(i).getBannerAds());
					values.put("dfp_interstitial_ad_json", sectionList.get(i).getInterstitialAds());
					values.put("dfp_fullpage_ad_portrait", sectionList.get(i).getDfpFullPageAdPortrait());
					values.put("dfp_fullpage_ad_landscape", sectionList.get(i).getDfpFullPageAdLandscape());
					values.put("dfp_article_ad_landscape", sectionList.get(i).getDfpArticleAdLandscape());
					values.put("dfp_article_ad_portrait", sectionList.get(i).getDfpArticleAdPortrait());
					values.put("preroll_url_phone", sectionList.get(i).getPrerollAdUrl());
					values.put("icon_url", sectionList.get(i).getIconUrl());
					sectionTable.addSection(mDatabase, values);
				}
			}
			mDatabase.setTransactionSuccessful();
			// After the loop i equals sectionCount, so this is true for any non-empty list, even
			// one whose only section is the video section and nothing was inserted.
			if(sectionCount > 0 && i > 0) {
				new ConfigPrefs.UserPrefs(context).setCacheAvilable(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If setTransactionSuccessful was never reached, ending the transaction rolls back
				// every insert from this call.
				if (mDatabase.inTransaction()) {
					mDatabase.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * Returns false if any item fails, in which case the finally block rolls back all items from
	 * this call.
	 */
	public static boolean saveContent(Vector<ContentTable.ContentItem> ContentItems) {
		try {
			mDatabase.beginTransaction();
			ContentTable contentTable = new ContentTable();
			int itemsCount = ContentItems.size();
			for (int i = 0; i < itemsCount; i++) {

				ContentTable.ContentItem contentItem = ContentItems.get(i);
				ContentValues values = new ContentValues();
				values.put("_id", contentItem.getContentId());
				values.put("category_id", contentItem.getSectionID());
				values.put("sub_category_id", contentItem.getSubSectionID());
				values.put("paid", contentItem.isPaid());
				values.put("asset_id", contentItem.getAssetId());
				// Dates are stored as their toString() text and the column is left out entirely
				// when the date is null.
				if(contentItem.getPubDate() != null)
					values.put("pub_date", contentItem.getPubDate().toString());
				if(contentItem.getModifiedPubDate() != null)
					values.put("modified_date", contentItem.getModifiedPubDate().toString());
				values.put("author", contentItem.getAuthor());
				values.put("type", contentItem.getType());
				values.put("subtype", contentItem.getSubType());
				values.put("title", contentItem.getTitle());
				values.put("description", contentItem.getDescription());
				values.put("content", contentItem.getContent());
				values.put("comments_url", contentItem.getCommentsUrl());
				values.put("icon_uri", contentItem.getIconPath());
				values.put("caption", contentItem.getCaption());
				values.put("uri", contentItem.getUri());
				values.put("dfxp", contentItem.getDfxpUri());
				values.put("parent_id", contentItem.getParentId());
				values.put("favorite", contentItem.isFavorite());
				values.put("sticky", contentItem.isSticky());
				values.put("priority", contentItem.getPriority());
				// Stores the position in the incoming vector, preserving feed order.
				values.put("sort_order", i);
				values.put("media", contentItem.getMediaList());
				values.put("mediaCount", contentItem.getMediaCount());
				values.put("hasVideo", contentItem.hasVideo());
				values.put("share_url", contentItem.getShareUrl());
				contentTable.addContent(getDB(), values);
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (mDatabase.inTransaction()) {
					mDatabase.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public static void setDatabaseChangeListener(DatabaseChangeListener listener) {
		mDatabaseChangeListener = listener;
	}

	public interface DatabaseChangeListener {
		public void onDatabaseChanged();
	}
}

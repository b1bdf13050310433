/*
 * Stores content rows in two SQLite tables with the same schema, "content" and "saved_content",
 * and turns their rows into ContentItem objects. Rows enter "content" through addContent.
 * saveStory copies one of them into "saved_content", and isSaved and removeSavedStory then work on
 * that copy. createContentTable, addContent and getGalleryContent take the database as a
 * parameter, while the other queries fetch it from Database.getDB(). Lookups return null or false
 * both when nothing matches and on any exception, and every cursor is closed in a finally block.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContentTable {

	/**
	 * Static, so code can name the saved table without an instance; the other names below are
	 * instance fields and need a ContentTable object.
	 */
	public static final String SAVED_CONTENT_TABLE = "saved_content";

	public final String CONTENT_TABLE = "content";

	/**
	 * Column names shared by both tables; every query, insert and copy in this class builds its
	 * SQL and ContentValues from these.
	 */
	public final String KEY_CONTENT_ID = "_id";
	public final String KEY_CATEGORY_ID = "category_id";
	public final String KEY_SUBCATEGORY_ID = "sub_category_id";
	public final String KEY_PAID = "paid";
	public final String KEY_ASSET_ID = "asset_id";
	public final String KEY_PUBDATE = "pub_date";
	public final String KEY_MODIFIED_DATE = "modified_date";
	public final String KEY_OFFSET = "offset";
	public final String KEY_AUTHOR = "author";
	public final String KEY_TYPE = "type";
	public final String KEY_SUB_TYPE = "subtype";
	public final String KEY_TITLE = "title";
	public final String KEY_DESCRIPTION = "description";
	public final String KEY_ICON_URI = "icon_uri";
	public final String KEY_CONTENT = "content";
	public final String KEY_COMMENTS_URL = "comments_url";
	public final String KEY_CAPTION = "caption";
	public final String KEY_URI = "uri";
	public final String KEY_DFXP_URI = "dfxp";
	public final String KEY_PARENT_ID = "parent_id";
	public final String KEY_FAVORITE = "favorite";
	public final String KEY_STICKY = "sticky";
	public final String KEY_PRIORITY = "priority";
	public final String KEY_ORDER = "sort_order";
	public final String KEY_MEDIA = "media";
	public final String KEY_SHARE_URL = "share_url";
	public final String KEY_HAS_VIDEO = "hasVideo";
	public final String KEY_MEDIA_COUNT = "mediaCount";

	public ContentTable() {
	}

	/**
	 * creates the content and saved content table structures
	 */
	public void createContentTable(SQLiteDatabase database) {
		// Both statements use IF NOT EXISTS, so calling this again on an existing database does
		// nothing. The composite primary key (category_id, asset_id) lets one asset appear once
		// per category. An exception is only printed, so if the first statement throws, the saved
		// table is not created either.
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ").append(CONTENT_TABLE).append(" (")
					.append(KEY_CONTENT_ID).append(" INTEGER, ")
					.append(KEY_CATEGORY_ID).append(" INTEGER DEFAULT -1, ")
					.append(KEY_SUBCATEGORY_ID).append(" INTEGER DEFAULT -1, ")
					.append(KEY_PAID).append(" INTEGER DEFAULT 0, ")
					.append(KEY_ASSET_ID).append(" TEXT NOT NULL, ")
					.append(KEY_PUBDATE).append(" DATE, ")
					.append(KEY_MODIFIED_DATE).append(" DATE, ")
					.append(KEY_OFFSET).append(" TEXT, ")
					.append(KEY_AUTHOR).append(" TEXT, ")
					.append(KEY_TYPE).append(" TEXT NOT NULL, ")
					.append(KEY_SUB_TYPE).append(" TEXT, ")
					.append(KEY_TITLE).append(" TEXT NOT NULL, ")
					.append(KEY_DESCRIPTION).append(" TEXT, ")
					.append(KEY_CONTENT).append(" TEXT, ")
					.append(KEY_COMMENTS_URL).append(" TEXT , ")
					.append(KEY_ICON_URI).append(" TEXT, ")
					.append(KEY_CAPTION).append(" TEXT, ")
					.append(KEY_URI).append(" TEXT NOT NULL, ")
					.append(KEY_DFXP_URI).append(" TEXT, ")
					.append(KEY_PARENT_ID).append(" INTEGER DEFAULT -1, ")
					.append(KEY_FAVORITE).append(" INTEGER DEFAULT 0, ")
					.append(KEY_STICKY).append(" INTEGER DEFAULT 0, ")
					.append(KEY_ORDER).append(" INTEGER DEFAULT 0, ")
					.append(KEY_MEDIA).append(" TEXT, ")
					.append(KEY_SHARE_URL).append(" TEXT, ")
					.append(KEY_PRIORITY).append(" INTEGER DEFAULT 0, ")
					.append(KEY_MEDIA_COUNT).append(" INTEGER DEFAULT 0, ")
					.append(KEY_HAS_VIDEO).append(" INTEGER DEFAULT 0, ")
					.append("PRIMARY KEY (").append(KEY_CATEGORY_ID).append(", ").append(KEY_ASSET_ID)
					.append(")")
					.append(") ");
			database.execSQL(sql.toString());

			// The saved table repeats the content schema column for column, which lets saveStory
			// copy a row by column name.
			sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ").append(SAVED_CONTENT_TABLE).append(" (")
					.append(KEY_CONTENT_ID).append(" INTEGER, ")
					.append(KEY_CATEGORY_ID).append(" INTEGER DEFAULT -1, ")
					.append(KEY_SUBCATEGORY_ID).append(" INTEGER DEFAULT -1, ")
					.append(KEY_PAID).append(" INTEGER DEFAULT 0, ")
					.append(KEY_ASSET_ID).append(" TEXT NOT NULL, ")
					.append(KEY_PUBDATE).append(" DATE, ")
					.append(KEY_MODIFIED_DATE).append(" DATE, ")
					.append(KEY_OFFSET).append(" TEXT, ")
					.append(KEY_AUTHOR).append(" TEXT, ")
					.append(KEY_TYPE).append(" TEXT NOT NULL, ")
					.append(KEY_SUB_TYPE).append(" TEXT, ")
					.append(KEY_TITLE).append(" TEXT NOT NULL, ")
					.append(KEY_DESCRIPTION).append(" TEXT, ")
					.append(KEY_CONTENT).append(" TEXT, ")
					.append(KEY_COMMENTS_URL).append(" TEXT , ")
					.append(KEY_ICON_URI).append(" TEXT, ")
					.append(KEY_CAPTION).append(" TEXT, ")
					.append(KEY_URI).append(" TEXT NOT NULL, ")
					.append(KEY_DFXP_URI).append(" TEXT, ")
					.append(KEY_PARENT_ID).append(" INTEGER DEFAULT -1, ")
					.append(KEY_FAVORITE).append(" INTEGER DEFAULT 0, ")
					.append(KEY_STICKY).append(" INTEGER DEFAULT 0, ")
					.append(KEY_ORDER).append(" INTEGER DEFAULT 0, ")
					.append(KEY_MEDIA).append(" TEXT, ")
					.append(KEY_SHARE_URL).append(" TEXT, ")
					.append(KEY_PRIORITY).append(" INTEGER DEFAULT 0, ")
					.append(KEY_MEDIA_COUNT).append(" INTEGER DEFAULT 0, ")
					.append(KEY_HAS_VIDEO).append(" INTEGER DEFAULT 0, ")
					.append("PRIMARY KEY (").append(KEY_CATEGORY_ID).append(", ").append(KEY_ASSET_ID)
						.append(")")
					.append(") ");
			database.execSQL(sql.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * function adds content
	 */
	public long addContent(SQLiteDatabase database, ContentValues values) {
		// Stays -1 if insert throws. SQLiteDatabase.insert also returns -1 without throwing when
		// the row breaks a constraint, such as a repeated (category_id, asset_id) pair or a
		// missing NOT NULL column.
		long rowId = -1;
		try {
			rowId = database.insert(CONTENT_TABLE, null, values);
		} catch (Exception e) {
		}
		return rowId;
	}

	/**
	 * The saved variant matches by asset id only, so the section id passed here is not used in the
	 * query.
	 */
	public ContentItem getSavedStoryContent(String assetId, int sectionId) {
		return getStoryContent(assetId, true, sectionId);
	}
	public ContentItem getStoryContent(String assetId, int sectionId) {
		return getStoryContent(assetId, false, sectionId);
	}
	/**
	 * @param sectionId Make sure this is valid if saved = false
	 */
	private ContentItem getStoryContent(String assetId, boolean saved, int sectionId) {
		// Returns null when no row matches or on any error.
		ContentItem contentItem = null;
		Cursor cursor = null;

		try {
			SQLiteDatabase database = Database.getDB();
			// Only the asset id is bound as a query argument. If the asset was saved under several
			// categories, moveToFirst picks whichever row SQLite returns first.
			if (saved) {
				cursor = database.query(SAVED_CONTENT_TABLE, null, KEY_ASSET_ID + "=?",
						new String[] { assetId }, null, null, null);
			}
			else {
				// The section id is joined into the where clause as a number, and the asset id is
				// bound through "?".
				cursor = database.query(CONTENT_TABLE, null, KEY_CATEGORY_ID + "=" +
						sectionId + " AND " + KEY_ASSET_ID + "=?", new String[] { assetId },
						null, null, null);
			}
			if (cursor != null && cursor.moveToFirst()) {
				contentItem = new ContentItem();
				// Asset id, type and sub type are not read here, so the returned item keeps null
				// for those fields.
				contentItem.setSectionId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
				contentItem.setIsPaid(cursor.getInt(cursor.getColumnIndex(KEY_PAID)) != 0);
				Timestamp timestamp = null;
				// Timestamp.valueOf accepts only the "yyyy-mm-dd hh:mm:ss[.fffffffff]" form. A
				// null column or a date without a time throws, which is swallowed and leaves the
				// date null.
				try {
					timestamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
				} catch (Exception e) {
				}
				contentItem.setPubDate(timestamp);
				// The reset keeps a failed modified-date parse from reusing the publish date that
				// was just parsed.
				timestamp = null;
				try {
					timestamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE)));
				} catch (Exception e) {
				}
				contentItem.setModifiedPubDate(timestamp);
				// The offset column is declared TEXT but read with getInt, so only text that
				// converts to a non-zero integer gives true.
				contentItem.setUseOffset(cursor.getInt(cursor.getColumnIndex(KEY_OFFSET)) != 0);
				contentItem.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
				contentItem.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
				contentItem.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
				contentItem.setContent(cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
				contentItem.setCommentsUrl(cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
				contentItem.setIconPath(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
				contentItem.setCaption(cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
				contentItem.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
				contentItem.setDfxpUrl(cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
				contentItem.setShareUrl(cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
				// Assigned directly rather than through setMediaList, so scanMediaList does not
				// run. Media count and the video flag come from their own columns instead.
				contentItem.mMediaList = cursor.getString(cursor.getColumnIndex(KEY_MEDIA));
				contentItem.mediaCount = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT));
				contentItem.hasVideo = cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO)) != 0;
			}
		} catch (Exception e) {
			// Any exception partway through discards the partly filled item rather than returning
			// it.
			contentItem = null;
			e.printStackTrace();
		} finally {
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}

		return contentItem;
	}

	public String getAssetIdFromStoryUrl(String url, int sectionId) {
		String assetId = null;
		Cursor cursor = null;
		try {
			// Returns the asset id of the first row in the section whose uri equals the given url,
			// or null when none matches.
			cursor = Database.getDB().query(CONTENT_TABLE, new String[] { KEY_ASSET_ID },
					KEY_CATEGORY_ID + "=" + sectionId + " AND " + KEY_URI + "=?",
					new String[] { url }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				assetId = cursor.getString(0);
			}
		} catch (Exception e) {
			assetId = null;
			e.printStackTrace();
		} finally {
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		return assetId;
	}

	public boolean isSaved(String assetId, long categoryId) {
		SQLiteDatabase sqLiteDatabase = Database.getDB();

		boolean isSaved = false;
		Cursor cursor = null;
		try {
			// True only when the saved table holds a row for this exact (category, asset) pair; a
			// query error is reported as not saved.
			cursor = sqLiteDatabase.query(SAVED_CONTENT_TABLE, new String[] { KEY_ASSET_ID },
					KEY_CATEGORY_ID + "=" + categoryId + " AND " + KEY_ASSET_ID + "=?",
					new String[] { assetId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				isSaved = true;
			}
		} catch (Exception e) {
			isSaved = false;
		} finally {
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}

		return isSaved;
	}

	public boolean saveStory(String assetId, int sectionId) {
		boolean success = false;
		SQLiteDatabase sqLiteDatabase = Database.getDB();
		Cursor cursor = null;

		try {
			// Reads the full row from the content table for this section and asset, then copies it
			// into the saved table column by column.
			cursor = sqLiteDatabase.query(CONTENT_TABLE, null, KEY_CATEGORY_ID + "=" +
				sectionId + " AND " + KEY_ASSET_ID + "=?", new String[] { assetId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ContentValues contentValues = new ContentValues();
				// The offset and sort_order columns are not copied, so the saved row gets null for
				// offset and the default 0 for sort_order.
				contentValues.put(KEY_CONTENT_ID,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID))));
				contentValues.put(KEY_CATEGORY_ID,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID))));
				contentValues.put(KEY_SUBCATEGORY_ID,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_SUBCATEGORY_ID))));
				contentValues.put(KEY_PAID,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_PAID))));
				contentValues.put(KEY_ASSET_ID, cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID)));
				contentValues.put(KEY_PUBDATE, cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
				contentValues.put(KEY_MODIFIED_DATE, cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE)));
				contentValues.put(KEY_AUTHOR, cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
				contentValues.put(KEY_TYPE, cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
				contentValues.put(KEY_SUB_TYPE, cursor.getString(cursor.getColumnIndex(KEY_SUB_TYPE)));
				contentValues.put(KEY_TITLE, cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
				contentValues.put(KEY_DESCRIPTION, cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
				contentValues.put(KEY_CONTENT, cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
				contentValues.put(KEY_COMMENTS_URL, cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
				contentValues.put(KEY_ICON_URI, cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
				contentValues.put(KEY_CAPTION, cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
				contentValues.put(KEY_URI, cursor.getString(cursor.getColumnIndex(KEY_URI)));
				contentValues.put(KEY_DFXP_URI, cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
				contentValues.put(KEY_PARENT_ID,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_PARENT_ID))));
				contentValues.put(KEY_FAVORITE,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE))));
				contentValues.put(KEY_STICKY,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_STICKY))));
				contentValues.put(KEY_PRIORITY,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY))));
				contentValues.put(KEY_MEDIA, cursor.getString(cursor.getColumnIndex(KEY_MEDIA)));
				contentValues.put(KEY_SHARE_URL, cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
				contentValues.put(KEY_MEDIA_COUNT,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT))));
				contentValues.put(KEY_HAS_VIDEO,
						Integer.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO))));
				// insert returns -1 instead of throwing when the pair is already saved, so success
				// here means the source row was found, not that a new row was added.
				sqLiteDatabase.insert(SAVED_CONTENT_TABLE, null, contentValues);
				success = true;
			}
		} catch (Exception exception) {
			success = false;
		}
		finally {
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}

		return success;
	}

	public boolean removeSavedStory(String assetId, long categoryId) {
		boolean success = false;
		try {
			SQLiteDatabase sqLiteDatabase = Database.getDB();			
			// Returns true only when at least one saved row for this category and asset was
			// deleted.
			int affectedRows = sqLiteDatabase.delete(SAVED_CONTENT_TABLE,
					KEY_CATEGORY_ID + "=" + categoryId + " AND " + KEY_ASSET_ID + "=?", new String[] { assetId });
			if (affectedRows > 0) {
				success = true;
			}
		} catch (Exception exception) {
			success = false;
			exception.printStackTrace();
		}
		return success;
	}

	public Vector<ContentItem> getGalleryContent(SQLiteDatabase sqLiteDatabase, long categoryId,
				Context context) {
		Vector<ContentItem> contentList = null;
		ContentItem contentItem = null;
		Cursor cursor = null;

		try {
			// Selects the children of a gallery by matching parent_id against categoryId, and
			// reads only id, title, description, icon and uri into each item.
			cursor = sqLiteDatabase.query(CONTENT_TABLE, new String[] {
					KEY_CONTENT_ID, KEY_TITLE, KEY_DESCRIPTION,
					KEY_ICON_URI, KEY_URI, KEY_PARENT_ID }, KEY_PARENT_ID + "=" + categoryId, null,
					null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				// When no rows match, this is never reached and the method returns null, not an
				// empty vector.
				contentList = new Vector<ContentItem>(cursor.getCount());
				do {
					contentItem = new ContentItem();

					contentItem.setContentId(cursor.getInt(cursor
							.getColumnIndex(KEY_CONTENT_ID)));
					contentItem.setTitle(cursor.getString(cursor
							.getColumnIndex(KEY_TITLE)));
					contentItem
							.setDescription(cursor.getString(cursor
									.getColumnIndex(KEY_DESCRIPTION)));
					contentItem.setIconPath(cursor.getString(cursor
							.getColumnIndex(KEY_ICON_URI)));

					contentItem.setUrl(cursor.getString(cursor
							.getColumnIndex(KEY_URI)));

					contentList.add(contentItem);

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// Runs whether or not the query succeeded, so every call asks the JVM for a
			// collection.
			System.gc();
		}

		return contentList;
	}

	/**
	 * function returns all section content items
	 */
	public Vector<ContentItem> getAllContentList(int sectionId, boolean useMinObjects) {
		// Passes useMinObjects through as minCopy. When it is true, the six extra fields are read.
		return getAllContentList(sectionId, false, useMinObjects);
	}

	public Vector<ContentItem> getSavedContentList() {
		// Because saved is true, the section id is never read. Passing true for minCopy also loads
		// the extra fields for saved items.
		return getAllContentList(0 /*dummy*/, true, true);
	}

	/**
	 * @param minCopy decides whether the extra fields are read as well
	 */
	public Vector<ContentItem> getAllContentList(int sectionId, boolean saved, boolean minCopy) {
		Vector<ContentItem> contentList = null;
		ContentItem contentItem = null;
		Cursor cursor = null;

		try {
			SQLiteDatabase database = Database.getDB();

			// Saved rows come back in whatever order SQLite returns them. Content rows are sorted
			// by sort_order ascending, and a section id of -1 drops the filter so every section is
			// listed.
			if (saved) {
				cursor = database.query(SAVED_CONTENT_TABLE, null, null, null, null, null, null, null);
			}
			else {
				cursor = database.query(CONTENT_TABLE, null,
						sectionId != -1 ? KEY_CATEGORY_ID + "=" + sectionId : null,
						null, null, null, KEY_ORDER, null);
			}
			if (cursor.moveToFirst()) {
				// Returns null, not an empty vector, when the query yields no rows.
				contentList = new Vector<ContentItem>(cursor.getCount	());
				do {
					contentItem = new ContentItem();
					contentItem.setContentId(cursor.getLong(cursor.getColumnIndex(KEY_CONTENT_ID)));
					contentItem.setSectionId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
					// Content and caption are never read in this method, so list items keep null
					// for both.
					contentItem.setIconPath(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));

					Timestamp timestamp = null;
					try {
						timestamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
					} catch (Exception e) {
					}
					contentItem.setPubDate(timestamp);
					timestamp = null;
					try {
						timestamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE)));
					} catch (Exception e) {
					}
					contentItem.setModifiedPubDate(timestamp);
					contentItem.setUseOffset(cursor.getInt(cursor.getColumnIndex(KEY_OFFSET)) != 0);
					contentItem.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
					contentItem.setDfxpUrl(cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
					contentItem.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
					contentItem.setSubType(cursor.getString(cursor.getColumnIndex(KEY_SUB_TYPE)));
					contentItem.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
					contentItem.setDescription(cursor.getString(cursor
							.getColumnIndex(KEY_DESCRIPTION)));
					contentItem.setAssetId(cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID)));
					// Paid is read as greater than zero here, while getStoryContent tests for not
					// equal to zero, so the two readings differ only for a negative stored value.
					contentItem.setIsPaid(cursor.getInt(cursor.getColumnIndex(KEY_PAID)) > 0);
					contentItem.mMediaList = cursor.getString(cursor.getColumnIndex(KEY_MEDIA));
					contentItem.setCommentsUrl(cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
					contentItem.setShareUrl(cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
					contentItem.mediaCount = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT));
					contentItem.hasVideo = cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO)) != 0;

					// Only when minCopy is true are these six fields filled. Otherwise they keep
					// the ContentItem defaults: -1 for ids, null for author, false for the flags
					// and 0 for priority.
					if (minCopy) {
						contentItem.setSubSectionId(cursor.getLong(cursor.getColumnIndex(KEY_SUBCATEGORY_ID)));
						contentItem.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
						contentItem.setParentId(cursor.getInt(cursor.getColumnIndex(KEY_PARENT_ID)));
						contentItem.setIsFavorite(cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)) > 0);
						contentItem.setIsSticky(cursor.getInt(cursor.getColumnIndex(KEY_STICKY)) > 0);
						contentItem.setPriority(cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY)));
					}

					contentList.add(contentItem);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
			System.gc();
		}

		return contentList;
	}

	public String[] getVideoAdUrls(long categoryId) {
		Cursor cursor = null;
		String[] adUrls = null;
		try {
			SQLiteDatabase database = Database.getDB();
			// Collects the uri column of every row in the category, in cursor order. The result is
			// null when there are none.
			cursor = database.query(CONTENT_TABLE, new String[] { KEY_URI }, KEY_CATEGORY_ID + "=" +
					categoryId, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				adUrls = new String[cursor.getCount()];
				// Steps a fixed count of times, so the array length always equals the number of
				// rows. For example, three rows give indexes 0 to 2 with moveToNext after each.
				for (int i = 0; i < cursor.getCount(); ++i) {
					adUrls[i] = cursor.getString(0);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			adUrls = null;
			e.printStackTrace();
		} finally {
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		return adUrls;
	}
	
	/**
	 * function deletes all section content items
	 */
	public boolean deleteSectionContent(long sectionId) {
		boolean success = false;

		try {
			SQLiteDatabase sqLiteDatabase = Database.getDB();
			// Deletes only from the content table, so saved copies of these items stay. Returns
			// false when no row matched, as well as on error.
			int affectedRows = sqLiteDatabase.delete(CONTENT_TABLE, KEY_CATEGORY_ID + "=" + sectionId, null);
			if (affectedRows > 0) {
				success = true;
			}
		} catch (Exception exception) {
			success = false;
			exception.printStackTrace();
		}
		return success;
	}

	/**
	 * function deletes all gallery content items
	 */
	public boolean deleteGalleryContent(long galleryId) {
		boolean success = false;

		try {
			SQLiteDatabase sqLiteDatabase = Database.getDB();
			// Matches on parent_id, so it removes gallery children rather than rows of a category.
			int affectedRows = sqLiteDatabase.delete(CONTENT_TABLE, KEY_PARENT_ID + "=" + galleryId, null);
			if (affectedRows > 0) {
				success = true;
			}
		} catch (Exception exception) {
			success = false;
			exception.printStackTrace();
		}
		return success;
	}

	/**
	 * function deletes content
	 */
	public void delete(String assetIdToDelete, long sectionId) {
		try {
			SQLiteDatabase sqLiteDatabase = Database.getDB();
			// Deletes at most one (asset, category) pair and reports nothing, whether or not a row
			// existed.
			sqLiteDatabase.delete(CONTENT_TABLE, KEY_ASSET_ID + "=? AND "
						+ KEY_CATEGORY_ID + "=" + sectionId, new String[] { assetIdToDelete });
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void deleteAllContent() {
		try {
			SQLiteDatabase sqLiteDatabase = Database.getDB();
			// A null where clause makes delete remove every row in the table; the saved table is
			// left untouched.
			sqLiteDatabase.delete(CONTENT_TABLE, null, null);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void deleteAllSavedContent() {
		try {
			SQLiteDatabase sqLiteDatabase = Database.getDB();
			// A null where clause removes every saved row; the content table is left untouched.
			sqLiteDatabase.delete(SAVED_CONTENT_TABLE, null, null);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Holds one row in memory. Equality and hash use the asset id alone, and ordering uses the
	 * most recent date.
	 */
	public static class ContentItem implements Serializable, Comparable<ContentItem> {

		private static final long serialVersionUID = 1L;

		/**
		 * A value of -1 for the ids means the field was never set from a row.
		 */
		private long mContentId = -1;
		private long mSectionId = -1;
		private long mSubSectionId = -1;
		private boolean mIsPaid = false;
		private String mAssetId = null;
		private Timestamp mPubDate = null;
		private Timestamp mModifiedDate = null;
		private boolean mUseOffset = false;
		private String mAuthor = null;
		private String mType = null;
		private String mSubType = null;
		private String mTitle = null;
		private String mDescription = null;
		private String mContent = null;
		private String mCommentsUrl = null;
		private String mIconPath = null;
		private String mCaption = null;
		private String mUrl = null;
		private String mDfxpUrl = null;
		private long mParentId = -1;
		private boolean mIsFavorite = false;
		private boolean mIsSticky = false;
		private int mPriority = 0;
		private int mSortOrder = 0;
		/**
		 * Derived from mMediaList by scanMediaList when it is set through setMediaList.
		 * ContentTable instead fills both straight from their columns.
		 */
		private boolean hasVideo = false;
		private int mediaCount = 0;
		private String mMediaList = null;
		private String mShareUrl = null;

		public ContentItem() {
		}

		/**
		 * Copies every field except sub section id, author, content, parent id, favorite, sticky,
		 * priority and sort order, which keep their defaults. Timestamp and String references are
		 * shared with the source, not cloned.
		 */
		public static ContentItem createMiniCopy(ContentItem item) {
			ContentItem contentItem = new ContentItem();
			contentItem.mContentId = item.mContentId;
			contentItem.mSectionId = item.mSectionId;
			contentItem.mIsPaid = item.mIsPaid;
			contentItem.mAssetId = item.mAssetId;
			contentItem.mPubDate = item.mPubDate;
			contentItem.mModifiedDate = item.mModifiedDate;
			contentItem.mUseOffset = item.mUseOffset;
			contentItem.mType = item.mType;
			contentItem.mSubType = item.mSubType;
			contentItem.mTitle = item.mTitle;
			contentItem.mDescription = item.mDescription;
			contentItem.mIconPath = item.mIconPath;
			contentItem.mUrl = item.mUrl;
			contentItem.mDfxpUrl = item.mDfxpUrl;
			contentItem.mCaption = item.mCaption;
			contentItem.mCommentsUrl = item.mCommentsUrl;
			contentItem.mMediaList = item.mMediaList;
			contentItem.mediaCount = item.mediaCount;
			contentItem.hasVideo = item.hasVideo;
			contentItem.mShareUrl = item.mShareUrl;
			return contentItem;
		}

		/**
		 * Parses mMediaList as a JSON array and sets mediaCount to its length. Each video or audio
		 * entry sets hasVideo. While the icon path is empty, a video or audio entry offers its
		 * "thumbnail" and any other entry offers its "media".
		 */
		private void scanMediaList() {
			if (mMediaList == null) {
				return;
			}

			try {
				JSONArray mediaArray = new JSONArray(mMediaList);
				// Set before the loop, so a parse error on a later entry still leaves the full
				// count. hasVideo is only ever set to true here, never cleared.
				mediaCount = mediaArray.length();
				if (mediaCount > 0) {
					for (int i = 0; i < mediaCount; i++) {
						JSONObject mediaObject = mediaArray.getJSONObject(i);
						String mediaType = mediaObject.optString("type");
						if (mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("audio")) {
							hasVideo = true;
							if (StringUtils.isEmpty(mIconPath)) {
								// optString returns "" for a missing key, so an entry without a
								// thumbnail leaves the path empty and a later entry can still fill
								// it. Example: [{"type":"video"},{"type":"image","media":"a.jpg"}]
								// gives mediaCount 2, hasVideo true and icon path "a.jpg".
								mIconPath = mediaObject.optString("thumbnail");
							}
						}
						else if (StringUtils.isEmpty(mIconPath)) {
							mIconPath = mediaObject.optString("media");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public String getShareUrl() {
			return mShareUrl;
		}

		public void setShareUrl(String shareUrl) {
			mShareUrl = shareUrl;
		}

		public void setSectionId(long sectionId) {
			mSectionId = sectionId;
		}

		public void setSubSectionId(long subSecId) {
			mSubSectionId = subSecId;
		}

		public void setIsPaid(boolean isPaid) {
			mIsPaid = isPaid;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public void setDfxpUrl(String dfxpUrl) {
			mDfxpUrl = dfxpUrl;
		}

		public void setIsFavorite(boolean isFavorite) {
			mIsFavorite = isFavorite;
		}

		public void setIsSticky(boolean isSticky) {
			mIsSticky = isSticky;
		}

		public long getContentId() {
			return mContentId;
		}

		public void setContentId(long contentId) {
			mContentId = contentId;
		}

		public long getSectionID() {
			return mSectionId;
		}

		public long getSubSectionID() {
			return mSubSectionId;
		}

		public boolean isPaid() {
			return mIsPaid;
		}

		public String getAssetId() {
			return mAssetId;
		}

		public void setAssetId(String assetId) {
			mAssetId = assetId;
		}

		public Timestamp getPubDate() {
			return mPubDate;
		}
		
		public void setPubDate(Timestamp pubDate) {
			mPubDate = pubDate;
		}

		public Timestamp getModifiedPubDate() {
			return mModifiedDate;
		}
		
		public void setModifiedPubDate(Timestamp modifiedDate) {
			mModifiedDate = modifiedDate;
		}
		
		public Boolean getUseOffset() {
			return mUseOffset;
		}
		
		public void setUseOffset(boolean useOffset) {
			mUseOffset = useOffset;
		}
		
		public String getAuthor() {
			return mAuthor;
		}

		public void setAuthor(String author) {
			mAuthor = author;
		}

		public String getType() {
			return mType;
		}

		public void setType(String type) {
			mType = type;
		}

		public String getSubType() {
			return mSubType;
		}

		public void setSubType(String subType) {
			mSubType = subType;
		}

		public String getTitle() {
			// Never returns null; a missing title reads as an empty string.
			return mTitle == null ? "" : mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getDescription() {
			return mDescription;
		}

		public void setDescription(String description) {
			mDescription = description;
		}

		public String getContent() {
			return mContent;
		}

		public void setContent(String content) {
			mContent = content;
		}

		public String getCommentsUrl() {
			return mCommentsUrl;
		}

		public void setCommentsUrl(String commentsUrl) {
			mCommentsUrl = commentsUrl;
		}

		public String getIconPath() {
			return mIconPath;
		}

		public void setIconPath(String iconPath) {
			mIconPath = iconPath;
		}

		public String getCaption() {
			return mCaption;
		}

		public void setCaption(String caption) {
			mCaption = caption;
		}

		/**
		 * Returns the value stored by setUrl.
		 */
		public String getUri() {
			return mUrl;
		}

		public String getDfxpUri() {
			return mDfxpUrl;
		}

		public long getParentId() {
			return mParentId;
		}

		public void setParentId(long parentId) {
			mParentId = parentId;
		}

		public boolean isFavorite() {
			return mIsFavorite;
		}

		public boolean isSticky() {
			return mIsSticky;
		}

		public int getPriority() {
			return mPriority;
		}

		public void setPriority(int priority) {
			mPriority = priority;
		}

		public int getSortOrder() {
			return mSortOrder;
		}

		public void setSortOrder(int sortOrder) {
			mSortOrder = sortOrder;
		}

		public String getMediaList() {
			return mMediaList;
		}

		/**
		 * The scan runs on every call. A null list returns early and leaves mediaCount and
		 * hasVideo as they were.
		 */
		public void setMediaList(String mMediaList) {
			this.mMediaList = mMediaList;
			scanMediaList();
		}

		public boolean hasVideo() {
			return hasVideo;
		}

		public int getMediaCount() {
			return mediaCount;
		}

		@Override
		public boolean equals(Object o) {
			// Two items with the same asset id are equal even when their section ids differ.
			return o != null && o instanceof ContentItem && mAssetId.equals(((ContentItem) o).mAssetId);
		}

		@Override
		public int hashCode() {
			// Built from the asset id only, so it stays consistent with equals.
			return new HashCodeBuilder(17, 31).append(mAssetId).toHashCode();
		}

		@Override
		public int compareTo(ContentItem another) {
			// Orders newest first: the modified date is used when present, otherwise the publish
			// date. An item with neither date sorts after any dated item, and two such items
			// compare as equal.
			Timestamp t1 = mModifiedDate != null ? mModifiedDate : mPubDate;
			// Example: one item published at 10:00 with no modified date, and another published at
			// 08:00 but modified at 09:00. They compare 10:00 against 09:00, so the first gets -1
			// and sorts ahead.
			Timestamp t2 = another.mModifiedDate != null ? another.mModifiedDate : another.mPubDate;
			if (t1 == null) {
				return t2 == null ? 0 : 1;
			}
			if (t2 == null) {
				return -1;
			}
			try {
				// A later date gives -1, equal dates give 0, and an earlier date gives 1.
				return t1.after(t2) ? -1 : t1.equals(t2) ? 0 : 1;
			} catch (Exception e) {
				e.printStackTrace();
				// If the comparison throws, the current item is ordered after the other.
				return 1;
			}
		}
	}
}

/*
 * Stores the user's product subscriptions in one table and answers whether a given product code is
 * still active. addProducts replaces the table contents from a JSON array, readProductList loads
 * the codes and expiry values into an in-memory list, and isSubscribedProduct searches that list,
 * so readProductList must succeed before lookups can return true. Expiry values are epoch seconds
 * held as text and compared with the current time.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsTable {
	public final String PRODUCT_CODES_TABLE = "productCodes";
	private final String KEY_PROD_ID = "prodId";
	private final String KEY_SUBSCR_USER_ID = "subscrUserId";
	private final String KEY_PROD_CODE = "prodCode";
	private final String KEY_EXPIRY = "expiryTime";

	private class Product {
		private String mProdCode;
		private String mExpiry;
	}

	/**
	 * Null until the first readProductList call that finds at least one row.
	 */
	private Vector<Product> mProductList = null;

	public ProductsTable() {
	}
	public void createProductsTable(SQLiteDatabase db) {
		StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		query.append(PRODUCT_CODES_TABLE);
		query.append(" (");
		query.append(KEY_PROD_ID).append(" TEXT NOT NULL, ");
		query.append(KEY_SUBSCR_USER_ID).append(" TEXT, ");
		query.append(KEY_PROD_CODE).append(" TEXT NOT NULL, ");
		query.append(KEY_EXPIRY).append(" TEXT NOT NULL");
		query.append(")");
		db.execSQL(query.toString());
	}

	public void deleteAll() {

		try {
			Database.getDB().delete(PRODUCT_CODES_TABLE, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean addProducts(JSONArray jsonArray) {
		boolean result = true;
		try {
			// The delete and inserts are not wrapped in a transaction, so a failure partway leaves
			// only the rows inserted so far and the method returns false.
			Database.getDB().delete(PRODUCT_CODES_TABLE, null, null);
			final int length = jsonArray.length();

			for (int i = 0; i < length; i++) {
				if (jsonArray.isNull(i)) {
					continue;
				}
				final JSONObject prodJson = jsonArray.getJSONObject(i);
				ContentValues cv = new ContentValues();

				// optString gives an empty string for a missing key, so the NOT NULL columns still
				// accept the row.
				cv.put(KEY_PROD_ID, prodJson.optString("id"));
				cv.put(KEY_SUBSCR_USER_ID, prodJson.optString("subs_user_id"));
				cv.put(KEY_PROD_CODE, prodJson.optString("product_code"));
				cv.put(KEY_EXPIRY, prodJson.optString("expire_date"));

				Database.getDB().insert(PRODUCT_CODES_TABLE, null, cv);

			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public boolean readProductList() {
		Cursor cursor = null;
		boolean success = false;
		try {
			// Columns are read by position below, relying on the creation order prodId,
			// subscrUserId, prodCode, expiryTime, so indexes 2 and 3 are the code and the expiry.
			cursor = Database.getDB().query(true, PRODUCT_CODES_TABLE, null, null, null, null, null, null, null);
			// An empty table returns false and leaves any previously loaded list in place.
			if (cursor != null && cursor.moveToFirst()) {
				mProductList = new Vector<Product>();
				do {
					Product prod = new Product();
					prod.mProdCode = cursor.getString(2);
					prod.mExpiry = cursor.getString(3);
					mProductList.add(prod);
				} while (cursor.moveToNext());
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return success;
	}

	public boolean isSubscribedProduct(String prodCode) {
		if (prodCode != null && mProductList != null) {
			for (int i = 0; i < mProductList.size(); i++) {
				// Only the first row with a matching code is checked, even if later rows have a
				// later expiry.
				if (prodCode.equals(mProductList.get(i).mProdCode)) {
					boolean isSubscribed = isSubscriptionActive(mProductList.get(i).mExpiry);
					return isSubscribed;
				}
			}
		}
		return false;
	}

	public static boolean isSubscriptionActive(final String strExpTime) {
		if (strExpTime == null) {
			return false;
		}
		boolean bRet = false;

		Date cDate = new GregorianCalendar(TimeZone.getTimeZone("GMT")).getTime();
		// After the T and t replacement the text must still parse as a plain decimal long;
		// anything else throws and yields false.
		String strExpTmRpl = strExpTime.replace('T', ' ');
		strExpTmRpl = strExpTmRpl.replace('t', ' ');
		try {
			// expiry is given in seconds since the epoch
			long expTime = Long.parseLong(strExpTmRpl);

			Date eDate = new Date();
			// Seconds to milliseconds: a value of 60 becomes 60000 ms after the epoch.
			eDate.setTime(expTime * 1000);

			// An expiry equal to the current instant counts as expired.
			if (cDate.before(eDate)) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			bRet = false;
		}
		return bRet;
	}
}

/*
 * Meters free item views per calendar month against a JSON config and, at configured thresholds,
 * shows this activity as a login prompt over the calling screen. A parent calls
 * showOverlayIfRequired for each item it opens. That method skips subscribers, resets the stored
 * count when the month changes, matches the count against the "paymeter_config" entries, starts
 * this activity for result and then records one more view. The static isShowing and
 * mParentActivity fields link those static calls to the running instance and guard against a
 * second overlay. Both are cleared in finish, which also tells the parent when the allowance is
 * used up.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayMeterOverlay extends MFFragmentActivity implements View.OnClickListener {
	/**
	 * Request code passed to startActivityForResult, so the parent can recognise this overlay's
	 * result.
	 */
	static public final int PAYMETER_REQUEST = 153;
	static public final int RESULT_ALL_FREE_USED = Activity.RESULT_FIRST_USER + 1;
	/**
	 * Set only after a launch in showOverlayIfRequired and cleared in finish; the instance uses it
	 * to call back the activity that started it.
	 */
	static private Activity mParentActivity; 
	static private boolean isShowing;
	/**
	 * Allowance passed in by the launcher; finish compares it with the stored view count.
	 */
	private int mTotalFreeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); //need it on top
		// A second launch while an overlay is up closes itself straight away.
		if (isShowing) {
			finish();
			return;
		}
		setPortraitOnlyOnPhone();
		setContentView(R.layout.paymeter_overlay);

		final Button loginBtn = (Button) findViewById(R.id.login);
		final Button cancelBtn = (Button) findViewById(R.id.cancel);
		loginBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		UIUtils.setAppColor(loginBtn);
		UIUtils.setAppColor(cancelBtn);

		final Intent intent = getIntent();
		// The launcher puts the matched threshold here, not the raw view count, so with counts [3,
		// 5] the default message reads "3 of 5" at the first prompt.
		final int freeViewed = intent.getIntExtra("FreeViewedCount", 0);
		mTotalFreeCount = intent.getIntExtra("TotalFreeCount", 0);
		String message = intent.getStringExtra("Message");

		// Covers both a missing Message extra and an empty one, as sent when the config entry has
		// no message.
		if (message == null || message.length() == 0)
			message = "You have read " + freeViewed + " of " + mTotalFreeCount + " free items for this month. Please login to view complete story.";

		final TextView msg = ((TextView) findViewById(R.id.message));
		msg.setText(message);
		// Stays true until finish, so while this is up showOverlayIfRequired returns true without
		// counting a view.
		isShowing = true;
	}

	/**
	 * Returns true when no pay meter config is stored, or when this month's views have reached the
	 * last entry's count; false below that or when the JSON cannot be parsed. Calling it also
	 * resets the stored count on a month change.
	 */
	public static boolean isPayMeterEnabled(Context context) {
		try {
			final String paymeterconfig = new ConfigPrefs.AppPrefs(context).getPayMeterConfig();
			if (paymeterconfig == null || paymeterconfig.length() == 0)
				return true;
			
			final ConfigPrefs.UserPrefs uprefs = new ConfigPrefs.UserPrefs(context);
			int viewedCount = uprefs.getFreeStoryViewedCount();
			int month = uprefs.getLastFreeStoryViewedInMonth();
			final Calendar cal = Calendar.getInstance();
			int m = cal.get(Calendar.MONTH);
			// Calendar.MONTH runs 0 to 11; a stored month that differs from the current one starts
			// a fresh count and stores the new month.
			if (month != m) {
				viewedCount = 0;
				uprefs.setFreeStoryViewedCount(viewedCount);
				uprefs.setLastFreeStoryViewedInMonth(m);
			}

			final JSONObject obj = new JSONObject(paymeterconfig);
			final JSONArray jsonArray = obj.getJSONArray("paymeter_config");
			// An empty array asks for index -1, which throws JSONException, caught below to give
			// false.
			final JSONObject jObj = jsonArray.getJSONObject(jsonArray.length() - 1);
			final int totalCount = jObj.getInt("count");
			if (viewedCount >= totalCount)
				return true;
		}
		catch (JSONException je) {
			je.printStackTrace();
		}
		return false;
	}

	//returns true if showing overlay
	public static boolean showOverlayIfRequired(final Activity parentActivity, ContentTable.ContentItem mContentItem) {
		try {
			if (isShowing) {
		        Utils.log("showOverlayIfRequired() already showing");
		        return true;
		    }
			// Drops any parent from an earlier call so finish and onClick reach only the activity
			// this call launches from.
			mParentActivity = null;
			// Subscribers return before the count is read or incremented.
			if (Subscription.getStatus(parentActivity, mContentItem) == Subscription.Status.SL_SUBSCRIBED) {
				return false;
			}
			final String paymeterconfig = new ConfigPrefs.AppPrefs(parentActivity).getPayMeterConfig();
			// Without config nothing is metered and no view is counted.
			if (paymeterconfig == null || paymeterconfig.length() == 0)
				return false;

			final ConfigPrefs.UserPrefs uprefs = new ConfigPrefs.UserPrefs(parentActivity);
			int freeViewedCount = uprefs.getFreeStoryViewedCount();
			int month = uprefs.getLastFreeStoryViewedInMonth();
			final Calendar cal = Calendar.getInstance();
			int m = cal.get(Calendar.MONTH);
			if (month != m) {
				freeViewedCount = 0;
				uprefs.setFreeStoryViewedCount(freeViewedCount);
				uprefs.setLastFreeStoryViewedInMonth(m);
			}
			final JSONObject obj = new JSONObject(paymeterconfig);
			final JSONArray jsonArray = obj.getJSONArray("paymeter_config");
			final int jsonArrayLen = jsonArray.length();
			// The last entry's count is the monthly total passed to the overlay.
			final int totalCount = jsonArray.getJSONObject(jsonArrayLen - 1).getInt("count");
			JSONObject jObj = null;
			boolean found = false;
			int adCount = 0;
			for (int i = 0; i < jsonArrayLen; i++) {
				if (jsonArray.isNull(i))
					continue;
				jObj = jsonArray.getJSONObject(i);
				int c = jObj.getInt("count");
				boolean lastAdCount = (i == jsonArrayLen-1);
				// Example with counts [3, 5]: a stored count of 2 matches 3 - 1 and prompts with
				// adCount 3; 4 matches 5 - 1; 7 matches only the last entry through >= and prompts
				// with 5.
				if (freeViewedCount == c - 1 || (lastAdCount && freeViewedCount >= c)) {
					found = true;
					adCount = c;
					break;
				}
				
			}
			// A resource flag can turn prompts off; views are still counted below either way.
			boolean showPopup = parentActivity.getResources().getBoolean(R.bool.showPaymeterPopup);
			if (found && showPopup) {
				final String overlayUrl = jObj.optString("overlay_url");
				final String message = jObj.optString("message");
				final Intent intent = new Intent(parentActivity, PayMeterOverlay.class);
				intent.putExtra("FreeViewedCount", adCount);
				intent.putExtra("TotalFreeCount", totalCount);
				intent.putExtra("OverlayUrl", overlayUrl);
				intent.putExtra("Message", message);
				parentActivity.startActivityForResult(intent, PAYMETER_REQUEST);
				mParentActivity = parentActivity;
			}
			// Runs after the launch call, so the stored count already includes this view when the
			// overlay's finish reads it.
			uprefs.setFreeStoryViewedCount(freeViewedCount+1);
			uprefs.setLastFreeStoryViewedInMonth(m);
			return found && showPopup;
		}
		catch (JSONException je) {
			je.printStackTrace();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.cancel) {
			finish();
		}
		else if (id == R.id.login) {
			// Login tells the parent to open its login screen before closing; a parent that does
			// not implement the listener throws ClassCastException, caught and printed.
			if (mParentActivity != null) {
				try {
					((OnPaymeterDialogClosedListener) mParentActivity).OnPaymeterDialogClosed(true);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			finish();
		}
	}
	
	@Override
	public void finish() {
		// Cleared first so a later showOverlayIfRequired can open a new overlay.
		isShowing = false;
		final ConfigPrefs.UserPrefs uprefs = new ConfigPrefs.UserPrefs(this);
		final int viewedCount = uprefs.getFreeStoryViewedCount();
		// With counts [3, 5], the prompt at stored count 4 leaves 5 stored, equal to the total, so
		// the parent gets OnAllFreeUsed on close; prompts past the total store higher counts and
		// do not match.
		if (mTotalFreeCount == viewedCount && mParentActivity != null) {
			try {
				((OnPaymeterDialogClosedListener) mParentActivity).OnAllFreeUsed();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Released here so the static field does not keep the parent activity after the overlay
		// closes.
		mParentActivity = null;
		super.finish();
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	
	//callback interface for parent
	public interface OnPaymeterDialogClosedListener {
		/**
		 * Called with true when the user taps login.
		 */
		public void OnPaymeterDialogClosed(boolean startLoginScreen);
		/**
		 * Called from finish when the stored view count equals the overlay's total.
		 */
		public void OnAllFreeUsed();
	}
}

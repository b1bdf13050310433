/*
 * Opens BSAlertsInboxActivity under Robolectric on top of SdkTest's setup (startUp, await, app)
 * and checks the rows of its ListView against the alerts kept by BSAlertStorageManager. openInbox
 * keeps the activity's list in a field that row() and the count checks read, so it runs before
 * either. row() has the shadow list populate its items before reading a child; otherwise the
 * ListView has no child views. Alerts reach the inbox in three ways: through the enable check box
 * (the server's notice), through updateAlertOrAdd, or through the shared preferences that the
 * storage manager loads.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSAlertStorageManager;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTest;
import com.sybemex.forecastsdk.models.BSWeatherAlert;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

/** The alerts inbox with the notices of the alerts server stand-in (stubs/alerts/notices.json). */
public class BSAlertsInboxActivityTest extends SdkTest {

    private ListView list;

    private BSAlertsInboxActivity openInbox() {
        BSAlertsInboxActivity activity = Robolectric.buildActivity(BSAlertsInboxActivity.class).setup().get();
        // Every row lookup and count in a test reads this list, so each test calls openInbox
        // before using it.
        list = activity.findViewById(R.id.listview);
        return activity;
    }

    /** The rows of the list: row 0 is the 7-day setting, then one row per alert. */
    private View row(int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /**
     * Searches the view tree depth-first and returns the first TextView whose text matches
     * exactly, or null if there is none. Buttons such as Share and Delete are found the same way,
     * because Button extends TextView.
     */
    public static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void enablingAlertsShowsTheServersNoticeWhichCanBeSharedAndDeleted() throws Exception {
        GPSManager.getInstance();
        BSAlertsInboxActivity activity = openInbox();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_header).getVisibility());

        activity.findViewById(R.id.enable_alerts_check_box).performClick();
        // Enabling alerts fetches the server's notice; a count of 2 means the 7-day row plus one
        // alert.
        await(() -> list.getCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_list_layout).getVisibility());
        assertEquals("Tornado Warning", ((TextView) withText(row(1), "Tornado Warning")).getText());

        withText(row(1), "Share").performClick();
        // The share click starts a chooser. The send intent that carries the subject is inside it
        // as EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A Safety Net Alert has been issued", share.getStringExtra(Intent.EXTRA_SUBJECT));

        withText(row(1), "Delete").performClick();
        // After the delete only the 7-day row remains, and the storage holds no alerts.
        assertEquals(1, list.getCount());
        assertEquals(0, BSAlertStorageManager.getInstance().getAlerts().size());
    }

    @Test
    public void deletingAfterSevenDaysPurgesOnlyOlderAlerts() throws Exception {
        startUp();
        BSWeatherAlert recent = new BSWeatherAlert();
        recent.setAlertId("recent");
        recent.setTitle("Flood Watch");
        // The alert is issued 6 days before now (6 × 24 × 3600 × 1000 = 518,400,000 ms), just
        // inside the seven-day limit.
        recent.setIssueDate(new Date(System.currentTimeMillis() - 6 * 24 * 3600 * 1000L));
        BSAlertStorageManager.getInstance().updateAlertOrAdd(recent);
        openInbox();
        // Three rows: the 7-day setting, the server's notice and the recent alert.
        await(() -> list.getCount() == 3);

        // Tapping the 7-day row purges older alerts; the server's notice goes and the recent one
        // stays as the only stored alert.
        row(0).performClick();
        assertEquals(2, list.getCount());
        assertEquals("recent", BSAlertStorageManager.getInstance().getAlerts().get(0).getAlertId());
        assertNotNull(withText(row(1), "Flood Watch"));
    }

    @Test
    public void aStoredAlertWithAnUnreadableIssueDateIsListed() throws Exception {
        startUp();
        // The stored list is written straight into the alert preferences with an issueDate that is
        // not a date; load() makes the manager read it again before the inbox opens.
        app.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE).edit()
                .putString("alerts", "[{\"alertId\":\"a1-b-c-d-e\",\"type\":\"Flood Watch\",\"issueDate\":\"this morning\"}]").commit();
        BSAlertStorageManager.getInstance().load();
        openInbox();
        // The alert is still listed (setting row plus one alert), which shows that a bad issue
        // date does not drop it.
        await(() -> list.getCount() == 2);
        assertNotNull(withText(row(1), "Flood Watch"));
    }
}

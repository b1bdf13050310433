/*
 * Builds a plain-text ACTION_SEND intent with the subject "Forecast for " plus the location's
 * nickname and the location's generated forecast text as its body. It opens the intent in a
 * chooser so the user picks the app.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Shares a location's forecast as text through the system share sheet.
 */
public class ShareUtils {

    private ShareUtils() {}

    public static void shareForecast(FragmentActivity activity, BSLocationModel location) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Forecast for " + location.getNickName());
        intent.putExtra(Intent.EXTRA_TEXT, location.generateEmailForecast());
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }
}

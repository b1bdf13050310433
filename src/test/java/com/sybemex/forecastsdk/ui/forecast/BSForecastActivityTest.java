package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.SdkTest;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Forecast pages for a saved location, with its weather from the weather server stand-in (stubs/weather). */
public class BSForecastActivityTest extends SdkTest {

    /**
     * Saves one location named Home, starts the SDK and opens the forecast for both modules. It
     * returns only once the page shows 50º, since the weather arrives after setup.
     */
    private BSForecastActivity openForecast() throws Exception {
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(35.39, -97.6, "a1-b-c-d-e", "Home"));
        startUp();
        Intent intent = new Intent(app, BSForecastActivity.class).putExtra("moduleType", BSForecastActivity.AllowedModuleType.BOTH);
        BSForecastActivity activity = Robolectric.buildActivity(BSForecastActivity.class, intent).setup().get();
        await(() -> "50º".equals(text(activity, "Home", R.id.tv_currentbasicTemp)));
        return activity;
    }

    /** The text of the view with this id on the page of the location with this nickname. */
    private static String text(BSForecastActivity activity, String nickname, int id) {
        ViewGroup pages = activity.findViewById(R.id.forecast_viewpager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            // Pages are matched by their nickname label, not by position.
            if (((TextView) page.findViewById(R.id.tv_locNickName)).getText().toString().equals(nickname)) {
                return ((TextView) page.findViewById(id)).getText().toString();
            }
        }
        // No page with that nickname gives null, so an await keeps polling instead of failing.
        return null;
    }

    @Test
    public void savedLocationShowsItsForecast() throws Exception {
        BSForecastActivity activity = openForecast();
        assertEquals("50º", text(activity, "Home", R.id.tv_currentbasicTemp));
        // no heat index in the sample: the wind chill (5 C) is what it feels like
        assertEquals("FEELS LIKE: 41º", text(activity, "Home", R.id.tv_currentbasicFeelsLike));
        assertEquals("Tornado Warning", text(activity, "Home", R.id.tv_alertName));
    }

    @Test
    public void choosingMetricUnitsShowsTheTemperatureInCelsius() throws Exception {
        BSForecastActivity activity = openForecast();
        shadowOf(activity).clickMenuItem(R.id.action_units);
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Item 0 of the units dialog is taken as metric: 50º F becomes (50 − 32) × 5 / 9 = 10º C.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        await(() -> "10º".equals(text(activity, "Home", R.id.tv_currentbasicTemp)));
        assertEquals("10º", text(activity, "Home", R.id.tv_currentbasicTemp));
    }
}

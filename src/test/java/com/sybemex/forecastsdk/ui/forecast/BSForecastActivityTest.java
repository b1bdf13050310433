package com.sybemex.forecastsdk.ui.forecast;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.SdkTest;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Forecast pages for a saved location, with its weather from the weather server stand-in (src/test/resources/weather). */
public class BSForecastActivityTest extends SdkTest {

    private BSForecastActivity openForecast() throws Exception {
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(35.39, -97.6, "a1-b-c-d-e", "Home"));
        startUp();
        Intent intent = new Intent(app, BSForecastActivity.class).putExtra("moduleType", BSForecastActivity.AllowedModuleType.BOTH);
        BSForecastActivity activity = Robolectric.buildActivity(BSForecastActivity.class, intent).setup().get();
        await(() -> texts(activity, R.id.tv_currentbasicTemp).equals(asList("50º", "50º")));
        return activity;
    }

    /** The texts of the views with this id on each page, in page order. */
    private static List<String> texts(BSForecastActivity activity, int id) {
        List<String> texts = new ArrayList<>();
        ViewGroup pages = activity.findViewById(R.id.forecast_viewpager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            texts.add(((TextView) pages.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void savedLocationShowsItsForecast() throws Exception {
        BSForecastActivity activity = openForecast();
        // the device's location first, then the saved one; both at the weather server's station
        assertEquals(asList("Current Location", "Home"), texts(activity, R.id.tv_locNickName));
        assertEquals(asList("50º", "50º"), texts(activity, R.id.tv_currentbasicTemp));
        assertEquals(asList("Tornado Warning", "Tornado Warning"), texts(activity, R.id.tv_alertName));
    }

    @Test
    public void choosingMetricUnitsShowsTheTemperatureInCelsius() throws Exception {
        BSForecastActivity activity = openForecast();
        shadowOf(activity).clickMenuItem(R.id.action_units);
        await(() -> ShadowDialog.getLatestDialog() != null);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        await(() -> texts(activity, R.id.tv_currentbasicTemp).equals(asList("10º", "10º")));
        assertEquals(asList("10º", "10º"), texts(activity, R.id.tv_currentbasicTemp));
    }
}

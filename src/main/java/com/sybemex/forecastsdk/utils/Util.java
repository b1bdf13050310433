package com.sybemex.forecastsdk.utils;

import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.StateUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Small helpers shared by the SDK: encoding, ids, distances, bitmaps, views and config JSON.
 */
public class Util {

    private Util() {}

    /**
     * @param urlSafe true for the URL-safe alphabet ("-" and "_" in place of "+" and "/")
     * @return the Base64 text on one line
     */
    public static String base64encode(byte[] data, boolean urlSafe) {
        // NO_WRAP drops line breaks. The "=" padding is kept in both modes.
        return Base64.encodeToString(data, urlSafe ? (Base64.URL_SAFE | Base64.NO_WRAP) : Base64.NO_WRAP);
    }

    /**
     * @return the device's language code, e.g. "en", or null when the device gives none
     */
    public static String getLanguageCodeFromDevice() {
        String lang = Locale.getDefault().getLanguage();
        return (lang == null || lang.isEmpty()) ? null : lang;
    }

    /**
     * @return the distance in metres
     */
    public static double distanceBetweenLatLon(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        // distanceBetween writes the metres into results[0] as a float.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    public static String generatedRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return true when s holds c at least n times
     */
    public static boolean stringContainsNCharacters(String s, char c, int n) {
        int count = 0;
        // Counts every occurrence. An n of zero or less is always true, even for an empty s.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count >= n;
    }

    /**
     * @return the postal abbreviation of a US state name, or null when unknown
     */
    public static String getStateAbr(String stateName) {
        return new StateUtils().getStateAbbr(stateName);
    }

    /**
     * @return the centred square of the bitmap, as wide as its shorter side
     */
    public static Bitmap makeSquare(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // An already square bitmap is returned itself, not a copy.
        if (bitmap.getWidth() == size && bitmap.getHeight() == size) {
            return bitmap;
        }
        // Example: a 300x200 bitmap gives size 200 and a crop starting at x 50, y 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * Removes the view from its parent, so it can be added again elsewhere.
     */
    public static void yankFromParent(View v) {
        // A view with no parent, or a parent that is not a ViewGroup, is left as it is.
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /**
     * Shows the places button in the action bar: the selected place (locationManagerButton) over
     * the shown product (productName).
     * @return the button's view
     */
    public static View showPlacesButton(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        View v = actionBar != null ? actionBar.getCustomView() : null;
        // The view is built only when the action bar's custom view is missing or lacks the place
        // button. Otherwise the existing one is reused.
        if (v == null || v.findViewById(R.id.locationManagerButton) == null) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView place = new TextView(activity);
            place.setId(R.id.locationManagerButton);
            TextView product = new TextView(activity);
            product.setId(R.id.productName);
            layout.addView(place);
            layout.addView(product);
            v = layout;
            // With no action bar, the built view is still returned but is shown nowhere.
            if (actionBar != null) {
                actionBar.setCustomView(v);
            }
        }
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
        }
        return v;
    }

    public static void hidePlacesButton(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    /**
     * Typed reads from a config JSON object; optional values fall back to the given default when
     * absent or null.
     */
    public static class Json {

        /**
         * @throws IllegalArgumentException when the key is absent or null
         */
        public static String get_required_string(JsonObject obj, String key) {
            JsonElement e = obj.get(key);
            if (e == null || e.isJsonNull()) {
                throw new IllegalArgumentException("Missing required key: " + key);
            }
            return e.getAsString();
        }

        public static String get_optional_string(JsonObject obj, String key, String defaultValue) {
            JsonElement e = obj.get(key);
            // Only an absent or JSON null value falls back. A value that Gson cannot convert to
            // the asked type still throws.
            return (e == null || e.isJsonNull()) ? defaultValue : e.getAsString();
        }

        public static float get_optional_float(JsonObject obj, String key, float defaultValue) {
            JsonElement e = obj.get(key);
            return (e == null || e.isJsonNull()) ? defaultValue : e.getAsFloat();
        }

        public static boolean get_optional_boolean(JsonObject obj, String key, boolean defaultValue) {
            JsonElement e = obj.get(key);
            return (e == null || e.isJsonNull()) ? defaultValue : e.getAsBoolean();
        }

        public static int get_optional_int(JsonObject obj, String key, int defaultValue) {
            JsonElement e = obj.get(key);
            return (e == null || e.isJsonNull()) ? defaultValue : e.getAsInt();
        }
    }

    /**
     * A busy spinner over a fragment's screen: activate puts it up (shown) while the fragment is
     * active, setVisible hides it once the data has arrived, deactivate takes it down.
     */
    public static class ProgressBarManager {

        private ProgressBar progressBar;

        public void activate(Fragment fragment) {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            // One spinner is reused for every activate call.
            if (progressBar == null) {
                progressBar = new ProgressBar(activity);
                progressBar.setIndeterminate(true);
            }
            // Added only while detached, so repeated activate calls never add it twice.
            if (progressBar.getParent() == null) {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                // Without a content view the spinner is not attached, though it is still marked
                // visible.
                if (content != null) {
                    content.addView(progressBar, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        public void deactivate(Fragment fragment) {
            // Detaches the spinner but keeps it, so the next activate can attach it again.
            yankFromParent(progressBar);
        }

        public void setVisible(Fragment fragment, boolean visible) {
            // Before the first activate there is no spinner, so this does nothing.
            if (progressBar != null) {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}

/*
 * Turns one strike JSON object into a LightningStrike with position, intensity and time. It needs
 * a coordinates array and returns null without one. It parses the time with its own millisecond
 * pattern, not with the shared DATE_FORMAT.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Observation.LightningStrike;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class LightningStrikeParser implements Parser {

    /**
     * Each thread gets its own SimpleDateFormat, since that class is not thread-safe. This is an
     * instance field, so each parser holds its own ThreadLocal.
     */
    private ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        protected SimpleDateFormat createDateFormat() {
            // Expects exactly three fractional-second digits followed by a literal Z. The zone is
            // set to GMT, so times are read as UTC rather than in the device zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat;
        }
    };

    @Override
    public Object parse(JSONObject jsonObject) {
        return parseLightningStrike(jsonObject);
    }

    public LightningStrike parseLightningStrike(JSONObject json) {

        JSONArray coordinates = json.optJSONArray("coordinates");

        if (coordinates != null) {

            double latitude = coordinates.optDouble(1);
            double longitude = coordinates.optDouble(0);

            LatLng coordinate = new LatLng(latitude, longitude);

            LightningStrike.Builder lightningStrike = LightningStrike.builder(coordinate);

            // A missing intensity reads as 0.
            lightningStrike.intensity(json.optInt("intensity"));

            try {

                // An absent time becomes an empty string and fails to parse, and the catch below
                // leaves the date unset.
                String strDate = json.optString("time");

                Date date = dateFormat.get().parse(strDate);

                lightningStrike.date(date);

            } catch (ParseException e) {
                // Do Nothing
            }

            return lightningStrike.build();
        }

        return null;
    }
}

/*
 * Builds a Placemark from a location JSON object, keyed on its coordinates; without a
 * "coordinates" array it returns null. Plain string fields are set first, and nested objects then
 * override them.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

class PlacemarkParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parsePlacemark(object);
    }

    public Placemark parsePlacemark(JSONObject obj) {
        JSONArray arr;
        Placemark placemark = null;

        if ((arr = obj.optJSONArray("coordinates")) != null) {
            // The array is longitude first: [lon, lat] gives LatLng(lat, lon).
            Placemark.Builder build = Placemark.builder(new LatLng(arr.optDouble(1), arr.optDouble(0)));
            JSONObject temp;
            build.country(obj.optString("country", null));
            build.state(obj.optString("state", null));
            build.city(obj.optString("city", null));
            // Builder setters run in order, so a "region" object replaces the earlier "state"
            // string with the region code, and a "country" object's name replaces the plain
            // "country" value.
            if ((temp = obj.optJSONObject("region")) != null) {
                build.regionCode(temp.optString("code", null));
                build.state(temp.optString("code", null));
                build.region(temp.optString("name", null));
            }
            if ((temp = obj.optJSONObject("country")) != null) {
                build.countryCode(temp.optString("code", null));
                build.country(temp.optString("name", null));
            }
            if ((temp = obj.optJSONObject("county")) != null) {
                build.countyCode(temp.optString("code", null));
                build.county(temp.optString("name", null));
            }
            if ((temp = obj.optJSONObject("population")) != null) {
                // A missing count or rank reads as 0.
                build.population(temp.optInt("count"));
                build.rank(temp.optInt("rank"));
            }
            placemark = build.build();
        }
        return placemark;
    }
}

/*
 * Builds an Earthquake from one JSON object: identifier, issue time, coordinate, depth and
 * magnitude. Each is optional, so an object with none of them still yields an Earthquake.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

class EarthquakeParser implements Parser {

    @Override
    public Object parse(JSONObject jsonObject) {
        return parseEarthquake(jsonObject);
    }

    public Earthquake parseEarthquake(JSONObject json) {

        Earthquake.Builder earthquake = Earthquake.builder();

        earthquake.identifier(json.optString("id", null));

        // An absent or unparseable issuetime is ignored without output, and issueTime stays unset.
        try {
            earthquake.issueTime(DATE_FORMAT.get().parse(json.optString("issuetime")));
        } catch (ParseException e) {
            // Do Nothing
        }

        JSONArray coordinates = json.optJSONArray("coordinates");

        if (coordinates != null) {
            // Index 1 is latitude and index 0 is longitude.
            double latitude = coordinates.optDouble(1);
            double longitude = coordinates.optDouble(0);
            earthquake.coordinate(new LatLng(latitude, longitude));
        }

        JSONObject depth = json.optJSONObject("depth");

        if (depth != null) {
            // optString without a default gives an empty string when units is missing. The parsers
            // that pass null as the default give null instead.
            earthquake.depth(DataValue.build(depth.optDouble("value"), depth.optString("units")));
        }

        JSONObject magnitude = json.optJSONObject("magnitude");

        if (magnitude != null) {
            earthquake.magnitude(DataValue.build(magnitude.optDouble("value"), magnitude.optString("units")));
        }

        return earthquake.build();
    }
}

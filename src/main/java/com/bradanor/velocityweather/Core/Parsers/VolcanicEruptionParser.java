/*
 * Maps a volcanic ash advisory JSON object onto a VolcanicEruption builder section by section:
 * advisory fields and eruption time, volcano details, then observation and forecast lists whose
 * polygons come from parsePolygon. A missing section is skipped, so the matching builder fields
 * stay as the builder had them.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Aviation.VolcanicEruption;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a volcanic ash advisory:
 * advisory{number, source, aviation_color_code, eruption{raw_text, time}, remarks, next},
 * volcano{name, number, area, coordinates [lon, lat], summit_elevation{value, units}},
 * observations[{raw_text, issuetime, geometry{coordinates [[lon, lat], ...]}}] and
 * forecasts[{raw_text, valid_time, geometry{coordinates}}].
 */
class VolcanicEruptionParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseVolcanicEruption(object);
    }

    public VolcanicEruption parseVolcanicEruption(JSONObject obj) {
        VolcanicEruption.Builder build = VolcanicEruption.builder();

        JSONObject advisory = obj.optJSONObject("advisory");
        if (advisory != null) {
            build.advisoryNumber(advisory.optString("number", null));
            build.advisorySource(advisory.optString("source", null));
            build.advisoryAviationColorCode(advisory.optString("aviation_color_code", null));
            build.advisoryRemarks(advisory.optString("remarks", null));
            build.advisoryNext(advisory.optString("next", null));
            JSONObject eruption = advisory.optJSONObject("eruption");
            if (eruption != null) {
                build.advisoryEruptionRawText(eruption.optString("raw_text", null));
                try {
                    // A missing time reads as an empty string, which parse rejects; the
                    // ParseException is printed, the eruption time stays unset, and parsing goes
                    // on. The formatter is this thread's own copy from DATE_FORMAT.
                    build.advisoryEruptionTime(DATE_FORMAT.get().parse(eruption.optString("time")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject volcano = obj.optJSONObject("volcano");
        if (volcano != null) {
            build.volcanoName(volcano.optString("name", null));
            // 0 when absent or not a number.
            build.volcanoNumber(volcano.optInt("number"));
            build.volcanoArea(volcano.optString("area", null));
            JSONArray coordinates = volcano.optJSONArray("coordinates");
            if (coordinates != null) {
                // The array is in [lon, lat] order, so index 1 is the latitude.
                build.volcanoCoordinate(new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));
            }
            JSONObject elevation = volcano.optJSONObject("summit_elevation");
            if (elevation != null) {
                // Null when the value is missing or not numeric.
                build.volcanoSummitElevation(DataValue.build(elevation.optDouble("value"), elevation.optString("units", null)));
            }
        }

        JSONArray tmp;
        // Without the key the list is never set; an empty array gives an empty list.
        if ((tmp = obj.optJSONArray("observations")) != null) {
            List<VolcanicEruption.Observation> observations = new ArrayList<>();
            for (int i = 0; i < tmp.length(); i++) {
                JSONObject item = tmp.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (item != null) {
                    observations.add(VolcanicEruption.Observation.builder()
                            .rawText(item.optString("raw_text", null))
                            .issueTime(item.optString("issuetime", null))
                            .polygon(parsePolygon(item))
                            .build());
                }
            }
            build.observations(observations);
        }

        if ((tmp = obj.optJSONArray("forecasts")) != null) {
            List<VolcanicEruption.Forecast> forecasts = new ArrayList<>();
            for (int i = 0; i < tmp.length(); i++) {
                JSONObject item = tmp.optJSONObject(i);
                if (item != null) {
                    forecasts.add(VolcanicEruption.Forecast.builder()
                            .rawText(item.optString("raw_text", null))
                            .validTime(item.optString("valid_time", null))
                            .polygon(parsePolygon(item))
                            .build());
                }
            }
            build.forecasts(forecasts);
        }

        return build.build();
    }

    /**
     * @return the points of geometry.coordinates, each [lon, lat]; null without a geometry
     */
    private List<LatLng> parsePolygon(JSONObject item) {
        JSONObject geometry = item.optJSONObject("geometry");
        // A missing geometry or a missing coordinates array both lead to null.
        JSONArray coordinates = geometry != null ? geometry.optJSONArray("coordinates") : null;
        if (coordinates == null) {
            return null;
        }
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray point = coordinates.optJSONArray(i);
            // Points that are not arrays are skipped; each is [lon, lat], and a short point gives
            // NaN for the missing part. E.g. [10.5, 63.4] becomes latitude 63.4, longitude 10.5.
            if (point != null) {
                points.add(new LatLng(point.optDouble(1), point.optDouble(0)));
            }
        }
        // An empty coordinates array gives an empty list, not null.
        return points;
    }
}

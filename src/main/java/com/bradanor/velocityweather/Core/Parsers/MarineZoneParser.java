/*
 * Builds a MarineZone from JSON: the issuing office's name, id and position come from the
 * "station" object, and the covered zone identifiers come from the "zones" array.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.MarineZone.MarineZone;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MarineZoneParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseMarineZone(object);
    }

    public MarineZone parseMarineZone(JSONObject obj) {
        MarineZone.Builder build = MarineZone.builder();
        JSONObject objObj;
        if ((objObj = obj.optJSONObject("station")) != null) {
            build.nwsOfficeName(objObj.optString("name", null));
            build.nwsOfficeId(objObj.optString("id", null));

            JSONArray coords;
            if ((coords = objObj.optJSONArray("coordinates")) != null) {
                // Coordinates arrive longitude first, so index 1 is latitude and index 0 is
                // longitude; a missing entry reads as NaN.
                build.coordinate(new LatLng(coords.optDouble(1), coords.optDouble(0)));
            }
        }
        JSONArray tmp;
        if ((tmp = obj.optJSONArray("zones")) != null) {
            List<String> zones = new ArrayList<>();
            for (int i = 0; i < tmp.length(); i++) {
                // Entries that come back null are dropped, so only usable identifiers reach the
                // list.
                String temp = tmp.optString(i, null);
                if (temp != null) {
                    zones.add(temp);
                }
            }
            build.zones(zones);
        }
        return build.build();
    }
}

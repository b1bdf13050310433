/*
 * Parses a station's NOTAM listing into a NOTAMStation. The "station" object supplies the name, id
 * and position, and the top-level "notams" array supplies the individual NOTAM records. Without a
 * "station" object the method returns null and the notams are never read.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Aviation.NOTAM;
import com.bradanor.velocityweather.Core.Products.Aviation.NOTAMStation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class NotamStationParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseNotamStation(object);
    }

    public NOTAMStation parseNotamStation(JSONObject obj) {
        NOTAMStation.Builder build = NOTAMStation.builder();
        JSONObject stationTmp;
        if ((stationTmp = obj.optJSONObject("station")) != null) {
            build.name(stationTmp.optString("name", null));
            build.identifier(stationTmp.optString("id", null));

            JSONArray tmp;
            if ((tmp = stationTmp.optJSONArray("coordinates")) != null) {
                // Index 1 is latitude and index 0 is longitude, matching the longitude-first order
                // of the coordinates array.
                build.coordinate(new LatLng(tmp.optDouble(1), tmp.optDouble(0)));
            }

            // The tmp variable is reused here for the notam array, which is read from the outer
            // object, not from the station.
            if ((tmp = obj.optJSONArray("notams")) != null) {
                List<NOTAM> notams = new ArrayList<>();
                for (int i = 0; i < tmp.length(); i++) {
                    JSONObject notamObj;
                    // Entries that are not objects are skipped; each kept entry copies its fields
                    // as strings, with null for absent keys.
                    if ((notamObj = tmp.optJSONObject(i)) != null) {
                        NOTAM.Builder nBuild = NOTAM.builder();
                        nBuild.identifier(notamObj.optString("id", null));
                        nBuild.issuetime(notamObj.optString("issuetime", null));
                        nBuild.validBegin(notamObj.optString("valid_begin", null));
                        nBuild.rawText(notamObj.optString("raw_text", null));
                        nBuild.validEnd(notamObj.optString("valid_end", null));
                        notams.add(nBuild.build());
                    }
                }
                // An array that produced no records is stored as null, not as an empty list.
                build.notams((notams.isEmpty()) ? null : notams);
            }

            return build.build();
        }
        return null;
    }
}

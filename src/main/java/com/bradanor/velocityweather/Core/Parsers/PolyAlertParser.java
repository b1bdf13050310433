/*
 * Turns a polygon alert JSON object into a PolyAlert whose color comes from Resources.alertColors,
 * keyed by the alert code. A code with no color mapping returns null. The valid end time and the
 * polygon vertices are added when present.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.NWS.PolyAlert;
import com.bradanor.velocityweather.Core.Resources;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PolyAlertParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parsePolyAlert(object);
    }

    public PolyAlert parsePolyAlert(JSONObject obj) {
        String code = obj.optString("code");
        Integer color = Resources.alertColors.get(code);
        if (code != null && color != null) {
            PolyAlert.Builder b = PolyAlert.builder(color);
            JSONArray coords;
            b.code(obj.optString("code"));
            b.text(obj.optString("text"));
            b.type(obj.optString("type"));
            try {
                // Any parse failure of "valid_end" is only printed, which leaves validEnd unset
                // while the alert is still built.
                b.validEnd(DATE_FORMAT.get().parse(obj.optString("valid_end")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            JSONObject geo;
            if ((geo = obj.optJSONObject("geometry")) != null) {
                if ((coords = geo.optJSONArray("coordinates")) != null) {
                    List<LatLng> points = new ArrayList<>();
                    for (int x = 0; x < coords.length(); x++) {
                        JSONArray tmp;
                        // Each vertex is a [lon, lat] pair, so index 1 becomes latitude; entries
                        // that are not arrays are skipped.
                        if ((tmp = coords.optJSONArray(x)) != null) {
                            points.add(new LatLng(tmp.optDouble(1), tmp.optDouble(0)));
                        }
                    }
                    b.points(points);
                }
            }
            return b.build();
        }

        return null;
    }
}

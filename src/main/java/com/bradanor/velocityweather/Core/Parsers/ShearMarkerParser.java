/*
 * Maps a shear marker JSON object onto a ShearMarker: tilt, bti and source are copied directly,
 * shear and width become value-with-units pairs, and the position comes from the coordinates
 * array.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.ShearMarker;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

class ShearMarkerParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseShearMarker(object);
    }

    public ShearMarker parseShearMarker(JSONObject obj) {
        ShearMarker.Builder s = ShearMarker.builder();
        JSONObject tmp;
        JSONArray tmpArray;
        // Absent keys fall back to org.json defaults: tilt 0, bti NaN and source null.
        s.tilt(obj.optInt("tilt"));
        s.bti(obj.optDouble("bti"));
        s.source(obj.optString("source", null));
        if ((tmp = obj.optJSONObject("shear")) != null) {
            // Units default to an empty string here, not to null as the source field does.
            s.shear(DataValue.build(tmp.optDouble("value"), tmp.optString("units")));
        }
        if ((tmp = obj.optJSONObject("width")) != null) {
            s.width(DataValue.build(tmp.optDouble("value"), tmp.optString("units")));
        }
        if ((tmpArray = obj.optJSONArray("coordinates")) != null) {
            s.coordinate(new LatLng(tmpArray.optDouble(1), tmpArray.optDouble(0)));
        }
        return s.build();
    }
}

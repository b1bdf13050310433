/*
 * Builds an Airport from the object's station block, leaving coordinate and elevation unset when
 * their blocks are missing.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Aviation.Airport;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an airport from its "station" block: id, name, coordinates [lon, lat] and elev{value,units}.
 * Returns null without a station block.
 */
class AirportParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseAirport(object);
    }

    public Airport parseAirport(JSONObject obj) {
        JSONObject station = obj.optJSONObject("station");
        if (station == null) {
            return null;
        }
        Airport.Builder build = Airport.builder();
        // Null rather than empty when the key is missing.
        build.identifier(station.optString("id", null));
        build.name(station.optString("name", null));
        JSONArray coordinates = station.optJSONArray("coordinates");
        if (coordinates != null) {
            // The array is in [lon, lat] order, so index 1 is the latitude; missing entries become
            // NaN.
            build.coordinate(new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));
        }
        JSONObject elev = station.optJSONObject("elev");
        if (elev != null) {
            // Null if the value is absent or not numeric.
            build.elevation(DataValue.build(elev.optDouble("value"), elev.optString("units", null)));
        }
        return build.build();
    }
}

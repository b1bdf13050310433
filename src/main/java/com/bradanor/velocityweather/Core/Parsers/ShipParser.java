/*
 * Parses a ship observation into a Ship, which needs a position: without "station.coordinates" the
 * method returns null and nothing else is read. Each optional block (temperature, pressure, wind,
 * wave, water temperature and visibility) is copied only when its object is present. Missing
 * numbers become NaN and missing units become null.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Observation.Ship;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

class ShipParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseShip(object);
    }

    public Ship parseShip(JSONObject obj) {
        JSONObject tmp;
        JSONArray arr;
        Ship ship = null;
        if ((tmp = obj.optJSONObject("station")) != null) {
            if ((arr = tmp.optJSONArray("coordinates")) != null) {
                // Coordinates are longitude first, so index 1 becomes latitude.
                Ship.Builder b = Ship.builder(new LatLng(arr.optDouble(1), arr.optDouble(0)));
                // The issue time is optional; an unparsable value is printed and the field stays
                // unset.
                String dateStr = obj.optString("issuetime", null);
                if (dateStr != null) {
                    try {
                        b.issueTime(DATE_FORMAT.get().parse(dateStr));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if ((tmp = obj.optJSONObject("temperature")) != null) {
                    // Temperature and dew point share one units field; for example, {value: 20,
                    // dew_point: 15, units: "C"} gives 20 C and 15 C.
                    b.temperature(DataValue.build(tmp.optDouble("value"), tmp.optString("units", null)));
                    b.dewPoint(DataValue.build(tmp.optDouble("dew_point"), tmp.optString("units", null)));
                }

                if ((tmp = obj.optJSONObject("pressure")) != null) {
                    b.pressure(DataValue.build(tmp.optDouble("value"), tmp.optString("units", null)));
                    // Pressure tendency is stored as a bare number with no units.
                    b.pressureTendency(tmp.optDouble("tendency"));
                }
                if ((tmp = obj.optJSONObject("wind")) != null) {
                    // Wind speed and wind direction carry separate unit keys, speed_units and
                    // dir_units.
                    b.windSpeed(DataValue.build(tmp.optDouble("speed"), tmp.optString("speed_units", null)));
                    b.windDirection(DataValue.build(tmp.optDouble("dir"), tmp.optString("dir_units", null)));
                }
                if ((tmp = obj.optJSONObject("wave")) != null) {
                    b.waveHeight(DataValue.build(tmp.optDouble("height"), tmp.optString("units", null)));
                    JSONObject dom;
                    // The dominant period is nested inside the wave object, so it is read only
                    // when "wave" is present.
                    if ((dom = tmp.optJSONObject("dom_period")) != null) {
                        b.waveDomPeriod(DataValue.build(dom.optDouble("value"), dom.optString("units", null)));
                    }
                }
                if ((tmp = obj.optJSONObject("water_temperature")) != null) {
                    b.waterTemperature(DataValue.build(tmp.optDouble("value"), tmp.optString("units", null)));
                }
                if ((tmp = obj.optJSONObject("visibility")) != null) {
                    b.visibility(DataValue.build(tmp.optDouble("value"), tmp.optString("units", null)));
                }

                ship = b.build();
            }
        }
        return ship;
    }
}

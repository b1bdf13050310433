/*
 * Builds a Buoy observation from one feature JSON object. The station block must hold both a
 * coordinates array and an id, because both go to Buoy.builder; if either is missing, the method
 * returns null. The other readings come from optional top-level objects of the feature. Each
 * reading becomes a DataValue that pairs a number with its units string.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Observation.Buoy;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

class BuoyParser implements Parser {

    @Override
    public Object parse(JSONObject feature) {
        return parseBuoy(feature);
    }

    /**
     * Returns null when station, coordinates or id is absent, so callers must handle a null
     * result.
     */
    public Buoy parseBuoy(JSONObject feature) {

        JSONObject station = feature.optJSONObject("station");

        if (station != null) {

            JSONArray coordinates    = station.optJSONArray("coordinates");
            String stationIdentifier = station.optString("id", null);

            if (coordinates != null && stationIdentifier != null) {

                // Coordinates come in [longitude, latitude] order, so index 1 is latitude. A
                // missing element reads as NaN from optDouble.
                double latitude  = coordinates.optDouble(1);
                double longitude = coordinates.optDouble(0);

                LatLng coordinate = new LatLng(latitude, longitude);

                Buoy.Builder buoy = Buoy.builder(coordinate, stationIdentifier);

                buoy.name(station.optString("name", null));

                // Elevation is read from the station block, while the readings below are read from
                // the feature itself.
                JSONObject elev = station.optJSONObject("elev");

                if (elev != null) {
                    buoy.elevation(DataValue.build(elev.optDouble("value"), elev.optString("units", null)));
                }

                JSONObject temperature = feature.optJSONObject("temperature");

                if (temperature != null) {
                    // All four temperature readings share one units string. A missing key gives
                    // NaN for that value, and its setter is still called.
                    buoy.temperature(DataValue.build(temperature.optDouble("value"), temperature.optString("units", null)));
                    buoy.dewPoint(DataValue.build(temperature.optDouble("dew_point"), temperature.optString("units", null)));
                    buoy.heatIndex(DataValue.build(temperature.optDouble("heat_index"), temperature.optString("units", null)));
                    buoy.windChill(DataValue.build(temperature.optDouble("wind_chill"), temperature.optString("units", null)));
                }

                JSONObject pressure = feature.optJSONObject("pressure");

                if (pressure != null) {
                    buoy.pressure(DataValue.build(pressure.optDouble("value"), pressure.optString("units", null)));
                }

                JSONObject wind = feature.optJSONObject("wind");

                if (wind != null) {
                    buoy.windSpeed(DataValue.build(wind.optDouble("speed"), wind.optString("speed_units", null)));
                    buoy.windDirection(DataValue.build(wind.optDouble("dir"), wind.optString("dir_units", null)));
                    // Gust takes its units from speed_units; only direction has its own units key.
                    buoy.windGust(DataValue.build(wind.optDouble("gust"), wind.optString("speed_units", null)));
                }

                JSONObject wave = feature.optJSONObject("wave");

                if (wave != null) {

                    buoy.waveHeight(DataValue.build(wave.optDouble("height"), wave.optString("units", null)));

                    // The dominant period is nested one level deeper, inside wave, and is set only
                    // when that sub-object exists.
                    JSONObject domPeriod = wave.optJSONObject("dom_period");

                    if (domPeriod != null) {
                        buoy.waveDomPeriod(DataValue.build(domPeriod.optDouble("value"), domPeriod.optString("units", null)));
                    }

                }

                JSONObject waterTemperature = feature.optJSONObject("water_temperature");

                if (waterTemperature != null) {
                    buoy.waterTemperature(DataValue.build(waterTemperature.optDouble("value"), waterTemperature.optString("units", null)));
                }

                JSONObject relativeHumidity = feature.optJSONObject("relative_humidity");

                if (relativeHumidity != null) {
                    buoy.relativeHumidity(DataValue.build(relativeHumidity.optDouble("value"), relativeHumidity.optString("units", null)));
                }

                JSONObject tide = feature.optJSONObject("tide");

                if (tide != null) {
                    // An absent block leaves its setter uncalled, and it does not stop the buoy
                    // from being built.
                    buoy.tide(DataValue.build(tide.optDouble("value"), tide.optString("units", null)));
                }

                return buoy.build();
            }
        }

        return null;
    }
}

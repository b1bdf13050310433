/*
 * Maps one observation feature into a Condition. Each optional block (cloud cover, pressure,
 * ceiling, humidity, temperature, visibility, weather code, wind) is copied into the builder as
 * DataValue or text fields. It also works out a flight category from the visibility and ceiling
 * numbers through FlightCategoryHelper. A Station is attached when the station block has
 * coordinates. It never returns null: every block is optional, and a missing block just leaves its
 * setters uncalled.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Products.Observation.Station;
import com.bradanor.velocityweather.Utilities.FlightCategoryHelper;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

class ConditionParser implements Parser {

    @Override
    public Object parse(JSONObject feature) {
        return parseCondition(feature);
    }

    public Condition parseCondition(JSONObject feature) {

        Condition.Builder condition = Condition.builder();

        JSONObject cloudCover = feature.optJSONObject("cloud_cover");

        if (cloudCover != null) {
            condition.cloudCoverText(cloudCover.optString("text", null));
            condition.cloudCover(DataValue.build(cloudCover.optDouble("value"), cloudCover.optString("units", null)));
        }

        // A missing daylight flag defaults to true.
        condition.daylight(feature.optBoolean("daylight", true));

        // The issue time is kept as the raw string and is not parsed through DATE_FORMAT.
        condition.issueTime(feature.optString("issuetime", null));
        condition.rawMetar(feature.optString("raw_metar", null));

        JSONObject pressure = feature.optJSONObject("pressure");

        if (pressure != null) {
            condition.pressure(DataValue.build(pressure.optDouble("value"), pressure.optString("units", null)));
        }

        JSONObject ceiling = feature.optJSONObject("cloud_ceiling");

        if (ceiling != null) {
            condition.cloudCeiling(DataValue.build(ceiling.optDouble("value"), ceiling.optString("units", null)));
        }

        JSONObject relativeHumidity = feature.optJSONObject("relative_humidity");

        if (relativeHumidity != null) {
            condition.relativeHumidity(DataValue.build(relativeHumidity.optDouble("value"), relativeHumidity.optString("units", null)));
        }

        JSONObject temperature = feature.optJSONObject("temperature");

        if (temperature != null) {

            condition.temperature(DataValue.build(temperature.optDouble("value"), temperature.optString("units", null)));
            // Dew point, heat index and wind chill share the temperature units. An absent key
            // yields NaN.
            condition.dewPoint(DataValue.build(temperature.optDouble("dew_point"), temperature.optString("units", null)));
            condition.heatIndex(DataValue.build(temperature.optDouble("heat_index"), temperature.optString("units", null)));
            condition.windChill(DataValue.build(temperature.optDouble("wind_chill"), temperature.optString("units", null)));
        }

        JSONObject visibility = feature.optJSONObject("visibility");

        if (visibility != null) {
            condition.visibility(DataValue.build(visibility.optDouble("value"), visibility.optString("units", null)));
        }

        // Unlike the DataValue fields, these conversions use 0.0 when the value key is missing and
        // 0 when the whole block is absent. For example, a visibility value of 16093 gives 16093 ×
        // 0.0006213 ≈ 9.9986, and a ceiling value of 30480 gives 30480 × 0.0328084 ≈ 1000.0.
        double visibilityInMiles = (visibility != null) ? visibility.optDouble("value", 0.0d) * 0.0006213 : 0d;
        double ceilingInFeet = (ceiling != null) ? ceiling.optDouble("value", 0.0d) * 0.0328084 : 0d;
        // Runs on every call, so a flight category is set even when visibility or ceiling is
        // missing; 0 is passed for that input.
        condition.flightCategory(FlightCategoryHelper.getFlightCategory(visibilityInMiles, ceilingInFeet));

        JSONObject weatherCode = feature.optJSONObject("weather_code");

        if (weatherCode != null) {
            condition.weatherCodeValue(weatherCode.optString("value", null));
            condition.weatherCodeText(weatherCode.optString("text", null));
        }

        JSONObject wind = feature.optJSONObject("wind");

        if (wind != null) {
            condition.windSpeed(DataValue.build(wind.optDouble("speed"), wind.optString("speed_units", null)));
            condition.windDirection(DataValue.build(wind.optDouble("dir"), wind.optString("dir_units", null)));
            // Gust reuses speed_units, because the wind object has no gust units key.
            condition.windGust(DataValue.build(wind.optDouble("gust"), wind.optString("speed_units", null)));
        }

        JSONObject station = feature.optJSONObject("station");

        if (station != null) {

            JSONArray coordinates = station.optJSONArray("coordinates");

            // Without coordinates no Station is attached at all, even if name or id are present,
            // because Station.builder needs a LatLng. Index 1 is latitude and index 0 is
            // longitude.
            if (coordinates != null) {

                double latitude = coordinates.optDouble(1);
                double longitude = coordinates.optDouble(0);

                LatLng coordinate = new LatLng(latitude, longitude);

                Station.Builder stationObject = Station.builder(coordinate);

                stationObject.name(station.optString("name", null));
                stationObject.stationId(station.optString("id", null));
                // A missing priority reads as 0.
                stationObject.priority(station.optInt("priority"));

                JSONObject elev = station.optJSONObject("elev");

                if (elev != null) {
                    stationObject.elevation(DataValue.build(elev.optDouble("value"), elev.optString("units", null)));
                }

                condition.station(stationObject.build());
            }
        }

        return condition.build();
    }
}

/*
 * Fills an HourlyForecast from one JSON object: daylight flag, start time, cloud cover, humidity,
 * temperature set, weather code, wind, precipitation probability and pressure. Each nested block
 * is optional and sets its fields only when present, so the method always returns a forecast
 * object.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;

import java.text.ParseException;

import org.json.JSONObject;

class HourlyForecastParser implements Parser {

    @Override
    public Object parse(JSONObject jsonObject) {
        return parseHourlyForecast(jsonObject);
    }

    public HourlyForecast parseHourlyForecast(JSONObject feature) {

        HourlyForecast.Builder hourlyForecast = HourlyForecast.builder();

        // A missing daylight flag defaults to true.
        hourlyForecast.daylight(feature.optBoolean("daylight", true));

        // Only the start time is parsed. An absent valid_begin becomes an empty string, which
        // fails to parse; the exception is printed and the field is skipped.
        try {
            hourlyForecast.validBegin(DATE_FORMAT.get().parse(feature.optString("valid_begin")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JSONObject cloudCover = feature.optJSONObject("cloud_cover");

        if (cloudCover != null) {
            hourlyForecast.cloudCoverValue(DataValue.build(cloudCover.optDouble("value"), cloudCover.optString("units", null)));
            hourlyForecast.cloudCoverText(cloudCover.optString("text", null));
        }

        JSONObject relativeHumidity = feature.optJSONObject("relative_humidity");

        if (relativeHumidity != null) {
            hourlyForecast.relativeHumidity(DataValue.build(relativeHumidity.optDouble("value"), relativeHumidity.optString("units", null)));
        }

        JSONObject temperature = feature.optJSONObject("temperature");

        if (temperature != null) {
            hourlyForecast.temperature(DataValue.build(temperature.optDouble("value"), temperature.optString("units", null)));
            // Dew point, heat index and wind chill take the temperature units. A missing key gives
            // NaN.
            hourlyForecast.dewPoint(DataValue.build(temperature.optDouble("dew_point"), temperature.optString("units", null)));
            hourlyForecast.heatIndex(DataValue.build(temperature.optDouble("heat_index"), temperature.optString("units", null)));
            hourlyForecast.windChill(DataValue.build(temperature.optDouble("wind_chill"), temperature.optString("units", null)));
        }

        JSONObject weatherCode = feature.optJSONObject("weather_code");

        if (weatherCode != null) {
            hourlyForecast.weatherCodeValue(weatherCode.optString("value", null));
            hourlyForecast.weatherCodeText(weatherCode.optString("text", null));
        }

        JSONObject wind = feature.optJSONObject("wind");

        if (wind != null) {
            hourlyForecast.windSpeed(DataValue.build(wind.optDouble("speed"), wind.optString("speed_units", null)));
            hourlyForecast.windDirection(DataValue.build(wind.optDouble("dir"), wind.optString("dir_units", null)));
            // Gust borrows speed_units.
            hourlyForecast.windGust(DataValue.build(wind.optDouble("gust"), wind.optString("speed_units", null)));
        }

        JSONObject precipitation = feature.optJSONObject("precipitation");

        if (precipitation != null) {

            // Only probability is read from precipitation; accumulation is not read here, unlike
            // the daily parser.
            JSONObject probability = precipitation.optJSONObject("probability");

            if (probability != null) {
                hourlyForecast.precipitationProbability(DataValue.build(probability.optDouble("value"), probability.optString("units", null)));
            }
        }

        JSONObject pressure = feature.optJSONObject("pressure");

        if (pressure != null) {
            // Hourly pressure uses a single value key rather than the avg/max/min keys of daily
            // forecasts.
            hourlyForecast.pressure(DataValue.build(pressure.optDouble("value"), pressure.optString("units", null)));
        }

        return hourlyForecast.build();
    }
}

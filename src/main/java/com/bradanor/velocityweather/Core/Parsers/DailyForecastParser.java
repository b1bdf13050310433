/*
 * Converts one daily forecast JSON object into a DailyForecast. It holds an overall description, a
 * min and max temperature, and separate daytime and nighttime halves. parseDailyForecast reads the
 * day-level fields and hands each half object to parseForecast. That method fills a
 * DailyForecast.Forecast with validity times, sky, humidity, temperature, weather code, wind,
 * precipitation and pressure readings. Every block is optional, and an absent one leaves its
 * setters uncalled.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;

import java.text.ParseException;

import org.json.JSONObject;

class DailyForecastParser implements Parser {

    @Override
    public Object parse(JSONObject jsonObject) {
        return parseDailyForecast(jsonObject);
    }

    /**
     * Never returns null. An empty object still yields a DailyForecast, with description set to
     * null and nothing else set.
     */
    public DailyForecast parseDailyForecast(JSONObject feature) {

        DailyForecast.Builder dailyForecast = DailyForecast.builder();

        dailyForecast.description(feature.optString("description", null));

        JSONObject daytimeForecast = feature.optJSONObject("daytime");

        // The two halves are independent: either may be absent and the other is still parsed.
        if (daytimeForecast != null) {
            dailyForecast.daytimeForecast(parseForecast(daytimeForecast));
        }

        JSONObject nightForecast = feature.optJSONObject("nighttime");

        if (nightForecast != null) {
            dailyForecast.nighttimeForecast(parseForecast(nightForecast));
        }

        JSONObject temperature = feature.optJSONObject("temperature");

        if (temperature != null) {
            // Max and min share one units string, and a missing key becomes NaN.
            dailyForecast.temperatureMax(DataValue.build(temperature.optDouble("max"), temperature.optString("units", null)));
            dailyForecast.temperatureMin(DataValue.build(temperature.optDouble("min"), temperature.optString("units", null)));
        }

        return dailyForecast.build();
    }

    /**
     * Builds one half-day forecast. Some keys differ from the hourly layout; for example, pressure
     * here is read from avg, max and min instead of a single value.
     */
    private DailyForecast.Forecast parseForecast(JSONObject feature) {

        DailyForecast.Forecast.Builder forecast = DailyForecast.Forecast.builder();

        forecast.description(feature.optString("description", null));
        forecast.text(feature.optString("text", null));

        // optString returns an empty string for an absent key, and that fails to parse. The
        // exception is printed and validBegin stays unset. validEnd is then tried separately, so
        // one bad time does not block the other.
        try {
            forecast.validBegin(DATE_FORMAT.get().parse(feature.optString("valid_begin")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            forecast.validEnd(DATE_FORMAT.get().parse(feature.optString("valid_end")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JSONObject cloudCover = feature.optJSONObject("cloud_cover");

        if (cloudCover != null) {
            forecast.cloudCoverValue(DataValue.build(cloudCover.optDouble("value"), cloudCover.optString("units", null)));
            forecast.cloudCoverText(cloudCover.optString("text", null));
        }

        JSONObject relativeHumidity = feature.optJSONObject("relative_humidity");

        if (relativeHumidity != null) {
            forecast.relativeHumidity(DataValue.build(relativeHumidity.optDouble("value"), relativeHumidity.optString("units", null)));
        }

        JSONObject temperature = feature.optJSONObject("temperature");

        if (temperature != null) {
            forecast.temperature(DataValue.build(temperature.optDouble("value"), temperature.optString("units", null)));
            forecast.dewPoint(DataValue.build(temperature.optDouble("dew_point"), temperature.optString("units", null)));
            forecast.heatIndex(DataValue.build(temperature.optDouble("heat_index"), temperature.optString("units", null)));
            forecast.windChill(DataValue.build(temperature.optDouble("wind_chill"), temperature.optString("units", null)));
        }

        JSONObject weatherCode = feature.optJSONObject("weather_code");

        if (weatherCode != null) {
            forecast.weatherCodeValue(weatherCode.optString("value", null));
            forecast.weatherCodeText(weatherCode.optString("text", null));
        }

        JSONObject wind = feature.optJSONObject("wind");

        if (wind != null) {
            forecast.windSpeed(DataValue.build(wind.optDouble("speed"), wind.optString("speed_units", null)));
            forecast.windDirection(DataValue.build(wind.optDouble("dir"), wind.optString("dir_units", null)));
            // Gust reuses speed_units, as the wind object has no separate gust units.
            forecast.windGust(DataValue.build(wind.optDouble("gust"), wind.optString("speed_units", null)));
        }

        JSONObject precipitation = feature.optJSONObject("precipitation");

        if (precipitation != null) {

            JSONObject accumulation = precipitation.optJSONObject("accumulation");

            if (accumulation != null) {
                // Snow and liquid accumulation share the units string of the accumulation object.
                forecast.precipitationSnow(DataValue.build(accumulation.optDouble("snow"), accumulation.optString("units", null)));
                forecast.precipitationLiquid(DataValue.build(accumulation.optDouble("liquid"), accumulation.optString("units", null)));
            }

            JSONObject probability = precipitation.optJSONObject("probability");

            if (probability != null) {
                forecast.precipitationProbability(DataValue.build(probability.optDouble("value"), probability.optString("units", null)));
            }
        }

        JSONObject pressure = feature.optJSONObject("pressure");

        if (pressure != null) {
            // The average goes into the plain pressure field, and max and min go into their own
            // fields.
            forecast.pressure(DataValue.build(pressure.optDouble("avg"), pressure.optString("units", null)));
            forecast.pressureMax(DataValue.build(pressure.optDouble("max"), pressure.optString("units", null)));
            forecast.pressureMin(DataValue.build(pressure.optDouble("min"), pressure.optString("units", null)));
        }

        return forecast.build();
    }
}

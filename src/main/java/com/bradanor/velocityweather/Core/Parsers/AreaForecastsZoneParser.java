/*
 * Turns one JSON zone object into an AreaForecastsZone. The station block supplies the zone
 * identifier and name, and each entry of the forecasts array becomes an AreaForecast with its raw
 * text and parsed issue time. An entry that fails is dropped, and the rest still load.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Aviation.AreaForecast;
import com.bradanor.velocityweather.Core.Products.Aviation.AreaForecastsZone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AreaForecastsZoneParser implements Parser {

    @Override
    public Object parse(JSONObject jsonObject) {
        return parseZone(jsonObject);
    }

    public AreaForecastsZone parseZone(JSONObject jsonObject) {
        AreaForecastsZone.Builder zone = AreaForecastsZone.builder();

        JSONObject station = jsonObject.optJSONObject("station");

        if (station != null) {
            zone.identifier(station.optString("id", null));
            zone.name(station.optString("name", null));
        }

        JSONArray forecasts = jsonObject.optJSONArray("forecasts");

        if (forecasts != null) {

            int forecastCount = forecasts.length();
            List<AreaForecast> areaForecastList = new ArrayList<>();

            for (int i = 0; i < forecastCount; i++) {
                // A failure in one entry is printed and skips only that entry. Failures include a
                // non-object element (optJSONObject gives null), a missing raw_text or issuetime
                // (getString throws), or a time that cannot be parsed.
                try {

                    JSONObject forecast = forecasts.optJSONObject(i);
                    AreaForecast.Builder areaForecast = AreaForecast.builder();

                    areaForecast.rawText(forecast.getString("raw_text"));

                    areaForecast.issueTime(DATE_FORMAT.get().parse(forecast.getString("issuetime")));

                    areaForecastList.add(areaForecast.build());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Set whenever the array exists, so an empty or fully failed array gives an empty
            // list.
            zone.forecasts(areaForecastList);
        }

        return zone.build();
    }
}

/*
 * Turns a marine forecast JSON object into a MarineForecast through its builder, copying the
 * header fields and the zone's id and office. The body comes in one of two shapes: a single "text"
 * string, or a "forecast" array of period and text entries. When a "text" key is present, the
 * array is never read.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.MarineZone.MarineForecast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MarineForecastParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseMarineForecast(object);
    }

    public MarineForecast parseMarineForecast(JSONObject obj) {
        MarineForecast.Builder build = MarineForecast.builder();
        build.category(obj.optString("category"));
        build.fileHeader(obj.optString("file_header"));
        build.blockHeader(obj.optString("block_header"));
        build.issueTime(obj.optString("issuetime"));
        JSONObject tmp;
        // Zone fields are set only when "zone" is a JSON object; otherwise they stay at the
        // builder's defaults.
        if ((tmp = obj.optJSONObject("zone")) != null) {
            build.zoneId(tmp.optString("id"));
            build.nwsOffice(tmp.optString("nws_office"));
        }
        if (obj.has("text")) {
            // An explicit JSON null is checked first, so it always yields a null text.
            build.text(obj.isNull("text") ? null : obj.optString("text", null));
        } else {
            JSONArray tmpArray;
            if ((tmpArray = obj.optJSONArray("forecast")) != null) {
                List<MarineForecast.ZoneForecast> forecasts = new ArrayList<>();
                for (int i = 0; i < tmpArray.length(); i++) {
                    JSONObject fcObj;
                    // Array entries that are not objects are skipped, so the list can be shorter
                    // than the array.
                    if ((fcObj = tmpArray.optJSONObject(i)) != null) {
                        MarineForecast.ZoneForecast.Builder zfb = MarineForecast.ZoneForecast.builder();
                        zfb.text(fcObj.optString("text"));
                        zfb.period(fcObj.optString("period"));
                        forecasts.add(zfb.build());
                    }
                }
                build.forecasts(forecasts);
            }
        }
        return build.build();
    }
}

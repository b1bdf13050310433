/*
 * Builds a WindsAndTemperaturesAloft from a zone id and its forecasts. Each forecast's validity
 * window is parsed into Dates with the per-thread DATE_FORMAT, while the issue time and raw text
 * are kept as strings.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Aviation.WindsAndTemperaturesAloft;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a winds aloft zone: zone_id and forecasts[{issuetime, valid_begin, valid_end, raw_text}].
 */
class WindsAndTemperaturesAloftParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseWindsAloft(object);
    }

    public WindsAndTemperaturesAloft parseWindsAloft(JSONObject obj) {
        WindsAndTemperaturesAloft.Builder build = WindsAndTemperaturesAloft.builder();
        build.zoneId(obj.optString("zone_id", null));
        JSONArray tmp;
        // Without a forecasts array the list is never set; an empty array gives an empty list.
        if ((tmp = obj.optJSONArray("forecasts")) != null) {
            List<WindsAndTemperaturesAloft.Forecast> forecasts = new ArrayList<>();
            for (int i = 0; i < tmp.length(); i++) {
                JSONObject forecast = tmp.optJSONObject(i);
                if (forecast == null) {
                    // Entries that are not objects are dropped rather than kept as empty
                    // forecasts.
                    continue;
                }
                WindsAndTemperaturesAloft.Forecast.Builder fb = WindsAndTemperaturesAloft.Forecast.builder();
                fb.issueTime(forecast.optString("issuetime", null));
                fb.rawText(forecast.optString("raw_text", null));
                try {
                    // An unparsable time leaves that time unset; the forecast is kept.
                    fb.validBegin(DATE_FORMAT.get().parse(forecast.optString("valid_begin")));
                    // Reached only if valid_begin parsed, since a ParseException there jumps
                    // straight to the catch and leaves both times unset.
                    fb.validEnd(DATE_FORMAT.get().parse(forecast.optString("valid_end")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                forecasts.add(fb.build());
            }
            build.forecasts(forecasts);
        }
        return build.build();
    }
}

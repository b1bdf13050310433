/*
 * Builds a SIGWX product from JSON: the identifying names come first, then a list of flight
 * levels. Each flight level has a name, a min and max range and two forecast lists, colour and
 * monochrome. parseFlightLevelForecasts handles both lists the same way, turning each entry's
 * times and image link into a Forecast.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Aviation.SIGWX;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SigwxParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseSigwx(object);
    }

    public SIGWX parseSigwx(JSONObject obj) {
        SIGWX.Builder build = SIGWX.builder();
        build.icaoCode(obj.optString("icao_code", null));
        build.name(obj.optString("name",null));
        build.abbreviatedName(obj.optString("abbreviated_name", null));
        JSONArray tmp;
        if ((tmp = obj.optJSONArray("flight_levels")) != null) {
            List<SIGWX.FlightLevel> fls = new ArrayList<>();
            for (int i = 0; i < tmp.length(); i++) {
                SIGWX.FlightLevel.Builder fl = SIGWX.FlightLevel.builder();
                JSONObject flObj = tmp.optJSONObject(i);
                fl.name(flObj.optString("name", null));
                // Missing bounds default to 0.
                fl.min(flObj.optInt("min", 0));
                fl.max(flObj.optInt("max", 0));
                // A missing forecast array passes null to the helper, which then returns null
                // rather than an empty list.
                fl.colorForecasts(parseFlightLevelForecasts(flObj.optJSONArray("color_forecasts")));
                fl.monochromeForecasts(parseFlightLevelForecasts(flObj.optJSONArray("monochrome_forecasts")));
                fls.add(fl.build());
            }
            build.flightLevels(fls);
        }
        return build.build();
    }

    /**
     * Returns null for a null array; otherwise it returns one Forecast per element, in array
     * order.
     */
    private List<SIGWX.FlightLevel.Forecast> parseFlightLevelForecasts(JSONArray array) {
        if (array != null) {
            List<SIGWX.FlightLevel.Forecast> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                SIGWX.FlightLevel.Forecast.Builder b = SIGWX.FlightLevel.Forecast.builder();
                JSONObject tmp = array.optJSONObject(i);
                String tmpString = tmp.optString("issuetime", null);
                // Each field is parsed on its own, so a bad issue time does not stop the valid
                // time or the image from being read. A failure is printed and leaves only that
                // field unset.
                try {
                    b.issueTime((tmpString != null) ? DATE_FORMAT.get().parse(tmpString) : null);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                tmpString = tmp.optString("valid_time", null);
                try {
                    b.validTime((tmpString != null) ? DATE_FORMAT.get().parse(tmpString) : null);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                tmpString = tmp.optString("image", null);
                try {
                    // Double-quote characters are stripped before the URL is built, so a link
                    // wrapped in literal quote marks is unwrapped; a value that is still malformed
                    // is printed and leaves imageUrl unset.
                    b.imageUrl((tmpString != null) ? new URL(tmpString.replaceAll("\"", "")) : null);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                out.add(b.build());
            }
            return out;
        }
        return null;
    }
}

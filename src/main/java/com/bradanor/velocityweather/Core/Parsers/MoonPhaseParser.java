/*
 * Converts a moon-phase JSON object into a MoonPhase. Its type is a sentence-case label mapped
 * from the feed's title-case phase name, and the illumination and last new moon time are optional.
 * Phases outside the eight known names produce null, so callers must handle a missing result.
 */
package com.bradanor.velocityweather.Core.Parsers;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class MoonPhaseParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseMoonPhase(object);
    }

    public MoonPhase parseMoonPhase(JSONObject obj) {
        String phaseDesc = obj.optString("phase");

        if (phaseDesc != null) {
            String type = "No data";

            // Example: "Waxing Gibbous" becomes "Waxing gibbous", while "New" and "Full" pass
            // through unchanged.
            switch (phaseDesc) {
                case "New":
                    type = "New";
                    break;
                case "Full":
                    type = "Full";
                    break;
                case "Waxing Crescent":
                    type = "Waxing crescent";
                    break;
                case "First Quarter":
                    type = "First quarter";
                    break;
                case "Waxing Gibbous":
                    type = "Waxing gibbous";
                    break;
                case "Waning Gibbous":
                    type = "Waning gibbous";
                    break;
                case "Last Quarter":
                    type = "Last quarter";
                    break;
                case "Waning Crescent":
                    type = "Waning crescent";
                    break;
            }

            // The "No data" sentinel marks an unrecognised phase, which skips building entirely.
            if (!TextUtils.equals(type, "No data")) {
                MoonPhase.Builder builder = MoonPhase.builder(type);
                JSONObject illum;
                if ((illum = obj.optJSONObject("illuminated")) != null) {
                    // Illumination is set only when "illuminated" is an object; a missing value
                    // reads as NaN and missing units as null.
                    builder.illuminated(DataValue.build(illum.optDouble("value"), illum.optString("units", null)));
                }
                try {
                    // The last new moon is optional. A missing key or an unparsable date is
                    // swallowed and the field stays unset, while the phase is still returned.
                    builder.lastNewMoon(DATE_FORMAT.get().parse(obj.getString("new_moon")));
                } catch (ParseException | JSONException ignored) {
                }
                return builder.build();
            }
        }

        return null;
    }
}

/*
 * Reads one moon event into a MoonEvent: a time parsed with the shared DATE_FORMAT, plus a rise,
 * transit or set type.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonEvent;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class MoonEventParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseMoonEvent(object);
    }

    public MoonEvent parseMoonEvent(JSONObject obj) {
        try {
            String timeStr = obj.getString("time");
            Date time = DATE_FORMAT.get().parse(timeStr);
            String type = "No data";

            // Any other type string keeps the "No data" label rather than failing.
            switch (obj.getString("type")) {
                case "rise":
                    type = "Rise";
                    break;
                case "transit":
                    type = "Transit";
                    break;
                case "set":
                    type = "Set";
                    break;
            }

            return new MoonEvent(type, time);
        } catch (ParseException | JSONException e) {
            // A missing "time" or "type" key, or a time DATE_FORMAT cannot parse, yields null
            // instead of a partial event.
            return null;
        }
    }
}

package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.NWS.Alert;

import org.json.JSONObject;

/**
 * Reads an NWS alert's code, type, text and valid_end (kept as text); the same keys as a poly alert.
 */
class AlertParser implements Parser {
    @Override
    public Object parse(JSONObject object) {
        return parseAlert(object);
    }

    public Alert parseAlert(JSONObject obj) {
        // Absent keys stay null. valid_end is not parsed into a Date, so it is accepted in any
        // format.
        return Alert.builder()
                .code(obj.optString("code", null))
                .type(obj.optString("type", null))
                .text(obj.optString("text", null))
                .validEnd(obj.optString("valid_end", null))
                .build();
    }
}

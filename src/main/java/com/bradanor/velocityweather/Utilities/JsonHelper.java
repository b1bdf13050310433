package com.bradanor.velocityweather.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON look-ups
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * Searches the object and everything nested in it (objects and arrays), depth first, for an
     * object held under the key.
     * @return the first such object found, or null
     */
    public static JSONObject recursiveObjectForKey(JSONObject object, String key) {
        // The key's own value is checked before anything nested, so a direct match wins over a
        // deeper one met earlier in key order.
        JSONObject found = object.optJSONObject(key);
        Iterator<String> keys = object.keys();
        while (found == null && keys.hasNext()) {
            // Stops at the first nested match; which match counts as first follows the object's
            // key iteration order.
            found = recursiveObjectForKey(object.opt(keys.next()), key);
        }
        return found;
    }

    private static JSONObject recursiveObjectForKey(Object value, String key) {
        if (value instanceof JSONObject) {
            return recursiveObjectForKey((JSONObject) value, key);
        }
        // Arrays are searched element by element; strings, numbers and null give null.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                JSONObject found = recursiveObjectForKey(array.opt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

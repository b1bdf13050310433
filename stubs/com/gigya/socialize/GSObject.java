// Stand-in for the Gigya socialize SDK's GSObject (not served): a JSON object of request or response
// fields. Reading a missing key throws, as the app expects.
package com.gigya.socialize;

import org.json.JSONException;
import org.json.JSONObject;

public class GSObject {
    private final JSONObject json;

    public GSObject() {
        this(new JSONObject());
    }

    private GSObject(JSONObject json) {
        this.json = json;
    }

    public void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean containsKey(String key) {
        return json.has(key);
    }

    public String getString(String key) throws GSKeyNotFoundException {
        if (!json.has(key))
            throw new GSKeyNotFoundException(key);
        return json.optString(key);
    }

    public int getInt(String key) throws GSKeyNotFoundException {
        if (!json.has(key))
            throw new GSKeyNotFoundException(key);
        return json.optInt(key);
    }

    public GSObject getObject(String key) throws GSKeyNotFoundException {
        JSONObject o = json.optJSONObject(key);
        if (o == null)
            throw new GSKeyNotFoundException(key);
        return new GSObject(o);
    }

    public String toJsonString() {
        return json.toString();
    }
}

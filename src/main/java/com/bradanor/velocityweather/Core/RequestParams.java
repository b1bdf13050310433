package com.bradanor.velocityweather.Core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The query parameters of an API request, kept in insertion order.
 * put() replaces any value held under the key; add() appends one more value for it.
 */
public class RequestParams {

    private final LinkedHashMap<String, List<String>> values = new LinkedHashMap<>();

    public RequestParams() {
    }

    /**
     * Each entry becomes a parameter with one value, in the source map's iteration order.
     */
    public RequestParams(Map<String, String> source) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A copy that can be changed without touching the original
     */
    public RequestParams(RequestParams source) {
        for (Map.Entry<String, List<String>> entry : source.values.entrySet()) {
            // Each key gets a fresh list. If only the map were copied, add() on one object would
            // append to the other object's list.
            values.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    public void put(String key, String value) {
        List<String> list = new ArrayList<>();
        list.add(value);
        values.put(key, list);
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    /**
     * String.valueOf gives, for example, "1.5" for 1.5f and "1.0E10" for 1e10f.
     */
    public void put(String key, float value) {
        put(key, String.valueOf(value));
    }

    public void add(String key, String value) {
        List<String> list = values.get(key);
        // The first add() for a key creates its list and places the key at the end of the order,
        // as put() does for a new key.
        if (list == null) {
            list = new ArrayList<>();
            values.put(key, list);
        }
        list.add(value);
    }

    /**
     * @return the URL-encoded query ("a=1&b=2"), empty when there are no parameters
     */
    String toQueryString() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                for (String value : entry.getValue()) {
                    // The separator goes only between pairs, so there is never a leading or
                    // trailing '&'.
                    if (query.length() > 0) {
                        query.append('&');
                    }
                    // URLEncoder uses form encoding, so "a b" becomes "a+b". A null value gives
                    // "key=" with nothing after it.
                    query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 is always there
        }
        return query.toString();
    }
}

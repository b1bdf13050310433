package com.sybemex.forecastsdk.interfaces;

import org.json.JSONObject;

/**
 * Result of a server call: the response JSON (may be null) or the error.
 */
public interface PostCompletionHandler {

    public void onSuccess(JSONObject response);
    /**
     * Called instead of onSuccess when the call fails.
     */
    public void onFailure(Throwable error);
}

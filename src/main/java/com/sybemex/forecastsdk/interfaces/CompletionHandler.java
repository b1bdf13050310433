package com.sybemex.forecastsdk.interfaces;

/**
 * Result of an asynchronous operation with no value.
 */
public interface CompletionHandler {

    public void onSuccess();
    /**
     * Called instead of onSuccess; error describes what failed.
     */
    public void onFailure(Throwable error);
}

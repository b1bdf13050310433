package com.sybemex.forecastsdk.interfaces;

/**
 * Result of provisioning alerts access keys: the key and its secret, or the error.
 */
public interface AccessKeysCompletionHandler {

    public void onSuccess(String accessKey, String secret);
    /**
     * Called instead of onSuccess when provisioning fails; no key is given then.
     */
    public void onFailure(Throwable error);
}

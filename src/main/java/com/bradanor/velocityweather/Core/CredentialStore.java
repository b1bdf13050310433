package com.bradanor.velocityweather.Core;

/**
 * Holds an API key and secret; both are null until set.
 */
public class CredentialStore {

    private volatile String key;
    private volatile String secret;

    /**
     * Synchronized so two setters never interleave. The getters read each volatile field on its
     * own, without the lock.
     */
    public synchronized void setKeyAndSecret(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }
}

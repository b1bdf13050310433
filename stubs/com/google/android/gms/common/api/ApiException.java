// Stand-in for Google Play services' ApiException (play-services-basement).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * Never set here, so 0; the real one reads it from its Status.
     */
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }
}

// Stand-in for the Gigya socialize SDK's GSResponseListener (not served).
package com.gigya.socialize;

public interface GSResponseListener {
    void onGSResponse(String method, GSResponse response, Object context);
}

// Stand-in for the Gigya socialize SDK's GSLoginUIListener (not served).
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;

public interface GSLoginUIListener {
    void onLogin(String provider, GSObject user, Object context);

    void onLoad(Object context);

    void onError(GSResponse response, Object context);

    void onClose(boolean canceled, Object context);
}

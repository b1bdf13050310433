// Stand-in for the Gigya socialize SDK's GSAPI (not served). There is no Gigya account service here,
// so every user is unknown: sign-in requests are refused (error 403042, no data) and the login UI
// reports an error, each on the main thread. Other requests are answered with the same error.
package com.gigya.socialize.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSLoginUIListener;

public class GSAPI {
    public enum LoginBehavior {
        WEBVIEW_DIALOG
    }

    static final int UNKNOWN_USER = 403042;

    private static final GSAPI INSTANCE = new GSAPI();

    private final GSSession session = new GSSession();

    public static GSAPI getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String apiKey) {
    }

    public void setLoginBehavior(LoginBehavior behavior) {
    }

    public void sendRequest(String method, GSObject params, boolean useHttps,
                            GSResponseListener listener, Object context) {
        // Every request gets error 403042, where Gigya would send it to its servers.
        refuse(method, listener, context);
    }

    public void login(Activity activity, GSObject params, GSResponseListener listener, Object context) {
        refuse("login", listener, context);
    }

    public void showLoginUI(GSObject params, final GSLoginUIListener listener, final Object context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new GSResponse(UNKNOWN_USER, new GSObject()), context);
            }
        });
    }

    public void logout() {
    }

    public GSSession getSession() {
        return session;
    }

    private static void refuse(final String method, final GSResponseListener listener, final Object context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGSResponse(method, new GSResponse(UNKNOWN_USER, new GSObject()), context);
            }
        });
    }
}

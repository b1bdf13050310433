// Stand-in for Google Cast's SessionManager (play-services-cast-framework). No Cast device exists
// here: there is never a current session and no session event ever happens.
package com.google.android.gms.cast.framework;

public class SessionManager {
    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return null;
    }

    public void addSessionManagerListener(SessionManagerListener<? extends Session> listener) {
    }

    public void removeSessionManagerListener(SessionManagerListener<? extends Session> listener) {
    }
}

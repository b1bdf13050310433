// Stand-in for the Gigya socialize SDK's GSSession (not served): the sign-in stand-in never signs
// anyone in, so the session is never valid.
package com.gigya.socialize.android;

public class GSSession {
    GSSession() {
    }

    public boolean isValid() {
        return false;
    }
}

// Stand-in for Google Play services' Tasks API (play-services-tasks).
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}

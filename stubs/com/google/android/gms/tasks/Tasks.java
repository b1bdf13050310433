// Stand-in for Google Play services' Tasks API (play-services-tasks): finished tasks for the other
// stand-ins to hand out.
package com.google.android.gms.tasks;

public final class Tasks {
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result);
    }
}

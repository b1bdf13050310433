// Stand-in for Google Cast's CastButtonFactory (play-services-cast-framework). No Cast device exists
// here, so the route buttons are left as they are: there is nothing to route to.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    }
}

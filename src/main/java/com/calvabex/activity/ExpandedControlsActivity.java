/*
 * Hosts the Cast expanded-controls layout under a toolbar whose navigation icon acts like the back
 * key. On creation it logs a Chromecast event to two analytics services. Each time it resumes, it
 * closes itself if no cast session is connected or connecting. Back returns the "resume_video"
 * flag as false to the caller.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

/**
 * An activity to illustrate how to show a customized expanded controller
 */
public class ExpandedControlsActivity extends AppCompatActivity {

    private static final String TAG = "ExpandedControlsActvty";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cast_expanded_controls);

        Toolbar lToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar() can
        // return it below.
        setSupportActionBar(lToolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (getSupportActionBar() != null) {
            // Set the Action bar to enable the Home Icon and set it to
            // behave as an "Up"
            (getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        lToolbar.setTitle("");
        // The navigation icon is routed through onBackPressed, so it sets the same result as the
        // hardware back key.
        lToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Analytics failures are printed and ignored so they cannot stop the activity from
        // opening.
        try {
            String lPageFrom = TAG;
            String lDescription = "Casting the videos";


            Analytics.logEvent("Chromecast", lDescription, lPageFrom + " Infront");
            WhizGoogleAnalytics.logEvent("Chromecast", "Casting the video", lPageFrom + " Infront");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        CastContext lContext = CastContext.getSharedInstance(this);
        SessionManager lSessionManager = lContext.getSessionManager();
        CastSession lSession = lSessionManager.getCurrentCastSession();
        // For example, a session that exists but has dropped, being neither connected nor
        // connecting, finishes the activity just like a missing session.
        if (lSession == null || (!lSession.isConnected() && !lSession.isConnecting())) {
            finish(); //If no connection exit this activity.
        }
        // The super call still runs after finish(), as the activity lifecycle requires.
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        getMenuInflater().inflate(R.menu.browse, menu);
        MenuItem lMenuItem = menu.findItem(R.id.media_route_menu_item);
        // The route button is tinted before CastButtonFactory attaches it to the shared cast
        // context.
        MediaRouteButton lRouteButton = (MediaRouteButton) MenuItemCompat.getActionView(lMenuItem);
        UIUtils.setAppColor(this, lRouteButton, false);
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Result code 0 with "resume_video" set to false is delivered to the activity that started
        // this one for a result.
        setResult(0, new Intent().putExtra("resume_video", false));
        super.onBackPressed();
    }
}

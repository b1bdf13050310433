/*
 * Base activity that logs lifecycle steps, feeds analytics and shows a foreground ad when the app
 * comes back after being left without in-app navigation. Two static flags are shared by every
 * instance. Each navigation path (startActivity, startActivityForResult, back, finish) sets
 * leaveCalled before the stop happens. onStop turns a stop with no such call and no configuration
 * change into isHomeButtonPressed, and the next onResume consumes that flag to show the ad once.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calvabex.ads.ForegroundAd;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

public class MFFragmentActivity extends FragmentActivity {

    /**
     * Only phones are locked to portrait; a failure to set the orientation is printed and ignored,
     * so the activity keeps running.
     */
    protected void setPortraitOnlyOnPhone() {
        if (MFApp.isPhone()) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log(getClass().getSimpleName() + "::onCreate()");
        // requestWindowFeature must run before any content view is set, so subclasses need to call
        // super.onCreate before setContentView.
        if (UIUtils.isKindleFire()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Static so the flags are shared across instances rather than held per activity.
     */
    public static boolean leaveCalled = false;
    public static boolean isHomeButtonPressed = false;

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log(getClass().getSimpleName() + "::onResume()");
        Analytics.logPageView((String) getTitle());
        ComScoreAnalytics.onActivityResume();
        if (isHomeButtonPressed) {
            // Cleared before the ad is shown so a single return produces one ad.
            isHomeButtonPressed = false;
            ForegroundAd.getInstance(this).showForegroundAd(this, false);
        } else {
            Log.d("Foreground Ad", "Home is not pressed.");
        }
    }

    @Override
    protected void onPause() {
        ComScoreAnalytics.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.log(getClass().getSimpleName() + "::onStart()");
        MFActivity.setVisible(this, true);
        Analytics.startTracking(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // Marking the leave here means the stop this navigation causes is not mistaken for the
        // user leaving the app.
        isHomeButtonPressed = false;
        leaveCalled = true;
        Log.d("Foreground Ad", "Leave called true startActivity.");
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        isHomeButtonPressed = false;
        leaveCalled = true;
        Log.d("Foreground Ad", "Leave called true startActivityForResult.");
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        isHomeButtonPressed = false;
        leaveCalled = true;
        Log.d("Foreground Ad", "Leave called true onBackPressed.");
        super.onBackPressed();
    }

    @Override
    public void finish() {
        isHomeButtonPressed = false;
        leaveCalled = true;
        Log.d("Foreground Ad", "Leave called true finish.");
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Rotation makes getChangingConfigurations nonzero, so no flag is set; switching to
        // another app gives leaveCalled false and zero, so the flag is set.
        if (!leaveCalled && getChangingConfigurations() == 0) {
            isHomeButtonPressed = true;
            Log.d("Foreground Ad", "Home is pressed.");
        }
        // Reset on every stop so the next stop is judged only by calls made after it.
        leaveCalled = false;
        Utils.log(getClass().getSimpleName() + "::onStop()");
        MFActivity.setVisible(this, false);
        Analytics.stopTracking(this);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void showToastOnUiThread(final String msg) {
        // Captured because inside the Runnable, this refers to the Runnable, not the activity.
        final Context context = this;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}

/*
 * A base activity that logs each lifecycle step, reports page views and tracking to the analytics
 * helpers, and counts started activities in a static counter. It tells a return from outside the
 * app apart from in-app navigation: each start, back press and finish sets the shared leaveCalled
 * flag, and an onStop without that flag marks isHomeButtonPressed, so the next onResume shows a
 * foreground ad, except in PlayerActivity. Subclasses also get toast helpers, one of which posts
 * to the UI thread.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calvabex.ads.ForegroundAd;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

public class MFActivity extends AppCompatActivity {
    /**
     * This is not called here; subclasses opt in to the portrait lock on phones.
     */
    protected void setPortraitOnlyOnPhone() {
        if(MFApp.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log(getClass().getSimpleName() + "::onCreate()");
        // When UIUtils.isKindleFire() is true, the title bar is dropped and the window is made
        // fullscreen.
        if(UIUtils.isKindleFire()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * This is static and shared by all activities: it is set whenever one of them starts another
     * activity, goes back or finishes, and it is read and cleared in onStop.
     */
    public static boolean leaveCalled = false;
    private boolean isHomeButtonPressed = false;

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log(getClass().getSimpleName() + "::onResume()");
        Analytics.logPageView((String) getTitle());
        ComScoreAnalytics.onActivityResume();
        // A stop not preceded by in-app navigation counts as leaving the app, so the ad shows once
        // when the user comes back, and PlayerActivity never shows it.
        if(isHomeButtonPressed && !(this instanceof PlayerActivity)) {
            isHomeButtonPressed = false;
            ForegroundAd.getInstance(this).showForegroundAd(this, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.log(getClass().getSimpleName() + "::onStart()");
        setVisible(this, true);
        Analytics.startTracking(this);
    }

    @Override
    public void startActivity(Intent intent) {
        isHomeButtonPressed = false;
        leaveCalled = true;
        super.startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // leaveCalled is cleared after each stop, so the next stop without navigation counts as
        // leaving the app.
        if(!leaveCalled) {
            isHomeButtonPressed = true;
        }
        leaveCalled = false;
        Utils.log(getClass().getSimpleName() + "::onStop()");
        setVisible(this, false);
        Analytics.stopTracking(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.log(getClass().getSimpleName() + "::onPause()");
        ComScoreAnalytics.onActivityPause();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        isHomeButtonPressed = false;
        leaveCalled = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        isHomeButtonPressed = false;
        leaveCalled = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.log(getClass().getSimpleName() + "::onDestroy()");
    }

    @Override
    public void finish() {
        isHomeButtonPressed = false;
        leaveCalled = true;
        super.finish();
    }

    /**
     * Incremented in onStart and decremented in onStop through setVisible, so it counts started
     * activities; zero means none is on screen.
     */
    private static int mVisibleActivityCount = 0;

    public static void setVisible(Activity context, boolean isVisible) {
        if(isVisible) {
            mVisibleActivityCount++;
        } else {
            mVisibleActivityCount--;
        }
    }

    public static int getVisibilityCount() {
        return mVisibleActivityCount;
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the toast to the UI thread so worker threads can call it.
     */
    public void showToastOnUiThread(final String msg) {
        final Context context = this;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}

package com.sybemex.forecastsdk.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.sybemex.forecastsdk.controllers.GPSManager;

/**
 * Base for the app's activities; every lifecycle entry point closes the process when no GPS
 * manager instance exists, so subclasses can rely on one.
 */
public class BaseActivity extends AppCompatActivity {

    protected ProgressDialog progress;

    public BaseActivity() {

    }

    /**
     * Shown through presentError, so it is skipped while the activity is not running.
     */
    protected void presentSuccess(String message) {
        presentError("Success", message);
    }

    protected void presentSuccess(String title, String message) {
        // just use presentError, as will display the messages - nothing wrong with that
        presentError(title, message);
    }

    protected void presentError(String message) {
        presentError("Error", message);
    }

    /**
     * Dropped silently when isRunning reports false, which avoids building a dialog for an
     * activity that is no longer in the foreground.
     */
    protected void presentError(String title, String message) {

        if (!isRunning()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Unlike the string overloads this never checks isRunning; the message is whatever getMessage
     * returns, possibly null.
     */
    protected void presentError(Throwable error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Error")
                .setMessage(error.getMessage())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a GPS manager instance the app can't run, so shut it down
        if (GPSManager.isInstanceNull()) {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity stopped so later dialog and progress calls return early.
        stopRunning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a GPS manager instance the app can't run, so shut it down
        if (GPSManager.isInstanceNull()) {
            finish();
            System.exit(0);
        }
        // Since we are the foreground activity, we might need to handle location
        // access permissions.
        GPSManager.getInstance().refreshPermissionStatus();

        setRunning();
    }

    //place methods to be overridden by subclasses
    public boolean isRunning() {
        return true;
    }

    public void setRunning() {
    }

    public void stopRunning() {
    }

    /**
     * When not running the dialog is left in place and the field keeps its reference.
     */
    protected void hideProgress() {
        if (!isRunning()) {
            return;
        }
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Overwrites any earlier dialog reference without dismissing it, so pair each call with
     * hideProgress.
     */
    protected void showProgress() {
        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.show();
    }
}

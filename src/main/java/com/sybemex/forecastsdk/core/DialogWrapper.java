/*
 * Shows a DialogFragment in one of two ways, chosen by the static fullScreenPreferred flag. One
 * way is an ordinary floating dialog on the caller's fragment manager. The other wraps the dialog
 * inside this activity, which the caller launches with the fragment's class name and argument
 * bundle as intent extras. In the wrapped path, onCreate rebuilds the fragment from those extras
 * and adds it to the layout under the tag "wrapped_dialog". endDialog closes either kind: it
 * checks which activity hosts the dialog and returns the result either as the activity result or
 * straight to the target fragment.
 */
package com.sybemex.forecastsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sybemex.forecastsdk.R;

/**
 * An activity that wraps a dialog fragment as a container fragment within its layout, so the
 * dialog is shown full screen instead of as a floating dialog.
 */
public class DialogWrapper extends FragmentActivity {

    /**
     * Whether dialogs are started wrapped in this activity (full screen) or as normal dialogs.
     */
    public static boolean fullScreenPreferred = true;

    /**
     * Launches this activity for a result; once the hosted dialog calls endDialog, the result
     * comes back to the caller's onActivityResult with requestCode.
     */
    public static void startWrappedDialogForResult(Fragment caller,
                                                   final Bundle args,
                                                   final Class<? extends DialogFragment> fragmentClass,
                                                   final int requestCode) {

        // The caller must be attached to an activity, since that activity is the intent's context.
        FragmentActivity context = caller.getActivity();
        final Intent dialogIntent = new Intent(context, DialogWrapper.class);
        // These two extras are the keys onCreate reads to rebuild the fragment in the new
        // activity.
        dialogIntent.putExtra("args", args);
        dialogIntent.putExtra("fragmentName", fragmentClass.getName());
        // Starting from the fragment rather than its activity sends the result to the fragment's
        // own onActivityResult.
        caller.startActivityForResult(dialogIntent, requestCode);

    }

    public static void startNormalDialogForResult(Fragment caller,
                                                  final Bundle args,
                                                  Class<? extends DialogFragment> fragmentClass,
                                                  int requestCode,
                                                  String tag) {

        FragmentActivity context = caller.getActivity();
        FragmentManager fm = context.getSupportFragmentManager();

        DialogFragment dialogFragment = (DialogFragment) DialogFragment.instantiate(
                context, fragmentClass.getName(), args);
        // The target fragment and request code are what endDialog uses to hand the result back
        // when the dialog is not wrapped.
        dialogFragment.setTargetFragment(caller, requestCode);
        dialogFragment.show(fm, tag);

    }

    /**
     * Picks the wrapped or floating path from fullScreenPreferred; tag is used only by the
     * floating path.
     */
    public static void startDialogForResult(final Fragment caller,
                                            final Bundle args,
                                            final Class<? extends DialogFragment> fragmentClass,
                                            final int requestCode,
                                            final String tag) {

        if (fullScreenPreferred) {
            startWrappedDialogForResult(caller, args, fragmentClass, requestCode);
        } else {
            startNormalDialogForResult(caller, args, fragmentClass, requestCode, tag);
        }

    }

    /**
     * Same launch as startWrappedDialogForResult but through startActivity, so no result reaches
     * the caller.
     */
    public static void startWrappedDialog(Fragment caller, final Bundle args, final Class<? extends DialogFragment> fragmentClass
    ) {

        FragmentActivity context = caller.getActivity();
        final Intent dialogIntent = new Intent(context, DialogWrapper.class);
        dialogIntent.putExtra("args", args);
        dialogIntent.putExtra("fragmentName", fragmentClass.getName());
        caller.startActivity(dialogIntent);

    }

    /**
     * No target fragment is set here, so endDialog on this dialog only dismisses it and delivers
     * no result.
     */
    public static void startNormalDialog(Fragment caller,
                                         final Bundle args,
                                         Class<? extends DialogFragment> fragmentClass,
                                         String tag) {

        FragmentActivity context = caller.getActivity();
        FragmentManager fm = context.getSupportFragmentManager();

        DialogFragment dialogFragment = (DialogFragment) DialogFragment.instantiate(
                context, fragmentClass.getName(), args);
        dialogFragment.show(fm, tag);

    }

    public static void startDialog(Fragment caller,
                                   final Bundle args,
                                   final Class<? extends DialogFragment> fragmentClass,
                                   final String tag) {

        if (fullScreenPreferred) {
            startWrappedDialog(caller, args, fragmentClass);
        } else {
            startNormalDialog(caller, args, fragmentClass, tag);
        }

    }

    /**
     * The flag is static, so changing it affects every later start call in the process.
     */
    public static void setFullScreenPreferred(boolean preferred) {
        fullScreenPreferred = preferred;
    }

    /**
     * Closes a dialog opened by any of the start methods, choosing the return path from the
     * activity that hosts it.
     */
    public static void endDialog(DialogFragment dialog, int resultCode, Intent data) {

        Activity dialogHost = dialog.getActivity();
        if (dialogHost instanceof DialogWrapper) {

            // The result is set before finish so that it reaches whoever started this wrapper.
            dialogHost.setResult(resultCode, data);
            dialogHost.finish();

        } else {

            // A dialog opened by startNormalDialog has no target, so it is only dismissed.
            Fragment target = dialog.getTargetFragment();
            if (target != null) {
                // Called directly with the request code saved by setTargetFragment, e.g.
                // requestCode 7 passed to startNormalDialogForResult comes back here as 7.
                target.onActivityResult(dialog.getTargetRequestCode(), resultCode, data);
            }
            dialog.dismiss();

        }
    }

    /**
     * Implemented by a hosted fragment that needs to know when the user leaves the wrapper with
     * the back button.
     */
    public interface WrappedDialog {
        void onWrapperExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must contain R.id.menu_frame, the container the fragment is added into.
        setContentView(R.layout.menu_frame);

        FragmentManager fm = getSupportFragmentManager();

        // Add the fragment on initial activity setup
        if (fm.findFragmentByTag("wrapped_dialog") != null) {
            // It already exists and has already handled arguments, probably because of screen rotation.
            return;
        }

        final Intent dialogIntent = getIntent();
        // A starting intent without an "args" bundle gets an empty one.
        final Bundle extraArgs = dialogIntent.getBundleExtra("args");
        final Bundle args = extraArgs != null ? extraArgs : new Bundle();
        // Lets the fragment know it is hosted full screen; this writes into the bundle taken from
        // the intent.
        args.putBoolean("fullScreen", true);
        // The fragment class comes from the fragmentName extra set by the start methods.
        DialogFragment dialogFragment =
                (DialogFragment) DialogFragment.instantiate(
                        this,
                        dialogIntent.getStringExtra("fragmentName"),
                        args
                );

        FragmentTransaction ft = fm.beginTransaction();
        // This tag is what the rotation check above and onBackPressed look up.
        ft.add(R.id.menu_frame, dialogFragment, "wrapped_dialog");
        ft.commit();
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag("wrapped_dialog");
        // The fragment is told before super.onBackPressed closes the wrapper; a caller waiting for
        // a result gets the default RESULT_CANCELED unless onWrapperExit sets one.
        if (dialog instanceof WrappedDialog) {
            WrappedDialog wrappedDialog = (WrappedDialog) dialog;
            wrappedDialog.onWrapperExit();
        }
        super.onBackPressed();

    }


}

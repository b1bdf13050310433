package com.calvabex.activity;

import android.app.DialogFragment;

/**
 * Base class of the app's framework dialog fragments (the rate-the-app dialogs).
 */
public class MFDialogFragment extends DialogFragment {
}

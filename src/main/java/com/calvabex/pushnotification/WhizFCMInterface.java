/*
 * Reads and writes three on/off push notification settings (overall push, sound and vibration)
 * through ConfigPrefs.UserPrefs, logging each call via Utils.logPush. Each setter stores one of
 * two integer resources, and each getter reads true for any stored value except -1. A new
 * UserPrefs is built from the Context on every call, so the class keeps no state and calls need no
 * order.
 */
package com.calvabex.pushnotification;

import android.content.Context;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

public class WhizFCMInterface {

    /**
     * Only a stored -1 reads as false; for example, a stored 0 or 1 both give true.
     */
    public static boolean isPushEnabled(Context context){
        Utils.logPush("WhizFCMInterface.isPushEnabled()");
        return (new ConfigPrefs.UserPrefs(context).getWhizPushEnabled() != -1);
    }

    /**
     * The number written comes from the app's resources, R.integer.pushEnabled or pushDisabled,
     * not from a constant here.
     */
    public static void setPushEnabled(Context context, boolean state){
        Utils.logPush("WhizFCMInterface.setPushEnabled() " + state);
        new ConfigPrefs.UserPrefs(context).setWhizPushEnabled((state) ?
                context.getResources().getInteger(R.integer.pushEnabled) :
                context.getResources().getInteger(R.integer.pushDisabled));
    }

    /**
     * Uses the same -1 test as isPushEnabled, applied to the sound setting.
     */
    public static boolean isSoundEnabled(Context context){
        Utils.logPush("WhizFCMInterface.isSoundEnabled()");
        return (new ConfigPrefs.UserPrefs(context).getWhizPushSoundEnabled() != -1);
    }

    public static void setSoundEnabled(Context context, boolean state){
        Utils.logPush("WhizFCMInterface.setSoundEnabled() " + state);
        new ConfigPrefs.UserPrefs(context).setWhizPushSoundEnabled((state) ?
                context.getResources().getInteger(R.integer.pushEnabled) :
                context.getResources().getInteger(R.integer.pushDisabled));
    }

    /**
     * Uses the same -1 test, applied to the vibration setting.
     */
    public static boolean isVibrationEnabled(Context context){
        Utils.logPush("WhizFCMInterface.isVibrationEnabled()");
        return (new ConfigPrefs.UserPrefs(context).getWhizPushVibrationEnabled() != -1);
    }

    public static void setVibrationEnabled(Context context, boolean state){
        Utils.logPush("WhizFCMInterface.setVibrationEnabled()" + state);
        new ConfigPrefs.UserPrefs(context).setWhizPushVibrationEnabled((state) ?
                context.getResources().getInteger(R.integer.pushEnabled) :
                context.getResources().getInteger(R.integer.pushDisabled));
    }

}

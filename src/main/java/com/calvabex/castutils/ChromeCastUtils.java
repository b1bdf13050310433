package com.calvabex.castutils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.PlayServices;

/**
 *   Useful methods concerning Chromecast.
 */
public class ChromeCastUtils
    {
    /**
     *   Set up the Chromecast button in the activity's menu bar.
     *
     *   @param activity     Chromecast button is displayed in this activity's menu bar.
     *   @param useAppColor  If true, apply to button the color set by user as app color.
     *
     *   @return  The button, which can be shown/hidden as wanted, or null on failure.
     */
    public static MediaRouteButton setUpChromecastButton(Activity activity, boolean useAppColor)
        {
        try
            {
            // Throws ClassCastException if the view with this id is not a MediaRouteButton, and
            // the catch below then returns null. If the id is absent, findViewById returns null
            // and the null button fails in the calls below.
            MediaRouteButton button = (MediaRouteButton)activity.findViewById(R.id.media_route_button);
            UIUtils.setAppColor(activity, button, useAppColor);

            // Links the button to the cast framework's route selector. Only after this does the
            // button appear and react when cast devices are found.
            CastButtonFactory.setUpMediaRouteButton(activity, button);
            return button;
            }
        catch (Exception e)
            {
            // Any failure, including a missing button or no Play Services, leaves the activity
            // without a cast button rather than crashing it.
            e.printStackTrace();
            return null;
            }
        }

    /**
     *   Return true if Chromecast option available and Google Play Services available.
     *
     *   @param context  A context.
     *
     *   @return  True if Chromecast can be used.
     */
    public static boolean isChromeCastConfigured(Context context)
        {
        // Both conditions must hold. The resource flag turns casting off per build, and without
        // Play Services CastContext cannot be obtained.
        return context.getResources().getBoolean(R.bool.useChromeCast) &&
               PlayServices.available(context);
        }

    /**
     *   Set the cast state listener.
     *
     *   @param context           A context (e.g. activity).
     *   @param castStateListener Cast state listener instance.
     */
    public static void setCastStateListener(Context context, CastStateListener castStateListener)
        {
        try
            {
            // When casting is not configured this is a silent no-op, so callers need not check
            // first. The remove methods mirror this, so add and remove stay paired.
            if (isChromeCastConfigured(context))
                {
                CastContext cc = CastContext.getSharedInstance(context);
                cc.addCastStateListener(castStateListener);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     *   Remove the cast state listener.
     *
     *   @param context           A context (e.g. activity).
     *   @param castStateListener Cast state listener instance to remove.
     */
    public static void removeCastStateListener(Context context, CastStateListener castStateListener)
        {
        try
            {
            // Must use the same configuration test as setCastStateListener. Otherwise a listener
            // could be added but never removed.
            if (isChromeCastConfigured(context))
                {
                CastContext cc = CastContext.getSharedInstance(context);
                cc.removeCastStateListener(castStateListener);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     *   Set the Chromecast session manager listener.
     *
     *   @param context          A context (e.g. activity).
     *   @param sessionListener  The listener instance.
     */
    public static void setSessionManagerListener(Context context, SessionManagerListener sessionListener)
        {
        try
            {
            // Only registers when casting is configured. This avoids calling
            // CastContext.getSharedInstance on devices where it would throw.
            if (isChromeCastConfigured(context))
                {
                CastContext cc = CastContext.getSharedInstance(context);
                SessionManager sessionManager = cc.getSessionManager();
                sessionManager.addSessionManagerListener(sessionListener);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     *   Remove the session manager listener.
     *
     *   @param context          A context (e.g. activity).
     *   @param sessionListener  The listener instance to remove.
     */
    public static void removeSessionManagerListener(Context context, SessionManagerListener sessionListener)
        {
        try
            {
            if (isChromeCastConfigured(context))
                {
                CastContext cc = CastContext.getSharedInstance(context);
                SessionManager sessionManager = cc.getSessionManager();
                sessionManager.removeSessionManagerListener(sessionListener);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    }

/*
 * Runs the SDK's one-way startup sequence as a state machine held in a single shared instance.
 * beginStarttup records the activity and skip flags and calls nextStep. nextStep tells the
 * delegate which step just finished, advances the state in a fixed order and runs that step's
 * action. Each action ends by calling nextStep again, either directly, from an asynchronous
 * callback, from a GPS listener event or from a timeout. The chain stops at PRESENT_UI, which
 * hands control back through startupComplete. Along the way it loads managers, sets up the server
 * token and alerts, maintains saved locations, gets location permission and a first fix, and
 * fetches weather, with several steps skippable by flags or server settings.
 */
package com.sybemex.forecastsdk.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registered as a GPS listener during the GPS steps, so permission results, fixes and service
 * stops can resume the chain.
 */
public class StartupManager implements GPSManagerListener {

    /**
     * Null is allowed; notifications are then skipped without changing how the steps advance.
     */
    public StartupManagerDelegate delegate;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile StartupManager instance;
    /**
     * Names the step whose action is running, while the delegate is told about the step being
     * left.
     */
    private StartupState state = StartupState.INITIALIZE;
    /**
     * The four skip flags are replaced on every beginStarttup call and must not be null, since
     * they are unboxed in plain boolean tests.
     */
    private Boolean skipAlerts = false;
    private Boolean skipGPSRequest = false;
    private Boolean skipGPSStart = false;
    private Boolean skipWeatherFetch = false;
    private Boolean receivedGPS = false;
    /**
     * Kept for the runtime permission request in queryGPS; context is its application context,
     * used for preferences and toasts.
     */
    private Activity activity;
    private Context context;
    private Timer timer;

    // one month, in seconds
    private long refreshTimer = 60L * 60L * 24L * 30L;
    // update the subscription list for these FAV locs 1/hr (in seconds)
    private long fixSubsRefreshTime = 60L * 60L;

    /**
     * Lazily creates the one shared instance. The outer null check avoids locking once the
     * instance exists, and the inner check stops two threads that both saw null from creating two
     * instances.
     */
    public static StartupManager getInstance() {
        if (instance == null) {
            synchronized (StartupManager.class) {
                if (instance == null) {
                    instance = new StartupManager();
                }
            }
        }
        return instance;
    }

    public void beginStarttup(final Activity activity) {
        // Runs every step with no skips.
        beginStarttup(activity, false, false, false, false);
    }

    /**
     * Resets to INITIALIZE and starts the chain at once, so initComplete is reported and LOAD
     * begins before this call returns. The instance is shared, so a second call replaces the
     * activity and flags used by any steps still pending.
     */
    public void beginStarttup(final Activity activity, final Boolean skipAlerts, final Boolean skipGPSRequest, final Boolean skipGPSStart, final Boolean skipWeatherFetch) {
        state = StartupState.INITIALIZE;

        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.skipAlerts = skipAlerts;
        this.skipGPSRequest = skipGPSRequest;
        this.skipGPSStart = skipGPSStart;
        this.skipWeatherFetch = skipWeatherFetch;

        this.initializeManagers(this.context);
    }

    /**
     * Reports the step being left, then advances one step. The order here sets the sequence, not
     * the enum's declaration order, so GENERATE_FM runs right after LOAD and before the alert
     * steps. PRESENT_UI does not move.
     */
    private void moveToNextStep() {
        this.notifyUpdate(this.state);

        switch (state) {
            case INITIALIZE:
                state = StartupState.LOAD;
                break;
            case LOAD:
                state = StartupState.GENERATE_FM;
                break;
            case GENERATE_FM:
                state = StartupState.REGISTER_ALERTS;
                break;
            case REGISTER_ALERTS:
                state = StartupState.ENABLE_ALERTS;
                break;
            case ENABLE_ALERTS:
                state = StartupState.UPDATE_SUBSCRIPTIONS;
                break;
            case UPDATE_SUBSCRIPTIONS:
                state = StartupState.QUERY_GPS;
                break;
            case QUERY_GPS:
                state = StartupState.START_GPS;
                break;
            case START_GPS:
                state = StartupState.FETCH_WEATHER;
                break;
            case FETCH_WEATHER:
                state = StartupState.PRESENT_UI;
                break;
            case PRESENT_UI:
                break;
        }
    }

    /**
     * Each action must end by calling nextStep exactly once, synchronously or from a callback, or
     * the chain stalls or skips a step. For example, from LOAD this reports loadComplete, moves to
     * GENERATE_FM and calls generateFM.
     */
    private void nextStep() {
        this.moveToNextStep();
        switch (state) {
            case INITIALIZE:
                // Not reached after a move, since no step leads back to INITIALIZE.
                break;
            case LOAD:
                this.loadManagers();
                break;
            case GENERATE_FM:
                this.generateFM();
                break;
            case REGISTER_ALERTS:
                this.registerForAlerts();
                break;
            case ENABLE_ALERTS:
                this.enableAlerts();
                break;
            case UPDATE_SUBSCRIPTIONS:
                this.updateSubscriptions();
                break;
            case QUERY_GPS:
                this.queryGPS();
                break;
            case START_GPS:
                this.startGPS();
                break;
            case FETCH_WEATHER:
                this.fetchWeather();
                break;
            case PRESENT_UI:
                this.presentUI();
                break;
        }
    }

    /**
     * PRESENT_UI has no callback here; presentUI reports completion through startupComplete
     * instead.
     */
    private void notifyUpdate(StartupState startupState) {
        switch (startupState) {
            case INITIALIZE:
                if (delegate != null) {
                    delegate.initComplete();
                }
                break;
            case LOAD:
                if (delegate != null) {
                    delegate.loadComplete();
                }
                break;
            case GENERATE_FM:
                if (delegate != null) {
                    delegate.fmComplete();
                }
                break;
            case REGISTER_ALERTS:
                if (delegate != null) {
                    delegate.registerComplete();
                }
                break;
            case ENABLE_ALERTS:
                if (delegate != null) {
                    delegate.enableAlertsComplete();
                }
                break;
            case UPDATE_SUBSCRIPTIONS:
                if (delegate != null) {
                    delegate.updateSubscriptionsComplete();
                }
                break;
            case QUERY_GPS:
                if (delegate != null) {
                    delegate.gpsQueryComplete();
                }
                break;
            case START_GPS:
                if (delegate != null) {
                    delegate.gpsStartComplete();
                }
                break;
            case FETCH_WEATHER:
                if (delegate != null) {
                    delegate.weatherFetchComplete();
                }
                break;
            case PRESENT_UI:
                break;
        }
    }

    /**
     * INITIALIZE has no work of its own, so it moves straight on to LOAD.
     */
    private void initializeManagers(Context context) {
        this.nextStep();
    }

    private void loadManagers() {
        // The first three loads take no callback; only the saved-location load's callback
        // continues the chain.
        ServerApi.getInstance().load();
        BSDeviceManager.getInstance().load();
        BSActiveLocationManager.getInstance().load();
        BSFavLocManager.getInstance().load(new CompletionHandler() {

            @Override
            public void onSuccess() {
                // Timestamps are seconds since the epoch, kept in the SDK's private preferences
                // file.
                SharedPreferences preferences = context.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                Date currentDate = new Date();
                // only run once a month
                long utc = currentDate.getTime() / 1000L;
                // 0 means no clean has been recorded yet.
                long lastUpdate = preferences.getLong("lastCleanOrphanedLocationsMonthly", 0L);

                // The first run only records the time, so the first clean happens on a load more
                // than a month later.
                if (lastUpdate > 0L) {
                    // Math.abs makes a clock moved back by over a month count as due too. For
                    // example, last 1,000,000 and utc 3,600,001 give a gap of 2,600,001, which
                    // exceeds 2,592,000, so the clean starts.
                    if (Math.abs(utc - lastUpdate) > refreshTimer) {
                        // The clean's result is ignored and the time is saved right after starting
                        // it, so even if it fails the next try is a month away.
                        BSFavLocManager.getInstance().cleanOrphanedLocations(new CompletionHandler() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(Throwable error) {
                            }
                        });
                        editor.putLong("lastCleanOrphanedLocationsMonthly", utc);
                        // commit writes synchronously and reports success; the result is only
                        // logged.
                        boolean worked = editor.commit();
                        Logger.iLog("StartupManager", "LoadManagers clean orphan locations " + (worked ? "worked" : "failed"));
                    }
                } else {
                    editor.putLong("lastCleanOrphanedLocationsMonthly", utc);
                    boolean worked = editor.commit();
                    Logger.iLog("StartupManager", "LoadManagers clean orphan locations " + (worked ? "worked" : "failed"));
                }
                nextStep();
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed load still advances, without the monthly clean.
                nextStep();
            }
        });
    }

    /**
     * Both outcomes of the token request advance the chain.
     */
    private void generateFM() {
        // use the server api to request a device token
        ServerApi.getInstance().generateDeviceToken(new CompletionHandler() {
            @Override
            public void onSuccess() {
                nextStep();
            }

            @Override
            public void onFailure(Throwable error) {
                nextStep();
            }
        });
    }

    private void registerForAlerts() {
        // Registration is skipped when the server does not use alerts, when skipAlerts is set, or
        // when a subscription id is already held.
        if (ServerApi.getInstance().usingAlerts() && !skipAlerts) {
            if (!ServerApi.getInstance().hasSubscriptionId()) {
                ServerApi.getInstance().register(new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        nextStep();
                    }

                    // Only success advances the chain; a failure is shown as a long toast.
                    @Override
                    public void onFailure(Throwable error) {
                        Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                nextStep();
            }
        } else {
            nextStep();
        }
    }

    private void enableAlerts() {
        // Activation follows the same conditions as registration and is also skipped when alerts
        // are already active.
        if (ServerApi.getInstance().usingAlerts() && !skipAlerts) {
            if (!ServerApi.getInstance().isAlertsActive()) {
                ServerApi.getInstance().activate(new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        nextStep();
                    }

                    // As in registration, a failure only shows a toast and does not advance.
                    @Override
                    public void onFailure(Throwable error) {
                        Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                nextStep();
            }
        } else {
            nextStep();
        }
    }

    // fix for subscriptions to locations
    // only do once an hour
    private void updateSubscriptions() {
        // Unlike the two alert steps, this one ignores skipAlerts; only the server's alert setting
        // bypasses it.
        if (!ServerApi.getInstance().usingAlerts()) {
            nextStep();
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Date currentDate = new Date();
        long utc = currentDate.getTime() / 1000L;
        // Same scheme as the monthly clean but with a one-hour gap. For example, last 10,000 and
        // utc 13,601 give 3,601, which is over 3,600, so the update starts.
        long lastUpdate = preferences.getLong("lastUpdateSubscriptions", 0L);

        if (lastUpdate > 0L) {
            if (Math.abs(utc - lastUpdate) > fixSubsRefreshTime) {
                BSFavLocManager.getInstance().updateSubscriptions(new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                    }

                    // The chain goes on below right after starting the update, so its result
                    // is not waited for.
                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
                editor.putLong("lastUpdateSubscriptions", utc);
                boolean worked = editor.commit();
                Logger.iLog("StartupManager", "Update Subscriptions " + (worked ? "worked" : "failed"));
            }
        } else {
            editor.putLong("lastUpdateSubscriptions", utc);
            boolean worked = editor.commit();
            Logger.iLog("StartupManager", "Update Subscriptions " + (worked ? "worked" : "failed"));
        }
        nextStep();
    }

    private void queryGPS() {
        Logger.iLog("LandingPage", "StartupManager queryGPS");
        // Added before the permission check so servicesAuthorized or servicesDenied can resume the
        // chain after the system prompt; it also stays registered on the branches that advance at
        // once.
        GPSManager.getInstance().addGPSListener(this);
        Logger.iLog("LandingPage", "StartupManager queryGPS, GPS Listener added");

        // Check for LocationServices approval
        Logger.iLog("LandingPage", "StartupManager queryGPS, skipGPSRequest = " + skipGPSRequest);
        if (skipGPSRequest) {
            nextStep();
        } else {
            if (GPSManager.getInstance().checkLocationPermission()) {
                Logger.iLog("LandingPage", "checkLocationPermission true");
                nextStep();
            } else {
                Logger.iLog("LandingPage", "checkLocationPermission false");
                // Nothing advances here; the chain waits in QUERY_GPS until one of the listener
                // callbacks below arrives.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
            }
        }
    }

    /**
     * Waits for a first fix when permission is held and skipGPSStart is off; otherwise moves on at
     * once.
     */
    private void startGPS() {
        // Start LocationServices location updates
        if (GPSManager.getInstance().checkLocationPermission() && !skipGPSStart) {
            // Registered here because the QUERY_GPS callbacks remove the listener; the first fix,
            // a service stop or the timeout then advances the chain.
            GPSManager.getInstance().addGPSListener(this);
            GPSManager.getInstance().startRequestedLocationUpdates(true);
            // Fallback of 15000 ms: if no location arrives, the timer advances startup on a timer
            // thread, only while still in START_GPS. Only created when no timeout is pending; it is
            // reset when it fires, after a location update, or when services stop.
            if (timer == null) {
                // create GPS timeout timer
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cleared first so a later startGPS can schedule a new timeout.
                        timer = null;
                        // Keeps a timeout that fires after a fix or service stop from advancing a
                        // later step a second time.
                        if (state == StartupState.START_GPS) {
                            nextStep();
                        }
                    }
                }, 15000);
            }
        } else {
            Logger.iLog("LandingPage", "StartupManager: startGPS. checkLocationPermission == false");
            nextStep();
        }
    }

    private void fetchWeather() {
        // Weather is fetched only when the server uses velocity and skipWeatherFetch is off;
        // success and failure both advance.
        if (ServerApi.getInstance().usingVelocity() && !skipWeatherFetch) {
            BSFavLocManager.getInstance().fetchWeatherForLocations(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    Logger.iLog("LandingPage", "fetchWeather success");
                    nextStep();
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.iLog("LandingPage", "fetchWeather failure");
                    nextStep();
                }
            });
        } else {
            Logger.iLog("LandingPage", "fetchWeather using velocity = false");
            nextStep();
        }
    }

    /**
     * Nothing calls nextStep after this, so the chain ends here whether or not a delegate is set.
     */
    private void presentUI() {
        Logger.iLog("LandingPage", "presentUI");
        if (delegate != null) {
            Logger.iLog("LandingPage", "presentUI delegate != null");
            delegate.startupComplete();
        }
    }

    // GPSManagerListener implementation
    public void servicesStarted() {

    }

    /**
     * A service stop ends the wait for a fix by cancelling the timeout, and only during START_GPS
     * does it move on to the weather fetch.
     */
    public void servicesStopped() {
        GPSManager.getInstance().removeGPSListener(this);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (state == StartupState.START_GPS) {
            this.nextStep();
        }
    }

    /**
     * The first fix stops listening and cancels the timeout. Like the other callbacks, it advances
     * only in its matching step, so a fix arriving in any other state changes no step.
     */
    public void locationUpdatedWith(Location location) {
        GPSManager.getInstance().removeGPSListener(this);
        receivedGPS = true;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (state == StartupState.START_GPS) {
            this.nextStep();
        }
    }

    /**
     * Permission granted while waiting in QUERY_GPS moves on to START_GPS, which registers the
     * listener again.
     */
    public void servicesAuthorized() {
        if (state == StartupState.QUERY_GPS) {
            GPSManager.getInstance().removeGPSListener(this);
            // move on to next step of the state machine
            this.nextStep();
        }
    }

    /**
     * Denial stops location updates but still advances; startGPS then checks permission itself
     * before listening.
     */
    public void servicesDenied() {
        Logger.iLog("LandingPage", "StartupManager: servicesDenied");
        if (state == StartupState.QUERY_GPS) {
            Logger.iLog("LandingPage", "StartupManager: servicesDenied. state == QUERY_GPS");
            GPSManager.getInstance().stopLocationUpdates();
            Logger.iLog("LandingPage", "StartupManager: servicesDenied. location updates stopped");
            GPSManager.getInstance().removeGPSListener(this);
            Logger.iLog("LandingPage", "StartupManager: servicesDenied. GPS listener removed");
            this.nextStep();
        }
    }

    /**
     * Declaration order differs from the run order in moveToNextStep, so ordinals cannot be used
     * to compare progress; NUM_CASES is never entered.
     */
    enum StartupState {
        INITIALIZE,
        LOAD,
        REGISTER_ALERTS,
        ENABLE_ALERTS,
        UPDATE_SUBSCRIPTIONS,
        GENERATE_FM,
        QUERY_GPS,
        START_GPS,
        FETCH_WEATHER,
        PRESENT_UI,
        NUM_CASES
    }
}

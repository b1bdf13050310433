/*
 * Keeps app-wide forecast and alert settings in one eagerly created singleton and forwards key,
 * token and alert-state calls to the ServerApi singleton. initialize must run first: it stores the
 * application context and loads the saved unit choice, which setForecastUnits later rewrites,
 * persists and announces to every registered BaronForecastListener. The alert methods read server
 * state (active flag, subscription id, device token) to choose between register-and-activate,
 * activate and deactivate, each ending in the caller's CompletionHandler. Static fields are public
 * hooks the host can assign, while instance fields hold colors, a pending map pan and alert
 * locations until read back through their getters.
 */
package com.sybemex.forecastsdk.controllers;

import android.support.annotation.NonNull;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSSubscription;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BaronForecast {
    
    // Hooks
    public static ArrayList<BSAdInfo> forecastAdKeys;
    public static String mapAdKey;
    public static boolean showMapButtonInAlertDetails = false;
    /**
     * Stays null until the host assigns a handler; the interface below passes an array of points
     * rather than a single coordinate.
     */
    public static MapButtonHandler mapButtonHander = null;

    public static boolean defaultLocationsLayout = false;
    public static boolean addRegisterToggleToPreferences = false;
    public static boolean customPreferenceArrows = false;
    public static boolean switchesOnPreferencesCell = false;
    
    public static boolean backButtonAlertsContainer = false;
    
    public static boolean centerToolbarTitleText = false;
    public static boolean darkBlueTabSelector = false;
    public static boolean disableAccessKeyRegenerate = false;
    public static boolean hideMasterAlertToggle = false;
    
    public static Class loggedOutBackClass = null;

    public interface MapButtonHandler {
        public void showMapAtLatLon(com.google.android.gms.maps.model.LatLng[] location);
    }
    
    public interface PurgedKeyHandler {
        public void purgeAccessKey();
    }
    public static PurgedKeyHandler purgedKeyHandler = null;
    

    public static boolean autoEnableAlerts = true;

    
    public static boolean showSettingsWhenLoggedOut = true;

    
    public static boolean showAppSettingsForPermissionsDialogue = false;
    
    /**
     * Both warning texts are public, static and non-final, so a host can replace the default
     * English wording before it is shown.
     */
    public static String locationServicesWarningTitle = "Location Services is Disabled";
    public static String locationServicesWarningMessage = "In order to determine your current location, please turn on Location Services in your device settings.";

    /**
     * Colors are hex strings in #RRGGBB form; each has a plain setter and getter further down, and
     * nothing checks the format when a new value is set.
     */
    public String colorScheme = "#A82D30";
    public String alertInboxHeaderColorScheme = "#407EC9";
    public String alertPreferencesHeaderColorScheme = "#407EC9";
    public String locationHeaderColorScheme = "#407EC9";
    public String locationAddLocationHeaderColorScheme = "#407EC9";
    public String locationNameTextColorScheme = "#000000";
    public String alertTypeTextColorScheme = "#000000";
    public String favoriteLocationImageColorScheme = "#407EC9";
    
    public String bucketID = "iOS";
    public String defaultMapType = "normal";

    /**
     * Plain ArrayList with no duplicate check: adding the same listener twice makes it receive
     * each unitsUpdated call twice, and removeUpdateListener drops only one of those entries.
     */
    public List<BaronForecastListener> updateListeners = new ArrayList<>();

    /**
     * Starts as Standard and is replaced by the saved preference in initialize, so getters called
     * before initialize report Standard units.
     */
    private BSForecastUnits units = BSForecastUnits.Standard;

    /**
     * Built when the class loads; the private constructor does no work, so all setup happens later
     * in initialize.
     */
    private static BaronForecast ourInstance = new BaronForecast();
    /**
     * One flag shared by both alert setters: it turns true after either setAlertLocations or
     * setAlertLocation, and clearAlertLocation only resets the flag, leaving the stored
     * coordinates and array in place.
     */
    private boolean alertLocationSet = false;
    private boolean mapAutoPanRequested = false;
    private double mapAutoPanLat;
    private double mapAutoPanLon;
    private double alertLat;
    private double alertLon;

    /**
     * Null until initialize runs; setForecastUnits reads from it, so that method depends on
     * initialize having been called first.
     */
    private android.content.Context appContext;

    private LatLng[] alertLocations = null;

    public static BaronForecast getInstance() {
        return ourInstance;
    }

    private BaronForecast() {
    }
    
    public void initialize(android.content.Context ctx) {
        
        // Registers an AppLifecycleListener with the process-wide lifecycle, so it is notified of
        // whole-app foreground and background changes rather than of single activities.
        android.arch.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
        
        // Stores the application context instead of the passed one, so the singleton does not keep
        // a particular Activity alive.
        appContext = ctx.getApplicationContext();
        // Reads the same preference file and key that setForecastUnits writes; a missing entry
        // yields the empty string and falls through to Standard.
        String result = appContext.getSharedPreferences("UnitsPrefDialog", android.content.Context.MODE_PRIVATE).getString("units", "");
        
        // Matching ignores case, so "metric" or "METRIC" selects Metric, while "standard", an
        // empty string or any other text selects Standard.
        if (!result.isEmpty() && result.equalsIgnoreCase("metric")) {
            units = BSForecastUnits.Metric;
            // SDKConfiguration uses 0 for metric and 1 for standard; setForecastUnits applies the
            // same mapping, and the two places must stay in step.
            SDKConfiguration.measurementSystem = 0;
        } else {
            units = BSForecastUnits.Standard;
            SDKConfiguration.measurementSystem = 1;
        }
        
    }
    
    public android.content.Context getApplicationContext() {
        return appContext;
    }

    /**
     * Sets the key pair first and then reloads the host list, so every call also resets
     * SDKConfiguration's hosts from velocitySDKUrls.
     */
    public void setForecastKeys(String accessKey, String accessKeySecret) {
        ServerApi.getInstance().setVelocityKeys(accessKey, accessKeySecret);
        setVelocitySDKUrls();
    }

    public void setAlertKeys(String alertId, String alertSecret) {
        ServerApi.getInstance().setSharedAccessKey(alertId);
        ServerApi.getInstance().setSharedAccessKeySecret(alertSecret);
    }

    //for setup
    public void setAlertSharedSecret(String sharedSecret) {
        ServerApi.getInstance().setSharedSecret(sharedSecret);
    }

    //for setup
    public void setAppKey(String appKey) {
        ServerApi.getInstance().setAppKey(appKey);
    }

    public void setDeviceToken(String deviceToken) {
        ServerApi.getInstance().setDeviceToken(deviceToken);
    }

    public void updateAccessKeys(String accessKey, String accessKeySecret, @NonNull CompletionHandler handler){
        ServerApi.getInstance().updateAccessKeys(accessKey, accessKeySecret, handler);
    }
    
    /** Setting: the hosts setVelocitySDKUrls gives SDKConfiguration; runs and tests may point them at another host. */
    public static List<String> velocitySDKUrls = new ArrayList<String>(){{
            // The five hosts are kept in this order when setVelocitySDKUrls copies them into
            // SDKConfiguration.
            add("https://cdn1.velocityweather.com/v1/");
            add("https://cdn2.velocityweather.com/v1/");
            add("https://cdn3.velocityweather.com/v1/");
            add("https://cdn4.velocityweather.com/v1/");
            add("https://cdn5.velocityweather.com/v1/");
        }};

    /**
     * Clears the controller before copying, so repeated calls replace the host list instead of
     * appending to it; an empty velocitySDKUrls leaves the controller empty.
     */
    public void setVelocitySDKUrls(){
        List<String> apiHosts = velocitySDKUrls;

        SDKConfiguration.apiHostsController.clear();
        for(String host : apiHosts){
            SDKConfiguration.apiHostsController.add(host);
        }
    }

    public String getDeviceToken() {
        return ServerApi.getInstance().getDeviceToken();
    }

    public String getSubscriptionID() {
        String subscriptionID = ServerApi.getInstance().getSubscriptionId();
        return subscriptionID;
    }

    /**
     * These checks return the boxed Boolean that ServerApi reports, one call each with no caching
     * here.
     */
    public Boolean isBaronAlertsActive() {
        return ServerApi.getInstance().isAlertsActive();
    }

    public Boolean isUsingAlerts() {
        return ServerApi.getInstance().usingAlerts();
    }

    public Boolean isUsingVelocity() {
        return ServerApi.getInstance().usingVelocity();
    }


    public Boolean isBaronAlertsRegistered() {
        return ServerApi.getInstance().isRegistered();
    }


    /**
     * Works through three cases in order: inactive with no device token fails at once; inactive
     * with no subscription id registers, activates, then registers the favorite locations;
     * inactive with a subscription id only activates. When alerts are already active neither
     * branch runs and onComplete is not called.
     */
    public void enableAlerts(final CompletionHandler onComplete) {
        //  If deactivated, error.
        if (!ServerApi.getInstance().isAlertsActive() && !ServerApi.getInstance().hasDeviceToken()) {
            onComplete.onFailure(new Error("Notifications for this app has been deactivated. Please activate it again in the Notification Center of your phone."));
        }
        else {
            // If not registered or activated, register and activate
            if (!ServerApi.getInstance().hasSubscriptionId() && !ServerApi.getInstance().isAlertsActive()) {
                ServerApi.getInstance().registerAndActivate(new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Success is reported only after the favorite locations are also
                        // registered; a failure in that second step is passed to onComplete even
                        // though registration itself succeeded.
                        BSFavLocManager.getInstance().registerLocationsOnServer(new com.sybemex.forecastsdk.interfaces.CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                onComplete.onSuccess();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                onComplete.onFailure(error);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        onComplete.onFailure(error);
                    }
                });
            }
            else if (!ServerApi.getInstance().isAlertsActive()) { // If not activated, activate
                ServerApi.getInstance().activate(new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        onComplete.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        onComplete.onFailure(error);
                    }
                });
            }

        }
    }


    /**
     * Same first two cases as enableAlerts, but an active app is deactivated and an inactive app
     * with a subscription id is activated. Example: active with no subscription id skips the
     * registration branch, because it also needs inactivity, and is deactivated.
     */
    public void toggleAlerts(final CompletionHandler onComplete) { // toggles both registration and activation
        //  If deactivated, error.
        if (!ServerApi.getInstance().isAlertsActive() && !ServerApi.getInstance().hasDeviceToken()) {
            onComplete.onFailure(new Error("Notifications for this app has been deactivated. Please activate it again in the Notification Center of your phone."));
        }
        else {
            // If not registered, register
            if (!ServerApi.getInstance().hasSubscriptionId() && !ServerApi.getInstance().isAlertsActive()) {
                ServerApi.getInstance().registerAndActivate(new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        BSFavLocManager.getInstance().registerLocationsOnServer(new com.sybemex.forecastsdk.interfaces.CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                onComplete.onSuccess();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                onComplete.onFailure(error);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        onComplete.onFailure(error);
                    }
                });
            }
            else if (ServerApi.getInstance().isAlertsActive()) { // If activated, deactivate
                ServerApi.getInstance().deactivate(new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        onComplete.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        onComplete.onFailure(error);
                    }
                });
            }
            else { // If not activated, activate
                ServerApi.getInstance().activate(new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        onComplete.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        onComplete.onFailure(error);
                    }
                });
            }

        }
    }


    /**
     * True only when server alerts are active and the active-location manager reports device
     * location on; either being off returns false.
     */
    public Boolean shouldTrackMobileLocation() {
        return  ServerApi.getInstance().isAlertsActive() && BSActiveLocationManager.getInstance().isDeviceLocationActive();
    }


    /**
     * Stops GPS updates when there is no device location or it is disabled; the next method
     * applies the same rule to the device location's alerts flag instead.
     */
    public void stopLocationTrackingIfNoDeviceLocation() {
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();
        if( deviceLocation == null || !deviceLocation.getEnabled()) {
            GPSManager.getInstance().stopLocationUpdates();
        }
    }

    public void stopLocationTrackingIfNoAlertsForDevice() {
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();
        if( deviceLocation == null || !deviceLocation.getAlertsActive()) {
            GPSManager.getInstance().stopLocationUpdates();
        }
    }


    /**
     * Needs a device location that is enabled plus granted location permission; if any check fails
     * nothing is started and no error is reported.
     */
    public void startLocationTracking() {
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();
        if( deviceLocation != null && deviceLocation.getEnabled() && GPSManager.getInstance().checkLocationPermission() ) {
            GPSManager.getInstance().startRequestedLocationUpdates( false );
        }
    }


    public void addUpdateListener(BaronForecastListener listener) {
        updateListeners.add(listener);
    }

    public void removeUpdateListener(BaronForecastListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * Sends nothing unless a subscription id and a device token both exist, so a ping before
     * registration does nothing.
     */
    public void ping() {
        if (ServerApi.getInstance().getSubscriptionId() != null && ServerApi.getInstance().hasDeviceToken()) {
            HashMap<String, Object> pingPayload = new HashMap<>();
            pingPayload.put("delivery_token", ServerApi.getInstance().getDeviceToken());
            // The delivery type is always the same fixed value whatever the token source.
            pingPayload.put("delivery_type", "GCM");

            // Status mirrors the local active flag at the moment of the ping.
            String status = "inactive";
            if (ServerApi.getInstance().isAlertsActive()) {
                status = "active";
            }
            pingPayload.put("status", status);
            pingPayload.put("application_appkey", ServerApi.getInstance().getAppKey());

            // language_code is added only when one is set, so the server may get payloads without
            // that key.
            if (ServerApi.getInstance().getLanguageCode() != null) {
                pingPayload.put("language_code", ServerApi.getInstance().getLanguageCode());
            }

            List<BSLocationModel> locationList = BSFavLocManager.getInstance().getLocations();
            ArrayList<HashMap<String, Object>> locationPayload = new ArrayList<>();
            // Each favorite location becomes one map built by ServerApi.locationHashMap; an empty
            // favorites list still sends an empty "locations" array.
            for (BSLocationModel location : locationList) {
                HashMap<String, Object> locationDict = ServerApi.getInstance().locationHashMap(location);
                // The per-location active flag is dropped and the uuid is sent as location_id, so
                // the server gets the app-wide status only through the top-level "status" key.
                locationDict.remove("active");
                locationDict.put("location_id", location.getUuid());

                ArrayList<HashMap<String, Object>> subArray = makeSubscriptionArray(location);
                locationDict.put("subscriptions", subArray);

                locationPayload.add(locationDict);
            }
            pingPayload.put("locations", locationPayload);
            ServerApi.getInstance().ping(pingPayload);
        }
    }


    /**
     * Returns an empty list for a null location or null subscriptions, so every location entry in
     * the ping carries a "subscriptions" key, possibly empty.
     */
    private ArrayList<HashMap<String, Object>> makeSubscriptionArray(BSLocationModel location) {
        ArrayList<HashMap<String, Object>> subArray = new ArrayList<>();
        if( location != null && location.getSubscriptions() != null) {
            for(BSSubscription sub : location.getSubscriptions()) {
                HashMap<String, Object> subDict = new HashMap<>();
                subDict.put("alert_type_id", sub.getUuid());
                subDict.put("is_subscribed", sub.isSubscribed());
                subArray.add(subDict);
            }
        }

        return subArray;
    }


    /**
     * Records a one-shot pan request; the coordinates remain after the request is consumed and are
     * overwritten only by the next call.
     */
    public void setMapPanDestination( double lat, double lon ) {
        mapAutoPanRequested = true;
        mapAutoPanLat = lat;
        mapAutoPanLon = lon;
    }

    /**
     * Reads the flag without clearing it, unlike isMapAutoPanRequested below.
     */
    public boolean getIsMapAutoPanRequested() {
        return mapAutoPanRequested;
    }


    // Returns the pending request and clears it
    public boolean isMapAutoPanRequested() {
        // Example: after setMapPanDestination(40.7, -74.0), the first call returns true and a
        // second returns false, while getMapAutoPanLat still returns 40.7.
        boolean requested = mapAutoPanRequested;
        mapAutoPanRequested = false;
        return requested;
    }

    public void setDefaultMapType(String newMapType) {
        defaultMapType = newMapType;
    }

    public String getDefaultMapType() {
        return defaultMapType;
    }

    public double getMapAutoPanLat() {
        return mapAutoPanLat;
    }

    public double getMapAutoPanLon() {
        return mapAutoPanLon;
    }

    /**
     * May return null when only setAlertLocation was used, even though isAlertLocationSet returns
     * true.
     */
    public LatLng[] getAlertLocations() {
        return alertLocations;
    }

    public double getAlertLat() {
        return alertLat;
    }

    public double getAlertLon() {
        return alertLon;
    }

    public void setAlertLocations(LatLng[] locations) {
        alertLocationSet = true;
        alertLocations = locations;
    }

    public void setAlertLocation( double lat, double lon ) {
        alertLocationSet = true;
        alertLat = lat;
        alertLon = lon;
    }

    /**
     * Only the flag is reset; getAlertLat, getAlertLon and getAlertLocations still return the last
     * values.
     */
    public void clearAlertLocation() {
        alertLocationSet = false;
    }

    public boolean isAlertLocationSet() {
        return alertLocationSet;
    }

    public void setColorScheme(String c) {
        colorScheme = c;
    }

    public String getColorScheme() { return colorScheme; }

    public void setFavoriteLocationImageColorScheme(String c) { favoriteLocationImageColorScheme = c; }

    public String getFavoriteLocationImageColorScheme() { return favoriteLocationImageColorScheme; }

    public void setAlertInboxHeaderColorScheme(String c) {
        alertInboxHeaderColorScheme = c;
    }

    public String getAlertInboxHeaderColorScheme() { return alertInboxHeaderColorScheme; }

    public void setAlertPreferencesHeaderColorScheme(String c) {
        alertPreferencesHeaderColorScheme = c;
    }

    public String getAlertPreferencesHeaderColorScheme() { return alertPreferencesHeaderColorScheme; }

    public void setLocationHeaderColorScheme(String c) {
        locationHeaderColorScheme = c;
    }

    public String getLocationHeaderColorScheme() { return locationHeaderColorScheme; }

    public void setLocationAddLocationHeaderColorScheme(String c) {
        locationAddLocationHeaderColorScheme = c;
    }

    public String getLocationAddLocationHeaderColorScheme() { return locationAddLocationHeaderColorScheme; }

    public void setLocationNameTextColorScheme(String c) {
        locationNameTextColorScheme = c;
    }

    public String getLocationNameTextColorScheme() { return locationNameTextColorScheme; }

    public void setAlertTypeTextColorScheme(String c) {
        alertTypeTextColorScheme = c;
    }

    public String getAlertTypeTextColorScheme() { return alertTypeTextColorScheme; }

    public void setBucketID(String newID) { bucketID = newID; }

    public String getBucketID() { return bucketID; }

    /**
     * Updates the in-memory units, the shared SDKConfiguration value and the stored preference,
     * then notifies listeners, so the next initialize restores the same choice.
     */
    public void setForecastUnits(BSForecastUnits units) {
        
        this.units = units;

        if (units == BSForecastUnits.Metric) {
            SDKConfiguration.measurementSystem = 0;
            // Uses appContext, which only initialize assigns; before that this line is reached
            // with a null context.
            android.content.SharedPreferences.Editor editor = appContext.getSharedPreferences(
                    "UnitsPrefDialog", android.content.Context.MODE_PRIVATE).edit();
            editor.putString("units", "metric");
            // apply() writes the preference asynchronously, so the stored value may lag briefly
            // while the in-memory units already changed.
            editor.apply();
        } else {
            SDKConfiguration.measurementSystem = 1;
            android.content.SharedPreferences.Editor editor = appContext.getSharedPreferences(
                    "UnitsPrefDialog", android.content.Context.MODE_PRIVATE).edit();
            editor.putString("units", "standard");
            editor.apply();
        }

        // Inform any listeners
        for(BaronForecastListener listener : updateListeners) {
            listener.unitsUpdated();
        }
        
    }

    public BSForecastUnits getUnits() {
        return units;
    }


    /**
     * Any value other than Standard, which in this enum means Metric, yields Celsius; the wind,
     * distance and pressure getters below branch the same way.
     */
    public Units getTemperatureUnits() {
        // Return correct units
        if (units == BSForecastUnits.Standard)
            return Units.Fahrenheit;
        else
            return Units.Celsius;
    }

    public Units getWindUnits() {
        if (units == BSForecastUnits.Standard) {
            return Units.MilePerHour;
        } else {
            return Units.MeterPerSecond;
        }
    }

    public Units getDistanceUnits() {
        if (units == BSForecastUnits.Standard) {
            return Units.Mile;
        } else {
            return Units.Kilometer;
        }
    }

    /**
     * Standard pairs with inches of mercury and Metric with hectopascals, matching the text
     * returned by getPressureLabel.
     */
    public Units getPressureUnits() {
        if (units == BSForecastUnits.Standard) {
            return Units.InchMercury;
        } else {
            return Units.Hectopascal;

        }
    }

    /**
     * These short unit texts match getWindUnits: mph for Standard, m/s for Metric.
     */
    public String getWindLabel() {
        if (units == BSForecastUnits.Standard) {
            return "mph";
        } else {
            return "m/s";
        }
    }

    /**
     * Uses the singular only for exactly 1.0, so 1.0 gives "inch" while 0.99 or 1.01 give
     * "inches"; Metric always gives "hPa" whatever the value.
     */
    public String getPressureLabel(double v) {
        if (units == BSForecastUnits.Standard) {
            if (v == 1) {
                return "inch";
            } else {
                return "inches";
            }
        } else {
            return "hPa";
        }
    }

    /**
     * Same rule as getPressureLabel: exactly 1.0 gives "mile", any other value "miles", and Metric
     * always "km".
     */
    public String getDistanceLabel(double v) {
        if (units == BSForecastUnits.Standard) {
            if (v == 1) {
                return "mile";
            } else {
                return "miles";
            }
        } else {
            return "km";
        }
    }

    /**
     * Only two systems exist, so every two-way branch above treats anything not Standard as
     * Metric.
     */
    public enum BSForecastUnits {
        Standard,
        Metric
    }

}

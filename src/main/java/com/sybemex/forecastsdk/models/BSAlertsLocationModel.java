/*
 * Extends a weather location with alerts-server state: an active flag, a registering guard and a
 * map of alert subscriptions keyed by alert code. Each server method hands the request to
 * LocationUtils and forwards the outcome to the caller's CompletionHandler. All but updateOnServer
 * first report success at once, without a request, when BaronForecast has alerts unused or
 * inactive. initOnServer registers the location, takes the server's location id, repoints the
 * active location if it held the old id, then chains into retrieveSubscriptions, which replaces
 * the map from the reply and saves through BSFavLocManager.
 */
package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.LocationUtils;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A weather location that can also be registered on the alerts server with per-alert subscriptions
 * keyed by the alert code (alert_type_xid).
 */
public class BSAlertsLocationModel extends BSWeatherLocationModel {
    //region Constants
    private static transient String Key_AlertsActive = "on";
    /**
     * JSON key under which the JsonObject constructor reads the stored subscription map.
     */
    private static transient String Key_Subscriptions = "Subscriptions";
    //endregion

    private Boolean alertsActive = false;
    /**
     * Keyed by alert code (alert_type_xid), the key getSubscriptionForCode looks up; each value
     * carries its alert_type_id as uuid.
     */
    private HashMap<String, BSSubscription> subscriptions = new HashMap<String, BSSubscription>();
    /**
     * Set while an initOnServer request is in flight, so a second call reports success instead of
     * registering again.
     */
    private Boolean isRegistering = false;

    //region Constructors
    public BSAlertsLocationModel(BSLocationModel_v1 loc) {
        // Location fields come from the legacy model; alerts start inactive until initOnServer or
        // setAlertsActive changes that.
        super(loc);
        alertsActive = false;

        if (getUuid().startsWith("XXXXX")) {
            alertsActive = false;
        }
    }

    public BSAlertsLocationModel(LatLng latLong, String name, String thoroughfare, String postalCode) {
        super(latLong, name, thoroughfare, postalCode, null);
        alertsActive = false;

        if (getUuid().startsWith("XXXXX")) {
            alertsActive = false;
        }
    }

    /**
     * Rebuilds a stored location from JSON; the context deserializes each subscription value as a
     * BSSubscription.
     */
    public BSAlertsLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
        this.alertsActive = false;

        JsonElement alertsElem = json.get(BSAlertsLocationModel.Key_AlertsActive);
        // A missing or null "on" entry counts as active, unlike the other constructors, which
        // start inactive.
        if (alertsElem == null || alertsElem.isJsonNull()) {
            alertsActive = true;
        } else {
            alertsActive = alertsElem.getAsBoolean();
        }

        JsonElement subsElem = json.get(BSAlertsLocationModel.Key_Subscriptions);
        if (subsElem != null && !subsElem.isJsonNull()) {
            // Each entry of the stored object becomes one map entry, e.g. {"FLOOD": {...}} is
            // stored under key "FLOOD".
            Set<Map.Entry<String, JsonElement>> subs = subsElem.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> elem : subs) {
                // Keys are kept as stored, matching the code keys that retrieveSubscriptions writes.
                subscriptions.put(elem.getKey(), (BSSubscription) context.deserialize(elem.getValue(), BSSubscription.class));
            }
        }
    }

    public BSAlertsLocationModel(double lat, double lon) {
        this(lat, lon, null, null);
    }

    public BSAlertsLocationModel(double lat, double lon, String name, String thoroughFare) {
        // The same thoroughFare value fills both the thoroughfare and postalCode parameters.
        this(new LatLng(lat, lon), name, thoroughFare, thoroughFare);
        if (getUuid().startsWith("XXXXX")) {
            alertsActive = false;
        }
    }
    //endregion

    //region Properties
    public Boolean getAlertsActive() {
        return alertsActive;
    }

    public void setAlertsActive(Boolean alertsActive) {
        this.alertsActive = alertsActive;
    }

    /**
     * Always true here, so initOnServer saves through BSFavLocManager unless a subclass overrides
     * this.
     */
    public Boolean isFavoriteLocation() {
        return true;
    }

    public List<BSSubscription> getSubscriptions() {
        // Returns a new list of the map's values, so adding to or removing from it leaves the map
        // unchanged; order follows HashMap iteration.
        return new ArrayList<>(subscriptions.values());
    }

    public HashMap<String, BSSubscription> getSubscriptionMap() {
        // Returns the live map, so edits made through it are what updateSubscriptionsOnServer
        // later sends.
        return subscriptions;
    }
    //endregion

    //region Server Communication
    public Boolean isRegisteredOnServer() {
        // Any location that is not registered gets an id like XXXXXXX-ZZZZZZ-...
        if (getUuid().startsWith("XXXXX")) {
            return false;
        }
        return true;
    }

    /**
     * One request entry per subscription, e.g. a subscription with uuid "12" that is subscribed
     * becomes {alert_type_id: "12", is_subscribed: true}.
     */
    public ArrayList<HashMap<String, Object>> getSubscriptionListForServer() {
        ArrayList<HashMap<String, Object>> subList = new ArrayList<HashMap<String, Object>>();
        for (BSSubscription sub : subscriptions.values()) {
            HashMap<String, Object> it = new HashMap<String, Object>();
            it.put("alert_type_id", sub.getUuid());
            it.put("is_subscribed", sub.isSubscribed());
            subList.add(it);
        }
        return subList;
    }

    public BSSubscription getSubscriptionForCode(String code) {
        // Returns null for an unknown code; the two methods below treat that as not subscribed and
        // as a no-op.
        return subscriptions.get(code);
    }

    public Boolean isSubscribedForCode(String code) {
        BSSubscription sub = getSubscriptionForCode(code);
        if (sub != null) {
            return sub.isSubscribed();
        }
        return false;
    }

    public void setSubscribedForCode(Boolean subbed, String code) {
        BSSubscription sub = getSubscriptionForCode(code);
        if (sub != null) {
            sub.setSubscribed(subbed);
        }
    }

    /**
     * Update location alert-subscriptions on server. Assumes that the subscription map has
     * been modified appropriately
     */
    public void updateSubscriptionsOnServer(final CompletionHandler complete) {
        // With alerts unused or inactive, the handler is told success at once and nothing is sent.
        if (!BaronForecast.getInstance().isUsingAlerts() || !BaronForecast.getInstance().isBaronAlertsActive()) {
            complete.onSuccess();
            return;
        }

        // Sends the current map as it stands; the reply body is ignored.
        LocationUtils.updateSubscriptionsOnServer(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    /**
     * Retrieve subscription options from server based on provided location id and store
     * in the local subscription map under their codes
     */
    public void retrieveSubscriptions(final CompletionHandler complete) {
        if (!BaronForecast.getInstance().isUsingAlerts() || !BaronForecast.getInstance().isBaronAlertsActive()) {
            complete.onSuccess();
            return;
        }

        LocationUtils.fetchSubscriptionsFromServer(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                // Cleared first, so the server list replaces any stored subscriptions rather than
                // merging with them.
                subscriptions.clear();

                try {
                    // Expects {subscription_profile: {subscriptions: [...]}}; a missing key or
                    // field throws, is caught below and is reported as a failure.
                    JSONArray subs = data.getJSONObject("subscription_profile").getJSONArray("subscriptions");
                    for (int i = 0; i < subs.length(); i++) {
                        JSONObject subData = subs.getJSONObject(i);
                        BSSubscription sub = new BSSubscription();
                        sub.setCode(subData.getString("alert_type_xid"));
                        sub.setAlertTitle(subData.getString("description"));
                        sub.setDescription(subData.getString("long_description"));
                        sub.setCategory(subData.getString("category"));
                        sub.setUuid(subData.getString("alert_type_id"));
                        sub.setSubscribed(subData.getBoolean("is_subscribed"));
                        // Stored under alert_type_xid, the same code key the JSON constructor and
                        // getSubscriptionForCode use.
                        subscriptions.put(subData.getString("alert_type_xid"), sub);
                    }
                    // Persists the new map before reporting success.
                    BSFavLocManager.getInstance().save();
                    complete.onSuccess();
                } catch (Exception error) {
                    complete.onFailure(error);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    /**
     * Initialize location on server and get list of subscriptions
     */
    public void initOnServer(final CompletionHandler complete) {
        if (!BaronForecast.getInstance().isUsingAlerts() || !BaronForecast.getInstance().isBaronAlertsActive()) {
            complete.onSuccess();
            return;
        }

        // An already active location or a registration in progress means nothing to do, which is
        // reported as success.
        if (alertsActive || isRegistering) {
            complete.onSuccess();
            return;
        }

        // The old uuid is kept so that the active location id can be repointed once the server
        // assigns a new one.
        final String olduuid = getUuid();
        isRegistering = true;
        final BSAlertsLocationModel thisLoc = this;
        LocationUtils.initOnServer(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                isRegistering = false;

                try {
                    JSONArray locs = json.getJSONArray("locations");
                    // Exactly one location is expected in the reply; any other count fails with an
                    // Error and leaves the uuid unchanged.
                    if (locs.length() != 1) {
                        complete.onFailure(new Error("Server returned bad data while initializing location."));
                    } else {
                        JSONObject loc = locs.getJSONObject(0);
                        thisLoc.setUuid(loc.getString("location_id"));
                        // Without an "active" field, alertsActive keeps its current value.
                        if (loc.has("active")) {
                            thisLoc.alertsActive = loc.getBoolean("active");
                        }

                        // If we were using the old uuid, then active location should use new one
                        // or IF active location is not set, we will set it
                        String activeId = BSActiveLocationManager.getInstance().getActiveLocationId();
                        if (null == activeId || activeId.equals(olduuid)) {
                            BSActiveLocationManager.getInstance().setActiveLocationId(thisLoc.getUuid());
                        }

                        // this will retrieve subs from server if available
                        thisLoc.retrieveSubscriptions(new CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                if (isFavoriteLocation()) {
                                    BSFavLocManager.getInstance().save();
                                } else {
                                    BSDeviceManager.getInstance().save();
                                }
                                complete.onSuccess();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                complete.onFailure(error);
                            }
                        });
                    }
                } catch (Exception error) {
                    complete.onFailure(error);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    /**
     * Remove location from server
     */
    public void deactivateOnServer(final CompletionHandler complete) {
        if (!BaronForecast.getInstance().isUsingAlerts() || !BaronForecast.getInstance().isBaronAlertsActive()) {
            complete.onSuccess();
            return;
        }

        // Only remove locations that have been registered on server
        if (!isRegisteredOnServer()) {
            complete.onSuccess();
            return;
        }

        final BSAlertsLocationModel thisLoc = this;
        LocationUtils.deleteLocationFromServer(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                // Only the flag is reset; the uuid keeps the server id, so isRegisteredOnServer
                // still reports true afterwards.
                thisLoc.alertsActive = false;

                BSFavLocManager.getInstance().save();
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    /**
     * Update location info on server
     */
    public void updateOnServer(final CompletionHandler complete) {
        // Unlike the other server methods, this sends without checking whether alerts are in use.
        LocationUtils.updateLocationOnServer(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    //endregion

}

/*
 * Talks to an alert-subscription web service for one app install. It obtains an access key and
 * secret from a provisioning endpoint, registers the device as a subscriber, and then activates
 * the subscriber and reads or changes its locations, subscriptions and notices. Alerts calls build
 * their URL from secureAlertsUrl, an access key and a query from getFullSig. getFullSig HMACs a
 * canonical string, and runRequest queues the request on one Volley queue. Most responses pass
 * through evaluateKeys, which either repairs the keys and repeats the call or hands the JSON to
 * the caller. All state lives on the shared instance and is persisted as JSON in shared
 * preferences by save and restored by load through ServerApiData.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.interfaces.AccessKeysCompletionHandler;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton whose network methods are all asynchronous and report only through the
 * handler passed in. Callbacks run where Volley delivers responses, which is the main thread by
 * default. They read and write this instance's fields, so subscriptionId or sharedAccessKey can
 * change between issuing a call and handling its response.
 */
class ServerApi {

    //region Properties

    private static final String kLogTag = "BSCombo! ServerApi";

    /**
     * The one instance handed out by getInstance. save serializes this reference directly rather
     * than this.
     */
    private static ServerApi sharedNotificationManger;
    /**
     * Random id made once per process when the class loads, with the dashes removed. It is never
     * persisted, so each app start sends a different value as the provisioning context.
     */
    private static final String uuid = UUID.randomUUID().toString().replaceAll("-","");
    /**
     * Server error_code values checked by accessKeyPurged and accessKeyMismatch respectively. The
     * first leads to new keys through generateAndUpdateNewAccessKeys, the second to a full
     * reRegisterForAlerts.
     */
    private static long kINVALID_ACCESS_KEY_ERROR_CODE = 800103;
    private static long MISMATCH_ACCESS_KEY_ERROR_CODE = 403101;
    /**
     * Single Volley queue built in the constructor from the application context. runRequest adds
     * every request to it.
     */
    private RequestQueue requestQueue;

    /**
     * Two credential groups. sharedSecret and appKey are inputs to the provisioning endpoint.
     * sharedAccessKey and sharedAccessKeySecret are what that endpoint returns, and alerts URLs
     * and signatures are built from them.
     */
    private String sharedSecret;
    private String appKey;
    private String sharedAccessKey;
    private String sharedAccessKeySecret;
    private String velocityPublicKey;
    private String velocityPrivateKey;
    /**
     * HMAC-SHA1 keyed with sharedAccessKeySecret and replaced only through
     * setSharedAccessKeySecret. The two-argument getFullSig, getLocationsSig and updateAccessKeys
     * sign with it, so it must exist before any of them runs.
     */
    private Mac mac = null;
    /**
     * Push token sent as delivery_token. It is set by getFMToken, by setDeviceToken, or by
     * loadData when still null.
     */
    private String deviceToken;
    /**
     * Server-assigned subscriber id stored by register. isRegistered reports only its presence,
     * and every subscriber-scoped call fails early while it is null or empty.
     */
    private String subscriptionId;
    /**
     * Assigned only by ServerApiData.loadData, from the device language read during
     * deserialization.
     */
    private String languageCode;

    /**
     * Boxed flag set true by a successful activate and false by deactivate. registerAndActivate
     * skips all work while it is true, and it is persisted under the key loggedIn.
     */
    private Boolean alertsActive = false;

    // Settings: runs and tests may point these at another host (the path stays: the signature signs /v2/).
    static String authUrl = "https://secure.velocityweather.com/v1/{appkey}/sharedkey";
    static String secureAlertsUrl = "https://alerts-v2.velocityweather.com/v2/";

    //endregion

    //region Enums

    private enum RequestMethodType {
        /**
         * Each constant is mapped onto a Volley method constant in runRequest. The signed string
         * always starts with GET whichever of these is sent.
         */
        POST,
        PUT,
        DELETE,
        GET
    };

    //endregion

    //region Create NotificationManager

    public static ServerApi getInstance() {
        // Built on first call. The constructor needs ApplicationContextManager to already hold the
        // app context, because it creates the request queue from it.
        if (sharedNotificationManger == null) {
            sharedNotificationManger = new ServerApi();
        }

        return sharedNotificationManger;
    }

    private ServerApi() {
        requestQueue = Volley.newRequestQueue(ApplicationContextManager.getInstance().getAppContext());
    }

    //endregion

    //region Custom Setters

    public void setSubscriptionId(String subId) {
        subscriptionId = subId;
    }

    public void setAppKey(String key) {
        appKey = key;
    }

    public void setAlertsActive(Boolean active) {
        alertsActive = active;
    }

    public void setDeviceToken(String token) {
        this.deviceToken = token;
    }

    public void setSharedSecret(String sharedSecret) { this.sharedSecret = sharedSecret; }

    public void setSharedAccessKey(String sharedAccessKey) {
        this.sharedAccessKey = sharedAccessKey;
    }

    /**
     * Velocity keys reach SDKConfiguration only once both halves are non-null, so setting them in
     * either order works and the forward happens on whichever setter completes the pair.
     */
    public void setVelocityPublicKey(String velocityPublicKey) {
        this.velocityPublicKey = velocityPublicKey;

        if(this.velocityPublicKey != null && this.velocityPrivateKey != null) {
            SDKConfiguration.setKeyAndSecret(this.velocityPublicKey, this.velocityPrivateKey);
        }
    }

    public void setVelocityPrivateKey(String velocityPrivateKey) {
        this.velocityPrivateKey = velocityPrivateKey;

        if(this.velocityPublicKey != null && this.velocityPrivateKey != null) {
            SDKConfiguration.setKeyAndSecret(this.velocityPublicKey, this.velocityPrivateKey);
        }
    }

    /**
     * Unlike the two single setters, this forwards both values to SDKConfiguration
     * unconditionally, nulls included.
     */
    public void setVelocityKeys(String velocityPublicKey, String velocityPrivateKey) {
        this.velocityPublicKey = velocityPublicKey;
        this.velocityPrivateKey = velocityPrivateKey;

        SDKConfiguration.setKeyAndSecret(this.velocityPublicKey, this.velocityPrivateKey);
    }

    public void setSharedAccessKeySecret(String sharedAccessKeySecret) {
        this.sharedAccessKeySecret = sharedAccessKeySecret;
        Logger.iLog("BSCombo!", "ServerApi setSharedAccessKeySecret called");
        // initMac throws for a null secret because getBytes is called on it. The exception is only
        // printed, and since the assignment never happens mac keeps its previous value, so
        // signatures keep using the old secret.
        try {
            mac = initMac(sharedAccessKeySecret);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void generateDeviceToken(final CompletionHandler complete) {
        // The stored firebase_token flag is written true only after the server has accepted a
        // token. A fresh fetch and server update run when no token is held in memory or that flag
        // is still false; otherwise the handler succeeds without any network call.
        // updateNewDeviceToken fails without a subscriptionId, so the flag stays false and a later
        // call tries again.
        Boolean tokenIsNull = deviceToken == null;
        // Same preferences file that save and load use for the server_api entry.
        final SharedPreferences prefs = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        Boolean tokenHasNotBeenSet = prefs.getBoolean("firebase_token", false);

        if(tokenIsNull || !tokenHasNotBeenSet) {
            getFMToken(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    // Reads the field that getFMToken has just filled, not a value captured before
                    // the fetch.
                    updateNewDeviceToken(deviceToken, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("firebase_token", true);
                            // apply writes in the background and reports nothing, unlike the
                            // checked commit in save.
                            editor.apply();

                            complete.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            complete.onFailure(t);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    complete.onFailure(t);
                }
            });
        } else {
            complete.onSuccess();
        }
    }

    //endregion

    //region Custom Getters

    private String appId() {
        return uuid;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public Boolean hasSharedAccessKey() {
        return sharedAccessKey != null;
    }

    public Boolean hasSharedSecret() {
        return sharedSecret != null;
    }

    public Boolean hasSharedAccessKeySecret() {
        return sharedAccessKeySecret != null;
    }

    public Boolean hasSubscriptionId() {
        return subscriptionId != null;
    }

    public Boolean hasDeviceToken() {
        return deviceToken != null;
    }

    public Boolean usingVelocity() {
        return velocityPublicKey != null && velocityPrivateKey != null;
    }

    public Boolean usingAlerts() {
        // Alerts count as in use as soon as sharedSecret is known, before any access key has been
        // provisioned.
        return sharedSecret != null;
    }

    public Boolean isAlertsActive() {
        return alertsActive;
    }

    public Boolean isRegistered() {
        // Judged only by a stored subscription id; the server is not consulted.
        return hasSubscriptionId();
    }

    public Context getContext() {
        return ApplicationContextManager.getInstance().getAppContext();
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    //endregion

    //region Custom Serializer

    // | - "serializer" - |

    public static class ServerApiDataSerializer implements JsonSerializer<ServerApiData> {

        @Override
        public JsonElement serialize(ServerApiData src, Type typeOfSrc, JsonSerializationContext context) {
            // junit Assert throws AssertionFailedError for a null source or context, aborting the
            // save.
            Assert.assertNotNull("ServerApiDataSerializer asked to serialize null data.", src);
            Assert.assertNotNull("ServerApiDataSerializer asked to serialize data with a null context.", context);

            // Property names here are the first names ServerApiData's JSON constructor looks for.
            // alertsActive is written as loggedIn, the key read back on load.
            JsonObject serverApiJsonObject = new JsonObject();

            serverApiJsonObject.addProperty("deviceToken", src.deviceToken);
            serverApiJsonObject.addProperty("subscriptionId", src.subscriptionId);
            serverApiJsonObject.addProperty("appKey", src.appKey);
            serverApiJsonObject.addProperty("sharedSecret", src.sharedSecret);
            serverApiJsonObject.addProperty("sharedAccessKey", src.sharedAccessKey);
            serverApiJsonObject.addProperty("sharedAccessKeySecret", src.sharedAccessKeySecret);
            serverApiJsonObject.addProperty("languageCode", src.languageCode);
            serverApiJsonObject.addProperty("loggedIn", src.alertsActive);
            serverApiJsonObject.addProperty("velocityPublicKey", src.velocityPublicKey);
            serverApiJsonObject.addProperty("velocityPrivateKey", src.velocityPrivateKey);

            return serverApiJsonObject;
        }
    }

    //endregion

    //region Custom De-Serializer

    // | - "deserializer" - |

    class ServerApiDataDeserializer implements JsonDeserializer<ServerApiData> {

        /**
         * Inner non-static class, so each instance needs an enclosing ServerApi. The manager
         * supplies a fallback language code to ServerApiData.
         */
        private ServerApi manager;

        public ServerApiDataDeserializer(ServerApi mgr) {
            Assert.assertNotNull("ServerApiDataDeserializer initialized with a null manager.", mgr);

            this.manager = mgr;
        }

        @Override
        public ServerApiData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException{
            // The cast requires the stored value to be a JSON object.
            JsonObject jsonObject = (JsonObject) json;

            return new ServerApiData(jsonObject, context, this.manager);
        }
    }

    //endregion

    //region Custom Save

    // | - "save" - |

    public void save() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        SharedPreferences writer = context.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = writer.edit();
        // Pretty printing only changes the layout of the stored text; load parses either layout.
        Gson gson = new GsonBuilder().registerTypeAdapter(ServerApiData.class, new ServerApiDataSerializer()).setPrettyPrinting().create();
        // Snapshots the shared singleton, which is the same object as this whenever instances come
        // from getInstance.
        String data = gson.toJson(new ServerApiData((sharedNotificationManger)));

        editor.putString("server_api", data);

        // commit writes synchronously and returns whether the write stuck; the outcome is only
        // logged.
        boolean result = editor.commit();

        Logger.iLog("ServerApi", "Save (ServerApi): " + (result ? "worked" : "failed"));
    }

    //endregion

    //region Custom Load

    // | - "load" - |

    public void load() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        SharedPreferences reader = context.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);

        // With no stored entry, the empty default is what gets parsed.
        String data = reader.getString("server_api", "");
        ServerApiData serializedData;
        Gson gson;
        Logger.iLog("BSCombo!", "Starting ServerApi load");

        // Both catches return before any field is touched, so an unreadable entry leaves the
        // manager exactly as it was.
        try {
            gson = new GsonBuilder().registerTypeAdapter(ServerApiData.class, new ServerApiDataDeserializer(this)).create();
            Type type = new TypeToken<ServerApiData>(){}.getType();
            serializedData = gson.fromJson(data, type);
        } catch (JsonSyntaxException ex) {
            Logger.iLog(kLogTag, "ServerApi failed to load. JsonSyntaxException: " + ex.getMessage());
            ex.printStackTrace();
            return;
        } catch (JsonParseException ex) {
            Logger.iLog(kLogTag, "ServerApi failed to load. JsonParseException: " + ex.getMessage());
            ex.printStackTrace();
            return;
        }

        // A null parse result leaves every field as it was before load.
        if (serializedData != null) {
            Logger.iLog(kLogTag, "ServerApi data fetched, attempting data load");
            // loadData goes through the normal setters, so the MAC is rebuilt and SDKConfiguration
            // receives the velocity keys.
            serializedData.loadData(sharedNotificationManger);
        }
        else {
            Logger.iLog(kLogTag, "NotificationManager failed to load. First run?");
        }
    }

    //endregion

    //region Custom Fetchers

    private void getFMToken(final CompletionHandler complete) {

        // Asynchronous Firebase instance-id lookup. The listener runs later, and the caller's
        // handler is invoked only from inside it.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // A failed task hands its own exception straight to the caller.
                if (!task.isSuccessful()) {
                    complete.onFailure(task.getException());
                    return;
                }

                // An exception while reading the token is only logged. onSuccess still runs and
                // deviceToken keeps its previous value, which may be null.
                try {
                    deviceToken = task.getResult().getToken();
                }
                catch (Exception ex) {
                    Logger.eLog(kLogTag, "getFMToken produced an exception: " + ex.getLocalizedMessage());
                }
                complete.onSuccess();
            }
        });
    }

    //endregion

    //region Initial Registration

    public void initLocation(@NonNull final BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        // Every subscriber-scoped call starts with this guard, because the id is a segment of the
        // signed path.
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to initialize current location with server but to empty subscription id."));
            return;
        }

        final ServerApi apiRef = this;
        String url;
        try {
            // Example: subscriptionId s1 and access key K sign the path subscriber/s1/locations
            // and request secureAlertsUrl + K/subscriber/s1/locations?ts=…&sig=…. If mac was never
            // built, getFullSig throws and the catch reports it.
            String path = "subscriber/" + subscriptionId  + "/locations";
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        } catch (Exception ex) {
            complete.onFailure(new Exception("Failure to initialize current location with server.", ex));
            return;
        }

        // Body shape is {locations: [one map from locationHashMap]}, so the server always receives
        // a one-element list.
        HashMap<String, Object> params = new HashMap<>();
        ArrayList<HashMap<String, Object>> locations = new ArrayList<>();

        HashMap<String, Object> currentLocation = locationHashMap(location);

        locations.add(currentLocation);

        params.put("locations", locations);

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Error("NotificationManager: Initialize location returned NULL result."));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Error("NotificationManager: Initialize location conversion to json threw exception: " + e.getLocalizedMessage()));
                    return;
                }

                // On a key error, evaluateKeys repairs the keys first. actionWasRequired then
                // repeats this whole call with the same location and handler, so the URL is
                // rebuilt with the new key.
                apiRef.evaluateKeys(jsonObj, "init location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.initLocation(location, complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject jsonObject) {
                        complete.onSuccess(jsonObject);
                    }
                });
            }
        };

        this.runRequest(RequestMethodType.POST, url, params, completion);
    }

    //endregion

    //region Registration

    public void register(@NonNull final CompletionHandler complete) {
        // Uses whatever token is held at this moment, which is null if none was fetched or loaded.
        register(getDeviceToken(), complete);
    }

    void register(final String _deviceToken, @NonNull final CompletionHandler complete) {
        // Nothing can be signed without an access key, so keys are provisioned first and register
        // re-enters. The second pass takes the signed path because provisionAccessKeys has stored
        // the key by then. Errors from either stage are wrapped with a message naming that stage.
        if (sharedAccessKey == null) {
            this.provisionAccessKeys(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    register(_deviceToken, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            complete.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            complete.onFailure(new Exception("Register resulted in an error: " + t.getMessage(), t));
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    complete.onFailure(new Exception("Provision Keys resulted in an error: " + t.getMessage(), t));
                }
            });

            return;
        }

        final ServerApi apiRef = this;
        String url;

        try {
            // The path ends with a slash, so both the signed string and the URL end in
            // subscriber/.
            String path = "subscriber/";
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        // language_code is sent only when the device reports one.
        String languageStr = Util.getLanguageCodeFromDevice();

        HashMap<String, Object> params = new HashMap<>();
        params.put("delivery_token", _deviceToken);
        params.put("delivery_type", "GCM");
        params.put("application_appkey", appKey);
        // device_id is the platform ANDROID_ID for this app signing key and user.
        params.put("device_id", Settings.Secure.getString(ApplicationContextManager.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        // Registers with an empty list; locations are added separately, for instance by
        // reinstallAllLocations or initLocation.
        params.put("locations", new ArrayList());
        if (languageStr != null) {
            params.put("language_code",  languageStr);
        }

        RequestTaskListener onPostExecute = new RequestTaskListener() {
            public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Attempt to register resulted in null result from server."));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempt to register, converting result from server resulted in exception: " + e.getMessage()));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "register", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.register(_deviceToken, complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        JSONObject subscriber;
                        try {
                            // From a response without key errors, subscriber.subscriber_id becomes
                            // subscriptionId. A missing subscriber object or id fails the call. If
                            // the locations array is missing, the id has already been assigned in
                            // memory, but nothing is saved before the failure is reported.
                            subscriber = json.getJSONObject("subscriber");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempt to register resulted in exception with subscription hash.", e));
                            return;
                        }

                        if (subscriber == null) {
                            complete.onFailure(new Exception("Attempt to register resulted in null subscription hash."));
                            return;
                        }

                        try {
                            subscriptionId = (String) subscriber.get("subscriber_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempt to register resulted in null subscriber id."));
                            return;
                        }

                        JSONArray locationsArray;
                        try {
                            locationsArray = subscriber.getJSONArray("locations");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempt to register resulted in null locations."));
                            return;
                        }

                        if (locationsArray != null) {
                            // Server locations are matched to local favourites by label, and a
                            // match takes the server's location_id as its uuid. Entries that are
                            // not objects are skipped. A missing label searches for a null name,
                            // and a missing id leaves the favourite unchanged.
                            for (int i = 0; i < locationsArray.length(); i++) {
                                JSONObject location;
                                try {
                                    location = locationsArray.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                String name = null;
                                try {
                                    name = (String) location.get("label");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                BSAlertsLocationModel existingLoc = BSFavLocManager.getInstance().getLocationForName(name);
                                if (existingLoc != null) {
                                    try {
                                        String locationId = (String) location.get("location_id");
                                        existingLoc.setUuid(locationId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Both managers are saved before success is reported, so new uuids and the
                        // subscriptionId survive a restart.
                        BSFavLocManager.getInstance().save();
                        ServerApi.getInstance().save();

                        complete.onSuccess();
                    }
                });
            }
        };

        this.runRequest(RequestMethodType.POST, url, params, onPostExecute);
    }

    void provisionAccessKeys(@NonNull final CompletionHandler complete) {
        String url;

        try{
            // appKey fills the {appkey} placeholder; for example, appKey A yields a URL ending
            // v1/A/sharedkey. A null appKey makes replace throw, and the catch reports it.
            url = authUrl.replace("{appkey}", appKey);
        } catch (Exception ex) {
            complete.onFailure(new Exception("Attempting to provision keys - application key has an issue: " + ex.getMessage()));
            return;
        }

        // Sends sharedSecret with the per-process appId as context. The request carries no
        // signature, because no access key exists yet.
        HashMap<String, Object> params = new HashMap<>();
        params.put("open_shared_key_secret", sharedSecret);
        params.put("context", appId());

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Provisioning Keys resulted in null result from server."));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Provisioning Keys server result, conversion to json generated exception: " + e.getMessage()));
                    return;
                }

                String sharedAccessKey;
                try {
                    // The response must hold string fields key and secret. If either is missing,
                    // the call fails before anything is stored.
                    sharedAccessKey = (String) jsonObj.get("key");
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Provisioning Keys server result, fetching key generated exception: " + e.getMessage()));
                    return;
                }

                String sharedAccessSecret;
                try {
                    sharedAccessSecret = (String) jsonObj.get("secret");
                } catch (JSONException e) {
                    complete.onFailure(new Exception("Provisioning Keys server result, fetching secret generated exception: " + e.getMessage()));
                    return;
                }

                try {
                    ServerApi.getInstance().setSharedAccessKey(sharedAccessKey);
                    ServerApi.getInstance().setSharedAccessKeySecret(sharedAccessSecret);
                } catch (Exception ex) {
                    complete.onFailure(new Exception("Provisioning Keys server result, setting shared access keys generated exception: " + ex.getMessage()));
                }

                // Saved at once so the new pair survives a restart even if the caller's next step,
                // such as register, fails.
                ServerApi.getInstance().save();

                complete.onSuccess();
            }
        };

        this.runRequest(RequestMethodType.POST, url, params, completion);
    }

    void reRegisterForAlerts(final String deviceToken, final CompletionHandler complete) {

        // The old key is dropped before provisioning. The steps then run strictly in sequence: new
        // key pair, register (which stores a new subscriptionId), activate, and finally resend
        // each favourite. The first failure ends the chain and goes to the caller.
        setSharedAccessKey(null);

        this.provisionAccessKeys(new CompletionHandler() {
            @Override
            public void onSuccess() {
                register(deviceToken, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        activate(new PostCompletionHandler() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                List <BSLocationModel> list =  BSFavLocManager.getInstance().getLocations();
                                if (list.size() > 0) {
                                    ServerApi.getInstance().reinstallAllLocations(list, complete);
                                }
                                else {
                                    complete.onSuccess();
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                complete.onFailure(e);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        complete.onFailure(t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                complete.onFailure(t);
            }
        });
    }

    void reinstallAllLocations(final List<BSLocationModel> list, @NonNull final CompletionHandler complete) {
        // Works on a copy so the caller's list is not shortened. Each pass uploads the head and
        // recurses on the rest only after it succeeds. With favourites A, B, C the order is A, B,
        // C, then onSuccess; if B fails, C is never sent.
        final List<BSLocationModel> locs = new ArrayList<>(list);

        if (locs.size() == 0) {
            complete.onSuccess();
            return;
        }

        // Every element must be a BSAlertsLocationModel for this cast to succeed.
        final BSAlertsLocationModel alertLoc = (BSAlertsLocationModel)locs.get(0);
        locs.remove(0);

        alertLoc.initOnServer(new CompletionHandler(){
            @Override
            public void onSuccess() {
                reinstallAllLocations(locs, complete);
            }

            @Override
            public void onFailure(Throwable t) {
                complete.onFailure(t);
            }
        });
    }

    private void provisionAccessKeysWithoutSetting(@NonNull final AccessKeysCompletionHandler complete) {
        // Same request as provisionAccessKeys, but the returned pair goes to the caller instead of
        // being stored, so the current key keeps signing until updateAccessKeys swaps it. A
        // missing key or secret field reaches onSuccess as null. Here the replace is not wrapped
        // in try, so a null appKey throws from this method itself.
        String url = authUrl.replace("{appkey}", appKey);

        HashMap<String, Object> params = new HashMap<>();
        params.put("open_shared_key_secret", sharedSecret);
        params.put("context", appId());

        RequestTaskListener onPostExecute = new RequestTaskListener() {

            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    Logger.iLog(kLogTag, "Provisioning keys failed due to null result");
                    complete.onFailure(new Exception("Provisioning keys failed due to null result"));
                    return;
                }

                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObj == null) {
                    Logger.iLog(kLogTag, "Provisioning Keys failed due to null json in result");
                    complete.onFailure(new Exception("Provisioning Keys failed due to null json in result"));
                    return;
                }

                String sharedAccessKey = null;
                try {
                    sharedAccessKey = (String) jsonObj.get("key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String sharedAccessSecret = null;
                try {
                    sharedAccessSecret = (String) jsonObj.get("secret");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                complete.onSuccess(sharedAccessKey, sharedAccessSecret);
            }

        };

        this.runRequest(RequestMethodType.POST, url, params, onPostExecute);
    }

    void generateAndUpdateNewAccessKeys(@NonNull final CompletionHandler complete) {
        // Fetches a fresh pair without storing it, then registers it with the server through
        // updateAccessKeys. updateAccessKeys is the step that finally stores and saves the pair.
        provisionAccessKeysWithoutSetting(new AccessKeysCompletionHandler() {
            @Override
            public void onSuccess(final String _sharedAccessKey, String _secret) {
                updateAccessKeys(_sharedAccessKey, _secret, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        complete.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        complete.onFailure(t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                complete.onFailure(t);
            }
        });
    }

    //endregion

    //region Handle Invalid Keys

    private boolean accessKeyPurged(JSONObject jsonObject) {
        // Null json, for example from an unparsable body, counts as no key error. A missing or
        // non-numeric error_code leaves -1, which matches neither constant.
        if (jsonObject != null) {
            long error_code = -1;
            try {
                error_code = jsonObject.getLong("error_code");
            }
            catch (JSONException ex) {
                // error_code could not be found
            }

            // True only for kINVALID_ACCESS_KEY_ERROR_CODE with regeneration allowed. When
            // BaronForecast.disableAccessKeyRegenerate is set, the same code instead calls
            // purgedKeyHandler, if one is set, and returns false, so callers see no action
            // required.
            if (error_code == kINVALID_ACCESS_KEY_ERROR_CODE && !BaronForecast.disableAccessKeyRegenerate) {
                return true;
            }
            if (error_code == kINVALID_ACCESS_KEY_ERROR_CODE && BaronForecast.disableAccessKeyRegenerate) {
                if (BaronForecast.purgedKeyHandler != null) {
                    BaronForecast.purgedKeyHandler.purgeAccessKey();
                }
            }
        }

        return false;
    }

    /**
     * Same pattern as accessKeyPurged, but for MISMATCH_ACCESS_KEY_ERROR_CODE. With regeneration
     * disabled it calls the same purgeAccessKey hook.
     */
    private boolean accessKeyMismatch(JSONObject jsonObject) {
        if (jsonObject != null) {
            long error_code = -1;
            try {
                error_code = jsonObject.getLong("error_code");
            }
            catch (JSONException ex) {
                // error_code could not be found
            }

            if (error_code == MISMATCH_ACCESS_KEY_ERROR_CODE && !BaronForecast.disableAccessKeyRegenerate) {
                return true;
            }

            if (error_code == MISMATCH_ACCESS_KEY_ERROR_CODE && BaronForecast.disableAccessKeyRegenerate) {
                if (BaronForecast.purgedKeyHandler != null) {
                    BaronForecast.purgedKeyHandler.purgeAccessKey();
                }
            }
        }

        return false;
    }

    private void evaluateKeys(final JSONObject json, final String errorHeader, @NonNull final EvaluateKeyCompletionHandler complete) {
        // A purged key gets a new pair through generateAndUpdateNewAccessKeys, while a mismatch
        // rebuilds everything through reRegisterForAlerts. In both cases success calls
        // actionWasRequired, and each caller then reissues its own request, which builds a new URL
        // and signature from the replaced key.
        if (accessKeyPurged(json)) {
            generateAndUpdateNewAccessKeys(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    complete.actionWasRequired();
                }

                @Override
                public void onFailure(Throwable t) {
                    complete.onFailure(new Exception("Attempting to " + errorHeader + ". generating new keys resulted in exception: " + t.getMessage()));
                }
            });
            return;
        }

        if (accessKeyMismatch(json)) {
            // Re-registration uses the token held in the field at this moment.
            reRegisterForAlerts(deviceToken, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    complete.actionWasRequired();
                }

                @Override
                public void onFailure(Throwable t) {
                    complete.onFailure(new Exception("Attempting to " + errorHeader + ", reregistering alerts resulted in exception: " + t.getMessage()));
                }
            });
            return;
        }

        complete.noActionRequired(json);
    }

    //endregion

    //region Alerts Actions

    public void updateAccessKeys(final String _sharedAccessKey, final String _secret, @NonNull final CompletionHandler complete) {

        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update access keys with server but to empty subscription id."));
            return;
        }

        String url;
        Mac macTmp;
        try {
            // The request is signed with the new key and a MAC from the new secret, so it
            // authenticates as the new pair before either is stored locally.
            macTmp = initMac(_secret);
        } catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        try {
            String path = "subscriber/" + subscriptionId ;
            url = secureAlertsUrl + _sharedAccessKey + "/" + path + "?" + getFullSig(path, "", _sharedAccessKey, macTmp);
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        // Ownership of the old key is shown by HMACing it with the current, old MAC. The two
        // base64 characters outside the URL-safe alphabet are then mapped, so a digest encoding as
        // ab+c/d is sent as ab-c_d.
        String oldAccessKeyHashed = Util.base64encode(mac.doFinal(sharedAccessKey.getBytes()),false);
        String oldAccessKey = oldAccessKeyHashed.replace("/","_").replace("+","-");

        HashMap<String, Object> params = new HashMap<>();
        params.put("old_access_key", oldAccessKey);

        RequestTaskListener completion = new RequestTaskListener() {

            @Override
            public void requestCompleted(String result) {
                JSONObject jsonObj = null;
                if (result != null) {
                    try {
                        jsonObj = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        complete.onFailure(e);
                        return;
                    }
                }

                // A null result skips parsing, leaves jsonObj null and ends in the failure branch
                // below. Keys are only swapped and saved after a parsable response without an error code.
                if (jsonObj != null && !jsonObj.has("error_code")) {
                    try {
                        ServerApi.getInstance().setSharedAccessKey(_sharedAccessKey);
                        // Also re-creates the signing MAC for the new secret
                        ServerApi.getInstance().setSharedAccessKeySecret(_secret);
                    } catch (Exception ex) {
                        complete.onFailure(ex);
                        return;
                    }

                    ServerApi.getInstance().save();

                    complete.onSuccess();
                }
                else {
                    Logger.iLog(kLogTag, "Updating access keys failed due to null json or error in result");
                    complete.onFailure(new Exception("Updating access keys failed due to null json or error in result"));
                    return;
                }
            }
        };


        // PUT to subscriber/<id> under the new key, with body {old_access_key: …}.
        runRequest(RequestMethodType.PUT, url, params, completion);
    }

    public void registerAndActivate(@NonNull final PostCompletionHandler complete) {
        // Already active means immediate success with a null JSON and no request.
        if (alertsActive) {
            complete.onSuccess(null);
            return;
        }

        // Three starting states. No access key means provision, register, then activate. A key but
        // no subscription means register, then activate. Both present means activate alone.
        if (sharedAccessKey == null) {
            final ServerApi apiRef = this;
            this.provisionAccessKeys(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    // deviceToken is read when provisioning finishes, not when registerAndActivate
                    // was called.
                    register(deviceToken, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            apiRef.activate(complete);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            complete.onFailure(new Exception("Register resulted in an error: " + t.getMessage(), t));
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    complete.onFailure(new Exception("Provision Keys resulted in an error: " + t.getMessage(), t));
                }
            });
        } else if (getSubscriptionId() == null) {
            final ServerApi apiRef = this;

            register(deviceToken, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    apiRef.activate(new PostCompletionHandler() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            complete.onSuccess(json);
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            complete.onFailure(e);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    complete.onFailure(new Exception("Register resulted in an error: " + t.getMessage(), t));
                }
            });
        } else {
            final ServerApi apiRef = this;

            apiRef.activate(new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    complete.onSuccess(json);
                }

                @Override
                public void onFailure(Throwable e) {
                    complete.onFailure(e);
                }
            });
        }
    }

    public void activate(@NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to activate with server but to empty subscription id."));
            return;
        }

        String url;
        try {
            String path = "subscriber/" + subscriptionId;
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        final ServerApi apiRef = this;
        HashMap<String, Object> params = new HashMap<>();
        // Body {status: active}. The response counts as success only if it contains a subscriber
        // member.
        params.put("status", "active");

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Attempting to activate subscriber, server return was null."));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to activate subscriber, fetching subscriber caused an exception: " + e.getMessage()));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "activating subscriber", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.activate(complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        boolean hasSubscriber = false;
                        try {
                            // org.json get throws for a missing key rather than returning null, so
                            // a response without subscriber fails through this catch.
                            if (json.get("subscriber") != null) {
                                hasSubscriber = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempting to activate subscriber, fetching subscriber caused an exception: " + e.getMessage()));
                            return;
                        }

                        if (hasSubscriber) {
                            // The flag is set and saved before the caller hears of success, so a
                            // restart afterwards still sees alertsActive true.
                            alertsActive = true;

                            apiRef.save();
                            complete.onSuccess(json);
                        } else {
                            complete.onFailure(new Exception("Attempting to activate subscriber resulted in a null json or subscriber wasn't found"));
                        }
                    }
                });
            }
        };
        runRequest(RequestMethodType.PUT, url, params, completion);
    }

    public void deactivate(@NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to deactivate with server but to empty subscription id."));
            return;
        }

        String url;
        try {
            String path = "subscriber/" + subscriptionId;
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        final ServerApi apiRef = this;
        HashMap<String, Object> params = new HashMap<>();
        // Body {status: inactive}.
        params.put("status", "inactive");

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Deactivating a subscriber resulted in a null server result."));
                    return;
                }

                // An unparsable body is only printed and leaves jsonObj null. evaluateKeys then
                // finds no key error and passes null to noActionRequired, which marks alerts
                // inactive and reports success with a null JSON.
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                apiRef.evaluateKeys(jsonObj, "deactivate a subscriber", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.deactivate(complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        alertsActive = false;

                        apiRef.save();

                        complete.onSuccess(json);
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, url, params, completion);
    }

    void updateNewLanguageCode(final String languageCode, @NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update language code with server but to empty subscription id."));
            return;
        }

        String url;
        try {
            String path = "subscriber/" + subscriptionId ;
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        final ServerApi apiRef = this;
        HashMap<String, Object> params = new HashMap<>();
        // A null code is sent as an empty string. The languageCode field itself is not changed
        // here.
        params.put("language_code", languageCode != null ? languageCode : "");

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Attempting to update language code resulted in a null return."));
                    return;
                }

                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to update language code, json did not contain subscriber"));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "update language code", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.updateNewLanguageCode(languageCode, complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, url, params, completion);
    }

    void updateNewDeviceToken(final String _deviceToken, @NonNull final CompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update device token with server but to empty subscription id."));
            return;
        }

        String url;
        try {
            String path = "subscriber/" + subscriptionId ;
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        final ServerApi apiRef = this;
        HashMap<String, Object> params = new HashMap<>();
        // Only the server copy changes; the deviceToken field is left as it is, and success
        // carries no JSON.
        params.put("delivery_token", _deviceToken);
        params.put("delivery_type", "GCM");

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Attempting to update device token resulted in a null return."));
                    return;
                }

                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to update device token, json did not contain subscriber"));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "update device token", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.updateNewDeviceToken(_deviceToken, complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess();
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, url, params, completion);
    }

    //endregion

    //region Location Actions

    public void getSubscriptions(@NonNull final BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to get subscriptions with server but to empty subscription id."));
            return;
        }

        final ServerApi apiRef = this;
        // The location's getUuid value is the last path segment, so the location must already hold
        // its server id.
        String path = "subscriber/" + subscriptionId  + "/locations/subscriptions/" + location.getUuid();
        String url;
        try {
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        } catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String jsonStr) {
                if (jsonStr == null) {
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in a null server result."));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in json exception.", e));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "get subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.getSubscriptions(location, complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }
                });
            }
        };

        // GET passes null params, so runRequest sends an empty body.
        runRequest(RequestMethodType.GET, url, null, completion);
    }

    public void updateSubscriptions(BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update subscriptions with server but to empty subscription id."));
            return;
        }

        final BSAlertsLocationModel _location = location;
        final ServerApi apiRef = this;
        String url;
        try {
            String path = "subscriber/" + subscriptionId + "/locations/subscriptions";
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        Logger.iLog(kLogTag, "Attempting to update subscriptions using url - " + url);

        // For a location with uuid L the body is {subscription_profiles: [{location_id: L,
        // subscriptions: getSubscriptionListForServer()}]}, so it always holds exactly one
        // profile.
        List<Object> locations = new ArrayList<Object>();

        HashMap<String, Object> location_with_subscriptions = new HashMap<String, Object>();
        location_with_subscriptions.put("location_id", _location.getUuid());
        location_with_subscriptions.put("subscriptions", _location.getSubscriptionListForServer());

        locations.add(location_with_subscriptions);
        Logger.iLog(kLogTag, "Attempting to update subscriptions for " + locations.size() + " entries.");

        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("subscription_profiles", locations);

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String jsonStr) {
                if (jsonStr == null) {
                    Logger.iLog(kLogTag, "Subscription update failed due to null result");
                    complete.onFailure(new Exception("Subscription update failed due to null result from server"));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Subscription update failed due to json exception", e));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "update subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.updateSubscriptions(_location, complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, url, body, completion);
    }

    public void deleteLocation(BSAlertsLocationModel _location, @NonNull final PostCompletionHandler complete) {
        // The server's JSON is dropped here; callers of this overload receive onSuccess(null).
        this.deleteLocation(_location.getUuid(), new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                complete.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    public void deleteLocation(String uuid, @NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to delete location with server but to empty subscription id."));
            return;
        }

        // The parameter uuid hides the static uuid field, so both the path and the retry use the
        // location id passed in, not the per-process app id.
        final String _uuid = uuid;
        final ServerApi apiRef = this;
        String url;
        try {
            String path = "subscriber/" + subscriptionId + "/locations/" + uuid;
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            Logger.iLog("ServerApi failure: " + ex);
            return;
        }

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String jsonStr) {
                if (jsonStr == null) {
                    complete.onFailure(new Exception("Attempting to delete a location resulted in a null server return."));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to delete a location resulted in a json exception.", e));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "delete location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.deleteLocation(_uuid, complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }
                });
            }
        };

        this.runRequest(RequestMethodType.DELETE, url, null, completion);
    }

    public void searchLocations(String location, @NonNull final PostCompletionHandler complete) {

        try {
            URLEncoder.encode(location, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        String url;
        try {
            // Example: 12345 encodes unchanged and matches [0-9]+, so the address endpoint is
            // used. New York encodes to New+York, fails the pattern, and goes to the city
            // endpoint.
            String encodedCityName = URLEncoder.encode(location, "UTF-8");

            // These requests go to a v1 reports host rather than secureAlertsUrl, and they are
            // signed with getLocationsSig instead of getFullSig.
            String urlCity = "https://api.velocityweather.com/v1/" + sharedAccessKey + "/reports/geocode/city.json?name=" + encodedCityName + "&" + getLocationsSig();

            if (encodedCityName.matches("[0-9]+")) {
                url = "https://api.velocityweather.com/v1/" + sharedAccessKey + "/reports/geocode/address.json?location=" + encodedCityName + "&" + getLocationsSig();
            } else {
                url = urlCity;
            }
        } catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        // There is no evaluateKeys here, so key error codes in the body reach the caller as
        // ordinary JSON.
        RequestTaskListener onPostExecute = new RequestTaskListener() {
            public void requestCompleted(String result) {
                Logger.eLog("RESP: ", result);
                if (result == null) {
                    complete.onFailure(new Exception("Search locations returned a null result"));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Search locations server result conversion to json generated an exception: " + e.getMessage()));
                    return;
                }

                complete.onSuccess(jsonObj);
            }
        };

        this.runRequest(RequestMethodType.GET, url, null, onPostExecute);
    }

    public void updateLocation(BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update location with server but to empty subscription id."));
            return;
        }

        final BSAlertsLocationModel _location = location;
        final ServerApi apiRef = this;
        String url;
        try {
            String path = "subscriber/" + subscriptionId + "/locations/" + location.getUuid();
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        HashMap<String, Object> location_hash = this.locationHashMap(location); // Do we want to include the lat/long?  Doesn't hurt.
        // active is removed from the map, so an update sends label and coordinates but never
        // changes the active state.
        location_hash.remove("active");

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Update location resulted in null from server."));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Update location resulted in json exception from server.", e));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "update a location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.updateLocation(_location, complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }
                });
            }
        };

        this.runRequest(RequestMethodType.PUT, url, location_hash, completion);
    }

    public void retrieveLocations(@NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to retrieve locations with server but to empty subscription id."));
            Logger.iLog("BSCombo!", "server API retrieveLocations failure. subscriptionID: " + subscriptionId);
            return;
        }

        final ServerApi apiRef = this;
        String url;
        try {
            // Same path that initLocation POSTs to; a GET here lists the subscriber's locations.
            String path = "subscriber/" + subscriptionId  + "/locations";
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
            Logger.iLog("BSCombo!", "server API retrieveLocations url. secureAlertsURL: " + secureAlertsUrl + " sharedAccessKey: " + sharedAccessKey + " subscriptionID: " + subscriptionId);
        }
        catch (Exception ex) {
            Logger.iLog("BSCombo!", "server API retrieveLocations url failure.");
            complete.onFailure(ex);
            return;
        }

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    Logger.iLog("BSCombo!", "server API onPostExecute failure. Result null");
                    complete.onFailure(new Exception("Retrieving Locations resulted in null from server."));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Retrieving Locations resulted in json exception from server."));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "retrieve locations", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.retrieveLocations(complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }
                });
            }
        };

        this.runRequest(RequestMethodType.GET, url, null, completion);
    }

    public void retrieveAlerts(@NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to retrieve alerts with server but to empty subscription id."));
            return;
        }

        final ServerApi apiRef = this;
        String url;
        try {
            // Example path for subscriber s1: subscriber/s1/notices. The parsed body is passed on
            // unchanged when no key error is present.
            String path = "subscriber/" + subscriptionId  + "/notices";
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            complete.onFailure(ex);
            return;
        }

        RequestTaskListener completion = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Retrieving Alerts resulted in null from server."));
                    return;
                }

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Retrieving Alerts resulted in json exception from server."));
                    return;
                }

                apiRef.evaluateKeys(jsonObj, "retrieve alerts", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        apiRef.retrieveAlerts(complete);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }
                });
            }
        };

        this.runRequest(RequestMethodType.GET, url, null, completion);
    }

    public void ping(@NonNull final HashMap<String, Object> params) {
        // Fire and forget: with no subscription, a signing failure or a null response it returns
        // silently, because there is no handler to report to.
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            return;
        }

        final ServerApi apiRef = this;
        String url;
        try {
            String path = "subscriber/" + subscriptionId  + "/ping";
            url = secureAlertsUrl + sharedAccessKey + "/" + path + "?" + getFullSig(path, "");
        }
        catch (Exception ex) {
            return;
        }

        RequestTaskListener completion = new RequestTaskListener() {
            public void requestCompleted(String result) {
                if (result == null) {
                    return;
                }

                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the purged-key code is handled. After new keys are stored the ping is
                // resent with the same params, and a failed regeneration is ignored.
                if (accessKeyPurged(jsonObj)) {
                    apiRef.generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            apiRef.ping(params);
                        }

                        @Override
                        public void onFailure(Throwable t) {

                        }
                    });
                }
            }
        };

        this.runRequest(RequestMethodType.POST, url, params, completion);
    }

    //endregion

    //region Custom Methods

    private String getLocationsSig()
            throws IllegalStateException {
        // get timestamp
        long timestamp = new Date().getTime() / 1000;

        // create hashmac
        String s = String.format(Locale.US,"%1$s:%2$s", sharedAccessKey, timestamp);

        // Create Hash Mac schtuff
        String sig = Util.base64encode(mac.doFinal(s.getBytes()),true);

        // The signed string is key:seconds. For key K at 5,678,901 ms the timestamp is 5678 and
        // K:5678 is signed. The same ts goes in the query so the server can rebuild the string.
        return String.format(Locale.US,"ts=%1$d&sig=%2$s", timestamp, sig);
    }

    /**
     * Signs three newline-separated lines: the method, the versioned path and the query. For key
     * K, path subscriber/s1, an empty postString and timestamp 5678, these are GET,
     * /v2/K/subscriber/s1 and ts=5678. A postString p=1 would make the last line p=1&ts=5678.
     * Returns ts=5678&sig=<base64 HMAC>, which callers append after ?. This overload takes key and
     * MAC explicitly so updateAccessKeys can sign with a pair not yet stored.
     */
    private String getFullSig(String path, String postString, String key, Mac sigMac)
            throws IllegalStateException {
        // Whole seconds since the epoch, truncated by integer division. The value appears in both
        // the signed string and the query, so they must stay the same.
        long timestamp = (new Date().getTime() / 1000);

        String fullString;

        if (postString.isEmpty()) {
            fullString = String.format(Locale.US,"%1$s\n/v2/%2$s/%3$s\nts=%5$d", "GET", key, path, postString, timestamp);
        }
        else {
            fullString = String.format(Locale.US,"%1$s\n/v2/%2$s/%3$s\n%4$s&ts=%5$d", "GET", key, path, postString, timestamp);
        }

        String sig = Util.base64encode(sigMac.doFinal(fullString.getBytes()), true);

        return String.format(Locale.US,"ts=%1$d&sig=%2$s", timestamp, sig);
    }

    /**
     * Same as the four-argument form but uses the stored sharedAccessKey and mac. Every caller
     * here passes an empty postString.
     */
    private String getFullSig(String path, String postString)
            throws IllegalStateException {
        long timestamp = (new Date().getTime() / 1000);

        String fullString;

        if (postString.isEmpty()) {
            fullString = String.format(Locale.US,"%1$s\n/v2/%2$s/%3$s\nts=%5$d", "GET", sharedAccessKey, path, postString, timestamp);
        }
        else {

            fullString = String.format(Locale.US,"%1$s\n/v2/%2$s/%3$s\n%4$s&ts=%5$d", "GET", sharedAccessKey, path, postString, timestamp);
        }

        String sig = Util.base64encode(mac.doFinal(fullString.getBytes()), true);

        return String.format(Locale.US,"ts=%1$d&sig=%2$s", timestamp, sig);
    }

    /**
     * HMAC-SHA1 keyed with the secret's bytes in the platform default charset. A new Mac is
     * returned each time, so a stored one changes only by assignment.
     */
    private Mac initMac(String secret)
            throws Exception {
        SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        return mac;
    }

    public HashMap<String, Object> locationHashMap(BSAlertsLocationModel location) {

        HashMap<String, Object> location_hash = new HashMap<String, Object>();
        location_hash.put("active", "true");
        // The nickname Current Location is sent under the fixed label mobile; any other nickname
        // is sent as is. active is the string true, not a boolean.
        if (location.getNickName().equals("Current Location")) {
            location_hash.put("label", "mobile");
        } else {
            location_hash.put("label", location.getNickName());
        }

        location_hash.put("location_type", "geojson");
        // GeoJSON point with longitude before latitude. For latitude 40.5 and longitude -74.25 the
        // value is {"type": "Point","coordinates": [-74.25,40.5]}. Double concatenation uses
        // Java's locale-independent toString.
        location_hash.put("location_value", "{\"type\": \"Point\",\"coordinates\": [" + location.getCoordinate().longitude + "," + location.getCoordinate().latitude + "]}");

        return location_hash;
    }

    private void runRequest(RequestMethodType method, String url, final HashMap<String,Object> params, final RequestTaskListener listener) {

        // Every enum constant has a case, so methodInteger is always reassigned before use.
        int methodInteger = 0;

        switch (method) {
            case GET:
                methodInteger = Request.Method.GET;
                break;
            case POST:
                methodInteger = Request.Method.POST;
                break;
            case PUT:
                methodInteger = Request.Method.PUT;
                break;
            case DELETE:
                methodInteger = Request.Method.DELETE;
                break;
        }

        // Successful bodies go to the listener unchanged. A null listener simply drops the result.
        StringRequest request = new StringRequest(methodInteger, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.requestCompleted(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error body goes to the listener like a response (null without one): the key error
                // codes in it reach evaluateKeys, and other errors reach the caller's failure path.
                if (listener != null) {
                    listener.requestCompleted(error.networkResponse == null || error.networkResponse.data == null ? null : new String(error.networkResponse.data));
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Null params, from GET and DELETE callers, give an empty body. Otherwise the map
                // becomes a JSONObject, and org.json wraps any nested maps and lists it holds.
                // UnsupportedEncodingException is an IOException, so an encoding problem is logged
                // and leaves the body empty.
                byte[] body = new byte[0];
                try {
                    if (params != null) {
                        JSONObject jsonBody = new JSONObject(params);

                        String json = JsonConversion.jsonObjectToString(jsonBody);
                        body = json.getBytes("UTF8");
                    }
                } catch (IOException e) {
                    VolleyLog.e("IOException @ " + this.getClass().getSimpleName());
                }

                return body;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only Content-type is set; authentication travels in the URL query, not in
                // headers.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-type", "application/json");
                return headers;
            }
        };

        // A shared tag lets the queue cancel every request from this class at once through
        // cancelAll.
        request.setTag("BSForecast_ServerAPI_Request");

        requestQueue.add(request);
    }

    //endregion

    //region NotificationManagerData

    public static class ServerApiData implements Serializable {

        /**
         * Snapshot of the persisted manager fields. They are private but reachable from
         * ServerApiDataSerializer and ServerApi, because all three are nested in the same
         * top-level class.
         */
        private String deviceToken;
        private String subscriptionId;
        private String appKey;
        private String sharedSecret;
        private String sharedAccessKey;
        private String sharedAccessKeySecret;
        private String velocityPublicKey;
        private String velocityPrivateKey;
        private boolean alertsActive;
        private String languageCode;

        /**
         * Copies the fields directly without getters; save uses this constructor.
         */
        public ServerApiData(ServerApi mgr) {
            Assert.assertTrue("ServerApiData initialized with a null manager.", mgr != null);

            this.deviceToken = mgr.deviceToken;
            this.subscriptionId = mgr.subscriptionId;
            this.appKey = mgr.appKey;
            this.sharedSecret = mgr.sharedSecret;
            this.sharedAccessKey = mgr.sharedAccessKey;
            this.sharedAccessKeySecret = mgr.sharedAccessKeySecret;
            this.velocityPublicKey = mgr.velocityPublicKey;
            this.velocityPrivateKey = mgr.velocityPrivateKey;
            this.alertsActive = mgr.alertsActive;
            this.languageCode = mgr.languageCode;
        }

        public void loadData(ServerApi mgr) {
            Assert.assertTrue("ServerApiData loading manager with a null manager.", mgr != null);

            // A token already held in memory, such as one just fetched, wins over the saved one.
            if (mgr.deviceToken == null) {
                mgr.deviceToken = this.deviceToken;
            }

            // alertsActive and languageCode are assigned directly. The other fields go through
            // setters so their side effects run: setSharedAccessKeySecret rebuilds the MAC, and
            // the velocity setters push to SDKConfiguration once both keys are non-null.
            mgr.alertsActive = this.alertsActive;
            mgr.languageCode = this.languageCode;

            mgr.setSubscriptionId(subscriptionId);
            mgr.setAppKey(appKey);
            try {
                Logger.iLog(kLogTag, "ServerApi shared access key secret present: " + (sharedAccessKeySecret != null));

                // Each setter runs unconditionally, so a saved null overwrites whatever the
                // manager held before.
                mgr.setSharedSecret(sharedSecret);
                mgr.setSharedAccessKey(sharedAccessKey);
                mgr.setSharedAccessKeySecret(sharedAccessKeySecret);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                mgr.setVelocityPublicKey(velocityPublicKey);
                mgr.setVelocityPrivateKey(velocityPrivateKey);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Each string field is read from its named property and, if that is absent, from a
         * one-letter fallback key. Velocity keys and languageCode have no fallback. A field absent
         * under both names stays null.
         */
        public ServerApiData(JsonObject jsonObject, JsonDeserializationContext context, ServerApi manager) {
            Assert.assertTrue("NotificationManagerData initialized with a null json object.", jsonObject != null);
            Assert.assertTrue("NotificationManagerData initialized with a null context.", context != null);
            Assert.assertTrue("NotificationManagerData initialized with a null manager.", manager != null);

            JsonElement deviceTokenElement = jsonObject.get("deviceToken");
            if(deviceTokenElement != null){
                this.deviceToken = deviceTokenElement.getAsString();
            }
            else {
                deviceTokenElement = jsonObject.get("b");
                if (deviceTokenElement != null) {
                    this.deviceToken = deviceTokenElement.getAsString();
                }
            }

            JsonElement subscriptionIdElem = jsonObject.get("subscriptionId");
            if(subscriptionIdElem != null){
                this.subscriptionId = subscriptionIdElem.getAsString();
            }
            else {
                subscriptionIdElem = jsonObject.get("c");
                if(subscriptionIdElem != null){
                    this.subscriptionId = subscriptionIdElem.getAsString();
                }
            }

            JsonElement appKeyElem = jsonObject.get("appKey");
            if(appKeyElem != null){
                this.appKey = appKeyElem.getAsString();
            }
            else {
                appKeyElem = jsonObject.get("d");
                if(appKeyElem != null){
                    this.appKey = appKeyElem.getAsString();
                }
            }

            JsonElement sharedSecretElem = jsonObject.get("sharedSecret");
            if(sharedSecretElem != null){
                this.sharedSecret = sharedSecretElem.getAsString();
            }
            else {
                sharedSecretElem = jsonObject.get("e");
                if(sharedSecretElem != null){
                    this.sharedSecret = sharedSecretElem.getAsString();
                }
            }

            JsonElement sharedAccessKeyElem = jsonObject.get("sharedAccessKey");
            if(sharedAccessKeyElem != null){
                this.sharedAccessKey = sharedAccessKeyElem.getAsString();
            }
            else {
                sharedAccessKeyElem = jsonObject.get("f");
                if(sharedAccessKeyElem != null){
                    this.sharedAccessKey = sharedAccessKeyElem.getAsString();
                }
            }

            JsonElement sharedAccessKeySecretElem = jsonObject.get("sharedAccessKeySecret");
            if(sharedAccessKeySecretElem != null){
                this.sharedAccessKeySecret = sharedAccessKeySecretElem.getAsString();
            }
            else {
                sharedAccessKeySecretElem = jsonObject.get("g");
                if(sharedAccessKeySecretElem != null){
                    this.sharedAccessKeySecret = sharedAccessKeySecretElem.getAsString();
                }
            }

            JsonElement velocityPublicKeyElem = jsonObject.get("velocityPublicKey");
            if(velocityPublicKeyElem != null){
                this.velocityPublicKey = velocityPublicKeyElem.getAsString();
            }

            JsonElement velocityPrivateKeyElem = jsonObject.get("velocityPrivateKey");
            if(velocityPrivateKeyElem != null){
                this.velocityPrivateKey = velocityPrivateKeyElem.getAsString();
            }

            JsonElement languageCodeElem = jsonObject.get("languageCode");
            if(languageCodeElem != null){
                this.languageCode = languageCodeElem.getAsString();
            }

            if (this.languageCode == null || this.languageCode.length() == 0) {
                this.languageCode = manager.languageCode; // Use the manager's language code if none was saved.
            }

            this.languageCode = Util.getLanguageCodeFromDevice(); // Any saved language code is ignored.
            Logger.iLog(kLogTag, "Deserial language is: " + this.languageCode);

            // loggedIn is the name the serializer writes, and i is the fallback. If neither is
            // present, alertsActive stays false.
            JsonElement alertsActiveElem = jsonObject.get("loggedIn");
            if(alertsActiveElem != null){
                this.alertsActive = alertsActiveElem.getAsBoolean();
            }
            else {
                alertsActiveElem = jsonObject.get("i");
                if(alertsActiveElem != null){
                    this.alertsActive = alertsActiveElem.getAsBoolean();
                }
            }
        }
    }

    //endregion

    //region Interfaces

    private interface RequestTaskListener {
        /**
         * Receives the response body, the error body, or null when an error carries no body.
         */
        void requestCompleted(String result);
    }

    /**
     * actionWasRequired follows a successful key repair, and onFailure follows a failed repair.
     * noActionRequired receives the JSON when neither key error code matched.
     */
    public interface EvaluateKeyCompletionHandler {
        void actionWasRequired();
        void onFailure(Throwable t);
        void noActionRequired(JSONObject json);
    }

    //endregion
}

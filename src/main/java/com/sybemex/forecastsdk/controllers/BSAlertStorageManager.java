/*
 * Keeps the app's weather alerts in one in-memory list that is backed by a JSON string in
 * SharedPreferences. The list is loaded when the instance is built, and it is written back through
 * save after each change. retrieveAlerts fetches notices from the server, turns each one into a
 * BSWeatherAlert and passes it to updateAlertOrAdd, which replaces an alert with the same id or
 * appends a new one. Gson serializes alerts through a custom adapter. If the stored JSON cannot be
 * read as alerts, or an entry lacks an issue date, repairBrokenJson rebuilds the list from the raw
 * JSON by guessing what each value is.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherAlert;
import com.sybemex.forecastsdk.utils.Logger;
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

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSAlertStorageManager {
    /**
     * The live list that every lookup, update and delete works on. It keeps insertion order, and
     * an update replaces an entry in its existing slot. It stays null if load ran before ServerApi
     * had a context.
     */
    private ArrayList<BSWeatherAlert> alerts;
    /**
     * Static, so it is shared by every instance. It is set only while save runs, and a save call
     * made during that window returns without writing.
     */
    private static Boolean        saving = false;
    private static BSAlertStorageManager sharedAlertStorageManager;

    /**
     * Creates the shared instance lazily on the first call and returns the same one afterwards.
     * The constructor runs load, so a context must be available by the first call or the list
     * stays null.
     */
    public static BSAlertStorageManager getInstance() {
        if (sharedAlertStorageManager == null) {
            sharedAlertStorageManager = new BSAlertStorageManager();
        }

        return sharedAlertStorageManager;
    }


    /**
     * The constructor is public, so other instances can be built; each one loads its own copy of
     * the stored list.
     */
    public BSAlertStorageManager() {
       load();
    }

    private void makeFakeAlerts() {
        ArrayList<BSWeatherAlert> fakeAlerts = new ArrayList<>();

        ServerApi sa = ServerApi.getInstance();
        Context context = sa.getContext();
        BSFavLocManager fl = BSFavLocManager.getInstance();
        BSLocationModel loc = fl.getLocations().get(0);

        for (int i=0; i<30; i++) {

            BSWeatherAlert alert = new BSWeatherAlert();

            if (i<20) {
                int h = (int)(Math.random()*9)+0;
                alert.setIssueDate(new Date((new Date()).getTime() - h*60*60));
            }
            else {
                alert.setIssueDate(new Date((new Date()).getTime() - 8*24*60*60*1000));
            }

            ArrayList<BSLocationModel> locations = new ArrayList<BSLocationModel>(BSFavLocManager.getInstance().getLocations());
            ArrayList<String> location_names = new ArrayList<String>();

            BSLocationModel l = null;
            if (locations.size() > 0)
                l = locations.get(0);

            if (l != null)
                location_names.add(l.getNickName());

            if ((locations.size() > 2) && (i%3==0) && (i%4 != 0)) location_names.add(locations.get(1).getNickName());
            if (i%4 == 0) {
                for (int j=1; j<locations.size(); j++) {
                    location_names.add(locations.get(j).getNickName());
                }
                Logger.eLog("!", "!");
            }

            alert.setLocationNames(location_names);


            alert.setNoticeText("This is a test of the emergency broadcast system. We will make a nice long message here to make sure the text wraps as it should.");

            if (i%3 == 0) alert.setBti((float) 0);
            else alert.setBti((float)i+0.5f);


            alert.setAlertId("dafsad"+i);

            fakeAlerts.add(alert);
        }

        alerts = fakeAlerts;
        save();
    }

    /**
     * Writes each alert as a flat JSON object. The key names are the ones that BSWeatherAlert's
     * JSON constructor and repairBrokenJson read back.
     */
    class AlertDataSerializer implements JsonSerializer<BSWeatherAlert> {
        @Override
        public JsonElement serialize(BSWeatherAlert alert, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject alertData = new JsonObject();

            alertData.addProperty("alertId", alert.getAlertId());
            alertData.addProperty("message", alert.getMessage());
            alertData.addProperty("code", alert.getCode());
            // Dates go through the context's default Date serialization. They come out as text,
            // which repairBrokenJson later recognises by its shape.
            alertData.add("issueDate", context.serialize(alert.getIssueDate()));
            alertData.add("expireDate", context.serialize(alert.getExpireDate()));
            alertData.addProperty("bti", alert.getBti());
            alertData.addProperty("read", alert.isRead());
            alertData.addProperty("noticeText", alert.getNoticeText());
            // The title is stored under the key "type", matching the "type" field of the server
            // alert that it was read from.
            alertData.addProperty("type", alert.getTitle());

            final GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            // A separate plain Gson turns the name list into a JSON array of strings, so the
            // registered alert adapter plays no part here.
            JsonElement element = gson.toJsonTree(alert.getLocationNames(), new TypeToken<List<String>>() {}.getType());


            alertData.add("locationNames", element);

            return alertData;
        }
    }

    /**
     * Hands each stored object to BSWeatherAlert's own JsonObject constructor. The cast fails for
     * any JSON element that is not an object.
     */
    class AlertDataDeserializer implements JsonDeserializer<BSWeatherAlert> {
        @Override
        public BSWeatherAlert deserialize(JsonElement json, Type typeOfT,
                                           JsonDeserializationContext context) throws JsonParseException {
            JsonObject j = (JsonObject) json;
            return new BSWeatherAlert(j, context);
        }
    }

    /**
     * Serializes the whole list with the custom adapter and writes it synchronously under the
     * "alerts" key of a private preferences file. The result is then logged.
     */
    public void save() {
        // Returns early instead of nesting a second write while one is in progress.
        if (saving == true) return;
        saving = true;

        ServerApi sa = ServerApi.getInstance();
        Context context = sa.getContext();
        SharedPreferences sp = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        final GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(BSWeatherAlert.class, new AlertDataSerializer());

        builder.setPrettyPrinting();
        Gson gson = builder.create();

        String json = gson.toJson(alerts, new TypeToken<ArrayList<BSWeatherAlert>>() {}.getType());

        spe.putString("alerts", json);
        // commit blocks until the write finishes and reports whether it succeeded; the result is
        // only logged.
        Boolean result = spe.commit();
        Logger.eLog("", "Save (AlertStorageManager): "+(result?"worked":"failed"));
        saving = false;
    }

    /**
     * Rebuilds alerts from raw JSON text. It works mainly from each value's type and text shape,
     * not from its key. Any data that is not a JSON array leaves an empty list. Entries that are
     * not objects are skipped, and only alerts that end up with a non-empty id are kept.
     */
    private void repairBrokenJson(String data) {

        alerts = new ArrayList<>();

        JSONArray json = null;

        try {
            json = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A parse failure has already been printed, and the list was reset above, so the result is
        // empty.
        if (json == null) return;

        for (int i=0; i<json.length(); i++) {
            JSONObject jAlert = null;
            try {
                jAlert = (JSONObject) json.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jAlert != null) {
                BSWeatherAlert alert = new BSWeatherAlert();

                // Each key is handled on its own. A JSONException on one key is swallowed, and the
                // remaining keys are still read.
                Iterator<String> iterator = jAlert.keys();
                while (iterator.hasNext()) {
                    String key = (String)iterator.next();
                    try {
                        Object o = jAlert.get(key);

                        // Any boolean is taken as the read flag, and any number, wherever it sits,
                        // becomes bti.
                        if (o instanceof Boolean) {
                            alert.setRead((Boolean)o);
                        }

                        if (o instanceof Number) {
                            alert.setBti(((Number) o).floatValue());
                        }

                        if (o instanceof String) {
                            String s = (String) o;

                            // The first two patterns match date text of the form "word number,
                            // number h:m:s", with or without trailing AM/PM letters. Such a string
                            // is parsed by Date's string constructor and goes to expireDate only
                            // when the key is expireDate; every other key sets issueDate.
                            if (s.matches("^[a-zA-Z0-9]* [0-9]*, [0-9]* [0-9]*:[0-9]*:[0-9]* [aAmMpP]*$")) {
                                if (key.equalsIgnoreCase("expireDate")) alert.setExpireDate(new Date(s));
                                else alert.setIssueDate(new Date(s));
                                Logger.eLog("BSAlertTest", "Found Issue Date");
                            }
                            else if (s.matches("^[a-zA-Z0-9]* [0-9]*, [0-9]* [0-9]*:[0-9]*:[0-9]*")) {
                                if (key.equalsIgnoreCase("expireDate")) alert.setExpireDate(new Date(s));
                                else alert.setIssueDate(new Date(s));
                                Logger.eLog("BSAlertTest", "Found Issue Date");
                            }
                            else if (s.matches("^[a-zA-Z0-9]*-[a-zA-Z0-9]*-[a-zA-Z0-9]*-[a-zA-Z0-9]*-[a-zA-Z0-9]*$")) {
                                alert.setAlertId(s);
                                Logger.eLog("BSAlertTest", "Found Alert ID");
                            }
                            else if (s.length() <= 3) {
                                alert.setCode(s);
                                Logger.eLog("BSAlertTest", "Found Code");
                            }
                            else if (key.equalsIgnoreCase("d") || key.equalsIgnoreCase("issueDate")) {
                                Date d = null;
                                String dateFormat = "MMM dd, yyyy HH:mm:ss";
                                DateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                                try {
                                    d = df.parse(s);

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                if (d != null)
                                    alert.setIssueDate(d);

                                Logger.eLog("BSAlertTest", "Setting Date Manually");
                            }
                            else if (key.equalsIgnoreCase("noticeText")) {
                                alert.setNoticeText(s);
                            }
                            else if (key.equalsIgnoreCase("type")) {
                                alert.setTitle(s);
                            }
                            else {
                                alert.setMessage(s);
                                Logger.eLog("BSAlertTest", "Found Message");
                            }

                        }

                        // An array is read as the location names. Each element is cast to String.
                        if (o instanceof JSONArray) {
                            ArrayList<String> locations = new ArrayList<String>();
                            JSONArray jA = (JSONArray)o;
                            for (int j=0; j<jA.length(); j++) {
                                locations.add((String)jA.get(j));
                            }

                            alert.setLocationNames(locations);

                        }
                    }
                    catch (JSONException e) {
                    }

                }

                // attempt to add alert
                if ((alert.getAlertId() != null) && (alert.getAlertId().length()>0))
                    alerts.add(alert);
            }
        }
    }

    /**
     * Reads the stored JSON and deserializes it. If the context or the preferences are missing, it
     * returns before touching alerts. Syntax errors and entries without an issue date both lead to
     * repairBrokenJson.
     */
    public void load() {
        ServerApi sa = ServerApi.getInstance();
        Context context = sa.getContext();
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        if (sp == null) return;
        String json = sp.getString("alerts", "");

        // Nothing stored yet gives an empty list, so the other methods can iterate it at once.
        if (json.length() == 0) {
            alerts = new ArrayList<BSWeatherAlert>();
            return;
        }

        Logger.eLog("!!!ALERTS TEST!!", json);

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(BSWeatherAlert.class, new AlertDataDeserializer());
        Gson gson = builder.create();

        try {
            alerts = gson.fromJson(json, new TypeToken<ArrayList<BSWeatherAlert>>() {
            }.getType());

            // Even a single entry without an issue date triggers a rebuild of the whole list from
            // the same JSON, replacing what Gson produced.
            if (alerts.size() > 0) {
                for (int i = 0; i < alerts.size(); i++) {
                    if (alerts.get(i).getIssueDate() == null) {
                        repairBrokenJson(json);
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            // The stored text is not valid for the alert type, so salvage what the raw JSON
            // allows.
            repairBrokenJson(json);
        }
    }

    /**
     * Asks the server for notices. Each one with both an "alert" object and an "id" is merged into
     * the local list and saved, and then the handler's onSuccess runs. A network failure is passed
     * straight to the handler.
     */
    public void retrieveAlerts(@NonNull final CompletionHandler complete) {
        ServerApi sa = ServerApi.getInstance();
        sa.retrieveAlerts(new PostCompletionHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                JSONArray allAlerts = null;
                try {
                    // Without a "notices" array the handler gets onFailure and no alert is
                    // touched.
                    allAlerts = response.getJSONArray("notices");
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (complete != null)
                        complete.onFailure(new Exception("Attempting to retrieve alerts, fetching notices resulted in an exception: "+e.getMessage()));
                    return;
                }

                if (allAlerts == null) {
                    if (complete != null)
                        complete.onFailure(new Exception("Attempting to retrieve alerts, fetching notices resulted in null value"));
                    return;
                }

                for (int i=0; i<allAlerts.length(); i++) {
                    JSONObject alertData = null;
                    try {
                        alertData = allAlerts.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (alertData == null) continue;

                    JSONObject alert = null;
                    try {
                        alert = alertData.getJSONObject("alert");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String id = null;
                    try {
                        id = alertData.getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Entries that lack the alert object or the id are skipped silently, so they
                    // do not fail the whole batch.
                    if ((alert == null) || (id==null)) continue;

                    // The existing alert object is reused when the id is known. Fields this
                    // response does not set, such as the read flag, keep their stored values.
                    BSWeatherAlert a = getAlertById(id);
                    if (a == null) {
                        a = new BSWeatherAlert();
                        a.setAlertId(id);
                    }

                    // Set Message
                    String content = null;
                    try {
                        // The message comes from the outer notice entry, not from its nested alert
                        // object.
                        content = alertData.getString("content");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (content != null) {
                        a.setMessage(content);
                    }

                    // Set Code
                    String code = null;
                    try {
                      code = alert.getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Notices with these three codes, in any case, are skipped before anything is
                    // saved. An alert already stored under the same id is still updated in memory
                    // by the message set above, but it is not saved here.
                    if (code != null && (code.equalsIgnoreCase("sgmnews") || code.equalsIgnoreCase("sgmtraffic") || code.equalsIgnoreCase("sgmwx"))) {
                        continue;
                    }

                    if (code != null) {
                        a.setCode(code);
                    }

                    // Set Title
                    try {
                      // A missing "type" throws before setTitle runs, so the old title stays.
                      a.setTitle(alert.getString("type"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Set Issue Date
                    String issueTime = null;
                    try {
                      issueTime = alert.getString("issue_time");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (issueTime != null) {
                        Date d = null;
                        String dateFormat = "yyyy-MM-dd'T'HH:mm:ss Z";
                        DateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                        try {
                            // Appending " GMT" makes the pattern read a zone-less timestamp as
                            // UTC. Text with anything other than a space after the seconds fails
                            // to parse, and the existing date is kept.
                            d = df.parse(issueTime+" GMT");

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (d != null)
                            a.setIssueDate(d);
                    }

                    String expireTime = null;
                    try {
                      expireTime = alert.getString("expire_time");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (expireTime != null) {

                        Date d = null;
                        String dateFormat = "yyyy-MM-dd'T'HH:mm:ss Z";
                        DateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                        try {
                            d = df.parse(expireTime+" GMT");

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (d != null)
                            a.setExpireDate(d);
                    }


                    JSONArray jLocations = null;
                    try {
                      jLocations = alert.getJSONArray("locations");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The location names are always replaced. If the alert has no "locations"
                    // array they become empty, and unreadable entries are dropped.
                    ArrayList<String> locations = new ArrayList<String>();
                    if (jLocations != null) {
                        for (int j=0; j<jLocations.length(); j++) {
                            String loc = null;
                            try {
                                loc = jLocations.getString(j);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (loc != null) locations.add(loc);
                        }
                    }
                    a.setLocationNames(locations);

                    JSONObject template = null;
                    try {
                      template = alert.getJSONObject("template_values");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (template!= null) {
                        // If template_values exists but has no "bti", bti is reset to 0 rather
                        // than kept.
                        double bti = 0;

                        try {
                          bti = template.getDouble("bti");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        a.setBti((float) bti);

                        String temp = null;
                        try {
                          temp = template.getString("notice_text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (temp!= null) {
                            a.setNoticeText(temp);
                        }

                        // The notice text prefers "notice_text" and falls back to the template's
                        // "content". If neither exists, the previous notice text is left in place.
                        if (temp == null) {

                            try {
                                temp = template.getString("content");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (temp != null) {
                                a.setNoticeText(temp);
                            }
                        }

                    }


                    // Each merged notice triggers its own save, so a response of N notices writes
                    // the preferences N times.
                    updateAlertOrAdd(a);
                }

                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable) {
                complete.onFailure(throwable);
            }
        });
    }

    /**
     * Replaces the stored alert whose id equals newAlert's, or appends newAlert if there is none.
     * It then saves. Alerts with a null or empty id are ignored and nothing is saved.
     */
    public void updateAlertOrAdd(BSWeatherAlert newAlert) {
        String id = newAlert.getAlertId();
        if ((id == null) || id.isEmpty()) return;
        Boolean wasReplaced = false;
        for (int i=0; i<alerts.size(); i++) {
            BSWeatherAlert alert = alerts.get(i);
            String alertId = alert.getAlertId();
            if ((alertId == null)) continue;
            if (alertId.equals(id)) {
                // Inserting at i and then removing i+1 swaps in the new object at the old
                // position, so the list order is unchanged.
                alerts.add(i, newAlert);
                alerts.remove(i+1);
                wasReplaced = true;
                break;
            }
        }

        if (!wasReplaced) {
            alerts.add(newAlert);
        }

        save();
    }

    public void deleteAlert(BSWeatherAlert alert) {
        deleteAlert(alert, true);
    }

    /**
     * Removes the first alert whose id matches and optionally saves. Matching is by id, so a
     * different object with the same id also removes the stored one.
     */
    public void deleteAlert(BSWeatherAlert alert, Boolean immediateSave) {
        String id = alert.getAlertId();
        if ((id == null) || id.isEmpty()) return;
        for (int i=0; i<alerts.size(); i++) {
            String alertId = alerts.get(i).getAlertId();
            if ((alertId == null)) continue;
            if (alertId.equals(id)) {
                alerts.remove(i);
                break;
            }
        }
        if (immediateSave) save();
    }

    /**
     * The parameter shadows the field. Each removal works on the stored list through deleteAlert,
     * and the save is held back until all of them are done, so there is one write instead of one
     * per alert.
     */
    public void deleteAlerts(List<BSWeatherAlert> alerts) {
        for (BSWeatherAlert alert : alerts) {
            deleteAlert(alert, false);
        }
        save();
    }

    /**
     * Returns the first alert with an equal id, or null for a null or empty id or when there is no
     * match.
     */
    public BSWeatherAlert getAlertById(String alertId) {
        if ((alertId == null) || alertId.isEmpty()) return null;
        for (BSWeatherAlert alert : alerts) {
            if (alert.getAlertId() != null && alert.getAlertId().equals(alertId)) {
                return alert;
            }
        }

        return null;
    }

    /**
     * Returns the stored list itself. Changes made through it affect later lookups but are
     * persisted only when save next runs.
     */
    public List<BSWeatherAlert> getAlerts()
    {
        return alerts;
    }

}

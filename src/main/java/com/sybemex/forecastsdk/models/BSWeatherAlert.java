package com.sybemex.forecastsdk.models;

import android.text.format.DateUtils;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.StringManager;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BSWeatherAlert implements Serializable  {
    private static final String kLogTag = "BSAlerts/Alert";

    // Constants
    public static final String defaultID = "unset";

    // Alert Data
    private String alertId;
    private String message;
    private String code;
    private String noticeText;
    private Date issueDate;
    private Date expireDate;
    private String title;
    private float bti = 0;

    // List of location names in subscription that alert applies to
    // Must be converted to an array of BSFavoriteLocationModels
    private List<String> locationNames;

    // Read
    private boolean read = false;


    /**
     * Constructor
     *
     */
    public BSWeatherAlert() {
        read = false;
    }


    /**
     * Construct
     *
     * @param json                      GSON JSONObject
     * @param jsonDeserializationContext    GSON JsonDeserializationContext
     */
    public BSWeatherAlert(JsonObject json,
                          JsonDeserializationContext jsonDeserializationContext) {

        read = false;

        /** alert id **/
        JsonElement ae = json.get("alertId");
        // Each field is read from its long key first and from its one-letter key only when the
        // long key is absent.
        if (ae != null)
            alertId = ae.getAsString();
        else {
            ae = json.get("a");
            if (ae != null)
                alertId = ae.getAsString();
        }

        /** message **/
        ae = json.get("message");
        if (ae != null)
            message = ae.getAsString();
        else {
            ae = json.get("b");
            if (ae != null)
                message = ae.getAsString();
        }

        /** code **/
        ae = json.get("code");
        if (ae != null)
            code = ae.getAsString();
        else {
            ae = json.get("c");
            if (ae != null)
                code = ae.getAsString();
        }

        /** type **/
        ae = json.get("type");
        if (ae != null)
            title = ae.getAsString();
        else {
            ae = json.get("c");
            if (ae != null)
                title = ae.getAsString();
        }

        /** issue date **/
        ae = json.get("issueDate");
        if (ae != null) {

            try {
                // Gson's registered Date handling is tried first; the two manual formats below are
                // used only when it throws or yields null.
                issueDate = (Date)jsonDeserializationContext.deserialize(ae, Date.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If that fails, try manual parsing dates in this format: "Mar 01, 2016 07:04:30 AM"
            if (issueDate == null) {
                // Twelve-hour clock with an AM/PM marker, e.g. "Mar 01, 2016 07:04:30 AM"; tried
                // first because the twenty-four-hour format stops parsing before the marker.
                // Locale.ENGLISH keeps month names parsing the same on any device language.
                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
                issueDate = null;
                try {
                    issueDate = format.parse(ae.getAsString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // If that fails, try manual parsing dates in this format: "Mar 29, 2016 7:04:30"
            if (issueDate == null) {
                // Twenty-four-hour clock, e.g. "Mar 29, 2016 7:04:30".
                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
                issueDate = null;
                try {
                    issueDate = format.parse(ae.getAsString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (issueDate == null) {
                // When every format fails the alert is still built, with a null issue date.
                Logger.eLog(kLogTag, "Alert Issue Date is null, shouldn't be. Value is " + ae.getAsString());
            }

        }
        else {
            // The short key "d" takes the same three parsing attempts as "issueDate".
            ae = json.get("d");
            if (ae != null) {

                try {
                    issueDate = (Date)jsonDeserializationContext.deserialize(ae, Date.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If that fails, try manual parsing dates in this format: "Mar 01, 2016 07:04:30 AM"
                if (issueDate == null) {
                    SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
                    issueDate = null;
                    try {
                        issueDate = format.parse(ae.getAsString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // If that fails, try manual parsing dates in this format: "Mar 29, 2016 7:04:30"
                if (issueDate == null) {
                    SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
                    issueDate = null;
                    try {
                        issueDate = format.parse(ae.getAsString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (issueDate == null) {
                    Logger.eLog(kLogTag, "Alert Issue Date is null, shouldn't be. Value is " + ae.getAsString());
                }
            }
        }

        /** expire date **/
        ae = json.get("expireDate");
        // The expire date has no short key; if it is missing, expireDate stays null and
        // isExpired() reports false.
        if (ae != null) {

            try {
                expireDate = (Date)jsonDeserializationContext.deserialize(ae, Date.class);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // If that fails, try manual parsing dates in this format: "Mar 01, 2016 07:04:30 AM"
            if (expireDate == null) {
                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
                expireDate = null;
                try {
                    expireDate = format.parse(ae.getAsString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // If that fails, try manual parsing dates in this format: "Mar 29, 2016 7:04:30"
            if (expireDate == null) {
                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
                expireDate = null;
                try {
                    expireDate = format.parse(ae.getAsString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (expireDate == null) {
                Logger.eLog(kLogTag, "Alert expireDate is null, shouldn't be. Value is " + ae.getAsString());
            }
        }

        /** bti **/
        ae = json.get("bti");
        // A bti value that is not a number resets bti to 0 rather than failing the whole alert,
        // and 0 means no bti text is shown.
        try {
            if (ae != null)
                bti = ae.getAsFloat();
            else {
                ae = json.get("f");
                if (ae != null)
                    bti = ae.getAsFloat();
            }
        } catch (Exception e) {
            bti = 0;
        }

        /** locations **/
        locationNames = new ArrayList<>();
        ae = json.get("locationNames");
        // The long key wins; "g" is read only when "locationNames" is absent.
        if (ae == null) {
            ae = json.get("g");
        }
        if (ae != null) {
            // Each entry must be a JSON string; a non-array value or a non-string entry throws out
            // of the constructor.
            JsonArray arr = ae.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                ae = arr.get(i);
                String locationName = ae.getAsString();
                locationNames.add(locationName);
            }
        } else {
            Logger.eLog("kLogTag", "Deserial locationNames - not found");
        }
        /** read **/
        ae = json.get("read");
        if (ae != null)
            read = ae.getAsBoolean();
        else {
            ae = json.get("h");
            if (ae != null)
                read = ae.getAsBoolean();
        }

        /** noticeText **/
        ae = json.get("noticeText");
        if (ae != null)
            noticeText = ae.getAsString();
        else {
            ae = json.get("i");
            if (ae != null)
                noticeText = ae.getAsString();
        }

        // Verify Parsing
        if (alertId == null) Logger.dLog(kLogTag, "Alert ID was not found in the constructor JSON");
        // These checks only log; a missing or empty field never stops construction.
        if (alertId != null && alertId.isEmpty() == true) Logger.dLog(kLogTag, "Alert ID was found but was empty in the constructor JSON");
        if (message == null) Logger.dLog(kLogTag, "Message was not found in the constructor JSON");
        if (message != null && message.isEmpty() == true) Logger.dLog(kLogTag, "Message was found but was empty in the constructor JSON");
        if (code == null) Logger.dLog(kLogTag, "Code was not found in the constructor JSON");
        if (code != null && code.isEmpty() == true) Logger.dLog(kLogTag, "Code was found but was empty in the constructor JSON");
        if (issueDate == null) Logger.dLog(kLogTag, "IssueDate was not found in the constructor JSON");
        if (expireDate == null) Logger.dLog(kLogTag, "ExpireDate was not found in the constructor JSON");
        // locationNames is never null after this constructor, though it may be empty.
        if (locationNames.size() == 0) Logger.dLog(kLogTag, "No Location Names were not found in the constructor JSON");

    }


    /**
     * Notice Text Get
     *
     * @return                      String
     */
    public String getNoticeText() {
        // Null and empty both give "---", so callers always have something to display.
        if (noticeText != null && !noticeText.isEmpty()) {
            return noticeText;
        } else {
            return "---";
        }
    }


    /**
     * Notice Text Set
     *
     * @param noticeText            String
     */
    public void setNoticeText(String noticeText) {
        this.noticeText = noticeText;
    }


    /**
     * Alert ID Get
     *
     * @return                      String
     */
    public String getAlertId() {
        return alertId;
    }


    /**
     * Alert ID Set
     *
     * @param alertId                   String
     */
    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }


    /**
     * Message Get
     *
     * @return                          String
     */
    public String getMessage() {
        // Null and empty both give "---", so callers always have something to display.
        if (message != null && !message.isEmpty()) {
            return message;
        } else {
            return "---";
        }
    }


    /**
     * Message Set
     *
     * @param message                   String
     */
    public void setMessage(String message) {
        this.message = message;
    }


    /**
     * Issue Date Get
     *
     * @return                          java.util.Date
     */
    public Date getIssueDate() {
        return issueDate;
    }


    /**
     * Issue Date Set
     *
     * @param issueDate                 java.util.Date
     */
    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }


    /**
     * Expire Date Get
     *
     * @return                          java.util.Date
     */
    public Date getExpireDate() {
        return expireDate;
    }


    /**
     * Expire Date Set
     *
     * @param expireDate                java.util.Date
     */
    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }


    /**
     * Title of Alert Getter
     *
     * @return                          String
     */
    public String getTitle() {
        return title;
    }


    /**
     * Title of Alert Setter
     *
     * @param title                 String
     *
     */
    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * BTI
     *
     * @return                          float
     */
    public float getBti() {
        return bti;
    }


    /**
     * BTI
     *
     * @param bti                       float
     */
    public void setBti(float bti) {
        this.bti = bti;
    }


    /**
     * List of Location Names
     *
     * @return                          List of String
     */
    public List<String> getLocationNames() {
        return locationNames;
    }


    /**
     * List of Location Names
     *
     * @param locationNames             List of String
     */
    public void setLocationNames(List<String> locationNames) {
        this.locationNames = locationNames;
    }


    /**
     * Is Read
     *
     * @return boolean
     */
    public boolean isRead() {
        return read;
    }


    /**
     * Is Read Set
     *
     * @param read                      boolean
     */
    public void setRead(boolean read) {
        this.read = read;
    }


    /**
     * Locations this alert applies to
     *
     * @return List of BSLocationModels
     */
    public List<BSLocationModel> getLocations() {

        // Phase 1
        if (locationNames == null || locationNames.size() == 0) {
            // An alert with no location names matches nothing, so a fresh empty list is returned
            // and the favorites are never read.
            return new ArrayList<>();
        }


        /**
         * Step 0 - Get all the favorite (placemark locations)
         */

        Collection favoriteLocations = BSFavLocManager.getInstance().getLocations();



        /**
         * Step 1 - Get Device Location
         */

        BSLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();


        // Only Add Device Location if it's Available
        if (deviceLocation != null) {
            if (deviceLocation.getAlertsActive() == true) {
                // The device location is added to the same collection as the favorites only when
                // its alerts are active, so the matching loop below treats it like any favorite.
                favoriteLocations.add(deviceLocation);
            }
        }


        /**
         * Step 2 - Remove Non-Matches and Alerts Turned Off
         */

        // Create a Storage Variable
        List<BSLocationModel> models = new ArrayList<>();

        // Iterate the Favorites
        for (Object favoriteLocation : favoriteLocations) {

            // Cast
            BSLocationModel model = (BSLocationModel) favoriteLocation;

            // If Contains then Add
            if(containsCaseInsensitive(model.getNickName(), locationNames) && model.getAlertsActive()) {
                models.add(model);
            }
        }


        /**
         * Step 3 - Return what we found
         */
        return models;
    }


    /**
     * Case Insensitive Compare - Contains
     *
     * @param str                   String
     * @param list                  List of String
     * @return                      boolean
     */
    public boolean containsCaseInsensitive(String str, List<String> list){
        for(String strFromList : list){
            // The name from the list is the receiver, so a null str gives false instead of
            // throwing; a null entry in the list would throw.
            if(strFromList.equalsIgnoreCase(str)){
                return true;
            }
        }
        return false;
    }


    /**
     * Location List
     *
     * @return                      String
     */
    public String getLocationsListString() {

        // Phase 1
        List<BSLocationModel> locations = getLocations();

        // Phase 2
        String str = "";
        String and = "";
        for (BSLocationModel model : locations) {

            String nick = model.getNickName();
            // The nickname is preferred, then the actual name, then an empty string.
            if(nick == null ){
                if(model.getActualName()!= null  )
                    nick = model.getActualName();
            }
            if(nick == null)
                nick = "";

            if(model instanceof BSDeviceLocationModel)
                nick = BaronForecast.getInstance().getApplicationContext().getString(R.string.mobile_location_name);
            // Names are joined with ", " and no separator before the first, e.g. "Home, Work"; no
            // locations give "".
            str += and + nick;
            and = ", ";
        }

        // Return
        return str;
    }


    /**
     * Get the matching favorite location traversing all lists using the first location name we find or null
     *
     * @return                      BSLocationModel or null
     */
    public BSLocationModel getLocation() {

        // Phase 1 - No locations in alert? Why bother?
        if (locationNames == null || locationNames.size() == 0) {
            return null;
        }

        Collection favoriteLocations = BSFavLocManager.getInstance().getLocations();

        // Phase 2 - Is the device location supported?
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();

        // Phase 3 - Matching?
        String locationName = locationNames.get(0);


        // Phase 3.1 - Favorite
        for (Object favoriteLocation : favoriteLocations) {

            // Cast
            BSLocationModel model = (BSLocationModel) favoriteLocation;

            if (model.getNickName() != null && model.getNickName().equals(locationName))
                return model;
        }


        // Phase 3.2 - Device
        if (deviceLocation != null) {
            if (deviceLocation.getNickName() != null) {
                if (deviceLocation.getNickName().equalsIgnoreCase(locationName)) {
                    return deviceLocation;
                }
            }
        }


        // Phase 4 - Return
        return null;
    }


    /**
     * Get LatLngs of Locations
     *
     * @return                      LatLng Array
     */
    public LatLng[] getLocationPositions() {

        // Phase 1
        List<BSLocationModel> locations = getLocations();

        // Phase 2
        LatLng[] latLngs = new LatLng[locations.size()];
        for (int i=0; i<locations.size(); i++) {
            // The array has one entry per matched location, in the order getLocations() returns
            // them.
            latLngs[i] = locations.get(i).getCoordinate();
        }

        // Return
        return latLngs;
    }


    /**
     * Format Time Ago String
     *
     * @return                      String
     */
    public String getFormattedTimeAgoString() {


        // Convert Dates
        Date startDate = getIssueDate();
        Date endDate = new Date();
        if (startDate == null) {
            return "";
        }

        // Time Ago
        return (String)DateUtils.getRelativeTimeSpanString(startDate.getTime(), endDate.getTime(), 0);
    }


    /**
     * Is Older Than 24 Hours
     *
     * @return                      boolean
     */
    public boolean isOlderThan24Hours() {

        // Without an issue date the alert is never treated as old.
        if (issueDate == null) {
            return false;
        }

        // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the long literals keep the product out
        // of int range trouble.
        long ms = (24L * 60L * 60L * 1000L);

        // Strictly older than 24 hours; an alert issued exactly 24 hours ago is not yet old.
        if (issueDate.getTime() < (new Date().getTime() - ms)) {
            return true;
        }

        return false;
    }


    /**
     * Expired?
     *
     * @return                      boolean
     */
    public boolean isExpired() {

        // Strictly earlier than now; with no expire date the alert never expires.
        if (expireDate != null && expireDate.getTime() < ((new Date()).getTime())) {
            return true;
        }

        return false;
    }


    /**
     * Alert Code
     *
     * @return                      String
     */
    public String getCode() {
        return code;
    }


    /**
     * Alert Code
     *
     * @param code                  String
     */
    public void setCode(String code) {
        this.code = code;
    }


    /**
     * Message Text
     *
     * @param html                  boolean
     * @return                      String
     */
    public String getMessageText(boolean html) {

        // Locale - US
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a zzz", Locale.US);

        // Locale - Device
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());

        // Apply; an alert without an issue date shows no time
        String issuedAt = getIssueDate() == null ? "" : dateFormat.format(getIssueDate());


        // Phase 1 - Subscription
        BSSubscription subscription = getAlertType();
        String alertType = "Alert";
        if (subscription != null && subscription.getAlertTitle() != null) {
            alertType = subscription.getAlertTitle();
        }


        // Phase 2 - Locations
        String locations;
        // More than one matched location selects the plural wording; zero or one uses the
        // singular.
        if (getLocations().size() > 1) {
            locations = StringManager.getInstance().multipleLocationText;
        } else {
            locations = StringManager.getInstance().singleLocationText;
        }

        // The relative "time ago" text is only used for English; other languages get the formatted issue time
        String lang = Locale.getDefault().getLanguage();
        // Only the language code is compared, so any English region counts as English.
        boolean isEnglish = lang.equals("en");

        // Phase 3 - HTML
        if (html) {
            return ""
                    + StringManager.getInstance().wasIssuedForText
                    + locations
                    + " <b><font color=#828282>"
                    + ((getFormattedTimeAgoString() == null || !isEnglish) ? "" : getFormattedTimeAgoString())
                    + "</font></b>  "
                    + StringManager.getInstance().atTextAlertDetails
                    + (issuedAt == null ? "" : issuedAt);
        }


        // Phase 4 - Text
        if (getBti() != 0) {
            return ""
                    + StringManager.getInstance().wasIssuedForText
                    + locations
                    + " "
                    + ( isEnglish ? getFormattedTimeAgoString() : issuedAt )
                    + StringManager.getInstance().alertShareWithBTIText
                    + getBti();
        } else {
            return ""
                    + StringManager.getInstance().wasIssuedForText
                    + locations
                    + " "
                    + ( isEnglish ? getFormattedTimeAgoString() : issuedAt );
        }
    }


    /**
     * Alert Type
     *
     * @return                      BSSubscription
     */
    public BSSubscription getAlertType() {

        // Phase 1 - Favorites
        Collection favoriteLocations = BSFavLocManager.getInstance().getLocations();


        // Phase 2 - Device Model
        BSDeviceLocationModel deviceModel = BSDeviceManager.getInstance().getDeviceLocation();


        // Phase 2 - Match a Model
        BSLocationModel matchingModel = null;


        /**
         * Step 3.1 - Reduce to one single model. We only need one. Select the first
         */
        if (favoriteLocations.size() > 0) {
            // Only the first favorite is used, whatever its nickname, so the subscription comes
            // from that location even if the alert was issued for another one.
            matchingModel = (BSFavoriteLocationModel)favoriteLocations.toArray()[0];
        }


        /**
         * Step 3.5 - If we didn't find a favorite then use device.
         */
        if (matchingModel == null && deviceModel != null && deviceModel.getEnabled()) {
            matchingModel = deviceModel;
        }


        // Phase 4 - Get Subscription
        BSSubscription subscription = null;
        if (matchingModel != null) {

            // A location without subscriptions yields null, and the caller then falls back to the
            // plain "Alert" title.
            if (matchingModel.getSubscriptions() != null) {
                subscription = matchingModel.getSubscriptionForCode(code);
            }

        }


        // Phase 5 - Return Subscription
        return subscription;
    }
}

/*
 * Ties a location to a weather model that follows its coordinates, and runs weather refreshes for
 * that location. Each constructor builds the location through the superclass first and then
 * creates the weather model at the resulting coordinate. setCoordinate, set and updateWithData
 * keep that model's coordinate in step. The refreshWeatherData overloads all lead to one method,
 * which starts one request per requested type and sends every registered listener a will-update
 * notice before each request and a did-update notice from its callback. An optional completion
 * handler runs once all of that call's requests have called back.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BSWeatherLocationModel provides a weather capable location model.  This model is used
 * to store information pertaining to any weather information, like daily forecasts,
 * hourly forecasts, current conditions, etc...
 *
 */
public class BSWeatherLocationModel extends BSCoreLocationModel {
    /**
     * Listeners that receive the will- and did-update notices. Each is added at most once and is
     * notified through a snapshot copy of this list.
     */
    private List<BSWeatherLocationModelListener> weatherListeners = new ArrayList<BSWeatherLocationModelListener>();
    /**
     * Holds the fetched weather data and its own copy of the coordinate. It is assigned only after
     * the superclass constructor returns, so it is null while that constructor runs; the getters
     * and coordinate setters check for that.
     */
    private BSWeatherModel weather;
    /**
     * Set true when a refresh with valid coordinates starts, and false when a refresh's last
     * callback arrives. A refresh without valid coordinates leaves it unchanged.
     */
    private boolean refreshingWeather = false;

    /**
     * List of the different types of weather possible as an enum.
     */
    public enum BSWeatherType{
        /**
         * Each value maps to one request in refreshWeatherData. The overloads that take no list
         * request all seven, in this order.
         */
        DAILY_FORECAST,
        HOURLY_FORECAST,
        SUN_EVENTS,
        CURRENT_CONDITIONS,
        TODAYS_FORECAST,
        MOON_PHASE,
        ALERTS
    }

    /**
     * Converts a legacy location; the weather model starts at whatever coordinate the superclass
     * took from it.
     */
    public BSWeatherLocationModel(BSLocationModel_v1 oldLoc) {
        super(oldLoc);
        weather = new BSWeatherModel(getCoordinate());
    }

    /**
     * The coordinate-based constructors all end up here. The weather model is created after
     * super(...) so that it starts at the stored coordinate.
     */
    public BSWeatherLocationModel(LatLng loc, String uuid, String actualName, String nickName, String timezoneStr)
    {
        super(loc,uuid,actualName,nickName,timezoneStr);
        weather = new BSWeatherModel(getCoordinate());
    }

    /**
     * Gson deserialization path. No weather data is read from the JSON; a new weather model is
     * built at the parsed coordinate.
     */
    public BSWeatherLocationModel(JsonObject object, JsonDeserializationContext jsonDeserializationContext) {
        super(object, jsonDeserializationContext);
        weather = new BSWeatherModel(getCoordinate());
    }

    /**
     * Goes through the five-argument constructor below, so the null nickname is also used as the
     * actual name.
     */
    public BSWeatherLocationModel(double lat, double lon)
    {
        // A location from bare coordinates has no uuid, name or time zone.
        this(lat,lon,null,null,null);
    }

    public BSWeatherLocationModel(double lat, double lon, String uuid, String nickName, String timezoneStr)
    {
        // The nickname is passed as both the actual name and the nickname. For example, (10.0,
        // 20.0, id, "Home", tz) gives a location whose actual name is also "Home".
        this(new LatLng(lat,lon),uuid,nickName,nickName,timezoneStr);
    }

    /**
     * Sets the coordinate of the location and synchronize with its weather model.
     * @param coordinate
     */
    @Override
    public void setCoordinate(LatLng coordinate) {
        super.setCoordinate(coordinate);
        // Java runs an override called from a superclass constructor before this class's fields
        // are assigned, so weather may still be null here. A null coordinate leaves the weather
        // model where it was.
        if (weather != null && coordinate != null)
        {
            weather.setCoordinate(coordinate.latitude, coordinate.longitude);
        }
    }

    /**
     * Sets the Android Location and updates the weather model if necessary.
     * @param location
     */
    @Override
    public void set(Location location) {
        super.set(location);
        // Mirrors setCoordinate for an Android Location, copying its latitude and longitude to the
        // weather model. A null location leaves the model untouched.
        if (weather != null && location != null)
        {
            weather.setCoordinate(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * These getters each forward to the weather model and return null only when that model has not
     * been created yet. Otherwise they return whatever the model currently holds.
     */
    public List<DailyForecast> getDailyForecasts()
    {
        if (weather != null)
        {
            return weather.getDailyForecasts();
        }
        return null;
    }

    public List<HourlyForecast> getHourlyForecasts()
    {
        if (weather != null)
        {
            return weather.getHourlyForecasts();
        }
        return null;
    }

    public List<Alert> getAlerts()
    {
        if (weather != null)
        {
            return weather.getAlerts();
        }
        return null;
    }

    public SunEvents getSunEvents()
    {
        if (weather != null)
        {
            return weather.getSunEvents();
        }
        return null;
    }

    public Condition getCondition()
    {
        if (weather != null)
        {
            return weather.getCondition();
        }
        return null;
    }

    public DailyForecast getTodayForecast()
    {
        if (weather != null)
        {
            return weather.getTodayForecast();
        }
        return null;
    }

    public MoonPhase getMoonPhase()
    {
        if (weather != null)
        {
            return weather.getMoonPhase();
        }
        return null;
    }

    /**
     * Refreshes all weather data based on locations coordinates.
     */
    public void refreshWeatherData()
    {
        // Refreshes every type with useBackground false and no completion handler.
        refreshWeatherData(false, null);
    }

    /**
     * Refreshes all weather data based on location coordinates.
     * @param useBackground: should this API call use a background task.
     */
    public void refreshWeatherData(Boolean useBackground)
    {
        refreshWeatherData(useBackground, null);
    }


    /**
     * Refreshes all weather data based on location coordinates.
     * @param useBackground: should this API call use a background task.
     */
    public void refreshWeatherData(Boolean useBackground, final CompletionHandler complete)
    {
        // Builds the list of all seven types. A new enum value is refreshed here only if it gets a
        // line in this list and a case in the switch below.
        List<BSWeatherType> refreshTypeList = new ArrayList<BSWeatherType>();
        refreshTypeList.add(BSWeatherType.DAILY_FORECAST);
        refreshTypeList.add(BSWeatherType.HOURLY_FORECAST);
        refreshTypeList.add(BSWeatherType.SUN_EVENTS);
        refreshTypeList.add(BSWeatherType.CURRENT_CONDITIONS);
        refreshTypeList.add(BSWeatherType.TODAYS_FORECAST);
        refreshTypeList.add(BSWeatherType.MOON_PHASE);
        refreshTypeList.add(BSWeatherType.ALERTS);

        refreshWeatherData(refreshTypeList,useBackground,complete);
    }

    /**
     * Refreshes the given weather types.
     * @param types - list of weather types to refresh.
     * @param calledInBackground - passed on to each weather request.
     */
    public void refreshWeatherData(List<BSWeatherType> types, Boolean calledInBackground)
    {
        refreshWeatherData(types, calledInBackground, null);
    }

    /**
     * Refreshes the given weather types.
     * @param types - list of weather types to refresh.
     * @param calledInBackground - passed on to each weather request.
     * @param complete The complete handler gets notified after all requested types have finished,
     *                 or right away if the location has no valid coordinates.
     */
    public void refreshWeatherData(List<BSWeatherType> types, Boolean calledInBackground, final CompletionHandler complete) {
        // Without valid coordinates, no request is made and no listener is notified. The handler
        // is still called with onSuccess at once, so a caller waiting on it can continue.
        if (hasValidCoordinates()) {
            Logger.iLog("BSCombo!","refreshing weather data lat: " + getLatitude() + " lon: " + getLongitude());
            // Set before any request starts, so the flag is already true even if a request calls
            // back before it returns.
            this.refreshingWeather = true;

            // Completion is tracked by counting callbacks rather than by type, so the handler
            // fires once the number of finished requests reaches the size of the list. For
            // example, a list of seven types fires the handler on the seventh callback, whichever
            // request finishes last. Each call counts its own callbacks, so an earlier refresh
            // still pending does not reach this one's total.
            final int[] done = {0};
            // The count is an array element because an anonymous callback can only capture
            // effectively final locals, and a one-element array lets each callback increment it.
            // Duplicates count separately: [DAILY_FORECAST, DAILY_FORECAST] starts two requests
            // and waits for two callbacks. An empty list starts nothing, so no callback reaches
            // the total, the handler is not called and refreshingWeather stays true.
            final int total = types.size();

            // Will-update notices go out in list order as each request is started.
            for (BSWeatherType type : types) {
                switch (type) {
                    case DAILY_FORECAST:
                        notifyWillUpdateDailyForecast();
                        // Daily forecasts are the only request that also passes the country and
                        // state from the superclass.
                        weather.refreshDailyForecast(getCountry(), getState(), calledInBackground, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable error) {
                                // No callback here looks at the error argument. The did-update
                                // notice and the count run whether the request failed or not, and
                                // the handler only ever receives onSuccess.
                                notifyDidUpdateDailyForecast();

                                // Counted per call, so the handler runs once when this call's
                                // last request finishes.
                                if(++done[0] == total){
                                    refreshingWeather = false;
                                    if (complete != null)
                                        complete.onSuccess();
                                }
                            }
                        });
                        break;
                    case HOURLY_FORECAST:
                        notifyWillUpdateHourlyForecast();
                        weather.refreshHourlyForecast(calledInBackground, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable error) {
                                notifyDidUpdateHourlyForecast();

                                if(++done[0] == total){
                                    refreshingWeather = false;
                                    if(complete != null)
                                        complete.onSuccess();
                                }
                            }
                        });
                        break;
                    case SUN_EVENTS:
                        notifyWillUpdateSunEvents();
                        // Sun events are fetched through the weather model's sun-position request.
                        weather.refreshSunPositions(calledInBackground, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable error) {
                                notifyDidUpdateSunEvents();

                                if(++done[0] == total){
                                    refreshingWeather = false;
                                    if(complete != null)
                                        complete.onSuccess();
                                }
                            }
                        });
                        break;
                    case CURRENT_CONDITIONS:
                        notifyWillUpdateCurrentConditions();
                        weather.refreshCurrentWeather(calledInBackground, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable error) {

                                // Unlike the other types, the did-update notice for current
                                // conditions is sent only when the model holds a condition
                                // afterwards. Listeners can therefore get a will-update notice
                                // with no matching did-update, while the count still advances
                                // either way.
                                if (weather.getCondition() != null){
                                    notifyDidUpdateCurrentConditions();
                                }

                                if(++done[0] == total){
                                    refreshingWeather = false;
                                    if(complete != null)
                                        complete.onSuccess();
                                }
                            }
                        });
                        break;
                    case TODAYS_FORECAST:
                        notifyWillUpdateTodaysForecast();
                        weather.refreshTodaysForecast(calledInBackground, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable error) {
                                notifyDidUpdateTodaysForecast();

                                if(++done[0] == total){
                                    refreshingWeather = false;
                                    if(complete != null)
                                        complete.onSuccess();
                                }
                            }
                        });
                        break;
                    case MOON_PHASE:
                        notifyWillUpdateMoonPhase();
                        weather.refreshMoonPhase(calledInBackground, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable error) {
                                notifyDidUpdateMoonPhase();

                                if(++done[0] == total){
                                    refreshingWeather = false;
                                    if(complete != null)
                                        complete.onSuccess();
                                }
                            }
                        });
                        break;
                    case ALERTS:
                        notifyWillUpdateAlerts();
                        weather.refreshAlerts(calledInBackground, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable error) {
                                notifyDidUpdateAlerts();

                                if(++done[0] == total){
                                    refreshingWeather = false;
                                    if(complete != null)
                                        complete.onSuccess();
                                }
                            }
                        });
                        break;
                }
            }
        }
        else
        {
            if (complete != null)
                complete.onSuccess();
        }
    }

    /**
     * Forces the model to refresh data regardless of what's already been downloaded.
     */
    public void forceRefreshData()
    {
        // Uses the application-wide context. If none has been set, nothing is refreshed, neither
        // the superclass data nor the weather.
        Context ctx = ApplicationContextManager.getInstance().getAppContext();
        if (ctx != null)
        {
            forceRefreshData(ctx);
        }
    }

    /**
     * Forces the model to refresh data regardless of what's already been downloaded.
     * @param ctx : required input for pulling/downloading data.
     */
    @Override
    public void forceRefreshData(@NonNull Context ctx) {
        // Refreshes the superclass data first, then all seven weather types with the background
        // flag set and no completion handler.
        super.forceRefreshData(ctx);
        refreshWeatherData(true);
    }

    /**
     * Updates the location from the JSONObject and syncs the weather model's
     * coordinate when the stored location value has coordinates.
     * @param jobj
     */
    @Override
    public void updateWithData(JSONObject jobj)
    {
        super.updateWithData(jobj);
        // The steps below only check that location_value is a JSON string holding a coordinates
        // array; the numbers in that array are not read here.
        String locValue = null;

        // A missing or non-string key throws JSONException, which is printed and leaves locValue
        // null, so the coordinate sync is skipped.
        try {
            locValue = jobj.getString("location_value");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (locValue != null)
        {
            org.json.JSONObject locObj = null;
            try {
                // location_value holds JSON as text, so it is parsed a second time into an object.
                // Text that does not parse leaves locObj null and skips the sync.
                locObj = new org.json.JSONObject(locValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (locObj != null)
            {
                JSONArray coords = null;
                try {
                    coords = locObj.getJSONArray("coordinates");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (coords != null)
                {
                    // Takes latitude and longitude from the superclass, so this sync depends on
                    // super.updateWithData running first.
                    weather.setCoordinate(getLatitude(),getLongitude());
                }
            }
        }
    }

    /**
     * Re-creates the list if it is ever null. contains uses equals, so a listener equal to one
     * already registered is not added again.
     */
    public void addWeatherListener(BSWeatherLocationModelListener listener)
    {
        if (weatherListeners == null)
        {
            weatherListeners = new ArrayList<BSWeatherLocationModelListener>();
        }

        if ( !weatherListeners.contains(listener))
        {
            weatherListeners.add(listener);
        }
    }

    /**
     * Removes one matching entry; removing a listener that was never registered does nothing.
     */
    public void removeWeatherListener(BSWeatherLocationModelListener listener)
    {
        if (weatherListeners != null)
        {
            weatherListeners.remove(listener);
        }
    }

    /**
     * Each notify method iterates over a copy of the list. A listener that adds or removes
     * listeners inside its callback therefore does not cause a ConcurrentModificationException,
     * and the change does not alter who is notified in that round.
     */
    private void notifyWillUpdateDailyForecast()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.willUpdateDailyForecast();
        }
    }

    private void notifyWillUpdateHourlyForecast()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.willUpdateHourlyForecast();
        }
    }

    private void notifyWillUpdateSunEvents()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.willUpdateSunEvents();
        }
    }

    private void notifyWillUpdateCurrentConditions()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.willUpdateCurrentConditions();
        }
    }

    private void notifyWillUpdateTodaysForecast()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            // Each will-update notice is sent only from refreshWeatherData, just before the
            // matching request is started.
            listener.willUpdateTodayForecast();
        }
    }

    private void notifyWillUpdateMoonPhase()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.willUpdateMoonPhases();
        }
    }

    private void notifyWillUpdateAlerts()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.willUpdateAlerts();
        }
    }

    /**
     * The did-update notices mirror the will-update ones and are called from the request callbacks
     * in refreshWeatherData, before the completion count is advanced.
     */
    private void notifyDidUpdateDailyForecast()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.didUpdateDailyForecast();
        }
    }

    private void notifyDidUpdateHourlyForecast()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.didUpdateHourlyForecast();
        }
    }

    private void notifyDidUpdateSunEvents()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.didUpdateSunEvents();
        }
    }

    /**
     * Called only when a condition is present after the current-conditions refresh.
     */
    private void notifyDidUpdateCurrentConditions()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.didUpdateCurrentConditions();
        }
    }

    private void notifyDidUpdateTodaysForecast()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.didUpdateTodayForecast();
        }
    }

    private void notifyDidUpdateMoonPhase()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.didUpdateMoonPhases();
        }
    }

    /**
     * Sent after every alerts request, whether it failed or not.
     */
    private void notifyDidUpdateAlerts()
    {
        ArrayList<BSWeatherLocationModelListener> copy = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : copy)
        {
            listener.didUpdateAlerts();
        }
    }
}

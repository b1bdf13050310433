package com.sybemex.forecastsdk.models;

import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

/**
 * Alerts-capable location model that adds building a forecast summary for email.
 */
public class BSLocationModel extends BSAlertsLocationModel {

    /* *************************************** */
    // region Constructors
    /* *************************************** */

    /**
     * Creates a new location with the provided coordinates
     * @param latitude the latitude
     * @param longitude the longitude
     */
    public BSLocationModel(double latitude, double longitude) {
        this(latitude, longitude, null, null);
    }

    /**
     * Creates a new location with the provided coordinate
     * @param latitude the latitude
     * @param longitude the longitude
     * @param uuid an optional uuid string
     * @param name an optional name string
     */
    public BSLocationModel(double latitude, double longitude, String uuid, String name) {
        this(new LatLng(latitude, longitude), uuid, name, name);

    }

    /**
     * Creates a new location with the provided coordinate
     * @param coordinate the coordinate
     * @param uuid an optional uuid string
     * @param actualName an optional name string
     * @param nickName an optional nick name string
     */
    public BSLocationModel(LatLng coordinate, String uuid, String actualName, String nickName) {
        super(coordinate, uuid, actualName, nickName);
    }

    /**
     * Creates a new location from JSON data
     * @param json the JSON data
     */
    public BSLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
    }

    /**
     * Creates a new location loading the data from a legacy version of the location model.
     * @param model_v - legacy version of the location model
     */
    public BSLocationModel(BSLocationModel_v1 model_v) {
        super(model_v);
    }

    // endregion




    /* *************************************** */
    // region Core
    /* *************************************** */

    /**
     * Generates the forecast to be used in an email.
     * @return the forecast string
     */
    public String generateEmailForecast() {
        // The first daily forecast wins, preferring daytime over nighttime. Today's daytime
        // forecast is used only when there are no daily forecasts at all.
        DailyForecast.Forecast forecast = null;

        if (getDailyForecasts() != null && getDailyForecasts().size() > 0) {
            DailyForecast dayForecast = getDailyForecasts().get(0);
            if (dayForecast.daytimeForecast != null) {
                forecast = dayForecast.daytimeForecast;
            }
            else if (dayForecast.nighttimeForecast != null) {
                forecast = dayForecast.nighttimeForecast;
            }
        }
        else if (getTodayForecast() != null && getTodayForecast().daytimeForecast != null) {
            forecast = getTodayForecast().daytimeForecast;
        }

        // With no usable forecast the result is an empty string, not null.
        if (forecast == null) {
            return "";
        }

        // The precipitation probability may be missing, in which case there is no chance text.
        String chanceOfPrecip = forecast.precipitationProbability != null
                ? forecast.precipitationProbability.getDescription() : null;

        // The header uses the actual name from geocoding, not the nick name, and may show "null"
        // if no name is set.
        String msg = "Today's Forecast for " + getActualName() + " is: \n\n";

        // Only the first non-null text among description, text and weather code text is used. The
        // chance of precipitation is added only with the weather code text.
        if (forecast.description != null) {
            msg += forecast.description + "\n";
        }
        else if (forecast.text != null) {
            msg += forecast.text + "\n";
        }
        else if (forecast.weatherCodeText != null) {
            msg += forecast.weatherCodeText + "\n";
            if (chanceOfPrecip != null) {
                msg += "\nChance of precipitation: " + chanceOfPrecip;
            }
        }

        return msg;
    }

    // endregion
}

/*
 * Caches weather data for one coordinate (hourly and daily forecasts, today's forecast, current
 * conditions, sun events, moon phase and alerts) and refreshes each kind through its own method
 * that calls VelocityWeatherAPI and reports back through RequestCallback. Every refresh method
 * follows the same steps: skip when the last successful update is inside the refresh window and
 * the call is not forced, skip when a request of that kind is already running, otherwise set the
 * in-flight flag and send the request. On response it stores the data, stamps the update time,
 * clears the flag and calls onComplete. Getters return the stored objects themselves, so callers
 * see later changes to the lists.
 */
package com.sybemex.forecastsdk.models;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class BSWeatherModel implements Serializable {
    private static final String TAG = "BSForecastSDK:Weather";
    /**
     * Refresh window in seconds for every kind except alerts: 20 * 60 = 1200, so a non-forced
     * refresh within 20 minutes of the last success is skipped.
     */
    private static final long refreshTime = ( 20 * 60 );
    /**
     * Alerts use a shorter window of 60 seconds, checked only by refreshAlerts.
     */
    private static final long alertRefreshTime = 60;
    /**
     * Time of the last successful response for each kind. Each is null until the first success,
     * which lets the first non-forced call get past the cache check.
     */
    private Date lastDailyUpdate, lastHourlyUpdate, lastMoonUpdate, lastSunUpdate, lastCurrentUpdate,
            lastForecastUpdate, lastAlertsUpdate;

    private LatLng coordinate;
    private List<DailyForecast> dailyForecasts = new ArrayList<>();
    private List<HourlyForecast> hourlyForecasts = new ArrayList<>();
    private List<Alert> alerts = new ArrayList<>();
    private SunEvents sun;
    private Condition condition;

    /**
     * Filled only by refreshTodaysForecast and kept apart from dailyForecasts; the daily refresh
     * never touches it.
     */
    private DailyForecast todayForecast;
    private MoonPhase moon;

    private final String requestDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * One in-flight flag per kind. Each is set before a request and cleared in both onResponse and
     * onError, so a request that reaches onError does not block later ones.
     */
    private Boolean fetchingDaily = false;
    private Boolean fetchingHourly = false;
    private Boolean fetchingSun = false;
    private Boolean fetchingCurrent = false;
    private Boolean fetchingForecast = false;
    private Boolean fetchingMoon = false;
    private Boolean fetchingAlerts = false;

    public BSWeatherModel(double latitude, double longitude) {
        this.coordinate = new LatLng(latitude, longitude);
    }
    BSWeatherModel(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * The last-update times are not reset here, so a non-forced refresh within the window after
     * moving keeps the data fetched for the previous coordinate; pass forced as true to reload.
     */
    void setCoordinate(double latitude, double longitude) {
        this.coordinate = new LatLng(latitude, longitude);
    }

    /**
     * Returns the live list. refreshDailyForecast empties this same list when a fetch starts and
     * fills it when the response arrives.
     */
    List<DailyForecast> getDailyForecasts() {
        return dailyForecasts;
    }
    List<HourlyForecast> getHourlyForecasts() { return hourlyForecasts; }
    /**
     * refreshAlerts replaces the list object, so call this again after its callback to see the new
     * alerts.
     */
    List<Alert> getAlerts() { return alerts; }
    SunEvents getSunEvents() { return sun; }
    Condition getCondition() { return condition; }
    DailyForecast getTodayForecast() { return todayForecast; }
    MoonPhase getMoonPhase() { return moon; }

    /**
     * Convenience entry for the hourly refresh. It builds its arguments from the current clock and
     * leaves every check and the request to the overload below.
     */
    void refreshHourlyForecast(Boolean forced, final RequestCallback callback) {
        Date todayDate = new Date();

        Date beginDate = new Date(todayDate.getTime());
        final int hours = 25 + 1;

        refreshHourlyForecast(hours, beginDate, forced, callback);

    }

    void refreshHourlyForecast(int hours, Date beginDate, Boolean forced, final RequestCallback callback) {
        Date now = new Date();

        // forced is a Boolean, and comparing it with false unboxes it, so a null forced throws
        // NullPointerException once a previous update exists. Passing true skips only this cache
        // check, not the in-flight check below.
        if (lastHourlyUpdate != null && forced == false) {
            long secondsBetween = this.secondsBetween(lastHourlyUpdate, now);

            // Example: last update at 10:00:00 and a call at 10:15:00 gives 900 < 1200, so the
            // call returns at once. It is reported as success even though no new data was fetched.
            if (secondsBetween < refreshTime) {
                callback.onComplete(null);
                return;
            }
        }

        // A second caller during a fetch gets onComplete(null) right away and is not told when the
        // running fetch finishes.
        if (fetchingHourly) {
            callback.onComplete(null);
            return;
        }

        fetchingHourly = true;

        // add 1 hours for an interim
        Date interimDate = new Date();
        interimDate.setTime(System.currentTimeMillis() + (3600 * 1000));

        // Asks for 27 hourly entries starting one hour (3600 * 1000 ms) after the current time.
        VelocityWeatherAPI.requestPointForecastHourly(coordinate, interimDate, 27, new VelocityWeatherAPI.UIThreadArrayCallback<HourlyForecast>() {
            @Override
            public void onResponse(List<HourlyForecast> response) {
                fetchingHourly = false;
                // The list is cleared only when a response arrives. Older hourly data therefore
                // stays readable during the fetch and after an error, unlike the daily and alert
                // data.
                hourlyForecasts.clear();
                hourlyForecasts.addAll(response);
                lastHourlyUpdate = new Date();

                // Sorts in ascending validBegin order. A pair where either entry lacks validBegin
                // compares as equal.
                Collections.sort(hourlyForecasts, new Comparator<HourlyForecast>() {
                    @Override
                    public int compare(HourlyForecast forecast, HourlyForecast forecast2) {
                        if (forecast.validBegin != null && forecast2.validBegin != null) {
                            return forecast.validBegin.compareTo(forecast2.validBegin);
                        }
                        return 0;
                    }
                });

                callback.onComplete(null);
            }

            @Override
            public void onError(Throwable error) {
                fetchingHourly = false;
                callback.onComplete(error);
            }
        });
    }

    /**
     * Default of 8 days with no country or state, which always routes to the point-forecast
     * request below.
     */
    void refreshDailyForecast(Boolean forced, final RequestCallback callback) {
        refreshDailyForecast(8, null, null, forced, callback);
    }

    void refreshDailyForecast(final String country, final String state, final Boolean forced, final RequestCallback callback) {
        refreshDailyForecast(8, country, state, forced, callback);
    }

    void refreshDailyForecast(final int days, final String savedCountry, final String savedState, final Boolean forced, final RequestCallback callback) {
        Date now = new Date();

        if (lastDailyUpdate != null && forced == false) {
            long secondsBetween = this.secondsBetween(lastDailyUpdate, now);

            if (secondsBetween < refreshTime) {
                callback.onComplete(null);
                return;
            }
        }

        if (fetchingDaily) {
            callback.onComplete(null);
            return;
        }

        fetchingDaily = true;
        // Emptied before the request, so getDailyForecasts() returns an empty list while the fetch
        // runs and after an error until a later success.
        dailyForecasts.clear();

        Date todayDate = new Date();

        String units;
        // Picks the locale tag for the unit system from the shared BaronForecast setting: Standard
        // maps to the US system and every other value to metric.
        if (BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Standard) {
            units = "en-US-u-ms-ussystem";
        } else {
            units = "en-US-u-ms-metric";
        }

        // Country must be "US" or "United States" (ignoring case) and the state non-null and
        // neither AK nor HI. For example, ("us", "TX") uses requestUDFDBasic, while ("US", null)
        // or ("Canada", "ON") fall to requestPointForecastBasic.
        if (savedCountry != null && ( savedCountry.equalsIgnoreCase("US") || savedCountry.equalsIgnoreCase("United States")) &&
                savedState != null && !savedState.equalsIgnoreCase("AK") && !savedState.equalsIgnoreCase("HI") ) {
            // User is in the US - NOT ALASKA and NOT HAWAII
            VelocityWeatherAPI.requestUDFDBasic(coordinate, todayDate, days, units, new VelocityWeatherAPI.UIThreadArrayCallback<DailyForecast>() {
                @Override
                public void onResponse(List<DailyForecast> response) {
                    fetchingDaily = false;
                    // Appends to the list emptied at the start. The in-flight flag keeps two daily
                    // responses from appending to it at the same time.
                    dailyForecasts.addAll(response);
                    lastDailyUpdate = new Date();

                    // Sorts by the daytime part's validBegin. An entry missing daytimeForecast or
                    // its validBegin compares as equal to any other.
                    Collections.sort(dailyForecasts, new Comparator<DailyForecast>() {
                        @Override
                        public int compare(DailyForecast forecast, DailyForecast forecast2) {
                            if (forecast.daytimeForecast != null && forecast.daytimeForecast.validBegin != null &&
                                    forecast2.daytimeForecast != null && forecast2.daytimeForecast.validBegin != null) {
                                return forecast.daytimeForecast.validBegin.compareTo(forecast2.daytimeForecast.validBegin);
                            }
                            return 0;
                        }
                    });
                    // Pure Debug Function
                    evaluateDailyForecasts();

                    // Called only after sorting and the duplicate check, so the caller reads an
                    // ordered list.
                    callback.onComplete(null);
                    return;
                }

                @Override
                public void onError(Throwable error) {
                    fetchingDaily = false;
                    callback.onComplete(error);
                }
            });
        } else {
            // "US",  "ALASKA"  or  "HAWAII" - or user is somewhere else in the world
            VelocityWeatherAPI.requestPointForecastBasic(coordinate, todayDate, days, units, new VelocityWeatherAPI.UIThreadArrayCallback<DailyForecast>() {
                @Override
                public void onResponse(List<DailyForecast> response) {
                    // Same handling as the other branch; only the request that produced the data
                    // differs.
                    fetchingDaily = false;
                    dailyForecasts.addAll(response);
                    lastDailyUpdate = new Date();

                    Collections.sort(dailyForecasts, new Comparator<DailyForecast>() {
                        @Override
                        public int compare(DailyForecast forecast, DailyForecast forecast2) {
                            if (forecast.daytimeForecast != null && forecast.daytimeForecast.validBegin != null &&
                                    forecast2.daytimeForecast != null && forecast2.daytimeForecast.validBegin != null) {
                                return forecast.daytimeForecast.validBegin.compareTo(forecast2.daytimeForecast.validBegin);
                            }
                            return 0;
                        }
                    });
                    // Pure Debug Function
                    evaluateDailyForecasts();

                    callback.onComplete(null);
                }

                @Override
                public void onError(Throwable error) {
                    fetchingDaily = false;
                    callback.onComplete(error);
                }
            });
        }

    }

    void refreshSunPositions(Boolean forced, final RequestCallback callback) {
        Date now = new Date();

        if (lastSunUpdate != null && forced == false) {
            long secondsBetween = this.secondsBetween(lastSunUpdate, now);

            if (secondsBetween < refreshTime) {
                callback.onComplete(null);
                return;
            }
        }

        if (fetchingSun) {
            callback.onComplete(null);
            return;
        }

        fetchingSun = true;

        Date todayDate = new Date();
        // Sun events for the current date at the coordinate. The whole object is replaced on
        // success and kept as it was on error.
        VelocityWeatherAPI.requestSunEvents(todayDate, coordinate, new VelocityWeatherAPI.UIThreadCallback<SunEvents>() {
            @Override
            public void onResponse(SunEvents response) {
                fetchingSun = false;
                sun = response;
                lastSunUpdate = new Date();
                callback.onComplete(null);
            }
            @Override
            public void onError(Throwable error) {
                fetchingSun = false;
                callback.onComplete(error);
            }
        });
    }

    /*
     *  The returned Condition COULD be null; that case is logged and still reported as success.
     */
    void refreshCurrentWeather(Boolean forced, final RequestCallback callback) {
        Date now = new Date();

        if (lastCurrentUpdate != null && forced == false) {
            long secondsBetween = this.secondsBetween(lastCurrentUpdate, now);
            if (secondsBetween < refreshTime) {
                callback.onComplete(null);
                return;
            }
        }

        if (fetchingCurrent) {
            callback.onComplete(null);
            return;
        }

        fetchingCurrent = true;

        Logger.dLog(TAG, "Updating Current Weather.... for (" + coordinate.toString() +")");
        // The callback runs before the log line in both outcomes, so anything the caller logs
        // appears ahead of it.
        VelocityWeatherAPI.requestMETAR(coordinate,90, new VelocityWeatherAPI.UIThreadCallback<Condition>() {
            @Override
            public void onResponse(Condition response) {
                fetchingCurrent = false;
                // A null result still stamps lastCurrentUpdate. The null condition therefore stays
                // cached for the full 1200-second window unless the refresh is forced.
                if (response ==null) {
                    Logger.eLog(TAG, "Updated Current Weather, received null result: ");
                }
                condition = response;
                lastCurrentUpdate = new Date();
                callback.onComplete(null);
                Logger.dLog(TAG, "Updated Current Weather, Success ");
            }

            @Override
            public void onError(Throwable error) {
                fetchingCurrent = false;
                callback.onComplete(error);
                Logger.eLog(TAG, "Updated Current Weather, received error: " + error.getLocalizedMessage());
            }
        });
    }

    void refreshTodaysForecast(Boolean forced, final RequestCallback callback) {
        Date now = new Date();

        if (lastForecastUpdate != null && forced == false) {
            long secondsBetween = this.secondsBetween(lastForecastUpdate, now);

            if (secondsBetween < refreshTime) {
                callback.onComplete(null);
                return;
            }
        }

        if (fetchingForecast) {
            callback.onComplete(null);
            return;
        }

        fetchingForecast = true;

        Date todayDate = new Date();
        // Uses the single-result overload. On error todayForecast keeps its previous value, which
        // may be null if no fetch has succeeded yet.
        VelocityWeatherAPI.requestPointForecastBasic(coordinate, todayDate, new VelocityWeatherAPI.UIThreadCallback<DailyForecast>() {
            @Override
            public void onResponse(DailyForecast response) {
                fetchingForecast = false;
                todayForecast = response;
                lastForecastUpdate = new Date();
                callback.onComplete(null);
            }
            @Override
            public void onError(Throwable error) {
                fetchingForecast = false;
                callback.onComplete(error);
            }
        });
    }

    void refreshMoonPhase(Boolean forced, final RequestCallback callback) {
        Date now = new Date();

        if (lastMoonUpdate != null && forced == false) {
            long secondsBetween = this.secondsBetween(lastMoonUpdate, now);

            if (secondsBetween < refreshTime) {
                callback.onComplete(null);
                return;
            }
        }

        if (fetchingMoon) {
            callback.onComplete(null);
            return;
        }

        fetchingMoon = true;

        Date todayDate = new Date();
        // The request takes only the date, so the stored phase does not depend on the coordinate.
        VelocityWeatherAPI.requestMoonPhase(todayDate, new VelocityWeatherAPI.UIThreadCallback<MoonPhase>() {
            @Override
            public void onResponse(MoonPhase response) {
                fetchingMoon = false;
                moon = response;
                lastMoonUpdate = new Date();
                callback.onComplete(null);
            }
            @Override
            public void onError(Throwable error) {
                fetchingMoon = false;
                callback.onComplete(error);
            }
        });
    }

    void refreshAlerts(Boolean forced, final RequestCallback callback) {
        Date now = new Date();

        if (lastAlertsUpdate != null && forced == false) {
            long secondsBetween = this.secondsBetween(lastAlertsUpdate, now);

            // Example: a non-forced call 45 seconds after the last success gives 45 < 60, so it is
            // skipped; at 60 seconds or later it fetches again.
            if (secondsBetween < alertRefreshTime) {
                callback.onComplete(null);
                return;
            }
        }

        if (fetchingAlerts) {
            callback.onComplete(null);
            return;
        }

        fetchingAlerts = true;
        // A new empty list replaces the alerts before the request is sent, so during a fetch or
        // after an error getAlerts() returns an empty list, not the previous alerts. A list handed
        // out before stays as it was, so a view reading it on the UI thread never sees it emptied
        // from this (background) thread.
        alerts = new ArrayList<>();

        VelocityWeatherAPI.requestAlerts(coordinate, new VelocityWeatherAPI.UIThreadArrayCallback<Alert>() {
            @Override
            public void onResponse(List<Alert> response) {
                fetchingAlerts = false;
                // Adds to the list created when this fetch started, which is the one getAlerts()
                // now returns.
                alerts.addAll(response);
                lastAlertsUpdate = new Date();

                callback.onComplete(null);
            }

            @Override
            public void onError(Throwable error) {
                fetchingAlerts = false;
                callback.onComplete(error);
            }
        });
    }

    /**
     * Returns the absolute difference in whole seconds, truncated: 1999 ms gives 1. Because of the
     * absolute value, a clock set backwards also counts as elapsed time.
     */
    private long secondsBetween (Date oldDate, Date newDate) {
        long difference = Math.abs(newDate.getTime() - oldDate.getTime());
        long seconds = difference / 1000;
        return seconds;
    }

    /**
     * Debug-only check that logs when two daily entries share a start or end instant or calendar
     * day; it changes nothing. It compares every ordered pair, so each duplicate is logged twice
     * and the cost grows with the square of the list size. Entries without a daytimeForecast are
     * skipped; for the rest it assumes non-null validBegin and validEnd, and a missing one throws a
     * NullPointerException inside the response callback.
     */
    private void evaluateDailyForecasts() {

        int i, j;
        DailyForecast forecast1, forecast2;

        if (dailyForecasts.size() == 0) {
            return;
        }

        for (i = 0; i < dailyForecasts.size(); i++) {
            forecast1 = dailyForecasts.get(i);
            for (j = 0; j < dailyForecasts.size(); j++) {
                // Skip ourself
                if (i == j) {
                    continue;
                }
                forecast2 = dailyForecasts.get(j);
                if (forecast1.daytimeForecast == null || forecast2.daytimeForecast == null) {
                    continue;
                }
                // Compare the Dates directly  using .equals
                if (forecast1.daytimeForecast.validBegin.equals(forecast2.daytimeForecast.validBegin)) {
                    Logger.eLog(TAG, "After Daily weather fetch, we have two locations with the same daytimeForecast validBegin");
                }
                if (forecast1.daytimeForecast.validEnd.equals(forecast2.daytimeForecast.validEnd)) {
                    Logger.eLog(TAG, "After Daily weather fetch, we have two locations with the same daytimeForecast validEnd");
                }
                // Compare the Dates, using Calendar and comparing years and DayOfYear
                if (sameDay(forecast1.daytimeForecast.validBegin, forecast2.daytimeForecast.validBegin)) {
                    Logger.eLog(TAG, "After Daily weather fetch, we have two locations whose validBegin compare same using Calendar.");
                }
                if (sameDay(forecast1.daytimeForecast.validEnd, forecast2.daytimeForecast.validEnd)) {
                    Logger.eLog(TAG, "After Daily weather fetch, we have two locations whose validEnd compare same using Calendar.");
                }
                // Compare the Dates, using SimpleDateFormatter Strings
                if (sameDayString(forecast1.daytimeForecast.validBegin, forecast2.daytimeForecast.validBegin)) {
                    Logger.eLog(TAG, "After Daily weather fetch, we have two locations whose validBegin compare same using Date Formatted String.");
                }
                if (sameDayString(forecast1.daytimeForecast.validEnd, forecast2.daytimeForecast.validEnd)) {
                    Logger.eLog(TAG, "After Daily weather fetch, we have two locations whose validEnd compare same using Date Formatted String.");
                }
            }
        }
    }

    /**
     * Both dates must be non-null. Calendar.getInstance() uses the default time zone and locale.
     * Year and day-of-year must both match, because day 1 of two different years shares
     * DAY_OF_YEAR.
     */
    private boolean sameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        boolean sameYear  = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean yearFirst = calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
        return ( sameYear && yearFirst );
    }

    /**
     * Formats both dates as year, month and day in the default time zone, so 23:00 and 00:30 the
     * next day give different strings. A new formatter is built for each call because
     * SimpleDateFormat keeps internal state and is not thread-safe.
     */
    private boolean sameDayString(Date date1, Date date2) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date1String = df.format(date1);
        String date2String = df.format(date2);
        return date1String.equals(date2String);
    }

    /**
     * error is null both after a successful fetch and when the refresh was skipped by the cache
     * window or the in-flight check.
     */
    public interface RequestCallback {
        void onComplete(Throwable error);
    }
}

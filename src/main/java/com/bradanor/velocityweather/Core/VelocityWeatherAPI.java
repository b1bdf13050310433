package com.bradanor.velocityweather.Core;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradanor.velocityweather.Core.Parsers.ProductParser;
import com.bradanor.velocityweather.Core.Products.Astronomy.MoonEvent;
import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunPosition;
import com.bradanor.velocityweather.Core.Products.Aviation.AirSigMet;
import com.bradanor.velocityweather.Core.Products.Aviation.AircraftReport;
import com.bradanor.velocityweather.Core.Products.Aviation.Airport;
import com.bradanor.velocityweather.Core.Products.Aviation.AreaForecastsZone;
import com.google.android.gms.maps.model.LatLng;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VelocityWeatherAPI {

    private static final String TAG = "VelocityWeatherAPI";

    // VelocityWeatherAPI should not be instantiated
    private VelocityWeatherAPI() { }

    /**
     * SimpleDateFormat keeps mutable state and cannot be shared across threads, so each thread
     * that formats a request date gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> threadDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        protected SimpleDateFormat createDateFormat() {
            // Locale.US keeps the digits ASCII on any device locale. The 'Z' is a literal suffix,
            // so it is correct only because the zone below is set to GMT. For example, an instant
            // of 14:05:09 UTC on the 3rd of the month formats as "...-03T14:05:09Z".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // Without this the device's default zone would be used while the string still claims
            // UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat;
        }
    };

    /**
     * One client instance is shared by every request method in this class.
     */
    private static final IAPIClient apiClient = APIClient.getApiClient();

    // region Callbacks

    /**
     * This callback is used to receive a response or an error message.
     * @param <T> The response class type
     */
    public interface Callback<T> {
        /**
         * A response have been received.
         * @param response The received response
         */
        void onResponse(T response);

        /**
         * This method is called when an error occur
         * @param error The exception that have occurred
         */
        void onError(Throwable error);
    }

    /**
     * This callback inherits all the properties of the Callback except it will always be called on the UI thread.
     * @param <T> The response class type
     */
    public interface UIThreadCallback<T> extends Callback<T> { }

    public interface ArrayCallback<T> {
        /**
         * A response have been received.
         * @param response The received response
         */
        void onResponse(List<T> response);

        /**
         * This method is called when an error occur
         * @param error The exception that have occurred
         */
        void onError(Throwable error);
    }

    /**
     * This callback inherits all the properties of the ArrayCallback except it will always be called on the UI thread.
     * @param <T> The response class type
     */
    public interface UIThreadArrayCallback<T> extends ArrayCallback<T> { }

    // endregion

    private static <T> void dispatchResponse(final Callback<T> callback, final T response) {
        // UIThreadCallback instances are posted to the main looper and run later, never inline. A
        // plain Callback runs on whatever thread calls this method. That is the caller's own
        // thread for argument errors, and for network results it is the thread the product
        // delivers on.
        if (callback instanceof VelocityWeatherAPI.UIThreadCallback) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(response);
                }
            });
        } else {
            callback.onResponse(response);
        }
    }

    /**
     * This is the error counterpart of dispatchResponse and follows the same threading rule. A
     * UIThreadCallback gets onError posted to the main looper, and any other callback gets it
     * synchronously.
     */
    private static void dispatchError(final VelocityWeatherAPI.Callback callback, final Throwable error) {
        if (callback instanceof VelocityWeatherAPI.UIThreadCallback) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        } else {
            callback.onError(error);
        }
    }

    /**
     * This is the list form of dispatchResponse. The threading choice is keyed on
     * UIThreadArrayCallback rather than UIThreadCallback, because the two hierarchies are separate
     * interfaces.
     */
    private static <T> void dispatchArrayResponse(final ArrayCallback<T> callback, final List<T> response) {
        if (callback instanceof VelocityWeatherAPI.UIThreadArrayCallback) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(response);
                }
            });
        } else {
            callback.onResponse(response);
        }
    }

    /**
     * This is the list form of dispatchError, with the same rule as dispatchArrayResponse.
     */
    private static void dispatchArrayError(final ArrayCallback callback, final Throwable error) {
        if (callback instanceof VelocityWeatherAPI.UIThreadArrayCallback) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        } else {
            callback.onError(error);
        }
    }

    // Moon

    public static Thread requestMoonEvents(Date date, LatLng latLng, final ArrayCallback<MoonEvent> callback) {
        final String methodName = "requestMoonEvents";

        // With no callback there is nowhere to report to, so the method only logs and returns null
        // without starting a request. The same rule opens every request method below.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the date
        if (date == null) {
            Log.e(TAG, methodName + " : date == null");
            // Argument errors are delivered through the callback before null is returned. For a
            // plain callback, onError therefore runs synchronously inside this call.
            dispatchArrayError(callback, new Throwable(methodName + " : date == null"));
            return null;
        }

        // Checking the coordinate
        if (latLng == null) {
            Log.e(TAG, methodName + " : Coordinates can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : Coordinates can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        params.put("date", threadDateFormat.get().format(date));
        // The coordinates are rounded to two decimals, and Locale.US forces a dot separator. For
        // example, 35.6789 is sent as "35.68" and -97.123 as "-97.12".
        params.put("lat", String.format(Locale.US, "%.2f", latLng.latitude));
        params.put("lon", String.format(Locale.US, "%.2f", latLng.longitude));

        TextAPIProduct product = new TextAPIProduct("reports/astronomy/moon/events.json", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Only a JSONException from a missing or mistyped key is turned into onError. The
                // cast assumes the text product always delivers a JSONObject.
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONArray data = response.getJSONObject("astronomy")
                            .getJSONObject("data")
                            .getJSONObject("moon")
                            .getJSONArray("events");

                    // The parsed list is wrapped read-only before it is handed to the caller, so
                    // receivers cannot modify it.
                    List<MoonEvent> events = Collections.unmodifiableList(ProductParser.parse(MoonEvent.class, data));
                    dispatchArrayResponse(callback, events);
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        };

        // The returned thread is the one started by the product for this request. Every early exit
        // above returns null instead.
        return product.request(apiClient, apiCallback);
    }

    /**
     * Only a date is sent for the moon phase. No coordinate is part of this request.
     */
    public static Thread requestMoonPhase(Date date, final Callback<MoonPhase> callback) {
        final String methodName = "requestMoonPhase";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the date
        if (date == null) {
            Log.e(TAG, methodName + " : date == null");
            dispatchError(callback, new Throwable(methodName + " : date == null"));
            return null;
        }

        RequestParams params = new RequestParams();
        // The date is formatted as a UTC timestamp by the thread-local formatter.
        params.put("date", threadDateFormat.get().format(date));

        TextAPIProduct product = new TextAPIProduct("reports/astronomy/moon/phase.json", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // The moon phase is read as a single object under astronomy.data.moon, not as
                    // an array.
                    JSONObject data = response.getJSONObject("astronomy")
                            .getJSONObject("data")
                            .getJSONObject("moon");

                    MoonPhase phase = ProductParser.parse(MoonPhase.class, data);
                    dispatchResponse(callback, phase);
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    // Sun

    public static Thread requestSunEvents(Date date, LatLng latLng, final Callback<SunEvents> callback) {
        final String methodName = "requestSunEvents";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the date
        if (date == null) {
            Log.e(TAG, methodName + " : date == null");
            dispatchError(callback, new Throwable(methodName + " : date == null"));
            return null;
        }

        // Checking the coordinate
        if (latLng == null) {
            Log.e(TAG, methodName + " : Coordinate can't be null");
            dispatchError(callback, new Throwable(methodName + " : Coordinate can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        params.put("date", threadDateFormat.get().format(date));
        params.put("lat", String.format(Locale.US, "%.2f", latLng.latitude));
        params.put("lon", String.format(Locale.US, "%.2f", latLng.longitude));

        TextAPIProduct product = new TextAPIProduct("reports/astronomy/sun/events.json", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Sun events and sun position both read the same astronomy.data.sun node, and
                    // each is parsed into its own type.
                    JSONObject data = response.getJSONObject("astronomy")
                            .getJSONObject("data")
                            .getJSONObject("sun");

                    SunEvents phase = ProductParser.parse(SunEvents.class, data);
                    dispatchResponse(callback, phase);
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    public static Thread requestSunPosition(Date date, LatLng latLng, final Callback<SunPosition> callback) {
        final String methodName = "requestSunPosition";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the date
        if (date == null) {
            Log.e(TAG, methodName + " : date == null");
            // Unlike the sibling methods, this error message is not prefixed with the method name.
            dispatchError(callback, new Throwable("date == null"));
            return null;
        }

        // Checking the coordinate
        if (latLng == null) {
            Log.e(TAG, methodName + " : Coordinate can't be null");
            dispatchError(callback, new Throwable(methodName + " : Coordinate can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        params.put("date", threadDateFormat.get().format(date));
        params.put("lat", String.format(Locale.US, "%.2f", latLng.latitude));
        params.put("lon", String.format(Locale.US, "%.2f", latLng.longitude));

        TextAPIProduct product = new TextAPIProduct("reports/astronomy/sun/position.json", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("astronomy")
                            .getJSONObject("data")
                            .getJSONObject("sun");

                    SunPosition phase = ProductParser.parse(SunPosition.class, data);
                    dispatchResponse(callback, phase);
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    // Airports

    public static Thread requestAirportStation(String identifier, final Callback<Airport> callback) {
        final String methodName = "requestAirportStation";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the identifier
        if (identifier == null) {
            Log.e(TAG, methodName + " : Identifier can't be null");
            dispatchError(callback, new Throwable(methodName + " : Identifier can't be null"));
            return null;
        }

        // The identifier is appended to the path as given, and no parameters are sent. Only null
        // is rejected here; an empty string is not.
        TextAPIProduct product = new TextAPIProduct("reports/airport/station/" + identifier, null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // A station lookup yields a single object under airports.data, whereas the
                    // list endpoints read an array there.
                    JSONObject data = response.getJSONObject("airports")
                            .getJSONObject("data");

                    Airport air = ProductParser.parse(Airport.class, data);
                    dispatchResponse(callback, air);
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    public static Thread requestAirports(LatLng northWestCoordinate, LatLng southEastCoordinate, final ArrayCallback<Airport> callback) {
        final String methodName = "requestAirports";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the coordinates
        if (northWestCoordinate == null) {
            Log.e(TAG, methodName + " : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : North-West coordinate can't be null"));
            return null;
        }

        if (southEastCoordinate == null) {
            Log.e(TAG, methodName + " : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : South-East coordinate can't be null"));
            return null;
        }

        // These start as the caller's edges and are adjusted only when the box wraps across
        // longitude 180.
        double w_loon = northWestCoordinate.longitude;
        double e_loon = southEastCoordinate.longitude;

        // The region crosses the antimeridian: clamp the side nearer to it
        if(northWestCoordinate.longitude > southEastCoordinate.longitude) {
            if (Math.abs(-180.0 - southEastCoordinate.longitude) > Math.abs(northWestCoordinate.longitude - 180.0)) {
                w_loon = -179.999;
            } else {
                e_loon = 179.999;
            }
        }

        RequestParams params = new RequestParams();
        // Here the edges are sent unrounded through Double.toString, unlike the two-decimal
        // astronomy coordinates.
        params.put("w_lon", Double.toString(w_loon));
        params.put("e_lon", Double.toString(e_loon));
        params.put("n_lat", Double.toString(northWestCoordinate.latitude));
        params.put("s_lat", Double.toString(southEastCoordinate.latitude));

        TextAPIProduct product = new TextAPIProduct("reports/airport/region", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONArray data = response.getJSONObject("airports")
                            .getJSONArray("data");

                    List<Airport> airports = Collections.unmodifiableList(ProductParser.parse(Airport.class, data));
                    dispatchArrayResponse(callback, airports);
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    public static Thread requestAirports(LatLng coordinate, int locationRadius, final ArrayCallback<Airport> callback) {
        final String methodName = "requestAirports";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the coordinate
        if (coordinate == null) {
            Log.e(TAG, methodName + " : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : Coordinate can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        // This overload builds its parameters with add instead of put. The radius is sent as the
        // given integer with no range check, so zero and negative values reach the request.
        params.add("lat", String.valueOf(coordinate.latitude));
        params.add("lon", String.valueOf(coordinate.longitude));
        params.add("radius", String.valueOf(locationRadius));

        TextAPIProduct product = new TextAPIProduct("reports/airport/radius", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONArray data = response.getJSONObject("airports")
                            .getJSONArray("data");

                    List<Airport> airports = Collections.unmodifiableList(ProductParser.parse(Airport.class, data));
                    dispatchArrayResponse(callback, airports);
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    public static Thread requestAirports(final ArrayCallback<Airport> callback) {
        final String methodName = "requestAirports";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // This call requests the full airport list with no parameters.
        TextAPIProduct product = new TextAPIProduct("reports/airport/all", null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONArray data = response.getJSONObject("airports")
                            .getJSONArray("data");

                    List<Airport> airports = Collections.unmodifiableList(ProductParser.parse(Airport.class, data));
                    dispatchArrayResponse(callback, airports);
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    // Aircraft report

    public static Thread requestAircraftReports(final ArrayCallback<AircraftReport> callback) {
        final String methodName = "requestAircraftReports";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // The parameter set is empty but not null, unlike the other "all" requests, which pass
        // null.
        RequestParams params = new RequestParams();

        TextAPIProduct product = new TextAPIProduct("reports/aircraft_report/all", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONArray data = response.getJSONObject("aircraft_reports")
                            .getJSONArray("data");

                    List<AircraftReport> aircraftReports = Collections.unmodifiableList(ProductParser.parse(AircraftReport.class, data));
                    dispatchArrayResponse(callback, aircraftReports);
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    public static Thread requestAircraftReports(LatLng northWestCoordinate, LatLng southEastCoordinate, final ArrayCallback<AircraftReport> callback) {
        final String methodName = "requestAircraftReports";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the coordinates
        if (northWestCoordinate == null) {
            Log.e(TAG, methodName + " : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : North-West coordinate can't be null"));
            return null;
        }

        if (southEastCoordinate == null) {
            Log.e(TAG, methodName + " : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : South-East coordinate can't be null"));
            return null;
        }

        double w_loon = northWestCoordinate.longitude;
        double e_loon = southEastCoordinate.longitude;

        // The region crosses the antimeridian: clamp the side nearer to it
        if(northWestCoordinate.longitude > southEastCoordinate.longitude) {
            if (Math.abs(-180.0 - southEastCoordinate.longitude) > Math.abs(northWestCoordinate.longitude - 180.0)) {
                w_loon = -179.999;
            } else {
                e_loon = 179.999;
            }
        }

        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(w_loon));
        params.put("e_lon", Double.toString(e_loon));
        params.put("n_lat", Double.toString(northWestCoordinate.latitude));
        params.put("s_lat", Double.toString(southEastCoordinate.latitude));

        TextAPIProduct product = new TextAPIProduct("reports/aircraft_report/region", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONArray data = response.getJSONObject("aircraft_reports")
                            .getJSONArray("data");

                    List<AircraftReport> aircraftReports = Collections.unmodifiableList(ProductParser.parse(AircraftReport.class, data));
                    dispatchArrayResponse(callback, aircraftReports);
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    public static Thread requestAircraftReports(LatLng coordinate, float locationRadius, final ArrayCallback<AircraftReport> callback) {
        final String methodName = "requestAircraftReports";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the coordinate
        if (coordinate == null) {
            Log.e(TAG, methodName + " : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : Coordinate can't be null"));
            return null;
        }

        // Checking the radius
        if (locationRadius <= 0) {
            Log.e(TAG, methodName + " : Radius can't be less then 0");
            dispatchArrayError(callback, new Throwable(methodName + " : Radius can't be less then 0"));
            return null;
        }

        RequestParams params = new RequestParams();
        // The radius goes into the parameters as a float rather than a pre-formatted string.
        params.put("radius", locationRadius);
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));

        TextAPIProduct product = new TextAPIProduct("reports/aircraft_report/radius", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONArray data = response.getJSONObject("aircraft_reports")
                            .getJSONArray("data");

                    List<AircraftReport> aircraftReports = Collections.unmodifiableList(ProductParser.parse(AircraftReport.class, data));
                    dispatchArrayResponse(callback, aircraftReports);
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    // Area Forecast

    public static Thread requestAreaForecastsZones(final ArrayCallback<AreaForecastsZone> callback) {
        final String methodName = "requestAreaForecastsZones";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        TextAPIProduct product = new TextAPIProduct("reports/area_forecasts/all", null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONArray data = response.getJSONObject("area_forecasts")
                            .getJSONArray("data");

                    List<AreaForecastsZone> areaForecastsZone = Collections.unmodifiableList(ProductParser.parse(AreaForecastsZone.class, data));
                    dispatchArrayResponse(callback, areaForecastsZone);
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    public static Thread requestAreaForecast(String identifier, final Callback<AreaForecastsZone> callback) {
        final String methodName = "requestAreaForecast";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Both null and empty identifiers are rejected before the path is built.
        if (identifier == null || identifier.isEmpty()) {
            Log.e(TAG, methodName + " : identifier == null || identifier.isEmpty()");
            dispatchError(callback, new Throwable(methodName + " : identifier == null || identifier.isEmpty()"));
            return null;
        }

        TextAPIProduct product = new TextAPIProduct("reports/area_forecasts/station/" + identifier, null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    JSONArray data = response.getJSONObject("area_forecasts").getJSONArray("data");
                    // This list is not wrapped read-only, because only one element of it is handed
                    // out.
                    List<AreaForecastsZone> areaForecastsZone = ProductParser.parse(AreaForecastsZone.class, data);

                    // An empty data array produces onResponse(null) instead of an error, so
                    // receivers must handle a null zone. When the array has several entries, only
                    // the first is delivered.
                    AreaForecastsZone result = areaForecastsZone.isEmpty() ? null : areaForecastsZone.get(0);
                    dispatchResponse(callback, result);
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

    // Domestic AirSigMet

    public static Thread requestAirSigMetDomesticReports(final ArrayCallback<AirSigMet> callback) {
        final String methodName = "requestAirSigMetDomesticReports";

        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // All domestic AirSigMet reports are fetched with no filtering parameters.
        TextAPIProduct product = new TextAPIProduct("reports/airsigmet/all", null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // The results are read from the airsigmet.data array, and each entry is parsed
                    // into an AirSigMet.
                    JSONArray data = response.getJSONObject("airsigmet")
                            .getJSONArray("data");

                    List<AirSigMet> airSigMetList = Collections.unmodifiableList(ProductParser.parse(AirSigMet.class, data));
                    dispatchArrayResponse(callback, airSigMetList);
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        };

        return product.request(apiClient, apiCallback);
    }

}

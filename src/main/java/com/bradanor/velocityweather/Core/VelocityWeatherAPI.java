/*
 * Static entry points that check their arguments, build query parameters and an endpoint path,
 * start a TextAPIProduct request, and turn the JSON reply into parsed product objects handed to a
 * callback. Nearly every request method follows one path: a null callback is only logged and
 * yields a null Thread; any other bad argument goes to the callback's onError and also yields
 * null; otherwise the Thread from the request is returned. Replies are unwrapped through a fixed
 * chain of keys and passed to ProductParser, and lists are wrapped read-only. Results then go to
 * one of four dispatch helpers, which post to the main looper only for the UI-thread callback
 * subtypes. Static state is the shared client, a per-thread date formatter and three public host
 * strings that are read at call time.
 */
package com.bradanor.velocityweather.Core;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bradanor.velocityweather.Core.Parsers.ProductParser;
import com.bradanor.velocityweather.Core.Products.Astronomy.MoonEvent;
import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunPosition;
import com.bradanor.velocityweather.Core.Products.Aviation.AirSigMet;
import com.bradanor.velocityweather.Core.Products.Aviation.AircraftReport;
import com.bradanor.velocityweather.Core.Products.Aviation.Airport;
import com.bradanor.velocityweather.Core.Products.Aviation.AreaForecastsZone;
import com.bradanor.velocityweather.Core.Products.Aviation.NOTAMStation;
import com.bradanor.velocityweather.Core.Products.Aviation.SIGWX;
import com.bradanor.velocityweather.Core.Products.Aviation.TAF;
import com.bradanor.velocityweather.Core.Products.Aviation.TFR;
import com.bradanor.velocityweather.Core.Products.Aviation.VolcanicEruption;
import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Products.Legend;
import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Products.Miscellaneous.UTCOffset;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.NWS.PolyAlert;
import com.bradanor.velocityweather.Core.Products.Observation.Buoy;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Products.Observation.LightningStrike;
import com.bradanor.velocityweather.Core.Products.Observation.LocalStormReport;
import com.bradanor.velocityweather.Core.Products.Observation.Ship;
import com.bradanor.velocityweather.Core.Products.Observation.Station;
import com.bradanor.velocityweather.Core.Products.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.Products.ShearMarker;
import com.bradanor.velocityweather.Core.Products.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Products.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Products.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Products.Tropical.TropicalCyclone;
import com.google.android.gms.maps.model.LatLng;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VelocityWeatherAPI contains methods to retrieve VelocityWeather Products.
 * <p>
 * Products are returned through one of the {@link ArrayCallback} or the {@link Callback} with the desired
 * Type.
 */
@SuppressWarnings("unused")
public final class VelocityWeatherAPI {

    /**
     * Log tag used by the methods that refer to TAG; the forecast, alert and later methods pass
     * the same text as a string literal instead.
     */
    private static final String TAG = "VelocityWeatherAPI";

    // VelocityWeatherAPI should not be instantiated
    private VelocityWeatherAPI() { }

    /**
     * SimpleDateFormat is not thread-safe, so each thread that calls get() receives its own lazily
     * created instance and no formatting state is shared between request threads. Output is second
     * precision in GMT, shaped yyyy-MM-dd'T'HH:mm:ss'Z'.
     */
    private static final ThreadLocal<SimpleDateFormat> threadDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            // Runs once per thread, on that thread's first get(), so the cost of building the
            // formatter is paid once per thread and not once per request.
            return createDateFormat();
        }

        // Locale.US keeps digits and separators ASCII whatever the device locale is, so the text
        // sent to the server never depends on the user's settings.
        protected SimpleDateFormat createDateFormat() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The Z in the pattern is a quoted literal and not a zone field, so the zone has to be
            // forced to GMT here for that suffix to be true; without it the device's local time
            // would be printed and still be labelled Z.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat;
        }
    };

    /**
     * One client, built when the class loads, serves nearly every request here; only the station,
     * nexrad-station and legend requests build a separate client bound to their own host.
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

    /**
     * List counterpart of Callback: onResponse receives the whole parsed list, which the request
     * methods wrap with Collections.unmodifiableList, so a callback cannot add or remove items.
     * The UI-thread subtype declared below carries no methods; dispatchArrayResponse and
     * dispatchArrayError detect it with instanceof.
     */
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
        // The UI-thread subtype only marks the callback and is detected here at dispatch time; a
        // plain Callback is invoked directly on whichever thread calls dispatchResponse, which for
        // replies is the thread delivering the request's result.
        if (callback instanceof VelocityWeatherAPI.UIThreadCallback) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                // Anonymous Runnable posted to a Handler created for the main looper on every
                // dispatch; no Handler is kept between calls.
                @Override
                public void run() {
                    // Runs later on the main thread; callback and response are captured as final
                    // parameters, so the value delivered is exactly the one passed in.
                    callback.onResponse(response);
                }
            });
        } else {
            // Synchronous path: onResponse runs before dispatchResponse returns, and anything it
            // throws propagates into the caller.
            callback.onResponse(response);
        }
    }

    /**
     * Same routing as dispatchResponse, for errors. The raw Callback parameter type lets this one
     * helper serve callbacks of any response type.
     */
    private static void dispatchError(final VelocityWeatherAPI.Callback callback, final Throwable error) {
        // When the request method itself runs on the main thread and rejects an argument, posting
        // means a UI-thread callback's onError runs only after that method has already returned
        // null.
        if (callback instanceof VelocityWeatherAPI.UIThreadCallback) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread with the Throwable captured at dispatch time.
                    callback.onError(error);
                }
            });
        } else {
            // Direct call on the current thread; for argument errors this happens inside the
            // request method, before it returns null.
            callback.onError(error);
        }
    }

    /**
     * List variant of dispatchResponse; callers pass lists already wrapped read-only.
     */
    private static <T> void dispatchArrayResponse(final ArrayCallback<T> callback, final List<T> response) {
        // Checks the list-callback marker, not UIThreadCallback, since ArrayCallback and Callback
        // are unrelated interfaces.
        if (callback instanceof VelocityWeatherAPI.UIThreadArrayCallback) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // The whole list is delivered in one call on the main thread.
                    callback.onResponse(response);
                }
            });
        } else {
            // Direct delivery on the calling thread, with no thread hop.
            callback.onResponse(response);
        }
    }

    /**
     * Error routing for list callbacks, with the same main-looper rule as dispatchArrayResponse.
     */
    private static void dispatchArrayError(final ArrayCallback callback, final Throwable error) {
        // Only the UI-thread list marker triggers the post.
        if (callback instanceof VelocityWeatherAPI.UIThreadArrayCallback) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // Main-thread delivery of the captured error.
                    callback.onError(error);
                }
            });
        } else {
            // Direct delivery on the calling thread.
            callback.onError(error);
        }
    }

    // Moon

    public static Thread requestMoonEvents(Date date, LatLng latLng, final ArrayCallback<MoonEvent> callback) {
        // Used only to prefix the log lines and error texts so each message names the method it
        // came from.
        final String methodName = "requestMoonEvents";

        // A null callback has nowhere to receive an error, so it is only logged and null returned;
        // this check must come first because every later failure is reported through the callback.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the date
        if (date == null) {
            // The date is checked before the coordinate, so a call missing both reports only the
            // date error.
            Log.e(TAG, methodName + " : date == null");
            dispatchArrayError(callback, new Throwable(methodName + " : date == null"));
            return null;
        }

        // Checking the coordinate
        if (latLng == null) {
            // Null coordinates are refused before any parameter is formatted, since
            // latLng.latitude would otherwise be dereferenced.
            Log.e(TAG, methodName + " : Coordinates can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : Coordinates can't be null"));
            return null;
        }

        // Parameters: the date as second-precision GMT text from the per-thread formatter, and the
        // coordinates rounded to two decimals.
        RequestParams params = new RequestParams();
        // Formatted on the caller's thread with that thread's own formatter instance.
        params.put("date", threadDateFormat.get().format(date));
        // %.2f with Locale.US rounds half-up to two places and always uses a dot: latitude 42.3361
        // becomes "42.34" and -83.04 stays "-83.04". Two decimals are roughly 1.1 km of latitude.
        params.put("lat", String.format(Locale.US, "%.2f", latLng.latitude));
        params.put("lon", String.format(Locale.US, "%.2f", latLng.longitude));

        // The product only describes path and parameters; nothing is sent until request() is
        // called below.
        TextAPIProduct product = new TextAPIProduct("reports/astronomy/moon/events.json", params);

        // Adapter from the untyped transport callback to the typed ArrayCallback; onResponse
        // assumes the reply is a JSONObject and casts without a check.
        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // The cast reply is handed to the local helper so the parsing can sit in one try
                // block.
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Descends astronomy, data, moon, events; a missing key or a value of the
                    // wrong type throws JSONException, which is reported as an error instead of an
                    // empty list.
                    JSONArray data = response.getJSONObject("astronomy")
                            .getJSONObject("data")
                            .getJSONObject("moon")
                            .getJSONArray("events");

                    // ProductParser maps each array element to a MoonEvent; the read-only wrapper
                    // stops callbacks from changing the delivered list.
                    List<MoonEvent> events = Collections.unmodifiableList(ProductParser.parse(MoonEvent.class, data));
                    dispatchArrayResponse(callback, events);
                } catch (JSONException e) {
                    // Malformed replies end in onError with the JSONException itself.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failures arrive here and reach the same onError as parse failures;
                // only the Throwable's type tells them apart.
                dispatchArrayError(callback, error);
            }
        };

        // Returns whatever Thread TextAPIProduct.request yields for this request; the callback
        // fires from that request, not from this call.
        return product.request(apiClient, apiCallback);
    }

    /**
     * Moon phase takes only a date: no coordinate is sent, so the same instant gives the same
     * query anywhere.
     */
    public static Thread requestMoonPhase(Date date, final Callback<MoonPhase> callback) {
        // Prefix for the log and error texts of this method.
        final String methodName = "requestMoonPhase";

        // Null callback: logged, no callback call, null returned.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the date
        if (date == null) {
            // A null date cannot be formatted, so it is refused and reported through onError.
            Log.e(TAG, methodName + " : date == null");
            dispatchError(callback, new Throwable(methodName + " : date == null"));
            return null;
        }

        RequestParams params = new RequestParams();
        // The only parameter is the date in the shared second-precision GMT format.
        params.put("date", threadDateFormat.get().format(date));

        // Separate phase endpoint under the same astronomy/moon path as the events request.
        TextAPIProduct product = new TextAPIProduct("reports/astronomy/moon/phase.json", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Here moon is taken as a single object and not descended into an events
                    // array, so one MoonPhase comes from it.
                    JSONObject data = response.getJSONObject("astronomy")
                            .getJSONObject("data")
                            .getJSONObject("moon");

                    // Single object, so no list wrapping; the parsed MoonPhase is delivered as is.
                    MoonPhase phase = ProductParser.parse(MoonPhase.class, data);
                    dispatchResponse(callback, phase);
                } catch (JSONException e) {
                    // Missing astronomy, data or moon keys end up here.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failures use the same error path.
                dispatchError(callback, error);
            }
        };

        // Returns the Thread of the underlying request.
        return product.request(apiClient, apiCallback);
    }

    // Sun

    public static Thread requestSunEvents(Date date, LatLng latLng, final Callback<SunEvents> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestSunEvents";

        // Null callback is only logged, as in every request method.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the date
        if (date == null) {
            // Date is checked first, then the coordinate.
            Log.e(TAG, methodName + " : date == null");
            dispatchError(callback, new Throwable(methodName + " : date == null"));
            return null;
        }

        // Checking the coordinate
        if (latLng == null) {
            // Coordinate check comes after the date check; only the first failing check is
            // reported.
            Log.e(TAG, methodName + " : Coordinate can't be null");
            dispatchError(callback, new Throwable(methodName + " : Coordinate can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        // Date, latitude and longitude use the same formats as the moon events request:
        // second-precision GMT and two decimals.
        params.put("date", threadDateFormat.get().format(date));
        params.put("lat", String.format(Locale.US, "%.2f", latLng.latitude));
        params.put("lon", String.format(Locale.US, "%.2f", latLng.longitude));

        // The sun events endpoint returns a single object rather than a list.
        TextAPIProduct product = new TextAPIProduct("reports/astronomy/sun/events.json", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Stops at the sun object and parses the whole of it into one SunEvents.
                    JSONObject data = response.getJSONObject("astronomy")
                            .getJSONObject("data")
                            .getJSONObject("sun");

                    SunEvents phase = ProductParser.parse(SunEvents.class, data);
                    // Delivered through the single-value dispatch, so a UI-thread callback is
                    // posted to the main looper.
                    dispatchResponse(callback, phase);
                } catch (JSONException e) {
                    // A missing sun node ends in onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    public static Thread requestSunPosition(Date date, LatLng latLng, final Callback<SunPosition> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestSunPosition";

        // Null callback: log and return null.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the date
        if (date == null) {
            // Date must be present; it is formatted below.
            Log.e(TAG, methodName + " : date == null");
            dispatchError(callback, new Throwable("date == null"));
            return null;
        }

        // Checking the coordinate
        if (latLng == null) {
            // Coordinate must be present; its fields are read below.
            Log.e(TAG, methodName + " : Coordinate can't be null");
            dispatchError(callback, new Throwable(methodName + " : Coordinate can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        // Same date and two-decimal coordinate formats as sun events.
        params.put("date", threadDateFormat.get().format(date));
        params.put("lat", String.format(Locale.US, "%.2f", latLng.latitude));
        params.put("lon", String.format(Locale.US, "%.2f", latLng.longitude));

        // Position endpoint under the same astronomy/sun path.
        TextAPIProduct product = new TextAPIProduct("reports/astronomy/sun/position.json", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // The reply shares the sun node layout of the events request but is parsed
                    // into SunPosition.
                    JSONObject data = response.getJSONObject("astronomy")
                            .getJSONObject("data")
                            .getJSONObject("sun");

                    // One SunPosition parsed from the sun object.
                    SunPosition phase = ProductParser.parse(SunPosition.class, data);
                    dispatchResponse(callback, phase);
                } catch (JSONException e) {
                    // Missing keys reported via onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport errors via onError.
                dispatchError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    // Airports

    public static Thread requestAirportStation(String identifier, final Callback<Airport> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAirportStation";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the identifier
        if (identifier == null) {
            // Only null is refused; an empty identifier gives a path ending in station/.
            Log.e(TAG, methodName + " : Identifier can't be null");
            dispatchError(callback, new Throwable(methodName + " : Identifier can't be null"));
            return null;
        }

        // The identifier is appended to the path as given, without encoding, and no query
        // parameters are sent (null params).
        TextAPIProduct product = new TextAPIProduct("reports/airport/station/" + identifier, null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // For a single station, data is an object, not an array.
                    JSONObject data = response.getJSONObject("airports")
                            .getJSONObject("data");

                    // One Airport is parsed from the data object.
                    Airport air = ProductParser.parse(Airport.class, data);
                    dispatchResponse(callback, air);
                } catch (JSONException e) {
                    // A reply whose data is an array or missing throws JSONException and is
                    // reported here.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    /**
     * Bounding-box search, given as the north-west and south-east corners.
     */
    public static Thread requestAirports(LatLng northWestCoordinate, LatLng southEastCoordinate, final ArrayCallback<Airport> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAirports";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the coordinates
        if (northWestCoordinate == null) {
            // North-west corner is checked before south-east.
            Log.e(TAG, methodName + " : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : North-West coordinate can't be null"));
            return null;
        }

        if (southEastCoordinate == null) {
            // Missing south-east corner is reported only when the north-west one is present.
            Log.e(TAG, methodName + " : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : South-East coordinate can't be null"));
            return null;
        }

        // Start from the raw corner longitudes; at most one of the two is replaced below.
        double w_loon = northWestCoordinate.longitude;
        double e_loon = southEastCoordinate.longitude;

        // The region crosses the antimeridian: clamp the side nearer to it
        if(northWestCoordinate.longitude > southEastCoordinate.longitude) {
            // Worked: nw 175, se -150 gives |-180-(-150)| = 30 > |175-180| = 5, so w_loon becomes
            // -179.999 and the box sent is -179.999..-150; nw 150, se -175 gives 5 > 30, false, so
            // e_loon becomes 179.999 and the box is 150..179.999. Either way the wider side is
            // kept, and ties keep the west side.
            if (Math.abs(-180.0 - southEastCoordinate.longitude) > Math.abs(northWestCoordinate.longitude - 180.0)) {
                // Drops the narrow strip west of the antimeridian and queries from just east of
                // -180 to the south-east longitude.
                w_loon = -179.999;
            } else {
                // Drops the narrow strip east of the antimeridian and queries from the north-west
                // longitude to just short of 180.
                e_loon = 179.999;
            }
        }

        // Double.toString keeps full precision: -179.999 is sent as "-179.999" and 42.0 as "42.0".
        // Latitudes are never adjusted, so swapped north and south values go out unchanged.
        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(w_loon));
        params.put("e_lon", Double.toString(e_loon));
        params.put("n_lat", Double.toString(northWestCoordinate.latitude));
        params.put("s_lat", Double.toString(southEastCoordinate.latitude));

        // Region endpoint; the reply carries an array of airports.
        TextAPIProduct product = new TextAPIProduct("reports/airport/region", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Region replies hold an array under airports.data.
                    JSONArray data = response.getJSONObject("airports")
                            .getJSONArray("data");

                    // The parsed list is wrapped read-only before delivery.
                    List<Airport> airports = Collections.unmodifiableList(ProductParser.parse(Airport.class, data));
                    dispatchArrayResponse(callback, airports);
                } catch (JSONException e) {
                    // Malformed replies reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    /**
     * Radius search around one coordinate with an int radius.
     */
    public static Thread requestAirports(LatLng coordinate, int locationRadius, final ArrayCallback<Airport> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAirports";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the coordinate
        if (coordinate == null) {
            // Only the coordinate is validated; the radius is not.
            Log.e(TAG, methodName + " : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : Coordinate can't be null"));
            return null;
        }

        // Any int radius, zero or negative included, is sent unchanged. Parameters are added with
        // add rather than put here.
        RequestParams params = new RequestParams();
        // String.valueOf(double) gives the same full-precision text as Double.toString, e.g. 42.5
        // becomes "42.5".
        params.add("lat", String.valueOf(coordinate.latitude));
        params.add("lon", String.valueOf(coordinate.longitude));
        // String.valueOf(int): a radius of 50 is sent as "50".
        params.add("radius", String.valueOf(locationRadius));

        // Radius endpoint; same reply layout as the region search.
        TextAPIProduct product = new TextAPIProduct("reports/airport/radius", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Array under airports.data, as in the region request.
                    JSONArray data = response.getJSONObject("airports")
                            .getJSONArray("data");

                    // Read-only list of parsed airports.
                    List<Airport> airports = Collections.unmodifiableList(ProductParser.parse(Airport.class, data));
                    dispatchArrayResponse(callback, airports);
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    /**
     * Fetches every airport in a single reply, with no filtering on the client.
     */
    public static Thread requestAirports(final ArrayCallback<Airport> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAirports";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Fixed path and null params: nothing varies between calls.
        TextAPIProduct product = new TextAPIProduct("reports/airport/all", null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Same airports.data array layout as the filtered requests.
                    JSONArray data = response.getJSONObject("airports")
                            .getJSONArray("data");

                    // Read-only list of all parsed airports.
                    List<Airport> airports = Collections.unmodifiableList(ProductParser.parse(Airport.class, data));
                    dispatchArrayResponse(callback, airports);
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    // Aircraft report

    public static Thread requestAircraftReports(final ArrayCallback<AircraftReport> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAircraftReports";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // An empty params object is passed here where other no-parameter requests pass null; both
        // forms appear across this class.
        RequestParams params = new RequestParams();

        // Endpoint for all aircraft reports.
        TextAPIProduct product = new TextAPIProduct("reports/aircraft_report/all", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Reports sit in an array under aircraft_reports.data.
                    JSONArray data = response.getJSONObject("aircraft_reports")
                            .getJSONArray("data");

                    // Each element is parsed into an AircraftReport and the list is wrapped
                    // read-only.
                    List<AircraftReport> aircraftReports = Collections.unmodifiableList(ProductParser.parse(AircraftReport.class, data));
                    dispatchArrayResponse(callback, aircraftReports);
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    /**
     * Aircraft reports inside a north-west / south-east box.
     */
    public static Thread requestAircraftReports(LatLng northWestCoordinate, LatLng southEastCoordinate, final ArrayCallback<AircraftReport> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAircraftReports";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the coordinates
        if (northWestCoordinate == null) {
            // North-west corner is checked first.
            Log.e(TAG, methodName + " : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : North-West coordinate can't be null"));
            return null;
        }

        if (southEastCoordinate == null) {
            // Then the south-east corner.
            Log.e(TAG, methodName + " : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : South-East coordinate can't be null"));
            return null;
        }

        // Raw longitudes, of which at most one is replaced by the antimeridian rule below.
        double w_loon = northWestCoordinate.longitude;
        double e_loon = southEastCoordinate.longitude;

        // The region crosses the antimeridian: clamp the side nearer to it
        if(northWestCoordinate.longitude > southEastCoordinate.longitude) {
            // Same rule as the airport region search: for nw 170, se -170 both distances are 10,
            // the strict > fails, and e_loon becomes 179.999, giving 170..179.999.
            if (Math.abs(-180.0 - southEastCoordinate.longitude) > Math.abs(northWestCoordinate.longitude - 180.0)) {
                // West edge moved to just east of -180 when the eastern part is the wider one.
                w_loon = -179.999;
            } else {
                // East edge moved to just short of 180 otherwise.
                e_loon = 179.999;
            }
        }

        // Corners are sent with full Double.toString precision.
        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(w_loon));
        params.put("e_lon", Double.toString(e_loon));
        params.put("n_lat", Double.toString(northWestCoordinate.latitude));
        params.put("s_lat", Double.toString(southEastCoordinate.latitude));

        // Region endpoint for aircraft reports.
        TextAPIProduct product = new TextAPIProduct("reports/aircraft_report/region", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Array under aircraft_reports.data.
                    JSONArray data = response.getJSONObject("aircraft_reports")
                            .getJSONArray("data");

                    // Read-only list of parsed reports.
                    List<AircraftReport> aircraftReports = Collections.unmodifiableList(ProductParser.parse(AircraftReport.class, data));
                    dispatchArrayResponse(callback, aircraftReports);
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    /**
     * Radius search with a float radius, which must be positive.
     */
    public static Thread requestAircraftReports(LatLng coordinate, float locationRadius, final ArrayCallback<AircraftReport> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAircraftReports";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Checking the coordinate
        if (coordinate == null) {
            // Coordinate is checked before the radius.
            Log.e(TAG, methodName + " : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable(methodName + " : Coordinate can't be null"));
            return null;
        }

        // Checking the radius
        if (locationRadius <= 0) {
            // The check is <= 0, so a radius of exactly 0 is refused along with negatives; 0.5
            // passes.
            Log.e(TAG, methodName + " : Radius can't be less then 0");
            dispatchArrayError(callback, new Throwable(methodName + " : Radius can't be less then 0"));
            return null;
        }

        RequestParams params = new RequestParams();
        // The float goes straight to RequestParams.put, while the coordinates are converted with
        // Double.toString first.
        params.put("radius", locationRadius);
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));

        // Radius endpoint for aircraft reports.
        TextAPIProduct product = new TextAPIProduct("reports/aircraft_report/radius", params);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Array under aircraft_reports.data.
                    JSONArray data = response.getJSONObject("aircraft_reports")
                            .getJSONArray("data");

                    // Read-only list of parsed reports.
                    List<AircraftReport> aircraftReports = Collections.unmodifiableList(ProductParser.parse(AircraftReport.class, data));
                    dispatchArrayResponse(callback, aircraftReports);
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    // Area Forecast

    public static Thread requestAreaForecastsZones(final ArrayCallback<AreaForecastsZone> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAreaForecastsZones";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Every area forecast zone, with no parameters.
        TextAPIProduct product = new TextAPIProduct("reports/area_forecasts/all", null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Zones sit in an array under area_forecasts.data.
                    JSONArray data = response.getJSONObject("area_forecasts")
                            .getJSONArray("data");

                    // Read-only list of parsed zones.
                    List<AreaForecastsZone> areaForecastsZone = Collections.unmodifiableList(ProductParser.parse(AreaForecastsZone.class, data));
                    dispatchArrayResponse(callback, areaForecastsZone);
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    /**
     * Area forecast for one identifier, delivered as a single zone.
     */
    public static Thread requestAreaForecast(String identifier, final Callback<AreaForecastsZone> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAreaForecast";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // Both null and empty identifiers are refused here, whereas the airport station request
        // refuses only null.
        if (identifier == null || identifier.isEmpty()) {
            Log.e(TAG, methodName + " : identifier == null || identifier.isEmpty()");
            dispatchError(callback, new Throwable(methodName + " : identifier == null || identifier.isEmpty()"));
            return null;
        }

        // The identifier becomes the last path segment, with no params.
        TextAPIProduct product = new TextAPIProduct("reports/area_forecasts/station/" + identifier, null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Even for one identifier the reply holds an array under data.
                    JSONArray data = response.getJSONObject("area_forecasts").getJSONArray("data");
                    // The parsed list is not wrapped, as it is never handed out; only one element
                    // leaves this method.
                    List<AreaForecastsZone> areaForecastsZone = ProductParser.parse(AreaForecastsZone.class, data);

                    // Only the first zone is delivered; an empty array yields onResponse(null),
                    // not an error, so callers must handle a null zone.
                    AreaForecastsZone result = areaForecastsZone.isEmpty() ? null : areaForecastsZone.get(0);
                    // A UI-thread callback receives the possibly-null zone on the main thread.
                    dispatchResponse(callback, result);
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    // Domestic AirSigMet

    public static Thread requestAirSigMetDomesticReports(final ArrayCallback<AirSigMet> callback) {
        // Prefix for this method's log and error texts.
        final String methodName = "requestAirSigMetDomesticReports";

        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, methodName + " : Callback can't be null");
            return null;
        }

        // All domestic reports, with null params.
        TextAPIProduct product = new TextAPIProduct("reports/airsigmet/all", null);

        APIProduct.Callback apiCallback = new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleJson((JSONObject) response);
            }

            public void handleJson(JSONObject response) {
                try {
                    // Reports sit in an array under airsigmet.data.
                    JSONArray data = response.getJSONObject("airsigmet")
                            .getJSONArray("data");

                    // Read-only list of parsed AirSigMet items.
                    List<AirSigMet> airSigMetList = Collections.unmodifiableList(ProductParser.parse(AirSigMet.class, data));
                    dispatchArrayResponse(callback, airSigMetList);
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        };

        // Returns the request's Thread.
        return product.request(apiClient, apiCallback);
    }

    /**
     * Requests a list of domestic AirSigMets reports for a given point.
     * @param center Coordinate of the requested point.
     * @param from Time from when the data should be request.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestAirSigMetDomesticReports(LatLng center, Date from, ArrayCallback<AirSigMet> callback) {
        // Null callback is only logged.
        if( callback == null ) {
            Log.e(TAG, "requestAirSigMetDomesticReports : Callback can't be null");
            return null;
        }
        // from is checked before center, so a call missing both reports only the from error.
        if( from == null ) {
            // Log text for a missing start time.
            Log.e(TAG, "requestAirSigMetDomesticReports : from == null");
            dispatchArrayError(callback, new Throwable("from == null"));
            return null;
        }
        // Center coordinate checked second.
        if( center == null ) {
            Log.e(TAG, "requestAirSigMetDomesticReports : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestAirSigMetDomesticReports : Coordinate can't be null"));
            return null;
        }

        // Coordinates at full precision via String.valueOf; from as second-precision GMT from the
        // per-thread formatter.
        final RequestParams params = new RequestParams();
        params.add("lat", String.valueOf(center.latitude));
        params.add("lon", String.valueOf(center.longitude));
        // Same shared formatter as the astronomy requests.
        params.put("from", threadDateFormat.get().format(from));

        // The product is built and started in one expression, and the resulting Thread is returned
        // directly.
        return new TextAPIProduct("reports/airsigmet/point", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try{
                    // Same airsigmet.data array as the unfiltered request.
                    JSONArray arr = json.getJSONObject("airsigmet").getJSONArray("data");
                    // Parsed list wrapped read-only and delivered.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(AirSigMet.class, arr)));
                }catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Requests a list of international AirSigMets reports.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestAirSigMetInternationalReports(ArrayCallback<AirSigMet> callback) {
        // Null callback is only logged.
        if( callback == null ) {
            Log.e(TAG, "requestAirSigMetInternationalReports : Callback can't be null");
            return null;
        }

        // International reports use another endpoint and reply key, airmets_and_sigmets, from the
        // domestic ones, but parse into the same AirSigMet type.
        return new TextAPIProduct("reports/airmets_and_sigmets/all", null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try{
                    // Array under airmets_and_sigmets.data.
                    JSONArray arr = json.getJSONObject("airmets_and_sigmets").getJSONArray("data");
                    // Read-only list of parsed items.
                    dispatchArrayResponse(callback,Collections.unmodifiableList(ProductParser.parse(AirSigMet.class, arr)));
                }catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }
    /**
     * Requests a list of international AirSigMets reports for a given point.
     * @param center Coordinate of the requested point.
     * @param from Time from when the data should be request.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestAirSigMetInternationalReports(LatLng center, Date from, ArrayCallback<AirSigMet> callback){
        // Null callback is only logged.
        if( callback == null ){
            Log.e(TAG, "requestAirSigMetInternationalReports : Callback can't be null");
            return null;
        }
        // from is checked before center, as in the domestic point request.
        if( from == null ){
            Log.e(TAG, "requestAirSigMetInternationalReports : from == null");
            dispatchArrayError(callback, new Throwable("from == null"));
            return null;
        }
        // Center checked second.
        if( center == null ){
            Log.e(TAG, "requestAirSigMetInternationalReports : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestAirSigMetInternationalReports : Coordinate can't be null"));
            return null;
        }

        // Same parameter set as the domestic point request: full-precision coordinates and
        // second-precision from.
        final RequestParams params = new RequestParams();
        params.add("lat", String.valueOf(center.latitude));
        params.add("lon", String.valueOf(center.longitude));
        // Shared per-thread formatter.
        params.put("from", threadDateFormat.get().format(from));

        // International point endpoint, started in the same expression.
        return new TextAPIProduct("reports/airmets_and_sigmets/point", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try{
                    // Array under airmets_and_sigmets.data.
                    JSONArray arr = json.getJSONObject("airmets_and_sigmets").getJSONArray("data");
                    // Read-only list of parsed items.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(AirSigMet.class, arr)));
                }catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Requests all the available TAF.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestTAFs(ArrayCallback<TAF> callback) {
        // Null callback is only logged.
        if( callback == null ) {
            Log.e(TAG, "requestTAFs : Callback can't be null");
            return null;
        }

        // All TAFs; an empty params object rather than null.
        return new TextAPIProduct("reports/taf/all", new RequestParams()).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {

                try {
                    // TAFs sit in an array under tafs.data.
                    JSONArray arr = json.getJSONObject("tafs").getJSONArray("data");
                    // Read-only list of parsed TAF items.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(TAF.class, arr)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Requests the TAF data for the specified region.
     * @param northWest coordinate of the upper left (north-west) corner of the requesting area.
     * @param southEast coordinate of the lower right (south-east) corner of the requesting area.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestTAFs(LatLng northWest, LatLng southEast, ArrayCallback<TAF> callback) {
        // Null callback is only logged.
        if( callback == null ) {
            Log.e(TAG, "requestTAFs : Callback can't be null");
            return null;
        }
        // North-west corner checked first.
        if( northWest == null ) {
            Log.e(TAG, "requestTAFs : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestTAFs : North-West coordinate can't be null"));
            return null;
        }
        // Then the south-east corner.
        if( southEast == null ) {
            Log.e(TAG, "requestTAFs : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestTAFs : South-East coordinate can't be null"));
            return null;
        }

        // Raw corner longitudes, possibly replaced below.
        double west_lon = northWest.longitude;
        double east_lon = southEast.longitude;

        if(northWest.longitude > southEast.longitude){
            // Same antimeridian rule as the other region requests: nw 160, se -170 gives
            // |−180+170| = 10 against |160−180| = 20, so east_lon becomes 179.999 and the query
            // covers 160..179.999.
            if(Math.abs(-180 - southEast.longitude) > Math.abs(northWest.longitude - 180)) {
                // East part wider: west edge moved to just east of -180.
                west_lon = -179.999;
            } else{
                // West part wider or equal: east edge moved to just short of 180.
                east_lon = 179.999;
            }
        }

        // Corners at full Double.toString precision.
        final RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(west_lon));
        params.put("e_lon", Double.toString(east_lon));
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));

        // TAF region endpoint.
        return new TextAPIProduct("reports/taf/region", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    // Array under tafs.data.
                    JSONArray arr = json.getJSONObject("tafs").getJSONArray("data");
                    // Read-only list of parsed TAF items.
                    dispatchArrayResponse(callback,Collections.unmodifiableList(ProductParser.parse(TAF.class, arr)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Requests the TAF data for the specified radius.
     * @param center of the center of the requesting area.
     * @param radius Radius around the center to seek TAFs.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestTAFs(LatLng center, float radius, ArrayCallback<TAF> callback){
        // Null callback is only logged.
        if( callback == null ){
            Log.e(TAG, "requestTAFs : Callback can't be null");
            return null;
        }
        // Center checked before radius.
        if( center == null ){
            Log.e(TAG, "requestTAFs : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestTAFs : Coordinate can't be null"));
            return null;
        }
        // Zero and negative radii are refused; 0.5 passes.
        if( radius <= 0 ){
            Log.e(TAG, "requestTAFs : Radius can't be less then 0");
            dispatchArrayError(callback, new Throwable("requestTAFs : Radius can't be less then 0"));
            return null;
        }

        final RequestParams params = new RequestParams();
        // The float is passed to RequestParams.put unconverted, while the coordinates are
        // converted to strings.
        params.put("radius", radius);
        params.put("lat", Double.toString(center.latitude));
        params.put("lon", Double.toString(center.longitude));

        // TAF radius endpoint.
        return new TextAPIProduct("reports/taf/radius", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    // Array under tafs.data.
                    JSONArray arr = json.getJSONObject("tafs").getJSONArray("data");
                    // Read-only list of parsed TAF items.
                    dispatchArrayResponse( callback, Collections.unmodifiableList(ProductParser.parse(TAF.class, arr)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError( callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Requests the TAF data for the specified stationName.
     * @param stationName of the station you need the TAF for.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestTAFs(String stationName, ArrayCallback<TAF> callback){
        // Null callback is only logged.
        if( callback == null ){
            Log.e(TAG, "requestTAFs : Callback can't be null");
            return null;
        }
        // Null and "" are refused; a blank such as " " passes and becomes part of the path.
        if( stationName == null || stationName.isEmpty() ){
            Log.e(TAG, "requestTAFs : stationName == null || stationName.isEmpty()");
            dispatchArrayError(callback, new Throwable("requestTAFs : stationName == null || stationName.isEmpty()"));
            return null;
        }
        // The station name is the last path segment, with no .json suffix and an empty params
        // object.
        return new TextAPIProduct("reports/taf/station/" + stationName, new RequestParams()).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    // Even for one station the reply is an array under tafs.data, so a list is
                    // delivered.
                    JSONArray arr = json.getJSONObject("tafs").getJSONArray("data");
                    // Read-only list of parsed TAF items.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(TAF.class, arr)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Requests all of the available TFRs.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestTFRs(ArrayCallback<TFR> callback){
        // Null callback is only logged.
        if( callback == null ){
            Log.e(TAG, "requestTFRs : Callback can't be null");
            return null;
        }

        // All TFRs, with an empty params object.
        return new TextAPIProduct("reports/tfr/all", new RequestParams()).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    // Array under tfrs.data.
                    JSONArray arr = json.getJSONObject("tfrs").getJSONArray("data");
                    // Read-only list of parsed TFR items.
                    dispatchArrayResponse( callback, Collections.unmodifiableList(ProductParser.parse(TFR.class, arr)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError( callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError( callback, t);
            }
        });
    }

    /**
     * Requests a TFR for the given point.
     * @param location Coordinate.
     * @param from Time position. Can't be null.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.Callback Callback}.
     * @return Thread of the request.
     */
    public static Thread requestTFRs(LatLng location, Date from, final Callback<TFR> callback) {
        // Unlike the list requests, this one reports through a single-value Callback.
        if (callback == null) {
            Log.e(TAG, "requestTFRs : Callback can't be null");
            return null;
        }

        // Coordinate is checked before from here, the reverse of the airsigmet point requests.
        if (location == null) {
            Log.e(TAG, "requestTFRs : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestTFRs : Coordinate can't be null"));
            return null;
        }

        // from must be present; it is formatted below.
        if (from == null) {
            Log.e(TAG, "requestTFRs : From can't be null");
            dispatchError(callback, new Throwable("requestTFRs : From can't be null"));
            return null;
        }

        // Coordinates at full precision; from at second precision in GMT.
        RequestParams params = new RequestParams();
        params.put("lat", Double.toString(location.latitude));
        params.put("lon", Double.toString(location.longitude));
        // Shared per-thread formatter, reached through the class name.
        params.put("from", VelocityWeatherAPI.threadDateFormat.get().format(from));

        // TFR point endpoint.
        return new TextAPIProduct("reports/tfr/point", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    // data is read as an object here, so a reply whose data is an array throws
                    // JSONException and ends in onError.
                    json = json.getJSONObject("tfrs").getJSONObject("data");
                    // One TFR parsed from the data object.
                    dispatchResponse(callback, ProductParser.parse(TFR.class, json));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchError(callback, t);
            }
        });
    }

    /**
     * Requests all the available SIGWX chart. See the SIGWX product description to find out more.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestSIGWXs(ArrayCallback<SIGWX> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestTFRs : Callback can't be null");
            return null;
        }

        // All charts, with an empty params object.
        return new TextAPIProduct("reports/sigwx_chart/all", new RequestParams()).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    // Charts sit in an array under sigwx_charts.data.
                    JSONArray arr = json.getJSONObject("sigwx_charts").getJSONArray("data");
                    // Read-only list of parsed SIGWX items.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(SIGWX.class, arr)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Requests all the NOTAM for the specified station.
     * @param station Identifier of the station.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.Callback Callback}.
     * @return Thread of the request.
     */
    public static Thread requestNOTAMStation(String station, final Callback<NOTAMStation> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestNOTAMStation : Callback can't be null");
            return null;
        }

        // Only null is refused; an empty station gives a path ending in station/.
        if (station == null) {
            Log.e(TAG, "requestNOTAMStation : Identifier can't be null");
            dispatchError(callback, new Throwable("requestNOTAMStation : Identifier can't be null"));
            return null;
        }

        // Station id appended to the path as given, with null params.
        return new TextAPIProduct("reports/notam/station/" + station, null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try {
                    // One station's NOTAMs come as a single object under notams.data.
                    json = json.getJSONObject("notams").getJSONObject("data");
                    // Parsed into one NOTAMStation that holds that station's data.
                    dispatchResponse(callback, ProductParser.parse(NOTAMStation.class, json));
                }catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchError(callback, t);
            }
        });
    }

    /**
     * Requests all the NOTAM for all the station within the specified region.
     * @param nw coordinate of the upper left corner.
     * @param se coordinate of the lower right corner.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestNOTAMs(LatLng nw, LatLng se, ArrayCallback<NOTAMStation> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestNOTAMs : Callback can't be null");
            return null;
        }

        // North-west corner checked first.
        if (nw == null) {
            Log.e(TAG, "requestNOTAMs : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestNOTAMs : North-West coordinate can't be null"));
            return null;
        }

        // Then the south-east corner.
        if (se == null) {
            Log.e(TAG, "requestNOTAMs : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestNOTAMs : South-East coordinate can't be null"));
            return null;
        }

        // Raw corner longitudes, possibly replaced below.
        double west_lon = nw.longitude;
        double east_lon = se.longitude;

        if(nw.longitude > se.longitude){
            // Antimeridian rule: nw 179, se -100 gives 80 > 1, so west_lon becomes -179.999 and
            // only -179.999..-100 is queried.
            if(Math.abs(-180 - se.longitude) > Math.abs(nw.longitude - 180)) {
                // West edge moved to just east of -180.
                west_lon = -179.999;
            } else{
                // East edge moved to just short of 180.
                east_lon = 179.999;
            }
        }

        // Corners at full Double.toString precision.
        final RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(west_lon));
        params.put("e_lon", Double.toString(east_lon));
        params.put("n_lat", Double.toString(nw.latitude));
        params.put("s_lat", Double.toString(se.latitude));

        // NOTAM region endpoint.
        return new TextAPIProduct("reports/notam/region", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try {
                    // Array of stations under notams.data.
                    JSONArray arr = json.getJSONObject("notams").getJSONArray("data");
                    // Each element is parsed into a NOTAMStation and the list wrapped read-only.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(NOTAMStation.class, arr)));
                }catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }

        });
    }

    /**
     * Requests all the NOTAM for the stations within the specified radius.
     * @param center coordinate of the desired center point.
     * @param radius radius around the center point.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestNOTAMs(LatLng center, int radius, ArrayCallback<NOTAMStation> callback) {
        // Null callback is only logged.
        if( callback == null ){
            Log.e(TAG, "requestNOTAMs : Callback can't be null");
            return null;
        }
        // Only the coordinate is validated; any int radius is sent.
        if( center == null ){
            Log.e(TAG, "requestNOTAMs : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestNOTAMs : Coordinate can't be null"));
            return null;
        }

        // Full-precision coordinates and an int radius added as text, e.g. 25 becomes "25".
        final RequestParams params = new RequestParams();
        params.add("lat", String.valueOf(center.latitude));
        params.add("lon", String.valueOf(center.longitude));
        params.add("radius", String.valueOf(radius));

        // NOTAM radius endpoint.
        return new TextAPIProduct("reports/notam/radius", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try{
                    // Array of stations under notams.data.
                    JSONArray arr = json.getJSONObject("notams").getJSONArray("data");
                    // Read-only list of parsed stations.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(NOTAMStation.class, arr)));
                }catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }

        });
    }

    /**
     * Requests all the NOTAM for every station.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestNOTAMs(ArrayCallback<NOTAMStation> callback) {
        // Null callback is only logged.
        if( callback == null ){
            Log.e(TAG, "requestNOTAMs : Callback can't be null");
            return null;
        }

        // Every station, with null params.
        return new TextAPIProduct("reports/notam/all", null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try {
                    // Array of stations under notams.data.
                    JSONArray arr = json.getJSONObject("notams").getJSONArray("data");
                    // Read-only list of parsed stations.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(NOTAMStation.class, arr)));
                }catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Requests the volcanic eruptions for the given point. There may be several volcanic eruptions for the same coordinate.
     * @param center coordinate.
     * @param from date from when the data are requested.
     * @param callback  Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestVolcanicEruptions(LatLng center, Date from, ArrayCallback<VolcanicEruption> callback){
        // Null callback is only logged.
        if( callback == null ){
            Log.e(TAG, "requestVolcanicEruptions : Callback can't be null");
            return null;
        }
        // Center is checked before the time.
        if( center == null ){
            Log.e(TAG, "requestVolcanicEruptions : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestVolcanicEruptions : Coordinate can't be null"));
            return null;
        }
        // The time must be present; it is formatted below.
        if( from == null ){
            Log.e(TAG, "requestVolcanicEruptions : Time can't be null");
            dispatchArrayError(callback, new Throwable("requestVolcanicEruptions : Time can't be null"));
            return null;
        }

        // A per-call formatter with hour precision: minutes and seconds are dropped, not rounded,
        // so 14:59:59 UTC is sent with hour 14.
        final SimpleDateFormat gmt_format = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        // UTC is forced so the literal Z suffix is true.
        gmt_format.setTimeZone(TimeZone.getTimeZone("UTC"));

        final RequestParams params = new RequestParams();
        // %.5f with Locale.US: five decimals, about 1.1 m of latitude, e.g. -83.045678 becomes
        // "-83.04568".
        params.put("lon", String.format(Locale.US, "%.5f", center.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", center.latitude));
        // from in the hour-precision form built above, not the shared second-precision one.
        params.put("from", gmt_format.format(from));

        // Volcanic eruption point endpoint.
        return new TextAPIProduct("reports/volcanic_eruption/point", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try{
                    // Several eruptions can match one point, so data is an array under
                    // volcanic_eruptions.
                    JSONArray arr = json.getJSONObject("volcanic_eruptions").getJSONArray("data");
                    // Read-only list of parsed eruptions.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(VolcanicEruption.class, arr)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Requests all the available volcanic eruptions.
     * @param callback  Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestVolcanicEruptions(ArrayCallback<VolcanicEruption> callback){
        // Null callback is only logged.
        if( callback == null ){
            Log.e(TAG, "requestVolcanicEruptions : Callback can't be null");
            return null;
        }

        // All eruptions, with null params.
        return new TextAPIProduct("reports/volcanic_eruption/all", null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try{
                    // Array under volcanic_eruptions.data.
                    JSONArray arr = json.getJSONObject("volcanic_eruptions").getJSONArray("data");
                    // Read-only list of parsed eruptions.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(VolcanicEruption.class, arr)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

	// ====================================================================================================
	//region Basic
	// ====================================================================================================

	// ====================================================================================================

	/**
	 * Request a single {@link HourlyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param utc        The time to query.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastHourly(final LatLng coordinate, final Date utc, final Callback<HourlyForecast> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Callback can't be null");
			return null;
		}

		// Coordinate is checked before the time.
		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Coordinate can't be null");
			dispatchError(callback, new Throwable("requestPointForecastHourly : Coordinate can't be null"));
			return null;
		}

		// In this single-value overload the time is required; the list overload treats it as
		// optional.
		if (utc == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Time can't be null");
			dispatchError(callback, new Throwable("requestPointForecastHourly : Time can't be null"));
			return null;
		}

		// Hour precision in UTC: an instant at 09:45 UTC is sent with hour 09.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		// Five-decimal coordinates in Locale.US form.
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		// The instant to query, under the parameter name utc.
		parameters.put("utc", dateFormatter.format(utc));

		// Hourly point forecast endpoint, also used by the list overload.
		return new TextAPIProduct("reports/pointforecast/hourly.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				// Reply handed to the parsing helper.
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// For a single hour, data is an object under pointforecast_hourly.
					final JSONObject data = response.getJSONObject("pointforecast_hourly").getJSONObject("data");
					// One HourlyForecast parsed from it.
					dispatchResponse(callback, ProductParser.parse(HourlyForecast.class, data));
				} catch (final JSONException e) {
					// Parse errors, including an array where an object is expected, reach onError.
					dispatchError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchError(callback, error);
			}
		});
	}

	//endregion
	
	// ====================================================================================================
	//region Array
	// ====================================================================================================

	// ====================================================================================================

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param nbDays     The number of day forecasts to request.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final int nbDays, final ArrayCallback<DailyForecast> callback) {
		// Delegates with no date and no language; the five-argument overload then sends neither
		// utc nor text_language.
		return requestPointForecastBasic(coordinate, null, nbDays, null, callback);
	}

	/**
	 * Requests a single {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate The location to query.
	 * @param utc        The date to query.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final Date utc, final Callback<DailyForecast> callback) {
		// Delegates with a null language, which the four-argument overload leaves out of the
		// query.
		return requestPointForecastBasic(coordinate, utc, null, callback);
	}

	/**
	 * Requests a single {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate   The location to query.
	 * @param utc          The date to query.
	 * @param textLanguage The desired language of the descriptive {@link String}s.
	 * @param callback     Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final Date utc, final String textLanguage, final Callback<DailyForecast> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Callback can't be null");
			return null;
		}

		// Coordinate checked before the date.
		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Coordinate can't be null");
			dispatchError(callback, new Throwable("requestPointForecastBasic : Coordinate can't be null"));
			return null;
		}

		// A null date is refused here, while the list overloads accept it.
		if (utc == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Date can't be null");
			dispatchError(callback, new Throwable("requestPointForecastBasic : Date can't be null"));
			return null;
		}

		// Day precision in UTC: the Date is cut to its UTC calendar day, so an evening instant in
		// a zone west of Greenwich, such as 20:00 at UTC-5, is already 01:00 of the next UTC day
		// and asks for that day.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		// The day string goes out as utc.
		parameters.put("utc", dateFormatter.format(utc));

		// TextUtils.isEmpty is true for null and "", so either leaves text_language out.
		if (!TextUtils.isEmpty(textLanguage)) {
			parameters.put("text_language", textLanguage);
		}

		// Basic point forecast endpoint.
		return new TextAPIProduct("reports/pointforecast/basic.json", parameters).request(apiClient, new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				// Reply handed to the parsing helper.
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// For a single day, data is an object under pointforecast_basic.
					final JSONObject data = response.getJSONObject("pointforecast_basic").getJSONObject("data");
					// One DailyForecast parsed from it.
					dispatchResponse(callback, ProductParser.parse(DailyForecast.class, data));
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchError(callback, error);
			}
		});
	}

	/**
	 * Requests an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate    The location to query.
	 * @param utc           The date to query.
	 * @param nbDayForecast Number of day forecasts to request
	 * @param callback      Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final Date utc, final int nbDayForecast, final ArrayCallback<DailyForecast> callback) {
		// Delegates with a null language.
		return requestPointForecastBasic(coordinate, utc, nbDayForecast, null, callback);
	}

	/**
	 * Requests an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate    The location to query.
	 * @param utc           The date to query.
	 * @param nbDayForecast Number of day forecasts to request
	 * @param textLanguage  The desired language of the descriptive {@link String}s.
	 * @param callback      Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastBasic(final LatLng coordinate, final Date utc, final int nbDayForecast, final String textLanguage, final ArrayCallback<DailyForecast> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Callback can't be null");
			return null;
		}

		// Only the coordinate is required; a null utc is allowed.
		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastBasic : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestPointForecastBasic : Coordinate can't be null"));
			return null;
		}

		// Built on every call, though only used when utc is present.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		// nbDayForecast is sent as days without any range check, so zero and negatives go out
		// unchanged.
		parameters.put("days", nbDayForecast);

		// With no date, the utc parameter is not sent at all.
		if (utc != null) {
			parameters.put("utc", dateFormatter.format(utc));
		}

		// Empty or null language omitted.
		if (!TextUtils.isEmpty(textLanguage)) {
			parameters.put("text_language", textLanguage);
		}

		// Same endpoint as the single-day overload.
		return new TextAPIProduct("reports/pointforecast/basic.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Same reply key as the single-day overload, but data must be an array here,
					// otherwise JSONException reaches onError.
					final JSONArray data = response.getJSONObject("pointforecast_basic").getJSONArray("data");
					// Read-only list of parsed days.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(DailyForecast.class, data)));
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate   Location to query
	 * @param nbDayForecast The number of day forecasts to request.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final int nbDayForecast, final ArrayCallback<DailyForecast> callback) {
		// Delegates with no date and no language.
		return requestUDFDBasic(coordinate, null, nbDayForecast, null, callback);
	}

	/**
	 * Request a single {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param utc        The date to query.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final Date utc, final Callback<DailyForecast> callback) {
		// Delegates with a null language.
		return requestUDFDBasic(coordinate, utc, null, callback);
	}

	/**
	 * Request a single {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate   The coordinate for which the forecast has to be requested.
	 * @param utc          The date to query.
	 * @param textLanguage The desired language of the descriptive {@link String}s.
	 * @param callback     Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final Date utc, final String textLanguage, final Callback<DailyForecast> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Callback can't be null");
			return null;
		}

		// Coordinate checked before the date.
		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Coordinate can't be null");
			dispatchError(callback, new Throwable("requestUDFDBasic : Coordinate can't be null"));
			return null;
		}

		// Date required in the single-value overload.
		if (utc == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Date can't be null");
			dispatchError(callback, new Throwable("requestUDFDBasic : Date can't be null"));
			return null;
		}

		// Day precision in UTC, as in the basic point forecast.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		// UTC calendar day sent as utc.
		parameters.put("utc", dateFormatter.format(utc));

		// Null or empty language omitted.
		if (!TextUtils.isEmpty(textLanguage)) {
			parameters.put("text_language", textLanguage);
		}

		// Same parameters as the basic point forecast, sent to the udfd/ndfd path instead.
		return new TextAPIProduct("reports/udfd/ndfd/basic.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				// Reply handed to the parsing helper.
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Reply key is udfd_basic; data taken as one object.
					final JSONObject data = response.getJSONObject("udfd_basic").getJSONObject("data");
					// One DailyForecast parsed from it.
					dispatchResponse(callback, ProductParser.parse(DailyForecast.class, data));
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchError(callback, error);
			}
		});
	}

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate    The coordinate for which the forecast has to be requested.
	 * @param utc           The date to query.
	 * @param nbDayForecast The number of day forecasts to request.
	 * @param callback      Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final Date utc, final int nbDayForecast, final ArrayCallback<DailyForecast> callback) {
		// Delegates with a null language.
		return requestUDFDBasic(coordinate, utc, nbDayForecast, null, callback);
	}

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate    The coordinate for which the forecast has to be requested.
	 * @param utc           The date to query.
	 * @param nbDayForecast The number of day forecasts to request.
	 * @param textLanguage  The desired language of the descriptive {@link String}s.
	 * @param callback      Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestUDFDBasic(final LatLng coordinate, final Date utc, final int nbDayForecast, final String textLanguage, final ArrayCallback<DailyForecast> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Callback can't be null");
			return null;
		}

		// Only the coordinate is required.
		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestUDFDBasic : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestUDFDBasic : Coordinate can't be null"));
			return null;
		}

		// Built on every call, used only when utc is present.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		// days sent without a range check.
		parameters.put("days", nbDayForecast);
		// utc omitted when no date is given.
		if (utc != null) {
			parameters.put("utc", dateFormatter.format(utc));
		}

		// Null or empty language omitted.
		if (!TextUtils.isEmpty(textLanguage)) {
			parameters.put("text_language", textLanguage);
		}

		// Same endpoint as the single-value UDFD overload.
		return new TextAPIProduct("reports/udfd/ndfd/basic.json", parameters).request(apiClient, new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// data must be an array under udfd_basic here.
					final JSONArray data = response.getJSONObject("udfd_basic").getJSONArray("data");
					// Read-only list of parsed days.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(DailyForecast.class, data)));
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request an array of {@link DailyForecast} from the Weather Service.
	 *
	 * @param coordinate   The coordinate for which the forecast has to be requested.
	 * @param utc          The date to query.
	 * @param nbDayForecast The number of day forecasts to request.
	 * @param language 	   The desired language of the descriptive {@link String}s.
	 * @param callback     Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestNDFDBasic(final LatLng coordinate, final Date utc, int nbDayForecast, final String language, final ArrayCallback<DailyForecast> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestNDFDBasic : Callback can't be null");
			return null;
		}

		// Coordinate checked before the date.
		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestNDFDBasic : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestNDFDBasic : Coordinate can't be null"));
			return null;
		}

		// Unlike the UDFD and point forecast list overloads, this list request requires a date.
		if (utc == null) {
			Log.e("VelocityWeatherAPI", "requestNDFDBasic : Date can't be null");
			dispatchArrayError(callback, new Throwable("requestNDFDBasic : Date can't be null"));
			return null;
		}

		// Day precision in UTC.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		// UTC day sent as utc.
		parameters.put("utc", dateFormatter.format(utc));
		// days sent without a range check.
		parameters.put("days", nbDayForecast);

		// Null or empty language omitted.
		if (!TextUtils.isEmpty(language)) {
			parameters.put("text_language", language);
		}

		// NDFD basic endpoint.
		return new TextAPIProduct("reports/ndfd/basic.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				// Reply handed to the parsing helper.
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Array under ndfd_basic.data.
					final JSONArray data = response.getJSONObject("ndfd_basic").getJSONArray("data");
					// Read-only list of parsed days.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(DailyForecast.class, data)));
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request an array of {@link HourlyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param nbHours    The number of hour forecasts to request.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastHourly(final LatLng coordinate, final int nbHours, final ArrayCallback<HourlyForecast> callback) {
		// Delegates with no date, so utc is not sent.
		return requestPointForecastHourly(coordinate, null, nbHours, callback);
	}

	/**
	 * Request an array of {@link HourlyForecast} from the Weather Service.
	 *
	 * @param coordinate The coordinate for which the forecast has to be requested.
	 * @param utc        The date to query.
	 * @param nbHours    The number of hour forecasts to request.
	 * @param callback   Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPointForecastHourly(final LatLng coordinate, final Date utc, final int nbHours, final ArrayCallback<HourlyForecast> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Callback can't be null");
			return null;
		}

		// Only the coordinate is required.
		if (coordinate == null) {
			Log.e("VelocityWeatherAPI", "requestPointForecastHourly : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestPointForecastHourly : Coordinate can't be null"));
			return null;
		}

		// Hour precision in UTC, as in the single-hour overload.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
		// hours sent without a range check, so zero and negatives go out unchanged.
		parameters.put("hours", nbHours);
		// utc omitted when no date is given.
		if (utc != null) {
			parameters.put("utc", dateFormatter.format(utc));
		}

		// Same endpoint as the single-hour overload.
		return new TextAPIProduct("reports/pointforecast/hourly.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				// Reply handed to the parsing helper.
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Here data must be an array under pointforecast_hourly.
					final JSONArray data = response.getJSONObject("pointforecast_hourly").getJSONArray("data");
					// Read-only list of parsed hours.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(HourlyForecast.class, data)));
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	//endregion

	// ====================================================================================================
	//region Polygon Alerts
	// ====================================================================================================

	/**
	 * Request a list of {@link PolyAlert} from the Weather Service.
	 *
	 * @param callback Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPolyAlerts(final ArrayCallback<PolyAlert> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPolyAlerts : Callback can't be null");
			return null;
		}

		// The whole globe as a box; the east edge stops at 179.999, so west -180 stays below east
		// and the box never reads as crossing the antimeridian.
		RequestParams parameters = new RequestParams();
		parameters.put("w_lon", Double.toString(-180.0));
		parameters.put("e_lon", Double.toString(179.999));
		// Latitude spans the full -90..90 range.
		parameters.put("n_lat", Double.toString(90.0));
		parameters.put("s_lat", Double.toString(-90.0));

		// Polygon alert region endpoint.
		return new TextAPIProduct("reports/alert/poly/region.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				// Reply handed to the parsing helper.
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Alerts sit in an array under alert.data.
					final JSONArray data = response.getJSONObject("alert").getJSONArray("data");
					// Read-only list of parsed PolyAlert items.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(PolyAlert.class, data)));
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request a list of {@link PolyAlert} from the Weather Service.
	 *
	 * @param northWest The North-West coordinate to query.
	 * @param southEast The South-East coordinate to query.
	 * @param callback  Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestPolyAlerts(final LatLng northWest, final LatLng southEast, final ArrayCallback<PolyAlert> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestPolyAlerts : Callback can't be null");
			return null;
		}

		// North-west corner checked first.
		if (northWest == null) {
			Log.e("VelocityWeatherAPI", "requestPolyAlerts : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestPolyAlerts : North-West coordinate can't be null"));
			return null;
		}

		// Then the south-east corner.
		if (southEast == null) {
			Log.e("VelocityWeatherAPI", "requestPolyAlerts : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestPolyAlerts : South-East coordinate can't be null"));
			return null;
		}

		// Raw corner longitudes, possibly replaced below.
		double eastLongitude = southEast.longitude;
		double westLongitude = northWest.longitude;
		if (northWest.longitude > southEast.longitude) {
			// Antimeridian rule: nw 170, se -179 gives |−180+179| = 1, not greater than |170−180|
			// = 10, so eastLongitude becomes 179.999 and the query covers 170..179.999.
			if (Math.abs(-180.0 - southEast.longitude) > Math.abs(northWest.longitude - 180.0)) {
				// West edge moved to just east of -180.
				westLongitude = -179.999;
			} else {
				// East edge moved to just short of 180.
				eastLongitude = 179.999;
			}
		}

		// Corners at full Double.toString precision.
		RequestParams parameters = new RequestParams();
		parameters.put("w_lon", Double.toString(westLongitude));
		parameters.put("e_lon", Double.toString(eastLongitude));
		parameters.put("n_lat", Double.toString(northWest.latitude));
		parameters.put("s_lat", Double.toString(southEast.latitude));

		// Same endpoint as the whole-globe request.
		return new TextAPIProduct("reports/alert/poly/region.json", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Array under alert.data.
					final JSONArray data = response.getJSONObject("alert").getJSONArray("data");
					// Read-only list of parsed PolyAlert items.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(PolyAlert.class, data)));
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}
	//endregion

	// ====================================================================================================
	//region Alerts
	// ====================================================================================================

	/**
	 * Request a list of {@link Alert} from the Weather Service.
	 *
	 * @param type     The type of {@link Alert} to query.
	 * @param location The location from which the {@link Alert} are applicable.
	 * @param callback Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestAlerts(final String type, final LatLng location, final ArrayCallback<Alert> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestAlerts : Callback can't be null");
			return null;
		}

		// Location is checked before the type.
		if (location == null) {
			Log.e("VelocityWeatherAPI", "requestAlerts : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestAlerts : Coordinate can't be null"));
			return null;
		}

		// A null type would otherwise be spliced into the path as the text "null".
		if (type == null) {
			Log.e("VelocityWeatherAPI", "requestAlerts : Type can't be null");
			dispatchArrayError(callback, new Throwable("requestAlerts : Type can't be null"));
			return null;
		}

		// Five-decimal coordinates in Locale.US form.
		RequestParams parameters = new RequestParams();
		parameters.put("lon", String.format(Locale.US, "%.5f", location.longitude));
		parameters.put("lat", String.format(Locale.US, "%.5f", location.latitude));

		// type becomes a path segment between alert/ and /point.json; the overload below passes
		// all-poly, giving reports/alert/all-poly/point.json.
		return new TextAPIProduct("reports/alert/" + type + "/point.json", parameters).request(apiClient, new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				// Reply handed to the parsing helper.
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Array under alert.data.
					final JSONArray data = response.getJSONObject("alert").getJSONArray("data");
					// First parse, used to test whether any alert came back.
					List<Alert> alertProduct = Collections.unmodifiableList(ProductParser.parse(Alert.class, data));
					// An empty result becomes an error: onError receives a java.lang.Error, not an
					// empty list, so an empty list is never delivered from here.
					if (alertProduct == null || alertProduct.isEmpty()) {
						// Its message names the empty collection.
						dispatchArrayError(callback, new Error("Alert collection is empty after parsing"));
					} else {
						// The array is parsed again for the list handed to the callback.
						dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Alert.class, data)));
					}
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Request a list of {@link Alert} from the Weather Service.
	 *
	 * @param location The location from which the {@link Alert} are applicable.
	 * @param callback Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestAlerts(final LatLng location, final ArrayCallback<Alert> callback) {
		// Default type all-poly, inserted into the path by the three-argument overload.
		return requestAlerts("all-poly", location, callback);
	}
	//endregion

	//region Buoys
	/**
	 * Request a list of {@link Buoy} from the Weather Service.
	 *
	 * @param northWest The North-West coordinate to query.
	 * @param southEast The South-East coordinate to query.
	 * @param callback  Receives the result of the request.
	 * @return The thread dedicated to the request issued to the Weather Service.
	 */
	public static Thread requestBuoys(final LatLng northWest, final LatLng southEast, final ArrayCallback<Buoy> callback) {
		// Null callback is only logged.
		if (callback == null) {
			Log.e("VelocityWeatherAPI", "requestBuoys : Callback can't be null");
			return null;
		}

		// North-west corner checked first.
		if (northWest == null) {
			Log.e("VelocityWeatherAPI", "requestBuoys : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestBuoys : North-West coordinate can't be null"));
			return null;
		}

		// Then the south-east corner.
		if (southEast == null) {
			Log.e("VelocityWeatherAPI", "requestBuoys : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestBuoys : South-East coordinate can't be null"));
			return null;
		}

		// Raw corner longitudes, possibly replaced below.
		double eastLongitude = southEast.longitude;
		double westLongitude = northWest.longitude;
		if (northWest.longitude > southEast.longitude) {
			// Antimeridian rule: nw 178, se -120 gives 60 > 2, so westLongitude becomes -179.999
			// and only -179.999..-120 is queried.
			if (Math.abs(-180.0 - southEast.longitude) > Math.abs(northWest.longitude - 180.0)) {
				// West edge moved to just east of -180.
				westLongitude = -179.999;
			} else {
				// East edge moved to just short of 180.
				eastLongitude = 179.999;
			}
		}

		// Corners at full Double.toString precision.
		RequestParams parameters = new RequestParams();
		parameters.put("w_lon", Double.toString(westLongitude));
		parameters.put("e_lon", Double.toString(eastLongitude));
		parameters.put("n_lat", Double.toString(northWest.latitude));
		parameters.put("s_lat", Double.toString(southEast.latitude));

		// Buoy region endpoint.
		return new TextAPIProduct("reports/buoy/region", parameters).request(apiClient,new APIProduct.Callback() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject)response);
			}

			public void handleResponse(final JSONObject response) {
				try {
					// Array under buoys.data.
					final JSONArray data = response.getJSONObject("buoys").getJSONArray("data");
					// Read-only list of parsed buoys.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Buoy.class, data)));
				} catch (final JSONException e) {
					// Parse errors reach onError.
					dispatchArrayError(callback, e);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}
	//endregion
// Request methods for buoy, lightning, ship, CWOP and local storm report data. Each builds its
// query parameters, starts a text product request and passes the parsed result to a callback.

    // region Buoys
    public static Thread requestBuoy(String station, Callback<Buoy> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestBuoy : Callback can't be null");
            return null;
        }
        // Null and empty station ids are refused.
        if (station == null || station.isEmpty()) {
            Log.e(TAG, "requestBuoy : stationId == null || stationId.isEmpty()");
            dispatchError(callback, new Throwable("requestBuoy : stationId == null || stationId.isEmpty()"));
            return null;
        }
        // String.format puts the id as given between station/ and .json; no params are sent.
        return new TextAPIProduct(String.format("reports/buoy/station/%s.json", station), null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // One buoy as an object under buoys.data.
                    JSONObject data = response.getJSONObject("buoys").getJSONObject("data");
                    // Parsed into a single Buoy.
                    dispatchResponse(callback, ProductParser.parse(Buoy.class, data));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        });
    }

    /**
     * Every buoy, with no bounding box.
     */
    public static Thread requestBuoys(ArrayCallback<Buoy> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestBuoys : Callback can't be null");
            return null;
        }
        // Empty params object, not null.
        RequestParams params = new RequestParams();
        // All-buoys endpoint.
        return new TextAPIProduct("reports/buoy/all", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // Array under buoys.data.
                    JSONArray array = response.getJSONObject("buoys").getJSONArray("data");
                    // Read-only list of parsed buoys.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Buoy.class, array)));
                } catch (JSONException ex) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, ex);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }
    // endregion

    // region Lightning
    public static Thread requestLightningStrikes(LatLng northWest,
                                   LatLng southEast,
                                   Date startDate,
                                   Date endDate,
                                   ArrayCallback<LightningStrike> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestLightningStrikes : Callback can't be null");
            return null;
        }

        // North-west corner checked first.
        if (northWest == null) {
            Log.e(TAG, "requestLightningStrikes : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestLightningStrikes : North-West coordinate can't be null"));
            return null;
        }
        // Then the south-east corner; the dates are optional and not checked.
        if (southEast == null) {
            Log.e(TAG, "requestLightningStrikes : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestLightningStrikes : South-East coordinate can't be null"));
            return null;
        }

        // Raw corner longitudes, possibly replaced below.
        double eastLongitude = southEast.longitude;
        double westLongitude = northWest.longitude;

        // Worked: nw 170, se -175 gives |−180+175| = 5 against |170−180| = 10, so eastLongitude
        // becomes 179.999 and the box sent is 170..179.999.
        if (northWest.longitude > southEast.longitude) {
            // The box wraps across the antimeridian: keep only the wider of its two sides
            if (Math.abs(-180 - southEast.longitude) > Math.abs(northWest.longitude - 180))
                westLongitude = -179.999;
            else
                eastLongitude = 179.999;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Corners at full Double.toString precision.
        params.put("w_lon", Double.toString(westLongitude));
        params.put("e_lon", Double.toString(eastLongitude));
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));
        // Millisecond precision here, unlike the shared second-precision formatter; a per-call
        // instance stays on this thread.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // UTC forced so the literal Z suffix is true.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both bounds are optional and independent; a null one simply leaves its parameter out, so
        // an open-ended window is allowed.
        if (startDate != null)
            params.put("time_start", dateFormat.format(startDate));
        // End bound, sent only when given.
        if (endDate != null)
            params.put("time_end", dateFormat.format(endDate));

        // Request
        return new TextAPIProduct("reports/lightning/region.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // Strikes sit in an array under lightning.data.
                    JSONArray array = response.getJSONObject("lightning").getJSONArray("data");
                    // Read-only list of parsed strikes.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(LightningStrike.class, array)));
                } catch (JSONException e) {
                    // The warning is logged only for parse failures; transport errors go straight
                    // to onError below.
                    Log.w(TAG, "requestLightningStrikes : Error getting lightning data");
                    // The JSONException itself is passed on.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * Box without a time window.
     */
    public static Thread requestLightningStrikes(LatLng northWest,
                                   LatLng southEast,
                                   ArrayCallback<LightningStrike> callback) {
        // Both time parameters are omitted.
        return requestLightningStrikes(northWest, southEast, null, null, callback);
    }

    /**
     * Whole-globe strikes with no time window.
     */
    public static Thread requestLightningStrikes(ArrayCallback<LightningStrike> callback) {
        // World box from 90,-180 to -90,179.999; since -180 is below 179.999 the antimeridian
        // branch never runs.
        return requestLightningStrikes(new LatLng(90d, -180d), new LatLng(-90d, 179.999), null, null, callback);
    }

    /**
     * Asks only for the number of strikes in a box.
     */
    public static Thread requestLightningStrikesCount(LatLng northWest,
                                        LatLng southEast,
                                        Callback<Integer> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestLightningStrikesCount : Callback can't be null");
            return null;
        }

        // North-west corner checked first.
        if (northWest == null) {
            Log.e(TAG, "requestLightningStrikesCount : North-West coordinate can't be null");
            dispatchError(callback, new Throwable("requestLightningStrikesCount : North-West coordinate can't be null"));
            return null;
        }
        // Then the south-east corner.
        if (southEast == null) {
            Log.e(TAG, "requestLightningStrikesCount : South-East coordinate can't be null");
            dispatchError(callback, new Throwable("requestLightningStrikesCount : South-East coordinate can't be null"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Unlike the strike list request, the corners are sent exactly as given, with no
        // antimeridian handling.
        params.put("w_lon", Double.toString(northWest.longitude));
        params.put("e_lon", Double.toString(southEast.longitude));
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));

        // Request
        return new TextAPIProduct("reports/lightning/count/region.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // The lightning node of the reply.
                    JSONObject object = response.getJSONObject("lightning");
                    // Count sits in an object under data.
                    JSONObject data = object.getJSONObject("data");
                    // getInt throws JSONException for a missing or non-numeric count, which then
                    // becomes an error; the int is boxed to Integer for the callback.
                    dispatchResponse(callback, data.getInt("count"));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        });
    }
    // endregion

    // region Ships
    // Get all ships
    public static Thread requestShips(ArrayCallback<Ship> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestShips : Callback can't be null.");
            return null;
        }
        // Empty params object, not null.
        RequestParams params = new RequestParams();
        // All-ships endpoint.
        return new TextAPIProduct("reports/ship/all", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // Ships sit in an array under ships.data.
                    JSONArray array = response.getJSONObject("ships").getJSONArray("data");
                    // Read-only list of parsed ships.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Ship.class, array)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    // Bounding box search
    public static Thread requestShips(LatLng northWest,
                        LatLng southEast,
                        ArrayCallback<Ship> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestShips : Callback can't be null.");
            return null;
        }

        // North-west corner checked first.
        if (northWest == null) {
            Log.e(TAG, "requestShips : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestShips : North-West coordinate can't be null"));
            return null;
        }
        // Then the south-east corner.
        if (southEast == null) {
            Log.e(TAG, "requestShips : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestShips : South-East coordinate can't be null"));
            return null;
        }

        // Raw corner longitudes, possibly replaced below.
        double eastLongitude = southEast.longitude;
        double westLongitude = northWest.longitude;

        // Worked: nw 150, se -160 gives |−180+160| = 20 against |150−180| = 30, so eastLongitude
        // becomes 179.999 and the box is 150..179.999.
        if (northWest.longitude > southEast.longitude) {
            // The box wraps across the antimeridian: keep only the wider of its two sides
            if (Math.abs(-180 - southEast.longitude) > Math.abs(northWest.longitude - 180))
                westLongitude = -179.999;
            else
                eastLongitude = 179.999;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Corners at full Double.toString precision.
        params.put("w_lon", Double.toString(westLongitude));
        params.put("e_lon", Double.toString(eastLongitude));
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));

        // Request
        return new TextAPIProduct("reports/ship/region", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // Array under ships.data.
                    JSONArray array = response.getJSONObject("ships").getJSONArray("data");
                    // Read-only list of parsed ships.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Ship.class, array)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    // Radius search
    public static Thread requestShips(LatLng coordinate, float radius, ArrayCallback<Ship> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestShips : Callback can't be null.");
            return null;
        }

        // Coordinate checked before the radius.
        if (coordinate == null) {
            Log.e(TAG, "requestShips : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestShips : Coordinate can't be null"));
            return null;
        }

        // Only negatives are refused; a radius of 0 is sent.
        if (radius < 0) {
            Log.e(TAG, "requestShips : Radius can't be < 0");
            dispatchArrayError(callback, new Throwable("requestShips : Radius can't be < 0"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Full-precision coordinates.
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));
        // The float is widened to double before formatting, so values with no exact binary form
        // show extra digits: 2.5f gives "2.5" but 0.1f gives "0.10000000149011612".
        params.put("radius", Double.toString(radius));

        // Request
        return new TextAPIProduct("reports/ship/radius", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // Array under ships.data.
                    JSONArray array = response.getJSONObject("ships").getJSONArray("data");
                    // Read-only list of parsed ships.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Ship.class, array)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    // Nearest search
    public static Thread requestShip(LatLng coordinate, Callback<Ship> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestShip : Callback can't be null");
            return null;
        }
        // Coordinate must be present.
        if (coordinate == null) {
            Log.e(TAG, "requestShip : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestShip : Coordinate can't be null"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Full-precision coordinates; no radius for the nearest search.
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));

        // Request
        return new TextAPIProduct("reports/ship/nearest", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // The nearest ship comes back as one object under ships.data.
                    JSONObject object = response.getJSONObject("ships").getJSONObject("data");
                    // Parsed into a single Ship.
                    dispatchResponse(callback, ProductParser.parse(Ship.class, object));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        });
    }
    // endregion

    // region CWOP endpoints
    public static Thread requestCWOP(LatLng coordinate, Callback<Condition> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestCWOP : Callback can't be null");
            return null;
        }
        // Coordinate must be present.
        if (coordinate == null) {
            Log.e(TAG, "requestCWOP : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestCWOP : Coordinate can't be null"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Five-decimal coordinates in Locale.US form.
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        // Request
        return new TextAPIProduct("reports/cwop/nearest.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // Nearest report as one object under cwops.data.
                    JSONObject object = response.getJSONObject("cwops").getJSONObject("data");
                    // Parsed into a single Condition.
                    dispatchResponse(callback, ProductParser.parse(Condition.class, object));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        });
    }

    /**
     * Radius variant, which still delivers a single Condition.
     */
    public static Thread requestCWOP(LatLng coordinate, float radius, Callback<Condition> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestCWOP : Callback can't be null");
            return null;
        }
        // Coordinate must be present; the radius is not checked.
        if (coordinate == null) {
            Log.e(TAG, "requestCWOP : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestCWOP : Coordinate can't be null"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // Math.abs turns a negative radius into a positive one, so -25f is sent as "25.00000" and
        // there is no error path for the radius.
        params.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));

        // Request
        return new TextAPIProduct("reports/cwop/radius.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // The radius endpoint's reply is still parsed as one object under cwops.data.
                    JSONObject object = response.getJSONObject("cwops").getJSONObject("data");
                    // One Condition from it.
                    dispatchResponse(callback, ProductParser.parse(Condition.class, object));
                } catch (JSONException e) {
                    // Parse errors, including an array under data, reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        });
    }

    /**
     * Lookup of one station by id.
     */
    public static Thread requestCWOP(String station, Callback<Condition> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestCWOP : Callback can't be null");
            return null;
        }
        // Null and empty station ids are refused.
        if (station == null || station.isEmpty()) {
            Log.e(TAG, "requestCWOP : station == null || station.isEmpty()");
            dispatchError(callback, new Throwable("requestCWOP : station == null || station.isEmpty()"));
            return null;
        }
        // Id inserted as given between station/ and .json; null params.
        return new TextAPIProduct(String.format("reports/cwop/station/%s.json", station), null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // One object under cwops.data.
                    JSONObject object = response.getJSONObject("cwops").getJSONObject("data");
                    // Parsed into a single Condition.
                    dispatchResponse(callback, ProductParser.parse(Condition.class, object));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        });
    }
    // endregion

    // region Local storm reports
    public static Thread requestLocalStormReports(Date startDate,
                                    Date endDate,
                                    ArrayCallback<LocalStormReport> callback) {
        // Null callback is only logged; the dates are optional.
        if (callback == null) {
            Log.e(TAG, "requestLocalStormReports : Callback can't be null");
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Second precision in UTC on a per-call instance.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Start bound sent only when given.
        if (startDate != null)
            params.put("time_start", dateFormat.format(startDate));
        // End bound sent only when given.
        if (endDate != null)
            params.put("time_end", dateFormat.format(endDate));

        // Request
        return new TextAPIProduct("reports/lsr/all", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // Reports sit in an array under lsrs.data.
                    JSONArray array = response.getJSONObject("lsrs").getJSONArray("data");
                    // Read-only list of parsed reports.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(LocalStormReport.class, array)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * The (Date) cast is required: two bare nulls would match both the Date and the LatLng
     * three-argument overloads and the call would not compile.
     */
    public static Thread requestLocalStormReports(ArrayCallback<LocalStormReport> callback) {
        return requestLocalStormReports((Date) null, null, callback);
    }

    /**
     * Box search with an optional time window.
     */
    public static Thread requestLocalStormReports(LatLng northWest,
                                    LatLng southEast,
                                    Date startDate,
                                    Date endDate,
                                    ArrayCallback<LocalStormReport> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e(TAG, "requestLocalStormReports : Callback can't be null.");
            return null;
        }

        // North-west corner checked first.
        if (northWest == null) {
            Log.e(TAG, "requestLocalStormReports : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestLocalStormReports : North-West coordinate can't be null"));
            return null;
        }
        // Then the south-east corner.
        if (southEast == null) {
            Log.e(TAG, "requestLocalStormReports : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestLocalStormReports : South-East coordinate can't be null"));
            return null;
        }

        // Raw corner longitudes, possibly replaced below.
        double eastLongitude = southEast.longitude;
        double westLongitude = northWest.longitude;

        // Worked: nw 175, se -170 gives |−180+170| = 10 > |175−180| = 5, so westLongitude becomes
        // -179.999 and the box is -179.999..-170.
        if (northWest.longitude > southEast.longitude) {
            // The box wraps across the antimeridian: keep only the wider of its two sides
            if (Math.abs(-180 - southEast.longitude) > Math.abs(northWest.longitude - 180))
                westLongitude = -179.999;
            else
                eastLongitude = 179.999;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Corners at full Double.toString precision.
        params.put("w_lon", Double.toString(westLongitude));
        params.put("e_lon", Double.toString(eastLongitude));
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));
        // Second precision in UTC on a per-call instance.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Start bound sent only when given.
        if (startDate != null)
            params.put("time_start", dateFormat.format(startDate));
        // End bound sent only when given.
        if (endDate != null)
            params.put("time_end", dateFormat.format(endDate));

        // Request
        return new TextAPIProduct("reports/lsr/region", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // Array under lsrs.data.
                    JSONArray array = response.getJSONObject("lsrs").getJSONArray("data");
                    // Read-only list of parsed reports.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(LocalStormReport.class, array)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * Box search without a time window.
     */
    public static Thread requestLocalStormReports(LatLng northWest,
                                    LatLng southEast,
                                    ArrayCallback<LocalStormReport> callback) {
        // Both time parameters omitted.
        return requestLocalStormReports(northWest, southEast, null, null, callback);
    }
    // endregion

    /**
     * Returns the METAR Observations for the specified coordinate
     *
     * @param coord    The Coordinate.
     * @param maxAge   the maximum age.
     * @param callback The callback
     */
    public static Thread requestMETAR(final LatLng coord, final int maxAge, final Callback<Condition> callback)
    {
        // Null callback is only logged and returns before the coordinate check.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (coord == null)
        {
            // Coordinate must be present.
            Log.e("VelocityWeatherAPI", "requestMETAR : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestMETAR : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // Five-decimal coordinates in Locale.US form.
        params.put("lon", String.format(Locale.US, "%.5f", coord.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coord.latitude));
        // A fixed within_radius of 500 is sent with every nearest query, limiting how far the
        // nearest report may be.
        params.put("within_radius", "500");
        // maxAge is sent as given, with no check; the earthquake requests instead drop
        // non-positive ages.
        params.put("max_age", String.valueOf(maxAge));

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/nearest.json", params);
        // Nearest METAR endpoint.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The metars node of the reply.
                    JSONObject metars = data.getJSONObject("metars");
                    // One observation as an object under data.
                    JSONObject rawData = metars.getJSONObject("data");

                    // Parsed into a single Condition.
                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchError(callback, t);
            }
        });
    }

    /**
     * Returns the METAR Observations for the specified coordinate
     *
     * @param coord    The Coordinate.
     * @param callback The callback
     */
    public static Thread requestMETAR(final LatLng coord, final Callback<Condition> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (coord == null)
        {
            // Coordinate must be present.
            Log.e("VelocityWeatherAPI", "requestMETAR : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestMETAR : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // Five-decimal coordinates.
        params.put("lon", String.format(Locale.US, "%.5f", coord.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coord.latitude));
        // Same nearest query as the maxAge overload, without max_age.
        params.put("within_radius", "500");

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/nearest.json", params);
        // Nearest METAR endpoint.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The metars node.
                    JSONObject metars = data.getJSONObject("metars");
                    // Single object under data.
                    JSONObject rawData = metars.getJSONObject("data");

                    // Parsed into a single Condition.
                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchError(callback, t);
            }
        });
    }


    /**
     * Returns the METAR Observations for the specified coordinate within the specified radius
     *
     * @param coord    The center of the Coordinate.
     * @param radius   the radius around the coordinate
     * @param maxAge   the maximum age.
     * @param callback The callback
     */
    public static Thread requestMETAR(final LatLng coord, final float radius, final int maxAge, final Callback<Condition> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (coord == null)
        {
            // Coordinate must be present; radius and age are not checked.
            Log.e("VelocityWeatherAPI", "requestMETAR : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestMETAR : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // Five-decimal coordinates.
        params.put("lon", String.format(Locale.US, "%.5f", coord.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coord.latitude));
        // Math.abs makes a negative radius positive, e.g. -40f becomes "40.00000".
        params.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));
        // maxAge sent as given.
        params.put("max_age", String.valueOf(maxAge));

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/radius.json", params);
        // METAR radius endpoint.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The metars node.
                    JSONObject metars = data.getJSONObject("metars");
                    // Even the radius endpoint is read as one object under data.
                    JSONObject rawData = metars.getJSONObject("data");

                    // Parsed into a single Condition.
                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchError(callback, t);
            }
        });
    }

    /**
     * Returns the METAR Observations for the specified coordinate within the specified radius.
     *
     * @param coord    The center of the Coordinate.
     * @param radius   the radius around the coordinate
     * @param callback The callback
     */
    public static Thread requestMETAR(final LatLng coord, final float radius, final Callback<Condition> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (coord == null)
        {
            // Coordinate must be present.
            Log.e("VelocityWeatherAPI", "requestMETAR : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestMETAR : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // Five-decimal coordinates.
        params.put("lon", String.format(Locale.US, "%.5f", coord.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coord.latitude));
        // Absolute radius with five decimals, e.g. 12.5f gives "12.50000".
        params.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/radius.json", params);
        // METAR radius endpoint, without max_age.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The metars node.
                    JSONObject metars = data.getJSONObject("metars");
                    // Single object under data.
                    JSONObject rawData = metars.getJSONObject("data");

                    // Parsed into a single Condition.
                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchError(callback, t);
            }
        });
    }

    /**
     * Returns the METAR Observations for the specified station.
     *
     * @param station  The Station Code.
     * @param callback The callback
     */
    public static Thread requestMETAR(final String station, final Callback<Condition> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (station == null || station.isEmpty())
        {
            // Null and empty station codes are refused.
            Log.e("VelocityWeatherAPI", "requestMETAR : station == null || station.isEmpty()");
            dispatchError(callback, new Throwable("requestMETAR : station == null || station.isEmpty()"));
            return null;
        }
        // No parameters for a station request
        RequestParams params = null;

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/station/" + station + ".json", params);
        // Path is metar/station/<station>.json with the code inserted as given and null params.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The metars node.
                    JSONObject metars = data.getJSONObject("metars");
                    // Single object under data.
                    JSONObject rawData = metars.getJSONObject("data");

                    // Parsed into a single Condition.
                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchError(callback, t);
            }
        });
    }

    //<editor-fold desc="Observations : Earthquakes">

    /**
     * Returns the Earthquakes for the whole earth
     *
     * @param callback The callback called when the Products are retrieved or if an error occurred.
     */
    public static Thread requestEarthquakes(final ArrayCallback<Earthquake> callback)
    {
        // -1 means no max_age parameter is sent.
        return requestEarthquakes(-1, callback);
    }

    /**
     * Returns the Earthquakes for the whole earth
     *
     * @param maxAge   the maximum age, ignored when not positive.
     * @param callback The callback called when the Products are retrieved or if an error occurred.
     */
    public static Thread requestEarthquakes(int maxAge, final ArrayCallback<Earthquake> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Callback can't be null");
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // min_magnitude is always sent as "0" with every earthquake request.
        params.put("min_magnitude", "0");
        // Only positive ages are sent: 0 and -1 both leave max_age out.
        if (maxAge > 0)
        {
            // Passed as an int to RequestParams.put.
            params.put("max_age", maxAge);
        }

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/earthquake/all", params);
        // All-earthquakes endpoint.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The earthquakes node of the reply.
                    JSONObject metars = data.getJSONObject("earthquakes");
                    // Array under data.
                    JSONArray rawData = metars.getJSONArray("data");

                    // Read-only list of parsed earthquakes.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Earthquake.class, rawData)));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Returns the Earthquakes for the region of the North-West and South-East Coordinates
     *
     * @param northWest the North-West Coordinate of the Region
     * @param southEast the South-East Coordinate of the Region
     * @param callback  The callback
     */
    public static Thread requestEarthquakes(final LatLng northWest, final LatLng southEast, final ArrayCallback<Earthquake> callback)
    {
        // -1 leaves max_age out.
        return requestEarthquakes(northWest, southEast, -1, callback);
    }

    /**
     * Returns the Earthquakes for the region of the North-West and South-East Coordinates
     *
     * @param northWest the North-West Coordinate of the Region
     * @param southEast the South-East Coordinate of the Region
     * @param maxAge    the maximum age, ignored when not positive.
     * @param callback  The callback
     */
    public static Thread requestEarthquakes(final LatLng northWest, final LatLng southEast, int maxAge,
                                            final ArrayCallback<Earthquake> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Callback can't be null.");
            return null;
        }
        else if (northWest == null)
        {
            // North-west corner checked after the callback.
            Log.e("VelocityWeatherAPI", "requestEarthquakes : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestEarthquakes : North-West coordinate can't be null"));
            return null;
        }
        else if (southEast == null)
        {
            // South-east corner checked last.
            Log.e("VelocityWeatherAPI", "requestEarthquakes : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestEarthquakes : South-East coordinate can't be null"));
            return null;
        }

        // When the region crosses the antimeridian, clamp the side closer to it
        double eastLon = southEast.longitude;
        // Raw west longitude, possibly replaced below.
        double westLon = northWest.longitude;
        // Only a box whose west edge is east of its east edge is treated as crossing the
        // antimeridian.
        if (northWest.longitude > southEast.longitude)
        {
            // Worked: nw 160, se -150 gives |−180+150| = 30 > |160−180| = 20, so westLon becomes
            // -179.999 and the box is -179.999..-150.
            if (Math.abs(-180 - (southEast.longitude)) > Math.abs((northWest.longitude) - 180))
            {
                // West edge moved to just east of -180.
                westLon = -179.999;
            }
            else
            {
                // East edge moved to just short of 180.
                eastLon = 179.999;
            }
        }

        // Parameters
        RequestParams params = new RequestParams();
        // Corners at full Double.toString precision.
        params.put("w_lon", Double.toString(westLon));
        params.put("e_lon", Double.toString(eastLon));
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));
        // Magnitude floor of 0, as in the other earthquake requests.
        params.put("min_magnitude", "0");
        // Positive ages only.
        if (maxAge > 0)
        {
            params.put("max_age", maxAge);
        }

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/earthquake/region", params);
        // Earthquake region endpoint.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The earthquakes node.
                    JSONObject metars = data.getJSONObject("earthquakes");
                    // Array under data.
                    JSONArray rawData = metars.getJSONArray("data");

                    // Read-only list of parsed earthquakes.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Earthquake.class, rawData)));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Returns the Earthquakes within the specified radius
     *
     * @param coord    The Coordinate.
     * @param radius   the radius around the coordinate
     * @param callback The callback
     */
    public static Thread requestEarthquakes(final LatLng coord, final float radius, final ArrayCallback<Earthquake> callback)
    {
        // -1 leaves max_age out.
        return requestEarthquakes(coord, radius, -1, callback);
    }

    /**
     * Returns the Earthquakes within the specified radius
     *
     * @param coord    The Coordinate.
     * @param radius   the radius around the coordinate
     * @param maxAge   the maximum age, ignored when not positive.
     * @param callback The callback
     */
    public static Thread requestEarthquakes(final LatLng coord, final float radius, int maxAge,
                                            final ArrayCallback<Earthquake> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Callback can't be null.");
            return null;
        }
        else if (coord == null)
        {
            // Coordinate checked before the radius.
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestEarthquakes : Coordinate can't be null"));
            return null;
        }
        else if (radius < 0)
        {
            // Negative radii are refused; 0 passes.
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Radius can't be < 0");
            dispatchArrayError(callback, new Throwable("requestEarthquakes : Radius can't be < 0"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // Full-precision coordinates.
        params.put("lat", Double.toString(coord.latitude));
        params.put("lon", Double.toString(coord.longitude));
        // Double.toString of the widened float, so 0.1f is sent as "0.10000000149011612".
        params.put("radius", Double.toString(radius));
        // Magnitude floor of 0.
        params.put("min_magnitude", "0");
        // Positive ages only.
        if (maxAge > 0)
        {
            params.put("max_age", maxAge);
        }

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/earthquake/radius", params);
        // Earthquake radius endpoint.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The earthquakes node.
                    JSONObject metars = data.getJSONObject("earthquakes");
                    // Array under data.
                    JSONArray rawData = metars.getJSONArray("data");

                    // Read-only list of parsed earthquakes.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Earthquake.class, rawData)));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    //</editor-fold>

    //<editor-fold desc="Point Query">

    /**
     * Returns the Point Query for the specified Product, Configuration, Instance and Coordinate.
     *
     * @param productAlias The Product Code / Alias.
     * @param configAlias  The Configuration Code.
     * @param instance     The Product Instance to look at.
     * @param coord        The Coordinate to query.
     * @param callback     The callback called with the PointQuery or if an error occurred.
     */
    public static Thread requestPointQuery(final String productAlias, final String configAlias,
                                           final ProductInstance instance,
                                           final LatLng coord, final Callback<PointQuery> callback)
    {
        // Passes the instance's time string as the timestamp path segment and no valid time;
        // instance is dereferenced before any check, so it must be non-null.
        return requestPointQuery(
                productAlias, configAlias, instance.time,
                null, coord,
                callback
        );
    }

    /**
     * Returns the Point Query for the specified Product, Configuration, Instance and Coordinate.
     *
     * @param productAlias the Product Code / Alias
     * @param configAlias  the Configuration Code
     * @param timestamp    the Product Instance Date to look at
     * @param coord        the Coordinate to query.
     * @param callback     The callback called with the PointQuery or if an error occurred.
     */
    public static Thread requestPointQuery(final String productAlias, final String configAlias, final Date timestamp,
                                           final LatLng coord, final Callback<PointQuery> callback)
    {
        // The Date is formatted before the target overload's checks run, so timestamp must be
        // non-null; the text is second-precision GMT from the per-thread formatter.
        return requestPointQuery(productAlias, configAlias,
                threadDateFormat.get().format(timestamp),
                null,
                coord, callback);
    }

    /**
     * Returns the Point Query for the specified Product, Configuration, Instance and Coordinate.
     *
     * @param product    The Product to query.
     * @param config     The Config to query.
     * @param timestamp  The Timestamp of the Product to query.
     * @param validTime  OPTIONAL : the valid time to request, not sent when empty.
     * @param Coordinate The Location to retrieve.
     * @param callback   The callback called with the PointQuery or if an error occurred.
     */
    public static Thread requestPointQuery(final String product, final String config,
                                           final String timestamp, final String validTime,
                                           final LatLng Coordinate, final Callback<PointQuery> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestPointQuery : Callback can't be null");
            return null;
        }
        else if (TextUtils.isEmpty(product))
        {
            // TextUtils.isEmpty refuses both null and "" for the product.
            Log.e("VelocityWeatherAPI", "requestPointQuery : TextUtils.isEmpty(productCode)");
            dispatchError(callback, new Throwable("requestPointQuery : TextUtils.isEmpty(productCode)"));
            return null;
        }
        else if (TextUtils.isEmpty(config))
        {
            // Same rule for the config.
            Log.e("VelocityWeatherAPI", "requestPointQuery : TextUtils.isEmpty(productConfig)");
            dispatchError(callback, new Throwable("requestPointQuery : TextUtils.isEmpty(productConfig)"));
            return null;
        }
        else if (TextUtils.isEmpty(timestamp))
        {
            // Same rule for the timestamp.
            Log.e("VelocityWeatherAPI", "requestPointQuery : TextUtils.isEmpty(time)");
            dispatchError(callback, new Throwable("requestPointQuery : TextUtils.isEmpty(time)"));
            return null;
        }
        else if (Coordinate == null)
        {
            // Coordinate is checked last.
            Log.e("VelocityWeatherAPI", "requestPointQuery : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestPointQuery : Coordinate can't be null"));
            return null;
        }

        // Parameters
        RequestParams params = new RequestParams();
        // Full-precision coordinates, added with add.
        params.add("lat", Double.toString(Coordinate.latitude));
        params.add("lon", Double.toString(Coordinate.longitude));
        // valid_time is optional: null or "" leaves it out.
        if (!TextUtils.isEmpty(validTime))
        {
            params.add("valid_time", validTime);
        }

        // REST Call
        TextAPIProduct apiProduct = new TextAPIProduct(String.format("point/%s/%s/%s.json", product, config, timestamp), params);
        // Path is point/<product>/<config>/<timestamp>.json with each value inserted as given, so
        // the timestamp's colons end up in the path.
        return apiProduct.request(VelocityWeatherAPI.apiClient,
                new APIProduct.Callback()
                {
                    @Override
                    public void onResponse(Object object)
                    {
                        // Reply handed to the parsing helper.
                        handleResponse((JSONObject) object);
                    }

                    public void handleResponse(JSONObject data)
                    {
                        // The whole reply object is parsed, with no key unwrapping and no try
                        // block, unlike the other handlers.
                        PointQuery query = ProductParser.parse(PointQuery.class, data);
                        // productCode is not read from the reply: it is set from the request's
                        // product argument after parsing, so it always matches what was asked for.
                        query.productCode = product;
                        // The filled query goes through the single-value dispatch.
                        dispatchResponse(callback, query);
                    }

                    @Override
                    public void onError(Throwable t)
                    {
                        // Transport failure path.
                        dispatchError(callback, t);
                    }
                });
    }

    //</editor-fold>

    //<editor-fold desc="Shear Markers">

    /**
     * Returns all the Shear Markers
     *
     * @param callback The callback called when the shear marker are retrieved or if an error occurred.
     */
    public static Thread requestShearMarkers(final ArrayCallback<ShearMarker> callback)
    {
        // A null filter date sends no from parameter.
        return requestShearMarkers(null, callback);
    }

    /**
     * Returns the Shear Markers starting from the specified date
     *
     * @param filterDate the date sent as the "from" filter, not sent when null.
     * @param callback   The callback called when the shear marker are retrieved or if an error occurred.
     */
    public static Thread requestShearMarkers(final Date filterDate, final ArrayCallback<ShearMarker> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestShearMarkers : Callback can't be null");
            return null;
        }

        // Optional Parameters
        RequestParams params = new RequestParams();
        // The from filter is optional.
        if (filterDate != null)
        {
            // Hour precision in UTC: minutes and seconds are dropped, not rounded.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Sent as from.
            params.put("from", sdf.format(filterDate));
        }

        // REST Call
        TextAPIProduct product = new TextAPIProduct("reports/shear_marker/all", params);
        // Shear marker endpoint; the params object may be empty.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The shear_markers node.
                    JSONObject metars = data.getJSONObject("shear_markers");
                    // Array under data.
                    JSONArray rawData = metars.getJSONArray("data");

                    // Read-only list of parsed markers.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(ShearMarker.class, rawData)));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Returns the Instances of all of the Shear Markers known to the Server
     *
     * @param callback The callback called when the instances of shear marker are retrieved or if an error occurred.
     */
    public static Thread requestShearMarkerInstances(final ArrayCallback<ShearMarker.Instance> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestShearMarkerInstances : Callback can't be null");
            return null;
        }

        // REST Call
        TextAPIProduct product = new TextAPIProduct("reports/shear_marker/instances", null);
        // Instances endpoint, with null params.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The shear_marker_instances node.
                    JSONObject metars = data.getJSONObject("shear_marker_instances");
                    // Array under data.
                    JSONArray rawData = metars.getJSONArray("data");

                    // Create the list of instances ourself
                    List<ShearMarker.Instance> instances = new ArrayList<>();
                    // Built by hand rather than with ProductParser because each element is a bare
                    // timestamp string, not an object.
                    for (int i = 0; i < rawData.length(); ++i)
                    {
                        // Reads each element as a string with null as the fallback.
                        String instanceDate = rawData.optString(i, null);
                        // Elements that yield null are skipped, so the list can be shorter than
                        // the array.
                        if (instanceDate != null)
                        {
                            // Only the timestamp is set on each instance.
                            instances.add(ShearMarker.Instance.builder()
                                    .timestamp(instanceDate)
                                    .build());
                        }
                    }

                    // Read-only list of the instances built above.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(instances));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    //</editor-fold>

    //<editor-fold desc="StormVectors">

    /**
     * Returns the Latest Storm Vectors
     *
     * @param callback The callback called when the storm vectors are retrieved or if an error occurred.
     */
    public static Thread requestBaronStormVectors(final ArrayCallback<StormVector> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // extended=1 is sent with every storm vector request in this class.
        params.put("extended", "1");

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/stormvector/baron/all.json", params);
        // All storm vectors from this source.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The stormvectors node.
                    JSONObject metars = data.getJSONObject("stormvectors");
                    // Array under data.
                    JSONArray rawData = metars.getJSONArray("data");

                    // Read-only list of parsed vectors.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, rawData)));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    /**
     * Returns the Latest Storm Vectors for the specified radius
     *
     * @param coord    the center of the coordinate
     * @param radius   the radius around the coordinate, at least 1.
     * @param callback The callback called when the storm vectors are retrieved or if an error occurred.
     */
    public static Thread requestBaronStormVectors(final LatLng coord, final int radius,
                                                  final ArrayCallback<StormVector> callback)
    {
        // Null callback is only logged.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");
            return null;
        }
        else if (radius < 1)
        {
            // The radius is checked before the coordinate, so radius 0 with a null coordinate
            // reports the radius error.
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : radius can't be < 1");
            dispatchArrayError(callback, new Throwable("requestBaronStormVectors : radius can't be < 1"));
            return null;
        }
        else if (coord == null)
        {
            // Coordinate checked last.
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestBaronStormVectors : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // Full-precision coordinates.
        params.put("lat", Double.toString(coord.latitude));
        params.put("lon", Double.toString(coord.longitude));
        // Integer.toString: 25 is sent as "25".
        params.put("radius", Integer.toString(radius));
        // Extended flag.
        params.put("extended", "1");

        // REST call
        TextAPIProduct product = new TextAPIProduct("stormvector/baron/radius", params);
        // Radius endpoint for this source.
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The stormvectors node.
                    JSONObject metars = data.getJSONObject("stormvectors");
                    // Array under data.
                    JSONArray rawData = metars.getJSONArray("data");

                    // Read-only list of parsed vectors.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, rawData)));
                }
                catch (JSONException e)
                {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Transport failure path.
                dispatchArrayError(callback, t);
            }
        });
    }

    //</editor-fold>

	//region Tropical

	//region StormVector

	/**
	 * Requests for extended storm vector.
	 *
	 * @param northWest The upper NorthWest coordinate of the bounding box
	 * @param southEast The lower SouthEast coordinate of the bounding box
	 * @param callback  The callback to get the data
	 */
	public static Thread requestBaronStormVectors(LatLng northWest, LatLng southEast, final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");
			return null;
		}

		// North-west corner checked first.
		if (northWest == null)
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestBaronStormVectors : North-West coordinate can't be null"));
			return null;
		}

		// Then the south-east corner.
		if (southEast == null)
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestBaronStormVectors : South-East coordinate can't be null"));
			return null;
		}

		// A box crossing the antimeridian is clipped to the side that covers more of it
		double w = northWest.longitude;
		// Raw east longitude, possibly replaced below.
		double e = southEast.longitude;
		// A west edge east of the east edge marks a box crossing the antimeridian.
		if (w > e)
		{
			// Width of the part between the west edge and 180.
			double dist1 = Math.abs(northWest.longitude - 180);
			// Width of the part between -180 and the east edge.
			double dist2 = Math.abs(-180 - southEast.longitude);

			// Ties go to the else branch: nw 170, se -170 gives dist1 = dist2 = 10, so e becomes
			// 179.999.
			if (dist2 > dist1)
			{
				// East part wider: west edge moved to just east of -180.
				w = -179.999;
			}
			else
			{
				// West part wider or equal: east edge moved to just short of 180.
				e = 179.999;
			}
		}

		// Corners at full Double.toString precision.
		RequestParams urlParams = new RequestParams();
		urlParams.put("w_lon", Double.toString(w));
		urlParams.put("e_lon", Double.toString(e));
		urlParams.put("n_lat", Double.toString(northWest.latitude));
		urlParams.put("s_lat", Double.toString(southEast.latitude));
		// Extended flag.
		urlParams.put("extended", "1");

		// Region endpoint for this source.
		TextAPIProduct product = new TextAPIProduct("reports/stormvector/baron/region", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The stormvectors node.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for extended storm vector.
	 *
	 * @param stationName The station name (KDTX for instance)
	 * @param callback    The callback to get the data
	 */
	public static Thread requestBaronStormVectors(String stationName, final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");
			return null;
		}

		// Null and empty station names are refused.
		if (stationName == null || stationName.isEmpty())
		{
			Log.e("VelocityWeatherAPI", "requestBaronStormVectors : stationName == null || stationName.isEmpty()");
			dispatchArrayError(callback, new Throwable("requestBaronStormVectors : stationName == null || stationName.isEmpty()"));
			return null;
		}

		// Only the extended flag is sent.
		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		// Station name inserted as given between station/ and .json.
		TextAPIProduct product = new TextAPIProduct(String.format("reports/stormvector/baron/station/%s.json", stationName), urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The stormvectors node.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// A station can have several vectors, so data is an array.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for NWS storm vectors.
	 *
	 * @param callback The callback to get the data
	 */
	public static Thread requestNWSStormVectors(final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");
			return null;
		}

		// Only the extended flag is sent.
		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		// All storm vectors from the second source.
		TextAPIProduct product = new TextAPIProduct("reports/stormvector/nws/all.json", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// Same stormvectors layout as the first source.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for extended storm vector.
	 *
	 * @param coordinate The coordinate.
	 * @param radiusKm   The radius of the query. Can't be less than 1.
	 * @param callback   The callback to get the data
	 */
	public static Thread requestNWSStormVectors(LatLng coordinate, int radiusKm, final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");
			return null;
		}

		// Radius below 1 is refused before the coordinate is checked.
		if (radiusKm < 1)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : radius can't be < 1");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : radius can't be < 1"));
			return null;
		}

		// Coordinate checked last.
		if (coordinate == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : Coordinate can't be null"));
			return null;
		}

		// Full-precision coordinates.
		RequestParams urlParams = new RequestParams();
		urlParams.put("lat", Double.toString(coordinate.latitude));
		urlParams.put("lon", Double.toString(coordinate.longitude));
		// Integer radius as text.
		urlParams.put("radius", Integer.toString(radiusKm));
		// Extended flag.
		urlParams.put("extended", "1");

		// Radius endpoint for the second source.
		TextAPIProduct product = new TextAPIProduct("stormvector/nws/radius", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The stormvectors node.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for NWS storm vectors.
	 *
	 * @param northWest The upper NorthWest coordinate of the bounding box
	 * @param southEast The lower SouthEast coordinate of the bounding box
	 * @param callback  The callback to get the data
	 */
	public static Thread requestNWSStormVectors(LatLng northWest, LatLng southEast, final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");
			return null;
		}

		// North-west corner checked first.
		if (northWest == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : North-West coordinate can't be null"));
			return null;
		}

		// Then the south-east corner.
		if (southEast == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : South-East coordinate can't be null"));
			return null;
		}

		// A box crossing the antimeridian is clipped to the side that covers more of it
		double w = northWest.longitude;
		// Raw east longitude, possibly replaced below.
		double e = southEast.longitude;
		// Crossing test: west edge east of east edge.
		if (w > e)
		{
			// Width of the part west of the antimeridian.
			double dist1 = Math.abs(northWest.longitude - 180);
			// Width of the part east of the antimeridian.
			double dist2 = Math.abs(-180 - southEast.longitude);

			// Worked: nw 100, se -170 gives dist1 80 and dist2 10, so e becomes 179.999 and the
			// box is 100..179.999.
			if (dist2 > dist1)
			{
				// West edge moved to just east of -180.
				w = -179.999;
			}
			else
			{
				// East edge moved to just short of 180.
				e = 179.999;
			}
		}

		// Corners at full Double.toString precision.
		RequestParams urlParams = new RequestParams();
		urlParams.put("w_lon", Double.toString(w));
		urlParams.put("e_lon", Double.toString(e));
		urlParams.put("n_lat", Double.toString(northWest.latitude));
		urlParams.put("s_lat", Double.toString(southEast.latitude));
		// Extended flag.
		urlParams.put("extended", "1");

		// Region endpoint for the second source.
		TextAPIProduct product = new TextAPIProduct("reports/stormvector/nws/region", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The stormvectors node.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for extended storm vector.
	 *
	 * @param stationName The station name (KDTX for instance)
	 * @param callback    The callback to get the data
	 */
	public static Thread requestNWSStormVectors(String stationName, final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");
			return null;
		}

		// Null and empty station names are refused.
		if (stationName == null || stationName.isEmpty())
		{
			Log.e("VelocityWeatherAPI", "requestNWSStormVectors : stationName == null || stationName.isEmpty()");
			dispatchArrayError(callback, new Throwable("requestNWSStormVectors : stationName == null || stationName.isEmpty()"));
			return null;
		}

		// Only the extended flag is sent.
		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		// Station name inserted as given into the second source's station path.
		TextAPIProduct product = new TextAPIProduct(String.format("reports/stormvector/nws/station/%s.json", stationName), urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The stormvectors node.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for storm vectors.
	 *
	 * @param callback The callback to get the data
	 */
	public static Thread requestStormVectors(final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
			return null;
		}

		// Only the extended flag is sent.
		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		// Storm vectors endpoint with no source segment in the path.
		TextAPIProduct product = new TextAPIProduct("reports/stormvector/all", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The stormvectors node.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for extended storm vector.
	 *
	 * @param coordinate The coordinate.
	 * @param radiusKm   The radius of the query. Can't be less than 1.
	 * @param callback   The callback to get the data
	 */
	public static Thread requestStormVectors(LatLng coordinate, int radiusKm, final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
			return null;
		}

		// Radius below 1 refused before the coordinate check.
		if (radiusKm < 1)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : radius can't be < 1");
			dispatchArrayError(callback, new Throwable("requestStormVectors : radius can't be < 1"));
			return null;
		}

		// Coordinate checked last.
		if (coordinate == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestStormVectors : Coordinate can't be null"));
			return null;
		}

		// Full-precision coordinates.
		RequestParams urlParams = new RequestParams();
		urlParams.put("lat", Double.toString(coordinate.latitude));
		urlParams.put("lon", Double.toString(coordinate.longitude));
		// Integer radius as text.
		urlParams.put("radius", Integer.toString(radiusKm));
		// Extended flag.
		urlParams.put("extended", "1");

		// Radius endpoint with no source segment.
		TextAPIProduct product = new TextAPIProduct("stormvector/radius", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The stormvectors node.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for storm vectors.
	 *
	 * @param northWest The upper NorthWest coordinate of the bounding box
	 * @param southEast The lower SouthEast coordinate of the bounding box
	 * @param callback  The callback to get the data
	 */
	public static Thread requestStormVectors(LatLng northWest, LatLng southEast, final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
			return null;
		}

		// North-west corner checked first.
		if (northWest == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : North-West coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestStormVectors : North-West coordinate can't be null"));
			return null;
		}

		// Then the south-east corner.
		if (southEast == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : South-East coordinate can't be null");
			dispatchArrayError(callback, new Throwable("requestStormVectors : South-East coordinate can't be null"));
			return null;
		}

		// A box crossing the antimeridian is clipped to the side that covers more of it
		double w = northWest.longitude;
		// Raw east longitude, possibly replaced below.
		double e = southEast.longitude;
		// Crossing test: west edge east of east edge.
		if (w > e)
		{
			// Width of the part west of the antimeridian.
			double dist1 = Math.abs(northWest.longitude - 180);
			// Width of the part east of the antimeridian.
			double dist2 = Math.abs(-180 - southEast.longitude);

			// Worked: nw 179, se -10 gives dist1 1 and dist2 170, so w becomes -179.999 and the
			// box is -179.999..-10.
			if (dist2 > dist1)
			{
				// West edge moved to just east of -180.
				w = -179.999;
			}
			else
			{
				// East edge moved to just short of 180.
				e = 179.999;
			}
		}

		// Corners at full Double.toString precision.
		RequestParams urlParams = new RequestParams();
		urlParams.put("w_lon", Double.toString(w));
		urlParams.put("e_lon", Double.toString(e));
		urlParams.put("n_lat", Double.toString(northWest.latitude));
		urlParams.put("s_lat", Double.toString(southEast.latitude));
		// Extended flag.
		urlParams.put("extended", "1");

		// Region endpoint with no source segment.
		TextAPIProduct product = new TextAPIProduct("reports/stormvector/region", urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The stormvectors node.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for storm vectors.
	 *
	 * @param stationName The station name (KDTX for instance)
	 * @param callback    The callback to get the data
	 */
	public static Thread requestStormVectors(String stationName, final ArrayCallback<StormVector> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
			return null;
		}

		// Null and empty station names are refused.
		if (stationName == null || stationName.isEmpty())
		{
			Log.e("VelocityWeatherAPI", "requestStormVectors : stationName == null || stationName.isEmpty()");
			dispatchArrayError(callback, new Throwable("requestStormVectors : stationName == null || stationName.isEmpty()"));
			return null;
		}

		// Only the extended flag is sent.
		RequestParams urlParams = new RequestParams();
		urlParams.put("extended", "1");

		// Station name inserted as given between station/ and .json.
		TextAPIProduct product = new TextAPIProduct(String.format("reports/stormvector/station/%s.json", stationName), urlParams);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// The stormvectors node.
					JSONObject stormvectors = response.getJSONObject("stormvectors");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed vectors.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	//endregion

	//region Tropical

	/**
	 * Requests for a list of hurricane hunter records.
	 *
	 * @param max_age  The max age of the data. Can't be negative.
	 * @param callback The callback containing the data.
	 * @return A thread requesting the data
	 */
	public static Thread requestHurricaneHunters(int max_age, final ArrayCallback<HurricaneHunter> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestHurricaneHunters : Callback can't be null");
			return null;
		}

		// Only negatives are refused; 0 passes.
		if (max_age < 0)
		{
			Log.e("VelocityWeatherAPI", "requestHurricaneHunters : maxAge can't be < 0");
			dispatchArrayError(callback, new Throwable("requestHurricaneHunters : maxAge can't be < 0"));
			return null;
		}

		RequestParams params = new RequestParams();
		// Age sent as plain integer text.
		params.put("max_age", Integer.toString(max_age));

		// Hurricane hunter endpoint.
		TextAPIProduct product = new TextAPIProduct("reports/tropical/hurricane_hunter/us/all.json", params);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// Records sit under hurricane_hunter.
					JSONObject stormvectors = response.getJSONObject("hurricane_hunter");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed records.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(HurricaneHunter.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for a list of spaghetti plot records.
	 *
	 * @param max_age  The max age of the data. Can't be negative.
	 * @param callback The callback containing the data.
	 * @return A thread requesting the data
	 */
	public static Thread requestSpaghettiPlots(int max_age, final ArrayCallback<SpaghettiPlot> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestSpaghettiPlots : Callback can't be null");
			return null;
		}

		// Only negatives are refused; 0 passes.
		if (max_age < 0)
		{
			Log.e("VelocityWeatherAPI", "requestSpaghettiPlots : maxAge can't be < 0");
			dispatchArrayError(callback, new Throwable("requestSpaghettiPlots : maxAge can't be < 0"));
			return null;
		}

		RequestParams params = new RequestParams();
		// Age as plain integer text.
		params.put("max_age", Integer.toString(max_age));

		// Spaghetti plot endpoint.
		TextAPIProduct product = new TextAPIProduct("reports/tropical/spaghetti_plot/us/all.json", params);
		return product.request(apiClient, new APIProduct.Callback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Reply handed to the parsing helper.
				parseResponse((JSONObject) response);
			}

			public void parseResponse(JSONObject response)
			{
				try
				{
					// Records sit under spaghetti_plot.
					JSONObject stormvectors = response.getJSONObject("spaghetti_plot");
					// Array under data.
					JSONArray json = stormvectors.getJSONArray("data");

					// Read-only list of parsed plots.
					dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(SpaghettiPlot.class, json)));
				}
				catch (JSONException exception)
				{
					// Parse errors reach onError.
					dispatchArrayError(callback, exception);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				// Transport failure path.
				dispatchArrayError(callback, error);
			}
		});
	}

	/**
	 * Requests for tropical cyclones.
	 *
	 * @param max_age The maximum age of the data.
	 * @param callback The callback containing the data.
	 * @return A thread requesting the data
	 */
	public static Thread requestTropicalCyclones(final int max_age, final ArrayCallback<TropicalCyclone> callback)
	{
		// Null callback is only logged.
		if (callback == null)
		{
			Log.e("VelocityWeatherAPI", "requestTropicalCyclones : Callback can't be null");
			return null;
		}

		// Checked up front, so no worker thread is started for an invalid age.
		if (max_age < 0)
		{
			Log.e("VelocityWeatherAPI", "requestTropicalCyclones : maxAge can't be < 0");
			dispatchArrayError(callback, new Throwable("requestTropicalCyclones : maxAge can't be < 0"));
			return null;
		}

		// Local holder for the results the two sub-requests deliver from other threads; the lists
		// are CopyOnWriteArrayList, so their addAll calls need no extra locking.
		class TropicalCycloneData
		{
			/**
			 * Keeps the last error seen; if both sub-requests fail, whichever reports second wins.
			 */
			Throwable error;
			/**
			 * Filled by the history callback.
			 */
			final List<TropicalCyclone.History> histories = new CopyOnWriteArrayList<>();
			/**
			 * Filled by the cone callback.
			 */
			final List<TropicalCyclone.Cone> cones = new CopyOnWriteArrayList<>();
		}

		// Created once and captured by the worker and both callbacks.
		final TropicalCycloneData data = new TropicalCycloneData();
		// One count per sub-request; every callback path, success or error, counts down exactly
		// once, so await returns after both have answered.
		final CountDownLatch latch = new CountDownLatch(2);

		// A separate thread is used because latch.await blocks; the calling thread, even the main
		// one, is never held up.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The sub-request callbacks are plain ArrayCallbacks, so they run on whichever
				// thread delivers them, not on the main looper. With a non-null callback and a
				// non-negative age, this request always reaches a callback path or starts a
				// request.
				requestTropicalHistories(max_age, new ArrayCallback<TropicalCyclone.History>()
				{
					@Override
					public void onResponse(List<TropicalCyclone.History> response)
					{
						// A null list is skipped rather than added.
						if (response != null)
						{
							// Histories appended for the merge step.
							data.histories.addAll(response);
						}
						// Counted down after addAll, so the waiting thread sees the data once
						// await returns.
						latch.countDown();
					}

					@Override
					public void onError(Throwable error)
					{
						// Records the failure; the merge still runs but its result is dropped.
						data.error = error;
						// Errors count down too, so one failure never leaves the latch waiting.
						latch.countDown();
					}
				});

				// Started right after the history request without waiting for it, so both run at
				// the same time.
				requestTropicalCones(max_age, new ArrayCallback<TropicalCyclone.Cone>()
				{
					@Override
					public void onResponse(List<TropicalCyclone.Cone> response)
					{
						// A null list is skipped.
						if (response != null)
						{
							// Cones appended for the merge step.
							data.cones.addAll(response);
						}
						// Counted down after the data is stored.
						latch.countDown();
					}

					@Override
					public void onError(Throwable error)
					{
						// Records the failure.
						data.error = error;
						// Keeps the latch moving on error.
						latch.countDown();
					}
				});

				try
				{
					// Blocks until both sub-requests have called back; there is no timeout, so a
					// request that never answers leaves this thread waiting.
					latch.await();
				}
				catch (InterruptedException e)
				{
					// On interrupt the stack trace is printed and merging goes on with whatever
					// has arrived so far.
					e.printStackTrace();
				}

				// Merged result, wrapped read-only before delivery.
				List<TropicalCyclone> toReturn = new ArrayList<>();

				// Pair each history with the cone of the same name, or a placeholder when there is none
				if (!data.histories.isEmpty())
				{
					// One placeholder cone named "Null Cone" is shared by every history that has
					// no matching cone.
					TropicalCyclone.Cone nullCone = TropicalCyclone.Cone.builder("Null Cone").build();
					// Histories drive the result: each history yields exactly one cyclone.
					for (TropicalCyclone.History history : data.histories)
					{
						// Starts from the placeholder and is replaced on a match.
						TropicalCyclone.Cone cone = nullCone;
						// Linear scan per history: H histories and C cones cost H×C comparisons,
						// e.g. 5 × 8 = 40.
						for (TropicalCyclone.Cone c : data.cones)
						{
							// TextUtils.equals is null-safe, so two null names count as a match.
							if (TextUtils.equals(c.name, history.name))
							{
								cone = c;
								// First match wins; later cones with the same name are ignored.
								break;
							}
						}

						// The cyclone takes the history's name even when the placeholder cone is
						// attached.
						toReturn.add(new TropicalCyclone(history.name, history, cone));
					}
				}
				else
				{
					// Reached only when no histories arrived: each cone is paired with one shared
					// placeholder history, and with no cones either the result is an empty list.
					TropicalCyclone.History nullHistory = TropicalCyclone.History.builder("Null History").build();
					for (TropicalCyclone.Cone cone : data.cones)
					{
						// Named after the cone.
						toReturn.add(new TropicalCyclone(cone.name, nullHistory, cone));
					}
				}

				// Any recorded error discards the merged list: the callback then receives only
				// onError.
				if (data.error == null)
				{
					// Dispatched from this worker thread; a UI-thread callback is still posted to
					// the main looper.
					dispatchArrayResponse(callback, Collections.unmodifiableList(toReturn));
				}
				else if (data.error != null)
				{
					// The error from whichever sub-request reported last.
					dispatchArrayError(callback, data.error);
				}
			}
		});

		// Started here, so the caller receives a running thread it may join or interrupt;
		// interrupting it during await leads to the catch above.
		t.start();
		return t;
	}

	//endregion

	//endregion

    /**
     * Tropical History
     */
    public static Thread requestTropicalHistories(int maxAge,
                                                  final ArrayCallback<TropicalCyclone.History> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestTropicalHistories : Callback can't be null");
            return null;
        }

        // Only negatives are refused.
        if (maxAge < 0) {
            Log.e("VelocityWeatherAPI", "requestTropicalHistories : maxAge can't be < 0");
            dispatchArrayError(callback, new Throwable("requestTropicalHistories : maxAge can't be < 0"));
            return null;
        }

        final RequestParams params = new RequestParams();
        // Age as plain integer text.
        params.put("max_age", Integer.toString(maxAge));

        // History endpoint; also used by requestTropicalCyclones.
        return new TextAPIProduct("reports/tropical/tropical_history/us/all.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Array under tropical_history.data.
                    JSONArray data = object.getJSONObject("tropical_history").getJSONArray("data");
                    // Read-only list of parsed histories.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(TropicalCyclone.History.class, data)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * Tropical Cones
     */
    public static Thread requestTropicalCones(int maxAge,
                                              final ArrayCallback<TropicalCyclone.Cone> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestTropicalCones : Callback can't be null");
            return null;
        }

        // Only negatives are refused.
        if (maxAge < 0) {
            Log.e("VelocityWeatherAPI", "requestTropicalCones : maxAge can't be < 0");
            dispatchArrayError(callback, new Throwable("requestTropicalCones : maxAge can't be < 0"));
            return null;
        }

        final RequestParams params = new RequestParams();
        // Age as plain integer text.
        params.put("max_age", Integer.toString(maxAge));

        // Cone endpoint; also used by requestTropicalCyclones.
        return new TextAPIProduct("reports/tropical/cone_forecast/us/all.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Array under cone_forecast.data.
                    JSONArray data = object.getJSONObject("cone_forecast").getJSONArray("data");
                    // Read-only list of parsed cones.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(TropicalCyclone.Cone.class, data)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });

    }

    /**
     * Public and mutable: read each time requestNexradStations runs, so changing it affects only
     * requests made afterwards.
     */
    public static String nexradStationsHost = "http://www.stations.example/";

    /**
     * Nexrad Stations
     */
    public static Thread requestNexradStations(final ArrayCallback<Station> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNexradStations : Callback can't be null");
            return null;
        }

        // A new client per call, bound to the single host in nexradStationsHost and a new
        // CredentialStore, instead of the shared apiClient.
        APIClient nexradClient = new APIClient(
                new HostsController(Collections.singletonList(nexradStationsHost)),
                new CredentialStore());

        // Fixed path on that host, with null params.
        return new TextAPIProduct("sites/all/modules/custom/cgt_threatnet/text-products/nexradprod/js/nexrad.json", null).request(nexradClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // The top-level NEXRAD key holds the array directly, with no data wrapper.
                    JSONArray stations = object.getJSONArray("NEXRAD");
                    // Parsed by the local helper rather than ProductParser, then wrapped
                    // read-only.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(parseNexradStations(stations)));
                } catch (JSONException e) {
                    // A missing NEXRAD key reaches onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * @param nexradStations JSON Array of nexrad stations
     * @return An ArrayList of nexrad stations
     */
    static List<Station> parseNexradStations(JSONArray nexradStations) {
        // Fresh list per call; the caller wraps it.
        List<Station> stations = new ArrayList<>();
        // Walks every element, including ones that turn out to be skipped.
        for (int i = 0; i < nexradStations.length(); i++) {
            // Each element must itself be an array; other values give null and are skipped.
            JSONArray stationInfo = nexradStations.optJSONArray(i);
            if (stationInfo != null) {
                // Index 2 is read as latitude and index 1 as longitude; optDouble gives NaN when a
                // slot is missing or not numeric.
                Station.Builder builder = Station.builder(new LatLng(stationInfo.optDouble(2), stationInfo.optDouble(1)));
                // Index 0 is the name, or null when absent.
                builder.name(stationInfo.optString(0, null));
                stations.add(builder.build());
            }
        }
        // May be shorter than the input when elements were skipped.
        return stations;
    }

    /**
     * Public and mutable host for requestStations, read at call time.
     */
    public static String stationsHost = "http://maps.provider.example/";

    /**
     * Stations
     */
    public static Thread requestStations(final ArrayCallback<Station> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestStations : Callback can't be null");
            return null;
        }

        // A new client per call for stationsHost.
        APIClient nexradClient = new APIClient(
                new HostsController(Collections.singletonList(stationsHost)),
                new CredentialStore());

        // Fixed path on that host, with null params.
        return new TextAPIProduct("sites/all/modules/custom/cgt_dashboard/js/drop-pins.json", null).request(nexradClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Top-level stations key holds the array directly.
                    JSONArray stations = object.getJSONArray("stations");
                    // Parsed by the local helper, then wrapped read-only.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(parseStations(stations)));
                } catch (JSONException e) {
                    // A missing key reaches onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * @param stations JSON Array of stations
     * @return An ArrayList of stations
     */
    static List<Station> parseStations(JSONArray stations) {
        // Fresh list per call.
        List<Station> parsedStations = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++) {
            // Non-array elements give null and are skipped.
            JSONArray stationInfo = stations.optJSONArray(i);
            if (stationInfo != null) {
                // Order differs from the nexrad list: here index 1 is latitude and index 2
                // longitude.
                Station.Builder builder = Station.builder(new LatLng(stationInfo.optDouble(1), stationInfo.optDouble(2)));
                // Index 0 is the name.
                builder.name(stationInfo.optString(0, null));
                // The same index 0 also fills the station id.
                builder.stationId(stationInfo.optString(0, null));
                // Index 3 is the priority; optInt gives 0 when it is missing or not numeric.
                builder.priority(stationInfo.optInt(3));
                parsedStations.add(builder.build());
            }
        }
        // May be shorter than the input when elements were skipped.
        return parsedStations;
    }

    /**
     * Public and mutable host for requestLegends, read at call time.
     */
    public static String legendsHost = "http://static.provider.example/";

    /**
     * Legend Products Requester
     */
    public static Thread requestLegends(String productCode,
                                        String productConfig,
                                        final ArrayCallback<Legend> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestProductLegends : Callback can't be null");
            return null;
        }

        // Null and empty product codes are refused.
        if (productCode == null || productCode.isEmpty()) {
            Log.e("VelocityWeatherAPI", "requestProductLegends : productCode == null || productCode.isEmpty()");
            dispatchArrayError(callback, new Throwable("requestProductLegends : productCode == null || productCode.isEmpty()"));
            return null;
        }

        // Null and empty configs are refused.
        if (productConfig == null || productConfig.isEmpty()) {
            Log.e("VelocityWeatherAPI", "requestProductLegends : productConfig == null || productConfig.isEmpty()");
            dispatchArrayError(callback, new Throwable("requestProductLegends : productConfig == null || productConfig.isEmpty()"));
            return null;
        }

        // A code whose first 12 characters follow the shape AAA-AxAAAA-A (letters or digits,
        // literal dashes and a literal lowercase x) is cut to those 12 characters:
        // "ab1-2xcdef-3_extra" becomes "ab1-2xcdef-3". Codes of any other shape pass unchanged.
        if (productCode.matches("([a-zA-Z0-9]{3}-[a-zA-Z0-9]x[a-zA-Z0-9]{4}-[a-zA-Z0-9])(.*)")) {
            // Since the pattern matched the whole string, replaceAll leaves only group 1, the
            // 12-character prefix.
            productCode = productCode.replaceAll("([a-zA-Z0-9]{3}-[a-zA-Z0-9]x[a-zA-Z0-9]{4}-[a-zA-Z0-9])(.*)", "$1");
        }

        // A new client per call for legendsHost.
        APIClient legendClient = new APIClient(
                new HostsController(Collections.singletonList(legendsHost)),
                new CredentialStore());

        // productCode is reassigned above, so the anonymous callback needs this effectively final
        // copy; productConfig is never reassigned and is captured directly.
        final String finalProductCode = productCode;
        // Path is legends/<code>/<config>/legend.json, built with the possibly shortened code.
        return new TextAPIProduct(String.format("legends/%s/%s/legend.json", productCode, productConfig), null).request(legendClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Top-level palettes array.
                    JSONArray palettes = object.getJSONArray("palettes");
                    // The legends carry the shortened code, not the one the caller passed.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(parseLegends(palettes, finalProductCode, productConfig)));
                } catch (JSONException e) {
                    // A missing palettes key reaches onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * Builds one Legend per usable palette, each holding colour/value pairs in entry order.
     */
    static List<Legend> parseLegends(JSONArray palettes, String productCode, String productConfig) {
        // Fresh list per call.
        List<Legend> legends = new ArrayList<>();
        // Failures are caught per palette, so one bad palette never stops the loop.
        for (int i = 0; i < palettes.length(); i++) {
            try {
                // A palette missing "entries", or any entry missing "color" or "value" or with a
                // colour that Color.parseColor rejects, throws here. The catch below then drops that
                // whole palette while the others are still returned.
                JSONArray entries = palettes.getJSONObject(i).getJSONArray("entries");
                // Entries for the current palette only.
                List<Pair<Integer, String>> legendEntries = new ArrayList<>();
                // Entry order is kept.
                for (int j = 0; j < entries.length(); j++) {
                    JSONObject entry = entries.getJSONObject(j);
                    // Colours of any length other than 9, such as "#112233", are skipped without
                    // error while the rest of the palette is kept.
                    String color = entry.getString("color");

                    // "#RRGGBBAA" is reordered to "#AARRGGBB" for Color.parseColor
                    if (color.length() == 9) {
                        // Worked: "#11223344" moves its alpha "44" to the front and becomes
                        // "#44112233", which parseColor reads with alpha 0x44.
                        color = "#" + color.substring(7, 9) + color.substring(1, 7);
                        // The value is read only for kept colours, so a missing value on a skipped
                        // entry does not matter.
                        legendEntries.add(new Pair<>(Color.parseColor(color), entry.getString("value")));
                    }
                }

                // A palette still yields a Legend when none of its colours were 9 characters long;
                // its entry list is then empty.
                legends.add(new Legend(productCode, productConfig, legendEntries));
            } catch (JSONException | IllegalArgumentException ignore) {
            }
        }
        // Palettes dropped by the catch leave no placeholder, so the result can be shorter than
        // palettes.
        return legends;
    }

    /**
     * City queries
     */
    public static Thread requestCities(String name,
                                       final ArrayCallback<Placemark> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        // Only null is refused; an empty name is sent.
        if (name == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Name can't be null");
            dispatchArrayError(callback, new Throwable("requestCities : Name can't be null"));
            return null;
        }

        // Name as a query parameter.
        RequestParams params = new RequestParams();
        params.put("name", name);

        // City name endpoint.
        return new TextAPIProduct("reports/city/name", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Array under city.data.
                    JSONArray data = object.getJSONObject("city").getJSONArray("data");
                    // Read-only list of parsed placemarks.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * Name search narrowed by a country code.
     */
    public static Thread requestCities(String name,
                                       String countryCode,
                                       final ArrayCallback<Placemark> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        // Name checked before the country code.
        if (name == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Name can't be null");
            dispatchArrayError(callback, new Throwable("requestCities : Name can't be null"));
            return null;
        }

        // Only null is refused for the country code.
        if (countryCode == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Country code can't be null");
            dispatchArrayError(callback, new Throwable("requestCities : Country code can't be null"));
            return null;
        }

        // Name plus country_code.
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("country_code", countryCode);

        // Same endpoint as the name-only overload.
        return new TextAPIProduct("reports/city/name", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Array under city.data.
                    JSONArray data = object.getJSONObject("city").getJSONArray("data");
                    // Read-only list of parsed placemarks.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * Nearest cities to a coordinate.
     */
    public static Thread requestCities(LatLng coordinate,
                                       final ArrayCallback<Placemark> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        // Coordinate must be present.
        if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestCities : Coordinate can't be null"));
            return null;
        }

        // Full-precision coordinates.
        RequestParams params = new RequestParams();
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));

        // Nearest-city endpoint.
        return new TextAPIProduct("reports/city/nearest", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Array under city.data.
                    JSONArray data = object.getJSONObject("city").getJSONArray("data");
                    // Read-only list of parsed placemarks.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * Cities inside a polygon given as a list of corner points.
     */
    public static Thread requestCities(List<LatLng> points,
                                       final ArrayCallback<Placemark> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        // A polygon needs at least three vertices, so lists of zero, one or two points are
        // refused.
        if (points == null || points.isEmpty() || points.size() < 3) {
            Log.e("VelocityWeatherAPI", "requestCities : points == null || points.isEmpty() || points.size() < 3");
            dispatchArrayError(callback, new Throwable("requestCities : points == null || points.isEmpty() || points.size() < 3"));
            return null;
        }

        // Longitude comes first: a point at latitude 1.5, longitude 2.25 is written as
        // "2.250000,1.500000", since %f always gives six decimals.
        StringBuilder pointsStr = new StringBuilder(String.format(Locale.US, "%f,%f", points.get(0).longitude, points.get(0).latitude));

        // Each later point is prefixed with |; the first point is not repeated at the end.
        for (int i = 1; i < points.size(); i++) {
            pointsStr.append(String.format(Locale.US, "|%f,%f", points.get(i).longitude, points.get(i).latitude));
        }

        RequestParams params = new RequestParams();
        try {
            // URLEncoder turns "," into "%2C" and "|" into "%7C"; digits, dots and minus signs
            // pass unchanged.
            params.put("shape", URLEncoder.encode(pointsStr.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch does not run in
            // practice; if it did, the request would go out without shape.
            e.printStackTrace();
        }

        // City shape endpoint.
        return new TextAPIProduct("reports/city/shape", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Array under city.data.
                    JSONArray data = object.getJSONObject("city").getJSONArray("data");
                    // Read-only list of parsed placemarks.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    public static Thread requestGeocodeByCityName(String name,
                                                  final ArrayCallback<Placemark> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByCityName : Callback can't be null");
            return null;
        }

        // Only null is refused.
        if (name == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByCityName : Name can't be null");
            dispatchArrayError(callback, new Throwable("requestGeocodeByCityName : Name can't be null"));
            return null;
        }

        RequestParams requestParams = new RequestParams();
        // Name added with add.
        requestParams.add("name", name);

        // Geocode-by-city endpoint.
        return new TextAPIProduct("reports/geocode/city.json", requestParams).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Array under geocode.data.
                    JSONArray data = object.getJSONObject("geocode").getJSONArray("data");
                    // Read-only list of parsed placemarks.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    public static Thread requestGeocodeByIpAddress(final ArrayCallback<Placemark> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByIpAddress : Callback can't be null");
            return null;
        }

        // No parameters are sent; null params.
        return new TextAPIProduct("reports/geocode/ipaddress.json", null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Array under geocode.data.
                    JSONArray data = object.getJSONObject("geocode").getJSONArray("data");
                    // Read-only list of parsed placemarks.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    public static Thread requestGeocodeByZip(int zip,
                                             final ArrayCallback<Placemark> callback) {
        // Null callback is only logged; the zip has no check.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByZip : Callback can't be null");
            return null;
        }

        RequestParams requestParams = new RequestParams();
        // The zip is an int, so it is sent without leading zeros: 501 goes out as "501".
        requestParams.add("zip", String.valueOf(zip));

        // Geocode-by-zip endpoint.
        return new TextAPIProduct("reports/geocode/zip.json", requestParams).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // Array under geocode.data.
                    JSONArray data = object.getJSONObject("geocode").getJSONArray("data");
                    // Read-only list of parsed placemarks.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchArrayError(callback, error);
            }
        });
    }

    public static Thread requestUTCOffset(LatLng coordinate,
                                          Date date,
                                          final Callback<UTCOffset> callback) {
        // Null callback is only logged.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestUTCOffset : Callback can't be null");
            return null;
        }

        // The date is checked before the coordinate.
        if (date == null) {
            Log.e("VelocityWeatherAPI", "requestUTCOffset : stringDate == null || stringDate.isEmpty()");
            dispatchError(callback, new Throwable("requestUTCOffset : Date can't be null"));
            return null;
        }

        // Coordinate checked second.
        if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestUTCOffset : Coordinates can't be null");
            dispatchError(callback, new Throwable("requestUTCOffset : Coordinates can't be null"));
            return null;
        }

        // Five-decimal coordinates in Locale.US form.
        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // utc uses the shared second-precision GMT formatter, not the hour or day formats of the
        // forecast requests.
        params.put("utc", threadDateFormat.get().format(date));

        // UTC offset endpoint.
        return new TextAPIProduct("reports/utcoffset/datetime", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // Reply handed to the parsing helper.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // One object under utc_offset.data.
                    JSONObject data = object.getJSONObject("utc_offset").getJSONObject("data");
                    // Parsed into a single UTCOffset.
                    dispatchResponse(callback, ProductParser.parse(UTCOffset.class, data));
                } catch (JSONException e) {
                    // Parse errors reach onError.
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failure path.
                dispatchError(callback, error);
            }
        });
    }
}

package com.bradanor.velocityweather.Core;
import android.util.Log;

import com.bradanor.velocityweather.Core.Parsers.ProductParser;
import com.bradanor.velocityweather.Core.Products.Observation.Buoy;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Products.Observation.LightningStrike;
import com.bradanor.velocityweather.Core.Products.Observation.LocalStormReport;
import com.bradanor.velocityweather.Core.Products.Observation.Ship;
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

// Request methods for buoy, lightning, ship, CWOP and local storm report data. Each builds its
// query parameters, starts a text product request and passes the parsed result to a callback.
public final class VelocityWeatherAPI {

    /**
     * Used by requests that return lists. On success the list passed to onResponse is
     * unmodifiable, so handlers must copy it before changing it.
     */
    public interface ArrayCallback<T> {
        void onError(Throwable error);

        void onResponse(List<T> response);
    }

    /**
     * Used by requests that return one parsed object or a single value. Exactly one of onError or
     * onResponse is dispatched per started request.
     */
    public interface Callback<T> {
        void onError(Throwable error);

        void onResponse(T response);
    }

    private static final String TAG = "VelocityWeatherAPI";
    /**
     * A single static client is shared by every request in this class.
     */
    private static final IAPIClient apiClient = APIClient.getApiClient();

    // region Buoys
    public static Thread requestBuoy(String station, Callback<Buoy> callback) {
        // With no callback there is nowhere to report an error, so the request is dropped after
        // logging and null is returned. Every request method returns null when validation fails,
        // so callers must check for it before using the Thread.
        if (callback == null) {
            Log.e(TAG, "requestBuoy : Callback can't be null");
            return null;
        }
        // An empty station is rejected because it would leave an empty path segment. The id is put
        // into the path as given, with no encoding here.
        if (station == null || station.isEmpty()) {
            Log.e(TAG, "requestBuoy : stationId == null || stationId.isEmpty()");
            dispatchError(callback, new Throwable("requestBuoy : stationId == null || stationId.isEmpty()"));
            return null;
        }
        // Null params: the station id in the path is the only input.
        return new TextAPIProduct(String.format("reports/buoy/station/%s.json", station), null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // The response is assumed to be a JSONObject. A different type throws
                // ClassCastException, which the JSONException handler below does not catch.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // A missing "buoys" or "data" key throws JSONException, and the callback
                    // receives it through onError instead of a partial result.
                    JSONObject data = response.getJSONObject("buoys").getJSONObject("data");
                    dispatchResponse(callback, ProductParser.parse(Buoy.class, data));
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        });
    }

    public static Thread requestBuoys(ArrayCallback<Buoy> callback) {
        if (callback == null) {
            Log.e(TAG, "requestBuoys : Callback can't be null");
            return null;
        }
        RequestParams params = new RequestParams();
        return new TextAPIProduct("reports/buoy/all", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONObject("buoys").getJSONArray("data");
                    // Wrapping in an unmodifiable list stops callbacks from changing the parsed
                    // list.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Buoy.class, array)));
                } catch (JSONException ex) {
                    dispatchArrayError(callback, ex);
                }
            }

            @Override
            public void onError(Throwable error) {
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
        if (callback == null) {
            Log.e(TAG, "requestLightningStrikes : Callback can't be null");
            return null;
        }

        if (northWest == null) {
            Log.e(TAG, "requestLightningStrikes : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestLightningStrikes : North-West coordinate can't be null"));
            return null;
        }
        if (southEast == null) {
            Log.e(TAG, "requestLightningStrikes : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestLightningStrikes : South-East coordinate can't be null"));
            return null;
        }

        double eastLongitude = southEast.longitude;
        double westLongitude = northWest.longitude;

        // When the west edge is east of the east edge, the box crosses the antimeridian. Only one
        // side of it is requested, and the smaller of the two distances from ±180 picks which.
        // With north-west longitude 175 and south-east -150, the distances are 30 and 5, so west
        // becomes -179.999 and the request covers -179.999..-150. With 150 and -175, the distances
        // are 5 and 30, so east becomes 179.999 and the request covers 150..179.999. On a tie (170
        // and -170) the eastern limit is clamped.
        if (northWest.longitude > southEast.longitude) {
            // The box wraps across the antimeridian: keep only the wider of its two sides
            if (Math.abs(-180 - southEast.longitude) > Math.abs(northWest.longitude - 180))
                westLongitude = -179.999;
            else
                eastLongitude = 179.999;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(westLongitude));
        params.put("e_lon", Double.toString(eastLongitude));
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));
        // Lightning times include milliseconds, but local storm report times do not. The UTC zone
        // matches the literal 'Z' suffix, and Locale.US keeps the digits ASCII. A new
        // SimpleDateFormat is built per call because instances are not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Null dates are optional, and the bound is simply not sent.
        if (startDate != null)
            params.put("time_start", dateFormat.format(startDate));
        if (endDate != null)
            params.put("time_end", dateFormat.format(endDate));

        // Request
        return new TextAPIProduct("reports/lightning/region.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONObject("lightning").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(LightningStrike.class, array)));
                } catch (JSONException e) {
                    // Parse failures are also logged as a warning here before the error is passed
                    // on.
                    Log.w(TAG, "requestLightningStrikes : Error getting lightning data");
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * No time bounds: only the box is sent.
     */
    public static Thread requestLightningStrikes(LatLng northWest,
                                   LatLng southEast,
                                   ArrayCallback<LightningStrike> callback) {
        return requestLightningStrikes(northWest, southEast, null, null, callback);
    }

    public static Thread requestLightningStrikes(ArrayCallback<LightningStrike> callback) {
        // Default box covers the whole globe. The east edge is 179.999 rather than 180, so the
        // west > east antimeridian branch is never taken for these values.
        return requestLightningStrikes(new LatLng(90d, -180d), new LatLng(-90d, 179.999), null, null, callback);
    }

    public static Thread requestLightningStrikesCount(LatLng northWest,
                                        LatLng southEast,
                                        Callback<Integer> callback) {
        if (callback == null) {
            Log.e(TAG, "requestLightningStrikesCount : Callback can't be null");
            return null;
        }

        if (northWest == null) {
            Log.e(TAG, "requestLightningStrikesCount : North-West coordinate can't be null");
            dispatchError(callback, new Throwable("requestLightningStrikesCount : North-West coordinate can't be null"));
            return null;
        }
        if (southEast == null) {
            Log.e(TAG, "requestLightningStrikesCount : South-East coordinate can't be null");
            dispatchError(callback, new Throwable("requestLightningStrikesCount : South-East coordinate can't be null"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // These longitudes go out exactly as given, with no antimeridian adjustment as in the
        // other box requests. A box where west > east reaches the service unchanged.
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
                    JSONObject object = response.getJSONObject("lightning");
                    JSONObject data = object.getJSONObject("data");
                    // getInt throws JSONException when "count" is missing or not numeric. That
                    // failure goes to onError, so the callback never receives a default of 0.
                    dispatchResponse(callback, data.getInt("count"));
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        });
    }
    // endregion

    // region Ships
    // Get all ships
    public static Thread requestShips(ArrayCallback<Ship> callback) {
        if (callback == null) {
            Log.e(TAG, "requestShips : Callback can't be null.");
            return null;
        }
        RequestParams params = new RequestParams();
        return new TextAPIProduct("reports/ship/all", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONObject("ships").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Ship.class, array)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        });
    }

    // Bounding box search
    public static Thread requestShips(LatLng northWest,
                        LatLng southEast,
                        ArrayCallback<Ship> callback) {
        if (callback == null) {
            Log.e(TAG, "requestShips : Callback can't be null.");
            return null;
        }

        if (northWest == null) {
            Log.e(TAG, "requestShips : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestShips : North-West coordinate can't be null"));
            return null;
        }
        if (southEast == null) {
            Log.e(TAG, "requestShips : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestShips : South-East coordinate can't be null"));
            return null;
        }

        double eastLongitude = southEast.longitude;
        double westLongitude = northWest.longitude;

        // Same antimeridian rule as the lightning request. When northWest.longitude >
        // southEast.longitude, one edge is clamped to ±179.999 and the other side of the box is
        // not requested.
        if (northWest.longitude > southEast.longitude) {
            // The box wraps across the antimeridian: keep only the wider of its two sides
            if (Math.abs(-180 - southEast.longitude) > Math.abs(northWest.longitude - 180))
                westLongitude = -179.999;
            else
                eastLongitude = 179.999;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(westLongitude));
        params.put("e_lon", Double.toString(eastLongitude));
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));

        // Request
        return new TextAPIProduct("reports/ship/region", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONObject("ships").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Ship.class, array)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        });
    }

    // Radius search
    public static Thread requestShips(LatLng coordinate, float radius, ArrayCallback<Ship> callback) {
        if (callback == null) {
            Log.e(TAG, "requestShips : Callback can't be null.");
            return null;
        }

        if (coordinate == null) {
            Log.e(TAG, "requestShips : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestShips : Coordinate can't be null"));
            return null;
        }

        // Zero is accepted, and only negative values are rejected. The float is widened to double
        // for the parameter, so 2.5f goes out as "2.5".
        if (radius < 0) {
            Log.e(TAG, "requestShips : Radius can't be < 0");
            dispatchArrayError(callback, new Throwable("requestShips : Radius can't be < 0"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Double.toString does not depend on locale, so the separator is always '.'.
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));
        params.put("radius", Double.toString(radius));

        // Request
        return new TextAPIProduct("reports/ship/radius", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONObject("ships").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Ship.class, array)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        });
    }

    // Nearest search
    public static Thread requestShip(LatLng coordinate, Callback<Ship> callback) {
        if (callback == null) {
            Log.e(TAG, "requestShip : Callback can't be null");
            return null;
        }
        if (coordinate == null) {
            Log.e(TAG, "requestShip : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestShip : Coordinate can't be null"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));

        // Request
        return new TextAPIProduct("reports/ship/nearest", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // Nearest search expects "data" to be a single object, not an array. An array
                    // there raises JSONException.
                    JSONObject object = response.getJSONObject("ships").getJSONObject("data");
                    dispatchResponse(callback, ProductParser.parse(Ship.class, object));
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        });
    }
    // endregion

    // region CWOP endpoints
    public static Thread requestCWOP(LatLng coordinate, Callback<Condition> callback) {
        if (callback == null) {
            Log.e(TAG, "requestCWOP : Callback can't be null");
            return null;
        }
        if (coordinate == null) {
            Log.e(TAG, "requestCWOP : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestCWOP : Coordinate can't be null"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Locale.US forces a '.' decimal separator, whatever the device locale. Five decimals
        // round the coordinate, so 12.3456789 becomes "12.34568".
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        // Request
        return new TextAPIProduct("reports/cwop/nearest.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // CWOP responses are read from "cwops" → "data" as a single object, for both
                    // the nearest and the radius requests.
                    JSONObject object = response.getJSONObject("cwops").getJSONObject("data");
                    dispatchResponse(callback, ProductParser.parse(Condition.class, object));
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        });
    }

    public static Thread requestCWOP(LatLng coordinate, float radius, Callback<Condition> callback) {
        if (callback == null) {
            Log.e(TAG, "requestCWOP : Callback can't be null");
            return null;
        }
        if (coordinate == null) {
            Log.e(TAG, "requestCWOP : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestCWOP : Coordinate can't be null"));
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // A negative radius is sent as its absolute value, so -5 becomes "5.00000". The ship
        // radius search rejects a negative radius instead.
        params.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));

        // Request
        return new TextAPIProduct("reports/cwop/radius.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    JSONObject object = response.getJSONObject("cwops").getJSONObject("data");
                    dispatchResponse(callback, ProductParser.parse(Condition.class, object));
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        });
    }

    /**
     * Station lookup takes a non-empty id, and null or "" is reported through onError.
     */
    public static Thread requestCWOP(String station, Callback<Condition> callback) {
        if (callback == null) {
            Log.e(TAG, "requestCWOP : Callback can't be null");
            return null;
        }
        if (station == null || station.isEmpty()) {
            Log.e(TAG, "requestCWOP : station == null || station.isEmpty()");
            dispatchError(callback, new Throwable("requestCWOP : station == null || station.isEmpty()"));
            return null;
        }
        return new TextAPIProduct(String.format("reports/cwop/station/%s.json", station), null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    JSONObject object = response.getJSONObject("cwops").getJSONObject("data");
                    dispatchResponse(callback, ProductParser.parse(Condition.class, object));
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchError(callback, error);
            }
        });
    }
    // endregion

    // region Local storm reports
    public static Thread requestLocalStormReports(Date startDate,
                                    Date endDate,
                                    ArrayCallback<LocalStormReport> callback) {
        if (callback == null) {
            Log.e(TAG, "requestLocalStormReports : Callback can't be null");
            return null;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        // Local storm report times are sent to whole seconds, with no milliseconds, in UTC. A null
        // start or end leaves that bound out of the request entirely.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (startDate != null)
            params.put("time_start", dateFormat.format(startDate));
        if (endDate != null)
            params.put("time_end", dateFormat.format(endDate));

        // Request
        return new TextAPIProduct("reports/lsr/all", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONObject("lsrs").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(LocalStormReport.class, array)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        });
    }

    public static Thread requestLocalStormReports(ArrayCallback<LocalStormReport> callback) {
        // The cast to Date is required. With two bare nulls the call would match both the (Date,
        // Date, callback) and the (LatLng, LatLng, callback) overloads and would not compile.
        return requestLocalStormReports((Date) null, null, callback);
    }

    public static Thread requestLocalStormReports(LatLng northWest,
                                    LatLng southEast,
                                    Date startDate,
                                    Date endDate,
                                    ArrayCallback<LocalStormReport> callback) {
        if (callback == null) {
            Log.e(TAG, "requestLocalStormReports : Callback can't be null.");
            return null;
        }

        if (northWest == null) {
            Log.e(TAG, "requestLocalStormReports : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestLocalStormReports : North-West coordinate can't be null"));
            return null;
        }
        if (southEast == null) {
            Log.e(TAG, "requestLocalStormReports : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestLocalStormReports : South-East coordinate can't be null"));
            return null;
        }

        double eastLongitude = southEast.longitude;
        double westLongitude = northWest.longitude;

        // Same antimeridian rule as the lightning request. A box crossing ±180 is reduced to the
        // side picked by the distance comparison, so reports on the other side are not returned.
        if (northWest.longitude > southEast.longitude) {
            // The box wraps across the antimeridian: keep only the wider of its two sides
            if (Math.abs(-180 - southEast.longitude) > Math.abs(northWest.longitude - 180))
                westLongitude = -179.999;
            else
                eastLongitude = 179.999;
        }

        // Create net parameters
        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(westLongitude));
        params.put("e_lon", Double.toString(eastLongitude));
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));
        // A new formatter is built for each call, pinned to UTC so the 'Z' suffix is accurate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (startDate != null)
            params.put("time_start", dateFormat.format(startDate));
        if (endDate != null)
            params.put("time_end", dateFormat.format(endDate));

        // Request
        return new TextAPIProduct("reports/lsr/region", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONObject("lsrs").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(LocalStormReport.class, array)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable error) {
                dispatchArrayError(callback, error);
            }
        });
    }

    /**
     * Box-only variant with no time bounds.
     */
    public static Thread requestLocalStormReports(LatLng northWest,
                                    LatLng southEast,
                                    ArrayCallback<LocalStormReport> callback) {
        return requestLocalStormReports(northWest, southEast, null, null, callback);
    }
    // endregion

}

package com.bradanor.velocityweather.Core;
import android.text.TextUtils;
import android.util.Log;

import com.bradanor.velocityweather.Core.Parsers.ProductParser;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Products.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.Products.ShearMarker;
import com.bradanor.velocityweather.Core.Products.StormVectors.StormVector;
import com.google.android.gms.maps.model.LatLng;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VelocityWeatherAPI contains methods to retrieve VelocityWeather Products.
 * <p>
 * Products are returned through one of the {@link ArrayCallback} or the {@link Callback} with the desired
 * Type.
 */
public final class VelocityWeatherAPI
{
    // The client used to make all requests.
    private static final IAPIClient apiClient = APIClient.getApiClient();

    /**
     * The callback interface for a Single product's callback
     *
     * @param <T> the type this interface's Products should use
     */
    public interface Callback<T>
    {
        void onResponse(T product);

        void onError(Throwable t);
    }

    /**
     * The callback interface for an Array of product's callback
     *
     * @param <T> the type this interface's Products should use
     */
    public interface ArrayCallback<T>
    {
        void onResponse(List<T> products);

        void onError(Throwable t);
    }

    /**
     * Returns the METAR Observations for the specified coordinate
     *
     * @param coord    The Coordinate.
     * @param maxAge   the maximum age.
     * @param callback The callback
     */
    public static Thread requestMETAR(final LatLng coord, final int maxAge, final Callback<Condition> callback)
    {
        // A null callback leaves nothing to report to, so the request is only logged and null is
        // returned. Every request method here behaves the same way.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (coord == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestMETAR : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // Locale.US forces a '.' decimal separator whatever the device locale. Five decimals
        // round, e.g. 12.3456789 becomes "12.34568".
        params.put("lon", String.format(Locale.US, "%.5f", coord.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coord.latitude));
        // The nearest-station lookup always sends a fixed search radius of 500. Only max_age
        // varies between this overload and the next.
        params.put("within_radius", "500");
        // maxAge is sent as given, including zero or negative values. The earthquake requests
        // differ and drop non-positive ages.
        params.put("max_age", String.valueOf(maxAge));

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/nearest.json", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                // The response object is cast to JSONObject, so any other type reaching here fails
                // outside the JSONException handling below.
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    // The expected shape is {"metars": {"data": {...}}}. A missing key throws
                    // JSONException, which is routed to onError, never to onResponse.
                    JSONObject metars = data.getJSONObject("metars");
                    JSONObject rawData = metars.getJSONObject("data");

                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (coord == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestMETAR : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coord.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coord.latitude));
        params.put("within_radius", "500");

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/nearest.json", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("metars");
                    JSONObject rawData = metars.getJSONObject("data");

                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (coord == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestMETAR : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coord.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coord.latitude));
        // The sign of the radius is dropped before sending, e.g. -25 is sent as "25.00000". This
        // overload uses "radius" and the radius endpoint instead of the fixed within_radius.
        params.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));
        params.put("max_age", String.valueOf(maxAge));

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/radius.json", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("metars");
                    JSONObject rawData = metars.getJSONObject("data");

                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (coord == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestMETAR : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coord.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coord.latitude));
        // As above, a negative radius is sent as its absolute value rather than rejected.
        params.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/radius.json", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("metars");
                    JSONObject rawData = metars.getJSONObject("data");

                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }
        else if (station == null || station.isEmpty())
        {
            Log.e("VelocityWeatherAPI", "requestMETAR : station == null || station.isEmpty()");
            dispatchError(callback, new Throwable("requestMETAR : station == null || station.isEmpty()"));
            return null;
        }
        // No parameters for a station request
        RequestParams params = null;

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/metar/station/" + station + ".json", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("metars");
                    JSONObject rawData = metars.getJSONObject("data");

                    dispatchResponse(callback, ProductParser.parse(Condition.class, rawData));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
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
        // -1 is not positive, so max_age is omitted and the server applies no age filter from this
        // side.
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Callback can't be null");
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // min_magnitude 0 is always sent, so no earthquake is excluded by magnitude from this
        // side.
        params.put("min_magnitude", "0");
        // Zero and negative ages mean "no limit" here, so the parameter is left out rather than
        // sent.
        if (maxAge > 0)
        {
            params.put("max_age", maxAge);
        }

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/earthquake/all", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("earthquakes");
                    // Earthquake responses carry an array under data, unlike the single METAR
                    // object. The parsed list is wrapped read-only before it reaches the callback.
                    JSONArray rawData = metars.getJSONArray("data");

                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Earthquake.class, rawData)));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                dispatchError(callback, t);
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
        // -1 disables the max_age filter, as in the whole-earth overload.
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Callback can't be null.");
            return null;
        }
        else if (northWest == null)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : North-West coordinate can't be null");
            dispatchError(callback, new Throwable("requestEarthquakes : North-West coordinate can't be null"));
            return null;
        }
        else if (southEast == null)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : South-East coordinate can't be null");
            dispatchError(callback, new Throwable("requestEarthquakes : South-East coordinate can't be null"));
            return null;
        }

        // When the region crosses the antimeridian, clamp the side closer to it
        double eastLon = southEast.longitude;
        double westLon = northWest.longitude;
        // West greater than east only happens when the box wraps past 180. A normal box such as
        // -100..-80 skips this block and is sent unchanged.
        if (northWest.longitude > southEast.longitude)
        {
            // On a tie, such as 170 and -170 (10 each), the else branch runs. East becomes 179.999
            // and the box is 170..179.999. Only one side of the wrap is ever requested.
            if (Math.abs(-180 - (southEast.longitude)) > Math.abs((northWest.longitude) - 180))
            {
                // Using -179.999 rather than -180 keeps the value strictly inside the longitude
                // range.
                westLon = -179.999;
            }
            else
            {
                eastLon = 179.999;
            }
        }

        // Parameters
        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(westLon));
        params.put("e_lon", Double.toString(eastLon));
        // Latitudes pass through untouched. Only longitudes are adjusted for wrap-around.
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));
        params.put("min_magnitude", "0");
        if (maxAge > 0)
        {
            params.put("max_age", maxAge);
        }

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/earthquake/region", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("earthquakes");
                    JSONArray rawData = metars.getJSONArray("data");

                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Earthquake.class, rawData)));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                dispatchError(callback, t);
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
        // -1 disables the max_age filter, as in the other earthquake overloads.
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Callback can't be null.");
            return null;
        }
        else if (coord == null)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestEarthquakes : Coordinate can't be null"));
            return null;
        }
        else if (radius < 0)
        {
            Log.e("VelocityWeatherAPI", "requestEarthquakes : Radius can't be < 0");
            dispatchError(callback, new Throwable("requestEarthquakes : Radius can't be < 0"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        params.put("lat", Double.toString(coord.latitude));
        params.put("lon", Double.toString(coord.longitude));
        // The radius is widened from float to double, so the text may show float rounding, e.g.
        // 0.1f becomes "0.10000000149011612".
        params.put("radius", Double.toString(radius));
        params.put("min_magnitude", "0");
        if (maxAge > 0)
        {
            params.put("max_age", maxAge);
        }

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/earthquake/radius", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("earthquakes");
                    JSONArray rawData = metars.getJSONArray("data");

                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Earthquake.class, rawData)));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                dispatchError(callback, t);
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
        // Only the instance time is forwarded. No valid time is sent for this overload.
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
        // The Date is turned into the text form used in the request path through a per-thread
        // formatter.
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
        // Validation order decides which error is reported first: callback, then product, then
        // config, then timestamp, then coordinate.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestPointQuery : Callback can't be null");
            return null;
        }
        else if (TextUtils.isEmpty(product))
        {
            Log.e("VelocityWeatherAPI", "requestPointQuery : TextUtils.isEmpty(productCode)");
            dispatchError(callback, new Throwable("requestPointQuery : TextUtils.isEmpty(productCode)"));
            return null;
        }
        else if (TextUtils.isEmpty(config))
        {
            Log.e("VelocityWeatherAPI", "requestPointQuery : TextUtils.isEmpty(productConfig)");
            dispatchError(callback, new Throwable("requestPointQuery : TextUtils.isEmpty(productConfig)"));
            return null;
        }
        else if (TextUtils.isEmpty(timestamp))
        {
            Log.e("VelocityWeatherAPI", "requestPointQuery : TextUtils.isEmpty(time)");
            dispatchError(callback, new Throwable("requestPointQuery : TextUtils.isEmpty(time)"));
            return null;
        }
        else if (Coordinate == null)
        {
            Log.e("VelocityWeatherAPI", "requestPointQuery : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestPointQuery : Coordinate can't be null"));
            return null;
        }

        // Parameters
        RequestParams params = new RequestParams();
        params.add("lat", Double.toString(Coordinate.latitude));
        params.add("lon", Double.toString(Coordinate.longitude));
        // validTime is optional. Null and "" both leave the parameter out.
        if (!TextUtils.isEmpty(validTime))
        {
            params.add("valid_time", validTime);
        }

        // REST Call
        TextAPIProduct apiProduct = new TextAPIProduct(String.format("point/%s/%s/%s.json", product, config, timestamp), params);
        return apiProduct.request(VelocityWeatherAPI.apiClient,
                new APIProduct.Callback()
                {
                    @Override
                    public void onResponse(Object object)
                    {
                        handleResponse((JSONObject) object);
                    }

                    public void handleResponse(JSONObject data)
                    {
                        PointQuery query = ProductParser.parse(PointQuery.class, data);
                        // The product alias is copied onto the result so the caller can tell which
                        // product a query belongs to.
                        query.productCode = product;
                        dispatchResponse(callback, query);
                    }

                    @Override
                    public void onError(Throwable t)
                    {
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
        // A null date means no "from" filter, so all shear markers are requested.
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestShearMarkers : Callback can't be null");
            return null;
        }

        // Optional Parameters
        RequestParams params = new RequestParams();
        if (filterDate != null)
        {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
            // format has hour precision only, so minutes and seconds are dropped, e.g. 14:37 UTC
            // becomes hour "14Z".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
            // The formatter is fixed to UTC so the trailing 'Z' is accurate regardless of the
            // device time zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            params.put("from", sdf.format(filterDate));
        }

        // REST Call
        TextAPIProduct product = new TextAPIProduct("reports/shear_marker/all", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("shear_markers");
                    JSONArray rawData = metars.getJSONArray("data");

                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(ShearMarker.class, rawData)));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                dispatchError(callback, t);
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestShearMarkerInstances : Callback can't be null");
            return null;
        }

        // REST Call
        TextAPIProduct product = new TextAPIProduct("reports/shear_marker/instances", null);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("shear_marker_instances");
                    JSONArray rawData = metars.getJSONArray("data");

                    // Create the list of instances ourself
                    List<ShearMarker.Instance> instances = new ArrayList<>();
                    for (int i = 0; i < rawData.length(); ++i)
                    {
                        // Entries for which optString yields null are skipped rather than failing
                        // the whole response. The remaining instances keep the server's order.
                        String instanceDate = rawData.optString(i, null);
                        if (instanceDate != null)
                        {
                            instances.add(ShearMarker.Instance.builder()
                                    .timestamp(instanceDate)
                                    .build());
                        }
                    }

                    // The instance list is exposed read-only, like the other array responses.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(instances));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                dispatchError(callback, t);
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        // extended=1 is sent on both storm vector requests.
        params.put("extended", "1");

        // REST call
        TextAPIProduct product = new TextAPIProduct("reports/stormvector/baron/all.json", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("stormvectors");
                    JSONArray rawData = metars.getJSONArray("data");

                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, rawData)));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                dispatchError(callback, t);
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
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");
            return null;
        }
        else if (radius < 1)
        {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : radius can't be < 1");
            dispatchError(callback, new Throwable("requestBaronStormVectors : radius can't be < 1"));
            return null;
        }
        else if (coord == null)
        {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestBaronStormVectors : Coordinate can't be null"));
            return null;
        }
        // Parameters
        RequestParams params = new RequestParams();
        params.put("lat", Double.toString(coord.latitude));
        params.put("lon", Double.toString(coord.longitude));
        // The radius is an int here and is sent without decimals, e.g. 50 becomes "50".
        params.put("radius", Integer.toString(radius));
        params.put("extended", "1");

        // REST call
        TextAPIProduct product = new TextAPIProduct("stormvector/baron/radius", params);
        return product.request(apiClient, new APIProduct.Callback()
        {
            @Override
            public void onResponse(Object object)
            {
                handleResponse((JSONObject) object);
            }

            public void handleResponse(JSONObject data)
            {
                try
                {
                    JSONObject metars = data.getJSONObject("stormvectors");
                    JSONArray rawData = metars.getJSONArray("data");

                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(StormVector.class, rawData)));
                }
                catch (JSONException e)
                {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t)
            {
                dispatchError(callback, t);
            }
        });
    }

    //</editor-fold>
}

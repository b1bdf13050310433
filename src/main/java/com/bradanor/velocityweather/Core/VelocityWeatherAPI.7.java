package com.bradanor.velocityweather.Core;

import android.graphics.Color;
import android.util.Log;
import android.util.Pair;

import com.bradanor.velocityweather.Core.Parsers.ProductParser;
import com.bradanor.velocityweather.Core.Products.Legend;
import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Products.Miscellaneous.UTCOffset;
import com.bradanor.velocityweather.Core.Products.Observation.Station;
import com.bradanor.velocityweather.Core.Products.Tropical.TropicalCyclone;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>The Base class to interact with Velocity weather products request</h1>
 * <p>
 */
@SuppressWarnings("unused")
public final class VelocityWeatherAPI {
    /**
     * Shared client used by every request that does not build its own host-specific client.
     */
    private static final IAPIClient apiClient = APIClient.getApiClient();

    /**
     * Tropical History
     */
    public static Thread requestTropicalHistories(int maxAge,
                                                  final ArrayCallback<TropicalCyclone.History> callback) {
        // With no callback there is nowhere to report to, so the failure is only logged and null
        // is returned. Every request method begins with this check.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestTropicalHistories : Callback can't be null");
            return null;
        }

        // For invalid input the error goes to the callback and null is still returned, so callers
        // must handle a null thread as well as the error callback.
        if (maxAge < 0) {
            Log.e("VelocityWeatherAPI", "requestTropicalHistories : maxAge can't be < 0");
            dispatchArrayError(callback, new Throwable("requestTropicalHistories : maxAge can't be < 0"));
            return null;
        }

        final RequestParams params = new RequestParams();
        // maxAge is sent as the "max_age" query value. Zero is allowed.
        params.put("max_age", Integer.toString(maxAge));

        return new TextAPIProduct("reports/tropical/tropical_history/us/all.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                // The response is cast to JSONObject. A reply of any other type throws
                // ClassCastException here rather than reaching onError.
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // The reply must be an object holding "tropical_history", which holds a "data"
                    // array. Any missing level is reported through onError.
                    JSONArray data = object.getJSONObject("tropical_history").getJSONArray("data");
                    // The list handed to the callback is unmodifiable, and callers must copy it
                    // before changing it.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(TropicalCyclone.History.class, data)));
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
     * Tropical Cones
     */
    public static Thread requestTropicalCones(int maxAge,
                                              final ArrayCallback<TropicalCyclone.Cone> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestTropicalCones : Callback can't be null");
            return null;
        }

        if (maxAge < 0) {
            Log.e("VelocityWeatherAPI", "requestTropicalCones : maxAge can't be < 0");
            dispatchArrayError(callback, new Throwable("requestTropicalCones : maxAge can't be < 0"));
            return null;
        }

        final RequestParams params = new RequestParams();
        params.put("max_age", Integer.toString(maxAge));

        return new TextAPIProduct("reports/tropical/cone_forecast/us/all.json", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // The cone data sits under "cone_forecast" instead of "tropical_history". The
                    // rest of the handling matches the tropical history request.
                    JSONArray data = object.getJSONObject("cone_forecast").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(TropicalCyclone.Cone.class, data)));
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
     * Nexrad Stations
     */
    public static Thread requestNexradStations(final ArrayCallback<Station> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNexradStations : Callback can't be null");
            return null;
        }

        // This request goes to its own host with a new credential store rather than the shared
        // apiClient. The feed is therefore fetched without the client's stored credentials.
        APIClient nexradClient = new APIClient(
                new HostsController(Collections.singletonList("http://www.stations.example/")),
                new CredentialStore());

        return new TextAPIProduct("sites/all/modules/custom/cgt_threatnet/text-products/nexradprod/js/nexrad.json", null).request(nexradClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // The station list is the top-level "NEXRAD" array. Its entries are parsed by
                    // parseNexradStations.
                    JSONArray stations = object.getJSONArray("NEXRAD");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(parseNexradStations(stations)));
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
     * @param nexradStations JSON Array of nexrad stations
     * @return An ArrayList of nexrad stations
     */
    static List<Station> parseNexradStations(JSONArray nexradStations) {
        List<Station> stations = new ArrayList<>();
        for (int i = 0; i < nexradStations.length(); i++) {
            // Entries that are not arrays are skipped silently, so the result may be shorter than
            // the input and may be empty.
            JSONArray stationInfo = nexradStations.optJSONArray(i);
            if (stationInfo != null) {
                // Each entry is a JSON array ordered as [name, longitude, latitude], so index 2
                // goes in as latitude and index 1 as longitude. A missing or non-numeric
                // coordinate becomes NaN through optDouble rather than failing the entry.
                Station.Builder builder = Station.builder(new LatLng(stationInfo.optDouble(2), stationInfo.optDouble(1)));
                builder.name(stationInfo.optString(0, null));
                stations.add(builder.build());
            }
        }
        return stations;
    }

    /**
     * Stations
     */
    public static Thread requestStations(final ArrayCallback<Station> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestStations : Callback can't be null");
            return null;
        }

        // This uses a separate single-host client as well, not the shared apiClient.
        APIClient nexradClient = new APIClient(
                new HostsController(Collections.singletonList("http://maps.provider.example/")),
                new CredentialStore());

        return new TextAPIProduct("sites/all/modules/custom/cgt_dashboard/js/drop-pins.json", null).request(nexradClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    // The stations are read from the top-level "stations" array.
                    JSONArray stations = object.getJSONArray("stations");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(parseStations(stations)));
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
     * @param stations JSON Array of stations
     * @return An ArrayList of stations
     */
    static List<Station> parseStations(JSONArray stations) {
        List<Station> parsedStations = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++) {
            JSONArray stationInfo = stations.optJSONArray(i);
            if (stationInfo != null) {
                // Unlike the NEXRAD feed, these entries put latitude at index 1 and longitude at
                // index 2. Index 3 holds the priority, which is 0 when absent.
                Station.Builder builder = Station.builder(new LatLng(stationInfo.optDouble(1), stationInfo.optDouble(2)));
                builder.name(stationInfo.optString(0, null));
                builder.stationId(stationInfo.optString(0, null));
                builder.priority(stationInfo.optInt(3));
                parsedStations.add(builder.build());
            }
        }
        return parsedStations;
    }

    /**
     * Legend Products Requester
     */
    public static Thread requestLegends(String productCode,
                                        String productConfig,
                                        final ArrayCallback<Legend> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestProductLegends : Callback can't be null");
            return null;
        }

        if (productCode == null || productCode.isEmpty()) {
            Log.e("VelocityWeatherAPI", "requestProductLegends : productCode == null || productCode.isEmpty()");
            dispatchArrayError(callback, new Throwable("requestProductLegends : productCode == null || productCode.isEmpty()"));
            return null;
        }

        if (productConfig == null || productConfig.isEmpty()) {
            Log.e("VelocityWeatherAPI", "requestProductLegends : productConfig == null || productConfig.isEmpty()");
            dispatchArrayError(callback, new Throwable("requestProductLegends : productConfig == null || productConfig.isEmpty()"));
            return null;
        }

        // A code that starts with the pattern, for example "abc-1x2345-6extra", is cut back to its
        // first ten characters "abc-1x2345-6". The legend is then looked up by that shortened
        // code.
        if (productCode.matches("([a-zA-Z0-9]{3}-[a-zA-Z0-9]x[a-zA-Z0-9]{4}-[a-zA-Z0-9])(.*)")) {
            productCode = productCode.replaceAll("([a-zA-Z0-9]{3}-[a-zA-Z0-9]x[a-zA-Z0-9]{4}-[a-zA-Z0-9])(.*)", "$1");
        }

        // Legends are fetched from a separate static host through a client built for this call
        // alone.
        APIClient legendClient = new APIClient(
                new HostsController(Collections.singletonList("http://static.provider.example/")),
                new CredentialStore());

        // The local copy is needed because productCode is reassigned above, and the anonymous
        // callback can only capture effectively final variables.
        final String finalProductCode = productCode;
        // productCode and productConfig are placed into the path as they are, so a value
        // containing "/" changes which path is requested.
        return new TextAPIProduct(String.format("legends/%s/%s/legend.json", productCode, productConfig), null).request(legendClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    JSONArray palettes = object.getJSONArray("palettes");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(parseLegends(palettes, finalProductCode, productConfig)));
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

    static List<Legend> parseLegends(JSONArray palettes, String productCode, String productConfig) {
        List<Legend> legends = new ArrayList<>();
        for (int i = 0; i < palettes.length(); i++) {
            try {
                // A palette missing "entries", or any entry missing "color" or "value", throws
                // here. The catch below then drops that whole palette while the others are still
                // returned.
                JSONArray entries = palettes.getJSONObject(i).getJSONArray("entries");
                List<Pair<Integer, String>> legendEntries = new ArrayList<>();
                for (int j = 0; j < entries.length(); j++) {
                    JSONObject entry = entries.getJSONObject(j);
                    String color = entry.getString("color");

                    // "#RRGGBBAA" is reordered to "#AARRGGBB" for Color.parseColor
                    if (color.length() == 9) {
                        // For example "#FF000080" becomes "#80FF0000", which is red at about half
                        // alpha.
                        color = "#" + color.substring(7, 9) + color.substring(1, 7);
                        legendEntries.add(new Pair<>(Color.parseColor(color), entry.getString("value")));
                    }
                }

                // The same code and config are stamped on every legend, one per palette that
                // parsed without error.
                legends.add(new Legend(productCode, productConfig, legendEntries));
            } catch (JSONException ignore) {
            }
        }
        return legends;
    }

    /**
     * City queries
     */
    public static Thread requestCities(String name,
                                       final ArrayCallback<Placemark> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        // An empty name is accepted and passed on. Only null is rejected.
        if (name == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Name can't be null");
            dispatchArrayError(callback, new Throwable("requestCities : Name can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        params.put("name", name);

        return new TextAPIProduct("reports/city/name", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    JSONArray data = object.getJSONObject("city").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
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
     * Same as the name lookup, but it also sends "country_code" to narrow the match. Neither value
     * may be null.
     */
    public static Thread requestCities(String name,
                                       String countryCode,
                                       final ArrayCallback<Placemark> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        if (name == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Name can't be null");
            dispatchArrayError(callback, new Throwable("requestCities : Name can't be null"));
            return null;
        }

        if (countryCode == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Country code can't be null");
            dispatchArrayError(callback, new Throwable("requestCities : Country code can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("country_code", countryCode);

        return new TextAPIProduct("reports/city/name", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    JSONArray data = object.getJSONObject("city").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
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
     * Finds the nearest cities. lat and lon are sent in Double.toString form, not with a fixed
     * precision.
     */
    public static Thread requestCities(LatLng coordinate,
                                       final ArrayCallback<Placemark> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestCities : Coordinate can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));

        return new TextAPIProduct("reports/city/nearest", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    JSONArray data = object.getJSONObject("city").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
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

    public static Thread requestCities(List<LatLng> points,
                                       final ArrayCallback<Placemark> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        // At least three points are required so the shape can enclose an area. The null and empty
        // tests are already covered by the size check but keep the message explicit.
        if (points == null || points.isEmpty() || points.size() < 3) {
            Log.e("VelocityWeatherAPI", "requestCities : points == null || points.isEmpty() || points.size() < 3");
            dispatchArrayError(callback, new Throwable("requestCities : points == null || points.isEmpty() || points.size() < 3"));
            return null;
        }

        // The shape is written as longitude,latitude pairs joined by "|", with six decimals from
        // %f. Locale.US keeps "." as the decimal separator whatever the device locale is. For
        // example (10,20),(11,21),(12,22) as lat/lon becomes
        // "20.000000,10.000000|21.000000,11.000000|22.000000,12.000000".
        StringBuilder pointsStr = new StringBuilder(String.format(Locale.US, "%f,%f", points.get(0).longitude, points.get(0).latitude));

        for (int i = 1; i < points.size(); i++) {
            pointsStr.append(String.format(Locale.US, "|%f,%f", points.get(i).longitude, points.get(i).latitude));
        }

        RequestParams params = new RequestParams();
        try {
            // The whole string, including the "|" and "," separators, is percent-encoded before
            // being put into the params.
            params.put("shape", URLEncoder.encode(pointsStr.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new TextAPIProduct("reports/city/shape", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    JSONArray data = object.getJSONObject("city").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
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

    public static Thread requestGeocodeByCityName(String name,
                                                  final ArrayCallback<Placemark> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByCityName : Callback can't be null");
            return null;
        }

        if (name == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByCityName : Name can't be null");
            dispatchArrayError(callback, new Throwable("requestGeocodeByCityName : Name can't be null"));
            return null;
        }

        RequestParams requestParams = new RequestParams();
        // These geocode requests use add() where the city requests use put().
        requestParams.add("name", name);

        return new TextAPIProduct("reports/geocode/city.json", requestParams).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    JSONArray data = object.getJSONObject("geocode").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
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
     * No parameters are sent. The location is taken from the caller's IP address.
     */
    public static Thread requestGeocodeByIpAddress(final ArrayCallback<Placemark> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByIpAddress : Callback can't be null");
            return null;
        }

        return new TextAPIProduct("reports/geocode/ipaddress.json", null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    JSONArray data = object.getJSONObject("geocode").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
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
     * The zip is an int, so any leading zeros are lost when it is sent. For example 02134 is sent
     * as "2134".
     */
    public static Thread requestGeocodeByZip(int zip,
                                             final ArrayCallback<Placemark> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByZip : Callback can't be null");
            return null;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.add("zip", String.valueOf(zip));

        return new TextAPIProduct("reports/geocode/zip.json", requestParams).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    JSONArray data = object.getJSONObject("geocode").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(Placemark.class, data)));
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

    public static Thread requestUTCOffset(LatLng coordinate,
                                          Date date,
                                          final Callback<UTCOffset> callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestUTCOffset : Callback can't be null");
            return null;
        }

        // The date is checked before the coordinate, so when both are null only the date error is
        // reported.
        if (date == null) {
            Log.e("VelocityWeatherAPI", "requestUTCOffset : stringDate == null || stringDate.isEmpty()");
            dispatchError(callback, new Throwable("requestUTCOffset : Date can't be null"));
            return null;
        }

        if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestUTCOffset : Coordinates can't be null");
            dispatchError(callback, new Throwable("requestUTCOffset : Coordinates can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        // Coordinates are sent with five decimals in US format, for example 35.123456 becomes
        // "35.12346".
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // threadDateFormat is a per-thread formatter, so the formatting does not share one
        // instance across threads.
        params.put("utc", threadDateFormat.get().format(date));

        return new TextAPIProduct("reports/utcoffset/datetime", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {
                try {
                    JSONObject data = object.getJSONObject("utc_offset").getJSONObject("data");
                    // This request returns a single object rather than a list, so it uses Callback
                    // and not ArrayCallback.
                    dispatchResponse(callback, ProductParser.parse(UTCOffset.class, data));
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
     * Receives one parsed result or an error for a single-object request.
     */
    public interface Callback<T> {
        void onResponse(T response);

        void onError(Throwable error);
    }

    /**
     * Declares the same methods as Callback. Code that handles callbacks may tell the two apart by
     * this type.
     */
    public interface UIThreadCallback<T> extends Callback<T> {
        @Override
        void onError(Throwable error);

        @Override
        void onResponse(T response);
    }

    /**
     * Receives a list result or an error. The request methods here hand it unmodifiable lists.
     */
    public interface ArrayCallback<T> {
        void onResponse(List<T> array);

        void onError(Throwable error);
    }

    /**
     * Declares the same methods as ArrayCallback, as a separate type that can be told apart from
     * it.
     */
    public interface UIThreadArrayCallback<T> extends ArrayCallback<T> {
        @Override
        void onError(Throwable error);

        @Override
        void onResponse(List<T> array);
    }
}

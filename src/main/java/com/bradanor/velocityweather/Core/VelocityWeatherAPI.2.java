package com.bradanor.velocityweather.Core;

import android.util.Log;

import com.bradanor.velocityweather.Core.Parsers.ProductParser;
import com.bradanor.velocityweather.Core.Products.Aviation.AirSigMet;
import com.bradanor.velocityweather.Core.Products.Aviation.NOTAMStation;
import com.bradanor.velocityweather.Core.Products.Aviation.SIGWX;
import com.bradanor.velocityweather.Core.Products.Aviation.TAF;
import com.bradanor.velocityweather.Core.Products.Aviation.TFR;
import com.bradanor.velocityweather.Core.Products.Aviation.VolcanicEruption;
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

/**
 * Static entry point for the aviation text report requests. Every method checks its arguments
 * first. A null callback is only logged and yields null, because there is nowhere to report the
 * error. Any other invalid argument is both dispatched to the callback as an error and answered
 * with a null Thread. Callers must therefore handle a null return as well as the error callback.
 */
public final class VelocityWeatherAPI {
    private static final String TAG = "VelocityWeatherAPI";
    /**
     * One client instance is shared by every request this class makes.
     */
    private static final IAPIClient apiClient = com.bradanor.velocityweather.Core.APIClient.getApiClient();

    /**
     * Interface to get a response from Velocity Weather API.
     * @param <T> Type of response, according to request.
     */
    public interface Callback<T> {
        /**
         * Callbacks on success.
         * @param data Data received.
         */
        void onResponse(T data);

        /**
         * Callbacks if there was some error.
         * @param t Throwable thrown during the request.
         */
        void onError(Throwable t);
    }

    /**
     * Interface to get an array response from Velocity Weather API.
     * @param <T> Type of response, according to request.
     */
    public interface ArrayCallback<T>{
        /**
         * Callbacks on success.
         * @param data Array of data received.
         */
        void onResponse(List<T> data);

        /**
         * Callbacks if there was some error.
         * @param t Throwable thrown during the request.
         */
        void onError(Throwable t);
    }

    /**
     * Requests a list of domestic AirSigMets reports for a given point.
     * @param center Coordinate of the requested point.
     * @param from Time from when the data should be request.
     * @param callback Callback on success or error, see {@link com.bradanor.velocityweather.Core.VelocityWeatherAPI.ArrayCallback ArrayCallback}.
     * @return Thread of the request.
     */
    public static Thread requestAirSigMetDomesticReports(LatLng center, Date from, ArrayCallback<AirSigMet> callback) {
        // The callback is checked before anything else, because every later failure is reported
        // through it.
        if( callback == null ) {
            Log.e(TAG, "requestAirSigMetDomesticReports : Callback can't be null");
            return null;
        }
        // The date is checked before the coordinate here. If both are missing, only the date error
        // reaches the callback.
        if( from == null ) {
            Log.e(TAG, "requestAirSigMetDomesticReports : from == null");
            dispatchArrayError(callback, new Throwable("from == null"));
            return null;
        }
        if( center == null ) {
            Log.e(TAG, "requestAirSigMetDomesticReports : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestAirSigMetDomesticReports : Coordinate can't be null"));
            return null;
        }

        final RequestParams params = new RequestParams();
        params.add("lat", String.valueOf(center.latitude));
        params.add("lon", String.valueOf(center.longitude));
        // The per-thread formatter gives each calling thread its own date format, so concurrent
        // requests never share one formatter instance.
        params.put("from", threadDateFormat.get().format(from));

        return new TextAPIProduct("reports/airsigmet/point", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try{
                    // A missing "airsigmet" object or "data" array raises JSONException. It is
                    // routed to onError, so the callback gets exactly one of response or error.
                    JSONArray arr = json.getJSONObject("airsigmet").getJSONArray("data");
                    // Callers receive a read-only view, so any attempt to add or remove entries
                    // throws UnsupportedOperationException.
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(AirSigMet.class, arr)));
                }catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        // Only a missing callback can fail here, since this request takes no other arguments.
        if( callback == null ) {
            Log.e(TAG, "requestAirSigMetInternationalReports : Callback can't be null");
            return null;
        }

        // The global report is requested with no parameters at all.
        return new TextAPIProduct("reports/airmets_and_sigmets/all", null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try{
                    // The international reports sit under "airmets_and_sigmets", unlike the
                    // domestic ones under "airsigmet". Each response must therefore be read with
                    // the key matching its own path.
                    JSONArray arr = json.getJSONObject("airmets_and_sigmets").getJSONArray("data");
                    dispatchArrayResponse(callback,Collections.unmodifiableList(ProductParser.parse(AirSigMet.class, arr)));
                }catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ){
            Log.e(TAG, "requestAirSigMetInternationalReports : Callback can't be null");
            return null;
        }
        // As in the domestic variant, from is validated before center, which fixes which error
        // message a caller sees first.
        if( from == null ){
            Log.e(TAG, "requestAirSigMetInternationalReports : from == null");
            dispatchArrayError(callback, new Throwable("from == null"));
            return null;
        }
        if( center == null ){
            Log.e(TAG, "requestAirSigMetInternationalReports : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestAirSigMetInternationalReports : Coordinate can't be null"));
            return null;
        }

        final RequestParams params = new RequestParams();
        params.add("lat", String.valueOf(center.latitude));
        params.add("lon", String.valueOf(center.longitude));
        params.put("from", threadDateFormat.get().format(from));

        return new TextAPIProduct("reports/airmets_and_sigmets/point", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try{
                    // This uses the same key as the global international request, so both
                    // overloads parse one response shape.
                    JSONArray arr = json.getJSONObject("airmets_and_sigmets").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(AirSigMet.class, arr)));
                }catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ) {
            Log.e(TAG, "requestTAFs : Callback can't be null");
            return null;
        }

        // An empty parameter set is passed here, whereas some other requests pass null. The two
        // are not interchangeable without knowing how TextAPIProduct treats each.
        return new TextAPIProduct("reports/taf/all", new RequestParams()).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {

                try {
                    // Every TAF request, whether all, by region, by radius or by station, reads
                    // the "tafs" object and its "data" array. A change to one parser should be
                    // mirrored in the others.
                    JSONArray arr = json.getJSONObject("tafs").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(TAF.class, arr)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ) {
            Log.e(TAG, "requestTAFs : Callback can't be null");
            return null;
        }
        if( northWest == null ) {
            Log.e(TAG, "requestTAFs : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestTAFs : North-West coordinate can't be null"));
            return null;
        }
        if( southEast == null ) {
            Log.e(TAG, "requestTAFs : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestTAFs : South-East coordinate can't be null"));
            return null;
        }

        // These defaults are kept unless the box crosses the antimeridian.
        double west_lon = northWest.longitude;
        double east_lon = southEast.longitude;

        // A box whose west edge is east of its east edge crosses the antimeridian, and only one
        // side of the 180 degree line is requested. The side that reaches further from the line is
        // kept and the other is dropped. For example, with a north-west longitude of 175 and a
        // south-east longitude of -160, the east part spans 20 degrees against 5 on the west, so
        // the request becomes -179.999 to -160.
        if(northWest.longitude > southEast.longitude){
            // On a tie the east side wins and the west side is kept. For example, with longitudes
            // 170 and -170 each part spans 10 degrees, so the request becomes 170 to 179.999.
            if(Math.abs(-180 - southEast.longitude) > Math.abs(northWest.longitude - 180)) {
                // The edge stops just short of -180 so that the west bound stays inside the valid
                // longitude range and below the east bound.
                west_lon = -179.999;
            } else{
                // The edge stops just short of 180, which keeps the east bound above the west
                // bound from the north-west corner.
                east_lon = 179.999;
            }
        }

        final RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(west_lon));
        params.put("e_lon", Double.toString(east_lon));
        // Latitudes are sent unchanged; only longitudes are adjusted for the wrap.
        params.put("n_lat", Double.toString(northWest.latitude));
        params.put("s_lat", Double.toString(southEast.latitude));

        return new TextAPIProduct("reports/taf/region", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    JSONArray arr = json.getJSONObject("tafs").getJSONArray("data");
                    dispatchArrayResponse(callback,Collections.unmodifiableList(ProductParser.parse(TAF.class, arr)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ){
            Log.e(TAG, "requestTAFs : Callback can't be null");
            return null;
        }
        if( center == null ){
            Log.e(TAG, "requestTAFs : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestTAFs : Coordinate can't be null"));
            return null;
        }
        // Zero is rejected along with negative values, so the radius must be strictly positive.
        if( radius <= 0 ){
            Log.e(TAG, "requestTAFs : Radius can't be less then 0");
            dispatchArrayError(callback, new Throwable("requestTAFs : Radius can't be less then 0"));
            return null;
        }

        final RequestParams params = new RequestParams();
        // The radius is passed as a float, while the coordinates beside it are converted to
        // strings first.
        params.put("radius", radius);
        params.put("lat", Double.toString(center.latitude));
        params.put("lon", Double.toString(center.longitude));

        return new TextAPIProduct("reports/taf/radius", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    JSONArray arr = json.getJSONObject("tafs").getJSONArray("data");
                    dispatchArrayResponse( callback, Collections.unmodifiableList(ProductParser.parse(TAF.class, arr)));
                } catch (JSONException e) {
                    dispatchArrayError( callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ){
            Log.e(TAG, "requestTAFs : Callback can't be null");
            return null;
        }
        // An empty name is rejected as well as null, because it would leave the request path
        // ending at "station/".
        if( stationName == null || stationName.isEmpty() ){
            Log.e(TAG, "requestTAFs : stationName == null || stationName.isEmpty()");
            dispatchArrayError(callback, new Throwable("requestTAFs : stationName == null || stationName.isEmpty()"));
            return null;
        }
        // The station name is joined straight into the URL path, so it must already be in the form
        // the path expects.
        return new TextAPIProduct("reports/taf/station/" + stationName, new RequestParams()).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    JSONArray arr = json.getJSONObject("tafs").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(TAF.class, arr)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ){
            Log.e(TAG, "requestTFRs : Callback can't be null");
            return null;
        }

        return new TextAPIProduct("reports/tfr/all", new RequestParams()).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    // The full TFR list is read from the "tfrs" object's "data" array.
                    JSONArray arr = json.getJSONObject("tfrs").getJSONArray("data");
                    dispatchArrayResponse( callback, Collections.unmodifiableList(ProductParser.parse(TFR.class, arr)));
                } catch (JSONException e) {
                    dispatchArrayError( callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if (callback == null) {
            Log.e(TAG, "requestTFRs : Callback can't be null");
            return null;
        }

        // In this overload the coordinate is checked before the date, the reverse of the AirSigMet
        // point requests.
        if (location == null) {
            Log.e(TAG, "requestTFRs : Coordinate can't be null");
            dispatchError(callback, new Throwable("requestTFRs : Coordinate can't be null"));
            return null;
        }

        if (from == null) {
            Log.e(TAG, "requestTFRs : From can't be null");
            dispatchError(callback, new Throwable("requestTFRs : From can't be null"));
            return null;
        }

        // This request reports through the single-item Callback, not ArrayCallback, so errors go
        // through dispatchError.
        RequestParams params = new RequestParams();
        params.put("lat", Double.toString(location.latitude));
        params.put("lon", Double.toString(location.longitude));
        params.put("from", VelocityWeatherAPI.threadDateFormat.get().format(from));

        return new TextAPIProduct("reports/tfr/point", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    // For a point request "data" is read as a single object, not an array. A
                    // response carrying an array here would raise JSONException and reach onError.
                    json = json.getJSONObject("tfrs").getJSONObject("data");
                    dispatchResponse(callback, ProductParser.parse(TFR.class, json));
                } catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if (callback == null) {
            Log.e(TAG, "requestTFRs : Callback can't be null");
            return null;
        }

        return new TextAPIProduct("reports/sigwx_chart/all", new RequestParams()).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try {
                    // Charts are read from the "sigwx_charts" object's "data" array.
                    JSONArray arr = json.getJSONObject("sigwx_charts").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(SIGWX.class, arr)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if (callback == null) {
            Log.e(TAG, "requestNOTAMStation : Callback can't be null");
            return null;
        }

        // Only null is checked, so an empty identifier is still sent and joined into the path.
        if (station == null) {
            Log.e(TAG, "requestNOTAMStation : Identifier can't be null");
            dispatchError(callback, new Throwable("requestNOTAMStation : Identifier can't be null"));
            return null;
        }

        return new TextAPIProduct("reports/notam/station/" + station, null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try {
                    // A single station's NOTAMs come back as one object under "notams" and "data".
                    // The region, radius and all requests read the same key as an array instead.
                    json = json.getJSONObject("notams").getJSONObject("data");
                    dispatchResponse(callback, ProductParser.parse(NOTAMStation.class, json));
                }catch (JSONException e) {
                    dispatchError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if (callback == null) {
            Log.e(TAG, "requestNOTAMs : Callback can't be null");
            return null;
        }

        if (nw == null) {
            Log.e(TAG, "requestNOTAMs : North-West coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestNOTAMs : North-West coordinate can't be null"));
            return null;
        }

        if (se == null) {
            Log.e(TAG, "requestNOTAMs : South-East coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestNOTAMs : South-East coordinate can't be null"));
            return null;
        }

        // These defaults are kept unless the box crosses the antimeridian.
        double west_lon = nw.longitude;
        double east_lon = se.longitude;

        // This uses the same antimeridian rule as the TAF region request. When a box crosses the
        // 180 degree line, only the side that reaches further from the line is requested. For
        // example, longitudes 160 and -175 give 20 degrees against 5, so the range 160 to 179.999
        // is sent.
        if(nw.longitude > se.longitude){
            // On equal spans the else branch clips the east edge, so the north-west side is kept.
            if(Math.abs(-180 - se.longitude) > Math.abs(nw.longitude - 180)) {
                west_lon = -179.999;
            } else{
                east_lon = 179.999;
            }
        }

        final RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(west_lon));
        params.put("e_lon", Double.toString(east_lon));
        // Latitudes pass through unchanged; only longitudes are adjusted for the wrap.
        params.put("n_lat", Double.toString(nw.latitude));
        params.put("s_lat", Double.toString(se.latitude));

        return new TextAPIProduct("reports/notam/region", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try {
                    JSONArray arr = json.getJSONObject("notams").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(NOTAMStation.class, arr)));
                }catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ){
            Log.e(TAG, "requestNOTAMs : Callback can't be null");
            return null;
        }
        if( center == null ){
            Log.e(TAG, "requestNOTAMs : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestNOTAMs : Coordinate can't be null"));
            return null;
        }

        // The radius is sent as given, with no check on its sign.
        final RequestParams params = new RequestParams();
        params.add("lat", String.valueOf(center.latitude));
        params.add("lon", String.valueOf(center.longitude));
        params.add("radius", String.valueOf(radius));

        return new TextAPIProduct("reports/notam/radius", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try{
                    JSONArray arr = json.getJSONObject("notams").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(NOTAMStation.class, arr)));
                }catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ){
            Log.e(TAG, "requestNOTAMs : Callback can't be null");
            return null;
        }

        // This request passes null parameters, like the other "all" requests for NOTAMs, volcanic
        // eruptions and international AirSigMets.
        return new TextAPIProduct("reports/notam/all", null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json){
                try {
                    JSONArray arr = json.getJSONObject("notams").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(NOTAMStation.class, arr)));
                }catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ){
            Log.e(TAG, "requestVolcanicEruptions : Callback can't be null");
            return null;
        }
        // Here the coordinate is checked before the time, so a call missing both reports the
        // coordinate error.
        if( center == null ){
            Log.e(TAG, "requestVolcanicEruptions : Coordinate can't be null");
            dispatchArrayError(callback, new Throwable("requestVolcanicEruptions : Coordinate can't be null"));
            return null;
        }
        if( from == null ){
            Log.e(TAG, "requestVolcanicEruptions : Time can't be null");
            dispatchArrayError(callback, new Throwable("requestVolcanicEruptions : Time can't be null"));
            return null;
        }

        // A new formatter is built on every call instead of sharing one, because SimpleDateFormat
        // holds mutable state. A local instance is never seen by another thread. The pattern has
        // hour precision only, so minutes and seconds of from are dropped.
        final SimpleDateFormat gmt_format = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        // The trailing literal Z in the pattern claims UTC, so the zone must be set to match.
        // Without this line the device's default zone would be written under a UTC label.
        gmt_format.setTimeZone(TimeZone.getTimeZone("UTC"));

        final RequestParams params = new RequestParams();
        // Locale.US forces a dot as the decimal separator whatever the device locale is. The value
        // is rounded to five places, so 12.3456789 is sent as "12.34568".
        params.put("lon", String.format(Locale.US, "%.5f", center.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", center.latitude));
        params.put("from", gmt_format.format(from));

        return new TextAPIProduct("reports/volcanic_eruption/point", params).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try{
                    // Several eruptions can share one point, so the result is always a list, which
                    // may be empty.
                    JSONArray arr = json.getJSONObject("volcanic_eruptions").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(VolcanicEruption.class, arr)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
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
        if( callback == null ){
            Log.e(TAG, "requestVolcanicEruptions : Callback can't be null");
            return null;
        }

        // The full eruption list takes no parameters, so only the callback can fail validation.
        return new TextAPIProduct("reports/volcanic_eruption/all", null).request(apiClient, new APIProduct.Callback() {
            @Override
            public void onResponse(Object json) {
                handleResponse((JSONObject) json);
            }

            public void handleResponse(JSONObject json) {
                try{
                    // The response uses the same "volcanic_eruptions" and "data" shape as the
                    // point request, so both share one parser path.
                    JSONArray arr = json.getJSONObject("volcanic_eruptions").getJSONArray("data");
                    dispatchArrayResponse(callback, Collections.unmodifiableList(ProductParser.parse(VolcanicEruption.class, arr)));
                } catch (JSONException e) {
                    dispatchArrayError(callback, e);
                }
            }

            @Override
            public void onError(Throwable t) {
                dispatchArrayError(callback, t);
            }
        });
    }
}

/*
 * Extends the weather map with helpers that add tile product layers and map product layers, where
 * the data for map products comes from VelocityWeatherAPI requests. Each request gets a
 * ProductCallback subclass. When the response arrives, that subclass builds a layer (by default a
 * ShapesLayer filled by addShapes for each item), records the layer in mapProducts and passes it
 * to the optional MapProductCallback. Two generation counters keep late responses off the map.
 * removeMapProducts raises one, so responses to earlier requests are dropped, and
 * setNWSAlertPolygonsEnabled raises the other, so only its latest request's polygons are drawn.
 * Marker texts are assembled from describe, time and line, which leave out any missing value.
 */
package com.bradanor.velocityweather.Map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Products.NWS.PolyAlert;
import com.bradanor.velocityweather.Core.Products.Observation.Buoy;
import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Products.Observation.LightningStrike;
import com.bradanor.velocityweather.Core.Products.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Products.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Products.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Products.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayerOptions;
import com.bradanor.velocityweather.Map.Shapes.ShapesLayer;
import com.bradanor.velocityweather.Map.Shapes.ShapesLayerOptions;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayerOptions;
import com.bradanor.velocityweather.Map.TropicalCyclones.TropicalCycloneResources;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A weather map with shortcuts for tile products and for the library's map products.
 */
public class WeatherMapExt extends WeatherMap {

    /**
     * Each constant's name() becomes the name that ProductCallback logs when a request fails.
     */
    public enum Product {
        NHC_TRACK, SPAGHETTI_PLOTS, HURRICANE_HUNTER, NWS_STORM_VECTORS, BARON_STORM_VECTORS,
        LIGHTNING_STRIKES, BUOYS, EARTHQUAKES, BASIC_SENSORS, ADVANCED_SENSORS
    }

    /**
     * Called from ProductCallback.onResponse after the layer is added and recorded in mapProducts.
     * It is not called for a failed request or for one made stale by a generation change.
     */
    public interface MapProductCallback {
        void onProductLoaded(Layer layer);
    }

    /** Age limit, in hours, of the tropical data asked for. */
    private static final int TROPICAL_MAX_AGE = 72;
    /** Diameter, in dp, of the tropical cyclone point images. */
    private static final int TROPICAL_POINT_SIZE = 16;
    /** The alert polygons are drawn with the alert tile products. */
    private static final float ALERT_POLYGONS_Z_INDEX = 0.1f;

    /**
     * Every layer added through a ProductCallback response, alert polygons included, so that
     * removeMapProducts can take them all off the map.
     */
    private final List<Layer> mapProducts = new ArrayList<>();
    /** Counts removeMapProducts calls, so data requested before one is dropped. */
    private int mapProductsGeneration;
    /**
     * The layer currently holding the alert polygons; it is set by the load callback and stays
     * null while disabled or still loading.
     */
    private Layer alertPolygons;
    /** Counts setNWSAlertPolygonsEnabled calls, so only the last one's polygons are drawn. */
    private int alertPolygonsGeneration;
    /**
     * Used by time for marker texts such as "Mon, 3:05 PM"; Locale.US keeps the day and AM/PM
     * names in English whatever the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, h:mm aa", Locale.US);

    public WeatherMapExt(WeatherMapView view, Activity activity, OnCreateWeatherMapListener listener) {
        super(view, activity, listener);
    }

    /**
     * @param instancesLimit number of instances to animate
     * @param maxAge oldest instance age in hours, 0 for any
     */
    public TileProductLayer addTileProduct(String name, String code, String config, float scale, float timestep, int instancesLimit, int maxAge, boolean animated, float zIndex) {
        // The code, config, scale, timestep and animated flag go to the options constructor; the
        // name, limits and z index are set on the options afterwards.
        TileProductLayerOptions options = new TileProductLayerOptions(code, config, scale, timestep, animated);
        options.name = name;
        options.instancesLimit = instancesLimit;
        options.maxAge = maxAge;
        options.zIndex(zIndex);
        // addLayer builds the layer from the class and options, and the result is cast back to
        // TileProductLayer for the caller.
        return (TileProductLayer) addLayer(TileProductLayer.class, options);
    }

    /**
     * Same as the fuller overload but leaves instancesLimit and maxAge at whatever the options
     * default to.
     */
    public TileProductLayer addTileProduct(String name, String code, String config, float scale, float timestep, boolean animated, float zIndex) {
        TileProductLayerOptions options = new TileProductLayerOptions(code, config, scale, timestep, animated);
        options.name = name;
        options.zIndex(zIndex);
        return (TileProductLayer) addLayer(TileProductLayer.class, options);
    }

    /**
     * Unnamed variant: passes a null name to the overload above.
     */
    public TileProductLayer addTileProduct(String code, String config, float scale, float timestep, boolean animated, float zIndex) {
        return addTileProduct(null, code, config, scale, timestep, animated, zIndex);
    }

    /**
     * Variant for callers that do not need the loaded layer.
     */
    public void addMapProduct(Product product, float zIndex) {
        addMapProduct(product, zIndex, null);
    }

    /**
     * Fetches the product's data and adds its layer; the callback gets the layer once it is on
     * the map.
     */
    public void addMapProduct(final Product product, final float zIndex, final MapProductCallback callback) {
        // Every case only starts an asynchronous request, so nothing is on the map when this
        // method returns; the layer appears later in ProductCallback.onResponse.
        switch (product) {
            case NHC_TRACK:
                // Each cyclone contributes its history track, forecast cone and point markers
                // through addTropicalCyclone.
                VelocityWeatherAPI.requestTropicalCyclones(TROPICAL_MAX_AGE, new ProductCallback<TropicalCyclone>(product.name(), zIndex, callback) {
                    @Override
                    void addShapes(ShapesLayerOptions options, TropicalCyclone cyclone) {
                        addTropicalCyclone(options, cyclone);
                    }
                });
                break;
            case SPAGHETTI_PLOTS:
                VelocityWeatherAPI.requestSpaghettiPlots(TROPICAL_MAX_AGE, new ProductCallback<SpaghettiPlot>(product.name(), zIndex, callback) {
                    @Override
                    void addShapes(ShapesLayerOptions options, SpaghettiPlot plot) {
                        // One polyline per model, drawn in that model's own colour.
                        for (SpaghettiPlot.Model model : plot.models)
                            options.polyline(model.getLatLngPoints(), model.color);
                    }
                });
                break;
            case HURRICANE_HUNTER:
                VelocityWeatherAPI.requestHurricaneHunters(TROPICAL_MAX_AGE, new ProductCallback<HurricaneHunter>(product.name(), zIndex, callback) {
                    @Override
                    void addShapes(ShapesLayerOptions options, HurricaneHunter hunter) {
                        // One marker per reported point, titled with the aircraft id; the snippet
                        // begins with the time, and each of altitude, temperature and wind adds a
                        // line only when its value is non-null.
                        for (HurricaneHunter.Point point : hunter.points)
                            options.marker(point.coordinate, "Hurricane hunter " + hunter.aircraftId, time(point.time)
                                    + line("Altitude", point.altitude, Units.Meter, Units.Foot)
                                    + line("Temperature", point.temperature, Units.Celsius, Units.Fahrenheit)
                                    + line("Wind", point.windSpeed, Units.MeterPerSecond, Units.MilePerHour));
                    }
                });
                break;
            case NWS_STORM_VECTORS:
            case BARON_STORM_VECTORS:
                // Both storm vector sources share this one callback; only the request that feeds
                // it differs.
                ProductCallback<StormVector> paths = new ProductCallback<StormVector>(product.name(), zIndex, callback) {
                    @Override
                    void addShapes(ShapesLayerOptions options, StormVector vector) {
                        // The shaft to where the storm is in an hour, and the arrowhead; a storm
                        // that does not move has none.
                        options.polyline(vector.arrowPoints, Color.BLACK);
                    }
                };
                if (product == Product.NWS_STORM_VECTORS)
                    VelocityWeatherAPI.requestNWSStormVectors(paths);
                else
                    VelocityWeatherAPI.requestBaronStormVectors(paths);
                break;
            case LIGHTNING_STRIKES:
                VelocityWeatherAPI.requestLightningStrikes(new ProductCallback<LightningStrike>(product.name(), zIndex, callback) {
                    @Override
                    void addShapes(ShapesLayerOptions options, LightningStrike strike) {
                        // The snippet is the strike time followed by an "Intensity" line.
                        options.marker(strike.coordinate, "Lightning", time(strike.date) + "\nIntensity " + strike.intensity);
                    }
                });
                break;
            case BUOYS:
                VelocityWeatherAPI.requestBuoys(new ProductCallback<Buoy>(product.name(), zIndex, callback) {
                    @Override
                    void addShapes(ShapesLayerOptions options, Buoy buoy) {
                        // A missing buoy name becomes "", so the snippet may start directly with a
                        // newline-prefixed line. Humidity passes null units, leaving the unit
                        // choice to DataValue.getDescription.
                        options.marker(buoy.coordinate, "Buoy " + buoy.identifier, (buoy.name != null ? buoy.name : "")
                                + line("Temperature", buoy.temperature, Units.Celsius, Units.Fahrenheit)
                                + line("Water temperature", buoy.waterTemperature, Units.Celsius, Units.Fahrenheit)
                                + line("Wind", buoy.windSpeed, Units.MeterPerSecond, Units.MilePerHour)
                                + line("Waves", buoy.waveHeight, Units.Meter, Units.Foot)
                                + line("Humidity", buoy.relativeHumidity, null, null)
                                + line("Tide", buoy.tide, Units.Meter, Units.Foot));
                    }
                });
                break;
            case EARTHQUAKES:
                // Earthquakes override newLayer instead of addShapes, bypassing the default
                // ShapesLayer so that an EarthquakesLayer draws the whole list at the requested z
                // index.
                VelocityWeatherAPI.requestEarthquakes(new ProductCallback<Earthquake>(product.name(), zIndex, callback) {
                    @Override
                    Layer newLayer(List<Earthquake> earthquakes) {
                        return addLayer(EarthquakesLayer.class, new EarthquakesLayerOptions(earthquakes).zIndex(zIndex));
                    }
                });
                break;
            default:
                // BASIC_SENSORS and ADVANCED_SENSORS: the data API has no request family for them.
                Log.w("WeatherMapExt", "Map product " + product + " is not available");
        }
    }

    public void removeMapProducts() {
        // Raising the generation first makes every ProductCallback created before this call fail
        // isCurrent, so responses still in flight add nothing afterwards.
        mapProductsGeneration++;
        for (Layer layer : mapProducts)
            removeLayer(layer);
        mapProducts.clear();
    }

    /**
     * Draws the NWS polygon alerts in their alert colours, or removes them; removeMapProducts
     * removes them as well.
     */
    public void setNWSAlertPolygonsEnabled(boolean enabled) {
        // The counter is raised before anything else so that a pending alert request from an
        // earlier call fails isCurrent, even if this call only disables the polygons.
        final int generation = ++alertPolygonsGeneration;
        // The old layer is taken out of mapProducts as well as off the map, so a later
        // removeMapProducts does not try to remove it again.
        if (alertPolygons != null) {
            mapProducts.remove(alertPolygons);
            removeLayer(alertPolygons);
            alertPolygons = null;
        }
        if (!enabled)
            return;
        // The base isCurrent check still applies to this callback, so removeMapProducts also drops
        // a pending alert response. The load callback only records the layer so the next call can
        // remove it.
        VelocityWeatherAPI.requestPolyAlerts(new ProductCallback<PolyAlert>("NWS alert polygons", ALERT_POLYGONS_Z_INDEX, new MapProductCallback() {
            @Override
            public void onProductLoaded(Layer layer) {
                alertPolygons = layer;
            }
        }) {
            @Override
            boolean isCurrent() {
                // Both generations must still match: the one for map products captured at
                // construction and the alert generation captured in this call.
                return super.isCurrent() && generation == alertPolygonsGeneration;
            }

            @Override
            void addShapes(ShapesLayerOptions options, PolyAlert alert) {
                // Each alert polygon uses the stroke and fill colours carried by the alert itself.
                options.polygon(alert.points, alert.strokeColor, alert.fillColor);
            }
        });
    }

    /**
     * A cyclone's history track with a point image at each past position, and its forecast cone
     * with the base and fan point images of its type at the forecast positions.
     */
    private void addTropicalCyclone(ShapesLayerOptions options, TropicalCyclone cyclone) {
        Context context = getContext();
        // Converts dp to pixels: 16 dp at a density of 2.0 gives 32 px for every point image.
        int size = (int) (TROPICAL_POINT_SIZE * context.getResources().getDisplayMetrics().density);
        List<LatLng> track = new ArrayList<>();
        // History points are added to track in their given order, so the polyline follows the
        // storm's past path point by point.
        for (TropicalCyclone.Point point : cyclone.history.tropicalPoints) {
            track.add(point.coordinate);
            // Each marker gets both the descriptor and the bitmap form of the same black history
            // image, with the cyclone name as title and describe's text as snippet.
            options.marker(point.coordinate, TropicalCycloneResources.getHistoryPointBitmapDescriptor(size, 0, Color.BLACK),
                    TropicalCycloneResources.getHistoryPointBitmap(size, 0, Color.BLACK), cyclone.name, describe(point));
        }
        // The track is drawn only after the loop has collected every history position.
        options.polyline(track, Color.BLACK);
        // The cone has a white outline and a translucent white fill; the 0x60 alpha is 96 of 255,
        // about 38% opacity.
        options.polygon(cyclone.cone.polygonPoints, Color.WHITE, 0x60FFFFFF);
        for (TropicalCyclone.Point point : cyclone.cone.tropicalPoints) {
            // BASECONE points get the base image of the cone's type, and every other forecast
            // point gets the fan image of that type.
            if (point.type == TropicalCyclone.Point.BASECONE)
                options.marker(point.coordinate, TropicalCycloneResources.getBasePointBitmapDescriptor(context, cyclone.cone.type, size),
                        TropicalCycloneResources.getBasePointBitmap(context, cyclone.cone.type, size), cyclone.name, describe(point));
            else
                options.marker(point.coordinate, TropicalCycloneResources.getFanPointBitmapDescriptor(context, cyclone.cone.type, size),
                        TropicalCycloneResources.getFanPointBitmap(context, cyclone.cone.type, size), cyclone.name, describe(point));
        }
    }

    private String describe(TropicalCyclone.Point point) {
        // Example: classification "Hurricane", a time and a wind value with no gust give
        // "Hurricane\n<time>\nWind <value>"; the gust line is omitted.
        return (point.classificationText != null ? point.classificationText + "\n" : "") + time(point.time)
                + line("Wind", point.windMaxSustained, Units.MeterPerSecond, Units.MilePerHour)
                + line("Gusts", point.windGust, Units.MeterPerSecond, Units.MilePerHour);
    }

    private String time(Date date) {
        // A null date gives "", so the snippet simply has no time.
        return date != null ? dateFormat.format(date) : "";
    }

    /** A new line with the label and the value in the configured units, or "" without a value. */
    private static String line(String label, DataValue value, Units metric, Units imperial) {
        // A null value yields "", which lets callers chain several lines and skip missing readings
        // without extra checks.
        return value != null ? "\n" + label + " " + value.getDescription(metric, imperial) : "";
    }

    /**
     * Adds the layer that a request's data makes, kept in mapProducts and handed to the callback,
     * unless removeMapProducts ran since the request.
     */
    private abstract class ProductCallback<T> implements VelocityWeatherAPI.UIThreadArrayCallback<T> {
        /**
         * Captured when the callback is constructed, which is before the request is sent, so a
         * removeMapProducts call made meanwhile makes the response stale.
         */
        private final int generation = mapProductsGeneration;
        private final String name;
        private final float zIndex;
        private final MapProductCallback callback;

        ProductCallback(String name, float zIndex, MapProductCallback callback) {
            this.name = name;
            this.zIndex = zIndex;
            this.callback = callback;
        }

        /**
         * Overridable so that the alert polygon callback can add its own generation check.
         */
        boolean isCurrent() {
            return generation == mapProductsGeneration;
        }

        /**
         * Does nothing by default; subclasses override either this or newLayer.
         */
        void addShapes(ShapesLayerOptions options, T item) {
        }

        /** The layer drawing the data: by default one with the shapes of each item. */
        Layer newLayer(List<T> data) {
            ShapesLayerOptions options = new ShapesLayerOptions();
            for (T item : data)
                addShapes(options, item);
            // The product's z index is applied to the shapes options before the layer is added.
            return addLayer(ShapesLayer.class, options.zIndex(zIndex));
        }

        @Override
        public void onResponse(List<T> data) {
            // A stale response, or one arriving with no Google map to draw on, is discarded
            // without adding a layer or calling back.
            if (!isCurrent() || getGoogleMap() == null)
                return;
            Layer layer = newLayer(data);
            // Recorded before the callback runs, so removeMapProducts can remove the layer even if
            // the callback does nothing with it.
            mapProducts.add(layer);
            if (callback != null)
                callback.onProductLoaded(layer);
        }

        @Override
        public void onError(Throwable t) {
            // Failures are only logged; the MapProductCallback is not called, so callers get no
            // notice of an error.
            Log.e("WeatherMapExt", name + " not loaded: " + t);
        }
    }
}

package com.bradanor.velocityweather.Map;

import android.app.Activity;
import android.util.Log;

import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayerOptions;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A weather map with shortcuts for tile products and for the library's map products.
 */
public class WeatherMapExt extends WeatherMap {

    public enum Product {
        NHC_TRACK, SPAGHETTI_PLOTS, HURRICANE_HUNTER, NWS_STORM_VECTORS, BARON_STORM_VECTORS,
        LIGHTNING_STRIKES, BUOYS, EARTHQUAKES, BASIC_SENSORS, ADVANCED_SENSORS
    }

    public interface MapProductCallback {
        void onProductLoaded(Layer layer);
    }

    private final List<Layer> mapProducts = new ArrayList<>();
    /** Counts removeMapProducts calls, so data requested before one is dropped. */
    private int mapProductsGeneration;

    public WeatherMapExt(WeatherMapView view, Activity activity, OnCreateWeatherMapListener listener) {
        super(view, activity, listener);
    }

    /**
     * @param instancesLimit number of instances to animate
     * @param maxAge oldest instance age in hours, 0 for any
     */
    public TileProductLayer addTileProduct(String name, String code, String config, float scale, float timestep, int instancesLimit, int maxAge, boolean animated, float zIndex) {
        TileProductLayerOptions options = new TileProductLayerOptions(code, config, scale, timestep, animated);
        options.name = name;
        options.instancesLimit = instancesLimit;
        options.maxAge = maxAge;
        options.zIndex(zIndex);
        return (TileProductLayer) addLayer(TileProductLayer.class, options);
    }

    public TileProductLayer addTileProduct(String name, String code, String config, float scale, float timestep, boolean animated, float zIndex) {
        TileProductLayerOptions options = new TileProductLayerOptions(code, config, scale, timestep, animated);
        options.name = name;
        options.zIndex(zIndex);
        return (TileProductLayer) addLayer(TileProductLayer.class, options);
    }

    public TileProductLayer addTileProduct(String code, String config, float scale, float timestep, boolean animated, float zIndex) {
        return addTileProduct(null, code, config, scale, timestep, animated, zIndex);
    }

    public void addMapProduct(Product product, float zIndex) {
        addMapProduct(product, zIndex, null);
    }

    /**
     * Fetches the product's data and adds its layer; the callback gets the layer once it is on
     * the map.
     */
    public void addMapProduct(Product product, final float zIndex, final MapProductCallback callback) {
        final int generation = mapProductsGeneration;
        switch (product) {
            case EARTHQUAKES:
                VelocityWeatherAPI.requestEarthquakes(new VelocityWeatherAPI.UIThreadArrayCallback<Earthquake>() {
                    @Override
                    public void onResponse(List<Earthquake> earthquakes) {
                        if (generation != mapProductsGeneration || getGoogleMap() == null)
                            return;
                        Layer layer = addLayer(EarthquakesLayer.class, new EarthquakesLayerOptions(earthquakes).zIndex(zIndex));
                        mapProducts.add(layer);
                        if (callback != null)
                            callback.onProductLoaded(layer);
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e("WeatherMapExt", "Earthquakes not loaded: " + t);
                    }
                });
                break;
            default:
                // The library has no layer that draws this product.
                Log.w("WeatherMapExt", "Map product " + product + " is not available");
        }
    }

    public void removeMapProducts() {
        mapProductsGeneration++;
        for (Layer layer : mapProducts)
            removeLayer(layer);
        mapProducts.clear();
    }

    /**
     * NWS alert polygons: the library has no layer that draws them, so the map shows none.
     */
    public void setNWSAlertPolygonsEnabled(boolean enabled) {
    }
}

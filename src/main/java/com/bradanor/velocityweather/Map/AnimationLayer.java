/*
 * Base for map layers that play a series of product instances. It reads a product code, config,
 * name, forecast time and newest instance, none of which this class sets itself. Besides per-layer
 * settings such as timestep, instance limit and maximum age, it turns the stored values into two
 * requests: getPointQuery asks VelocityWeatherAPI for a value at a map point, and getLegend asks
 * for the product's legend. Both hand their result to the given callback and return the Thread
 * that the API call gives back, or null when no request is made.
 */
package com.bradanor.velocityweather.Map;

import android.support.annotation.IntDef;
import android.text.TextUtils;

import com.bradanor.velocityweather.Core.Products.Legend;
import com.bradanor.velocityweather.Core.Products.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.List;

public abstract class AnimationLayer extends Layer {

    /**
     * Receives the layer along with its instance list, so one listener can tell apart updates from
     * several layers.
     */
    public interface AnimationLayerListener {
        void didUpdateInstances(AnimationLayer layer, List<ProductInstance> list);
    }

    @IntDef(value = {RADAR, FORECAST})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public static final int RADAR = 0;
    public static final int FORECAST = 1;

    /**
     * Starts true and is exactly what isAnimated reports; nothing in this class changes it.
     */
    protected boolean animated = true;

    protected String forecastTime;
    protected String productCode;
    protected String productConfig;
    protected String productName;
    protected ProductInstance newestProductInstance;
    protected AnimationLayerListener listener;
    /**
     * Defaults to RADAR; only this class, subclasses or code in the same package can change it
     * through setType.
     */
    private @Type
    int type = RADAR;

    /**
     * Returned unchanged by getTimestep.
     */
    public float timestep;

    public int instancesLimit;

    public int maxAge;

    public AnimationLayer() {
        super();
    }

    /**
     * Only stamps the inherited refreshDate with the current time.
     */
    protected void refresh(Layer.RefreshLayerCallback callback) {
        refreshDate = new Date();
    }

    public @Type
    int getType() {
        return type;
    }

    protected void setType(@Type int type) {
        this.type = type;
    }

    @Override
    public float getTimestep() {
        return timestep;
    }

    /**
     * A null latLng or callback returns null with no callback call. With no newest instance, the
     * callback gets an error and null is returned. When forecastTime is non-empty it becomes the
     * instance time and the newest instance's time becomes the valid time; otherwise the newest
     * time is the instance time and the valid time stays null. For example, forecastTime "T0" with
     * newest time "T3" requests instance T0, valid T3.
     */
    public Thread getPointQuery(LatLng latLng, final VelocityWeatherAPI.UIThreadCallback<PointQuery> callback) {
        if (latLng != null && callback != null) {
            if (getNewestProductInstance() != null) {
                String instanceTime;
                String validTime = null;
                if (!TextUtils.isEmpty(forecastTime)) {
                    instanceTime = forecastTime;
                    validTime = getNewestProductInstance().time;
                } else {
                    instanceTime = getNewestProductInstance().time;
                }
                return VelocityWeatherAPI.requestPointQuery(productCode, productConfig, instanceTime, validTime, latLng, callback);
            } else {
                callback.onError(new Throwable("No product instances for productCode " + productCode));
            }
        }
        return null;
    }

    public ProductInstance getNewestProductInstance() { return newestProductInstance; }

    /**
     * Both productCode and productConfig must be non-null; otherwise the callback receives an
     * error and null is returned instead of a Thread.
     */
    public Thread getLegend(final VelocityWeatherAPI.UIThreadArrayCallback<Legend> callback) {
        if(productCode != null && productConfig != null) {
            return VelocityWeatherAPI.requestLegends(productCode, productConfig, callback);
        }
        callback.onError(new Throwable("productCode == null || productConfig == null"));
        return null;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductConfig() {
        return productConfig;
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public boolean isAnimated() {
        return animated;
    }


}

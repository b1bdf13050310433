package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of everything drawn on a {@link WeatherMap}: a layer is added with its options, may put
 * markers, polylines and polygons on the map, gets the map's clicks and info windows, and is a
 * source of animation frames.
 * The map calls the hooks below; a layer that is not on a ready map gets a {@link LayerException}
 * from the map helpers.
 */
public abstract class Layer implements AnimationDataSource {

    public interface RefreshLayerCallback {
        void onLayerRefreshed(Layer layer);
    }

    /**
     * Time of the layer's data; a layer without time steps uses it as its single instance.
     */
    protected Date refreshDate = new Date();
    /**
     * A concurrent set: iterating it while markers are added or removed never throws
     * ConcurrentModificationException.
     */
    protected final Collection<Marker> selectedMarkers = Collections.newSetFromMap(new ConcurrentHashMap<Marker, Boolean>());

    /**
     * Copy-on-write, so an observer may remove itself inside a callback while unload() iterates.
     * MapLayer does this in onDataSourceUnload.
     */
    private final List<AnimationObserver> observers = new CopyOnWriteArrayList<>();
    private WeatherMap weatherMap;
    private LayerOptions options;
    /**
     * Set by refresh() and camera moves and cleared by prepareFrames(). While it is true,
     * MapLayer.update() rebuilds the frames.
     */
    private boolean animationUpdated;
    private boolean useCallout;
    /** Image scale of the layer's frames; 1 is one image pixel per screen pixel. */
    protected float scale = 1f;

    public Layer() {
    }

    /**
     * The map and options are stored before layerDidLoad(), so the hook can already use the map
     * helpers, getOptions() and getZIndex().
     */
    final void load(WeatherMap weatherMap, LayerOptions options) {
        this.weatherMap = weatherMap;
        this.options = options;
        layerDidLoad(options);
    }

    /**
     * The order matters. Markers are deselected while weatherMap is still set, so the callout can
     * be hidden, and observers hear of the unload before the map reference is cleared. The options
     * are kept.
     */
    final void unload() {
        deselectLayerMarkers();
        layerDidUnload();
        for (AnimationObserver observer : observers)
            observer.onDataSourceUnload();
        weatherMap = null;
    }

    final boolean isLoaded() {
        return weatherMap != null;
    }

    final void setOpacity(float alpha) {
        for (AnimationObserver observer : observers)
            observer.onOpacityUpdated(alpha);
    }

    protected void layerDidLoad(LayerOptions options) {
    }

    protected void layerDidUnload() {
    }

    /**
     * Renews the layer's data time; the map shows the renewed data next.
     */
    protected void refresh(RefreshLayerCallback callback) {
        // The callback may be null.
        refreshDate = new Date();
        setAnimationUpdated();
        if (callback != null)
            callback.onLayerRefreshed(this);
    }

    protected boolean isContainsMarker(Marker marker) {
        return false;
    }

    /**
     * @return true when the layer handled the click on its marker
     */
    protected boolean onSelectMarker(Marker marker) {
        return false;
    }

    protected View getInfoContents(Context context, Marker marker) {
        return null;
    }

    public View getInfoWindow(Context context, Marker marker) {
        return null;
    }

    public void onInfoWindowClick(Marker marker) {
    }

    protected void onMapClick(LatLng latLng) {
    }

    protected void onMapLongClick(LatLng latLng) {
    }

    /**
     * The camera moved: frames drawn for the old view are stale.
     */
    protected void onCameraChange(CameraPosition position, Projection projection) {
        // An override should call super, or the frames are not rebuilt after the camera moves.
        setAnimationUpdated();
    }

    /**
     * Shows or hides what the layer put on the map itself (its markers); while the map animates,
     * they are drawn in the layer's frames instead.
     */
    protected void setVisible(boolean visible) {
    }

    /**
     * An override should call super to clear the updated flag. The listener is never called here.
     */
    @Override
    public void prepareFrames(List<ProductInstance> productInstances, OnLoadedListener onLoadedListener) {
        // Frames are being built from the current data, so it is no longer newer than the frames.
        animationUpdated = false;
    }

    @Override
    public float getTimestep() {
        return 0;
    }

    @Override
    public boolean isAnimated() {
        // Not animated by default: MapLayer then shows the newest instance for every frame and
        // adds no frame times.
        return false;
    }

    @Override
    public void addAnimationObserver(AnimationObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeAnimationObserver(AnimationObserver observer) {
        observers.remove(observer);
    }

    @Override
    public boolean isAnimationUpdated() {
        return animationUpdated;
    }

    protected void setAnimationUpdated() {
        animationUpdated = true;
    }

    public Context getContext() {
        // This is null before load and after unload.
        return weatherMap != null ? weatherMap.getContext() : null;
    }

    /**
     * Throws rather than returning null, so every helper below fails with a checked error both
     * before load and after unload.
     */
    private GoogleMap getGoogleMap() throws LayerException {
        GoogleMap map = weatherMap != null ? weatherMap.getGoogleMap() : null;
        if (map == null)
            throw new LayerException("Layer is not on a ready map");
        return map;
    }

    protected Projection getProjection() throws LayerException {
        return getGoogleMap().getProjection();
    }

    protected CameraPosition getCameraPosition() throws LayerException {
        return getGoogleMap().getCameraPosition();
    }

    protected WeatherMapView getWeatherMapView() {
        return weatherMap != null ? weatherMap.getWeatherMapView() : null;
    }

    protected float getScale() {
        return scale;
    }

    protected Marker addMarker(MarkerOptions options) throws LayerException {
        return addMarker(options, false);
    }

    /**
     * @param selected true to add the marker as the layer's selected marker, with its info window
     */
    protected Marker addMarker(MarkerOptions options, boolean selected) throws LayerException {
        Marker marker = getGoogleMap().addMarker(options);
        if (selected) {
            // Only markers added as selected are tracked, and deselectLayerMarkers() hides only
            // their info windows.
            selectedMarkers.add(marker);
            marker.showInfoWindow();
        }
        return marker;
    }

    protected Polyline addPolyline(PolylineOptions options) throws LayerException {
        return getGoogleMap().addPolyline(options);
    }

    protected Polygon addPolygon(PolygonOptions options) throws LayerException {
        return getGoogleMap().addPolygon(options);
    }

    public LayerOptions getOptions() {
        return options;
    }

    public float getZIndex() {
        // Returns 0 until the layer has been loaded with options.
        return options != null ? options.getZIndex() : 0;
    }

    public boolean isUseCallout() {
        return useCallout;
    }

    public void setUseCallout(boolean useCallout) {
        this.useCallout = useCallout;
    }

    public void deselectLayerMarkers() {
        for (Marker marker : selectedMarkers)
            marker.hideInfoWindow();
        // The callout is hidden only when this layer had a selection, so a callout shown for
        // another layer stays.
        if (!selectedMarkers.isEmpty() && weatherMap != null)
            weatherMap.hideCalloutView();
        selectedMarkers.clear();
    }

    /**
     * Does nothing once the layer is unloaded.
     */
    protected void showCalloutView(String title, String subtitle, Bitmap image, View.OnClickListener onClickListener) {
        if (weatherMap != null)
            weatherMap.showCalloutView(title, subtitle, image, onClickListener);
    }
}

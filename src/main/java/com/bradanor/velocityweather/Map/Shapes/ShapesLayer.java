/*
 * Adds every marker, polyline and polygon of a ShapesLayerOptions to the map at the layer's
 * z-index when the layer loads, and keeps the map objects it gets back so that unloading can
 * remove them. Each marker stays linked to its Point, so clicks and info windows can find its
 * title, text and image. For the animation, the layer reports one instance at its refresh date and
 * one frame that is already loaded, and that frame has no draw operations.
 */
package com.bradanor.velocityweather.Map.Shapes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Map.AnimationDataSource;
import com.bradanor.velocityweather.Map.DrawOperation;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerException;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map layer that draws a map product as the markers, polylines and polygons of its
 * {@link ShapesLayerOptions}. A tapped marker shows its title and text in an info window, or in
 * the callout when the layer uses callouts. The shapes stay on the map while it animates, so the
 * layer's single frame draws nothing.
 */
public final class ShapesLayer extends Layer {

    /**
     * Links each marker on the map to the point it came from; isContainsMarker, onSelectMarker and
     * getInfoContents all look markers up here.
     */
    private final Map<Marker, ShapesLayerOptions.Point> points = new ConcurrentHashMap<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();

    @Override
    protected void layerDidLoad(LayerOptions options) {
        // Options of any other type throw a ClassCastException here.
        ShapesLayerOptions shapes = (ShapesLayerOptions) options;
        // One try covers all three loops, so a LayerException stops the remaining adds; shapes
        // added before it stay recorded and are still removed on unload.
        try {
            // Each shape takes the layer's z-index, so it stacks with the other layers' shapes in
            // the same order as the layers.
            for (ShapesLayerOptions.Point point : shapes.points)
                points.put(addMarker(point.marker.zIndex(getZIndex())), point);
            for (PolylineOptions polyline : shapes.polylines)
                polylines.add(addPolyline(polyline.zIndex(getZIndex())));
            for (PolygonOptions polygon : shapes.polygons)
                polygons.add(addPolygon(polygon.zIndex(getZIndex())));
        } catch (LayerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void layerDidUnload() {
        // Removes each map object that layerDidLoad recorded.
        for (Marker marker : points.keySet())
            marker.remove();
        for (Polyline polyline : polylines)
            polyline.remove();
        for (Polygon polygon : polygons)
            polygon.remove();
    }

    @Override
    protected boolean isContainsMarker(Marker marker) {
        return points.containsKey(marker);
    }

    @Override
    protected boolean onSelectMarker(Marker marker) {
        // Not null here, because WeatherMap calls onSelectMarker only on the layer whose
        // isContainsMarker accepted the marker.
        ShapesLayerOptions.Point point = points.get(marker);
        // Clearing first leaves the tapped marker as this layer's only selection.
        selectedMarkers.clear();
        selectedMarkers.add(marker);
        if (isUseCallout())
            showCalloutView(point.title, point.text, point.image, null);
        else
            marker.showInfoWindow();
        // Returning true marks the click as handled, so the map skips its default handling, which
        // would move the camera and open the info window.
        return true;
    }

    @Override
    protected View getInfoContents(Context context, Marker marker) {
        // Markers of other layers get their contents there.
        ShapesLayerOptions.Point point = points.get(marker);
        if (point == null)
            return null;
        // This view is returned as the info window's contents, so the map draws it inside its
        // default window frame.
        View view = LayoutInflater.from(context).inflate(R.layout.wm_info_window_layout, null);
        ((TextView) view.findViewById(R.id.wm_infoWindow_TextView_title)).setText(point.title);
        ((TextView) view.findViewById(R.id.wm_infoWindow_TextView_subtitle)).setText(point.text);
        return view;
    }

    @Override
    public void requestProductInstances(AnimationDataSource.OnInstancesUpdateListener listener) {
        // Both times are the refresh date, so StaticLayer gets exactly one instance to show at
        // every frame time.
        listener.onInstancesUpdate(Collections.singletonList(new ProductInstance(refreshDate, refreshDate)), null);
    }

    @Override
    public void prepareFrames(List<ProductInstance> instances, AnimationDataSource.OnLoadedListener listener) {
        super.prepareFrames(instances, listener);
        // There is nothing to fetch, so the single frame is reported as 1 of 1 loaded at once.
        if (listener != null)
            listener.onFrameLoaded(1, 1);
    }

    @Override
    public int getFramesCount(List<ProductInstance> instances) {
        return 1;
    }

    @Override
    public boolean isFrameExist(ProductInstance instance) {
        return true;
    }

    @Override
    public List<DrawOperation> getAnimationData(ProductInstance instance) {
        // No draw operations: the shapes are map objects, not drawn into the frame.
        return null;
    }

    @Override
    public void cancelAnimation() {
    }
}

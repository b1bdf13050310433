/*
 * A map layer that owns a set of pin markers, each paired with the bitmap used as its icon, and
 * hands them to the base layer's animation pipeline as one static frame. Markers are added and
 * removed through this class, so the markers map is the ownership record that the click,
 * info-window and visibility callbacks check before they act. For animation,
 * requestProductInstances offers one instance, prepareFrames projects every marker to a screen
 * pixel and builds bitmap draw operations, and getAnimationData returns those until
 * cancelAnimation clears them. Map events go to an optional listener, and info windows need
 * setMapFragment to have been called.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Map.AnimationDataSource;
import com.bradanor.velocityweather.Map.DrawOperation;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerException;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetarPinsLayer extends Layer {

    /**
     * Null until prepareFrames succeeds and again after cancelAnimation; isFrameExist reports
     * exactly this.
     */
    private List<DrawOperation> preparedDrawOperations;
    /**
     * Maps each marker this layer created to the bitmap it was given, which prepareFrames needs to
     * size and draw it.
     */
    private Map<Marker, Bitmap> markers = new HashMap<>();
    private MetarPinsLayerListener listener;
    private BaseMapFragment mapFragment;

    /**
     * Default constructor.
     */
    public MetarPinsLayer()
    {
        super();
        listener = null;
    }

    public void setMapFragment(final BaseMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    public MetarPinsLayerListener getListener()
    {
        return listener;
    }

    /**
     * Sets a listener to listen to the layer events.
     *
     * @param listener
     *            A callback object.
     */
    public void setListener(final MetarPinsLayerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns null without recording anything when the inherited addMarker throws; otherwise the
     * marker is drawn at the layer's z-index and remembered with its bitmap.
     */
    public Marker addMarker(LatLng position, Bitmap icon) {
        Marker marker = null;

        try {
            marker = addMarker(new MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)).draggable(true).visible(true)
                    .infoWindowAnchor(0.35f, 0.0f).zIndex(getOptions().getZIndex()));
            if (marker != null) {
                markers.put(marker, icon);
            }
        } catch (LayerException e) {
            e.printStackTrace();
        }

        return marker;
    }

    public void removeMarker(Marker marker) {
        // Only markers created by this layer are removed, so a foreign marker passed in is left on
        // the map.
        if (markers.keySet().contains(marker)) {
            markers.remove(marker);
            marker.remove();
        }
    }

    @Override
    protected void layerDidLoad(LayerOptions layerOptions) {

    }

    @Override
    protected void layerDidUnload()
    {
        // Takes each marker off the map; the entries in markers are kept.
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
    }

    @Override
    protected void onMapClick(final LatLng latLng)
    {
        if (listener != null)
        {
            listener.metarPinsLayerOnMapClick(latLng);
        }
    }

    @Override
    protected void onMapLongClick(final LatLng latLng)
    {
        if (listener != null)
        {
            listener.metarPinsLayerOnMapLongClick(latLng);
        }
    }

    @Override
    public boolean onSelectMarker(final Marker marker)
    {
        // Only markers owned by this layer are reported. The method returns true in every case,
        // including for markers it does not own.
        if (listener != null && markers.keySet().contains(marker))
        {
            listener.metarPinsLayerOnMarkerClick(marker);
        }
        return true;
    }

    public void hideAllInfoWindows()
    {
        for (Marker marker : markers.keySet()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    protected void setVisible(final boolean visible)
    {
        for (Marker marker : markers.keySet()) {
            marker.setVisible(visible);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        if (listener != null && markers.keySet().contains(marker))
        {
            listener.metarPinsLayerOnInfoWindowClick(marker);
        }
    }

    @Override
    public View getInfoWindow(final Context context, Marker marker)
    {
        // Returns null for foreign markers. For its own markers it builds a new balloon view on
        // every call, which needs mapFragment set beforehand.
        if (markers.keySet().contains(marker)) {
            MyInfoWindow myInfoWindow = new MyInfoWindow(context, mapFragment.getActivity(), mapFragment);
            myInfoWindow.setBackgroundColor(Color.BLACK);
            myInfoWindow.getInfoWindow(marker);
            return myInfoWindow;
        }
        return null;
    }

    @Override
    public void requestProductInstances(AnimationDataSource.OnInstancesUpdateListener onInstancesUpdateListener) {
        if (onInstancesUpdateListener != null) {
            // Always exactly one instance, starting and ending at the inherited refreshDate,
            // matching getFramesCount returning 1.
            onInstancesUpdateListener.onInstancesUpdate(Collections.singletonList(new ProductInstance(refreshDate, refreshDate)), null);
        }
    }

    @Override
    public void prepareFrames(List<ProductInstance> list, AnimationDataSource.OnLoadedListener onLoadedListener) {
        super.prepareFrames(list, onLoadedListener);

        Projection projection = null;
        try {
            projection = getProjection();
        } catch (LayerException ignored) {
        }

        // With no projection the method returns before reporting a loaded frame, and any earlier
        // draw operations stay in place.
        if (projection == null) return;

        List<DrawOperation> drawOperations = new ArrayList<>();

        for (Map.Entry<Marker, Bitmap> markerEntry : markers.entrySet()) {
            Bitmap markerBitmap = markerEntry.getValue();

            LatLng markerPosition = markerEntry.getKey().getPosition();
            Point screenLocation = projection.toScreenLocation(markerPosition);

            // Shifts the bitmap left by 34% of its width and up by its full height, so its bottom
            // edge sits on the marker position. Example: a 50×80 bitmap at pixel (200, 300) is
            // drawn from about (183, 220).
            screenLocation.x -= markerBitmap.getWidth() * 0.34f;
            screenLocation.y -= markerBitmap.getHeight();

            drawOperations.add(new DrawOperation.Bitmap(markerBitmap, screenLocation.x, screenLocation.y, null, false));
        }

        preparedDrawOperations = drawOperations;

        if (onLoadedListener != null) {
            // Reports frame 1 of 1, since the layer draws only one static frame.
            onLoadedListener.onFrameLoaded(1, 1);
        }
    }

    @Override
    public int getFramesCount(List<ProductInstance> list) {
        return 1;
    }

    @Override
    public boolean isFrameExist(ProductInstance productInstance) {
        return preparedDrawOperations != null;
    }

    @Override
    public List<DrawOperation> getAnimationData(ProductInstance productInstance) {
        return preparedDrawOperations;
    }

    @Override
    public void cancelAnimation() {
        preparedDrawOperations = null;
    }

    @Override
    protected boolean isContainsMarker(Marker marker) {
        return markers.containsKey(marker);
    }

    /**
     * Places and sizes of markers in current map state.
     *
     * @return Collection of location (coordinates in pixels) and bitmap.
     */
    protected Map<Point, Bitmap> getAnimationPoints() {
        // Keyed by Point, which compares by x and y, so two markers that project to the same pixel
        // leave a single entry.
        HashMap<Point, Bitmap> pointBitmapMap = new HashMap<>();

        Projection projection;
        try {
            projection = getProjection();
            for (Map.Entry<Marker, Bitmap> markerEntry : markers.entrySet()) {
                Bitmap markerBitmap = markerEntry.getValue();

                LatLng markerPosition = markerEntry.getKey().getPosition();
                Point screenLocation = projection.toScreenLocation(markerPosition);

                // Unlike prepareFrames, this centres the bitmap horizontally using integer
                // division: a 50-pixel-wide bitmap at x = 200 gives x = 175.
                screenLocation.x -= markerBitmap.getWidth() / 2;
                screenLocation.y -= markerBitmap.getHeight();

                pointBitmapMap.put(screenLocation, markerBitmap);
            }
        } catch (LayerException e) {
            // If the projection cannot be obtained, the map returned is empty.
            e.printStackTrace();
        }

        return pointBitmapMap;
    }
}

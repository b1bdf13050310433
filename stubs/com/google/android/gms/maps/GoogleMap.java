// Stand-in for Google Play services Maps' GoogleMap (the real map needs the Play services app):
// keeps camera, map type, markers, polylines and polygons in memory and reports them; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener cameraIdleListener;
    private Marker infoWindowMarker;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void onMarkerRemoved(Marker marker) {
            markers.remove(marker);
        }

        @Override
        public void onInfoWindowChanged(Marker marker, boolean shown) {
            if (shown) {
                // One info window at a time, built by the adapter as the real map does.
                if (infoWindowMarker != null && infoWindowMarker != marker)
                    infoWindowMarker.hideInfoWindow();
                infoWindowMarker = marker;
                if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null)
                    infoWindowAdapter.getInfoContents(marker);
            } else if (infoWindowMarker == marker) {
                infoWindowMarker = null;
            }
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        // No main-thread check here; the real map throws IllegalStateException off the main
        // thread.
        Marker marker = new Marker(host, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        // getMarkers, like getPolylines and getPolygons below, is not part of the real GoogleMap.
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    /** The polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    /** The polygons on the map, in the order they were added. */
    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        // Runs before moveCamera returns; the real map calls this later, once the camera stops
        // moving.
        if (cameraIdleListener != null)
            cameraIdleListener.onCameraIdle();
    }

    /** Moves at once: there is no animation to show. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** Nothing is drawn, so padding changes nothing. */
    public void setPadding(int left, int top, int right, int bottom) {}

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /** Nothing is drawn or touched, so no clicks come to the listeners below. */
    public void setOnMapClickListener(OnMapClickListener listener) {}

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {}

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {}

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {}

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
}

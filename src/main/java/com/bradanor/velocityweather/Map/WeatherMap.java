/*
 * Wraps a GoogleMap that WeatherMapView delivers asynchronously: until it arrives, the camera and
 * map type are stored and applied in onMapReady, and addLayer and startAnimation throw. Layers are
 * kept in ascending z-index order, and each has a MapLayer whose view is stacked in the animation
 * layout; the map's clicks, info window requests and camera moves are passed to the layers in that
 * order. When the AnimationController is in state 2, adding a layer, a camera stop or a refresh
 * redraws each layer's newest frame; in any other state they call prepare on the controller.
 * Legends are collected from the animation layers and published once every request has answered.
 */
package com.bradanor.velocityweather.Map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bradanor.velocityweather.Core.Products.Legend;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Core.WeatherMapException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A weather map on a {@link WeatherMapView}: holds the layers in z-index order, passes them the
 * map's clicks, info windows and camera moves, draws their frames over the map (the newest
 * frame while idle, the animation's frames while it runs) and shows their legends.
 */
public class WeatherMap implements AnimationSource {

    /**
     * Once the map is ready, both methods are called one after the other, the second with a null
     * throwable.
     */
    public interface OnCreateWeatherMapListener {
        void onWeatherMapReady();

        void onWeatherMapLoaded(Throwable throwable);
    }

    /**
     * Receives the controller's events through ControllerListener, with this WeatherMap in place
     * of the controller.
     */
    public interface AnimationListener {
        void onAnimationStart(WeatherMap weatherMap);

        void onAnimationPause(WeatherMap weatherMap);

        void onAnimationStop(WeatherMap weatherMap);

        void onAnimationProgressChanged(WeatherMap weatherMap, Date frameDate, int progress);

        void onAnimationLoadingStart(WeatherMap weatherMap);

        void onAnimationLoadingFinish(WeatherMap weatherMap);

        void onAnimationLoadingProgressChanged(WeatherMap weatherMap, int frameCount, int totalCount);
    }

    /**
     * Gets pairs of product name and legend, and the error of the last legend request that failed,
     * or null.
     */
    public interface OnLegendsUpdatedCallback {
        void onLegendsUpdated(List<Pair<String, Legend>> legends, Throwable e);
    }

    public interface OnWeatherMapLongClickListener {
        void onWeatherMapLongClick(LatLng coordinate);
    }

    /**
     * What it returns goes back to WeatherMapView; without a listener the answer is false.
     */
    public interface OnWeatherMapLongTouchListener {
        boolean onLongTouch(MotionEvent event, float x, float y);
    }

    /**
     * Legends show and hide come from showLegendView and hideLegendView; info window show and hide
     * come from the view's legend info listener.
     */
    public interface OnWeatherMapLegendsViewListener {
        void onShowLegendsView();

        void onHideLegendsView();

        void onShowInfoWindow();

        void onHideInfoWindow();
    }

    private final WeatherMapView view;
    private final Activity activity;
    /**
     * Refresh runs and the drawing of newest frames are posted here, so they run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AnimationController controller;
    /**
     * Null until onMapReady and again after onDestroy; the methods below check it before using it.
     */
    private GoogleMap googleMap;
    /**
     * Set by moveCamera or animateCamera while the map isn't ready; applied in onMapReady, and
     * returned by getCameraPosition until then.
     */
    private CameraPosition pendingCamera;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Sorted by ascending z-index. Because it is a copy-on-write list, each loop in the listeners
     * sees a fixed snapshot even if layers are added or removed during it.
     */
    private final List<Layer> layers = new CopyOnWriteArrayList<>();
    private final Map<Layer, MapLayer> mapLayers = new ConcurrentHashMap<>();
    /**
     * Used as the starting alpha of each new layer's view; setLayersOpacity also passes it to the
     * existing layers.
     */
    private float layersOpacity = 1f;
    /**
     * Minutes between refreshes; 0 or less means no refresh is scheduled.
     */
    private int refreshPeriod;
    private AnimationListener animationListener;
    private OnLegendsUpdatedCallback legendsUpdatedCallback;
    private OnWeatherMapLongClickListener longClickListener;
    private OnWeatherMapLongTouchListener longTouchListener;
    private OnWeatherMapLegendsViewListener legendsViewListener;
    /**
     * Product codes whose legends updateLegends leaves out.
     */
    private List<String> excludedLegends = new ArrayList<>();

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Every layer renews its data first, then the frames are prepared or redrawn from the
            // new data.
            for (Layer layer : layers)
                layer.refresh(null);
            if (controller.getState() != 2)
                controller.prepare();
            else
                for (MapLayer mapLayer : mapLayers.values())
                    showNewest(mapLayer);
            // The runnable reposts itself, so refreshes repeat every period until onPause,
            // onDestroy or a new period removes it.
            scheduleRefresh();
        }
    };

    public WeatherMap(WeatherMapView view, Activity activity, final OnCreateWeatherMapListener listener) {
        this.view = view;
        this.activity = activity;
        // The controller takes its animations from getAnimations and reports its events to
        // ControllerListener.
        this.controller = new AnimationController(this, new ControllerListener());

        view.setOnWeatherMapViewLongTouchListener(new WeatherMapView.LongTouchListener() {
            @Override
            public boolean onLongTouch(MotionEvent event, float x, float y) {
                return longTouchListener != null && longTouchListener.onLongTouch(event, x, y);
            }
        });
        view.setOnWeatherMapViewLegendInfoListener(new WeatherMapView.LegendInfoListener() {
            @Override
            public void onLegendInfoShow() {
                if (legendsViewListener != null)
                    legendsViewListener.onShowInfoWindow();
            }

            @Override
            public void onLegendInfoHide() {
                if (legendsViewListener != null)
                    legendsViewListener.onHideInfoWindow();
            }
        });
        view.requestMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                map.setMapType(mapType);
                // Only the target and zoom of the stored camera are applied.
                if (pendingCamera != null)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(pendingCamera.target, pendingCamera.zoom));
                // The listeners are in place before the caller is told the map is ready.
                setMapListeners(map);
                if (listener != null) {
                    // addLayer throws until googleMap is set, so this callback is the first point
                    // at which layers can be added.
                    listener.onWeatherMapReady();
                    listener.onWeatherMapLoaded(null);
                }
            }
        });
    }

    private void setMapListeners(final GoogleMap map) {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The topmost layer owning the marker handles it; the others drop their selection.
                Layer owner = null;
                // Searches from the end of the list, so the layer with the highest z-index wins.
                // With z-indexes [0, 5, 5] and both 5s holding the marker, index 2 wins, which is
                // the later-added of the two because addLayer inserts after equal z-indexes.
                for (int i = layers.size() - 1; i >= 0 && owner == null; i--)
                    if (layers.get(i).isContainsMarker(marker))
                        owner = layers.get(i);
                // The owner keeps its selection, because its onSelectMarker resets it.
                for (Layer layer : layers)
                    if (layer != owner)
                        layer.deselectLayerMarkers();
                // When no layer owns the marker, false leaves the click to the map's default
                // handling.
                return owner != null && owner.onSelectMarker(marker);
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // A tap on the empty map closes the callout and clears the selection of every
                // layer.
                hideCalloutView();
                for (Layer layer : layers) {
                    layer.deselectLayerMarkers();
                    layer.onMapClick(point);
                }
            }
        });
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                // The layers handle the long click first, then the external listener.
                for (Layer layer : layers)
                    layer.onMapLongClick(point);
                if (longClickListener != null)
                    longClickListener.onWeatherMapLongClick(point);
            }
        });
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                for (Layer layer : layers)
                    layer.onInfoWindowClick(marker);
            }
        });
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Layers are asked from the lowest z-index up, and the first view returned is
                // used; if every layer returns null, the map uses its default window and asks
                // getInfoContents.
                for (Layer layer : layers) {
                    View window = layer.getInfoWindow(activity, marker);
                    if (window != null)
                        return window;
                }
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Same order as getInfoWindow; if every layer returns null, the map's default
                // contents are used.
                for (Layer layer : layers) {
                    View contents = layer.getInfoContents(activity, marker);
                    if (contents != null)
                        return contents;
                }
                return null;
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Frames are drawn in screen space, so a camera move makes them all stale.
                for (Layer layer : layers)
                    layer.onCameraChange(map.getCameraPosition(), map.getProjection());
                for (MapLayer mapLayer : mapLayers.values())
                    mapLayer.reset();
                if (controller.getState() != 2)
                    controller.prepare();
                else
                    for (MapLayer mapLayer : mapLayers.values())
                        showNewest(mapLayer);
            }
        });
    }

    Context getContext() {
        return activity;
    }

    GoogleMap getGoogleMap() {
        return googleMap;
    }

    WeatherMapView getWeatherMapView() {
        return view;
    }

    @Override
    public List<MapLayer> getAnimations(AnimationController controller) {
        // MapLayers are returned in the z-index order of the layers; a layer without a MapLayer is
        // left out.
        List<MapLayer> list = new ArrayList<>();
        for (Layer layer : layers) {
            MapLayer mapLayer = mapLayers.get(layer);
            if (mapLayer != null)
                list.add(mapLayer);
        }
        return list;
    }

    // Layers

    public Layer addLayer(Class<? extends Layer> type, LayerOptions options) {
        Layer layer;
        try {
            // The type needs a public no-argument constructor; any failure is wrapped in a
            // WeatherMapException.
            layer = type.newInstance();
        } catch (Exception e) {
            throw new WeatherMapException("Can't create layer " + type.getName(), e);
        }
        addLayer(layer, options);
        return layer;
    }

    private void addLayer(Layer layer, LayerOptions options) {
        if (googleMap == null)
            throw new WeatherMapException("The map is not ready", null);

        // Animation layers get a MapLayer with time steps; all other layers get a StaticLayer,
        // which shows one instance at every frame time.
        MapLayer mapLayer = layer instanceof AnimationLayer ? new MapLayer(layer, activity) : new StaticLayer(layer, activity);
        int index = 0;
        // Finds the first layer with a higher z-index. With z-indexes [1, 3, 3, 7] and a new layer
        // at 3, the index is 3, so the new layer lands above the earlier 3s. Its view is added at
        // the same index.
        while (index < layers.size() && layers.get(index).getZIndex() <= options.getZIndex())
            index++;
        layers.add(index, layer);
        mapLayers.put(layer, mapLayer);
        mapLayer.view.setAlpha(layersOpacity);
        view.animationLayout.addView(mapLayer.view, index, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        layer.load(this, options);

        // Outside state 2, the layer stays hidden while the controller prepares again; in state 2,
        // its newest frame is drawn.
        if (controller.getState() != 2) {
            layer.setVisible(false);
            controller.prepare();
        } else {
            showNewest(mapLayer);
        }
        // Only animation layers provide legends, so only they trigger an update.
        if (layer instanceof AnimationLayer)
            updateLegends();
    }

    void removeLayer(Layer layer) {
        MapLayer mapLayer = mapLayers.remove(layer);
        // Removing a layer that isn't on the map does nothing.
        if (!layers.remove(layer) || mapLayer == null)
            return;
        // The layer stops its animation and unloads before its view leaves the layout.
        layer.cancelAnimation();
        layer.unload();
        view.animationLayout.removeView(mapLayer.view);
        if (controller.getState() != 2)
            controller.prepare();
        if (layer instanceof AnimationLayer)
            updateLegends();
    }

    public List<Layer> getLayersByType(Class<? extends Layer> type) {
        // Keeps z-index order; subclasses of the type match too.
        List<Layer> list = new ArrayList<>();
        for (Layer layer : layers)
            if (type.isInstance(layer))
                list.add(layer);
        return list;
    }

    public void removeLayersByType(Class<? extends Layer> type) {
        // Loops over a separate list, so removing layers doesn't disturb the iteration.
        for (Layer layer : getLayersByType(type))
            removeLayer(layer);
    }

    public void setLayersOpacity(float opacity) {
        layersOpacity = opacity;
        for (Layer layer : layers)
            layer.setOpacity(opacity);
    }

    /**
     * Draws a layer's newest frame while the map does not animate; layers without time steps
     * show their own markers instead.
     */
    private void showNewest(final MapLayer mapLayer) {
        // A StaticLayer has no newest frame to draw here, so it is skipped.
        if (mapLayer instanceof StaticLayer)
            return;
        mapLayer.load(new MapLayer.LoadCallback() {
            @Override
            public void onLoaded(MapLayer layer, List<ProductInstance> frames, Throwable exception) {
                // Loading finishes later, so the state is checked again: drawing stops if the
                // controller has left state 2 or the layer is no longer active.
                final ProductInstance newest = mapLayer.getNewest();
                if (newest == null || controller.getState() != 2 || !mapLayer.isActive())
                    return;
                mapLayer.loadFrames(Collections.singletonList(newest), new MapLayer.ProgressCallback() {
                    @Override
                    public void onLayerProgress(MapLayer layer, int completedFrames, int totalFrames) {
                        // Only the callback that reports every frame loaded posts the drawing,
                        // which then runs on the main thread.
                        if (completedFrames == totalFrames)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked once more on the main thread, because the state can
                                    // change between the post and the run.
                                    if (controller.getState() == 2 && mapLayer.isActive())
                                        mapLayer.showFrame(newest);
                                }
                            });
                    }
                });
            }
        });
    }

    // Animation

    public void setAnimationListener(AnimationListener listener) {
        animationListener = listener;
    }

    public void startAnimation() {
        if (googleMap == null)
            throw new WeatherMapException("The map is not ready", null);
        // The controller must be in place together with the map, so starting before onMapReady
        // throws.
        controller.start();
    }

    public void stopAnimation() {
        controller.stop();
    }

    public void pauseAnimation() {
        controller.pause();
    }

    public void setAnimationProgress(int progress) {
        controller.seekToProgress(progress);
    }

    /**
     * @param step time each frame shows, in milliseconds
     */
    public void setAnimationStep(int step) {
        controller.frameIntervalMs = step;
    }

    /**
     * @param minutes how often the layers renew their data; 0 never
     */
    public void setRefreshPeriod(int minutes) {
        // A new period restarts the timer: any pending refresh is dropped, and the next one comes
        // a full period from now.
        refreshPeriod = minutes;
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        // Removing first keeps at most one refresh pending.
        handler.removeCallbacks(refreshRunnable);
        if (refreshPeriod > 0)
            handler.postDelayed(refreshRunnable, refreshPeriod * 60 * 1000L);
    }

    private class ControllerListener implements AnimationController.AnimationControllerListener {
        @Override
        public void onAnimationPrepare(AnimationController controller) {
        }

        @Override
        public void onAnimationStart(AnimationController controller) {
            // Marker layers are drawn in the frames while the animation runs.
            for (Layer layer : layers)
                layer.setVisible(false);
            if (animationListener != null)
                animationListener.onAnimationStart(WeatherMap.this);
        }

        @Override
        public void onAnimationPause(AnimationController controller) {
            if (animationListener != null)
                animationListener.onAnimationPause(WeatherMap.this);
        }

        @Override
        public void onAnimationStop(AnimationController controller) {
            // Stopping shows the layers again and redraws each newest frame before the listener is
            // told.
            for (Layer layer : layers)
                layer.setVisible(true);
            for (MapLayer mapLayer : mapLayers.values())
                showNewest(mapLayer);
            if (animationListener != null)
                animationListener.onAnimationStop(WeatherMap.this);
        }

        @Override
        public void onAnimationProgressChanged(AnimationController controller, Date frameDate, int position) {
            if (animationListener != null)
                animationListener.onAnimationProgressChanged(WeatherMap.this, frameDate, position);
        }

        @Override
        public void onAnimationLoadingStart(AnimationController controller) {
            if (animationListener != null)
                animationListener.onAnimationLoadingStart(WeatherMap.this);
        }

        @Override
        public void onAnimationLoadingProgressChanged(AnimationController controller, int frameCount, int totalCount) {
            if (animationListener != null)
                animationListener.onAnimationLoadingProgressChanged(WeatherMap.this, frameCount, totalCount);
        }

        @Override
        public void onAnimationLoadingFinish(AnimationController controller) {
            if (animationListener != null)
                animationListener.onAnimationLoadingFinish(WeatherMap.this);
        }
    }

    // Camera and map

    public CameraPosition getCameraPosition() {
        // Before the map is ready this is the stored camera, or null if none was set.
        return googleMap != null ? googleMap.getCameraPosition() : pendingCamera;
    }

    public void moveCamera(LatLng target, float zoom) {
        if (googleMap != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        else
            pendingCamera = new CameraPosition(target, zoom);
    }

    public void animateCamera(LatLng target, float zoom) {
        // Before the map is ready, the target is only stored, and the map jumps there without
        // animation in onMapReady.
        if (googleMap != null)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        else
            pendingCamera = new CameraPosition(target, zoom);
    }

    public int getMapType() {
        return googleMap != null ? googleMap.getMapType() : mapType;
    }

    public void setMapType(int type) {
        // Stored even when the map exists, so a map that arrives later still gets it in
        // onMapReady.
        mapType = type;
        if (googleMap != null)
            googleMap.setMapType(type);
    }

    public Projection getProjection() {
        // Null until the map is ready.
        return googleMap != null ? googleMap.getProjection() : null;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        view.setMapPadding(left, top, right, bottom);
        if (googleMap != null)
            googleMap.setPadding(left, top, right, bottom);
    }

    public void setZoomControlsEnabled(boolean enabled) {
        if (googleMap != null)
            googleMap.getUiSettings().setZoomControlsEnabled(enabled);
    }

    public void setOnWeatherMapLongClickListener(OnWeatherMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnWeatherMapLongTouchListener(OnWeatherMapLongTouchListener listener) {
        longTouchListener = listener;
    }

    // Callout

    void showCalloutView(String title, String subtitle, Bitmap image, View.OnClickListener onClickListener) {
        // Does nothing when the view has no callout.
        if (view.calloutView != null) {
            view.calloutView.setContent(title, subtitle, image, onClickListener);
            view.calloutView.setVisibility(View.VISIBLE);
        }
    }

    void hideCalloutView() {
        if (view.calloutView != null)
            view.calloutView.setVisibility(View.GONE);
    }

    // Legends

    public void setExcludedLegends(List<String> codes) {
        // Keeps a copy of the codes, so later changes to the caller's list have no effect, and
        // updates the legends at once.
        excludedLegends = new ArrayList<>(codes);
        updateLegends();
    }

    public void setOnLegendsUpdatedCallback(OnLegendsUpdatedCallback callback) {
        legendsUpdatedCallback = callback;
    }

    public void setOnWeatherMapLegendsViewListener(OnWeatherMapLegendsViewListener listener) {
        legendsViewListener = listener;
    }

    /**
     * Asks every animation layer not excluded for its legends and shows them in the legend pager.
     */
    private void updateLegends() {
        final List<AnimationLayer> sources = new ArrayList<>();
        // Sources are the animation layers whose product code is not in the excluded list.
        for (Layer layer : layers)
            if (layer instanceof AnimationLayer && !excludedLegends.contains(((AnimationLayer) layer).getProductCode()))
                sources.add((AnimationLayer) layer);

        final List<Pair<String, Legend>> legends = new ArrayList<>();
        // With no sources, the empty list is published at once, which also hides the legend view.
        if (sources.isEmpty()) {
            publishLegends(legends, null);
            return;
        }
        // One-element arrays let the callbacks change the count and the error. The legends are
        // published once, when the last reply arrives: with 3 sources and 1 failing, publishing
        // happens after the third reply, with the other two layers' legends and that error.
        final int[] pending = {sources.size()};
        final Throwable[] error = {null};
        for (final AnimationLayer layer : sources) {
            layer.getLegend(new VelocityWeatherAPI.UIThreadArrayCallback<Legend>() {
                @Override
                public void onResponse(List<Legend> response) {
                    // Legends are added in the order the replies arrive, not in layer order.
                    for (Legend legend : response)
                        legends.add(new Pair<>(layer.getProductName(), legend));
                    done();
                }

                @Override
                public void onError(Throwable t) {
                    // A later error replaces an earlier one, so only the last error is reported.
                    error[0] = t;
                    done();
                }

                private void done() {
                    if (--pending[0] == 0)
                        publishLegends(legends, error[0]);
                }
            });
        }
    }

    private void publishLegends(List<Pair<String, Legend>> legends, Throwable error) {
        if (view.legendAdapter != null)
            view.legendAdapter.setLegends(legends);
        // An empty list closes the legend view if it is open.
        if (legends.isEmpty())
            hideLegendView();
        if (legendsUpdatedCallback != null)
            legendsUpdatedCallback.onLegendsUpdated(legends, error);
    }

    public boolean isLegendViewVisible() {
        return view.legendViewPager != null && view.legendViewPager.getVisibility() == View.VISIBLE;
    }

    /**
     * @param name name of the legend page to show first, or null for the current one
     * @param smoothScroll whether the pager scrolls to that page
     */
    public void showLegendView(String name, boolean smoothScroll) {
        if (view.legendViewPager == null)
            return;
        // The page changes only for a name that gives an index of 0 or more; otherwise the pager
        // stays on its current page.
        int page = name != null ? view.legendAdapter.indexOf(name) : -1;
        if (page >= 0)
            view.legendViewPager.setCurrentItem(page, smoothScroll);
        view.legendViewPager.setVisibility(View.VISIBLE);
        if (legendsViewListener != null)
            legendsViewListener.onShowLegendsView();
    }

    public void hideLegendView() {
        // Returns early when the pager is already hidden, so the listener hears only about real
        // hides.
        if (view.legendViewPager == null || view.legendViewPager.getVisibility() != View.VISIBLE)
            return;
        view.legendViewPager.setVisibility(View.GONE);
        if (legendsViewListener != null)
            legendsViewListener.onHideLegendsView();
    }

    // Lifecycle

    public void onResume() {
        view.onResume();
        // Resuming starts a fresh refresh period.
        scheduleRefresh();
    }

    public void onPause() {
        view.onPause();
        // While paused, no refresh runs.
        handler.removeCallbacks(refreshRunnable);
    }

    public void onDestroy() {
        handler.removeCallbacks(refreshRunnable);
        // The animation stops before the layers are removed.
        controller.stop();
        // Loops over a copy, because removeLayer changes the list.
        for (Layer layer : new ArrayList<>(layers))
            removeLayer(layer);
        view.onDestroy();
        // After this, addLayer and startAnimation throw, and the camera and map type calls only
        // store their values.
        googleMap = null;
    }
}

package com.bradanor.velocityweather.Map.Earthquakes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.AnimationDataSource;
import com.bradanor.velocityweather.Map.DrawOperation;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerException;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map layer that shows one marker per earthquake passing the magnitude and age filters, and also
 * supplies a single static animation frame drawn from those markers.
 */
public final class EarthquakesLayer extends Layer {

    /**
     * The callback, that we notify about clicking on earthquake marker
     * on map.
     */
    public interface OnEarthquakeClickListener {
        /**
         * Tells delegate that the user tapped on an earthquake marker
         * on map.
         *
         * @param earthquake        Clicked earthquake.
         * @param isAlreadySelected {@code true} if this is a second click
         */
        void onClick(Earthquake earthquake, boolean isAlreadySelected);
    }

    /**
     * The minimal magnitude of earthquake to display
     * on map. Earthquakes with magnitude less that that
     * will not added to map.
     */
    private float minMagnitude = 4.0f;

    /**
     * The max earthquake age in hours
     */
    private int maxAge = 72;

    // earthquakeMap[marker] = earthquake object
    private Map<Marker, Earthquake> earthquakeByMarker = new ConcurrentHashMap<>();

    // listener for click events
    private OnEarthquakeClickListener clickListener;

    /**
     * SimpleDateFormat is not thread-safe; this instance is shared by every info window this layer
     * builds, so it should only be used from one thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, h:mm aa", Locale.US);

    private List<Earthquake> earthquakes;
    private List<DrawOperation> animationFrames;

    @Override
    protected void layerDidLoad(LayerOptions options) {
        // Options passed to this layer must be EarthquakesLayerOptions, or the cast throws
        // ClassCastException.
        earthquakes = ((EarthquakesLayerOptions) options).earthquakes;
        addEarthquakeMarkers(earthquakes);
    }

    /**
     * Adds markers for the earthquakes that match the magnitude and age limits.
     *
     * @param earthquakes Earthquake list to make markers on the map.
     */
    private void addEarthquakeMarkers(List<Earthquake> earthquakes) {
        try {
            // The age is converted to milliseconds; for example 72 * 3,600,000 = 259,200,000 ms.
            Date ageLimit = new Date(new Date().getTime() - (maxAge * 60 * 60 * 1000L));

            for (Earthquake earthquake : earthquakes) {
                // Quakes with magnitude equal to minMagnitude are kept; only strictly smaller ones
                // are skipped.
                if (earthquake.magnitude.getSourceValue() >= minMagnitude) {
                    // Quakes issued exactly at the age limit are dropped, because after() is
                    // strict.
                    if (earthquake.issueTime.after(ageLimit)) {
                        addEarthquakeMarker(earthquake);
                    }
                }
            }
        } catch (LayerException e) {
            // The first failing marker stops the loop, so any markers after it are not added;
            // those already added stay on the map.
            e.printStackTrace();
        }

        // Runs even after a failure, so the animation is rebuilt from whatever markers exist.
        setAnimationUpdated();
    }

    private void addEarthquakeMarker(Earthquake earthquake) throws LayerException {
        // Magnitude is truncated to an int, so 4.9 gets the same icon as 4.0.
        BitmapDescriptor icon = EarthquakeBitmaps.getMarkerIcon(getContext(), (int) earthquake.magnitude.getSourceValue());

        // The marker's z-index matches the layer's so its markers stack together.
        Marker marker = addMarker(new MarkerOptions()
                .position(earthquake.coordinate)
                .visible(true)
                .anchor(0.5f, 0.5f)
                .icon(icon)
                .zIndex(getZIndex()), false);

        // This map is the only link from a map marker back to its earthquake; clicks, info windows
        // and frames all look it up here.
        if (marker != null) {
            earthquakeByMarker.put(marker, earthquake);
        }
    }

    /**
     * Gets minimal magnitude of earthquakes to display.
     *
     * @return The minimal magnitude of earthquakes to display.
     */
    public float getMinMagnintude() {
        return minMagnitude;
    }

    /**
     * Sets minimal magnitude of earthquakes to display.
     * <p>
     * Map will be updated after that.
     *
     * @param minMagnitude The minimal magnitude of earthquakes to display.
     */
    public void setMinMagnintude(float minMagnitude) {
        this.minMagnitude = minMagnitude;
        if (earthquakes == null)
            return;
        // Markers are rebuilt from the full stored list, so lowering the limit can bring back
        // quakes hidden earlier.
        removeEarthquakeMarkers();
        addEarthquakeMarkers(earthquakes);
    }

    /**
     * Gets maximum age (in hours) of earthquakes to display. For example,
     * to display earthquakes that are younger than 24 hours, set this to 24.
     *
     * @return Maximum earthquake age in hours.
     */
    public int getMaxAge() {
        return maxAge;
    }

    /**
     * Sets maximum age (in hours) of earthquakes to display.
     * <p>
     * Map will be updated after that.
     * For example, to display earthquakes that are younger than 24 hours,
     * set this to 24.
     *
     * @param maxAge Maximum age (in hours) of earthquakes to display.
     */
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
        if (earthquakes == null)
            return;
        removeEarthquakeMarkers();
        addEarthquakeMarkers(earthquakes);
    }

    @Override
    protected void layerDidUnload() {
        // Markers are removed before the listener is cleared, so no click can arrive for a marker
        // that is already gone.
        removeEarthquakeMarkers();
        clickListener = null;
    }

    @Override
    protected boolean isContainsMarker(Marker marker) {
        return earthquakeByMarker.containsKey(marker);
    }

    @Override
    protected boolean onSelectMarker(Marker marker) {
        if (marker != null) {
            // A first click on a marker replaces the whole selection with it; a repeat click
            // reports isAlreadySelected = true.
            if (!selectedMarkers.contains(marker)) {
                Earthquake earthquake = earthquakeByMarker.get(marker);

                selectedMarkers.clear();
                selectedMarkers.add(marker);

                if (isUseCallout())
                    showEarthquakeCallout(earthquakeByMarker.get(marker));

                // A listener takes priority over the default info window; with callouts on and no
                // listener, only the callout is shown.
                if (clickListener != null)
                    clickListener.onClick(earthquakeByMarker.get(marker), false);
                else if (!isUseCallout())
                    marker.showInfoWindow();
            } else {
                if (clickListener != null)
                    clickListener.onClick(earthquakeByMarker.get(marker), true);
                else if (!isUseCallout()) // Regular marker
                    marker.showInfoWindow();
            }
        }

        return true;
    }

    @Override
    protected View getInfoContents(Context context, Marker marker) {
        // Returns null for markers not owned by this layer, so other layers can supply their own
        // contents.
        if (earthquakeByMarker.containsKey(marker)) {
            View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.wm_info_window_layout, null);
            TextView titleLabel = (TextView) view.findViewById(R.id.wm_infoWindow_TextView_title);
            TextView subtitleLabel = (TextView) view.findViewById(R.id.wm_infoWindow_TextView_subtitle);
            ImageView weatherImage = (ImageView) view.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
            ImageView arrowImage = (ImageView) view.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);

            // These placeholder texts remain if no earthquake is found for the marker.
            titleLabel.setText("Earthquake");
            subtitleLabel.setText("No data");

            weatherImage.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);

            Earthquake earthquake = earthquakeByMarker.get(marker);

            if (earthquake != null) {
                String infoString = "";

                if (earthquake.identifier != null)
                    infoString += "ID: " + earthquake.identifier;

                if (earthquake.coordinate != null)
                    infoString += "\nCoordinate " + String.format(Locale.US, "[%.2f, %.2f]", earthquake.coordinate.latitude, earthquake.coordinate.longitude);

                if (earthquake.depth != null)
                    infoString += "\nDepth " + earthquake.depth.getDescription(Units.Meter, Units.Foot);

                if (earthquake.magnitude != null)
                    infoString += "\nMagnitude " + earthquake.magnitude.getSourceValue() + " " + earthquake.magnitude.getUnits();

                if (earthquake.issueTime != null)
                    infoString += "\nIssue time " + dateFormat.format(earthquake.issueTime);

                subtitleLabel.setText(infoString);
            }

            return view;
        }

        return null;
    }

    @Override
    protected void setVisible(boolean visible) {
        super.setVisible(visible);

        for (Marker marker : earthquakeByMarker.keySet())
            marker.setVisible(visible);
    }

    /**
     * Removes all added earthquake markers. And deselects all markers.
     */
    private void removeEarthquakeMarkers() {
        // Deselect first, so the selection never holds markers that have already been removed.
        deselectLayerMarkers();

        for (Marker marker : earthquakeByMarker.keySet())
            marker.remove();

        earthquakeByMarker.clear();
    }

    /**
     * Gets all earthquakes passed to this layer in its options.
     *
     * @return The loaded earthquakes.
     */
    public List<Earthquake> getEarthquakes() {
        // Returns a read-only view; it is empty when no options have been loaded.
        return earthquakes != null ? Collections.unmodifiableList(earthquakes) : Collections.<Earthquake>emptyList();
    }

    /**
     * Sets the delegate to handle earthquake marker
     * click event.
     * Marker being clicked has a {@link Earthquake}
     * attached to it.
     *
     * @param listener The delegate for earthquake clicks.
     */
    public void setOnEarthquakeClickListener(OnEarthquakeClickListener listener) {
        clickListener = listener;
    }

    private void showEarthquakeCallout(Earthquake earthquake) {
        Bitmap bitmap = EarthquakeBitmaps.getMarkerBitmap(getContext(), (int) earthquake.magnitude.getSourceValue());
        String title = "Earthquake ID: " + earthquake.identifier;
        String subtitle = "Magnitude: " + earthquake.magnitude.getSourceValue() + " " + earthquake.magnitude.getUnits();

        showCalloutView(title, subtitle, bitmap, null);
    }

    @Override
    public void requestProductInstances(AnimationDataSource.OnInstancesUpdateListener listener) {
        if (listener != null)
            listener.onInstancesUpdate(Collections.singletonList(new ProductInstance(refreshDate, refreshDate)), null);
    }

    @Override
    public void prepareFrames(List<ProductInstance> instances, AnimationDataSource.OnLoadedListener listener) {
        super.prepareFrames(instances, listener);

        Projection projection = null;

        try {
            projection = getProjection();
        } catch (LayerException e) {
            // projection stays unavailable
        }

        // With no projection yet, no frames are built and the listener is never notified.
        if (projection == null)
            return;

        List<DrawOperation> newFrames = new ArrayList<>();
        LatLngBounds viewBounds = projection.getVisibleRegion().latLngBounds;

        for (Map.Entry<Marker, Earthquake> entry : earthquakeByMarker.entrySet()) {
            Earthquake earthquake = entry.getValue();

            // Only quakes inside the visible region are drawn into the frame.
            if (earthquake != null && viewBounds.contains(earthquake.coordinate)) {
                Bitmap image = EarthquakeBitmaps.getMarkerBitmap(getContext(), (int) earthquake.magnitude.getSourceValue());
                Point point = projection.toScreenLocation(earthquake.coordinate);

                // Offsets the position so the bitmap is centred horizontally and its bottom edge
                // sits on the quake point. Markers use a centre anchor, so the two drawings are
                // offset from each other.
                point.x = point.x - image.getWidth() / 2;
                point.y = point.y - image.getHeight();

                newFrames.add(new DrawOperation.Bitmap(image, point.x, point.y, null, false));
            }
        }

        animationFrames = newFrames;

        if (listener != null)
            listener.onFrameLoaded(1, 1);
    }

    @Override
    public boolean isFrameExist(ProductInstance instance) {
        // Every instance counts as present once frames are built; the instance argument is
        // ignored.
        return animationFrames != null;
    }

    @Override
    public List<DrawOperation> getAnimationData(ProductInstance instance) {
        return animationFrames;
    }

    @Override
    public void cancelAnimation() {
        // Clearing the frames makes isFrameExist false until prepareFrames runs again.
        animationFrames = null;
    }

    @Override
    public int getFramesCount(List<ProductInstance> instances) {
        return 1;
    }
}

package com.sybemex.forecastsdk.ui.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Callbacks from MetarPinsLayer; marker callbacks fire only for markers the layer added itself.
 */
interface MetarPinsLayerListener
{

    /**
     * Called when the user clicks on the marker.
     *
     * @param marker The clicked marker.
     */
    void metarPinsLayerOnMarkerClick(Marker marker);

    /**
     * Called when the user clicks on the info window.
     *
     * @param marker The marker whose info window is clicked.
     */
    void metarPinsLayerOnInfoWindowClick(Marker marker);

    /**
     * Called when the user clicks on the map.
     *
     * @param latLng The position on the visible region that was pressed.
     */
    void metarPinsLayerOnMapClick(LatLng latLng);

    /**
     * Called when the user long presses on the map.
     *
     * @param latLng The position on the visible region that was pressed.
     */
    void metarPinsLayerOnMapLongClick(LatLng latLng);

}

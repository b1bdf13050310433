/*
 * Hosts a WeatherMapView inflated from a layout and exposes it through a getter; the map view is
 * created and resumed as soon as the fragment's view is built.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.velocityweather.Map.WeatherMapView;
import com.sybemex.forecastsdk.R;

public class WeatherMapFragment extends Fragment {

    private WeatherMapView mapView;
    /**
     * Returns null until onCreateView has run, because the field is only assigned there.
     */
    public WeatherMapView getMapView() {
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.weather_map_fragment, container, false);

        mapView = (WeatherMapView) v.findViewById(R.id.map);
        // The saved-state bundle goes straight to the map view, which is then resumed here rather
        // than from the fragment's own onResume.
        mapView.onCreate(bundle);
        mapView.onResume();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

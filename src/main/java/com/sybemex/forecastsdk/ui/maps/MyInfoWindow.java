/*
 * A black info-window view for map pins that fills an inflated balloon layout with a place's name,
 * current temperature and wind, weather icon and first alert. The map asks getInfoWindow for a
 * marker, which looks the pin up in the fragment's pinMarkerIndex, refreshes the views through
 * updateCurrentConditions and returns itself as the whole window rather than supplying contents.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Utilities.UnitConverter;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * Класс для стилизации всплывающих окон на карте на основе layout "@layout/location_conditions_balloon".
 */

public class MyInfoWindow extends FrameLayout implements GoogleMap.InfoWindowAdapter
{
    private TextView caption;
    private TextView text1;
    private TextView text2;
    private ImageView icon;
    private ImageView arrowIcon;
    private ImageView triangleIcon;
    private BaseMapFragment tiledMapFragment;
    private BaseMapFragment.PlacePin myPin;

    public MyInfoWindow(Context context, Activity activity, BaseMapFragment tiledMapFragment) {
        super(context);
        this.tiledMapFragment = tiledMapFragment;
        activity.getLayoutInflater().inflate(R.layout.location_conditions_balloon, this);

        caption = (TextView) findViewById(R.id.caption);
        text1 = (TextView) findViewById(R.id.textView1);
        text2 = (TextView) findViewById(R.id.textView2);
        icon = (ImageView) findViewById(R.id.weatherIcon);
        arrowIcon = (ImageView) findViewById(R.id.arrowIcon);
        triangleIcon = (ImageView) findViewById(R.id.triangleIconForAlerts);

        // The arrow starts hidden; updateCurrentConditions shows it for pins whose uuid contains
        // "tempDevice" or that have alerts.
        arrowIcon.setVisibility(View.INVISIBLE);
    }

    protected void updateCurrentConditions(BaseMapFragment.PlacePin pin)
	{

		caption.setText(pin.loc.getNickName());

		if (pin.loc.getUuid().contains("tempDevice")) {
			arrowIcon.setVisibility(View.VISIBLE);
		} else {
			arrowIcon.setVisibility(View.INVISIBLE);
		}
		Condition conditions = pin.loc.getCondition();

		if (conditions != null) {

		    Units windUnits = BaronForecast.getInstance().getWindUnits();
			Units tempretureUnits = BaronForecast.getInstance().getTemperatureUnits();

			double windSpeedDidpley = 0;
			if (conditions.windSpeed != null)
            	windSpeedDidpley = conditions.windSpeed.getValue(windUnits, windUnits);
			String windDirectionString = "";
			if (conditions.windDirection != null)
            	windDirectionString = UnitConverter.degreesToCompass(conditions.windDirection.getSourceValue());

			// For example, 12.6 in the chosen units with a north-east reading gives something like
			// "13 <wind label> NE"; the direction is empty when absent.
			String windString =  Math.round(windSpeedDidpley) + " " + BaronForecast.getInstance().getWindLabel() + " " + windDirectionString;

			String temperatureString = "";
			if (conditions.temperature != null)
				temperatureString = Math.round(conditions.temperature.getValue(tempretureUnits, tempretureUnits)) + "º";

            text1.setText(temperatureString + ", Wind " + windString);

			// The night variant of the icon is requested when it is not daylight; -1 means no icon
			// matches, and the image is then hidden.
			int sybeMexIcon = ImageUtil.getSybeMexIcon(conditions.weatherCodeValue, !conditions.daylight);
			if(-1 == sybeMexIcon) {
					icon.setVisibility(View.INVISIBLE);
			} else {
					icon.setVisibility(View.VISIBLE);
					icon.setImageResource(sybeMexIcon);
			}

		} else {

			// Without conditions, the previous weather icon is hidden and the first line shows
			// "--".
			icon.setVisibility(View.INVISIBLE);
			text1.setText("--");

		}

        String alertType = null;

        List<Alert> alerts = pin.loc.getAlerts();

        // A null list shows "--" with no triangle. An empty list leaves alertType null, so the
        // second line is hidden. Otherwise the first alert's type is shown along with the triangle
        // and arrow icons.
        if (alerts != null) {
            if (alerts != null && alerts.size() > 0) {
                Alert alertResult = alerts.get(0);
                alertType = alertResult.type;

                triangleIcon.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.VISIBLE);
            } else
                triangleIcon.setVisibility(GONE);
        }
        else {
            alertType = "--";

            triangleIcon.setVisibility(GONE);
        }

        if (alertType != null) {
            text2.setText(alertType);
            text2.setVisibility(View.VISIBLE);
        }
        else
            text2.setVisibility(GONE);

        // Lets the fragment refresh its progress indicator after each balloon update.
        tiledMapFragment.updateProgressBar();

	}
	@Override
	public View getInfoWindow(final Marker marker) {

        // Pins are found through the fragment's marker index; an unknown marker keeps whatever the
        // views already show.
        myPin = tiledMapFragment.pinMarkerIndex.get(marker);

        if (myPin != null) {
            updateCurrentConditions(myPin);
        }

		setBackgroundColor(Color.BLACK);

		// Returning this view makes it the entire window, so the map does not ask for contents;
		// getInfoContents returning null matters only when this returns null.
		return this;
	}

    @Override
	public View getInfoContents(final Marker marker) {
		return null;
	}

}

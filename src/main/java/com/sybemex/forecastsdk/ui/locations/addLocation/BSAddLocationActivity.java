package com.sybemex.forecastsdk.ui.locations.addLocation;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a favourite location found by city name, or edits the one whose id is passed in
 * LOCATION_ID. Answers RESULT_OK once the location is saved.
 */
public class BSAddLocationActivity extends BaseActivity implements BSAddLocationController.BSAddLocationControllerDelegate {

    public static final String LOCATION_ID = "locationId";

    private final BSAddLocationController controller = new BSAddLocationController();
    private String locationId;
    private EditText searchField;
    private EditText nameField;
    private Switch alertsSwitch;
    private ListView resultsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location);
        searchField = (EditText) findViewById(R.id.search_city_field);
        nameField = (EditText) findViewById(R.id.location_name_field);
        alertsSwitch = (Switch) findViewById(R.id.location_alerts_switch);
        resultsList = (ListView) findViewById(R.id.search_results_list);

        controller.delegate = this;
        controller.viewCreated(this);
        locationId = getIntent().getStringExtra(LOCATION_ID);
        if (locationId == null) {
            showProgress();
            controller.createNewLocation(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    hideProgress();
                }

                @Override
                public void onFailure(Throwable e) {
                    hideProgress();
                    presentError(e);
                }
            });
        }

        findViewById(R.id.search_city_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchField.getText().toString());
            }
        });
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                controller.updateLocationForSelectedPosition(position);
                locationUpdateWithName(controller.getSelectedPlacemarkName());
            }
        });
        findViewById(R.id.save_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.viewResumed(locationId);
        BSLocationModel location = controller.getLocation();
        if (locationId != null && location != null) {
            alertsSwitch.setChecked(location.getAlertsActive());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.viewStopped(!isFinishing());
    }

    @Override
    public void onBackPressed() {
        controller.handleBack(this, new CompletionHandler() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    private void search(String name) {
        VelocityWeatherAPI.requestGeocodeByCityName(name, new VelocityWeatherAPI.UIThreadArrayCallback<Placemark>() {
            @Override
            public void onResponse(List<Placemark> response) {
                controller.updatePlacemarks(response);
                List<String> names = new ArrayList<>();
                for (Placemark placemark : response) {
                    names.add(placemark.fullName);
                }
                resultsList.setAdapter(new ArrayAdapter<>(BSAddLocationActivity.this, android.R.layout.simple_list_item_single_choice, names));
            }

            @Override
            public void onError(Throwable e) {
                presentError(e);
            }
        });
    }

    private void save() {
        showProgress();
        controller.updateLocationForInput(new CompletionHandler() {
            @Override
            public void onSuccess() {
                hideProgress();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                hideProgress();
                presentError(e);
            }
        });
    }

    @Override
    public String getNameFieldText() {
        return nameField.getText().toString();
    }

    @Override
    public Boolean getAlertsSwitchState() {
        return alertsSwitch.isChecked();
    }

    @Override
    public void locationUpdateWithName(String name) {
        searchField.setText(name);
    }
}

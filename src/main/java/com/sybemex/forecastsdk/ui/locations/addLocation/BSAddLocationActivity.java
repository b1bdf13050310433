/*
 * Lets the user add a favourite location by searching a city name and picking a result, or edit
 * the location whose id comes in LOCATION_ID, including its alert subscriptions. The screen holds
 * only views, and BSAddLocationController holds the location and the search results. The activity
 * reads its fields for the controller through the delegate methods and passes on each user action:
 * search, pick, rename, alerts toggle, subscription change, save and back. Server calls show the
 * progress spinner until their CompletionHandler runs, and a successful save finishes with
 * RESULT_OK.
 */
package com.sybemex.forecastsdk.ui.locations.addLocation;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds a favourite location found by city name, or edits the one whose id is passed in
 * LOCATION_ID, with its alert types when its alerts are on. Answers RESULT_OK once the location
 * is saved.
 */
public class BSAddLocationActivity extends BaseActivity implements BSAddLocationController.BSAddLocationControllerDelegate {

    /**
     * Intent extra key for the id of the location to edit. Without it the screen creates a new
     * location in onCreate.
     */
    public static final String LOCATION_ID = "locationId";

    /**
     * Owns the location being edited and the last search results. It reads the name field and
     * alerts switch back through this activity as its delegate.
     */
    private final BSAddLocationController controller = new BSAddLocationController();
    private String locationId;
    private EditText searchField;
    private EditText nameField;
    private Switch alertsSwitch;
    private ListView resultsList;
    private LinearLayout alertTypesList;
    /** Ends a server call's progress, with its error if it failed. */
    private final CompletionHandler progressDone = new CompletionHandler() {
        @Override
        public void onSuccess() {
            hideProgress();
        }

        @Override
        public void onFailure(Throwable e) {
            hideProgress();
            presentError(e);
        }
    };
    /**
     * Kept in a field, not inline, so onResume can detach it while it sets the switch from stored
     * data and then attach the same instance again.
     */
    private final CompoundButton.OnCheckedChangeListener alertsToggled = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            controller.toggleAlertsForLocation(isChecked);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location);
        searchField = (EditText) findViewById(R.id.search_city_field);
        nameField = (EditText) findViewById(R.id.location_name_field);
        alertsSwitch = (Switch) findViewById(R.id.location_alerts_switch);
        resultsList = (ListView) findViewById(R.id.search_results_list);
        alertTypesList = (LinearLayout) findViewById(R.id.location_alert_types_list);
        alertsSwitch.setOnCheckedChangeListener(alertsToggled);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change to the name field, typed or set in code, and marks the
                // location as edited for the controller.
                controller.toggleLocationEdited(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The delegate is set before viewCreated and every later controller call, so any delegate
        // call the controller makes from here on reaches this activity.
        controller.delegate = this;
        controller.viewCreated(this);
        locationId = getIntent().getStringExtra(LOCATION_ID);
        // No id means a new location, which the controller creates at once. The spinner stays up
        // until progressDone hides it, and a failure is also shown as an error.
        if (locationId == null) {
            showProgress();
            controller.createNewLocation(progressDone);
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
                // The list position indexes the controller's placemarks directly. This holds
                // because search() hands the controller the same response whose names fill the
                // adapter, in the same order.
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
        // Runs on every resume, with a null id for a new location, before the location is read
        // back.
        controller.viewResumed(locationId);
        BSLocationModel location = controller.getLocation();
        if (locationId != null && location != null) {
            // the location's own state is no change by the user
            alertsSwitch.setOnCheckedChangeListener(null);
            alertsSwitch.setChecked(location.getAlertsActive());
            alertsSwitch.setOnCheckedChangeListener(alertsToggled);
            // Rebuilt on each resume, so it reflects subscription changes made while the screen
            // was away.
            showAlertTypes(location);
        }
    }

    /** A switch for each of the location's alert types while its alerts are on; a change goes to the server. */
    private void showAlertTypes(BSLocationModel location) {
        // Cleared first so that repeated resumes do not stack duplicate switches. With alerts off
        // the list stays empty.
        alertTypesList.removeAllViews();
        if (!location.getAlertsActive()) {
            return;
        }
        for (final Map.Entry<String, BSSubscription> alertType : location.getSubscriptionMap().entrySet()) {
            Switch alertTypeSwitch = new Switch(this);
            alertTypeSwitch.setText(alertType.getValue().getAlertTitle());
            alertTypeSwitch.setChecked(alertType.getValue().isSubscribed());
            alertTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showProgress();
                    // Each switch sends its own map key. The spinner shown just before is hidden
                    // by progressDone whether the call succeeds or fails.
                    controller.updateLocationSubscription(alertType.getKey(), isChecked, progressDone);
                }
            });
            alertTypesList.addView(alertTypeSwitch);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // True when the activity stops without finishing (it is only going out of view), false
        // when it is being closed.
        controller.viewStopped(!isFinishing());
    }

    @Override
    public void onBackPressed() {
        // The controller decides whether leaving is allowed. On failure nothing happens and the
        // screen stays open.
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
                // The placemarks are stored before the adapter is built, so a tap on any listed
                // row already has its placemark. An empty response gives an empty list.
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
        // The controller reads the field values through getNameFieldText and getAlertsSwitchState.
        // The result is set only on success, so a failed save leaves the screen open with the
        // error shown.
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
        // The picked place's name goes into the search field, not the name field, so it does not
        // trigger the edited flag set by the name watcher.
        searchField.setText(name);
    }
}

/*
 * Backs an add-or-edit-location screen by holding one location model, filling it from map picks,
 * name-search results or a place-autocomplete pick, and sending it to the server when the user
 * saves. viewCreated must run first, because it builds the geocode helper that the search, place
 * and selected-name methods use. viewResumed then resolves which location is being edited, either
 * from an id or from the placeholder that createNewLocation made on the server. The locationEdited
 * and newLocation flags carry state between calls: they decide whether going back asks for
 * confirmation, and whether a discard or a save deletes or registers the server record. A delegate
 * supplies the name field and alerts switch values and receives the composed display name.
 */
package com.sybemex.forecastsdk.ui.locations.addLocation;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.app.AlertDialog;

import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.maps.MapDataHandler;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * State lives across the screen's lifecycle calls, and server callbacks write back into the
 * location field, so later calls may see it already cleared to null.
 */
class BSAddLocationController {

    //region Publics

    public BSAddLocationControllerDelegate delegate;

    //endregion

    //region Privates

    private Boolean locationEdited = false;
    /**
     * True only after createNewLocation succeeds, and reset when viewResumed receives a non-null
     * id; on save it adds the location to the favorites manager, and on a discard it deletes the
     * server record.
     */
    private Boolean newLocation = false;
    /**
     * Null until viewCreated runs.
     */
    private MyGeocodeMgr geocodeMgr;
    /**
     * Either a favorite location or the device location, and the same object the managers hold, so
     * setters here change their copy too.
     */
    private BSLocationModel location;

    //endregion

    //region Lifecycle

    void viewCreated(Context context) {
        // Geocoder lookups need a Context, so the helper keeps this one for the reverse lookups in
        // updateLocationForPlace.
        geocodeMgr = new MyGeocodeMgr(context);
    }

    void viewResumed(String locationId) {
        if (locationId != null) {
            // Favorites are searched first; the device location is only tried when no favorite has
            // this id.
            location = BSFavLocManager.getInstance().getLocationForId(locationId);

            if (location == null) {
                BSLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();

                // The id is matched against the device location's uuid; getDeviceLocation is
                // expected to return a model here.
                if (locationId.equals(deviceLocation.getUuid())) {
                    location = deviceLocation;
                }
            }

            // A known id means an existing record. A null id keeps both the location and the flag
            // from createNewLocation.
            newLocation = false;
        }

        if (location != null) {

            // Results picked on the map screen are copied in once; reset clears them so a later
            // resume does not apply them again.
            if (MapDataHandler.getInstance().didUpdate()) {
                location.setActualName(MapDataHandler.getInstance().getName());
                location.setState(MapDataHandler.getInstance().getState());
                location.setCountry(MapDataHandler.getInstance().getCountry());
                location.setStreetAddress(MapDataHandler.getInstance().getAddress());
                location.setCoordinate(new LatLng(MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude()));

                MapDataHandler.getInstance().reset();
                locationEdited = true;
            }

            // The nickname follows the street address on every resume where one exists, so a map
            // pick of a street address also replaces the nickname.
            if (location.getStreetAddress() != null &&
                    !location.getStreetAddress().isEmpty()) {
                location.setNickName(location.getStreetAddress());
            }
        }
    }

    /**
     * Without keep, a location that still lacks valid coordinates is deleted from the server. On
     * success the field is cleared so later calls see no location; on failure it stays.
     */
    void viewStopped(Boolean keep) {
        if (location != null && location.hasValidCoordinates() == false && keep == false) {
            BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    location = null;
                }

                @Override
                public void onFailure(Throwable e) {
                }
            });
        }
    }

    void handleBack(Context context, final CompletionHandler complete) {
        //Prompting the user to discard any changes they made to the location
        if (this.locationEdited) {
            // Case one: edits exist, so ask first. Choosing no only dismisses the dialog and never
            // calls complete.
            new AlertDialog.Builder(context)
                    .setTitle("Confirm")
                    .setMessage("You have unsaved changes. Are you sure you want to leave?.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Discarding a placeholder made by createNewLocation deletes it from
                            // the server, and complete waits for that delete to succeed. Existing
                            // records are left as they are on the server, even though their
                            // in-memory model was already changed.
                            if (newLocation && location != null) {
                                BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                                    @Override
                                    public void onSuccess() {
                                        complete.onSuccess();
                                    }

                                    @Override
                                    public void onFailure(Throwable e) {
                                    }
                                });
                            }
                            else {
                                complete.onSuccess();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
        else if (location != null && location.hasValidCoordinates() == false) {
            //Since the location was obtained by using the 'AddNewLocation' button, its location is nil
            //Delete the location that was created on the server
            BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                // Case two, without edits: a location still lacking valid coordinates is deleted
                // before leaving. complete is called only from onSuccess.
                @Override
                public void onSuccess() {
                    location = null;
                    complete.onSuccess();
                }

                @Override
                public void onFailure(Throwable e) {
                }
            });
        }
        else {
            // Case three: nothing to clean up.
            complete.onSuccess();
        }
    }

    /**
     * Sets the flag directly; passing false stops handleBack from asking for confirmation.
     */
    void toggleLocationEdited(Boolean locationEdited) {
        this.locationEdited = locationEdited;
    }
    //endregion

    //region Getters

    BSLocationModel getLocation() {
        return location;
    }

    //endregion

    //region User Updates

    Boolean hasValidLocation() {
        // Expects location to have been set by viewResumed or createNewLocation.
        return location.hasValidCoordinates();
    }

    /**
     * Updates the alerts active for the location being edited
     */
    Boolean toggleAlertsForLocation(Boolean alertsActive) {
        if (location != null) {
            location.setAlertsActive(alertsActive);

            // A toggle counts as an unsaved edit even though nothing is sent to the server here.
            locationEdited = true;

            return true;
        }

        return false;
    }

    /**
     * The places a search by name found, in the order updateLocationForSelectedPosition indexes.
     */
    void updatePlacemarks(List<Placemark> placemarks) {
        // Clearing also drops the selection, so getSelectedPlacemarkName returns "" until a new
        // index is chosen.
        geocodeMgr.clear();
        for (Placemark placemark : placemarks) {
            geocodeMgr.add(new MyGeocode(placemark));
        }
    }

    void updateLocationForSelectedPosition(int index) {
        // An out-of-range index keeps the previous selection, and the fields below are copied from
        // it.
        geocodeMgr.selectPlacemarkAtIndex(index);

        if (location != null) {
            location.setCoordinate(geocodeMgr.getSelectedPlacemark().getCoordinates());
            // getTextFieldEntry also writes a street address onto location for results with street
            // parts, so calling it sets both the name and the address.
            location.setActualName(geocodeMgr.getSelectedPlacemark().getTextFieldEntry());
            location.setState(geocodeMgr.getSelectedPlacemark().state);
            location.setCity(geocodeMgr.getSelectedPlacemark().city);
            location.setCountry(geocodeMgr.getSelectedPlacemark().country);
        }
    }

    void updateLocationForPlace(Place place) {
        if (location == null) {
            return;
        }

        // With a null place, placeName stays "", the coordinate is left unchanged and the lookups
        // below are skipped.
        String placeName = "";
        if (place != null) {
            location.setCoordinate(place.getLatLng());

            // Place.getAddress returns a CharSequence, cast here; only this exact address text, in
            // any letter case, gets the short "Washington, DC" name.
            if (place.getAddress() != null &&
                    ((String) place.getAddress()).equalsIgnoreCase("Washington, DC, USA")) {
                placeName = "Washington, DC";
            }
            else {
                placeName = place.getName().toString();
            }
        }

        // Each reverse lookup has its own try, so an IOException in one only skips that field's
        // setter, and its local stays "" for the naming below. A lookup that finds no address
        // yields null instead.
        String state = "";
        try {
            if (place != null && place.getLatLng() != null) {
                state = geocodeMgr.getStateNameFromCoordinates(place.getLatLng().latitude, place.getLatLng().longitude);
            }

            // For the DC name the state is fixed to the District of Columbia abbreviation,
            // whatever the geocoder returned.
            if (!placeName.isEmpty() && placeName.equalsIgnoreCase("Washington, DC")) {
                location.setState(Util.getStateAbr("District Of Columbia"));
            }
            else {
                location.setState(Util.getStateAbr(state));
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        String country = "";
        try {
            if (place != null && place.getLatLng() != null) {
                country = geocodeMgr.getCountryNameFromCoordinates(place.getLatLng().latitude, place.getLatLng().longitude);
            }
            // Set even when the lookup found nothing, so the country can become "" or null.
            location.setCountry(country);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        String city = "";
        try {
            if (place != null && place.getLatLng() != null) {
                city = geocodeMgr.getCityNameFromCoordinates(place.getLatLng().latitude, place.getLatLng().longitude);
            }

            // Same DC override as for the state, forcing the city to "Washington".
            if (!placeName.isEmpty() && placeName.equalsIgnoreCase("Washington, DC")) {
                location.setCity("Washington");
            }
            else {
                location.setCity(city);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Marked as edited even when place was null.
        locationEdited = true;

        // Builds the display name from the most detailed parts available. The delegate gets the
        // same string that becomes the actual name.
        if (!placeName.isEmpty() && placeName.equalsIgnoreCase("Washington, DC")) {
            if (delegate != null) {
                delegate.locationUpdateWithName(placeName);
            }

            location.setActualName(placeName);
        }
        else if (city != null && !city.isEmpty() && state != null && !state.isEmpty() && !city.equalsIgnoreCase(placeName)) {
            // Falls back to the full state text when getStateAbr returns null. Example: "CN
            // Tower", "Toronto", "Ontario" gives "CN Tower, Toronto, Ontario".
            if (Util.getStateAbr(state) != null) {

                if (delegate != null) {
                    // Example: "Golden Gate Park", "San Francisco", "California" with an
                    // abbreviation of "CA" gives "Golden Gate Park, San Francisco, CA".
                    delegate.locationUpdateWithName(placeName + ", " + city + ", " + Util.getStateAbr(state));
                }

                location.setActualName(placeName + ", " + city + ", " + Util.getStateAbr(state));
            }
            else {

                if (delegate != null) {
                    delegate.locationUpdateWithName(placeName + ", " + city + ", " + state);
                }

                location.setActualName(placeName + ", " + city + ", " + state);
            }
        }
        else if (state != null && !state.isEmpty()) {
            if (Util.getStateAbr(state) != null) {

                if (delegate != null) {
                    delegate.locationUpdateWithName(placeName + ", " + Util.getStateAbr(state));
                }

                location.setActualName(placeName + ", " + Util.getStateAbr(state));
            }
            else {

                if (delegate != null) {
                    delegate.locationUpdateWithName(placeName + ", " + state);
                }

                location.setActualName(placeName + ", " + state);
            }
        }
        else if (city != null && !city.isEmpty()) {

            if (delegate != null) {
                delegate.locationUpdateWithName(placeName + ", " + city);
            }

            location.setActualName(placeName + ", " + city);
        }
        else {

            // With no usable city or state the name is the bare place name, which is "" when place
            // was null.
            if (delegate != null) {
                delegate.locationUpdateWithName(placeName);
            }

            location.setActualName(placeName);
        }

        // The nickname always gets the undecorated place name; updateLocationForInput may later
        // replace it with the name field's text.
        location.setNickName(placeName);

        if (place != null) {
            Logger.iLog("PlaceAutocompleteFragment", "Place: " + place.getName());
        }
    }


    void updateLocationForInput(final CompletionHandler complete) {
        // Only a location with valid coordinates is saved; otherwise the method just reports
        // success.
        if (location != null && location.hasValidCoordinates()) {
            // getNickName must return a non-null value here; an empty nickname falls back to the
            // actual name.
            if (location.getNickName().isEmpty()) {
                location.setNickName(location.getActualName());
            }

            // The delegate must be set before saving; non-empty text in the name field overrides
            // any nickname.
            if (delegate.getNameFieldText().length() != 0) {
                location.setNickName(delegate.getNameFieldText());
            }

            // The switch state overwrites any value set earlier by toggleAlertsForLocation.
            location.setAlertsActive(delegate.getAlertsSwitchState());

            // With alerts on, the time zone is set before the server update so it goes out in the
            // same call. With alerts off, deleteLocation is called instead.
            if (location.getAlertsActive()) {
                //Update the time zone of the location
                location.geocodeTimezone();

                BSFavLocManager.getInstance().updateLocationOnServer(location, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        // A new placeholder joins the favorites list only after the server call
                        // succeeds, followed by a weather refresh; both server branches share this
                        // success path.
                        if (newLocation && location != null) {
                            BSFavLocManager.getInstance().addLocation(location);

                            location.refreshWeatherData();
                        }

                        // The device location is stored by BSDeviceManager, so it is saved there
                        // instead.
                        if (location instanceof BSDeviceLocationModel) {
                            BSDeviceManager.getInstance().save();
                        }

                        complete.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
            else {
                BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        if (newLocation && location != null) {
                            BSFavLocManager.getInstance().addLocation(location);

                            location.refreshWeatherData();
                        }

                        if (location instanceof BSDeviceLocationModel) {
                            BSDeviceManager.getInstance().save();
                        }

                        complete.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        }
        else {
            complete.onSuccess();
        }
    }

    /**
     * Changes one alert code locally, then persists the favorites only after the server accepts
     * the subscriptions. With no location, complete is never called.
     */
    void updateLocationSubscription(final String code, final Boolean subscribed, final CompletionHandler complete) {
        if (location != null) {
            Logger.eLog("!", "SETTING ALERTS: (" + code + ") " + subscribed);

            location.setSubscribedForCode(subscribed, code);

            location.updateSubscriptionsOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    BSFavLocManager.getInstance().save();
                    complete.onSuccess();
                }

                @Override
                public void onFailure(Throwable e) {
                    complete.onFailure(e);
                }
            });
        }
    }

    //endregion

    //region Getters

    String getSelectedPlacemarkName() {
        // The selection is null before any valid index is chosen and after clear.
        MyGeocode geocode = geocodeMgr.getSelectedPlacemark();

        if (geocode != null) {
            return geocode.getTextFieldEntry();
        }

        return "";
    }

    //endregion

    //region Server Interface

    void createNewLocation(final CompletionHandler complete) {
        // The placeholder starts at 0.0, 0.0 with empty names. location and newLocation are
        // assigned only after server init succeeds, so a failure leaves the previous location in
        // place.
        final BSFavoriteLocationModel loc = new BSFavoriteLocationModel(0.0, 0.0);
        loc.setActualName("");
        loc.setNickName("");

        loc.initOnServer(new CompletionHandler() {
            @Override
            public void onSuccess() {
                location = loc;
                newLocation = true;

                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    //endregion

    //region Inner Classes

    private class MyGeocode {
        /**
         * Public fields are read directly by updateLocationForSelectedPosition.
         */
        public Double lat;
        public Double lon;
        public String name;
        public String state;

        private String city;
        private String country;
        private String subThoroughfare;
        private String thoroughfare;
        private String featureName;
        private String fullAddress;

        /**
         * Wraps an Android Address, keeping street parts for getTextFieldEntry. Here name is the
         * city and admin area joined by ", ".
         */
        private MyGeocode(Address address) {
            lat = address.getLatitude();
            lon = address.getLongitude();

            city = address.getLocality();
            state = address.getAdminArea();
            country = address.getCountryName();

            name = city + ", " + state;

            subThoroughfare = address.getSubThoroughfare();
            thoroughfare = address.getThoroughfare();
            featureName = address.getFeatureName();

            // A street line is built only when both house number and street exist; for example
            // "221" and "Baker Street" give "221 Baker Street".
            if ((subThoroughfare != null) && (thoroughfare != null)) {
                fullAddress = subThoroughfare + " " + thoroughfare;
            }
        }

        /**
         * Wraps a search placemark. No street fields are set, so getTextFieldEntry for these falls
         * to city and state, then city, then state.
         */
        private MyGeocode(Placemark placemark) {
            lat = placemark.coordinate.latitude;
            lon = placemark.coordinate.longitude;

            city = placemark.city;

            if (placemark.state != null) {
                // Keeps the short form of the state, for example an abbreviation, when the
                // placemark has one.
                state = placemark.state.getShortName();
            }

            country = placemark.country;
            name = placemark.fullName;
        }

        private LatLng getCoordinates() {
            return new LatLng(lat, lon);
        }

        /**
         * Returns the richest label available. For example, "100 Main St" with city "Springfield"
         * and name "Springfield, IL" returns "100 Main St, Springfield, IL" and stores "100 Main
         * St Springfield, IL" as the outer location's street address.
         */
        private String getTextFieldEntry() {
            if ((fullAddress != null) && (city != null) && (state != null)) {
                location.setStreetAddress(fullAddress + " " + name);

                return fullAddress + ", " + name;
            }
            else if ((thoroughfare != null) && (city != null) && (state != null)) {
                location.setStreetAddress(thoroughfare + " " + name);

                return thoroughfare + ", " + name;
            }
            else if (fullAddress != null) {
                location.setStreetAddress(fullAddress);
                return fullAddress;
            }
            else if ((city != null) && (state != null)) {
                return city + ", " + state;
            }
            else if (featureName != null) {
                return featureName;
            }
            else if (city != null) {
                return city;
            }
            else if (state != null) {
                return state;
            }

            return null;
        }

        /**
         * Same city and state fallback as the later branches of getTextFieldEntry, but ignores
         * street parts and never touches location.
         */
        public String getActualName() {
            if ((city != null) && (state != null)) {
                return city + ", " + state;
            }
            else if (city != null) {
                return city;
            }
            else if (state != null) {
                return state;
            }

            return null;
        }
    }

    /**
     * Holds the current search results and one selection, plus the Context used for reverse
     * geocoding.
     */
    private class MyGeocodeMgr {
        private List<MyGeocode> placemarks = new ArrayList<>();
        private MyGeocode selectedPlacemark;
        private Context context;

        private MyGeocodeMgr(Context context) {
            this.context = context;
        }

        public void clear() {
            placemarks.clear();
            selectedPlacemark = null;
        }

        public void add(MyGeocode geocode) {
            placemarks.add(geocode);
        }

        /**
         * Returns null rather than throwing for an index outside the list.
         */
        private MyGeocode getPlacemarkAtIndex(int iIndex) {
            if ((iIndex >= 0) && (iIndex < placemarks.size())) {
                return placemarks.get(iIndex);
            }

            return null;
        }

        private void selectPlacemarkAtIndex(int index) {
            if ((index >= 0) && (index < placemarks.size())) {
                selectedPlacemark = getPlacemarkAtIndex(index);
            } else {
                return;
            }
        }

        private MyGeocode getSelectedPlacemark() {
            return selectedPlacemark;
        }

        /**
         * Each lookup builds its own Geocoder and asks for one result, so updateLocationForPlace
         * makes three separate requests per place. getFromLocation throws IOException when the
         * lookup fails.
         */
        private String getCityNameFromCoordinates(double lat, double lng) throws IOException {
            Geocoder geocoder = new Geocoder(context);
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0).getLocality();
            }

            return null;
        }

        private String getStateNameFromCoordinates(double lat, double lng) throws IOException {
            Geocoder geocoder = new Geocoder(context);
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0).getAdminArea();
            }

            return null;
        }

        private String getCountryNameFromCoordinates(double lat, double lng) throws IOException {
            Geocoder geocoder = new Geocoder(context);
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0).getCountryName();
            }

            return null;
        }
    }

    //endregion

    //region Delegate Class

    interface BSAddLocationControllerDelegate {

        /**
         * Read only while saving; non-empty text becomes the nickname.
         */
        String getNameFieldText();

        /**
         * Read while saving and decides between the server update and the delete path.
         */
        Boolean getAlertsSwitchState();

        /**
         * Called with the composed display name from updateLocationForPlace, only when a delegate
         * is set.
         */
        void locationUpdateWithName(String name);
    }

    //endregion
}

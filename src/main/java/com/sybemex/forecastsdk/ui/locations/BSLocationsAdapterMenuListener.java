package com.sybemex.forecastsdk.ui.locations;

/**
 * Actions taken in the locations list (BSLocationsAdapter), each naming the location by its uuid:
 * alerts checkboxes, and the default / edit / delete / GPS buttons.
 */
public interface BSLocationsAdapterMenuListener {

    public void changedFavLocationCheckbox(String uuid, boolean checked);
    /**
     * The current location's alerts checkbox takes no uuid, unlike the other actions; only its
     * checked state is passed.
     */
    public void changedCurrentLocationCheckbox(boolean checked);
    public void defaultUsingID(String uuid);
    public void editUsingID(String uuid);
    public void deleteUsingID(String uuid);
    public void gpsUsingID(String uuid);
}

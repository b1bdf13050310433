/*
 * Backs a location picker list in which adapter position 0 is a header row for the device's own
 * location (with section labels and an add button), and each later position shows
 * locations.get(position - 1). Rows are recycled through two holder types, and each bind wires
 * listeners to the model for that row. A plain tap on a row makes its location the selected one
 * through BSActiveLocationManager and finishes the activity. A tap on a row's arrow area instead
 * expands or collapses that row's button row, and expanding the header or a cell collapses
 * whichever was expanded before, as tracked by selectedDevice and selectedIndex. Checkbox and
 * button actions go to the menu listener by location UUID.
 */
package com.sybemex.forecastsdk.ui.locations;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.FontColorManager;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.locations.addLocation.BSAddLocationActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be given the hosting ListView through setListView before any arrow is tapped, because the
 * arrow and header handlers read the listView field.
 */
class BSLocationsAdapter extends BaseAdapter {

    /**
     * Holds the header row's views. It is created once per inflated header and is kept both as the
     * view's tag and in the header field, so click handlers outside getView can reach it.
     */
    private static class HeaderViewHolder {
        TextView myCurrentLocationText;
        CheckBox enableCurrentLocationCheckBox;
        RelativeLayout alertsCheckboxLayout;
        TextView myActualLocationText;
        TextView locationsHeaderLocationServicesTextView;
        TextView currentLocationText;
        TextView customLocationsText;
        TextView customLocationsInstructionsText;
        TextView addLocationText;
        ImageView currentLocArrow;
        ImageView plusSymbol;
        ImageView activeImageView;
        LinearLayout buttonsLayout;
        LinearLayout defaultbuttonLayout;
        LinearLayout editbuttonLayout;
        LinearLayout gpsbuttonLayout;
        LinearLayout deviceView;
        LinearLayout addLocationButton;
        LinearLayout arrowLayout;
        TextView gpsButtonTextView;
        ImageView gpsButtonImageView;
    }

    /**
     * Holds a custom location cell's views and is stored as the cell's tag, so a recycled cell
     * skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView locationNameTextView;
        TextView locationActualNameTextView;
        CheckBox enableFavLocationCheckBox;
        RelativeLayout alertsCheckboxLayout;
        LinearLayout layout;
        ImageView toggleImageView;
        ImageView activeImageView;
        LinearLayout buttonLayout;
        LinearLayout arrowLayout;
        LinearLayout defaultbuttonLayout;
        LinearLayout editbuttonLayout;
        LinearLayout deletebuttonLayout;
    }

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * A private copy of the caller's list. Entry i is shown at adapter position i + 1, because
     * position 0 is the header.
     */
    private List<BSLocationModel> locations;
    /**
     * Only enables the selectedRow background highlight. It has no effect on layout.
     */
    private boolean isInLandscapeView = false;
    private ListView listView;
    /**
     * Holder of the header row most recently created or rebound. The item click handler uses it to
     * collapse the header's buttons when a cell is expanded.
     */
    private HeaderViewHolder header;
    /**
     * Adapter position highlighted in landscape. The value -1 means no row is highlighted, and in
     * that case the add button gets the highlight instead.
     */
    private int selectedRow = -1;
    /**
     * True while the header's button row is expanded.
     */
    private boolean selectedDevice = false;
    /**
     * Adapter position of the custom cell whose button row was last toggled, or -1. It is always
     * at least 1 when set, because only type-1 rows assign it.
     */
    private int selectedIndex = -1;
    /**
     * First visible adapter position, kept current by the scroll listener. It converts an adapter
     * position into a ListView child index.
     */
    private int firstVisIndex = 0;
    private BSLocationsAdapterMenuListener menuListener;
    // Set when the expand arrow was tapped, so the following click toggles the button row instead of selecting the location.
    private boolean arrowTapped = false;

    /**
     * Copies the list, so later changes to the caller's list are not seen until setLocations is
     * called.
     */
    public BSLocationsAdapter(Activity activity, List<BSLocationModel> locations, boolean isInLandscapeView) {
        this.isInLandscapeView = isInLandscapeView;
        this.locations = new ArrayList<>(locations);
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
    }

    public void setMenuListener(BSLocationsAdapterMenuListener listener) {
        menuListener = listener;
    }

    public void setSelectedRow(int index) {
        selectedRow = index;
    }

    /**
     * Returns the adapter's own copy, so changes made through it alter what getView shows.
     */
    public List<BSLocationModel> getLocations() {
        return locations;
    }

    /**
     * Replaces the copy without calling notifyDataSetChanged, so the list only redraws once the
     * caller triggers that.
     */
    public void setLocations(List<BSLocationModel> locations) {
        this.locations = new ArrayList<>(locations);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Installs the row click and scroll listeners on the given list. Calling it again replaces
     * both listeners.
     */
    public void setListView(final ListView finalListView) {
        listView = finalListView;

        finalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // The synthesized clicks below take their view from getChildAt, which gives null
                // when the target row is off screen, so such a click does nothing.
                if (view == null) return;

                // The header (type 0) never reaches a branch here. Its taps are handled by its own
                // deviceView listener.
                int viewIndex = getItemViewType(position);
                // Toggle path: arrowTapped was raised by an arrow touch just before
                // performItemClick, so this click opens or closes the button row rather than
                // selecting the location.
                if (viewIndex == 1 && arrowTapped) {

                    LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.frontButtons);
                    ImageView arrowImageView = (ImageView) view.findViewById(R.id.arrow_image_view);
                    if (buttonLayout != null && arrowImageView != null) {
                        // A visible button row is hidden and gets the up arrow; a hidden one is
                        // shown and gets the down arrow.
                        boolean isVisible = buttonLayout.getVisibility() == View.VISIBLE;

                        if (isVisible) {
                            buttonLayout.setVisibility(View.GONE);
                            arrowImageView.setImageResource(R.drawable.arrow_custom_up);
                        } else {
                            buttonLayout.setVisibility(View.VISIBLE);
                            arrowImageView.setImageResource(R.drawable.arrow_custom_down);
                        }

                        // Collapses the previously toggled cell if it is on screen. For example,
                        // with selectedIndex 7 and firstVisIndex 5, the old row is child 2.
                        if (selectedIndex >= 0 && selectedIndex != position) {
                            View oldView = finalListView.getChildAt(selectedIndex - firstVisIndex);
                            if (oldView != null) {
                                LinearLayout oldButtonLayout = (LinearLayout) oldView.findViewById(R.id.frontButtons);
                                ImageView oldArrowImageView = (ImageView) oldView.findViewById(R.id.arrow_image_view);
                                if (oldButtonLayout != null) oldButtonLayout.setVisibility(View.GONE);
                                if (oldArrowImageView != null)
                                    oldArrowImageView.setImageResource(R.drawable.arrow_custom_up);
                            }
                        }

                        // An expanded header is collapsed so that it and a cell are not open at
                        // the same time.
                        if (selectedDevice) {
                            header.buttonsLayout.setVisibility(View.GONE);
                            header.currentLocArrow.setImageResource(R.drawable.arrow_custom_up);
                            selectedDevice = false;
                        }

                        // Recorded even when this click closed the row. A second arrow tap on the
                        // same row then skips the step above and simply toggles again.
                        selectedIndex = position;
                    }

                    // Cleared even when the row's views were not found, so the next plain tap
                    // selects instead of toggling.
                    arrowTapped = false;
                } else if (viewIndex == 1 && !arrowTapped) {
                    if (position == 0) {
                        BSDeviceLocationModel location = BSDeviceManager.getInstance().getDeviceLocation();
                        if (location != null && location.getEnabled()) {
                            BSActiveLocationManager.getInstance().setSelectedLocation(location.getUuid());
                            activity.finish();
                        }
                    } else {
                        // Adapter position p maps to list index p - 1. For example, position 1 is
                        // the first custom location.
                        BSLocationModel customLocation = locations.get(position - 1);
                        BSActiveLocationManager.getInstance().setSelectedLocation(customLocation.getUuid());
                        activity.finish();
                    }
                }
            }
        });

        finalListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisIndex = firstVisibleItem;
            }
        });
    }

    /**
     * Two recycled layouts, header and cell, so convertView always arrives with the right holder
     * type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 0 is the header at position 0, and type 1 is every custom location.
     */
    @Override
    public int getItemViewType(final int position) {
        return position == 0 ? 0 : 1;
    }

    /**
     * One extra row for the header, so an empty location list still shows the header.
     */
    @Override
    public int getCount() {
        return locations.size() + 1;
    }

    /**
     * Rows do not go through getItem or getItemId. Handlers read locations directly, and every id
     * is 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds either a custom location cell or the header. Listeners that depend on the row are set
     * again on each bind because recycled views move between positions.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewIndex = getItemViewType(position);
        if (viewIndex == 1) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_cell_location, null);
                holder = new ViewHolder();
                holder.locationNameTextView = (TextView) convertView.findViewById(R.id.location_nickname_text_view);
                holder.locationNameTextView.setTextColor(FontColorManager.getInstance().locationNameTextViewColor);
                holder.locationNameTextView.setTypeface(FontColorManager.getInstance().locationnameTextViewFont);
                holder.locationActualNameTextView = (TextView) convertView.findViewById(R.id.location_actualname_text_view);
                holder.locationActualNameTextView.setTextColor(FontColorManager.getInstance().actualNameTextViewColor);
                holder.locationActualNameTextView.setTypeface(FontColorManager.getInstance().locationnameTextViewFont);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.front);
                holder.arrowLayout = (LinearLayout) convertView.findViewById(R.id.buttonLayout);
                holder.toggleImageView = (ImageView) convertView.findViewById(R.id.arrow_image_view);
                holder.activeImageView = (ImageView) convertView.findViewById(R.id.active_loc_image);
                holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.frontButtons);
                holder.defaultbuttonLayout = (LinearLayout) convertView.findViewById(R.id.defaultButtonLayout);
                holder.editbuttonLayout = (LinearLayout) convertView.findViewById(R.id.editButtonLayout);
                holder.deletebuttonLayout = (LinearLayout) convertView.findViewById(R.id.deleteButtonLayout);
                holder.enableFavLocationCheckBox = (CheckBox) convertView.findViewById(R.id.fav_loc_checkbox);
                // A focusable child inside a ListView row keeps the row's own item click from
                // firing, so the checkbox is made non-focusable.
                holder.enableFavLocationCheckBox.setFocusable(false);
                holder.alertsCheckboxLayout = (RelativeLayout) convertView.findViewById(R.id.alerts_checkbox_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final BSLocationModel location = locations.get(position - 1);
            holder.locationNameTextView.setText(location.getNickName());
            holder.locationActualNameTextView.setText(location.getActualName());

            // Alerts state drives both the checkbox and the name color.
            boolean checked = location != null && location.getAlertsActive();
            // The old listener is removed first. Otherwise setChecked on a recycled cell would
            // report a change for the location it showed before.
            holder.enableFavLocationCheckBox.setOnCheckedChangeListener(null);
            holder.enableFavLocationCheckBox.setChecked(checked);
            holder.locationNameTextView.setTextColor(checked ? FontColorManager.getInstance().myCurrentLocationTextViewColorIsSubscribed : FontColorManager.getInstance().myCurrentLocationTextViewColorIsNotSubscribed);

            // A rebound cell always starts with its button row hidden. The arrow image is reset to
            // up only when the cell is not the one in selectedIndex.
            if (selectedIndex == position) {
                holder.buttonLayout.setVisibility(View.GONE);

            } else {
                holder.buttonLayout.setVisibility(View.GONE);
                holder.toggleImageView.setImageResource(R.drawable.arrow_custom_up);
            }
            // Set after setChecked, so only user changes reach the menu listener.
            holder.enableFavLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (menuListener != null) {
                        menuListener.changedFavLocationCheckbox(location.getUuid(), isChecked);
                    }
                }
            });

            // Tapping the area around the checkbox flips it, which fires the listener above.
            holder.alertsCheckboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.enableFavLocationCheckBox.toggle();
                }
            });

            // The arrow touch is consumed (returns true), and on finger-up a row click is
            // synthesized with arrowTapped raised. onItemClick then toggles this row's buttons
            // instead of selecting it.
            holder.arrowLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        arrowTapped = true;
                        // ListView children are indexed from the first visible row. For example,
                        // position 6 with firstVisIndex 4 is child 2.
                        final View view = listView.getChildAt(position - firstVisIndex);
                        final Long id = listView.getItemIdAtPosition(position);
                        listView.performItemClick(view, position, id);
                    }
                    return true;
                }
            });

            // Shows the tinted marker only on the cell whose model equals the active location.
            BSAlertsLocationModel activeLocation = BSActiveLocationManager.getInstance().getActiveLocation();
            if (activeLocation != null && activeLocation.equals(location)) {
                holder.activeImageView.setVisibility(View.VISIBLE);
                holder.activeImageView.setColorFilter(Color.parseColor(BaronForecast.getInstance().getFavoriteLocationImageColorScheme()));
            } else {
                holder.activeImageView.setVisibility(View.GONE);
            }

            // In landscape the row in selectedRow gets a light background, and every other row is
            // reset to white because cells are recycled.
            if (isInLandscapeView && position == selectedRow) {
                holder.layout.setBackgroundColor(Color.parseColor("#ECFAFF"));
            } else {
                holder.layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            // Reports this row's UUID to the menu listener. Nothing happens when no listener is
            // set.
            holder.defaultbuttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuListener != null) {
                        BSFavLocManager.getInstance().getLocationIndex(location.getUuid());
                        menuListener.defaultUsingID(location.getUuid());
                    }
                }
            });

            // Edit is forwarded by UUID in the same way as the default button.
            holder.editbuttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuListener != null) menuListener.editUsingID(location.getUuid());
                }
            });

            // Delete is also forwarded by UUID. The adapter does not remove the row itself.
            holder.deletebuttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuListener != null) menuListener.deleteUsingID(location.getUuid());
                }
            });
        } else {
            // Header row. It is inflated and wired once, and later binds only refresh its state.
            if (convertView == null) {
                // The listeners installed in this block are set only on creation. They read the
                // header field, not the local holder, at tap time.
                convertView = inflater.inflate(R.layout.adapter_cell_location_header, null);
                final HeaderViewHolder holder = new HeaderViewHolder();
                holder.enableCurrentLocationCheckBox = (CheckBox) convertView.findViewById(R.id.current_loc_checkbox);
                holder.alertsCheckboxLayout = (RelativeLayout) convertView.findViewById(R.id.alerts_checkbox_layout);
                holder.myCurrentLocationText = (TextView) convertView.findViewById(R.id.my_current_location_text);
                holder.myCurrentLocationText.setTextColor(Color.parseColor(BaronForecast.getInstance().getLocationNameTextColorScheme()));
                holder.myCurrentLocationText.setTypeface(FontColorManager.getInstance().myCurrentLocationTextViewFont);
                holder.addLocationButton = (LinearLayout) convertView.findViewById(R.id.add_location_button);
                holder.myActualLocationText = (TextView) convertView.findViewById(R.id.location_actualname_text_view);
                holder.myActualLocationText.setTextColor(FontColorManager.getInstance().actualNameTextViewColor);
                holder.myActualLocationText.setTypeface(FontColorManager.getInstance().locationnameTextViewFont);
                holder.locationsHeaderLocationServicesTextView = (TextView) convertView.findViewById(R.id.location_header_location_services);
                holder.locationsHeaderLocationServicesTextView.setTextColor(FontColorManager.getInstance().locationsHeaderLocationServicesTextViewColor);
                holder.locationsHeaderLocationServicesTextView.setBackgroundColor(FontColorManager.getInstance().locationsHeaderLocationServicesBackgroundColor);
                holder.locationsHeaderLocationServicesTextView.setTypeface(FontColorManager.getInstance().locationsHeaderLocationServicesTextViewFont);

                holder.currentLocationText = (TextView) convertView.findViewById(R.id.current_location_text);
                holder.currentLocationText.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getLocationHeaderColorScheme()));
                holder.currentLocationText.setTextColor(FontColorManager.getInstance().currentLocationTextViewColor);
                holder.currentLocationText.setTypeface(FontColorManager.getInstance().currentLocationTextViewFont);
                holder.customLocationsText = (TextView) convertView.findViewById(R.id.custom_locations_text);
                holder.customLocationsText.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getLocationHeaderColorScheme()));
                holder.customLocationsText.setTextColor(FontColorManager.getInstance().customLocationsTextViewColor);
                holder.customLocationsText.setTypeface(FontColorManager.getInstance().customLocationsTextViewFont);
                holder.customLocationsInstructionsText = (TextView) convertView.findViewById(R.id.custom_locations_instructions_text);
                holder.customLocationsInstructionsText.setTextColor(FontColorManager.getInstance().customLocationsInstructionsTextViewColor);
                holder.customLocationsInstructionsText.setTypeface(FontColorManager.getInstance().customLocationsInstructionsTextViewFont);
                holder.addLocationText = (TextView) convertView.findViewById(R.id.add_location_text);
                holder.addLocationText.setTextColor(FontColorManager.getInstance().addLocationTextViewColor);
                holder.addLocationText.setTypeface(FontColorManager.getInstance().addLocationTextViewFont);
                holder.buttonsLayout = (LinearLayout) convertView.findViewById(R.id.currentLocFrontButtons);
                holder.defaultbuttonLayout = (LinearLayout) convertView.findViewById(R.id.defaultButtonLayout);
                holder.editbuttonLayout = (LinearLayout) convertView.findViewById(R.id.editButtonLayout);
                holder.gpsbuttonLayout = (LinearLayout) convertView.findViewById(R.id.gpsButtonLayout);
                holder.deviceView = (LinearLayout) convertView.findViewById(R.id.device_view);
                holder.currentLocArrow = (ImageView) convertView.findViewById(R.id.arrow_image_view);
                holder.plusSymbol = (ImageView) convertView.findViewById(R.id.plus_symbol);
                holder.plusSymbol.setColorFilter(FontColorManager.getInstance().addLocationTextViewColor);
                holder.activeImageView = (ImageView) convertView.findViewById(R.id.active_loc_image);
                // The header starts collapsed, matching the initial selectedDevice value of false.
                holder.buttonsLayout.setVisibility(View.GONE);
                holder.arrowLayout = (LinearLayout) convertView.findViewById(R.id.buttonLayout);
                holder.gpsButtonTextView = (TextView) convertView.findViewById(R.id.gps_button_text_view);
                holder.gpsButtonImageView = (ImageView) convertView.findViewById(R.id.gps_button_image);


                // Same arrow pattern as the cells, except the synthesized click goes to
                // deviceView, which then toggles the header's buttons.
                holder.arrowLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            arrowTapped = true;
                            header.deviceView.performClick();
                        }
                        return true;
                    }
                });

                // With arrowTapped set this toggles the header's button row; otherwise it selects
                // the device location.
                holder.deviceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BSDeviceLocationModel location = BSDeviceManager.getInstance().getDeviceLocation();
                        if (arrowTapped) {

                            // The last toggled cell is clicked again while arrowTapped is still
                            // set, so onItemClick takes its toggle path for that row, and
                            // selectedIndex is then cleared.
                            if (selectedIndex >= 0) {
                                View oldView = listView.getChildAt(selectedIndex);

                                listView.performItemClick(oldView, selectedIndex, listView.getAdapter().getItemId(selectedIndex));
                                selectedIndex = -1;
                            }

                            // Flips the header between expanded (buttons shown, down arrow) and
                            // collapsed (buttons hidden, up arrow).
                            selectedDevice = !selectedDevice;
                            if (!selectedDevice) {
                                header.buttonsLayout.setVisibility(View.GONE);
                                header.currentLocArrow.setImageResource(R.drawable.arrow_custom_up);
                            } else {
                                header.buttonsLayout.setVisibility(View.VISIBLE);
                                header.currentLocArrow.setImageResource(R.drawable.arrow_custom_down);
                            }
                            arrowTapped = false;
                        } else {
                            // A plain header tap selects the device location only when it exists
                            // and is enabled. Otherwise the tap is ignored.
                            if (location != null && location.getEnabled()) {
                                BSActiveLocationManager.getInstance().setSelectedLocation(location.getUuid());
                                activity.finish();

                            }
                        }
                    }
                });

                // The default, edit and GPS buttons act on the device location's UUID, and are
                // skipped when the device manager has no location.
                holder.defaultbuttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuListener != null) {
                            BSLocationModel model = BSDeviceManager.getInstance().getDeviceLocation();
                            if (model != null) menuListener.defaultUsingID(model.getUuid());
                        }
                    }
                });

                holder.editbuttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuListener != null) {
                            BSLocationModel model = BSDeviceManager.getInstance().getDeviceLocation();
                            if (model != null) menuListener.editUsingID(model.getUuid());
                        }
                    }
                });

                holder.gpsbuttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuListener != null) {
                            BSLocationModel model = BSDeviceManager.getInstance().getDeviceLocation();
                            if (model != null) menuListener.gpsUsingID(model.getUuid());
                        }
                    }
                });

                // Stored so that the item click handler can collapse this header later.
                header = holder;

                convertView.setTag(holder);
            } else {
                // A recycled header updates the field too, so it always refers to the view on
                // screen.
                header = (HeaderViewHolder) convertView.getTag();
            }

            // The checked state comes from the device location's alerts flag, and is false when
            // there is no device location.
            BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();
            boolean checked = (deviceLocation != null && deviceLocation.getAlertsActive());

            BSAlertsLocationModel activeLocation = BSActiveLocationManager.getInstance().getActiveLocation();
            // Marks the header as active when the active location equals the device location.
            if (activeLocation != null && activeLocation.equals(deviceLocation)) {
                header.activeImageView.setVisibility(View.VISIBLE);
                header.activeImageView.setColorFilter(Color.parseColor(BaronForecast.getInstance().getFavoriteLocationImageColorScheme()));
            } else {
                header.activeImageView.setVisibility(View.GONE);
            }

            // An enabled device location shows a Hide action with its name, or a GPS-disabled
            // placeholder when GPSManager reports no GPS. A missing or disabled device location
            // shows a Show action and a hidden placeholder.
            if (deviceLocation != null && deviceLocation.getEnabled()) {
                header.gpsButtonTextView.setText("Hide");
                header.gpsButtonImageView.setImageResource(R.drawable.gps_enabled_button);

                if (!(GPSManager.getInstance().hasGPS())) {
                    header.myActualLocationText.setText("<GPS Services Disabled>");
                } else {
                    // A null name is shown as empty text so that a previous value does not remain.
                    if (deviceLocation.getActualName() != null) {
                        header.myActualLocationText.setText(deviceLocation.getActualName());
                    } else {
                        header.myActualLocationText.setText("");
                    }
                }
            } else {
                header.gpsButtonTextView.setText("Show");
                header.gpsButtonImageView.setImageResource(R.drawable.gps_disabled_button);
                header.myActualLocationText.setText("<Current Location Hidden>");
            }

            // Same detach-then-set order as the cells, so binding does not report a checkbox
            // change.
            header.enableCurrentLocationCheckBox.setOnCheckedChangeListener(null);
            header.enableCurrentLocationCheckBox.setChecked(checked);
            header.myCurrentLocationText.setTextColor(checked ? FontColorManager.getInstance().myCurrentLocationTextViewColorIsSubscribed : FontColorManager.getInstance().myCurrentLocationTextViewColorIsNotSubscribed);

            header.enableCurrentLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (menuListener != null) {
                        // The header checkbox reports only the new state, with no UUID.
                        menuListener.changedCurrentLocationCheckbox(isChecked);
                    }
                }
            });

            // Tapping the area around the checkbox flips it and fires the listener above.
            header.alertsCheckboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    header.enableCurrentLocationCheckBox.toggle();
                }
            });

            // The add button is highlighted only when no row is selected (selectedRow == -1);
            // otherwise it is white.
            header.addLocationButton.setBackgroundColor(Color.parseColor(selectedRow == -1 ? BaronForecast.getInstance().getLocationAddLocationHeaderColorScheme() : "#FFFFFF"));
            header.addLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the landscape row highlight, and the redraw moves the highlight to
                    // the add button before the add screen opens.
                    selectedRow = -1;
                    notifyDataSetChanged();
                    Intent intent = new Intent(activity, BSAddLocationActivity.class);

                    // The add screen's result returns to the hosting activity's onActivityResult
                    // under this request code.
                    activity.startActivityForResult(intent, 282);
                }
            });

            // The add button is hidden once BSFavLocManager holds 16 or more locations, and shown
            // again below that count.
            if (BSFavLocManager.getInstance().countLocations() >= 16) {
                header.addLocationButton.setVisibility(View.GONE);
            } else {
                header.addLocationButton.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }
}

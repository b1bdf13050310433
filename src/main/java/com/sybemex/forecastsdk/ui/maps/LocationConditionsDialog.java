/*
 * Builds the map pin pop-up from a title, an optional description and a list of entries, all
 * stored in the fragment arguments. Because they are arguments, the content survives the dialog
 * being recreated. Alert entries become bold type lines followed by their optional until and text
 * lines. Other entries become buttons that either open the forecast for the place or add it as a
 * favourite location, and then close the dialog. Every dismissal notifies the registered state
 * listeners before the fragment's own handling.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.ui.forecast.BSForecastActivity;
import com.sybemex.forecastsdk.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The pop-up for a map pin: the place's current weather, its alerts ("Until ..." and text), and
 * buttons that open the place's forecast ("More Conditions") or save a temporary pin as a
 * favourite location ("Save location").
 */
public class LocationConditionsDialog extends DialogFragment {

    private static final String TAG = "LocationConditionsDialog";

    /** Kinds of LocationDetailsEntry. */
    private static final int KIND_SAVE_LOCATION = 0;
    /**
     * These match the kind stored in each LocationDetailsEntry. Any other value makes the button
     * only dismiss the dialog.
     */
    private static final int KIND_MORE_CONDITIONS = 1;

    /**
     * Called from onDismiss, before the fragment finishes its own dismissal.
     */
    public interface LocationsConditionsDialogStateListener {
        public void dialogWillDismiss();
    }

    /** One line of the pop-up. */
    public static abstract class Entry implements Serializable {
    }

    /** A button acting on the place. */
    public static class LocationDetailsEntry extends Entry {
        final String label;
        final String uuid;
        final String nickName;
        final double latitude;
        final double longitude;
        final int kind;

        /**
         * @param kind 1 opens the place's forecast, 0 saves the place as a favourite location
         */
        public LocationDetailsEntry(String label, String uuid, String nickName, double latitude, double longitude, int kind) {
            this.label = label;
            this.uuid = uuid;
            this.nickName = nickName;
            this.latitude = latitude;
            this.longitude = longitude;
            this.kind = kind;
        }
    }

    /** An alert at the place; until may be null. */
    public static class AlertEntry extends Entry {
        final String type;
        final String until;
        final String text;

        public AlertEntry(String type, String until, String text) {
            this.type = type;
            this.until = until;
            this.text = text;
        }
    }

    /**
     * Kept only on this instance and not in the arguments, so a recreated dialog starts with no
     * listeners.
     */
    private final ArrayList<LocationsConditionsDialogStateListener> stateListeners = new ArrayList<>();

    /**
     * Description may be null, which skips its line. Entries must not be null because
     * onCreateDialog loops over them. An empty list leaves only the title, the description and the
     * OK button.
     */
    public static LocationConditionsDialog newInstance(String title, String description, ArrayList<Entry> entries) {
        LocationConditionsDialog dialog = new LocationConditionsDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putSerializable("entries", entries);
        dialog.setArguments(args);
        return dialog;
    }

    public void addStateListener(LocationsConditionsDialogStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        // Padding in raw pixels: 48 left and right, 24 top and bottom.
        content.setPadding(48, 24, 48, 24);

        String description = args.getString("description");
        if (description != null) {
            content.addView(makeText(description, false));
        }
        ArrayList<Entry> entries = (ArrayList<Entry>) args.getSerializable("entries");
        // Any entry that is not an AlertEntry is cast to LocationDetailsEntry, so these two are
        // the only Entry kinds the list may hold.
        for (final Entry entry : entries) {
            if (entry instanceof AlertEntry) {
                AlertEntry alert = (AlertEntry) entry;
                content.addView(makeText(alert.type, true));
                if (alert.until != null) {
                    content.addView(makeText(alert.until, false));
                }
                if (alert.text != null) {
                    content.addView(makeText(alert.text, false));
                }
            } else {
                // One button per entry, labelled from the entry. Its click handler keeps a
                // reference to that entry's own object.
                Button button = new Button(getActivity());
                button.setText(((LocationDetailsEntry) entry).label);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        entrySelected((LocationDetailsEntry) entry);
                    }
                });
                content.addView(button);
            }
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(content);

        // The OK button has no listener and only closes the dialog, which still reaches onDismiss.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Loops over a copy, so a listener can add or remove listeners during its callback without
        // breaking the loop.
        for (LocationsConditionsDialogStateListener listener : new ArrayList<>(stateListeners)) {
            listener.dialogWillDismiss();
        }
        super.onDismiss(dialog);
    }

    private void entrySelected(LocationDetailsEntry entry) {
        if (entry.kind == KIND_MORE_CONDITIONS) {
            // The selected location is set before the forecast activity starts, so that activity
            // opens on this place.
            BSActiveLocationManager.getInstance().setSelectedLocation(entry.uuid);
            Intent intent = new Intent(getActivity(), BSForecastActivity.class);
            intent.putExtra("moduleType", BSForecastActivity.AllowedModuleType.BOTH);
            startActivity(intent);
        } else if (entry.kind == KIND_SAVE_LOCATION) {
            BSFavoriteLocationModel loc = new BSFavoriteLocationModel(entry.latitude, entry.longitude, null, entry.nickName);
            // The location is added locally and its weather refreshed before the server call. If
            // registration fails, the error is only logged and the location stays saved.
            BSFavLocManager.getInstance().addLocation(loc);
            loc.refreshWeatherData();
            loc.initOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.eLog(TAG, "Saved location not registered for alerts: " + error);
                }
            });
        }
        // Runs after either kind of button, so every button click closes the pop-up and notifies
        // the state listeners.
        dismiss();
    }

    private TextView makeText(String text, boolean bold) {
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }
}

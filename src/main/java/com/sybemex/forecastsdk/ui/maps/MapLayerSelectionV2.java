/*
 * Shows a three-tab screen of map display options and returns the edited values as the activity
 * result. The options come in through the intent's "args" bundle. Each tab's fragment gets that
 * same bundle and is registered under a tag ("data", "alerts" or "settings"). onOK finds the
 * fragments by those tags and reads values through the SettingsFragment getters. When a tab's
 * fragment was never created, onOK returns the bundle's input value instead. Fragments keep their
 * inflated view across tab switches, and initDone ensures the bundle's initial values are applied
 * only once, even after recreation.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for selecting layers in a map.
 */
public class MapLayerSelectionV2 extends AppCompatActivity {
    /**
     * Supplies the initial option values, the tab to open first, and the fallback result for any
     * tab whose fragment was never created.
     */
    private Bundle args;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);


        // Callers must put this extra, because it is dereferenced below without a null check when
        // there is no saved state.
        args = getIntent().getBundleExtra("args");

        final ActionBar actionBar = getSupportActionBar();
        // Tab navigation mode is what makes the added tabs and setSelectedNavigationItem take
        // effect on this action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.logo);
        actionBar.setDisplayUseLogoEnabled(true);
        ColorDrawable colorDrawable =
                new ColorDrawable(Color.parseColor("#999999"));
        // The stacked background colors the tab strip drawn under the main bar.
        actionBar.setStackedBackgroundDrawable(colorDrawable);
        actionBar.setIcon(R.drawable.logo);

        ActionBar.Tab dataTab = actionBar.newTab().setText("DATA");
        // The tag "data" must match the id that onOK passes to getResultInt, or the fragment is
        // never found and the input value is returned instead.
        MapUtils.TabListener<PrimaryLayerSelectionFragment> l1 = new MapUtils.TabListener<PrimaryLayerSelectionFragment>(this, "data", PrimaryLayerSelectionFragment.class, args);
        dataTab.setTabListener(l1);
        actionBar.addTab(dataTab);

        ActionBar.Tab alerts = actionBar.newTab().setText("OVERLAY");
        // The tag is "alerts" even though the tab reads OVERLAY, and onOK looks this fragment up
        // by "alerts".
        MapUtils.TabListener<SecondaryLayerSelectionFragment> l2 = new MapUtils.TabListener<SecondaryLayerSelectionFragment>(this, "alerts", SecondaryLayerSelectionFragment.class, args);
        alerts.setTabListener(l2);
        actionBar.addTab(alerts);

        ActionBar.Tab settings = actionBar.newTab().setText("SETTINGS");
        MapUtils.TabListener<MapTypeSelectionFragment> l3 = new MapUtils.TabListener<MapTypeSelectionFragment>(this, "settings", MapTypeSelectionFragment.class, args);
        settings.setTabListener(l3);
        actionBar.addTab(settings);

        // Tabs are indexed in the order added: DATA 0, OVERLAY 1, SETTINGS 2. A saved index wins
        // after recreation. On a fresh launch "requestedTab" decides, and a missing key gives 0
        // (DATA), since Bundle.getInt returns 0 for absent keys.
        int index;
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("currentTab");
        } else {
            index = args.getInt("requestedTab");
        }

        actionBar.setSelectedNavigationItem(index);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate reopens the same tab instead of the requested one after a
        // configuration change.
        outState.putInt("currentTab", getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // onOK runs before finish so the caller receives the current selections when the user
        // leaves with back.
        onOK();
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the Up/home item is handled here. Other items return false so default menu handling
        // continues.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onOK();
                this.finish();
                return true;
        }
        return false;
    }

    /**
     * Asks the fragment tagged id for the value if that tab has been created, and otherwise echoes
     * the caller's original value from args. An unvisited tab therefore leaves its settings
     * unchanged. The cast requires every tagged fragment to extend SettingsFragment.
     */
    private int getResultInt(String id, String name) {
        SettingsFragment currentFragment =
                (SettingsFragment) getSupportFragmentManager().findFragmentByTag(id);
        if (currentFragment != null) {
            return currentFragment.getResultInt(name);
        } else {
            return args.getInt(name);
        }
    }

    /**
     * Same lookup as getResultInt. The fallback is whatever array the caller stored under the same
     * key, or null if there is none.
     */
    private int[] getResultIntArray(String id, String name) {
        SettingsFragment currentFragment =
                (SettingsFragment) getSupportFragmentManager().findFragmentByTag(id);
        if (currentFragment != null) {
            return currentFragment.getResultIntArray(name);
        } else {
            return args.getIntArray(name);
        }
    }

    private boolean getResultBoolean(String id, String name) {
        SettingsFragment currentFragment =
                (SettingsFragment) getSupportFragmentManager().findFragmentByTag(id);
        if (currentFragment != null) {
            return currentFragment.getResultBoolean(name);
        } else {
            return args.getBoolean(name);
        }
    }

    /**
     * Stores the current selections as the activity result.
     */
    public void onOK() {

        // Each key is read from the tab that edits it: the overlay from DATA, the severe array
        // from OVERLAY, and everything else from SETTINGS.
        int selectedOverlay = getResultInt("data", "selectedOverlay");
        int[] selectedSevere = getResultIntArray("alerts", "selectedSevereArray");
        int mapType = getResultInt("settings", "mapType");
        int transparencyBias = getResultInt("settings", "transparencyBias");

        boolean showLegend = getResultBoolean("settings", "showLegend");
        boolean viewCentering = getResultBoolean("settings", "viewCentering");
        boolean longPressQuery = getResultBoolean("settings", "longPressQuery");

        Intent i = new Intent();
        i.putExtra("selectedOverlay", selectedOverlay);
        i.putExtra("selectedSevereArray", selectedSevere);
        i.putExtra("mapType", mapType);
        i.putExtra("transparencyBias", transparencyBias);
        // The resolution bias is not editable on this screen and is always returned as 100.
        i.putExtra("resolutionBias", 100);
        i.putExtra("showLegend", showLegend);
        i.putExtra("viewCentering", viewCentering);
        i.putExtra("longPressQuery", longPressQuery);
        // The caller reads the result extras by these same key names.
        setResult(Activity.RESULT_OK, i);
    }

    /**
     * The getters return 0, false or an empty array for any name a subclass does not handle.
     * initDone tells onCreateView whether the argument values still need to be applied to the
     * widgets.
     */
    public abstract static class SettingsFragment extends Fragment {
        protected boolean initDone = false;

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("initDone", initDone);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // After recreation the flag comes back true, so onCreateView does not overwrite
                // the restored widget state with the initial argument values.
                initDone = savedInstanceState.getBoolean("initDone", false);
            }
        }

        public int getResultInt(String name) {
            return 0;
        }

        public boolean getResultBoolean(String name) {
            return false;
        }

        public int[] getResultIntArray(String name) {
            return new int[0];
        }
    }

    /**
     * Single-choice list built from the argument items, each of which must be a
     * MapLayerSelectionDialog.MapOverlayOption. Each option's id becomes its RadioButton's view
     * id, so the group's checked id is the selected option id.
     */
    public abstract static class LayerSelectionFragment extends SettingsFragment {
        protected RadioGroup radioGroup;
        protected View v;

        protected abstract int getLayout();

        protected abstract int getInitialSelection();

        protected abstract Parcelable[] getItems();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is kept in v after the first inflation. Returning it again on a later tab
            // switch keeps the user's current choice without rebuilding the buttons.
            if (v != null) {
                return v;
            }
            v = inflater.inflate(getLayout(), container, false);

            Parcelable[] overlays = getItems();
            radioGroup = (RadioGroup) v.findViewById(R.id.radioButtonList);

            // add each radio button, styling for the light view.
            for (Parcelable o : overlays) {
                // A separator goes before every option, so n options add 2n children to the group.
                View spaceView = inflater.inflate(R.layout.separator, radioGroup, false);
                radioGroup.addView(spaceView);


                MapLayerSelectionDialog.MapOverlayOption option = (MapLayerSelectionDialog.MapOverlayOption) o;
                RadioButton rb1 = (RadioButton) inflater.inflate(R.layout.light_radio_button, radioGroup, false);

                rb1.setId(option.id);
                rb1.setText(option.text);
                rb1.setTextColor(Color.rgb(134, 134, 134));
                radioGroup.addView(rb1);
            }
            // Only the first creation applies the argument selection. Later creations keep
            // whatever the user last checked.
            if (!initDone) {
                radioGroup.check(getInitialSelection());
            }
            // Hook for subclasses, called once the option buttons exist.
            initAuxiliaryViews();
            initDone = true;
            return v;
        }

        protected void initAuxiliaryViews() {
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // v is not discarded here because the next onCreateView returns it, and it is handed
            // to Util.yankFromParent before that reuse.
            Util.yankFromParent(v);
        }

        /**
         * Before a view exists, this returns the argument value. Once the view exists and nothing
         * is checked, RadioGroup reports -1.
         */
        public int getSelection() {
            if (radioGroup != null) {
                return radioGroup.getCheckedRadioButtonId();
            } else {
                return getInitialSelection();
            }
        }
    }

    /**
     * Multi-choice version of the option list using CheckBoxes. buttonList holds only the
     * checkboxes, not the separators, so id lookups and selection scans skip the spacer views.
     */
    public abstract static class MultiSelectLayerFragment extends SettingsFragment {
        protected List<CheckBox> buttonList;
        protected View v;
        protected LinearLayout buttonLayout;

        protected abstract int getLayout();

        protected abstract List<Integer> getInitialSelection();

        protected abstract Parcelable[] getItems();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (v != null) {
                return v;
            }
            v = inflater.inflate(getLayout(), container, false);
            buttonList = new ArrayList<CheckBox>();

            Parcelable[] overlays = getItems();

            buttonLayout = (LinearLayout) v.findViewById(R.id.layoutButtonList);

            for (Parcelable o : overlays) {
                //add space view.
                View spaceView = inflater.inflate(R.layout.separator, buttonLayout, false);
                buttonLayout.addView(spaceView);

                MapLayerSelectionDialog.MapOverlayOption option = (MapLayerSelectionDialog.MapOverlayOption) o;
                CheckBox rb1 = (CheckBox) inflater.inflate(R.layout.light_checkbox, buttonLayout, false);

                rb1.setId(option.id);
                rb1.setText(option.text);
                rb1.setTextColor(Color.rgb(134, 134, 134));

                buttonLayout.addView(rb1);
                buttonList.add(rb1);
            }
            // Initial ids that match no option are skipped, and the remaining ones are checked.
            if (!initDone) {
                List<Integer> selection = getInitialSelection();
                for (int i = 0; i < selection.size(); i++) {
                    CheckBox b = getRadioButtonWithID(selection.get(i));
                    if (b != null) { // no option with this id
                        b.setChecked(true);
                    }
                }
            }
            initAuxiliaryViews();
            initDone = true;
            return v;
        }

        protected void initAuxiliaryViews() {
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            Util.yankFromParent(v);
        }

        /**
         * Linear scan by view id, returning null before the view has been built or when no
         * checkbox carries the id.
         */
        public CheckBox getRadioButtonWithID(int id) {
            if (buttonList == null) {
                return null;
            }
            for (int i = 0; i < buttonList.size(); i++) {
                CheckBox b = buttonList.get(i);
                if (b.getId() == id) {
                    return b;
                }
            }

            return null;
        }

        /**
         * Ids come back in display order, not in the order of the initial selection. For example,
         * options 5, 7 and 9 with 9 and 5 checked give [5, 9].
         */
        public List<Integer> getSelection() {
            if (buttonList != null) {
                List<Integer> selection = new ArrayList<Integer>();
                for (int i = 0; i < buttonList.size(); i++) {
                    CheckBox b = buttonList.get(i);
                    if (b.isChecked()) {
                        selection.add(b.getId());
                    }
                }

                return selection;
            } else {
                return getInitialSelection();
            }
        }
    }

    /**
     * DATA tab: options come from "overlays" and the initial choice from "selectedOverlay" in the
     * arguments.
     */
    public static class PrimaryLayerSelectionFragment extends LayerSelectionFragment {
        @Override
        protected int getLayout() {
            return R.layout.primary_layer_selection;
        }

        @Override
        protected int getInitialSelection() {
            return getArguments().getInt("selectedOverlay");
        }

        @Override
        protected Parcelable[] getItems() {
            Parcelable[] overlays = getArguments().getParcelableArray("overlays");
            return overlays;
        }

        /**
         * Answers only "selectedOverlay". Any other name gives -1 rather than the base class's 0.
         */
        @Override
        public int getResultInt(String name) {
            if (name.equals("selectedOverlay")) {
                return getSelection();
            }
            return -1;
        }
    }

    public static class SecondaryLayerSelectionFragment extends MultiSelectLayerFragment {
        @Override
        protected int getLayout() {
            return R.layout.secondary_layer_selection;
        }

        /**
         * Accepts either an int array under "selectedSevereArray" or a single int under
         * "selectedSevere", where -1 means none. With no array and selectedSevere 3, the result is
         * [3]. With -1 it is []. If both keys are absent, getInt returns 0 and the result is [0].
         */
        @Override
        protected List<Integer> getInitialSelection() {
            List<Integer> selection = new ArrayList<Integer>();
            int[] selectedSevere = getArguments().getIntArray("selectedSevereArray");
            if (selectedSevere == null) {
                int selectedSevereInt = getArguments().getInt("selectedSevere");
                if (selectedSevereInt != -1) {
                    selection.add(selectedSevereInt);
                }
            } else {
                for (int i = 0; i < selectedSevere.length; i++) {
                    selection.add(selectedSevere[i]);
                }
            }

            return selection;
        }

        @Override
        protected Parcelable[] getItems() {
            Parcelable[] overlays = getArguments().getParcelableArray("severe");
            return overlays;
        }

        /**
         * Only delegates to the multi-select implementation.
         */
        @Override
        public List<Integer> getSelection() {
            return super.getSelection();
        }


        /**
         * Builds the checked ids in display order, as getSelection does, but as an int array. For
         * other names, or before the view exists, it returns an empty array rather than the
         * initial selection.
         */
        @Override
        public int[] getResultIntArray(String name) {
            if (name.equals("selectedSevereArray") && buttonList != null) {
                // create a list of all checked options. add to the overlay.
                List<Integer> checkedIndexes = new ArrayList<Integer>();
                for (int i = 0; i < buttonList.size(); i++) {
                    if (buttonList.get(i).isChecked()) {
                        checkedIndexes.add(buttonList.get(i).getId());
                    }
                }
                int[] selectedSevere = new int[checkedIndexes.size()];
                for (int i = 0; i < checkedIndexes.size(); i++) {
                    selectedSevere[i] = checkedIndexes.get(i);
                }
                return selectedSevere;
            } else {
                return new int[0];
            }
        }
    }

    /**
     * SETTINGS tab: a map-type radio group, legend and view-centering checkboxes, a
     * short/long-press query group, and a transparency slider.
     */
    public static class MapTypeSelectionFragment extends SettingsFragment {
        private SeekBar transparencySlider;
        protected RadioGroup radioGroup;
        protected RadioGroup locationQueryGroup;
        protected CheckBox showLegendCheckBox;
        protected CheckBox centerViewBox;
        protected View v;

        protected RadioButton normalRadioButton;
        protected RadioButton satelliyeRadioButton;
        protected RadioButton hybridRadioButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (v != null) {
                return v;
            }
            v = inflater.inflate(R.layout.map_type_selection, container, false);
            radioGroup = (RadioGroup) v.findViewById(R.id.radioButtonList);
            showLegendCheckBox = (CheckBox) v.findViewById(R.id.showLegendCheckBox);
            centerViewBox = (CheckBox) v.findViewById(R.id.centerView);
            locationQueryGroup = (RadioGroup) v.findViewById(R.id.locationQueryGroup);
            transparencySlider = (SeekBar) v.findViewById(R.id.transparencySeekBar);
            normalRadioButton = (RadioButton) v.findViewById(R.id.normalMap);
            satelliyeRadioButton = (RadioButton) v.findViewById(R.id.satelliteMap);
            hybridRadioButton = (RadioButton) v.findViewById(R.id.hybridMap);

            // Each click clears the group and then checks its own id, so the group's checked id
            // follows the last map-type button clicked.
            normalRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioGroup.clearCheck();
                    radioGroup.check(R.id.normalMap);
                }
            });

            satelliyeRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioGroup.clearCheck();
                    radioGroup.check(R.id.satelliteMap);
                }
            });

            hybridRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioGroup.clearCheck();
                    radioGroup.check(R.id.hybridMap);
                }
            });

            // Missing booleans default to false, so the legend and centering start unchecked and
            // short press is the default query mode.
            if (!initDone) {
                Bundle args = getArguments();
                int selectedType = getInitialSelection(args);
                radioGroup.check(selectedType);

                showLegendCheckBox.setChecked(args.getBoolean("showLegend", false));
                centerViewBox.setChecked(args.getBoolean("viewCentering", false));
                if (args.getBoolean("longPressQuery", false)) {
                    locationQueryGroup.check(R.id.longPress);
                } else {
                    locationQueryGroup.check(R.id.shortPress);
                }
                // A missing "transparencyBias" gives progress 0.
                transparencySlider.setProgress(getArguments().getInt("transparencyBias"));
            }

            initDone = true;
            return v;
        }

        /**
         * Maps GoogleMap type constants to radio ids. A missing mapType means normal, and any
         * other value, such as terrain, shows hybrid.
         */
        private int getInitialSelection(Bundle args) {
            int mapType = args.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
            switch (mapType) {
                case GoogleMap.MAP_TYPE_NORMAL:
                    return R.id.normalMap;
                case GoogleMap.MAP_TYPE_SATELLITE:
                    return R.id.satelliteMap;
                case GoogleMap.MAP_TYPE_HYBRID:
                    return R.id.hybridMap;
                default:
                    return R.id.hybridMap;
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            Util.yankFromParent(v);
        }

        /**
         * The inverse of getInitialSelection. Any checked id other than normal or satellite,
         * including none checked (-1), yields MAP_TYPE_HYBRID. Unknown names give -1.
         */
        @Override
        public int getResultInt(String name) {
            if (name.equals("mapType") && radioGroup != null) {
                int checkId = radioGroup.getCheckedRadioButtonId();
                if (checkId == R.id.normalMap) {
                    return GoogleMap.MAP_TYPE_NORMAL;
                } else if (checkId == R.id.satelliteMap) {
                    return GoogleMap.MAP_TYPE_SATELLITE;
                }
                return GoogleMap.MAP_TYPE_HYBRID;
            } else if (name.equals("transparencyBias")) {
                return transparencySlider.getProgress();
            }

            return -1;
        }

        @Override
        public boolean getResultBoolean(String name) {
            if (name.equals("showLegend")) {
                return showLegendCheckBox.isChecked();
            }
            if (name.equals("viewCentering")) {
                return centerViewBox.isChecked();
            } else if (name.equals("longPressQuery")) {
                // True only when the long-press button is the checked one, and any other state
                // reports short-press behaviour.
                return locationQueryGroup.getCheckedRadioButtonId() == R.id.longPress;
            }

            return false;
        }
    }
}

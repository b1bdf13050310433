/*
 * Abstract map screen that turns a JSON product catalogue into selectable weather layers and keeps
 * location pins, the saved camera position and product choices in step with the location managers
 * and SharedPreferences. onCreate parses the catalogue into a ProductEntryTable; init builds the
 * WeatherMapExt and, once it loads, adds the pins layer, rebuilds pins and reapplies the saved
 * products through selectProduct. Pins are tracked twice, by location uuid in pinMap and by marker
 * in pinMarkerIndex, and every add or remove must touch both. Location data comes from an optional
 * BSLocationDataSource or, when it is null, from the singleton managers, while subclasses supply
 * pins, markers and on-screen text.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bradanor.velocityweather.Core.Products.Legend;
import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Core.WeatherMapException;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayerOptions;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.Map.WeatherMapExt;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManagerListener;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;
import com.sybemex.forecastsdk.ui.maps.MapLayerSelectionDialog.MapOverlayOption;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The fragment is its own listener for pin-layer clicks, animation playback and legend-view
 * events; concrete subclasses fill in the abstract hooks for text, pin creation and marker
 * creation.
 */
abstract class BaseMapFragment extends Fragment implements MetarPinsLayerListener, WeatherMap.AnimationListener, WeatherMap.OnWeatherMapLegendsViewListener
{
    /**
     * Log tag for the fragment; ProductParser declares its own TAG that hides this one inside the
     * parser.
     */
    protected final static String TAG = "BaronWx:Map";

    /**
     * Inner rather than static because loadConfig and loadBuildinConfig call the fragment's
     * getResources(), so the fragment must be attached while parsing runs. Product ids and variant
     * ids come from one counter array passed through every call, so all of them are distinct
     * across both product lists.
     */
    protected class ProductParser
    {
        static final String TAG = "ProductConfigParser";

        /**
         * Turns each UTC offset into a variant whose config carries a zone prefix, e.g. with
         * config "Standard-Mercator" the offset -5 becomes "ZMinus5-Standard-Mercator", 3 becomes
         * "ZPlus3-Standard-Mercator" and 0 becomes "Z-Standard-Mercator". Returns null for a null
         * or empty array; otherwise the result is keyed by offset in hours.
         */
        protected SparseArray<OverlayVariant> parseUTCOffsets(JsonArray utcOffsets, String config, int[] count)
        {
            SparseArray<OverlayVariant> variants;

            if (utcOffsets != null && utcOffsets.size() != 0) {
                variants = new SparseArray<>();

                for (JsonElement jsonElement : utcOffsets) {
                    int offset = jsonElement.getAsInt();

                    String newConfig;
                    if (offset < 0)
                        newConfig = String.format(Locale.US, "ZMinus%d-%s", -offset, config);
                    else if (offset > 0)
                        newConfig = String.format(Locale.US, "ZPlus%d-%s", offset, config);
                    else
                        newConfig = String.format(Locale.US, "Z-%s", config);

                    // Each variant takes the next id from the shared counter, which is bumped even
                    // if a repeated offset replaces an earlier variant under the same key.
                    variants.append(offset, new OverlayVariant(offset, newConfig, count[0]));
                    count[0] += 1;
                }

                if (variants.size() == 0) {
                    variants = null;
                }
            } else
                variants = null;
            return variants;
        }

        /**
         * Builds a resource-style legend name by lower-casing the code and turning dashes into
         * underscores, e.g. "ABC-Def-1" gives "legend_abc_def_1".
         */
        protected String legendName(String productCode)
        {
            return "legend_" + productCode.toLowerCase(Locale.US).replace('-', '_');
        }

        /**
         * Reads one product object into a ProductEntry, applying defaults for every optional
         * field. Any IllegalArgumentException raised while reading the fields is logged and turns
         * into a null result, which loadConfig skips.
         */
        protected ProductEntry parseProduct(JsonObject pobj, ProductType type, int[] count)
        {
            ProductEntry entry;

            try {
                String displayName = Util.Json.get_required_string(pobj, "label");
                String code = Util.Json.get_required_string(pobj, "code");
                String config = Util.Json.get_optional_string(pobj, "config", "Standard-Mercator");
                float srcTransparency = Util.Json.get_optional_float(pobj,"opacity", 0.65f);
                boolean defaultProduct = Util.Json.get_optional_boolean(pobj,"default", false);
                boolean enableSync = Util.Json.get_optional_boolean(pobj,"animate", false);

                String legend = legendName(code);
                int delta_t = Util.Json.get_optional_int(pobj,"interval", 0);
                // Converts opacity (0..1) to a rounded transparency percentage, e.g. the default
                // 0.65 gives 100 * 0.35 + 0.5 = 35.5, truncated to 35; opacity 1 gives 0.
                int transparency = (int) (100.0f * (1.0f - srcTransparency) + 0.5);
                // The product takes its id before its variants are parsed, so a product's id is
                // always lower than its variants' ids; an entry that fails after this point still
                // consumes the id, leaving a gap.
                int id = count[0];
                count[0] += 1;
                int priorFrames;
                int futureFrames;
                // "frames" may be a number or an array. A number N gives max(1, N) past frames and
                // no future frames; an array [p, f] gives max(0, p) and max(0, f), with a missing
                // p meaning 5. Example: [0, 6] gives 0 past and 6 future, while [0, 0] or [] falls
                // back to 5 past.
                if (pobj.has("frames")) {
                    JsonElement fobj = pobj.get("frames");
                    if (fobj.isJsonPrimitive()) {
                        priorFrames = Math.max(1, fobj.getAsInt());
                        futureFrames = 0;
                    }
                    else if (fobj.isJsonArray()) {
                        JsonArray frarr = fobj.getAsJsonArray();
                        if (frarr.size() > 0)
                            priorFrames = Math.max(0, frarr.get(0).getAsInt());
                        else
                            priorFrames = 5;    // Default frames if not specified
                        if (frarr.size() > 1)
                            futureFrames = Math.max(0, frarr.get(1).getAsInt());
                        else
                            futureFrames = 0;
                        // At least one frame count must be nonzero, so an all-zero array is forced
                        // back to the default of 5 past frames.
                        if (priorFrames == 0 && futureFrames == 0)
                            priorFrames = 5;  // Need something
                    } else {
                        priorFrames = 5;
                        futureFrames = 0;
                    }
                } else {
                    futureFrames = 0;
                    priorFrames = 5;
                }

                double panLat;
                double panLon;
                int zoomLevel;

                // -1000 for both coordinates is the "no auto-centre" marker that selectProduct
                // checks before panning; panToLocation would reject it anyway, being outside
                // ±90/±180.
                if (pobj.has("autocenter")) {
                    JsonObject autocenter = pobj.get("autocenter").getAsJsonObject();
                    // An autocenter without coordinates still yields its zoomlevel, but the
                    // coordinates stay at the -1000 marker.
                    if (autocenter.has("coordinates")) {
                        // coordinates are stored as [lon, lat]
                        JsonArray coords = autocenter.getAsJsonArray("coordinates");
                        panLon = coords.get(0).getAsDouble();
                        panLat = coords.get(1).getAsDouble();
                    } else {
                        panLat = panLon = -1000.0;//Default coordinate
                    }

                    zoomLevel = Util.Json.get_optional_int(autocenter, "zoomlevel", 0);
                } else {
                    panLat = panLon = -1000.0;
                    zoomLevel = 0;
                }
                SparseArray<OverlayVariant> variants;
                // Only products with a "config_utc_offset" array get time-zone variants; all
                // others keep variants null, which determineOverlayVariant treats as "no variant".
                if (pobj.has("config_utc_offset"))
                    variants = parseUTCOffsets(pobj.getAsJsonArray("config_utc_offset"), config, count);
                else
                    variants = null;

                // Case-sensitive prefix test, so "alert-all" and "alert-poly" enable NWS polygons
                // in setOtherProduct while "Alert-x" would not.
                boolean showPolygons = code.startsWith("alert");

                entry = new ProductEntry(id, displayName, code, config, legend, transparency,
                        delta_t, priorFrames, futureFrames, panLat, panLon, zoomLevel,
                        defaultProduct, type, enableSync, showPolygons, variants);

            } catch (IllegalArgumentException e) {
                Logger.dLog(TAG, "Failed to parse config");
                entry = null;
            }

            return entry;
        }

        /**
         * Picks the "tablet" or "phone" section by the tablet_mode resource, falling back to the
         * whole root when it holds a "primary" list directly, and returns null if neither exists.
         * Primary entries become OVERLAY options and optional "secondary" entries become SEVERE
         * options, all sharing one id space. Any exception while parsing yields null, so
         * getProductConfig moves on to the next source.
         */
        protected ProductEntryTable loadConfig(InputStream is, int revision)
        {
            Logger.dLog(TAG, "Initialize Configuration");

            ProductEntryTable pet;

            try {
                InputStreamReader reader = new InputStreamReader(is);
                JsonParser parser = new JsonParser();
                JsonElement tree = parser.parse(reader);
                int[] count = new int[] {0};

                SparseArray<ProductEntry> entries = new SparseArray<>();
                List<MapOverlayOption> overlays = new ArrayList<>();
                List<MapOverlayOption> severe = new ArrayList<>();

                if (tree.isJsonObject()) {
                    JsonObject root;

                    if (getResources().getBoolean(R.bool.tablet_mode)) {
                        if (tree.getAsJsonObject().has("tablet"))
                            root = tree.getAsJsonObject().getAsJsonObject("tablet");
                        else if (tree.getAsJsonObject().has("primary"))
                            root = tree.getAsJsonObject();
                        else
                            return null;
                    } else {
                        if (tree.getAsJsonObject().has("phone"))
                            root = tree.getAsJsonObject().getAsJsonObject("phone");
                        else if (tree.getAsJsonObject().has("primary"))
                            root = tree.getAsJsonObject();
                        else
                            return null;
                    }

                    // Gson returns null for a missing key here, so a section without a "primary"
                    // list is rejected as a whole.
                    JsonArray olist = root.getAsJsonArray("primary");
                    if (olist == null)
                        return null;

                    // Stays 0 when no entry is flagged default, which is the id the first
                    // successfully parsed product receives.
                    int defaultLoad = 0;

                    for (JsonElement jops : olist) {
                        JsonObject pobj = jops.getAsJsonObject();

                        ProductEntry entry = parseProduct(pobj, ProductType.OVERLAY, count);
                        if (entry != null) {
                            MapOverlayOption option = new MapOverlayOption(entry.displayName, entry.id, entry.transparency);

                            entries.append(entry.id, entry);
                            overlays.add(option);
                            // Only the first flagged entry is taken as the default; later entries
                            // marked default are ignored.
                            if (defaultLoad == 0 && entry.defaultProduct) {
                                Logger.dLog(TAG, String.format("Select Default Product %s", entry.displayName));
                                defaultLoad = entry.id;
                            }
                        }
                    }

                    // The secondary list is optional; when absent the table simply has no severe
                    // options.
                    olist = root.getAsJsonArray("secondary");
                    if (olist != null) {
                        for (JsonElement jsev : olist) {
                            JsonObject pobj = jsev.getAsJsonObject();
                            ProductEntry entry = parseProduct(pobj, ProductType.SEVERE, count);
                            if (entry != null) {
                                MapOverlayOption option = new MapOverlayOption(entry.displayName, entry.id, entry.transparency);

                                entries.append(entry.id, entry);
                                severe.add(option);
                            }
                        }
                    }

                    MapOverlayOption[] overlayArray = overlays.toArray(new MapOverlayOption[0]);
                    MapOverlayOption[] severeArray = severe.toArray(new MapOverlayOption[0]);
                    // The revision is whatever the caller passes: the package or file modification
                    // time in seconds.
                    pet = new ProductEntryTable(revision, entries, overlayArray, severeArray, defaultLoad);
                } else
                    pet = null;
            }
            catch (Exception e) {
                e.printStackTrace();
                pet = null;
            }
            return pet;
        }

        /**
         * Reads productConfig.json from the app's assets; an IOException opening it makes the
         * result null so the caller can fall back to an empty table.
         */
        protected ProductEntryTable loadBuildinConfig(Context context, int revision)
        {
            String pconfigPath = "productConfig.json";

            ProductEntryTable ret;

            try {
                InputStream pconfigIS = getResources().getAssets().open(pconfigPath);

                ret = loadConfig(pconfigIS, revision);
            } catch (IOException ex) {
                ret = null;
            }

            return ret;
        }

        /**
         * Uses the installed package file's modification time in whole seconds as a version
         * number; the long is cast to int.
         */
        protected int getPackageVersion(Context context)
        {
            File packageFile = new File(context.getPackageResourcePath());
            return (int) (packageFile.lastModified() / 1000);
        }

        /**
         * Loads productConfig.json from the app's private files directory whenever it exists and
         * stamps the table with that file's modification time in seconds. The package version is
         * only written to the log; no comparison between the two is made.
         */
        protected ProductEntryTable loadUpdatedConfig(Context context, int packageVersion)
        {
            ProductEntryTable ret = null;

            try {
                File pconfigFile = new File(context.getFilesDir() + "/productConfig.json");

                if (pconfigFile.exists()) {

                    int pconfigVersion = (int) (pconfigFile.lastModified() / 1000);
                    Logger.dLog(TAG, String.format("Updated productconfig (%d) newer than package version (%d)",
                            pconfigVersion, packageVersion));
                    FileInputStream is = context.openFileInput("productConfig.json");

                    ret = loadConfig(is, pconfigVersion);
                } else
                    Logger.dLog(TAG, "No updated productconfig found");
            }
            catch (FileNotFoundException ex) {
                Logger.dLog(TAG, "No updated productconfig found");
                ret = null;
            }

            return ret;
        }

        /**
         * Source order is the downloaded file, then the bundled asset, then an empty table, so
         * callers always get a non-null table.
         */
        ProductEntryTable getProductConfig(Context context)
        {
            int packageVersion = getPackageVersion(context);
            ProductEntryTable pet = loadUpdatedConfig(context, packageVersion);
            if (pet == null) {
                Logger.dLog(TAG, "Loading buildin config");
                pet = loadBuildinConfig(context, packageVersion);
                if (pet == null) {
                    pet = new ProductEntryTable();
                }
            }
            return pet;
        }
    }

    /**
     * OVERLAY entries come from the "primary" list and fill the single base layer; SEVERE entries
     * come from "secondary" and can be stacked on top.
     */
    protected enum ProductType
    {
        OVERLAY,
        SEVERE
    }

    /**
     * A per-time-zone form of a product: utcOffset is in whole hours, config already carries the
     * zone prefix and id comes from the same counter as products.
     */
    protected static class OverlayVariant
    {
        public final int utcOffset;
        public final String config;
        public final int id;

        public OverlayVariant(int offset, String cfg, int id)
        {
            utcOffset = offset;
            config = cfg;
            this.id = id;
        }
    }

    /**
     * Immutable catalogue entry built by parseProduct; id is the key in ProductEntryTable and in
     * every selection passed around the fragment.
     */
    protected static class ProductEntry
    {
        public final int id;
        public final String displayName;
        public final String code;
        public final String config;
        public final String legend;
        /**
         * Percent transparency derived from the JSON opacity, 0 = fully opaque; used when the
         * caller passes -1 to selectProduct.
         */
        public final int transparency;
        /**
         * Frame interval in seconds as read from "interval"; selectProduct divides it by 60 for
         * the map library.
         */
        public final int deltaSeconds;
        public final int pastFrames;
        public final int futureFrames;
        /**
         * -1000 in both means no auto-centre was configured.
         */
        public final double panLat;
        public final double panLon;
        public final int zoomLevel;
        public final boolean defaultProduct;
        public final boolean lapseSync;
        public final boolean showPolygons;
        public final ProductType productType;
        public final SparseArray<OverlayVariant> variants;

        public ProductEntry(int id, String displayName, String code, String config, 
                String legend, int transparency, int deltaSeconds, int pastFrames, 
                int futureFrames, double panLat, double panLon, int zoomLevel, 
                boolean defaultProduct, ProductType productType, boolean lapseSync, 
                boolean showPolygons, SparseArray<OverlayVariant> variants)
        {
            this.id = id;
            this.displayName = displayName;
            this.code = code;
            this.config = config;
            this.legend = legend;
            this.transparency = transparency;
            this.deltaSeconds = deltaSeconds;
            this.pastFrames = pastFrames;
            this.futureFrames = futureFrames;
            this.panLat = panLat;
            this.panLon = panLon;
            this.zoomLevel = zoomLevel;
            this.defaultProduct = defaultProduct;
            this.lapseSync = lapseSync;
            this.showPolygons = showPolygons;
            this.productType = productType;
            this.variants = variants;
        }

        @Override
        public String toString()
        {
            return displayName;
        }
    }

    /**
     * Lookup table built once per config load; ids in the option arrays match keys in products,
     * and the table is replaced, not edited, when onResume reloads the config.
     */
    protected class ProductEntryTable
    {
        /**
         * Modification time in seconds of the config the table came from, or 0 for the empty
         * table.
         */
        private final int revision;
        private final SparseArray<ProductEntry> products;
        private final MapOverlayOption[] overlays;
        private final MapOverlayOption[] severe;
        private final int defaultProduct;

        public ProductEntryTable(int revision, SparseArray<ProductEntry> products, MapOverlayOption[] overlays,
                                 MapOverlayOption[] severe, int defaultProduct)
        {
            this.revision       = revision;
            this.products       = products;
            this.overlays       = overlays;
            this.severe         = severe;
            this.defaultProduct = defaultProduct;
        }

        /**
         * Empty fallback when no config could be parsed: lookups return null or "", findSevere
         * returns -1 and findOverlay returns 0.
         */
        public ProductEntryTable()
        {
            this.revision       = 0;
            this.products       = new SparseArray<>();
            this.overlays = new MapOverlayOption[0];
            this.severe = new MapOverlayOption[0];
            this.defaultProduct = 0;
        }

        /**
         * Matches a display name case-insensitively against the severe options and returns its id,
         * or -1 when nothing matches.
         */
        public int findSevere(String sevname)
        {
            // A direct name match wins before the "All Alerts" alias is tried, so an option
            // actually labelled "All Alerts" is found first.
            for (MapOverlayOption option : severe) {
                if (sevname.compareToIgnoreCase(option.text) == 0)
                    return option.id;
            }
            // "All Alerts" maps to the "NWS Alerts" option
            if (sevname.compareToIgnoreCase("All Alerts") == 0) {
                for (MapOverlayOption option : severe) {
                    if ("NWS Alerts".compareToIgnoreCase(option.text) == 0)
                        return option.id;
                }
            }
            // -1 flows into selectProduct, where get(-1) gives null and setOtherProduct skips that
            // slot.
            return -1;
        }

        /**
         * Case-insensitive lookup of an overlay by display name; unlike findSevere it falls back
         * to the default product's id rather than -1, so a stale saved name still selects
         * something.
         */
        public int findOverlay(String ovname)
        {
            for (MapOverlayOption option : overlays) {
                if (ovname.compareToIgnoreCase(option.text) == 0)
                    return option.id;
            }
            return this.defaultProduct;
        }

        public MapOverlayOption[] getOverlayOptions()
        {
            return this.overlays;
        }

        public MapOverlayOption[] getSevereOptions()
        {
            return this.severe;
        }


        /**
         * Returns null for ids not in the table, including -1 for "no overlay".
         */
        public ProductEntry get(int pid)
        {
            return products.get(pid);
        }

        /**
         * Used to persist selections by name, so an unknown id stores "" rather than failing.
         */
        public String getProductName(int pid)
        {
            ProductEntry entry = products.get(pid);
            if (entry != null)
                return entry.displayName;
            else
                return "";
        }

        public int getDefaultProduct()
        {
            return defaultProduct;
        }
    }

    /**
     * Passed to the abstract pin factories so subclasses can draw saved places, the device
     * location and tap-created temporary pins differently.
     */
    protected enum PinStyle
    {
        STANDARD,
        DEVICE_LOC,
        TEMPORARY
    }

    // timezone of current location
    protected final GregorianCalendar localCalendar = new GregorianCalendar();
    /**
     * localCalendar follows the device location's time zone via checkTimeZone and drives the
     * UTC-offset lookup in determineOverlayVariant; cachedCalendar is reused by the conditions
     * dialog to format alert end times in the pin location's time zone.
     */
    protected final GregorianCalendar cachedCalendar = new GregorianCalendar();

    // map

    protected WeatherMapExt map;
    /**
     * Uuid of the selected location; updateMarker marks a pin selected when its uuid equals this,
     * and init sets it to null when nothing is selected.
     */
    protected String selectedLocationID = "";       // ID of location we're selecting
    /**
     * Uuid of the active location seen last; onResume compares against it to rebuild pins only
     * when the active location really changed.
     */
    private String activeLocationID;                // ID of location we're 'using'
    /**
     * Location count snapshot; when onResume sees a different count it selects the last location
     * in the list.
     */
    private int numberOfSavedLocations;

    // menu options
    protected boolean showLegend = true;            // controlled by user
    /**
     * When true, selecting a pin re-centres the camera on it at the current zoom.
     */
    protected boolean useViewCentering = false;
    /**
     * When true, temporary pins come from long presses and plain taps only dismiss; when false,
     * plain taps drop and clear them.
     */
    protected boolean useLongPressQuery = false;

    /**
     * Stays 0 until set elsewhere; adjustZoomControlsToLegend does nothing while mapPaddingBottom
     * is 0.
     */
    protected int mapPaddingTop = 0;
    protected int mapPaddingBottom = 0;
    protected int mapPaddingWithLegend = 0;

    // preferences
    protected SharedPreferences sharedPrefs;        // persistent settings

    // product selection
    protected ProductEntryTable displayProductsTable;
    /**
     * Formatter for short clock times such as hour, minutes and AM/PM marker, fixed to the US
     * locale.
     */
    private final SimpleDateFormat shortFormat = new SimpleDateFormat("h:mm aa", Locale.US);

    // pins
    protected static final String TEMPORARY_LOCATION_ID = "tempDevice";
    /**
     * pinMap key the device-location pin is looked up and removed by in placeCurrentLocationPin.
     */
    protected static final String DEVICE_LOCATION_ID = "device";
    /**
     * Pins by location uuid. Nothing in this class puts into it, so the pin factories must
     * register each new pin here under its location's uuid for the lookups and removals below to
     * find it.
     */
    protected HashMap<String, PlacePin> pinMap = new HashMap<>();
    /**
     * Pins by their current marker, for resolving click callbacks; updateMarker rewrites the entry
     * every time a marker is recreated.
     */
    public final HashMap<Marker, PlacePin> pinMarkerIndex = new HashMap<>();
    /**
     * Layer that owns all pin markers; it is null until the map finishes loading, and pins cannot
     * be added or removed before that.
     */
    protected MetarPinsLayer pinsLayer = null;
    /**
     * Marker of the latest temporary pin; non-null means a temporary pin is on the map, which
     * handleMapClick uses to decide whether a tap clears it.
     */
    protected Marker temporaryMarker = null;
    /**
     * Pin whose location currently has getLocListener attached; always changed through
     * setLastSelectedPin or clearLastSelectedPin so that the listener is added and removed in
     * pairs.
     */
    protected PlacePin lastSelectedPin = null;

    /**
     * Time the product config was last loaded; onResume reloads it once this is more than ten
     * seconds old.
     */
    private Date lastTimeUpdatedProductConfig;
    /**
     * Created in onCreate, activated in onResume and deactivated in onPause for this fragment.
     */
    private Util.ProgressBarManager progressBar;

    // geocoder
    protected Geocoder geocoder;
    /**
     * Created lazily by getLocListener so the same instance can later be removed from a location
     * model.
     */
    private BSWeatherLocationModelListener locListener;

    // location changes
    private BSFavLocManagerListener locManagerListener;
    /**
     * Each of these is created once by its getter, letting onPause remove exactly the instance
     * onResume registered.
     */
    private BSActiveLocationManagerListener activeListener;
    /**
     * Reacts to a newly geocoded device location by redrawing the device pin.
     */
    private BSDeviceManagerListener deviceManagerListener;

    // units conversion
    protected MapUtils.UnitsConversion unitsConversion;

    /**
     * Resolves ids inside topView, so it only works after topView has been assigned.
     */
    protected View findViewById(int id)
    {
        // Any view id not found under topView yields null.
        return topView.findViewById(id);
    }

    /**
     * Set in onDestroy; pin selection and saved-place updates check it and return early
     * afterwards.
     */
    protected boolean destroyed = false;
    /**
     * Mirrors whether the animation is running, flipped by toggleLapse and cleared on pause or a
     * new selection.
     */
    protected boolean lapseActive = false;
    /**
     * Constant flag that is true.
     */
    protected static final boolean SAVE_VIEW = true;
    /**
     * Always 100, which is the value the early-exit branch in selectProduct requires.
     */
    protected final int resolutionBias = 100;
    /**
     * -1 means "use the product's own transparency" in selectProduct; otherwise a 0..100
     * percentage where opacity = 1 - bias/100.
     */
    protected int transparencyBias = -1;
    /**
     * Set by adjustZoomControlsToLegend; true selects mapPaddingWithLegend as bottom padding.
     */
    protected boolean extraPadding = false;

    /**
     * Catalogue id of the overlay on screen, -1 when none; updateProductVariant does nothing while
     * it is -1.
     */
    protected int displayedOverlay = -1;
    /**
     * Severe ids on screen; selectProduct compares this array by reference, not by content.
     */
    protected int[] displayedSevere = new int[]{};

    /**
     * Last time-zone id applied to cachedCalendar by the dialog path.
     */
    protected String cachedTimeZone;
    /**
     * Null until checkTimeZone first applies the device time zone; while null,
     * determineOverlayVariant returns the placeholder variant.
     */
    protected String localTimeZone;

    /**
     * Root view that findViewById searches and onDestroyView detaches from its parent.
     */
    protected View topView; // root view of the fragment
    /**
     * Container for the three-part legend that showTrioLegend fills and hideAllLegends hides.
     */
    protected LinearLayout mapLegendTrioLayout;

    /**
     * Placeholder with offset 0, null config and id -1, returned while the local time zone is
     * unknown.
     */
    protected OverlayVariant dummyOverlayVariant = new OverlayVariant(0, null, -1);
    /**
     * Child fragment holding the map view; found by id in init.
     */
    protected WeatherMapFragment mapFragment = null;

    /**
     * When set, the next onResume reopens the active (or else the device) pin's info window and
     * then clears the flag.
     */
    private boolean showInfoWindowOnResume = false;
    /**
     * True only after a successful load callback and until the view or fragment is destroyed; pin
     * rebuilding, camera moves and alert handling wait for it.
     */
    private boolean weatherMapLoaded = false;
    /**
     * Set once the camera was framed on alert locations so centerMapOnStoredPrefs does not move it
     * back; reset with the view.
     */
    private boolean centeredMapOnAlertLocations = false;
    private OverlayVariant displayedOverlayVariant = null;

    // map products
    public static final String NHC_TRACK = "tropical_cyclones";
    /**
     * Secondary product codes matched in setOtherProduct; each is added as a built-in map product
     * instead of a tile layer.
     */
    public static final String SPAGHETTI_PLOTS = "spaghetti_plots";
    public static final String HURRICANE_HUNTER = "hurricane_hunter";
    public static final String NWS_STORM_VECTORS = "nws_storm_vectors";
    public static final String BARON_STORM_VECTORS = "baron_storm_vectors";
    public static final String LIGHTNING_STRIKES = "lightning_strikes";
    public static final String BUOYS = "buoys";
    public static final String EARTHQUAKES = "earthquakes";

    // alert polygons
    public static final String WATCHES_AND_WARNINGS = "alert-all";
    /**
     * Both start with "alert", so parseProduct turns on polygons for them.
     */
    public static final String POLYGON_ALERTS= "alert-poly";

    //
    // Sensors (Current Sensors) on/off
    //
    public static final String BASIC_SENSORS = "sensor_basic";
    /**
     * Sensor codes handled the same way as the other built-in map products.
     */
    public static final String ADVANCED_SENSORS = "sensor_advanced";

    //
    // constants
    //
    protected static final int MAP_LAYER_SELECTION_REQUEST = 101;
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them.
     */
    protected static final int PLACES_CHOOSER_REQUEST = 102;

    /**
     * Shows the names of the stacked secondary products.
     */
    protected abstract void setSecondaryProductText(String alertNames);

    /**
     * Called by updateProductIndicators with the selected overlay's name and frame counts.
     */
    protected abstract void setProductText(String productName, int pastFrames, int futureFrames);

    /**
     * Receives each animation frame's time and progress, and the newest frame at 100 from
     * initializeFrameText.
     */
    protected abstract void setAnimationBarProgress(Date availableTime, int progress);

    /**
     * Fed from the animation callbacks with STOPPED, PLAYING or PAUSED.
     */
    protected abstract void setAnimationBarState(AnimationBar.AnimationBarState state);

    /**
     * Called from init once the map object exists.
     */
    protected abstract void updateLocationName();

    /**
     * Builds a pin for a location model; the result must also be registered in pinMap under its
     * uuid.
     */
    protected abstract PlacePin createPlacePin(BSLocationModel loc, PinStyle style);

    /**
     * Variant used by updateSavedPlacePins for entries from the saved-location list.
     */
    protected abstract PlacePin createPlacePinForSavedLocation(BSLocationModel loc, PinStyle style);

    /**
     * Builds a temporary pin from an id, nickname and coordinate; the id is also the pin's
     * location uuid.
     */
    protected abstract PlacePin createPlacePin(String uuid, String nickName, PinStyle style, LatLng latLng);

    /**
     * Returns the marker to show for a pin, or null; updateMarker only indexes non-null markers
     * and reads pin.selected to know whether the pin is selected.
     */
    protected abstract Marker createMarker(PlacePin pin);


    /**
     * Loads the catalogue and saved view options before any view exists; getProductConfig needs
     * the fragment attached because the parser reads resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        progressBar = new Util.ProgressBarManager();

        ProductParser parser = new ProductParser();
        // All map settings, camera position and product choices live in this one private
        // preferences file.
        this.sharedPrefs = getActivity().getSharedPreferences("MapsConfiguration", Context.MODE_PRIVATE);

        lastTimeUpdatedProductConfig = new Date();
        displayProductsTable = parser.getProductConfig(getActivity());
        this.displayedOverlay = -1;
        // Nothing is shown until setMapProductsToSavedValues runs after the map loads.
        this.displayedSevere = new int[0];
        showLegend = sharedPrefs.getBoolean( "showLegend", true);
        useLongPressQuery = sharedPrefs.getBoolean( "longPressQuery", false);
        useViewCentering = sharedPrefs.getBoolean( "viewCentering", true);

        // this tells the system that the fragment has its own menu
        setHasOptionsMenu(true);

        // geocoder
        geocoder = new Geocoder(getActivity());

        // Baseline for onResume's change check; a data source set after this call is not reflected
        // in the baseline.
        numberOfSavedLocations = dataSource != null ? dataSource.getOrderedLocationList(false).size() : BSFavLocManager.getInstance().getLocations().size();

        // figure out the active location ID to prevent unnecessary updates to the active location
        if (BSActiveLocationManager.getInstance().getActiveLocation() != null) {
            // Only the uuid is kept, so onResume can detect a change without holding the model.
            activeLocationID = BSActiveLocationManager.getInstance().getActiveLocation().getUuid();
        }
    }

    /**
     * Stops the animation, saves the camera, removes the listeners added in onResume and records
     * open info windows, in that order.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Before init has built the map there is nothing to pause or save.
        if (map == null)
            return;

        map.onPause();
        if (lapseActive)
        {
            this.map.stopAnimation();
            lapseActive = false;
        }

        CameraPosition cameraPosition = map.getCameraPosition();
        if (cameraPosition != null && cameraPosition.target != null) {
            Logger.iLog(TAG, String.format("Camera position %1$.6f %2$.6f (%3$.1f)",
                    cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.zoom));
            SharedPreferences.Editor editor = sharedPrefs.edit();

            // Stored as integer microdegrees, e.g. latitude 34.123456 becomes 34123456; ±180
            // degrees still fits in an int.
            editor.putInt("latitude", (int) (cameraPosition.target.latitude * 1e6));
            editor.putInt("longitude", (int) (cameraPosition.target.longitude * 1e6));
            editor.putFloat("zoom", cameraPosition.zoom);

            editor.apply();
        }

        // data source change listeners
        BSFavLocManager.getInstance().removeLocationChangeListener(getLocManagerListener());
        // The getters return the same cached instances onResume added, so removal matches.
        BSDeviceManager.getInstance().removeDeviceChangeListener(getDeviceManagerListener());
        BSActiveLocationManager.getInstance().removeLocationChangeListener(getActiveLocListener());

        // check if any windows are open, if so, save off that state so we can recreate it when we re-init the map pins
        savePinInfoWindowState();

        // Pairs with progressBar.activate in onResume.
        progressBar.deactivate(this);
    }

    /**
     * Copies each marker's live info-window state into the pin so rebuildMarkersForPins can reopen
     * those windows after markers are recreated.
     */
    protected void savePinInfoWindowState() {
        // check if any windows are open, if so, save off that state so we can recreate it when we re-init the map pins
        for (PlacePin pin : pinMap.values()) {
            if (pin.marker != null && pin.marker.isInfoWindowShown()) {
                pin.infoWindowShown = true;
            } else {
                pin.infoWindowShown = false;
            }
        }
    }

    /**
     * Re-syncs pins with the current location list and active location, re-adds listeners,
     * refreshes units and time zone, resumes the map view and reloads the catalogue when it is
     * stale.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        List<BSLocationModel> allLocations;
        // The data source list is asked with the device location included; the manager path
        // appends an enabled device location by hand to match.
        if (dataSource != null) {
            allLocations = dataSource.getOrderedLocationList(true);
        }
        else {
            allLocations = BSFavLocManager.getInstance().getLocations();

            BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getDeviceLocation();
            if (deviceLoc != null && deviceLoc.getEnabled())
                allLocations.add(deviceLoc);
        }

        // see if saved places have changed
        if (allLocations.size() != numberOfSavedLocations) {
            numberOfSavedLocations = allLocations.size();

            if (allLocations.size() >= 1) {
                // A changed count selects the last list entry, e.g. after a place was added in
                // another screen the map highlights it.
                BSLocationModel newestLoc = allLocations.get(allLocations.size() - 1);
                setSelectedLocationIDAndUpdatePin(newestLoc.getUuid());
            }
        }

        // Full rebuild but without re-reading the selected location, so the selection just set
        // above is kept.
        rebuildPins(false);

        BSLocationModel activeLocation = (dataSource != null) ? dataSource.getActiveLocation() : BSActiveLocationManager.getInstance().getActiveLocation();

        // if we change active location, trigger an update
        if (activeLocation != null && !activeLocation.getUuid().equals(activeLocationID)) {
            // A changed active location triggers a second, complete rebuild that also refreshes
            // the selection.
            activeLocationID = activeLocation.getUuid();
            rebuildPins();
        }

        // add appropriate listeners
        BSFavLocManager.getInstance().addLocationChangeListener(getLocManagerListener());
        BSDeviceManager.getInstance().addDeviceChangeListener(getDeviceManagerListener());
        BSActiveLocationManager.getInstance().addLocationChangeListener(getActiveLocListener());

        // Runs before the map-null check so units and the progress bar are refreshed even without
        // a map.
        updateWithLatestData();
        progressBar.activate(this);

        // The map view is resumed even when map is still null.
        if (mapFragment != null && mapFragment.getMapView() != null)
            mapFragment.getMapView().onResume();

        if (map == null)
            return;

        map.onResume();

        // reload the product config if it is more than 10 seconds old
        Date now = new Date();
        // Milliseconds to whole seconds, e.g. 15 000 ms gives 15, which is above 10 and reloads
        // the config.
        int diffInSecs = (int) ((now.getTime() - lastTimeUpdatedProductConfig.getTime()) / 1000);
        if (diffInSecs > 10) {
            lastTimeUpdatedProductConfig = new Date();
            displayProductsTable = new ProductParser().getProductConfig(getActivity());

            // Ids may change between configs, so the saved product names are looked up again in
            // the new table.
            setMapProductsToSavedValues();
        }

        // Prefers the active location's pin and falls back to the device location's pin.
        if (showInfoWindowOnResume) {
            if (activeLocation != null) {
                selectActiveLocationPin();
            } else {
                selectCurrentLocationPin();
            }

            showInfoWindowOnResume = false;
        }
    }

    /**
     * Opens the device-location pin's info window, makes it the selected pin and, if centering is
     * on and the map has loaded, animates there at the current zoom.
     */
    private void selectCurrentLocationPin() {
        if (destroyed) {
            return;
        }

        BSLocationModel deviceLocationModel = (dataSource != null) ? dataSource.getDeviceLocation() : BSDeviceManager.getInstance().getDeviceLocation();
        // The pin is looked up by the device model's uuid; if none is registered, nothing happens.
        PlacePin pin = pinMap.get(deviceLocationModel.getUuid());

        if (pin != null && pin.marker != null) {
            // show the windows
            setLastSelectedPin(pin);
            pin.marker.showInfoWindow();

            if (useViewCentering && this.map != null && weatherMapLoaded) {
                // center the map on the pin
                CameraPosition cameraPosition = this.map.getCameraPosition();
                this.map.animateCamera(new LatLng(pin.loc.getLatitude(), pin.loc.getLongitude()), cameraPosition.zoom);
            }
        }
    }

    /**
     * Same as selectCurrentLocationPin but for the active location; returns quietly when there is
     * no active location.
     */
    private void selectActiveLocationPin() {
        if (destroyed) {
            return;
        }

        BSLocationModel activeLocationModel = (dataSource != null) ? dataSource.getActiveLocation() : BSActiveLocationManager.getInstance().getActiveLocation();
        if (activeLocationModel == null) {
            return;
        }
        PlacePin pin = pinMap.get(activeLocationModel.getUuid());

        if (pin != null && pin.marker != null) {
            // show the windows
            setLastSelectedPin(pin);
            pin.marker.showInfoWindow();

            if (useViewCentering && this.map != null && weatherMapLoaded) {
                // center the map on the pin
                CameraPosition cameraPosition = this.map.getCameraPosition();
                this.map.animateCamera(new LatLng(pin.loc.getLatitude(), pin.loc.getLongitude()), cameraPosition.zoom);
            }
        }
    }

    /**
     * Destroying and nulling the map makes every later map call here a no-op through the null
     * checks; destroyed guards pin-selection paths.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (this.map != null) {
            this.map.onDestroy();
            this.map = null;
            weatherMapLoaded = false;
        }
        this.destroyed = true;
    }

    /**
     * Clears the map-loaded and alert-framing flags with the view and detaches topView; the field
     * still holds the view afterwards.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        centeredMapOnAlertLocations = false;
        weatherMapLoaded = false;

        ((ViewGroup) topView.getParent()).removeView(topView);
    }

    /**
     * Clearing first keeps the menu from being duplicated when this runs more than once for
     * subclass fragments.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // this may get hit more than once with the children created from extensions of the class..
        menu.clear();
        inflater.inflate(R.menu.map_options, menu);
    }

    /**
     * Handles results from the layer dialog and the places chooser; other codes and cancelled
     * results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MAP_LAYER_SELECTION_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            lapseActive = false;

            // Missing extras fall back to defaults: overlay -1, transparency 50, and legend,
            // centering and long-press query on.
            int selectedOverlay = data.getIntExtra("selectedOverlay", -1);
            // May be null if the extra is absent; updateSelection reads its length.
            int[] selectedSevereArray = data.getIntArrayExtra("selectedSevereArray");
            int transparencyBias = data.getIntExtra("transparencyBias", 50);
            boolean showLegend = data.getBooleanExtra("showLegend", true);
            boolean viewCentering = data.getBooleanExtra("viewCentering", true);
            boolean longPressQuery = data.getBooleanExtra("longPressQuery", true);
            // The map-type fallback reads the current map, so map must exist when this result
            // arrives.
            updateSelection(selectedOverlay, selectedSevereArray, data.getIntExtra("mapType", map.getMapType()), transparencyBias,
                    showLegend, viewCentering, longPressQuery);
        }
        else if (requestCode == PLACES_CHOOSER_REQUEST && resultCode == Activity.RESULT_OK) {
            // The chooser updates the shared selection, so it is read back from the data source or
            // manager rather than from the intent.
            BSLocationModel selectedLoc = (dataSource != null) ? dataSource.getSelectedLocation() : BSActiveLocationManager.getInstance().getSelectedLocation();
            if (selectedLoc != null) {
                selectedLocationID = selectedLoc.getUuid();
            }
            rebuildPins();
            // Pans to the chosen place and flashes its marker.
            centerMapOnSelectedLocation(true);
        }
    }

    /**
     * An optional data source to determine the location selection from and not rely on the BSFavLocManager
     * Pass a null value to get back to the BSFavLocManager
     */
    public void setDataSource(BSLocationDataSource source) {
        // A null source makes every lookup in this class use the BSFavLocManager,
        // BSActiveLocationManager and BSDeviceManager singletons; set it before onCreate and
        // onResume so their counts and lists use it.
        dataSource = source;
    }

    /**
     * optional data source to retrieve the location model
     */
    private BSLocationDataSource dataSource;

    /**
     * The four animation callbacks forward the library's playback state and frame progress to the
     * subclass's animation bar.
     */
    @Override
    public void onAnimationStop(WeatherMap weatherMap) {
        setAnimationBarState(AnimationBar.AnimationBarState.STOPPED);
        Log.e("weatherMapExt Animation", "Animation STOPPED");
    }

    @Override
    public void onAnimationStart(WeatherMap weatherMap) {
        setAnimationBarState(AnimationBar.AnimationBarState.PLAYING);
        Log.e("weatherMapExt Animation", "Animation STARTED");
    }

    @Override
    public void onAnimationPause(WeatherMap weatherMap) {
        setAnimationBarState(AnimationBar.AnimationBarState.PAUSED);
        Log.e("weatherMapExt Animation", "Animation PAUSED");
    }

    @Override
    public void onAnimationProgressChanged(WeatherMap weatherMap, Date nextDate, int i) {
        setAnimationBarProgress(nextDate, i);
        Log.e("weatherMapExt Animation", "Animation progress = "+i);
    }

    /**
     * Legend view, info window and loading callbacks are deliberately empty.
     */
    @Override
    public void onShowLegendsView() {}

    @Override
    public void onHideLegendsView() {}

    @Override
    public void onShowInfoWindow() {}

    @Override
    public void onHideInfoWindow() {}

    @Override
    public void onAnimationLoadingStart(WeatherMap weatherMap) {}

    @Override
    public void onAnimationLoadingFinish(WeatherMap weatherMap) {}

    @Override
    public void onAnimationLoadingProgressChanged(WeatherMap weatherMap, int i, int i1) {}

    /**
     * Toggles the clicked marker's info window; a known pin becomes the selected one, and the
     * camera re-centres only when the window opens.
     */
    @Override
    public void metarPinsLayerOnMarkerClick(Marker marker) {
        // match marker with pin
        Marker clickedMarker = marker;
        // Markers not in the index, e.g. from other layers, still toggle their window but do not
        // change the selection.
        PlacePin pin = pinMarkerIndex.get(clickedMarker);

        if (pin != null) {
            setLastSelectedPin(pin);
        }
        if (clickedMarker.isInfoWindowShown()) {
            clickedMarker.hideInfoWindow();
        } else {
            clickedMarker.showInfoWindow();

            if (useViewCentering && this.map != null) {
                // center the map on the pin
                CameraPosition cameraPosition = this.map.getCameraPosition();
                this.map.animateCamera(clickedMarker.getPosition(), cameraPosition.zoom);
            }
        }
    }

    /**
     * The three forwards route pin-layer events to overridable handlers.
     */
    @Override
    public void metarPinsLayerOnInfoWindowClick(Marker marker) {
        handleInfoWindowClick(marker);
    }

    @Override
    public void metarPinsLayerOnMapClick(LatLng coordinate)
    {
        handleMapClick(coordinate);
    }

    @Override
    public void metarPinsLayerOnMapLongClick(LatLng coordinate) {
        handleMapLongClick(coordinate);
    }

    /**
     * Sets the animation bar to the newest frame of the first tile product layer at 100 percent
     * progress; nothing happens if there is no layer or no instance yet.
     */
    public void initializeFrameText() {
        if (map == null) {
            return;
        }

        List<Layer> layers = this.map.getLayersByType(TileProductLayer.class);
        if (layers != null && layers.size() > 0) {
            // get the first layer
            TileProductLayer productLayer = (TileProductLayer) layers.get(0);
            ProductInstance instance = productLayer.getNewestProductInstance();
            if (instance != null) {
                setAnimationBarProgress(instance.date, 100);
            }
        }
    }

    /**
     * Must run after the view exists, because it looks up the child WeatherMapFragment by id; it
     * creates the WeatherMapExt, whose callbacks finish setup asynchronously.
     */
    public void init() {
        BSLocationModel selectedLocationModel;
        if (dataSource != null) {
            selectedLocationModel = dataSource.getSelectedLocation();
        }
        else {
            selectedLocationModel = BSActiveLocationManager.getInstance().getSelectedLocation();
        }

        if (selectedLocationModel != null) {
            selectedLocationID = selectedLocationModel.getUuid();
        }
        else {
            // Null means no selection; updateMarker then treats only pins with a null uuid as
            // selected.
            selectedLocationID = null;
        }

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.weather_map_fragment);

        // If the child is missing or of another type, map stays null and most methods here become
        // no-ops.
        if (fragment instanceof  WeatherMapFragment) {
            mapFragment = (WeatherMapFragment) fragment;

            this.map = new WeatherMapExt(mapFragment.getMapView(), getActivity(), new WeatherMap.OnCreateWeatherMapListener() {
                @Override
                public void onWeatherMapReady() {
                    // Only "hybrid" changes the default; any other value, e.g. "satellite", leaves
                    // MAP_TYPE_NORMAL.
                    String mapTypePref = BaronForecast.getInstance().getDefaultMapType();
                    int defaultMapType = GoogleMap.MAP_TYPE_NORMAL;
                    if (!mapTypePref.equalsIgnoreCase("normal")) {
                        if (mapTypePref.equalsIgnoreCase("hybrid")) {
                            defaultMapType = GoogleMap.MAP_TYPE_HYBRID;
                        }
                    }
                    // A stored map type always wins over the default setting.
                    int mapType = sharedPrefs.getInt("mapType", defaultMapType);
                    map.setMapType(mapType);

                    centerMapOnStoredPrefs();
                }

                @Override
                public void onWeatherMapLoaded(Throwable throwable) {
                    // A failed load leaves weatherMapLoaded false, so pins and products are never
                    // set up for this map.
                    if (throwable == null) {
                        // set up listeners
                        if (map != null) {
                            map.setAnimationListener(BaseMapFragment.this);
                            map.setZoomControlsEnabled(false);
                            map.setRefreshPeriod(5);
                            map.setAnimationStep(100);

                            // hide all the alert legends
                            List<String> alertLegend = Arrays.asList("alert-all", "alert-marine", "alert-poly", "SA3-0x0301-0",
                                    "C09-0x0316-0", "C39-0x0304-0");

                            // These product legends are kept out of the library's legend view.
                            map.setExcludedLegends(alertLegend);
                            weatherMapLoaded = true;

                            map.setOnLegendsUpdatedCallback(new WeatherMap.OnLegendsUpdatedCallback() {
                                @Override
                                public void onLegendsUpdated(List<Pair<String, Legend>> legends, Throwable e) {
                                    // toggle the legends on/off (legend callback)
                                    if (legends != null && !legends.isEmpty() && !map.isLegendViewVisible() && showLegend) {
                                        // Shows the legend only once legends exist, the view is
                                        // hidden and the user has legends switched on.
                                        showVelocityMapLegend();
                                    }
                                }
                            });

                            // No-op long-press listeners; long presses reach handleMapLongClick
                            // through the pins layer instead, and returning false leaves the touch
                            // unconsumed.
                            map.setOnWeatherMapLongClickListener(new WeatherMap.OnWeatherMapLongClickListener() {
                                @Override
                                public void onWeatherMapLongClick(LatLng coordinate) {
                                }
                            });

                            map.setOnWeatherMapLongTouchListener(new WeatherMap.OnWeatherMapLongTouchListener() {
                                @Override
                                public boolean onLongTouch(MotionEvent event, float x, float y) {
                                    return false;
                                }
                            });

                            try {
                                // The pins layer must exist before rebuildPins, because every
                                // marker is added and removed through it.
                                pinsLayer = (MetarPinsLayer) map.addLayer(MetarPinsLayer.class, new MetarPinsLayerOptions());
                                pinsLayer.setMapFragment(BaseMapFragment.this);

                                rebuildPins();
                            } catch (WeatherMapException e) {
                                e.printStackTrace();
                            }

                            // Products are restored only after the layer setup so the saved
                            // overlay is drawn on the loaded map.
                            setMapProductsToSavedValues();

                            updateProductIndicators();

                            // add a listener to let us know when we've touched or clicked on the map
                            setupMapClickListeners();
                        }
                    }
                }
            });
            // These steps run right after construction, before the load callback fires.
            this.map.setOnWeatherMapLegendsViewListener(this);
            adjustZoomControlsToLegend(false);

            updateProductIndicators();

            rebuildMarkersForPins();

            updateLocationName();

            // restore last saved map type
            setMapTypeToStoredPref();

            // restore last center loc
            centerMapOnStoredPrefs();
        }

    }

    /**
     * True when the screen size bits of the configuration are LARGE or bigger.
     */
    @SuppressWarnings("MagicNumber")
    private boolean isTablet(Context c)
    {
        return ( c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Makes this fragment receive the pins layer's marker, info-window, tap and long-press events.
     */
    private void setupMapClickListeners() {
        pinsLayer.setListener(this);
    }

    /**
     * Without a stored value this uses MAP_TYPE_NORMAL rather than the forecast default chosen in
     * onWeatherMapReady.
     */
    private void setMapTypeToStoredPref() {
        int mapType = sharedPrefs.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
        this.map.setMapType(mapType);
    }

    private void centerMapOnStoredPrefs() {
        // With no saved camera the map centres on the active or device location instead.
        if (!sharedPrefs.contains("latitude")) {
            // center on current location, as stored pref does not exist
            centerMapOnCurrentLocation();
        }
        else if (!centeredMapOnAlertLocations) {
            // Decodes microdegrees, e.g. 40000000 * 1e-6 = 40.0; the fallbacks are never used
            // since the key was just checked.
            double lat = sharedPrefs.getInt("latitude", 40000000) * 1e-6;
            double lon = sharedPrefs.getInt("longitude", -95000000) * 1e-6;
            float zoom = sharedPrefs.getFloat("zoom", 3f);
            map.moveCamera(new LatLng(lat, lon), zoom);
        }
    }

    /**
     * Re-resolves saved product names to ids in the current table and reapplies them. Unmatched
     * severe names become -1, which later resolve to null and are skipped.
     */
    private void setMapProductsToSavedValues() {
        String overlayProductName = sharedPrefs.getString("primaryProduct", "");
        int overlayID = this.displayProductsTable.findOverlay(overlayProductName);
        if (overlayID == -1) {
            overlayID = this.displayProductsTable.getDefaultProduct();
        }

        // The string set is preferred; the single "secondaryProduct" key is read only when the set
        // is absent, e.g. nothing saved gives findSevere("") = -1 and an array of {-1}.
        Set<String> severeNames = sharedPrefs.getStringSet("secondaryProducts", null);
        int[] severe;
        if (severeNames == null) {
            int severID = this.displayProductsTable.findSevere(sharedPrefs.getString("secondaryProduct", ""));
            severe = new int[]{severID};
        }
        else {
            int severeCount = 0;
            severe = new int[severeNames.size()];
            for (String name : severeNames) {
                severe[severeCount] = this.displayProductsTable.findSevere(name);
                severeCount++;
            }
        }

        int transparencyBias = sharedPrefs.getInt("transparencyBias", 50);
        // "resolutionBias2" wins; without it the older key is read and its default 50 is mapped to
        // 100, so a fresh install ends at 100.
        int resoultionBias = sharedPrefs.getInt("resolutionBias2", -1);
        if (resoultionBias == -1) {
            resoultionBias = sharedPrefs.getInt("resolutionBias", 50);
            if (resoultionBias == 50) {
                resoultionBias = 100;
            }
        }

        selectProduct(overlayID, severe, transparencyBias, resoultionBias, false);
    }

    /**
     * Centres on the active location, or the device location when there is none, at zoom 13 for
     * the tablet subclass and 9 otherwise.
     */
    private void centerMapOnCurrentLocation() {
        FragmentActivity activity = getActivity();

        Logger.dLog(TAG,"Attempting center map on current location");

        if( activity != null ) {
            BSLocationModel loc;
            if (dataSource != null) {
                loc = dataSource.getActiveLocation();
            }
            else {
                loc = BSActiveLocationManager.getInstance().getActiveLocation();
            }
            if (loc == null) {
                loc = BSDeviceManager.getInstance().getDeviceLocation();
            }

            if (this.map != null && loc != null) {
                // A location at exactly (0, 0) counts as unknown and the camera goes to the
                // fallback centre at zoom 3.
                if (loc != null && (loc.getLatitude() != 0 || loc.getLongitude() != 0))
                {
                    int zoom = (this instanceof BSMapFragment_Tablet) ? 13 : 9;
                    this.panToLocation(loc.getLatitude(), loc.getLongitude(), zoom);
                }
                else {
                    // recenter in center of US
                    this.panToLocation(39.82, -98.57, 3);
                }
            }
        }
    }

    /**
     * Requires a selected model with a non-empty uuid, then pans to the pin registered under
     * selectedLocationID and optionally flashes it.
     */
    private void centerMapOnSelectedLocation(boolean flash) {
        BSLocationModel model;
        if (dataSource != null) {
            model = dataSource.getSelectedLocation();
        }
        else {
            model = BSActiveLocationManager.getInstance().getSelectedLocation();
        }

        if (model == null || model.getUuid().length() == 0) {
            return; // no selected location info
        }
        // The pin comes from the field, not from the model just read; onActivityResult sets both
        // to the same uuid before calling here.
        PlacePin pin = pinMap.get(this.selectedLocationID);
        if (pin != null && pin.marker != null) {
            BSLocationModel loc = pin.loc;
            if (this.map != null && loc != null) {
                if (loc != null && (loc.getLatitude() != 0 || loc.getLongitude() != 0))
                {
                    int zoom = (this instanceof BSMapFragment_Tablet) ? 13 : 9;
                    this.panToLocation(loc.getLatitude(), loc.getLongitude(), zoom);

                    if (flash) {
                        pin.flashMarker();
                    }
                }
            }
        }
    }

    /**
     * Any nonzero legend width switches to the larger bottom padding.
     */
    protected void setLegendImage(int width)
    {
        this.adjustZoomControlsToLegend(width != 0);
    }

    /**
     * Both legend kinds are hidden first; showVelocityMapLegend and showTrioLegend each act only
     * for their own product codes, so at most one ends up visible.
     */
    protected void loadLegend(String code)
    {
        if (code == null || !showLegend) {
            hideAllLegends();
        }
        else {
            hideAllLegends();
            showVelocityMapLegend();
            showTrioLegend();
        }
    }

    /**
     * Applies top padding and the plain or legend bottom padding to the map and keeps the zoom
     * buttons disabled in both cases.
     */
    private void adjustZoomControlsToLegend(boolean padding)
    {
        // A zero bottom padding means the padding values have not been set, so nothing is applied
        // and extraPadding is not recorded.
        if (mapPaddingBottom == 0)
            // defaults haven't been loaded yet
            return;

        this.extraPadding = padding;

        int paddingBottom = (this.extraPadding ? mapPaddingWithLegend : mapPaddingBottom);
        if (this.map != null) {
            this.map.setPadding(0, mapPaddingTop, 0, paddingBottom);
        }
        if (this.map != null) {
            map.setZoomControlsEnabled(false);
            if (this.pinsLayer != null) {
                this.map.setZoomControlsEnabled(false);
            }
        }
    }

    /**
     * Persists the target as the saved camera before animating there, so a later
     * centerMapOnStoredPrefs returns to the same place.
     */
    protected void panToLocation(double lat, double lon, int zoomLevel) {
        // Rejects the -1000 "no auto-centre" marker and any other out-of-range coordinate.
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            return;
        }

        if (this.map == null) {
            return;
        }
        // -1 keeps the current zoom, e.g. for auto-pan; any other value is used as the zoom level.
        float zoom = zoomLevel == -1 ? map.getCameraPosition().zoom : zoomLevel;
        // store it off since we're redrawing it

        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putInt("latitude", (int) (lat * 1e6));
        editor.putInt("longitude", (int) (lon * 1e6));
        editor.putFloat("zoom", zoom);
        editor.apply();
        this.map.animateCamera(new LatLng(lat, lon), zoom);
    }

    /**
     * Pans to the requested point at the current zoom and reports whether a request was pending;
     * the request is not cleared here.
     */
    protected boolean checkMapAutoPan()
    {
        if (BaronForecast.getInstance().isMapAutoPanRequested()) {
            double alat = BaronForecast.getInstance().getMapAutoPanLat();
            double alon = BaronForecast.getInstance().getMapAutoPanLon();
            panToLocation(alat, alon, -1);
            return true;
        }

        return false;
    }

    /**
     * Removes every indexed pin from the layer and both maps; pins in pinMap without an indexed
     * marker are not touched.
     */
    protected void removeAllPins() {
        // need to remove pins from overlay
        Set<Map.Entry<Marker, PlacePin>> pins = pinMarkerIndex.entrySet();
        Iterator<Map.Entry<Marker, PlacePin>> iter = pins.iterator();
        while (iter.hasNext()) {
            Map.Entry<Marker, PlacePin> curr = iter.next();
            PlacePin pin = curr.getValue();

            // The selection is dropped first so its weather listener is detached before the pin
            // goes away.
            if (pin == lastSelectedPin) {
                // last selected will get rebuilt as part of this
                clearLastSelectedPin();
            }

            this.pinsLayer.removeMarker(pin.marker);
            pin.releaseWeatherListener();
            this.pinMap.remove(pin.loc.getUuid());
            // Removing through the iterator keeps the index loop valid while entries are deleted.
            iter.remove();
        }
    }

    protected void rebuildPins()
    {
        // Rebuilds every pin group and refreshes the selected location.
        rebuildPins(true, true, true, true, true);
    }

    protected void rebuildPins(boolean updateSelected)
    {
        rebuildPins(true, true, true, true, updateSelected);
    }

    /**
     * Each flag enables one stage; stages run in a fixed order: clear pins, device pin, selection,
     * saved places, pending alert pins, then marker recreation and camera.
     */
    protected void rebuildPins(boolean updateSaved, boolean updateDevice, boolean updatePlace, boolean temmporaryPin, boolean updateSelected)
    {   // map markers and info windows
        // Without a map no pin can be drawn, so nothing is rebuilt.
        if (this.map == null)
            return;

        // remove all current pins, need to rebuild
        if (updateSaved) {
            removeAllPins();
        }

        if (updateDevice) {
            placeCurrentLocationPin();
        }

        if (updateSelected) {
            BSLocationModel selectedLoc = (dataSource != null) ? dataSource.getSelectedLocation() : BSActiveLocationManager.getInstance().getSelectedLocation();
            if (selectedLoc != null) {
                setSelectedLocationIDAndUpdatePin(selectedLoc.getUuid());
            }
        }

        if (updatePlace) {
            updateSavedPlaces();
        }

        // show the alerted location(s) if one was requested
        if (temmporaryPin && BaronForecast.getInstance().isAlertLocationSet() && weatherMapLoaded) {
            // A pending alert is consumed once by clearing it, so later rebuilds do not add it
            // again; several locations get numbered pins, a single point gets one pin and a camera
            // move.
            if (BaronForecast.getInstance().getAlertLocations() != null) {
                updateTemporaryMarkers(BaronForecast.getInstance().getAlertLocations(), "Alerted location", true);
                BaronForecast.getInstance().clearAlertLocation();
            } else {
                updateTemporaryMarker(new LatLng(BaronForecast.getInstance().getAlertLat(), BaronForecast.getInstance().getAlertLon()), "Alerted location", true);
                this.map.animateCamera(new LatLng(BaronForecast.getInstance().getAlertLat(), BaronForecast.getInstance().getAlertLon()), map.getCameraPosition().zoom);
                BaronForecast.getInstance().clearAlertLocation();
            }
        }

        if (this.map != null && weatherMapLoaded) {
            rebuildMarkersForPins();
            // Restores the saved camera unless alert locations were already framed.
            centerMapOnStoredPrefs();

            // if alert locations set, zoom in on the region
            if (pinMap.get("tempDevice" + 1) != null) {
                // Temporary pin "tempDevice1" exists only after a multi-location alert, since
                // updateTemporaryMarkers names the first location TEMPORARY_LOCATION_ID + (1 - 0).
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng[] alertLocations = BaronForecast.getInstance().getAlertLocations();
                for (LatLng location : alertLocations) {
                    builder.include(location);
                }
                LatLngBounds bounds = builder.build();
                // Centres on the middle of the alert locations' bounds at fixed zoom 7 rather than
                // fitting the bounds.
                map.moveCamera(bounds.getCenter(), 7);
                PlacePin pin = pinMap.get("tempDevice" + 1); // show the 'destination' temp pin first
                if (pin.marker != null) {
                    setLastSelectedPin(pin);
                }
                // Blocks centerMapOnStoredPrefs from moving the camera away until the view is
                // recreated.
                centeredMapOnAlertLocations = true;
            }
        }
    }

    /*
     * Refresh the current location pin based on the current device location.
     */
    private void placeCurrentLocationPin() {
        // Recreates the device-location pin only when the model exists, neither coordinate is
        // exactly 0 and no lapse is running.
        BSLocationModel deviceLocation = (dataSource != null) ? dataSource.getDeviceLocation() : BSDeviceManager.getInstance().getDeviceLocation();

        if (deviceLocation != null && deviceLocation.getLatitude() != 0 && deviceLocation.getLongitude() != 0 && !isLapsing()) {
            placeCurrentLocationPin(deviceLocation);
        }
    }

    /**
     * Hook for subclasses; the base class reports no lapse, so the device pin is always eligible.
     */
    protected boolean isLapsing() {
        return false;
    }

    /**
     * Replaces the pin stored under DEVICE_LOCATION_ID, carrying an open info window over to the
     * new marker.
     */
    private void placeCurrentLocationPin(BSLocationModel deviceLocation) {
        if (this.map == null || this.pinsLayer == null) {
            return;
        }
        PlacePin pin = pinMap.get(DEVICE_LOCATION_ID);
        boolean isInfoWindowShown = false;
        if (pin != null && pin.marker != null) {
            // remove it so we can create another
            // check if its info window is shown
            isInfoWindowShown = pin.marker.isInfoWindowShown();
            // The old pin leaves both maps and the layer and drops its weather listener before the
            // new one is built.
            this.pinMarkerIndex.remove(pin.marker);
            this.pinMap.remove(DEVICE_LOCATION_ID);
            this.pinsLayer.removeMarker(pin.marker);
            pin.releaseWeatherListener();
        }

        if (deviceLocation != null) {
            pin = createPlacePin(deviceLocation, PinStyle.DEVICE_LOC);
            updateMarker(pin, false);

            if (isInfoWindowShown) {
                pin.marker.showInfoWindow();
                setLastSelectedPin(pin);
            }
        }
    }

    /**
     * Recreates a marker for every pin in pinMap and reopens windows recorded by
     * savePinInfoWindowState; when several were open, the last one reached in HashMap order
     * becomes the selection.
     */
    protected void rebuildMarkersForPins() {
        pinMarkerIndex.clear();
        for (PlacePin pin : pinMap.values()) {
            updateMarker(pin, false);
            if (pin.infoWindowShown) {
                setLastSelectedPin(pin);
                pin.marker.showInfoWindow();
            }
        }
    }

    /**
     * Both helpers build the pin, then draw its marker without reopening any info window.
     */
    protected PlacePin addPlacePin(BSLocationModel loc) {
        PlacePin pin = createPlacePin(loc, PinStyle.STANDARD);
        updateMarker(pin, false);
        return pin;
    }

    protected PlacePin addPlacePinForSavedLocation(BSLocationModel loc) {
        PlacePin pin = createPlacePinForSavedLocation(loc, PinStyle.STANDARD);
        updateMarker(pin, false);
        return pin;
    }

    /**
     * No-op after onDestroy.
     */
    public void updateSavedPlaces()
    {
        if (destroyed) {
            return;
        }
        updateSavedPlacePins();
    }

    /**
     * Mark-and-sweep over indexed pins: reset the presence flag, mark or create a pin for each
     * current location, then remove every indexed pin still unmarked.
     */
    protected void updateSavedPlacePins() {
        Set<Map.Entry<Marker, PlacePin>> pins = this.pinMarkerIndex.entrySet();
        Iterator<Map.Entry<Marker, PlacePin>> iter = pins.iterator();

        while (iter.hasNext()) {
            Map.Entry<Marker, PlacePin> curr = iter.next();
            PlacePin pin = curr.getValue();
            // Temporary pins are left out of this reset and keep whatever flag they already hold.
            if (pin.loc.getUuid() != null && pin.loc.getUuid().length() > 0) {
                if (pin.loc.getUuid().contains("tempDevice")) {
                    // skip it
                } else {
                    curr.getValue().stillPresent = false;
                }
            }
        }
        // Same list source as onResume: the data source with the device location, or the saved
        // locations plus an enabled device location.
        List<BSLocationModel> orderedLocations;
        if (dataSource != null) {
            orderedLocations = dataSource.getOrderedLocationList(true);
        }
        else {
            orderedLocations = BSFavLocManager.getInstance().getLocations();
            BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getDeviceLocation();
            if (deviceLoc != null && deviceLoc.getEnabled())
                orderedLocations.add(deviceLoc);
        }
        int len = orderedLocations.size();
        for (int i = 0; i < len; i++) {
            BSLocationModel loc = orderedLocations.get(i);
            // An existing pin for the uuid is reused, so unchanged locations keep their marker and
            // listener.
            PlacePin pin = pinMap.get(loc.getUuid());
            if (pin == null) {
                pin = addPlacePinForSavedLocation(loc);
            }

            // mark the pin as present in the rebuild
            pin.stillPresent = true;
        }
        // Reuses the index's entry set; pins created in the loop above are already in it through
        // updateMarker.
        iter = pins.iterator();
        while (iter.hasNext()) {
            Map.Entry<Marker, PlacePin> curr = iter.next();
            PlacePin pin = curr.getValue();
            if (pin.loc != null && pin.loc.getUuid() != null && pin.loc.getUuid().length() > 0) {
                if (pin.stillPresent) {
                    // marked present, do nothing!
                    continue;
                }
                // As in removeAllPins, the selection is cleared before the pin is released.
                if (pin == this.lastSelectedPin) {
                    // last selected will get rebuilt as part of this
                    clearLastSelectedPin();
                }
                // this item has been marked for removal as it wasnt present in the rebuild
                this.pinsLayer.removeMarker(pin.marker);
                pin.releaseWeatherListener();
                this.pinMap.remove(pin.loc.getUuid());
                iter.remove();
            }
        }
    }

    /**
     * A marker counts as visible when its position lies inside the map's current visible bounds;
     * without a map it is never visible.
     */
    protected boolean isVisible(Marker marker) {
        if (map == null) {
            return false;
        }
        final LatLng pos = marker.getPosition();
        boolean contains =  map.getProjection().getVisibleRegion().latLngBounds.contains(pos);
        return contains;
    }

    /**
     * Redraws a pin's marker, recomputing its selected flag first so createMarker can style it.
     * The old marker leaves the index and layer, and its info window is reopened on the new marker
     * only when it was open and autoShowInfoW is true.
     */
    protected void updateMarker(PlacePin pin, boolean autoShowInfoW)
    {
        boolean isSelected;
        boolean infoWindowOpen;

        String uuid = pin.loc.getUuid();
        // Exact, case-sensitive uuid match; a pin without a uuid is selected only when nothing is
        // selected.
        isSelected = uuid != null ? uuid.equals(this.selectedLocationID) : this.selectedLocationID == null;
        pin.selected = isSelected;

        Marker markerToUse;
        markerToUse = pin.marker;
        infoWindowOpen = false;

        // we already have a marker, remove it and we'll create another
        if (markerToUse != null) {
            this.pinMarkerIndex.remove(markerToUse);
            // store off whether we should 'auto show' the info window afterwards
            infoWindowOpen = markerToUse.isInfoWindowShown();

            this.pinsLayer.removeMarker(markerToUse);
        }

        // replace the value in the index (and show info windows if required)
        pin.marker = createMarker(pin);

        // A null marker from createMarker leaves the pin out of the index, so clicks cannot
        // resolve to it.
        if (pin.marker != null) {
            this.pinMarkerIndex.put(pin.marker, pin);
            if (infoWindowOpen && autoShowInfoW) {
                pin.marker.showInfoWindow();

                setLastSelectedPin(pin);
            }
        }
    }

    /**
     * Google Maps draws an info window as a static image, so it is hidden and shown again to pick
     * up new content; closed windows stay closed.
     */
    protected final void updateInfoWindow(PlacePin pin) {
        if (pin.marker != null && pin.marker.isInfoWindowShown()) {
            // hide and show again to refresh the window contents
            pin.marker.hideInfoWindow();
            pin.marker.showInfoWindow();
        }
    }

    /**
     * Hook subclasses can widen; by default it only refreshes an open window.
     */
    protected void updateWeatherInfo(PlacePin pin) {
        updateInfoWindow(pin);
    }

    /**
     * Resynchronises after outside changes: refreshes the selection, consumes a pending alert
     * location, then updates saved places and any auto-pan once the map has loaded.
     */
    protected void checkPlaces() {
        BSLocationModel selectedLoc = (dataSource != null) ? dataSource.getSelectedLocation() : BSActiveLocationManager.getInstance().getSelectedLocation();
        if (selectedLoc != null) {
            setSelectedLocationIDAndUpdatePin(selectedLoc.getUuid());
        }

        if (BaronForecast.getInstance().isAlertLocationSet() && this.map != null && weatherMapLoaded) {
            if (BaronForecast.getInstance().getAlertLocations() != null) {
                updateTemporaryMarkers(BaronForecast.getInstance().getAlertLocations(), "Alerted location", true);
                BaronForecast.getInstance().clearAlertLocation();
            } else {
                // Here a single alert point is shown without opening its window, unlike
                // rebuildPins, which passes true.
                updateTemporaryMarker(new LatLng(BaronForecast.getInstance().getAlertLat(), BaronForecast.getInstance().getAlertLon()), "Alerted location", false);
                this.map.animateCamera(new LatLng(BaronForecast.getInstance().getAlertLat(), BaronForecast.getInstance().getAlertLon()), map.getCameraPosition().zoom);
                BaronForecast.getInstance().clearAlertLocation();
            }
        }

        if (this.map != null && weatherMapLoaded) {
            updateSavedPlaces();
            checkMapAutoPan();
        }
    }

    /**
     * Runs only when the id changes, compared case-insensitively, and redraws both the old and new
     * pins so the selected styling moves between them.
     */
    protected void setSelectedLocationIDAndUpdatePin(String selectedLocID) {
        if (!selectedLocID.equalsIgnoreCase(this.selectedLocationID)) {
            String oldID = this.selectedLocationID;
            this.selectedLocationID = selectedLocID;
            PlacePin currentlySelectedPin = pinMap.get(oldID);
            if (currentlySelectedPin != null) {
                updateMarker(currentlySelectedPin, true);
            }

            PlacePin newSelectedPin = pinMap.get(this.selectedLocationID);
            if (newSelectedPin != null) {
                updateMarker(newSelectedPin, true);
            }
        }
    }

    /**
     * Replaces all temporary pins with one per location. Ids run TEMPORARY_LOCATION_ID + (1 - i),
     * so the first location is "tempDevice1" and the second "tempDevice0". Each iteration
     * overwrites temporaryMarker and, with displayAtt, the selection and camera, so the last
     * location ends up current.
     */
    protected void updateTemporaryMarkers(LatLng[] locations, String nickName, boolean displayAtt) {
        // remove any current temp pins
        removeAllTemporaryPins();

        // reset temp marker
        this.temporaryMarker = null;

        // reset pin selection as well (must happen after removing existing temp markers
        clearLastSelectedPin();

        if (locations != null) {
            for (int i = 0; i < locations.length; i++) {
                LatLng location = locations[i];
                // without a nick name, look one up by reverse geocoding
                boolean lookingUpName = false;
                String nickLoc;
                // A null nickname triggers a reverse geocode that fills the name in later.
                if (nickName == null) {
                    lookingUpName = true;
                    nickLoc = String.format("");
                } else {
                    nickLoc = nickName;
                }

                String locID = TEMPORARY_LOCATION_ID + (1 - i);
                PlacePin pin = createPlacePin(locID, nickLoc, PinStyle.TEMPORARY, location);
                updateMarker(pin, false);

                final BSLocationModel loc = pin.loc;
                if (lookingUpName) {
                    // The callback names the place "city, short state", "city, state" or just the
                    // city, saves the location lists, then redraws the selected pin's open window
                    // to show the new name.
                    com.bradanor.velocityweather.Utilities.Geocoder.reverseGeocodeCoordinate(location,
                            new com.bradanor.velocityweather.Utilities.Geocoder.OnReverseGeocodeCallback() {
                        @Override
                        public void onReverseGeocode(List<Placemark> placemarks, Throwable throwable) {
                            if (placemarks != null && placemarks.size() > 0) {
                                Placemark placemark = placemarks.get(0);
                                if (placemark.state != null && placemark.state.getShortName() != null) {
                                    loc.setNickName(placemark.city + ", " + placemark.state.getShortName());
                                } else if (placemark.state != null) {
                                    loc.setNickName(placemark.city + ", " + placemark.state);
                                } else {
                                    loc.setNickName(placemark.city);
                                }
                                if (dataSource != null) {
                                    dataSource.saveLocations();
                                }
                                else {
                                    BSFavLocManager.getInstance().save();
                                }

                                if (lastSelectedPin != null) {
                                    if (lastSelectedPin.marker != null) {
                                        if (lastSelectedPin.marker.isInfoWindowShown()) {
                                            // this will update the nick name that we've looked up
                                            lastSelectedPin.marker.hideInfoWindow();
                                            lastSelectedPin.marker.showInfoWindow();

                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                // set last selected pin
                this.temporaryMarker = pin.marker;
                if (displayAtt) {
                    setLastSelectedPin(pin);
                    if (useViewCentering && this.map != null && weatherMapLoaded) {
                        this.map.getCameraPosition();
                        // Jumps at fixed zoom 4 rather than keeping the current zoom.
                        this.map.moveCamera(new LatLng(location.latitude, location.longitude), 4f);
                    }
                }
            }
        }
    }

    /**
     * Removes every pin whose id contains "tempDevice", numbered or not, from the index, layer and
     * pinMap, releasing each weather listener.
     */
    protected void removeAllTemporaryPins() {
        // remove any current temp pins
        for (Iterator<String> ids = this.pinMap.keySet().iterator(); ids.hasNext(); ) {
            String pinID = ids.next();
            if (pinID.contains(TEMPORARY_LOCATION_ID)) {
                PlacePin pp = pinMap.get(pinID);
                this.pinMarkerIndex.remove(pp.marker);
                this.pinsLayer.removeMarker(pp.marker);
                pp.releaseWeatherListener();
                // Deleting through the key-set iterator removes the pinMap entry without breaking
                // the loop.
                ids.remove();
            }
        }
    }

    /**
     * Single-pin form of updateTemporaryMarkers with id "tempDevice". A null position just clears
     * temporary pins and the selection; with displayAtt the window opens and the camera moves at
     * the current zoom.
     */
    protected void updateTemporaryMarker(LatLng pos, String nickName, boolean displayAtt) {
        removeAllTemporaryPins();

        // reset temp marker
        this.temporaryMarker = null;

        // reset pin selection as well (must happen after removing existing temp markers
        clearLastSelectedPin();

        if (pos != null) {
            // without a nick name, look one up by reverse geocoding
            boolean lookingUpName = false;
            if (nickName == null) {
                lookingUpName = true;
                nickName = String.format("");
            }

            PlacePin pin = createPlacePin(TEMPORARY_LOCATION_ID, nickName, PinStyle.TEMPORARY, pos);
            updateMarker(pin, false);

            final BSLocationModel loc = pin.loc;
            if (lookingUpName) {
                com.bradanor.velocityweather.Utilities.Geocoder.reverseGeocodeCoordinate(pos,
                        new com.bradanor.velocityweather.Utilities.Geocoder.OnReverseGeocodeCallback() {
                    @Override
                    public void onReverseGeocode(List<Placemark> placemarks, Throwable throwable) {
                        if (placemarks != null && placemarks.size() > 0) {
                            Placemark placemark = placemarks.get(0);
                            if (placemark.state != null && placemark.state.getShortName() != null) {
                                loc.setNickName(placemark.city + ", " + placemark.state.getShortName());
                            } else if (placemark.state != null) {
                                loc.setNickName(placemark.city + ", " + placemark.state);
                            } else {
                                loc.setNickName(placemark.city);
                            }
                            if (dataSource != null) {
                                dataSource.saveLocations();
                            }
                            else {
                                BSFavLocManager.getInstance().save();
                            }

                            if (lastSelectedPin != null) {
                                if (lastSelectedPin.marker != null) {
                                    if (lastSelectedPin.marker.isInfoWindowShown()) {
                                        // this will update the nick name that we've looked up
                                        lastSelectedPin.marker.hideInfoWindow();
                                        lastSelectedPin.marker.showInfoWindow();

                                    }
                                }
                            }
                        }
                    }
                });
            }

            // set last selected pin
            this.temporaryMarker = pin.marker;
            if (displayAtt) {
                setLastSelectedPin(pin);
                pin.marker.showInfoWindow();
                if (useViewCentering && this.map != null && weatherMapLoaded) {
                    final CameraPosition cameraPosition = this.map.getCameraPosition();
                    this.map.animateCamera(new LatLng(pos.latitude, pos.longitude), cameraPosition.zoom);
                }
            }
        }
    }

    /**
     * Tap form: no nickname, so the place name is reverse geocoded, and the pin is shown and
     * selected.
     */
    protected void updateTemporaryMarker(LatLng pos) {
        updateTemporaryMarker(pos, null, true);
    }


    /**
     * Selects the pin and opens the conditions dialog when the location has an alerts list and is
     * either a temporary pin or has at least one alert.
     */
    protected void handleInfoWindowClick(Marker marker)
    {
        PlacePin pin = pinMarkerIndex.get(marker);
        if (pin != null) {
            setLastSelectedPin(pin);
            if (pin.loc.getAlerts() != null  && (pin.loc.getUuid().contains("tempDevice") || pin.loc.getAlerts().size() > 0)) {
                showLocationConditionsDialog(pin);
            }
        }
    }

    /**
     * The chooser's result comes back to onActivityResult under PLACES_CHOOSER_REQUEST.
     */
    protected void showPlacesChooser()
    {
        Intent intent = new Intent(getActivity(), BSLocationsActivity.class);
        startActivityForResult(intent, PLACES_CHOOSER_REQUEST);
    }

    /**
     * Builds the conditions dialog: a details entry for saved places, a save entry for temporary
     * pins while fewer than 16 locations exist, one entry per distinct alert type and the current
     * weather text. Closing the dialog runs checkPlaces to pick up saves or selection changes.
     */
    protected void showLocationConditionsDialog(PlacePin pin) {
        String title = pin.loc.getNickName();

        ArrayList<LocationConditionsDialog.Entry> entries = new ArrayList<>();

        List<BSLocationModel> orderedLocations;
        if (dataSource != null) {
            orderedLocations = dataSource.getOrderedLocationList(true);
        }
        else {
            orderedLocations = BSFavLocManager.getInstance().getLocations();
            BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();
            if (deviceLocation != null && deviceLocation.getEnabled()) {
                orderedLocations.add(deviceLocation);
            }
        }
        if (!pin.loc.getUuid().contains("tempDevice")) {
            entries.add(new LocationConditionsDialog.LocationDetailsEntry("More Conditions", pin.loc.getUuid(), pin.loc.getNickName(), pin.loc.getLatitude(), pin.loc.getLongitude(), 1));
        }

        if (pin.loc.getUuid().contains(TEMPORARY_LOCATION_ID) && orderedLocations.size() < 16) {
            entries.add(new LocationConditionsDialog.LocationDetailsEntry("Save location", pin.loc.getUuid(), pin.loc.getNickName(), pin.loc.getLatitude(), pin.loc.getLongitude(), 0));
        }

        String description = null;

        // getTimezone returns a TimeZone here, and a TimeZone never equals the String id, so any
        // non-null zone is always applied to cachedCalendar.
        updateTimeZone(cachedCalendar, pin.loc.getTimezone(), cachedTimeZone);

        if (pin.loc.getAlerts() != null) {
            HashSet<String> loggedAlerts = new HashSet<>();
            for (Alert alert : pin.loc.getAlerts()) {
                // Only the first alert of each type is listed; later alerts of the same type are
                // skipped.
                if (loggedAlerts.contains(alert.type)) {
                    continue;
                }

                String until = null;
                if (alert.validEnd != null) {
                    // End times are parsed as UTC timestamps; one that fails to parse is logged
                    // and its entry shows no "Until" text.
                    SimpleDateFormat endFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    endFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    try {
                        cachedCalendar.setTime(endFormat.parse(alert.validEnd));
                        until = String.format("Until %1$s %2$s", MapUtils.dateStr(cachedCalendar), MapUtils.timeStr(cachedCalendar, true, true));
                    } catch (ParseException e) {
                        Logger.wLog(TAG, "Unparsable alert end " + alert.validEnd);
                    }
                }
                entries.add(new LocationConditionsDialog.AlertEntry(alert.type, until, alert.text));
                loggedAlerts.add(alert.type); // store off the unique alerts
            }
        }

        if (pin.loc.getCondition() != null) {
            String tmpDesc = pin.loc.getCondition().weatherCodeText;
            if (tmpDesc != null) {
                description = "Current weather: " + tmpDesc;
            }
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        LocationConditionsDialog alertDialog = LocationConditionsDialog.newInstance(title, description, entries);

        alertDialog.addStateListener(new LocationConditionsDialog.LocationsConditionsDialogStateListener() {
            @Override
            public void dialogWillDismiss() {
                checkPlaces();
            }
        });
        alertDialog.show(fm, "fragment_location_conditions_popup");
    }

    /**
     * Returns true when the calendar's zone was changed. A null location zone reverts to the
     * device default only if a zone was cached; otherwise ids are compared as strings and an
     * unchanged id leaves the calendar alone.
     */
    private static boolean updateTimeZone(Calendar calendar, String locationTimeZone, String cachedTimeZone)
    {
        if (locationTimeZone == null) {
            if (cachedTimeZone != null) {
                calendar.setTimeZone(TimeZone.getDefault());
                return true;
            }
        }
        else if (!locationTimeZone.equals(cachedTimeZone)) {
            TimeZone timeZone = TimeZone.getTimeZone(locationTimeZone);
            calendar.setTimeZone(timeZone);
            return true;
        }

        return false;
    }

    /**
     * TimeZone overload with the same rules; its equals check compares a TimeZone with a String,
     * so a non-null zone always counts as changed.
     */
    private static boolean updateTimeZone(Calendar calendar, TimeZone locationTimeZone, String cachedTimeZone)
    {
        if (locationTimeZone == null) {
            if (cachedTimeZone != null) {
                calendar.setTimeZone(TimeZone.getDefault());
                return true;
            }
        }
        else if (!locationTimeZone.equals(cachedTimeZone)) {
            calendar.setTimeZone(locationTimeZone);
            return true;
        }

        return false;
    }

    /**
     * Applies the device location's time zone to localCalendar when its id differs from the last
     * one applied, then reselects the product so a UTC-offset variant could follow.
     */
    public void checkTimeZone()
    {
        BSLocationModel deviceLocation = (dataSource != null) ? dataSource.getDeviceLocation() : BSDeviceManager.getInstance().getDeviceLocation();
        if (deviceLocation == null) {
            return;
        }
        TimeZone timeZone = deviceLocation.getTimezone();
        String deviceTimeZone = timeZone.getID();
        if (updateTimeZone(localCalendar, deviceTimeZone, localTimeZone)) {
            localTimeZone = deviceTimeZone;
            this.updateProductVariant();
        }
    }

    /**
     * Only ever hides the progress bar.
     */
    public void updateProgressBar()
    {
        progressBar.setVisible(this, false);
    }

    /**
     * Packs the current selection and options for the layer dialog; the keys match the extras
     * onActivityResult reads back, and map must exist to read the map type.
     */
    protected void showMapLayersActivity(int layersTab)
    {
        Bundle args = new Bundle();
        args.putParcelableArray("overlays",      displayProductsTable.getOverlayOptions());
        args.putInt("selectedOverlay",           displayedOverlay);
        args.putParcelableArray("severe",        displayProductsTable.getSevereOptions());
        args.putIntArray("selectedSevereArray",  displayedSevere);
        args.putInt("mapType",                   map.getMapType());
        args.putInt("transparencyBias",          transparencyBias);
        args.putBoolean("showLegend",            showLegend);
        args.putBoolean("viewCentering",         useViewCentering);
        args.putBoolean("longPressQuery",        useLongPressQuery);
        args.putInt("requestedTab",              layersTab);

        showMapLayersActivity(args);
    }

    /**
     * The dialog's result arrives in onActivityResult under MAP_LAYER_SELECTION_REQUEST.
     */
    protected void showMapLayersActivity(Bundle args)
    {
        Intent intent = new Intent(getActivity(), MapLayerSelectionV2.class);
        intent.putExtra("args", args);
        startActivityForResult(intent, MAP_LAYER_SELECTION_REQUEST);
    }

    /**
     * In long-press mode a tap clears any temporary pin and hides the selected window. Otherwise a
     * tap removes a visible temporary pin, else hides and deselects a visible selected pin, else
     * drops a new temporary pin at the tap.
     */
    protected void handleMapClick(LatLng coordinate)
    {
        if (this.useLongPressQuery) {
            if (this.temporaryMarker != null)
                this.updateTemporaryMarker(null);
            if (this.lastSelectedPin != null && this.lastSelectedPin.marker != null) {
                this.lastSelectedPin.marker.hideInfoWindow();
            }
        } else {
            if (this.temporaryMarker != null && isVisible(this.temporaryMarker)) {
                this.updateTemporaryMarker(null);
            } else if (this.lastSelectedPin != null && this.lastSelectedPin.marker != null && isVisible(this.lastSelectedPin.marker)) {
                this.lastSelectedPin.marker.hideInfoWindow();
                clearLastSelectedPin();
            } else {
                this.updateTemporaryMarker(coordinate);
            }
        }
    }

    /**
     * Long presses only create pins when long-press query is on.
     */
    protected void handleMapLongClick(LatLng coordinate)
    {
        if (!this.useLongPressQuery)
            return;

        this.updateTemporaryMarker(coordinate);
    }

    /**
     * Picks the variant for the current local UTC offset: null when the product is unknown or has
     * no variants, the placeholder when no local zone is known yet. The offset is converted to
     * whole hours by integer division, e.g. -18 000 000 ms gives -5 and +19 800 000 ms gives 5.
     */
    private OverlayVariant determineOverlayVariant(int productID)
    {
        ProductEntry product = this.displayProductsTable.get(productID);
        if (product == null || product.variants == null)
            return null;
        if (this.localTimeZone == null) {
            return dummyOverlayVariant;
        }


        int utcOffset = this.localCalendar.getTimeZone().getOffset((new Date()).getTime());
        utcOffset /= (60*60*1000);
        // Null when the config lists no variant for that hour.
        return product.variants.get(utcOffset);
    }

    /**
     * Re-runs selectProduct with the current choices; nothing happens while no overlay is shown.
     */
    private void updateProductVariant()
    {
        if (this.displayedOverlay != -1) {
            this.selectProduct(this.displayedOverlay, this.displayedSevere, this.transparencyBias, this.resolutionBias, false);
        }
    }

    /**
     * Shows overlay pid with the given secondary products. If nothing but transparency changed it
     * only updates and saves opacity; otherwise it replaces every tile layer, adds the overlay and
     * secondaries, may pan, and records the new state.
     */
    protected void selectProduct(int pid, int[] severeIndexes, int transparencyBias, int resolutionBias, boolean updateLoction)
    {
        if (this.map == null)
            return;

        // The severe array is compared by reference, so a freshly built array with the same ids
        // still takes the full rebuild path.
        if (pid == this.displayedOverlay &&
                this.displayedOverlayVariant == null &&
                severeIndexes == this.displayedSevere &&
                resolutionBias == 100) {

            if (transparencyBias != this.transparencyBias) {
                this.transparencyBias = transparencyBias;
                SharedPreferences.Editor edit = this.sharedPrefs.edit();
                edit.putInt("transparencyBias", transparencyBias);
                edit.apply();

                // update layers transparency
                map.setLayersOpacity(1f - (float) transparencyBias / 100);
            }
            return;
        }

        // All tile layers go before the entry is checked, so an unknown pid leaves the map with no
        // tile product and the displayed state unchanged.
        this.map.removeLayersByType(TileProductLayer.class);

        ProductEntry product = this.displayProductsTable.get(pid);

        ProductEntry[] severe = new ProductEntry[severeIndexes.length];
        for (int i = 0; i < severeIndexes.length; i++)
            severe[i] = this.displayProductsTable.get(severeIndexes[i]);

        if (product == null)
            return;

        // -1 means the product's own transparency from the catalogue, e.g. 35 for the default
        // opacity.
        if (transparencyBias == -1)
            transparencyBias = product.transparency;

        TileProductLayerOptions options = new TileProductLayerOptions(product.code, product.config, 1f, (float) product.deltaSeconds / 60f, true);
        this.map.setLayersOpacity(1f - (float) transparencyBias / 100);
        options.zIndex(0.4f);
        try {
            // Two product codes get fixed animation arguments instead of the catalogue interval
            // and frame counts; products with future frames use the form that takes a future-frame
            // count.
            if (product.code.equalsIgnoreCase("BBH-0x0066-1")) {
                this.primaryProductLayer = this.map.addTileProduct(product.displayName, product.code, product.config, 1f, 0.5f, 100, 35, true, 0.4f);
            } else if (product.code.equalsIgnoreCase("bams-5km-preciprate-inph-surface")) {
                primaryProductLayer = this.map.addTileProduct(product.displayName, product.code, product.config, 1f, 60, 24, 0, true, 0.4f);
            } else if (product.futureFrames > 0) {
                this.primaryProductLayer = this.map.addTileProduct(product.displayName, product.code, product.config, 1f, (float) product.deltaSeconds / 60f, product.futureFrames, 0, true, 0.4f);
            } else {
                this.primaryProductLayer = this.map.addTileProduct(product.displayName, product.code, product.config, 1f, (float) product.deltaSeconds / 60f, true, 0.4f);
            }

        } catch (WeatherMapException e) {
            e.printStackTrace();
        }


        setOtherProduct(severe);

        // Parsed as updateLoction || (both coordinates set). With updateLoction true and no
        // autocenter, panToLocation receives -1000 and returns without moving.
        if (updateLoction || product.panLat != -1000 && product.panLon != -1000) {
            this.currentOverlayEntry = product;
            this.panToLocation(product.panLat, product.panLon, product.zoomLevel);
        }

        this.selectedProductName = product.displayName;

        Map<String, String> params = new HashMap<>();
        params.put("displayName", product.displayName);

        // Stored only after a successful lookup, so the early-exit check compares against what is
        // really shown.
        this.displayedOverlay = pid;
        this.displayedSevere  = severeIndexes;
        this.transparencyBias = transparencyBias;
    }

    /**
     * Clears built-in map products and alert polygons, then adds each non-null secondary: known
     * codes become built-in map products, anything else a tile layer at z-index 0.1 beneath the
     * 0.4 overlay.
     */
    private void setOtherProduct(ProductEntry[] severeProducts)
    {
        this.map.removeMapProducts();
        map.setNWSAlertPolygonsEnabled(false);
        if (severeProducts == null)
            return;

        for (int i = 0; i < severeProducts.length; i++) {
            ProductEntry severeProduct = severeProducts[i];
            if (severeProduct == null) continue;
            // map products are added directly; everything else is added as a tile product below
            switch (severeProduct.code) {
                case NHC_TRACK:
                    map.addMapProduct(WeatherMapExt.Product.NHC_TRACK, 1f, new WeatherMapExt.MapProductCallback() {
                        @Override
                        public void onProductLoaded(Layer layer) {
                            // Callbacks may arrive after the fragment is detached; isAdded()
                            // guards the layer setup.
                            if (BaseMapFragment.this.isAdded()) {
                                layer.setUseCallout(true);
                            }
                        }
                    });
                    continue;
                case SPAGHETTI_PLOTS:
                    map.addMapProduct(WeatherMapExt.Product.SPAGHETTI_PLOTS, 1000);
                    continue;
                case HURRICANE_HUNTER:
                    map.addMapProduct(WeatherMapExt.Product.HURRICANE_HUNTER, 1000);
                    continue;
                case NWS_STORM_VECTORS:
                    map.addMapProduct(WeatherMapExt.Product.NWS_STORM_VECTORS, 1000);
                    continue;
                case BARON_STORM_VECTORS:
                    map.addMapProduct(WeatherMapExt.Product.BARON_STORM_VECTORS, 1000);
                    continue;
                case LIGHTNING_STRIKES:
                    map.addMapProduct(WeatherMapExt.Product.LIGHTNING_STRIKES, 990);
                    continue;
                case BUOYS:
                    map.addMapProduct(WeatherMapExt.Product.BUOYS, 1000);
                    continue;
                case EARTHQUAKES:
                    map.addMapProduct(WeatherMapExt.Product.EARTHQUAKES, 1f, new WeatherMapExt.MapProductCallback() {
                        @Override
                        public void onProductLoaded(Layer layer) {
                            if (BaseMapFragment.this.isAdded()) {
                                final String magnitudeStr = getString(R.string.EarthquakeFilter);
                                // The minimum magnitude comes from a string resource, and an empty
                                // string falls back to 3.0.
                                final float magnitude = magnitudeStr.isEmpty()? 3.0f : Float.parseFloat(magnitudeStr);
                                ((EarthquakesLayer) layer).setMaxAge(36);

                                ((EarthquakesLayer) layer).setMinMagnintude(magnitude);
                            }
                        }
                    });
                    continue;
                case BASIC_SENSORS:
                    map.addMapProduct(WeatherMapExt.Product.BASIC_SENSORS, 1000);
                    continue;
                case ADVANCED_SENSORS:
                    map.addMapProduct(WeatherMapExt.Product.ADVANCED_SENSORS, 1000);
                    continue;
                default:
                    break;
            }
            try {
                TileProductLayerOptions options = new TileProductLayerOptions(severeProduct.code, severeProduct.config, 1f, (float) 1f, false);

                options.zIndex(0.1f);

                // Failures adding a tile product are printed and the loop continues with the next
                // entry.
                this.map.addTileProduct(severeProduct.code, severeProduct.config, 1f, (float) 1f, false, 0.1f);
            } catch (WeatherMapException e) {
                e.printStackTrace();
            }
            // Set after each tile secondary, so the last non-map product in the array decides
            // whether polygons show.
            map.setNWSAlertPolygonsEnabled(severeProduct.showPolygons);
        }


    }

    /**
     * Overlay name last chosen by selectProduct.
     */
    protected String selectedProductName;
    /**
     * Product whose autocenter was last applied.
     */
    private ProductEntry currentOverlayEntry = null;
    /**
     * Layer returned for the overlay; a failed add leaves the earlier value.
     */
    private TileProductLayer primaryProductLayer = null;

    /**
     * Refreshes legend and product text for the displayed overlay; with no overlay (-1) nothing
     * changes.
     */
    protected void updateProductIndicators()
    {
        ProductEntry product = this.displayProductsTable.get(this.displayedOverlay);
        if (product != null) {
            loadLegend(product.code);
            setProductText(product.displayName, product.pastFrames, product.futureFrames);
        }
    }

    // check which legend we want to show
    protected void showVelocityMapLegend() {
        // These four codes use the trio legend instead of the library's view; the same list
        // appears in showTrioLegend and the two must stay in step.
        ProductEntry product = this.displayProductsTable.get(this.displayedOverlay);
        if (product != null) {
            if (product.code.equalsIgnoreCase("C39-0x0361-0") || product.code.equalsIgnoreCase("bams-5km-preciprate-inph-surface") ||
                    product.code.equalsIgnoreCase("C39-0x0302-0") || product.code.equalsIgnoreCase("C39-0x0309-0")) {
                // these products use the trio legend instead
            } else {
                this.map.showLegendView(null, false);
            }
        }
    }

    protected void showTrioLegend() {
        ProductEntry product = this.displayProductsTable.get(this.displayedOverlay);
        if (product != null) {
            // Hides the trio layout until the request answers; the response is read as rain at
            // index 0, mixed at 1 and snow at 2, so it must hold at least three legends.
            if (product.code.equalsIgnoreCase("C39-0x0361-0") || product.code.equalsIgnoreCase("bams-5km-preciprate-inph-surface") ||
                    product.code.equalsIgnoreCase("C39-0x0302-0") || product.code.equalsIgnoreCase("C39-0x0309-0")) {
                mapLegendTrioLayout.setVisibility(View.INVISIBLE);
                // getting the legend
                VelocityWeatherAPI.requestLegends(product.code, "Mask1-Mercator", new VelocityWeatherAPI.UIThreadArrayCallback<Legend>() {
                    @Override
                    public void onResponse(List<Legend> response) {
                        if (response != null) {
                            Log.d("legend", response.toString());
                            TrioLegendHandler trioLegendHandler = new TrioLegendHandler(mapLegendTrioLayout);
                            // add colors to each legend
                            trioLegendHandler.setRainColors(response.get(0).getColors());
                            trioLegendHandler.setSnowColors(response.get(2).getColors());
                            trioLegendHandler.setMixedColors(response.get(1).getColors());
                            mapLegendTrioLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // Errors are ignored, which leaves the trio layout hidden.
                    @Override
                    public void onError(Throwable throwable) {

                    }
                });
            }
        }
    }

    /**
     * Both mapLegendTrioLayout and map must be set before this is called.
     */
    protected void hideAllLegends() {
        mapLegendTrioLayout.setVisibility(View.INVISIBLE);
        this.map.hideLegendView();
    }

    /**
     * Applies and persists a dialog selection. Products are saved by display name, not id, so
     * after a config reload setMapProductsToSavedValues can map the names to the new ids.
     */
    protected void updateSelection(int pid, int[] severeIndexArray, int mapType, int transparency, boolean showLegend, boolean viewCentering, boolean longPressQuery)
    {
        lapseActive = false;

        this.showLegend = showLegend;
        this.useViewCentering = viewCentering;
        this.useLongPressQuery = longPressQuery;

        // Passing true pans to the new overlay's autocenter point when it has one.
        selectProduct(pid, severeIndexArray, transparency, resolutionBias, true);
        updateProductIndicators();

        if (mapType != this.map.getMapType()) {
            this.map.setMapType(mapType);
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("mapType", mapType);
        editor.putInt("transparencyBias", transparency);
        // A negative pid removes the saved overlay, so findOverlay("") later falls back to the
        // default product.
        if (pid < 0) {
            editor.remove("primaryProduct");
        }
        else {
            editor.putString("primaryProduct", this.displayProductsTable.getProductName(pid));
        }

        // With the set removed, the next restore falls back to the older single "secondaryProduct"
        // key.
        if (severeIndexArray.length == 0) {
            editor.remove("secondaryProducts");
        }
        else {
            Set<String> severeNames = new HashSet<>();
            for (int i = 0; i < severeIndexArray.length; i++) {
                severeNames.add(this.displayProductsTable.getProductName(severeIndexArray[i]));
            }
            editor.putStringSet("secondaryProducts", severeNames);
        }
        editor.putBoolean("showLegend", showLegend);
        editor.putBoolean("viewCentering", viewCentering);
        editor.putBoolean("longPressQuery", longPressQuery);

        editor.apply();
    }

    /**
     * Moves the selection; the previous pin's weather listener is always detached before the new
     * pin's location gets the same shared listener.
     */
    private void setLastSelectedPin(PlacePin pin) {
        if (this.lastSelectedPin != null) {
            clearLastSelectedPin();
        }
        this.lastSelectedPin = pin;
        pin.loc.addWeatherListener(getLocListener());
    }

    /**
     * Detaches the shared listener from the selected location and forgets the pin; safe to call
     * with no selection.
     */
    private void clearLastSelectedPin() {
        if (this.lastSelectedPin != null) {
            this.lastSelectedPin.loc.removeWeatherListener(getLocListener());
            this.lastSelectedPin = null;
        }
    }

    // refresh the info window of the selected pin when its weather data changes
    private BSWeatherLocationModelListener getLocListener() {
        // One shared listener so the same instance can be added and removed. Its updates are
        // posted to the main looper, because Maps markers must be touched on the main thread.
        if (locListener == null) {
            locListener = new BSWeatherLocationModelListener() {
                @Override
                public void didUpdateCurrentConditions() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Only an open window is refreshed, by hiding and showing it to redraw
                            // the new conditions or alerts.
                            if (lastSelectedPin != null && lastSelectedPin.marker != null && lastSelectedPin.marker.isInfoWindowShown()) {
                                lastSelectedPin.marker.hideInfoWindow();
                                lastSelectedPin.marker.showInfoWindow();
                            }
                        }
                    });
                }

                @Override
                public void didUpdateAlerts() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (lastSelectedPin != null && lastSelectedPin.marker != null && lastSelectedPin.marker.isInfoWindowShown()) {
                                lastSelectedPin.marker.hideInfoWindow();
                                lastSelectedPin.marker.showInfoWindow();
                            }
                        }
                    });
                }

                @Override
                public void didUpdateDailyForecast() {}

                @Override
                public void didUpdateHourlyForecast() {}

                @Override
                public void didUpdateMoonPhases() {}

                @Override
                public void didUpdateSunEvents() {}

                @Override
                public void didUpdateTodayForecast() {}

                @Override
                public void willUpdateAlerts() {}

                @Override
                public void willUpdateCurrentConditions() {}

                @Override
                public void willUpdateDailyForecast() {}

                @Override
                public void willUpdateHourlyForecast() {}

                @Override
                public void willUpdateMoonPhases() {}

                @Override
                public void willUpdateSunEvents() {}

                @Override
                public void willUpdateTodayForecast() {}
            };
        }
        return locListener;
    }

    private BSFavLocManagerListener getLocManagerListener() {
        if (locManagerListener == null) {
            // A deleted location reruns onResume, which re-counts locations and rebuilds pins; the
            // other events are ignored.
            locManagerListener = new BSFavLocManagerListener() {
                @Override
                public void locationDeleted(String uuid) {
                    BaseMapFragment.this.onResume();
                }

                @Override
                public void alertTappedForLocation(BSLocationModel loc) {}

                @Override
                public void currentLocationAdded() {}

                @Override
                public void locationAdded(BSLocationModel loc) {}

                @Override
                public void locationDisabled(BSLocationModel loc) {}

                @Override
                public void locationEnabled(BSLocationModel loc) {}

                public void locationsLoaded(BSLocationModel loc) {}

                @Override
                public void locationsRearranged() {}
            };
        }
        return locManagerListener;
    }

    private BSActiveLocationManagerListener getActiveLocListener() {
        if (activeListener == null) {
            activeListener = new BSActiveLocationManagerListener() {
                @Override
                public void activeLocationChanged(BSLocationModel loc) {
                    // A new active location re-runs checkPlaces to resync the selection and saved
                    // pins.
                    checkPlaces();
                }

                @Override
                public void selectedLocationChanged(BSLocationModel loc) {}
            };
        }
        return activeListener;
    }

    private BSDeviceManagerListener getDeviceManagerListener() {
        if (deviceManagerListener == null) {
            deviceManagerListener = new BSDeviceManagerListener() {
                @Override
                public void currentLocationGeocoded(BSDeviceLocationModel loc) {
                    // A newly geocoded device location redraws only the device pin.
                    placeCurrentLocationPin();
                }
            };
        }
        return deviceManagerListener;
    }

    /**
     * Picks the unit conversion from the forecast setting, redraws an open info window with it,
     * reapplies the device time zone and hides the progress bar.
     */
    protected void updateWithLatestData()
    {
        if (BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Standard) {
            unitsConversion = MapUtils.ENGLISH_UNITS_CONVERSION;
        }
        else {
            unitsConversion = MapUtils.METRIC_UNITS_CONVERSION;
        }

        if (lastSelectedPin != null && lastSelectedPin.marker != null && lastSelectedPin.marker.isInfoWindowShown()) {
            lastSelectedPin.marker.hideInfoWindow();
            lastSelectedPin.marker.showInfoWindow();
        }

        checkTimeZone();
        updateProgressBar();
    }

    /**
     * Gives "city, state", either part alone, or null when the address has neither.
     */
    protected static String formatAddress(Address address)
    {
        String city = address.getLocality();
        String st   = address.getAdminArea();
        String result;

        if (city != null && st != null)
            result = String.format("%1$s, %2$s", city, st);
        else if (city != null)
            result = city;
        else
            result = st;

        return result;
    }

    /**
     * Start or stop the animation.
     */
    protected void toggleLapse()
    {
        // Toggles playback: stopping clears lapseActive, starting hides pin info windows and sets
        // it, even when startAnimation throws.
        if (this.map != null) {
            if (lapseActive) {
                this.map.stopAnimation();
                lapseActive = false;
            } else {
                try {
                    this.map.startAnimation();
                    if(this.pinsLayer != null)
                        this.pinsLayer.hideAllInfoWindows();
                } catch (WeatherMapException e) {
                    e.printStackTrace();
                }
                lapseActive = true;
            }

            Map<String, String> params = new HashMap<>();

            if (this.selectedProductName != null) {
                params.put("displayName", this.selectedProductName);
            }

        }
    }

    /**
     * Links a location model to its current marker. Creating one asks the location to refresh
     * current conditions and alerts and registers a listener, so every removal path here calls
     * releaseWeatherListener.
     */
    public class PlacePin
    {
        /**
         * Replaced by updateMarker on each redraw; null until the first one or when createMarker
         * returns null.
         */
        public Marker marker;
        /**
         * Presence mark used by updateSavedPlacePins' mark-and-sweep.
         */
        public boolean stillPresent;
        public PinStyle style;
        /**
         * Snapshot of the window state taken by savePinInfoWindowState; also reopens the window
         * when new conditions arrive.
         */
        public boolean infoWindowShown = false;
        /**
         * Computed by updateMarker before createMarker runs.
         */
        public boolean selected = false;
        private boolean isFlashing = false;
        public BSLocationModel loc;
        private final BSWeatherLocationModelListener weatherListener;

        public PlacePin(BSLocationModel loc)
        {
            this.loc = loc;
            List<BSWeatherLocationModel.BSWeatherType> types = new ArrayList<>();
            types.add(BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS);
            types.add(BSWeatherLocationModel.BSWeatherType.ALERTS);
            // Only current conditions and alerts are refreshed for map pins.
            this.loc.refreshWeatherData(types, false);
            weatherListener = new BSWeatherLocationModelListener() {
                @Override
                public void didUpdateCurrentConditions() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the main thread; a pin flagged as showing its window gets
                            // it shown again with the new conditions.
                            if (PlacePin.this.infoWindowShown) {
                                PlacePin.this.marker.showInfoWindow();
                            }
                        }
                    });
                }

                @Override
                public void didUpdateAlerts() {}

                @Override
                public void didUpdateDailyForecast() {}

                @Override
                public void didUpdateHourlyForecast() {}

                @Override
                public void didUpdateMoonPhases() {}

                @Override
                public void didUpdateSunEvents() {}

                @Override
                public void didUpdateTodayForecast() {}

                @Override
                public void willUpdateAlerts() {}

                @Override
                public void willUpdateCurrentConditions() {}

                @Override
                public void willUpdateDailyForecast() {}

                @Override
                public void willUpdateHourlyForecast() {}

                @Override
                public void willUpdateMoonPhases() {}

                @Override
                public void willUpdateSunEvents() {}

                @Override
                public void willUpdateTodayForecast() {}
            };
            loc.addWeatherListener(weatherListener);
        }

        /**
         * Must be called before a pin is dropped, or the location model keeps a reference to it.
         */
        private void releaseWeatherListener()
        {
            loc.removeWeatherListener(weatherListener);
        }

        /**
         * Fades the marker from opaque to clear in 250 ms, four times in all since repeat count 3
         * adds three runs, about one second, then restores full opacity. A call while flashing is
         * ignored.
         */
        public void flashMarker()
        {
            if (isFlashing) {
                return;
            }
            ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    PlacePin.this.marker.setAlpha((Float) animator.getAnimatedValue());
                    // Set on the first frame rather than at start, so a second call before the
                    // first frame can start a parallel flash.
                    PlacePin.this.isFlashing = true;
                }
            };
            AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    PlacePin.this.marker.setAlpha(1.0f);
                    PlacePin.this.isFlashing = false;
                }
            };
            ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
            animator.setDuration(250);
            animator.setRepeatCount(3);
            animator.addUpdateListener(updateListener);
            animator.addListener(endListener);
            animator.start();
        }
    }
}

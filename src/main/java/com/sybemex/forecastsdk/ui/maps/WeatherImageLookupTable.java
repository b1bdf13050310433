package com.sybemex.forecastsdk.ui.maps;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.utils.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Maps integer weather codes to drawable ids parsed from wxcodes.xml. The table is filled on a
 * background thread and lookups block until that load has finished.
 */
class WeatherImageLookupTable {
    /**
     * A SparseArray whose get() waits on this object's monitor until finishLoad() has run, so
     * callers never see a half-built table as final.
     */
    static class WeatherImageTable extends SparseArray<WeatherImageIds> {
        private boolean loaded = false;

        /**
         * Gets the images for the specified weather code represented as an integer.
         *
         * @param key the weather code represented as an integer.
         * @return Images for the specified weather code, or null if they could not be retrieved.
         */
        @Override
        public synchronized WeatherImageIds get(int key) {
            // Code 0 returns null at once without waiting, so a zero code never blocks on an
            // unfinished load.
            if (key == 0)
                return null;

            try {
                // Loops rather than waiting once, so a spurious wakeup before loading has finished
                // goes back to waiting.
                while (!loaded) {
                    wait();
                }
                return super.get(key);
            } catch (InterruptedException e) {
                // An interrupted wait counts as a miss, and the static get() then falls back to
                // the default entry.
                return null;
            }
        }

        /**
         * Must run under the same monitor as get() so that setting the flag and the notifyAll are
         * seen together by waiting readers.
         */
        private synchronized void finishLoad() {
            loaded = true;
            notifyAll();
        }

        public synchronized boolean isLoaded() {
            return loaded;
        }

        /**
         * Loads the table from {@code wxcodes.xml}. If an error occurs while loading the table,
         * the table is marked as loaded and retains whatever values it manages to read (being
         * completely empty being the worst case scenario).
         *
         * @param resources    the resources object used to load {@code wxcodes.xml}.
         * @param packageName  the name of the package for resources.
         */
        public void load(Resources resources, String packageName) {
            // The parser reads wxcodes.xml from this SDK's R, while drawable names inside it are
            // resolved against packageName.
            XmlResourceParser parser = resources.getXml(R.xml.wxcodes);
            try {
                // Steps past START_DOCUMENT, so the loop begins at the first real event.
                parser.next();
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("wx")) {
                        // A wx element without a numeric code attribute is still parsed, so the
                        // parser moves past it, but nothing is stored for it.
                        int attributeIntValue = parser.getAttributeIntValue(null, "code", -1);
                        // parseEntry consumes events up to the matching end tag, so the outer
                        // loop's next() resumes after this wx element.
                        Entry entry = parseEntry(parser, resources, packageName);
                        if (attributeIntValue != -1) {
                            put(attributeIntValue, new WeatherImageIds(entry));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.eLog(TAG, "Can't read wxcodes.xml: " + e.toString());
            } finally {
                // Runs on success and on failure alike, so threads blocked in get() are always
                // released.
                finishLoad();
            }
        }

        /**
         * Reads child elements of one wx element. Each child's text names a drawable, and its tag
         * chooses the slot in the entry. A tag that is missing leaves its slot at 0.
         */
        private Entry parseEntry(XmlResourceParser parser, Resources resources, String packageName) throws XmlPullParserException, IOException {
            String currentTag = "";
            Entry entry = new Entry();

            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Any end tag clears currentTag, so whitespace between children is not taken
                    // as a value for the previous tag.
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("wx")) {
                        return entry;
                    }
                    currentTag = "";
                } else if (eventType == XmlPullParser.TEXT && !currentTag.equals("desc")) {
                    try {
                        // valueOf throws IllegalArgumentException for a name outside Tags,
                        // including the empty name used between elements, and that case is only
                        // logged.
                        Tags tag = Tags.valueOf(currentTag);
                        String resourceName = parser.getText();
                        int identifier = resources.getIdentifier(resourceName, "drawable", packageName);
                        // getIdentifier returns 0 when no such drawable exists. The 0 is still
                        // stored, so the slot reads as not found.
                        if (identifier == 0) {
                            Logger.eLog(TAG, String.format("Could not find %1$s", resourceName));
                        }
                        entry.values[tag.ordinal()] = identifier;
                    } catch (IllegalArgumentException e) {
                        Logger.wLog(TAG, String.format("Unknown tag %1$s", currentTag));
                    }
                }
            }
            // Reached only when the document ends before the closing wx tag. The partial entry is
            // returned as it stands.
            return entry;
        }
    }

    private static final String TAG = "BaronWx:Codes";
    /**
     * A single shared table. A second load() call parses into the same instance again.
     */
    private static WeatherImageTable table = new WeatherImageTable();
    private static WeatherImageIds defaultEntry = new WeatherImageIds();

    public static boolean isLoaded() {
        return table.isLoaded();
    }

    /**
     * Starts parsing off the main thread and returns at once. Callers of get() block until the
     * parse completes.
     */
    public static void load(final Resources res, final String pkgname) {
        AsyncTask<Void, Void, WeatherImageTable> task = new AsyncTask<Void, Void, WeatherImageTable>() {
            @Override
            protected WeatherImageTable doInBackground(Void... params) {
                table.load(res, pkgname);
                return table;
            }

            @Override
            protected void onPostExecute(WeatherImageTable table) {
                Logger.iLog(TAG, "Finished loading table");
            }
        };
        Logger.iLog(TAG, "Loading lookup table");
        task.execute();
    }

    /**
     * Never returns null. A code with no entry, code 0, or an interrupted wait gives defaultEntry.
     */
    public static WeatherImageIds get(int code) {
        WeatherImageIds ids = table.get(code);
        if (ids == null) {
            return defaultEntry;
        } else {
            return ids;
        }
    }

    /**
     * Contains the R.drawable identifiers for all of the images associated with a particular weather
     * code. An identifier is 0 if its image could not be found. The default entry, used for codes
     * without an entry, has these values:
     * <p/>
     * <ul>
     * <li>{@code dayBackground} is set to {@code R.drawable.background_default}</li>
     * <li>{@code nightBackground} is set to {@code R.drawable.background_default}</li>
     * <li>{@code dayStandard} is set to {@code -1}</li>
     * <li>{@code nightStandard} is set to {@code -1}</li>
     * <li>{@code dayInverse} is set to {@code -1}</li>
     * <li>{@code nightInverse} is set to {@code -1}</li>
     * <li>{@code dayPhoto} is set to {@code R.drawable.img_default}</li>
     * <li>{@code nightPhoto} is set to {@code R.drawable.img_default}</li>
     * </ul>
     */
    public static class WeatherImageIds {
        public final int dayBackground;
        public final int nightBackground;
        public final int dayStandard;
        public final int nightStandard;
        public final int dayInverse;
        public final int nightInverse;
        public final int dayPhoto;
        public final int nightPhoto;

        /**
         * Fields are copied by Tags ordinal, so each Tags constant must keep the slot that Entry
         * was filled with.
         */
        public WeatherImageIds(Entry entry) {
            dayBackground = entry.get(Tags.bgday);
            nightBackground = entry.get(Tags.bgnight);

            dayStandard = entry.get(Tags.day);
            nightStandard = entry.get(Tags.night);

            dayInverse = entry.get(Tags.dayinv);
            nightInverse = entry.get(Tags.nightinv);

            dayPhoto = entry.get(Tags.pday);
            nightPhoto = entry.get(Tags.pnight);
        }

        public WeatherImageIds() {
            dayBackground = R.drawable.background_default;
            nightBackground = R.drawable.background_default;

            // -1 is a sentinel distinct from 0, which means an image named in the file that could
            // not be found.
            dayStandard = -1;
            nightStandard = -1;

            dayInverse = -1;
            nightInverse = -1;

            dayPhoto = R.drawable.img_default;
            nightPhoto = R.drawable.img_default;
        }
    }

    private static class Entry {
        /**
         * One slot per Tags constant, indexed by ordinal. Slots default to 0 until a tag's text
         * fills them.
         */
        public final int[] values = new int[Tags.values().length];

        public int get(Tags tags) {
            return values[tags.ordinal()];
        }
    }

    /**
     * Constant names must match the child element names in wxcodes.xml exactly, because they are
     * matched with valueOf.
     */
    private enum Tags {
        day,
        night,
        dayinv,
        nightinv,
        bgday,
        bgnight,
        pday,
        pnight
    }
}

package com.bradanor.velocityweather.Core;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Library-wide look-ups: NWS alert fill colours and the tropical marker images.
 */
public final class Resources {

    private Resources() {
    }

    /**
     * Fill colour of each NWS alert drawn on the map, by its code (VTEC phenomenon.significance,
     * e.g. "TO.W" tornado warning); alerts whose code has no colour are not drawn.
     */
    public static final Map<String, Integer> alertColors = Collections.unmodifiableMap(new HashMap<String, Integer>() {{
        // The map cannot be changed; put() on it throws UnsupportedOperationException. Look-ups
        // are exact, so "to.w" or "TO.W " finds no colour. Values are ARGB ints with alpha 0xFF,
        // so every fill is stored fully opaque.
        put("TO.W", 0xFFFF0000); // tornado warning
        put("TO.A", 0xFFFFFF00); // tornado watch
        put("SV.W", 0xFFFFA500); // severe thunderstorm warning
        put("SV.A", 0xFFDB7093); // severe thunderstorm watch
        put("FF.W", 0xFF8B0000); // flash flood warning
        put("FF.A", 0xFF2E8B57); // flash flood watch
        put("FA.W", 0xFF00FF00); // areal flood warning
        // This shares the flash flood watch colour, and FA.W and FL.W share one colour too, so
        // these alerts cannot be told apart by their fill.
        put("FA.A", 0xFF2E8B57); // flood watch
        put("FL.W", 0xFF00FF00); // flood warning
        put("MA.W", 0xFFFFA500); // special marine warning
        put("HU.W", 0xFFDC143C); // hurricane warning
        put("HU.A", 0xFFFF00FF); // hurricane watch
        put("TR.W", 0xFFB22222); // tropical storm warning
        put("TR.A", 0xFFF08080); // tropical storm watch
        put("SS.W", 0xFFB524F7); // storm surge warning
        put("BZ.W", 0xFFFF4500); // blizzard warning
        put("WS.W", 0xFFFF69B4); // winter storm warning
        put("WS.A", 0xFF4682B4); // winter storm watch
        put("IS.W", 0xFF8B008B); // ice storm warning
        put("WW.Y", 0xFF7B68EE); // winter weather advisory
        put("WC.W", 0xFFB0C4DE); // wind chill warning
        put("WC.Y", 0xFFAFEEEE); // wind chill advisory
        put("HW.W", 0xFFDAA520); // high wind warning
        put("WI.Y", 0xFFD2B48C); // wind advisory
        put("EH.W", 0xFFC71585); // excessive heat warning
        put("HT.Y", 0xFFFF7F50); // heat advisory
        put("FG.Y", 0xFF708090); // dense fog advisory
        put("FZ.W", 0xFF483D8B); // freeze warning
        put("FR.Y", 0xFF6495ED); // frost advisory
        put("FW.W", 0xFFFF1493); // red flag warning
    }});

    /**
     * @param type the storm type, e.g. "td", "ts" or "hu"
     * @return the drawable "vw_tropical_base_{type}", 0 if there is none
     */
    public static int getTropicalBaseImageId(Context context, String type) {
        // getIdentifier() looks the name up at run time and returns 0 when it is missing, rather
        // than throwing. Locale.US keeps lower-casing the same in every locale, such as Turkish,
        // where "I" does not become "i". A null type throws NullPointerException.
        return context.getResources().getIdentifier("vw_tropical_base_" + type.toLowerCase(Locale.US), "drawable", context.getPackageName());
    }

    /**
     * @return the drawable "vw_tropical_fan_{type}", 0 if there is none
     */
    public static int getTropicalFanImageId(Context context, String type) {
        return context.getResources().getIdentifier("vw_tropical_fan_" + type.toLowerCase(Locale.US), "drawable", context.getPackageName());
    }
}

/*
 * Maps numeric weather condition codes to drawable icons, moon phase names to drawable and string
 * resources, and a condition code plus screen rotation and day or night to a background image URL.
 * The string overload of the icon lookup parses the code and delegates to the int overload, and
 * any parse failure yields the na placeholder. getBackgroundURLForCondition reads the bucket ID
 * from BaronForecast.getInstance(), normalizes the code through a lookup map, and calls
 * getRotation for the orientation part of the file name. All methods are static and keep no state
 * between calls.
 */
package com.sybemex.forecastsdk.utils;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;

import java.util.HashMap;
import java.util.Map;

public class ImageUtil {

    /**
     * Parses the text as a base-10 integer, so zero-padded input such as "0014" becomes 14 and
     * yields the rain icon; null, empty or non-numeric text makes parseInt throw, and the catch
     * returns the na drawable instead.
     */
    public static int getSybeMexIcon(String baronIcon, boolean isNight) {
        try {
            return getSybeMexIcon(Integer.parseInt(baronIcon), isNight);
        } catch (Exception ex) {
            return R.drawable.na;
        }
    }

    /**
     * Each case returns a fixed drawable; some codes return a night variant when isNight is true,
     * while others ignore isNight. Codes in the 2000s give the chance-of variants of the matching
     * low codes, e.g. 2014 gives chance_rain where 14 gives rain. Any code without a case, such as
     * 0, 1, 7 or 15, falls to default and returns na.
     */
    public static int getSybeMexIcon(int baronIcon, boolean isNight) {
        switch (baronIcon) {
            case 2:
                return R.drawable.haze;
            case 3:
                return R.drawable.fog;
            case 4:
                return R.drawable.dust;
            case 5:
                return R.drawable.smoke_fire;
            case 6:
                return R.drawable.frost;
            case 11:
                return R.drawable.blowing_snow;
            case 12:
                return R.drawable.drizzle;
            case 13:
                return R.drawable.rain_showers;
            case 14: {
                if (isNight) {
                    return R.drawable.rain_night;
                } else {
                    return R.drawable.rain;
                }
            }
            case 16:
                return R.drawable.snow_shower;
            case 17: {
                if (isNight) {
                    return R.drawable.snow_night;
                } else {
                    return R.drawable.snow;
                }
            }
            case 18: {
                if (isNight) {
                    return R.drawable.sleet_night;
                } else {
                    return R.drawable.sleet;
                }
            }
            case 19:
                return R.drawable.freezing_drizzle;
            case 20:
                return R.drawable.freezing_rain;
            case 21:
                if (isNight) {
                    return R.drawable.thunderstorm_night;
                } else {
                    return R.drawable.thunderstorm;
                }
            case 22:
                return R.drawable.rain_thunderstorm;
            case 23:
                return R.drawable.showers_thunderstorms;
            case 24:
                return R.drawable.rain_snow;
            case 25:
                return R.drawable.rain_snow_shower;
            case 26:
                return R.drawable.rain_sleet;
            case 27:
                return R.drawable.snow_sleet;
            case 28:
                return R.drawable.freezing_drizzle;
            case 29:
                return R.drawable.freezing_rain;
            case 30:
                return R.drawable.freezing_rain_sleet;

            case 2012: {
                if (isNight) {
                    return R.drawable.chance_drizzle_night;
                } else {
                    return R.drawable.chance_of_drizzle;
                }
            }
            case 2013: {
                if (isNight) {
                    return R.drawable.chance_rain_showers_night;
                } else {
                    return R.drawable.chance_rain_showers;
                }
            }
            case 2014:
                if (isNight) {
                    return R.drawable.chance_rain_night;
                } else {
                    return R.drawable.chance_rain;
                }
            case 2016: {
                if (isNight) {
                    return R.drawable.chance_snow_showers_night;
                } else {
                    return R.drawable.chance_snow_showers;
                }
            }
            case 2017: {
                if (isNight) {
                    return R.drawable.chance_snow_night;
                } else {
                    return R.drawable.chance_snow;
                }
            }
            case 2018: {
                if (isNight) {
                    return R.drawable.chance_sleet_night;
                } else {
                    return R.drawable.chance_sleet;
                }
            }
            // 2019 and 2020 return the same pair of freezing rain images, as do 2028 and 2029
            // further down.
            case 2019: {
                if (isNight) {
                    return R.drawable.chance_freeze_rain_night;
                } else {
                    return R.drawable.chance_freezing_rain;
                }
            }
            case 2020: {
                if (isNight) {
                    return R.drawable.chance_freeze_rain_night;
                } else {
                    return R.drawable.chance_freezing_rain;
                }
            }

            case 2021: {
                if (isNight) {
                    return R.drawable.chance_thunderstorm_night;
                } else {
                    return R.drawable.chance_thunderstorm;
                }
            }
            case 2022: {
                if (isNight) {
                    return R.drawable.chance_rain_thunderstorm_night;
                } else {
                    return R.drawable.chance_rain_thunderstorm;
                }
            }
            case 2023: {
                if (isNight) {
                    return R.drawable.chance_showers_thunderstorms_night;
                } else {
                    return R.drawable.chance_showers_thunderstorms;
                }
            }
            case 2024: {
                if (isNight) {
                    return R.drawable.chance_rain_snow_night;
                } else {
                    return R.drawable.chance_rain_snow;
                }
            }

            case 2025: {
                if (isNight) {
                    return R.drawable.chance_rain_snow_showers_night;
                } else {
                    return R.drawable.chance_rain_snow_showers;
                }
            }

            case 2026: {
                if (isNight) {
                    return R.drawable.chance_rain_sleet_night;
                } else {
                    return R.drawable.chance_of_rain_sleet;
                }
            }

            case 2027: {
                if (isNight) {
                    return R.drawable.chance_snow_sleet;
                } else {
                    return R.drawable.chance_snow_sleet;
                }
            }

            case 2028: {
                if (isNight) {
                    return R.drawable.chance_freeze_rain_night;
                } else {
                    return R.drawable.chance_freezing_rain;
                }
            }

            case 2029: {
                if (isNight) {
                    return R.drawable.chance_freeze_rain_night;
                } else {
                    return R.drawable.chance_freezing_rain;
                }
            }

            case 2030: {
                if (isNight) {
                    return R.drawable.chance_freeze_rain_sleet_night;
                } else {
                    return R.drawable.chance_freezing_rain_sleet;
                }
            }

            // 9000, 9001, 9106 and 9107 all resolve to sunny by day and clear_night by night.
            case 9000: {
                if (isNight) {
                    return R.drawable.clear_night;
                } else {
                    return R.drawable.sunny;
                }
            }

            case 9001: {
                if (isNight) {
                    return R.drawable.clear_night;
                } else {
                    return R.drawable.sunny;
                }
            }

            case 9002: {
                if (isNight) {
                    return R.drawable.mostly_clear_night;
                } else {
                    return R.drawable.mostly_clear;
                }
            }

            // 9003 differs from 9002 only in daytime, where it returns partly_cloudy instead of
            // mostly_clear.
            case 9003: {
                if (isNight) {
                    return R.drawable.mostly_clear_night;
                } else {
                    return R.drawable.partly_cloudy;
                }
            }

            // 9004 and 9005 ignore isNight and return one image for both periods.
            case 9004:
                return R.drawable.mostly_cloudy;

            case 9005:
                return R.drawable.cloudy;

            case 9100: {
                if (isNight) {
                    return R.drawable.windy_night;
                } else {
                    return R.drawable.windy;
                }
            }

            case 9101:
                return R.drawable.humid;

            case 9102:
                return R.drawable.dry;

            case 9103:
                return R.drawable.freezing;

            case 9104:
                return R.drawable.very_hot;

            case 9105:
                return R.drawable.very_cold;

            case 9106: {
                if (isNight) {
                    return R.drawable.clear_night;
                } else {
                    return R.drawable.sunny;
                }
            }

            case 9107: {
                if (isNight) {
                    return R.drawable.clear_night;
                } else {
                    return R.drawable.sunny;
                }
            }

            // 9200 reuses the rain_snow image of code 24.
            case 9200:
                return R.drawable.rain_snow;
            case 9201:
                return R.drawable.thunderstorm_frozen_precip;
            default:
                return R.drawable.na;
        }
    }

    /**
     * Matches phase.type against eight exact, case-sensitive phase names; any other text,
     * including different capitalization or extra spaces, returns the na drawable. A null phase or
     * null type throws NullPointerException because equals is called on the type.
     */
    public static int getBaronMoonIcon(MoonPhase phase) {
        if (phase.type.equals("New")) {
            return R.drawable.new_moon;
        } else if (phase.type.equals("Waxing crescent")) {
            return R.drawable.waxing_crescent;
        } else if (phase.type.equals("First quarter")) {
            return R.drawable.first_quarter;
        } else if (phase.type.equals("Waxing gibbous")) {
            return R.drawable.waxing_gibbous;
        } else if (phase.type.equals("Full")) {
            return R.drawable.full_moon;
        } else if (phase.type.equals("Waning gibbous")) {
            return R.drawable.waning_gibbous;
        } else if (phase.type.equals("Last quarter")) {
            return R.drawable.last_quarter;
        } else if (phase.type.equals("Waning crescent")) {
            return R.drawable.waning_crescent;
        }

        return R.drawable.na;
    }

    /**
     * Checks the same eight names in the same order as getBaronMoonIcon but returns string
     * resource IDs, falling back to moon_unknown; the two lists must stay in step for the icon and
     * label to agree.
     */
    public static int getBaronMoonName(MoonPhase moonPhase) {
        if (moonPhase.type.equals("New")) {
            return R.string.moon_new;
        } else if (moonPhase.type.equals("Waxing crescent")) {
            return R.string.moon_waxing_crescent;
        } else if (moonPhase.type.equals("First quarter")) {
            return R.string.moon_first_quarter;
        } else if (moonPhase.type.equals("Waxing gibbous")) {
            return R.string.moon_waxing_gibbous;
        } else if (moonPhase.type.equals("Full")) {
            return R.string.moon_full;
        } else if (moonPhase.type.equals("Waning gibbous")) {
            return R.string.moon_waning_gibbous;
        } else if (moonPhase.type.equals("Last quarter")) {
            return R.string.moon_last_quarter;
        } else if (moonPhase.type.equals("Waning crescent")) {
            return R.string.moon_waning_crescent;
        }

        return R.string.moon_unknown;
    }

    /**
     * Reads the default display's rotation from the window manager and reduces it to two labels: 0
     * and 180 degrees give PRT, 90 degrees gives LND, and 270 degrees or any other value falls to
     * the default LND. The context must provide the window service.
     */
    public static String getRotation(Context context) {
        int deviceRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        switch (deviceRotation) {
            case Surface.ROTATION_0: {
                return "PRT";

            }
            case Surface.ROTATION_90: {
                return "LND";

            }
            case Surface.ROTATION_180: {
                return "PRT";

            }
            default:
                return "LND";

        }
    }

    /**
     * The code string is normalized through customKeys, then the bucket ID decides the URL form:
     * some buckets get one fixed image, one varies only by day or night, one group uses the raw
     * code with a fixed PRT segment, one uses only the rotation, and all others get a shared file
     * named from mapped key, rotation and period. Example: code "2014", daytime, upright display
     * and an unlisted bucket give background-0012_PRT_DAY_iPhone.png in the iOS folder.
     */
    public static String getBackgroundURLForCondition(String weatherCode, boolean isday, Context context) {

        // Maps an incoming code to the code whose image it shares: chance-of codes collapse onto a
        // base code (2013 to 0012, 2016 to 0011), freezing types share 0018 or 0026, and 9001 uses
        // 9000's image. Keys are four-digit zero-padded strings, so "14" finds no entry while
        // "0014" maps to 0012. The map is built anew as an anonymous HashMap subclass on every
        // call.
        final Map<String, String> customKeys = new HashMap<String, String>() {
            {
                put("9107", "9103");
                put("9106", "9104");
                // Entries that map a code to itself give the same result as having no entry, since
                // an unmapped code is used unchanged.
                put("0011", "0011");

                put("2012", "0012");
                put("2019", "0018");
                put("2028", "0026");
                put("2020", "0018");
                put("2029", "0026");
                put("2030", "0026");
                put("2014", "0012");
                put("2026", "0026");
                put("2024", "0024");
                put("2025", "0024");
                put("2022", "0021");
                put("2013", "0012");
                put("2023", "0021");
                put("2018", "0018");
                put("2017", "0011");
                put("2027", "0027");
                put("2016", "0011");
                put("2021", "0021");

                put("9000", "9000");
                put("9005", "9004");
                put("0012", "0012");
                put("9102", "9102");
                put("0004", "0004");
                put("0003", "0003");
                put("9103", "9103");
                put("0019", "0018");
                put("0028", "0026");
                put("0020", "0018");
                put("0029", "0026");
                put("0030", "0026");
                put("0006", "0006");
                put("0002", "0002");
                put("9101", "9101");
                put("9200", "0024");
                put("9002", "9002");
                put("9004", "9004");
                put("9003", "9002");
                put("0014", "0012");
                put("0026", "0026");
                put("0024", "0024");
                put("0025", "0024");

                put("0022", "0021");
                put("0013", "0012");
                put("0023", "0021");

                put("0018", "0018");
                put("0005", "0005");
                put("0017", "0011");
                put("0027", "0027");
                put("0016", "0011");
                put("9001", "9000");
                put("0021", "0021");

                put("9201", "9201");
                put("9105", "9103");
                put("9104", "9104");
                put("9100", "9100");
            }
        };

        // Only DAY and NIGHT are produced; one bucket branch below compares against DAY to choose
        // between a png and a jpg image.
        String imagePeriod;
        if (isday) {
            imagePeriod = "DAY";
        } else {
            imagePeriod = "NIGHT";
        }
        // The bucket ID selects which of the branches below builds the URL; every comparison
        // ignores case.
        final String defaultBucketID = BaronForecast.getInstance().getBucketID();

        // Computed before the bucket checks although only some of the branches use it.
        String rotation = getRotation(context);//Display rotation

        //check if key is not followed the same pattern, then use mapped name
        String mappable = "" + weatherCode;
        // String concatenation turns a null weatherCode into the text "null", which has no entry
        // and so passes through as the key.
        String mappedKey = customKeys.get(mappable);
        // Codes absent from the map are used unchanged, so "0011" gives the same key whether or
        // not it has an entry.
        if (mappedKey == null) {
            mappedKey = mappable;
        }

        //exceptions cases
        if (defaultBucketID.equalsIgnoreCase("WRCB")) {
            // This bucket and the next three return one fixed image for every code, period and
            // rotation; none of the computed values is used.
            return "https://s3.amazonaws.com/mobile-apps-mobilemet-tiles/WRCB/blue3.png";
        } else if (defaultBucketID.equalsIgnoreCase("WJBF")) {
            return "https://s3.amazonaws.com/mobile-apps-mobilemet-tiles/WJBF/blue.png";
        } else if (defaultBucketID.equalsIgnoreCase("KETK")) {
            return "https://s3.amazonaws.com/mobile-apps-mobilemet-tiles/KETK/blue.png";
        } else if (defaultBucketID.equalsIgnoreCase("KTMF")) {
            return "https://s3.amazonaws.com/mobile-apps-mobilemet-tiles/KTMF/blue.png";
        } else if (defaultBucketID.equalsIgnoreCase("KTVN")) {
            // This bucket varies only by period, with the night image served as jpg and the day
            // image as png.
            if (imagePeriod.equalsIgnoreCase("DAY")) {
                return "https://s3.amazonaws.com/mobile-apps-mobilemet-tiles/KTVN/day_blue.png";
            } else {
                return "https://s3.amazonaws.com/mobile-apps-mobilemet-tiles/KTVN/night_blue.jpg";
            }
        } else if (defaultBucketID.equalsIgnoreCase("WBBH") || defaultBucketID.equalsIgnoreCase("WHNT") || defaultBucketID.equalsIgnoreCase("WFLA")) {
            // This group builds the name from the unmapped code and a fixed PRT segment, so
            // neither customKeys nor the device rotation affects the result; e.g. code "2014" at
            // night gives background-2014_PRT_NIGHT_iPhone.png in the bucket's own folder.
            String iphoneRotation = mappable + "_PRT_" + imagePeriod + "_iPhone";
            String fileName = "background-" + iphoneRotation;
            return "https://s3.amazonaws.com/currents-forecast-sdk-us-east-1/" + defaultBucketID + "/" + fileName + ".png";
        } else if (defaultBucketID.equalsIgnoreCase("KARD")) {
            // This bucket uses only the rotation, giving background-PRT_iPhone.jpg or
            // background-LND_iPhone.jpg whatever the code or period.
            String iphoneRotation = rotation + "_iPhone";
            String fileName = "background-" + iphoneRotation;
            return "https://s3.amazonaws.com/currents-forecast-sdk-us-east-1/" + defaultBucketID + "/" + fileName + ".jpg";
        }

        // For all other buckets the file sits in a shared iOS folder rather than a per-bucket one
        // and combines mapped key, rotation and period, e.g. 9005 at night in landscape gives
        // background-9004_LND_NIGHT_iPhone.png.
        String iphoneRotation = mappedKey + "_" + rotation + "_" + imagePeriod + "_iPhone";
        String fileName = "background-" + iphoneRotation;
        return "https://s3.amazonaws.com/currents-forecast-sdk-us-east-1/iOS/" + fileName + ".png";
    }

}

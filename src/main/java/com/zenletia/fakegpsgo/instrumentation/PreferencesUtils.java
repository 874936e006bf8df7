/*
 * Wraps the app's default SharedPreferences with typed getters and setters and holds key names and
 * string defaults for settings such as accuracy, altitude, velocity and update interval. Doubles
 * are stored as strings, and the joystick, mock position and index helpers just pair fixed keys
 * with these primitive accessors. Random accuracy and altitude are drawn from a stored min/max
 * pair, and an ad counter advances on each check. All writes use apply, so the disk write is
 * asynchronous while later reads already see the new value in memory.
 */
package com.zenletia.fakegpsgo.instrumentation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.Random;

public class PreferencesUtils {

    public static final String PREF_DEVELOPER_OPTIONS = "PREF_DEVELOPER_OPTIONS";

    public static String PREF_UPDATE_LOCATION_TIME = "PREF_UPDATE_LOCATION_TIME";
    public static String DEF_UPDATE_LOCATION_TIME = "200";

    public static String PREF_MIN_ACCURACY = "PREF_MIN_ACCURACY";
    public static String PREF_VELOCITY_SELECTED = "PREF_VELOCITY_SELECTED";

    /**
     * The defaults are kept as strings, matching the string-valued keys they pair with.
     */
    public static String DEF_MIN_ACCURACY = "10";
    public static String DEF_MAX_ACCURACY = "50";

    public static String PREF_MAX_ACCURACY = "PREF_MAX_ACCURACY";
    public static String PREF_MIN_ALTITUDE = "PREF_MIN_ALTITUDE";
    public static String DEF_MIN_ALTITUDE = "3000";

    public static String PREF_MAX_ALTITUDE = "PREF_MAX_ALTITUDE";
    public static String DEF_MAX_ALTITUDE = "3500";

    public static String PREF_MOCK_LONGITUDE = "PREF_MOCK_LONGITUDE";
    public static String PREF_MOCK_LATITUDE = "PREF_MOCK_LATITUDE";

    private static String PREF_LAST_MOCK_LATITUDE = "PREF_LAST_MOCK_LATITUDE";
    private static String PREF_LAST_MOCK_LONGITUDE = "PREF_LAST_MOCK_LONGITUDE";
    private static String PREF_LAST_SERVICE_STATUS_JOYSTICK = "PREF_LAST_SERVICE_STATUS_JOYSTICK";

    private static String PREF_JOYSTICK_LONGITUDE = "PREF_JOYSTICK_LONGITUDE";
    private static String PREF_JOYSTICK_LATITUDE = "PREF_JOYSTICK_LATITUDE";
    private static String PREF_INDEX_POSITION = "PREF_INDEX_POSITION";

    private static String PREF_INDEX_TRAVEL = "PREF_INDEX_TRAVEL";
    public static String PREF_LAST_SERVICE_STATUS = "PREF_LAST_SERVICE_STATUS";
    public static String PREF_SERVICE_GPS_FINISH = "PREF_SERVICE_GPS_FINISH";
    public static String PREF_LAST_GOTO_LOCATION = "PREF_LAST_GOTO_LOCATION";
    private static String PREF_IS_PRO = "PREF_IS_PRO";

    public static final String PREF_NORMAL_VELOCITY = "PREF_NORMAL_VELOCITY";
    public static final String PREF_FAST_VELOCITY = "PREF_FAST_VELOCITY";
    public static final String PREF_SLOW_VELOCITY = "PREF_SLOW_VELOCITY";

    public static final String PREF_POKEMON_GO = "PREF_POKEMON_GO";
    public static final String PREF_POKEMON_GO_AUTO_UPDATE = "PREF_POKEMON_GO_AUTO_UPDATE";
    public static final String PREF_POKEMON_GO_INTERVAL = "PREF_POKEMON_GO_INTERVAL";
    public static String PREF_SHOW_TUTORIAL = "PREF_SHOW_TUTORIAL";

    public static String DEF_SLOW_VELOCITY = "1";
    public static String DEF_NORMAL_VELOCITY = "3";
    public static String DEF_FAST_VELOCITY = "6";

    public static Boolean DEF_POKEMON_GO = true;
    public static Boolean DEF_POKEMON_GO_AUTO_UPDATE = false;
    public static String DEF_POKEMON_GO_INTERVAL = "25";

    /**
     * Number of checks that return false before isShowInterstitialAd returns true.
     */
    private static final int MAX_INTERSTITIAL_VIEWS = 3;
    private static String PREF_CURRENT_INDEX_TO_SHOW_INTERSTITIAL_AD = "PREF_CURRENT_INDEX_TO_SHOW_INTERSTITIAL_AD";

    /**
     * Every accessor goes through this call, so all keys here share the app's single default
     * preferences file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putString(Context context, String key, String value)
    {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value)
    {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value)
    {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * SharedPreferences has no double type, so the value is stored as its String.valueOf text and
     * parsed back by getDouble.
     */
    public static void putDouble(Context context, String key, double value)
    {
        getPreferences(context).edit().putString(key, String.valueOf(value)).apply();
    }

    /**
     * A missing key yields "0" and so 0.0. If the key holds a non-string value, the
     * ClassCastException is swallowed and 0 is returned. A stored string that is not a number
     * makes parseDouble throw NumberFormatException.
     */
    public static double getDouble(Context context, String key)
    {
        String value = "0";
        try {
            value = getPreferences(context).getString(key, "0");
        }catch (Exception e) { }
        return Double.parseDouble(value);
    }

    /**
     * Returns null when the key was never written.
     */
    public static String getString(Context context, String key)
    {
        return getPreferences(context).getString(key, null);
    }

    /**
     * Returns 0 when the key was never written.
     */
    public static int getInt(Context context, String key)
    {
        return getPreferences(context).getInt(key, 0);
    }

    public static boolean getBoolean(Context context, String key)
    {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void setLastState(Context context, int lastState)
    {
        putInt(context, PREF_LAST_SERVICE_STATUS, lastState);
    }

    public static int getLastState(Context context)
    {
        return getInt(context, PREF_LAST_SERVICE_STATUS);
    }

    public static void setLastStateJoystick(Context context, int lastState)
    {
        putInt(context, PREF_LAST_SERVICE_STATUS_JOYSTICK, lastState);
    }

    public static int getLastStateJoystick(Context context)
    {
        return getInt(context, PREF_LAST_SERVICE_STATUS_JOYSTICK);
    }

    public static int getIndexTravel(Context context)
    {
        return getInt(context, PREF_INDEX_TRAVEL);
    }

    public static void setIndexTravel(Context context, int index)
    {
        putInt(context, PREF_INDEX_TRAVEL, index);
    }

    public static int getIndexPosition(Context context)
    {
        return getInt(context, PREF_INDEX_POSITION);
    }

    public static void setIndexPosition(Context context, int index)
    {
        putInt(context, PREF_INDEX_POSITION, index);
    }

    /**
     * The casts to float drop precision to about seven significant digits before storing, unlike
     * setLastMockPosition, which stores full doubles.
     */
    public static void setPointJoystick(Context context, double lat, double lng)
    {
        putDouble(context, PREF_JOYSTICK_LATITUDE, (float)lat);
        putDouble(context, PREF_JOYSTICK_LONGITUDE, (float)lng);
    }

    public static LatLng getPointJoystick(Context context)
    {
        double lat = getDouble(context, PREF_JOYSTICK_LATITUDE);
        double lng = getDouble(context, PREF_JOYSTICK_LONGITUDE);
        return new LatLng(lat, lng);
    }

    public static void setLastMockPosition(Context context, double lat, double lng)
    {
        putDouble(context, PREF_LAST_MOCK_LATITUDE, lat);
        putDouble(context, PREF_LAST_MOCK_LONGITUDE, lng);
    }

    /**
     * String.valueOf gives the same text putDouble would write, so these keys can also be read
     * with getDouble.
     */
    public static void setMockPosition(Context context, double lat, double lng)
    {
        putString(context, PREF_MOCK_LATITUDE, String.valueOf(lat));
        putString(context, PREF_MOCK_LONGITUDE, String.valueOf(lng));
    }

    /**
     * Gives (0, 0) when no position was ever stored.
     */
    public static LatLng getLastMockPosition(Context context)
    {
        double lat = getDouble(context, PREF_LAST_MOCK_LATITUDE);
        double lng = getDouble(context, PREF_LAST_MOCK_LONGITUDE);
        return new LatLng(lat, lng);
    }

    /**
     * Increments a stored counter on each call; once it exceeds MAX_INTERSTITIAL_VIEWS it resets
     * to 0 and the call returns true. Starting with no stored value, calls return false, false,
     * false, true, and that cycle of four repeats. The counter is written back on every call,
     * including calls that return false.
     */
    public static boolean isShowInterstitialAd(Context context)
    {
        boolean result = false;
        int interstitialView = getInt(context, PREF_CURRENT_INDEX_TO_SHOW_INTERSTITIAL_AD);
        if (++interstitialView > MAX_INTERSTITIAL_VIEWS) {
            interstitialView = 0;
            result = true;
        }
        putInt(context, PREF_CURRENT_INDEX_TO_SHOW_INTERSTITIAL_AD, interstitialView);
        return result;
    }

    /**
     * Both keys must hold numeric strings; an empty value counts as 1 and negatives are made
     * positive. The bounds are swapped if reversed and zeros are raised to 1. The result is min
     * plus abs(nextInt % offset), which lies from min up to max minus 1, so max itself is never
     * returned. Example: 10 and 50 give offset 40 and a value from 10 to 49.
     */
    public static float getRandomAccuracy(Context context) {
        Random random = new Random();
        String strMinAccuracy =  PreferencesUtils.getString(context, PREF_MIN_ACCURACY);
        String strMaxAccuracy =  PreferencesUtils.getString(context, PREF_MAX_ACCURACY);
        int minAccuracy = Math.abs(strMinAccuracy.isEmpty() ? 1 : Integer.parseInt(strMinAccuracy));
        int maxAccuracy = Math.abs(strMaxAccuracy.isEmpty() ? 1 : Integer.parseInt(strMaxAccuracy));
        if (minAccuracy > maxAccuracy)
        {
            // Swaps without a temporary. Example: min 50 and max 10 become min 60, then max 50,
            // then min 10.
            minAccuracy += maxAccuracy;
            maxAccuracy = minAccuracy - maxAccuracy;
            minAccuracy = minAccuracy - maxAccuracy;
        }
        if (maxAccuracy == 0) maxAccuracy = 1;
        if (minAccuracy == 0) minAccuracy = 1;
        int offset = maxAccuracy - minAccuracy;
        // Equal bounds give offset 0, which is raised to 1 so the modulus cannot divide by zero
        // and the result is always min.
        if (offset <= 0) offset = 1;
        return minAccuracy + Math.abs(random.nextInt() % offset);
    }

    /**
     * Same algorithm as getRandomAccuracy on the altitude keys. For example, 3000 and 3500 give a
     * value from 3000 to 3499.
     */
    public static float getRandomAltitude(Context context) {
        Random random = new Random();
        String strMinAltitude =  PreferencesUtils.getString(context, PREF_MIN_ALTITUDE);
        String strMaxAltitude =  PreferencesUtils.getString(context, PREF_MAX_ALTITUDE);
        int minAltitude = Math.abs(strMinAltitude.isEmpty() ? 1 : Integer.parseInt(strMinAltitude));
        int maxAltitude = Math.abs(strMaxAltitude.isEmpty() ? 1 : Integer.parseInt(strMaxAltitude));
        if (minAltitude > maxAltitude)
        {
            minAltitude += maxAltitude;
            maxAltitude = minAltitude - maxAltitude;
            minAltitude = minAltitude - maxAltitude;
        }
        if (maxAltitude == 0) maxAltitude = 1;
        if (minAltitude == 0) minAltitude = 1;
        int offset = maxAltitude - minAltitude;
        if (offset <= 0) offset = 1;
        return minAltitude + Math.abs(random.nextInt() % offset);
    }

    /**
     * The isEmpty check sits outside the try, so the key must already be set, since an absent key
     * gives null from getString. An empty or unparseable value gives 1.
     */
    public static int getIntegerValue(Context context, String key) {
        String number = getString(context, key);
        if (number.isEmpty()) return 1;
        try {
            return Integer.parseInt(number);
        } catch(Exception e) {
            return 1;
        }
    }

    /**
     * False until setPro has stored a value.
     */
    public static boolean isPro(Context context) {
        return getBoolean(context, PREF_IS_PRO);
    }

    public static void setPro(Context context, boolean value) {
        putBoolean(context, PREF_IS_PRO, value);
    }
}

/*
 * Reads and writes tablet-side settings through one shared "prefs" file, the same file the
 * activities open by that literal name. Each public double accessor is a get/put pair over one
 * key, routed through getDouble and putDouble. Those two convert the values to and from long bits
 * around getLong and putLong.
 */
package tech.i4m.seederV2_sandalwood;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tablet's own settings in the "prefs" SharedPreferences. Doubles are stored as their raw
 * bits, so they come back exactly.
 */
public class PrefsManager {

    /**
     * Returns 0 when nothing has been stored yet.
     */
    public static double getCountdownKg(Context context) {
        return getDouble(context, "countdownKg", 0);
    }

    public static void putCountdownKg(Context context, double value) {
        putDouble(context, "countdownKg", value);
    }

    public static double getQuickFillKg(Context context) {
        return getDouble(context, "quickFillKg", 0);
    }

    public static void putQuickFillKg(Context context, double value) {
        putDouble(context, "quickFillKg", value);
    }

    public static double getTotalDistanceTravelled(Context context) {
        return getDouble(context, "totalDistanceTravelled", 0);
    }

    public static void putTotalDistanceTravelled(Context context, double value) {
        putDouble(context, "totalDistanceTravelled", value);
    }

    /**
     * Unlike the other doubles, this one defaults to 1 rather than 0 when never stored.
     */
    public static double getTotalDistanceCalibrationFactor(Context context) {
        return getDouble(context, "totalDistanceCalibrationFactor", 1);
    }

    public static void putTotalDistanceCalibrationFactor(Context context, double value) {
        putDouble(context, "totalDistanceCalibrationFactor", value);
    }

    /**
     * Where the ECU takes its posts. The default is the ECU's own address on the machine's Wi-Fi.
     */
    public static String getEcuUrl(Context context) {
        // A stored "ecuUrl" overrides the default; the tests put their mock server's URL here.
        return prefs(context).getString("ecuUrl", "http://192.168.50.50/settings");
    }

    private static SharedPreferences prefs(Context context) {
        // Opened on each call, so every accessor sees the same in-memory preferences.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static double getDouble(Context context, String key, double defaultValue) {
        // The default goes through the same bit conversion, so a missing key returns exactly
        // defaultValue. A key stored under another type would make getLong throw
        // ClassCastException.
        return Double.longBitsToDouble(prefs(context).getLong(key, Double.doubleToRawLongBits(defaultValue)));
    }

    private static void putDouble(Context context, String key, double value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // get right after a put already sees the new value.
        prefs(context).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }
}

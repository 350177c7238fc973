/*
 * Reads and writes app settings in one private SharedPreferences file, as strings and doubles.
 * Each known key has its own default for when nothing is stored. Doubles are kept as the long
 * holding their raw bits, since SharedPreferences has no double type, so every value reads back
 * exactly as written.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    public static final String PREFS_NAME = "uk.org.milenor.qrwithgpsdemo.PREFS";
    private static final double defaultLatitude = 22.3145809173584;
    private static final double defaultLongitude = 114.21647644042969;
    private static final double defaultAccuracy = 75d;
    private static final double defaultDistance = 150d;
    private static final String defaultMessage = "1, Example Street. Office.";
    private static final String defaultId = "0006";
    SharedPreferences settings;

    public AppPreferences(Context ctx) {
        settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a read right after sees the new value.
        editor.commit();
    }

    /**
     * Unset "id" and "message" give their defaults, and any other unset key gives an empty string.
     * A key stored as a double makes SharedPreferences.getString throw ClassCastException, so each
     * key must keep one type.
     */
    public String getString(String key) {
        switch (key) {
            case "id":
                return settings.getString(key, defaultId);
            case "message":
                return settings.getString(key, defaultMessage);
            default:
                return settings.getString(key, "");
        }
    }

    public void putDouble(String key, double value) {
        SharedPreferences.Editor editor = settings.edit();
        // Raw bits keep NaN payloads and negative zero unchanged; getDouble reverses this with
        // longBitsToDouble.
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.commit();
    }

    /**
     * The default is encoded the same way as a stored value, so the decode step applies to both.
     * Example: an unset "distance" returns 150.0, and an unset unknown key returns 0.0.
     */
    public double getDouble(String key) {
        switch (key) {
            case "latitude":
                return Double.longBitsToDouble(settings.getLong(key, Double.doubleToRawLongBits(defaultLatitude)));
            case "longitude":
                return Double.longBitsToDouble(settings.getLong(key, Double.doubleToRawLongBits(defaultLongitude)));
            case "accuracy":
                return Double.longBitsToDouble(settings.getLong(key, Double.doubleToRawLongBits(defaultAccuracy)));
            case "distance":
                return Double.longBitsToDouble(settings.getLong(key, Double.doubleToRawLongBits(defaultDistance)));
            default:
                return Double.longBitsToDouble(settings.getLong(key, Double.doubleToRawLongBits(0d)));
        }

    }
}

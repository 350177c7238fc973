/*
 * Keeps app settings in a private SharedPreferences file and falls back to built-in defaults for
 * known keys when nothing is stored. Strings are stored as they are. Doubles are stored as their
 * raw 64-bit pattern in a long, because SharedPreferences has no double type, and are read back by
 * reversing that conversion.
 */
package uk.org.milenor.qrwithgpsdemo.settings;

import android.content.Context;
import android.content.SharedPreferences;

/*
 *
 * A simple preference class with built-in default values.
 */
public class AppPreferences {
    public static final String PREFS_NAME = "uk.org.milenor.qrwithgpsdemo.PREFS";

    SharedPreferences settings;

    private static final double defaultLatitude = 22.3145809173584;         // in degree
    private static final double defaultLongitude = 114.21647644042969;      // in degree
    private static final double defaultAccuracy = 75;       // in meter
    private static final double defaultDistance = 150;      // in meter
    private static final String defaultMessage = "1, Example Road. Office.";
    private static final String defaultId = "0006";

    public AppPreferences(Context ctx) {
        // Restore preferences
        settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes before returning, so a following get sees the new value.
        editor.commit();
    }

    public String getString(String key) {
        String val = "";

        // Any key other than "id" or "message" falls back to the empty string.
        switch (key) {
            case "id":
                val = defaultId;
                break;
            case "message":
                val = defaultMessage;
                break;
        }

        return settings.getString(key, val);
    }

    public void putDouble(String key, double value) {
        SharedPreferences.Editor editor = settings.edit();
        // The raw bits keep the exact value; only getDouble decodes them.
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.commit();
    }

    public double getDouble(String key) {
        double val = 0.0;

        // Unlisted keys default to 0.0.
        switch (key) {
            case "latitude":
                val = defaultLatitude;
                break;
            case "longitude":
                val = defaultLongitude;
                break;
            case "accuracy":
                val = defaultAccuracy;
                break;
            case "distance":
                val = defaultDistance;
                break;
        }

        // The default is encoded the same way, so a missing "distance" still decodes to 150.
        return Double.longBitsToDouble(settings.getLong(key, Double.doubleToRawLongBits (val)));
    }
}

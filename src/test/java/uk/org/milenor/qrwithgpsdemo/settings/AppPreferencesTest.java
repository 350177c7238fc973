/*
 * Reads AppPreferences defaults for the known string and double keys and for an unknown key. It
 * then stores values and reads them back through a new instance, so they must persist rather than
 * live in the object.
 */
package uk.org.milenor.qrwithgpsdemo.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void defaultsThenStoredValues() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        assertEquals("0006", prefs.getString("id"));
        assertEquals("1, Example Road. Office.", prefs.getString("message"));
        // A key with no default gives the empty string, and 0 as a double.
        assertEquals("", prefs.getString("other"));
        assertEquals(114.21647644042969, prefs.getDouble("longitude"), 0);
        assertEquals(22.3145809173584, prefs.getDouble("latitude"), 0);
        assertEquals(75, prefs.getDouble("accuracy"), 0);
        assertEquals(150, prefs.getDouble("distance"), 0);
        assertEquals(0, prefs.getDouble("other"), 0);

        prefs.putString("id", "0042");
        prefs.putDouble("latitude", 0.1 + 0.2);
        prefs.putDouble("longitude", -Double.MIN_VALUE);
        AppPreferences reread = new AppPreferences(RuntimeEnvironment.getApplication());
        assertEquals("0042", reread.getString("id"));
        // Compared by raw bits, so doubles must round-trip exactly: 0.1 + 0.2 is not 0.3, and
        // -Double.MIN_VALUE keeps its sign.
        assertEquals(Double.doubleToRawLongBits(0.1 + 0.2), Double.doubleToRawLongBits(reread.getDouble("latitude")));
        assertEquals(Double.doubleToRawLongBits(-Double.MIN_VALUE), Double.doubleToRawLongBits(reread.getDouble("longitude")));
    }
}

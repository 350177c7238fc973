/*
 * Robolectric test of SettingActivity. A latitude that does not parse makes Save show a toast,
 * keep the screen open and leave the stored ID at 0006, and destroying the screen removes its one
 * GPS update listener.
 */
package uk.org.milenor.qrwithgpsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void numberThatDoesNotParseSavesNothingAndLeavingStopsGpsUpdates() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        LocationManager locationManager = (LocationManager) settings.getSystemService(Context.LOCATION_SERVICE);
        // One listener right after setup shows the screen asks for GPS updates while it is open.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        ((EditText) settings.findViewById(R.id.idEditText)).setText("0042");
        ((EditText) settings.findViewById(R.id.latitudeEditText)).setText("north");
        settings.findViewById(R.id.saveButton).performClick();
        assertFalse(settings.isFinishing());
        assertEquals("Longitude, latitude, accuracy and distance must be numbers.", ShadowToast.getTextOfLatestToast());
        // The valid 0042 in the ID field was not stored, so the numbers are checked before any
        // value is saved.
        assertEquals("0006", new AppPreferences(settings).getString("id"));

        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}

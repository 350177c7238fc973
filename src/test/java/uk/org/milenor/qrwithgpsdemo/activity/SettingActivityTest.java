/*
 * Robolectric tests of the settings screen alongside the camera screen, with CameraScan playing
 * the GL read-back. One test opens settings from the menu, checks the stored values and the
 * current GPS fix shown, saves new values and scans the new ID. Others check the Unknown labels
 * without a fix, and that an empty number blocks the save and leaving removes the GPS listener.
 */
package uk.org.milenor.qrwithgpsdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import uk.org.milenor.qrwithgpsdemo.R;
import uk.org.milenor.qrwithgpsdemo.settings.AppPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScan.class)
public class SettingActivityTest {

    @Test
    public void menuOpensSettingsWhoseSavedValuesTheNextScanUses() throws Exception {
        CameraScan.grantAll();
        // A fix in London with 20 m accuracy, far from the stored building, so the labels show it
        // and the new values decide the scan.
        CameraScan scan = CameraScan.start(CameraScan.fix(-0.1278, 51.5074, 20));
        shadowOf(scan.activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(scan.activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The stored values as shown. Accuracy and distance are doubles, so they print with ".0".
        assertEquals("0006", text(settings, R.id.idEditText));
        assertEquals("1, Example Road. Office.", text(settings, R.id.messageEditText));
        assertEquals("114.21647644042969", text(settings, R.id.longitudeEditText));
        assertEquals("22.3145809173584", text(settings, R.id.latitudeEditText));
        assertEquals("75.0", text(settings, R.id.accuracyEditText));
        assertEquals("150.0", text(settings, R.id.distanceEditText));
        // The labels are compared exactly as the screen builds them.
        assertEquals("Current Longitutde: -0.1278", text(settings, R.id.currentLongitudeTextView));
        assertEquals("Current Latitude: 51.5074", text(settings, R.id.currentLatitudeTextView));
        assertEquals("Current Accuracy: 20.0", text(settings, R.id.currentAccuracyTextView));

        // The new building is about 445 m from the fix: 0.004 degrees of latitude gives 444.8 m,
        // and 0.0002 degrees of longitude at 51.5 degrees north gives about 13.8 m.
        enter(settings, R.id.idEditText, "0042");
        enter(settings, R.id.messageEditText, "10, Downing Street.");
        enter(settings, R.id.longitudeEditText, "-0.1276");
        enter(settings, R.id.latitudeEditText, "51.5034");
        enter(settings, R.id.accuracyEditText, "25");
        enter(settings, R.id.distanceEditText, "500");
        settings.findViewById(R.id.saveButton).performClick();
        // Finishing means the values parsed and were saved.
        assertTrue(settings.isFinishing());

        // The camera screen was started before the save and not restarted. Still, 445 m within 500
        // and 20 m within 25 give Verified, so the saved values take effect without recreating it.
        Intent verified = scan.scan(CameraActivityTest.PREFIX + "0042");
        assertEquals(VerifiedActivity.class.getName(), verified.getComponent().getClassName());
        assertEquals("Verified. The business information correlate to the QR code is: 10, Downing Street.",
                verified.getStringExtra(VerifiedActivity.INFO_TEXT_MESSAGE));
    }

    @Test
    public void withoutFixCurrentPositionIsUnknown() {
        CameraScan.grantAll();
        // No last fix is set here, so the current position has nothing to show.
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        assertEquals("Current Longitutde: Unknown", text(settings, R.id.currentLongitudeTextView));
        assertEquals("Current Latitude: Unknown", text(settings, R.id.currentLatitudeTextView));
        assertEquals("Current Accuracy: Unknown", text(settings, R.id.currentAccuracyTextView));
    }

    @Test
    public void numberThatDoesNotParseSavesNothingAndLeavingStopsGpsUpdates() {
        CameraScan.grantAll();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        assertEquals(1, shadowOf(CameraScan.locationManager()).getLocationUpdateListeners().size());
        enter(settings, R.id.idEditText, "0042");
        // An empty distance fails to parse just like text would.
        enter(settings, R.id.distanceEditText, "");
        settings.findViewById(R.id.saveButton).performClick();
        assertFalse(settings.isFinishing());
        assertEquals("Longitude, latitude, accuracy and distance must be numbers.", ShadowToast.getTextOfLatestToast());
        // The valid ID was not stored either, so nothing is saved when any number fails.
        assertEquals("0006", new AppPreferences(settings).getString("id"));

        controller.pause().stop().destroy();
        // Destroying the screen removes its GPS listener.
        assertTrue(shadowOf(CameraScan.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Reads a view's text as a plain string for comparison.
     */
    private static String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static void enter(SettingActivity settings, int id, String value) {
        ((EditText) settings.findViewById(id)).setText(value);
    }
}

/*
 * Drives SecureCheck.against inside a Robolectric activity, faking the GPS last known location
 * through the LocationManager shadow. The first test checks the status in the order the checks
 * run: GPS off, no fix, a fix too coarse, then the ids. The second test pins the distance bound.
 * The stored point, accuracy limit and distance bound are AppPreferences values, and the constants
 * equal its default point.
 */
package uk.org.milenor.qrwithgpsdemo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import uk.org.milenor.qrwithgpsdemo.activity.VerifiedActivity;
import uk.org.milenor.qrwithgpsdemo.helper.LocationHelper;
import uk.org.milenor.qrwithgpsdemo.settings.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SecureCheckTest {
    /**
     * At the default point a fix is at zero distance, so only accuracy and id decide the result.
     */
    private static final double LONGITUDE = 114.21647644042969;
    private static final double LATITUDE = 22.3145809173584;

    private Activity activity;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // Granted before the activity is set up so that location reads made in it and in
        // SecureCheck are permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.setupActivity(VerifiedActivity.class);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private SecureCheck checkWithFix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(LONGITUDE);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return new SecureCheck(activity);
    }

    private static ArrayList<String> ids(String... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    @Test
    public void checksGpsThenFixThenAccuracyThenIds() {
        SecureCheck near = checkWithFix(LATITUDE, 10);
        // near was built with GPS on. Switching GPS off afterwards still yields NO_LOCATION, so
        // the provider is checked when against runs, and the dialog it opens is dismissed with its
        // negative button.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(SecureCheck.NO_LOCATION, near.against(ids("0006")).getStatus());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals(SecureCheck.NO_LOCATION, new SecureCheck(activity).against(ids("0006")).getStatus());

        // The default accuracy limit is 75 m: 76 is refused and 75 is accepted.
        assertEquals(SecureCheck.NO_RESULT, checkWithFix(LATITUDE, 76).against(ids("0006")).getStatus());
        assertEquals(SecureCheck.VERIFIED, checkWithFix(LATITUDE, 75).against(ids("0006")).getStatus());
        // Neither id equals the stored 0006.
        assertEquals(SecureCheck.NO_RESULT, near.against(ids("0007", "")).getStatus());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void distanceBoundIsInclusive() {
        // 0.001 degree of latitude is about 111 m (111195 m per degree), inside the default 150 m.
        // distFrom takes longitude before latitude.
        double latitude = LATITUDE + 0.001;
        double distance = LocationHelper.distFrom(LONGITUDE, latitude, LONGITUDE, LATITUDE);
        AppPreferences prefs = new AppPreferences(activity);
        SecureCheck check = checkWithFix(latitude, 10);

        // A bound equal to the distance verifies and one ulp below it refutes, so a fix passes
        // when its distance is at most the bound. In both cases 0006 is picked wherever it sits in
        // the list.
        prefs.putDouble("distance", distance);
        CheckResult verified = check.against(ids("0007", "0006"));
        assertEquals(SecureCheck.VERIFIED, verified.getStatus());
        assertEquals("0006", verified.getId());

        prefs.putDouble("distance", Math.nextDown(distance));
        CheckResult refuted = check.against(ids("0006", "0007"));
        assertEquals(SecureCheck.REFUTED, refuted.getStatus());
        assertEquals("0006", refuted.getId());
        assertEquals("This business is not verified! The business information correlate to the QR code is: "
                + "1, Example Road. Office.", refuted.getMessage());
        assertNull(check.getBuildingLocation("0007"));
    }
}

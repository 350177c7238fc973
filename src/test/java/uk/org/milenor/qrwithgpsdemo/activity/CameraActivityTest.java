/*
 * Robolectric tests of the camera screen, with CameraScan shadowing GLES20 so each read-back frame
 * holds a generated QR code. They cover which result screen a scan opens, given the code's prefix
 * and ID and the GPS fix's accuracy and distance. They also cover tap-to-focus and its drawn
 * square, the permission request, the GPS-off dialog and removal of location updates. Most tests
 * grant all permissions, start the screen with a fix or none, and call CameraScan.scan, which
 * returns the started Intent or null.
 */
package uk.org.milenor.qrwithgpsdemo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import uk.org.milenor.qrwithgpsdemo.R;
import uk.org.milenor.qrwithgpsdemo.camera.CameraGLSurfaceView;
import uk.org.milenor.qrwithgpsdemo.camera.CameraProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScan.class)
public class CameraActivityTest {
    /**
     * A code is this prefix followed by an ID. The screen matches 0006, and 0007 is unknown.
     */
    static final String PREFIX = "wifibyte/secureCheck/";
    /**
     * The stored building position and message, which the settings screen shows as its starting
     * values.
     */
    private static final double LONGITUDE = 114.21647644042969;
    private static final double LATITUDE = 22.3145809173584;
    private static final String MESSAGE = "1, Example Road. Office.";

    @Test
    public void startsWithPreviewAndSettingsMenu() {
        CameraScan.grantAll();
        CameraScan scan = CameraScan.start(null);
        assertTrue(scan.activity.findViewById(R.id.fullscreen_content) instanceof CameraGLSurfaceView);
        Menu menu = new RoboMenu(scan.activity);
        scan.activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
    }

    @Test
    public void scanNearTheBuildingOpensVerified() throws Exception {
        CameraScan.grantAll();
        // The fix is on the building with 10 m accuracy, inside the stored 150 m distance and 75 m
        // accuracy, so the code is verified.
        CameraScan scan = CameraScan.start(CameraScan.fix(LONGITUDE, LATITUDE, 10));
        Intent verified = scan.scan(PREFIX + "0006");
        assertEquals(VerifiedActivity.class.getName(), verified.getComponent().getClassName());
        assertEquals("Verified. The business information correlate to the QR code is: " + MESSAGE,
                verified.getStringExtra(VerifiedActivity.INFO_TEXT_MESSAGE));
    }

    @Test
    public void scanFarFromTheBuildingOpensRefuted() throws Exception {
        CameraScan.grantAll();
        // About 200 m north of the building, with the stored distance 150 m.
        CameraScan scan = CameraScan.start(CameraScan.fix(LONGITUDE, LATITUDE + 0.0018, 10));
        Intent refuted = scan.scan(PREFIX + "0006");
        assertEquals(RefutedActivity.class.getName(), refuted.getComponent().getClassName());
        assertEquals("This business is not verified! The business information correlate to the QR code is: " + MESSAGE,
                refuted.getStringExtra(RefutedActivity.INFO_TEXT_MESSAGE));
    }

    @Test
    public void scanFindingNothingOpensNoScreenAndTakesTheNextSnapshot() throws Exception {
        CameraScan.grantAll();
        CameraScan scan = CameraScan.start(CameraScan.fix(LONGITUDE, LATITUDE, 10));
        // Each of these ends without a result screen, once a second snapshot is read back: no
        // code, a code without the prefix, and an unknown ID.
        assertNull(scan.scan(null));
        assertNull(scan.scan("0006"));
        assertNull(scan.scan(PREFIX + "0007"));

        // An 80 m accuracy is worse than the stored 75 m, so a valid code only raises a toast.
        shadowOf(CameraScan.locationManager()).simulateLocation(CameraScan.fix(LONGITUDE, LATITUDE, 80));
        assertNull(scan.scan(PREFIX + "0006"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Valid code detected but the current accuracy"));
    }

    @Test
    public void scanWithoutFixOpensNoScreen() throws Exception {
        CameraScan.grantAll();
        CameraScan scan = CameraScan.start(null);
        // With no last GPS fix, the check cannot measure a distance and reports by toast instead.
        assertNull(scan.scan(PREFIX + "0006"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Valid code detected but we cannot detect your current location"));
    }

    @Test
    public void tapOnPreviewFocusesThereAndShowsTheArea() {
        CameraScan.grantAll();
        CameraScan scan = CameraScan.start(null);
        View preview = scan.activity.findViewById(R.id.fullscreen_content);
        // A tap at the centre of the preview, so the square spans 50 pixels each way from there.
        int x = preview.getWidth() / 2;
        int y = preview.getHeight() / 2;
        preview.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));

        CameraProvider provider = ReflectionHelpers.getField(scan.activity, "cameraProvider");
        Camera camera = ReflectionHelpers.getField(provider, "camera");
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        // The 100-pixel square about the centre, in -1000..1000 across the preview.
        assertEquals(-100000.0 / preview.getWidth(), area.left, 1);
        // Bottom is h/2 + 50, giving (h/2 + 50) × 2000 / h − 1000 = 100000 / h.
        assertEquals(100000.0 / preview.getHeight(), area.bottom, 1);

        View drawingView = scan.activity.findViewById(R.id.autoFocusDrawingView);
        // x − 50 is on the left edge of the outline, so that pixel is green while it shows.
        assertEquals(Color.GREEN, drawnPixel(drawingView, x - 50, y));
        // After one second the hide runnable has run and cleared the rectangle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Color.TRANSPARENT, drawnPixel(drawingView, x - 50, y));
    }

    /**
     * Renders the view into a fresh bitmap to read back one pixel of what onDraw painted.
     */
    private static int drawnPixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void missingPermissionIsAskedForAndCameraStaysOff() {
        // Only the camera permission is granted, so the screen asks for all three with its request
        // code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraScan scan = CameraScan.start(null);
        ShadowActivity.PermissionsRequest request = shadowOf(scan.activity).getLastRequestedPermission();
        assertEquals(140, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        CameraProvider provider = ReflectionHelpers.getField(scan.activity, "cameraProvider");
        // A null preview size shows the camera was not opened.
        assertNull(provider.getPreviewSize());
    }

    @Test
    public void gpsTurnedOffWhileScanningShowsDialogAndScanningGoesOn() throws Exception {
        CameraScan.grantAll();
        CameraScan scan = CameraScan.start(CameraScan.fix(LONGITUDE, LATITUDE, 10));
        // GPS is turned off after the start, so the dialog comes from the scan, which goes on
        // returning null.
        shadowOf(CameraScan.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertNull(scan.scan(PREFIX + "0006"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work posted by the button click before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closingTheScreenStopsItsGpsUpdates() throws Exception {
        CameraScan.grantAll();
        CameraScan scan = CameraScan.start(null);
        assertEquals(1, shadowOf(CameraScan.locationManager()).getLocationUpdateListeners().size());
        // pausing runs the GL thread, whose frames let the pause go on. After destroy, no location
        // listener is left.
        scan.pausing(() -> scan.controller.pause().stop().destroy());
        assertTrue(shadowOf(CameraScan.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsDialogShowsAgainOnAScreenMadeAnewWhileItShowed() throws Exception {
        CameraScan.grantAll();
        shadowOf(CameraScan.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CameraScan scan = CameraScan.start(null);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // Recreating while the dialog shows must show a new dialog on the new screen.
        scan.pausing(() -> scan.controller.recreate());
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsOffShowsDialogWhoseButtonsOpenSettingsOrClose() {
        CameraScan.grantAll();
        shadowOf(CameraScan.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CameraScan scan = CameraScan.start(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts the system location settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(scan.activity).getNextStartedActivity().getAction());

        // A fresh start with GPS still off shows a new dialog, which the negative button closes.
        CameraScan.start(null);
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != dialog && second.isShowing());
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
    }
}

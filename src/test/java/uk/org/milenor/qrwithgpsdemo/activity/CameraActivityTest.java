package uk.org.milenor.qrwithgpsdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import uk.org.milenor.qrwithgpsdemo.R;
import uk.org.milenor.qrwithgpsdemo.camera.CameraGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScan.class)
public class CameraActivityTest {
    private static final String PREFIX = "wifibyte/secureCheck/";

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
        CameraScan scan = CameraScan.start(CameraScan.fix(114.21647644042969, 22.3145809173584, 10));
        Intent verified = scan.scan(PREFIX + "0006");
        assertNotNull(verified);
        assertEquals(VerifiedActivity.class.getName(), verified.getComponent().getClassName());
        assertEquals("Verified. The business information correlate to the QR code is: 1, Example Road. Office.",
                verified.getStringExtra(VerifiedActivity.INFO_TEXT_MESSAGE));
    }
}

/*
 * Robolectric test of CameraProvider's surface changes with the shadowed camera open. A 700x500
 * surface gets a 640-wide preview size, and a later 300x500 surface gets 320 with the preview
 * running again.
 */
package uk.org.milenor.qrwithgpsdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraProviderTest {

    @Test
    public void surfaceChangeWithTheCameraOpenAppliesTheFittingSizeAndPreviewsAgain() {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        CameraProvider provider = new CameraProvider(RuntimeEnvironment.getApplication(), view, null);
        provider.surfaceChanged(view.getHolder(), 0, 700, 500);
        // The camera field is private, so it is read by reflection to inspect the parameters the
        // provider set.
        Camera camera = ReflectionHelpers.getField(provider, "camera");
        assertEquals(640, camera.getParameters().getPreviewSize().width);

        provider.surfaceChanged(view.getHolder(), 0, 300, 500);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(320, camera.getParameters().getPreviewSize().width);
    }
}

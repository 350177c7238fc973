package uk.org.milenor.qrwithgpsdemo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import uk.org.milenor.qrwithgpsdemo.camera.CameraRenderer;

/**
 * Plays the GL thread and the camera for the camera screen: the read-back returns a frame holding
 * a QR code made here, or a blank one.
 */
@Implements(GLES20.class)
public class CameraScan extends ShadowGLES20 {
    private static volatile String code;
    static final AtomicInteger readBacks = new AtomicInteger();

    ActivityController<CameraActivity> controller;
    CameraActivity activity;
    CameraRenderer renderer;

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        ByteBuffer buffer = (ByteBuffer) pixels;
        BitMatrix matrix = null;
        try {
            matrix = code == null ? null : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                byte value = matrix != null && matrix.get(column, row) ? 0 : (byte) 255;
                buffer.put(value).put(value).put(value).put((byte) 255);
            }
        }
        buffer.rewind();
        readBacks.incrementAndGet();
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static Location fix(double longitude, double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Starts the camera screen with the GPS fix given (null for none), then plays the GL
     * surface's start, which starts the camera.
     */
    static CameraScan start(Location gpsFix) {
        code = null;
        readBacks.set(0);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix);
        CameraScan scan = new CameraScan();
        scan.controller = Robolectric.buildActivity(CameraActivity.class).setup();
        scan.activity = scan.controller.get();
        scan.renderer = ReflectionHelpers.getField(scan.activity, "cameraRenderer");
        scan.renderer.onSurfaceCreated(null, null);
        scan.renderer.onSurfaceChanged(null, 320, 470);
        shadowOf(Looper.getMainLooper()).idle();
        return scan;
    }

    /**
     * Runs a step that pauses the screen while playing the GL thread, whose next frame lets the
     * pause go on.
     */
    void pausing(Runnable step) throws InterruptedException {
        Thread gl = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                renderer.onDrawFrame(null);
            }
        });
        gl.start();
        step.run();
        gl.interrupt();
        gl.join();
    }

    /**
     * Draws frames showing the text as a QR code (null for none) until a snapshot has been
     * analysed: returns the screen that it opened, or null once the next snapshot was taken.
     */
    Intent scan(String text) throws InterruptedException {
        code = text;
        int before = readBacks.get();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            if (readBacks.get() >= before + 2) {
                // The next snapshot's analysis ends here, so that its toast is not left to the
                // next test's main looper.
                CountDownLatch analysed = new CountDownLatch(1);
                AsyncTask.execute(analysed::countDown);
                analysed.await();
                shadowOf(Looper.getMainLooper()).idle();
                return null;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no snapshot was analysed");
    }
}

/*
 * Runs the live camera screen that samples preview frames for QR analysis and then opens a result
 * screen. The renderer reports its surface texture through cameraHandler, which starts the camera
 * and a snapshot timer. The timer asks the renderer for a snapshot only while the canTakePicture
 * gate is open. The snapshot callback passes the scaled frame to QRCodeAnalyzer, and
 * analyzeListener either reopens the gate or posts a launch message back to cameraHandler. onPause
 * tears down the timer and camera and clears cameraStarted, so the next surface texture message
 * starts them again.
 */
package uk.org.milenor.qrwithgpsdemo.activity;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import uk.org.milenor.qrwithgpsdemo.R;
import uk.org.milenor.qrwithgpsdemo.camera.AutoFocusDrawingView;
import uk.org.milenor.qrwithgpsdemo.camera.CameraGLSurfaceView;
import uk.org.milenor.qrwithgpsdemo.camera.CameraProvider;
import uk.org.milenor.qrwithgpsdemo.camera.CameraRenderer;
import uk.org.milenor.qrwithgpsdemo.camera.TakePictureCallback;
import uk.org.milenor.qrwithgpsdemo.core.AnalyzeListener;
import uk.org.milenor.qrwithgpsdemo.core.CheckResult;
import uk.org.milenor.qrwithgpsdemo.core.QRCodeAnalyzer;
import uk.org.milenor.qrwithgpsdemo.core.SecureCheck;
import uk.org.milenor.qrwithgpsdemo.media.SaveImage;
import uk.org.milenor.qrwithgpsdemo.settings.AppPermission;

public class CameraActivity extends AppCompatActivity {
    /**
     * Message codes for cameraHandler. They share its switch with
     * CameraRenderer.MSG_SET_SURFACE_TEXTURE, so all three values must stay distinct.
     */
    public static final int LAUNCH_VERIFIED_ACTIVITY = 90001;
    public static final int LAUNCH_REFUTED_ACTIVITY = 90002;
    public static final String TAG = "CameraActivity";

    private final Handler mHideHandler = new Handler();
    private CameraGLSurfaceView mContentView;
    private CameraRenderer cameraRenderer;
    private CameraProvider cameraProvider;
    /**
     * Set in onResume; startCamera does nothing while this is false.
     */
    private boolean mPermissionsGranted = false;
    private QRCodeAnalyzer qrCodeAnalyzer;
    private static final File OUTPUT_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/QRwithGPSDemo");
    private SaveImage saveImage = new SaveImage(OUTPUT_DIR);
    private Timer takePictureTimer;
    /**
     * Guards canTakePicture, which both the timer thread and the analysis callback read and write.
     */
    private Object takePictureLock = new Object();
    /**
     * The snapshot gate: true means the timer may request the next snapshot. The timer closes it
     * before each request, so at most one snapshot awaits analysis at a time.
     */
    private boolean canTakePicture = true;
    /**
     * Kept from the last MSG_SET_SURFACE_TEXTURE message and handed to the camera when it starts.
     */
    private SurfaceTexture cameraSurfaceTexture = null;
    /**
     * Prevents a second openCamera while the camera is running; onPause clears it.
     */
    private boolean cameraStarted = false;
    /**
     * After a VERIFIED or REFUTED result the snapshot gate stays closed, so no new snapshots are
     * taken until onResume reopens it. Any other status reopens it at once.
     */
    private AnalyzeListener analyzeListener = new AnalyzeListener() {
        @Override
        public void analyzeCallback(CheckResult checkResult) {
            switch (checkResult.getStatus()) {
                case SecureCheck.VERIFIED:
                    cameraHandler.sendMessage(cameraHandler.obtainMessage(LAUNCH_VERIFIED_ACTIVITY, checkResult));
                    break;

                case SecureCheck.REFUTED:
                    cameraHandler.sendMessage(cameraHandler.obtainMessage(LAUNCH_REFUTED_ACTIVITY, checkResult));
                    break;

                default:
                    releaseSnapshotLock();
                    break;
            }
        }
    };
    /**
     * Dispatches on message.what on the main looper; obj carries the SurfaceTexture or the
     * CheckResult, depending on the code.
     */
    private Handler cameraHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Camera surface texture is available
                case CameraRenderer.MSG_SET_SURFACE_TEXTURE:
                    // If permissions are not granted yet, startCamera returns without effect, and
                    // the camera stays off until another surface texture message arrives.
                    cameraSurfaceTexture = (SurfaceTexture) message.obj;
                    startCamera();
                    break;

                case LAUNCH_VERIFIED_ACTIVITY:
                    CheckResult checkResult = (CheckResult) message.obj;
                    Intent verifiedIntent = new Intent(CameraActivity.this, VerifiedActivity.class);
                    verifiedIntent.putExtra(VerifiedActivity.INFO_TEXT_MESSAGE, checkResult.getMessage());
                    startActivity(verifiedIntent);
                    break;

                case LAUNCH_REFUTED_ACTIVITY:
                    Log.i(TAG, "Launching refuted activity");
                    CheckResult checkResult2 = (CheckResult) message.obj;
                    Intent refutedIntent = new Intent(CameraActivity.this, RefutedActivity.class);
                    refutedIntent.putExtra(RefutedActivity.INFO_TEXT_MESSAGE, checkResult2.getMessage());
                    startActivity(refutedIntent);
                    Log.i(TAG, "Refuted activity launched");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // The renderer gets cameraHandler so it can post MSG_SET_SURFACE_TEXTURE back to this
        // activity.
        cameraRenderer = new CameraRenderer(cameraHandler);
        mContentView = (CameraGLSurfaceView) findViewById(R.id.fullscreen_content);
        // Requests an OpenGL ES 2.0 context; a GLSurfaceView needs this before setRenderer.
        mContentView.setEGLContextClientVersion(2);
        mContentView.setRenderer(cameraRenderer);
        qrCodeAnalyzer = new QRCodeAnalyzer(this, analyzeListener);

        cameraProvider = new CameraProvider(this);

        AutoFocusDrawingView autoFocusDrawingView = (AutoFocusDrawingView) findViewById(R.id.autoFocusDrawingView);

        mContentView.setListener(cameraProvider);
        mContentView.setDrawingView(autoFocusDrawingView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settingIntent = new Intent(this, SettingActivity.class);
                startActivity(settingIntent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mContentView.onResume();
        // Runtime permission checks exist only from Android M on, so older versions count as
        // granted; on M and later, AppPermission.check decides.
        mPermissionsGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissionsGranted = AppPermission.check(this);
        }

        // Reopens the snapshot gate that a VERIFIED or REFUTED result left closed before a result
        // screen was launched.
        releaseSnapshotLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is cancelled before the camera stops, so no more snapshot requests reach a
        // stopped camera; startCamera makes a new Timer on the next start.
        if (takePictureTimer != null) {
            takePictureTimer.cancel();
            takePictureTimer = null;
        }
        cameraProvider.stopCamera();
        cameraRenderer.notifyPausing();
        mContentView.onPause();
        // Cleared so that the first MSG_SET_SURFACE_TEXTURE after resuming opens the camera again.
        cameraStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The analyzer's location updates end here, on destroy, not on pause.
        qrCodeAnalyzer.stopLocationUpdates();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Reopens the gate under takePictureLock so the change is seen by the timer thread.
     */
    private void releaseSnapshotLock() {
        synchronized (takePictureLock) {
            canTakePicture = true;
        }
    }

    private void startCamera() {
        if (mPermissionsGranted) {
            if (!cameraStarted) {
                cameraStarted = true;
                cameraProvider.openCamera();
                // The preview size is read after openCamera and given to the renderer before the
                // preview starts.
                Camera.Size previewSize = cameraProvider.getPreviewSize();
                cameraRenderer.setCameraPreviewSize(previewSize.width, previewSize.height);
                cameraProvider.startCamera(cameraSurfaceTexture);

                // Create a callback. Passes the content of the picture to QRCodeAnalyzer for analysis.
                int width;
                int height;
                // Snapshot size: the longer preview side is scaled to 560, and the other side is
                // scaled by the same ratio and truncated. For 1280x720 the ratio is 560/1280 =
                // 0.4375, which gives 560x315; a 720x1280 preview gives 315x560. A square preview
                // takes the else branch and becomes 560x560.
                int widerSize = 560;
                if (previewSize.width > previewSize.height) {
                    width = widerSize;
                    float ratio = (float) widerSize / (float) previewSize.width;
                    height = (int) (previewSize.height * ratio);
                } else {
                    float ratio = (float) widerSize / (float) previewSize.height;
                    width = (int) (previewSize.width * ratio);
                    height = widerSize;
                }
                TakePictureCallback takePictureCallback = new TakePictureCallback(width, height) {
                    @Override
                    public void callback(ByteBuffer data, int imageWidth, int imageHeight) {
                        // Each frame goes to the analyzer with its size. The result comes back
                        // through analyzeListener, which decides whether the gate reopens.
                        qrCodeAnalyzer.analyze(data, imageWidth, imageHeight, "wifibyte/secureCheck/");
                    }
                };
                cameraRenderer.setTakePictureCallback(takePictureCallback);

                takePictureTimer = new Timer();
                // Runs on the Timer's own thread, first after 100 ms and then every 200 ms. A tick
                // that finds the gate closed does nothing, so snapshots come no faster than
                // analysis finishes.
                takePictureTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (takePictureLock) {
                            if (canTakePicture) {
                                canTakePicture = false;
                                cameraRenderer.takePicture();
                            }
                        }
                    }
                }, 100, 200);
            }
        }
    }
}

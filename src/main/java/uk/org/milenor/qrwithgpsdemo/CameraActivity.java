/*
 * Full-screen camera screen that takes a still picture every second, looks for QR codes in it and
 * passes the IDs found to SecureCheck. A verified or refuted result opens the matching screen. The
 * timer thread and the picture callback share canTakeSnapshot under takeSnapshotLock, so at most
 * one picture is in flight. The flag goes false before each shot and true again once the image is
 * analysed. onResume checks permissions and then posts the camera start 100 ms later. onPause
 * cancels that start, stops the timer and releases the camera.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import uk.org.milenor.qrwithgpsdemo.camera.AutoFocusDrawingView;
import uk.org.milenor.qrwithgpsdemo.core.CheckResult;

public class CameraActivity extends AppCompatActivity {
    /**
     * Folder under the public DCIM directory, handed to SaveImage.
     */
    private static final File OUTPUT_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/QRwithGPSDemo");
    private PreviewSurfaceView mContentView;
    private final Handler mStartCameraHandler = new Handler();
    /**
     * Set in onResume. Below Android M permissions are granted at install, so it is simply true
     * there.
     */
    private boolean mPermissionsGranted = false;
    /**
     * A new Timer is made on each start because a cancelled Timer cannot be scheduled again.
     */
    private Timer snapshotTimer;
    private QRCodeAnalyzer qrCodeAnalyzer;
    private SecureCheck secureCheck;
    private CameraProvider cameraProvider;
    /**
     * Runs on the main thread through mStartCameraHandler. It opens the camera and starts the
     * snapshot timer.
     */
    private final Runnable mStartCameraRunnable = new Runnable() {
        @Override
        public void run() {
            cameraProvider.startCamera();
            snapshotTimer = new Timer();
            // The first shot comes after 1000 ms, then one every 1000 ms. It runs on the timer's
            // own thread, hence the lock.
            snapshotTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    synchronized(takeSnapshotLock) {
                        // If the previous picture is still being analysed, the flag is false and
                        // this tick is skipped.
                        if (canTakeSnapshot){
                            canTakeSnapshot = false;
                            cameraProvider.takePicture();
                        }
                    }
                }},1000,1000);
        }
    };
    private SaveImage saveImage = new SaveImage(OUTPUT_DIR);
    private Object takeSnapshotLock = new Object();
    /**
     * True means no picture is pending. Only the timer task sets it false, and releaseSnapshotLock
     * sets it true.
     */
    private boolean canTakeSnapshot = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mContentView = (PreviewSurfaceView) findViewById(R.id.fullscreen_content);
        qrCodeAnalyzer = new QRCodeAnalyzer(this);
        secureCheck = new SecureCheck(this);
        Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bitmap = BitmapHelper.decodeByteArray(data);
                // Taking a picture stops the camera preview, so it is restarted before the slower
                // analysis.
                cameraProvider.startPreview();
                analyzeImage(bitmap);
            }
        };
        // The provider registers itself as the preview surface's callback, so surface size changes
        // reach it.
        cameraProvider = new CameraProvider(this, mContentView, jpegCallback);

        AutoFocusDrawingView autoFocusDrawingView = (AutoFocusDrawingView)
                findViewById(R.id.autoFocusDrawingView);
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
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_settings:
                // The settings item opens SettingActivity; every other item goes to the
                // superclass.
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mPermissionsGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.mPermissionsGranted = AppPermission.check(this);
        }
        if (this.mPermissionsGranted) {
            // The short delay goes through the handler, so onPause can still cancel it.
            delayedStartCamera(100);
        }
        // A picture cut off by a pause never reaches analyzeImage. Resetting here keeps the flag
        // from staying false and stopping all shots.
        releaseSnapshotLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A start still queued by onResume would open the camera and a timer after the pause.
        mStartCameraHandler.removeCallbacks(mStartCameraRunnable);
        if (snapshotTimer != null) {
            snapshotTimer.cancel();
        }
        // Releases the camera so it can be opened again on the next resume.
        cameraProvider.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates are stopped only here, so they keep running while the activity is
        // paused.
        secureCheck.stopLocationUpdates();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void delayedStartCamera(int delayMillis) {
        // Removing first keeps at most one start queued when onResume runs several times.
        mStartCameraHandler.removeCallbacks(mStartCameraRunnable);
        mStartCameraHandler.postDelayed(mStartCameraRunnable, delayMillis);
    }

    private void analyzeImage(Bitmap bitmap) {
        SparseArray<Barcode> codes = qrCodeAnalyzer.detect(bitmap);
        // Detection has finished with the bitmap, so it is freed here; the Barcode results do not
        // use it.
        bitmap.recycle();
        // detect() returns null when the detector is not operational
        if (codes == null || codes.size() == 0) {
            releaseSnapshotLock();
        }
        else {
            // Keeps only codes that begin with the prefix, with the prefix removed, e.g.
            // "wifibyte/secureCheck/0006" gives "0006".
            ArrayList<String> secureCheckIDs = qrCodeAnalyzer.filter(codes, "wifibyte/secureCheck/");
            CheckResult result = secureCheck.against(secureCheckIDs);
            // VERIFIED opens the verified screen and REFUTED the refuted one. Any other status just
            // resumes scanning.
            switch (result.getStatus()) {
                case SecureCheck.VERIFIED:
                    Intent intentVerified= new Intent(this, VerifiedActivity.class);
                    intentVerified.putExtra(VerifiedActivity.INFO_TEXT_MESSAGE, result.getMessage());
                    startActivity(intentVerified);
                    break;
                case SecureCheck.REFUTED:
                    Intent intentRefuted= new Intent(this, RefutedActivity.class);
                    intentRefuted.putExtra(RefutedActivity.INFO_TEXT_MESSAGE, result.getMessage());
                    startActivity(intentRefuted);
                    break;
                default:
                    break;
            }
            // Released in both branches, so scanning goes on. When another screen opens, the
            // resulting pause stops the timer.
            releaseSnapshotLock();
        }
    }

    private void releaseSnapshotLock() {
        synchronized (takeSnapshotLock) {
            canTakeSnapshot = true;
        }
    }
}

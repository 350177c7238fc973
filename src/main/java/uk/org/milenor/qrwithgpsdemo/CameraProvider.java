/*
 * Wraps the legacy android.hardware.Camera for one preview surface. It opens the default camera
 * and picks the highest frame rate. It picks the largest preview and smallest picture size whose
 * width/height ratio equals the screen's height/width, and rotates the preview 90 degrees. camera
 * is null while closed, and previewRunning tracks whether the preview is live. takePicture sends
 * the JPEG to the caller's callback and stops the preview, so the caller must call startPreview.
 * takePicture and doTouchFocus need the camera open. doTouchFocus sets focus and metering areas
 * from a touch rectangle.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class CameraProvider implements SurfaceHolder.Callback{
    private static final String TAG = "Camera Provider";
    /**
     * Checked by stopPreview so the camera's stopPreview runs only on a live preview.
     */
    private boolean previewRunning = false;
    /**
     * Height over width, e.g. 1920 by 1080 gives about 1.778. A camera size of 1920x1080 then
     * matches, since sizes are given in landscape.
     */
    private float screenRatio;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private Camera camera;
    private Camera.ShutterCallback shutterCallback;
    private Camera.PictureCallback rawCallback;
    private Camera.PictureCallback jpegCallback;
    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){
        public void onAutoFocus(boolean autoFocusSuccess, Camera focusedCamera) {
            // Only a successful focus is followed by cancelAutoFocus on the open camera.
            if (autoFocusSuccess)
                camera.cancelAutoFocus();
        }};


    public CameraProvider(Context ctx, SurfaceView surfaceView, Camera.PictureCallback jpegCallback){
        this.surfaceView = surfaceView;

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Read once, so a later change in display metrics is not seen by isSameRatio.
        screenRatio = (float) metrics.heightPixels / metrics.widthPixels;

        // Empty callbacks, passed to takePicture alongside the JPEG callback.
        shutterCallback = new Camera.ShutterCallback(){
            public void onShutter(){
                //Place-Holder
            }};
        rawCallback = new Camera.PictureCallback(){
            public void onPictureTaken(byte[] bytes, Camera camera){
                //Place-Holder
            }};
        this.jpegCallback = jpegCallback;


    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.
        if (camera == null){
            startCamera();
        }else{
            stopPreview();
        }

        if (camera != null) {
            Camera.Parameters param = camera.getParameters();
            Camera.Size optimalPreviewSize = getOptimalPreviewSize(param.getSupportedPreviewSizes(), width, height);
            if(optimalPreviewSize != null) {
                param.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
            }
            // The new size is applied with the preview stopped, and the preview is started again.
            stopPreview();
            camera.setParameters(param);
            startPreview();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}


    /**
     * Does nothing if the camera is already open. If opening fails the error is logged and camera
     * stays null, so startPreview and stopCamera do nothing.
     */
    public void startCamera(){
        if (camera == null) {
            try {
                camera = Camera.open();
            }catch(RuntimeException e){
                Log.e(TAG, "init_camera: " + e);
                return;
            }
            Camera.Parameters param = camera.getParameters();
            // Example: ranges {15000, 30000} and {30000, 30000} give 30.
            int max_fps = getMaxFps(param.getSupportedPreviewFpsRange());

            // If no size matches the screen ratio, the first size in each list is used.
            Camera.Size picture_size = getMinSize(param.getSupportedPictureSizes());
            Camera.Size preview_size = getMaxSize(param.getSupportedPreviewSizes());

            param.setPreviewFrameRate(max_fps);
            param.setPreviewSize(preview_size.width, preview_size.height);
            param.setPictureSize(picture_size.width, picture_size.height);
            param.setPictureFormat(ImageFormat.JPEG);
            camera.setParameters(param);
            // Rotates only the on-screen preview; the JPEG bytes given to the picture callback
            // keep the sensor's orientation.
            camera.setDisplayOrientation(90);

            try {
                camera.setPreviewDisplay(surfaceHolder);
                startPreview();
                Log.i(TAG, "Start camera preview");
            } catch (Exception e) {
                Log.e(TAG, "init_camera: " + e);
                return;
            }
        }
    }

    public void stopCamera(){
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview(){
        // Opens the camera first if it is not open yet. Nothing starts if it cannot be opened.
        startCamera();
        if (camera == null) return;
        camera.startPreview();
        previewRunning = true;
    }

    public void stopPreview(){
        if (previewRunning) {
            camera.stopPreview();
            previewRunning = false;
        }
    }

    public void takePicture(){
        // The camera stops its preview when a picture is taken, so the flag is cleared to match.
        // The camera must be open.
        camera.takePicture(shutterCallback, rawCallback, jpegCallback);
        previewRunning = false;
    }

    /**
     * The rectangle uses Camera.Area coordinates, -1000 to 1000 on each axis, with the highest
     * weight, 1000. A closed camera or areas the device rejects make it throw; the exception is
     * logged and caught.
     */
    public void doTouchFocus(final Rect tfocusRect) {
        try {
            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            Camera.Area focusArea = new Camera.Area(tfocusRect, 1000);
            focusList.add(focusArea);

            Camera.Parameters param = camera.getParameters();
            param.setFocusAreas(focusList);
            param.setMeteringAreas(focusList);
            camera.setParameters(param);

            camera.autoFocus(myAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Unable to autofocus");
        }
    }

    private int getMaxFps(List<int[]> fps_range){
        int max_fps = 0;
        for (int i = 0; i < fps_range.size(); i++) {
            int[] value = fps_range.get(i);
            if (value[1] > max_fps) {
                max_fps = value[1];
            }
        }
        // Fps ranges are scaled by 1000, so 30000 becomes 30 frames per second.
        return (int)(max_fps * 0.001);
    }

    private Camera.Size getMinSize(List<Camera.Size> sizes) {
        Camera.Size min = sizes.get(0);
        int mini;
        int size_resolution;
        // A first entry of the wrong ratio starts at Integer.MAX_VALUE, so any matching size
        // replaces it. Example: screen ratio 1.5 and sizes 640x480, 1440x960, 720x480 give
        // 720x480.
        if (isSameRatio(min.width, min.height)) {
            mini = min.width * min.height;
        }else{
            mini = Integer.MAX_VALUE;
        }

        Camera.Size size;
        for (int i = 1; i < sizes.size(); i++) {
            size = sizes.get(i);
            if (isSameRatio(size.width, size.height)) {
                size_resolution = size.width * size.height;
                if (size_resolution < mini) {
                    mini = size_resolution;
                    min = size;
                }
            }
        }
        return min;
    }

    private Camera.Size getMaxSize(List<Camera.Size> sizes) {
        Camera.Size max = sizes.get(0);
        int maxi;
        int size_resolution;
        // Like getMinSize but starting from 0, so the largest matching area wins and the first
        // entry is the fallback.
        if (isSameRatio(max.width, max.height)) {
            maxi = max.width * max.height;
        }else{
            maxi = 0;
        }

        Camera.Size size;
        for (int i = 1; i < sizes.size(); i++) {
            size = sizes.get(i);
            if (isSameRatio(size.width, size.height)) {
                size_resolution = size.width * size.height;
                if (size_resolution > maxi) {
                    maxi = size_resolution;
                    max = size;
                }
            }
        }
        return max;
    }

    private boolean isSameRatio(int width, int height){
        float ratio = (float) width / height;
        // Exact float equality, so only sizes whose division gives exactly the same float match.
        return ratio == screenRatio;
    }

    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        //The height and width in parameter should take into account the orientation
        Camera.Size optimalSize = null;

        // Pick the largest size that fits within the surface
        for (Camera.Size size : sizes) {
            // A size fits if it lies within the surface either way round. Example: surface
            // 1080x1920 accepts 1920x1080 but rejects 2560x1440.
            if((size.width <= w && size.height <= h)||(size.height <= w && size.width <= h)) {  //Avoid oversize preview
                if (optimalSize == null) {
                    optimalSize = size;
                } else {
                    int resultArea = optimalSize.width * optimalSize.height;
                    int newArea = size.width * size.height;
                    if (newArea > resultArea) optimalSize = size;
                }
            }
        }
        // Null when no size fits; surfaceChanged then keeps the current preview size.
        return optimalSize;
    }
}

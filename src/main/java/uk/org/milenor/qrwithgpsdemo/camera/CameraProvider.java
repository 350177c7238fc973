/*
 * Wraps the legacy android.hardware.Camera. Opening it sets the highest supported preview frame
 * rate and, among sizes whose width/height equals the screen's height/width, the largest preview
 * size and the smallest JPEG picture size. It then rotates the display by 90 degrees. Preview
 * output goes to either a SurfaceHolder or a SurfaceTexture, and the one in use is remembered so
 * surfaceChanged can reopen the camera and reattach it after stopCamera released it. openCamera
 * must succeed first, because startPreview and stopPreview use the camera field without a null
 * check.
 */
package uk.org.milenor.qrwithgpsdemo.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Size;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class CameraProvider  {

	private static final String TAG = "Camera Provider";

    private SurfaceHolder surfaceHolder = null;
    private SurfaceTexture surfaceTexture = null;

	private Camera camera;
	private Size previewSize;
    private Size pictureSize;
	private float screenRatio;

	/**
	 * The provider's current camera field is cancelled, not the camera passed in; a failed focus
	 * is left as is.
	 */
	private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){
	    
		public void onAutoFocus(boolean autoFocusSuccess, Camera focusedCamera) {
	        if (autoFocusSuccess) {
	          camera.cancelAutoFocus();
	       }
	     }
	};
	
	/**
	 * The ratio is height over width, so a portrait screen 1080 wide and 1920 tall gives about
	 * 1.778, which matches camera sizes listed landscape such as 1920x1080.
	 */
	public CameraProvider(Context context) {
        DisplayMetrics screenMetrics = context.getResources().getDisplayMetrics();
        screenRatio = (float) screenMetrics.heightPixels / screenMetrics.widthPixels;
	}

    /**
     * Does nothing if a camera is already open. If Camera.open throws, for example because another
     * app holds the camera, the error is logged and the field stays null.
     */
    public void openCamera() {
		if (camera == null){

			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				Log.e(TAG, "init_camera: " + e);
				return;
			}

			Camera.Parameters param = camera.getParameters();
			int maxFps = getMaxFps(param.getSupportedPreviewFpsRange());
			pictureSize = getMinSize(param.getSupportedPictureSizes());
			// Either size falls back to the first listed entry when no size has the screen's
			// ratio.
			previewSize = getMaxSize(param.getSupportedPreviewSizes());
			param.setPreviewFrameRate(maxFps);
			param.setPreviewSize(previewSize.width, previewSize.height);
            param.setPictureSize(pictureSize.width, pictureSize.height);
            param.setPictureFormat(ImageFormat.JPEG);
			this.camera.setParameters(param);
			// This 90 degree rotation pairs with the swapped ratio used in isSameRatio.
			camera.setDisplayOrientation(90);
		}
	}

    /**
     * The holder is stored only after preview starts, so a failing call keeps any earlier holder;
     * every exception, including one from a null camera, is logged and swallowed.
     */
    public void startCamera(SurfaceHolder surfaceHolder) {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            startPreview();
            this.surfaceHolder = surfaceHolder;

        } catch (Exception e) {
            Log.e(TAG, "init_camera: " + e);
            return;
        }
    }

    public void startCamera(SurfaceTexture surfaceTexture) {
        try {
            camera.setPreviewTexture(surfaceTexture);
            startPreview();
            this.surfaceTexture = surfaceTexture;

        } catch (Exception e) {
            Log.e(TAG, "init_camera: " + e);
            return;
        }
    }

    /**
     * Nulling the field lets openCamera run again later, and the stored holder or texture is kept
     * for surfaceChanged to reattach.
     */
    public void stopCamera() {
        if (camera != null){
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        this.camera.startPreview();
    }


	public void stopPreview() {
		this.camera.stopPreview();
	}


    public Size getPreviewSize() {
        return previewSize;
    }

    public Size getPictureSize() {
        return pictureSize;
    }
	
	/**
	 * Weight 1000 is the highest allowed, and the rect must be in the camera's -1000 to 1000 area
	 * coordinates; the same list sets both focus and metering.
	 */
	public void doTouchFocus(final Rect tfocusRect){
    	
    	try {
    		List<Area> focusList = new ArrayList<Area>();
    		Area focusArea = new Area(tfocusRect, 1000);
    		focusList.add(focusArea);
    		
    		Camera.Parameters p = camera.getParameters();
    		p.setFocusAreas(focusList);
    		p.setMeteringAreas(focusList);
    		
    		camera.setParameters(p);      		
    		camera.autoFocus(myAutoFocusCallback);
    		
    		} catch (Exception e) {
    			e.printStackTrace();
    			Log.i(TAG, "Unable to autofocus");
    		}
    	}

	/*
    Private functions
     */
	private int getMaxFps(List<int[]> fpsRange){
		int maxFps = 0;
		
		// Range values are in thousandths of a frame per second, so a top value of 30000 gives 30;
		// an empty list gives 0.
		for (int i=0; i < fpsRange.size(); i++){
			int[] supportedFps = fpsRange.get(i);
			
	        if (supportedFps[1] > maxFps)
	        	maxFps = supportedFps[1];
        }
		
		return (int) (maxFps * 0.001);
	}

	private Size getMinSize(List<Size> sizes) {
		Size minSize = sizes.get(0);
        // Starting at MAX_VALUE when the first entry has another ratio lets any matching entry
        // replace it; if none matches, the first entry is returned anyway.
        int minRes = isSameRatio(minSize.width, minSize.height) ? (minSize.width * minSize.height) :  Integer.MAX_VALUE;

        for (int i = 1; i < sizes.size(); i++) {
            Size size = sizes.get(i);

            if (isSameRatio(size.width, size.height)) {
                int res = size.width * size.height;

                if (res < minRes) {
                    minRes = res;
                    minSize = size;
                }
            }
        }

        return minSize;
	}

    private Size getMaxSize(List<Size> sizes) {
        Size maxSize = sizes.get(0);
        // Starting at 0 mirrors getMinSize, so any matching entry beats a first entry with the
        // wrong ratio.
        int maxRes = isSameRatio(maxSize.width, maxSize.height) ? (maxSize.width * maxSize.height) :  0;

        for (int i = 1; i < sizes.size(); i++) {
            Size size = sizes.get(i);

            if (isSameRatio(size.width, size.height)) {
                int res = size.width * size.height;

                if (res > maxRes) {
                    maxRes = res;
                    maxSize = size;
                }
            }
        }

        return maxSize;
    }

    private boolean isSameRatio(int width, int height) {
        float ratio = width / (float) height;
        // The comparison is exact float equality: 1280x720 and 1920x1080 are both 16/9 and divide
        // to the same float, while 1280x768 does not match.
        return ratio == screenRatio;
    }

    /**
     * Returns the largest-area size that fits within w by h in either orientation, or null when
     * none fits; with w 1080 and h 1920, the size 1920x1080 fits rotated.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        Size optimalSize = null;

        for (Size size : sizes) {
            if ((size.width <= w && size.height <= h) || (size.height <= w && size.width <= h)) {
                if (optimalSize == null) {
                    optimalSize = size;
                } else {
                    int resultArea = optimalSize.width * optimalSize.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) {
                        optimalSize = size;
                    }
                }
            }
        }

        return optimalSize;
    }

    // Surface Callbacks
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        // After a release the camera is reopened and attached to whichever target was stored;
        // otherwise the running preview is stopped.
        if (camera == null) {
            openCamera();
            if (surfaceHolder != null) {
                startCamera(surfaceHolder);
            }
            if (surfaceTexture != null) {
                startCamera(surfaceTexture);
            }
        } else {
            stopPreview();
        }

        // Picks the largest supported preview size that fits the new surface dimensions.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> list = parameters.getSupportedPreviewSizes();
            Size optimalPreviewSize = getOptimalPreviewSize(list, width, height);

            if (optimalPreviewSize != null) {
                parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}

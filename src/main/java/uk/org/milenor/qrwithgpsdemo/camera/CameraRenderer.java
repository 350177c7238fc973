package uk.org.milenor.qrwithgpsdemo.camera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRenderer implements GLSurfaceView.Renderer {

// Recording status

    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;

    private final float[] mSTMatrix = new float[16];
    private int mTextureId;

    private boolean mIncomingSizeUpdated;
    private int mIncomingWidth;
    private int mIncomingHeight;
    private int mRecordingStatus;
    private boolean mRecordingEnabled; // Can we start recording

    private boolean takePicture = false;
    private TakePictureCallback takePictureCallback = null;
    ByteBuffer pixelBuffer;
    /**
     * Monitor for the pause handshake. notifyPausing waits on it, and onDrawFrame notifies it.
     */
    private Object waitToPause = new Object();
    private boolean startToPause = false;

    private Handler handler;



    private static final String TAG = "CameraRenderer";

// Width of the surface

    private int surfaceWidth;
    private int surfaceHeight;

    private int pictureWidth;
    private int pictureHeight;

    private int mFrameCount;

    // FullFrameRect used to render the video frames
    private FullFrameRect mFullScreen;

    private SurfaceTexture mSurfaceTexture;


    public static final int MSG_SET_SURFACE_TEXTURE = 50300;
    public static final int MSG_NEW_PICTURE = 50305;


    /**
     * Runs on the main thread, so the picture callback never runs on the GL thread. It reads the
     * shared pixelBuffer and picture size.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case MSG_NEW_PICTURE:
                    takePictureCallback.callback(pixelBuffer, pictureWidth, pictureHeight);
                    break;
                default:
                    break;
            }
        }
    };

    public CameraRenderer(Handler handler) {
        mTextureId = -1;
        mRecordingStatus = -1;
        mRecordingEnabled = false;

        mFrameCount = -1;

        mIncomingSizeUpdated = false;
        mIncomingWidth = mIncomingHeight = -1;

        this.handler = handler;
    }

    /**
     * Notifies the renderer thread that the activity is pausing.
     * <p>
     * Waits for the renderer thread, then releases the surface texture and screen.
     */
    public void notifyPausing() {

        // Set before waiting so the next onDrawFrame notifies and returns without drawing. Release
        // then happens only after the GL thread has finished its current frame.
        startToPause = true;

        synchronized (waitToPause) {
            try {
                // An interrupt ends the wait early, and release goes ahead anyway.
                waitToPause.wait();
            } catch (InterruptedException e) {
            }
        }

        if (mSurfaceTexture != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);     // assume the GLSurfaceView EGL context is about
            mFullScreen = null;             //  to be destroyed
        }
        // Negative sizes make onDrawFrame skip drawing until setCameraPreviewSize runs again.
        mIncomingWidth = mIncomingHeight = -1;

        startToPause = false;
    }

    /**
     * Records the size of the incoming camera preview frames.
     * <p>
     * It's not clear whether this is guaranteed to execute before or after onSurfaceCreated(),
     * so we assume it could be either.
     */
    public void setCameraPreviewSize(int width, int height) {
        Log.d(TAG, "setCameraPreviewSize");
        mIncomingWidth = width;
        mIncomingHeight = height;
        mIncomingSizeUpdated = true;
    }

    /**
     * Initiate taking still picture.
     */
    public boolean takePicture() {
        // Returns false while a capture is pending. onDrawFrame clears the flag after reading the
        // pixels back.
        boolean ret = true;
        if (takePicture)
            ret = false;
        else
            takePicture = true;
        return ret;
    }

    public void setTakePictureCallback(TakePictureCallback pictureCallback) {
        int picWidth = pictureCallback.getWidth();
        int picHeight = pictureCallback.getHeight();
        takePictureCallback = pictureCallback;

        pictureWidth = picWidth;
        pictureHeight = picHeight;

        Log.d(TAG, "Surface size: (" + surfaceWidth + "," + surfaceHeight +")");
        Log.d(TAG, "Picture size: (" + picWidth + ", " + picHeight + ")");

// Match the picture orientation to the surface orientation

        if (surfaceWidth > surfaceHeight) {
            if (picWidth < picHeight) {
                pictureWidth = picHeight;
                pictureHeight = picWidth;
            }
        } else {
            if (picWidth > picHeight) {
                pictureWidth = picHeight;
                pictureHeight = picWidth;
            }
        }

// Allocate the bit map

        pixelBuffer = ByteBuffer.allocateDirect(pictureWidth * pictureHeight * 4);	// *4 for RGBA

        pixelBuffer.order(ByteOrder.nativeOrder());

        Log.d(TAG, "onSurfaceChanged, picture " + pictureWidth + "x" + pictureHeight);
    }

// Called when the surface is created or recreated

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        createScreenAndTexture();
    }

    /**
     * Handles changes to the size of the underlying surface: records the new size
     * and makes sure the screen and texture exist.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {

        surfaceWidth = width;
        surfaceHeight = height;

        createScreenAndTexture();
    }

    private void createScreenAndTexture() {

        // Create the full-screen rect and the surface texture if missing, then hand the
        // surface texture over to the handler.

        if(mFullScreen == null)
            mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));

        if(mSurfaceTexture == null) {
            mTextureId = mFullScreen.createTextureObject();
            mSurfaceTexture = new SurfaceTexture(mTextureId);
        }

        // Resent on every create or size change, even when the texture already existed.
        handler.sendMessage(handler.obtainMessage(MSG_SET_SURFACE_TEXTURE, mSurfaceTexture));
    }



    @Override
    public void onDrawFrame(GL10 unused) {

        // While pausing, notify the waiting thread and skip drawing.
        if(startToPause) {
            synchronized (waitToPause) {
                waitToPause.notify();
            }

            return;
        }

        // If there's not enough information to draw, just ignore for the moment

        if(mFullScreen == null || mSurfaceTexture == null)
            return;


        // Must run on the GL thread that owns the texture. It latches the newest camera frame.
        mSurfaceTexture.updateTexImage();

        if(mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // Texture size isn't set yet; skip drawing until it is.
            Log.i(TAG, "Drawing before incoming texture size set; skipping");
            return;
        }

        // The texture size is pushed to the program only when it has changed.
        if (mIncomingSizeUpdated) {
            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
            mIncomingSizeUpdated = false;

        }

        // Draw the video frame.
        mSurfaceTexture.getTransformMatrix(mSTMatrix);

// -------------------------------------------------------------------------------------------------
// Take the GL picture
// -------------------------------------------------------------------------------------------------

        if (takePicture) {
            // The frame is first drawn at picture size into the lower-left corner of the surface
            // and read back from there. Rows come back bottom-up, as glReadPixels starts at the
            // bottom-left.
            GLES20.glViewport(0, 0, pictureWidth, pictureHeight);
            mFullScreen.drawFrame(mTextureId, mSTMatrix);

            // Ensures drawing is complete before readback. rewind makes the read start at position
            // 0.
            GLES20.glFinish();
            pixelBuffer.rewind();

            GLES20.glReadPixels(0, 0, pictureWidth, pictureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

            mHandler.sendEmptyMessage(MSG_NEW_PICTURE);

            takePicture = false;
        }

        // Restore the surface viewport and draw the visible frame, which covers the capture
        // drawing.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        mFullScreen.drawFrame(mTextureId, mSTMatrix);

        // Notify after every frame so a pausing thread waits for at most one frame.
        synchronized (waitToPause) {
            waitToPause.notify();
        }

    }

}

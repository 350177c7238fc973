package uk.org.milenor.qrwithgpsdemo.camera;

import java.nio.ByteBuffer;

/**
 * Asks CameraRenderer for a picture of the given size, and receives its RGBA pixels.
 */
public abstract class TakePictureCallback {
    private int width;
    private int height;

    public TakePictureCallback(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Called on the main thread with the pixels read back, rows bottom-up.
     */
    public abstract void callback(ByteBuffer data, int imageWidth, int imageHeight);
}

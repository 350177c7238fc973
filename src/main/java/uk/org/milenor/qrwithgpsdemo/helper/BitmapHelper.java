/*
 * Builds Bitmaps from byte data, either compressed image bytes through BitmapFactory or raw pixels
 * copied into a new ARGB_8888 bitmap, and can scale the result to a given width while keeping its
 * aspect ratio.
 */
package uk.org.milenor.qrwithgpsdemo.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

public class BitmapHelper {
    public static final String TAG = "Bitmap Helper";

    public BitmapHelper() {
        //Default constructor
    }

    public static Bitmap decodeByteArray(byte[] byteArray) {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    public static Bitmap createScaledBitmap(byte[] byteArray, int scaledWidth) {
        Bitmap origin = BitmapHelper.decodeByteArray(byteArray);
        return BitmapHelper.createScaledBitmap(origin, scaledWidth);
    }

    /**
     * Raw pixels: the array must hold width*height*4 bytes in ARGB_8888 layout, or the copy
     * throws; here the exception is not caught.
     */
    public static Bitmap decodeByteArray(byte[] byteArray, int width, int height) {
        Bitmap myBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        myBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(byteArray));
        return myBitmap;
    }

    /**
     * Same as the array form, but a buffer too short for width*height*4 bytes yields null instead
     * of an exception.
     */
    public static Bitmap decodeByteArray(ByteBuffer b, int width, int height) {
        Bitmap myBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        try {
            myBitmap.copyPixelsFromBuffer(b);
        }
        catch (Exception e) {
            myBitmap = null;
        }

        return myBitmap;
    }

    public static Bitmap createScaledBitmap(byte[] byteArray, int width, int height,
                                            int scaledWidth) {
        Bitmap origin = BitmapHelper.decodeByteArray(byteArray, width, height);
        return BitmapHelper.createScaledBitmap(origin, scaledWidth);
    }

    private static Bitmap createScaledBitmap(Bitmap origin, int scaledWidth) {
        // Height follows the width ratio and is truncated, e.g. 640x480 scaled to width 320 gives
        // 0.5 and height 240.
        float percent = (float) scaledWidth / origin.getWidth();
        int scaledHeight = (int) (origin.getHeight() * percent);
        return Bitmap.createScaledBitmap(origin, scaledWidth, scaledHeight, false);
    }
}

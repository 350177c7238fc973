/*
 * Decodes image bytes such as camera JPEGs into bitmaps, at full size or scaled to a given width.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {
    public static final String TAG = "Bitmap Helper";

    public static Bitmap decodeByteArray(byte[] data) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Keeps the aspect ratio, e.g. 1600x1200 at scaledWidth 800 gives 800x600. The height is
     * truncated.
     */
    public static Bitmap createScaledBitmap(byte[] data, int scaledWidth) {
        Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length);
        float ratio = (float) scaledWidth / src.getWidth();
        int newHeight = (int) (src.getHeight() * ratio);
        // The false filter flag gives nearest-neighbour sampling instead of bilinear.
        return Bitmap.createScaledBitmap(src, scaledWidth, newHeight, false);
    }
}

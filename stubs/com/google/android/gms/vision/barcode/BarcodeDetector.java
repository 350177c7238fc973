// Stand-in for play-services-vision's BarcodeDetector, which no registry here serves: it hands the
// frame's bitmap to ZXing and returns every QR code found in it.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

public class BarcodeDetector {
    private int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    /**
     * Always true here, whereas the library reports whether its detector is ready to use.
     */
    public boolean isOperational() {
        return true;
    }

    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        // Formats 0 yields no codes here, whereas in the library 0 means all formats.
        if ((formats & Barcode.QR_CODE) == 0) {
            return barcodes;
        }
        Bitmap bitmap = frame.getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        try {
            Result[] results = new QRCodeMultiReader().decodeMultiple(image);
            for (int i = 0; i < results.length; i++) {
                Barcode barcode = new Barcode();
                barcode.displayValue = results[i].getText();
                barcodes.append(i, barcode);
            }
        } catch (NotFoundException e) {
            // No code in the frame: the array stays empty.
        }
        return barcodes;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}

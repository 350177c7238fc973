// Stand-in for play-services-vision's Barcode, which no registry here serves: a detected code,
// its text as displayValue.
package com.google.android.gms.vision.barcode;

import com.google.zxing.BarcodeFormat;

public class Barcode {
    /**
     * A format flag for BarcodeDetector.Builder.setBarcodeFormats.
     */
    public static final int QR_CODE = 1 << BarcodeFormat.QR_CODE.ordinal();

    public String displayValue;
}

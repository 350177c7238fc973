/*
 * Finds QR codes in a bitmap with the Mobile Vision barcode detector and keeps those whose text
 * begins with a given prefix.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.util.ArrayList;

public class QRCodeAnalyzer {
    public static final String TAG = "QR Code Analyzer";
    BarcodeDetector detector;

    public QRCodeAnalyzer(Context ctx) {
        // Only the QR format is enabled, so other barcode types are never returned.
        detector = new BarcodeDetector.Builder(ctx)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        if(! detector.isOperational()){
            Log.e(TAG, "Barcode detector is not operational!");
        }
    }

    public SparseArray<Barcode> detect(Bitmap bitmap) {
        SparseArray<Barcode> result = null;
        // Checked on every call, not just once, since the detector may not yet be operational.
        // Null means nothing was scanned, and an empty array means no code was found.
        if (detector.isOperational() && bitmap != null) {
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            result = detector.detect(frame);
        }
        return result;
    }

    public ArrayList<String> filter(SparseArray<Barcode> codes, String preString) {
        ArrayList<String> result = new ArrayList<>();
        Barcode code;
        String value;
        for (int i = 0; i < codes.size(); i++) {
            code = codes.valueAt(i);
            value = code.displayValue;
            // The length must exceed the prefix's, so a code that is exactly the prefix is
            // dropped. Example: prefix "wifibyte/secureCheck/" and value
            // "wifibyte/secureCheck/0006" add "0006".
            if (preString.length() < value.length() &&
                    value.substring(0, preString.length()).equals(preString)) {
                result.add(value.substring(preString.length(), value.length()));
            }
        }
        return result;
    }
}

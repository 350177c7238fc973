package uk.org.milenor.qrwithgpsdemo.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import uk.org.milenor.qrwithgpsdemo.helper.BitmapHelper;

/**
 *
 * A supporting class, provides method to detect a QR Code and verifies the location of the
 * corresponding goods/buildings against the acceptable location.
 *
 */

public class QRCodeAnalyzer {

    public static final String TAG = "QR Code Analyzer";

    private Activity activity = null;
    private BarcodeDetector detector = null;
    private SecureCheck secureCheck = null;
    private AnalyzeListener analyzeListener = null;

    // The constructor of this class. Other than an instance of Activity which initiates this class,
    // we also pass an instance called analyzeListener. The analysis runs in a separate thread
    // started by the analyze method; after the analysis is finished, that thread passes the result
    // to the analyzing callback.
    //
    // In this app we use multi-thread to avoid UI hang-up. This is how we pass results generated
    // in the other threads back to the caller.
    public QRCodeAnalyzer(Activity activity, AnalyzeListener analyzeListener) {
        this.activity = activity;
        this.analyzeListener = analyzeListener;

        // A BarcodeDetector reads a bitmap and attempts to parse regular barcodes into their
        // original character based readable words. Bar codes include but not limited to:
        //
        // - UPC
        // - Code 128
        // - Code 39
        // - Interleaved 2 of 5
        // - Data Matrix
        // - QR code
        //
        // Here we restrict the detector to QR codes only.
        this.detector = new BarcodeDetector.Builder(activity)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // Create an instance that checks detected IDs against the device's location.
        this.secureCheck = new SecureCheck(activity);

        // Only logged. While the detector is not operational, detect returns null and every
        // analysis reports NO_RESULT.
        if(!this.detector.isOperational()){
            Log.e(TAG,"Barcode detector is not operational!");
        }
    }

    // Stops the location updates of the check, once the activity is destroyed.
    public void stopLocationUpdates() {
        this.secureCheck.stopLocationUpdates();
    }

    /** Detect barcodes in a bitmap
     *
     * @param imageBitmap the bitmap on which the detector recognizes barcodes
     *
     * @return List of barcodes detected in the passed Bitmap, which contain their original
     *         character based readable words, or null if the detector is not operational or
     *         the bitmap is null
     */
    public SparseArray<Barcode> detect(Bitmap imageBitmap) {
        SparseArray<Barcode> barcodes = null;

        // The result is null, not an empty array, when the detector is not ready or the bitmap is
        // null, so callers must test for null.
        if (detector.isOperational() && imageBitmap != null) {
            // A frame is a data container that abstracts the raw image; the detector takes a
            // frame rather than a bitmap.
            Frame frame = new Frame.Builder().setBitmap(imageBitmap).build();
            barcodes = this.detector.detect(frame);
        }

        return barcodes;
    }

    /** Parse the readable contents of QR codes in a sparse array and filter out the codes that do
     *  not fit the expected format.
     *
     * @param barcodes a sparse array collects information of barcodes detected by the detector
     * @param preString Expected prefix of a tag
     *
     * @return An array list of codes' contents with the prefix removed
     */
    public ArrayList<String> filter(SparseArray<Barcode> barcodes, String preString) {
        ArrayList<String> result = new ArrayList<String>();
        Barcode code = null;
        String id = null;
        String preStr = null;

        // A null array would throw here. The runnable below only calls this after checking for
        // null.
        for (int i=0; i<barcodes.size(); i++) {
            code = barcodes.valueAt(i);
            // displayValue holds the contents of the barcode as a string, which preserves their
            // original characters. In this demo app, we assume the tags are saved in a char
            // based format.
            id = code.displayValue;
            // The comparison is strict, so a code holding only the prefix is dropped and every
            // kept ID is non-empty. For example, prefix "AB" and content "ABX12" keep "X12".
            if (preString.length() < id.length()) {
                preStr = id.substring(0,preString.length());
                if (preStr.equals(preString)) {
                    result.add(id.substring(preString.length(), id.length()));
                }
            }

        }
        return result;
    }

    /**
     * Analyze an image in a background thread and report the result to the analyze listener.
     *
     * @param byteBuffer pixel data of the image
     * @param imageWidth width of the image
     * @param imageHeight height of the image
     * @param preString expected prefix of a tag
     */
    public void analyze(ByteBuffer byteBuffer, int imageWidth, int imageHeight, String preString) {
        // We write our processing procedure into a new instance of Runnable, which is run in
        // another thread. Creating it does not put it in action yet; AsyncTask.execute does that.
        AnalyzeRunnable analyzeRunnable = new AnalyzeRunnable(byteBuffer, imageWidth, imageHeight,
                preString);

        // Now we put our analyzing process in a background thread without waiting for it to
        // finish. When done, the runnable itself passes the result to the analyze listener.
        AsyncTask.execute(analyzeRunnable);
    }

    /**
     * AsyncTask.execute runs this on AsyncTask's shared serial executor, so frames queued by
     * analyze are processed one after another. Each path in run() calls the listener exactly once,
     * off the UI thread.
     */
    private class AnalyzeRunnable implements Runnable {
        private ByteBuffer data = null;
        private int width = 0;
        private int height = 0;
        private String preString = null;
        private SparseArray<Barcode> barcodes = null;
        private ArrayList<String> IDs = null;
        private CheckResult result = null;

        public AnalyzeRunnable(ByteBuffer data, int width, int height, String preString) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.preString = preString;
        }

        @Override
        public void run() {
            // Convert the byte buffer to a bitmap
            Bitmap imageBitmap = BitmapHelper.decodeByteArray(this.data, this.width, this.height);
            // Null means the pixel copy failed. For example, a 640x480 frame needs 640*480*4 =
            // 1,228,800 bytes in the buffer.
            if (imageBitmap == null) {
                analyzeListener.analyzeCallback(new CheckResult
                        (SecureCheck.NO_RESULT));
            }
            else {
                // Call the detection function defined above to detect pattern of QR codes in the frame
                barcodes = detect(imageBitmap);
                // The bitmap is recycled only after detect is done with it. Using imageBitmap
                // after this line would fail.
                imageBitmap.recycle();
                if (barcodes == null || barcodes.size() == 0) {
                    analyzeListener.analyzeCallback(new CheckResult(SecureCheck.NO_RESULT));
                }
                else {
                    // Filter and decode the pattern if valid pattern can be detected.
                    // If the frame contains several
                    // patterns, decode all the patterns one by one.
                    IDs = filter(barcodes, this.preString);
                    // IDs may be empty when no code carries the prefix. The location checks still
                    // run, ending in NO_LOCATION or NO_RESULT.
                    result = secureCheck.against(IDs);
                    analyzeListener.analyzeCallback(result);
                }
            }
        }
    }

}

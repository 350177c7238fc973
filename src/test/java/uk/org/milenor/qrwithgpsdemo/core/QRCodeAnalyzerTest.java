/*
 * Feeds QRCodeAnalyzer.filter five barcodes and checks that it keeps, in input order, the text
 * after the prefix for each value that starts with the prefix and has text after it; the bare
 * prefix, a shorter prefix and another path give nothing.
 */
package uk.org.milenor.qrwithgpsdemo.core;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import uk.org.milenor.qrwithgpsdemo.activity.VerifiedActivity;

@RunWith(RobolectricTestRunner.class)
public class QRCodeAnalyzerTest {

    @Test
    public void filterKeepsWhatFollowsThePrefixOnly() {
        // The second constructor argument is null, so filter must not need it.
        QRCodeAnalyzer analyzer = new QRCodeAnalyzer(Robolectric.setupActivity(VerifiedActivity.class), null);
        SparseArray<Barcode> codes = new SparseArray<>();
        String[] values = {"wifibyte/secureCheck/0006", "wifibyte/secureCheck/", "wifibyte/", "other/secureCheck/0007",
                "wifibyte/secureCheck/0008"};
        for (int i = 0; i < values.length; i++) {
            Barcode code = new Barcode();
            code.displayValue = values[i];
            codes.append(i, code);
        }
        assertEquals(Arrays.asList("0006", "0008"), analyzer.filter(codes, "wifibyte/secureCheck/"));
    }
}

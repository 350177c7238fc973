/*
 * Saves a bitmap with SaveImage into temporary folders and checks the files written: JPEG names
 * built from the date and time, a (0) suffix when that name is taken, and a three-digit index when
 * one is given. A FINISH_SAVING message reaches the handler only when the file was written.
 */
package uk.org.milenor.qrwithgpsdemo.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesJpegsUnderNewNamesAndIndexSuffix() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File dir = new File(folder.getRoot(), "pictures");
        SaveImage saveImage = new SaveImage(dir);
        saveImage.save(bitmap);
        saveImage.save(bitmap);
        String[] names = dir.list();
        Arrays.sort(names);
        // Both files share a base name, and sorting puts the suffixed one first because '(' sorts
        // before '.'.
        String base = names[0].substring(0, names[0].indexOf('('));
        assertArrayEquals(new String[]{base + "(0).jpg", base + ".jpg"}, names);
        Bitmap read = BitmapFactory.decodeFile(new File(dir, base + ".jpg").getPath());
        assertEquals(8, read.getWidth());
        // JPEG is lossy, so the red channel is checked above 200 rather than at 255.
        assertTrue(Color.red(read.getPixel(4, 3)) > 200);

        File indexed = folder.newFolder("indexed");
        new SaveImage(indexed).save(bitmap, 7);
        // Index 7 becomes _007 after an eight-digit date and a six-digit time.
        assertTrue(indexed.list()[0].matches("\\d{8}_\\d{6}_007\\.jpg"));
    }

    @Test
    public void onlyAWrittenFileIsReportedAsSaved() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        Handler handler = new Handler(Looper.getMainLooper());
        File dir = folder.newFolder("pictures");
        SaveImage saveImage = new SaveImage(dir, handler);
        saveImage.save(bitmap);
        assertTrue(handler.hasMessages(SaveImage.FINISH_SAVING));
        // Cleared so the next assertion sees only what the second save posts.
        handler.removeMessages(SaveImage.FINISH_SAVING);

        // The folder is removed after the start, so the file cannot be opened.
        assertTrue(new File(dir, dir.list()[0]).delete() && dir.delete());
        saveImage.save(bitmap);
        assertFalse(handler.hasMessages(SaveImage.FINISH_SAVING));
    }
}

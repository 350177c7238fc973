/*
 * Checks that SaveImage posts FINISH_SAVING to its handler only when the bitmap was written. A
 * save into a fresh folder posts it, and a save after the folder is deleted posts nothing.
 */
package uk.org.milenor.qrwithgpsdemo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onlyAWrittenFileIsReportedAsSaved() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        Handler handler = new Handler(Looper.getMainLooper());
        File dir = folder.newFolder("pictures");
        SaveImage saveImage = new SaveImage(dir, handler);
        saveImage.save(bitmap);
        // The message is already queued when save returns, so no looper has to run first.
        assertTrue(handler.hasMessages(SaveImage.FINISH_SAVING));
        // Clearing it leaves the later check to see only what the second save posts.
        handler.removeMessages(SaveImage.FINISH_SAVING);

        // The folder is removed after the start, so the file cannot be opened.
        assertTrue(new File(dir, dir.list()[0]).delete() && dir.delete());
        saveImage.save(bitmap);
        assertFalse(handler.hasMessages(SaveImage.FINISH_SAVING));
    }
}

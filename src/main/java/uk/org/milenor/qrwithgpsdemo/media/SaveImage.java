package uk.org.milenor.qrwithgpsdemo.media;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A handy class to save a bitmap as a jpeg file into the file system.
 *
 */
public class SaveImage extends Thread {
  /**
   * Sent to the ui handler after a written save with index 0; saves with other indices send
   * nothing.
   */
  public static final int FINISH_SAVING = 34500;
  // Set to false when the output directory cannot be used.
  private boolean valid = true;
  private String extension = "jpg";
  private String fileName;
  private File outputDir;
  private Handler uiHandler;

  /**
   * mkdir creates only the last directory level. If that fails or the path is a file, valid stays
   * false and every later save is silently skipped.
   */
  public SaveImage(File outputDir, Handler uiHandler) {
    this.outputDir = outputDir;
    if (!outputDir.exists()) {
      outputDir.mkdir();
    }
    if (!outputDir.isDirectory()) {
      valid = false;
    }
    this.uiHandler = uiHandler;
    Calendar c = Calendar.getInstance();
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String formattedDate = df.format(c.getTime());
    // The base name is fixed here to the second, so every save from one instance shares it and
    // relies on the suffix loop below.
    fileName = new File(outputDir, formattedDate).toString();
  }

  public SaveImage(File outputDir) {
    this(outputDir, null);
  }

  // Request to save an image. The ui handler, if any, is notified when
  // the image has been written.
  public void save(Bitmap bitmap) {
    save(bitmap, 0);
  }

  // Request to save an image as a jpeg file (max. quality).
  public void save(Bitmap bitmap, int index) {
    SaveImageThread saveImageThread = new SaveImageThread(bitmap, index);

    // run() is called directly, so the file is written on the caller's thread before save returns.
    saveImageThread.run();
  }

  // Writes the bitmap to a file that does not exist yet.
  private class SaveImageThread extends Thread {

    private Bitmap bitmap;
    private int index;

    public SaveImageThread(Bitmap bitmap, int index) {
      this.bitmap = bitmap;
      this.index = index;
    }

    @Override
    public void run() {
      if (valid) {
        Bitmap imageCopy = Bitmap.createBitmap(bitmap);
        FileOutputStream out = null;

        // If there is no index, we want to save the picture with a proper
        // name.  Otherwise the index is giving us a clue of with part of
        // the movie we are saving.
        int fileNo = 0;
        File file = new File(fileName + "." + extension);

        // Keep trying to find a suitable file name.
        while (file.exists()) {
          // The first clash gives "(0)": with base.jpg taken, the file becomes base(0).jpg and
          // fileNo ends at 1.
          file = new File(fileName + "(" + fileNo + ")." + extension);
          fileNo++;
        }
        if (index > 0) {
          // The indexed name is padded to three digits, so index 7 gives base_007.jpg.
          if (fileNo > 0)
            file = new File(fileName + "(" + fileNo + ")_" + String.format("%03d", index) + "." + extension);
          else
            file = new File(fileName + "_" + String.format("%03d", index) + "." + extension);
        }

        try {
          out = new FileOutputStream(file.toString());
          // compress answers false when the data cannot be written, e.g. on a full storage.
          if (!imageCopy.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
            return;
          }
        } catch (Exception e) {
          e.printStackTrace();
          return;
        } finally {
          try {
            if (out != null) {
              out.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        // Reached only when the file was written.
        if (index == 0 && uiHandler != null) {
          uiHandler.sendEmptyMessage(FINISH_SAVING);
        }
      }
    }
  }
}

/*
 * Saves a bitmap as a JPEG at quality 100 into a directory, using a base name made from the time
 * when the saver was created. The constructor creates the directory if needed and marks the saver
 * invalid when no directory results. Each save call builds an inner worker and calls its run
 * method directly, so the write happens on the caller's thread. Once a single image (index 0) is
 * written, the worker posts FINISH_SAVING to the optional UI handler.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SaveImage extends Thread{
    /**
     * Message code sent to the UI handler once a single image (index 0) has been written; indexed
     * saves never send it.
     */
    public static final int FINISH_SAVING = 34500;

    private File outputDir;
    private String fileName;
    private String extension = "jpg";
    /**
     * Set to false when the output path is not a directory after the mkdir attempt; run then
     * writes nothing and sends no message.
     */
    private boolean valid = true;

    private Handler uiHandler;

    public SaveImage(File outputDir, Handler uiHandler){
        this.outputDir = outputDir;
        // mkdir creates only the last path level, so a missing parent leaves no directory and the
        // check below marks the saver invalid.
        if (! outputDir.exists()) outputDir.mkdir();

        if(!outputDir.isDirectory()){
            valid = false;
        }

        this.uiHandler = uiHandler;

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedDate = df. format(c.getTime());
        // Base path without an extension, such as "pics/yyyyMMdd_HHmmss" filled in with the
        // creation time. Every save from one instance shares it, so the numbering in run keeps
        // later saves from overwriting earlier files.
        fileName = new File(outputDir, formattedDate).toString();
    }

    public SaveImage(File outputDir){
        this(outputDir, null);
    }

    public void save(Bitmap bitmap){
        save(bitmap, 0);
    }

    /**
     * Index 0 means a single photo; a positive index adds a three-digit suffix to the name and
     * suppresses the finish message.
     */
    public void save(Bitmap bitmap, int index){
        SaveImageThread saveImageThread = new SaveImageThread(bitmap, index);
        saveImageThread.run();
    }

    private class SaveImageThread extends Thread{
        private Bitmap bitmap;
        private int index;

        public SaveImageThread(Bitmap bitmap, int index){
            this.bitmap = bitmap;
            this.index = index;
        }

        @Override
        public void run(){
            if(valid) {
                // The bitmap is compressed from a copy rather than from the caller's bitmap.
                Bitmap imageCopy = Bitmap.createBitmap(bitmap);

                FileOutputStream out = null;
                int fileNo = 0;
                File file = new File(fileName + "." + extension);
                // Probes for a free name. If base.jpg exists, base(0).jpg is tried and fileNo
                // becomes 1; if that also exists, base(1).jpg is tried and fileNo becomes 2, and
                // so on.
                while (file.exists()){
                    file = new File(fileName + "(" + fileNo + ")."+extension);
                    fileNo++;
                }
                // For example, with index 5 and no existing base.jpg, the file is base_005.jpg.
                if(index>0){
                    if(fileNo>0){
                        file = new File(fileName + "(" + fileNo + ")_" + String.format("%03d", index) +  "." + extension);
                    }else{
                        file = new File(fileName + "_" + String.format("%03d", index) +  "." + extension);
                    }
                }

                try {
                    out = new FileOutputStream(file.toString());
                    // compress answers false when the data cannot be written, e.g. on a full storage.
                    if (!imageCopy.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure to open or write returns before the notification, so the handler
                    // never hears about a failed save.
                    return;
                } finally {
                    // Closing happens in finally, so the stream is released whether the write
                    // succeeded, failed or threw.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //Notify the UI handler once a single photo (index 0) has been written.
                if(index==0 && uiHandler!=null){
                    uiHandler.sendEmptyMessage(FINISH_SAVING);
                }
            }
        }
    }
}

package uk.org.milenor.qrwithgpsdemo.helper;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    /**
     * Shared by all callers. It is made with the application context, so it keeps no activity.
     */
    private static Toast lastToast = null;

    public ToastHelper() {
        //Default constructor
    }

    public static void show(Context ctx, String message, int lastingTime) {
        //Reuses the last Toast instance so that a new message replaces the shown one instead of
        //queueing up behind it. If the previous toast cannot be reused, a new one is created.

        if (lastToast == null) {
            lastToast = Toast.makeText(ctx.getApplicationContext(), message, lastingTime);
        }
        else {
            try {
                // Only a probe. If it throws, the catch builds a new toast from the context passed
                // in.
                lastToast.getView().isShown();
                lastToast.setText(message);
            }
            catch (Exception e) {
                lastToast = Toast.makeText(ctx.getApplicationContext(), message, lastingTime);
            }
        }

        lastToast.show();
    }
}

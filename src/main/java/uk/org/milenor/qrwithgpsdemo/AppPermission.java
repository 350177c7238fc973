/*
 * Checks that the camera, fine-location and external-storage-write permissions are granted and
 * that the GPS provider is on, before the caller goes ahead. If a permission is missing, all three
 * are requested at once and false is returned. The answer comes back to the activity later, so the
 * caller must check again. If GPS is off, a dialog offers the location settings. A static weak
 * reference to the asking activity stops repeated checks on that activity from stacking dialogs
 * until a button is pressed.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;

public class AppPermission {
    /**
     * Passed to requestPermissions; the permission results carry this code back to the activity.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 140;
    /**
     * The activity whose no-GPS dialog is showing, so repeated checks (each onResume) don't stack
     * dialogs. Only a dialog button clears it; an activity made anew, e.g. on rotation, asks again.
     */
    private static WeakReference<Activity> askingGPSPermission = new WeakReference<Activity>(null);

    /**
     * True only when every listed permission is granted and GPS is on. The loop stops at the first
     * missing permission but requests the whole array.
     */
    public static boolean check(Activity activity) {
        String[] requiredPermissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (int i = 0; i < requiredPermissions.length; i++) {
            int state = checkPermission(activity, requiredPermissions[i]);
            if (state != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, requiredPermissions, PERMISSIONS_REQUEST_CODE);
                return false;
            }
        }

        return checkGPS(activity);
    }

    /**
     * False whenever the GPS provider is disabled, whether or not a dialog is shown this time.
     */
    public static boolean checkGPS(Activity activity) {
        boolean result = false;
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            result = true;
        }else {
            // Compared by reference, so a second call on the same activity shows nothing. A
            // different activity, or a cleared reference, shows a new dialog.
            if (askingGPSPermission.get() != activity) {
                askingGPSPermission = new WeakReference<Activity>(activity);
                buildAlertMessageNoGps(activity);
            }
        }
        return result;
    }

    private static int checkPermission(Activity activity, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, which check compares
        // against.
        return activity.checkCallingOrSelfPermission(permission);
    }

    private static void buildAlertMessageNoGps(Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so back or an outside tap cannot dismiss it. Only a button ends it, and
        // each button clears the guard.
        builder.setMessage("Your GPS seems to be disabled, you need to enable it for the app to work.")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        // Cleared so that if GPS is still off when the check next runs, the dialog
                        // appears again.
                        askingGPSPermission.clear();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        askingGPSPermission.clear();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}

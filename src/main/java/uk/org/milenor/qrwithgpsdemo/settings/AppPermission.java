package uk.org.milenor.qrwithgpsdemo.settings;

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
    public static final int PERMISSIONS_REQUEST_CODE = 140;
    // The activity whose GPS dialog is showing. An activity made anew, e.g. on rotation, while
    // the dialog showed and no button was pressed, asks again.
    private static WeakReference<Activity> askingGPSPermission = new WeakReference<Activity>(null);

    /**
     * Returns true only when all three permissions are granted and GPS is on. If any permission is
     * missing, all are requested together and the answer comes back later under
     * PERMISSIONS_REQUEST_CODE, so the caller must check again.
     */
    public static boolean check(final Activity activity) {
        // Camera, GPS and write access are all needed.
        String[] requiredPermissions = {Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        for (int i = 0; i < requiredPermissions.length; i++) {
            if (checkPermission(activity, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, requiredPermissions, PERMISSIONS_REQUEST_CODE);
                return false;
            }
        }

        return checkGPS(activity);
    }

    public static boolean checkGPS(final Activity activity) {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE );

        // Returns false even when the dialog sends the user to settings; GPS has to be checked
        // again afterwards.
        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            // The static reference keeps repeated checks of one activity from stacking dialogs;
            // only the two buttons clear it.
            if (askingGPSPermission.get() != activity) {
                askingGPSPermission = new WeakReference<Activity>(activity);
                // Callers may be off the UI thread, where no dialog can be built.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        buildAlertMessageNoGps(activity);
                    }
                });
            }

            return false;
        }

        return true;
    }

    private static int checkPermission(Activity activity, String permission) {
        return activity.checkCallingOrSelfPermission(permission);
    }

    private static void buildAlertMessageNoGps(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the dialog closes only through a button and the reference is always
        // cleared.
        builder.setMessage("Your GPS seems to be disabled, you need to enable it for the app to work.")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        askingGPSPermission.clear();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                        askingGPSPermission.clear();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
   }
}

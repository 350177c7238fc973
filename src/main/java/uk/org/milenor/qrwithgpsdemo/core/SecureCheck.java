package uk.org.milenor.qrwithgpsdemo.core;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import uk.org.milenor.qrwithgpsdemo.helper.LocationHelper;
import uk.org.milenor.qrwithgpsdemo.helper.ToastHelper;
import uk.org.milenor.qrwithgpsdemo.settings.AppPermission;
import uk.org.milenor.qrwithgpsdemo.settings.AppPreferences;

/**
 * This class implements methods for checking the IDs of QR codes detected in the camera frames
 * against the location of buildings stored in the app preferences.
 */

public class SecureCheck {
    public static final String TAG = "Secure Check";

    /**
     * Status codes carried by CheckResult: 100 means no result, 2xx is a verification outcome, 301
     * means no location.
     */
    public static final int VERIFIED = 200;
    public static final int REFUTED = 201;

    public static final int NO_LOCATION = 301;

    public static final int NO_RESULT = 100;
    /**
     * These are only Handler message codes for toasts, never CheckResult statuses.
     */
    public static final int NO_GPS_PERMISSION_MESSAGE = 37500;
    public static final int NO_LOCATION_MESSAGE = 37501;
    public static final int ACCURACY_NOT_ENOUGH_MESSAGE = 37502;

    private LocationManager locationManager = null;
    private SecureCheckLocationListener locationListener = null;

    private Activity activity = null;

    private AppPreferences prefs = null;

    /**
     * Bound to the main looper, so toasts show on the UI thread even though check runs on the
     * analysis thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NO_GPS_PERMISSION_MESSAGE:
                    ToastHelper.show(activity, "The app does not have the permissions to " +
                                    "read the GPS location to verify the QR code.",
                            Toast.LENGTH_SHORT);
                    break;
                case NO_LOCATION_MESSAGE:
                    ToastHelper.show(activity, "Valid code detected but we cannot detect " +
                                    "your current location. Please wait a while and retry later.",
                            Toast.LENGTH_SHORT);
                    break;
                case ACCURACY_NOT_ENOUGH_MESSAGE:
                    ToastHelper.show(activity, "Valid code detected but the current " +
                                    "accuracy of your location detected is less than required. " +
                                    "Please wait a while and retry later.",
                            Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    public SecureCheck(Activity activity) {
        this.activity = activity;
        this.prefs = new AppPreferences(activity);

        this.locationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location currentLocation = getLastKnownLocation();
            if(currentLocation == null) {
                Log.e(TAG,"Cannot get last known location");
            }
            else {
                Log.i(TAG,"Current location: " + currentLocation.getLongitude() + ", "
                        + currentLocation.getLatitude());
                Log.i(TAG,"Accuracy: " + currentLocation.getAccuracy());
            }
            // The listener is created even when no last known location exists. check() tries again
            // to fetch one.
            locationListener = new SecureCheckLocationListener(currentLocation);
            // GPS updates come at most every 5000 ms and only after at least 10 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    5000,10,locationListener);
        }
        catch (SecurityException se) {
            // Without permission, no listener is registered and the user is told through a toast.
            mHandler.sendEmptyMessage(NO_GPS_PERMISSION_MESSAGE);
        }
    }

    /**
     * Check an array of QR code IDs detected in a frame against the GPS location of the device.
     * If the device detects a location close to a QR code's designated location, the detection
     * of the ID is valid.
     *
     * @param ids       an array of barcode string of QR codes detected in the frame
     * @return          the result of the check, carrying the matched ID and its message if a
     *                  stored building location corresponds to one of the IDs
     */
    public CheckResult against(ArrayList<String> ids) {
        // Checked on every call, so a missing GPS permission returns NO_LOCATION before any
        // location is read.
        if (!AppPermission.checkGPS(this.activity))
            return new CheckResult(NO_LOCATION);

        // Without the permission at construction no listener was made: it is made and registered
        // on the main looper once the permission has been granted.
        if (this.locationListener == null) {
            locationListener = new SecureCheckLocationListener(null);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    5000,10,locationListener,Looper.getMainLooper());
        }

        return this.locationListener.check(ids);
    }

    /**
     * Stops the GPS updates, once the activity is destroyed.
     */
    public void stopLocationUpdates() {
        if (this.locationListener != null)
            locationManager.removeUpdates(this.locationListener);
    }

    /**
     * Get the building's geographic information stored in the app preferences which correlates
     * to a specific QR code's ID.
     *
     * @param id        The ID of the QR code that we want to query the geographic information of
     *                  the buildings correlated to it
     * @return          A BuildingLocation instance filled with the stored information that
     *                  correlates to the passed ID, or null if the ID does not match.
     */
    public BuildingLocation getBuildingLocation(String id) {
        // Only one building is stored in the preferences. Any other ID gives null. The id argument
        // must not be null.
        String businessID = prefs.getString("id");

        BuildingLocation location = null;
        if (id.equals(businessID)) {
            String buildingMessage  = prefs.getString("message");
            double buildingLongitude = prefs.getDouble("longitude");
            double buildingLatitude = prefs.getDouble("latitude");

            location = new BuildingLocation(id, buildingMessage, buildingLongitude, buildingLatitude);
        }

        return location;
    }

    @SuppressWarnings({"MissingPermission"})
    private Location getLastKnownLocation() throws SecurityException {
        return LocationHelper.getLastKnownLocation(this.locationManager);
    }

    private class SecureCheckLocationListener implements LocationListener {

        private Location location = null;

        public SecureCheckLocationListener(Location initLocation) {
            this.location = initLocation;
        }

        /**
         * Checks run in order: location present, then accuracy, then IDs. The first ID within the
         * tolerance verifies. Otherwise the last ID that matched a building but was too far is
         * refuted, and if no ID matched at all the result is NO_RESULT.
         */
        public CheckResult check(ArrayList<String> ids) {
            double tolerateDistFromBuildingInMeters = SecureCheck.this.prefs
                    .getDouble("distance");
            double tolerateAccuracyInMeters = SecureCheck.this.prefs.getDouble("accuracy");

            CheckResult result = null;

            BuildingLocation businessLoc = null;

            Log.i(TAG,"Checking");
            // The last known location is fetched only when nothing is cached. Otherwise the cached
            // value is used as it stands until onLocationChanged replaces it.
            if (location == null) {
                location = getLastKnownLocation();
                if (location == null) {
                    Log.i(TAG,"No location detected");
                    mHandler.sendEmptyMessage(NO_LOCATION_MESSAGE);
                    return new CheckResult(NO_LOCATION);
                }
            }
            Log.i(TAG,"Location detected");

            // Larger accuracy values mean a worse fix. For example, accuracy 25 with a tolerance
            // of 20 is rejected as NO_RESULT.
            if (this.location.getAccuracy() > tolerateAccuracyInMeters) {
                mHandler.sendEmptyMessage(ACCURACY_NOT_ENOUGH_MESSAGE);
                return new CheckResult(NO_RESULT);
            }

            // Index of the last ID that matched a building but was out of range. A value of -1
            // means none.
            int failedIndex = -1;

            for (int i=0; i<ids.size(); i++) {
                String id = ids.get(i);
                businessLoc = getBuildingLocation(id);
                if (businessLoc != null) {
                    // The bound is inclusive: a distance exactly equal to the tolerance still
                    // verifies.
                    if (LocationHelper.distFrom(this.location.getLongitude(), this.location.getLatitude(),
                            businessLoc.getLongitude(), businessLoc.getLatitude())
                            <= tolerateDistFromBuildingInMeters) {
                        result = new CheckResult(VERIFIED);
                        result.setId(id);
                        result.setMessage("Verified. The business information correlate to the " +
                                "QR code is: " + businessLoc.getMessage());
                        return result;
                    }
                    else {
                        failedIndex = i;
                    }
                }
            }

            if (failedIndex >= 0) {
                String failedID = ids.get(failedIndex);
                // Non-null, because this same ID matched a building in the loop above.
                BuildingLocation failedLoc = getBuildingLocation(failedID);
                result = new CheckResult(REFUTED);
                result.setId(ids.get(failedIndex));
                result.setMessage("This business is not verified! The business information " +
                        "correlate to the QR code is: " + failedLoc.getMessage());
            }

            if (result == null) {
                result = new CheckResult(NO_RESULT);
            }

            return result;
        }
        
        @Override
        public void onLocationChanged(Location location) {
            // Refreshes the cached location that check() reads.
            this.location = getLastKnownLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    }
}

/*
 * Decides whether the device's GPS position lies close enough to the one building stored in
 * preferences, given the ids read from a QR code. The constructor logs the last known fix and
 * registers a GPS listener seeded with that fix. against checks the GPS permission, creates the
 * listener lazily if needed, and delegates to the listener's check. check reads the accuracy and
 * distance thresholds from preferences and returns a CheckResult carrying one of the status codes
 * below. stopLocationUpdates unregisters the listener.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import uk.org.milenor.qrwithgpsdemo.core.CheckResult;
import uk.org.milenor.qrwithgpsdemo.helper.LocationHelper;

public class SecureCheck {
    /**
     * Status codes wrapped in CheckResult. NO_RESULT covers both a fix that is too inaccurate and
     * a list in which no id matches the stored building.
     */
    public static final int NO_RESULT = 100;
    public static final int VERIFIED = 200;
    public static final int REFUTED = 201;
    public static final int NO_LOCATION = 301;

    public static final String TAG = "Secure Check";

    private LocationManager locationManager;
    private SecureCheckLocationListener locationListener;
    private Activity activity;
    /**
     * Holds the single building's id, message and coordinates plus the accuracy and distance
     * thresholds, all written by SettingActivity.
     */
    private AppPreferences prefs;

    public SecureCheck(Activity activity){
        this.activity = activity;
        prefs = new AppPreferences(activity);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location lastLocation = getLastKnownLocation();

            if(lastLocation==null){
                Log.e(TAG, "Cannot get last known location");
            }else{
                Log.i(TAG, "Current location: " +  lastLocation.getLongitude() + ", " + lastLocation.getLatitude());
                Log.i(TAG, "Accuracy: " + lastLocation.getAccuracy());
            }

            // The listener starts from the last known fix so check() can answer before any update
            // arrives. If permission is denied above, no listener is created until against().
            locationListener = new SecureCheckLocationListener(lastLocation);
            // Updates come from the GPS provider at most every 5000 ms and only after a move of at
            // least 10 m.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,5000, 10,
                    locationListener);
        }catch (SecurityException e){
            Toast.makeText(activity, "The app does not have the permissions to read the GPS location to verify the QR code.", Toast.LENGTH_LONG).show();
        }
    }

    private class SecureCheckLocationListener implements LocationListener{
        private Location location = null;
        public SecureCheckLocationListener(Location location){
            this.location = location;
        }

        /**
         * Cases are tested in order: no fix gives NO_LOCATION; a fix less accurate than required
         * gives NO_RESULT; the first id within range gives VERIFIED at once; otherwise the last id
         * that matched the building but was out of range gives REFUTED; if no id matched, the
         * result is NO_RESULT.
         */
        public CheckResult check(ArrayList<String> ids){
            CheckResult checkResult = null;

            double accuracy = prefs.getDouble("accuracy");
            double distance = prefs.getDouble("distance");

            Log.i(TAG,"Checking");
            if(location == null){
                Log.i(TAG, "No location detected");
                Toast.makeText(activity, "Valid code detected but we cannot detect your current location. Please wait a while and retry later.", Toast.LENGTH_LONG).show();
                checkResult = new CheckResult(NO_LOCATION);
            }else{
                Log.i(TAG, "Location detected");
                // getAccuracy is a radius, so a larger value is worse. With a threshold of 20 and
                // a fix of 35, the result is NO_RESULT.
                if(location.getAccuracy()>accuracy){
                    Toast.makeText(activity, "Valid code detected but the current accuracy of your location detected is less than required. Please wait a while and retry later.", Toast.LENGTH_LONG).show();
                    checkResult = new CheckResult(NO_RESULT);
                }else{
                    int index = -1;
                    for(int i=0;i<ids.size();i++){
                        String id = ids.get(i);
                        // Null for every id except the stored one, so unmatched ids are skipped.
                        BuildingLocation bLocation = getBuildingLocation(id);

                        if(bLocation!=null){
                                    // The result is compared directly with the distance
                                    // preference, so that setting must be in the same unit
                                    // distFrom returns.
                                    double distanceToBuilding = LocationHelper.distFrom(
                                            location.getLongitude(),
                                            location.getLatitude(),
                                            bLocation.getLongitude(),
                                            bLocation.getLatitude()
                                    );
                                    if(distanceToBuilding<=distance){
                                        checkResult = new CheckResult(VERIFIED);
                                        checkResult.setId(id);
                                        checkResult.setMessage("Verified. The business information correlate to the QR code is: " + bLocation.getMessage());
                                        return checkResult;
                                    }
                                    // Only matched ids that lie out of range reach this line. With
                                    // ids [a, b], only b stored, b 150 away and a threshold of
                                    // 100, index becomes 1 and the result is REFUTED.
                                    index = i;
                       }
                    }

                    if(index>=0){
                        String id = ids.get(index);
                        // Looked up again with the same id that was non-null in the loop, so
                        // getMessage is called on a found building.
                        BuildingLocation bLocation = getBuildingLocation(id);
                        checkResult = new CheckResult(REFUTED);
                        checkResult.setId(ids.get(index));
                        checkResult.setMessage("This business is not verified! The business information correlate to the QR code is: " + bLocation.getMessage());
                    }else{
                        checkResult = new CheckResult(NO_RESULT);
                    }
                }
            }
            return checkResult;
        }
        @Override
        public void onLocationChanged(Location location) {
            // The delivered location is ignored; the listener re-reads the last known fix through
            // LocationHelper instead.
            this.location = getLastKnownLocation();
        }
        public void onProviderDisabled(String provider) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {
        }
    }

    public CheckResult against(ArrayList<String> ids){

        CheckResult result;
        // Without GPS permission the answer is NO_LOCATION, and the listener is neither created
        // nor queried.
        boolean valid = AppPermission.checkGPS(activity);
        if(valid) {
            // A permission granted after construction: the listener is made and registered now.
            if(locationListener == null){
                // It starts with no fix, so a check made before the first update returns
                // NO_LOCATION.
                locationListener = new SecureCheckLocationListener(null);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000, 10, locationListener);
            }
            result = locationListener.check(ids);
        }else{
            result = new CheckResult(NO_LOCATION);
        }
        return result;
    }

    // Stops the GPS updates, once the activity is destroyed.
    public void stopLocationUpdates(){
        // The listener is null when permission was never available, and in that case there is
        // nothing to unregister.
        if(locationListener != null) locationManager.removeUpdates(locationListener);
    }

    private Location getLastKnownLocation() throws SecurityException{
        return LocationHelper.getLastKnownLocation(locationManager);
    }

    /**
     * Only one building is stored. Any id other than the stored "id" returns null, and the
     * comparison calls equals on id, so id must be non-null.
     */
    public BuildingLocation getBuildingLocation(String id){
        BuildingLocation bLocation = null;

        String bId = prefs.getString("id");

        if(id.equals(bId)){
            String bMessage = prefs.getString("message");
            double bLongitude = prefs.getDouble("longitude");
            double bLatitude = prefs.getDouble("latitude");

            bLocation = new BuildingLocation(id, bMessage, bLongitude, bLatitude);
        }

        return bLocation;
    }
}

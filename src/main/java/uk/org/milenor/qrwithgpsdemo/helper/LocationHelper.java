package uk.org.milenor.qrwithgpsdemo.helper;

import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {
    /**
     * Mean radius of the Earth, in metres.
     */
    private static final double EARTH_RADIUS = 6371000;

    /**
     * The last GPS fix, or null without one. A missing location permission throws, as the callers
     * expect.
     */
    public static Location getLastKnownLocation(LocationManager locationManager) throws SecurityException {
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Great-circle distance in metres between two points given in degrees, longitude before
     * latitude, by the haversine formula.
     */
    public static double distFrom(double longitude1, double latitude1, double longitude2, double latitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLng = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

/*
 * Holds one stored ID, an optional message and a longitude/latitude pair; values are set only in
 * the constructors and read through getters, with no range checks.
 */
package uk.org.milenor.qrwithgpsdemo.core;

public class BuildingLocation {

    private String id = null;
    private String message = null;
    private double longitude;
    private double latitude;

    public BuildingLocation(String id, double longitude, double latitude) {
        this.id = id;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Chains to the three-argument constructor, then adds the message; the shorter constructor
     * leaves it null.
     */
    public BuildingLocation(String id, String message, double longitude, double latitude) {
        this(id, longitude, latitude);
        this.message = message;
    }

    public String getID() {
        return this.id;
    }

    public String getMessage() {
        return this.message;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }
}

/*
 * Holds an ID, optional message and coordinates for one location, fixed at construction.
 */
package uk.org.milenor.qrwithgpsdemo;

public class BuildingLocation {
    private String id;
    private String message = null;
    private double longitude;
    private double latitude;

    /**
     * Takes longitude before latitude. The message stays null with this constructor.
     */
    public BuildingLocation(String id, double longitude, double latitude) {
        this.id = id;
        this.longitude = longitude;
        this.latitude = latitude;
    }
    public BuildingLocation(String id, String message, double longitude, double latitude) {
        this(id, longitude, latitude);
        this.message = message;
    }
    public String getID() {
        return id;
    }
    public String getMessage() {
        return message;
    }
    public double getLongitude() {
        return longitude;
    }
    public double getLatitude() {
        return latitude;
    }
}

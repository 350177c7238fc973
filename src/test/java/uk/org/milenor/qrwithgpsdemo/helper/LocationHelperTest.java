package uk.org.milenor.qrwithgpsdemo.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocationHelperTest {

    @Test
    public void distFromTakesLongitudeThenLatitude() {
        // A degree of latitude, and a degree of longitude at 60 degrees north, on a 6371 km sphere.
        assertEquals(111195, LocationHelper.distFrom(0, 0, 0, 1), 1);
        assertEquals(55597, LocationHelper.distFrom(10, 60, 11, 60), 1);
        // London to Paris.
        assertEquals(343556, LocationHelper.distFrom(-0.1278, 51.5074, 2.3522, 48.8566), 500);
    }
}

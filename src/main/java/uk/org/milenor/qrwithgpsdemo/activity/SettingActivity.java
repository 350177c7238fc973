/*
 * Shows the current GPS position and edits the stored settings: id, message, longitude, latitude,
 * accuracy and distance. onCreate binds the views and calls fillData. fillData loads
 * AppPreferences, starts GPS updates whose listener refreshes the current-location labels, and
 * fills the fields from stored values. The save button parses the numeric fields, writes all six
 * values back under the same keys and closes the screen; onDestroy stops the GPS updates.
 */
package uk.org.milenor.qrwithgpsdemo.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import uk.org.milenor.qrwithgpsdemo.R;
import uk.org.milenor.qrwithgpsdemo.helper.KeyboardHelper;
import uk.org.milenor.qrwithgpsdemo.helper.LocationHelper;
import uk.org.milenor.qrwithgpsdemo.settings.AppPreferences;

public class SettingActivity extends AppCompatActivity {
    private TextView mCurrentLongitudeTextView;
    private TextView mCurrentLatitudeTextView;
    private TextView mCurrentAccuracyTextView;

    private EditText mIdEditText;
    private EditText mMessageEditText;
    /**
     * Numeric fields: fillData shows the stored doubles through Double.toString, and the save
     * button parses them back with Double.parseDouble.
     */
    private EditText mLongitudeEditText;
    private EditText mLatitudeEditText;
    private EditText mAccuracyEditText;
    private EditText mDistanceEditText;

    private Button mSaveButton;

    private AppPreferences prefs;
    private KeyboardHelper keyboardHelper;
    private LocationManager locationManager;
    private LocationListener locationListener;

    private View parentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        parentView = findViewById(R.id.settingParent);

        mCurrentLongitudeTextView = (TextView) findViewById(R.id.currentLongitudeTextView);
        mCurrentLatitudeTextView = (TextView) findViewById(R.id.currentLatitudeTextView);
        mCurrentAccuracyTextView = (TextView) findViewById(R.id.currentAccuracyTextView);

        mIdEditText = (EditText) findViewById(R.id.idEditText);
        mMessageEditText = (EditText) findViewById(R.id.messageEditText);
        mLongitudeEditText = (EditText) findViewById(R.id.longitudeEditText);
        mLatitudeEditText = (EditText) findViewById(R.id.latitudeEditText);
        mAccuracyEditText = (EditText) findViewById(R.id.accuracyEditText);
        mDistanceEditText = (EditText) findViewById(R.id.distanceEditText);

        mSaveButton = (Button) findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(new SaveButtonOnClickListener());

        fillData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the GPS updates that fillData requested.
        locationManager.removeUpdates(locationListener);
    }

    private void fillData() {
        prefs = new AppPreferences(this);

        keyboardHelper = new KeyboardHelper(this);
        keyboardHelper.registerView(parentView);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            // The listener is assigned before the request, so onDestroy still has a listener to
            // remove when the request is refused with a SecurityException.
            locationListener = new SettingLocationListener();
            // Asks for GPS fixes at most every 5000 ms and only after a move of at least 10
            // metres.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 10, locationListener);
        } catch (SecurityException ex) {
            // Without permission the screen still opens and can still edit and save settings.
            Toast.makeText(this, "The app does not have the permissions to read the GPS location to verify the QR code.", Toast.LENGTH_LONG).show();
        }

        // Fills the labels at once, without waiting for the first GPS update.
        updateLocation();

        // These keys must match the ones the save button writes.
        String id = prefs.getString("id");
        String message = prefs.getString("message");
        double longitude = prefs.getDouble("longitude");
        double latitude = prefs.getDouble("latitude");
        double accuracy = prefs.getDouble("accuracy");
        double distance = prefs.getDouble("distance");

        mIdEditText.setText(id);
        mMessageEditText.setText(message);
        mLongitudeEditText.setText(Double.toString(longitude));
        mLatitudeEditText.setText(Double.toString(latitude));
        mAccuracyEditText.setText(Double.toString(accuracy));
        mDistanceEditText.setText(Double.toString(distance));
    }

    /**
     * Catches a SecurityException itself, shows a toast and returns null, so callers only handle
     * null.
     */
    private Location getLastKnownLocation() throws SecurityException{
        Location location = null;
        try {
            location = LocationHelper.getLastKnownLocation(locationManager);
        } catch (SecurityException ex) {
            Toast.makeText(this, "The app does not have the permissions to read the GPS location to verify the QR code.", Toast.LENGTH_LONG).show();
        }

        return location;
    }

    private void updateLocation() {
        Location location = getLastKnownLocation();
        // Null means there is no last known fix or no permission, and every label then reads
        // Unknown.
        if (location == null) {
            mCurrentLongitudeTextView.setText("Current Longitutde: Unknown");
            mCurrentLatitudeTextView.setText("Current Latitude: Unknown");
            mCurrentAccuracyTextView.setText("Current Accuracy: Unknown");
        } else {
            mCurrentLongitudeTextView.setText("Current Longitutde: " + location.getLongitude());
            mCurrentLatitudeTextView.setText("Current Latitude: " + location.getLatitude());
            mCurrentAccuracyTextView.setText("Current Accuracy: " + location.getAccuracy());
        }
    }

    private class SettingLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {updateLocation();}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }

    private class SaveButtonOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            String id = mIdEditText.getText().toString();
            String message = mMessageEditText.getText().toString();

            // Empty or non-numeric text saves nothing and keeps the screen open.
            double longitude, latitude, accuracy, distance;
            try {
                longitude = Double.parseDouble(mLongitudeEditText.getText().toString());
                latitude = Double.parseDouble(mLatitudeEditText.getText().toString());
                accuracy = Double.parseDouble(mAccuracyEditText.getText().toString());
                distance = Double.parseDouble(mDistanceEditText.getText().toString());
            } catch (NumberFormatException ex) {
                Toast.makeText(SettingActivity.this, "Longitude, latitude, accuracy and distance must be numbers.", Toast.LENGTH_LONG).show();
                return;
            }

            // Reached only when all four numbers parsed; the six values go under the keys that
            // fillData reads.
            prefs.putString("id", id);
            prefs.putString("message", message);
            prefs.putDouble("longitude",longitude);
            prefs.putDouble("latitude",latitude);
            prefs.putDouble("accuracy",accuracy);
            prefs.putDouble("distance",distance);

            // Returns to the previous screen; fillData reads the saved values again the next time
            // this screen opens.
            finish();
        }
    }
}

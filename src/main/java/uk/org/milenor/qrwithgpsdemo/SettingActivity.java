/*
 * Settings screen for the stored building's id, message, coordinates and the accuracy and distance
 * thresholds, with the current GPS fix shown to help enter coordinates. onCreate looks up the
 * views and then calls fillData. fillData creates the preferences, registers the keyboard helper
 * and a GPS listener, shows the current fix, and copies the stored values into the fields. The
 * save button parses the fields, writes them back and closes the screen. onDestroy removes the GPS
 * listener.
 */
package uk.org.milenor.qrwithgpsdemo;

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

import uk.org.milenor.qrwithgpsdemo.helper.KeyboardHelper;
import uk.org.milenor.qrwithgpsdemo.helper.LocationHelper;

public class SettingActivity extends AppCompatActivity {
    private EditText mIdEditText;
    private EditText mMessageEditText;
    private EditText mLongitudeEditText;
    private EditText mLatitudeEditText;
    private EditText mAccuracyEditText;
    private EditText mDistanceEditText;

    private TextView mCurrentLongitudeTextView;
    private TextView mCurrentLatitudeTextView;
    private TextView mCurrentAccuracyTextView;

    private Button mSaveButton;

    /**
     * Created in fillData; read there to fill the fields and written by the save button.
     */
    private AppPreferences prefs;

    private KeyboardHelper keyboardHelper;

    private LocationManager locationManager;
    /**
     * Assigned before requestLocationUpdates, so it is non-null in onDestroy even when that
     * request threw.
     */
    private LocationListener locationListener;

    private View parentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        //Hide the keyboard if not focusing on the keyboard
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
        // The click listener uses prefs, which fillData sets below; clicks can only arrive after
        // onCreate returns.
        mSaveButton.setOnClickListener(new SaveButtonOnClickListener());

        // This must follow the view lookups, since fillData writes into these views and registers
        // parentView.
        fillData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the GPS updates that fillData requested.
        locationManager.removeUpdates(locationListener);
    }

    private void fillData(){
        prefs = new AppPreferences(this);

        keyboardHelper = new KeyboardHelper(this);
        keyboardHelper.registerView(parentView);

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        try {
            locationListener = new SettingLocationListener();
            // Same GPS settings as SecureCheck: at most every 5000 ms and only after a move of 10
            // m.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 5000, 10,
                    locationListener);
        }catch(SecurityException e){
            Toast.makeText(this, "The app does not have the permissions to read the GPS location to verify the QR code.", Toast.LENGTH_LONG).show();
        }

        // Shows the last known fix at once instead of waiting for the first update, which may take
        // 5 s or never come.
        updateLocation();

        String id = prefs.getString("id");
        String message = prefs.getString("message");
        double longitude = prefs.getDouble("longitude");
        double latitude = prefs.getDouble("latitude");
        double accuracy = prefs.getDouble("accuracy");
        double distance = prefs.getDouble("distance");

        mIdEditText.setText(id);
        mMessageEditText.setText(message);
        // Double.toString writes, for example, 51.5 as "51.5", which the save button reads back
        // with parseDouble.
        mLongitudeEditText.setText(Double.toString(longitude));
        mLatitudeEditText.setText(Double.toString(latitude));
        mAccuracyEditText.setText(Double.toString(accuracy));
        mDistanceEditText.setText(Double.toString(distance));
    }

    /**
     * A SecurityException is caught here and turned into a toast and a null result, so callers see
     * only a missing fix.
     */
    private Location getLastKnownLocation() throws SecurityException{
        Location location = null;
        try{
            location = LocationHelper.getLastKnownLocation(locationManager);
        }catch(SecurityException e){
            Toast.makeText(this, "The app does not have the permissions to read the GPS location to verify the QR code.", Toast.LENGTH_LONG).show();
        }

        return location;
    }

    private void updateLocation(){
        // With no fix, all three labels read "Unknown".
        Location location = getLastKnownLocation();
        if(location==null){
            mCurrentLongitudeTextView.setText("Current Longitutde: " + "Unknown");
            mCurrentLatitudeTextView .setText("Current Latitude: " + "Unknown");
            mCurrentAccuracyTextView.setText("Current Accuracy: " + "Unknown");
        }else {
            mCurrentLongitudeTextView.setText("Current Longitutde: " + location.getLongitude());
            mCurrentLatitudeTextView .setText("Current Latitude: " + location.getLatitude());
            mCurrentAccuracyTextView.setText("Current Accuracy: " + location.getAccuracy());
        }
    }

    private class SettingLocationListener implements LocationListener {
        public SettingLocationListener(){

        }

        @Override
        public void onLocationChanged(Location location) {
            // The delivered location is ignored and the labels are refreshed from the last known
            // fix.
            updateLocation();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

    }

    private class SaveButtonOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Id and message are stored as typed; empty text is accepted.
            String id = mIdEditText.getText().toString();
            String message = mMessageEditText.getText().toString();
            // All four numbers are parsed before anything is written. Empty or non-numeric text
            // leaves every stored value unchanged, id and message included, and the screen open.
            double longitude, latitude, accuracy, distance;
            try {
                longitude = Double.parseDouble(mLongitudeEditText.getText().toString());
                latitude = Double.parseDouble(mLatitudeEditText.getText().toString());
                accuracy = Double.parseDouble(mAccuracyEditText.getText().toString());
                distance = Double.parseDouble(mDistanceEditText.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(SettingActivity.this, "Longitude, latitude, accuracy and distance must be numbers.", Toast.LENGTH_LONG).show();
                return;
            }

            // Reached only after all four numbers have parsed, so the six values are written
            // together.
            prefs.putString("id", id);
            prefs.putString("message", message);
            prefs.putDouble("longitude", longitude);
            prefs.putDouble("latitude", latitude);
            prefs.putDouble("accuracy", accuracy);
            prefs.putDouble("distance", distance);

            // Closing returns to the previous screen, which reads the new values through its own
            // AppPreferences.
            finish();
        }
    }
}

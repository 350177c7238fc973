/*
 * Shows the refuted result screen, filling its info text view with the message string that the
 * launching intent carries under INFO_TEXT_MESSAGE.
 */
package uk.org.milenor.qrwithgpsdemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import uk.org.milenor.qrwithgpsdemo.R;

public class RefutedActivity extends AppCompatActivity {
    /**
     * Intent extra key under which CameraActivity passes the CheckResult message text.
     */
    public static final String INFO_TEXT_MESSAGE = "uk.org.milenor.qrwithgpsdemo.activity.RefutedActivity.INFO_TEXT_MESSAGE";
    public static final String TAG = "RefutedActivity";

    private TextView mInfoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refuted);
        Log.i(TAG, "Content view set");

        Intent intent = getIntent();
        String infoText = intent.getStringExtra(RefutedActivity.INFO_TEXT_MESSAGE);
        Log.i(TAG, "Got message");

        mInfoTextView = (TextView) findViewById(R.id.refutedInfoTextView);
        mInfoTextView.setText(infoText);
        Log.i(TAG, "Text set");
    }
}

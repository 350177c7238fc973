/*
 * Shows the message passed in the starting intent on the refuted screen.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class RefutedActivity extends AppCompatActivity {
    /**
     * Extra key that CameraActivity sets with the SecureCheck result message.
     */
    public static final String INFO_TEXT_MESSAGE = "uk.org.milenor.qrwithgpsdemo.RefutedActivity.INFO_TEXT_MESSAGE";
    private TextView mInfoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refuted);
        Intent intent = getIntent();
        String infoText = intent.getStringExtra(RefutedActivity.INFO_TEXT_MESSAGE);
        mInfoTextView = (TextView) findViewById(R.id.refutedInfoTextView);
        // With no extra, getStringExtra returns null and the text view shows nothing.
        mInfoTextView.setText(infoText);
    }
}

/*
 * Shows the verified result screen, with the message text that the launching intent carries under
 * INFO_TEXT_MESSAGE.
 */
package uk.org.milenor.qrwithgpsdemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import uk.org.milenor.qrwithgpsdemo.R;

public class VerifiedActivity extends AppCompatActivity{
    /**
     * Intent extra key under which CameraActivity puts the CheckResult message.
     */
    public static final String INFO_TEXT_MESSAGE = "uk.org.milenor.qrwithgpsdemo.activity.VerifiedActivity.INFO_TEXT_MESSAGE";

    private TextView mInfoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verified);

        Intent intent = getIntent();
        String infoText = intent.getStringExtra(VerifiedActivity.INFO_TEXT_MESSAGE);

        mInfoTextView = (TextView) findViewById(R.id.verifiedInfoTextView);
        mInfoTextView.setText(infoText);
    }
}

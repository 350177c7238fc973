/*
 * Shows the message passed in the launching intent under INFO_TEXT_MESSAGE in one text view.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class VerifiedActivity extends AppCompatActivity {
    /**
     * Intent extra key. If the extra is absent, getStringExtra returns null and the text view
     * shows empty text.
     */
    public static final String INFO_TEXT_MESSAGE = "uk.org.milenor.qrwithgpsdemo.VerifiedActivity.INFO_TEXT_MESSAGE";

    private TextView mInfoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verified);

        Intent intent = getIntent();
        String message = intent.getStringExtra(INFO_TEXT_MESSAGE);
        mInfoTextView = (TextView) findViewById(R.id.verifiedInfoTextView);
        mInfoTextView.setText(message);
    }
}

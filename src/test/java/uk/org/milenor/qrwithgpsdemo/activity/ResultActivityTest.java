/*
 * Starts each result screen with a message extra and checks its text view shows that string
 * unchanged.
 */
package uk.org.milenor.qrwithgpsdemo.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.milenor.qrwithgpsdemo.R;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    @Test
    public void verifiedAndRefutedScreensShowTheirMessage() {
        Intent verified = new Intent(RuntimeEnvironment.getApplication(), VerifiedActivity.class)
                .putExtra(VerifiedActivity.INFO_TEXT_MESSAGE, "Verified. Here");
        // setup drives create, start and resume, so the text is set by the time the view is read.
        VerifiedActivity verifiedActivity = Robolectric.buildActivity(VerifiedActivity.class, verified).setup().get();
        assertEquals("Verified. Here", ((TextView) verifiedActivity.findViewById(R.id.verifiedInfoTextView)).getText().toString());

        Intent refuted = new Intent(RuntimeEnvironment.getApplication(), RefutedActivity.class)
                .putExtra(RefutedActivity.INFO_TEXT_MESSAGE, "Not verified. There");
        RefutedActivity refutedActivity = Robolectric.buildActivity(RefutedActivity.class, refuted).setup().get();
        assertEquals("Not verified. There", ((TextView) refutedActivity.findViewById(R.id.refutedInfoTextView)).getText().toString());
    }
}

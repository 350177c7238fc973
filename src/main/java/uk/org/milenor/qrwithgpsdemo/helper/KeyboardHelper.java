package uk.org.milenor.qrwithgpsdemo.helper;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hides the soft keyboard when the user touches anything but an edit text.
 */
public class KeyboardHelper {
    private Activity activity;

    public KeyboardHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers the view and every view under it, edit texts left out.
     */
    public void registerView(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    // The touch still goes on to the view itself.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                registerView(group.getChildAt(i));
            }
        }
    }

    private void hideKeyboard() {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}

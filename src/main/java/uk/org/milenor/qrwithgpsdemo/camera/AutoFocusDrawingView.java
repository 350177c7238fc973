/*
 * Draws a green 4-pixel outline of the last touched rectangle and clears it one second later.
 * showTouch stores the rectangle, redraws and schedules hideTouch on the view's queue, and onDraw
 * paints only while a rectangle is stored.
 */
package uk.org.milenor.qrwithgpsdemo.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A transparent view over the preview that outlines the touched focus area for a moment.
 */
public class AutoFocusDrawingView extends View {
    private static final int SHOW_MILLIS = 1000;

    private Paint paint = new Paint();
    /**
     * Null means no outline is drawn.
     */
    private Rect touchRect = null;
    private Runnable hideTouch = new Runnable() {
        @Override
        public void run() {
            touchRect = null;
            invalidate();
        }
    };

    public AutoFocusDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void showTouch(Rect rect) {
        touchRect = rect;
        invalidate();
        // Removing the pending hide first gives a second tap within the second its full second,
        // rather than ending it on the first tap's timer.
        removeCallbacks(hideTouch);
        postDelayed(hideTouch, SHOW_MILLIS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (touchRect != null) {
            canvas.drawRect(touchRect, paint);
        }
    }
}

package uk.org.milenor.qrwithgpsdemo.camera;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The camera preview, drawn by CameraRenderer. A tap focuses the camera on the touched area.
 */
public class CameraGLSurfaceView extends GLSurfaceView {
    /**
     * Half the side of the touched square, in pixels.
     */
    private static final int TOUCH_HALF_SIDE = 50;

    private CameraProvider listener;
    private AutoFocusDrawingView drawingView;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(CameraProvider listener) {
        this.listener = listener;
    }

    public void setDrawingView(AutoFocusDrawingView drawingView) {
        this.drawingView = drawingView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            listener.doTouchFocus(touchFocus(this, event, drawingView));
        }
        return true;
    }

    /**
     * Shared with PreviewSurfaceView. Shows the touched square on the drawing view and returns it
     * in the camera's area coordinates, which run from -1000 to 1000 across the view.
     */
    public static Rect touchFocus(View view, MotionEvent event, AutoFocusDrawingView drawingView) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        Rect touchRect = new Rect(x - TOUCH_HALF_SIDE, y - TOUCH_HALF_SIDE,
                x + TOUCH_HALF_SIDE, y + TOUCH_HALF_SIDE);
        drawingView.showTouch(touchRect);

        return new Rect(toArea(touchRect.left, view.getWidth()), toArea(touchRect.top, view.getHeight()),
                toArea(touchRect.right, view.getWidth()), toArea(touchRect.bottom, view.getHeight()));
    }

    private static int toArea(int position, int size) {
        // Clamped, since a square near the edge reaches out of the view.
        return Math.max(-1000, Math.min(1000, position * 2000 / size - 1000));
    }
}

/*
 * Turns each touch-down on this SurfaceView into a focus request. CameraGLSurfaceView.touchFocus
 * outlines the touched square on the drawing view and returns it in -1000..1000 area coordinates,
 * which go to the listener's doTouchFocus. Both setters must be called before the first touch,
 * since onTouchEvent uses both fields.
 */
package uk.org.milenor.qrwithgpsdemo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import uk.org.milenor.qrwithgpsdemo.camera.AutoFocusDrawingView;
import uk.org.milenor.qrwithgpsdemo.camera.CameraGLSurfaceView;

/**
 * The SurfaceView preview of CameraProvider. A tap focuses the camera on the touched area.
 */
public class PreviewSurfaceView extends SurfaceView {
    private CameraProvider listener;
    private AutoFocusDrawingView drawingView;

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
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
            listener.doTouchFocus(CameraGLSurfaceView.touchFocus(this, event, drawingView));
        }
        // Returning true for every action keeps the rest of the gesture coming to this view,
        // though only the down event acts.
        return true;
    }
}

/*
 * All drawing goes through one Matrix. reset fits the drawable to the view, the scale listener
 * adds zoom and ACTION_MOVE adds pan, and fitTranslation corrects the matrix after each change
 * before setImageMatrix applies it. scale mirrors the zoom the matrix holds relative to the fit,
 * and that value is what pinches are clamped against. setMainActivity must be called before the
 * first touch, because touches and taps call MainActivity's idle timer and uiHandler.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the frozen frame on the paused screen. A drag pans it, a pinch zooms it between the fitted
 * size and MAX_SCALE times that, and a single tap sends message 774, which toggles the paused
 * screen's bar.
 */
public class TouchImageView extends ImageView {

    static final float MAX_SCALE = 4.0f;

    MainActivity activity;

    Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted image; 1 is fitted.
     */
    float scale = 1.0f;
    /**
     * The last pointer position, so each ACTION_MOVE pans by the distance moved since the previous
     * event.
     */
    float lastX;
    float lastY;

    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
        // With the MATRIX scale type, the view draws the image through the matrix given to
        // setImageMatrix and nothing else.
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The factor is cut so the zoom stays within 1..MAX_SCALE.
                        float newScale = Math.max(1.0f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                        // Example: scale 3.5 and a gesture factor of 1.5 give 5.25, which is cut
                        // to 4.0. The matrix then scales by 4.0 / 3.5 ≈ 1.14, and scale becomes
                        // 4.0.
                        float factor = newScale / scale;
                        scale = newScale;
                        // Scaling about the focus point keeps the spot between the fingers where
                        // it was.
                        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        fitTranslation();
                        setImageMatrix(matrix);
                        return true;
                    }
                });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only when no second tap follows, so a double tap sends no message.
                Message msg = activity.uiHandler.obtainMessage();
                msg.what = 774;
                activity.uiHandler.sendMessage(msg);
                return true;
            }
        });
    }

    public void setMainActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Back to the whole image fitted and centred in the view.
     */
    public void reset() {
        // scale and the matrix are reset together so the two stay in step.
        scale = 1.0f;
        matrix.reset();

        Drawable drawable = getDrawable();
        // With no drawable, or before layout has given the view a size, the matrix stays the
        // identity; onSizeChanged calls reset again once a size exists.
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
            // CENTER keeps the aspect ratio. For example, a 2000x1000 image in a 1000x1000 view is
            // scaled by 0.5 to 1000x500 and moved down (1000 - 500) / 2 = 250.
            matrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The old fit no longer suits the new size, so any zoom and pan are dropped.
        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch counts as activity, even one on a disabled view.
        activity.resetIdleTimer();
        // A disabled view still takes the touch, so it does not reach the preview below, but does
        // nothing with it.
        if (isEnabled() == false) return true;

        // Both detectors see every event, so pinches and taps are found alongside the pan handled
        // below.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Only a one-finger drag pans; during a pinch the scale listener moves the image.
                if (scaleDetector.isInProgress() == false && event.getPointerCount() == 1) {
                    // post adds the shift in view pixels on top of the zoom the matrix already
                    // holds, so a finger move of 10 pixels moves the image 10 pixels at any zoom.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    fitTranslation();
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from a finger that stays down, so the image does not jump.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        return true;
    }

    /**
     * Keeps the image over the view: a side smaller than the view is centred, a larger one may not
     * leave a gap at either edge.
     */
    void fitTranslation() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // mapRect gives where the image lies on screen after the current zoom and pan.
        matrix.mapRect(rect);

        float dx = 0;
        float dy = 0;
        if (rect.width() <= getWidth()) {
            // Example: view width 1000, image width 600 with left edge 100 gives dx = (1000 - 600)
            // / 2 - 100 = 100, which moves the left edge to 200.
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            // A wider image whose left edge has moved into the view is pulled back to 0; one whose
            // right edge falls short of the view's right is pushed right by the gap.
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }
}

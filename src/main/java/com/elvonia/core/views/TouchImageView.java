/*
 * A ScaleGestureDetector fed every touch drives setImageScale. That method clamps the running zoom
 * to MIN_SCALE..MAX_SCALE and applies it to the view's own scaleX and scaleY. The whole view is
 * therefore scaled about its pivot, not just the image inside it.
 */
package com.elvonia.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView the user can pinch to zoom (1x to 4x); setImageScale sets the zoom directly.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;
    private final ScaleGestureDetector scaleDetector;
    /**
     * The zoom after the last change; each pinch step multiplies it.
     */
    private float scale = MIN_SCALE;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors accumulate: at 2.0 a factor of 1.5 gives 3.0, and a further 1.5 gives
                // 4.5, clamped to 4.0.
                setImageScale(scale * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setImageScale(float imageScale) {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, imageScale));
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims the whole touch stream, so the detector gets the moves that follow
        // ACTION_DOWN. super.onTouchEvent is not called, so ordinary click handling gets no
        // touches.
        return true;
    }
}

/*
 * Pinch gestures go to a ScaleGestureDetector, which multiplies a running scale and applies it to
 * the view's scaleX and scaleY. mScaling is set when a pinch begins and cleared on each new first
 * touch; it decides whether a touch goes on as a normal click or is cancelled.
 */
package com.lorvilio.dguard_android.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * The video surface of the full-screen viewer: a TextureView that zooms (1x to 4x) with a pinch
 * and is clickable, so a tap reaches its OnClickListener.
 */
public class ZoomableVideoView extends TextureView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector mScaleDetector;
    /**
     * The current zoom, which stays between MIN_SCALE and MAX_SCALE; a new view starts unzoomed.
     */
    private float mScale = MIN_SCALE;
    private boolean mScaling = false;

    public ZoomableVideoView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each step multiplies by the gesture's factor and then clamps. At 3x, a factor of
                // 1.5 gives 4.5, which is stored as 4; at 1x, a factor of 0.5 gives 0.5, which is
                // stored as 1.
                mScale = Math.max(MIN_SCALE, Math.min(mScale * detector.getScaleFactor(), MAX_SCALE));
                // Scaling happens around the view's pivot, which by default is its centre, so the
                // video zooms toward the middle.
                setScaleX(mScale);
                setScaleY(mScale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts out as not a pinch; without this reset, one finished pinch
            // would swallow every later tap.
            mScaling = false;
        }
        mScaleDetector.onTouchEvent(event);
        if (mScaling) {
            // A pinch is not a click: the view's own handling is cancelled.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}

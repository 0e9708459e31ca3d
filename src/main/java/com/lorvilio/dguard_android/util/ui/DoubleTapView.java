package com.lorvilio.dguard_android.util.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * An ImageView (camera thumbnail) that hands its touch events to a gesture listener, e.g. to
 * react to double taps.
 */
public class DoubleTapView extends AppCompatImageView {

    private GestureDetector mGestureDetector;

    public DoubleTapView(Context context) {
        super(context);
    }

    public DoubleTapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleTapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        mGestureDetector = listener == null ? null : new GestureDetector(getContext(), listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A listener that does not consume the touch lets it reach the parent (the card's click).
        boolean handled = mGestureDetector != null && mGestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }
}

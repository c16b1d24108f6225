/*
 * Turns raw touches into single-tap and double-tap callbacks on an InterceptListener.
 * onSingleTapConfirmed fires only after the double-tap timeout passes with no second tap, so a
 * double tap never also reports a single tap.
 */
package com.brinedor.instapage.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class JsWebGestureDetector extends GestureDetector.SimpleOnGestureListener {

    public interface InterceptListener {
        void onSingleTapConfirmed();

        void onDoubleTap();
    }

    private final InterceptListener listener;

    public JsWebGestureDetector(InterceptListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        listener.onSingleTapConfirmed();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        return true;
    }
}

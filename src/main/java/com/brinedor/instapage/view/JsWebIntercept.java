/*
 * A FrameLayout that feeds every touch to a gesture detector and still dispatches it normally.
 * createGesture must run first, and until then touches pass straight through.
 */
package com.brinedor.instapage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class JsWebIntercept extends FrameLayout {

    private GestureDetector detector;

    public JsWebIntercept(Context context) {
        super(context);
    }

    public JsWebIntercept(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void createGesture(JsWebGestureDetector.InterceptListener listener) {
        detector = new GestureDetector(getContext(), new JsWebGestureDetector(listener));
    }

    // Sees every touch before the WebView does, even when the WebView disallows intercepting.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (detector != null) {
            detector.onTouchEvent(ev);
        }
        // The detector's result is ignored, so children receive the same events whether or not a
        // tap was recognised.
        return super.dispatchTouchEvent(ev);
    }
}

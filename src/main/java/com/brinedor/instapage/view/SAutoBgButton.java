/*
 * A button that drops to half opacity while pressed and returns to full opacity on each other
 * drawable state change.
 */
package com.brinedor.instapage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SAutoBgButton extends Button {

    public SAutoBgButton(Context context) {
        super(context);
    }

    public SAutoBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.5f : 1.0f);
    }
}

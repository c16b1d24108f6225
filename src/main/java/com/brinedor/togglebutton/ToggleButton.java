/*
 * Draws a pill-shaped switch whose colour and knob side follow toggleOn, which changes only
 * through setToggleOn and setToggleOff, each of which redraws. A tap calls performClick, which
 * hands the listener the current state without changing it. onMeasure asks for 50 by 30 dp unless
 * the parent's spec overrides that, and onDraw fills the whole view.
 */
package com.brinedor.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Switch that only reports taps: the listener decides and calls setToggleOn/setToggleOff. */
public class ToggleButton extends View {

    public interface OnChangeButtonStatusCall {
        void onChangeButtonStatusCall(View v, boolean isChecked);
    }

    private static final int ON_COLOR = Color.parseColor("#4ebb7f");
    private static final int OFF_COLOR = Color.parseColor("#dadbda");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean toggleOn;
    private OnChangeButtonStatusCall listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setToggleOn() {
        toggleOn = true;
        invalidate();
    }

    public void setToggleOff() {
        toggleOn = false;
        invalidate();
    }

    public void setOnCheckedChangeListener(OnChangeButtonStatusCall listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        if (listener != null) {
            // isChecked is the state before the tap. An off switch reports false, and the listener
            // calls setToggleOn to turn it on.
            listener.onChangeButtonStatusCall(this, toggleOn);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // At density 2 the view asks for 100 x 60 px. resolveSize keeps an exact spec and caps the
        // size at an at-most spec.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2;
        float border = 2 * getResources().getDisplayMetrics().density;
        rect.set(0, 0, w, h);
        paint.setColor(toggleOn ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(Color.WHITE);
        // The knob is centred one radius in from the left or right end and inset by the border. At
        // 60 px height and density 2, the radius is 30 and the knob radius is 26.
        canvas.drawCircle(toggleOn ? w - radius : radius, radius, radius - border, paint);
    }
}

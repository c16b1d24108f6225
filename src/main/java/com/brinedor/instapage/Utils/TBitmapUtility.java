/*
 * Computes where a source rectangle lands when it is scaled to fit inside a target, keeping its
 * aspect ratio, and centered.
 */
package com.brinedor.instapage.Utils;

import android.graphics.Rect;

public class TBitmapUtility {

    public static Rect maxRectForRect(Rect targetRect, Rect sourceRect) {
        // The smaller ratio wins so both sides fit. Example: a target of (0,0,200,100) and a
        // 400x400 source give scale 0.25, size 100x100, left 50 and top 0, so Rect(50,0,150,100).
        float scale = Math.min((float) targetRect.width() / sourceRect.width(),
                (float) targetRect.height() / sourceRect.height());
        int width = Math.round(sourceRect.width() * scale);
        int height = Math.round(sourceRect.height() * scale);
        int left = targetRect.left + (targetRect.width() - width) / 2;
        int top = targetRect.top + (targetRect.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}

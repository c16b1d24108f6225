/*
 * Shows a themed progress dialog with an optional message and returns it already visible, so the
 * caller keeps it to dismiss later.
 */
package com.brinedor.instapage.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brinedor.instapage.R;

public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context, R.style.CustomDialog);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
                                   boolean cancelable, OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.setContentView(R.layout.dailog_progress_hud);
        TextView messageView = (TextView) dialog.findViewById(R.id.message);
        // A null or empty message hides the text view, so only the rest of the layout shows.
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        dialog.setCancelable(cancelable);
        // The cancel listener fires only when cancelable is true and the user backs out or taps
        // outside.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}

/*
 * Builds a dialog that shows a message and a percentage. Builder.create inflates the layout and
 * keeps its percentage text view. After that, setProgress may be called from any thread to update
 * the view.
 */
package com.brinedor.instapage.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brinedor.instapage.R;

public class CircleStyleDialog extends Dialog {

    public CircleStyleDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public static class Builder {
        private final Context context;
        /**
         * Bound to the main looper so progress sent from worker threads is applied on the UI
         * thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private String text;
        private TextView progressView;

        public Builder(Context context) {
            this.context = context;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setProgress(final int progress) {
            // Off the main thread, the call reposts itself there and returns, so the view is only
            // ever touched on the UI thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(progress);
                    }
                });
                return;
            }
            // Before create there is no view and the value is dropped; a progress of 42 shows as
            // "42%".
            if (progressView != null) {
                progressView.setText(progress + "%");
            }
        }

        /**
         * setText must come before this, since the message is copied into the layout only here.
         */
        public CircleStyleDialog create() {
            CircleStyleDialog dialog = new CircleStyleDialog(context);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_circle_style_layout, null);
            ((TextView) layout.findViewById(R.id.message)).setText(text);
            progressView = (TextView) layout.findViewById(R.id.progress_percent);
            progressView.setText("0%");
            dialog.setContentView(layout);
            return dialog;
        }
    }
}

/*
 * Builds alert-style dialogs with an optional title, a message and up to two buttons. The Builder
 * collects text, gravity and button settings, and create inflates the layout and applies them.
 * Settings changed after create do not reach the dialog it returned. A button without a listener
 * is hidden, and a tap on a shown button calls its listener with the dialog and the
 * BUTTON_NEGATIVE or BUTTON_POSITIVE code.
 */
package com.brinedor.instapage.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinedor.instapage.R;

public class CustomStyleDialog extends Dialog {

    public CustomStyleDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        /**
         * A value of −1 means unset, which leaves the gravity defined in the layout.
         */
        private int messageGravity = -1;
        private int negativeTextId;
        private int positiveTextId;
        private OnClickListener negativeListener;
        private OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitle(int titleResId) {
            // Resource ids are resolved to strings at once, so the String and int setters
            // overwrite each other and the last call wins.
            this.title = context.getString(titleResId);
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setMessage(int messageResId) {
            this.message = context.getString(messageResId);
        }

        public void setMessageGravity(int gravity) {
            this.messageGravity = gravity;
        }

        /**
         * The text id is applied only when listener is non-null, and then it must name a string
         * resource, because Button.setText(int) looks it up.
         */
        public void setNegativeButton(int textResId, OnClickListener listener) {
            negativeTextId = textResId;
            negativeListener = listener;
        }

        public void setPositiveButton(int textResId, OnClickListener listener) {
            positiveTextId = textResId;
            positiveListener = listener;
        }

        public CustomStyleDialog create() {
            final CustomStyleDialog dialog = new CustomStyleDialog(context);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_normal_style_layout, null);
            TextView titleView = (TextView) layout.findViewById(R.id.title);
            // A null or empty title hides the title view entirely.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
            TextView messageView = (TextView) layout.findViewById(R.id.message);
            // The message is shown as given, even when it is null or empty.
            messageView.setText(message);
            if (messageGravity != -1) {
                messageView.setGravity(messageGravity);
            }
            bindButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeTextId,
                    negativeListener, BUTTON_NEGATIVE);
            bindButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveTextId,
                    positiveListener, BUTTON_POSITIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Both buttons share this method; which is handed to the listener so that one listener can
         * serve both buttons and tell them apart.
         */
        private static void bindButton(final Dialog dialog, Button button, int textResId,
                                       final OnClickListener listener, final int which) {
            if (listener == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(textResId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap does not dismiss the dialog itself; closing it is left to the
                    // listener.
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}

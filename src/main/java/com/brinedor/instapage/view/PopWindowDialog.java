/*
 * Builds a dialog pinned to the bottom of the screen, with two labelled option buttons and a
 * cancel button. Builder collects the two labels and a listener, and create() inflates the layout
 * and binds everything. Each option button reports its type and the dialog to the listener, and
 * only the cancel button dismisses the dialog itself.
 */
package com.brinedor.instapage.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.brinedor.instapage.R;

public class PopWindowDialog extends Dialog {

    public interface ButtonListener {
        /**
         * buttonType is 1 for the first option button and 2 for the second; the dialog is passed
         * so the callee can dismiss it.
         */
        void listenrCall(int buttonType, Dialog dialog);
    }

    public PopWindowDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public static class Builder {
        private final Context context;
        private String firstText;
        private String secondText;
        private ButtonListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The labels are read only inside create(), so calling this afterwards leaves an already
         * built dialog unchanged.
         */
        public void setButtonAtrr(String firstButtonText, String secondButtonText) {
            firstText = firstButtonText;
            secondText = secondButtonText;
        }

        /**
         * The listener field is read at click time rather than in create(), so it may be set after
         * create() but must be set before an option button is tapped.
         */
        public void setListener(ButtonListener listener) {
            this.listener = listener;
        }

        public PopWindowDialog create() {
            final PopWindowDialog dialog = new PopWindowDialog(context);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_pop_style_layout, null);
            bindButton(dialog, (Button) layout.findViewById(R.id.btn_view_one), firstText, 1);
            bindButton(dialog, (Button) layout.findViewById(R.id.btn_view_two), secondText, 2);
            layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            // Bottom gravity with full width and wrapped height, set after setContentView, makes
            // the window span the screen edge to edge below the content.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        private void bindButton(final Dialog dialog, Button button, String text, final int buttonType) {
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.listenrCall(buttonType, dialog);
                }
            });
        }
    }
}

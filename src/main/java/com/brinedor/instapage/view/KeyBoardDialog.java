/*
 * A bottom-anchored, full-width input dialog that opens with the soft keyboard shown. The
 * Builder's create makes the dialog, and setKeyBoard builds the input layout from the text and
 * limit given earlier by setEditText. The returned layout is not attached here, so the caller sets
 * it as the dialog's content. The done button and isHide report back through EditorTextListener.
 */
package com.brinedor.instapage.view;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.brinedor.instapage.R;

public class KeyBoardDialog extends Dialog {

    public interface EditorTextListener {
        void closeKeyBoardCall();

        void dismissCurrentDialog();
    }

    public KeyBoardDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    public void show() {
        // The window is adjusted after super.show(), pinning it to the bottom edge and stretching
        // it to full width with content height.
        super.show();
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static class Builder {
        private final Context context;
        private final EditorTextListener listener;
        private String initStr;
        private int limitedCharNum;
        private EditText editText;

        public Builder(Context context, EditorTextListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public void setEditText(String initStr, int limitedCharNum) {
            this.initStr = initStr;
            this.limitedCharNum = limitedCharNum;
        }

        public KeyBoardDialog create() {
            KeyBoardDialog dialog = new KeyBoardDialog(context);
            // Asks for the keyboard to appear when the dialog takes focus, and for the window to
            // resize so it stays above the keyboard.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            return dialog;
        }

        public View setKeyBoard(KeyBoardDialog dialog) {
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_input_style_layout, null);
            editText = (EditText) layout.findViewById(R.id.input_text);
            // A limit of zero or less means no length filter.
            if (limitedCharNum > 0) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limitedCharNum)});
            }
            // The filter is set before the text, so an initial string longer than the limit is cut
            // to it. The cursor is then placed after the last remaining character.
            editText.setText(initStr);
            editText.setSelection(editText.getText().length());
            editText.requestFocus();
            layout.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.closeKeyBoardCall();
                }
            });
            return layout;
        }

        /**
         * Returns null until setKeyBoard has run.
         */
        public EditText getEditText() {
            return editText;
        }

        /**
         * Only true asks the listener to dismiss; false does nothing.
         */
        public void isHide(boolean hide) {
            if (hide) {
                listener.dismissCurrentDialog();
            }
        }
    }
}

/*
 * Builds the menu dialog and forwards each button tap to the listener, passing the dialog along.
 * The dialog never dismisses itself, so closing it is left to the listener's code.
 */
package com.brinedor.instapage;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

/** Menu of one of my pages: make it public/private, or delete it. */
public class PublicAndDeleteDialog extends Dialog {

    public interface MenuListener {
        void onPublicClick(PublicAndDeleteDialog dialog);

        void onDeleteClick(PublicAndDeleteDialog dialog);
    }

    public PublicAndDeleteDialog(Context context, boolean isPublic, final MenuListener listener) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.view_public_delete_menu);
        Button publicButton = (Button) findViewById(R.id.btn_public);
        // The label offers the opposite of the current state: a public page shows "mark as
        // private", a private one "mark as public".
        publicButton.setText(isPublic ? R.string.mark_as_private : R.string.mark_as_public);
        publicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPublicClick(PublicAndDeleteDialog.this);
            }
        });
        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteClick(PublicAndDeleteDialog.this);
            }
        });
    }
}

/*
 * Profile editing screen for the signed-in user. onCreate asks UserManager for the profile and
 * fills the name, signature and gender fields from it. A gender change or a picked image is sent
 * to the server at once through sendEdit, while name and signature are sent only on leaving, by
 * saveAndBack. Every successful reply passes through updateUserInfo, which replaces userInfo and
 * copies the values into UserManager's current user. saveAndBack sends at most one field per call
 * and re-enters itself after each success, so leaving takes one round trip per changed field.
 */
package com.brinedor.instapage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.brinedor.instapage.profile.BTUserInfo;
import com.brinedor.instapage.profile.UserManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;

import org.json.JSONObject;

public class UserInfoActivity extends FullscreenActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "UserInfoActivity";
    /**
     * Request code that ties the image picker's result back to onActivityResult.
     */
    private static final int PICK_ICON_CODE = 1;
    private ImageView imgHead;
    private EditText nameEdit, descEdit;
    private RadioGroup genderGroup;
    /**
     * Last profile known from the server; null until the first request completes, and saveAndBack
     * compares the edited text against it.
     */
    private BTUserInfo userInfo;
    /**
     * True while a name or signature edit is in flight, so repeated back or done presses do not
     * start a second save.
     */
    private boolean isSaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        imgHead = (ImageView) findViewById(R.id.img_head);
        nameEdit = (EditText) findViewById(R.id.name_id);
        descEdit = (EditText) findViewById(R.id.desc_id);
        genderGroup = (RadioGroup) findViewById(R.id.gender_view);
        imgHead.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_done).setOnClickListener(this);

        UserManager.getInstance().requestUserInfo(new AsyncHttpRequestCallBack.JsonCallback() {
            @Override
            public void requestCompleted(JSONObject jsonObject) {
                // A null reply leaves the form empty and userInfo null, so leaving later finishes
                // without saving anything.
                if (jsonObject != null) {
                    showUserInfo(BTUserInfo.initWithDict(jsonObject));
                }
            }
        });
    }

    private void showUserInfo(BTUserInfo info) {
        userInfo = info;
        nameEdit.setText(info.uname);
        descEdit.setText(info.desc);
        // The listener is detached while the stored gender is checked, otherwise the programmatic
        // check would fire onCheckedChanged and send the unchanged gender back to the server.
        // Gender "1" selects the man button; any other value, including null, selects the other
        // one.
        genderGroup.setOnCheckedChangeListener(null);
        genderGroup.check("1".equals(info.gender) ? R.id.man_text : R.id.girl_text);
        genderGroup.setOnCheckedChangeListener(this);
        showIcon(info.icon);
    }

    private void showIcon(String icon) {
        ImageLoader.getInstance().displayImage(icon, imgHead,
                ReadOptions.getListOptions(R.drawable.gr_default_profile), null, null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_head) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_ICON_CODE);
        } else {
            saveAndBack();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Sent as soon as the selection changes, with no follow-up action: the man button maps to
        // "1", the other to "0".
        sendEdit("gender", checkedId == R.id.man_text ? "1" : "0", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a content URI are ignored.
        if (requestCode == PICK_ICON_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // The picked content goes out as an open stream under the "icon" key; a URI that
                // cannot be opened shows the edit-failed toast instead.
                sendEdit("icon", getContentResolver().openInputStream(data.getData()), null);
            } catch (FileNotFoundException e) {
                Toast.makeText(this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        saveAndBack();
    }

    /** Sends the name and signature when they were changed, one after the other, then goes back. */
    private void saveAndBack() {
        if (userInfo == null) {
            finishWithResult();
            return;
        }
        if (isSaving) {
            return;
        }
        String name = nameEdit.getText().toString().trim();
        String desc = descEdit.getText().toString().trim();
        Runnable next = new Runnable() {
            @Override
            public void run() {
                saveAndBack();
            }
        };
        // The name is checked first, and an empty name is never sent, while the signature may be
        // cleared. Example: with both fields edited, the first call sends "uname"; its reply
        // updates userInfo and runs next, the name now matches, so "desc" goes out; the third call
        // finds no difference and finishes.
        if (!TextUtils.isEmpty(name) && !name.equals(text(userInfo.uname))) {
            isSaving = true;
            sendEdit("uname", name, next);
        } else if (!desc.equals(text(userInfo.desc))) {
            isSaving = true;
            sendEdit("desc", desc, next);
        } else {
            finishWithResult();
        }
    }

    /**
     * onSuccess runs only when the reply is a BTUserInfo; any other result, including null, shows
     * the edit-failed toast and drops onSuccess, leaving the user on the screen. isSaving is
     * cleared for every reply, success or not.
     */
    private void sendEdit(String key, Object value, final Runnable onSuccess) {
        UserManager.getInstance().sendEditorUserInfo(key, value, new AsyncHttpRequestCallBack.ObjectCallBack() {
            @Override
            public void requestCompleted(Object object) {
                isSaving = false;
                if (object instanceof BTUserInfo) {
                    updateUserInfo((BTUserInfo) object);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else {
                    Toast.makeText(UserInfoActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void updateUserInfo(BTUserInfo info) {
        // The image is reloaded only when its URL changed, or when no profile had been loaded yet.
        if (userInfo == null || !TextUtils.equals(userInfo.icon, info.icon)) {
            showIcon(info.icon);
        }
        userInfo = info;
        // Copying the four fields into UserManager's current user and persisting it lets other
        // screens see the new values; nothing is copied when there is no current user.
        BTUserInfo current = UserManager.getInstance().getCurrentUser();
        if (current != null) {
            current.uname = info.uname;
            current.icon = info.icon;
            current.gender = info.gender;
            current.desc = info.desc;
            UserManager.getInstance().saveUser();
        }
    }

    private void finishWithResult() {
        // The result carries userInfo, which is null when the profile never loaded.
        Intent data = new Intent();
        data.putExtra("userInfo", userInfo);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    /**
     * Maps null to "" so a missing server value compares equal to an empty text field.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }
}

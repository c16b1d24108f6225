/*
 * Tests the edit-profile flow. The My tab's edit button starts UserInfoActivity for a result, and
 * the test edits fields there. Robolectric does not deliver activity results by itself, so each
 * test passes the result code and intent back to MainActivity with receiveResult. Each change is
 * checked on screen and also on the server through serverUserInfo.
 */
package com.brinedor.instapage;

import static com.brinedor.instapage.MyProfileTest.header;
import static com.brinedor.instapage.MyProfileTest.openMyTab;
import static com.brinedor.instapage.MyProfileTest.profileTexts;
import static com.brinedor.instapage.MyProfileTest.quiet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.brinedor.instapage.profile.ProfileFragment;
import com.brinedor.instapage.profile.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

@Config(qualifiers = "w360dp-h1200dp")
public class EditProfileTest extends AppTestBase {

    /** Opens the My tab, taps edit_profile and starts the UserInfoActivity that MainActivity asked for. */
    private static ShadowActivity.IntentForResult tapEditProfile(MainActivity main) throws Exception {
        // The "Edit profile" text appears only on the signed-in user's own header, and quiet()
        // must also hold, so the click below lands on a loaded header.
        idleUntil("own header shown", () -> profileTexts(main).contains("Edit profile") && quiet());
        header(main).findViewById(R.id.user_edit_btn).performClick();
        // Robolectric records the start instead of launching it, and the test later passes this
        // same intent back to receiveResult.
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserInfoActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(ProfileFragment.UPDATE_PROFILE_CODE, edit.requestCode);
        return edit;
    }

    private static UserInfoActivity startUserInfo(Intent intent, String name) throws Exception {
        // setup() creates, starts and resumes the activity, and the name field fills later.
        // Waiting for the expected name proves the user loaded before any edit is made.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        EditText nameEdit = info.findViewById(R.id.name_id);
        idleUntil("user loaded", () -> nameEdit.getText().toString().equals(name) && quiet());
        return info;
    }

    private static JSONObject serverUserInfo(JSONObject user) throws Exception {
        // Reads the stored profile with no auth token and unwraps data.userinfo, so the assertions
        // see what the server kept rather than what the screen shows.
        return call("profiles/info", null, "uid", user.getString("uid")).getJSONObject("data").getJSONObject("userinfo");
    }

    @Test
    public void changeNameAndSignatureThroughUserInfoShowsInProfile() throws Exception {
        JSONObject ann = signIn("Ann");
        MainActivity main = openMyTab();
        ShadowActivity.IntentForResult edit = tapEditProfile(main);
        UserInfoActivity info = startUserInfo(edit.intent, "Ann");

        ((EditText) info.findViewById(R.id.name_id)).setText("Annie");
        ((EditText) info.findViewById(R.id.desc_id)).setText("Sea lover");
        info.findViewById(R.id.btn_done).performClick();
        // Done sends both edits. Waiting for isFinishing lets the requests finish before the
        // result is read.
        idleUntil("both edits sent, then back", info::isFinishing);
        // Passes UserInfoActivity's result to MainActivity as if the user had returned, and the
        // header must then show both new texts.
        shadowOf(main).receiveResult(edit.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertTrue(profileTexts(main).toString(), profileTexts(main).containsAll(List.of("Annie", "Sea lover")));

        JSONObject kept = serverUserInfo(ann);
        assertEquals("Annie", kept.getString("uname"));
        assertEquals("Sea lover", kept.getString("desc"));

        // After destory on the UserManager instance, a freshly built MainActivity must still show
        // the edits.
        UserManager.getInstance().destory();
        MainActivity again = openMyTab();
        idleUntil("reopened app shows the edits", () -> profileTexts(again).containsAll(List.of("Annie", "Sea lover")));
    }

    @Test
    public void genderAndIconAreSentAndGenderShowsInProfile() throws Exception {
        JSONObject ann = signIn("Ann");
        MainActivity main = openMyTab();
        ShadowActivity.IntentForResult edit = tapEditProfile(main);
        UserInfoActivity info = startUserInfo(edit.intent, "Ann");

        info.findViewById(R.id.man_text).performClick();
        // Tapping man_text sends the gender at once, and the server stores it as "1".
        idleUntil("gender sent", () -> quiet() && "1".equals(serverUserInfo(ann).getString("gender")));

        info.findViewById(R.id.img_head).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver answers this content URI with the given bytes, so reading
        // the picked photo needs no media store.
        shadowOf(info.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png));
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        idleUntil("icon sent", () -> quiet() && serverUserInfo(ann).getString("icon").contains("/files/icons/"));
        // Downloading the stored icon and comparing its bytes checks that the upload arrived
        // unchanged.
        try (InputStream in = new URL(serverUserInfo(ann).getString("icon")).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }

        // Back finishes the screen without Done, because gender and icon were already sent. The
        // header then shows the male drawable.
        info.onBackPressed();
        assertTrue(info.isFinishing());
        shadowOf(main).receiveResult(edit.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        ImageView gender = header(main).findViewById(R.id.gender);
        assertEquals(R.drawable.gr_male, shadowOf(gender.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refusedEditStaysOnTheScreenAndSaysSo() throws Exception {
        JSONObject ann = signIn("Ann");
        // An empty intent is enough here. Logging Ann out on the server with her auth token makes
        // the app's next edit request be refused.
        UserInfoActivity info = startUserInfo(new Intent(), "Ann");
        call("users/logout", ann.getString("auth"));

        ((EditText) info.findViewById(R.id.name_id)).setText("Mallory");
        info.findViewById(R.id.btn_done).performClick();
        idleUntil("edit refused", () -> "Edit failed".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the screen stays open and the server keeps the old name.
        assertFalse(info.isFinishing());
        assertEquals("Ann", serverUserInfo(ann).getString("uname"));
    }
}

/*
 * Checks the Follow tab, which is tab 0 of MainActivity, against the server. Following someone
 * from their profile must list their public pages after a pull to refresh. Signing out must empty
 * the list, and signing in again through QQ must refill it without duplicate rows. Users and pages
 * are seeded directly on the server, and the list helpers come from HotFeedTest.
 */
package com.brinedor.instapage;

import static com.brinedor.instapage.HotFeedTest.hotList;
import static com.brinedor.instapage.HotFeedTest.pullDown;
import static com.brinedor.instapage.HotFeedTest.tab;
import static com.brinedor.instapage.HotFeedTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

public class FollowFeedTest extends AppTestBase {

    @Test
    public void followingAUserThroughTheirProfileShowsTheirPagesInTheFollowTab() throws Exception {
        JSONObject bea = serverUser("Bea");
        publish(bea, "Bea older", true);
        publish(bea, "Bea private", false);
        publish(bea, "Bea newer", true);
        signIn("Abe");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View follow = tab(main, 0).getView();
        ListView list = (ListView) follow.findViewById(R.id.listview);
        // A signed-in user who follows nobody sees the empty hint, not the login view.
        idleUntil("following nobody shows the nocontents hint", () -> shown(follow, R.id.hint_imag));
        assertFalse(shown(follow, R.id.login_view));

        ListView hot = hotList(main);
        idleUntil("Hot shows Bea's page", () -> titles(hot).size() > 0 && titles(hot).get(0).equals("Bea newer"));
        hot.getChildAt(0).findViewById(R.id.img_user_left).performClick();
        // The icon tap only records the ProfileActivity intent, and building the activity from it
        // opens Bea's profile.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView button = (TextView) profile.findViewById(R.id.edit_btn_text);
        idleUntil("Bea's profile offers follow", () -> "Follow".contentEquals(button.getText()));
        // On another user's profile, user_edit_btn acts as follow, and its label turns to
        // "Following".
        profile.findViewById(R.id.user_edit_btn).performClick();
        idleUntil("the button shows following", () -> "Following".contentEquals(button.getText()));

        // The feed does not reload by itself, so a pull is needed. It lists newest first and
        // leaves out the private page.
        pullDown(list);
        idleUntil("Bea's pages show after a refresh", () -> titles(list).equals(List.of("Bea newer", "Bea older")));
        assertFalse(shown(follow, R.id.hint_imag));
    }

    @Test
    public void signingOutClearsTheFeedAndSigningInAgainListsItOnce() throws Exception {
        JSONObject cy = serverUser("Cy");
        publish(cy, "Cy page", true);
        // nanoTime keeps the openid unique per run, so users/oauth creates a new Dee, and the
        // server then makes Dee follow Cy.
        String openid = "follow-qq-" + System.nanoTime();
        JSONObject dee = call("users/oauth", null, "from", "2", "ouid", openid, "uname", "Dee").getJSONObject("data").getJSONObject("userinfo");
        call("users/follow", dee.getString("auth"), "starUids", cy.getString("uid"));
        HashMap<String, Object> qq = new HashMap<>();
        qq.put("openid", openid);
        qq.put("nickname", "Dee");
        qq.put("gender", "男");
        // Gives the QQ platform the same openid and nickname, so the app's QQ button signs in as
        // that Dee.
        ShareSDK.setAccount(QQ.NAME, qq);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View follow = tab(main, 0).getView();
        ListView list = (ListView) follow.findViewById(R.id.listview);
        assertTrue(shown(follow, R.id.login_view));
        assertFalse(shown(follow, R.id.refreshable_view));

        follow.findViewById(R.id.img_qq).performClick();
        idleUntil("signed in, the tab lists Cy's page", () -> titles(list).equals(List.of("Cy page"))
                && !shown(follow, R.id.login_view) && shown(follow, R.id.refreshable_view));

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ly_login).performClick();
        // Here the dialog's negativeButton is the one that signs out.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        idleUntil("signing out brings the login view back", () -> shown(follow, R.id.login_view));
        assertEquals(List.of(), titles(list));
        assertFalse(shown(follow, R.id.refreshable_view));

        follow.findViewById(R.id.img_qq).performClick();
        idleUntil("signed in again, Cy's page is back", () -> titles(list).equals(List.of("Cy page"))
                && !shown(follow, R.id.login_view));
        // A one-element array lets the lambda count. The wait ends only on its 21st check, which
        // gives late answers from both sign-ins time to arrive before checking for a duplicate
        // row.
        int[] rounds = {0};
        idleUntil("later answers arrive", () -> ++rounds[0] > 20);
        assertEquals("listed once", List.of("Cy page"), titles(list));
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both return false.
     */
    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}

/*
 * Robolectric tests of another user's ProfileActivity and of the FollowActivity fans and following
 * lists, run against server data each test creates first. openProfile passes the uid, and
 * optionally a login type, in a Bundle under the "bundle" extra. openList passes isFans, uid and a
 * title. follow makes server-side follows and requires code 200. row finds an on-screen
 * FollowBarView by name, rows counts adapter items without footers, and drag sends a slow finger
 * drag that scrolls the list or pulls it to refresh.
 */
package com.brinedor.instapage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.instapage.profile.FollowActivity;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.view.FollowBarView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;

public class OtherProfileTest extends AppTestBase {

    private static void follow(JSONObject fan, String starUid) throws Exception {
        // The follow bypasses the UI and fails the test unless the server answers with code 200.
        assertEquals(200, call("users/follow", fan.getString("auth"), "starUids", starUid).getInt("code"));
    }

    private static ProfileActivity openProfile(String uid, String loginType) {
        Bundle bundle = new Bundle();
        bundle.putString("UID", uid);
        // LOGIN_TYPE is left out entirely when loginType is null.
        if (loginType != null) bundle.putString("LOGIN_TYPE", loginType);
        return Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("bundle", bundle)).setup().get();
    }

    private static FollowActivity openList(String uid, boolean fans) {
        Intent intent = new Intent().putExtra("isFans", fans).putExtra("uid", uid).putExtra("followTitle", "List");
        return Robolectric.buildActivity(FollowActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only the list's current children are searched, so the row must be laid out on screen;
     * otherwise an AssertionError lists the visible texts.
     */
    private static FollowBarView row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof FollowBarView && texts(child).contains(name)) return (FollowBarView) child;
        }
        throw new AssertionError("no row " + name + " in " + texts(list));
    }

    @Test
    public void followFromProfileThenFansListShowsFollower() throws Exception {
        JSONObject bob = serverUser("Bob");
        // The nanoTime suffix makes each title unique, so the contains checks can only match the
        // pages made here.
        String shown = "Bob public " + System.nanoTime();
        String hidden = "Bob private " + System.nanoTime();
        publish(bob, shown, true);
        publish(bob, hidden, false);
        signIn("Ann");

        ProfileActivity profile = openProfile(bob.getString("uid"), null);
        View root = profile.getWindow().getDecorView();
        idleUntil("Bob's header and public page", () -> texts(root).contains("Bob") && texts(root).contains(shown));
        // A visitor sees Bob's public page but not his private one.
        assertFalse(texts(root).contains(hidden));
        View button = root.findViewById(R.id.user_edit_btn);
        assertEquals(List.of("Follow"), texts(button));

        button.performClick();
        // The label and the follower count change only after the follow request returns, hence the
        // wait on both.
        idleUntil("following with one fan", () -> texts(button).contains("Following") && "1".equals(text(root, R.id.followers_num)));

        root.findViewById(R.id.followers_layout).performClick();
        // The intent started by the followers tap builds the fans list, whose title must read
        // "Followers" and whose loading footer must be gone after loading.
        FollowActivity fans = Robolectric.buildActivity(FollowActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        idleUntil("Bob's fans list shows Ann", () -> texts(fans.getListView()).contains("Ann"));
        assertEquals("Followers", text(fans.getWindow().getDecorView(), R.id.follow_title));
        assertFalse("no loading footer once loaded", texts(fans.getListView()).contains("Loading…"));
    }

    @Test
    public void unfollowFromProfileDropsTheFan() throws Exception {
        JSONObject cy = serverUser("Cy");
        signIn("Ann");
        // The signed-in user's token is wrapped under "auth" so follow acts as Ann, and Cy's
        // profile opens already followed with one fan.
        follow(new JSONObject().put("auth", UserManager.getInstance().getCurrentUser().userAccesstoken), cy.getString("uid"));

        View root = openProfile(cy.getString("uid"), null).getWindow().getDecorView();
        View button = root.findViewById(R.id.user_edit_btn);
        idleUntil("shown as followed", () -> texts(button).contains("Following") && "1".equals(text(root, R.id.followers_num)));

        button.performClick();
        idleUntil("follow again, no fans", () -> texts(button).contains("Follow") && "0".equals(text(root, R.id.followers_num)));
        // The server's fans list for Cy is empty after the unfollow.
        assertEquals(0, call("users/fans", null, "uid", cy.getString("uid"), "skip", "0", "limit", "30").getJSONArray("data").length());
    }

    @Test
    public void signedOutVisitorSignsInOnTheProfileAndSeesIt() throws Exception {
        JSONObject dee = serverUser("Dee");
        // A QQ account registered with ShareSDK supplies the sign-in data for the QQ button. The
        // openid is unique per run.
        HashMap<String, Object> qq = new HashMap<>();
        qq.put("openid", "qq-" + System.nanoTime());
        qq.put("nickname", "Visitor");
        qq.put("gender", "男");
        ShareSDK.setAccount(QQ.NAME, qq);

        // With LOGINTYPE_CHECK_USER and no one signed in, the login view is shown once the looper
        // idles.
        View root = openProfile(dee.getString("uid"), "LOGINTYPE_CHECK_USER").getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.login_view).getVisibility());

        root.findViewById(R.id.img_qq).performClick();
        idleUntil("Dee's profile after sign-in", () -> texts(root).contains("Dee")
                && texts(root.findViewById(R.id.user_edit_btn)).contains("Follow"));
        assertEquals(View.GONE, root.findViewById(R.id.login_view).getVisibility());
    }

    @Test
    public void fansRowsFollowTheirUserAndOpenTheirProfile() throws Exception {
        JSONObject bob = serverUser("Bob");
        JSONObject cy = serverUser("Cy");
        JSONObject dee = serverUser("Dee");
        String me = signIn("Ann").getString("uid");
        JSONObject ann = new JSONObject().put("auth", UserManager.getInstance().getCurrentUser().userAccesstoken);
        // Ann, Cy and Dee follow Bob, and Ann also follows Dee. In Bob's fans list, Ann's own row
        // hides the button, Dee's reads Following and is disabled, and Cy's offers Follow.
        follow(ann, bob.getString("uid"));
        follow(cy, bob.getString("uid"));
        follow(dee, bob.getString("uid"));
        follow(ann, dee.getString("uid"));

        FollowActivity fans = openList(bob.getString("uid"), true);
        ListView list = fans.getListView();
        idleUntil("three fans", () -> texts(list).containsAll(List.of("Ann", "Cy", "Dee")));
        assertEquals("no button for oneself", View.GONE, row(list, "Ann").findViewById(R.id.operate_tip).getVisibility());
        TextView followDee = row(list, "Dee").findViewById(R.id.operate_tip);
        assertEquals("Following", followDee.getText().toString());
        assertFalse(followDee.isEnabled());

        View followCy = row(list, "Cy").findViewById(R.id.operate_tip);
        assertEquals("Follow", ((TextView) followCy).getText().toString());
        followCy.performClick();
        idleUntil("row shows following", () -> "Following".equals(((TextView) followCy).getText().toString()));
        assertFalse(followCy.isEnabled());
        // The server's stars list for Ann must now include Cy's uid.
        JSONArray stars = call("users/stars", null, "uid", me, "skip", "0", "limit", "30").getJSONArray("data");
        assertTrue(stars.toString(), stars.toString().contains("\"uid\":\"" + cy.getString("uid") + "\""));

        int position = list.getPositionForView(row(list, "Cy"));
        // A new view built without a convertView must still read Following, so the follow is kept
        // in the adapter's data and not only in the old row view.
        View redrawn = list.getAdapter().getView(position, null, list).findViewById(R.id.operate_tip);
        assertEquals("a redraw keeps the follow", "Following", ((TextView) redrawn).getText().toString());
        // performItemClick needs the on-screen child index, which is the adapter position minus
        // the first visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        Intent open = shadowOf(fans).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(cy.getString("uid"), open.getBundleExtra("bundle").getString("UID"));
    }

    @Test
    public void scrollingTheFansListLoadsTheNextPage() throws Exception {
        JSONObject star = serverUser("Star");
        // 31 fans, so the first page holds 30 rows followed by the loading footer.
        for (int i = 0; i < 31; i++) follow(serverUser("Fan" + i), star.getString("uid"));
        signIn("Ann");

        FollowActivity fans = openList(star.getString("uid"), true);
        ListView list = fans.getListView();
        idleUntil("first page", () -> rows(list) == 30);
        // Dragging from near the bottom to near the top scrolls the list down toward the footer.
        drag(list, list.getHeight() - 10, 10);
        // Tapping the footer at position 30 must not open any profile.
        list.performItemClick(list.getAdapter().getView(30, null, list), 30, 30); // a tap on the loading footer
        assertNull(shadowOf(fans).getNextStartedActivity());
        idleUntil("second page", () -> rows(list) == 31);
    }

    private static int rows(ListView list) {
        // Footers are left out of the count. A null adapter counts as 0 so idleUntil can poll
        // before the list is filled.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** A finger drag on the list from y0 to y1, slow enough not to fling. */
    private static void drag(ListView list, float y0, float y1) {
        // DOWN at t, ten MOVEs 100 ms apart in equal steps, then UP at t + 2000 ms. For example,
        // y0 10 and y1 1200 give steps of 119 px, slow enough that the list does not fling.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100L * i, MotionEvent.ACTION_MOVE, 50, y0 + (y1 - y0) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 50, y1, 0));
    }

    @Test
    public void emptyFollowingListShowsHintUntilPullToRefreshFindsOne() throws Exception {
        JSONObject bob = serverUser("Bob");
        JSONObject eve = serverUser("Eve");
        signIn("Ann");

        FollowActivity following = openList(bob.getString("uid"), false);
        // Bob follows no one yet, so the empty hint shows the nocontents_friendslisten drawable.
        View hint = following.findViewById(R.id.no_follow_data_img);
        idleUntil("empty hint", () -> hint.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.nocontents_friendslisten, shadowOf(((ImageView) hint).getDrawable()).getCreatedFromResId());

        // Bob follows Eve on the server after the list has loaded, so only the pull-to-refresh
        // drag from the top can bring her in.
        follow(bob, eve.getString("uid"));
        ListView list = following.getListView();
        drag(list, 10, 1200);
        idleUntil("Eve after pull to refresh", () -> texts(list).contains("Eve"));
        assertEquals(View.GONE, hint.getVisibility());
    }
}

/*
 * Drives the page viewer JsWebActivity and the comments screen CommendActivity against the server
 * reached through call: liking by button and by double tap, commenting, sharing and reporting from
 * the More dialog, opening the author's profile, signing in from a like, and which URLs the
 * WebView keeps. Each test publishes a fresh page under a new server user Ann, mostly signs in
 * Bob, then clicks or taps views and waits with idleUntil until the screen or the server's
 * posts/info matches. The helpers build the page Intent either by clicking the page on the Hot
 * list or by copying its posts/lists entry into the same extras.
 */
package com.brinedor.instapage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.brinedor.instapage.jscode.CommendManager;
import com.brinedor.instapage.jscode.JsWebActivity;
import com.brinedor.instapage.profile.BTUserInfo;
import com.brinedor.instapage.profile.ProfileFragment;
import com.brinedor.instapage.profile.UserManager;
import com.loopj.android.http.RequestHandle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewPageTest extends AppTestBase {
    /**
     * Makes each test's title unique, since openFromHot and find stop at the first TextView with
     * that exact text, and gives each QQ openid its own suffix.
     */
    private static int pages;

    @Test
    public void likeAndCommentShowInCountsAndList() throws Exception {
        JSONObject ann = serverUser("Ann");
        String title = "Harbour walk " + (++pages);
        String cid = publish(ann, title, true);
        // The auth token is what info passes to posts/info so isLiked is answered for Bob.
        String bob = signIn("Bob").getString("auth");

        // Opening through the Hot list checks the Intent the app itself builds, not one made by
        // the test.
        ActivityController<JsWebActivity> web = Robolectric.buildActivity(JsWebActivity.class, openFromHot(title)).setup();
        JsWebActivity page = web.get();
        List<String> header = texts(page.findViewById(R.id.ablum_message));
        // A page published moments ago shows updated_just_now in the header.
        assertTrue(header.toString(), header.containsAll(List.of(title, "Ann", page.getString(R.string.updated_just_now))));

        // On an unliked page this button likes: the count and drawable change at once, before the
        // server answers, so the asserts need no waiting.
        page.findViewById(R.id.btn_unlike).performClick();
        assertEquals("1", text(page, R.id.text_like_num));
        assertTrue(showsDrawable(page, R.id.btn_unlike, R.drawable.btn_like_web));
        idleUntil("the like is kept", () -> "1".equals(info(cid, bob).getString("isLiked")));
        // Ann's newest notification, at index 0, must be the like.
        assertEquals("like", call("notifications/lists", ann.getString("auth"), "skip", "0", "limit", "10")
                .getJSONArray("data").getJSONObject(0).getString("type"));

        page.findViewById(R.id.commend_img).performClick();
        Intent commentsIntent = shadowOf(page).getNextStartedActivity();
        // The comments screen takes the id under COnMTENT_ID, the same key
        // commentsAreNewestFirstAndEmptyTextIsNotSent uses to start it directly.
        assertEquals(cid, commentsIntent.getStringExtra("COnMTENT_ID"));
        // The page is paused and stopped as when the comments screen covers it, so restart and
        // resume below bring it back as a user returning would.
        web.pause().stop();
        CommendActivity comments = Robolectric.buildActivity(CommendActivity.class, commentsIntent).setup().get();
        ((EditText) comments.findViewById(R.id.input_text)).setText("Lovely light");
        comments.findViewById(R.id.btn_reply).performClick();
        // Each comment row shows the author name and text, so both strings appear once the reply
        // is listed.
        idleUntil("the list shows the comment", () -> texts(comments.findViewById(R.id.listview)).containsAll(List.of("Bob", "Lovely light")));
        comments.findViewById(R.id.btn_back).performClick();
        assertTrue(comments.isFinishing());

        web.restart().resume();
        // The count layout must be visible as well as show 1, so the test waits for both after the
        // page resumes.
        idleUntil("the page's comment count shows it", () -> "1".equals(text(page, R.id.text_commend_num))
                && page.findViewById(R.id.text_commend_layout).getVisibility() == View.VISIBLE);

        // A second activity from the same Intent has no in-memory like state, so its filled heart
        // must come from the server.
        JsWebActivity reopened = Robolectric.buildActivity(JsWebActivity.class, page.getIntent()).setup().get();
        idleUntil("reopening shows the like", () -> "1".equals(text(reopened, R.id.text_like_num))
                && showsDrawable(reopened, R.id.btn_unlike, R.drawable.btn_like_web));
    }

    @Test
    public void doubleTapLikesWithHeartTapTogglesBarAndLikeButtonUnlikes() throws Exception {
        JSONObject ann = serverUser("Ann");
        String cid = publish(ann, "Tap page " + (++pages), true);
        String bob = signIn("Bob").getString("auth");
        JsWebActivity page = Robolectric.buildActivity(JsWebActivity.class, pageIntent(ann, cid)).setup().get();
        // Waiting for "0" ensures the counts have loaded before tapping, so the later "1" comes
        // from the taps.
        idleUntil("counts loaded", () -> "0".equals(text(page, R.id.text_like_num)));
        View frame = page.findViewById(R.id.intercept_layout);
        View bar = page.findViewById(R.id.like_commend_layout);

        // Two taps 100 ms apart fall inside Android's default double-tap timeout of 300 ms; each
        // tap lasts 50 ms (see tap).
        long t = SystemClock.uptimeMillis();
        tap(frame, t);
        tap(frame, t + 100);
        assertEquals(View.VISIBLE, page.findViewById(R.id.gr_heart).getVisibility());
        assertEquals("1", text(page, R.id.text_like_num));
        idleUntil("double tap like is kept", () -> "1".equals(info(cid, bob).getJSONObject("data").getString("postLikes")));

        tap(frame, SystemClock.uptimeMillis());
        // Idling a second lets delayed single-tap handling and the bar's change run before its
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("a single tap hides the bar", View.INVISIBLE, bar.getVisibility());
        tap(frame, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("another shows it", View.VISIBLE, bar.getVisibility());

        // On a liked page the same button unlikes; with the count back to 0 its layout turns
        // INVISIBLE.
        page.findViewById(R.id.btn_unlike).performClick();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.text_like_layout).getVisibility());
        assertTrue(showsDrawable(page, R.id.btn_unlike, R.drawable.btn_unlike_web));
        // Both the viewer's own isLiked and the page's total postLikes must drop to 0.
        idleUntil("the unlike is kept", () -> "0".equals(info(cid, bob).getString("isLiked"))
                && "0".equals(info(cid, bob).getJSONObject("data").getString("postLikes")));
    }

    @Test
    public void moreSharesAndReportsAndAuthorOpensProfileUnlessItIsMe() throws Exception {
        JSONObject ann = serverUser("Ann");
        String title = "More page " + (++pages);
        String cid = publish(ann, title, true);
        signIn("Bob");
        JsWebActivity page = Robolectric.buildActivity(JsWebActivity.class, pageIntent(ann, cid)).setup().get();

        // In the More dialog btn_view_one shares and btn_view_two reports, as the checks below
        // show.
        page.findViewById(R.id.btn_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_view_one).performClick();
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("web", share.getStringExtra("shareType"));
        assertEquals(title, share.getStringExtra("shareTitle"));
        // The shared link is the URL the page was opened with.
        assertEquals(page.getIntent().getStringExtra("URL"), share.getStringExtra("url"));

        page.findViewById(R.id.btn_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_view_two).performClick();
        idleUntil("report succeeds", () -> page.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));

        // The author's avatar opens ProfileActivity with the author's uid in the "bundle" extra.
        page.findViewById(R.id.img_btn).performClick();
        Intent profile = shadowOf(page).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann.getString("uid"), profile.getBundleExtra("bundle").getString("UID"));

        // An author made from the signed-in user's own uid makes the page treat itself as Bob's,
        // so the avatar click starts nothing.
        JSONObject me = new JSONObject().put("uid", UserManager.getInstance().getUserId()).put("uname", "Bob");
        JsWebActivity mine = Robolectric.buildActivity(JsWebActivity.class, pageIntent(me, cid)).setup().get();
        mine.findViewById(R.id.img_btn).performClick();
        assertNull(shadowOf(mine).getNextStartedActivity());
    }

    @Test
    public void signedOutLikeOpensLoginAndCountsReloadAfterSignIn() throws Exception {
        JSONObject ann = serverUser("Ann");
        String cid = publish(ann, "Login page " + (++pages), true);
        // The pages suffix keeps this openid unused by earlier tests.
        String openId = "qq-bob-" + pages;
        // Registers Bob through QQ (from "2") with the same openid the app signs in with below, so
        // both are one server user.
        String bob = call("users/oauth", null, "from", "2", "ouid", openId, "uname", "Bob")
                .getJSONObject("data").getJSONObject("userinfo").getString("auth");
        // Bob's like is stored before the app knows him, so the count shows 1 while signed out and
        // the liked state can only appear after sign-in.
        call("posts/like", bob, "contentid", cid, "isLiked", "1");
        JsWebActivity page = Robolectric.buildActivity(JsWebActivity.class, pageIntent(ann, cid)).setup().get();
        idleUntil("counts loaded", () -> "1".equals(text(page, R.id.text_like_num)));

        page.findViewById(R.id.btn_unlike).performClick();
        // Idles so the login fragment added by the click is committed before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ProfileFragment login = (ProfileFragment) page.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals("LOGINTYPE_LIKE", login.getArguments().getString("LOGIN_TYPE"));
        // The signed-out click left the button unliked.
        assertTrue(showsDrawable(page, R.id.btn_unlike, R.drawable.btn_unlike_web));

        HashMap<String, Object> qq = new HashMap<>();
        qq.put("openid", openId);
        qq.put("nickname", "Bob");
        qq.put("gender", "男");
        // An empty avatar URL is given so the QQ user map carries the key.
        qq.put("figureurl_qq_1", "");
        ShareSDK.setAccount(QQ.NAME, qq);
        page.findViewById(R.id.img_qq).performClick();
        // Signing in must reload the page's like state from the server, turning the heart filled
        // without another click.
        idleUntil("signed in, the liked state reloads", () -> UserManager.getInstance().isLoginSuccess()
                && showsDrawable(page, R.id.btn_unlike, R.drawable.btn_like_web));
        assertTrue(login.isHidden());
        assertTrue(page.findViewById(R.id.commend_img).isEnabled());
    }

    @Test
    public void commentsAreNewestFirstAndEmptyTextIsNotSent() throws Exception {
        JSONObject ann = serverUser("Ann");
        String cid = publish(ann, "Talk page " + (++pages), true);
        // Ann's comment is created on the server before the screen opens, so it is loaded as
        // existing data.
        call("comments/create", ann.getString("auth"), "contentid", cid, "text", "First!");
        signIn("Bob");
        CommendActivity comments = Robolectric.buildActivity(CommendActivity.class,
                new Intent().putExtra("COnMTENT_ID", cid)).setup().get();
        idleUntil("the list shows Ann's comment", () -> texts(comments.findViewById(R.id.listview)).contains("First!"));

        ((EditText) comments.findViewById(R.id.input_text)).setText("   ");
        // A reply of only spaces is not sent: the list keeps its six texts and the server counts 2
        // comments, not 3.
        comments.findViewById(R.id.btn_reply).performClick();
        ((EditText) comments.findViewById(R.id.input_text)).setText("Second");
        comments.findViewById(R.id.btn_reply).performClick();
        // Each row yields three texts (name, text, time), so six means both comments are listed.
        idleUntil("the new comment is on top", () -> texts(comments.findViewById(R.id.listview)).size() >= 6);
        assertEquals(List.of("Bob", "Second", comments.getString(R.string.updated_just_now), "Ann", "First!",
                comments.getString(R.string.updated_just_now)), texts(comments.findViewById(R.id.listview)));
        assertEquals("2", info(cid, null).getJSONObject("data").getString("postComments"));
    }

    @Test
    public void twoQuickLikesEachAnswerWithTheirOwnRequest() throws Exception {
        String cid = publish(serverUser("Ann"), "Quick page " + (++pages), true);
        signIn("Bob");
        List<RequestHandle> handles = new ArrayList<>();
        // Like then unlike are sent back to back without waiting; each callback records the
        // RequestHandle it was given.
        CommendManager.getInstance().sendLikeRequest(1, cid, (ok, handle) -> handles.add(handle));
        CommendManager.getInstance().sendLikeRequest(0, cid, (ok, handle) -> handles.add(handle));
        idleUntil("both likes answered", () -> handles.size() == 2);
        // Distinct handles show each answer came from its own request.
        assertNotSame(handles.get(0), handles.get(1));
    }

    @Test
    public void pageViewGoesOnlyToTheServersPages() throws Exception {
        JSONObject ann = serverUser("Ann");
        String cid = publish(ann, "Link page " + (++pages), true);
        JsWebActivity page = Robolectric.buildActivity(JsWebActivity.class, pageIntent(ann, cid)).setup().get();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // false lets the WebView load the page's own URL; true for any outside URL means the
        // client takes it and the WebView does not load it.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, page.getIntent().getStringExtra("URL")));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://example.com/"));
    }

    // ---- helpers

    /** Opens the page from the Hot list as a user does; returns the Intent the list starts. */
    private static Intent openFromHot(String title) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("Hot list shows the page", () -> find(main.getWindow().getDecorView(), title) != null);
        View cell = find(main.getWindow().getDecorView(), title);
        while (cell.getId() != R.id.lyleft && cell.getId() != R.id.lyright) cell = (View) cell.getParent();
        View image = cell.findViewById(cell.getId() == R.id.lyleft ? R.id.imgview_left : R.id.imgview_right);
        image.performClick();
        // Robolectric records the started Intent instead of launching the activity.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The Intent the Hot list builds for a page (keys as AblumListFragment puts them). */
    private static Intent pageIntent(JSONObject author, String cid) throws Exception {
        JSONObject post = null;
        // Looks only at the first 200 posts; if several entries had the cid the last one would
        // win.
        JSONArray all = call("posts/lists", null, "skip", "0", "limit", "200").getJSONArray("data");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("contentid").equals(cid)) post = all.getJSONObject(i);
        BTUserInfo user = BTUserInfo.initWithDict(author);
        // Copies the post's fields under the same keys the list uses, so tests can open a page
        // without going through MainActivity.
        return new Intent().putExtra("IS_LANDSCAPE", post.getString("isLandscape")).putExtra("TIME", post.getString("createdAt"))
                .putExtra("URL", post.getString("url")).putExtra("TITLE", post.getString("title"))
                .putExtra("COMMTENT_ID", cid).putExtra("ALBUM_ID", post.getString("albumid"))
                .putExtra("USER_INFO", user).putExtra("iconUrl", post.getString("thumbImg"));
    }

    private static JSONObject info(String cid, String token) throws Exception {
        // A null token asks as a signed-out viewer; the tests then read counts such as postLikes
        // and postComments.
        return call("posts/info", token, "contentid", cid).getJSONObject("data");
    }

    /**
     * Depth-first in child order and returns the first TextView whose text matches exactly;
     * contentEquals also compares styled text.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean showsDrawable(Activity a, int id, int drawable) {
        // Drawables from the same resource share one ConstantState, so this identity check tells
        // which resource the button shows.
        return ((ImageView) a.findViewById(id)).getDrawable().getConstantState() == a.getDrawable(drawable).getConstantState();
    }

    /**
     * Down at t and up 50 ms later at the same point (20, 20), both with down time t, so the view
     * sees one short tap.
     */
    private static void tap(View v, long t) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }
}

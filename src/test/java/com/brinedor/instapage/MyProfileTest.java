/*
 * Robolectric tests of the signed-in user's own profile tab in MainActivity and of
 * MessageActivity, run against server data that each test sets up first through signIn, publish,
 * serverUser and call. openMyTab builds the main screen, clicks the tab whose label is
 * R.string.my, and waits until profileList can reach the third pager page's list with an adapter;
 * header and profileTexts read from that list. Tests then poll with idleUntil, often combined with
 * quiet(), which holds only when the shared HTTP client's pool has finished every task it took and
 * the main looper has nothing due. messageCount asks UserManager for the unread count and turns a
 * failed answer into -2.
 */
package com.brinedor.instapage;

import static com.brinedor.instapage.HotFeedTest.pullDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.jscode.JsWebActivity;
import com.brinedor.instapage.profile.FollowActivity;
import com.brinedor.instapage.profile.ProfileAblumInfoList;
import com.brinedor.instapage.profile.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** A tall screen, so that the profile list lays out its header and a few pages. */
@Config(qualifiers = "w360dp-h1200dp")
public class MyProfileTest extends AppTestBase {

    /**
     * Each later helper (profileList, header, profileTexts) needs this wait first, since the
     * profile fragment and its adapter appear only after the tab switch and its requests complete.
     */
    static MainActivity openMyTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickText(main.getWindow().getDecorView(), main.getString(R.string.my));
        // profileList is checked for null before its adapter is read, because it stays null until
        // the fragment and its view exist.
        idleUntil("My tab's pages loaded", () -> profileList(main) != null && profileList(main).getAdapter() != null);
        return main;
    }

    /**
     * Depth-first search from root that clicks the first TextView whose whole text equals text
     * exactly. A match whose performClick returns false does not stop the search, so later
     * siblings are still tried. The result is false when nothing matched or was clicked.
     */
    static boolean clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The ProfileFragment's list (the pager's third page). */
    static ListView profileList(MainActivity main) {
        // "android:switcher:<pager id>:<index>" is the tag FragmentPagerAdapter gives its pages,
        // so index 2 picks the third page. A null result until the fragment is attached and has a
        // view is what lets openMyTab poll on it.
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        return profile == null || profile.getView() == null ? null : (ListView) profile.getView().findViewById(R.id.listview);
    }

    /** The profile header (a header view of the list). */
    static View header(MainActivity main) {
        // The list's first header view; this is only valid once openMyTab has returned, because
        // before that profileList can be null.
        return shadowOf(profileList(main)).getHeaderViews().get(0);
    }

    static List<String> profileTexts(MainActivity main) {
        return texts(profileList(main));
    }

    /** No HTTP request of the app's shared client running and nothing due on the main looper. */
    static boolean quiet() {
        // The cast requires the client's thread pool to be a ThreadPoolExecutor. Task count equal
        // to completed count means no request is queued or running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ReadNetClient.getClient().getThreadPool();
        return pool.getTaskCount() == pool.getCompletedTaskCount() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    @Test
    public void secondUserLikesAndCommentsFirstSeesRedDotAndMessages() throws Exception {
        // Ann publishes one public and one private page, then Bob likes and comments on the public
        // one from the server side, which gives Ann two unread messages.
        JSONObject ann = signIn("Ann");
        String pageId = publish(ann, "Ann sunny page", true);
        publish(ann, "Ann secret page", false);
        JSONObject bob = serverUser("Bob");
        call("posts/like", bob.getString("auth"), "contentid", pageId, "isLiked", "1");
        call("comments/create", bob.getString("auth"), "contentid", pageId, "text", "Lovely colours");

        MainActivity main = openMyTab();
        // Her own profile must list the private page too, and the red dot shows that the app found
        // unread messages.
        idleUntil("My tab shows Ann's header and both pages, red dot shown", () -> {
            List<String> t = profileTexts(main);
            return t.contains("Ann") && t.contains("Ann sunny page") && t.contains("Ann secret page")
                    && main.redPoint.getVisibility() == View.VISIBLE;
        });
        List<String> header = profileTexts(main);
        assertTrue(header.toString(), header.containsAll(List.of("Edit profile", "Public", "Private", "Edit", "More")));
        // The count is read only after the app's own start-up requests end, and it is still 2, so
        // showing the dot does not mark the messages as read.
        idleUntil("start-up requests done", MyProfileTest::quiet);
        assertEquals(2, messageCount());

        // The tap hides the red dot at once. Robolectric only records the started intent, so the
        // test builds MessageActivity from that intent itself.
        main.findViewById(R.id.message).performClick();
        assertEquals(View.GONE, main.redPoint.getVisibility());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());

        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, started).setup().get();
        idleUntil("both messages listed", () -> texts(messages.findViewById(R.id.listview)).contains("liked your page"));
        List<String> rows = texts(messages.findViewById(R.id.listview));
        // Newest first: the comment, made after the like, comes first. Each row reads sender,
        // action, then the comment text or the page title, then the time.
        assertEquals(rows.toString(), List.of("Bob", "commented on your page", "Lovely colours", "just now",
                "Bob", "liked your page", "Ann sunny page", "just now"), rows);
        // Once the list has been shown, the server reports no unread messages.
        assertEquals(0, messageCount());
    }

    /** UserManager.requsetNewMessageCount's answer (GET_MESSAGE_COUNT_URL). */
    private static int messageCount() throws Exception {
        // -1 means no answer yet. The callback stores n on success or -2 on failure, so the wait
        // ends either way and a failure shows up as -2 in the assertion.
        int[] count = {-1};
        UserManager.getInstance().requsetNewMessageCount((ok, n) -> count[0] = ok ? n : -2);
        idleUntil("message count answered", () -> count[0] != -1);
        return count[0];
    }

    @Test
    public void followAndReplyMessagesSayWhatHappened() throws Exception {
        // Ann comments on Cid's page, Bob replies to her comment (replyUid names Ann), and Bob
        // follows her. That makes two messages for Ann, and neither is about her own page.
        JSONObject ann = signIn("Ann");
        JSONObject bob = serverUser("Bob"), cid = serverUser("Cid");
        String cidPage = publish(cid, "Cid garden", true);
        call("comments/create", ann.getString("auth"), "contentid", cidPage, "text", "Nice roses");
        call("comments/create", bob.getString("auth"), "contentid", cidPage, "text", "Agreed", "replyUid", ann.getString("uid"));
        call("users/follow", bob.getString("auth"), "starUids", ann.getString("uid"));

        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        idleUntil("messages listed", () -> texts(messages.findViewById(R.id.listview)).contains("Agreed"));
        // The follow row has no third text, while the reply row carries Bob's reply text.
        assertEquals(List.of("Bob", "started following you", "just now", "Bob", "replied to your comment", "Agreed", "just now"),
                texts(messages.findViewById(R.id.listview)));
    }

    @Test
    public void headerShowsCountsSignatureGenderAndOpensPagesAndFollowLists() throws Exception {
        JSONObject ann = signIn("Ann");
        String annToken = ann.getString("auth");
        // Signature and gender are set server-side. Bob and Cid follow Ann and she follows Dee, so
        // the header must show 2 followers and 1 following.
        call("users/edit", annToken, "desc", "Painting the sea");
        call("users/edit", annToken, "gender", "0");
        String pageId = publish(ann, "Ann harbour", true);
        call("users/follow", serverUser("Bob").getString("auth"), "starUids", ann.getString("uid"));
        call("users/follow", serverUser("Cid").getString("auth"), "starUids", ann.getString("uid"));
        call("users/follow", annToken, "starUids", serverUser("Dee").getString("uid"));

        MainActivity main = openMyTab();
        ListView list = profileList(main);
        idleUntil("header and page shown", () -> profileTexts(main).contains("Ann harbour") && quiet());
        // The first seven texts in header order are name, signature, follower count and label,
        // following count and label, and the edit button.
        assertEquals(List.of("Ann", "Painting the sea", "2", "Followers", "1", "Following", "Edit profile"),
                profileTexts(main).subList(0, 7));
        ImageView gender = header(main).findViewById(R.id.gender);
        // Gender "0" has to show the gr_female drawable.
        assertEquals(R.drawable.gr_female, shadowOf(gender.getDrawable()).getCreatedFromResId());

        // Position 1 because the header is position 0, so child 1 is the first page row. Tapping
        // it opens JsWebActivity with the title, the page id under "COMMTENT_ID" and a URL ending
        // in pages/<id>.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(JsWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Ann harbour", page.getStringExtra("TITLE"));
        assertEquals(pageId, page.getStringExtra("COMMTENT_ID"));
        assertTrue(page.getStringExtra("URL"), page.getStringExtra("URL").endsWith("pages/" + pageId));

        // Followers and following both open FollowActivity for Ann's uid, told apart by isFans.
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails the test.
        header(main).findViewById(R.id.followers_layout).performClick();
        Intent fans = shadowOf(main).getNextStartedActivity();
        assertEquals(FollowActivity.class.getName(), fans.getComponent().getClassName());
        assertTrue(fans.getBooleanExtra("isFans", false));
        assertEquals(ann.getString("uid"), fans.getStringExtra("uid"));
        header(main).findViewById(R.id.following_layout).performClick();
        Intent stars = shadowOf(main).getNextStartedActivity();
        assertEquals(false, stars.getBooleanExtra("isFans", true));
        assertEquals(ann.getString("uid"), stars.getStringExtra("uid"));
    }

    @Test
    public void emptyProfileShowsHintAndPullToRefreshShowsNewPage() throws Exception {
        JSONObject ann = signIn("Ann");
        MainActivity main = openMyTab();
        ListView list = profileList(main);
        // Ann has no pages yet, so the header's hint layout must become visible.
        View hint = header(main).findViewById(R.id.hintimg_layout);
        idleUntil("empty profile loaded", () -> hint.getVisibility() == View.VISIBLE && quiet());

        // A page published after loading appears only after pullDown (from HotFeedTest) refreshes
        // the list, and the hint then hides.
        publish(ann, "Ann fresh page", true);
        pullDown(list);
        idleUntil("refreshed list shows the new page", () -> profileTexts(main).contains("Ann fresh page"));
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPages() throws Exception {
        JSONObject ann = signIn("Ann");
        // 31 pages, with the even ones public. Her own profile loads all of them, 30 to a page,
        // newest first.
        for (int i = 1; i <= 31; i++) publish(ann, "Ann page " + i, i % 2 == 0);
        MainActivity main = openMyTab();
        ListView list = profileList(main);
        // 32 counts the header, 30 pages and one more row the list holds. After the next load it
        // is 33: header, 31 pages and that row.
        idleUntil("first 30 pages loaded", () -> list.getCount() == 32 && quiet());
        assertEquals("Ann page 31", ((ProfileAblumInfoList) list.getItemAtPosition(1)).title);

        // Once the last row is visible, the list's own scroll listener gets SCROLL_STATE_IDLE, the
        // state change that triggers loading the next page.
        list.setSelection(list.getCount() - 1);
        idleUntil("scrolled to the end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil("31st page loaded", () -> list.getCount() == 33 && quiet());
        // Position 31 is the 31st page row; with newest first it is the oldest page.
        assertEquals("Ann page 1", ((ProfileAblumInfoList) list.getItemAtPosition(31)).title);
    }

    @Test
    public void pagesOfAUserNotYetLoadedArriveWithTheirPaging() throws Exception {
        // Bob's albums are fetched while Ann is signed in. The callback gets the list and an isMe
        // flag. One answer holds Bob's single page, and afterwards UserManager records his total
        // as 1.
        JSONObject bob = serverUser("Bob");
        publish(bob, "Bob lake", true);
        signIn("Ann");
        List<ArrayList<ProfileAblumInfoList>> pages = new ArrayList<>();
        UserManager.getInstance().requsetMyAlbumls(bob.getString("uid"), (albums, isMe) -> pages.add(albums));
        idleUntil("the answer", () -> pages.size() == 1);
        assertEquals(1, pages.get(0).size());
        assertEquals("Bob lake", pages.get(0).get(0).title);
        assertEquals(1, UserManager.getInstance().getUserAblumTotal(bob.getString("uid")));
    }
}

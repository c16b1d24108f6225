/*
 * Tests the Hot tab, which lists public pages from every author with the newest first and two
 * pages per row. It loads more pages as you scroll and refreshes when you pull down. Each test
 * seeds the server, starts MainActivity, waits with idleUntil, and then checks titles or the
 * intents that taps record. FollowFeedTest reuses tab, hotList, titles and pullDown, so their
 * touch timing and adapter unwrapping must keep matching the list.
 */
package com.brinedor.instapage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.discover.DiscoverAblumInfo;
import com.brinedor.instapage.jscode.JsWebActivity;
import com.brinedor.instapage.profile.BTUserInfo;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class HotFeedTest extends AppTestBase {

    @Test
    public void hotListsPublicPagesNewestFirstAndTapOpensThePage() throws Exception {
        JSONObject ann = serverUser("Ann"), bob = serverUser("Bob");
        publish(ann, "Hot Ann one", true);
        publish(bob, "Hot Bob secret", false);
        publish(bob, "Hot Bob two", true);
        String newest = publish(ann, "Hot Ann three", true);
        // Bob likes the newest page, so its like count reads 1 while Bob's public page reads 0.
        call("posts/like", bob.getString("auth"), "contentid", newest, "isLiked", "1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = hotList(main);
        // Row 0 pairs the two newest public pages, left then right, each followed by its like
        // count. The private page is skipped, so "Hot Bob two" sits beside "Hot Ann three".
        idleUntil("Hot shows the newest pages", () -> list.getChildCount() > 0
                && texts(list.getChildAt(0)).equals(List.of("Hot Ann three", "1", "Hot Bob two", "0")));
        assertEquals(List.of("Hot Ann three", "Hot Bob two", "Hot Ann one"), titles(list).subList(0, 3));
        assertFalse(titles(list).contains("Hot Bob secret"));

        // The left image records a JsWebActivity intent, and its extras must match the post as the
        // server lists it.
        list.getChildAt(0).findViewById(R.id.imgview_left).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        JSONObject post = findPost(newest);
        assertEquals(JsWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(post.getString("url"), page.getStringExtra("URL"));
        assertEquals("Hot Ann three", page.getStringExtra("TITLE"));
        assertEquals(newest, page.getStringExtra("COMMTENT_ID"));
        assertEquals(post.getString("albumid"), page.getStringExtra("ALBUM_ID"));
        assertEquals(post.getString("createdAt"), page.getStringExtra("TIME"));
        assertEquals("0", page.getStringExtra("IS_LANDSCAPE"));
        assertEquals(post.getString("thumbImg"), page.getStringExtra("iconUrl"));
        assertEquals(ann.getString("uid"), ((BTUserInfo) page.getSerializableExtra("USER_INFO")).uid);
    }

    @Test
    public void authorIconOpensTheirProfileWithTheirPublicPages() throws Exception {
        JSONObject cat = serverUser("Cat");
        publish(cat, "Cat hidden", false);
        publish(cat, "Cat public", true);
        signIn("Viewer");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = hotList(main);
        idleUntil("Hot shows Cat's page", () -> titles(list).size() > 0 && titles(list).get(0).equals("Cat public"));
        // The author icon records a ProfileActivity intent that carries the author's uid and
        // LOGINTYPE_CHECK_USER in its "bundle" extra.
        list.getChildAt(0).findViewById(R.id.img_user_left).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        Bundle bundle = profile.getBundleExtra("bundle");
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(cat.getString("uid"), bundle.getString("UID"));
        assertEquals("LOGINTYPE_CHECK_USER", bundle.getString("LOGIN_TYPE"));

        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        idleUntil("the profile shows Cat and the public page",
                () -> texts(screen.getWindow().getDecorView()).containsAll(List.of("Cat", "Cat public")));
        assertFalse(texts(screen.getWindow().getDecorView()).contains("Cat hidden"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullingRefreshesFromTheFirst() throws Exception {
        JSONObject dan = serverUser("Dan");
        // 31 pages fill one load of 30 plus one. Page 31 comes first, page 2 sits at index 29, and
        // page 1 waits for the next load.
        for (int i = 1; i <= 31; i++) publish(dan, "Dan page " + i, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = hotList(main);
        idleUntil("Hot shows the first 30", () -> titles(list).size() == 30);
        assertEquals("Dan page 31", titles(list).get(0));
        assertEquals("Dan page 2", titles(list).get(29));

        ReadNetClient.getClient().setProxy("127.0.0.1", 1); // the network is down for the first try
        // No retries and no sleep between them make the load fail fast with the network error
        // toast.
        ReadNetClient.getClient().setMaxRetriesAndTimeout(0, 0);
        try {
            scrollToEnd(list);
            idleUntil("the failure is shown", () -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The finally block restores the direct connection and the default retry settings even
            // if the wait fails, so later requests reach the server.
            ReadNetClient.getClient().getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            ReadNetClient.getClient().setMaxRetriesAndTimeout(AsyncHttpClient.DEFAULT_MAX_RETRIES, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
        }
        // Going back to the top lets the next drag reach the end again, which must ask once more
        // for the page that failed.
        list.setSelection(0);
        idleUntil("the list is back at its top", () -> list.getFirstVisiblePosition() == 0);
        scrollToEnd(list);
        idleUntil("the failed page is asked for again", () -> titles(list).contains("Dan page 1"));
        // Index 30 shows the 31st title was appended after the first 30.
        assertEquals(30, titles(list).indexOf("Dan page 1"));

        publish(dan, "Dan fresh", true);
        list.setSelection(0);
        idleUntil("the list is back at its top", () -> list.getFirstVisiblePosition() == 0);
        pullDown(list);
        // A refresh starts from the first load again. "Dan fresh" leads and the list holds 30
        // titles, though 32 pages now exist.
        idleUntil("refresh puts the new page first", () -> titles(list).size() > 0 && titles(list).get(0).equals("Dan fresh"));
        assertEquals(30, titles(list).size());
    }

    static ListView hotList(MainActivity main) {
        return (ListView) tab(main, 1).getView().findViewById(R.id.listview);
    }

    /** The fragment of tab 0 (Follow), 1 (Hot) or 2 (My), by the FragmentPagerAdapter's tag. */
    static Fragment tab(MainActivity main, int position) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Titles of the pages in the list, row by row, left then right. */
    @SuppressWarnings("unchecked")
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // Before the first load the list has no adapter, so polling callers get an empty list
        // instead of an exception.
        if (list.getAdapter() == null) return out;
        // Each item of the inner adapter is one row, a list of the pages shown side by side.
        android.widget.ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            for (DiscoverAblumInfo info : (List<DiscoverAblumInfo>) rows.getItem(i)) out.add(info.title);
        }
        return out;
    }

    /** Drags the list up slowly (no fling) until its end shows, then lets go. */
    static void scrollToEnd(ListView list) {
        // All events share one down time, and each move comes 10 s after the last. Release
        // velocity is then near zero, so the list does not fling past where the finger stops.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        int y = 300;
        // Moves 50 px up per step from y = 300 until the last item is visible. The loop stops
        // after 499 moves even if the end never shows.
        for (int i = 1; list.getLastVisiblePosition() < list.getCount() - 1 && i < 500; i++) {
            y -= 50;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10_000L, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10_000_000L, MotionEvent.ACTION_UP, 50, y, 0));
    }

    /** Drags the list down from its top (the list takes the first moves, the refresh header the rest) and lets go. */
    static void pullDown(ListView list) {
        long t = SystemClock.uptimeMillis();
        // Starts at y = 50, then moves to 100, 200 and 900 at t+100, t+200 and t+900 ms. The long
        // last move is the drag the header gets before the up event at t+1000.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int y : new int[]{100, 200, 900}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 900, 0));
    }

    static JSONObject findPost(String contentid) throws Exception {
        // Fetches up to 1000 posts and matches the content id, throwing an AssertionError if none
        // matches.
        org.json.JSONArray posts = call("posts/lists", null, "skip", "0", "limit", "1000").getJSONArray("data");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("contentid").equals(contentid)) return posts.getJSONObject(i);
        }
        throw new AssertionError("no post " + contentid);
    }
}

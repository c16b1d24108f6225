/*
 * Drives MusicListActivity against the test server and the device media store: sections of the
 * online list, search, play and select, the use button's result, the history of used songs, local
 * songs and their upload after sign-in, and recovery from a server error page. The rows helpers
 * walk the window's view tree and collect the laid-out children of every ListView, and rowTitles
 * and playing read the title and the play button's drawable from them. Because MusicManager is a
 * singleton, @Before resets it and gives the MediaPlayer shadow a media description for any
 * source. The tall screen qualifier gives the lists room to lay out many rows as children.
 */
package com.brinedor.instapage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.jscode.JSEnvActivity;
import com.brinedor.instapage.music.MusicListActivity;
import com.brinedor.instapage.music.MusicManager;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.view.PinnedHeaderListView;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

@Config(qualifiers = "h2000dp")
public class MusicPickTest extends AppTestBase {
    @Before
    public void freshHistoryAndAMediaPlayerThatKnowsEverySource() {
        // Without this reset a used song saved by an earlier test would show up in this test's
        // history.
        MusicManager.getInstance().onDistory(); // a singleton: forget the history file of an earlier test
        // Every data source gets a duration of 1000 ms and no preparation delay, so playback can
        // start for any URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void searchAndUseOnlineSongReturnsItAndKeepsItInHistory() throws Exception {
        ActivityController<MusicListActivity> first = Robolectric.buildActivity(MusicListActivity.class).setup();
        MusicListActivity a = first.get();
        // Section titles and song titles appear together on the online page.
        idleUntil("online list by section", () -> texts(a.getWindow().getDecorView()).containsAll(List.of("Light", "Morning Walk", "Calm", "Quiet Lake")));

        search(a, "brights");
        // The search replaces the rows with the two matching songs, in this order.
        idleUntil("songs of The Brights", () -> rowTitles(a).equals(List.of("Sunny Steps", "Paper Kites")));
        tap(row(a, "Paper Kites").findViewById(R.id.music_cell));
        tap(a.findViewById(R.id.btn_use));

        assertTrue(a.isFinishing());
        // The use button finishes with result code FSelectedMusic and the chosen song as JSON in
        // the selectedMusic extra.
        assertEquals(JSEnvActivity.FSelectedMusic, shadowOf(a).getResultCode());
        JSONObject music = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("selectedMusic"));
        assertEquals("3", music.getString("mid"));
        assertEquals("Paper Kites", music.getString("songName"));
        assertEquals(System.getProperty("instapage.server") + "files/music/paper-kites.mp3", music.getString("musicUrl"));
        // The first activity is fully destroyed before the second opens, so the second reads the
        // saved history rather than shared screen state.
        first.pause().stop().destroy();

        MusicListActivity b = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        // Focusing the search box switches the list to the history of used songs.
        b.findViewById(R.id.etSearch).requestFocus();
        idleUntil("history starts with the song", () -> rowTitles(b).indexOf("Paper Kites") == 0);
    }

    @Test
    public void historyListsUsedSongsNewestFirstAtMostTen() throws Exception {
        MusicListActivity a = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        // Eleven different songs exceed the cap of ten, and saving Song 5 again checks that a
        // repeat moves to the top instead of being added twice.
        for (int i = 1; i <= 11; i++) a.saveUserMusic(used("Song " + i));
        a.saveUserMusic(used("Song 5"));

        a.findViewById(R.id.etSearch).requestFocus();
        idleUntil("history shown", () -> rowTitles(a).size() == 10);
        // Traced: after Song 1 to 11 the list is 11 down to 2, since Song 1 falls off; saving Song
        // 5 moves it to the front, giving 5, 11, 10, 9, 8, 7, 6, 4, 3, 2.
        assertEquals(List.of("Song 5", "Song 11", "Song 10", "Song 9", "Song 8", "Song 7", "Song 6", "Song 4", "Song 3", "Song 2"), rowTitles(a));
    }

    @Test
    public void tappingPlaysOneSongAtATimeAndTappingAgainDeselects() throws Exception {
        MusicListActivity a = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        idleUntil("online list", () -> rowTitles(a).contains("Sunny Steps"));

        tap(row(a, "Morning Walk").findViewById(R.id.music_cell));
        // Selecting a second song stops the first, so only one row shows the pause icon.
        tap(row(a, "Sunny Steps").findViewById(R.id.music_cell));
        assertEquals(List.of("Sunny Steps"), playing(a));
        // A tap on the playing song deselects it and stops playback.
        tap(row(a, "Sunny Steps").findViewById(R.id.music_cell));
        assertEquals(List.of(), playing(a));

        tap(a.findViewById(R.id.btn_use));
        // With nothing selected the use button only shows a toast and keeps the activity open.
        assertEquals(a.getString(R.string.please_select_one_music), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        tap(row(a, "Sunny Steps").findViewById(R.id.btn_explain));
        assertEquals(a.getString(R.string.source_from) + "myPage",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pinnedHeaderIsMeasuredWithItsSectionTitle() throws Exception {
        MusicListActivity a = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        idleUntil("online list", () -> rowTitles(a).contains("Morning Walk"));
        ListView list = a.findViewById(R.id.listview);
        // The pinned header is a private field of the list, so it is read by reflection.
        java.lang.reflect.Field field = PinnedHeaderListView.class.getDeclaredField("mHeaderView");
        field.setAccessible(true);
        View header = (View) field.get(list);
        TextView title = header.findViewById(R.id.ablum_list_header_text);

        assertEquals("Light", title.getText().toString());
        assertTrue("title has room", title.getWidth() > 0);
        // The header is 30 dp high; at a density of 2.0 that is 60 px, rounded as the layout does.
        assertEquals(Math.round(30 * a.getResources().getDisplayMetrics().density), header.getHeight());
    }

    @Test
    public void localSongSignedOutSignsInThenUploads() throws Exception {
        // Four known bytes let the end of the test compare the uploaded file with what was
        // written.
        Files.write(addSong("My Song").toPath(), new byte[]{7, 7, 7, 7});
        HashMap<String, Object> account = new HashMap<>();
        // The nanoTime suffix makes the social account new for each run.
        account.put("openid", "qq-music-" + System.nanoTime());
        account.put("nickname", "Kim");
        account.put("gender", "男");
        ShareSDK.setAccount(QQ.NAME, account);

        MusicListActivity a = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        idleUntil("local song listed", () -> row(a, "My Song") != null);
        tap(row(a, "My Song").findViewById(R.id.local_music_cell));
        // Using a local song while signed out shows a sign-in prompt instead of returning.
        tap(a.findViewById(R.id.btn_use));

        assertTrue(texts(a.findViewById(R.id.content)).contains(a.getString(R.string.login_upload_music)));
        tap(a.findViewById(R.id.img_qq));
        // The social sign-in, the upload and the return happen in the background; the test waits
        // until the activity finishes.
        idleUntil("uploaded and returned", a::isFinishing);

        assertTrue(UserManager.getInstance().isLoginSuccess());
        assertEquals(JSEnvActivity.FSelectedMusic, shadowOf(a).getResultCode());
        JSONObject music = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("selectedMusic"));
        assertEquals("My Song", music.getString("songName"));
        assertEquals("local", music.getString("dataSource"));
        try (InputStream in = new URL(music.getString("musicUrl")).openStream()) {
            // Downloading the returned musicUrl must give back exactly the bytes written into the
            // local file.
            assertArrayEquals(new byte[]{7, 7, 7, 7}, in.readAllBytes());
        }
    }

    @Test
    public void localSongTooBigOrMissingIsRefusedAndNoSongsShowsHint() throws Exception {
        MusicListActivity empty = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        // With no songs in the media store the local page shows its hint.
        idleUntil("no-songs hint", () -> empty.findViewById(R.id.music_hint_layout).getVisibility() == View.VISIBLE);

        try (RandomAccessFile f = new RandomAccessFile(addSong("Big Song"), "rw")) {
            // One byte over 10 MiB, that is 10,485,761 bytes, which the use button refuses.
            f.setLength(10 * 1024 * 1024 + 1);
        }
        // Gone Song is only registered in the media store; its file is never written, so it does
        // not exist on disk.
        addSong("Gone Song");
        Files.write(addSong("Apple Song", ".m4a").toPath(), new byte[]{7});
        // Signing in first makes the use button check the file instead of asking for a sign-in.
        signIn("Lee");

        MusicListActivity a = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        idleUntil("local songs listed", () -> row(a, "Gone Song") != null);
        assertEquals(View.GONE, a.findViewById(R.id.music_hint_layout).getVisibility());
        assertNull("a song the upload would refuse is not listed", row(a, "Apple Song"));

        tap(row(a, "Big Song").findViewById(R.id.local_music_cell));
        tap(a.findViewById(R.id.btn_use));
        assertEquals(a.getString(R.string.fileForbidden), ShadowToast.getTextOfLatestToast());
        tap(row(a, "Gone Song").findViewById(R.id.local_music_cell));
        tap(a.findViewById(R.id.btn_use));
        assertEquals(a.getString(R.string.file_does_not_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void afterRecreationASongCanStillBePlayedAndUsed() throws Exception {
        // recreate() destroys the activity and builds a new one, as after a configuration change;
        // the new instance must still play and return a song.
        ActivityController<MusicListActivity> c = Robolectric.buildActivity(MusicListActivity.class).setup().recreate();
        MusicListActivity a = c.get();
        idleUntil("online list", () -> rowTitles(a).contains("Sunny Steps"));
        tap(row(a, "Sunny Steps").findViewById(R.id.music_cell));
        assertEquals(List.of("Sunny Steps"), playing(a));
        tap(a.findViewById(R.id.btn_use));
        assertEquals(JSEnvActivity.FSelectedMusic, shadowOf(a).getResultCode());
    }

    @Test
    public void historyInOneListKeepsTheSectionTitlesOfAnother() throws Exception {
        MusicListActivity a = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        // Both activities share the MusicManager singleton.
        MusicListActivity b = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        idleUntil("both online lists", () -> rowTitles(a).contains("Morning Walk") && rowTitles(b).contains("Morning Walk"));
        b.findViewById(R.id.etSearch).requestFocus();
        tap(row(a, "Morning Walk").findViewById(R.id.music_cell)); // redraws a's rows
        // Switching b to history must not change a's data: after a redraws, its row still shows
        // the section title "Light".
        assertTrue(texts(row(a, "Morning Walk")).contains("Light"));
    }

    @Test
    public void onlineListErrorPageEndsTheWaitAndClearedArtworkCacheStillWorks() throws Exception {
        AbstractHttpClient http = (AbstractHttpClient) ReadNetClient.getClient().getHttpClient();
        // Turns every response into a 502 HTML page, so the online list gets an error instead of
        // JSON.
        HttpResponseInterceptor errorPage = (response, context) -> {
            response.setStatusCode(502);
            response.setHeader("Connection", "close"); // the server's own answer is left unread
            response.setEntity(new StringEntity("<html>Bad Gateway</html>"));
        };
        http.addResponseInterceptor(errorPage);
        try {
            MusicListActivity a = Robolectric.buildActivity(MusicListActivity.class).setup().get();
            // The hidden progress bar shows the activity stopped waiting after the error.
            idleUntil("online list given up", () -> a.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        } finally {
            // Removing by class matches this lambda's own class, so only this interceptor is taken
            // off.
            http.removeResponseInterceptorByClass(errorPage.getClass());
        }

        MusicManager.getInstance().clearCache();
        // This call passes if it throws nothing after the artwork cache has been cleared.
        MusicManager.getInstance().requestLocalBitmap(RuntimeEnvironment.getApplication(), 1, 1, new ImageView(RuntimeEnvironment.getApplication()));
    }

    private static void tap(View v) {
        v.performClick();
        // Idling the main looper runs the work the click posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(Activity a, String text) {
        EditText box = a.findViewById(R.id.etSearch);
        box.requestFocus();
        box.setText(text);
        // The search action of the keyboard starts the search for the text in the box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static JSONObject used(String title) throws Exception {
        // The song's title also serves as its id, so each title makes a distinct history entry.
        return new JSONObject().put("mid", title).put("songName", title).put("musicUrl", "http://music.example/" + title)
                .put("dataSource", "online");
    }

    /** The rows of every song list on screen (online and local pages). */
    private static List<View> rows(Activity a) {
        List<View> out = new ArrayList<>();
        collectRows(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectRows(View v, List<View> out) {
        if (v instanceof ListView) {
            // Only the list's current children are collected, that is the rows laid out on screen,
            // not every adapter item.
            for (int i = 0; i < ((ListView) v).getChildCount(); i++) out.add(((ListView) v).getChildAt(i));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectRows(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static View row(Activity a, String title) {
        for (View r : rows(a)) if (texts(r).contains(title)) return r;
        return null;
    }

    /** Song titles of the online page's rows. */
    private static List<String> rowTitles(Activity a) {
        List<String> out = new ArrayList<>();
        for (View r : rows(a)) {
            TextView t = r.findViewById(R.id.txt_title);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    private static List<String> playing(Activity a) {
        List<String> out = new ArrayList<>();
        for (View r : rows(a)) {
            View play = r.findViewById(R.id.btn_play);
            // A row counts as playing when its play button's background was created from the pause
            // drawable.
            if (play != null && shadowOf(play.getBackground()).getCreatedFromResId() == R.drawable.btn_music_pause) {
                out.add(((TextView) r.findViewById(R.id.txt_title)).getText().toString());
            }
        }
        return out;
    }

    /** Adds a song to the device's media store; returns the file it names (not written). */
    private static File addSong(String title) {
        return addSong(title, ".mp3");
    }

    private static File addSong(String title, String extension) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, "Me");
        // Spaces become hyphens in the display name, and the extension decides whether the song is
        // listed: a .m4a song is not.
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, title.replace(' ', '-') + extension);
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        song.put(MediaStore.Audio.Media.ALBUM_ID, 1);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        // The DATA column holds the file path the media store gives the new song.
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            // Creates the parent folders so callers can write the file; the file itself is not
            // created here.
            file.getParentFile().mkdirs();
            return file;
        }
    }
}

/*
 * Publishes pages to the test server as a signed-in user, then drives the My tab, ProfileActivity
 * and ProfileAlbumFragment to edit a page, make it private and delete it, checking both the screen
 * and the server's answers. publishRich posts a page with album style 102, music and three image
 * files zipped in memory. Editing is expected to download the style and images into a swap folder
 * under the files directory and then start JSEnvActivity, and assertEditorIntent checks that
 * intent and those files byte by byte. The row helpers search the view tree for the list row that
 * shows a title, and started drains the started-activity queue until it finds the wanted activity.
 */
package com.brinedor.instapage;

import static com.brinedor.instapage.MyProfileTest.openMyTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.instapage.Utils.file.FileUtil;
import com.brinedor.instapage.ablum.TAblumManager;
import com.brinedor.instapage.jscode.JSEnvActivity;
import com.brinedor.instapage.profile.ProfileAlbumFragment;
import com.brinedor.instapage.profile.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ManagePagesTest extends AppTestBase {
    /**
     * Each image has different bytes and a different length, so the byte comparisons prove every
     * swap file came from its own zip entry.
     */
    private static final byte[] P1 = {1, 1}, P2 = {2, 2, 2}, P2F = {3};

    @Test
    public void myTabMarksPagePrivateAndDeletesIt() throws Exception {
        String token = signIn("Mia").getString("auth");
        String uid = UserManager.getInstance().getUserId();
        // The nanoTime suffix keeps titles unique on a server shared by several tests and runs.
        String title = "Garden " + System.nanoTime();
        String id = publish(new JSONObject().put("auth", token), title, true);
        MainActivity main = openMyTab();
        idleUntil("My tab lists the page", () -> row(main, title) != null);

        // row only matches a view whose parent is a ListView, so this cast holds.
        ListView list = (ListView) row(main, title).getParent();

        menu(main, title, R.id.btn_view_one, "Make private");
        // rowFor rebuilds the row from the adapter's current data, so a stale on-screen row cannot
        // make this pass.
        assertTrue(texts(rowFor(list, title)).contains("Private"));
        // Lists the profile's posts without a token; the private page must drop out of that list.
        idleUntil("the server keeps it private", () -> !call("profiles/posts", null, "uid", uid).toString().contains(title));

        menu(main, title, R.id.btn_view_two, "Delete");
        assertNull(rowFor(list, title));
        // posts/info answers code 404 once the page is gone.
        idleUntil("the server deletes it", () -> call("posts/info", null, "contentid", id).getInt("code") == 404);
    }

    @Test
    public void editOnMyTabDownloadsStyleAndImagesThenOpensEditor() throws Exception {
        // Drops the cached album manager so album 102 starts out absent and the edit must download
        // it.
        TAblumManager.destory();
        assertFalse(TAblumManager.instance().isExistAblumById("102"));
        String token = signIn("Noa").getString("auth");
        String title = "Trip " + System.nanoTime();
        String id = publishRich(token, title, "p2f.jpg");
        MainActivity main = openMyTab();
        idleUntil("My tab lists the page", () -> row(main, title) != null);

        row(main, title).findViewById(R.id.btn_edit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(texts(progress.getWindow().getDecorView()).contains("Loading…"));
        // started drains the queue of started activities, so the intent is kept in this array on
        // the first hit; later polls then stop at editor[0] != null instead of searching an
        // emptied queue.
        Intent[] editor = new Intent[1];
        idleUntil("the editor opens", () -> editor[0] != null || (editor[0] = started(main, JSEnvActivity.class)) != null);

        // The progress dialog must be closed by the time the editor starts.
        assertFalse(progress.isShowing());
        assertTrue(TAblumManager.instance().isExistAblumById("102"));
        assertTrue(new File(TAblumManager.instance().getAlbumPath("102"), "config.json").exists());
        assertEditorIntent(editor[0], main, id, title);

        // Opening the editor with the captured intent puts it in recover mode and shows the album
        // name "Polaroid" from the published content.
        JSEnvActivity env = Robolectric.buildActivity(JSEnvActivity.class, editor[0]).setup().get();
        assertTrue(JSEnvActivity.getRecoverStatus());
        assertTrue(texts(env.getWindow().getDecorView()).contains("Polaroid"));
    }

    @Test
    public void failedImageDownloadDismissesProgressAndOpensNothing() throws Exception {
        String token = signIn("Oli").getString("auth");
        String title = "Broken " + System.nanoTime();
        // The filter image points at a server path with no file, so the image download fails.
        publishRich(token, title, System.getProperty("instapage.server") + "files/missing/none.jpg");
        MainActivity main = openMyTab();
        idleUntil("My tab lists the page", () -> row(main, title) != null);

        row(main, title).findViewById(R.id.btn_edit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The failed download must still close the progress dialog, and no editor may start.
        idleUntil("the progress closes", () -> !progress.isShowing());
        assertNull(started(main, JSEnvActivity.class));
    }

    @Test
    public void profileAlbumFragmentEditsChangesVisibilityAndDeletesThroughItsEndpoints() throws Exception {
        String token = signIn("Pia").getString("auth");
        String uid = UserManager.getInstance().getUserId();
        String title = "Album " + System.nanoTime();
        String id = publishRich(token, title, "p2f.jpg");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProfileAlbumFragment fragment = albumFragment(host);
        // Mirrors the fields of an album list item: webId is the page's content id, and "1" in
        // isPublic marks a public page.
        JSONObject item = new JSONObject().put("webId", id).put("title", title).put("isPublic", "1");

        fragment.editAlbum(item);
        Intent[] editor = new Intent[1];
        idleUntil("the editor opens", () -> editor[0] != null || (editor[0] = started(host, JSEnvActivity.class)) != null);
        assertEditorIntent(editor[0], host, id, title);
        JSEnvActivity env = Robolectric.buildActivity(JSEnvActivity.class, editor[0]).setup().get();
        // Stands in for the editor's share step; the main looper is idled next so the posted start
        // of PublishActivity runs.
        JSEnvActivity.openShareActivity("[]", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, shadowOf(env).getNextStartedActivity()).setup().get();
        assertEquals(title, ((TextView) publish.findViewById(R.id.share_title)).getText().toString());
        // The publish screen gets the title and the public state carried over from the edited
        // page.
        assertEquals("Public", ((TextView) publish.findViewById(R.id.public_text)).getText().toString());

        // The true argument gives the public-page variant of the menu, whose first button reads
        // "Make private".
        PublicAndDeleteDialog menu = new PublicAndDeleteDialog(host, true, new PublicAndDeleteDialog.MenuListener() {
            public void onPublicClick(PublicAndDeleteDialog d) {
                fragment.clickPublicItem(d, item, 1);
            }

            public void onDeleteClick(PublicAndDeleteDialog d) {
                fragment.popDialog(item);
            }
        });
        menu.show();
        assertEquals("Make private", ((TextView) menu.findViewById(R.id.btn_public)).getText().toString());
        menu.findViewById(R.id.btn_public).performClick();
        // isSetPrivate is polled because the privacy change finishes only after the server
        // answers.
        idleUntil("the page turns private", () -> fragment.isSetPrivate);
        assertTrue(fragment.isPrivate);
        assertFalse(call("profiles/posts", null, "uid", uid).toString().contains(title));

        menu.findViewById(R.id.btn_delete).performClick();
        // The confirm dialog from popDialog deletes the page when its negativeButton is tapped, as
        // the server check that follows shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        idleUntil("the server deletes it", () -> call("posts/info", null, "contentid", id).getInt("code") == 404);
    }

    @Test
    public void cancellingTheEditWhileItsDataLoadsOpensNothing() throws Exception {
        String token = signIn("Ivy").getString("auth");
        String title = "Undecided " + System.nanoTime();
        String id = publishRich(token, title, "p2f.jpg");
        MainActivity main = openMyTab();
        idleUntil("My tab lists the page", () -> row(main, title) != null);
        row(main, title).findViewById(R.id.btn_edit).performClick();
        // Cancelling the progress dialog while the page data loads must stop the edit; three
        // seconds give late work time to start an editor if it would.
        ShadowDialog.getLatestDialog().cancel();
        idleFor(3);
        assertNull(started(main, JSEnvActivity.class));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Same check through the fragment, with an item that has no isPublic field.
        albumFragment(host).editAlbum(new JSONObject().put("webId", id).put("title", title));
        ShadowDialog.getLatestDialog().cancel();
        idleFor(3);
        assertNull(started(host, JSEnvActivity.class));
    }

    @Test
    public void leavingWhileTheImagesDownloadOpensNothingAndCrashesNothing() throws Exception {
        String token = signIn("Jay").getString("auth");
        String title = "Left " + System.nanoTime();
        String id = publishRich(token, title, "p2f.jpg");
        Bundle mine = new Bundle();
        mine.putString("UID", UserManager.getInstance().getUserId());
        // Opens the own profile by passing the signed-in user's id under "UID" inside the "bundle"
        // extra.
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("bundle", mine)).setup();
        idleUntil("the profile lists the page", () -> row(profile.get(), title) != null);
        row(profile.get(), title).findViewById(R.id.btn_edit).performClick();
        File swap = new File(profile.get().getFilesDir(), "swap");
        // The swap folder appears once the image download has begun, so the destroy below lands
        // during the download.
        idleUntil("the images download", swap::exists);
        profile.destroy();
        idleFor(3);
        assertNull(started(profile.get(), JSEnvActivity.class));

        // Removes the swap folder so the second wait sees a new download rather than the first
        // one's folder.
        FileUtil.DeleteFolder(swap.getPath());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = {null};
        // Records any exception that reaches the default handler, such as one thrown on a
        // background thread after the host is gone; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            albumFragment(host.get()).editAlbum(new JSONObject().put("webId", id).put("title", title));
            idleUntil("the images download", swap::exists);
            host.destroy();
            idleFor(3);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static ProfileAlbumFragment albumFragment(FragmentActivity host) {
        ProfileAlbumFragment fragment = ProfileAlbumFragment.getInstance("album", null);
        // executePendingTransactions runs the commit at once, so the fragment is attached and its
        // view built before it is returned.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    private static void idleFor(int seconds) throws Exception {
        // The long literal keeps the product in long arithmetic: for 3 seconds it is 3,000,000,000
        // ns, more than an int can hold.
        long until = System.nanoTime() + seconds * 1_000_000_000L;
        idleUntil(seconds + " s pass", () -> System.nanoTime() > until);
    }

    private static void assertEditorIntent(Intent editor, Activity from, String id, String title) throws Exception {
        assertTrue(editor.getBooleanExtra("isEditAgain", false));
        assertTrue(editor.getBooleanExtra("isRecoverData", false));
        assertEquals(id, editor.getStringExtra("contentid"));
        assertEquals(title, editor.getStringExtra("shareTitle"));
        assertEquals("102", editor.getStringExtra("albumId"));
        assertEquals("2", editor.getStringExtra("musicId"));
        // The editor reads the images from configs as file names in the swap folder: fileName for
        // the first image, filterFileName for the filtered second one.
        JSONArray images = new JSONObject(editor.getStringExtra("configs")).getJSONArray("page").getJSONObject(0).getJSONArray("image");
        assertEquals("p1.jpg", images.getJSONObject(0).getString("fileName"));
        assertEquals("p2f.jpg", images.getJSONObject(1).getString("filterFileName"));
        File swap = new File(from.getFilesDir(), "swap");
        assertArrayEquals(P1, Files.readAllBytes(new File(swap, "p1.jpg").toPath()));
        assertArrayEquals(P2, Files.readAllBytes(new File(swap, "p2.jpg").toPath()));
        assertArrayEquals(P2F, Files.readAllBytes(new File(swap, "p2f.jpg").toPath()));
    }

    /** A page of album style 102 with music and two images, the second filtered (filter image at filterUrl). */
    private static String publishRich(String token, String title, String filterUrl) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the archive before toByteArray reads
        // it.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Object[] f : new Object[][]{{"p1.jpg", P1}, {"p2.jpg", P2}, {"p2f.jpg", P2F}}) {
                out.putNextEntry(new ZipEntry((String) f[0]));
                out.write((byte[]) f[1]);
            }
        }
        JSONObject music = new JSONObject().put("musicId", "2").put("fileName", "Sunny Steps").put("isNative", "0")
                .put("musicUrl", System.getProperty("instapage.server") + "files/music/sunny-steps.mp3");
        // The second image carries a filter type and the filterUrl from the caller, either a name
        // inside the zip or a server URL.
        JSONArray images = new JSONArray().put(new JSONObject().put("fileUrl", "p1.jpg").put("filterType", ""))
                .put(new JSONObject().put("fileUrl", "p2.jpg").put("filterType", "sepia").put("filterFileUrl", filterUrl));
        String content = new JSONObject().put("albumId", "102").put("albumName", "Polaroid").put("layerType", "0")
                .put("music", music).put("page", new JSONArray().put(new JSONObject().put("image", images))).toString();
        // Posts the zip bytes with the form fields; "0" as contentid makes a new page, and the new
        // page's id is read from data.contentid.
        return call("posts/create", token, zip.toByteArray(), "title", title, "content", content, "contentid", "0",
                "public", "1").getJSONObject("data").getString("contentid");
    }

    /** Opens the row's more menu and taps the button (checking its text). */
    private static void menu(MainActivity main, String title, int button, String text) {
        row(main, title).findViewById(R.id.btn_more).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView b = (TextView) dialog.findViewById(button);
        assertEquals(text, b.getText().toString());
        b.performClick();
        // A tap on a menu button must also close the menu.
        assertFalse(dialog.isShowing());
    }

    /** The My tab's row showing the title (a ListView row with an edit button), or null. */
    private static View row(Activity activity, String title) {
        return row(activity.getWindow().getDecorView(), title);
    }

    private static View row(View v, String title) {
        // The edit-button check keeps the match to page rows, not to other views that show the
        // title.
        if (v.getParent() instanceof ListView && v.findViewById(R.id.btn_edit) != null && texts(v).contains(title)) return v;
        // The instanceof test in the loop condition makes a plain view loop zero times; the search
        // is depth-first and returns the first match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The row the list's adapter gives now for the title, or null (checked at once: the My tab may still be
     * reloading in the background, and a reload that started before a change would bring the old state back).
     */
    private static View rowFor(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for position i, independent of
            // the rows on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.btn_edit) != null && texts(row).contains(title)) return row;
        }
        return null;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Intent started(Activity activity, Class<?> cls) {
        // Each call takes one intent off the queue, so non-matching intents are consumed too, and
        // a second call cannot see the match again.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }
}

/*
 * Drives the page-making flow end to end under Robolectric against the local server replacement.
 * It covers the style pick, the script-hosted editor, the photo pickers, the template list, music,
 * text input, cropping and publishing. What the editor sends to the script is read back through
 * JSUtility.getCalls. Each child screen is built by hand from the intent the editor started, and
 * backTo delivers its result as Android would. Photos come from a fake MediaStore that lists the
 * newest first, so grid position 0 is the photo added last.
 */
package com.brinedor.instapage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.brinedor.instapage.ablum.AblumlibItemView;
import com.brinedor.instapage.jscode.JSEnvActivity;
import com.brinedor.instapage.common.SharedPreferencesUitl;
import com.brinedor.instapage.music.MusicListActivity;
import com.brinedor.instapage.photoselector.SinglePhotoSelectorActivity;
import com.brinedor.instapage.photoselector.NativePhotoSelectorActivity;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.template.TemplateListActivity;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.conn.params.ConnRoutePNames;
import org.cocos2dx.javascript.JSUtility;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CreatePageTest extends AppTestBase {

    @Test
    @Config(shadows = PaintingCanvas.class)
    public void albumStyleThroughEditorToPageOnServer() throws Exception {
        JSONObject me = signIn("Cara");
        // photo2 is added last, so the picker shows it at position 0 and photo1 at position 1.
        String photo1 = photo("beach.jpg", 640, 480), photo2 = photo("dunes.jpg", 480, 640);

        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        main.findViewById(R.id.create_button).performClick();
        Intent albumIntent = shadowOf(main).getNextStartedActivity();
        // Main is paused and stopped as Android would when another screen covers it. The restart
        // near the end of the test replays its return.
        mainCtl.pause().stop();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        idleUntil("album styles listed", () -> texts(album.getWindow().getDecorView()).contains("Classic"));
        find(album.findViewById(R.id.listview), AblumlibItemView.class, "Simple").performClick();
        // Waits until the chosen style has been fetched and the editor started. The album screen
        // finishes itself at that point.
        idleUntil("style downloaded, editor started", () -> shadowOf(album).peekNextStartedActivity() != null);
        Intent editorIntent = shadowOf(album).getNextStartedActivity();
        assertTrue(album.isFinishing());

        ActivityController<JSEnvActivity> editorCtl = Robolectric.buildActivity(JSEnvActivity.class, editorIntent).setup();
        JSEnvActivity editor = editorCtl.get();
        // The title bar's second text is the album name.
        assertEquals("Simple", texts(editor.findViewById(R.id.title_bar)).get(1));
        // Until the script reports ready, share is disabled and cancel is hidden.
        assertFalse(editor.findViewById(R.id.btn_share).isEnabled() || editor.findViewById(R.id.btn_cancel).isShown());
        // Lets the editor's posted first photo pick start.
        ShadowLooper.idleMainLooper();
        Intent pickerIntent = shadowOf(editor).getNextStartedActivity();
        NativePhotoSelectorActivity picker = Robolectric.buildActivity(NativePhotoSelectorActivity.class, pickerIntent).setup().get();
        GridView grid = picker.findViewById(R.id.gridView);
        grid.performItemClick(null, 1, 1);
        // photo1 is picked first and photo2 second. The expected array keeps that picking order,
        // not the grid order, and 20 is this picker's limit.
        grid.performItemClick(null, 0, 0);
        assertEquals("Selected 2/20", ((TextView) picker.findViewById(R.id.title)).getText().toString());
        picker.findViewById(R.id.btn_done).performClick();
        backTo(editorCtl, pickerIntent, picker);
        assertEquals(new JSONArray(List.of(photo1, photo2)).toString(), lastCall("g_funcAllPageFilterReadyCallback"));

        // Stands in for the script announcing it is ready, which enables share and shows cancel.
        JSEnvActivity.onReady();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.findViewById(R.id.btn_share).isEnabled() && editor.findViewById(R.id.btn_cancel).isShown());

        // Opens the template list in add-page mode.
        JSEnvActivity.popResLibrary();
        ShadowLooper.idleMainLooper();
        Intent templatesIntent = shadowOf(editor).getNextStartedActivity();
        TemplateListActivity templates = Robolectric.buildActivity(TemplateListActivity.class, templatesIntent).setup().get();
        // The third template's view exists only once the server's list has been shown.
        idleUntil("templates listed", () -> templates.findViewById(R.id.imgview3) != null);
        templates.findViewById(R.id.imgview3).performClick();
        backTo(editorCtl, templatesIntent, templates);
        JSONObject template = new JSONObject(lastCall("g_funcTemplateReadyCallback"));
        // The script receives the picked template under the keys rid, albumType, imageCount and
        // name.
        assertEquals("3 101 3 Three", template.get("rid") + " " + template.get("albumType") + " " + template.get("imageCount") + " " + template.get("name"));

        JSEnvActivity.presendMusicController();
        ShadowLooper.idleMainLooper();
        Intent musicIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(MusicListActivity.class.getName(), musicIntent.getComponent().getClassName());
        String music = "{\"mid\":\"2\",\"songName\":\"Sunny Steps\",\"musicUrl\":\"http://x/sunny.mp3\"}";
        // The music screen is never built. Its result is handed to the editor the same way backTo
        // does it.
        editorCtl.pause();
        shadowOf(editor).receiveResult(musicIntent, JSEnvActivity.FSelectedMusic, new Intent().putExtra("selectedMusic", music));
        editorCtl.resume();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(music, lastCall("g_funcMusicReadyCallback"));

        // The worked result below shows the arguments in use. The typed "Summer at the sea" is cut
        // to 8 characters, "Summer a", and comes back with labelId 4 and pageId 1.
        JSEnvActivity.popInputTextView("My trip", 8, 1, 4);
        ShadowLooper.idleMainLooper();
        Dialog keyboard = ShadowDialog.getLatestDialog();
        EditText input = keyboard.findViewById(R.id.input_text);
        assertEquals("My trip", input.getText().toString());
        input.setText("Summer at the sea");
        keyboard.findViewById(R.id.btn_done).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(keyboard.isShowing());
        JSONObject typed = new JSONObject(lastCall("g_funcUserInputCallback"));
        assertEquals("Summer a 4 1", typed.get("inputStr") + " " + typed.get("labelId") + " " + typed.get("pageId"));

        String swap = JSUtility.getSwapPath();
        // Each item crops at the origin at half scale, and the output size is the given width and
        // height. The third item makes the smaller first-page image used as the cover.
        JSEnvActivity.cropPage(new JSONObject().put("cropItems", new JSONArray()
                .put(crop(photo1, swap + "/page1.jpg", 320, 480)).put(crop(photo2, swap + "/page2.jpg", 480, 320))
                .put(crop(photo1, swap + "/firstpage.jpg", 160, 240))).toString());
        // size() returns null until a file can be decoded, so this waits for all three crops.
        idleUntil("pages cropped", () -> "320x480".equals(size(swap + "/page1.jpg")) && "480x320".equals(size(swap + "/page2.jpg"))
                && "160x240".equals(size(swap + "/firstpage.jpg")));
        int corner = javax.imageio.ImageIO.read(new File(swap + "/page1.jpg")).getRGB(0, 0);
        // The mask requires the high nibble of each channel to be set, which tolerates JPEG
        // rounding. The photos are black, because a new BufferedImage is all zero, so a white
        // corner proves the background was painted.
        assertTrue("the crop's background is white: " + Integer.toHexString(corner), (corner & 0xf0f0f0) == 0xf0f0f0);

        editor.findViewById(R.id.btn_share).performClick();
        ShadowLooper.idleMainLooper();
        // Share first asks the script to get ready, passing the album id. The script's answer is
        // then played by the openShareActivity call below.
        assertEquals("101", lastCall("g_funcWillShareCallback"));
        JSEnvActivity.openShareActivity(files(swap + "/page1.jpg", swap + "/page2.jpg"), SHARE);
        ShadowLooper.idleMainLooper();
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // A signed-in user sees the Public switch. The title field is empty, so its hint falls
        // back to the album name.
        assertEquals(List.of("Back", "Publish", "Done", "Public"), texts(publish.findViewById(android.R.id.content)));
        assertEquals("Simple", ((EditText) publish.findViewById(R.id.share_title)).getHint().toString());
        Bitmap cover = ((BitmapDrawable) ((ImageView) publish.findViewById(R.id.album_icon)).getDrawable()).getBitmap();
        // The cover is the 160x240 firstpage.jpg cropped above.
        assertEquals("160x240", cover.getWidth() + "x" + cover.getHeight());
        publish.findViewById(R.id.btn_done).performClick();
        idleUntil("page uploaded, editor closed", editor::isFinishing);

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // After uploading, publish starts MainActivity. Main's restart and resume then pick up the
        // pending share and start ShareActivity for the new page.
        assertEquals(MainActivity.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());
        mainCtl.restart().resume();
        Intent shareIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName() + " upload Simple", shareIntent.getComponent().getClassName()
                + " " + shareIntent.getStringExtra("shareType") + " " + shareIntent.getStringExtra("shareTitle"));
        JSONObject page = myPages(me).getJSONObject(0);
        // The server stores the page under the same contentid, with the album name as its title
        // and the public flag set.
        assertEquals(shareIntent.getStringExtra("contentid") + " Simple 1", page.getString("contentid") + " " + page.getString("title") + " " + page.getString("isPublic"));
        String html = get(shareIntent.getStringExtra("url"));
        assertTrue(html, html.contains("page1.jpg") && html.contains("page2.jpg"));
        ViewPager pager = main.findViewById(R.id.pager);
        // After publishing, main shows its third tab, My.
        assertEquals(2, pager.getCurrentItem());
        // The user's name and the new page title must both be visible in the list that holds the
        // name view.
        idleUntil("My tab lists the page", () -> texts(main.findViewById(R.id.txt_username).getRootView()).contains("Cara")
                && texts(listOf(main.findViewById(R.id.txt_username))).contains("Simple"));
    }

    @Test
    public void cropWithAMissingPhotoStillCropsTheOtherPages() throws Exception {
        // A missing file then yields no bitmap, as on a device. The first item fails, and the test
        // checks the second is still written at 48x32.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file, no bitmap
        startEditor(editorIntent());
        String swap = JSUtility.getSwapPath(), photo = photo("left.jpg", 64, 64);
        JSEnvActivity.cropPage(new JSONObject().put("cropItems", new JSONArray().put(crop(swap + "/gone.jpg", swap + "/lost.jpg", 32, 32))
                .put(crop(photo, swap + "/kept.jpg", 48, 32))).toString());
        idleUntil("the other page cropped", () -> "48x32".equals(size(swap + "/kept.jpg")));
    }

    @Test
    public void publishSignedOutOffersSignInAndRefusesOverFiveMegabytes() throws Exception {
        JSEnvActivity editor = startEditor(editorIntent()).get();
        File big = new File(JSUtility.getSwapPath(), "page1.jpg");
        // Just over 5 MiB, from random bytes with a fixed seed, so the size check refuses it.
        byte[] noise = new byte[5 * 1024 * 1024 + 100_000];
        new java.util.Random(1).nextBytes(noise);
        java.nio.file.Files.write(big.toPath(), noise);
        JSEnvActivity.openShareActivity(files(big.getPath()), SHARE);
        ShadowLooper.idleMainLooper();
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // Publishing while signed out opens a sign-in hint at once and hides the Public switch.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals(View.GONE, publish.findViewById(R.id.public_view).getVisibility());

        hint.findViewById(R.id.login).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(hint.isShowing());
        assertTrue(texts(publish.findViewById(R.id.content)).contains("Log in to save your page"));
        HashMap<String, Object> qq = new HashMap<>();
        qq.put("openid", "qq-dana-" + System.nanoTime());
        qq.put("nickname", "Dana");
        qq.put("gender", "女");
        qq.put("figureurl_qq_1", "");
        // The QQ account that ShareSDK will report when the QQ sign-in button is pressed.
        ShareSDK.setAccount(QQ.NAME, qq);
        publish.findViewById(R.id.img_qq).performClick();
        idleUntil("signed in, public switch shown", () -> publish.findViewById(R.id.public_view).getVisibility() == View.VISIBLE);
        assertEquals("Dana", UserManager.getInstance().getCurrentUser().uname);

        publish.findViewById(R.id.btn_done).performClick();
        assertEquals("The file is too large to upload", ShadowToast.getTextOfLatestToast());
        // Gives any wrongly started upload time to run. The editor must stay open and the server
        // must hold no page for Dana.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(editor.isFinishing());
        JSONObject dana = new JSONObject().put("uid", UserManager.getInstance().getUserId())
                .put("auth", UserManager.getInstance().getCurrentUser().userAccesstoken);
        assertEquals(0, myPages(dana).length());
    }

    @Test
    public void updateSwitchSetsPagePrivateAndRefusedUploadKeepsEditor() throws Exception {
        JSONObject me = signIn("Erin");
        String contentid = publish(me, "Old title", true);
        // Reopens an existing page for editing, so publish shows Update and the old title.
        Intent intent = editorIntent().putExtra("isRecoverData", true).putExtra("isEditAgain", true).putExtra("contentid", contentid)
                .putExtra("shareTitle", "Old title").putExtra("configs", "{\"albumId\":\"101\",\"music\":{\"musicId\":\"1\",\"fileName\":\"Morning Walk\",\"musicUrl\":\"http://x/m.mp3\"}}");
        JSEnvActivity editor = startEditor(intent).get();
        JSEnvActivity.onReady();
        ShadowLooper.idleMainLooper();
        JSEnvActivity.openShareActivity(files(photo("p.jpg", 64, 64)), SHARE);
        ShadowLooper.idleMainLooper();
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        assertEquals(List.of("Back", "Update", "Done", "Old title", "Public"), texts(publish.findViewById(android.R.id.content)));

        publish.findViewById(R.id.privateBtn).performClick();
        assertEquals("Private", ((TextView) publish.findViewById(R.id.public_text)).getText().toString());
        // Each tap on the switch is sent to the server at once. This waits until the server's copy
        // follows.
        idleUntil("page private on the server", () -> myPages(me).getJSONObject(0).getString("isPublic").equals("0"));
        publish.findViewById(R.id.privateBtn).performClick();
        assertEquals("Public", ((TextView) publish.findViewById(R.id.public_text)).getText().toString());
        idleUntil("page public again", () -> myPages(me).getJSONObject(0).getString("isPublic").equals("1"));
        Field field = PublishActivity.class.getDeclaredField("client");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(publish);
        // A proxy on port 1 with no retries makes the next request fail fast. The switch must then
        // return to Public and show a toast.
        client.setProxy("127.0.0.1", 1); // the network goes down: a switch the server did not take falls back
        client.setMaxRetriesAndTimeout(0, 0);
        publish.findViewById(R.id.privateBtn).performClick();
        idleUntil("the switch falls back", () -> "Public".contentEquals(((TextView) publish.findViewById(R.id.public_text)).getText()));
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        // Removing the proxy restores the client's network for the upload below.
        client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);

        // The page is deleted on the server, so the update upload is refused and both screens stay
        // open.
        call("posts/del", me.getString("auth"), "contentid", contentid);
        publish.findViewById(R.id.btn_done).performClick();
        idleUntil("refusal shown", () -> "Upload failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(editor.isFinishing() || publish.isFinishing());
    }

    @Test
    public void leavingEditorAsksUnlessPublishedAndBackingOutOfFirstPickCloses() throws Exception {
        ActivityController<JSEnvActivity> first = startEditor(editorIntent());
        NativePhotoSelectorActivity picker = Robolectric.buildActivity(NativePhotoSelectorActivity.class, firstPick).setup().get();
        picker.findViewById(R.id.btn_cancel).performClick();
        // Cancelling the editor's first photo pick closes the editor as well.
        backTo(first, firstPick, picker);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(first.get().isFinishing());

        JSEnvActivity editor = startEditor(editorIntent()).get();
        JSEnvActivity.onReady();
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.btn_cancel).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("Leave the editor? Your changes will be lost."));
        // The positive button keeps the editor open. Only the negative button below leaves it.
        ask.findViewById(R.id.positiveButton).performClick();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertFalse(ask.isShowing() || editor.isFinishing());
        editor.findViewById(R.id.btn_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(editor.isFinishing());

        JSEnvActivity published = startEditor(editorIntent()).get();
        JSEnvActivity.onReady();
        // Once the page counts as processed, cancel leaves at once, and the latest dialog is still
        // the one from before.
        SharedPreferencesUitl.setUserDefaultBool("processed", true);
        Dialog before = ShadowDialog.getLatestDialog();
        published.findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(published.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void singleAndMultiPhotoPicksReachScriptWithinLimit() throws Exception {
        String a = photo("a.jpg", 64, 64), b = photo("b.jpg", 64, 64), c = photo("c.jpg", 64, 64);
        ActivityController<JSEnvActivity> ctl = startEditor(editorIntent());

        JSEnvActivity.openSinglePhotoController(0, "{}");
        ShadowLooper.idleMainLooper();
        Intent single = shadowOf(ctl.get()).getNextStartedActivity();
        SinglePhotoSelectorActivity one = Robolectric.buildActivity(SinglePhotoSelectorActivity.class, single).setup().get();
        ((GridView) one.findViewById(R.id.gridView)).performItemClick(null, 1, 1);
        backTo(ctl, single, one);
        assertEquals(new JSONArray(List.of(b)).toString(), lastCall("g_funcSinglePhotoReadyCallback"));

        JSEnvActivity.openMultyPhotoController(2, "{}", "101", 960);
        ShadowLooper.idleMainLooper();
        Intent multi = shadowOf(ctl.get()).getNextStartedActivity();
        NativePhotoSelectorActivity some = Robolectric.buildActivity(NativePhotoSelectorActivity.class, multi).setup().get();
        GridView grid = some.findViewById(R.id.gridView);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        // Positions 0, 2 and 1 are c, a and b. The third pick goes over the limit of 2 and is
        // refused with a toast, so the result is c then a.
        grid.performItemClick(null, 1, 1);
        assertEquals("You can select up to 2 photos", ShadowToast.getTextOfLatestToast());
        assertEquals("Selected 2/2", ((TextView) some.findViewById(R.id.title)).getText().toString());
        some.findViewById(R.id.btn_done).performClick();
        backTo(ctl, multi, some);
        assertEquals(new JSONArray(List.of(c, a)).toString(), lastCall("g_funcMultyPhotoReadyCallback"));

        JSEnvActivity.openMultyPhotoController(2, "{}", "101", 960);
        ShadowLooper.idleMainLooper();
        multi = shadowOf(ctl.get()).getNextStartedActivity();
        some = Robolectric.buildActivity(NativePhotoSelectorActivity.class, multi).setup().get();
        some.findViewById(R.id.btn_cancel).performClick();
        backTo(ctl, multi, some);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        // Unlike the first pick, cancelling a later pick leaves the editor open.
        assertFalse(ctl.get().isFinishing());
    }

    @Test
    public void switchingTemplateOffersOnlyThatPhotoCountAndReturnsPhotos() throws Exception {
        ActivityController<JSEnvActivity> ctl = startEditor(editorIntent());
        // Opens the list in switch mode for pages of two photos, with the page's photo paths.
        JSEnvActivity.popResLIbraryByImageCount(2, "[\"/p/1.jpg\",\"/p/2.jpg\"]");
        ShadowLooper.idleMainLooper();
        Intent switchIntent = shadowOf(ctl.get()).getNextStartedActivity();
        TemplateListActivity templates = Robolectric.buildActivity(TemplateListActivity.class, switchIntent).setup().get();
        idleUntil("templates listed", () -> templates.findViewById(R.id.imgview) != null);
        assertEquals("Replace page", ((TextView) templates.findViewById(R.id.title)).getText().toString());
        // Filtering leaves only one template of two photos, so the row's second slot is hidden.
        assertEquals(View.INVISIBLE, templates.findViewById(R.id.imgview2).getVisibility());
        templates.findViewById(R.id.imgview).performClick();
        backTo(ctl, switchIntent, templates);
        // The photo paths come back as an array inside the result. org.json escapes the slashes
        // when writing it.
        assertEquals("{\"template\":{\"rid\":2,\"albumType\":\"101\",\"imageCount\":2,\"name\":\"Two\"},\"photoInfo\":[\"\\/p\\/1.jpg\",\"\\/p\\/2.jpg\"]}",
                lastCall("g_funcSinglePhotoFilterReadyCallback"));
    }

    // ---- helpers

    private static final String SHARE = "{\"albumId\":\"101\",\"albumName\":\"Simple\",\"layerType\":\"0\",\"page\":["
            + "{\"image\":[{\"fileUrl\":\"page1.jpg\"}]},{\"image\":[{\"fileUrl\":\"page2.jpg\"}]}]}";
    /**
     * Created by the first photo() call of a test and kept for the rest of it.
     */
    private Photos photos;
    /**
     * The photo pick that the editor starts on launch, taken off the started list by startEditor.
     */
    private Intent firstPick;
    /**
     * JUnit builds a new instance per test, so this counts the script calls already recorded
     * before the test. lastCall reads only later ones, so earlier tests' calls are not seen.
     */
    private int mark = JSUtility.getCalls().size();

    /** The editor as AlbumActivity opens it for style 101; runs onAppInit and keeps the photo pick it starts. */
    private static Intent editorIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), JSEnvActivity.class).putExtra("albumName", "Simple")
                .putExtra("albumId", "101").putExtra("albumType", "101").putExtra("musicId", "1").putExtra("musicName", "Morning Walk")
                .putExtra("musicUrl", "http://x/m.mp3").putExtra("isRecoverData", false).putExtra("shareTitle", "").putExtra("isPublic", "1");
    }

    private ActivityController<JSEnvActivity> startEditor(Intent intent) {
        ActivityController<JSEnvActivity> ctl = Robolectric.buildActivity(JSEnvActivity.class, intent).setup();
        // Lets the editor start its first photo pick. Taking that intent here means later
        // getNextStartedActivity calls see the editor's next screens.
        ShadowLooper.idleMainLooper();
        firstPick = shadowOf(ctl.get()).getNextStartedActivity();
        return ctl;
    }

    /** The content list the script hands to openShareActivity: the page image files. */
    private static String files(String... paths) throws Exception {
        JSONArray files = new JSONArray();
        // Each path is wrapped as {"filePath": path}.
        for (String path : paths) files.put(new JSONObject().put("filePath", path));
        return files.toString();
    }

    private static JSONArray myPages(JSONObject user) throws Exception {
        // Asks the server for the user's own pages, using that user's token.
        return call("profiles/posts", user.getString("auth"), "uid", user.getString("uid")).getJSONArray("data");
    }

    private static View listOf(View v) {
        while (!(v instanceof android.widget.ListView)) v = (View) v.getParent();
        return v;
    }

    private String lastCall(String name) {
        String last = null;
        List<String> calls = JSUtility.getCalls();
        for (String call : calls.subList(mark, calls.size())) {
            // Calls are recorded as a name, a space, then the argument. The last match wins, and
            // null means the call was not made. For "g_funcWillShareCallback 101" this returns
            // "101".
            if (call.startsWith(name + " ")) last = call.substring(name.length() + 1);
        }
        return last;
    }

    /** Returns from a screen started for a result to the editor, as Android does, and lets its onResume post run. */
    private static void backTo(ActivityController<JSEnvActivity> editorCtl, Intent started, Activity child) {
        // The editor is paused before the result and resumed after it, as Android orders these.
        // The 200 ms idle lets its posted onResume work run.
        editorCtl.pause();
        shadowOf(editorCtl.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        editorCtl.resume();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Searches depth first and checks a view before its children. A matching container is
        // therefore returned ahead of a matching child.
        if (type.isInstance(root) && texts(root).contains(text)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static JSONObject crop(String src, String dest, int width, int height) throws Exception {
        // Crops from the origin at half scale, with initial scale 1 and no rotation, into a width
        // x height output at dest.
        return new JSONObject().put("property", new JSONObject().put("srcImagePath", src).put("croppedImagePath", dest)
                .put("x", 0).put("y", 0).put("initscale", 1).put("scale", 0.5).put("rotation", 0)
                .put("cropWidth", width).put("cropHeight", height));
    }

    /** Legacy graphics only records drawColor; this canvas also paints it, so a saved crop shows its background. */
    @Implements(Canvas.class)
    public static class PaintingCanvas extends ShadowLegacyCanvas {
        /**
         * The bitmap this canvas draws into, kept from its constructor.
         */
        private Bitmap bitmap;

        @Implementation
        protected void __constructor__(Bitmap bitmap) {
            super.__constructor__(bitmap);
            this.bitmap = bitmap;
        }

        @Implementation
        protected void drawColor(int color) {
            super.drawColor(color);
            // Really fills the pixels, so a file saved from this bitmap shows the background.
            bitmap.eraseColor(color);
        }
    }

    /** Width x height of an image file, null while it cannot be read. */
    private static String size(String path) {
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        // Only the header is read. outWidth stays non-positive while the file is missing or not
        // yet decodable, which gives null.
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, o);
        return o.outWidth > 0 ? o.outWidth + "x" + o.outHeight : null;
    }

    private static String get(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Writes an image file and adds it to the MediaStore, as the camera or gallery would. */
    private String photo(String name, int width, int height) throws Exception {
        // The fake provider is registered under the MediaStore authority, so the app's image
        // queries reach it.
        if (photos == null) photos = Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // A new image is all black. The crop test relies on this to tell the painted background
        // apart.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "jpg", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getAbsolutePath();
    }

    /** The device's MediaStore: the images added, newest first. */
    public static class Photos extends ContentProvider {
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Walks the list from its end so the newest photo comes first. Projection, selection
            // and sort are ignored.
            for (int i = paths.size() - 1; i >= 0; i--) cursor.addRow(new Object[]{paths.get(i)});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // Returns the row's 1-based position appended to the URI.
            return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

/*
 * Robolectric tests of ShareActivity, which reads iconUrl, url, shareTitle and shareType from its
 * intent. The tests press its buttons and read back what the app sent: the ShareSDK platform's
 * last ShareParams, WeChat Moments requests from WXAPIFactory.getLastApi, the clipboard and the
 * latest toast. installed registers package names so the activity finds the apps it checks for,
 * and field reads private fields by reflection. The static pages counter gives each test's title
 * its own number.
 */
package com.brinedor.instapage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.line.Line;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.brinedor.ablum.albumpage.FaceBookShareHelpr;
import com.brinedor.instapage.profile.UserManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class SharePageTest extends AppTestBase {
    /**
     * Each test increments this before building a title, so titles differ within one run.
     */
    private static int pages;

    @Test
    public void sharesToWeChatAndMomentsAndCopiesTheLink() throws Exception {
        String title = "Sea share " + (++pages);
        // The page's first image is a real PNG, so the share screen can load an icon from the
        // returned iconurl.
        JSONObject page = publishWithIcon(title);
        String url = page.getString("url");
        // Registering WeChat's package lets the WeChat buttons share instead of toasting that the
        // app is missing.
        installed("com.tencent.mm");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                shareIntent(url, page.getString("iconurl"), title, "web")).setup().get();
        // For shareType "web" both upload hint views stay hidden.
        assertEquals(View.GONE, share.findViewById(R.id.hint_ico).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.hint_label).getVisibility());
        // iconBitmap is private and is read by reflection; the WeChat share needs it loaded.
        idleUntil("the icon is loaded", () -> field(share, "iconBitmap") != null);

        share.findViewById(R.id.btn_weixin).performClick();
        Platform.ShareParams wechat = ShareSDK.getPlatform(Wechat.NAME).getLastShare();
        // Share type 4 with the page URL, "Check out my page: " plus the title as text and the
        // slogan as title. The image is scaled to 114 by 114.
        assertEquals(List.of(4, url, "Check out my page: " + title, "myPage-let your moments come alive"),
                List.of(wechat.getShareType(), wechat.getUrl(), wechat.getText(), wechat.getTitle()));
        assertEquals(List.of(114, 114), List.of(wechat.getImageData().getWidth(), wechat.getImageData().getHeight()));

        share.findViewById(R.id.btn_friend).performClick();
        List<SendMessageToWX.Req> sent = WXAPIFactory.getLastApi().getSentRequests();
        SendMessageToWX.Req moments = sent.get(sent.size() - 1);
        // Moments goes through a WeChat API request to the timeline scene. Its thumb must equal
        // what the activity's own scaleDefaultImage(114, 114) and bmpToByteArray produce.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(List.of(url, "Check out my page: " + title, "myPage-let your moments come alive"),
                List.of(moments.message.mediaObject.webpageUrl, moments.message.title, moments.message.description));
        assertArrayEquals(ShareActivity.bmpToByteArray(share.scaleDefaultImage(114, 114), false), moments.message.thumbData);

        // Copy puts the page URL on the clipboard and confirms with a toast.
        share.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getText().toString());
        assertEquals(share.getString(R.string.already_copy_to_the_pasteboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherPlatformsGetTheirTexts() throws Exception {
        // Six apps are registered. The URL and icon need not be reachable, because only the share
        // params are compared.
        installed("com.tencent.mobileqq", "com.qzone", "com.sina.weibo", "com.twitter.android", "jp.naver.line.android",
                "com.facebook.katana");
        String url = "http://127.0.0.1/pages/77", icon = "http://127.0.0.1/files/77/a.jpg", title = "Hills " + (++pages);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent(url, icon, title, "web")).setup().get();
        String slogan = "myPage-let your moments come alive", withTitle = "Check out my page: " + title, withUrl = "Check out my page: " + url;

        share.findViewById(R.id.btn_qq).performClick();
        share.findViewById(R.id.btn_qqone).performClick();
        share.findViewById(R.id.btn_xinlang).performClick();
        share.findViewById(R.id.btn_tw).performClick();
        share.findViewById(R.id.btn_line).performClick();
        share.findViewById(R.id.btn_facebook).performClick();
        // QQ, QZone and Facebook get the link as titleUrl and the title in the text. Weibo,
        // Twitter and Line get the URL folded into the text instead. All of them get the slogan as
        // title and the icon URL.
        assertEquals(List.of(url, withTitle, slogan, icon), shared(QQ.NAME, true));
        assertEquals(List.of(url, withTitle, slogan, icon), shared(QZone.NAME, true));
        assertEquals(List.of(withUrl, slogan, icon), shared(SinaWeibo.NAME, false));
        assertEquals(List.of(withUrl, slogan, icon), shared(Twitter.NAME, false));
        assertEquals(List.of(withUrl, slogan, icon), shared(Line.NAME, false));
        assertEquals(List.of(url, withTitle, slogan, icon), shared(Facebook.NAME, true));
        assertEquals(url, ShareSDK.getPlatform(Facebook.NAME).getLastShare().getUrl());
    }

    @Test
    public void missingAppNoLinkNoIconCancelAndErrorShowTheirMessages() throws Exception {
        installed("com.twitter.android", "com.tencent.mm");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                shareIntent(null, null, "No link " + (++pages), "web")).setup().get();

        // QQ is not installed, so the tap must only toast. assertSame shows no new ShareParams
        // reached the platform.
        Platform.ShareParams before = ShareSDK.getPlatform(QQ.NAME).getLastShare();
        share.findViewById(R.id.btn_qq).performClick();
        assertEquals(share.getString(R.string.app_no_have_install), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShareSDK.getPlatform(QQ.NAME).getLastShare());

        share.findViewById(R.id.btn_copy).performClick();
        // With a null URL, copy fails with its own toast.
        assertEquals(share.getString(R.string.cannot_copy_to_the_pasteboard), ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.btn_friend).performClick();
        List<SendMessageToWX.Req> sent = WXAPIFactory.getLastApi().getSentRequests();
        // Moments is still sent, but with no thumb, because there is no icon.
        assertNull("no icon, no thumb", sent.get(sent.size() - 1).message.thumbData);

        share.findViewById(R.id.btn_tw).performClick();
        Platform twitter = ShareSDK.getPlatform(Twitter.NAME);
        // Twitter's private listener field is read so the test can deliver cancel and error
        // directly. Each toast appears only after the main looper idles.
        PlatformActionListener listener = (PlatformActionListener) field(twitter, "listener");
        listener.onCancel(twitter, Platform.ACTION_SHARE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(share.getString(R.string.cancel_share), ShadowToast.getTextOfLatestToast());
        listener.onError(twitter, Platform.ACTION_SHARE, new RuntimeException("no network"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(share.getString(R.string.failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadShowsWhetherSavedAndBackClosesFollowingTheLifecycle() throws Exception {
        String title = "Upload " + (++pages);
        ActivityController<ShareActivity> signedOut = Robolectric.buildActivity(ShareActivity.class,
                shareIntent("http://127.0.0.1/pages/1", "", title, "upload")).setup();
        assertEquals(View.VISIBLE, signedOut.get().findViewById(R.id.hint_ico).getVisibility());
        assertEquals(signedOut.get().getString(R.string.not_login_not_be_saved), label(signedOut.get()));
        signedOut.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key does not finish the activity at once; it is finishing only after 200 ms of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(signedOut.get().isFinishing());

        // Signs in from SNS data whose openid is unique per test run. After that, an upload
        // reopened with isEditAgain reports update_success.
        JSONObject sns = new JSONObject().put("from", "1").put("useropenid", "share-" + pages).put("username", "Cy");
        UserManager.getInstance().loginBySnsInfo(sns, (ok, handle) -> { });
        idleUntil("signed in", () -> UserManager.getInstance().isLoginSuccess());
        ActivityController<ShareActivity> edited = Robolectric.buildActivity(ShareActivity.class,
                shareIntent("http://127.0.0.1/pages/1", "", title, "upload").putExtra("isEditAgain", true)).setup();
        assertEquals(edited.get().getString(R.string.update_success), label(edited.get()));

        // The Facebook helper's uiHelper records its last lifecycle call. Each controller step
        // must be forwarded in turn, even after btn_back has started finishing.
        FaceBookShareHelpr facebook = (FaceBookShareHelpr) field(edited.get(), "faceBookShareHelpr");
        assertEquals("onResume", facebook.uiHelper.lastCall);
        edited.get().findViewById(R.id.btn_back).performClick();
        assertTrue(edited.get().isFinishing());
        edited.pause();
        assertEquals("onPause", facebook.uiHelper.lastCall);
        edited.saveInstanceState(new Bundle());
        assertEquals("onSaveInstanceState", facebook.uiHelper.lastCall);
        edited.stop();
        assertEquals("onStop", facebook.uiHelper.lastCall);
        edited.destroy();
        assertEquals("onDestroy", facebook.uiHelper.lastCall);
    }

    // ---- helpers

    /** Publishes a page whose first image is a real PNG (so the share screen can load its icon); returns data. */
    private static JSONObject publishWithIcon(String title) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 60 by 40 RGB PNG is stored in a zip as entry page1.png. The content JSON's single
        // image names that entry through fileUrl.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("page1.png"));
            out.write(png.toByteArray());
        }
        // The page is published as a server-side Ann, public, with contentid "0".
        JSONObject ann = serverUser("Ann");
        String content = "{\"albumId\":\"101\",\"layerType\":\"0\",\"page\":[{\"image\":[{\"fileUrl\":\"page1.png\"}]}]}";
        return call("posts/create", ann.getString("auth"), zip.toByteArray(), "title", title, "content", content,
                "contentid", "0", "public", "1").getJSONObject("data");
    }

    private static Intent shareIntent(String url, String iconUrl, String title, String type) {
        // A null url or icon is stored as a null extra, so getStringExtra returns null for it.
        return new Intent().putExtra("iconUrl", iconUrl).putExtra("url", url).putExtra("shareTitle", title).putExtra("shareType", type);
    }

    private static void installed(String... packages) {
        for (String name : packages) {
            // A PackageInfo with only a package name is enough for Robolectric's package manager
            // to report the app as installed.
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** What the platform received: [titleUrl,] text, title, imageUrl. */
    private static List<String> shared(String platform, boolean withTitleUrl) {
        Platform.ShareParams sp = ShareSDK.getPlatform(platform).getLastShare();
        // The platform name is the failure message when nothing was shared. The list order follows
        // the doc comment above.
        assertNotNull(platform, sp);
        return withTitleUrl ? List.of(sp.getTitleUrl(), sp.getText(), sp.getTitle(), sp.getImageUrl())
                : List.of(sp.getText(), sp.getTitle(), sp.getImageUrl());
    }

    private static String label(ShareActivity share) {
        return ((TextView) share.findViewById(R.id.hint_label)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's exact runtime class, not its superclasses,
        // and throws NoSuchFieldException when the name is absent.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

/*
 * Drives social sign-in and sign-out through the real activities under Robolectric, with ShareSDK
 * answering from accounts each test sets and the server reached through the call, publish and
 * idleUntil helpers of AppTestBase. Each test stores an account for a platform, starts
 * MainActivity on the My tab, clicks that platform's button and waits until the screens, the
 * MiPush account or the server agree. WeChat also needs com.tencent.mm installed in the package
 * manager, which is why the QQ test signs in without it and the no-WeChat test first gets a toast.
 */
package com.brinedor.instapage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brinedor.instapage.profile.UserManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInTest extends AppTestBase {
    /**
     * Pre-incremented in account, so the first openid built is sign-<name>-1 and every later one
     * differs, letting each test sign in as a new server user.
     */
    private static int accounts;

    /** Makes the stand-in hold a fresh account for the platform. */
    private static HashMap<String, Object> account(String platform, String name) {
        HashMap<String, Object> user = new HashMap<>();
        user.put("openid", "sign-" + name + "-" + (++accounts));
        user.put("nickname", name);
        // The QQ test reads gender back from the server and expects "1" from this account.
        user.put("sex", "1");
        user.put("gender", "男");
        // The stubbed Platform.showUser reads this map when a sign-in button is clicked; callers
        // use the returned map to learn the openid.
        ShareSDK.setAccount(platform, user);
        return user;
    }

    private static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        // Until this runs the package is absent, which is what makes the WeChat button show
        // app_no_have_install in noWeChatOrNoAccountDoesNotSignIn.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the app and opens the My tab. */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        return main;
    }

    private static View tab(MainActivity main, int position) {
        // Fragment pager adapters tag their fragments as android:switcher:<pager id>:<position>;
        // position 0 is the Follow tab and 2 the My tab, per the checks below.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    @Test
    public void signInWithWeChatOnMyTabStaysAfterRestartAndSignOutInSettings() throws Exception {
        HashMap<String, Object> wen = account(Wechat.NAME, "Wen");
        // Registers the WeChat openid with the server (from "1") before the app signs in, so a
        // page can be published under the same user the app will become.
        JSONObject onServer = call("users/oauth", null, "from", "1", "ouid", (String) wen.get("openid"), "uname", "Wen")
                .getJSONObject("data").getJSONObject("userinfo");
        publish(onServer, "Wen's garden", true);
        installWeChat();

        MainActivity main = start();
        tab(main, 2).findViewById(R.id.img_weixin).performClick();
        idleUntil("the My tab shows Wen and the page", () -> texts(tab(main, 2)).containsAll(List.of("Wen", "Wen's garden")));
        assertFalse("Follow hides its login view", tab(main, 0).findViewById(R.id.login_view).isShown());
        // A successful sign-in sets the push account to the server uid.
        assertEquals(onServer.getString("uid"), MiPushClient.getUserAccount());

        // Dropping the UserManager instance makes the second start load the saved user, which is
        // what the restart check tests.
        UserManager.getInstance().destory();
        MainActivity again = start();
        idleUntil("the saved user is signed in after a restart", () -> texts(tab(again, 2)).contains("Wen's garden"));
        // Kept before signing out so the server can be asked later whether this token still works.
        String token = UserManager.getInstance().getCurrentUser().userAccesstoken;

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        List<String> shown = texts(settings.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of(settings.getString(R.string.current_version) + "1.0",
                settings.getString(R.string.login_out))));
        settings.findViewById(R.id.ly_login).performClick();
        // The sign-out confirmation is accepted through its negativeButton.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();

        assertNull(ShareSDK.getPlatform(Wechat.NAME).getDb().getUserId());
        // The server ends the token after the click, so this polls until users/info answers 401.
        idleUntil("the server ends the token", () -> call("users/info", token).getInt("code") == 401);
        // Runs the main-thread work posted by sign-out before the login views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab(again, 2).findViewById(R.id.login_view).isShown());
        assertTrue(tab(again, 0).findViewById(R.id.login_view).isShown());
        assertNull(MiPushClient.getUserAccount());
        UserManager.getInstance().destory();
        assertFalse("no saved user after a restart", UserManager.getInstance().isLoginSuccess());
    }

    @Test
    public void qqSignsInWithoutWeChatInstalled() throws Exception {
        account(QQ.NAME, "Qiu");
        MainActivity main = start();
        tab(main, 2).findViewById(R.id.img_qq).performClick();
        idleUntil("the My tab shows Qiu", () -> texts(tab(main, 2)).contains("Qiu"));
        JSONObject me = call("users/info", UserManager.getInstance().getCurrentUser().userAccesstoken).getJSONObject("data");
        assertEquals("1", me.getString("gender"));
    }

    @Test
    public void noWeChatOrNoAccountDoesNotSignIn() throws Exception {
        account(Wechat.NAME, "Wu");
        MainActivity main = start();
        tab(main, 2).findViewById(R.id.img_weixin).performClick();
        assertEquals(main.getString(R.string.app_no_have_install), ShadowToast.getTextOfLatestToast());

        installWeChat();
        // With no account held, the stub's showUser reports a cancel, which the app shows as
        // login_failed.
        ShareSDK.setAccount(Wechat.NAME, null);
        tab(main, 2).findViewById(R.id.img_weixin).performClick();
        assertTrue("loading shows", ShadowDialog.getLatestDialog().isShowing());
        idleUntil("login_failed shows", () -> main.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("loading dismissed", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(UserManager.getInstance().isLoginSuccess());
        assertTrue(tab(main, 2).findViewById(R.id.login_view).isShown());

        // Cleared so the wait below cannot match the login_failed toast from the previous attempt.
        ShadowToast.reset();
        ShareSDK.setAccount(Wechat.NAME, new HashMap<>(Map.of("nickname", "Wu"))); // no open id: the server refuses
        tab(main, 2).findViewById(R.id.img_weixin).performClick();
        idleUntil("the refusal shows login_failed", () -> main.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("loading dismissed", ShadowDialog.getLatestDialog().isShowing());
    }
}

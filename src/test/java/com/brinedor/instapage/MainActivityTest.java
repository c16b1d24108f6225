/*
 * Starts MainActivity under Robolectric and checks its launch work: the tab pager, push
 * registration, the JS engine update, the open counters, pushed-message toasts, the header buttons
 * and the two-press back exit. Where a singleton would carry state from an earlier test, its
 * static field is reset by reflection first. Conditions that finish on background work are polled
 * through idleUntil. The JS engine files are checked in a folder under the app's files directory,
 * which jsDir builds.
 */
package com.brinedor.instapage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.brinedor.instapage.XMPush.XMMessageReceiver;
import com.brinedor.instapage.common.SharedPreferencesUitl;
import com.brinedor.instapage.jscode.JsCodeManager;
import com.brinedor.instapage.profile.UserManager;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.TabPageIndicator;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

public class MainActivityTest extends AppTestBase {

    private static File jsDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "JS/picStory");
    }

    @Test
    public void startShowsTabsRegistersPushAndUpdatesJsEngine() throws Exception {
        // Clears the static registration flag, so the later isRegistered assertion can only pass
        // if this launch registered again.
        Field registered = MiPushClient.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.set(null, false);

        // setup() runs the activity through create, start, resume and visible, so the views below
        // are laid out.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals("Hot first", 1, pager.getCurrentItem());
        // The indicator's first child is the row of tab views; child 0 is the Follow tab and child
        // 2 the My tab.
        ViewGroup tabs = (ViewGroup) ((TabPageIndicator) main.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals("[Follow]", texts(tabs.getChildAt(0)).toString());
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertTrue("the My tab is selected", tabs.getChildAt(2).isSelected());
        assertTrue(MiPushClient.isRegistered());

        // The default differs from the awaited value, so a missing key never satisfies the
        // condition.
        idleUntil("the new JS engine is saved", () ->
                "1.18".equals(SharedPreferencesUitl.getUserDefaultString("appLocalJSCodeVersionKey", "1.17")));
        assertTrue(new File(jsDir(), "main.js").isFile());
        assertTrue(new File(jsDir(), "project.json").isFile());
    }

    @Test
    public void sameJsVersionDownloadsNothing() throws Exception {
        // Drops the cached manager so this launch builds a new one and fetches the server config
        // again.
        Field instance = JsCodeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Stores the same version the first test expects the server to offer, so no update should
        // be needed.
        SharedPreferencesUitl.setUserDefaultString("appLocalJSCodeVersionKey", "1.18");
        // Remembers how many analytics events exist now; only the events logged after this point
        // are compared below.
        int events = FlurryAgent.getEvents().size();

        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the config arrives", () -> JsCodeManager.getInstance().getServerJsEngineVersion() != null);
        // An empty sublist means the launch logged no event once the config arrived.
        assertEquals("[]", FlurryAgent.getEvents().subList(events, FlurryAgent.getEvents().size()).toString());
        assertFalse(new File(jsDir(), "main.js").exists());
    }

    @Test
    public void secondStartCountsTwo() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each setup() is one app start, so two starts make both the overall counter and the
        // per-version counter 2.
        assertEquals(2, SharedPreferencesUitl.getUserDefaultInteger("appOpenedTimesKey", 0));
        assertEquals(2, SharedPreferencesUitl.getUserDefaultInteger("appOpenedTimesVersionKey_1.0", 0));
    }

    @Test
    public void pushedMessageIsShown() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        new XMMessageReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("message", "Ann liked your page"));
        idleUntil("the toast shows", () -> "Ann liked your page".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void buttonsOpenSettingsMessagesAndAlbum() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting_icon).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.message).performClick();
        assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.create_button).performClick();
        assertEquals(AlbumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceExitsAndReleasesManagers() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserManager users = UserManager.getInstance();
        TJSCodeDownloadManager js = TJSCodeDownloadManager.instance();

        // The first back press only shows the exit hint; the activity keeps running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // A second press right after the first finishes the activity and releases both singletons,
        // so getInstance and instance() now give new objects.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertNotSame(users, UserManager.getInstance());
        assertNotSame(js, TJSCodeDownloadManager.instance());
    }
}

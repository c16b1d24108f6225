// Stand-in for ShareSDK (the real SDK is not served): keeps one Platform per name and the account each platform
// signs in with. A test or the start example sets the account with setAccount (null forgets it).
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {

    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();
    private static final HashMap<String, HashMap<String, Object>> accounts = new HashMap<String, HashMap<String, Object>>();

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static void removeCookieOnAuthorize(boolean remove) {
    }

    public static Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }

    /** The user info the platform reports on sign-in; its open id under "openid" (WeChat, QQ) or "id" (Facebook). */
    public static void setAccount(String platformName, HashMap<String, Object> userInfo) {
        accounts.put(platformName, userInfo);
    }

    static HashMap<String, Object> getAccount(String platformName) {
        return accounts.get(platformName);
    }
}

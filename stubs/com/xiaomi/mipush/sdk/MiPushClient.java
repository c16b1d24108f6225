// Stand-in for Xiaomi MiPush's MiPushClient (the SDK is not served, and pushing needs Xiaomi's servers): keeps the
// registration (app id, token, registered flag) and the user account set for pushes; static getters for tests.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    private static String appId;
    private static String appToken;
    private static boolean registered;
    private static String userAccount;

    public static void registerPush(Context context, String appID, String appToken) {
        MiPushClient.appId = appID;
        MiPushClient.appToken = appToken;
        registered = true;
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        MiPushClient.userAccount = userAccount;
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        if (userAccount != null && userAccount.equals(MiPushClient.userAccount)) {
            MiPushClient.userAccount = null;
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppToken() {
        return appToken;
    }

    public static boolean isRegistered() {
        return registered;
    }

    public static String getUserAccount() {
        return userAccount;
    }
}

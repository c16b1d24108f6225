/*
 * Holds one AsyncHttpClient shared by callers and builds the login credentials, either as headers
 * set on a client or as a URL-encoded query string. Both read the same three values from
 * UserManager: access token, user id and device UUID.
 */
package com.brinedor.instapage.Utils;

import android.net.Uri;

import com.brinedor.instapage.profile.UserManager;
import com.loopj.android.http.AsyncHttpClient;

public class ReadNetClient {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static AsyncHttpClient getClient() {
        return client;
    }

    /**
     * Headers added to the client stay on it for later requests, so this has to run again after
     * the login state changes; when logged out the three headers are removed.
     */
    public static void addSecretHeader(AsyncHttpClient client) {
        UserManager userManager = UserManager.getInstance();
        if (userManager.isLoginSuccess()) {
            client.addHeader("auth", userManager.getCurrentUser().userAccesstoken);
            client.addHeader("uid", userManager.getUserId());
            client.addHeader("deviceid", UserManager.getUUID());
        } else {
            client.removeHeader("auth");
            client.removeHeader("uid");
            client.removeHeader("deviceid");
        }
    }

    /**
     * When logged out every value is empty, giving "uid=&deviceid=&auth="; Uri.encode escapes each
     * value.
     */
    public static String getRequestHeaderString() {
        UserManager userManager = UserManager.getInstance();
        String uid = "";
        String deviceid = "";
        String auth = "";
        if (userManager.isLoginSuccess()) {
            uid = userManager.getUserId();
            deviceid = UserManager.getUUID();
            auth = userManager.getCurrentUser().userAccesstoken;
        }
        return "uid=" + Uri.encode(uid) + "&deviceid=" + Uri.encode(deviceid) + "&auth=" + Uri.encode(auth);
    }
}

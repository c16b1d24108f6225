// Stand-in for ShareSDK's PlatformDb (the real SDK is not served): the signed-in account's open id, set by Platform.showUser.
package cn.sharesdk.framework;

public class PlatformDb {

    String userId;

    public String getUserId() {
        return userId;
    }
}

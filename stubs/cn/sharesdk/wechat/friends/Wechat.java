// Stand-in for ShareSDK's Wechat platform (the real SDK is not served): only its name.
package cn.sharesdk.wechat.friends;

public class Wechat {

    public static final String NAME = "Wechat";
}

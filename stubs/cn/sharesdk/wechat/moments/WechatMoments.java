// Stand-in for ShareSDK's WechatMoments platform (the real SDK is not served): only its name.
package cn.sharesdk.wechat.moments;

public class WechatMoments {

    public static final String NAME = "WechatMoments";
}

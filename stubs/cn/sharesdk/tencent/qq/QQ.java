// Stand-in for ShareSDK's QQ platform (the real SDK is not served): only its name.
package cn.sharesdk.tencent.qq;

public class QQ {

    public static final String NAME = "QQ";
}

// Stand-in for ShareSDK's QZone platform (the real SDK is not served): only its name.
package cn.sharesdk.tencent.qzone;

public class QZone {

    public static final String NAME = "QZone";
}

// Stand-in for ShareSDK's Facebook platform (the real SDK is not served): only its name.
package cn.sharesdk.facebook;

public class Facebook {

    public static final String NAME = "Facebook";
}

// Stand-in for ShareSDK's Line platform (the real SDK is not served): only its name.
package cn.sharesdk.line;

public class Line {

    public static final String NAME = "Line";
}

// Stand-in for ShareSDK's Twitter platform (the real SDK is not served): only its name.
package cn.sharesdk.twitter;

public class Twitter {

    public static final String NAME = "Twitter";
}

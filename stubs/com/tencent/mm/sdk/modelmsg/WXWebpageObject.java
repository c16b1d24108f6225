// Stand-in for the WeChat OpenSDK's WXWebpageObject (the old SDK is not served): the shared page's address.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

    public String webpageUrl;
}

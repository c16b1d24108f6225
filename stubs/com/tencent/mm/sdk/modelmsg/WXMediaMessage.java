// Stand-in for the WeChat OpenSDK's WXMediaMessage (the old SDK is not served): a message around a web page.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    /**
     * Takes only a web page here, while the OpenSDK constructor accepts any IMediaObject.
     */
    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}

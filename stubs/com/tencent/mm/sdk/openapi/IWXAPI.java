// Stand-in for the WeChat OpenSDK's IWXAPI (the old SDK is not served): keeps the registered app id and each request sent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.List;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);

    String getAppId();

    /**
     * Exists only in this stub; the OpenSDK's IWXAPI has no such method.
     */
    List<SendMessageToWX.Req> getSentRequests();
}

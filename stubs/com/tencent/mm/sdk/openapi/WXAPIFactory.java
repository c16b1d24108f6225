// Stand-in for the WeChat OpenSDK's WXAPIFactory (the old SDK is not served): makes an IWXAPI that keeps the app id
// and every request sent; the last one made is at WXAPIFactory.getLastApi() for tests.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    private static IWXAPI lastApi;

    public static IWXAPI createWXAPI(Context context, String appId) {
        lastApi = new WXApi(appId);
        return lastApi;
    }

    public static IWXAPI getLastApi() {
        return lastApi;
    }

    private static class WXApi implements IWXAPI {
        private String appId;
        private final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

        WXApi(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            sent.add(req);
            return true;
        }

        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public List<SendMessageToWX.Req> getSentRequests() {
            return sent;
        }
    }
}

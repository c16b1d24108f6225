/*
 * Fetches the server's JS engine configuration and holds its version and zip URL next to the
 * locally stored version. Both server fields stay null until a request succeeds with a data
 * object. The listener is called only in that case, so a failed or empty reply never calls it.
 */
package com.brinedor.instapage.jscode;

import android.util.Log;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.common.SharedPreferencesUitl;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class JsCodeManager {
    private static final String TAG = "JsCodeManager";
    private static JsCodeManager instance = null;
    private String serverJsEngineVersion;
    private String serverJsZipUrl;

    public interface uploadJSCodeListener {
        void initQuestFinished();
    }

    public static JsCodeManager getInstance() {
        if (instance == null) {
            synchronized (JsCodeManager.class) {
                if (instance == null) {
                    instance = new JsCodeManager();
                }
            }
        }
        return instance;
    }

    public String getServerJsEngineVersion() {
        return serverJsEngineVersion;
    }

    public String getlocalJsEngineVersion() {
        // Falls back to 1.17 when no version has been stored under appLocalJSCodeVersionKey.
        return SharedPreferencesUitl.getUserDefaultString("appLocalJSCodeVersionKey", "1.17");
    }

    public String getServerJsZipUrl() {
        return serverJsZipUrl;
    }

    public void requestOnlineJsEngineConfig(final uploadJSCodeListener listener) {
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        ReadNetClient.getClient().post(Constants.JS_ENGINE_CONFIG, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject data = JSONUtils.getJSONObject(response, "data", null);
                if (statusCode == HttpStatus.SC_OK && data != null) {
                    Log.v(TAG, "JsCodeManager config String:" + data.toString());
                    // A reply without version takes the local version, so comparing the two shows
                    // no newer engine. A reply without zipUrl sets the URL to null.
                    serverJsEngineVersion = JSONUtils.getString(data, "version", getlocalJsEngineVersion());
                    serverJsZipUrl = JSONUtils.getString(data, "zipUrl", null);
                    if (listener != null) listener.initQuestFinished();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Only logs: the listener is not called and earlier server values are kept.
                Log.v(TAG, "JsCodeManager requestOnlineJsEngineConfig error code:" + statusCode);
            }
        });
    }
}

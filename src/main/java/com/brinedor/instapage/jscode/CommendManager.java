/*
 * Sends the content info, like and report requests for one content id and turns each server reply
 * into a callback value. Every request goes through post, which adds the contentid parameter and
 * the secret header to the shared client. On failure, each request logs the status and shows a
 * network-error toast when a Context has been set. It then reports null or false to its callback.
 */
package com.brinedor.instapage.jscode;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class CommendManager {
    private static final String TAG = "CommendManager";
    private static CommendManager instance = null;
    /**
     * Used only for toasts; while it is null, errors are logged without a toast.
     */
    private Context mContext;
    private RequestHandle likeHandle;

    public static CommendManager getInstance() {
        if (instance == null) {
            synchronized (CommendManager.class) {
                if (instance == null) {
                    instance = new CommendManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void onDestroy() {
        mContext = null;
        // The next getInstance builds a fresh manager with no Context, so setContext must be
        // called again for error toasts to show.
        instance = null;
    }

    private RequestHandle post(String url, String contentid, RequestParams params, JsonHttpResponseHandler handler) {
        // Puts into the caller's params, so this contentid replaces any value already stored under
        // that key.
        params.put("contentid", contentid);
        Log.v(TAG, "CommendManager requestURL String:" + url);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        return ReadNetClient.getClient().post(url, params, handler);
    }

    private void networkError(int statusCode) {
        Log.v(TAG, "CommendManager request error code:" + statusCode);
        if (mContext != null) {
            Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void requestJSWebAblumInfo(String contentid, final AsyncHttpRequestCallBack.JSWebAblumInfoCall callBack) {
        post(Constants.POST_INFO, contentid, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject data = JSONUtils.getJSONObject(response, "data", null);
                // info is null when the status is not 200 or the reply has no data object.
                JSWebAblumInfo info = statusCode == HttpStatus.SC_OK && data != null ? JSWebAblumInfo.initWithDict(data) : null;
                if (callBack != null) callBack.jsWebAblumInfoCall(info);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                networkError(statusCode);
                if (callBack != null) callBack.jsWebAblumInfoCall(null);
            }
        });
    }

    public void sendLikeRequest(int isLiked, String contentid, final AsyncHttpRequestCallBack.BooleanCallBack callBack) {
        RequestParams params = new RequestParams();
        params.put("isLiked", isLiked);
        final RequestHandle[] handle = new RequestHandle[1]; // this request's own handle, not the latest one
        // The handler is built before post returns, so it cannot capture the handle directly. The
        // final array lets it read the value stored here once it fires.
        handle[0] = likeHandle = post(Constants.POST_LIKE, contentid, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Success needs both HTTP 200 and a body code of 200. A missing code reads as 0,
                // so a reply holding only a data field counts as a failure.
                boolean isSuccess = statusCode == HttpStatus.SC_OK && JSONUtils.getInt(response, "code", 0) == 200;
                if (callBack != null) callBack.requestCompleted(isSuccess, handle[0]);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                networkError(statusCode);
                if (callBack != null) callBack.requestCompleted(false, handle[0]);
            }
        });
    }

    public void reportCommend(String contentid, final AsyncHttpRequestCallBack.ReportItemCall callBack) {
        post(Constants.POST_REPORT, contentid, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Uses the same success rule as the like request.
                boolean isSuccess = statusCode == HttpStatus.SC_OK && JSONUtils.getInt(response, "code", 0) == 200;
                if (callBack != null) callBack.reportItemCall(isSuccess);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                networkError(statusCode);
                if (callBack != null) callBack.reportItemCall(false);
            }
        });
    }
}

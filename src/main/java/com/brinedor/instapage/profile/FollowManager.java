/*
 * Fetches one page of a user's fans or followed users from the server and hands the parsed list to
 * a callback. A single shared instance holds the paging state. cursor is the skip offset sent with
 * the next request and is moved forward after each successful answer. isFans picks which of the
 * two list endpoints is posted to. Callers set isFans, and call setCursor(0) to start over, before
 * calling requestFollow. A null list in the callback means the request failed or the answer's code
 * was not 200.
 */
package com.brinedor.instapage.profile;

import android.util.Log;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.Utils.ReadNetClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class FollowManager {
    private static final String TAG = "FollowManager";
    /**
     * Created lazily by getInstance and then shared, so cursor and isFans carry over between
     * callers.
     */
    private static FollowManager instance = null;
    /**
     * Offset of the next page. It drops back to 0 after the last page, so the next request starts
     * again from the first page.
     */
    private int cursor = 0;
    private int limit = 30;
    private boolean isFans = true;
    /**
     * Holds only the most recent request. Starting a new one replaces it, so cancelRequest then
     * reaches only the newer request.
     */
    private RequestHandle requestHandle;

    public static class FollowInfo {
        public String uid;
        public String uname;
        public String icon;
        public String desc;
        public String isStar;

        public String getUid() {
            return uid;
        }

        public String getNickName() {
            return uname;
        }
    }

    public interface IRequestMyFollowCallback {
        void requestCompleted(List<FollowInfo> followList);
    }

    public static FollowManager getInstance() {
        if (instance == null) {
            synchronized (FollowManager.class) {
                // The second null check inside the lock stops a thread that waited on the lock
                // from creating another instance.
                if (instance == null) {
                    instance = new FollowManager();
                }
            }
        }
        return instance;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public void setIsFans(boolean isFans) {
        this.isFans = isFans;
    }

    public void cancelRequest() {
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }
    }

    public void requestFollow(String uid, final IRequestMyFollowCallback callback) {
        // Captured now so the success handler computes the next cursor from the offset this
        // request really used, even if cursor is changed before the answer arrives.
        final int skip = cursor;
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("skip", skip);
        params.put("limit", limit);
        String requestURL = isFans ? Constants.USERS_FANS : Constants.USERS_STARS;
        Log.v(TAG, "FollowManager requestURL String:" + requestURL);
        // The secret header is put on the shared client before every post, not once.
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        requestHandle = ReadNetClient.getClient().post(requestURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                List<FollowInfo> followList = null;
                // Both the HTTP status and the body's own code must be 200. Otherwise followList
                // stays null and the callback learns of the failure that way.
                if (statusCode == HttpStatus.SC_OK && JSONUtils.getInt(response, "code", 0) == 200) {
                    followList = new ArrayList<FollowInfo>();
                    // A missing meta object or total gives 0, which sends the cursor back to 0
                    // below.
                    int total = JSONUtils.getInt(JSONUtils.getJSONObject(response, "meta", null), "total", 0);
                    // With limit 30 and total 75: skip 0 gives cursor 30, skip 30 gives 60, and
                    // skip 60 gives 0 because 90 is not below 75.
                    cursor = skip + limit < total ? skip + limit : 0;
                    JSONArray result = JSONUtils.getJSONArray(response, "data", null);
                    // A missing data array leaves an empty list, not null, so the caller still
                    // sees success.
                    for (int i = 0; result != null && i < result.length(); i++) {
                        JSONObject dict = JSONUtils.getJsonArrayItem(result, i);
                        FollowInfo info = new FollowInfo();
                        info.uid = JSONUtils.getString(dict, "uid", "");
                        info.uname = JSONUtils.getString(dict, "uname", "");
                        info.icon = JSONUtils.getString(dict, "icon", "");
                        info.desc = JSONUtils.getString(dict, "desc", "");
                        // isStar defaults to "0", while the other fields default to an empty
                        // string.
                        info.isStar = JSONUtils.getString(dict, "isStar", "0");
                        followList.add(info);
                    }
                }
                if (callback != null) callback.requestCompleted(followList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v(TAG, "FollowManager requestFollow error code:" + statusCode);
                // Network or parse failures reach the callback as a null list, the same as a bad
                // code in onSuccess.
                if (callback != null) callback.requestCompleted(null);
            }
        });
    }
}

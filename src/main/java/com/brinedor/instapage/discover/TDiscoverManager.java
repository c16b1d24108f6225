/*
 * Fetches pages of discover entries from the server, choosing the follow timeline or the post list
 * endpoint on each call. The public fields carry the paging state between calls: cursor is sent as
 * the skip offset and advanced by limit before each request, while total and mixid are refreshed
 * from the response's meta object, and mixid is sent back on the next request. Results reach the
 * caller through requestOnlineDataCallback, either as a list of parsed entries or as null when no
 * request is made or the request fails.
 */
package com.brinedor.instapage.discover;

import android.util.Log;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.InstaPageApplication;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadNetClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TDiscoverManager {
    private static final String TAG = "TDiscoverManager";
    public int total = 0;
    /**
     * Offset of the next page; it advances as soon as a request is sent, not when that request
     * succeeds.
     */
    public int cursor = 0;
    public int limit = 30;
    public int mixid = 0;
    public String sort = "latest";

    private RequestHandle requestHandle;

    public interface requestOnlineDataCallback{
        public void requestCompleted(ArrayList<DiscoverAblumInfo> result);
    }

    /**
     * Returns a new manager on each call, so callers that each call this do not share paging
     * state.
     */
    public static TDiscoverManager instance()
    {
        TDiscoverManager instance = new TDiscoverManager();
        return instance;
    }

    public void destory() {

    }

    /**
     * Cancels only the most recent request, interrupting it if it is running.
     */
    public void cancelRequest(){
        if (requestHandle != null){
            requestHandle.cancel(true);
        }
    }

    public int getCursor(){
        return cursor;
    }

    public void requestOnlineData(boolean isFollow, final requestOnlineDataCallback callback)
    {
        // Stops once the cursor has passed the reported total. Example with total 65 and limit 30:
        // requests go out at cursor 0, 30 and 60, after which cursor is 90 and the next call
        // returns null without a network request. Because total starts at 0, the first call at
        // cursor 0 still goes out.
        if (cursor > total) {
            callback.requestCompleted(null);
        } else {
            String requestURL = null;
            if(isFollow){
                requestURL = Constants.USERS_TIMELINE;
            }else{
                requestURL = Constants.POST_LISTS;
            }
            final ArrayList<DiscoverAblumInfo> rtnValue = new ArrayList<DiscoverAblumInfo>();

            RequestParams requestParams = new RequestParams();

            //add server secret header
            ReadNetClient.addSecretHeader(ReadNetClient.getClient());

            requestParams.put("skip", cursor);
            requestParams.put("limit", limit);
            requestParams.put("mixid", mixid);
            requestParams.put("sort", sort);

            // Because the cursor advances before the response arrives, a second call made in the
            // meantime asks for the following page.
            cursor += limit;
            Log.v(TAG,"TDiscoverManager requestURL String:"+requestURL);

            requestHandle = ReadNetClient.getClient().post(requestURL, requestParams,new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A non-200 status or a missing body skips parsing, and the callback then gets
                    // an empty list rather than null.
                    if (statusCode == HttpStatus.SC_OK && response != null) {
                        try {
                            Log.v(TAG, "TDiscoverManager requestOnlineData String:" + response.toString());
                            JSONObject metaObject = JSONUtils.getJSONObject(response, "meta", null);
                            if (metaObject != null) {
                                total = JSONUtils.getInt(metaObject, "total", 0);
                                mixid = JSONUtils.getInt(metaObject, "mixid", 0);
                            }
                            JSONArray result = JSONUtils.getJSONArray(response, "data", null);
                            if (result != null && result.length() > 0){
                                for (int i = 0; i < result.length();i++){
                                    JSONObject itemDict = JSONUtils.getJsonArrayItem(result,i);
                                    DiscoverAblumInfo info = DiscoverParseJson.parseDiscoverInfoList(itemDict);
                                    // Entries that the parser returns as null are dropped, so a
                                    // page can hold fewer than limit entries.
                                    if (info != null){
                                        rtnValue.add(info);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Also runs after a parsing exception, delivering whichever entries were
                    // parsed before it was thrown.
                    if (callback != null) {
                        callback.requestCompleted(rtnValue);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.v(TAG,"TDiscoverManager requestOnlineData error code:"+statusCode);
                    cursor -= limit; // the page did not arrive: ask for it again next time
                    Toast.makeText(InstaPageApplication.getContext(),R.string.network_error,500).show();
                    if (callback != null) {
                        callback.requestCompleted(null);
                    }
                }
            });
        }
    }
}

/*
 * Fetches music data from a remote service over HTTP with the shared ReadNetClient client and
 * hands the parsed results back through callbacks. A lazily created singleton offers two POST
 * requests: one loads the music lists and turns each "data" entry into an album list, copying that
 * list's themeType onto each of its tracks; the other sends a keyword search and turns each "data"
 * entry into a track model. On success a callback gets a list, which may be empty; on HTTP failure
 * it gets null. Both requests change shared client state first: the list request replaces the
 * client's headers, and the search cancels every request in flight on the client.
 */
package com.brinedor.instapage.music;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.InstaPageApplication;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.ablum.TAbluminfoList;
import com.brinedor.instapage.ablum.TParseAlbumUitls;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 这个manager 管理音乐相关的东西：  在线音乐的请求与搜索
 */
public class TMusicManager {
    /**
     * Shared instance, built by instance() and cleared by destory().
     */
    private static TMusicManager instance = null;
    /**
     * Callback for searchMusic: gets the found tracks, or null when the request fails.
     */
    public interface requestOnlineSearchDataCallBack{
        void requestCompleted(ArrayList<BTMusicModel> musicModels);
    }
    /**
     * Callback for requestOnlineData: gets the parsed album lists, or null when the request fails.
     */
    public interface requestOnlineDataCallback{
        void requestCompleted(ArrayList<TAbluminfoList> albumInfoList);
    }
    private static final String TAG = "TMusicManager";
    /**
     * Double-checked creation: the outer check skips the lock once an instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static TMusicManager instance(){
        if(instance == null){
            synchronized (TMusicManager.class){
                if(instance == null){
                    instance = new TMusicManager();
                }
            }
        }
        return instance;
    }
    /**
     * The next instance() call builds a new manager; requests already sent keep their own
     * callbacks and still report.
     */
    public static void destory(){
        if(instance !=null){
            instance =null;
        }
    }


    /***
     * 1.网络数据请求
     *
     *
     */

    public void requestOnlineData(final requestOnlineDataCallback callback){
        // Final so the anonymous handler can fill it; it goes to the callback even when nothing
        // was parsed.
        final ArrayList<TAbluminfoList>  rtnValue = new ArrayList<TAbluminfoList>();

        ReadNetClient.getRequestHeaderString();

        // The "%s" pattern leaves the constant unchanged, so the URL carries no query parameters.
        String requestURL = String.format("%s",
                com.brinedor.instapage.Constants.MUSICS_LISTS);
        // Headers live on the shared client, so this clears those left by earlier calls before the
        // secret header is added.
        ReadNetClient.getClient().removeAllHeaders();
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());

        Log.v(TAG, "TMusicManager requestURL String:" + requestURL);
        ReadNetClient.getClient().post(requestURL, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        // A non-200 status or a null body skips parsing, and the callback still
                        // gets the empty list rather than null.
                        if (statusCode == HttpStatus.SC_OK && response != null) {
                            try {
                                Log.v(TAG,
                                        "TMusicManager requestOnlineData String:"
                                                + response.toString());
                                // A missing "data" key yields the null default, so the loop is
                                // skipped.
                                JSONArray result = JSONUtils
                                        .getJSONArray(response, "data", null);
                                if (result != null && result.length() > 0) {


                                    for (int i = 0; i < result.length(); i++) {

                                        JSONObject itemDict = JSONUtils
                                                .getJsonArrayItem(result, i);


                                        // Any exception while parsing an item ends the loop in the
                                        // catch below, so the callback gets only the lists added
                                        // before it.
                                        TAbluminfoList  infoList  = TParseAlbumUitls.parseMusicinfoList(itemDict);
                                        if(infoList.musicItems != null){
                                            for (int j=0;j< infoList.musicItems.size();j++){
                                                BTMusicModel model =  infoList.musicItems.get(j);
                                                // Every track inherits the theme of the list it came
                                                // from.
                                                model.themeType = infoList.themeType;
                                            }
                                        }
                                        rtnValue.add(infoList);
                                    }
                                }

                            } catch (Exception e) {
                            }
                        }
                        // Runs after the try, so the callback fires exactly once per success, even
                        // when parsing threw.
                        if (callback != null) {
                            callback.requestCompleted(rtnValue);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null); // a body that isn't JSON fails the same way
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.v(TAG,
                                "TMusicManager requestOnlineData error code:"
                                        + statusCode);
                        // Only this request shows a toast on failure; searchMusic fails without
                        // one.
                        Toast.makeText(InstaPageApplication.getContext(),R.string.network_error,500).show();
                        // Null tells the caller the request failed, as distinct from an empty list
                        // after a successful request.
                        if (callback != null) {
                            callback.requestCompleted(null);
                        }
                    }

        });

    }

    /***
     * 查询 在线音乐 根据关键字
     * @param searchText
     * @param callback
     */
    public void searchMusic(String searchText, final requestOnlineSearchDataCallBack callback){
        final ArrayList<BTMusicModel>  rtnValue = new ArrayList<BTMusicModel>();

        // Null or empty text returns before any request is made, and the callback is never called.
        if(TextUtils.isEmpty(searchText)) return;
        // This string is added to the URL as query parameters instead of being sent as headers.
        String requestHeader = ReadNetClient.getRequestHeaderString();

        // For example, "rock & roll" is encoded to "rock%20%26%20roll", giving
        // MUSIC_SEARCH_URL=rock%20%26%20roll&<header string>.
        String requestURL = String.format("%s=%s&%s",
                Constants.MUSIC_SEARCH_URL, Uri.encode(searchText), requestHeader);

        Log.v(TAG, "TMusicManager requestURL String:" + requestURL);
        // Cancels every request on the shared client, including a pending music-list request, so
        // only the latest search is left running.
        ReadNetClient.getClient().cancelAllRequests(true);
        ReadNetClient.getClient().post(requestURL, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (statusCode == HttpStatus.SC_OK && response != null) {
                            try {
                                Log.v(TAG,
                                        "TMusicManager requestOnlineData String:"
                                                + response.toString());
                                JSONArray result = JSONUtils
                                        .getJSONArray(response, "data", null);
                                if (result != null && result.length() > 0) {


                                    for (int i = 0; i < result.length(); i++) {

                                        JSONObject itemDict = JSONUtils
                                                .getJsonArrayItem(result, i);


                                        // Each "data" entry becomes one track; an exception here
                                        // ends the loop and keeps the tracks parsed so far.
                                        BTMusicModel model =  BTMusicModel.initWithDict(itemDict);
                                        rtnValue.add(model);

                                    }
                                }

                            } catch (Exception e) {
                            }
                        }
                        if (callback != null) {
                            callback.requestCompleted(rtnValue);
                        }
                    }

                    // Both failure overloads only log and pass null, without the toast that
                    // requestOnlineData shows.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.v(TAG,
                                "TMusicManager requestOnlineData error code:"
                                        + statusCode);
                        if (callback != null) {
                            callback.requestCompleted(null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.v(TAG,
                                "TMusicManager requestOnlineData error code:"
                                        + statusCode);

                        if (callback != null) {
                            callback.requestCompleted(null);
                        }
                    }
                });
    }

}

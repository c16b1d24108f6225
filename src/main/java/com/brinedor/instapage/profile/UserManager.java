/*
 * Keeps one shared record of the signed-in user, restores it from a local file on construction,
 * and wraps the profile, login, messaging, follow and album HTTP calls made through the shared
 * ReadNetClient client. Login stores the returned user in currentUser, caches it in userMap by uid
 * and persists it as JSON; logout clears all three. Album paging keeps a per-uid cursor and total
 * on the cached BTUserInfo and copies them into the public cursor and total fields before each
 * request. Several calls cancel every pending request on the shared client first, and only some
 * store their handle in requestHandle, which is all cancelRequest can stop.
 */
package com.brinedor.instapage.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.InstaPageApplication;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.DeviceUuidFactory;
import com.brinedor.instapage.Utils.ReadFileUtils;
import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.brinedor.instapage.common.SharedPreferencesUitl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager  {

    private static final String TAG = "UserManager";
    private static UserManager instance = null;
    /**
     * Album paging state for the uid currently being paged; setCursorAndTotal reloads cursor and
     * total from the cached entry before each request, so these hold the last paged uid's values.
     */
    public int total=0;
    public int cursor =0;
    /**
     * Page size sent as "limit"; cursor advances by this amount for each album request.
     */
    public int limit = 30;
    /**
     * Value last read from the response meta and sent back unchanged on the next album request,
     * whichever uid that request is for.
     */
    public int mixid = 0;
    /**
     * Starts at -1, is overwritten from meta on a successful album response and is passed to the
     * album callback.
     */
    public int isMe = -1;
    public  String sort  = "latest";
    /**
     * The signed-in user, or null; isValid requires a non-empty uid and access token, not just a
     * non-null object.
     */
    private BTUserInfo currentUser;
    private BTUserInfo userInfo;
    /**
     * Handle of the latest request that stored one; cancelRequest acts only on this handle.
     */
    private RequestHandle requestHandle;
    /**
     * Cache of user records keyed by uid; album paging keeps its cursor and total on these
     * entries.
     */
    private HashMap<String, BTUserInfo> userMap = new HashMap<String,BTUserInfo>();


    /**
     * Restores the saved user first so that initMapData can seed the cache with it; swapping the
     * two calls would leave the cache empty.
     */
    public UserManager(){
        initUser();
        initMapData();
    }

    /**
     * Lazily builds the single shared instance, checking for null again inside the class lock so
     * that two threads racing past the first check build only one.
     */
    public static UserManager getInstance(){
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    /**
     * Adds the restored user under its uid; does nothing when no valid login was restored, because
     * getUserId then returns null.
     */
    public void initMapData(){
        if (currentUser != null){
            userMap.put(getUserId(),currentUser);
        }
    }

    /**
     * Empties the cache and drops the shared instance, so the next getInstance builds a new one
     * that rereads the saved user from the file.
     */
    public void destory(){
        if (instance != null){
            userMap.clear();
            instance = null;
        }
    }

    /**
     * Null unless a user with both a uid and an access token is present.
     */
    public String getUserId(){
        return isLoginSuccess()?currentUser.uid:null;
    }

    /**
     * Asks DeviceUuidFactory for a device identifier using the application context and returns its
     * string form.
     */
    public static  String getUUID() {
        Context context = InstaPageApplication.getContext();
        DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);
        UUID deviceUuid = uuidFactory.getDeviceUuid();
        String uuid = deviceUuid.toString();
        return uuid;
    }

    public BTUserInfo getCurrentUser() {
        return currentUser;
    }

    /**
     * Reads the "currentUser" file and parses it with Gson; an empty file or any parse failure
     * leaves currentUser null, so the app starts signed out.
     */
    private void initUser(){
        try {
            String userDict = ReadFileUtils.getStringFromFile("currentUser");
            if (!TextUtils.isEmpty(userDict)){
                Gson gson = new Gson();
                currentUser = gson.fromJson(userDict, new TypeToken<BTUserInfo>(){}.getType());
            }
        }catch (Exception e){
        }
    }

    /**
     * Writes currentUser as JSON, or an empty string when there is no user, which initUser later
     * treats as signed out.
     */
    public void saveUser(){
        try {
            Gson gson = new Gson();
            String saveString = "";
            if (currentUser != null){
                saveString = gson.toJson(currentUser);
            }
            ReadFileUtils.saveStringData(saveString,"currentUser");
        }catch (Exception e){
        }
    }

    public void deleteUser(){
        deleteLocalFile("currentUser");
    }

    /**
     * Clears currentUser only when the named file exists and is found on disk; it is cleared
     * whatever the named file is and whether or not the delete succeeds.
     */
    public void  deleteLocalFile(String deleteFileName){
        if (ReadFileUtils.fileExistByName(deleteFileName)){
            String filePath = ReadFileUtils.getFileFullPath(deleteFileName);
            File filedelete = new File(filePath);
            if (filedelete.exists()){
                filedelete.delete();
                currentUser = null;
            }
        }
    }

    /**
     * Example: a user restored with uid "42" but an empty access token fails this check, so
     * getUserId returns null.
     */
    public  boolean isValid(){
       return currentUser != null && !TextUtils.isEmpty(currentUser.uid) && !TextUtils.isEmpty(currentUser.userAccesstoken);
    }

    public  boolean isLoginSuccess(){
        return currentUser != null && isValid();
    }

    /**
     * Order matters: the logout request is sent while the user is still set, and the cache entry
     * is removed before currentUser is nulled, since getUserId returns null afterwards.
     */
    public void loginoutUser(){
        requestLogout();
        deleteMapUserInfo(getUserId());
         currentUser = null;
        deleteUser();
        // With currentUser now null this writes an empty string, leaving an empty "currentUser"
        // file that initUser reads as no user.
        saveUser();
    }

    /**
     * Posts the logout request with the stored push token when one exists, and shows a toast only
     * when the body reports code 200; failures are only logged.
     */
    public void requestLogout(){
        String  requestURL = String.format("%s",Constants.USERS_LOGOUT);
        Log.v(TAG,"UserManager requestURL String:" + requestURL);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        RequestParams params = new RequestParams();
        params.put("pushtype","xg");
        String pushToken =  SharedPreferencesUitl.getUserDefaultString("XGTokenKey", null);
        if (pushToken != null){
            params.put("pushtoken",pushToken);
        }
        // Cancels every pending request on the shared client, not just earlier logout calls.
        ReadNetClient.getClient().cancelAllRequests(true);
        requestHandle = ReadNetClient.getClient().post(requestURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"
                try {
                    if (statusCode == HttpStatus.SC_OK && response!=null){
                        if (response !=null && JSONUtils.getInt(response,"code",0) == 200){
                            Toast.makeText(InstaPageApplication.getContext(),R.string.out_success,Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v(TAG,"UserManager requestOnlineData error code:" +statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    /**
     * Fetches the next page of a user's albums. Example with limit 30: the first call loads cursor
     * 0 and total 0, sends skip 0 and moves cursor to 30; meta total 45 is stored with cursor 30;
     * the next call sends skip 30 and stores cursor 60; the third finds 60 > 45 and returns null
     * and -1 without a request.
     */
    public void requsetMyAlbumls(final String uid, final requestUserAlbumsCallback callback) {
        final ArrayList<ProfileAblumInfoList> albumList = new ArrayList<>();
        setCursorAndTotal(uid);
        // Strict comparison: when total equals cursor, for example both 30, one more request is
        // still sent.
        if (cursor > total ){
            callback.requestCompleted(null,-1);
        }else {
            RequestParams requestParams = new RequestParams();
            requestParams.put("uid",uid);
            requestParams.put("skip",cursor);
            requestParams.put("limit",limit);
            requestParams.put("mixid",mixid);
            // Advanced before the response arrives, so a failed request still moves this field,
            // though the cached entry keeps its old cursor until a success.
            cursor += limit;

            String  requestURL = Constants.PROFILES_POSTS;
            Log.v(TAG,"UserManager requestURL String:" + requestURL);
            ReadNetClient.addSecretHeader(ReadNetClient.getClient());
            requestHandle = ReadNetClient.getClient().post(requestURL,requestParams,new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // called when response HTTP status is "200 OK"
                    if (statusCode == HttpStatus.SC_OK && response != null){
                        try {
                            Log.v(TAG,"UserManager requestOnlineData String:" + response.toString());
                            // When meta is absent, total, mixid and isMe keep their previous
                            // values; when a key is missing inside meta, it becomes 0.
                            JSONObject metaObject = JSONUtils.getJSONObject(response,"meta",null);
                            if (metaObject != null){
                                total = JSONUtils.getInt(metaObject,"total",0);
                                mixid = JSONUtils.getInt(metaObject,"mixid",0);
                                isMe = JSONUtils.getInt(metaObject,"isMe",0);
                            }

                            // Creates and caches an entry for an uid seen for the first time, so
                            // the next call resumes from the stored cursor.
                            BTUserInfo bTUserInfo = getBTUserInfo(uid);
                            if (bTUserInfo == null) {
                                bTUserInfo = new BTUserInfo();
                                userMap.put(uid, bTUserInfo);
                            }
                            bTUserInfo.setCursor(cursor);
                            bTUserInfo.setTotal(total);

                            JSONArray result = JSONUtils.getJSONArray(response, "data", null);
                            if (result != null && result.length() > 0){
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject dict = JSONUtils.getJsonArrayItem(result, i);
                                    ProfileAblumInfoList albumInfo = TProfileInfoParseJsonUtil.parseUserAblumInfoList(dict);
                                    albumList.add(albumInfo);
                                }
                            }
                        }catch (Exception e){
                        }
                    }
                    // Also reached when the status is not 200 or parsing throws part way, in which
                    // case the callback gets the items parsed so far, possibly an empty list.
                    if (callback != null) callback.requestCompleted(albumList,isMe);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.v(TAG,"UserManager requestOnlineData error code:" +statusCode);
                    // Failures report a null list with -1.
                    if (callback != null) callback.requestCompleted(null,-1);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (callback != null) callback.requestCompleted(null,-1);
                }
            });
        }
    }

    /**
     * Reads data.total from the response and reports it; a missing key throws and is caught, and
     * failures never invoke the callback, so the caller hears only about success.
     */
    public void requestUnReadMessage(final AsyncHttpRequestCallBack.GetUnReadMessageNum callBack){
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        String requestUrl = Constants.NOTIFICATIONS_UNREAD_STRING;
        ReadNetClient.getClient().post(requestUrl, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"
                if (statusCode == HttpStatus.SC_OK && response !=null){
                    try {
                        if (response != null ){
                            int unreadCount = response.getJSONObject("data").getInt("total");
                            if ( callBack != null) callBack.getUnReadMessageNum(true,unreadCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    // 拉取消息数量
    public void requsetNewMessageCount(final requestNewMessageCountCallback callback) {
        // Gets the message count after cancelling all pending requests; a 200 response without
        // data or msgcount still reports success with count 0, while HTTP failures report false
        // and 0.
        String  requestURL = String.format("%s",Constants.GET_MESSAGE_COUNT_URL);
        Log.v(TAG,"UserManager requestURL String:" + requestURL);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        ReadNetClient.getClient().cancelAllRequests(true);
        requestHandle = ReadNetClient.getClient().get(requestURL,null,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"
                int pushCount = 0;
                if (statusCode == HttpStatus.SC_OK && response != null){
                    try {
                        Log.v(TAG,"UserManager requestOnlineData String:" + response.toString());
                        JSONObject result = JSONUtils.getJSONObject(response, "data", null);
                        if (result != null && result.length() > 0){
                              pushCount = JSONUtils.getInt(result,"msgcount",0);
                        }
                    }catch (Exception e){
                    }
                }
                if (callback != null) callback.requestCompleted(true,pushCount);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v(TAG,"UserManager requestOnlineData error code:" +statusCode);
                if (callback != null) callback.requestCompleted(false,0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) callback.requestCompleted(false,0);
            }
        });
    }

    public interface requestNewMessageCountCallback{
        public void requestCompleted(boolean  isSuccess,int count);
    }

    /**
     * Registers the push token by appending the request header string and the token to a fixed
     * registration address; body status 1 means success, any other value means failure, and a
     * non-200 success response reports nothing.
     */
    public void postPusToken(final postPushTokenCallback callback,String token){
        String params = ReadNetClient.getRequestHeaderString();
        String  requestURL = String.format("%s%s%s%s","https://regist.example/pushregist/?",params,"&deviceToken=",token);
        Log.v(TAG,"UserManager requestURL String:" + requestURL);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        requestHandle = ReadNetClient.getClient().post(requestURL, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"
                try {
                    if (statusCode == HttpStatus.SC_OK && response != null){
                        Log.v(TAG,"UserManager requestOnlineData String:" + response.toString());
                        int status = JSONUtils.getInt(response,"status",0);
                        if (status == 1){
                            callback.postPushTokenCompleted(true);
                        }else {
                            callback.postPushTokenCompleted(false);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.postPushTokenCompleted(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.postPushTokenCompleted(false);
            }
        });
    }

    public interface postPushTokenCallback{
        public void postPushTokenCompleted(boolean isSusccess);
    }

    /**
     * Posts the content id and passes the raw response to the callback on HTTP 200; a non-200
     * success response calls nothing.
     */
    public void editMyAlbum(final String contentid,final AsyncHttpRequestCallBack.JsonCallback callback){
        String requestUrl =  Constants.POST_EDIT ;
        RequestParams requestParams = new RequestParams();
        requestParams.put("contentid",contentid);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());

        Log.v(TAG,"UserManager requestURL String:" + requestUrl);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        // Clears every pending request on the shared client before this one is sent.
        ReadNetClient.getClient().cancelAllRequests(true);

        requestHandle = ReadNetClient.getClient().post(requestUrl, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"
                if (statusCode == HttpStatus.SC_OK && callback != null){
                    callback.requestCompleted(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null){
                    callback.requestCompleted(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null){
                    callback.requestCompleted(null);
                }
            }
        });
    }

    /**
     * The request address is the delete base followed by the album id, "?" and the header string;
     * success depends only on HTTP 200, not on the body.
     */
    public void deletetMyAlbum(String albumid,final AsyncHttpRequestCallBack.BooleanCallBack callback){
        String params = ReadNetClient.getRequestHeaderString();
        String  requestURL = String.format("%s%s?%s",Constants.MY_ALBUM_DELETE_URL,albumid,params);
        Log.v(TAG,"UserManager requestURL String:" + requestURL);

        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        ReadNetClient.getClient().cancelAllRequests(true);
        requestHandle = ReadNetClient.getClient().post(requestURL, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"
                if (statusCode == HttpStatus.SC_OK && callback != null){
                    // Passes the requestHandle field as it stands when the response arrives.
                    callback.requestCompleted(true,requestHandle);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null){
                    callback.requestCompleted(false,requestHandle);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null){
                    callback.requestCompleted(false,requestHandle);
                }
            }
        });
    }

    public interface requestUserAlbumsCallback{
        public void requestCompleted(ArrayList<ProfileAblumInfoList> albumList,int isMe);
    }
    public interface requestMyAlbumsCallback{
        public void requestCompleted(ArrayList<JSONObject> albums);
    }

    /**
     * Logs in with third-party account data; when snsOAuth is null no request is made and the
     * callback is never called.
     */
    public void loginBySnsInfo(final JSONObject snsOAuth,final AsyncHttpRequestCallBack.BooleanCallBack callback){
        if (snsOAuth != null){
            ReadNetClient.addSecretHeader(ReadNetClient.getClient());
            Log.e(TAG, "UserManager::::snsOAuth:::" + snsOAuth.toString());

            String  requestURL = Constants.USERS_OAUTH;
            RequestParams params = new RequestParams();
            // Copies input keys to request names: useropenid to ouid, username to uname, usersex
            // to gender and headimgurl to icon, with empty strings for missing keys.
            params.put("from", JSONUtils.getString(snsOAuth, "from", ""));
            params.put("ouid", JSONUtils.getString(snsOAuth, "useropenid", ""));
            params.put("uname", JSONUtils.getString(snsOAuth, "username", ""));
            params.put("gender",JSONUtils.getString(snsOAuth,"usersex",""));
            params.put("city",JSONUtils.getString(snsOAuth, "city", ""));
            params.put("country", JSONUtils.getString(snsOAuth, "country", ""));
            params.put("icon",JSONUtils.getString(snsOAuth,"headimgurl",""));
            params.put("pushtype","xg");
            String pushToken =  SharedPreferencesUitl.getUserDefaultString("XGTokenKey", null);
            if (pushToken != null){
                params.put("pushtoken",pushToken);
            }
            // Cancels all pending requests so only this login response reaches its handler.
            ReadNetClient.getClient().cancelAllRequests(true);
            requestHandle = ReadNetClient.getClient().post(requestURL, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // called when response HTTP status is "200 OK"
                    Log.e(TAG, "UserManager:::::::::::::::" + statusCode);
                    try {
                        if (statusCode == HttpStatus.SC_OK && response != null){
                            JSONObject result = JSONUtils.getJSONObject(response, "data", null);
                            if (result != null){
                                // the result carries the auth token, so it is not logged
                                Log.e(TAG,"UserManager::::result received");
                                JSONObject userInfoJsonObject = JSONUtils.getJSONObject(result,"userinfo",null);
                                if (userInfoJsonObject!=null){
                                    BTUserInfo user = new BTUserInfo();
                                    // The auth value becomes the access token; if auth or uid is
                                    // missing it is stored as an empty string, so isValid on this
                                    // user is false even though the callback reports true.
                                    String token = JSONUtils.getString(userInfoJsonObject,"auth","");
                                    String userid = JSONUtils.getString(userInfoJsonObject,"uid","");
                                    String name = JSONUtils.getString(userInfoJsonObject,"uname","");
                                    String icon = JSONUtils.getString(userInfoJsonObject,"icon","");
                                    String isFirstAuth = JSONUtils.getString(userInfoJsonObject,"isFirstAuth","");
                                    // The login source comes from the caller's input, not from the
                                    // response.
                                    String from = JSONUtils.getString(snsOAuth,"from","");
                                    user.icon = icon;
                                    user.userAccesstoken = token;
                                    user.uid = userid;
                                    user.uname = name;
                                    user.userfrom = from;
                                    user.isFirstAuth = isFirstAuth;
                                    // Source codes "1", "4" and "2" each map to a fixed login-type
                                    // label; any other code gets an empty label.
                                    if (from.equalsIgnoreCase("1")){
                                        user.userLoginType = "Wechat";
                                    }else if (from.equalsIgnoreCase("4")){
                                        user.userLoginType = "Facebook";
                                    }else if (from.equalsIgnoreCase("2")){
                                        user.userLoginType = "QQ";
                                    }else {
                                        user.userLoginType = "";
                                    }
                                    Log.e(TAG,"UserManager:::::::user.userLoginType::::::::" + user.userLoginType);
                                    // Caching, setting currentUser and saving happen before the
                                    // callback, so the caller already sees the new user and it is
                                    // restored on the next launch.
                                    userMap.put(user.uid,user);
                                    currentUser = user;
                                    saveUser();
                                    if (callback != null) callback.requestCompleted(true,requestHandle);
                                }else {
                                    if (callback != null) callback.requestCompleted(false,requestHandle);
                                }
                            }else {
                                if (callback != null) callback.requestCompleted(false,requestHandle);
                            }
                        }else {
                            if (callback != null) callback.requestCompleted(false,requestHandle);
                        }
                    }catch (Exception e){
                        if (callback != null) callback.requestCompleted(false,requestHandle);
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The failure toast is shown only when a callback was supplied.
                    if (callback != null) {
                        callback.requestCompleted(false,requestHandle);
                        Toast.makeText(InstaPageApplication.getContext(),R.string.login_failed,Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (callback != null) {
                        callback.requestCompleted(false,requestHandle);
                        Toast.makeText(InstaPageApplication.getContext(),R.string.login_failed,Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Builds a JSON object with icon, uid and username from the shared instance's current user,
     * adding each only when non-empty; a null user or field throws, which is caught, and the
     * fields added so far are returned, possibly none.
     */
    public JSONObject dictionaryValue(){
        JSONObject jsonObject = new JSONObject();
        UserManager userManager = UserManager.getInstance();
        BTUserInfo btUserInfo = userManager.getCurrentUser();
        try {
            if (btUserInfo.icon.length()>0){
                jsonObject.put("icon",btUserInfo.icon);
            }

            if (btUserInfo.uid.length() > 0){
                jsonObject.put("uid",btUserInfo.uid);
            }
            if (btUserInfo.uname.length() > 0){
                // The uname field is exported under the key "username".
                jsonObject.put("username",btUserInfo.uname);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return  jsonObject;
    }

    /**
     * Passes the data object on success; when the status is not 200 or data is missing, no
     * callback is made, while HTTP failures pass null.
     */
    public void requestUserInfo(final AsyncHttpRequestCallBack.JsonCallback callBack){
        String requetUrl = Constants.USERS_INFO;
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        requestHandle = ReadNetClient.getClient().post( requetUrl, null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, "UserManager:::::::::::::::" + statusCode);
                if (statusCode == HttpStatus.SC_OK && response != null){
                    JSONObject dataJsonObject = JSONUtils.getJSONObject(response, "data", null);
                    if (dataJsonObject != null && callBack != null){
                        callBack.requestCompleted(dataJsonObject);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                if (callBack != null) callBack.requestCompleted(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callBack != null) callBack.requestCompleted(null);
            }
        });
    }

    /**
     * Sends one field to the edit endpoint: a String value as text, an InputStream as an upload,
     * and any other type adds nothing but the request is still posted.
     */
    public void sendEditorUserInfo(String key, Object object, final AsyncHttpRequestCallBack.ObjectCallBack callBack ){
        String requetUrl = Constants.USERS_EDIT;
        RequestParams params = new RequestParams();
        if (object instanceof String){
            params.put(key,(String)object);
        }else if (object instanceof InputStream){
            params.put(key, (InputStream) object);
        }
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        requestHandle = ReadNetClient.getClient().post( requetUrl, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == HttpStatus.SC_OK && response != null){
                    BTUserInfo info = null;
                    try {
                        JSONObject dataJsonObject = JSONUtils.getJSONObject(response, "data", null);
                        if (dataJsonObject != null ){
                            // A successful response without data reports null; currentUser is not
                            // updated here.
                            info = BTUserInfo.initWithDict(dataJsonObject);
                        }
                        if (callBack != null) callBack.requestCompleted(info);
                    }catch (Exception e){
                        if (callBack != null) callBack.requestCompleted(null);
                        e.printStackTrace();
                    }
                }else {
                    if (callBack != null) callBack.requestCompleted(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                if (callBack != null) callBack.requestCompleted(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callBack != null) callBack.requestCompleted(null);
            }
        });
    }

    /**
     * Fetches a profile and parses it into a TUserInfoList; this request is not stored in
     * requestHandle, so cancelRequest does not stop it.
     */
    public void requestUserInfoCall(final String uid,final requestUserInfoCallBack callBack){
        String  requestUrl = Constants.PROFILES_INFO;
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid",uid);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        ReadNetClient.getClient().post( requestUrl, requestParams, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, "UserManager:::::::::::::::" + statusCode);
                if (statusCode == HttpStatus.SC_OK && response != null){
                    TUserInfoList infoLists = null;
                    try {
                        JSONObject dataJsonObject = JSONUtils.getJSONObject(response, "data", null);
                        if (dataJsonObject != null ){
                            infoLists = TProfileInfoParseJsonUtil.parseUserInfoList(dataJsonObject);
                            // Replaces any cached entry for this uid, including one that album
                            // paging created with its cursor and total; a null parse result throws
                            // here and the callback gets null.
                            userMap.put(uid,infoLists.userInfo);
                        }
                        if (callBack != null) callBack.requestCompleted(infoLists);
                    }catch (Exception e){
                        if (callBack != null) callBack.requestCompleted(null);
                        e.printStackTrace();
                    }
                }else {
                    if (callBack != null) callBack.requestCompleted(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                if (callBack != null) callBack.requestCompleted(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callBack != null) callBack.requestCompleted(null);
            }
        });
    }

    /**
     * Reports true only when the body code is 200; other codes, parse errors and HTTP failures
     * never call the callback.
     */
    public void requestDeleteItem(String contentid,final AsyncHttpRequestCallBack.DeleteItemCall callBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("contentid",contentid);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        String requestUrl = Constants.POSTS_DEL;
        ReadNetClient.getClient().post( requestUrl, requestParams , new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"

                if (statusCode == HttpStatus.SC_OK && response!=null){
                    try {
                        if (response!=null ){
                            int code = JSONUtils.getInt(response,"code",0);
                            if (code == 200 && callBack != null ){
                                callBack.deleteItemCall(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    public void requestFollow (int isStar,String uid,final AsyncHttpRequestCallBack.BooleanCallBack callBack){
        RequestParams requestParams = new RequestParams();
        String requestUrl = null;
        requestParams.put("starUids", uid);
        // Zero selects the follow endpoint, and any other value, for example 1, selects unfollow.
        if (isStar == 0){
            requestUrl = Constants.USERS_FOLLOW;
        }else{
            requestUrl = Constants.USERS_UNFOLLOW;
        }
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        ReadNetClient.getClient().post( requestUrl, requestParams, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"

                if (statusCode == HttpStatus.SC_OK && response !=null){
                    if (response !=null ){
                        try {
                            int code = JSONUtils.getInt(response,"code",0);
                            // The result depends on the body code: 200 reports true, and any other
                            // code, parse error or HTTP failure reports false, always with a null
                            // handle.
                            if (code == 200){
                                if (callBack != null) callBack.requestCompleted(true,null);
                            }else {
                                if (callBack != null) callBack.requestCompleted(false,null);
                            }

                        } catch (Exception e) {
                            if (callBack != null) callBack.requestCompleted(false,null);
                            e.printStackTrace();
                        }
                    }
                }else {
                    if (callBack != null) callBack.requestCompleted(false,null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callBack != null) callBack.requestCompleted(false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callBack != null) callBack.requestCompleted(false, null);
            }
        });
    }

    /**
     * Stops only the last stored handle; calls that don't assign requestHandle, such as follow,
     * delete item and unread count, are not affected.
     */
    public void cancelRequest (){
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }
    }

    public interface requestUserInfoCallBack {
        void requestCompleted(TUserInfoList infoList);
    }

    /**
     * Returns true only when an entry was removed; an uid not in the cache, or an empty cache,
     * returns false.
     */
    public  boolean deleteMapUserInfo(String uid) {
        boolean  isHave = false;
        if (userMap != null && userMap.size()>0){
            if (userMap.containsKey(uid)){
                userMap.remove(uid);
                isHave = true;
            }
        }
        return isHave;
    }

    /**
     * Null when the cache is empty or the uid has no entry.
     */
    public  BTUserInfo getBTUserInfo(String uid) {
        if (userMap != null && userMap.size() > 0){
            return userMap.get(uid);
        }
        return null;
    }

    /**
     * Zero for an uid with no cached entry, so paging for a new user starts at skip 0.
     */
    public int getUserCursor(String uid) {
        int cudsor = 0;
        BTUserInfo info = getBTUserInfo(uid);
        if (info != null) cudsor = info.getCursor();
        return cudsor;
    }

    public int getUserAblumTotal(String uid) {
        int total = 0;
        BTUserInfo info = getBTUserInfo(uid);
        if (info != null) total = info.getTotal();
        return total;
    }

    /**
     * Copies the uid's stored paging state into the shared fields that requsetMyAlbumls reads and
     * advances.
     */
    public void setCursorAndTotal(String uid){
        cursor = getUserCursor(uid);
        total = getUserAblumTotal(uid);
    }

    /**
     * Requires a cached entry for the uid, since a null lookup throws on the next line; resetting
     * the entry makes the next album request start again at skip 0.
     */
    public void restCursorTotal(String uid){
        BTUserInfo info =  getBTUserInfo(uid);
        info.setCursor(0);
        info.setTotal(0);
        // The shared cursor field is left as it is, because the next requsetMyAlbumls reloads it
        // from the reset entry.
        total = 0;
    }

}

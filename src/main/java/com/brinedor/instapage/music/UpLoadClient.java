/*
 * Sends POST requests through one AsyncHttpClient shared across the process and keeps the
 * RequestHandle of the latest post.
 */
package com.brinedor.instapage.music;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

public class UpLoadClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();
    private static RequestHandle handle;

    public static AsyncHttpClient getClient() {
        return client;
    }

    public static RequestHandle getHandle() {
        return handle;
    }

    /**
     * Each call overwrites the stored handle, so getHandle reaches only the most recent request.
     */
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        handle = client.post(url, params, responseHandler);
    }
}

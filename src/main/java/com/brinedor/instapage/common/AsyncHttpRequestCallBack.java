/*
 * Groups the callback interfaces that asynchronous request methods use to hand back results:
 * success flags, raw JSON, untyped objects, unread counts, delete and report results, album page
 * info, and music upload progress.
 */
package com.brinedor.instapage.common;

import com.brinedor.instapage.jscode.JSWebAblumInfo;
import com.loopj.android.http.RequestHandle;

import org.json.JSONObject;

public class AsyncHttpRequestCallBack {

    public interface BooleanCallBack {
        void requestCompleted(boolean isSuccess, RequestHandle requestHandle);
    }

    public interface JsonCallback {
        void requestCompleted(JSONObject jsonObject);
    }

    /**
     * Receivers check the object's runtime type; UserInfoActivity, for one, treats anything that
     * is not a BTUserInfo as failure.
     */
    public interface ObjectCallBack {
        void requestCompleted(Object object);
    }

    public interface GetUnReadMessageNum {
        void getUnReadMessageNum(Boolean isSuccess, int num);
    }

    public interface DeleteItemCall {
        void deleteItemCall(Boolean isSuccess);
    }

    public interface ReportItemCall {
        void reportItemCall(Boolean isSuccess);
    }

    public interface JSWebAblumInfoCall {
        void jsWebAblumInfoCall(JSWebAblumInfo jsinfo);
    }

    public interface UpLoadMusicCall {
        void requestCompleted(boolean isSuccess, String url);

        void requestProgress(int progress);
    }
}

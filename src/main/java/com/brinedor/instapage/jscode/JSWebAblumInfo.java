/*
 * Like state and counters for an album page, built from a JSON reply; isLiked, postLikes and
 * postComments are strings defaulting to "0".
 */
package com.brinedor.instapage.jscode;

import cn.trinea.android.common.util.JSONUtils;

import org.json.JSONObject;

public class JSWebAblumInfo {

    public String isLiked;
    public DataInfo dataInfo;

    public static class DataInfo {
        public String postLikes;
        public String postComments;
    }

    public static JSWebAblumInfo initWithDict(JSONObject dict) {
        JSWebAblumInfo info = new JSWebAblumInfo();
        info.isLiked = JSONUtils.getString(dict, "isLiked", "0");
        JSONObject data = JSONUtils.getJSONObject(dict, "data", null);
        // dataInfo is created even without a "data" object, so its fields are never null after
        // initWithDict.
        info.dataInfo = new DataInfo();
        info.dataInfo.postLikes = JSONUtils.getString(data, "postLikes", "0");
        info.dataInfo.postComments = JSONUtils.getString(data, "postComments", "0");
        return info;
    }
}

/*
 * Maps one discover-feed JSON item onto a DiscoverAblumInfo.
 */
package com.brinedor.instapage.discover;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.profile.BTUserInfo;

import org.json.JSONObject;

public class DiscoverParseJson {

    public static DiscoverAblumInfo parseDiscoverInfoList(JSONObject itemDict) {
        // Null input gives null rather than an empty entry.
        if (itemDict == null) {
            return null;
        }
        DiscoverAblumInfo info = new DiscoverAblumInfo();
        info.title = JSONUtils.getString(itemDict, "title", "");
        info.url = JSONUtils.getString(itemDict, "url", "");
        info.albumid = JSONUtils.getString(itemDict, "albumid", "");
        info.contentid = JSONUtils.getString(itemDict, "contentid", "");
        info.thumbImg = JSONUtils.getString(itemDict, "thumbImg", "");
        info.createdAt = JSONUtils.getString(itemDict, "createdAt", "");
        // isLandscape and postLikes default to "0"; the other strings default to "".
        info.isLandscape = JSONUtils.getString(itemDict, "isLandscape", "0");
        info.userInfo = BTUserInfo.initWithDict(JSONUtils.getJSONObject(itemDict, "user", null));
        JSONObject data = JSONUtils.getJSONObject(itemDict, "data", null);
        // dataInfo is always created, even when the "data" object is absent, so callers can read
        // postLikes without a null check.
        info.dataInfo = new DiscoverAblumInfo.DataInfo();
        info.dataInfo.postLikes = JSONUtils.getString(data, "postLikes", "0");
        return info;
    }
}

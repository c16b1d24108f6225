/*
 * Turns profile JSON into ProfileAblumInfoList and TUserInfoList objects. Each field is read by
 * key with a fallback value for an absent key. Nested objects are handed to
 * BTAlbumModel.initWithDict and BTUserInfo.initWithDict.
 */
package com.brinedor.instapage.profile;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.ablum.BTAlbumModel;

import org.json.JSONObject;

public class TProfileInfoParseJsonUtil {

    public static ProfileAblumInfoList parseUserAblumInfoList(JSONObject dict) {
        ProfileAblumInfoList info = new ProfileAblumInfoList();
        info.contentid = JSONUtils.getString(dict, "contentid", "");
        info.albumid = JSONUtils.getString(dict, "albumid", "");
        info.title = JSONUtils.getString(dict, "title", "");
        info.url = JSONUtils.getString(dict, "url", "");
        info.thumbImg = JSONUtils.getString(dict, "thumbImg", "");
        info.createdAt = JSONUtils.getString(dict, "createdAt", "");
        // An absent key defaults to "0" for isLandscape and to "1" for isPublic.
        info.isLandscape = JSONUtils.getString(dict, "isLandscape", "0");
        info.isPublic = JSONUtils.getString(dict, "isPublic", "1");
        JSONObject data = JSONUtils.getJSONObject(dict, "data", null);
        // The like count sits one level down, under "data", rather than on dict itself.
        info.postLikes = JSONUtils.getString(data, "postLikes", "0");
        info.albumInfo = BTAlbumModel.initWithDict(JSONUtils.getJSONObject(dict, "album", null));
        return info;
    }

    public static TUserInfoList parseUserInfoList(JSONObject dict) {
        TUserInfoList info = new TUserInfoList();
        // The user's own fields come from the nested "userinfo" object.
        info.userInfo = BTUserInfo.initWithDict(JSONUtils.getJSONObject(dict, "userinfo", null));
        info.fansNum = JSONUtils.getString(dict, "fansNum", "0");
        info.starNum = JSONUtils.getString(dict, "starNum", "0");
        info.isFans = JSONUtils.getString(dict, "isFans", "0");
        // isFans stays a string while isMe and isStar are read as ints, and all three default to
        // zero.
        info.isMe = JSONUtils.getInt(dict, "isMe", 0);
        info.isStar = JSONUtils.getInt(dict, "isStar", 0);
        return info;
    }
}

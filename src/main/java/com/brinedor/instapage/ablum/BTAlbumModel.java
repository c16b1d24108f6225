/*
 * Serializable album description built from a server JSON object. initWithDict reads the flat
 * fields and the nested "music" object; each string defaults to "" and themeType to 0 when its key
 * is missing.
 */
package com.brinedor.instapage.ablum;

import cn.trinea.android.common.util.JSONUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class BTAlbumModel implements Serializable {

    /**
     * Fixed serialization version; changing it makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;
    public String albumId;
    public String albumName;
    public String albumType;
    public int themeType;
    public String icon;
    public String zipUrl;
    public String musicId;
    public String musicName;
    public String musicUrl;

    public static BTAlbumModel initWithDict(JSONObject dict) {
        BTAlbumModel model = new BTAlbumModel();
        model.albumId = JSONUtils.getString(dict, "albumId", "");
        model.albumName = JSONUtils.getString(dict, "albumName", "");
        model.albumType = JSONUtils.getString(dict, "albumType", "");
        model.themeType = JSONUtils.getInt(dict, "themeType", 0);
        model.icon = JSONUtils.getString(dict, "icon", "");
        model.zipUrl = JSONUtils.getString(dict, "zipUrl", "");
        // The music fields come from the nested "music" object rather than the top level.
        JSONObject music = JSONUtils.getJSONObject(dict, "music", null);
        model.musicId = JSONUtils.getString(music, "musicId", "");
        model.musicName = JSONUtils.getString(music, "musicName", "");
        model.musicUrl = JSONUtils.getString(music, "musicUrl", "");
        return model;
    }
}

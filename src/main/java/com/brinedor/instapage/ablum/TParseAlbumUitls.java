/*
 * Parses a server group object into a TAbluminfoList. parseGroup reads the shared name and
 * themeType, then each public method fills one list from its own array key, "musics", "albums" or
 * "templates", and leaves the other lists empty.
 */
package com.brinedor.instapage.ablum;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.music.BTMusicModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class TParseAlbumUitls {

    public static TAbluminfoList parseMusicinfoList(JSONObject dict) {
        TAbluminfoList list = parseGroup(dict);
        JSONArray array = JSONUtils.getJSONArray(dict, "musics", null);
        // A missing array leaves the list empty, because the null check is part of the loop
        // condition.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.musicItems.add(BTMusicModel.initWithDict(JSONUtils.getJsonArrayItem(array, i)));
        }
        return list;
    }

    public static TAbluminfoList parseAlbuminfoList(JSONObject dict) {
        TAbluminfoList list = parseGroup(dict);
        JSONArray array = JSONUtils.getJSONArray(dict, "albums", null);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.items.add(BTAlbumModel.initWithDict(JSONUtils.getJsonArrayItem(array, i)));
        }
        return list;
    }

    public static TAbluminfoList parseTemplateinfoList(JSONObject dict) {
        TAbluminfoList list = parseGroup(dict);
        JSONArray array = JSONUtils.getJSONArray(dict, "templates", null);
        for (int i = 0; array != null && i < array.length(); i++) {
            // Templates are kept as raw JSON objects and not turned into models.
            list.jsonObjects.add(JSONUtils.getJsonArrayItem(array, i));
        }
        return list;
    }

    private static TAbluminfoList parseGroup(JSONObject dict) {
        TAbluminfoList list = new TAbluminfoList();
        // themeType defaults to 0 and name to "" when absent.
        list.themeType = JSONUtils.getInt(dict, "themeType", 0);
        list.name = JSONUtils.getString(dict, "name", "");
        return list;
    }
}

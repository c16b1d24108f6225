/*
 * One named server group with a theme type. It holds whichever of three item lists its parser
 * filled: albums, music or raw template JSON. The lists start empty and are never null.
 */
package com.brinedor.instapage.ablum;

import com.brinedor.instapage.music.BTMusicModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TAbluminfoList {

    public int themeType;
    public String name;
    public List<BTAlbumModel> items = new ArrayList<BTAlbumModel>();
    public List<BTMusicModel> musicItems = new ArrayList<BTMusicModel>();
    public List<JSONObject> jsonObjects = new ArrayList<JSONObject>();

    public int getitemCount() {
        return items.size();
    }

    public int getMusicItemCount() {
        return musicItems.size();
    }

    public int getJsonObjectCount() {
        return jsonObjects.size();
    }

    public String getDisplayName() {
        return name;
    }

    /**
     * Same value as getDisplayName; one name field serves album and music groups alike.
     */
    public String getMuiscTypeName() {
        return name;
    }
}

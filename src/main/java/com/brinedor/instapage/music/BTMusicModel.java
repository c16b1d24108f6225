/*
 * Holds one song's metadata and play state. It is filled either field by field or from a JSON
 * object whose keys differ from the field names: for example "title" goes to songName, "uploader"
 * to supplier and "url" to musicUrl.
 */
package com.brinedor.instapage.music;

import android.graphics.Bitmap;

import cn.trinea.android.common.util.JSONUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class BTMusicModel implements Serializable {

	private static final long serialVersionUID = -1696895802769969134L;
	public String musicId;
	public String musicUrl;
	public String songName;
	public String singerName;
	public String iconUrl;
	public Bitmap bitmap;
	public String musicAlbumId;
	public String ablumName;
	public String dataSource;// local or online;
	public String supplier;
	public int themeType;
	public BTMuiscPlayStatus playerStatus;

	public String zipUrl;

	public BTMusicModel() {
	}

	/**
	 * Each missing key falls back to "" or 0, and a null dict leaves every field at its default.
	 * musicAlbumId, ablumName and bitmap are never read from the JSON. playerStatus starts at stop
	 * only when dict is non-null.
	 */
	public BTMusicModel(JSONObject dict) {
		if (null != dict) {
			musicId = JSONUtils.getString(dict, "id", "");
			iconUrl = JSONUtils.getString(dict, "icon", "");
			musicUrl = JSONUtils.getString(dict, "url", "");
			songName = JSONUtils.getString(dict, "title", "");
			singerName = JSONUtils.getString(dict, "singer", "");
			zipUrl = JSONUtils.getString(dict, "zipUrl", "");
			dataSource = JSONUtils.getString(dict, "dataSource", "");
			supplier = JSONUtils.getString(dict, "uploader", "");
			themeType = JSONUtils.getInt(dict, "themeType", 0);
			playerStatus = BTMuiscPlayStatus.BTMuiscPlayStatusStop;
		}
	}

	/**
	 * Returns null for a null dict instead of an empty model, so callers can test the result
	 * before using it.
	 */
	public static BTMusicModel initWithDict(JSONObject dict) {
		if (null != dict) {
			return new BTMusicModel(dict);
		}
		return null;
	}
}

/*
 * Data holder for one discover-feed entry: ids, title, URL, thumbnail, creation time, orientation
 * flag, author and like count, kept as the strings DiscoverParseJson reads.
 */
package com.brinedor.instapage.discover;

import com.brinedor.instapage.profile.BTUserInfo;

public class DiscoverAblumInfo {

    public String title;
    public String url;
    public String albumid;
    public String contentid;
    public String thumbImg;
    public String createdAt;
    public String isLandscape;
    public BTUserInfo userInfo;
    public DataInfo dataInfo;

    public static class DataInfo {
        public String postLikes;
    }
}

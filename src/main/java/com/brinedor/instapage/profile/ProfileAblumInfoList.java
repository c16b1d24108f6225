/*
 * One album post on a profile, filled by TProfileInfoParseJsonUtil; flags and like counts stay as
 * strings such as "0" or "1".
 */
package com.brinedor.instapage.profile;

import com.brinedor.instapage.ablum.BTAlbumModel;

public class ProfileAblumInfoList {

    public String contentid;
    public String albumid;
    public String title;
    public String url;
    public String thumbImg;
    public String createdAt;
    public String isLandscape;
    public String isPublic;
    public String postLikes;
    public BTAlbumModel albumInfo;
}

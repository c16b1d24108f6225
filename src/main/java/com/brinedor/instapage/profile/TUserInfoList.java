/*
 * A user's profile with fan and star counts and relation flags, filled by
 * TProfileInfoParseJsonUtil.parseUserInfoList.
 */
package com.brinedor.instapage.profile;

public class TUserInfoList {

    public BTUserInfo userInfo;
    public String fansNum;
    public String starNum;
    public String isFans;
    public int isMe;
    public int isStar;
}

/*
 * Holds a user's profile and session fields. initWithDict fills the profile fields from a JSON
 * object, while cursor and total are set separately through their accessors.
 */
package com.brinedor.instapage.profile;

import cn.trinea.android.common.util.JSONUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class BTUserInfo implements Serializable {

    /**
     * A fixed value keeps serialized copies readable for as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    public String uid;
    public String uname;
    public String icon;
    public String gender;
    public String desc;
    public String userAccesstoken;
    public String userfrom;
    public String userLoginType;
    public String isFirstAuth;
    private int cursor;
    private int total;

    public BTUserInfo() {
    }

    public static BTUserInfo initWithDict(JSONObject dict) {
        BTUserInfo info = new BTUserInfo();
        info.uid = JSONUtils.getString(dict, "uid", "");
        info.uname = JSONUtils.getString(dict, "uname", "");
        info.icon = JSONUtils.getString(dict, "icon", "");
        info.gender = JSONUtils.getString(dict, "gender", "");
        info.desc = JSONUtils.getString(dict, "desc", "");
        // The token is read from the "auth" key, and this or any other absent key yields an empty
        // string. userfrom, userLoginType, isFirstAuth, cursor and total keep their defaults here.
        info.userAccesstoken = JSONUtils.getString(dict, "auth", "");
        return info;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}

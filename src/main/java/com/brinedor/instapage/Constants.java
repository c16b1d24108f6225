/*
 * Holds every server endpoint URL as a constant, each made by appending a path to SERVER. SERVER
 * is read once, when the class is first loaded, from the system property "instapage.server",
 * falling back to a local address on port 8360. Endpoints are grouped by resource: users,
 * profiles, posts, comments, notifications, musics, albums, templates and the JS engine config.
 */
package com.brinedor.instapage;

/**
 * Server endpoints. The server base is a setting: system property "instapage.server".
 */
public class Constants {
    /**
     * The concatenations below join with no separator, so the base must end with "/". Because all
     * of them are static finals, a property set after class loading has no effect.
     */
    public static final String SERVER = System.getProperty("instapage.server", "http://localhost:8360/");

    public static final String USERS_OAUTH = SERVER + "users/oauth";
    public static final String USERS_LOGOUT = SERVER + "users/logout";
    public static final String USERS_INFO = SERVER + "users/info";
    public static final String USERS_EDIT = SERVER + "users/edit";
    public static final String USERS_FOLLOW = SERVER + "users/follow";
    public static final String USERS_UNFOLLOW = SERVER + "users/unfollow";
    public static final String USERS_TIMELINE = SERVER + "users/timeline";
    public static final String USERS_FANS = SERVER + "users/fans";
    public static final String USERS_STARS = SERVER + "users/stars";

    public static final String PROFILES_INFO = SERVER + "profiles/info";
    public static final String PROFILES_POSTS = SERVER + "profiles/posts";

    public static final String POST_LISTS = SERVER + "posts/lists";
    public static final String POST_EDIT = SERVER + "posts/edit";
    public static final String POST_INFO = SERVER + "posts/info";
    public static final String POST_LIKE = SERVER + "posts/like";
    public static final String POST_REPORT = SERVER + "posts/report";
    public static final String POSTS_CREATE = SERVER + "posts/create";
    public static final String POSTS_DEL = SERVER + "posts/del";
    public static final String POSTS_PUBLICS = SERVER + "posts/publics";
    public static final String PRIVATE_URL = SERVER + "posts/private";
    public static final String MY_ALBUM_DELETE_URL = SERVER + "posts/delete/";

    /**
     * CommendActivity posts to these two, for listing comments by page and for creating one.
     */
    public static final String COMMENTS_LISTS = SERVER + "comments/lists";
    public static final String COMMENTS_CREATE = SERVER + "comments/create";

    public static final String NOTIFICATIONS_UNREAD_STRING = SERVER + "notifications/unread";
    /**
     * MessageActivity posts to this one, paging with skip and limit.
     */
    public static final String NOTIFICATIONS_LISTS = SERVER + "notifications/lists";
    public static final String GET_MESSAGE_COUNT_URL = SERVER + "notifications/count";

    public static final String MUSICS_LISTS = SERVER + "musics/lists";
    public static final String MUSIC_SEARCH_URL = SERVER + "musics/search?keyword";
    public static final String UPLOAD_MUSIC = SERVER + "musics/upload";

    public static final String ALBUMS_LISTS = SERVER + "albums/lists";
    public static final String TEMPLATES_LISTS = SERVER + "templates/lists";
    public static final String JS_ENGINE_CONFIG = SERVER + "jsengine/config";
}

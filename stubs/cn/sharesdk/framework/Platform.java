// Stand-in for ShareSDK's Platform (the real SDK is not served): one per platform name, kept by ShareSDK.
// showUser signs in with the account ShareSDK holds for the platform (ShareSDK.setAccount) and reports it on the
// main thread, or reports a cancel when none is held; share keeps the params as the last share and reports completion.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;
    public static final int SHARE_WEBPAGE = 4;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private ShareParams lastShare;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Empty here; in ShareSDK this switches sign-in through the installed client app on or off.
     */
    public void SSOSetting(boolean disable) {
    }

    /**
     * The account argument is ignored and, unlike ShareSDK, nothing is authorized over the
     * network: the user comes only from the map set with ShareSDK.setAccount.
     */
    public void showUser(String account) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> user = ShareSDK.getAccount(name);
                if (user == null) {
                    listener.onCancel(Platform.this, ACTION_USER_INFOR);
                    return;
                }
                db.userId = (String) (user.containsKey("openid") ? user.get("openid") : user.get("id"));
                listener.onComplete(Platform.this, ACTION_USER_INFOR, new HashMap<String, Object>(user));
            }
        });
    }

    public void removeAccount() {
        db.userId = null;
    }

    public void removeAccount(boolean removeCookie) {
        removeAccount();
    }

    public void share(ShareParams params) {
        lastShare = params;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
            }
        });
    }

    public ShareParams getLastShare() {
        return lastShare;
    }

    public static class ShareParams {
        private int shareType;
        private String url, text, title, titleUrl, imageUrl;
        private Bitmap imageData;

        public void setShareType(int shareType) { this.shareType = shareType; }
        public void setUrl(String url) { this.url = url; }
        public void setText(String text) { this.text = text; }
        public void setTitle(String title) { this.title = title; }
        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public void setImageData(Bitmap imageData) { this.imageData = imageData; }

        public int getShareType() { return shareType; }
        public String getUrl() { return url; }
        public String getText() { return text; }
        public String getTitle() { return title; }
        public String getTitleUrl() { return titleUrl; }
        public String getImageUrl() { return imageUrl; }
        public Bitmap getImageData() { return imageData; }
    }
}

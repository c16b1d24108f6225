/*
 * Shares a link, title, text and picture to Facebook through ShareSDK and passes the outcome back
 * to the hosting activity. The constructor must run before sharing: it creates the Facebook
 * lifecycle helper and calls its onCreate with the saved state. shareToFaceBook fills the share
 * parameters, sets a listener on the Facebook platform and starts the share. Errors and
 * cancellations become empty messages posted to the activity, but only if the activity implements
 * Handler.Callback. A completed share sends no message.
 */
package com.brinedor.ablum.albumpage;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.facebook.UiLifecycleHelper;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

public class FaceBookShareHelpr {

    /**
     * Message codes the activity's handleMessage receives: 2 for a cancelled share, 3 for a failed
     * one.
     */
    private static final int SHARE_CANCEL = 2;
    private static final int SHARE_ERROR = 3;

    /**
     * Public so the hosting activity can reach the Facebook lifecycle helper created in the
     * constructor.
     */
    public UiLifecycleHelper uiHelper;

    private Activity activity;

    public FaceBookShareHelpr(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        uiHelper = new UiLifecycleHelper(activity);
        uiHelper.onCreate(savedInstanceState);
    }

    public void shareToFaceBook(String link, String appName, String description, String name, String caption,
            String place, String pictureUrl) {
        Platform.ShareParams sp = new Platform.ShareParams();
        // The same link is set as both the page URL and the title URL.
        sp.setUrl(link);
        sp.setTitleUrl(link);
        sp.setTitle(name);
        sp.setText(description);
        sp.setImageUrl(pictureUrl);

        Platform platform = ShareSDK.getPlatform(Facebook.NAME);
        platform.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            }

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                report(SHARE_ERROR);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                report(SHARE_CANCEL);
            }
        });
        platform.share(sp);
    }

    /**
     * If the activity does not implement Handler.Callback, the result is silently dropped.
     */
    private void report(int what) {
        if (activity instanceof Handler.Callback) {
            UIHandler.sendEmptyMessage(what, (Handler.Callback) activity);
        }
    }
}

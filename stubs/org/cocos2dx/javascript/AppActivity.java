// Stand-in for the Cocos2d-x JS template's AppActivity (the engine is not served): an Activity whose content is a plain
// FrameLayout in place of the GL view. After onCreate it posts onAppInit() as the engine does once the script is
// loaded; run() starts the app, end()/directEnd() stop it; "GL thread" work is posted to the main looper.
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AppActivity extends Activity {

    private static AppActivity sContext;

    private final Handler glHandler = new Handler(Looper.getMainLooper());
    private boolean running;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        setContentView(new FrameLayout(this));
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                onAppInit();
            }
        });
    }

    protected void onAppInit() {
    }

    public void setProjectName(String projectName) {
    }

    public void run() {
        running = true;
    }

    public void end() {
        running = false;
    }

    public void directEnd() {
        end();
        finish();
    }

    public boolean isRunning() {
        return running;
    }

    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}

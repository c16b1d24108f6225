/*
 * When the process starts, stores the application context in a static field and sets up the
 * ImageLoader singleton with its default configuration. The list adapters call
 * ImageLoader.getInstance().displayImage and need this setup first.
 */
package com.brinedor.instapage;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class InstaPageApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context, not the Application object itself, is kept, so static holders
        // outlive no activity.
        context = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return context;
    }
}

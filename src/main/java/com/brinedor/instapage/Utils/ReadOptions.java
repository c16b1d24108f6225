/*
 * Builds image-loader display options for thumbnails and avatars.
 */
package com.brinedor.instapage.Utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ReadOptions {

    /**
     * The given drawable is shown while loading, for an empty URI and on failure; images are
     * cached in memory and on disk and decoded as RGB_565, two bytes per pixel with no alpha. Each
     * call builds a new options object.
     */
    public static DisplayImageOptions getListOptions(int loadingDrawableId) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingDrawableId)
                .showImageForEmptyUri(loadingDrawableId)
                .showImageOnFail(loadingDrawableId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}

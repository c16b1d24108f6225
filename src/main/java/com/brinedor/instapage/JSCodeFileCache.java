/*
 * Owns a directory named dirName inside the app's cache directory and creates it when the object
 * is built. The result of mkdirs is not checked, and getRootDir returns the absolute path whether
 * or not creation succeeded.
 */
package com.brinedor.instapage;

import android.content.Context;

import java.io.File;

public class JSCodeFileCache {
    private final File rootDir;

    public JSCodeFileCache(Context context, String dirName) {
        rootDir = new File(context.getCacheDir(), dirName);
        rootDir.mkdirs();
    }

    public String getRootDir() {
        return rootDir.getAbsolutePath();
    }
}

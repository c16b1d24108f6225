/*
 * Stores string values as files named by key, under a directory in the app's private files area
 * that is created when the cache is built. put writes the value to that file and get reads it
 * back, and both declare IOException for failed file access.
 */
package com.brinedor.instapage.music;

import android.content.Context;

import com.brinedor.instapage.Utils.ReadFileUtils;
import com.brinedor.instapage.Utils.file.ObjectSerializer;

import java.io.File;
import java.io.IOException;

public class MusicFileCache {
    private final File rootDir;

    public MusicFileCache(Context context, String dirName) {
        rootDir = new File(context.getFilesDir(), dirName);
        rootDir.mkdirs();
    }

    public void put(String key, String value, ObjectSerializer serializer) throws IOException {
        ReadFileUtils.writeString(new File(rootDir, key), value);
    }

    public Object get(String key, ObjectSerializer serializer) throws IOException {
        return ReadFileUtils.readString(new File(rootDir, key));
    }
}

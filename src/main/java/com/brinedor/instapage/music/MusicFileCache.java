package com.brinedor.instapage.music;

import android.content.Context;

import com.brinedor.instapage.Utils.file.ObjectSerializer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MusicFileCache {
    private final File rootDir;

    public MusicFileCache(Context context, String dirName) {
        rootDir = new File(context.getFilesDir(), dirName);
        rootDir.mkdirs();
    }

    public void put(String key, String value, ObjectSerializer serializer) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(rootDir, key))) {
            out.write(value.getBytes("UTF-8"));
        }
    }

    public Object get(String key, ObjectSerializer serializer) throws IOException {
        File file = new File(rootDir, key);
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new String(data, "UTF-8");
    }
}

/*
 * Reads and writes whole text files as UTF-8. The name-based methods resolve names inside the
 * app's internal files directory, while readString and writeString take any File.
 */
package com.brinedor.instapage.Utils;

import com.brinedor.instapage.InstaPageApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadFileUtils {

    /**
     * Names are relative to the internal files directory, so "a.json" becomes a.json under
     * getFilesDir().
     */
    public static String getFileFullPath(String fileName) {
        return new File(InstaPageApplication.getContext().getFilesDir(), fileName).getAbsolutePath();
    }

    public static boolean fileExistByName(String fileName) {
        return new File(getFileFullPath(fileName)).exists();
    }

    /**
     * A missing file gives null rather than an exception.
     */
    public static String getStringFromFile(String fileName) throws IOException {
        return readString(new File(getFileFullPath(fileName)));
    }

    public static void saveStringData(String data, String fileName) throws IOException {
        writeString(new File(getFileFullPath(fileName)), data);
    }

    /** The file's text, or null when there is no such file. */
    public static String readString(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        // The whole file is buffered in memory in 4096-byte chunks before decoding, and the stream
        // is closed in finally even when a read throws.
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void writeString(File file, String data) throws IOException {
        // FileOutputStream without append replaces any existing content; the stream is closed even
        // when the write fails.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}

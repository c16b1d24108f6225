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

    public static String getFileFullPath(String fileName) {
        return new File(InstaPageApplication.getContext().getFilesDir(), fileName).getAbsolutePath();
    }

    public static boolean fileExistByName(String fileName) {
        return new File(getFileFullPath(fileName)).exists();
    }

    public static String getStringFromFile(String fileName) throws IOException {
        File file = new File(getFileFullPath(fileName));
        if (!file.exists()) {
            return null;
        }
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

    public static void saveStringData(String data, String fileName) throws IOException {
        OutputStream out = new FileOutputStream(getFileFullPath(fileName));
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}

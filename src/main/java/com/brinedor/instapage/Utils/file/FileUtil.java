/*
 * Recursively deletes a file or a directory tree.
 */
package com.brinedor.instapage.Utils.file;

import java.io.File;

public class FileUtil {

    public static boolean DeleteFolder(String path) {
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        // Children are deleted first because a directory must be empty to delete. Their results
        // are ignored and only the top-level delete is returned, so any child left behind makes it
        // false; for a plain file listFiles is null and only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}

/*
 * Packs files into a flat zip archive and unpacks an archive into a folder, either on the calling
 * thread or on a new thread that reports back on the main thread. Both directions stream bytes
 * through copy with a 64 KB buffer. Every stream is closed in a finally block, so a failure
 * partway through still releases the files. Unpacking refuses any entry that would resolve outside
 * the target folder.
 */
package com.brinedor.comlib.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final String TAG = "ZipUtil";
    private static final int BUFF_SIZE = 64 * 1024;

    public interface UpZipListener {
        void upZipFinished(boolean success);
    }

    public static void zipFiles(File[] resFiles, File zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : resFiles) {
                // Each entry is named by the bare file name, so parent folders are dropped. Two
                // inputs with the same name give a duplicate entry, which ZipOutputStream rejects
                // with a ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }

    public static void upZipFile(File zipFile, String folderPath) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            // The trailing separator matters for the prefix test below. With folder /data/out, a
            // sibling path /data/out2/a canonicalises to /data/out2/a/, which does not start with
            // /data/out/ and is rejected.
            String folder = new File(folderPath).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(folderPath, entry.getName());
                // An entry such as ../x resolves above the folder and throws, which stops the
                // whole unpack; files written before it stay on disk.
                if (!(target.getCanonicalPath() + File.separator).startsWith(folder)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here for entries that come before their directory
                // entry, or that have none.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    // ZipInputStream.read returns -1 at the end of the current entry, so copy
                    // writes just this entry's bytes.
                    copy(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    /** Unpacks zipFile into folderPath on a thread of its own, deletes zipFile and reports on the main thread. */
    public static void upZipFileInBackground(final File zipFile, final String folderPath, final UpZipListener listener) {
        new Thread(() -> {
            boolean unzipped = false;
            try {
                upZipFile(zipFile, folderPath);
                unzipped = true;
            } catch (IOException e) {
                Log.v(TAG, "ZipUtil unzip error:" + e);
            }
            // The archive is deleted whether or not unpacking succeeded.
            zipFile.delete();
            final boolean success = unzipped;
            new Handler(Looper.getMainLooper()).post(() -> listener.upZipFinished(success));
        }).start();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFF_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}

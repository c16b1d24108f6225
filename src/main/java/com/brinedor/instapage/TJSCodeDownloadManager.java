/*
 * Downloads the JS code zip from the URL JsCodeManager provides and unpacks it into a target
 * directory, reporting each stage to a listener. instance() creates the one shared manager on
 * first use, and destory cancels its requests and drops it, so the next instance() call builds a
 * fresh one. The zip is saved as picStory.zip inside zipFilePath, and unzipping runs in the
 * background into jsCodeRoot.
 */
package com.brinedor.instapage;

import android.util.Log;

import com.brinedor.comlib.util.ZipUtil;
import com.brinedor.instapage.jscode.JsCodeManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

public class TJSCodeDownloadManager {
    private static final String TAG = "TJSCodeDownloadManager";
    private static TJSCodeDownloadManager instance = null;
    /**
     * One HTTP client per manager instance, so destory can cancel every download this instance
     * started.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    public interface TJSCodeDownloadManagerLisener {
        void downloadStart();

        void downloadProgress();

        void downloadFinished();

        void downloadFailed();
    }

    /**
     * The null check is repeated inside the lock, so two threads arriving together still create
     * only one instance.
     */
    public static TJSCodeDownloadManager instance() {
        if (instance == null) {
            synchronized (TJSCodeDownloadManager.class) {
                if (instance == null) {
                    instance = new TJSCodeDownloadManager();
                }
            }
        }
        return instance;
    }

    public static void destory() {
        if (instance != null) {
            // Requests are cancelled with interruption allowed before the instance is released.
            instance.client.cancelAllRequests(true);
            instance = null;
        }
    }

    public void downloadJSZipFile(final String jsCodeRoot, String zipFilePath, final TJSCodeDownloadManagerLisener lisener) {
        String zipUrl = JsCodeManager.getInstance().getServerJsZipUrl();
        Log.v(TAG, "TJSCodeDownloadManager zipUrl String:" + zipUrl);
        // zipFilePath is treated as a directory, and the archive's file name is fixed.
        client.get(zipUrl, new FileAsyncHttpResponseHandler(new File(zipFilePath, "picStory.zip")) {
            @Override
            public void onStart() {
                lisener.downloadStart();
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // The callback receives no byte counts, so listeners can only tell that data is
                // still arriving.
                lisener.downloadProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // downloadFinished is reported only after unzipping succeeds. An unzip failure is
                // reported as downloadFailed, the same as a network failure.
                ZipUtil.upZipFileInBackground(file, jsCodeRoot, success -> {
                    if (success) {
                        lisener.downloadFinished();
                    } else {
                        lisener.downloadFailed();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // Only the HTTP status is logged. The listener gets no detail about the cause.
                Log.v(TAG, "TJSCodeDownloadManager download error code:" + statusCode);
                lisener.downloadFailed();
            }
        });
    }
}

/*
 * Downloads an album's zip archive into the cache directory and unpacks it into the album folder
 * named by TAblumManager. It reports start, progress, finish and failure to a listener. One lazily
 * created instance owns a single AsyncHttpClient. destory cancels that client's requests,
 * including those in progress, and drops the instance, so the next instance() call builds a new
 * client.
 */
package com.brinedor.instapage.ablum;

import android.util.Log;

import com.brinedor.comlib.util.ZipUtil;
import com.brinedor.instapage.InstaPageApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

public class TAblumDownloadManager {
    private static final String TAG = "TAblumDownloadManager";
    private static TAblumDownloadManager instance = null;
    private final AsyncHttpClient client = new AsyncHttpClient();

    public interface TAblumDownloadManagerLisener {
        void downloadStart(BTAlbumModel downinfo);

        void downloadProgress(BTAlbumModel downinfo, float progress);

        void downloadFinished(BTAlbumModel downinfo);

        void downloadFailed(BTAlbumModel downinfo);
    }

    /**
     * The lock is taken only while no instance exists.
     */
    public static TAblumDownloadManager instance() {
        if (instance == null) {
            synchronized (TAblumDownloadManager.class) {
                if (instance == null) {
                    instance = new TAblumDownloadManager();
                }
            }
        }
        return instance;
    }

    public static void destory() {
        if (instance != null) {
            instance.client.cancelAllRequests(true);
            instance = null;
        }
    }

    public void downloadAblumZipFileByInfo(final BTAlbumModel info, final TAblumDownloadManagerLisener lisener) {
        // The archive path depends only on albumId, so repeated downloads of one album use the
        // same file.
        File zipFile = new File(InstaPageApplication.getContext().getCacheDir(), "ablum_" + info.albumId + ".zip");
        Log.v(TAG, "TAblumDownloadManager zipUrl String:" + info.zipUrl);
        client.get(info.zipUrl, new FileAsyncHttpResponseHandler(zipFile) {
            @Override
            public void onStart() {
                // The listener is called without a null check and must be non-null.
                lisener.downloadStart(info);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // Progress is a fraction from 0 to 1: 512 of 2048 bytes gives 0.25. When the
                // server sends no size, totalSize is not positive and 0 is reported.
                lisener.downloadProgress(info, totalSize > 0 ? (float) bytesWritten / totalSize : 0f);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // Finished is reported only after unzipping completes; an unzip failure is
                // reported as a download failure, so the listener cannot tell the two apart.
                String albumPath = TAblumManager.instance().getAlbumPath(info.albumId);
                ZipUtil.upZipFileInBackground(file, albumPath, success -> {
                    if (success) {
                        lisener.downloadFinished(info);
                    } else {
                        lisener.downloadFailed(info);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.v(TAG, "TAblumDownloadManager download error code:" + statusCode);
                // HTTP errors and network failures both end here; statusCode is only logged.
                lisener.downloadFailed(info);
            }
        });
    }
}

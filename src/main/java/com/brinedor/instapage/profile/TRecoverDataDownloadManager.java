/*
 * Downloads one remote file into a local swap directory. Once the file is saved, any image-info
 * field that held the URL is rewritten to the bare local file name. The listener hears of the
 * start, of each progress step, of success and of failure. Every callback calls it without a null
 * check, so a listener must be passed. All downloads share the one AsyncHttpClient owned by the
 * singleton.
 */
package com.brinedor.instapage.profile;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TRecoverDataDownloadManager {
    private static final String TAG = "TRecoverDataDownloadManager";
    private static TRecoverDataDownloadManager instance = null;
    /**
     * One client shared by every download started through the singleton.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    public interface TRecoverDataDownloadManagerLisener {
        void downloadStart();

        void downloadProgress();

        void downloadFinished();

        void downloadFailed();
    }

    public static TRecoverDataDownloadManager instance() {
        if (instance == null) {
            synchronized (TRecoverDataDownloadManager.class) {
                if (instance == null) {
                    instance = new TRecoverDataDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Downloads fileUrl into swapPath; the caller has put the url under "fileName" or "filterFileName"
     * of imgInfo, which then becomes the name of the local file.
     */
    public void downloadImageFile(final String fileUrl, final JSONObject imgInfo, String swapPath,
                                  final TRecoverDataDownloadManagerLisener lisener) {
        final String name = new File(Uri.parse(fileUrl).getLastPathSegment()).getName();
        client.get(fileUrl, new FileAsyncHttpResponseHandler(new File(swapPath, name)) {
            @Override
            public void onStart() {
                lisener.downloadStart();
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                lisener.downloadProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                try {
                    // Both keys are checked, so one download updates both fields when both hold
                    // the same URL. A key holding a different value is left alone.
                    for (String key : new String[]{"fileName", "filterFileName"}) {
                        if (fileUrl.equals(imgInfo.optString(key))) {
                            imgInfo.put(key, name);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error is only logged. The download is still reported as finished
                    // below.
                    Log.v(TAG, "TRecoverDataDownloadManager imgInfo error:" + e);
                }
                // A final progress call follows the finish, so a listener that refreshes on
                // progress also sees the completed state.
                lisener.downloadFinished();
                lisener.downloadProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.v(TAG, "TRecoverDataDownloadManager download error code:" + statusCode + " url:" + fileUrl);
                lisener.downloadFailed();
            }
        });
    }
}

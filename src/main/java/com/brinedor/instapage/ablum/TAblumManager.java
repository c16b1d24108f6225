/*
 * Keeps an in-memory list of downloaded album styles, persisted as Gson JSON in the app file
 * ablumStyles, and fetches the online album list. The singleton constructor restores the list from
 * that file. Additions and removals change only memory until saveAblumStylesToDataFile writes the
 * list back. destory drops the instance, so the next instance() reloads from the file. An album
 * counts as present only when it is in the list and also has a folder under the app's files
 * directory.
 */
package com.brinedor.instapage.ablum;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.InstaPageApplication;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadFileUtils;
import com.brinedor.instapage.Utils.ReadNetClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TAblumManager {
    private static final String TAG = "TAblumManager";
    private static final String kAblumStylesFileName = "ablumStyles";
    private static TAblumManager instance = null;
    private ArrayList<BTAlbumModel> ablumStyles = new ArrayList<BTAlbumModel>();

    public interface RequestAlbumsCallback {
        void requestCompleted(ArrayList<TAbluminfoList> result);
    }

    private TAblumManager() {
        try {
            String saved = ReadFileUtils.getStringFromFile(kAblumStylesFileName);
            // An empty or unreadable file, or a parse error, leaves the list empty.
            if (!TextUtils.isEmpty(saved)) {
                ablumStyles = new Gson().fromJson(saved, new TypeToken<ArrayList<BTAlbumModel>>() {}.getType());
            }
        } catch (Exception e) {
            Log.v(TAG, "TAblumManager unarchive error:" + e);
        }
    }

    public static TAblumManager instance() {
        if (instance == null) {
            synchronized (TAblumManager.class) {
                if (instance == null) {
                    instance = new TAblumManager();
                }
            }
        }
        return instance;
    }

    public static void destory() {
        instance = null;
    }

    public String getAlbumPath(String albumId) {
        // Builds <filesDir>/albums/<albumId>; the folder is not created here.
        return InstaPageApplication.getContext().getFilesDir() + "/albums/" + albumId;
    }

    private BTAlbumModel findAlbumById(String albumId) {
        for (BTAlbumModel model : ablumStyles) {
            // Entries without an albumId never match, and with duplicate ids the first one wins.
            if (model.albumId != null && model.albumId.equals(albumId)) {
                return model;
            }
        }
        return null;
    }

    public boolean isExistAblumById(String albumId) {
        return findAlbumById(albumId) != null && new File(getAlbumPath(albumId)).isDirectory();
    }

    public void deleteAlbumById(String albumId) {
        // Removes the first matching entry from the list only; the album folder on disk stays.
        ablumStyles.remove(findAlbumById(albumId));
    }

    public void didAlbumInfoDownloadFinished(BTAlbumModel info) {
        // Appends without checking for an existing albumId.
        ablumStyles.add(info);
    }

    public void saveAblumStylesToDataFile() {
        try {
            ReadFileUtils.saveStringData(new Gson().toJson(ablumStyles), kAblumStylesFileName);
        } catch (Exception e) {
            Log.v(TAG, "TAblumManager archive error:" + e);
        }
    }

    public void requestOnlineData(final RequestAlbumsCallback callback) {
        // The secret header is added to the shared client again before each request.
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        Log.v(TAG, "TAblumManager requestURL String:" + Constants.ALBUMS_LISTS);
        ReadNetClient.getClient().post(Constants.ALBUMS_LISTS, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ArrayList<TAbluminfoList> rtnValue = new ArrayList<TAbluminfoList>();
                JSONArray result = JSONUtils.getJSONArray(response, "data", null);
                // A non-200 status or a missing data array yields an empty list, while onFailure
                // passes null. Callers can therefore tell a failed request from one that returned
                // no albums.
                if (statusCode == HttpStatus.SC_OK && result != null) {
                    for (int i = 0; i < result.length(); i++) {
                        rtnValue.add(TParseAlbumUitls.parseAlbuminfoList(JSONUtils.getJsonArrayItem(result, i)));
                    }
                }
                if (callback != null) callback.requestCompleted(rtnValue);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v(TAG, "TAblumManager requestOnlineData error code:" + statusCode);
                Toast.makeText(InstaPageApplication.getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                if (callback != null) callback.requestCompleted(null);
            }
        });
    }
}

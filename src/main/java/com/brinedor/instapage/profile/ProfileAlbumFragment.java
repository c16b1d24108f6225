/*
 * Shows the signed-in user's albums in a list with a paging footer inside a pull-to-refresh
 * container, and offers edit, view, delete and privacy actions on single album JSON objects.
 * Editing is the longest path: editAlbum asks UserManager for the album's stored config,
 * downloadImageData parses it and queues every page image (and filtered variant) into a fresh swap
 * folder, and a Timer task polls every 500 ms until the pending count reaches zero, then opens
 * JSEnvActivity with the updated config. The edit path shares state through fields (albumInfo,
 * infos, webid, totalCount, isFailed) reached via s_instance, so each step must run in that order.
 * Deletion asks for confirmation first. The privacy change posts directly with this fragment's own
 * AsyncHttpClient and records the outcome in public flags.
 */
package com.brinedor.instapage.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.Constants;
import com.brinedor.instapage.PublicAndDeleteDialog;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.file.FileUtil;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.brinedor.instapage.jscode.JSEnvActivity;
import com.brinedor.instapage.jscode.JsWebActivity;
import com.brinedor.instapage.view.CustomStyleDialog;
import com.brinedor.instapage.view.ProgressHUD;
import com.brinedor.instapage.view.RefreshableView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself on its own ListView, as scroll listener to drive paging and as long-press
 * listener that swallows presses only while a pull is in progress.
 */
public class ProfileAlbumFragment extends Fragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener {

    public static final int KPageCount = 2;
    /**
     * Compared with RefreshableView.getCurrentStatus() in onItemLongClick to tell a pull gesture
     * from a real long press.
     */
    public static final int STATUS_START_PULL = 4;
    private static final String TAG = "ProfileAlbumFragment";

    private ListView listView;
    private View moreView;
    /**
     * Index of the last visible row, recomputed on every onScroll and compared with count in
     * onScrollStateChanged to detect reaching the end of the list.
     */
    private int lastItem;
    private int count;
    private TextView loadText;
    private ProgressBar loading;

    private RefreshableView refreshableView;


    private AlbumListAdapter listAdapter;
    private ImageView hintImg;


    /**
     * Folder under the app's files directory that receives the images of the album being edited;
     * rebuilt empty by createSwapPath on each edit.
     */
    private String swapPath;


    private ProgressHUD hud;
    private ProgressHUD progressHUD = null;
    private AsyncHttpClient client;

    /**
     * Album object chosen in the most recent clickPublicItem call; its webId becomes the request's
     * id.
     */
    private JSONObject curSelectedObject = null;


    /**
     * Written by the privacy request callbacks: isSetPrivate becomes true only after a successful
     * post, and isPrivate then mirrors the requested value.
     */
    public boolean isSetPrivate = false;
    public boolean isPrivate = false;
    /**
     * Created once in onCreate and reused, so each privacy call overwrites the same id and private
     * keys.
     */
    private RequestParams postParams;
    private RequestHandle requestHandle;

    /**
     * Polling task and its timer, created fresh by each downloadImageData run and cancelled from
     * the task itself, the progress dialog's cancel listener, or onDestroy.
     */
    private TimerTask checktask;
    private Timer timer;
    /**
     * Downloads still outstanding for the current edit: raised as each file is queued, lowered in
     * downloadFinished; zero is the completion signal.
     */
    private int totalCount;
    /**
     * Set to this in onCreate; the anonymous callbacks read and write the shared edit state
     * through it.
     */
    private ProfileAlbumFragment s_instance;
    /**
     * Set when a download fails or the user cancels the progress dialog; makes the edit response
     * be ignored, stops queueing, and stops the polling task.
     */
    private boolean isFailed;
    private TRecoverDataDownloadManager.TRecoverDataDownloadManagerLisener downloadListener;
    /**
     * Parsed album config; image entries are given fileName and filterFileName keys while
     * queueing, and the whole object is later passed on as a string.
     */
    private JSONObject infos;
    /**
     * Raw JSON text taken from the edit response's data.params, parsed by downloadImageData.
     */
    private String albumInfo = null;
    private String webid;
    private String shareTitle;
    private String isPublic;


    /**
     * Wraps the caller's bundle under the given key inside a new arguments bundle, so the fragment
     * later reads it back with that same key.
     */
    public static ProfileAlbumFragment getInstance(String key, Bundle value) {
        ProfileAlbumFragment pf = new ProfileAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putBundle(key, value);
        pf.setArguments(bundle);
        return pf;
    }


    /**
     * Message 0 comes from onScrollStateChanged and triggers loadMoreData once the scroll callback
     * has returned.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 加载更多数据
                    loadMoreData();
                    break;
            }
        }

        ;
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "ProfileAlbumFragmentonCreate");
        // The HTTP client and the shared params must exist before any privacy request, and
        // s_instance must be set before any callback that goes through it.
        client = new AsyncHttpClient();
        postParams = new RequestParams();
        s_instance = this;
        requestMyAlbums();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();


        try {
            // Clears the support Fragment's private child-manager field once detached, so a later
            // attach builds a new child manager instead of keeping one tied to the old activity;
            // any reflection failure is ignored.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LayoutInflater mLayoutInflater = getLayoutInflater(savedInstanceState);
        // The footer is inflated on its own and attached to the list below, where it shows either
        // a loading spinner or the no-more-data text.
        moreView = mLayoutInflater.inflate(R.layout.load, null);
        loadText = (TextView) moreView.findViewById(R.id.loadmore_text);
        loading = (ProgressBar) moreView.findViewById(R.id.progressBar2);

        ViewGroup containView = (ViewGroup) inflater.inflate(
                R.layout.fragment_profile_album, container, false);
        hintImg = (ImageView) containView.findViewById(R.id.no_album_data_img);
        listView = (ListView) containView.findViewById(R.id.listview);

        // The footer is added before any adapter is set, an order older ListView versions require.
        listView.addFooterView(moreView);
        listView.setOnScrollListener(this);
        listView.setOnItemLongClickListener(this);

        refreshableView = (RefreshableView) containView
                .findViewById(R.id.refreshable_view);


        return containView;
    }


    @Override
    public boolean onItemLongClick(AdapterView parent, View view,
                                   int position, long id) {

        // Returning true consumes the press, so no long-click handling happens while the refresh
        // view reports the pull status; otherwise the event passes on.
        return this.refreshableView.getCurrentStatus() == STATUS_START_PULL;
    }


    @Override
    public void onDestroy() {
        // Stops the download-polling task so it cannot fire and open an activity after the
        // fragment is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }



    private void hideLoadingView() {
        // Dismisses and drops the HUD only if it is showing; a HUD that exists but is hidden is
        // kept.
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
            hud = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        hideLoadingView();

    }


    private void requestMyAlbums() {
    }


    private void initAdapterLiserner() {

        // On pull-to-refresh, hides the empty hint, resets the paging cursor to -1 and cancels
        // UserManager's pending request, all on the UI thread.
        refreshableView.setOnRefreshListener(
                new RefreshableView.PullToRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hintImg.setVisibility(View.GONE);
                            UserManager.getInstance().cursor = -1;
                            UserManager.getInstance().cancelRequest();
                        }
                    });

                }
            },
            0);

    }


    /**
     * Shows the empty-list picture when the list is null or empty and hides it otherwise; both
     * Simplified and Traditional Chinese use the same picture, and any other locale uses the
     * English one.
     */
    private void noDataHint(ArrayList<JSONObject> jsonobjects) {

        if (jsonobjects == null || jsonobjects.size() == 0) {
            if (TCommUtil.WTIsSimpleChinese()) {
                hintImg.setImageResource(R.drawable.nocontents_friendslistcn);
            } else if (TCommUtil.WTIsTraditionalChinese()) {
                hintImg.setImageResource(R.drawable.nocontents_friendslistcn);
            } else {
                hintImg.setImageResource(R.drawable.nocontents_friendslisten);
            }
            hintImg.setVisibility(View.VISIBLE);
        } else {
            hintImg.setVisibility(View.GONE);
        }
    }

    public void editAlbum(JSONObject jsonObject) {

        if (jsonObject != null) {
            // An album without a webId is skipped entirely: no progress dialog and no request.
            final String albumid = JSONUtils.getString(jsonObject,
                    "webId", "");
            s_instance.shareTitle = JSONUtils.getString(jsonObject, "title", "");
            // A missing isPublic is taken as "1"; the value is forwarded as-is to JSEnvActivity.
            s_instance.isPublic = JSONUtils.getString(jsonObject, "isPublic", "1");
            // Both counters are reset for every edit, since an earlier edit's failure or leftover
            // count would otherwise stop or trigger this one's polling task.
            s_instance.isFailed = false;
            s_instance.totalCount = 0;
            if (!TextUtils.isEmpty(albumid)) {
                // Cancelling this dialog marks the edit failed and stops polling; the server
                // response that arrives later is then ignored.
                progressHUD = ProgressHUD.show(getActivity(),
                        getActivity().getResources().getString(R.string.processing_tip), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // checktask is still null when the dialog is cancelled before
                                // downloads begin, so the timer is touched only once a task
                                // exists.
                                if (s_instance.checktask != null) {
                                    s_instance.checktask.cancel();
                                    s_instance.timer.cancel();
                                }
                                s_instance.isFailed = true;

                            }
                        });
                UserManager.getInstance().editMyAlbum(albumid,
                        new AsyncHttpRequestCallBack.JsonCallback() {
                            @Override
                            public void requestCompleted(JSONObject jsonobject) {
                                // A null response, or one that arrives after cancel or failure,
                                // only dismisses the dialog.
                                if (jsonobject != null && !s_instance.isFailed) {
                                    try {
                                        JSONObject data = jsonobject.getJSONObject("data");
                                        // The album config comes back as text inside data, not as
                                        // a nested object, so it is parsed again in
                                        // downloadImageData.
                                        s_instance.albumInfo = data.getString("params");
                                        s_instance.webid = data.getString("webid");

                                        downloadImageData();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                } else {
                                    if(progressHUD != null){
                                        progressHUD.dismiss();
                                    }
                                }
                            }
                        });
            }
        }
    }

    private void downloadImageData() {
        // Every edit starts from an emptied swap folder, so files left from an earlier album are
        // removed.
        swapPath = createSwapPath();

        downloadListener = new TRecoverDataDownloadManager.TRecoverDataDownloadManagerLisener() {
            @Override
            public void downloadStart() {
            }

            @Override
            public void downloadProgress() {
            }

            @Override
            public void downloadFinished() {
                // totalCount is lowered here and read by the polling task, so the task sees zero
                // only after every queued file has finished.
                s_instance.totalCount = s_instance.totalCount - 1;

            }

            @Override
            public void downloadFailed() {
                s_instance.isFailed = true;
            }
        };
        try {
            // albumId的属性
            infos = new JSONObject(s_instance.albumInfo);
            // page数组
            JSONArray pageArray = infos.getJSONArray("page");
            for (int i = 0; i < pageArray.length(); i++) {
                // 取出当前page
                JSONObject pageObject = pageArray.getJSONObject(i);
                JSONArray imgArray = pageObject.getJSONArray("image");
                // 遍历图片信息,每一页的图片.
                for (int j = 0; j < imgArray.length(); j++) {
                    // This break leaves only the inner loop; later pages still start their own
                    // loop and break at their first image.
                    if (s_instance.isFailed) {
                        break;
                    }
                    // 获取单个图片的信息
                    JSONObject imgInfo = imgArray.getJSONObject(j);
                    String filterType = imgInfo.getString("filterType");
                    String fileUrl = imgInfo.getString("fileUrl");
                    // 下载操作
                    imgInfo.put("fileName", fileUrl);
                    // The image object itself is passed along, and fileName is set to its fileUrl
                    // before the call.
                    TRecoverDataDownloadManager.instance().downloadImageFile(fileUrl, imgInfo, swapPath,
                            s_instance.downloadListener);
                    // Example: a page with two images, one having a non-empty filterType, queues
                    // three files, so totalCount becomes 3.
                    s_instance.totalCount++;
                    // An empty filterType means the image has no filtered copy, so only the
                    // original is downloaded.
                    if (filterType.equalsIgnoreCase("")) {
                        continue;
                    }
                    fileUrl = imgInfo.getString("filterFileUrl");
                    imgInfo.put("filterFileName", fileUrl);
                    TRecoverDataDownloadManager.instance().downloadImageFile(fileUrl, imgInfo, swapPath,
                            s_instance.downloadListener);
                    s_instance.totalCount++;
                }
            }
        } catch (JSONException e) {
            // After a parse error the images already queued stay counted, and the timer below is
            // still scheduled.
            e.printStackTrace();
        }

        // Polls every 500 ms after a 500 ms delay; with no images queued, totalCount is already 0
        // and the editor opens at the first tick.
        timer = new Timer();
        checktask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread cannot touch views, so the activity is started via
                // runOnUiThread further down; dismissing the dialog here runs on the timer thread.
                if (s_instance.isFailed) {
                    if(progressHUD != null){
                        progressHUD.dismiss();
                    }
                    s_instance.checktask.cancel();
                    s_instance.timer.cancel();
                }
                // Zero outstanding downloads means every file is in the swap folder, so the editor
                // is opened on the UI thread.
                if (s_instance.totalCount == 0) {
                    if(progressHUD != null){
                        progressHUD.dismiss();
                    }
                    s_instance.checktask.cancel();
                    s_instance.timer.cancel();

                    // 启动第三方
                    s_instance.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            s_instance.openJSEnvActivity();
                        }
                    });

                }
            }
        };
        timer.schedule(checktask, 500, 500);

    }

    private void openJSEnvActivity() {

        try {

            // Needs infos from downloadImageData; a missing music object or any missing key
            // throws, is printed, and no activity is started.
            JSONObject music = infos.getJSONObject("music");

            Intent intent_struct = new Intent(getActivity(), JSEnvActivity.class);
            intent_struct.putExtra("albumName", infos.getString("albumName"));
            intent_struct.putExtra("albumId", infos.getString("albumId"));
            intent_struct.putExtra("albumType", infos.getString("layerType"));
            intent_struct.putExtra("musicId", music.getString("musicId"));
            intent_struct.putExtra("musicName", music.getString("fileName"));
            intent_struct.putExtra("isMusicNative", music.getString("isNative"));
            intent_struct.putExtra("musicUrl", music.getString("musicUrl"));
            intent_struct.putExtra("isRecoverData",true);

            intent_struct.putExtra("contentid", s_instance.webid);
            intent_struct.putExtra("shareTitle", s_instance.shareTitle);
            intent_struct.putExtra("isPublic", s_instance.isPublic);
            // configs is the mutated infos, so the editor receives the fileName and filterFileName
            // values set while queueing.
            intent_struct.putExtra("configs",infos.toString());
            intent_struct.putExtra("isRecoverData", true);
            intent_struct.putExtra("isEditAgain", true);
            startActivity(intent_struct);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the album's albumid, title, url and createdAt, each defaulting to an empty string, and
     * opens the web viewer with them.
     */
    private void viewMyAlbum(JSONObject jsonObject) {

        if (jsonObject != null) {
            String albumId = JSONUtils.getString(jsonObject,
                    "albumid", "");
            String ablumTitle = JSONUtils.getString(jsonObject,
                    "title", "");
            String url = JSONUtils.getString(jsonObject,
                    "url", "");
            String time = JSONUtils.getString(jsonObject,
                    "createdAt", "");
            Intent intent = new Intent(getActivity(),
                    JsWebActivity.class);

            intent.putExtra("URL", url);
            intent.putExtra("TITLE", ablumTitle);

            intent.putExtra("ALBUM_ID", albumId);
            intent.putExtra("TIME", time);

            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
        }

    }

    /**
     * Asks for confirmation before deleting; touching outside the dialog does not dismiss it.
     */
    public void popDialog(final JSONObject jsonObject) {

        CustomStyleDialog.Builder builder = new CustomStyleDialog.Builder(
                getActivity());
        builder.setTitle("");
        builder.setMessage(R.string.delete_you_myPage);
        builder.setMessageGravity(Gravity.CENTER);
        // The negative slot carries the OK label and runs the deletion; the positive slot carries
        // the Cancel label and only closes.
        builder.setNegativeButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        deleteMyAlbum(jsonObject);

                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });

        CustomStyleDialog mdialog = builder.create();
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.show();
    }


    /**
     * Deletes by webId through UserManager; nothing happens for a null object or an empty webId.
     */
    public void deleteMyAlbum(JSONObject jsonObject) {
        if (jsonObject != null) {
            final String albumid = JSONUtils.getString(jsonObject,
                    "webId", "");
            if (!TextUtils.isEmpty(albumid)) {
                progressHUD = ProgressHUD.show(getActivity(),
                        getActivity().getResources().getString(R.string.processing_tip), true, true,
                        null);
                UserManager.getInstance().deletetMyAlbum(albumid,
                        new AsyncHttpRequestCallBack.BooleanCallBack() {
                            @Override
                            public void requestCompleted(boolean isSucess,
                                                         RequestHandle requestHandle) {

                                if (isSucess) {
                                    if (listAdapter != null) {
                                        // On success the album is removed locally from the
                                        // adapter, so the list changes without a reload.
                                        listAdapter.delteLocalItemId(albumid);
                                    }
                                }
                                // The dialog is closed whether the deletion worked or not.
                                if(progressHUD!= null){
                                    progressHUD.dismiss();
                                }
                                // After removing the last album the empty-list picture is shown.
                                if (listAdapter != null && listAdapter.getCount() == 0) {
                                    hintImg.setVisibility(View.VISIBLE);
                                }
                            }
                        });
            }
        }
    }


    /**
     * Posts the album's webId and the requested private value; on success requestPrivate 0 sets
     * isPrivate false and any other value sets it true.
     */
    public void clickPublicItem(final PublicAndDeleteDialog dialog, JSONObject jObject, final int requestPrivate) {

        curSelectedObject = jObject;
        Log.e(TAG, "ProfileAlbumFragment::::::::::::::::::" + curSelectedObject);

        // Earlier privacy posts still in flight on this client are cancelled first.
        client.cancelAllRequests(true);

        String url = Constants.PRIVATE_URL;

        try {
            // A missing webId is printed and the post still goes out, carrying whatever id
            // postParams already held.
            String webid = curSelectedObject.getString("webId");
            postParams.put("id",webid);
            postParams.put("private",requestPrivate);
            Log.e(TAG, "ProfileAlbumFragment::::::::::::::::::::::::::::" + requestPrivate);
            Log.e(TAG, "ProfileAlbumFragment::::::::::::::::::::::::::::" + curSelectedObject);
        }catch (JSONException e) {
            e.printStackTrace();
        }




        String token = "";
        String userId = "";

        // Auth headers are added only for a logged-in user; empty token or uid are replaced with
        // placeholder text so the header values are never empty.
        if (UserManager.getInstance().isLoginSuccess()) {
            token = UserManager.getInstance().getCurrentUser().userAccesstoken;
            userId = UserManager.getInstance().getCurrentUser().uid;
            if (token.equalsIgnoreCase(""))
                token = "TOKEN_IS_EMPTY";
            if (userId.equalsIgnoreCase(""))
                userId = "Id_IS_EMPTY";
            client.addHeader("token", token);
            client.addHeader("device-id", UserManager.getUUID());
            client.addHeader("userId",userId);
        }

        // The dialog argument is not touched here; only the flags and a toast report the result.
        client.post(url,postParams, new AsyncHttpResponseHandler() {
            // 上传进度回调
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

                Toast.makeText(getActivity(), R.string.set_success,
                        500).show();
                isSetPrivate = true;
                if(requestPrivate==0) {
                    isPrivate = false;
                }else {
                    isPrivate = true;
                }

            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                Toast.makeText(getActivity(), R.string.set_fail,
                        500).show();
                // On failure only isSetPrivate is cleared; isPrivate keeps its earlier value.
                isSetPrivate = false;

            }
        });


    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs once scrolling stops with the last visible row at position count.
        if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            // A cursor other than 0 means more data may exist, so the footer shows the spinner and
            // loading is posted through mHandler; 0 shows the no-data text.
            if (UserManager.getInstance().cursor != 0) {
                moreView.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
                loadText.setText(R.string.loading_data);
                mHandler.sendEmptyMessage(0);
            } else {
                moreView.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                loadText.setText(R.string.nodata);
            }

        }
    }


    /**
     * Cancels UserManager's pending request.
     */
    private void loadMoreData() {
        UserManager.getInstance().cancelRequest();
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Example: first visible row 3 with 5 rows on screen gives lastItem 7, the index of the
        // bottom row.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    // 清缓存
    private String createSwapPath() {
        // Deletes any existing swap folder, then recreates it empty with mkdirs.
        String path = s_instance.getActivity().getFilesDir() + "/swap";
        File file = new File(path);
        if (file.exists()) {
            FileUtil.DeleteFolder(path);
        }
        file.mkdirs();
        return path;
    }

}

package com.brinedor.instapage.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.InstaPageApplication;
import com.brinedor.instapage.R;
import com.brinedor.instapage.SettingActivity;
import com.brinedor.instapage.UserInfoActivity;
import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.Utils.file.FileUtil;
import com.brinedor.instapage.ablum.BTAlbumModel;
import com.brinedor.instapage.ablum.TAblumDownloadManager;
import com.brinedor.instapage.ablum.TAblumManager;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.brinedor.instapage.jscode.JSEnvActivity;
import com.brinedor.instapage.jscode.JsWebActivity;
import com.brinedor.instapage.view.CircleImageView;
import com.brinedor.instapage.view.CircleStyleDialog;
import com.brinedor.instapage.view.LoginView;
import com.brinedor.instapage.view.PopWindowDialog;
import com.brinedor.instapage.view.ProgressHUD;
import com.brinedor.instapage.view.RefreshableView;
import com.brinedor.instapage.view.SAutoBgButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so that onScroll and onScrollStateChanged can drive load-more paging
 * of the album list.
 */
public class ProfileFragment extends Fragment implements AbsListView.OnScrollListener {

    /* 登录跳转的标记字段 */
    public static final String LOGIN_TYPE = "LOGIN_TYPE";
    /**
     * Replaced by the LOGIN_TYPE argument in onCreateView and compared in loginBythirdInfo; this
     * default matches none of those branches, so a successful login then only hides the HUD and
     * broadcasts.
     */
    private String          type = "LOGINTYPE_MAIN";
    
    
    /**
     * Argument key for the profile owner's id; when it is given, that user's profile is shown and
     * the top bar is hidden.
     */
    public static final String UID = "UID";
    public static final String FOLLOW = "FOLLOW";
    /**
     * IS_SELF is compared with isMe and IS_STAR with isStar; both values come from the latest
     * TUserInfoList, so the two constants share a value but test different fields.
     */
    public static final int   IS_SELF = 1;
    public static final int   IS_STAR = 1;
    /**
     * Passed to the host activity's startActivityForResult, so the result goes to that activity's
     * onActivityResult, not to this fragment.
     */
    public static final int UPDATE_PROFILE_CODE = 1001;
    
    /**
     * Set by showLoadingView; hideLoadingView clears it to null only when it is still showing.
     */
    private ProgressHUD hud;
    private ProgressBar loading;
    private TextView signature, loadText;
    private ListView list;
    private ImageView userGender, hintImg;
    private CircleImageView imgUser;
    private RelativeLayout signatureLayout, followers, following;
    private SAutoBgButton btnBack;
    private FrameLayout topBar, editBtnBackground, editBtn, hintimgLayout;
    private ImageView editBtnImag;
    private TextView editBtnText, usernameText, followersText, followingText;
    private LoginView loginView;
    private RefreshableView refreshableView;
    // 加载更多
    private View moreView;
    /**
     * Header row added to the list, so it takes adapter position 0 and item clicks subtract one to
     * reach the album data.
     */
    private View listHeadView;
    // current count, last item index, total count
    private int count, lastItem, totalCount;
    private Activity mActivity;
    private String imgUrl, uid;
    /**
     * Copied from each user-info response in updateItem and read by the edit/follow button
     * handler.
     */
    private int isMe, isStar;
    private BTUserInfo userinfo, otherUserInfo;
    private AlbumListAdapter listAdapter;
    private LoginSuccessListener loginSuccessListener;
    private AsyncHttpClient     client;
    /**
     * Set to this in onCreate; the anonymous listeners read and write the shared edit-flow fields
     * through it.
     */
    private ProfileFragment     s_instance;
    /**
     * Created once and reused by every mark request; each put overwrites the same two keys.
     */
    private RequestParams       postParams;
    /**
     * Album picked from the more menu; OnClickMarkAttr and OnClickDeleteItem act on it.
     */
    private ProfileAblumInfoList currentInfo;
    /**
     * Becomes true only at the end of onCreateView, so setUserVisibleHint does not touch views
     * that do not exist yet.
     */
    private boolean isCompleteInit;

    /**
     * Raw JSON text of the album body from the edit response; recordCount parses it into infos.
     */
    private String albumInfo = null;
    private CircleStyleDialog dialog;
    private CircleStyleDialog.Builder builder;
    private TimerTask checktask;
    private Timer timer;
    /**
     * Incremented once per finished image download; when it equals totalCount, the polling task
     * opens the editor.
     */
    private int processCount;
    /**
     * One {url, object} entry per file to download, built by recordCount.
     */
    private List<JSONObject> imageInfo;
    private JSONObject infos;
    private String contentid;
    private String isPublic;
    private String shareTitle;
    /**
     * Set when the progress dialog is cancelled or an image download fails; the edit response
     * callback and the polling task both check it.
     */
    private boolean isFailed;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "ProfileFragmentonCreate");
        // Must be set before any listener is built, since they all dereference s_instance.
        s_instance = this;
        client = new AsyncHttpClient();
        postParams = new RequestParams();

    }
    
    private static final String TAG = "ProfileFragment";
    
    private PopWindowDialog.ButtonListener dialogListener;
    
    /**
     * Built once and reused. Button type 1 runs the visibility toggle and type 2 the delete,
     * matching the button order passed to setButtonAtrr in popupDialog; the dialog is dismissed
     * for every type.
     */
    private PopWindowDialog.ButtonListener initDialogListener(){
        if (dialogListener == null) {
            dialogListener = new PopWindowDialog.ButtonListener() {
                
                @Override
                public void listenrCall(int buttonType,Dialog dialog) {
                    if(buttonType == 1){
                        OnClickMarkAttr();
                    }else if(buttonType == 2){
                        OnClickDeleteItem();
                    }
                    if(dialog!=null){
                        dialog.dismiss();
                    }
                    
                }
            };
            
        }
        return dialogListener;
    }

    /**
     * 授权回调
     */
    public AuthorizeListener initShareSDKAuthorListener() {
        AuthorizeListener authorizelistener = new AuthorizeListener() {

            @Override
            public void onComplete(Bundle arg0) {

            }

            @Override
            public void onError(Throwable arg0) {
                onCancel();
            }

            @Override
            public void onCancel() {
                mActivity.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        hideLoadingView();
                        loginView.removeAuthor();
                        Toast.makeText(mActivity, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        return authorizelistener;
    }

    private AlbumListAdapter.OnMenuMoreListener moreListener;

    /**
     * Built once. An object that is not a ProfileAblumInfoList becomes null, and popupDialog
     * ignores null.
     */
    public AlbumListAdapter.OnMenuMoreListener initOnMenuMoreListener() {
        if (moreListener == null) {
            moreListener = new AlbumListAdapter.OnMenuMoreListener() {

                @Override
                public void onMenuMoreListener(Object object) {

                    ProfileAblumInfoList info = null;
                    if (object != null && object instanceof ProfileAblumInfoList) {
                        info = (ProfileAblumInfoList) object;
                    }

                    popupDialog(info);
                }
            };
        }
        return moreListener;
    }

    private AlbumListAdapter.OnEditListener editListener;

    /**
     * Copies the album's id, visibility and title into the shared fields, resets the counters,
     * then shows a loading dialog that cannot be dismissed by touching outside it.
     */
    public AlbumListAdapter.OnEditListener initOnEditListener() {
        if (editListener == null) {
            editListener = new AlbumListAdapter.OnEditListener() {

                @Override
                public void onEditListener(Object object) {
                    if (object != null && object instanceof ProfileAblumInfoList) {
                        ProfileAblumInfoList info = (ProfileAblumInfoList) object;
                        s_instance.contentid = info.contentid;
                        s_instance.isPublic = info.isPublic;
                        s_instance.shareTitle = info.title;
                        s_instance.isFailed = false;
                        s_instance.totalCount = 0;
                        s_instance.processCount = 0;
                        // Reads the field just copied from info.contentid; an album with an empty
                        // id starts nothing.
                        if (!TextUtils.isEmpty(contentid)) {
                            builder = new CircleStyleDialog.Builder(mActivity);
                            builder.setText(getResources().getString(R.string.loading));
                            dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            // Cancelling the dialog stops the polling timer and sets isFailed, so
                            // the pending edit response and the next poll both stop the flow.
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (s_instance.checktask != null) {
                                        s_instance.checktask.cancel();
                                        s_instance.timer.cancel();
                                    }
                                    s_instance.isFailed = true;
                                    
                                }
                            });
                            
                            // Only when the album's resources are missing locally is the zip
                            // downloaded first; downloadInfo's finish callback then calls
                            // requestEditAlbum itself.
                            boolean isExist = TAblumManager.instance().isExistAblumById(info.albumid);
                            if (!isExist) {
                                //下载资源文件
                                downloadInfo(info.albumInfo);
                            }
                            else {
                                //相册资源已存在，直接请求编辑数据
                                requestEditAlbum(contentid);
                            }

                        }
                    }
                }
            };
        }
        return editListener;
    }
    
    //请求编辑相册数据
    private void requestEditAlbum(String contentid) {
        UserManager.getInstance().editMyAlbum(contentid, new AsyncHttpRequestCallBack.JsonCallback() {
            
            @Override
            public void requestCompleted(JSONObject object) {
                //接口数据
                if(object!=null && !s_instance.isFailed){
                        JSONObject data = null;
                        try {
                            data = object.getJSONObject("data");
                            s_instance.albumInfo = data.getString("body");
                            s_instance.contentid = data.getString("contentid");
                            recordCount();
                            downloadImageData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                }
                else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });
    }
    
    /**
     * Walks page[].image[] and queues each image's fileUrl; when filterType is non-empty it also
     * queues filterFileUrl. Both entries share the same image object, which gains fileName and
     * filterFileName. For example, pages holding 2 and 1 images, one of them filtered, yield 4
     * entries and totalCount 4. On a JSONException the loop stops and keeps whatever it has
     * already queued.
     */
    private void recordCount() {
        // Replaced on every edit, so entries from an earlier edit are not downloaded again.
        imageInfo = new ArrayList<JSONObject>();
        try {
            infos = new JSONObject(s_instance.albumInfo);
            JSONArray pageArray = infos.getJSONArray("page");
            for (int i = 0; i < pageArray.length(); i++) {
                JSONArray imageArray = pageArray.getJSONObject(i).getJSONArray("image");
                for (int j = 0; j < imageArray.length(); j++) {
                    JSONObject imageJSON = imageArray.getJSONObject(j);
                    String filterType = imageJSON.getString("filterType");
                    String url = imageJSON.getString("fileUrl");
                    imageJSON.put("fileName", url);
                    JSONObject params = new JSONObject();
                    params.put("url", url);
                    params.put("object", imageJSON);
                    imageInfo.add(params);
                    s_instance.totalCount++;
                    if (!filterType.equalsIgnoreCase("")) {
                        url = imageJSON.getString("filterFileUrl");
                        imageJSON.put("filterFileName", url);
                        JSONObject filterParams = new JSONObject();
                        filterParams.put("url", url);
                        filterParams.put("object", imageJSON);
                        imageInfo.add(filterParams);
                        s_instance.totalCount++;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void popupDialog(ProfileAblumInfoList info) {

        if (info != null) {
            currentInfo = info;

            String markText = null;
            
            // isPublic must be numeric text: "0" offers "mark as public" and any other number
            // offers "mark as private".
            if(Integer.parseInt(info.isPublic) == 0){
                markText = getResources().getText(R.string.mark_as_public).toString();
            }
            else{
                markText = getResources().getText(R.string.mark_as_private).toString();
            }
            
            PopWindowDialog.Builder builder = new PopWindowDialog.Builder(mActivity);
            
            builder.setButtonAtrr(markText,getResources().getText(R.string.delete_album).toString());
            builder.setListener(initDialogListener());
            
            PopWindowDialog  dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Optimistic toggle: the album flips between "1" and any other value (which becomes "1") and
     * the list redraws before the request is sent; onFailure flips it back.
     */
    public void OnClickMarkAttr() {
        
        
        if("1".equals(currentInfo.isPublic)){
            currentInfo.isPublic = "0";
        }
        else{
            currentInfo.isPublic = "1";
        }
        
        
        listAdapter.notifyDataSetChanged();
        // Cancels any request still pending on this client before the new post is sent.
        client.cancelAllRequests(true);

        final ProfileAblumInfoList info = currentInfo;
        int requestPublic = Integer.valueOf(currentInfo.isPublic);
        String url = Constants.POSTS_PUBLICS;
        String contentid = currentInfo.contentid;
        postParams.put("contentid", contentid);
        postParams.put("public", requestPublic);

        if (UserManager.getInstance().isLoginSuccess()) {
            String token = UserManager.getInstance().getCurrentUser().userAccesstoken;
            // An empty token is replaced by a fixed placeholder, so the auth header always carries
            // some value.
            if (token.equalsIgnoreCase("")) {
                token = "TOKEN_IS_EMPTY";
            }
            // addHeader stores the header on the shared client, so it is also sent with later
            // posts from this client.
            client.addHeader("auth", token);
            client.addHeader("deviceid", UserManager.getUUID());
        }

        
        client.post(url, postParams, new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
            }
            
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
            
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // Reverts the captured info rather than currentInfo, which may point at another
                // album by the time this runs.
                info.isPublic = "1".equals(info.isPublic) ? "0" : "1";
                listAdapter.notifyDataSetChanged();
            }
            }
        );
    }

    /**
     * The row is dropped from the adapter before the server call; the adapter is notified only
     * when the server reports success.
     */
    public void OnClickDeleteItem() {

        if (currentInfo != null) {
            String id = currentInfo.contentid;
            listAdapter.delteLocalItemId(id);

            UserManager.getInstance().requestDeleteItem(id, new AsyncHttpRequestCallBack.DeleteItemCall() {
                
                @Override
                public void deleteItemCall(Boolean isSuccess) {
                    if(isSuccess){
                        listAdapter.notifyDataSetChanged();
                    }
                    
                }
            });

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for callbacks that need a Context or the UI thread after asynchronous work.
        mActivity = activity;
        // 初始化可分享
        ShareSDK.initSDK(mActivity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Uses reflection to null the support Fragment's private child-manager field after detach;
        // every exception is swallowed, so a missing field leaves the fragment unchanged.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        } catch (Exception e) {

        }
    }

    /**
     * The bundle may carry LOGIN_TYPE and UID; a null bundle leaves both unset, and onCreateView
     * then hides the top bar.
     */
    public static ProfileFragment getInstance(Bundle bundle) {
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(bundle);
        return profileFragment;
    }
    
    /**
     * Inflates the footer and header before the main layout because both are added to the list
     * before requestMyAlbums sets the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化moreView对象
        moreView = getLayoutInflater(savedInstanceState).inflate(R.layout.load, null);
        loadText = (TextView) moreView.findViewById(R.id.loadmore_text);
        loading = (ProgressBar) moreView.findViewById(R.id.progressBar2);
        listHeadView = getLayoutInflater(savedInstanceState).inflate(R.layout.profile_head_view, null);

        userGender = (ImageView) listHeadView.findViewById(R.id.gender);
        signatureLayout = (RelativeLayout) listHeadView.findViewById(R.id.signature_layout);
        signature = (TextView) listHeadView.findViewById(R.id.signature_text);
        imgUser = (CircleImageView) listHeadView.findViewById(R.id.img_user);

        hintimgLayout = (FrameLayout) listHeadView.findViewById(R.id.hintimg_layout);
        hintImg = (ImageView) listHeadView.findViewById(R.id.no_album_data_img);

        editBtnBackground = (FrameLayout) listHeadView.findViewById(R.id.user_edit_background);
        editBtn = (FrameLayout) listHeadView.findViewById(R.id.user_edit_btn);
        editBtnImag = (ImageView) listHeadView.findViewById(R.id.edit_btn_imag);
        editBtnText = (TextView) listHeadView.findViewById(R.id.edit_btn_text);

        editBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // On your own profile this opens the profile editor; on another user's profile it
                // sends the current isStar to toggle following and, on success, reloads user info,
                // which also reloads the albums.
                if (isMe == IS_SELF) {
                    Intent intent = new Intent(mActivity, UserInfoActivity.class);
                    mActivity.startActivityForResult(intent, UPDATE_PROFILE_CODE);
                    mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                } else {
                    UserManager.getInstance().requestFollow(isStar, uid, new AsyncHttpRequestCallBack.BooleanCallBack() {

                        @Override
                        public void requestCompleted(boolean isSucess, RequestHandle handle) {

                            if (isSucess) {
                                requestUserInfo();
                            }
                        }

                    });
                }
            }
        });

        followers = (RelativeLayout) listHeadView.findViewById(R.id.followers_layout);
        // Opens FollowActivity for this profile's uid with isFans true; the following row below
        // passes false.
        followers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent fansIntent = new Intent(mActivity, FollowActivity.class);
                fansIntent.putExtra("isFans", true);
                fansIntent.putExtra("uid", uid);
                fansIntent.putExtra("followTitle", getString(R.string.fans));
                startActivity(fansIntent);
                mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
            }

        });

        following = (RelativeLayout) listHeadView.findViewById(R.id.following_layout);
        following.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent starIntent = new Intent(mActivity, FollowActivity.class);
                starIntent.putExtra("isFans", false);
                starIntent.putExtra("uid", uid);
                starIntent.putExtra("followTitle", getString(R.string.star));
                startActivity(starIntent);
                mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
            }

        });

        followersText = (TextView) listHeadView.findViewById(R.id.followers_num);
        followingText = (TextView) listHeadView.findViewById(R.id.following_num);
        usernameText = (TextView) listHeadView.findViewById(R.id.txt_username);

        ViewGroup containView = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.fragment_profile, container,
                false);

        topBar = (FrameLayout) containView.findViewById(R.id.top_bar);
        loginView = (LoginView) containView.findViewById(R.id.login_view);
        loginView.setLoginListener(initLoginListener());
        loginView.setAuthorListener(initShareSDKAuthorListener());
        loginView.onAttach(this);
        list = (ListView) containView.findViewById(R.id.listview);

        // Footer and header are added here, before any adapter exists, so they keep positions 0
        // and size+1.
        list.addFooterView(moreView);
        list.addHeaderView(listHeadView);
        list.setOnScrollListener(this);

        refreshableView = (RefreshableView) containView.findViewById(R.id.refreshable_view);

        btnBack = (SAutoBgButton) containView.findViewById(R.id.btn_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPreviousUi();
            }
        });

        // With arguments, the top bar shows unless a UID is given. LOGINTYPE_MUSIC gets the
        // upload-music title and every other type gets the save title. Without arguments, the top
        // bar is hidden.
        Bundle bundle = getArguments();
        if (bundle != null) {
            topBar.setVisibility(View.VISIBLE);
            if (bundle.containsKey(LOGIN_TYPE)) {
                type = bundle.getString(LOGIN_TYPE);
                if ("LOGINTYPE_MUSIC".equals(type)) {
                    loginView.setTitle(mActivity.getResources().getString(R.string.login_upload_music));
                } else {
                    loginView.setTitle(mActivity.getResources().getString(R.string.login_save));
                }
            }

            if (bundle.containsKey(UID)) {
                uid = bundle.getString(UID);
                topBar.setVisibility(View.GONE);
            }

        } else {
            topBar.setVisibility(View.GONE);
        }

        // resetUid keeps a UID argument and otherwise uses the logged-in user's id, so the request
        // below always targets someone.
        if (UserManager.getInstance().isLoginSuccess()) {
            resetUid();
            requestAllUserInfo();
        }

        isCompleteInit = true;

        return containView;
    }

    /**
     * Fills the header from a BTUserInfo without touching counts or the button. Gender "1" shows
     * the male icon and anything else, including null, the female one.
     */
    public void updateUserInfo(BTUserInfo userinfo) {
        if (userinfo == null) {
            return;
        }

        String icon = userinfo.icon;
        String gender = userinfo.gender;
        String uname = userinfo.uname;
        String desc = userinfo.desc;

        if ("1".equalsIgnoreCase(gender)) {
            userGender.setImageResource(R.drawable.gr_male);
        } else {
            userGender.setImageResource(R.drawable.gr_female);
        }

        // An empty icon becomes a fixed non-empty string, so it still goes through the same
        // compare and load path.
        if ("".equals(icon)) {
            icon = "http://";
        }

        // Reloads the avatar only when the URL differs from the last one shown, so repeated
        // refreshes do not restart the image load.
        if (!icon.equals(imgUrl)) {
            imgUrl = icon;

            ImageLoader.getInstance().displayImage(icon, imgUser, ReadOptions.getListOptions(R.drawable.gr_default_profile), null, null);

        }

        usernameText.setText(TextUtils.isEmpty(uname) ? "" : uname);
        signature.setText(TextUtils.isEmpty(desc) ? "" : desc);

        // Hides the signature row whenever the text ended up empty, including when desc was null.
        if ("".equals(signature.getText().toString())) {
            signatureLayout.setVisibility(View.GONE);
        } else {
            signatureLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs for the current uid. A non-null response starts the album reload first and then stores
     * userinfo and redraws the header; a null response leaves the screen as it was.
     */
    private void requestUserInfo() {

        UserManager.getInstance().requestUserInfoCall(uid, new UserManager.requestUserInfoCallBack() {

            @Override
            public void requestCompleted(TUserInfoList userInfoList) {

                if (userInfoList != null) {
                    requestMyAlbums();
                    userinfo = userInfoList.userInfo;
                    updateItem(userInfoList);

                }
            }
        });
    }

    /**
     * Header fill as in updateUserInfo, plus counts and the button. Your own profile gets a gray
     * "edit profile" button. A followed user gets an orange border, check icon, transparent fill
     * and "following". An unfollowed user gets a plus icon, white fill and "follow".
     */
    private void updateItem(TUserInfoList userInfoList) {

        String fansNum = userInfoList.fansNum;
        String starNum = userInfoList.starNum;
        String isFans = userInfoList.isFans;
        String icon = userInfoList.userInfo.icon;
        String gender = userInfoList.userInfo.gender;
        String uname = userInfoList.userInfo.uname;
        String desc = userInfoList.userInfo.desc;

        if ("1".equalsIgnoreCase(gender)) {
            userGender.setImageResource(R.drawable.gr_male);
        } else {
            userGender.setImageResource(R.drawable.gr_female);
        }

        if ("".equals(icon)) {
            icon = "http://";
        }

        if (!icon.equals(imgUrl)) {
            imgUrl = icon;

            ImageLoader.getInstance().displayImage(icon, imgUser, ReadOptions.getListOptions(R.drawable.gr_default_profile), null, null);

        }

        usernameText.setText(TextUtils.isEmpty(uname) ? "" : uname);
        signature.setText(TextUtils.isEmpty(desc) ? "" : desc);
        if ("".equals(signature.getText().toString())) {
            signatureLayout.setVisibility(View.GONE);
        } else {
            signatureLayout.setVisibility(View.VISIBLE);
        }

        followersText.setText(TextUtils.isEmpty(fansNum) ? "" : fansNum);
        followingText.setText(TextUtils.isEmpty(starNum) ? "" : starNum);

        isMe = userInfoList.isMe;
        isStar = userInfoList.isStar;

        if (isMe == IS_SELF) {
            editBtnBackground.setBackgroundResource(R.drawable.btn_gray_border_radius);
            editBtn.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));

            editBtnImag.setVisibility(View.GONE);
            editBtnText.setText(mActivity.getResources().getText(R.string.edit_profile));
        } else {
            editBtnBackground.setBackgroundResource(R.drawable.btn_orange_border_radius);
            editBtnImag.setVisibility(View.VISIBLE);

            if (isStar == IS_STAR) {
                editBtn.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                editBtnImag.setImageResource(R.drawable.dui);
                editBtnText.setText(mActivity.getResources().getText(R.string.following).toString());
            } else {
                editBtn.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                editBtnImag.setImageResource(R.drawable.jia);
                editBtnText.setText(mActivity.getResources().getText(R.string.follow).toString());
            }

        }
    }
    
    /**
     * Resets UserManager's cursor and mixid to 0 so the request fetches the first page. The first
     * response creates the adapter and wires listeners once; later responses replace the adapter's
     * items. Both paths end the pull-to-refresh animation.
     */
    private void requestMyAlbums() {
        UserManager.getInstance().cursor = 0;
        UserManager.getInstance().mixid = 0;
        UserManager.getInstance().requsetMyAlbumls(uid, new UserManager.requestUserAlbumsCallback() {

            @Override
            public void requestCompleted(ArrayList<ProfileAblumInfoList> items, int isMe) {

                moreView.setVisibility(View.GONE);
                if (listAdapter == null) {
                    listAdapter = new AlbumListAdapter(mActivity, items, isMe);
                    listAdapter.setOnMenuMoreListener(initOnMenuMoreListener());
                    listAdapter.setOnEditListener(initOnEditListener());
                    list.setAdapter(listAdapter);
                    // count feeds the onScrollStateChanged check and the empty-list hint.
                    count = listAdapter.getCount();
                    noDataHint(count);

                    initAdapterLiserner();
                } else {
                    if (items != null) {
                        listAdapter.clearItems();
                        listAdapter.setDataItems(items);
                        listAdapter.setIsMe(isMe);
                        count = listAdapter.getCount();
                        noDataHint(count);
                    }
                }
                refreshableView.finishRefreshing();
            }
        });
    }

    /**
     * Wired only once, when the adapter is first created. A pull resets UserManager's paging for
     * this uid, hides the empty hint and reloads the profile, which reloads albums and ends the
     * refresh.
     */
    private void initAdapterLiserner() {

        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {

            @Override
            public void onRefresh() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserManager.getInstance().restCursorTotal(uid);
                        hintimgLayout.setVisibility(View.GONE);
                        requestUserInfo();
                    }
                });
            }
        }, 0);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                List<ProfileAblumInfoList> data = listAdapter.getDataList();
                // Position 0 is the header and size+1 is the footer, so only positions 1..size map
                // to data, at index position-1.
                if (data != null && position > 0 && position <= data.size()) {

                    ProfileAblumInfoList infoList = data.get(position - 1);
                    onItemClickLiener(infoList);
                }
            }
        });

    }

    /**
     * Opens the album player with the album's orientation, URL, title, ids, thumbnail and creation
     * time, plus the profile owner's info.
     */
    public void onItemClickLiener(ProfileAblumInfoList info) {
        if (info != null) {
            String isLandscape = info.isLandscape;
            String ablumTitle = info.title;
            String iconUrl = info.thumbImg;
            String url = info.url;
            String time = info.createdAt;
            String albumid = info.albumid;
            String contentid = info.contentid;
            Intent intent = new Intent(mActivity, JsWebActivity.class);
            intent.putExtra("IS_LANDSCAPE", isLandscape);
            intent.putExtra("URL", url);
            intent.putExtra("TITLE", ablumTitle);
            intent.putExtra("COMMTENT_ID", contentid);
            intent.putExtra("iconUrl", iconUrl);
            intent.putExtra("ALBUM_ID", albumid);
            intent.putExtra("TIME", time);

            intent.putExtra("USER_INFO", s_instance.userinfo);

            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
        }
    }

    /**
     * Clearing uid lets resetUid pick up the next logged-in user's id instead of the old one.
     */
    public void refreshUIByUserLogout() {
        loginView.setVisibility(View.VISIBLE);
        listHeadView.setVisibility(View.GONE);
        uid = null;
    }

    public static final int STATUS_START_PULL = 0x04;

    @Override
    public void onDestroy() {
        // 释放缓存的资源
        ShareSDK.stopSDK(mActivity);
        // Cancels all pending requests on the shared ReadNetClient client and stops the polling
        // timer, so no edit-flow task outlives the fragment.
        ReadNetClient.getClient().cancelAllRequests(true);
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private LoginView.LoginListener loginListener;

    /**
     * Built once. Only JSONObject payloads are passed on to the SNS login.
     */
    public LoginView.LoginListener initLoginListener() {
        if (loginListener == null) {
            loginListener = new LoginView.LoginListener() {

                @Override
                public void loginCallListener(Object object) {
                    if (object instanceof JSONObject) {

                        JSONObject jsonObject = (JSONObject) object;
                        loginBythirdInfo(jsonObject);
                    }
                }
            };
        }
        return loginListener;
    }

    private RequestHandle requestHandle;

    /**
     * The request handle is kept so cancelling the HUD can abort it. On success it broadcasts
     * NOTICE_LOGIN_SUCCESS. For the music, share, like and message types, the first success hides
     * this fragment and calls loginSuccessCall; for LOGINTYPE_CHECK_USER it reloads the profile.
     * onlyOne limits either action to the first success. On failure it clears the authorization,
     * hides the HUD and shows a toast.
     */
    public void loginBythirdInfo(JSONObject jsonObject) {
        UserManager.getInstance().loginBySnsInfo(jsonObject, new AsyncHttpRequestCallBack.BooleanCallBack() {

            @Override
            public void requestCompleted(boolean isSucess, RequestHandle requestHandle) {
                s_instance.requestHandle = requestHandle;
                if (isSucess) {
                    hideLoadingView();
                    Intent intent = new Intent("NOTICE_LOGIN_SUCCESS");
                    mActivity.sendBroadcast(intent);

                    if (!onlyOne && ("LOGINTYPE_MUSIC".equals(type) || "LOGINTYPE_SHARE".equals(type)
                            || "LOGINTYPE_LIKE".equals(type) || "LOGINTYPE_MESSAGE".equals(type))) {
                        onlyOne = true;
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.hide(ProfileFragment.this);
                        transaction.commit();
                        if (loginSuccessListener != null) {
                            loginSuccessListener.loginSuccessCall();
                        }
                    } else if (!onlyOne && "LOGINTYPE_CHECK_USER".equals(type)) {
                        onlyOne = true;
                        resetUid();
                        requestAllUserInfo();
                        refreshUI();
                    }
                } else {
                    s_instance.loginView.removeAuthor();
                    hideLoadingView();
                    Toast.makeText(InstaPageApplication.context, R.string.login_failed, Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    
    /**
     * A HUD that is no longer showing is not cleared here; showLoadingView dismisses any leftover
     * one before creating a new HUD.
     */
    private void     hideLoadingView(){
        if(hud!=null){
            if(hud.isShowing()){
                hud.dismiss();
                hud = null;
            }
        }
    }
    
    @Override
    public void onResume() {
        // Reloads the profile when logged in, then refreshUI picks between the login view and the
        // header.
        super.onResume();
        
        if(UserManager.getInstance().isLoginSuccess()){
            requestUserInfo();
        }
        
        refreshUI();
    }
    
    /**
     * Cancelling this HUD aborts the pending login request, clears the authorization and clears
     * hud.
     */
    public void showLoadingView(String str) {
        
        if(hud!=null){
            hud.dismiss();
        }
        hud = ProgressHUD.show(mActivity, str, true, true, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if(requestHandle!=null){
                    requestHandle.cancel(true);
                }
                loginView.removeAuthor();
                hideLoadingView();
            }
        });
    }


    /**
     * Notifies the host first, then hides this fragment (it is not removed) with a slide-out
     * animation, so its views and state stay in place.
     */
    public void backPreviousUi() {

        if (loginSuccessListener != null) {
            loginSuccessListener.backCallListener();
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.hold, R.anim.slide_out_right);
        transaction.hide(this);
        transaction.commit();

    }

    private void enterSettingUI() {
        Intent mIntent = new Intent(mActivity, SettingActivity.class);
        startActivityForResult(mIntent, 0);
        mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.hold);
    }

    /**
     * Set by the first successful login in loginBythirdInfo.
     */
    private boolean onlyOne = false;
    
    public void setLoginCallListener(LoginSuccessListener callBack) {
        loginSuccessListener = callBack;
    }

    /**
     * loginSuccessCall follows a successful login of the music, share, like or message type;
     * backCallListener runs from the back button before the fragment is hidden.
     */
    public interface LoginSuccessListener {

        public void loginSuccessCall();

        public void backCallListener();

    }

    /**
     * Keeps an existing uid; only a null one is replaced by the logged-in user's id.
     */
    public void resetUid() {
        uid = uid != null ? uid : UserManager.getInstance().getUserId();
    }

    public void requestAllUserInfo() {
        requestUserInfo();
    }
    
    /**
     * Message 0 loads the next page; onScrollStateChanged posts it rather than calling
     * loadMoreData directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    loadMoreData();
                    break;

            }
        }
    };
    
    /**
     * The header shows only when the network is connected and a user is logged in; otherwise the
     * login view shows. Returns the connection state.
     */
    public boolean refreshUI() {
        boolean isConnected = TCommUtil.checkNetWorkConnection(mActivity);
        if (isConnected) {
            if (UserManager.getInstance().isLoginSuccess()) {
                loginView.setVisibility(View.GONE);
                listHeadView.setVisibility(View.VISIBLE);
            } else {
                loginView.setVisibility(View.VISIBLE);
                listHeadView.setVisibility(View.GONE);
            }
        } else {
            loginView.setVisibility(View.VISIBLE);
            listHeadView.setVisibility(View.GONE);
        }
        return isConnected;
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before onCreateView, when the views and listeners are still
        // null.
        if (!isCompleteInit) {
            
            return;
        }
        if (getUserVisibleHint() && UserManager.getInstance().isLoginSuccess()) {
            requestAllUserInfo();
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // lastItem equals count when the footer row is visible; see onScroll. A nonzero cursor
        // means more pages exist, so it shows the spinner and posts a load; a zero cursor shows
        // the no-data text without a spinner.
        if (lastItem == count && scrollState == SCROLL_STATE_IDLE) {
            if (UserManager.getInstance().cursor != 0) {
                moreView.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
                hintimgLayout.setVisibility(View.GONE);
                loadText.setText(R.string.loading_data);
                mHandler.sendEmptyMessage(0);

            } else {

                moreView.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                hintimgLayout.setVisibility(View.GONE);
                loadText.setText(R.string.nodata);

            }
        }

    }
    
    /**
     * Cancels any outstanding UserManager request, then fetches the page at UserManager's current
     * cursor for this uid. The empty-hint layout stays visible only when the adapter ends up with
     * no rows.
     */
    private void loadMoreData() {
        UserManager.getInstance().cancelRequest();
        UserManager.getInstance().requsetMyAlbumls(uid, new UserManager.requestUserAlbumsCallback() {

            @Override
            public void requestCompleted(ArrayList<ProfileAblumInfoList> items, int isMe) {
                if (items != null) {
                    listAdapter.notifyDataSetChanged();
                    listAdapter.setDataItems(items);
                    listAdapter.setIsMe(isMe);
                }
                moreView.setVisibility(View.GONE);
                count = listAdapter.getCount();
                hintimgLayout.setVisibility(View.VISIBLE);
                if (count > 0) {
                    hintimgLayout.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The extra minus one accounts for the header. With a header, 10 albums and a footer (12
        // rows) scrolled to the bottom, first is 5 and visible is 7, so lastItem = 5 + 7 - 2 = 10,
        // which equals count.
        lastItem = firstVisibleItem + visibleItemCount - 2;
    }

    /**
     * An empty list shows the no-content image: the Chinese drawable for simplified or traditional
     * Chinese, otherwise the English one. Any other count hides the image and its layout.
     */
    private void noDataHint(int count) {
        if (count == 0) {

            if (TCommUtil.WTIsSimpleChinese()) {
                hintimgLayout.setVisibility(View.VISIBLE);
                hintImg.setImageResource(R.drawable.nocontents_friendslistcn);
            } else if (TCommUtil.WTIsTraditionalChinese()) {
                hintimgLayout.setVisibility(View.VISIBLE);
                hintImg.setImageResource(R.drawable.nocontents_friendslistcn);
            } else {
                hintimgLayout.setVisibility(View.VISIBLE);
                hintImg.setImageResource(R.drawable.nocontents_friendslisten);
            }

            hintImg.setVisibility(View.VISIBLE);
            hintimgLayout.setVisibility(View.VISIBLE);
        } else {
            hintImg.setVisibility(View.GONE);
            hintimgLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Only valid after onCreateView has set topBar.
     */
    public void setHideTopBar() {
        topBar.setVisibility(View.GONE);
    }


  //下载相册资源文件
    private void downloadInfo(BTAlbumModel resInfo) {
        // After the zip finishes, any existing record for the album id is deleted before the new
        // info is registered and saved, so the album is not stored twice. The edit data is then
        // requested. A failed download dismisses the loading dialog; progress is only logged.
        if (resInfo != null) {
            TAblumDownloadManager.instance().downloadAblumZipFileByInfo(resInfo, new TAblumDownloadManager.TAblumDownloadManagerLisener() {

                @Override
                public void downloadStart(BTAlbumModel downinfo) {

                }

                public void downloadProgress(BTAlbumModel downinfo, float progress) {

                    Log.v(TAG, "ProfileFragmentdownloadProgress progress:" + progress);

                }

                public void downloadFinished(BTAlbumModel downinfo) {
                    Log.v(TAG, "ProfileFragmentdownloadFinished");

                    TAblumManager.instance().deleteAlbumById(downinfo.albumId);
                    TAblumManager.instance().didAlbumInfoDownloadFinished(downinfo);

                    TAblumManager.instance().saveAblumStylesToDataFile();

                    requestEditAlbum(contentid);
                }

                public void downloadFailed(BTAlbumModel downinfo) {

                    Log.v(TAG, "ProfileFragmentdownloadFailed");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                }
            });
        }
    }
    
    /**
     * One listener instance is shared by every image download in the current edit.
     */
    private TRecoverDataDownloadManager.TRecoverDataDownloadManagerLisener downloadListener;
    private String swapPath;

    /**
     * Clears and recreates the swap folder, starts one download per imageInfo entry, then polls
     * every 500 ms after a 500 ms delay. A failure dismisses the dialog and stops polling. When
     * processCount reaches totalCount, it also opens the editor on the UI thread. With no queued
     * images, both counters are 0, so the first poll opens the editor at once.
     */
    private void downloadImageData() {
        swapPath = createSwapPath();
        s_instance.downloadListener = new TRecoverDataDownloadManager.TRecoverDataDownloadManagerLisener() {

            @Override
            public void downloadStart() {

            }

            @Override
            public void downloadFinished() {
                s_instance.processCount++;
            }

            @Override
            public void downloadProgress() {
                // Percentage of finished files: 3 of 4 done gives (3 * 1.0 / 4) * 100 = 75.
                int process = (int) ((s_instance.processCount * 1.0 / s_instance.totalCount) * 100);
                if (builder!= null) {
                    builder.setProgress(process);
                }
            }

            @Override
            public void downloadFailed() {
                s_instance.isFailed = true;
                
            }

        };
        for (int i = 0; i < s_instance.imageInfo.size(); i++) {
            JSONObject params = imageInfo.get(i);
            try {
                TRecoverDataDownloadManager.instance().downloadImageFile(params.getString("url"), params
                        .getJSONObject("object"), swapPath, s_instance.downloadListener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        timer = new Timer();
        // 定时检查下载是否失败或全部完成
        checktask = new TimerTask() {
            @Override
            public void run() {
                
                if (s_instance.isFailed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    s_instance.checktask.cancel();
                    s_instance.timer.cancel();
                }
                
                if (s_instance.totalCount == s_instance.processCount) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    s_instance.checktask.cancel();
                    s_instance.timer.cancel();
                    s_instance.mActivity.runOnUiThread(new Runnable() {
                        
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

    /**
     * Builds the editor intent from the parsed album JSON (name, id, layerType as albumType and
     * the music fields) plus the shared edit state, with both recover and edit-again flags set.
     * Any missing key throws JSONException, which is only logged, so no activity starts.
     */
    private void openJSEnvActivity() {
        try {
            Intent intent = null;
            JSONObject musicInfo = infos.getJSONObject("music");
            intent = new Intent(mActivity, JSEnvActivity.class);
            intent.putExtra("albumName", infos.getString("albumName"));
            intent.putExtra("albumId", infos.getString("albumId"));
            intent.putExtra("albumType", infos.getString("layerType"));
            intent.putExtra("musicId", musicInfo.getString("musicId"));
            intent.putExtra("musicName", musicInfo.getString("fileName"));
            intent.putExtra("isMusicNative", musicInfo.getString("isNative"));
            intent.putExtra("musicUrl", musicInfo.getString("musicUrl"));
            intent.putExtra("contentid", s_instance.contentid);
            intent.putExtra("shareTitle", s_instance.shareTitle);
            intent.putExtra("isPublic", s_instance.isPublic);
            intent.putExtra("configs", infos.toString());
            intent.putExtra("isRecoverData", true);
            intent.putExtra("isEditAgain", true);
            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns <files dir>/swap as an empty, freshly created folder, deleting any earlier
     * contents first.
     */
    private String createSwapPath() {
        String swapPath = s_instance.mActivity.getFilesDir() + "/swap";
        File swapDir = new File(swapPath);
        if (swapDir.exists()) {
            FileUtil.DeleteFolder(swapPath);
        }
        swapDir.mkdirs();
        return swapPath;
    }
}

/*
 * Shows one content page in a full-screen WebView with a like and comment bar over it, an author
 * header, and a JavaScript bridge that the page reaches as "Android". onCreate copies the
 * launching Intent's extras into fields and picks a layout from the landscape flag. It then calls
 * initWebView to configure the WebView and initView to bind the views, load the URL and fetch the
 * like and comment counts through CommendManager. Like state is held in isLiked and
 * currentLikeNum: requestLikeNum flips both locally before sending its request, and
 * requestJSWebAblumInfo overwrites them with server values. Back navigation steps through WebView
 * history and then loads about:blank, and the page-finished callback for that URL closes the
 * activity.
 */
package com.brinedor.instapage.jscode;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.instapage.CommendActivity;
import com.brinedor.instapage.Constants;
import com.brinedor.instapage.FullscreenActivity;
import com.brinedor.instapage.ProfileActivity;
import com.brinedor.instapage.R;
import com.brinedor.instapage.ShareActivity;
import com.brinedor.instapage.Utils.FDeviceInfos;
import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.Utils.TimeUtil;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.brinedor.instapage.profile.BTUserInfo;
import com.brinedor.instapage.profile.ProfileFragment;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.view.CircleImageView;
import com.brinedor.instapage.view.JsWebGestureDetector;
import com.brinedor.instapage.view.JsWebIntercept;
import com.brinedor.instapage.view.PopWindowDialog;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
public class JsWebActivity extends FullscreenActivity {

    // Log tag, used both as the tag and as a prefix inside some messages.
    private static final String TAG = "CommonWebActivity";
    // Keys of the Intent extras that onCreate reads; POST_LILES and REPLY_NUM also serve as the
    // type selector passed to setData.
    public static final String URL = "URL";
    public static final String TITLE = "TITLE";
    public static final String CONMTENT_ID="COMMTENT_ID";
    public static final String ALBUM_ID="ALBUM_ID";
    public static final String USER_INFO="USER_INFO";
    public static final String TIME="TIME";
    public static final String POST_LILES="POST_LILES";
    public static final String REPLY_NUM="REPLY_NUM";
    public static final String IS_LIKED="IS_LIKED";
    public static final String IS_LANDSCAPE="IS_LANDSCAPE";
    public static final String JSON_STRING="JSON_STRING";



    private RelativeLayout likeCommendRelat,imgBtn;
    private CircleImageView imagUser;
    private TextView ablumName;
    private TextView uname;
    private TextView updateTimeText;
    private ImageView heartImg,commendImg;
    private TextView commendNumTv,likeNumTv;
    private ImageView unLike;
    private FragmentManager fragmentManager;
    private ProgressBar progressBar;
    private ProfileFragment profileFragment;
    private JsWebIntercept interceptFrame;
    private FrameLayout btnMore;
    // Set to this in onCreate and used as the Context for CommendManager, dialogs, toasts and the
    // WebViewClient's finish call.
    private JsWebActivity s_instance;
    private PopWindowDialog dialog;
    private PopWindowDialog.ButtonListener buttonListener;
    private JsWebGestureDetector.InterceptListener interceptListener;
    private BTUserInfo userInfo;
    private String title = "";
    private String url = "";
    private String contentid = "";
    private String iconUrl = "";
    private String albumid;
    private String updateTime;
    // Lets the first onResume play the title animation instead of refetching, because initView has
    // already requested the album info by then.
    private boolean isFirst = true;
    private FrameLayout likeNumFrame,commendNumFrame;
    // 1 means the current user likes the content and 0 means not; requestLikeNum flips it, and
    // server data sets it when the value is all digits.
    private int isLiked = 0;
    // Like count last parsed from the server; currentLikeNum starts from it and then moves by one
    // on each local toggle.
    private int likeNum=0;
    // Comment count from the server, shown in commendNumTv and hidden when zero or below.
    private int replyCountNum = 0;
    // Like count on screen; setData resets it to the server value and likeNumChange adds or
    // subtracts one.
    private int currentLikeNum=0;
    // Only the exact string "0" selects activity_common_webview; any other value, including a
    // missing extra (null), selects the film layout.
    private String isLandscape;
    public WebView webView = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // s_instance must be assigned before it is handed to CommendManager on the next line.
        s_instance = this;
        CommendManager.getInstance().setContext(s_instance);
        // Each extra is read only when present, so a missing one keeps the field's initial value,
        // e.g. title stays "" and albumid stays null.
        if (this.getIntent() != null) {
            if (this.getIntent().hasExtra(URL)) {
                url =getIntent().getStringExtra(URL);
            }
            if (this.getIntent().hasExtra(TITLE)) {
                title = getIntent().getStringExtra(TITLE);
            }

            if (this.getIntent().hasExtra(CONMTENT_ID)) {
                contentid = getIntent().getStringExtra(CONMTENT_ID);

            }
            if (this.getIntent().hasExtra("iconUrl")) {
                iconUrl = getIntent().getStringExtra("iconUrl");

            }
            if (this.getIntent().hasExtra(ALBUM_ID)) {

                albumid = getIntent().getStringExtra(ALBUM_ID);

            }
            if (this.getIntent().hasExtra(USER_INFO)) {

               userInfo= (BTUserInfo) getIntent().getSerializableExtra(USER_INFO);

            }
            if (this.getIntent().hasExtra(TIME)) {

                updateTime = getIntent().getStringExtra(TIME);

            }
            if (this.getIntent().hasExtra(IS_LANDSCAPE)) {

                isLandscape = getIntent().getStringExtra(IS_LANDSCAPE);

            }

        }
        // The constant comes first in equals, so a null isLandscape selects the film layout
        // without throwing.
        if ("0".equals(isLandscape)) {
            setContentView(R.layout.activity_common_webview);
        }else{
            setContentView(R.layout.activity_common_webview_film);
        }


        // disPlayloginUI later uses this manager to add the login fragment.
        fragmentManager = getSupportFragmentManager();
        // initWebView must run before initView, because initView loads the URL into webView and
        // binds views that the WebView clients animate.
        initWebView();
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the like and comment buttons, which were disabled when a logged-out tap
        // opened the login UI.
        setBtnEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Calls g_playMusic defined by the loaded page; onPause calls the matching g_stopMusic.
        webView.loadUrl("javascript:g_playMusic()");
        // Later resumes, e.g. coming back from CommendActivity, refetch the counts so comments or
        // likes added elsewhere show up.
        if (isFirst) {
            isFirst = false;
            playTitleAnimation(JsWebActivity.this, R.anim.push_top_bottom_view);
        } else {
            requestJSWebAblumInfo();
        }
    }

    /**
     *
     * 获取网络数据
     */

    public void requestJSWebAblumInfo(){
        // The callback updates the counts and like icon from the server response for contentid; a
        // null response leaves the screen unchanged.
        CommendManager.getInstance().requestJSWebAblumInfo(contentid, new AsyncHttpRequestCallBack.JSWebAblumInfoCall() {
            @Override
            public void jsWebAblumInfoCall(JSWebAblumInfo jsinfo) {
                if (jsinfo!=null){
                    setData(jsinfo.dataInfo.postLikes,JsWebActivity.POST_LILES);
                    setData(jsinfo.dataInfo.postComments,JsWebActivity.REPLY_NUM);

                    // The liked icon is shown only for the exact string "1"; any other value shows
                    // the unliked icon.
                    if ("1".equals(jsinfo.isLiked)){
                        unLike.setImageResource(R.drawable.btn_like_web);
                    }else{
                        unLike.setImageResource(R.drawable.btn_unlike_web);
                    }
                    // The "\D+" search finds any non-digit character, so isLiked is only replaced
                    // when the string is all digits, e.g. "1" sets 1 and "true" leaves the
                    // previous value.
                    String rex="\\D+";
                    Pattern p = Pattern.compile(rex);
                    Matcher m = p.matcher(jsinfo.isLiked);
                    if (!m.find()){
                        isLiked=Integer.valueOf(jsinfo.isLiked);
                    }


                }

            }
        });

    }
    // Flips the like state locally before the request, e.g. isLiked 0 with 5 likes becomes isLiked
    // 1 with 6 likes on screen at once.
    public void requestLikeNum() {

        if (isLiked == 1) {
            isLiked = 0;
            unLike.setImageResource(R.drawable.btn_unlike_web);
        } else {
            isLiked = 1;
            unLike.setImageResource(R.drawable.btn_like_web);
        }
        likeNumChange(isLiked);

        // The callback body is empty, so the local toggle stays in place whatever the request
        // returns.
        CommendManager.getInstance().sendLikeRequest(isLiked, contentid, new AsyncHttpRequestCallBack.BooleanCallBack() {
            @Override
            public void requestCompleted(boolean isSuccess, RequestHandle requestHandle) {

            }
        });
    }
    // Parses a digit-only count into the like or comment fields according to type, e.g. "12" with
    // POST_LILES sets likeNum and currentLikeNum to 12 and shows "12".
    public  void setData(String data, String type) {
        // An empty string is skipped entirely, so the previous counts remain on screen.
        if (data.length() > 0) {
            String rex="\\D+";
            Pattern p = Pattern.compile(rex);
            Matcher m = p.matcher(data);

            // A string that holds any non-digit character, e.g. "1a", is logged and ignored, and
            // the fields keep their earlier values.
            if (m.find()){
                Log.e(TAG,TAG+":::LIKE_NUM::::格式错误");
            }else{
                if (type.equals(POST_LILES)) {
                    likeNum=Integer.parseInt(data);
                    currentLikeNum=likeNum;
                    // A count of zero or less hides the whole like badge instead of showing "0".
                    hideView(likeNumFrame,currentLikeNum);

                    // String.valueOf of an int is never empty, so the number itself is always what
                    // gets shown.
                    likeNumTv.setText(!TextUtils.isEmpty(String.valueOf(currentLikeNum))?String.valueOf(currentLikeNum):"0");

                } else if (type.equals(REPLY_NUM)) {
                    replyCountNum=Integer.parseInt(data);
                    hideView(commendNumFrame,replyCountNum);
                    commendNumTv.setText(!TextUtils.isEmpty(String.valueOf(replyCountNum))?String.valueOf(replyCountNum):"0");

                }
            }

        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webview);
        webView.requestFocus();
        WebSettings settings = webView.getSettings();
        // Wide viewport with overview mode fits the page to the screen width, and zoom stays off
        // so gestures reach the intercept layer.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets the page start audio without a tap, which the g_playMusic call in onResume
            // relies on; this setting exists only from API 17 on.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        String ua = settings.getUserAgentString();
        // Appends an app marker and the app version to the default user agent, so server pages can
        // detect that they run inside this app.
        settings.setUserAgentString(ua + " brinedor/mypage/" + FDeviceInfos.getAppVer(getApplicationContext()));


        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());
        JavaScriptInterface jsInterface = new JavaScriptInterface(this);

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes JavaScriptInterface to page scripts as window.Android; on API 17 and above only
        // its @JavascriptInterface methods can be called.
        webView.addJavascriptInterface(jsInterface, "Android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is turned on only when the app is built as debuggable.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

    }

    private void initView() {

        interceptFrame= (JsWebIntercept) findViewById(R.id.intercept_layout);
        // Single and double taps on the page come through the intercept layout to the cached
        // listener built by initInterceptListener.
        interceptFrame.createGesture(initInterceptListener());
        heartImg= (ImageView) findViewById(R.id.gr_heart);
        progressBar = (ProgressBar) findViewById(R.id.ss_htmlprogessbar);
        // Stays visible until MyWebChromeClient reports 100 percent progress.
        progressBar.setVisibility(View.VISIBLE);
        commendNumFrame=(FrameLayout)findViewById(R.id.text_commend_layout);
        commendNumTv= (TextView) findViewById(R.id.text_commend_num);
        commendImg=(ImageView)findViewById(R.id.commend_img);
        likeCommendRelat = (RelativeLayout) findViewById(R.id.like_commend_layout);
        likeNumFrame= (FrameLayout) findViewById(R.id.text_like_layout);
        likeNumTv= (TextView) findViewById(R.id.text_like_num);
        unLike = (ImageView) findViewById(R.id.btn_unlike);
        unLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-out tap opens the login fragment and disables both buttons until the
                // login listener turns them back on.
                if (UserManager.getInstance().isLoginSuccess()) {
                    requestLikeNum();
                } else {
                   disPlayloginUI();
                    setBtnEnabled(false);
                }
            }
        });
        commendImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserManager.getInstance().isLoginSuccess()) {
                    Intent intent = new Intent(JsWebActivity.this, CommendActivity.class);
                    // Content id is passed to CommendActivity under its own key, "COnMTENT_ID".
                    intent.putExtra("COnMTENT_ID", contentid);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                } else {
                    setBtnEnabled(false);
                    disPlayloginUI();

                }
            }
        });

        // Nothing is loaded when no URL extra was given, so the page stays empty.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        Button btnBack = (Button) findViewById(R.id.btn_cancel);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the on-screen back button through onBackPressed, so it walks history
                // before closing.
                onBackPressed();
            }
        });
         btnMore = (FrameLayout) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap, while its button listener is created once and
                // reused.
                PopWindowDialog.Builder builder=new PopWindowDialog.Builder(s_instance);
                 builder.setButtonAtrr(s_instance.getResources().getText(R.string.share).toString(),
                         s_instance.getResources().getText(R.string.report).toString());
                builder.setListener(initButtonListener());
                dialog=builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
        imgBtn= (RelativeLayout) findViewById(R.id.img_btn);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The author's profile opens only when the author is not the logged-in user; a
                // null userInfo does nothing.
                if (userInfo!=null){

                    String uid=userInfo.uid;
                    if (!uid.equals(UserManager.getInstance().getUserId())){
                        Intent it = new Intent(JsWebActivity.this, ProfileActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("UID", uid);
                        it.putExtra("bundle", bundle);
                        startActivity(it);
                        overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                    }
                }

            }
        });
        imagUser= (CircleImageView) findViewById(R.id.img_user);
        // userInfo is read here with no null check, so the Intent must carry USER_INFO.
        ImageLoader.getInstance().displayImage(userInfo.icon,imagUser,ReadOptions.getListOptions(R.drawable.gr_default_profile),null,null);
        uname= (TextView) findViewById(R.id.uname);
        uname.setText(userInfo.uname);
        ablumName= (TextView) findViewById(R.id.ablum_name);
        ablumName.setText(title);
        updateTimeText= (TextView) findViewById(R.id.update_time);
        updateTimeText.setText(TimeUtil.revertTime(this,updateTime));

        loginListener();
        // First fetch of the like and comment counts; onResume skips its own fetch the first time
        // because of this call.
        requestJSWebAblumInfo();

    }

    // A new listener is built on each call: a successful login re-enables the buttons and
    // refetches so isLiked reflects that user, and backing out only re-enables them.
    public ProfileFragment.LoginSuccessListener loginListener(){
        ProfileFragment.LoginSuccessListener listener = new  ProfileFragment.LoginSuccessListener() {
            @Override
           public void loginSuccessCall() {
                setBtnEnabled(true);
                requestJSWebAblumInfo();

           }

           @Override
            public  void  backCallListener(){
             setBtnEnabled(true);
           }
      };
        return listener;
    }

    /*
    * 封装单击、双击手势监听的内部类接口实现
    * 1、单击屏幕显示或隐藏评论、喜欢条
    * 2、双击屏幕切换喜欢并显示评论、喜欢条
    * */
    public JsWebGestureDetector.InterceptListener initInterceptListener(){
        // Built once and cached, so every call returns the same listener instance.
        if (interceptListener==null){
            interceptListener=new JsWebGestureDetector.InterceptListener() {

                    @Override
                    public void onSingleTapConfirmed() {
                            // A single tap fades the bar out or in; the true flag then toggles its
                            // visibility when the 300 ms fade ends.
                            if (likeCommendRelat.getVisibility() == View.VISIBLE) {
                                playCommendAnimation(likeCommendRelat, 1.0f, 0.0f, true);
                            } else {
                                playCommendAnimation(likeCommendRelat, 0.0f, 1.0f, true);
                            }
                    }

                    @Override
                    public void onDoubleTap() {

                        if (UserManager.getInstance().isLoginSuccess()) {
                            // The heart animation plays only when the tap turns a like on, because
                            // requestLikeNum below flips the state, so a double tap on liked
                            // content unlikes it.
                            if (isLiked==0) {
                                heartImg.setVisibility(View.VISIBLE);
                                Animation animation = getAnimation(R.anim.push_heart_scale);
                                heartImg.startAnimation(animation);
                            }
                            // Fades a hidden bar back in, so the changed like count can be seen.
                            if (likeCommendRelat.getVisibility()==View.INVISIBLE) {
                                playCommendAnimation(likeCommendRelat, 0.0f, 1.0f, true);

                            }
                            requestLikeNum();
                        }
                    }


            };
        }
        return interceptListener;
    }
    public PopWindowDialog.ButtonListener initButtonListener(){

     // Built once and cached; the dialog is dismissed before the chosen action runs.
     if (buttonListener==null){
         buttonListener=new PopWindowDialog.ButtonListener() {
             @Override
             public void listenrCall(int type,Dialog dialog) {
                 if (dialog!=null){
                     dialog.dismiss();
                 }
                 // Type 1 is the first button given to setButtonAtrr (share) and type 2 is the
                 // second (report).
                 if (1 == type) {
                     onShareButtonClicked();
                 }else
                 if (2 == type){
                     onReportAlbumClicked();
                 }

             }
         };
     }
        return buttonListener;
    }
    private void onReportAlbumClicked() {
        // A logged-out report opens the login UI but, unlike the like and comment buttons, leaves
        // the buttons enabled.
        if (UserManager.getInstance().isLoginSuccess()) {
            CommendManager.getInstance().reportCommend(contentid, new AsyncHttpRequestCallBack.ReportItemCall() {
                @Override
                public void reportItemCall(Boolean isSuccess) {
                    // A toast appears only on success; a failed report shows nothing.
                    if (isSuccess)
                        Toast.makeText
                                (s_instance, R.string.report_success, Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            disPlayloginUI();
        }
    }
    private void onShareButtonClicked() {
        // Shares the page URL, its title and the icon URL taken from the launching Intent, tagged
        // with share type "web".
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("iconUrl", iconUrl);
        intent.putExtra("url", url);
        intent.putExtra("shareTitle", title);
        intent.putExtra("shareType", "web");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    @Override
    public void onDestroy() {
       try {
           // The clients are detached before destroy so no later page or progress callbacks reach
           // this activity.
           webView.setWebChromeClient(null);
           webView.setWebViewClient(null);
           webView.removeAllViews();
           webView.destroyDrawingCache();
           webView.clearHistory();
           webView.destroy();
           webView = null;
           super.onDestroy();
       }catch (Exception e){
       }
    }



    @Override
    public void onBackPressed() {
        // History is walked first; with none left, the about:blank load makes onPageFinished close
        // the activity, because super.onBackPressed is never called.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.loadUrl("about:blank");
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.v(TAG, "CommonWebActivity MyWebViewClient onProgressChanged newProgress: " + newProgress);
            // The bar tracks load progress from 0 to 100.
            getProgressBar().setProgress(newProgress);
            // At 100 the progress bar disappears and, after a 2000 ms delay, the like and comment
            // bar fades out and becomes invisible.
            if (newProgress == 100) {
                getProgressBar().setVisibility(View.GONE);

                //延迟隐藏动画
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playCommendAnimation(likeCommendRelat, 1.0f, 0.0f, true);
                    }
                }, 2000);

            }

        }
    }

    private class MyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // the page's bridge ("Android") is for the app's own server pages: navigation elsewhere is not loaded
            return !url.startsWith(Constants.SERVER) || super.shouldOverrideUrlLoading(view, url);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.v(TAG, "CommonWebActivityonPageFinished " + url);

            // about:blank is the marker loaded by onBackPressed once history is empty; seeing it
            // finish closes the activity with a slide-out animation.
            if (url.equalsIgnoreCase("about:blank")) {

                s_instance.runOnUiThread(new Runnable() {
                    public void run() {
                        s_instance.finish();
                        s_instance.overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
                    }
                });

            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v(TAG, "CommonWebActivity MyWebViewClient onPageStarted url: " + url);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            Log.v(TAG, "CommonWebActivity MyWebViewClient onReceivedError url: " + failingUrl);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
    public void hideView(View v,int count){
        // Zero or negative counts hide the view with INVISIBLE, which keeps its layout space so
        // the bar does not shift.
        if (count<=0){
            v.setVisibility(View.INVISIBLE);
        }else{
            v.setVisibility(View.VISIBLE);
        }
    }
    public void likeNumChange(int isLike){
        // Moves the displayed count by one in the toggle's direction, e.g. 1 becomes 0 on an
        // unlike, which also hides the badge.
        if (isLike==1){
            currentLikeNum++;
        }else{
            currentLikeNum--;
        }
        likeNumTv.setText(String.valueOf(currentLikeNum));
        hideView(likeNumFrame,currentLikeNum);

    }
    public void disPlayloginUI(){
        // Each call adds a new ProfileFragment over R.id.content with login type "LOGINTYPE_LIKE"
        // and a fresh login listener.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.hold);
        Bundle bundle = new Bundle();
        bundle.putString("LOGIN_TYPE", "LOGINTYPE_LIKE");
        profileFragment = ProfileFragment.getInstance(bundle);
        profileFragment.setLoginCallListener(loginListener());
        transaction.add(R.id.content, profileFragment);
        transaction.show(profileFragment);
        transaction.commit();
    }
    /**
     *此类用于js与界面通信的操作实现
     *
     **/
    public class JavaScriptInterface {
        /**
         * Page scripts call these methods off the UI thread, so each method that touches views
         * posts its work through runOnUiThread.
         */
        private JsWebActivity activity;
        public JavaScriptInterface(JsWebActivity activiy) {
            this.activity = activiy;
        }


        @JavascriptInterface
        public void app_hideTitle() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Slides the header out using push_bottom_top_view; fillAfter keeps it in its
                    // end position.
                    playTitleAnimation(JavaScriptInterface.this.activity, R.anim.push_bottom_top_view);

                }
            });

        }

        @JavascriptInterface
        public void app_showTitle() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playTitleAnimation(JavaScriptInterface.this.activity, R.anim.push_top_bottom_view);
                }
            });

        }

        @JavascriptInterface
        public void app_showCommentLabel() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes false so only the alpha changes; the bar's visibility flag is not
                    // toggled.
                    playCommendAnimation(likeCommendRelat, 0.0f, 1.0f, false);
                }
            });


        }

        @JavascriptInterface
        public void app_hideCommentLabel() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playCommendAnimation(likeCommendRelat, 1.0f, 0.0f, false);
                }
            });
        }
        @JavascriptInterface
        public void app_openProfile() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the header tap, this opens the profile even when the author is the
                    // logged-in user.
                    if (userInfo!=null){
                        String uid=userInfo.uid;
                        Intent it = new Intent(JsWebActivity.this, ProfileActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("UID", uid);
                        it.putExtra("bundle", bundle);
                        startActivity(it);
                        overridePendingTransition(R.anim.push_left_in, R.anim.hold);
                    }

                }
            });

        }

        @JavascriptInterface
        public boolean app_isLogin(String callbackFunction) {
           // Returns the login state synchronously to the calling script as a boolean.
           return UserManager.getInstance().isLoginSuccess();
        }
        @JavascriptInterface
        public String app_getUserInfo(String callbackFunction) {
            // Wraps the author object under the key "userinfo" and returns the JSON text to the
            // script.
            BTUserInfo msg = activity.userInfo;
          JSONObject msgJson = new JSONObject();
           try {
                msgJson.put("userinfo",msg);
          } catch (JSONException e) {
               e.printStackTrace();
          }
               return msgJson.toString();
        }
        @JavascriptInterface
        public boolean app_isMe(String callbackFunction) {
            boolean msg = false;
            // True only when a user is logged in and the author's uid matches that user's id,
            // ignoring case.
            String userId=activity.userInfo.uid;
            if ( UserManager.getInstance().isLoginSuccess()&&
                    userId.equalsIgnoreCase(UserManager.getInstance().getUserId())) {
                msg = true;
            }

            return msg;
        }

    }

    /**
     * 隐藏/显示评论喜欢条的渐变动画
     * @param view
     * @param fromAlpha
     * @param toAlpha
     * @param isHideView
     */
    public void playCommendAnimation(View view,float fromAlpha,float toAlpha,final boolean isHideView){

        // Fades the view's alpha over 300 ms; when isHideView is true, the end of the fade flips
        // the view's visibility.
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", fromAlpha,toAlpha);
        oa.setDuration(300);
        oa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
              if (isHideView){
                  hideCommendView();
              }

            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        oa.start();
    }

    /**
     * 隐藏/显示评论条
     */
    public void hideCommendView(){
        // Flips the bar between VISIBLE and INVISIBLE based on its current state, not on the alpha
        // that was animated; GONE also becomes VISIBLE.
        if (likeCommendRelat.getVisibility() == View.VISIBLE) {
            likeCommendRelat.setVisibility(View.INVISIBLE);
        } else {
            likeCommendRelat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏/显示 标题的上下渐变动画
     * @param activity
     * @param xml
     */
    public  void playTitleAnimation(JsWebActivity activity, int xml){
        Animation animation = getAnimation(xml);
        // Animates the header block R.id.ablum_message; show and hide differ only in the animation
        // resource passed in.
        activity.findViewById(R.id.ablum_message).startAnimation(animation);
    }

    /**
     * 加载动画并保持结束状态
     * @param xml
     * @return
     */
    public Animation getAnimation(int xml){

        Animation mAnimation = AnimationUtils.loadAnimation(this, xml);
        // fillAfter keeps the view at the animation's end state, so a title slid out stays out
        // until another animation moves it back.
        mAnimation.setFillAfter(true);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return mAnimation;
    }
    public void setBtnEnabled(boolean enabled){
        // Enables or disables the comment and like buttons together.
        commendImg.setEnabled(enabled);
        unLike.setEnabled(enabled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the screen sleep again and stops page audio through g_stopMusic, undoing what
        // onResume turned on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView.loadUrl("javascript:g_stopMusic()");
    }
}

/*
 * Hosts a script-driven photo album editor: the activity loads the JS/picStory project, adds a
 * native title bar, and offers static methods that reach the live instance through s_instance and
 * switch to the UI thread to open photo, template, music and publish screens, show loading and
 * keyboard dialogs, crop images and control background music. Results from those screens come back
 * through onActivityResult, which keys on the result code and stores the payload in mImagePaths
 * and filterType; onResume later forwards it on the GL thread to the matching g_func script
 * callback. The back and share buttons start disabled by enterPreview in onCreate and are enabled
 * by exitPreview at the end of onReady, which also restores music data for re-edited or recovered
 * albums. Recover data, the global page id and the processed flag are kept in shared preferences.
 */
package com.brinedor.instapage.jscode;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brinedor.instapage.PublishActivity;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.common.SharedPreferencesUitl;
import com.brinedor.instapage.music.MusicListActivity;
import com.brinedor.instapage.music.TMusicPlayManager;
import com.brinedor.instapage.photoselector.NativePhotoSelectorActivity;
import com.brinedor.instapage.photoselector.SinglePhotoSelectorActivity;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.template.TemplateListActivity;
import com.brinedor.instapage.view.CustomStyleDialog;
import com.brinedor.instapage.view.KeyBoardDialog;
import com.brinedor.instapage.view.ProgressHUD;
import com.brinedor.instapage.view.SAutoBgButton;
import com.brinedor.json.JsonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.JSUtility;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *创建JSCode环境
 *设定应用程序名字
 *加载AppJS
 */
public class JSEnvActivity extends AppActivity {

    static String TAG = "JSEnvActivity_TAG";
    /**
     * Set in onCreate. The static methods that touch views, fields or dialogs all go through it,
     * so they need an activity that has already been created, and each new instance replaces the
     * previous one.
     */
    public static JSEnvActivity s_instance = null;
    public static final String ABLUMINFO = "ABLUMINFO";
    public static final String FACEBOOKPACKAGENAME = "com.facebook.katana";

    String FH5ADDATA = "FH5ADDATA";
    public static String fH5ZipUrlString = "fH5ZipUrlString" ;
    public static String fH5Version = "fH5Version" ;
    public static String fH5LastTime = "fH5LastTime" ;
    public static String KH5ADRootFolder = "KH5ADRootFolder";
    /**
     * The 29xx and 20xx values serve as request codes for startActivityForResult and, in
     * onActivityResult, as the result codes that tell which kind of payload a returning screen
     * carries.
     */
    public static final int FOpenTemplateSelectCode = 2931; // 启动TemplateListActivity
    public static final int FOpenMusicSelectCode = 2932; // 启动MusicListActivity
    public static final int FOpenSinglePhotoSelectCode = 2933; // 单张图片
    public static final int FOpenMultyPhotoSelectCode = 2934; // 多张图片
    public static final int FSwitchTemplateCode = 2930;
    /**
     * Request code shared by every photo selector launch in this class. The result code that comes
     * back, not this value, decides which branch of onActivityResult handles the data.
     */
    public static final int FOpenPhotoSelector = 2944;
    public static final int FOpenNormalMultyPhotoSelectCode = 2945; // 普通多张图片
    public static final int FOpenShareActivityCode = 2029; // 启动发布
    public static final int FSelectedMusic = 2028;
    public static final int FExit = 2027;

    private String shareTitle;
    private String albumName;
    private String albumType;
    private String albumId;
    private String musicId;
    private String musicName;
    private String musicUrl;
    private String isPublic;
    private String curShareImage;
    private ArrayList<String> saveDataList;
    private String contentid;
    private String configs; // 重新编辑参数
    private String mImagePaths;
    public int filterType;
    private Bundle curBundle;
    private ProgressHUD hud;
    private TextView loadTextView;
    private AnimationDrawable animation;
    private ImageView loadingView;
    private SAutoBgButton btnBack,btnBackGray;
    private TextView btnShare;
    private ProgressDialog processDlg;
    private ImageView bgView;
    private  String md5Key;
    private SharedPreferences sf ;
    /**
     * True when an earlier session is being restored. onAppInit then skips opening the photo
     * selector, and onReady replays the intent's music fields to the script.
     */
    private boolean isRecoverData = false;
    /**
     * onReady clears this after the re-edit data has been loaded, so that work runs only once.
     */
    private boolean isEditAgain = false; // 重编
    public String mZipUrl;
    /**
     * Set only by onReady after a re-edit load, and sent to PublishActivity as its isEditAgain
     * extra.
     */
    private boolean isUpdateFlag = false;
    private FrameLayout titleBar;

    /**
     * Ends this screen through directEnd when a NOTICE_HOME_EXIT broadcast arrives. It is
     * registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context cnt, Intent it) {
            directEnd();
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. The receiver has to be removed before the
        // activity is destroyed.
        unregisterReceiver(finishReceiver);
        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so that static helpers called later in this method, such as
        // enterPreview, find this instance.
        s_instance = this;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.view_ablum_nav, null);
        // The bar spans the full width at the top-bar height from resources and is added with
        // addContentView on top of the content the base activity has set up.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.activity_top_bar_height));
        titleParams.gravity = Gravity.TOP;
        addContentView(titleView, titleParams);
        titleBar = (FrameLayout) titleView.findViewById(R.id.title_bar);

        Intent intent = getIntent();
        if (intent != null) {
            albumName = (String) intent.getSerializableExtra("albumName");
            albumType = (String) intent.getSerializableExtra("albumType");
            albumId = (String) intent.getSerializableExtra("albumId");
            musicId = (String) intent.getSerializableExtra("musicId");
            musicName = (String) intent.getSerializableExtra("musicName");
            musicUrl = (String) intent.getSerializableExtra("musicUrl");
            shareTitle = (String) intent.getSerializableExtra("shareTitle");
            isPublic = (String) intent.getSerializableExtra("isPublic");
            // The isRecoverData extra is unboxed straight from a Boolean, so every caller has to
            // supply it. The re-edit extras below are read only when an isEditAgain extra is
            // present.
            isRecoverData = (Boolean) intent.getSerializableExtra("isRecoverData");

            if (getIntent().hasExtra("isEditAgain")) {
                isEditAgain = (Boolean) intent.getSerializableExtra("isEditAgain");
                contentid = (String) intent.getSerializableExtra("contentid");
                configs = (String) intent.getSerializableExtra("configs");

            }
        }

        curBundle = savedInstanceState;
        String jsPath = "JS/picStory";
        // Passes the script project path to the base activity before the views below are looked
        // up.
        setProjectName(jsPath);


        TextView tv_ablumName = (TextView) findViewById(R.id.albumName);
        tv_ablumName.setText(albumName);

        btnShare = (TextView) findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareBtnClick();
            }
        });


        // Each session starts marked as unedited, so the back button asks for confirmation while
        // this flag stays false.
        SharedPreferencesUitl.setUserDefaultBool("processed", false);

        btnBackGray = (SAutoBgButton) findViewById(R.id.btn_cancel_gray);
        btnBack = (SAutoBgButton) findViewById(R.id.btn_cancel);

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A stored false brings up the confirm dialog; true leaves at once through
                // exitActivity.
                boolean isProcessed = SharedPreferencesUitl.getUserDefaultBool("processed", false);
                if (!isProcessed) {
                    popDialog();
                } else {
                    exitActivity();
                }
            }
        });


        // onReady later calls exitPreview to enable the buttons again.
        enterPreview(); // 初始化disable状态

        registerReceiver(finishReceiver, new IntentFilter("NOTICE_HOME_EXIT"));

    }

    //通过binder取消输入法
    public void hideSoftKeyboard(View PView) {
        // A null view is ignored. Hiding uses the window token of the given view.
        if (PView != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(PView.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view at once but asks the input method to show the keyboard only after 998 ms,
     * on the Timer's own thread. The timer cancels itself after that single run, so its thread
     * ends.
     */
    public void showSoftKeyboard(final View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
                timer.cancel();
            }
        }, 998);
    }

    public void shareBtnClick() {
        // Both calls run on the GL thread in this order: the guide overlay is hidden first, then
        // the script is told that a share is starting for albumId.
        s_instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
            	s_instance.callJSGlobalFuncWithJson("g_funcHideGuiding","");
            	s_instance.callJSGlobalFuncWithJson("g_funcWillShareCallback", s_instance.albumId);
            }
        });

    }

    /**
     * Confirms leaving. The negative button, labelled ok, exits; the positive button, labelled
     * cancel, only closes the dialog. A touch outside the dialog does not close it.
     */
    public  void popDialog() {
        CustomStyleDialog.Builder builder = new CustomStyleDialog.Builder(s_instance);
        builder.setTitle("");
        builder.setMessage(R.string.is_back);
        builder.setMessageGravity(Gravity.CENTER);
        builder.setNegativeButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exitActivity();
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomStyleDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    //发布页面
    public static void openShareActivity(final String contentString, final String shareString){
        // Hands the script's content and share strings, plus the album fields, to PublishActivity.
        // isUpdateFlag goes out as isEditAgain, which tells the publish screen whether onReady
        // loaded a re-edit.
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent();
                it.setClass(s_instance, PublishActivity.class);
                it.putExtra("shareTitle", s_instance.shareTitle);
                it.putExtra("content", contentString);
                it.putExtra("share", shareString);
                it.putExtra("albumName", s_instance.albumName);
                it.putExtra("albumId", s_instance.albumId);
                it.putExtra("contentid",s_instance.contentid);
                it.putExtra("isPublic", s_instance.isPublic);
                it.putExtra("isEditAgain", s_instance.isUpdateFlag);
                s_instance.startActivityForResult(it, FOpenShareActivityCode);
                s_instance.overridePendingTransition(R.anim.push_right_in, R.anim.hold);
            }
        });
    }

    /**
     * Builder and ids of the current text-input dialog. popInputTextView replaces all three on
     * each call, and fillText reads them back.
     */
    KeyBoardDialog.Builder builder;
    int labelId;
    int pageId;

    /**
     * Reads the typed text on the calling thread, then sends it with the page and label ids from
     * the last popInputTextView to g_funcUserInputCallback on the GL thread. Example: typing Hi on
     * page 3, label 7 sends an object with inputStr Hi, labelId 7 and pageId 3.
     */
    private void fillText(){
        final JSONObject fillTextObj = new JSONObject();
        try {
            fillTextObj.put("inputStr", s_instance.builder.getEditText().getText().toString());
            fillTextObj.put("labelId", s_instance.labelId);
            fillTextObj.put("pageId", s_instance.pageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        s_instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                s_instance.callJSGlobalFuncWithJson("g_funcUserInputCallback", fillTextObj.toString());
            }
        });
    }

    /**
     * Keyboard dialog callbacks. Closing the keyboard first delivers the text and then hides the
     * input view. dismissCurrentDialog cancels and dismisses the dialog, but only while it is
     * showing.
     */
    KeyBoardDialog.EditorTextListener listener = new KeyBoardDialog.EditorTextListener() {
        @Override
        public void closeKeyBoardCall() {
            fillText(); //填充
            dissmissInputTextView();
        }

        @Override
        public void dismissCurrentDialog() {
            if (s_instance.dialog != null && s_instance.dialog.isShowing()) {
                s_instance.dialog.cancel();
                s_instance.dialog.dismiss();
            }
        }
    };
    KeyBoardDialog dialog;

    /**
     * Keeps the dialog object but clears focus, marks the builder hidden and drops the soft
     * keyboard. Nothing happens before the first popInputTextView has created a builder.
     */
    public static void dissmissInputTextView(){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(s_instance.builder != null){
                    s_instance.builder.getEditText().clearFocus(); //取消获得焦点
                    s_instance.builder.isHide(true);
                    hideKeyBoard(s_instance.builder.getEditText()); //隐藏
                }
            }
        });
    }

    /**
     * Builds a new keyboard dialog with initStr and limitedCharNum on every call. It records
     * pageId and labelId for fillText before showing the dialog.
     */
    public static void popInputTextView(final String initStr, final int limitedCharNum, final int pageId, final int labelId){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_instance.builder = new KeyBoardDialog.Builder(
                        s_instance, s_instance.listener);
                s_instance.builder.setEditText(initStr, limitedCharNum);

                // create key board dialog
                s_instance.dialog = s_instance.builder.create();
                // The dialog's content view comes from the builder and is set before show.
                s_instance.dialog.setContentView(s_instance.builder.setKeyBoard(s_instance.dialog));

                s_instance.labelId = labelId;
                s_instance.pageId = pageId;
                s_instance.dialog.show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session when the screen stops.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Waits 100 ms, then queues any result stored by onActivityResult ahead of the
        // viewDidAppear message, so the script receives the picked data first. When nothing is
        // stored, only viewDidAppear is sent.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mImagePaths != null) {

                    // This lock covers only the queueing. The GL task takes the same lock again
                    // when it actually reads mImagePaths and filterType.
                    synchronized(JSEnvActivity.this) {
                        callJSFuncAfterPhotoSelected();
                        viewDidAppearPlayMusic();
                    }

                }else{
                    viewDidAppearPlayMusic();
                }
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tells the script viewDidDisappear, but only while isRunning() is true; onResume sends
        // the matching viewDidAppear.
        if (isRunning()) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    s_instance.callJSGlobalFunc("g_funcControllerStatusCallback", "viewDidDisappear");
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e(TAG, TAG + "::::::::::onRestoreInstanceState:::::::::::");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e(TAG, TAG + "::::::::::onSaveInstanceState:::::::::::");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, TAG + "::::::::onBackPressed::::::::");
        // The hardware back key exits directly, without the confirm dialog that the on-screen back
        // button can show.
        exitActivity();
    }

    @Override
    protected void onAppInit() {
        super.onAppInit();

        // Runs the loaded project first. A new album, meaning no recovered data, then opens the
        // native photo selector with an image count of 20 and a resolution of 960 for albumId.
        JSEnvActivity.this.run();

        if (!isRecoverData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openNormalMultyPhotoController(20, 960, s_instance.albumId);
                }
            });
        }
        Log.v(TAG, "onAppInit");
    }

    /**
     * Teardown in order: close the keyboard dialog, call end(), stop background music if it is
     * playing, clear the swap path, and finally finish 800 ms later.
     */
    private void exitActivity() {

        Log.e(TAG, TAG + "::::::::exitActivity::::::::");

        if (s_instance.dialog != null) {
            s_instance.dialog.dismiss();
        }
        end();
        if (com.brinedor.instapage.music.TMusicPlayManager.getInstance(getApplicationContext())
                .isBackgroundMusicPlaying()) {
            com.brinedor.instapage.music.TMusicPlayManager.getInstance(getApplicationContext()).end();
        }

        JSUtility.cleanSwapPath();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // overridePendingTransition has to follow finish() directly to replace the default
                // exit animation with the slide-out.
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
            }
        } ,800);
    }

    final void hideLoadingView(){
        // The HUD is dismissed only while it is showing and the activity is not finishing;
        // otherwise the reference is kept.
        if(hud != null && hud.isShowing() && !isFinishing() ){

            hud.dismiss();
            hud = null;
        }
    }

    final void showLoadingView(String message){

        // Only one HUD exists at a time: any earlier one is dismissed before the new one is shown
        // and stored.
        if (hud != null) {
            hud.dismiss();
        }
        hud = ProgressHUD.show(this, message, true, false, null);
    }

    /**
     * Turns a flat JSON object of string values into a map. Bad JSON, or any value that is not a
     * string and so fails the cast, is logged and gives null. For example, {"k":"v"} gives {k=v},
     * while {"n":1} gives null.
     */
    public Map<String, String> getMapForJson(String jsonStr) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);

            Iterator<String> keyIter = jsonObject.keys();
            String key;
            String value;

            Map<String, String> valueMap = new HashMap<String, String>();
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = (String) jsonObject.get(key);
                valueMap.put(key, value);
            }
            return valueMap;
        } catch (Exception e) {

            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return null;
    }

    private void callJSGlobalFunc(String funcName, String param) {

        // While isRunning() is false the call is dropped, not queued.
        if (isRunning()) {
            JSUtility.callJSGlobalFunc(funcName, param);
        }
    }

    final void callJSGlobalFuncWithJson(final String funcName, final String jsonStr) {
        if (isRunning()) {
            JSUtility.callJSGlobalFuncWithJson(funcName, jsonStr);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatch is on resultCode, because the photo selectors share one request code. Each
        // branch stores its payload in mImagePaths and its code in filterType, and onResume
        // forwards them.
        if (FOpenNormalMultyPhotoSelectCode == resultCode) {
            try {
                // A null data intent throws here and is only logged, so mImagePaths and filterType
                // stay as they were.
                mImagePaths = data.getStringExtra("allPathArray");
                filterType = FOpenNormalMultyPhotoSelectCode;
                Log.v(TAG, TAG + " imagePaths" + mImagePaths);
            } catch (Exception e) {
                Log.v(TAG, TAG + " error " + e.toString());
            }

        } else if (FOpenSinglePhotoSelectCode == resultCode) {
            try {
                mImagePaths = data.getStringExtra("pathArray");
                filterType = FOpenSinglePhotoSelectCode;
                Log.v(TAG, TAG + " imagePaths" + mImagePaths);
            } catch (Exception e) {
                Log.v(TAG, TAG + " error " + e.toString());
            }

        } else if (FOpenMultyPhotoSelectCode == resultCode) {
            try {
                mImagePaths = data.getStringExtra("multyPathArray");
                filterType = FOpenMultyPhotoSelectCode;
                Log.v(TAG, TAG + " imagePaths" + mImagePaths);
            } catch (Exception e) {
                Log.v(TAG, TAG + " error " + e.toString());
            }

        } else if (FOpenTemplateSelectCode == resultCode) { // 模版素材包选中
            // Reshapes the template model into the object the script expects. For example, id 5,
            // albumid a1, imgNum 3 and title T become rid 5, albumType a1, imageCount 3 and name
            // T.
            String json = data.getStringExtra("templateModel");
            filterType = FOpenTemplateSelectCode;
            JSONObject dic = null;
            try {
                dic = new JSONObject(json);
                int templateID = dic.getInt("id");
                String albumId = dic.getString("albumid");
                int imgNum = dic.getInt("imgNum");
                String name = dic.getString("title");

                JSONObject params = new JSONObject();
                params.put("rid", templateID);
                params.put("albumType", albumId);
                params.put("imageCount", imgNum);
                params.put("name", name);
                mImagePaths = params.toString();

            } catch (JSONException e) {

                // On bad or incomplete JSON, filterType is already set to the template code while
                // mImagePaths keeps its earlier value.
                e.printStackTrace();
            }

        } else if (FSwitchTemplateCode == resultCode) {
            mImagePaths = data.getStringExtra("switchTemplatePathArray");
            filterType = FSwitchTemplateCode;
        } else if (FSelectedMusic == resultCode) {
            mImagePaths = data.getStringExtra("selectedMusic");
            filterType = FSelectedMusic;
        }else if (FExit == resultCode) {
            // A screen that returns FExit ends this editor as well.
            exitActivity();
        }
    }

    /**
     * On the GL thread and under the activity lock, sends the stored payload to the script
     * callback that matches filterType. A music pick is also logged to analytics, with the payload
     * as its url parameter.
     */
    private void callJSFuncAfterPhotoSelected() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                synchronized(JSEnvActivity.this) {
                if (mImagePaths == null) return; // an earlier resume's task already handed these on
                if (filterType == FOpenNormalMultyPhotoSelectCode) {
                    s_instance.callJSGlobalFuncWithJson("g_funcAllPageFilterReadyCallback", mImagePaths);
                } else if (filterType == FOpenSinglePhotoSelectCode) {
                    s_instance.callJSGlobalFuncWithJson("g_funcSinglePhotoReadyCallback", mImagePaths);
                } else if (filterType == FOpenMultyPhotoSelectCode) {
                    s_instance.callJSGlobalFuncWithJson("g_funcMultyPhotoReadyCallback", mImagePaths);
                } else if (filterType == FOpenTemplateSelectCode) {
                    s_instance.callJSGlobalFuncWithJson("g_funcTemplateReadyCallback", mImagePaths);
                } else if (filterType == FSwitchTemplateCode) {
                    s_instance.callJSGlobalFuncWithJson("g_funcSinglePhotoFilterReadyCallback", mImagePaths);
                } else if (filterType == FSelectedMusic) {
                    s_instance.callJSGlobalFuncWithJson("g_funcMusicReadyCallback", mImagePaths);
                      //flurry统计 music that users choose
                    Map<String, String> musicSelectParams = new HashMap<String, String>();
                    musicSelectParams.put("url", mImagePaths);
                    FlurryAgent.logEvent("selected music", musicSelectParams);
                }

                }
                // Cleared after delivery, so each result reaches the script once. A filterType
                // matching no branch still uses up the payload without any callback.
                mImagePaths = null;
            }
        });
    }

    private void viewDidAppearPlayMusic() {
        // Same isRunning guard as onPause, checked before the task is posted.
        if (isRunning()) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    s_instance.callJSGlobalFunc("g_funcControllerStatusCallback", "viewDidAppear");
                }
            });
        }
    }

    public static boolean isSimpleChinese() {
        // Passes on TCommUtil.WTIsSimpleChinese unchanged.
        return TCommUtil.WTIsSimpleChinese() ? true : false;
    }

    public static void postRequest(final String url, final String paths, final String params) throws Exception {
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    public static void getRequest(final String url, int tag) {

        final int fTag = tag;
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void showBackButton(){

        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_instance.btnBack.setVisibility(View.VISIBLE);
            }
        });

    }

    public static void hideBackButton(){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE, so the button keeps its space in the title bar
                // layout.
                s_instance.btnBack.setVisibility(View.INVISIBLE);
            }
        });

    }

    public static void clickBackButton(){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Goes through the same click listener as a tap, so the processed check and the
                // confirm dialog still apply.
                s_instance.btnBack.performClick();
            }
        });

    }

    /**
     * Create mode for the native selector: passes the image count, album id and resolution. The
     * result code it returns picks the branch in onActivityResult.
     */
    public static void openNormalMultyPhotoController(final int imgcount, final int resolution, final String albumType) {
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent();
                it.setClass(s_instance, NativePhotoSelectorActivity.class);
                it.putExtra("SelectedComposeInfoImageCount", imgcount);
                it.putExtra("albumId", albumType);
                it.putExtra("resolution", resolution);
                it.putExtra("createMode", true);
                s_instance.startActivityForResult(it, FOpenPhotoSelector);
                s_instance.overridePendingTransition(R.anim.push_right_in, R.anim.hold);
            }
        });
    }

    public static void openSinglePhotoController(int isCamera, String filterInfo) {
        final String fFilterInfo = filterInfo;
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the single photo selector with filterInfo under the shared photo request
                // code.
                Intent it = new Intent();
                it.setClass(s_instance, SinglePhotoSelectorActivity.class);
                it.putExtra("isCamera", 0);
                it.putExtra("filterInfo", fFilterInfo);
                s_instance.startActivityForResult(it, FOpenPhotoSelector);
                s_instance.overridePendingTransition(R.anim.push_right_in, R.anim.hold);
            }
        });
    }

    /**
     * Same native selector in non-create mode, with pageInfo added and no transition animation.
     */
    public static void openMultyPhotoController(final int limited,
            final String pageInfo, final String albumType, final int resolution) {
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent();
                it.setClass(s_instance, NativePhotoSelectorActivity.class);
                it.putExtra("SelectedComposeInfoImageCount", limited);
                it.putExtra("albumId", albumType);
                it.putExtra("resolution", resolution);
                it.putExtra("pageInfo", pageInfo);
                it.putExtra("createMode", false);
                s_instance.startActivityForResult(it, FOpenPhotoSelector);
            }
        });
    }

    /**
     * Null or empty text falls back to Loading..... The label is chosen on the calling thread, and
     * the HUD is shown on the UI thread.
     */
    public static void showLoadingBar(final String loading){
        String loadString = "Loading....";

        if (loading != null && !loading.isEmpty()) {
            loadString = loading;
        }
        final String loadText = loadString;
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_instance.showLoadingView(loadText);
            }
        });
    }

    public static void hideLoadingBar(){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_instance.hideLoadingView();
            }
        });

    }

    public static void logEvent(final String event, final String parameterString){

        // Parameters arrive as a JSON object string. getMapForJson turns them into a map, or into
        // null for bad input, before the event is logged.
        Map<String, String> eventMap = s_instance.getMapForJson(parameterString);
        FlurryAgent.logEvent(event, eventMap);
    }

    public static void logEvent(final String event){

        FlurryAgent.logEvent(event);
    }

    public static String getCurrentType(){
        return s_instance.albumType;
    }
    public static String getAlbumName(){
        return s_instance.albumName;
    }
    public static String getAlbumId(){
        return s_instance.albumId;
    }
    public static void saveRecoverData(final String data){
         // Recover data and the global page id persist in shared preferences. onReady also writes
         // savedRecoverData when re-editing.
         SharedPreferencesUitl.setUserDefaultString("savedRecoverData", data);
    }

    public static String getRecoverData(){
        // Null when nothing has been saved.
        String savedConfigData = SharedPreferencesUitl.getUserDefaultString("savedRecoverData", null);
        return savedConfigData;
    }

    public static void saveGlobalPageId(final String pageId){
        SharedPreferencesUitl.setUserDefaultString("savedGlobalPageId", pageId);
    }

    public static String getGlobalPageId(){
        // Returns 101 when no page id has been saved.
        String pageIdString = SharedPreferencesUitl.getUserDefaultString("savedGlobalPageId", "101");
        return  pageIdString;
    }
    public static boolean getRecoverStatus(){
        return s_instance.isRecoverData;
    }

    public static String localMusicInfo(){
        // Builds a one-element JSON array describing a single fixed track with mid 39, a song name
        // and a music URL.
        JSONObject musicInfo = new JSONObject();
        try {
            musicInfo.put("mid", 39);
            musicInfo.put("songName", "I love you forever");
            musicInfo.put("musicUrl", "http://cdn.media.example/materials/2a463020908880b581ecca1773790dce.mp3");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray infos = new JSONArray();
        infos.put(musicInfo);
        return  infos.toString();
    }
    public static  void popResLibrary() {
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the full template list. The pick comes back under FOpenTemplateSelectCode
                // and is reshaped in onActivityResult.
                Intent it = new Intent();
                it.setClass(s_instance, TemplateListActivity.class);
                it.putExtra("albumId", s_instance.albumId);
                it.putExtra("selectType", "allTemplate");
                s_instance.startActivityForResult(it, FOpenTemplateSelectCode);
                s_instance.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            }
        });
    }

    public static  void popResLIbraryByImageCount(final int imgCount, final String photoArray) {
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switch mode also sends the current photo info and image count under the same
                // request code. The result code returned decides which script callback gets the
                // data.
                Intent it = new Intent();
                it.setClass(s_instance, TemplateListActivity.class);
                it.putExtra("albumId", s_instance.albumId);
                it.putExtra("selectType", "switchTemplate");
                it.putExtra("photoInfo", photoArray);
                it.putExtra("imageCount", imgCount);
                s_instance.startActivityForResult(it, FOpenTemplateSelectCode);
                s_instance.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            }
        });
    }

    public static  void presendMusicController() {
        Log.e(TAG, TAG + "::::::::presendMusicController::::::::");
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A returned FSelectedMusic result carries the choice through onResume to
                // g_funcMusicReadyCallback.
                Intent it = new Intent();
                it.setClass(s_instance, MusicListActivity.class);
                s_instance.startActivityForResult(it, FOpenMusicSelectCode);
                s_instance.overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
            }
        });
    }

    public static void cropPage(final String json){
        Log.d(TAG, TAG + "cropPage");
        // Uses the UI thread only to start the task. executeOnExecutor with the thread pool lets
        // several crop jobs run at once instead of waiting in the serial queue.
        s_instance.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {

                CutPicAsyncTask cutPicAsyncTask = new CutPicAsyncTask();

                cutPicAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);

            }
        });
    }

    /**
     * Renders every cropItems entry into a white canvas of cropWidth by cropHeight. The source
     * photo is drawn scaled and rotated about its own centre, then shifted by x and y, and the
     * result is saved as a JPEG at croppedImagePath. Items whose source cannot be decoded are
     * skipped, and a failed write is printed before the loop goes on. A JSONException from any
     * item's property stops the whole batch, so later items are not cropped. The work runs in
     * doInBackground.
     */
    @SuppressLint("ResourceAsColor")
    public static class CutPicAsyncTask extends AsyncTask<String, Integer, Boolean> {
        @SuppressLint("NewApi")
        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, TAG + "doInBackground");
            try {
                JSONObject jsonObject;
                // Each item needs a property object with srcImagePath, croppedImagePath, x, y,
                // initscale, scale, rotation, cropWidth and cropHeight; a missing field throws.
                String jsonStr = params[0];
                jsonObject = new JSONObject(jsonStr);
                JSONArray array = JsonUtil.getJSONArray(jsonObject, "cropItems");
                for(int j = 0; j < array.length(); j++) {
                    JSONObject json = array.getJSONObject(j);
                    JSONObject propertyJson = JsonUtil.getJSONObject(json, "property");
                    Log.d(TAG, TAG + "::::::propertyJson:::::::" + propertyJson);
                    String srcImagePath = propertyJson.getString("srcImagePath");
                    Log.d(TAG, TAG + "::::::srcImagePath:::::::" + srcImagePath);
                    String croppedImagePath = propertyJson.getString("croppedImagePath");
                    Log.d(TAG, TAG + "::::::croppedImagePath:::::::" + croppedImagePath);
                    // x and y are read as ints, so fractional offsets are truncated before being
                    // widened to float.
                    float disX = propertyJson.getInt("x");
                    float disY = propertyJson.getInt("y");
                    Log.d(TAG, TAG + "::::::disX:::::::" + disX);
                    Log.d(TAG, TAG + "::::::disY:::::::" + disY);
                    float initscale = (float) propertyJson.getDouble("initscale");
                    Log.d(TAG, TAG + "::::::initscale:::::::" + initscale);
                    float scale = (float) propertyJson.getDouble("scale");
                    Log.d(TAG, TAG + "::::::scale:::::::" + scale);
                    int rotation = propertyJson.getInt("rotation");
                    Log.d(TAG, TAG + "::::::rotation:::::::" + rotation);
                    int cropWidth = propertyJson.getInt("cropWidth");
                    Log.d(TAG, TAG + "::::::cropWidth:::::::" + cropWidth);
                    int cropHeight = propertyJson.getInt("cropHeight");
                    Log.d(TAG, TAG + "::::::cropHeight:::::::" + cropHeight);

                    Bitmap bitmap = BitmapFactory.decodeFile(srcImagePath);
                    if (bitmap == null) {
                        continue; // source photo missing or unreadable: no crop for this item
                    }
                    // The output canvas has the crop size, not the source size. The white fill
                    // shows wherever the transformed photo does not cover it.
                    Bitmap mutableBitmap = Bitmap
                            .createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                    Canvas cas = new Canvas(mutableBitmap);
                    cas.drawColor(getContext().getResources().getColor(R.color.white));

                    Paint pen = new Paint();
                    pen.setAntiAlias(true);
                    pen.setFilterBitmap(true);

                    // Example: a 1000x800 source with scale 0.5, rotation 0, x -100 and y 50.
                    // Scaling about (500,400) maps the corner (0,0) to (250,200), and the shift
                    // moves it to (150,250), so a 500x400 image is drawn from there.
                    Matrix localMatrix = new Matrix();
                    localMatrix.setScale(scale, scale, bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F);
                    localMatrix.postRotate(rotation, bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F);
                    localMatrix.postTranslate(disX, disY);
                    cas.drawBitmap(bitmap, localMatrix, pen);
                    //保存到本地
                    FileOutputStream fos;
                    try {
                        // Written over any existing file at JPEG quality 70.
                        fos = new FileOutputStream(croppedImagePath);
                        mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(boolean result) {
        }

        @Override
        protected void onCancelled() {
            // 任务取消
            super.onCancelled();
        }
    }

    public static  void playMusic(final String url, String isNative){

        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Plays url as online background music through the shared TMusicPlayManager, on
                // the UI thread.
                TMusicPlayManager.getInstance(s_instance.getApplicationContext()).playBackgroundMusic(url, true, TMusicPlayManager.MUSICTYPE.ONLINE);
            }
        });

    }

    public static void pauseMusic(){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pause, stop and rewind below all act on the same shared player instance.
                TMusicPlayManager.getInstance(s_instance.getApplicationContext()).pauseBackgroundMusic();
            }
        });

    }

    public static void stopMusic(){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TMusicPlayManager.getInstance(s_instance.getApplicationContext()).stopBackgroundMusic();
            }
        });

    }

    public static void replayMusic(){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TMusicPlayManager.getInstance(s_instance.getApplicationContext()).rewindBackgroundMusic();
            }
        });
    }

    /////disable UI 功能点
    public static void enterPreview(){

        // Preview state: the active back button is replaced by the gray one, and share is disabled
        // and grayed. exitPreview reverses each of these changes.
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_instance.btnBack.setEnabled(false);
                s_instance.btnBack.setVisibility(View.GONE);
                s_instance.btnBackGray.setVisibility(View.VISIBLE);
                s_instance.btnShare.setEnabled(false);
                s_instance.btnShare.setTextColor(getContext().getResources().getColor(R.color.gray));
            }
        });
    }

    public static void exitPreview(){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_instance.btnBack.setEnabled(true);
                s_instance.btnBack.setVisibility(View.VISIBLE);
                s_instance.btnBackGray.setVisibility(View.GONE);
                s_instance.btnShare.setEnabled(true);
                s_instance.btnShare.setTextColor(getContext().getResources().getColor(R.color.white));
            }
        });
    }

    public static void enterFullScreen(){

        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // exitFullscreen restores the bar with the matching show animation.
                s_instance.titleBar.startAnimation(hideBarAnimation());
                s_instance.titleBar.setVisibility(View.GONE);
            }
        });
    }

    public static void exitFullscreen(){
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_instance.titleBar.startAnimation(showBarAnimation());
                s_instance.titleBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public static String getUserInfo(){
        // Returns the logged-in user's dictionary as a string, or an empty string when login has
        // not succeeded.
        if (UserManager.getInstance().isLoginSuccess()) {

            return UserManager.getInstance().dictionaryValue().toString();
        }
        return  "";
    }

    public static Animation hideBarAnimation(){
        return AnimationUtils.loadAnimation(getContext(), R.anim.head_view_hide_animation);
    }

    public static Animation showBarAnimation(){
        return AnimationUtils.loadAnimation(getContext(), R.anim.head_view_show_animation);
    }

    public static void onReady() throws JSONException {
        Log.v(TAG, "onReady");

	    // Re-edit: the intent's configs become savedRecoverData for getRecoverData, and the script
	    // turns the app files path into download parameters. The music fields from its music
	    // object then replace those from the intent. A missing music object, musicId, fileName or
	    // musicUrl throws JSONException out of onReady before exitPreview runs.
	    if (s_instance.isEditAgain) { // H5模版重编

	            SharedPreferencesUitl.setUserDefaultString("savedRecoverData", s_instance.configs);
				String appPath = s_instance.getFilesDir() + File.separator; //data/data/<packagr>/files/
	            String dataJson = JSUtility.callJSGlobalFuncReturnString("g_funcHandleDownloadParams", appPath);
	            JSONObject dataJsonObj = new JSONObject(dataJson);
	            JSONObject musicObj = dataJsonObj.getJSONObject("music");
	            s_instance.musicId = musicObj.getString("musicId");
	            s_instance.musicName =  musicObj.getString("fileName");
	            s_instance.musicUrl =  musicObj.getString("musicUrl");

	            // Clearing isEditAgain makes a second onReady skip this block. isUpdateFlag marks
	            // the later publish as an update.
	            s_instance.isUpdateFlag = true;
	            s_instance.isEditAgain = false;

	    }

        // Sends mid, musicUrl and songName to g_funcRecoverMusicCallback before viewDidAppear, so
        // the restored music is set when the appear callback arrives.
        if (s_instance.isRecoverData) {
            JSONObject musicInfo = new JSONObject();
            musicInfo.put("mid", s_instance.musicId);
            musicInfo.put("musicUrl", s_instance.musicUrl);
            musicInfo.put("songName", s_instance.musicName);
            s_instance.callJSGlobalFuncWithJson("g_funcRecoverMusicCallback", musicInfo.toString());
            s_instance.callJSGlobalFunc("g_funcControllerStatusCallback", "viewDidAppear");
        }

        // Enables back and share again, ending the state that enterPreview set in onCreate.
        exitPreview();
    }

    public static void hideKeyBoard(View editText) {
        if (editText != null) {
            // Static counterpart of hideSoftKeyboard that reaches the system service through
            // s_instance; a null view is ignored.
            InputMethodManager manager = (InputMethodManager) s_instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showKeyBoard(View editText) {
        // The keyboard is requested only when the view actually takes focus.
        if (editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) s_instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }

    }

  //当前模版是否已编辑
  	public static void  modifyAlbumPage(String str) {
  		Log.e(TAG, TAG + ":::::::::::::str:::::::::::" + str);
  		// Marks the album as unedited again, so the back button asks for confirmation before
  		// leaving. str is only logged.
  		SharedPreferencesUitl.setUserDefaultBool("processed", false);
  	}

}

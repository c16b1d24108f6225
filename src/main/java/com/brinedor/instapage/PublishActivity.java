/*
 * Screen for publishing or updating an album page. It reads the album content, name, share
 * parameters, title, visibility and content id from the launching intent, then shows a title
 * field, an icon read from the swap path, and a public/private switch. Done zips the files listed
 * in the content JSON and posts them as multipart data through the shared AsyncHttpClient. On
 * success it stores the returned preview URL, icon URL and content id, broadcasts NOTICE_HOME_EXIT
 * and returns to MainActivity. Each switch change posts the new visibility at once and flips it
 * back if that request fails. A user who is not logged in is offered a login fragment, and the
 * upload results survive activity recreation through the saved bundle.
 */
package com.brinedor.instapage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brinedor.ablum.albumpage.FaceBookShareHelpr;
import com.brinedor.comlib.util.ZipUtil;
import com.brinedor.instapage.Utils.TBitmapUtility;
import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.common.SharedPreferencesUitl;
import com.brinedor.instapage.jscode.JsCodeManager;
import com.brinedor.instapage.profile.ProfileFragment;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.view.CustomStyleDialog;
import com.brinedor.instapage.view.ProgressHUD;
import com.brinedor.instapage.view.SAutoBgButton;
import com.brinedor.togglebutton.ToggleButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.cocos2dx.javascript.JSUtility;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback, but handleMessage returns false for every message.
 */
public class PublishActivity extends FullscreenActivity implements Handler.Callback {
    private static final int SHARE_CANCEL = 2;
    private static final int SHARE_ERROR = 3;
    private static final int SHARE_SUCCESS = 1;
    /**
     * Points at this activity from onCreate on; the anonymous listeners, HTTP callbacks and
     * delayed runnables use it as their Context and to reach the fields.
     */
    private PublishActivity s_instance;
    private static final String TAG = "PublishActivity";
    protected Bitmap bitmap;
    /**
     * 1024*1024*5 = 5,242,880 bytes. uploadZip refuses any zip longer than this, so a
     * 6,000,000-byte zip gets a toast and no request.
     */
    private static final long UPLOAD_FILE_MAX_VALUE=1024*1024*5;
    private String previewUrl;
    /**
     * Sent with both the visibility request and the upload. It is "0" when the intent has no id,
     * and shareSuccess replaces it with the id the server returns.
     */
    private String contentid;
    private String iconUrl;
    private String contentString;
    private String albumName;
    private String shareString;
    private String albumId;
    private SAutoBgButton backBtn;
    private SAutoBgButton doneBtn;
    private AsyncHttpClient client;
    /**
     * Shared between requests: sharePage replaces it with a fresh instance, while postRequest adds
     * its fields to whatever instance it currently holds.
     */
    private RequestParams postParams;
    private ProgressHUD hud;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private RelativeLayout publicView;
    private View spaceView;
    private EditText shareTitleView;
    private ImageView albumIcon;
    private ProfileFragment profileFragment;
    private String shareTitle;
    private Bundle curBundle;
    /**
     * Set by the first upload progress callback and cleared on success or failure. The loading
     * view's cancel handler checks it before cancelling requestHandle.
     */
    private boolean isUploading=false;
    /**
     * "1" means public and "0" private. onCreate overwrites this default with the intent's
     * "isPublic" extra.
     */
    private String isPublic = "1";
    private ToggleButton toggleBtn;
    private TextView publicText;
    private RequestHandle requestHandle;
    private FaceBookShareHelpr faceBookShareHelpr;
    private TextView title;
    private RelativeLayout mDialogLayout;
    private FrameLayout rootLayout;
    private FrameLayout noLogin;
    private FrameLayout login;
    private String webKey;
    private boolean isEditAgain;
    /**
     * Whether the last upload succeeded. It is kept across recreation by saveState and
     * restoreState.
     */
    private boolean isUploadSuccess=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_instance = this;
        // Kept so FaceBookShareHelpr, created at the end of onCreate, receives the saved state.
        curBundle = savedInstanceState;
        fragmentManager = getSupportFragmentManager();

        // One client serves every request on this screen, so headers added to it stay in place
        // until postRequest removes them all.
        client = new AsyncHttpClient();
        postParams = new RequestParams();

        // The extras must be read before initView, which uses isEditAgain, shareTitle, albumName
        // and isPublic to fill the views.
        Intent it = getIntent();
        if (it != null) {
            contentString = it.getStringExtra("content");
            albumName = it.getStringExtra("albumName");
            shareString = it.getStringExtra("share");
            albumId = it.getStringExtra("albumId");
            isPublic = it.getStringExtra("isPublic");
            shareTitle = it.getStringExtra("shareTitle");
            contentid = it.getStringExtra("contentid");
            isEditAgain=it.getBooleanExtra("isEditAgain",false);
        }

        // Keeps contentid non-null for the bundles and the request parameters built later.
        if (contentid == null) {
            contentid = "0";
        }
        setContentView(R.layout.publish_view);

        initView();
        // After recreation only the upload results are restored. The login prompt below is shown
        // only on a first creation while the user is not logged in.
        if (savedInstanceState != null) {
            Bundle map = savedInstanceState.getBundle("saveUpdateState");
            if (map != null) {
                restoreState(map);
            }
        } else {
            //show dialog

            if (!UserManager.getInstance().isLoginSuccess()) {

                // Touching outside the prompt does not close it, so the user must choose one of
                // its two buttons.
                final Dialog dialog=new Dialog(s_instance,R.style.CustomDialog);
                dialog.setCanceledOnTouchOutside(false);
                View view = LayoutInflater.from(s_instance).inflate(R.layout.hint_login_view, null);
                dialog.setContentView(view);
                rootLayout = (FrameLayout) view.findViewById(R.id.root_layout);
                mDialogLayout = (RelativeLayout) view.findViewById(R.id.my_dialog);
                mDialogLayout.setAlpha(0.98f);
                noLogin = (FrameLayout) view.findViewById(R.id.not_login);
                login = (FrameLayout) view.findViewById(R.id.login);

                // Declining only closes the prompt and the keyboard. The visibility row stays
                // hidden because initView hid it for logged-out users.
                noLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        hideKeyBoard(shareTitleView);
                    }
                });
                // Accepting closes the prompt and slides in the login fragment; loginListener
                // reveals the visibility row after a successful login.
                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyBoard(shareTitleView);

                        dialog.dismiss();
                        disPlayloginUI();
                    }
                });
                dialog.show();

            }
        }
        faceBookShareHelpr = new FaceBookShareHelpr(this, curBundle);
    }

    /**
     * Stores the upload results under "saveUpdateState", the key onCreate reads back, and lets the
     * Facebook UI helper save its own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle("saveUpdateState", saveState());
        faceBookShareHelpr.uiHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only the server results and the success flag go into the bundle. The title and visibility
     * are read again from the intent on recreation.
     */
    public Bundle saveState() {
        Bundle map = new Bundle();
        map.putString("url", previewUrl);
        map.putString("contentid", contentid);
        map.putString("iconUrl", iconUrl);
        map.putBoolean("isSuccess",isUploadSuccess);
        return map;
    }

    public void restoreState(Bundle map) {
        previewUrl = map.getString("url");
        contentid = map.getString("contentid");
        iconUrl = map.getString("iconUrl");
        isUploadSuccess=map.getBoolean("isSuccess");
    }

    /**
     * Sends only the visibility of this content. It first cancels every request on the shared
     * client, including an upload still in progress.
     */
    public void sharePage() {
        client.cancelAllRequests(true);

        String url = Constants.POSTS_PUBLICS;
        postParams = new RequestParams(); // only this page's visibility, not the last upload's files
        postParams.put("contentid", contentid);
        postParams.put("public", isPublic);

        // Analytics event that records the album id and the current isPublic value under the key
        // "private".
        Map<String, String> map = new HashMap<String, String>();
        map.put("albumid", albumId);
        map.put("private", String.valueOf(isPublic));
        FlurryAgent.logEvent("album is private:", map);

        client.addHeader("appVersion", TCommUtil.getAppVersion());
        client.addHeader("jsVersion", JsCodeManager.getInstance().getlocalJsEngineVersion());
        if (UserManager.getInstance().isLoginSuccess()) {
            String token = UserManager.getInstance().getCurrentUser().userAccesstoken;
            String userId = UserManager.getInstance().getCurrentUser().uid;
            // Empty token or user id strings are replaced by fixed placeholders, so the headers
            // are never sent empty.
            if (token.equalsIgnoreCase("")) {
                token = "TOKEN_IS_EMPTY";
            }
            if (userId.equalsIgnoreCase("")) {
                userId = "Id_IS_EMPTY";
            }
            client.addHeader("auth", token);
            client.addHeader("deviceid", UserManager.getUUID());
            client.addHeader("userId", userId);
        }
        // The switch already shows the new state, so a successful reply only gets parsed and
        // nothing on screen changes.
        client.post(url, postParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String string = new String(bytes);
                try {
                    JSONObject returnMessage = new JSONObject(string);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // the server kept the old visibility: show it again
                isPublic = isPublic.equalsIgnoreCase("1") ? "0" : "1";
                showPublicState();
                Toast.makeText(s_instance, R.string.failure, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });
    }

    /**
     * A title field that is empty or only whitespace falls back to albumName; otherwise the
     * untrimmed text is used. For example, "  " sends the album name, while " Trip " is sent as "
     * Trip ".
     */
    public void uploadFiles() throws IOException, JSONException {
        JSONObject dic = new JSONObject();

        if (shareTitleView.getText().toString().trim().equalsIgnoreCase("")) {
            shareTitle = albumName;
        } else {
            shareTitle = shareTitleView.getText().toString();
        }

        // uploadZip reads these three values back by the keys "title", "parameter" and
        // "contentid".
        try {
            dic.put("title", shareTitle);
            dic.put("parameter", shareString);
            dic.put("contentid", contentid);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        uploadZip(contentString, dic);
    }

    /**
     * Returns null when there is no firstpage.jpg, because createTransformedBitmap returns null
     * for a null source.
     */
    public Bitmap scaleDefaultImage(int height, int width) {
        Bitmap icon = defaultIconImage();
        return createTransformedBitmap(height, width, icon);
    }

    /**
     * Note the parameter order: height comes first, but the new bitmap is width by height. The
     * source is drawn into the rectangle TBitmapUtility.maxRectForRect computes inside the target,
     * and any area outside that rectangle is left undrawn.
     */
    public Bitmap createTransformedBitmap(int height, int width, Bitmap source) {
        Bitmap tempBigmap = null;
        if (source != null) {
            tempBigmap = Bitmap.createBitmap(width, height, source.getConfig());
            Canvas canvas = new Canvas(tempBigmap);
            Rect targetRect = new Rect(0, 0, width, height);
            Rect sourceRect = new Rect(0, 0, source.getWidth(), source.getHeight());
            Rect newRect = TBitmapUtility.maxRectForRect(targetRect, sourceRect);
            // 重新计算得到2个矩形尺寸 -- 绘制
            canvas.drawBitmap(source, null, newRect, null);
        }
        return tempBigmap;
    }

    /**
     * The zip is built and measured first. Only a zip within the 5 MiB limit gets the loading view
     * and a request; a larger one gets only a toast.
     */
    public void uploadZip(String content, JSONObject shareTitleContentDic) throws IOException, JSONException {
        JSONObject parameters = new JSONObject();
        File zipFile = createZipWithFile(content);
        if (zipFile != null) {
            parameters.put("data", zipFile);
            if(zipFile.length()>UPLOAD_FILE_MAX_VALUE){
               Toast.makeText(s_instance, getResources().getString(R.string.fileForbidden), Toast.LENGTH_SHORT).show();
            }else {
                parameters.put("title", shareTitleContentDic.getString("title"));
                parameters.put("content", shareTitleContentDic.getString("parameter"));
                parameters.put("contentid", shareTitleContentDic.getString("contentid"));
                showLoadingView(getResources().getString(R.string.up_loading));
                postRequest(parameters);
            }
        }

    }

    /**
     * Cancels any pending request, such as a visibility change, and clears every header, including
     * those sharePage added. It then sets this request's own headers, sending the user id as "uid"
     * rather than "userId".
     */
    public void postRequest(JSONObject parameters) throws JSONException, FileNotFoundException {
        FlurryAgent.logEvent("UploadStart");
        client.cancelAllRequests(true);
        client.removeAllHeaders();
        String url = Constants.POSTS_CREATE;
        if (UserManager.getInstance().isLoginSuccess()) {
            client.addHeader("auth", UserManager.getInstance().getCurrentUser().userAccesstoken);
            client.addHeader("uid", UserManager.getInstance().getUserId());
        }
        client.addHeader("deviceid", UserManager.getUUID());
        client.addHeader("appVersion", TCommUtil.getAppVersion());
        client.addHeader("jsVersion", JsCodeManager.getInstance().getlocalJsEngineVersion());

        if (parameters.get("data") != null) {
            // The zip goes as the multipart part "picsZip" with the file name "pics.zip".
            postParams.put("picsZip", "pics.zip", (File) parameters.get("data"));
        }
        postParams.put("title", parameters.getString("title"));
        postParams.put("content", parameters.getString("content"));
        postParams.put("contentid", parameters.getString("contentid"));
        // Sends the switch's current state, so the upload carries whatever visibility the user
        // last chose.
        postParams.put("public", isPublic);

        Log.v(TAG, "PublishActivity postParams>>>>>>>" + postParams);
        // 1000 * 30 ms gives a 30-second timeout.
        client.setTimeout(1000 * 30);
        // The handle is kept so that cancelling the loading view can stop this upload.
        requestHandle = client.post(url, postParams, new AsyncHttpResponseHandler() {

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                isUploading = true;
                super.onProgress(bytesWritten, totalSize);
                // Upload percentage, for example 512 of 2048 bytes gives (int)(100 * 512 / 2048) =
                // 25.
                int percent = (int) (100 * 1.0 * (bytesWritten) / totalSize);
                Log.v(TAG, "PublishActivity Progress>>>>>" + bytesWritten + " / " + totalSize);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                s_instance.hideLoadingView();
                isUploading = false;

                // A null or empty body hides the loading view but shows no toast and does not
                // leave the screen.
                if (responseBody != null && responseBody.length != 0) {
                    String resultString = new String((responseBody));
                    try {
                        JSONObject result = new JSONObject(resultString);
                        // A reply with any "error" key counts as a failure even though the HTTP
                        // call succeeded. A reply without a "data" object throws JSONException and
                        // also ends in the retry toast.
                        if (result.has("error")) {
                            Toast.makeText(s_instance, R.string.up_failed_please_try_again, 500).show();
                            Log.v(TAG, "PublishActivity upload failed!");
                            isUploadSuccess=false;
                        } else {

                            JSONObject data = result.getJSONObject("data");
                            s_instance.shareSuccess(data);
                            Log.v(TAG, "PublishActivityupload finish with Success : " + resultString);
                            FlurryAgent.logEvent("UploadSuccess");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(s_instance, R.string.up_failed_please_try_again, 500).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                s_instance.hideLoadingView();
                isUploading = false;
                Toast.makeText(s_instance, R.string.up_failed_please_try_again, 500).show();
                Log.v(TAG, "PublishActivity upload failed!");
                isUploadSuccess=false;
                Map<String, String> map = new HashMap<String, String>();
                map.put("upload_error", "upload_failed");
                FlurryAgent.logEvent("FH5ADActivity_uploadError", map);
            }
        });
    }

    /**
     * Reads "url", "iconurl" and "contentid" in that order. If one is missing, the later fields
     * and the success flag stay as they were, but the broadcast and the return to MainActivity
     * still happen.
     */
    public void shareSuccess(JSONObject data) {
        try {

            s_instance.previewUrl = data.getString("url");
            s_instance.iconUrl = data.getString("iconurl");
            s_instance.contentid = data.getString("contentid");
            isUploadSuccess=true;
            // Records in the shared preferences that a page has been processed.
            SharedPreferencesUitl.setUserDefaultBool("processed", true);
            Toast.makeText(s_instance, R.string.upload_successfully, 500).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Receivers of NOTICE_HOME_EXIT get the preview URL, icon URL, title, content id and edit
        // flag. 100 ms later MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP, which removes
        // the activities above an existing MainActivity in the task.
        Intent it = new Intent("NOTICE_HOME_EXIT");
        it.putExtra("url", s_instance.previewUrl);
        it.putExtra("iconUrl", s_instance.iconUrl);
        it.putExtra("title", s_instance.shareTitle);
        it.putExtra("contentid", s_instance.contentid);
        it.putExtra("isEditAgain",s_instance.isEditAgain);
        s_instance.sendBroadcast(it);
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(s_instance, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        },100);

    }

    /**
     * Expects a JSON array of objects, each with a "filePath". The files keep the array order and
     * are zipped into "file.zip" under the writable path, the same path on every call. A missing
     * "filePath" throws JSONException, which the Done button turns into a retry toast.
     */
    public File createZipWithFile(String content) throws IOException, JSONException {
        JSONArray jsonvalue = new JSONArray(content);
        String path = JSUtility.getWritablePath();
        String fileName = path + "/file.zip";
        File zipFile = new File(fileName);
        File[] resFiles = new File[jsonvalue.length()];
        int i = 0;
        while (i < jsonvalue.length()) {
            JSONObject jsobj = jsonvalue.getJSONObject(i);
            String filePath = jsobj.getString("filePath");
            File uploadfile = new File(filePath);
            resFiles[i] = uploadfile;
            i++;
        }
        ZipUtil.zipFiles(resFiles, zipFile);
        return zipFile;
    }

    /**
     * Returns null when firstpage.jpg is absent from the swap path. BitmapFactory.decodeFile also
     * returns null for a file it cannot decode.
     */
    public Bitmap defaultIconImage() {
        Bitmap icon = null;
        String swapPath = JSUtility.getSwapPath();
        String imagePath = swapPath + "/firstpage.jpg";
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {

            icon = BitmapFactory.decodeFile(swapPath + "/firstpage.jpg");
        }
        return icon;
    }

    public void initView() {
        title = (TextView) findViewById(R.id.title);
        // The heading reads "update" when the page is being edited again and "publish" otherwise.
        if(isEditAgain){
            title.setText(getResources().getString(R.string.update));
        }else {
            title.setText(getResources().getString(R.string.publish));
        }
        spaceView = findViewById(R.id.space_view);
        publicView = (RelativeLayout) findViewById(R.id.public_view);
        albumIcon = (ImageView) findViewById(R.id.album_icon);
        albumIcon.setImageBitmap(defaultIconImage());
        shareTitleView = (EditText) findViewById(R.id.share_title);
        // An empty title leaves the field blank, so the album name shows as a gray hint instead.
        if (shareTitle.equalsIgnoreCase("")) {
            shareTitleView.setHint(albumName);
            shareTitleView.setHintTextColor(getResources().getColor(R.color.gray));
        }
        shareTitleView.setText(shareTitle);

        // The soft keyboard is requested at start only for logged-in users.
        if(UserManager.getInstance().isLoginSuccess()){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        backBtn = (SAutoBgButton) findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard(shareTitleView);

                PublishActivity.this.finish();
                PublishActivity.this.overridePendingTransition(R.anim.hold, R.anim.push_right_out);
            }
        });
        doneBtn = (SAutoBgButton) findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any IO or JSON failure while building the zip or the parameters ends in the same
                // retry toast.
                try {
                    hideKeyBoard(view);
                    uploadFiles();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(s_instance, R.string.up_failed_please_try_again, 500).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(s_instance, R.string.up_failed_please_try_again, 500).show();
                }
            }
        });

        toggleBtn = (ToggleButton) findViewById(R.id.privateBtn);
        publicText = (TextView) findViewById(R.id.public_text);

        // Draws the switch from the intent's isPublic before the listener is attached, so this
        // first draw sends no request.
        showPublicState();
        toggleBtn.setOnCheckedChangeListener(new ToggleButton.OnChangeButtonStatusCall() {
            @Override
            public void onChangeButtonStatusCall(View v, boolean isChecked) {
                // A checked call switches the page to private ("0") and draws the switch off; an
                // unchecked call makes it public ("1") and draws it on. Every change is sent at
                // once by sharePage.
                if (isChecked) {
                    toggleBtn.setToggleOff();
                    publicText.setText(getResources().getString(R.string.is_private));
                    isPublic = "0";
                } else {
                    toggleBtn.setToggleOn();
                    publicText.setText(getResources().getString(R.string.is_public));
                    isPublic = "1";
                }
                sharePage();
            }
        });

        // The visibility row is shown only to logged-in users; a later login reveals it through
        // loginListener.
        if (UserManager.getInstance().isLoginSuccess()) {
            spaceView.setVisibility(View.VISIBLE);
            publicView.setVisibility(View.VISIBLE);
        } else {
            spaceView.setVisibility(View.GONE);
            publicView.setVisibility(View.GONE);
        }
        loginListener();
    }

    /** The label and the switch show isPublic. */
    private void showPublicState() {
        if (isPublic.equalsIgnoreCase("1")) {
            publicText.setText(getResources().getString(R.string.is_public));
            toggleBtn.setToggleOn();
        } else {
            publicText.setText(getResources().getString(R.string.is_private));
            toggleBtn.setToggleOff();
        }
    }

    /**
     * After a successful login the visibility row appears, and 500 ms later the title field takes
     * focus with the keyboard forced open. The back callback does nothing.
     */
    private ProfileFragment.LoginSuccessListener loginListener(){
        ProfileFragment.LoginSuccessListener listener=new ProfileFragment.LoginSuccessListener() {
            @Override
            public void loginSuccessCall() {
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showKeyBoard(shareTitleView);
                                        }
                                    }, 500);

                spaceView.setVisibility(View.VISIBLE);
                publicView.setVisibility(View.VISIBLE);
            }

            @Override
            public void backCallListener() {

            }
        };
        return listener;
    }

    /**
     * Asks whether to leave without saving. OK, placed in the negative slot, broadcasts
     * NOTICE_HOME_EXIT with no extras and returns to MainActivity after 100 ms; Cancel, in the
     * positive slot, only closes the dialog.
     */
    public void popDialog() {
        CustomStyleDialog.Builder builder = new CustomStyleDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.not_save_is_back));
        builder.setMessageGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent it = new Intent("NOTICE_HOME_EXIT");
                s_instance.sendBroadcast(it);
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(s_instance, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                },100);



                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomStyleDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the back key 150 ms later. If the login fragment is showing, only that fragment is
     * removed; otherwise the keyboard is hidden and the screen closes with the slide-out
     * animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            Handler handler=new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (profileFragment!=null){
                        disappearLoginUi();
                    }else {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        PublishActivity.this.finish();
                        PublishActivity.this.overridePendingTransition(R.anim.hold, R.anim.push_right_out);
                    }

                }
            },150);
            return false;
        }
        return super.onKeyDown(keyCode,event);
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Dismisses the HUD only while it is showing and the activity is not finishing, and clears the
     * reference only in that case.
     */
    private void hideLoadingView() {
        if (hud != null && hud.isShowing() && !isFinishing()) {
            hud.dismiss();
            hud = null;
        }
    }
    /**
     * Any earlier HUD is dismissed first, so at most one is held. The new one is cancelable, but
     * its cancel stops the upload only once isUploading is set, that is, after the first progress
     * callback.
     */
    private void showLoadingView(String message) {

        if (hud != null) {
            hud.dismiss();
        }

        hud = ProgressHUD.show(this, message, true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (isUploading) {
                    requestHandle.cancel(true);
                }
                hideLoadingView();
            }
        });
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * The fragment is added over R.id.content with login type "LOGINTYPE_SHARE". A non-null
     * profileFragment is what tells the back key that the login UI is showing.
     */
    public void disPlayloginUI() {

        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.hold);

        Bundle bundle = new Bundle();
        bundle.putString("LOGIN_TYPE", "LOGINTYPE_SHARE");
        profileFragment = ProfileFragment.getInstance(bundle);
        profileFragment.setLoginCallListener(loginListener());
        transaction.add(R.id.content, profileFragment);
        transaction.show(profileFragment);
        transaction.commit();
    }
    /**
     * Requires profileFragment to be non-null. The field is cleared after the commit, so the back
     * key closes the screen the next time.
     */
    public void disappearLoginUi() {

        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.hold, R.anim.slide_out_right);
        transaction.hide(profileFragment);
        transaction.remove(profileFragment);
        transaction.commit();
        profileFragment = null;
    }
    /**
     * Runs the same upload path as Done, but without hiding the keyboard, and failures are only
     * printed.
     */
    public void upLoad() {
        try {
            uploadFiles();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing for a null view.
     */
    public void hideKeyBoard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Forces the keyboard open only if the view actually takes focus.
     */
    public void showKeyBoard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

}

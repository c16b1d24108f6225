/*
 * Runs the share screen that follows publishing or previewing a page: onCreate reads the page URL,
 * icon URL, title and share type from the Intent, starts an async icon load into iconBitmap and
 * builds the buttons. A tap on a share button first checks that the target client app is
 * installed, then showShare routes the request: most platforms go through ShareSDK with a listener
 * that posts cancel or error codes through UIHandler to handleMessage, which shows a toast; WeChat
 * Moments goes straight to the WeChat SDK via api.sendReq; Facebook goes through
 * faceBookShareHelpr. That helper's uiHelper receives this activity's lifecycle and saved-state
 * calls, so it must exist from onCreate onward.
 */
package com.brinedor.instapage;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.line.Line;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.flurry.android.FlurryAgent;
import com.brinedor.ablum.albumpage.FaceBookShareHelpr;
import com.brinedor.instapage.Utils.TBitmapUtility;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.view.SAutoBgButton;
import com.mob.tools.utils.UIHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity
		extends FullscreenActivity
		implements Handler.Callback
{

	/**
	 * The listener from initPlatLoginLisener posts SHARE_CANCEL and SHARE_ERROR, and handleMessage
	 * shows a toast for those two codes.
	 */
	private static final int SHARE_SUCCESS = 1;
	private static final int SHARE_CANCEL = 2;
	private static final int SHARE_ERROR = 3;
	
	private static final String TAG = "ShareActivity";

	/**
	 * Set to this in onCreate, then used as the Context inside anonymous listeners and for the
	 * toast in isAppInstalled.
	 */
	private ShareActivity s_instance;

	/**
	 * The saved state from onCreate, passed to FaceBookShareHelpr when it is built.
	 */
	private Bundle curBundle;

	
	private SAutoBgButton btnWeixin, btnFriend, btnXinLang, btnFaceBook, btnQQone, btnQQ, btnLine, btnTW;
	private FrameLayout copyBtn;
	private SAutoBgButton backBtn;
	private TextView statusLabel;
	private ImageView statusImage;

	/**
	 * Remote icon address, sent as-is as the image URL for QQ, QZone, Weibo, Twitter, Line and
	 * Facebook; the WeChat paths use the loaded iconBitmap instead.
	 */
	private String iconUrl;
	protected Bitmap bitmap;
	private String shareTitle;

	/**
	 * Holds "web" or "upload" after onCreate; initView shows the status banner only for "upload".
	 */
	private String shareType;
	private boolean isEditAgain;

	private String previewUrl;

	private IWXAPI api;

	private FaceBookShareHelpr faceBookShareHelpr;

	private FragmentManager fragmentManager;

	/**
	 * Filled by the ImageLoader callback; stays null until that load completes, and on failure, so
	 * WeChat shares made before then carry no image.
	 */
	private Bitmap iconBitmap;
	
	
	/**
	 * One listener serves all eight share buttons and dispatches on view id; each case shares only
	 * when isAppInstalled finds the client package, otherwise that method has already shown a
	 * toast.
	 */
	View.OnClickListener listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Map<String, String> eventParam = new HashMap<String, String>();
			switch (v.getId())
			{
			case R.id.btn_weixin:

				if (isAppInstalled(s_instance, "com.tencent.mm"))
				{
					showShare(Wechat.NAME);
					eventParam.put("Share Type", Wechat.NAME);
				}

				break;

			case R.id.btn_friend:
				if (isAppInstalled(s_instance, "com.tencent.mm"))
				{
					showShare(WechatMoments.NAME);
					eventParam.put("Share Type", WechatMoments.NAME);
				}

				break;
			case R.id.btn_qq:
				
				if (isAppInstalled(s_instance, "com.tencent.mobileqq"))
				{
					showShare(QQ.NAME);
					eventParam.put("Share Type", QQ.NAME);
				}

				break;
			case R.id.btn_qqone:
				if (isAppInstalled(s_instance, "com.qzone"))
				{
					showShare(QZone.NAME);
					eventParam.put("Share Type", QZone.NAME);
				}
				break;

			case R.id.btn_xinlang:

				if (isAppInstalled(s_instance, "com.sina.weibo"))
				{
					showShare(SinaWeibo.NAME);
					eventParam.put("Share Type", SinaWeibo.NAME);
				}

				break;
			case R.id.btn_facebook:
				if (isAppInstalled(s_instance, "com.facebook.katana"))
				{
					showShare(Facebook.NAME);
					eventParam.put("Share Type", Facebook.NAME);
				}
				break;
			case R.id.btn_line:
				if (isAppInstalled(s_instance, "jp.naver.line.android"))
				{
					showShare(Line.NAME);
					eventParam.put("Share Type", Line.NAME);
				}
				break;
			case R.id.btn_tw:
				if (isAppInstalled(s_instance, "com.twitter.android"))
				{
					showShare(Twitter.NAME);
					eventParam.put("Share Type", Twitter.NAME);
				}
				break;
			}
			// Logged on every tap; when the app was missing the map is empty, so the event carries
			// no "Share Type".
			FlurryAgent.logEvent("Share to", eventParam);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		s_instance = this;
		
		this.curBundle = savedInstanceState;
		
		fragmentManager = getSupportFragmentManager();

        // This WeChat API object is used only by the Moments branch of showShare; the other WeChat
        // path goes through ShareSDK.
        api = WXAPIFactory.createWXAPI(s_instance, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");

		Intent it = getIntent();
		if (it != null)
		{
			this.previewUrl = it.getStringExtra("url");
			this.iconUrl = it.getStringExtra("iconUrl");

			this.shareTitle = it.getStringExtra("shareTitle");
			// Both checks ignore case, so "WEB" or "Upload" are stored as the lowercase constants;
			// "web" forces isEditAgain false, while "upload" reads it from the extra, defaulting
			// to false.
			if (it.getStringExtra("shareType").equalsIgnoreCase("web"))
			{
				this.shareType = "web";
				this.isEditAgain = false;
			}

			if (it.getStringExtra("shareType").equalsIgnoreCase("upload"))
			{
				this.shareType = "upload";
				this.isEditAgain = it.getBooleanExtra("isEditAgain", false);

			}

		}

		
		// The load is asynchronous, so a share tapped before onLoadingComplete runs sees
		// iconBitmap as null; the failure and cancel callbacks leave it null.
		ImageLoader.getInstance().loadImage(this.iconUrl, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				iconBitmap = loadedImage;
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
		
		// The layout must be set before initView, which looks up every view by id.
		setContentView(R.layout.activity_share);
		
		ShareSDK.initSDK(this);
		
		initView();
		
		// Built after initView from the saved state; the lifecycle overrides below call its
		// uiHelper, so it has to exist before onResume.
		faceBookShareHelpr = new FaceBookShareHelpr(this, curBundle);
	}


	
	
	/**
	 * Fits the loaded icon into a height-by-width bitmap; returns null while iconBitmap is still
	 * null.
	 */
	public Bitmap scaleDefaultImage(int height, int width)
	{
	   return createTransformedBitmap(height, width, iconBitmap);
	}
	
	/**
	 * With a null source it returns null without allocating. Otherwise it allocates a blank bitmap
	 * in the source's config and draws the whole source into the rectangle that
	 * TBitmapUtility.maxRectForRect computes from the target and source sizes; the callers here
	 * pass 114 and 114, so the result is square.
	 */
	public Bitmap createTransformedBitmap(int height, int width, Bitmap source)
    {
        Bitmap tempBitmap = null;
        if (source != null)
        {
	        tempBitmap =  Bitmap.createBitmap(height, width, source.getConfig());
	        Canvas canvas = new Canvas(tempBitmap);
	        
	        Rect targetRect = new Rect(0, 0, width, height);
	        Rect sourceRect = new Rect(0, 0, source.getWidth(), source.getHeight());
	        Rect newRect = TBitmapUtility.maxRectForRect(targetRect, sourceRect);
	        canvas.drawBitmap(source, null, newRect, null);
        }
        return tempBitmap;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	
		// Lets the Facebook helper store its state in the same bundle before the framework saves
		// the rest.
		faceBookShareHelpr.uiHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
	}

	
	public void initView()
	{
		statusImage = (ImageView) findViewById(R.id.hint_ico);
		statusLabel = (TextView) findViewById(R.id.hint_label);

		// For uploads the banner text has three cases: logged in and editing again gives
		// update_success, logged in on a first publish gives publish_success, and not logged in
		// gives not_login_not_be_saved.
		if (shareType.equalsIgnoreCase("upload"))
		{
			statusImage.setVisibility(View.VISIBLE);
			statusLabel.setVisibility(View.VISIBLE);

			if(UserManager.getInstance().isLoginSuccess())
				if (isEditAgain) {
					
					statusLabel.setText(getResources().getString(R.string.update_success));
				} else {
	
					statusLabel.setText(getResources().getString(R.string.publish_success));
				}
			else
				statusLabel.setText(getResources().getString(R.string.not_login_not_be_saved));

			

		} else
		{
			statusImage.setVisibility(View.GONE);
			statusLabel.setVisibility(View.GONE);
		}

		btnWeixin = (SAutoBgButton) findViewById(R.id.btn_weixin);

		btnFriend = (SAutoBgButton) findViewById(R.id.btn_friend);
		btnFaceBook = (SAutoBgButton) findViewById(R.id.btn_facebook);

		btnQQ = (SAutoBgButton) findViewById(R.id.btn_qq);

		btnQQone = (SAutoBgButton) findViewById(R.id.btn_qqone);

		btnXinLang = (SAutoBgButton) findViewById(R.id.btn_xinlang);
		btnTW = (SAutoBgButton) findViewById(R.id.btn_tw);
		btnLine = (SAutoBgButton) findViewById(R.id.btn_line);
		
		// All share buttons get the same listener, so adding a platform means adding both a case
		// there and a branch in showShare.
		btnWeixin.setOnClickListener(listener);
		btnFriend.setOnClickListener(listener);
		btnFaceBook.setOnClickListener(listener);
		btnQQ.setOnClickListener(listener);
		btnQQone.setOnClickListener(listener);
		btnXinLang.setOnClickListener(listener);
		btnTW.setOnClickListener(listener);
		btnLine.setOnClickListener(listener);
		
		backBtn = (SAutoBgButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
				// Called right after finish so the screen leaves with the push-out-to-bottom
				// animation instead of the default.
				overridePendingTransition(R.anim.hold, R.anim.push_up_outbottom);
				
			}

		});

		copyBtn = (FrameLayout) findViewById(R.id.btn_copy);
		copyBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				@SuppressWarnings("deprecation")
				ClipboardManager cmb = (ClipboardManager) s_instance.getSystemService(Context.CLIPBOARD_SERVICE);

				// Without a preview URL nothing is copied and the user sees a toast; otherwise the
				// URL goes to the clipboard and a Flurry event is logged.
				if (previewUrl == null)
				{
					Toast.makeText(s_instance, R.string.cannot_copy_to_the_pasteboard, Toast.LENGTH_SHORT).show();
				} else
				{
					cmb.setText(previewUrl);
					Toast.makeText(s_instance, R.string.already_copy_to_the_pasteboard, Toast.LENGTH_SHORT).show();
					FlurryAgent.logEvent("Copy link to ClipBoard");
				}
			}
		});


	}
	
	
	/**
	 * WeChat, QQ and QZone get the link as a URL field and the text "check out" plus the title;
	 * Weibo, Twitter and Line get the link appended to the text instead. A name that matches no
	 * branch does nothing.
	 */
	private void showShare(String platform) {

		
		 
		 Platform.ShareParams sp = new Platform.ShareParams();

			if (platform.equals(Wechat.NAME))
			{

				Platform sharePlatform;

				sharePlatform = ShareSDK.getPlatform(Wechat.NAME);


				// share type 4: web page
				sp.setShareType(Platform.SHARE_WEBPAGE);
				sp.setUrl(previewUrl);
				sp.setText(getResources().getString(R.string.check_out_mypage) + shareTitle);
				sp.setTitle(getResources().getString(R.string.my_app_name) + "-" + getResources().getString(R.string.mypage_let_moments_become_alive));

				// A 114 by 114 thumbnail of the loaded icon, or null if the icon has not arrived
				// yet.
				sp.setImageData(scaleDefaultImage(114, 114));

				// A fresh listener for each share, so cancel and error reports reach handleMessage
				// through UIHandler.
				sharePlatform.setPlatformActionListener(initPlatLoginLisener());
				sharePlatform.share(sp);

			} else if (platform.equals(QQ.NAME))
			{
				Platform sharePlatform;

				sharePlatform = ShareSDK.getPlatform(QQ.NAME);


				sp.setTitleUrl(previewUrl);
				sp.setText(getResources().getString(R.string.check_out_mypage) + shareTitle);
				sp.setTitle(getResources().getString(R.string.my_app_name) + "-" + getResources().getString(R.string.mypage_let_moments_become_alive));
				sp.setTitle(getResources().getString(R.string.my_app_name) + "-" + getResources().getString(R.string.mypage_let_moments_become_alive));
				sp.setImageUrl(iconUrl);

				sharePlatform.setPlatformActionListener(initPlatLoginLisener());
				sharePlatform.share(sp);

			} else if (platform.equals(WechatMoments.NAME))
			{
				
				// Moments bypasses ShareSDK and registers no PlatformActionListener, so a cancel
				// or error here produces no toast from this activity.
				WXWebpageObject webpage = new WXWebpageObject();
			    webpage.webpageUrl = previewUrl;
			    WXMediaMessage msg = new WXMediaMessage(webpage);
			    msg.title = getResources().getString(R.string.check_out_mypage) + shareTitle;
			    msg.description = getResources().getString(R.string.my_app_name) + "-" 
			    		+ getResources().getString(R.string.mypage_let_moments_become_alive);
			  
			    // Tested first because bmpToByteArray calls compress on the bitmap and cannot take
			    // null; with an icon, the 114 by 114 copy is sent as PNG bytes.
			    msg.thumbData = iconBitmap == null ? null : bmpToByteArray(scaleDefaultImage(114,114), false);
			  
			    SendMessageToWX.Req req = new SendMessageToWX.Req();
			    // A unique tag built from the word "webpage" followed by the current time in
			    // milliseconds.
			    req.transaction = buildTransaction("webpage");
			    req.message = msg;
			    // The timeline scene posts to Moments rather than to a single chat.
			    req.scene = SendMessageToWX.Req.WXSceneTimeline;
			  
			    api.sendReq(req);

			} else if (platform.equals(Facebook.NAME))
			{
				// Facebook is handed only the link; sharetoFacebook fills in the rest.
				sharetoFacebook(previewUrl);

			} else if (platform.equals(QZone.NAME))
			{
				Platform sharePlatform;

				sharePlatform = ShareSDK.getPlatform(QZone.NAME);

				sp.setTitleUrl(previewUrl);
				sp.setText(getResources().getString(R.string.check_out_mypage) + shareTitle);
				sp.setTitle(getResources().getString(R.string.my_app_name) + "-" + getResources().getString(R.string.mypage_let_moments_become_alive));
				sp.setImageUrl(iconUrl);
				
				
				sharePlatform.setPlatformActionListener(initPlatLoginLisener());
				sharePlatform.share(sp);

			} else if (platform.equals(SinaWeibo.NAME))
			{

				Platform sharePlatform;

				sharePlatform = ShareSDK.getPlatform(SinaWeibo.NAME);

				// the link is carried in the text
				sp.setText(getResources().getString(R.string.check_out_mypage) + previewUrl);
				sp.setTitle(getResources().getString(R.string.my_app_name) + "-"
						+ getResources().getString(R.string.mypage_let_moments_become_alive));

				sp.setImageUrl(iconUrl);
				sharePlatform.setPlatformActionListener(initPlatLoginLisener());
				sharePlatform.share(sp);

			} else if (platform.equals(Twitter.NAME))
			{
				Platform sharePlatform;

				sharePlatform = ShareSDK.getPlatform(Twitter.NAME);
				

				sp.setText(getResources().getString(R.string.check_out_mypage)  + previewUrl);
				sp.setTitle(getResources().getString(R.string.my_app_name) + "-" + getResources().getString(R.string.mypage_let_moments_become_alive));
				sp.setImageUrl(iconUrl);
				
				sharePlatform.setPlatformActionListener(initPlatLoginLisener());
				sharePlatform.share(sp);

			} else if (platform.equals(Line.NAME))
			{
				Platform sharePlatform;

				sharePlatform = ShareSDK.getPlatform(Line.NAME);

				sp.setText(getResources().getString(R.string.check_out_mypage) +  previewUrl);
				sp.setTitle(getResources().getString(R.string.my_app_name) + "-" + getResources().getString(R.string.mypage_let_moments_become_alive));
				sp.setImageUrl(iconUrl);
	
				sharePlatform.setPlatformActionListener(initPlatLoginLisener());
				sharePlatform.share(sp);

			}

	}
	
	@Override
	protected void onStart()
	{
		
		super.onStart();
	}

	@Override
	protected void onRestart()
	{

		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		// From here through onDestroy, each callback is passed to the Facebook helper before the
		// superclass runs.
		faceBookShareHelpr.uiHelper.onResume();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		faceBookShareHelpr.uiHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		faceBookShareHelpr.uiHelper.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		faceBookShareHelpr.uiHelper.onDestroy();
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this); 
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			
			// Back finishes the screen 150 ms later on a new main-thread Handler, with the same
			// exit animation as the back button, and the key is reported as not handled.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finish();
					overridePendingTransition(R.anim.hold, R.anim.push_up_outbottom);
					
				}
			}, 150);
			return false;
		} else
		{
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onAttachedToWindow()
	{
		
		super.onAttachedToWindow();
	}

	/**
	 * Builds a new listener for each share; only ACTION_SHARE errors and cancels become messages,
	 * while onComplete only writes a log line, so a success shows no toast.
	 */
	private PlatformActionListener initPlatLoginLisener()
	{

		PlatformActionListener listener = new PlatformActionListener()
		{

			@Override
			public void onError(Platform platform, int action, Throwable throwable)
			{
				Log.i("", "onError");

				if (action == Platform.ACTION_SHARE)
				{
					// UIHandler delivers the message to this activity, which is the
					// Handler.Callback, and handleMessage runs there.
					UIHandler.sendEmptyMessage(SHARE_ERROR, ShareActivity.this);
				}

			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> result)
			{
				Log.i("", "onComplete");

			}

			@Override
			public void onCancel(Platform platform, int action)
			{
				Log.i("", "onCancel");

				if (action == Platform.ACTION_SHARE)
				{
					UIHandler.sendEmptyMessage(SHARE_CANCEL, ShareActivity.this);
				}

			}

		};
		return listener;
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a toast for the cancel and error codes; any other code is only logged. Returns false
	 * in every case.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		Log.i("", "what = " + msg.what);
		switch (msg.what)
		{
		case SHARE_CANCEL:
		{
			Log.i("", "arg1 = 取消分享");
			Toast.makeText(this, R.string.cancel_share, Toast.LENGTH_SHORT).show();

		}
			break;
		case SHARE_ERROR:
		{
			Log.i("", "arg1 = 分享失败");

			Toast.makeText(this, R.string.failure, Toast.LENGTH_SHORT).show();
		}
			break;
		}
		return false;
	}

	/**
	 * Collects the package name of every installed app and checks membership. When the name is
	 * absent, or the list is null, it shows app_no_have_install as a long toast and returns false,
	 * so callers need no message of their own.
	 */
	public boolean isAppInstalled(Context context, String packageName)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null)
		{
			for (int i = 0; i < pinfo.size(); i++)
			{
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		if (pName.contains(packageName))
		{
			return true;
		} else
		{
			Toast.makeText(s_instance, R.string.app_no_have_install, Toast.LENGTH_LONG).show();
			return false;
		}

	}
	
	/**
	 * A null type gives only the millisecond timestamp; otherwise the type is prefixed, for
	 * example "webpage" plus the timestamp digits.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
	}
	
	
	/**
	 * Encodes as PNG, a lossless format that ignores the quality value of 100. When needRecycle is
	 * true the bitmap is recycled after encoding but before the bytes are read from the stream,
	 * which is safe because the bytes are already written. A failure on close is only printed, and
	 * the array is still returned.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	// ======================================================================
	// FACE BOOK SHARE
	// ======================================================================

	private void sharetoFacebook(String shareUrl){
		
		// Logs a Flurry event and then hands the helper the link, an app name, a description of
		// "check out" plus the title, a display name built from the app slogan, an empty caption
		// and place, and iconUrl as the picture.
		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("share", "facebook");
		FlurryAgent.logEvent("musicbook_shareEvent", eventMap);
		Log.v(TAG, "ShareActivity sharetoFacebook:" + shareUrl);
		
		String shareLink = shareUrl;
		String shareContent = getResources().getString(R.string.my_app_name)+ "-" 
							 + getResources().getString(R.string.mypage_let_moments_become_alive); 
		String appName = "myPage";
		String description = getResources().getString(R.string.check_out_mypage) + shareTitle;
		String name = shareContent;
		String caption = "";
		String place = "";
		String pictureUrl = this.iconUrl;
		faceBookShareHelpr.shareToFaceBook(shareLink , appName , description , name , caption , place , pictureUrl);
	}



}

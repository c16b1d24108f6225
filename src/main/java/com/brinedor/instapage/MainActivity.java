package com.brinedor.instapage;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.XMPush.XMMessageReceiver;
import com.brinedor.instapage.ablum.TAblumDownloadManager;
import com.brinedor.instapage.ablum.TAblumManager;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.brinedor.instapage.common.SharedPreferencesUitl;
import com.brinedor.instapage.discover.DiscoverFragment;
import com.brinedor.instapage.discover.FollwoFragment;
import com.brinedor.instapage.jscode.CommendManager;
import com.brinedor.instapage.jscode.JsCodeManager;
import com.brinedor.instapage.profile.BTUserInfo;
import com.brinedor.instapage.profile.ProfileFragment;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.view.SAutoBgButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FullscreenActivity implements View.OnClickListener {
	public static final int KPageCount = 3;
	private Button mCreateButton;
	private SAutoBgButton mSettingButton,mMessageButton;
	private long mExitTime;
	private LibraryTabPageIndicatorAdapter mAdapter;


	private ViewPager viewPager;
	private TabPageIndicator indicator;
	private static final int DEFAULT_SHOW_PAGE = 1;

	private FollwoFragment followFragment;
	private DiscoverFragment discoverFragment;
	private ProfileFragment profileFragment;

    private View mSetting,mMessage;
    private FragmentManager fragmentManager;
    private String JSCodeRoot;
    private static final String TAG = "MainActivity";
    private static XMMessageReceiver.DemoHandler handler =  null;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public View redPoint;
	private TextView badgeText;
	private View badgeTextView;
    private MainActivity s_instance;
    public BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					// 表示按了home键,程序到了后台
					if (context instanceof MainActivity) {
					}

				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					// 表示长按home键,显示最近使用的程序列表
				}
			}
		}
	};

	private boolean homeFlag;
	private String iconUrl,url,shareTitle,contentid;
    private boolean isEditAgain;
	public BroadcastReceiver mHomeBackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("NOTICE_HOME_EXIT")) {
				 homeFlag = true;
				 if(viewPager.getCurrentItem() == 2){
					 if(UserManager.getInstance().isLoginSuccess())
					   profileFragment.requestAllUserInfo();
				 }else{
					 indicator.setCurrentItem(2);
				 }
				 
				 iconUrl = intent.getStringExtra("iconUrl");
				 url = intent.getStringExtra("url");
				 shareTitle = intent.getStringExtra("title");
				 contentid = intent.getStringExtra("contentid");
                isEditAgain = intent.getBooleanExtra("isEditAgain", false);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		fragmentManager = getSupportFragmentManager();
        s_instance = this;
		loadUIListData();
		initCreateButton();
		initTitleButton();
		doAppDidActivieAction();
		registBroadcastReceiver();
		JSCodeRoot = createJSCodeDir();
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        registerReceiver(mHomeBackReceiver, new IntentFilter("NOTICE_HOME_EXIT"));
		initXMPush();
	}

    private void initXMPush(){
		if(shouldInit()){
			MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
		}
		LoggerInterface newLogger = new LoggerInterface() {

			@Override
			public void setTag(String pTag) {
				// ignore
			}

			@Override
			public void log(String content, Throwable t) {
			Log.d(TAG, content, t);
			}

			@Override

			public void log(String content) {
				Log.d(TAG, content);
			}

		};

		Logger.setLogger(this, newLogger);

		if (handler == null) {
			handler = new XMMessageReceiver.DemoHandler(this);
		}

		Logger.disablePushFileLog(this);


    }

	public static XMMessageReceiver.DemoHandler getHandler(){
		return handler;
	}

	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.message || v.getId() == R.id.message_icon ) {
			redPoint.setVisibility(View.GONE);
			Intent intent = new Intent(this, MessageActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		} else if(v.getId() == R.id.setting || v.getId() == R.id.setting_icon ){
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.hold);
		} else if (v.getId() == R.id.create_button) {
			Intent intent = new Intent(this, AlbumActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		} 
	}

	private void loadUIListData() {

		mAdapter = new LibraryTabPageIndicatorAdapter(
				getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);

		viewPager.setOffscreenPageLimit(KPageCount);
		viewPager.setAdapter(mAdapter);

		UnderlinePageIndicator underIndicator = (UnderlinePageIndicator) findViewById(R.id.underline);
		underIndicator.setViewPager(viewPager);
		underIndicator.setFades(false);

		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(underIndicator);
		indicator.setCurrentItem(DEFAULT_SHOW_PAGE);
	}

	private void initCreateButton() {
		mCreateButton = (Button) findViewById(R.id.create_button);
		mCreateButton.setOnClickListener(this);
	}

	private void initTitleButton() {
		mSetting = findViewById(R.id.setting);
		mSettingButton = (SAutoBgButton) findViewById(R.id.setting_icon);
		mSetting.setOnClickListener(this);
		mSettingButton.setOnClickListener(this);

		mMessage = findViewById(R.id.message);
		mMessageButton = (SAutoBgButton) findViewById(R.id.message_icon);
		mMessage.setOnClickListener(this);
		mMessageButton.setOnClickListener(this);
		
		redPoint = findViewById(R.id.redPoint);
	}
	class LibraryTabPageIndicatorAdapter extends FragmentPagerAdapter {

		public LibraryTabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if (position % KPageCount == 0) {
				if (followFragment == null) {
					followFragment = new FollwoFragment();
				}
				fragment = followFragment;
			} else if (position % KPageCount == 1) {
				if (discoverFragment == null) {
					discoverFragment = new DiscoverFragment();
				}
				fragment = discoverFragment;
			} else if (position % KPageCount == 2) {
				if (profileFragment == null) {
					profileFragment = new ProfileFragment();
				}
				fragment = profileFragment;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int temp = position % KPageCount;
			if (temp == 0) {
				return getString(R.string.follow);
			} else if (temp == 1) {
				return getString(R.string.hot);
			} else if (temp == 2) {
				return getString(R.string.my);
			}
			return "";
		}

		@Override
		public int getCount() {
			return KPageCount;
		}

	}

	private String createJSCodeDir(){
		 File root = InstaPageApplication.getContext().getFilesDir();
		 
		 String rootDir = root.getAbsolutePath();
		 rootDir += "/JS/picStory";
		 
		 File file = new File(rootDir);
		 if(!file.exists()){
			 file.mkdirs();
		 }
		 
		 return rootDir;
	}
	private void updateJScode(){
		
		JSCodeFileCache fileCache = new JSCodeFileCache(InstaPageApplication.getContext(),"JSCodeTemp");
		String zipFilePath = fileCache.getRootDir();
		TJSCodeDownloadManager.instance().downloadJSZipFile(JSCodeRoot,zipFilePath,new TJSCodeDownloadManager.TJSCodeDownloadManagerLisener() {
			
			@Override
			public void downloadStart() {
				
			}
			
			@Override
			public void downloadProgress() {
				
			}
			
			@Override
			public void downloadFinished() {
				Log.v(TAG,"MainActivitydownloadFinished");

				String removeJSCodeVersion = JsCodeManager.getInstance().getServerJsEngineVersion();
				SharedPreferencesUitl.setUserDefaultString("appLocalJSCodeVersionKey",removeJSCodeVersion);
			}
			
			@Override
			public void downloadFailed() {
				Log.v(TAG,"MainActivitydownloadFailed");
			}
		});
	}
	public void isUpdateJSCode(){
		JsCodeManager.getInstance().requestOnlineJsEngineConfig(new JsCodeManager.uploadJSCodeListener() {
			@Override
			public void initQuestFinished() {
				String localJSCodeVersion = SharedPreferencesUitl.getUserDefaultString("appLocalJSCodeVersionKey","1.17");
				String removeJSCodeVersion = JsCodeManager.getInstance().getServerJsEngineVersion();
				if(Float.parseFloat(localJSCodeVersion) < Float.parseFloat(removeJSCodeVersion)){
					Map<String,String> map = new HashMap<>();
					map.put("version:",removeJSCodeVersion);
					FlurryAgent.logEvent("update JS version:",map);
					updateJScode();
				}
			}
		});
	}
	private void doAppDidActivieAction(){
		
		int kOpenedTimes = SharedPreferencesUitl.getUserDefaultInteger("appOpenedTimesKey",0);
		kOpenedTimes = kOpenedTimes + 1 ;
		SharedPreferencesUitl.setUserDefaultInteger("appOpenedTimesKey", kOpenedTimes);
		
		String versionKey = TCommUtil.getVersion(this);
		versionKey = String.format("%s_%s", "appOpenedTimesVersionKey",versionKey);
		int openTimesByVersion = SharedPreferencesUitl.getUserDefaultInteger(versionKey,0);
		openTimesByVersion = openTimesByVersion + 1;
		SharedPreferencesUitl.setUserDefaultInteger(versionKey, openTimesByVersion);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ProfileFragment.UPDATE_PROFILE_CODE && data != null && profileFragment != null){
			
			BTUserInfo userInfo = (BTUserInfo)data.getSerializableExtra("userInfo");
			
			profileFragment.updateUserInfo(userInfo);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, R.string.press_back_again_to_exit,
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				exitApplication();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // state is deliberately not saved
    }
	@Override
	public void onStart() {
		super.onStart();
		isUpdateJSCode();

		if(UserManager.getInstance().isLoginSuccess()){
			requestUnReadMessage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
		if(homeFlag){
             homeFlag = false;
             Intent it = new Intent(this,ShareActivity.class);
             it.putExtra("url", url);
             it.putExtra("iconUrl", iconUrl);
             it.putExtra("contentid",contentid);
             it.putExtra("shareTitle", shareTitle);
             it.putExtra("shareType", "upload");
             it.putExtra("isEditAgain",isEditAgain);
             startActivity(it);
             overridePendingTransition(R.anim.push_bottom_in,R.anim.hold);
        }
	}
	@Override
	protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
	}
	@Override
	public void onDestroy() {
        //loginBroadCast
        unregisterReceiver(broadReceiver);
        unregisterReceiver(mHomeKeyEventReceiver);
        unregisterReceiver(mHomeBackReceiver);
		super.onDestroy();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}
	private void exitApplication() {
		// destroy image cache
		ImageLoader.getInstance().clearMemoryCache();
		// destory data
		
		UserManager.getInstance().destory();
		
		TAblumManager.destory();
		TAblumDownloadManager.destory();
		TJSCodeDownloadManager.destory();
		CommendManager.getInstance().onDestroy();

		finish();

	}

	private boolean checkPlayServices() {
		return false;
	}
	
	private void registerXgPush(){
		Context context = getApplicationContext();
	}

	private void postToken(String token){
    	UserManager.getInstance().postPusToken(new UserManager.postPushTokenCallback() {

    		@Override
    		public void postPushTokenCompleted(boolean success) {
    			
    		}
    	}, token);

	}
	private void requestUnReadMessage(){
		UserManager.getInstance().requestUnReadMessage(new AsyncHttpRequestCallBack.GetUnReadMessageNum() {
			@Override
			public void getUnReadMessageNum(Boolean isSuccess, int num) {
				if(isSuccess ){
					if(num > 0){
						redPoint.setVisibility(View.VISIBLE);
					}else{
						redPoint.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	private void registBroadcastReceiver(){
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction("NOTICE_USER_LOGOUT");  

		intentFilter.addAction("NOTICE_LOGIN_SUCCESS");

		intentFilter.addAction("NOTICE_HOME_EXIT");
		registerReceiver(broadReceiver, intentFilter);
	}
	
	
	BroadcastReceiver broadReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String flag = intent.getAction();  
  
           
            Log.v(TAG,"MainActivity BroadcastReceiver onReceive flag:"+flag);
            
            String uid = intent.getStringExtra("uid");
       
  
            if(flag.equals("NOTICE_USER_LOGOUT")){  
            	
            	MiPushClient.unsetUserAccount(s_instance,uid, null);
				if (followFragment != null) followFragment.refreshUIByUserLogout();

				if (profileFragment != null) profileFragment.refreshUIByUserLogout();

            }else if(flag.equals("NOTICE_LOGIN_SUCCESS")){
				requestUnReadMessage();
            	uid = UserManager.getInstance().getUserId();
                MiPushClient.setUserAccount(s_instance, uid, null);
            	loginDeblocking();
            }
        }  
	};
    
	public void loginDeblocking(){
		
		if(profileFragment != null){
			profileFragment.resetUid();
			profileFragment.requestAllUserInfo();
			profileFragment.refreshUI();
		}
		
		if(followFragment != null){
			followFragment.resetUid();
			followFragment.requesetOnlineData();
			followFragment.refreshUI();
		}
	}
	
}

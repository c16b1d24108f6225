/*
 * Settings screen that shows the app version and a login row whose label follows the UserManager
 * login state. When a user is logged in, tapping the row asks for confirmation. Confirming revokes
 * the ShareSDK platform authorization, logs the user out of UserManager, cancels this app's
 * notifications and broadcasts the logout. When no user is logged in, the row only navigates back.
 * initView must run before initData, because initData writes into the views that initView looks
 * up.
 */
package com.brinedor.instapage;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.flurry.android.FlurryAgent;
import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.profile.BTUserInfo;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.view.CustomStyleDialog;
import com.brinedor.instapage.view.SAutoBgButton;

public class SettingActivity extends FullscreenActivity {

	private static final String TAG = "SettingActivity";
	protected FrameLayout cancelLogin;

	private SAutoBgButton btnBack;
	private TextView currentVersion, txtLogin;
	private LinearLayout lyLogin;
	
	/**
	 * Holds the activity so the dialog builder inside the anonymous click listener gets a Context,
	 * since plain this there would be the listener.
	 */
	private SettingActivity s_instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		s_instance = this;
		// Views are found and wired here first, so that initData below can set their text.
		initView();
		initData();
	}

	public void initData() {
		String version = TCommUtil.getAppVersion();
		currentVersion.setText(getResources().getString(
				R.string.current_version)
				+ version);
		if (UserManager.getInstance().isLoginSuccess()) {
			txtLogin.setText(getResources().getString(R.string.login_out));
		}else {
			txtLogin.setText(getResources().getString(R.string.login));
		}

	}

	public void initView() {
		btnBack = (SAutoBgButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		lyLogin = (LinearLayout) findViewById(R.id.ly_login);
		lyLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserManager.getInstance().isLoginSuccess()) {
					CustomStyleDialog.Builder builder = new CustomStyleDialog.Builder(s_instance);
					builder.setTitle(R.string.tips);
					builder.setMessage(R.string.login_out);
					// The negative button, labelled ok, performs the logout. The positive button,
					// labelled cancel, only dismisses the dialog.
					builder.setNegativeButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									FlurryAgent.logEvent("logout");
									// The id is read before exitAccredit runs, so the
									// NOTICE_USER_LOGOUT broadcast carries the id of the account
									// being signed out.
									String uid = UserManager.getInstance().getUserId();
									exitAccredit();
									// The label switches to login even when exitAccredit found no
									// matching platform and left the session in place.
									txtLogin.setText(getResources().getString(R.string.login));

									Intent intent = new Intent("NOTICE_USER_LOGOUT");
									intent.putExtra("uid", uid);
									SettingActivity.this.sendBroadcast(intent);

									dialog.dismiss();
								}
							});
					builder.setPositiveButton(R.string.cancel,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (dialog != null) {
										dialog.dismiss();
									}
								}
							});
					CustomStyleDialog dialog = builder.create();
					// Touching outside the dialog does not close it, so the user must pick one of
					// the two buttons.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}else {
					// With no logged-in user, the row just returns to the previous screen.
					onBackPressed();
				}
			}
		});
		
		currentVersion = (TextView) findViewById(R.id.txt_current_version);
		txtLogin = (TextView) findViewById(R.id.txt_login);

	}

	/**
	 * Maps the current user's userfrom value to a ShareSDK platform: "1" to Wechat, "2" to QQ, and
	 * "facebook" to Facebook. With no current user or any other value, platform stays null, so
	 * nothing is removed and UserManager is not logged out.
	 */
	public void exitAccredit() {
        BTUserInfo btUser = UserManager.getInstance().getCurrentUser();
        Platform platform = null;
        Log.e(TAG, "SettingActivityexitAccredit btUser:" + btUser);
        if (btUser != null) {
            String platformStr = btUser.userfrom;
            Log.e(TAG, "SettingActivityexitAccredit platformStr:" + platformStr);
            if (platformStr.equals("1")) // 登录类型 1:微信 ; 2:QQ
            {
                FlurryAgent.logEvent("logout wechat");
                platform = ShareSDK.getPlatform(this, Wechat.NAME);

            }
            else if (platformStr.equals("facebook")) {
                FlurryAgent.logEvent("logout facebook");
                platform = ShareSDK.getPlatform(this, Facebook.NAME);
            }
            else if (platformStr.equals("2")) {
                FlurryAgent.logEvent("logout qq");
                platform = ShareSDK.getPlatform(this, QQ.NAME);
            }
        }

        if (platform != null) {
            // Clears the authorization cookies and the stored platform account before ending the
            // local session.
            ShareSDK.removeCookieOnAuthorize(true);
            platform.removeAccount(true);
            UserManager.getInstance().loginoutUser();
            cleanNotification();
           
        }
	}
	
	
	   /**
	    * Cancels every notification posted by this app, then broadcasts
	    * notification_message_logout so receivers can react to the logout.
	    */
	   private void cleanNotification() {
	        NotificationManager nm = (NotificationManager) 
	                SettingActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
	        // 清除本应用的所有通知
	        nm.cancelAll();
	        
	        Intent intent = new Intent();
	        intent.setAction("notification_message_logout");
	        SettingActivity.this.sendBroadcast(intent);
	    }


	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	};

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// Every back navigation plays the slide-out-right animation, including the one from the
		// back button and from the login row.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}

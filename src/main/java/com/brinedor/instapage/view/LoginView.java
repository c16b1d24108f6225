/*
 * Compound view that offers WeChat and QQ sign-in through ShareSDK and turns the returned user
 * profile into a JSONObject for the caller. A button tap checks connectivity, drops any previous
 * platform account, picks the platform, requests user info and shows a loading view in the owning
 * fragment. The platform callback then either builds the profile and hands it to LoginListener on
 * the UI thread, or reports errors and cancels to AuthorizeListener. Callers set the listeners and
 * call onAttach before a tap so that both the results and the loading view reach them.
 */
package com.brinedor.instapage.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.brinedor.instapage.InstaPageApplication;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.discover.AblumListFragment;
import com.brinedor.instapage.profile.ProfileFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView extends RelativeLayout {

	public static final String TAG = LoginView.class.getSimpleName();

	/**
	 * Codes passed to authorize to choose the platform.
	 */
	public static final int WEI_XIN_AUTHOR = 0;

	public static final int QQ_AUTHOR = 1;

	private RelativeLayout lyLogin;

	private SAutoBgButton imgWeixin;

	private SAutoBgButton imgQQ;

	private TextView hintTitle;

	private TextView txtTitle;

	private Context mContext;

	private LayoutInflater layoutInflater;

	private LoginListener loginListener;
	
	AuthorizeListener authorizeListener;

	/**
	 * Platform of the latest authorize call, kept so the next attempt and removeAuthor can clear
	 * its account.
	 */
	private Platform platform;
	
	private Fragment fragment;

	public interface LoginListener {
		/**
		 * 
		 * @param result
		 *            回调返回登录信息的JSONObject
		 * 
		 **/
		public void loginCallListener(Object result);
	}

	public LoginView(Context context) {
		super(context);
		mContext = context;
		layoutInflater = LayoutInflater.from(mContext);
		initView();
	}

	public LoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		layoutInflater = LayoutInflater.from(mContext);
		initView();
	}

	public void setLoginListener(LoginListener listener) {
		loginListener = listener;
	}

	public void setAuthorListener(AuthorizeListener listener) {
		authorizeListener = listener;
	}

	/**
	 * Of attached fragments, only ProfileFragment and AblumListFragment get a loading view from
	 * showParentLoadingView.
	 */
	public void onAttach(Fragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * 初始化视图
	 * 
	 */
	public void initView() {
		View view = layoutInflater.inflate(R.layout.login_view, this, true);
		lyLogin = (RelativeLayout) view.findViewById(R.id.lyLogin);

		hintTitle = (TextView) view.findViewById(R.id.txt_title);

		imgWeixin = (SAutoBgButton) view.findViewById(R.id.img_weixin);
		imgWeixin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// WeChat login starts only when a LoginListener is set and the given package is
				// installed; isAppInstalled shows a toast when it is not.
				if (loginListener != null
						&& isAppInstalled(mContext, "com.tencent.mm")) {
					authorize(WEI_XIN_AUTHOR);
				}
			}
		});

		imgQQ = (SAutoBgButton) view.findViewById(R.id.img_qq);
		imgQQ.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				authorize(QQ_AUTHOR);
			}
		});
	}

	/**
	 * A fresh callback is built for each authorize call; errors go to AuthorizeListener.onError,
	 * and any completion other than a user-info request is reported as a cancel.
	 */
	private PlatformActionListener initPlatLoginLisener() {
		PlatformActionListener listener = new PlatformActionListener() {

			@Override
			public void onError(Platform Platform, int action, Throwable t) {
				Log.v(TAG, TAG + " onError action: " + action);
				t.printStackTrace();
				if (authorizeListener != null) {
					authorizeListener.onError(t);
				}
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				if (action == Platform.ACTION_USER_INFOR) {
					loginBythirdInfo(platform, res);
				} else {
					if (authorizeListener != null) {
						authorizeListener.onCancel();
					}
				}
			}

			@Override
			public void onCancel(Platform platform, int action) {
				Log.v(TAG, TAG + " onCancel action: " + action);
				if (authorizeListener != null) {
					authorizeListener.onCancel();
				}
			}
		};
		return listener;
	}

	/** 授权 */
	private void authorize(int which) {
		boolean isNetWorkConnect = TCommUtil.checkNetWorkConnection(mContext);
		if (!isNetWorkConnect) {
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Clears the previous platform's stored account so each tap starts a new authorization.
		if (platform != null) {
			platform.removeAccount(true);
		}
		switch (which) {

		case WEI_XIN_AUTHOR:
			platform = ShareSDK.getPlatform(mContext, Wechat.NAME);
			platform.SSOSetting(false);
			break;

		case QQ_AUTHOR:
			platform = ShareSDK.getPlatform(mContext, QQ.NAME);
			platform.SSOSetting(false);
			break;

		}
		// Requests the user's profile; its result arrives through the listener set on the next
		// line, whose ACTION_USER_INFOR completion leads to loginBythirdInfo.
		platform.showUser(null);
		platform.setPlatformActionListener(initPlatLoginLisener());
		
		// The loading view is shown once the request starts; this method does not hide it on any
		// path.
		showParentLoadingView();
	}
	
	public void showParentLoadingView(){
		if (fragment instanceof ProfileFragment) {
			((ProfileFragment) fragment).showLoadingView(mContext.getResources().getString(R.string.loading));
		}else if (fragment instanceof AblumListFragment) {
			((AblumListFragment) fragment).showLoadingView(mContext.getResources().getString(R.string.loading));
		}
	}

	/**
	 * Maps each platform's profile keys onto one shape: from, usersex, username, useropenid and
	 * headimgurl, plus country for Facebook. A JSONException is only logged, so the listener can
	 * receive a partly filled object.
	 */
	private void loginBythirdInfo(Platform plat, HashMap<String, Object> info) {
		final JSONObject jsonObject = new JSONObject();
		try {
			if (plat.getName().equals(Wechat.NAME)) {
				jsonObject.put("from", "1");
				jsonObject.put("usersex", info.get("sex"));
				jsonObject.put("username", info.get("nickname"));
				jsonObject.put("useropenid", info.get("openid"));
				jsonObject.put("headimgurl", info.get("headimgurl"));
			} else if (plat.getName().equals(Facebook.NAME)) {
				jsonObject.put("from", "facebook");
				jsonObject.put("usersex", info.get("gender"));
				jsonObject.put("username", info.get("name"));
				jsonObject.put("useropenid", info.get("id"));
				// 国家信息
				jsonObject.put("country", info.get("locale"));

				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap = (HashMap<String, Object>) info.get("picture");
				Object newurl = ((HashMap<String, Object>) hashMap.get("data"))
						.get("url");
				jsonObject.put("headimgurl", newurl);
			} else if (plat.getName().equals(QQ.NAME)) {
				jsonObject.put("from", "2");
				// QQ reports gender as text; the male value becomes 1 and any other value 2.
				if (info.get("gender").equals("男")) {
					jsonObject.put("usersex", 1);
				} else {
					jsonObject.put("usersex", 2);
				}
				jsonObject.put("username", info.get("nickname"));
				// The QQ open id comes from the platform's stored account rather than from the
				// profile map.
				jsonObject.put("useropenid", platform.getDb().getUserId());

				// Prefers figureurl_qq_2 and falls back to figureurl_qq_1 when that key is absent.
				if (info.containsKey("figureurl_qq_2")) {
					jsonObject.put("headimgurl", info.get("figureurl_qq_2"));
				} else {
					jsonObject.put("headimgurl", info.get("figureurl_qq_1"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The result is posted through runOnUiThread so the listener runs on the UI
				// thread; the cast above needs the view's context to be an Activity.
				if (loginListener != null) {
					loginListener.loginCallListener(jsonObject);
				}
			}
		});
	}

	/**
	 * 移除认证
	 */
	public void removeAuthor() {
		// Does nothing before the first authorize call, since platform is still null then.
		if (platform != null) {
			ShareSDK.removeCookieOnAuthorize(true);
			platform.removeAccount();
		}
	}

	/**
	 * Lists every installed package and checks for an exact name match; a miss shows a long toast
	 * through the application context before returning false.
	 */
	public boolean isAppInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		boolean result = false;
		if (pName.contains(packagename)) {
			result = true;
		} else {
			result = false;
			Toast.makeText(InstaPageApplication.context,
					R.string.app_no_have_install, Toast.LENGTH_LONG).show();
		}
		return result;
	}

	/**
	 * 设置标题文字
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// Writes to the view found as R.id.txt_title during initView.
		hintTitle.setText(title);
	}
}

/*
 * Hosts a two-tab pager, online search and local songs, and lets the user pick one song to return
 * to the calling screen. Both tab fragments get a MusicListener built here. Playing a song in
 * either tab clears the play state in both tabs and records that song's fields in this activity.
 * The use button turns those fields into a JSON object: an online song is saved and returned at
 * once, while a local file is first uploaded, after a login if needed, and then returned with the
 * uploaded url. On destroy, MusicManager's state is reset and saved, and the player is torn down.
 */
package com.brinedor.instapage.music;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.R;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.brinedor.instapage.jscode.JSEnvActivity;
import com.brinedor.instapage.profile.ProfileFragment;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.view.CircleStyleDialog;
import com.brinedor.json.JsonUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicListActivity extends FragmentActivity {
	/**
	 * Fixes the pager at two tabs; positions are taken modulo this, so 0 is the online tab and 1
	 * the local tab.
	 */
	public static final int KPageCount = 2;
	private LibraryTabPageIndicatorAdapter mAdapter;
	private int curPageIndex;
	private MusicListActivity s_instance;
	private static final String TAG = "MusicListActivity";
	private TMusicPlayManager musicPlayManager;
	private FragmentSearchOnlineMusic searchFragment;
	private FragmentLocalMucic localFragment;
	private ProfileFragment profileFragment;// 用户中心
	FragmentManager fragmentManager;
	public static final String SELECTED_MUSIC_URL = "SELECTED_MUSIC_URL";
	private String curSelectMusicUrl; // 当前选中的music URL
	private CircleStyleDialog.Builder builder;
	private CircleStyleDialog dialog;
	private JSONObject dic;
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes; a local file longer than this is refused before any
	 * upload starts.
	 */
	private final static long UP_LOAD_MAX = 10 * 1024 * 1024;// 10MB
	private FrameLayout btnUseMusic;
	/** 以下数据用于返回给应用 */
	private String mid;
	private String songName;
	private String ablumName;
	private String dataSource;
	private String musicIcon;
	private String singerName;
	/** 是否为历史音乐 */
	private boolean isHistoryMusic = true;
	/**
	 * These two strings are the tags a fragment passes as whichFragment, and the listener matches
	 * them with equals to tell which tab sent a click. isHistoryMusic above is never assigned
	 * anywhere else, so every result carries historyMusic = true.
	 */
	String fragmentSearchOnlineMusic="FragmentSearchOnlineMusic";
	String fragmentLocalMucic="FragmentLocalMucic";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_music_list);
		fragmentManager = getSupportFragmentManager();
		Button btnBack = (Button) findViewById(R.id.btn_cancel);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btnUseMusic = (FrameLayout) findViewById(R.id.btn_use);
		btnUseMusic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty url means no song has been played yet, or the last one was stopped,
				// since onStopMusicClicked clears it. The screen stays open with a cancel result
				// set.
				if (TextUtils.isEmpty(curSelectMusicUrl)) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.please_select_one_music),
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
				} else {
					// Each value comes from the last onPlayMusicClicked, and songName is written
					// under both "songName" and "musicName".
					dic = new JSONObject();
					try {
						dic.put("mid", mid);
						dic.put("songName", songName);
						dic.put("musicUrl", curSelectMusicUrl);
						dic.put("ablumName", ablumName);
						dic.put("dataSource", dataSource);
						dic.put("musicName", songName);
						dic.put("icon", musicIcon);
						dic.put("singer", singerName);
						dic.put("historyMusic", isHistoryMusic);// 是不是历史音乐
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Local songs must be uploaded first, and upLoad reads the file path back out
					// of dic, so dic has to be built before this branch.
					if (dataSource.equals("local")) {
						if (UserManager.getInstance().isLoginSuccess()) {
							upLoad();
						} else {
							disPlayloginUI();
						}
					} else {
						// Stops playback and saves the song through MusicManager, then returns the
						// JSON under the "selectedMusic" extra with result code
						// JSEnvActivity.FSelectedMusic.
						closeKeyBoard();
						musicPlayManager.stopBackgroundMusic();
						/** 直接将数据做保存 */
						saveUserMusic(dic);
						Intent intent = new Intent();
						intent.putExtra("selectedMusic", dic.toString());
						setResult(JSEnvActivity.FSelectedMusic, intent);
						finish();
					}
				}
			}
		});
		// The player is fetched before the pager is built, so it exists by the time any listener
		// click reaches it.
		musicPlayManager=TMusicPlayManager.getInstance(getApplicationContext());
		loadUIListData();
		loginListener();
	}

	/** Fragments the fragment manager restores after rotation or process death skip getItem: keep them and give them the listener here */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// The null checks keep a fragment already created by getItem from being replaced by a
		// second instance.
		if (fragment instanceof FragmentSearchOnlineMusic && searchFragment == null) {
			searchFragment = (FragmentSearchOnlineMusic) fragment;
			searchFragment.setMusicListener(initAdapterLisener());
		} else if (fragment instanceof FragmentLocalMucic && localFragment == null) {
			localFragment = (FragmentLocalMucic) fragment;
			localFragment.setMusicListener(initAdapterLisener());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closeKeyBoard();
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_left_out);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Play states are reset and album styles written while MusicManager is still alive; only
		// after that are the player and MusicManager torn down.
		MusicManager.getInstance().restAllMusicStatus();
		MusicManager.getInstance().saveAblumStylesToDataFile();
		TMusicPlayManager.destory();
		MusicManager.getInstance().onDistory();
	}

	private void loadUIListData() {
		mAdapter = new LibraryTabPageIndicatorAdapter(
				getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(mAdapter);
		curPageIndex = 0;
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int arg0) {
						// Keeps the index within 0..KPageCount-1; with two pages it simply equals
						// arg0.
						curPageIndex = arg0 % KPageCount;
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}
				});
	}

	/** 初始化adapter的cell事件监听 */
	private MusicListener initAdapterLisener() {

		// Each call makes a new listener, so the two fragments hold separate instances that all
		// write to this activity's fields.
		MusicListener lisener = new MusicListener() {

			/** 取消/暂停音乐 */
			@Override
			public void onStopMusicClicked(BTMusicModel model,String whichFragment) {
				if (model != null) {
					// Clearing the url makes the use button report that no song is selected.
					curSelectMusicUrl = "";
					model.playerStatus = BTMuiscPlayStatus.BTMuiscPlayStatusStop;
					// The player is paused rather than stopped.
					musicPlayManager.musicCurrentState(model.playerStatus);
					musicPlayManager.pauseBackgroundMusic();
			
					if (whichFragment.equals(fragmentSearchOnlineMusic)) {
						if (searchFragment != null) {
							searchFragment.notifyAdapterChanged();
						}
					} else if (whichFragment.equals(fragmentLocalMucic)) {
						if (localFragment != null) {
							localFragment.notifyAdapterChanged();
						}
					}
				}
			}

			/** 播放音乐 */
			@Override
			public void onPlayMusicClicked(BTMusicModel model, String whichFragment) {

				if (model != null) {
					String musicUrl = model.musicUrl;
					Log.v(TAG, "MusicListActivity onPlayMusicClicked :"
							+ musicUrl);
					
					// Both branches first clear play state in the sending tab, then mark only the
					// tapped model as playing and start it with that tab's MUSICTYPE. They then
					// clear and redraw the other tab, so at most one row across both tabs shows as
					// playing. The online branch also clears the history and default music status.
					// A click from a tab whose fragment field is still null changes nothing except
					// the fields below.
					if (whichFragment.equals(fragmentSearchOnlineMusic)) {
						if (searchFragment != null) {
							searchFragment.clearHistoryAndDefaultMusicStatus();// 清除历史音乐和默认音乐状态
							searchFragment.clearPlayingState();
							model.playerStatus = BTMuiscPlayStatus.BTMuiscPlayStatusPlaying;
							musicPlayManager.musicCurrentState(model.playerStatus);
							musicPlayManager.playBackgroundMusic(musicUrl,true, TMusicPlayManager.MUSICTYPE.ONLINE);
							searchFragment.notifyAdapterChanged();
							
							if (localFragment != null) {
								localFragment.clearPlayingState();
								localFragment.notifyAdapterChanged();
							}
						}
					} else if (whichFragment.equals(fragmentLocalMucic)) {
						if (localFragment != null) {
							localFragment.clearPlayingState();
							model.playerStatus = BTMuiscPlayStatus.BTMuiscPlayStatusPlaying;
							musicPlayManager.musicCurrentState(model.playerStatus);
							musicPlayManager.playBackgroundMusic(musicUrl,true,TMusicPlayManager.MUSICTYPE.LOCAL);
							localFragment.notifyAdapterChanged();
							
							if (searchFragment != null) {
								searchFragment.clearPlayingState();
								searchFragment.notifyAdapterChanged();
							}
						}
					}
					/**
					 * 用于上传和保存到用户音乐界面
					 */
					curSelectMusicUrl = model.musicUrl;
					// These fields, together with curSelectMusicUrl, are set even when neither
					// branch ran, and they are what dic is built from when the use button is
					// pressed.
					mid = model.musicId;
					songName = model.songName;
					ablumName = model.ablumName;
					dataSource = model.dataSource;
					musicIcon = model.iconUrl;
					singerName = model.singerName;
				}
			}

			@Override
			public void onDownloadMusicClicked(BTMusicModel model) {
			}
		};

		return lisener;
	}

	// 跳转用户登录界面
	public void disPlayloginUI() {
		// Adds the login fragment over R.id.content without adding it to the back stack. Its
		// LoginSuccessListener calls upLoad once login succeeds.
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.hold);

		Bundle bundle = new Bundle();
		bundle.putString("LOGIN_TYPE",
				"LOGINTYPE_MUSIC"); // 音乐上传
		profileFragment = ProfileFragment.getInstance(bundle);
		profileFragment.setLoginCallListener(loginListener());
		transaction.add(R.id.content, profileFragment);
		transaction.show(profileFragment);
		transaction.commit();
	}

	// 登录成功后监听
	private ProfileFragment.LoginSuccessListener loginListener() {

		ProfileFragment.LoginSuccessListener listener = new ProfileFragment.LoginSuccessListener() {

			@Override
			public void loginSuccessCall() {
				// upLoad reuses the dic built when the use button was pressed, so the song chosen
				// before login is the one sent.
				upLoad();// 登录成功后直接上传音乐
			}

			@Override
			public void backCallListener() {
			}
		};

		return listener;
	}

	// 上传音乐
	public void upLoad() {
		// Does nothing when dic was never built. For a local song, musicUrl holds a file path, so
		// the exists check catches files that are gone. A 12 MB file is 12,582,912 bytes, which is
		// over the limit, so it is rejected with a toast.
		if (dic != null) {
			String path = JsonUtil.getJSONValue(dic, "musicUrl");
			File file = new File(path);
			if (file != null && file.exists()) {
				if (file.length() > UP_LOAD_MAX) {
					Toast.makeText(this, R.string.fileForbidden,
							Toast.LENGTH_SHORT).show();
				} else {
					musicPlayManager.stopBackgroundMusic();
					// 添加加载对话框
					builder = new CircleStyleDialog.Builder(this);
					builder.setText(getResources().getString(
							R.string.up_loading));
					dialog = builder.create();
					// Touching outside does not close the dialog, so only a real cancel, such as
					// the back key, fires the listener below, which cancels the request in
					// MusicManager.
					dialog.setCanceledOnTouchOutside(false); // 点击空白部分不退出
					dialog.show();
					/** 设置取消对话框的事件监听 */
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							/** 取消网络请求 */
							MusicManager.getInstance().cancelClientRequest();
						}
					});
					// MusicManager gets this activity as its context before the upload starts.
					MusicManager.getInstance().setContext(this);
					MusicManager.getInstance().upLoadMusicFileAttr(dic,new AsyncHttpRequestCallBack.UpLoadMusicCall() {

								@Override
								public void requestCompleted(boolean isSucces,String url) {
									// On success, the uploaded url replaces the local path in dic,
									// so the caller receives the remote address. On failure, only
									// the dialog closes and the screen stays open for another try.
									if (isSucces) {
										try {
											dic.put("musicUrl", url);
											Intent intent = new Intent();
											intent.putExtra("selectedMusic",dic.toString());
											setResult(JSEnvActivity.FSelectedMusic, intent);
											hideDialog();
											finish();
										} catch (JSONException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										hideDialog();
									}
								}

								@Override
								public void requestProgress(int progress) {
									// Progress goes to the builder that created the dialog; it is
									// skipped when the builder is null.
									if (builder != null) {
										builder.setProgress(progress);
									}
								}
							});
				}
			} else {
				Toast.makeText(this, R.string.file_does_not_exist,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/** 关闭键盘 */
	public void closeKeyBoard() {
		// Only the search tab is asked to close the keyboard, and nothing happens before that tab
		// exists.
		if (searchFragment != null) {
			searchFragment.closeKeyBoard();
		}
	}

	/** 隐藏对话框 */
	public void hideDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void saveUserMusic(JSONObject jsonObject) {
		if (null != jsonObject) {
			// initWithDict reads keys such as "url", "id" and "title", which dic does not use for
			// these values, so musicId, songName and musicUrl are copied again from dic's own keys
			// "mid", "songName" and "musicUrl". "icon" and "singer" already match.
			BTMusicModel btMusicModel = BTMusicModel.initWithDict(jsonObject);
			btMusicModel.musicId = JsonUtil.getJSONValue(jsonObject, "mid");
			btMusicModel.songName = JsonUtil.getJSONValue(jsonObject, "songName");
			btMusicModel.musicUrl = JsonUtil.getJSONValue(jsonObject, "musicUrl");
			MusicManager.getInstance().saveUserMusic(btMusicModel);
		}
	}

	/**
	 * FragmentPagerAdapter calls getItem only for pages not already held by the fragment manager.
	 * Reusing the searchFragment and localFragment fields keeps one instance per tab and keeps
	 * each one's listener attached.
	 */
	class LibraryTabPageIndicatorAdapter extends FragmentPagerAdapter {
		public LibraryTabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {

			Fragment fragment = null;

			Log.v(TAG, "MusicListActivityTabPageIndicatorAdapter getItem position:"+ arg0);
			if (arg0 % KPageCount == 0) {
				if (searchFragment == null) {
					searchFragment = FragmentSearchOnlineMusic.getInstance("online","search");
					searchFragment.setMusicListener(initAdapterLisener());// 添加fragment监听
				}
				fragment=searchFragment;
	
			} else if (arg0 % KPageCount == 1) {

				if (localFragment == null) {
					localFragment = FragmentLocalMucic.getInstance("local","local_music");
					localFragment.setMusicListener(initAdapterLisener());// 添加fragment监听
				}
				fragment=localFragment;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return KPageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the device locale: both Chinese locales get Chinese titles, and every
			// other locale gets English.
			int pageIndex = position % KPageCount;
			String pageNameString = "";

			if (pageIndex == 0) {
				pageNameString = "OnlineMusic";

				if (TCommUtil.WTIsSimpleChinese()) {
					pageNameString = "推荐音乐";
				} else if (TCommUtil.WTIsTraditionalChinese()) {
					pageNameString = "推荐音乐";

				}
			} else if (pageIndex == 1) {
				pageNameString = "LocalMusic";

				if (TCommUtil.WTIsSimpleChinese()) {
					pageNameString = "本地音乐";
				} else if (TCommUtil.WTIsTraditionalChinese()) {
					pageNameString = "本地音樂";
				}
			} else if (pageIndex == 2) {
				pageNameString = "LocalMusic";

				if (TCommUtil.WTIsSimpleChinese()) {
					pageNameString = "本地音乐";
				} else if (TCommUtil.WTIsTraditionalChinese()) {
					pageNameString = "本地音樂";
				}
			}

			return pageNameString;
		}

	}

}

/*
 * Shows a scrolling list of discover albums from TDiscoverManager, with a login view,
 * pull-to-refresh and a footer that loads more rows. requesetOnlineData fills the list: the first
 * call builds the adapter and registers the refresh listener, and later calls reset paging and
 * replace the items. onScroll records the last visible row, and onScrollStateChanged posts message
 * 0 to mHandler when the list stops at the footer, which runs loadMoreData. Login flows from
 * LoginView through loginListener into loginBythirdInfo, which broadcasts NOTICE_LOGIN_SUCCESS.
 * The fields count and lastItem, and the manager's cursor and mixid, are shared by these paths.
 */
package com.brinedor.instapage.discover;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.authorize.AuthorizeListener;

import com.flurry.android.FlurryAgent;
import com.brinedor.instapage.InstaPageApplication;
import com.brinedor.instapage.ProfileActivity;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack.BooleanCallBack;
import com.brinedor.instapage.discover.TDiscoverListAdapter.TDiscoverListAdapterLisener;
import com.brinedor.instapage.discover.TDiscoverListAdapter.TDiscoverUserInfoListener;
import com.brinedor.instapage.discover.TDiscoverManager.requestOnlineDataCallback;
import com.brinedor.instapage.jscode.JsWebActivity;
import com.brinedor.instapage.profile.BTUserInfo;
import com.brinedor.instapage.profile.ProfileFragment;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.view.LoginView;
import com.brinedor.instapage.view.LoginView.LoginListener;
import com.brinedor.instapage.view.ProgressHUD;
import com.brinedor.instapage.view.RefreshableView;
import com.brinedor.instapage.view.RefreshableView.PullToRefreshListener;
import com.loopj.android.http.RequestHandle;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

public class AblumListFragment extends Fragment implements  OnScrollListener {
	
	public static final String IS_FOLLOW = "IS_FOLLOW";
	public static final String FOLLOW = "FOLLOW";
	public static final String NOT_FOLLOW = "NOT_FOLLOW";
	private static final String TAG = "AblumListFragment";
	private ListView listView;
	private TDiscoverListAdapter adapter;
	private TDiscoverManager discoverManager;
	private TDiscoverUserInfoListener userInfoListener;
	protected LoginView loginView;
	private View moreView;
	/**
	 * Defers loading more onto the main looper, so loadMoreData runs after the scroll callback
	 * returns. Only message 0 is handled; other codes are ignored.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loadMoreData();
				break;

			default:
				break;
			}
		};
	};
    ProfileFragment profileFragment;
	private int lastItem;
	private int count;
	private AblumListFragment s_instance;
	private boolean isFollow;
	private ProgressBar loading;
	private TextView loadText;
	private LoginListener loginListener;
	private ProgressHUD hud;
	private RequestHandle requestHandle;
	private String uid;

	private ImageView hintImage;
	private RefreshableView refreshableView;
    FragmentManager fragmentManager;
    protected ProgressBar loadingBar;

    private TextView txtTitle;
	
	/**
	 * Stores the single key/value pair in the arguments bundle, which the framework keeps when it
	 * recreates the fragment.
	 */
	public static AblumListFragment getInstance(String key ,String value){
		AblumListFragment fragment = new AblumListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		discoverManager = TDiscoverManager.instance();
		// Inner callbacks read and write isFollow through this reference, which points at this
		// same fragment.
		s_instance = this;
	}
    @Override
    public void onDetach() {
        super.onDetach();

        // All we have to do is set the mChildFragmentManager field to
        // null when being detached.

        try {
            // Reflection reaches the support Fragment's private child manager field. Any failure,
            // including the field being absent, is swallowed so detaching still completes.
            Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
            f.set(this, null);

        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (Exception e) {

        }
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ViewGroup containView = (ViewGroup) inflater.inflate(R.layout.fragment_discover,
				container, false);
		loginView = (LoginView) containView.findViewById(R.id.login_view);
		loginView.setLoginListener(initLoginListener());
		loginView.setAuthorListener(initShareSDKAuthorListener());
		loginView.onAttach(this);
		
		hintImage = (ImageView) containView.findViewById(R.id.hint_imag);
		loadingBar = (ProgressBar) containView.findViewById(R.id.progressbar);
		listView = (ListView) containView.findViewById(R.id.listview);
		// The footer is inflated without a parent and added before requesetOnlineData sets any
		// adapter, which older ListView versions require for footers.
		moreView = getLayoutInflater(savedInstanceState).inflate(R.layout.load, null);
		loadText = (TextView) moreView.findViewById(R.id.loadmore_text);
		loading = (ProgressBar) moreView.findViewById(R.id.progressBar2);
		listView.addFooterView(moreView);
		listView .setOnScrollListener(this);
		
		refreshableView = (RefreshableView) containView.findViewById(R.id.refreshable_view);
		
		return containView;

	}
	
	/**
	 * Created lazily once and reused, so every adapter built here gets the same listener instance.
	 */
	public TDiscoverUserInfoListener initUserInfoListener(){
		if(userInfoListener == null){
			userInfoListener = new TDiscoverUserInfoListener() {
				
				@Override
				public void onUserInfoClicked(BTUserInfo userInfo) {
					disOtherUserUI(userInfo);
				}
			};
		}
		return userInfoListener;
	}
	
	/**
	 * Only a JSONObject payload starts a login; any other object is silently ignored.
	 */
	public LoginListener initLoginListener(){
		if(loginListener == null){
			loginListener = new LoginListener() {
				
				@Override
				public void loginCallListener(Object object) {
					if(object instanceof JSONObject){
						JSONObject jsonObject = (JSONObject) object;
						loginBythirdInfo(jsonObject);
					}
				}
			};
		}
		return loginListener;
	}
	
	/**
	 * A new listener is built on each call. Only cancellation reacts: it hides the HUD, drops the
	 * authorization and tells the user that login failed.
	 */
	public AuthorizeListener initShareSDKAuthorListener(){
		AuthorizeListener authorizeListener = new AuthorizeListener() {
			
			@Override
			public void onError(Throwable arg0) {
				
			}
			
			@Override
			public void onComplete(Bundle arg0) {
				
			}
			
			@Override
			public void onCancel() {
				// View and dialog work is posted to the UI thread, because this callback gives no
				// guarantee about which thread it runs on.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoadingView();
						loginView.removeAuthor();
						Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
		return authorizeListener;
	}
	
	public void loginBythirdInfo(JSONObject jsonObject) {
		UserManager.getInstance().loginBySnsInfo(jsonObject, new BooleanCallBack() {
			
			@Override
			public void requestCompleted(boolean isSucess, RequestHandle handle) {
				// Keeping the handle lets the HUD's cancel button abort this login request.
				requestHandle = handle;
				if (isSucess) {
					hideLoadingView();
					// On success the list loading bar is shown while other receivers of the
					// broadcast react to the login.
					loadingBar.setVisibility(View.VISIBLE);
					Intent intent = new Intent("NOTICE_LOGIN_SUCCESS");
					getActivity().sendBroadcast(intent);
				}else {
					loginView.removeAuthor();
					hideLoadingView();
					Toast.makeText(InstaPageApplication.context,
							R.string.login_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
					});
	}

	/**
	 * 显示加载框
	 */
	public void showLoadingView(String str) {
		// Dismissing the old HUD first ensures that at most one progress dialog is showing.
		if (hud != null) {
			hud.dismiss();
		}
		hud = ProgressHUD.show(getActivity(), str, true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (requestHandle != null) {
					requestHandle.cancel(true);
				}
				loginView.removeAuthor();
				hideLoadingView();
			}
		});
	}

	
	/**
	 * 隐藏加载进度
	 */
	private void hideLoadingView() {
		// The reference is cleared only when the dialog was showing, so a hidden HUD object may be
		// kept.
		if (hud != null && hud.isShowing()) {
			hud.dismiss();
			hud = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any pending discover request once the fragment is destroyed.
		discoverManager.cancelRequest();
	}

	/**
	 * Copies the clicked album's fields into extras for JsWebActivity. Key names, such as
	 * COMMTENT_ID, must match what that activity reads. A null album does nothing.
	 */
	private TDiscoverListAdapterLisener initItemLisener(){
		TDiscoverListAdapterLisener lisener= new TDiscoverListAdapterLisener() {
			
			@Override
			public void onAblumInfoClicked(DiscoverAblumInfo dicInfo) {
				if(dicInfo != null){
					FlurryAgent.logEvent("ViewDiscoverAlbum");
					String isLandscape = dicInfo.isLandscape;
					String createdAt = dicInfo.createdAt;
					String ablumTitle = dicInfo.title;
					String url = dicInfo.url;
					String albumid = dicInfo.albumid;
					BTUserInfo userInfo = dicInfo.userInfo;
					String contentid = dicInfo.contentid;
					Intent intent = new Intent(getActivity(),JsWebActivity.class);
					intent.putExtra("IS_LANDSCAPE", isLandscape);
					intent.putExtra("TIME", createdAt);
					intent.putExtra("URL", url);
					intent.putExtra("TITLE", ablumTitle);
					intent.putExtra("COMMTENT_ID", contentid);
					intent.putExtra("ALBUM_ID", albumid);
					intent.putExtra("USER_INFO", userInfo);
					intent.putExtra("iconUrl", dicInfo.thumbImg);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				}
			}
		};
		return lisener;
	}
	
	
	/**
	 * The first call builds the adapter and the pull-to-refresh listener. Later calls keep the
	 * adapter and replace its items from page one. The list container stays hidden until the first
	 * response arrives.
	 */
	protected void requesetOnlineData(boolean isFollow){
		s_instance.isFollow = isFollow;
		if(adapter == null){
			refreshableView.setVisibility(View.GONE);
			discoverManager.requestOnlineData(s_instance.isFollow, new requestOnlineDataCallback() {
				@Override
				public void requestCompleted(ArrayList<DiscoverAblumInfo> items) {
						adapter = new TDiscoverListAdapter(getActivity(), items, initItemLisener());
						adapter.setUserInfoListener(initUserInfoListener());
						listView.setAdapter(adapter);
						count = adapter.getCount();
						loadingBar.setVisibility(View.GONE);
						refreshableView.setVisibility(View.VISIBLE);
						noDataHint(count);
				}
			});
			refreshableView.setOnRefreshListener(new PullToRefreshListener() {
				@Override
				public void onRefresh() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hintImage.setVisibility(View.GONE);
							// Setting cursor and mixid to zero makes the request start from the
							// first page, and cancelling any in-flight request keeps a stale page
							// from landing after the refresh.
							discoverManager.cursor = 0;
							discoverManager.mixid = 0;
							discoverManager.cancelRequest();
							discoverManager.requestOnlineData(s_instance.isFollow, new requestOnlineDataCallback() {
								@Override
								public void requestCompleted(ArrayList<DiscoverAblumInfo> items) {
									if(adapter != null && items != null){
										adapter.clearItems();
										adapter.setItemInfos(items);
										count = adapter.getCount();
										noDataHint(count);										
									}
									
									// Called even when items is null, so the refresh header never
									// stays stuck open.
									refreshableView.finishRefreshing();
								}
							});
						}
					});
				}
			},0);
			
		}else{
			// The adapter already exists, so only the paging state is reset before its contents
			// are replaced.
			refreshableView.setVisibility(View.GONE);
			discoverManager.cursor = 0;
			discoverManager.mixid = 0;
			discoverManager.requestOnlineData(s_instance.isFollow, new requestOnlineDataCallback() {
					@Override
					public void requestCompleted(ArrayList<DiscoverAblumInfo> items) {
						loadingBar.setVisibility(View.GONE);
						refreshableView.setVisibility(View.VISIBLE);
						// A null result leaves the old items on screen while the list is shown
						// again.
						if(items!=null){
							adapter.clearItems();
							adapter.setItemInfos(items);
							count = adapter.getCount();
							noDataHint(count);
						}
					}
				});
			
		}
	}
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits at index count, one past the last item. For example, with count 20,
		// firstVisible 14 and visibleCount 7, onScroll gives lastItem 20, so the footer is the
		// last visible row and the idle state triggers this branch.
		if(lastItem == count && scrollState == OnScrollListener.SCROLL_STATE_IDLE){
			// A nonzero cursor is taken to mean more items can be requested. Zero shows the
			// no-data text in the footer instead.
			if(discoverManager.cursor != 0){
				
				moreView.setVisibility(View.VISIBLE);
				loading.setVisibility(View.VISIBLE);
				hintImage.setVisibility(View.GONE);
				loadText.setText(R.string.loading_data);
				mHandler.sendEmptyMessage(0);
			}else {
				moreView.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
				hintImage.setVisibility(View.GONE);
				loadText.setText(R.string.nodata);
			}
		}
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the bottom visible row, footer included, which onScrollStateChanged compares
		// with count.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	
	/**
	 * Cancels any running request, then asks for the next page using the manager's current cursor.
	 * Unlike the refresh paths, the adapter is not cleared before setItemInfos.
	 */
	protected void loadMoreData(){
		discoverManager.cancelRequest();
		discoverManager.requestOnlineData(s_instance.isFollow, new requestOnlineDataCallback() {
			@Override
			public void requestCompleted(ArrayList<DiscoverAblumInfo> items) {
				loadingBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				moreView.setVisibility(View.GONE);
				adapter.setItemInfos(items);
				count = adapter.getCount();
				// The empty hint is shown first and hidden again once the adapter holds at least
				// one item.
				hintImage.setVisibility(View.VISIBLE);
				if (count > 0) {
					hintImage.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Opens the profile screen in check-user mode, with UID and LOGIN_TYPE wrapped in a nested
	 * bundle under the key "bundle". A null user is ignored.
	 */
	public void disOtherUserUI(BTUserInfo info){
		if(info != null){
			String uid = info.uid;
			Intent intent = new Intent(getActivity(),ProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("UID", uid);
			bundle.putString("LOGIN_TYPE", "LOGINTYPE_CHECK_USER");
			intent.putExtra("bundle", bundle);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.hold);
		}
	}
	
	public void resetUid(){
		// Fills uid from UserManager only when it is null, so an existing value is kept.
		uid = uid !=null ? uid : UserManager.getInstance().getUserId();
	}
	
	/**
	 * Clearing uid here lets the next resetUid pick up whichever user logs in next.
	 */
	public void refreshUIByUserLogout(){
		loginView.setVisibility(View.VISIBLE);
		refreshableView.setVisibility(View.GONE );
		if(adapter != null){
			adapter.clearItems();
		}
		hintImage.setVisibility(View.GONE);
		uid = null;
	}
	
	/**
	 * The list is shown only when the network is up and the user is logged in; every other case
	 * shows the login view. Nothing happens while the fragment is detached.
	 */
	public void refreshUI(){
		if(getActivity()!=null){
			boolean isNetWorkConnect = TCommUtil.checkNetWorkConnection(getActivity());
			if(isNetWorkConnect){
				if (UserManager.getInstance().isLoginSuccess()) {
					loginView.setVisibility(View.GONE);
					refreshableView.setVisibility(View.VISIBLE);
				}else{
					loginView.setVisibility(View.VISIBLE);
					refreshableView.setVisibility(View.GONE);
				}
			}else{
				loginView.setVisibility(View.VISIBLE);
				refreshableView.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * With zero items a language-specific empty image is shown; both Chinese variants use the same
	 * image, and any other language uses the English one.
	 */
	private void noDataHint(int count){
		if(count == 0){
			if (TCommUtil.WTIsSimpleChinese()) {
				hintImage.setImageResource(R.drawable.nocontents_friendslistcn);
			} else if (TCommUtil.WTIsTraditionalChinese()) {
				hintImage.setImageResource(R.drawable.nocontents_friendslistcn);
			}else {
				hintImage.setImageResource(R.drawable.nocontents_friendslisten);
			}
			// 显示 发现为空的图片
			hintImage.setVisibility(View.VISIBLE);
		}else{
			hintImage.setVisibility(View.GONE);
		}
	}
	
}

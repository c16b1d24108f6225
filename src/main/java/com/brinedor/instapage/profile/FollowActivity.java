/*
 * Shows a paged list of a user's follow or fan entries, with pull-to-refresh, paging at the list
 * end and an empty-list image. On each resume while logged in, and on each pull-to-refresh,
 * requestFans resets the shared FollowManager singleton to cursor 0 and the chosen mode, then
 * creates the adapter or replaces its items. When the list goes idle with a nonzero FollowManager
 * cursor, the footer is shown and handler message 0 calls loadMoreData, which appends the next
 * page without resetting the cursor. Tapping a row opens ProfileActivity for that entry, and
 * follow taps from FollowBarView are sent to UserManager.
 */
package com.brinedor.instapage.profile;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.ProfileActivity;
import com.brinedor.instapage.R;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.brinedor.instapage.profile.FollowManager.FollowInfo;
import com.brinedor.instapage.view.FollowBarView;
import com.brinedor.instapage.view.RefreshableView;
import com.loopj.android.http.RequestHandle;

import java.util.List;

public class FollowActivity extends ListActivity implements OnClickListener,
		OnScrollListener,FollowBarView.IFollowable,RefreshableView.PullToRefreshListener {

	private ListView mListView = null;
	private TextView mTitleTextView = null;

	private View mReturn = null;

	private RefreshableView mRefresh = null;
	
	private ProgressBar mProgressBar = null;
	private View mMoreView = null;
	private ImageView mNoData = null;
	
	private FollowListAdapter mAdapter = null;

	/**
	 * Read from the "isFans" intent extra, defaulting to true, and pushed into FollowManager
	 * before each first-page request.
	 */
	private boolean mIsFans = true;
	/**
	 * Set only by onRefresh, so requestFans ends the pull indicator only for requests the user
	 * started by pulling.
	 */
	private boolean mIsRefresh = false;
	private String  mUid = null;
	/**
	 * Last position from onScroll; compared with mCount to decide whether to load more.
	 */
	private int mLastItem = 0;
	private int mCount = 0;

	/**
	 * Message 0 runs loadMoreData from the message queue rather than inside the scroll callback.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				loadMoreData();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow);

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so coming back from a profile reloads the first page and drops
		// appended pages.
		if (UserManager.getInstance().isLoginSuccess()) {
			requestFans();
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		FollowManager.FollowInfo followInfo = (FollowInfo) l.getAdapter()
				.getItem(position);
		if (followInfo == null) { // the loading footer row
			return;
		}

		Intent intent = new Intent(this, ProfileActivity.class);
		Bundle bundle = new Bundle();
		
		bundle.putString("UID", followInfo.getUid());
		intent.putExtra("bundle", bundle);
		intent.putExtra("nickName", followInfo.getNickName());
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.hold);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.return_to_profile:
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// totalItemCount counts the footer, so with 20 adapter rows onScroll sets mLastItem to 21
		// - 1 = 20, which equals mCount and allows a load; a cursor of 0 blocks it.
		if (mLastItem == mCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && FollowManager.getInstance().getCursor() != 0)
		{
            mMoreView.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemmCount, int totalItemmCount) {
		mLastItem = totalItemmCount - 1;
	}

	@Override
	public void follow(String uid, final FollowBarView followBar) {
		// Only the success flag reaches the bar, which updates its tip from it.
		UserManager.getInstance().requestFollow(0, uid,
				new AsyncHttpRequestCallBack.BooleanCallBack() {

					@Override
					public void requestCompleted(boolean isSucess, RequestHandle handle) {
						followBar.setOperateTip(isSucess);
					}
				});
	}
	
	@Override
	public void onRefresh() {
		// Wrapped in runOnUiThread so the view changes run on the main thread whichever thread
		// calls onRefresh.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				mMoreView.setVisibility(View.GONE);
				if (UserManager.getInstance().isLoginSuccess()) 
				{
					mIsRefresh = true;
					// Cancels any pending FollowManager request before starting a new first-page
					// request.
					FollowManager.getInstance().cancelRequest();
					requestFans();
				}
				else
				{
					// Without a login no request is made, so the pull indicator is closed here.
					mRefresh.finishRefreshing();
				}
			}
		});
	}
	
	@SuppressLint("InflateParams")
	private void initView() {

		mListView = getListView();
		mListView.setOnScrollListener(this);

		mTitleTextView = (TextView) findViewById(R.id.follow_title);
		mTitleTextView.setText(getIntent().getStringExtra("followTitle"));

		mReturn = findViewById(R.id.return_to_profile);
		mReturn.setOnClickListener(this);
		mIsFans = getIntent().getBooleanExtra("isFans", true);
		mUid = getIntent().getStringExtra("uid");
		
		mRefresh = (RefreshableView) findViewById(R.id.refreshable_view);
		// The second argument is the refresh id this activity registers with.
		mRefresh.setOnRefreshListener(this, 0);
		
		mProgressBar = (ProgressBar) findViewById(R.id.follow_progress);
		// Stays visible until the first result arrives in requestFans.
		mProgressBar.setVisibility(View.VISIBLE);
		
		mMoreView = LayoutInflater.from(this).inflate(R.layout.load, null);
		// Added here, before requestFans calls setAdapter, which older ListView versions require
		// for footers.
		mListView.addFooterView(mMoreView);
		
		mNoData = (ImageView) findViewById(R.id.no_follow_data_img);
	}
	
	private void noDataHint(List<FollowInfo> items) {
		// A null or empty list shows the image; both Chinese checks pick the same drawable.
		if (items == null || items.size() == 0) {
			if (TCommUtil.WTIsSimpleChinese()) {
				mNoData.setImageResource(R.drawable.nocontents_friendslistcn);
			} else if (TCommUtil.WTIsTraditionalChinese()) {
				mNoData.setImageResource(R.drawable.nocontents_friendslistcn);
			} else {
				mNoData.setImageResource(R.drawable.nocontents_friendslisten);
			}
			mNoData.setVisibility(View.VISIBLE);
		} else {
			mNoData.setVisibility(View.GONE);
		}
	}
	
	private void requestFans() 
	{
		// Going back to cursor 0 makes this a first-page load, replacing rather than appending
		// items.
		FollowManager.getInstance().setCursor(0);
		FollowManager.getInstance().setIsFans(mIsFans);
		FollowManager.getInstance().requestFollow(mUid,
				new FollowManager.IRequestMyFollowCallback() {

					@Override
					public void requestCompleted(List<FollowInfo> fansList) {
						// The first result builds the adapter and hides the progress bar; later
						// results replace its items.
						if (mAdapter == null) {
							mAdapter = new FollowListAdapter(FollowActivity.this,
									fansList, FollowActivity.this);
							mListView.setAdapter(mAdapter);
							mCount = mAdapter.getCount();
							mProgressBar.setVisibility(View.GONE);
						} else {
							mAdapter.clearItems();
							mAdapter.addItems(fansList);
							mCount = mAdapter.getCount();
						}
						
						if (mIsRefresh) 
						{
							mRefresh.finishRefreshing();
							mIsRefresh = false;
						}
						noDataHint(fansList);
					}
		});
	}
	
	private void loadMoreData()
	{
		// The cursor is left as it stands, so this request continues from where FollowManager's
		// cursor points.
		FollowManager.getInstance().cancelRequest();
		FollowManager.getInstance().requestFollow(mUid, new FollowManager.IRequestMyFollowCallback() {

			
			@Override
			public void requestCompleted(List<FollowInfo> followList) {
				mMoreView.setVisibility(View.GONE);
				// A null page leaves the current rows in place, though the footer is hidden
				// anyway.
				if (followList != null)
				{
					mAdapter.addItems(followList);
					mCount = mAdapter.getCount();
				}
			}
		});
	}
}

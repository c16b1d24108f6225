/*
 * Shows songs found on the device in a list. When its view is created it starts a
 * SongMetadataReader and gathers each reported song into items. On the reader's end callback it
 * builds the adapter, hands it the MusicListener set by the host, and shows an empty-list image if
 * no song arrived. The host resets play states through clearPlayingState followed by
 * notifyAdapterChanged, and onDestroy stops the reader and recycles the songs' bitmaps.
 */
package com.brinedor.instapage.music;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.SongMetadataReader;

import java.util.ArrayList;
import java.util.List;

public class FragmentLocalMucic extends Fragment {
	private static final String TAG = "FragmentLocalMucic_TAG";
	private ArrayList<BTMusicModel> items;
	private Context mContext;
	private ListView mListView;
	private LocalMusicListAdapter listAdapter;
	private ProgressBar progressBar;
	private TMusicPlayManager musicPlayManager;
	private ImageView musicHint;//暂无内容提示图片
	private RelativeLayout musicHintLayout;//暂无内容提示
	private SongMetadataReader songMetadataReader;
	private MusicListener musicListener;
	
	/**
	 * Stores one key/value pair as the fragment's arguments; MusicListActivity passes ("local",
	 * "local_music").
	 */
	public static FragmentLocalMucic getInstance(String key, String value) {
		FragmentLocalMucic f = new FragmentLocalMucic();
		Bundle b = new Bundle();
		b.putString(key, value);
		f.setArguments(b);

		return f;
	}

	/**
	 * Must be called before the read ends, because the listener is handed to the adapter only
	 * inside readLocalMusicEnd; a later call never reaches the adapter.
	 */
	public void setMusicListener(MusicListener musicListener) {
		this.musicListener = musicListener;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// items is created here, before onCreateView starts the reader, so the reader callback
		// always has a list to add to.
		items = new ArrayList<BTMusicModel>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup containView = (ViewGroup) inflater.inflate(
				R.layout.fragment_local_music, container, false);
		mListView = (ListView) containView.findViewById(R.id.listview);
		progressBar= (ProgressBar) containView.findViewById(R.id.progressbar);
		musicHint= (ImageView) containView.findViewById(R.id.music_hint);
		musicHintLayout=(RelativeLayout) containView.findViewById(R.id.music_hint_layout);
		// The views looked up above must be set first, since requestLocalMusic shows progressBar
		// at once and the end callback uses mListView and the hint views.
		requestLocalMusic();
		return containView;
	}

	
	public void requestLocalMusic() {
		progressBar.setVisibility(View.VISIBLE);
		songMetadataReader = new SongMetadataReader(getActivity());
		songMetadataReader.readLocalMusicListener(new SongMetadataReader.ReadLocalMusic() {
			
			@Override
			public void readLocalMusic(BTMusicModel musicInfo) {
				// Null results are dropped, so items holds only real songs.
				if(musicInfo!=null){
					items.add(musicInfo);
				}
			}
			
			@Override
			public void readLocalMusicEnd() {
				// The end callback can arrive after the fragment has left its activity; skipping
				// it then avoids building an adapter with a null context and touching views that
				// are gone.
				if(getActivity()!=null){
					progressBar.setVisibility(View.GONE);
					listAdapter=new LocalMusicListAdapter(getActivity());
					mListView.setAdapter(listAdapter);
					listAdapter.setCellLisener(musicListener);
					listAdapter.setItems(items);
					noLocalMusicHint();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The reader exists only once onCreateView has run, so this check covers a fragment
		// destroyed before its view was built.
		if(songMetadataReader!=null){
			songMetadataReader.stopTask();
		}
		clearLocalData();
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/** 清理列表中的图片数据 */
	public void clearLocalData() {
		// Bitmaps are recycled in place while the models stay in items, so they must not be drawn
		// again afterwards.
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				BTMusicModel musicInfo = items.get(i);
				if (musicInfo.bitmap != null) {
					musicInfo.bitmap.recycle();
				}
			}
		}
	}
	/**
	 * 清除音乐播放状态
	 */
	public void clearPlayingState() {
		// Reads the adapter's list rather than items, and returns early before the read has ended,
		// since the adapter is only built then. It changes the models only; the caller must call
		// notifyAdapterChanged to redraw the rows.
		if (listAdapter == null)
			return;

		List<BTMusicModel> items = listAdapter.getDataList();
		if (items == null || items.size() <= 0)
			return;

		for (int i = 0; i < items.size(); i++) {
			BTMusicModel model = items.get(i);
			model.playerStatus = BTMuiscPlayStatus.BTMuiscPlayStatusStop;
		}
	}
	
	public void notifyAdapterChanged() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 本地音乐列表为空时的提示
	 */
	private void noLocalMusicHint(){
		// Both Chinese locales share one image and any other locale gets the English one. The hint
		// layout is only ever made visible here, never hidden again.
		if (items == null || items.size()==0) {
			if (TCommUtil.WTIsSimpleChinese()) {
				musicHint.setImageResource(R.drawable.nocontents_friendslistcn);
			} else if (TCommUtil.WTIsTraditionalChinese()) {
				musicHint.setImageResource(R.drawable.nocontents_friendslistcn);
			}else {
				musicHint.setImageResource(R.drawable.nocontents_friendslisten);
			}
			musicHintLayout.setVisibility(View.VISIBLE);
		}
	}
}

/*
 * Music picker fragment that shows one adapter in three modes: grouped online recommendations,
 * local history, and search results. The delete button's visibility marks the mode, hidden for the
 * online list and visible for history and search, and isSearchMode reads it. Focusing the empty
 * search box or clearing its text switches to history, the keyboard's search action queries
 * TMusicManager, and the delete button returns to the online list. Online groups are fetched once
 * when the view is built and cached in onlineInfos, so the list can be restored without another
 * request.
 */
package com.brinedor.instapage.music;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinedor.instapage.R;
import com.brinedor.instapage.ablum.TAbluminfoList;
import com.brinedor.instapage.view.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线音乐：推荐列表（按分组），搜索框获得焦点时显示历史音乐，输入关键字搜索
 */
public class FragmentSearchOnlineMusic extends Fragment {
    private static final String TAG = "FragmentSearchOnlineMusic_TAG";
    private MusicListAdapter listAdapter;
    private MusicListener musicListener;
    /**
     * Cached online groups; null until the first request completes.
     */
    private ArrayList<TAbluminfoList> onlineInfos;
    private EditText etSearch;
    private View btnDelete;
    private TextView hintText;
    private ProgressBar progressBar;

    /**
     * Stores one key/value argument on the new fragment; this class does not read it back.
     */
    public static FragmentSearchOnlineMusic getInstance(String key, String value) {
        FragmentSearchOnlineMusic f = new FragmentSearchOnlineMusic();
        Bundle b = new Bundle();
        b.putString(key, value);
        f.setArguments(b);
        return f;
    }

    /**
     * Works before or after the view exists: the listener is kept and applied to the adapter when
     * onCreateView creates it.
     */
    public void setMusicListener(MusicListener musicListener) {
        this.musicListener = musicListener;
        if (listAdapter != null) {
            listAdapter.setCellLisener(musicListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup containView = (ViewGroup) inflater.inflate(R.layout.fragment_music_search, container, false);
        progressBar = (ProgressBar) containView.findViewById(R.id.progressbar);
        hintText = (TextView) containView.findViewById(R.id.hint_text);
        PinnedHeaderListView listView = (PinnedHeaderListView) containView.findViewById(R.id.listview);
        // The adapter also serves as the scroll listener for the pinned-header list.
        listView.setPinnedHeaderView(inflater.inflate(R.layout.view_ablumstyle_head, listView, false));
        listAdapter = new MusicListAdapter(getActivity());
        listAdapter.setCellLisener(musicListener);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(listAdapter);

        etSearch = (EditText) containView.findViewById(R.id.etSearch);
        btnDelete = containView.findViewById(R.id.ivDeleteText);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnlineMusic();
            }
        });
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus with text already typed keeps the current list; only an empty box switches
                // to history.
                if (hasFocus && etSearch.length() == 0) {
                    showHistoryMusic();
                }
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text while focused returns to history; typing alone does not search
                // until the keyboard's search action.
                if (s.length() == 0 && etSearch.hasFocus()) {
                    showHistoryMusic();
                }
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action; other actions fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchMusic(etSearch.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        requestOnlineMusic();
        return containView;
    }

    private void requestOnlineMusic() {
        progressBar.setVisibility(View.VISIBLE);
        TMusicManager.instance().requestOnlineData(new TMusicManager.requestOnlineDataCallback() {
            @Override
            public void requestCompleted(ArrayList<TAbluminfoList> albumInfoList) {
                // A null getActivity() means the fragment was detached before the reply, so the
                // views are left alone. The groups are cached but shown only outside history and
                // search mode, so a late reply does not replace what the user is looking at.
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    onlineInfos = albumInfoList;
                    if (!isSearchMode()) {
                        listAdapter.setItemInfos(onlineInfos);
                    }
                }
            }
        });
    }

    private boolean isSearchMode() {
        return btnDelete.getVisibility() == View.VISIBLE;
    }

    private void showOnlineMusic() {
        // setText("") with focus still held fires afterTextChanged and switches to history, so
        // hiding the controls and restoring the online list must come after it.
        etSearch.setText("");
        etSearch.clearFocus();
        closeKeyBoard();
        btnDelete.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        listAdapter.setItemInfos(onlineInfos);
    }

    private void showHistoryMusic() {
        btnDelete.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(R.string.history_record);
        // The history list is the local music list from MusicManager, and the hint labels it.
        listAdapter.setHistoryAndSearchItemInfos(MusicManager.getInstance().getAllLocalMusicInfo());
    }

    private void searchMusic(String text) {
        closeKeyBoard();
        TMusicManager.instance().searchMusic(text, new TMusicManager.requestOnlineSearchDataCallBack() {
            @Override
            public void requestCompleted(ArrayList<BTMusicModel> musicModels) {
                // Results are dropped if the user left search mode, for example by pressing
                // delete, before the reply arrived.
                if (getActivity() != null && isSearchMode()) {
                    hintText.setText(R.string.search_record);
                    listAdapter.setHistoryAndSearchItemInfos(musicModels);
                }
            }
        });
    }

    public void notifyAdapterChanged() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /** 清除当前列表的播放状态 */
    public void clearPlayingState() {
        if (listAdapter == null)
            return;
        // Only the models currently in the adapter are reset, whichever mode shows them; the list
        // is not redrawn until notifyAdapterChanged.
        setStopStatus(listAdapter.getDataList());
    }

    /** 清除历史音乐和推荐音乐的播放状态 */
    public void clearHistoryAndDefaultMusicStatus() {
        // Resets history through MusicManager and every cached online group, without redrawing the
        // list.
        MusicManager.getInstance().restAllMusicStatus();
        if (onlineInfos != null) {
            for (TAbluminfoList infoList : onlineInfos) {
                setStopStatus(infoList.musicItems);
            }
        }
    }

    private void setStopStatus(List<BTMusicModel> models) {
        if (models != null) {
            for (BTMusicModel model : models) {
                model.playerStatus = BTMuiscPlayStatus.BTMuiscPlayStatusStop;
            }
        }
    }

    public void closeKeyBoard() {
        // Does nothing before onCreateView has set etSearch.
        if (etSearch != null) {
            InputMethodManager imm = (InputMethodManager) etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }
}

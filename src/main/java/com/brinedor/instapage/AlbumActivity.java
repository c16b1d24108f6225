/*
 * Lets the user pick an album style and opens the editor with it. onCreate builds a pinned-header
 * list with a header view and then requests the style groups online. The first group fills a
 * horizontally laid out header row, and the whole result list goes to TAblumListAdapter. A tap on
 * any style opens JSEnvActivity at once if the manager already has that album. Otherwise the album
 * is downloaded behind a progress dialog, registered and saved, and only then opened.
 */
package com.brinedor.instapage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.instapage.ablum.AblumlibItemView;
import com.brinedor.instapage.ablum.BTAlbumModel;
import com.brinedor.instapage.ablum.TAblumDownloadManager;
import com.brinedor.instapage.ablum.TAblumListAdapter;
import com.brinedor.instapage.ablum.TAblumManager;
import com.brinedor.instapage.ablum.TAbluminfoList;
import com.brinedor.instapage.jscode.JSEnvActivity;
import com.brinedor.instapage.view.CircleStyleDialog;
import com.brinedor.instapage.view.PinnedHeaderListView;

import java.util.ArrayList;

/**
 * 相册风格选择：第一组（推荐）作为列表头，其余分组由 TAblumListAdapter 展示
 */
public class AlbumActivity extends Activity implements AblumlibItemView.AblumlibItemViewLisener {
    private static final String TAG = "AlbumActivity";
    private PinnedHeaderListView mListView;
    private ProgressBar progressBar;
    private View headerView;
    private LinearLayout headerItems;
    private CircleStyleDialog.Builder builder;
    private CircleStyleDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_album);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        mListView = (PinnedHeaderListView) findViewById(R.id.listview);
        // The pinned header view is inflated against the list so its layout params match, and is
        // set before any adapter exists.
        mListView.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.view_ablumstyle_head, mListView, false));
        headerView = getLayoutInflater().inflate(R.layout.fragment_album, mListView, false);
        headerItems = (LinearLayout) headerView.findViewById(R.id.imagesLinearLayout);
        // Added as a non-selectable header, so tapping the recommended row itself fires no list
        // item click.
        mListView.addHeaderView(headerView, null, false);
        // Called only once, from onCreate, so the header and adapter are built a single time.
        requestAlbumStyles();
    }

    private void requestAlbumStyles() {
        progressBar.setVisibility(View.VISIBLE);
        TAblumManager.instance().requestOnlineData(new TAblumManager.RequestAlbumsCallback() {
            @Override
            public void requestCompleted(ArrayList<TAbluminfoList> result) {
                progressBar.setVisibility(View.GONE);
                // On a null or empty result the progress bar is still hidden, and the list keeps
                // only its empty header.
                if (result == null || result.isEmpty()) {
                    return;
                }
                // Group 0 becomes the header row, yet the adapter below is given the full list,
                // group 0 included.
                setHeaderInfo(result.get(0));
                TAblumListAdapter adapter = new TAblumListAdapter(AlbumActivity.this, result, AlbumActivity.this);
                mListView.setAdapter(adapter);
                // The adapter also listens to scrolling, so it can track the list position for the
                // pinned header.
                mListView.setOnScrollListener(adapter);
            }
        });
    }

    //推荐分组：一行可横向滑动的风格
    private void setHeaderInfo(TAbluminfoList recommended) {
        ((TextView) headerView.findViewById(R.id.title)).setText(recommended.getDisplayName());
        // Clears any earlier header items, so calling this again replaces the row instead of
        // appending to it.
        headerItems.removeAllViews();
        // 10 dp converted to pixels and truncated, e.g. density 1.5 gives 15 px and density 2.0
        // gives 20 px.
        int margin = (int) (10 * getResources().getDisplayMetrics().density);
        for (BTAlbumModel model : recommended.items) {
            AblumlibItemView itemView = new AblumlibItemView(this);
            itemView.setItemLisener(this);
            itemView.SetDataInfo(model);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The right margin is 0, so the gap between neighbouring items is a single left
            // margin.
            params.setMargins(margin, margin, 0, margin);
            headerItems.addView(itemView, params);
        }
    }

    @Override
    public void onAblumItemClick(BTAlbumModel info) {
        // Whether the album is already stored decides between opening the editor directly and
        // downloading first.
        if (TAblumManager.instance().isExistAblumById(info.albumId)) {
            openEditor(info);
        } else {
            downloadAlbum(info);
        }
    }

    private void downloadAlbum(BTAlbumModel info) {
        // Kept in a field because the progress callback updates the dialog through this builder.
        builder = new CircleStyleDialog.Builder(this);
        builder.setText(getResources().getString(R.string.loading));
        dialog = builder.create();
        // Touches outside the dialog do not close it, so it stays up until the download finishes
        // or fails.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TAblumDownloadManager.instance().downloadAblumZipFileByInfo(info, new TAblumDownloadManager.TAblumDownloadManagerLisener() {
            @Override
            public void downloadStart(BTAlbumModel downinfo) {
            }

            @Override
            public void downloadProgress(BTAlbumModel downinfo, float progress) {
                // Progress is scaled by 100 and truncated, e.g. 0.375 becomes 37.
                builder.setProgress((int) (progress * 100));
            }

            @Override
            public void downloadFinished(BTAlbumModel downinfo) {
                Log.v(TAG, "AlbumActivity downloadFinished:" + downinfo.albumId);
                // The album is registered with the manager and the style data is saved before the
                // editor opens.
                TAblumManager.instance().didAlbumInfoDownloadFinished(downinfo);
                TAblumManager.instance().saveAblumStylesToDataFile();
                dialog.dismiss();
                openEditor(downinfo);
            }

            @Override
            public void downloadFailed(BTAlbumModel downinfo) {
                dialog.dismiss();
                // On failure only the dialog closes and a toast appears, so the user stays on the
                // list and can tap again.
                Toast.makeText(AlbumActivity.this, R.string.download_failed_please_try_again_, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openEditor(BTAlbumModel info) {
        // Every value the editor needs travels as an intent extra: the album and music fields of
        // the model, a FALSE recover flag, an empty share title and "1" as a String for isPublic.
        Intent intent = new Intent(this, JSEnvActivity.class);
        intent.putExtra("albumName", info.albumName);
        intent.putExtra("albumId", info.albumId);
        intent.putExtra("albumType", info.albumType);
        intent.putExtra("musicId", info.musicId);
        intent.putExtra("musicName", info.musicName);
        intent.putExtra("musicUrl", info.musicUrl);
        intent.putExtra("isRecoverData", Boolean.FALSE);
        intent.putExtra("shareTitle", "");
        intent.putExtra("isPublic", "1");
        startActivity(intent);
        // The editor slides in from the right while this screen holds still.
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
        // MainActivity 需回到前台才能在发布后打开分享页
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed, so this screen slides down and out as it closes.
        overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
    }
}

/*
 * Shows the device's images in a grid of square cells and lets the user pick up to a limit, then
 * returns the chosen paths to the caller. onCreate reads the limit and mode from the launching
 * Intent and fills a PhotoAdapter from loadImagePaths. Each tap toggles a path in the adapter's
 * selected list, then refreshes the grid and the count title. done packs the selection as a JSON
 * array string whose extra key and result code depend on createMode. loadImagePaths and
 * PhotoAdapter are also used by the single-choice selector.
 */
package com.brinedor.instapage.photoselector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.jscode.JSEnvActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 多选图片：createMode 为 true 时是新相册的第一次选图
 */
public class NativePhotoSelectorActivity extends Activity {
    private static final String TAG = "NativePhotoSelectorActivity";
    private PhotoAdapter adapter;
    private TextView titleView;
    private int maxCount;
    private boolean createMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_multyphotoselector);
        // Without the extra the limit is 1.
        maxCount = getIntent().getIntExtra("SelectedComposeInfoImageCount", 1);
        createMode = getIntent().getBooleanExtra("createMode", false);
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        adapter = new PhotoAdapter(this, loadImagePaths(this));
        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = (String) adapter.getItem(position);
                // With maxCount 3 and three paths chosen, tapping a chosen one removes it. Tapping
                // a fourth shows the limit toast and changes nothing.
                if (adapter.selected.contains(path)) {
                    adapter.selected.remove(path);
                } else if (adapter.selected.size() < maxCount) {
                    adapter.selected.add(path);
                } else {
                    Toast.makeText(NativePhotoSelectorActivity.this,
                            getString(R.string.photo_selected_Max, maxCount), Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
                updateTitle();
            }
        });
        updateTitle();
    }

    private void updateTitle() {
        titleView.setText(getString(R.string.photo_selected_Tip, adapter.selected.size(), maxCount));
    }

    private void done() {
        // An empty selection shows a toast and keeps the screen open without setting a result.
        if (adapter.selected.isEmpty()) {
            Toast.makeText(this, R.string.photo_selected_zero, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        // Paths keep the order in which they were tapped.
        String paths = new JSONArray(adapter.selected).toString();
        // A first pick for a new album answers under allPathArray with
        // FOpenNormalMultyPhotoSelectCode; any other pick answers under multyPathArray with
        // FOpenMultyPhotoSelectCode.
        if (createMode) {
            data.putExtra("allPathArray", paths);
            setResult(JSEnvActivity.FOpenNormalMultyPhotoSelectCode, data);
        } else {
            data.putExtra("multyPathArray", paths);
            setResult(JSEnvActivity.FOpenMultyPhotoSelectCode, data);
        }
        finish();
        // Follows finish so the slide-out animation applies to this close.
        overridePendingTransition(R.anim.hold, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        // 新相册第一次选图时返回，编辑器随之关闭
        setResult(createMode ? JSEnvActivity.FExit : RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.push_right_out);
    }

    /** 相册中的图片路径，最新的在前 */
    static ArrayList<String> loadImagePaths(Context context) {
        ArrayList<String> paths = new ArrayList<String>();
        // Queries only the DATA column, which holds the file path. A null cursor yields an empty
        // list, so the grid is simply empty.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        return paths;
    }

    /** 图片网格：selected 为已选路径（按选择顺序） */
    static class PhotoAdapter extends BaseAdapter {
        /**
         * Package-visible so the activity adds and removes paths directly. Each change must be
         * followed by notifyDataSetChanged to redraw the checkmarks.
         */
        final List<String> selected = new ArrayList<String>();
        private final List<String> paths;
        private final LayoutInflater mInflater;
        private final int cellSize;

        PhotoAdapter(Context context, List<String> paths) {
            this.paths = paths;
            mInflater = LayoutInflater.from(context);
            // Each cell is a square a third of the screen width, for example 360 px on a screen
            // 1080 px wide.
            cellSize = context.getResources().getDisplayMetrics().widthPixels / 3;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.selector_item_view, parent, false);
                convertView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            }
            String path = paths.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            // The tag records which path a recycled view already shows, so ImageLoader does not
            // reload an unchanged cell on every redraw.
            if (!path.equals(imageView.getTag(R.id.image_loader_url))) {
                imageView.setTag(R.id.image_loader_url, path);
                ImageLoader.getInstance().displayImage("file://" + path, imageView,
                        ReadOptions.getListOptions(R.drawable.small_image_holder_listpage), null, null);
            }
            // The checkmark is drawn from selected, so it shows the latest toggle once
            // notifyDataSetChanged runs.
            convertView.findViewById(R.id.checkedImageView)
                    .setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}

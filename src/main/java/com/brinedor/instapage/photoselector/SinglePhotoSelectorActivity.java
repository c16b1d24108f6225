/*
 * Shows the same image grid as the multi-choice selector and returns as soon as one image is
 * tapped. It reuses that selector's loadImagePaths and PhotoAdapter but never fills the adapter's
 * selected list, so no checkmarks appear.
 */
package com.brinedor.instapage.photoselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brinedor.instapage.R;
import com.brinedor.instapage.jscode.JSEnvActivity;

import org.json.JSONArray;

/**
 * 单选图片：点中即返回
 */
public class SinglePhotoSelectorActivity extends Activity {
    private static final String TAG = "SinglePhotoSelectorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_singlephotoselector);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final NativePhotoSelectorActivity.PhotoAdapter adapter =
                new NativePhotoSelectorActivity.PhotoAdapter(this, NativePhotoSelectorActivity.loadImagePaths(this));
        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The single path is still wrapped in a JSON array under pathArray, the same shape
                // as the multi-choice results.
                JSONArray paths = new JSONArray();
                paths.put(adapter.getItem(position));
                Intent data = new Intent();
                data.putExtra("pathArray", paths.toString());
                setResult(JSEnvActivity.FOpenSinglePhotoSelectCode, data);
                finish();
                // Follows finish so the slide-out animation applies to this close.
                overridePendingTransition(R.anim.hold, R.anim.push_right_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always cancels here, unlike the multi-choice selector, which can answer FExit.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.push_right_out);
    }
}

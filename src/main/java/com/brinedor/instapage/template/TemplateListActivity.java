/*
 * Lists the templates of one album, fetched from the server, in a list with a pinned header, and
 * returns the one the user taps to the calling screen. The intent supplies selectType, imageCount,
 * albumId and, when switching, photoInfo. In switch mode only templates whose imgNum equals
 * imageCount are kept. The result then carries a reshaped template plus the caller's photo list,
 * under a different result code from the add mode. Both back and cancel return RESULT_CANCELED.
 */
package com.brinedor.instapage.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.ablum.TAbluminfoList;
import com.brinedor.instapage.ablum.TParseAlbumUitls;
import com.brinedor.instapage.jscode.JSEnvActivity;
import com.brinedor.instapage.view.PinnedHeaderListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 模版选择："allTemplate" 新增一页，"switchTemplate" 按图片数量替换当前页的模版
 */
public class TemplateListActivity extends Activity implements TemplateListAdapter.TemplateListAdapterLisener {
    private static final String TAG = "TemplateListActivity";
    private static final String SWITCH_TEMPLATE = "switchTemplate";
    private PinnedHeaderListView mListView;
    private ProgressBar progressBar;
    /**
     * Only the value "switchTemplate" is tested for. Any other value, null included, behaves as
     * adding a page.
     */
    private String selectType;
    /**
     * Defaults to 0 when the extra is absent. In switch mode only templates whose imgNum is 0 or
     * missing would then remain.
     */
    private int imageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_template_list);
        selectType = getIntent().getStringExtra("selectType");
        imageCount = getIntent().getIntExtra("imageCount", 0);
        ((TextView) findViewById(R.id.title)).setText(
                SWITCH_TEMPLATE.equals(selectType) ? R.string.replace_page : R.string.add_page);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        mListView = (PinnedHeaderListView) findViewById(R.id.listview);
        // The header is inflated against the list for its layout params but not attached to it.
        // The list places it itself.
        mListView.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.view_ablumstyle_head, mListView, false));
        requestTemplates(getIntent().getStringExtra("albumId"));
    }

    private void requestTemplates(String albumId) {
        // Shown until showTemplates or the failure handler hides it.
        progressBar.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("albumId", albumId);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        ReadNetClient.getClient().post(Constants.TEMPLATES_LISTS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.v(TAG, "TemplateListActivity templates:" + response);
                // The success path checks neither the HTTP status nor a body code. A missing data
                // array shows an empty list.
                ArrayList<TAbluminfoList> infoLists = new ArrayList<TAbluminfoList>();
                JSONArray result = JSONUtils.getJSONArray(response, "data", null);
                if (result != null) {
                    for (int i = 0; i < result.length(); i++) {
                        TAbluminfoList infoList = TParseAlbumUitls.parseTemplateinfoList(JSONUtils.getJsonArrayItem(result, i));
                        if (SWITCH_TEMPLATE.equals(selectType)) {
                            // Each group is filtered in place and then added even if nothing is
                            // left in it.
                            keepTemplatesWithImageCount(infoList);
                        }
                        infoLists.add(infoList);
                    }
                }
                showTemplates(infoLists);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.v(TAG, "TemplateListActivity error code:" + statusCode);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TemplateListActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void keepTemplatesWithImageCount(TAbluminfoList infoList) {
        // Removing through the iterator avoids the ConcurrentModificationException that a for-each
        // removal would throw.
        Iterator<JSONObject> it = infoList.jsonObjects.iterator();
        while (it.hasNext()) {
            // With imageCount 2, a template with imgNum 3 is dropped, one with imgNum 2 is kept,
            // and one without imgNum counts as 0 and is dropped.
            if (JSONUtils.getInt(it.next(), "imgNum", 0) != imageCount) {
                it.remove();
            }
        }
    }

    private void showTemplates(ArrayList<TAbluminfoList> infoLists) {
        progressBar.setVisibility(View.GONE);
        TemplateListAdapter adapter = new TemplateListAdapter(this, infoLists, this);
        mListView.setAdapter(adapter);
        // The adapter also receives the list's scroll events.
        mListView.setOnScrollListener(adapter);
    }

    @Override
    public void onTemplateInfoClicked(JSONObject jsonObject) {
        Intent data = new Intent();
        if (SWITCH_TEMPLATE.equals(selectType)) {
            try {
                JSONObject template = new JSONObject();
                // The fields are renamed for the caller: id becomes rid, albumid becomes
                // albumType, imgNum becomes imageCount and title becomes name.
                template.put("rid", jsonObject.getInt("id"));
                template.put("albumType", jsonObject.getString("albumid"));
                template.put("imageCount", jsonObject.getInt("imgNum"));
                template.put("name", jsonObject.getString("title"));
                JSONObject switchInfo = new JSONObject();
                switchInfo.put("template", template);
                // Parsing with JSONTokener nests a JSON array string such as ["/p/1.jpg"] as an
                // array, not as a quoted string.
                switchInfo.put("photoInfo", new JSONTokener(getIntent().getStringExtra("photoInfo")).nextValue());
                data.putExtra("switchTemplatePathArray", switchInfo.toString());
                setResult(JSEnvActivity.FSwitchTemplateCode, data);
            } catch (JSONException e) {
                e.printStackTrace();
                // On a missing or mistyped field the activity stays open with no result set.
                return;
            }
        } else {
            data.putExtra("templateModel", jsonObject.toString());
            setResult(JSEnvActivity.FOpenTemplateSelectCode, data);
        }
        finish();
        // Must follow finish so the closing screen uses the slide-out animation.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed, which finishes the activity and delivers whatever result
        // is set at that moment.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }
}

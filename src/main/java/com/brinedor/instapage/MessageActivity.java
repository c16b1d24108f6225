/*
 * Shows the user's notifications, paged from the server in pages of LIMIT and appended as the user
 * scrolls to the end. onCreate sets up the list and picks the empty-state image by language, then
 * loads the first page. Success and failure both end in requestFinished, which clears isLoading,
 * hides the progress bar, toggles the empty-state image and refreshes the adapter. Each row's
 * title comes from the notification type through whatText.
 */
package com.brinedor.instapage;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.Utils.TCommUtil;
import com.brinedor.instapage.Utils.TimeUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends FullscreenActivity implements AbsListView.OnScrollListener {

    private static final String TAG = "MessageActivity";
    /**
     * Page size, sent as "limit" with every notification request.
     */
    private static final int LIMIT = 30;
    /**
     * Backing data for the adapter. Pages are only ever appended and never cleared.
     */
    private final ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
    private MessageAdapter adapter;
    private ProgressBar progressBar;
    private ImageView noDataImg;
    /**
     * Server-reported notification count from meta.total. A missing value is 0, which stops
     * paging.
     */
    private int total;
    /**
     * Guards onScroll so only one page request is in flight at a time.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        progressBar = (ProgressBar) findViewById(R.id.message_progress);
        noDataImg = (ImageView) findViewById(R.id.no_message_data_img);
        // The Chinese empty-state image is used for simplified or traditional Chinese, and the
        // other image for any other language.
        noDataImg.setImageResource(TCommUtil.WTIsSimpleChinese() || TCommUtil.WTIsTraditionalChinese()
                ? R.drawable.nocontents_friendslistcn : R.drawable.nocontents_friendslisten);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        requestMessages(0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.push_up_outbottom);
    }

    /**
     * skip is always the current list size, e.g. 30 after the first full page, so each page
     * continues where the last one ended.
     */
    private void requestMessages(int skip) {
        isLoading = true;
        RequestParams params = new RequestParams();
        params.put("skip", skip);
        params.put("limit", LIMIT);
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        ReadNetClient.getClient().post(Constants.NOTIFICATIONS_LISTS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                total = JSONUtils.getInt(JSONUtils.getJSONObject(response, "meta", null), "total", 0);
                JSONArray data = JSONUtils.getJSONArray(response, "data", new JSONArray());
                for (int i = 0; i < data.length(); i++) {
                    messages.add(JSONUtils.getJsonArrayItem(data, i));
                }
                // The success path ends in requestFinished too, so the UI refresh is shared with
                // both failure paths.
                requestFinished();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                requestFinished();
                Toast.makeText(MessageActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                requestFinished();
                Toast.makeText(MessageActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the progress bar and shows the empty-state image whenever the list is empty, including
     * after a failed first load.
     */
    private void requestFinished() {
        isLoading = false;
        progressBar.setVisibility(View.GONE);
        noDataImg.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Same trigger as the comment screen: last row visible, list not empty, and fewer messages
        // held than total.
        if (!isLoading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && messages.size() < total) {
            requestMessages(messages.size());
        }
    }

    /**
     * "like", "comment" and "reply" map to their own strings. Any other type, including an empty
     * or missing one, gets the new-fan string.
     */
    private static int whatText(String type) {
        if ("like".equals(type)) {
            return R.string.msg_like;
        } else if ("comment".equals(type)) {
            return R.string.msg_comment;
        } else if ("reply".equals(type)) {
            return R.string.msg_reply;
        }
        return R.string.msg_addfans;
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.view_mymessagelist_item, parent, false);
            }
            JSONObject message = messages.get(position);
            JSONObject user = JSONUtils.getJSONObject(message, "user", null);
            // If the notification's text is empty, the row shows its title instead.
            String text = JSONUtils.getString(message, "text", "");
            ((TextView) convertView.findViewById(R.id.txt_user_name)).setText(JSONUtils.getString(user, "uname", ""));
            ((TextView) convertView.findViewById(R.id.message_title)).setText(
                    whatText(JSONUtils.getString(message, "type", "")));
            ((TextView) convertView.findViewById(R.id.tv_content)).setText(
                    TextUtils.isEmpty(text) ? JSONUtils.getString(message, "title", "") : text);
            ((TextView) convertView.findViewById(R.id.update_time)).setText(
                    TimeUtil.revertTime(MessageActivity.this, JSONUtils.getString(message, "createdAt", "")));
            ImageLoader.getInstance().displayImage(JSONUtils.getString(user, "icon", ""),
                    (ImageView) convertView.findViewById(R.id.head_img),
                    ReadOptions.getListOptions(R.drawable.gr_default_profile));
            return convertView;
        }
    }
}

/*
 * Shows the comments on one piece of content and lets the user post a new comment or a reply.
 * Comments load from the server in pages of LIMIT. They are stored as raw JSON objects in one
 * list, and the inner adapter reads that list directly. The first request runs from onCreate with
 * skip 0. Later pages are requested from onScroll when the last row is visible and the server's
 * total is not yet reached, with isLoading keeping requests from overlapping. Tapping a row picks
 * a reply target. After a send is accepted, the input and reply target are cleared and the list is
 * reloaded from skip 0.
 */
package com.brinedor.instapage;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.JSONUtils;

import com.brinedor.instapage.Utils.ReadNetClient;
import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.Utils.TimeUtil;
import com.brinedor.instapage.profile.UserManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommendActivity extends FullscreenActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "CommendActivity";
    /**
     * Page size, sent as "limit" with every list request.
     */
    private static final int LIMIT = 30;
    /**
     * Backing data for the adapter. A request with skip 0 clears it, and any other skip appends to
     * it.
     */
    private final ArrayList<JSONObject> comments = new ArrayList<JSONObject>();
    private CommendAdapter adapter;
    private EditText inputText;
    private View sendButton;
    /**
     * Taken from the intent extra named "COnMTENT_ID" and sent as "contentid" with both the list
     * and create requests.
     */
    private String contentid;
    /**
     * Null means the next comment is a plain comment. Otherwise it is sent as "replyUid" to reply
     * to that user.
     */
    private String replyUid;
    /**
     * Server-reported comment count from meta.total. Paging stops once the list holds this many.
     */
    private int total;
    /**
     * True from the moment a list request starts until its success or failure handler runs, so
     * onScroll cannot start a second request.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commend_main_activity);
        contentid = getIntent().getStringExtra("COnMTENT_ID");

        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new CommendAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        inputText = (EditText) findViewById(R.id.input_text);
        sendButton = findViewById(R.id.btn_reply);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        requestComments(0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    /**
     * skip is the number of comments already held, so after a first page of 30 the next request
     * uses skip 30.
     */
    private void requestComments(final int skip) {
        isLoading = true;
        RequestParams params = new RequestParams();
        params.put("contentid", contentid);
        params.put("skip", skip);
        params.put("limit", LIMIT);
        // The header is added to the shared client before each request.
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        ReadNetClient.getClient().post(Constants.COMMENTS_LISTS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A skip of 0 means a full reload, which happens at start and after sending. Old
                // rows are cleared only once the new page has arrived, so a failed reload leaves
                // them on screen.
                if (skip == 0) {
                    comments.clear();
                }
                // A missing meta object or total gives 0, and with a total of 0 onScroll requests
                // no more pages.
                total = JSONUtils.getInt(JSONUtils.getJSONObject(response, "meta", null), "total", 0);
                // A missing data array counts as empty, so nothing is appended but the load still
                // ends normally.
                JSONArray data = JSONUtils.getJSONArray(response, "data", new JSONArray());
                for (int i = 0; i < data.length(); i++) {
                    comments.add(JSONUtils.getJsonArrayItem(data, i));
                }
                adapter.notifyDataSetChanged();
                isLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                requestFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                requestFailed();
            }

            // Both failure variants land here. isLoading is reset so scrolling to the end can
            // retry, and the list is left unchanged.
            private void requestFailed() {
                isLoading = false;
                Toast.makeText(CommendActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendComment() {
        String text = inputText.getText().toString().trim();
        // Text is trimmed first, so input that is only whitespace sends nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Disabled while the post is in flight so repeated taps cannot post twice. Every response
        // path enables it again.
        sendButton.setEnabled(false);
        RequestParams params = new RequestParams();
        params.put("contentid", contentid);
        params.put("text", text);
        if (replyUid != null) {
            params.put("replyUid", replyUid);
        }
        ReadNetClient.addSecretHeader(ReadNetClient.getClient());
        ReadNetClient.getClient().post(Constants.COMMENTS_CREATE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                sendButton.setEnabled(true);
                // An HTTP success alone is not enough: the body's code must be 200. A missing code
                // reads as 0 and shows the failure toast while keeping the typed text.
                if (JSONUtils.getInt(response, "code", 0) == 200) {
                    inputText.setText("");
                    // Clears the reply target and hint, hides the keyboard, then reloads from the
                    // first page so the new comment shows.
                    setReplyUser(null, null);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                    requestComments(0);
                } else {
                    Toast.makeText(CommendActivity.this, R.string.reply_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                sendFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                sendFailed();
            }

            private void sendFailed() {
                sendButton.setEnabled(true);
                Toast.makeText(CommendActivity.this, R.string.reply_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null uid restores the default hint. Otherwise the hint reads the reply string, a space and
     * the name, e.g. "<reply> Ann".
     */
    private void setReplyUser(String uid, String uname) {
        replyUid = uid;
        inputText.setHint(uid == null ? getString(R.string.commend_default_hint)
                : getString(R.string.reply) + " " + uname);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header views are added to this list, so the click position indexes comments directly.
        JSONObject user = JSONUtils.getJSONObject(comments.get(position), "user", null);
        String uid = JSONUtils.getString(user, "uid", null);
        // A comment without a uid, or one written by the current user, clears the reply target
        // instead of replying to oneself.
        if (uid == null || uid.equals(UserManager.getInstance().getUserId())) {
            setReplyUser(null, null);
        } else {
            setReplyUser(uid, JSONUtils.getString(user, "uname", ""));
            inputText.requestFocus();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads more only when the last row is visible, e.g. first 20 + visible 10 >= 30 rows, and
        // only if 30 is still below total. totalItemCount > 0 keeps this from firing on the empty
        // list before the first page.
        if (!isLoading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && comments.size() < total) {
            requestComments(comments.size());
        }
    }

    private class CommendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every field is overwritten below so no stale data
            // remains.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.commend_cell_view, parent, false);
            }
            JSONObject comment = comments.get(position);
            JSONObject user = JSONUtils.getJSONObject(comment, "user", null);
            JSONObject replyUser = JSONUtils.getJSONObject(comment, "replyUser", null);
            String name = JSONUtils.getString(user, "uname", "");
            // A reply row shows both names, e.g. "Bob <reply> Ann". A plain comment shows only the
            // author.
            if (replyUser != null) {
                name += " " + getString(R.string.reply) + " " + JSONUtils.getString(replyUser, "uname", "");
            }
            ((TextView) convertView.findViewById(R.id.txt_user_name)).setText(name);
            ((TextView) convertView.findViewById(R.id.tv_content)).setText(JSONUtils.getString(comment, "text", ""));
            ((TextView) convertView.findViewById(R.id.update_time)).setText(
                    TimeUtil.revertTime(CommendActivity.this, JSONUtils.getString(comment, "createdAt", "")));
            // The author's icon loads through the shared ImageLoader, with the default profile
            // drawable as placeholder.
            ImageLoader.getInstance().displayImage(JSONUtils.getString(user, "icon", ""),
                    (ImageView) convertView.findViewById(R.id.head_img),
                    ReadOptions.getListOptions(R.drawable.gr_default_profile));
            return convertView;
        }
    }
}

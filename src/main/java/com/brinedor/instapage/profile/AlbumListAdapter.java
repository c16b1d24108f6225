/*
 * Binds a list of profile albums to rows showing cover, title, like count and relative creation
 * time. When isMe equals ProfileFragment.IS_SELF, the rows also show the public or private label
 * plus more and edit buttons. Clicks on those buttons pass the row's ProfileAblumInfoList to the
 * registered listeners. The adapter owns its own list: the constructor copies the given items, and
 * every mutating method refreshes the view.
 */
package com.brinedor.instapage.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.Utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlbumListAdapter extends BaseAdapter {
    private static final String TAG = "AlbumListAdapter";

    public interface OnMenuMoreListener {
        void onMenuMoreListener(Object object);
    }

    public interface OnEditListener {
        void onEditListener(Object object);
    }

    private Context ctx;
    private LayoutInflater mInflater;
    /**
     * Never null; a null list passed to the constructor leaves it empty.
     */
    private List<ProfileAblumInfoList> items = new ArrayList<ProfileAblumInfoList>();
    private int isMe;
    private OnMenuMoreListener menuMoreListener;
    private OnEditListener editListener;

    public AlbumListAdapter(Context context, ArrayList<ProfileAblumInfoList> items, int isMe) {
        this.ctx = context;
        this.isMe = isMe;
        mInflater = LayoutInflater.from(context);
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void setOnMenuMoreListener(OnMenuMoreListener listener) {
        menuMoreListener = listener;
    }

    public void setOnEditListener(OnEditListener listener) {
        editListener = listener;
    }

    public void setIsMe(int isMe) {
        this.isMe = isMe;
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setDataItems(ArrayList<ProfileAblumInfoList> items) {
        // Appends rather than replaces, so loading the same 10 albums twice shows 20 rows. Call
        // clearItems first to show a fresh page.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public List<ProfileAblumInfoList> getDataList() {
        // Returns the live list, so changes made through it show only after notifyDataSetChanged.
        return items;
    }

    public void delteLocalItemId(String id) {
        Iterator<ProfileAblumInfoList> iterator = items.iterator();
        while (iterator.hasNext()) {
            // Removes every item with that contentid, not just the first. id must not be null,
            // since equals is called on it.
            if (id.equals(iterator.next().contentid)) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_myalbumlist_item, parent, false);
        }
        final ProfileAblumInfoList info = items.get(position);
        ImageView cover = (ImageView) convertView.findViewById(R.id.img_icon);
        // Rows are recycled, so every field, visibility and listener is set again for each
        // position, not only when the view is inflated.
        ImageLoader.getInstance().displayImage(info.thumbImg, cover,
                ReadOptions.getListOptions(R.drawable.small_image_holder_listpage));
        ((TextView) convertView.findViewById(R.id.title)).setText(info.title);
        ((TextView) convertView.findViewById(R.id.text_like_num)).setText(info.postLikes);
        ((TextView) convertView.findViewById(R.id.tv_time_album)).setText(TimeUtil.revertTime(ctx, info.createdAt));

        TextView publicText = (TextView) convertView.findViewById(R.id.is_public_text);
        View moreButton = convertView.findViewById(R.id.btn_more);
        View editButton = convertView.findViewById(R.id.btn_edit);
        int visibility = isMe == ProfileFragment.IS_SELF ? View.VISIBLE : View.GONE;
        publicText.setVisibility(visibility);
        moreButton.setVisibility(visibility);
        editButton.setVisibility(visibility);
        // Only the string 0 means private; any other value, null included, shows public.
        publicText.setText("0".equals(info.isPublic) ? R.string.is_private : R.string.is_public);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set after rows are bound.
                if (menuMoreListener != null) {
                    menuMoreListener.onMenuMoreListener(info);
                }
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editListener != null) {
                    editListener.onEditListener(info);
                }
            }
        });
        return convertView;
    }
}

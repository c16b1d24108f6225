/*
 * Backs a list of users, given as FollowInfo entries, with FollowBarView rows. The adapter keeps
 * its own list, which the constructor fills, addItems grows and clearItems empties, and each
 * change is followed by notifyDataSetChanged. Every row is bound to the same IFollowable, which
 * handles follow button taps.
 */
package com.brinedor.instapage.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinedor.instapage.profile.FollowManager.FollowInfo;
import com.brinedor.instapage.view.FollowBarView;

import java.util.ArrayList;
import java.util.List;

public class FollowListAdapter extends BaseAdapter {
    private static final String TAG = "FollowListAdapter";

    private Context ctx;
    private List<FollowInfo> items = new ArrayList<FollowInfo>();
    private FollowBarView.IFollowable followable;

    public FollowListAdapter(Context context, List<FollowInfo> items, FollowBarView.IFollowable followable) {
        this.ctx = context;
        this.followable = followable;
        if (items != null) {
            // Copies the entries so later changes to the caller's list do not reach this adapter;
            // a null list starts it empty.
            this.items.addAll(items);
        }
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<FollowInfo> items) {
        if (items != null) {
            this.items.addAll(items);
        }
        // Redraws even when items is null, so the call also refreshes rows after the shared
        // FollowInfo objects change.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FollowInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any FollowBarView handed back by the list is rebound; anything else is replaced by a new
        // bar.
        FollowBarView bar = convertView instanceof FollowBarView ? (FollowBarView) convertView
                : new FollowBarView(ctx, null);
        bar.setData(getItem(position), followable);
        return bar;
    }
}

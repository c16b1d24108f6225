/*
 * Shows a flat list of album entries in a list view, two per row. The constructor and setItemInfos
 * split the entries into rows of at most two, and getView inflates or reuses a cell, sizing its
 * two image views from the screen width once per inflation, then binds the row's one or two
 * entries into the left and right halves. Taps on an entry's image go to the album listener passed
 * to the constructor, and taps on its user icon go to the listener set through
 * setUserInfoListener; both read the entry from the tapped view's tag, so binding must set that
 * tag. Images load through the shared ImageLoader, and a URL tag on each view keeps an unchanged
 * URL from being fetched again.
 */
package com.brinedor.instapage.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.profile.BTUserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TDiscoverListAdapter extends BaseAdapter   {
    private static final String TAG = "AblumStyleListAdapter";
    private static final String ALONE_STRING = "ALONE";
    private static final String DOUBLE_STRING = "DOUBLE";

    public interface TDiscoverListAdapterLisener{
        public void onAblumInfoClicked(DiscoverAblumInfo info);
    }

    public interface TDiscoverUserInfoListener{
        public void onUserInfoClicked(BTUserInfo userInfo);
    }

    private LayoutInflater mInflater;
    private TDiscoverListAdapterLisener lisener;
    private Context ctx;
    /**
     * Rows of the grid, each holding one or two entries in left-to-right order; getCount and
     * getItem work on these rows, not on single entries.
     */
    private List<ArrayList<DiscoverAblumInfo>> items;
    private TDiscoverUserInfoListener userInfoListener;

    public TDiscoverListAdapter(Context context , List<DiscoverAblumInfo> items,TDiscoverListAdapterLisener lisener) {
        this.ctx = context;
        this.lisener = lisener;
        this.items = new ArrayList<ArrayList<DiscoverAblumInfo>>();
        mInflater = LayoutInflater.from(context);
        buildItemsByJsonArray(items);
    }

    /**
     * Appends rows to items rather than replacing them, so a second call adds rows after the
     * existing ones and never fills up a trailing one-entry row. For 5 entries, 5 / 2 = 2.5 rounds
     * up to 3 rows: [0,1], [2,3], [4]. Null or empty input adds nothing.
     */
    private void buildItemsByJsonArray(List<DiscoverAblumInfo> items) {
        if (items != null && items.size() > 0) {
            int CELL_COLUMNS = 2;

            float floatrow = (float)items.size() / (float)CELL_COLUMNS;
            int rows = (int) Math.ceil(floatrow);

            for (int j = 0 ; j < rows; j++)
            {
                ArrayList<DiscoverAblumInfo> cellItems = new ArrayList<DiscoverAblumInfo>();
                for (int k = 0 ; k < CELL_COLUMNS; k++)
                {
                    int index = j*CELL_COLUMNS + k;
                    // Guards the last row when the count is odd, leaving it with a single entry.
                    if (index < items.size())
                    {
                        DiscoverAblumInfo object = items.get(index);
                        cellItems.add(object);
                    }
                }
                this.items.add(cellItems);
            }
        }
    }

    public void setUserInfoListener(TDiscoverUserInfoListener userListener){
        userInfoListener = userListener;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // Each row is a list of up to two entries, which is why this cast holds.
        List<DiscoverAblumInfo> info = (List<DiscoverAblumInfo>)getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_discover_cell, parent, false);
            holder = new Holder();

            holder.lyLeft = (RelativeLayout) convertView.findViewById(R.id.lyleft);
            holder.lyRight = (RelativeLayout) convertView.findViewById(R.id.lyright);

            // Sizing runs only on inflation; a recycled view keeps the layout params already set
            // on its image views.
            relayoutCellItemsView(holder);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if (info != null)
        {
            setHolderInfosNews(holder, info);
        }

        return convertView;
    }

    /**
     * Adds the given entries as new rows after the current ones; call clearItems first to replace
     * the contents instead.
     */
    public void setItemInfos(List<DiscoverAblumInfo> infos)
    {
        buildItemsByJsonArray(infos);
        notifyDataSetChanged();
    }

    public void clearItems(){
        if (items != null)
            items.clear();
        notifyDataSetChanged();
    }

    private void relayoutCellItemsView(Holder holder)
    {
        if (holder != null) {
            // Layouts parameters
            float screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            // Example: a 1080-pixel-wide screen gives a margin of 54, an image width of (1080 -
            // 216) / 2 = 432 and a height of 513 * 432 / 320 = 692.55, which is truncated to 692
            // when applied.
            float defaultMargin = 1.0f * screenWidth / 20;
            float imagWidth = (screenWidth - defaultMargin * 4) / 2.0f;
            float imagHeight = 513.0f * imagWidth / 320.0f;

            // left side of cell
            ImageView leftImage = (ImageView) holder.lyLeft.findViewById(R.id.imgview_left);
            RelativeLayout.LayoutParams lyLeftParams = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
            lyLeftParams.width = (int) imagWidth;
            lyLeftParams.height = (int) imagHeight;
            leftImage.setLayoutParams(lyLeftParams);

            // right side of cell
            ImageView rightImage = (ImageView) holder.lyRight.findViewById(R.id.imgview_right);
            RelativeLayout.LayoutParams lyRightParams = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
            lyRightParams.width = (int) imagWidth;
            lyRightParams.height = (int) imagHeight;
            rightImage.setLayoutParams(lyRightParams);
        }
    }

    private void setHolderInfosNews(Holder holder, List<DiscoverAblumInfo> infos)
    {
        if (infos != null && holder != null) {
            // INVISIBLE rather than GONE keeps the right half's space, so the lone entry of a last
            // row stays at the left column's width.
            holder.lyLeft.setVisibility(infos.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.lyRight.setVisibility(infos.size() > 1 ? View.VISIBLE : View.INVISIBLE);

            // Get information from model object
            if (infos.size() > 0) {
                DiscoverAblumInfo leftInfo = infos.get(0);
                RelativeLayout lyLeftLayout = holder.lyLeft;
                ImageView headImageView = (ImageView)lyLeftLayout.findViewById(R.id.img_user_left);
                // The listener reads the entry from the view tag at click time instead of
                // capturing leftInfo, so a recycled cell reports the entry it was bound to most
                // recently.
                headImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DiscoverAblumInfo info = (DiscoverAblumInfo)v.getTag();
                        userInfoListener.onUserInfoClicked(info.userInfo);
                    }
                });
                ImageView leftImage = (ImageView) lyLeftLayout.findViewById(R.id.imgview_left);
                leftImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DiscoverAblumInfo info = (DiscoverAblumInfo)v.getTag();
                        lisener.onAblumInfoClicked(info);
                    }
                });
                TextView title = (TextView) lyLeftLayout.findViewById(R.id.txt_name_left);
                TextView likeNum = (TextView) lyLeftLayout.findViewById(R.id.like_num_left);
                String isLandscape = leftInfo.isLandscape;
                // An isLandscape of "0" stretches the thumbnail to fill the sized view; any other
                // value, including null, fits it whole inside the view on a transparent
                // background.
                if ("0".equals(isLandscape)){
                    leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    leftImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    leftImage.setBackgroundResource(R.color.transparent);
                }
                title.setText(leftInfo.title);
                likeNum.setText(leftInfo.dataInfo.postLikes);

                displayImageView(headImageView, leftInfo.userInfo.icon, R.drawable.gr_default_profile);
                displayImageView(leftImage, leftInfo.thumbImg, R.drawable.small_image_holder_listpage);
                // The unkeyed tag holds the entry for the click listeners, while displayImageView
                // uses the separate image_loader_url key, so the two tags do not overwrite each
                // other.
                headImageView.setTag(leftInfo);
                leftImage.setTag(leftInfo);
            }

            // Binds the second entry the same way as the first, using the right-side view ids.
            if (infos.size() > 1){
                DiscoverAblumInfo rigthInfo = infos.get(1);
                RelativeLayout lyRightLayout = holder.lyRight;
                ImageView headImageView = (ImageView)lyRightLayout.findViewById(R.id.img_user_right);
                headImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DiscoverAblumInfo info = (DiscoverAblumInfo)v.getTag();
                        userInfoListener.onUserInfoClicked(info.userInfo);
                    }
                });
                ImageView rightImage = (ImageView)lyRightLayout.findViewById(R.id.imgview_right);
                rightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DiscoverAblumInfo info = (DiscoverAblumInfo)v.getTag();
                        lisener.onAblumInfoClicked(info);
                    }
                });
                TextView title = (TextView) lyRightLayout.findViewById(R.id.txt_name_right);
                TextView likeNum = (TextView) lyRightLayout.findViewById(R.id.like_num_right);
                String isLandscape = rigthInfo.isLandscape;
                if ("0".equals(isLandscape)){
                    rightImage.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    rightImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    rightImage.setBackgroundResource(R.color.transparent);
                }
                title.setText(rigthInfo.title);
                likeNum.setText(rigthInfo.dataInfo.postLikes);

                displayImageView(headImageView,rigthInfo.userInfo.icon,R.drawable.gr_default_profile);
                displayImageView(rightImage,rigthInfo.thumbImg,R.drawable.small_image_holder_listpage);
                headImageView.setTag(rigthInfo);
                rightImage.setTag(rigthInfo);
            }
        }
    }


    /**
     * Starts a load only when the URL differs from the one recorded on the view, so rebinding a
     * recycled row to the same entry does not restart the request. A null or empty URL cancels any
     * pending load for the view, forgets its recorded URL and shows the placeholder, so a recycled
     * view does not keep the previous row's picture.
     */
    private static void displayImageView(ImageView imageView, String picUrl,int loadingDrawableId) {
        if (imageView != null && picUrl != null && picUrl.length() > 0) {
            Object urlTag = imageView.getTag(R.id.image_loader_url);
            if (urlTag == null || (urlTag != null && !urlTag.equals(picUrl))) {
                imageView.setTag(R.id.image_loader_url, picUrl);
                ImageLoader.getInstance().displayImage(picUrl, imageView,
                        ReadOptions.getListOptions(loadingDrawableId), null, null);
            }
        } else if (imageView != null) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setTag(R.id.image_loader_url, null);
            imageView.setImageResource(loadingDrawableId);
        }
    }

    /**
     * Caches the two half-cell layouts so getView does not look them up again when a view is
     * reused.
     */
    private static class Holder  {
        public RelativeLayout lyLeft;
        public RelativeLayout lyRight;
    }
}

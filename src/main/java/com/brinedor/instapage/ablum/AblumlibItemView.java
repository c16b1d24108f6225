/*
 * List cell that shows an album's cover and name and reports taps on the whole cell to a listener,
 * together with the bound album.
 */
package com.brinedor.instapage.ablum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AblumlibItemView extends RelativeLayout {

    /**
     * Callback for taps; receives the model last passed to SetDataInfo.
     */
    public interface AblumlibItemViewLisener {
        void onAblumItemClick(BTAlbumModel info);
    }

    private final ImageView imageView;
    private final TextView nameView;
    private BTAlbumModel info;
    private AblumlibItemViewLisener lisener;

    public AblumlibItemView(Context context) {
        this(context, null);
    }

    public AblumlibItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the cell layout into this view itself, so the child views are found on this.
        LayoutInflater.from(context).inflate(R.layout.ablum_libitem_view, this, true);
        imageView = (ImageView) findViewById(R.id.imgview);
        nameView = (TextView) findViewById(R.id.ablum_name);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before both a listener and data are set are ignored.
                if (lisener != null && info != null) {
                    lisener.onAblumItemClick(info);
                }
            }
        });
    }

    public void setItemLisener(AblumlibItemViewLisener lisener) {
        this.lisener = lisener;
    }

    /**
     * Binds a new album, replacing the previous one so the next tap reports it; info must be
     * non-null. The cover uses the list placeholder while loading, for an empty URL and on
     * failure.
     */
    public void SetDataInfo(BTAlbumModel info) {
        this.info = info;
        nameView.setText(info.albumName);
        ImageLoader.getInstance().displayImage(info.icon, imageView,
                ReadOptions.getListOptions(R.drawable.small_image_holder_listpage));
    }
}

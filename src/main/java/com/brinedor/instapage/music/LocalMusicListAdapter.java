/*
 * Feeds a ListView with rows for local songs held as BTMusicModel items. getView inflates a row or
 * reuses one, keeps its child views in a Holder stored as the row's tag, and rebinds the title,
 * singer, album art and play or pause image on each call. A tap on the cell reads the row's
 * current position from a view tag. It then asks the MusicListener to stop the song if it is
 * playing, or to play it otherwise. Taps do nothing until setCellLisener has supplied a listener.
 */
package com.brinedor.instapage.music;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.instapage.R;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicListAdapter extends BaseAdapter {
    private static final String TAG = "LocalMusicListAdapter";
    private Context ctx;
    private LayoutInflater mInflater;
    private List<BTMusicModel> items = new ArrayList<BTMusicModel>();
    private MusicListener lisener;

    private static class Holder {
        public TextView lblMusicName;
        public TextView lblSinger;
        public ImageView imgIcon;
        public Button btnPlay;
    }

    public LocalMusicListAdapter(Context context) {
        ctx = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setCellLisener(MusicListener listener) {
        lisener = listener;
    }

    /**
     * Keeps the caller's list rather than copying it, then redraws the rows; passing null makes
     * getCount report 0.
     */
    public void setItems(ArrayList<BTMusicModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<BTMusicModel> getDataList() {
        return items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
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
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_local_musci_cell, parent, false);
            holder = new Holder();
            holder.lblMusicName = (TextView) convertView.findViewById(R.id.local_txt_title);
            holder.lblSinger = (TextView) convertView.findViewById(R.id.local_txt_singer);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.local_img_icon);
            holder.btnPlay = (Button) convertView.findViewById(R.id.local_btn_play);
            View musicCell = convertView.findViewById(R.id.local_music_cell);
            // The listener is attached once per inflated row, but the row is later reused for
            // other positions. It therefore reads the position from the tag set at each bind
            // instead of capturing it here.
            musicCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BTMusicModel model = items.get((Integer) v.getTag(R.id.local_music_cell));
                    if (lisener != null) {
                        // A playing song gets a stop request and any other status gets a play
                        // request; the string tells the listener which screen sent the tap.
                        if (model.playerStatus == BTMuiscPlayStatus.BTMuiscPlayStatusPlaying)
                            lisener.onStopMusicClicked(model, "FragmentLocalMucic");
                        else
                            lisener.onPlayMusicClicked(model, "FragmentLocalMucic");
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // the cell is the row itself, whose plain tag holds the Holder
        convertView.findViewById(R.id.local_music_cell).setTag(R.id.local_music_cell, position);

        BTMusicModel info = items.get(position);
        holder.lblMusicName.setText(info.songName);
        holder.lblSinger.setText(info.singerName);
        // A null or empty singer name hides the singer line instead of leaving a blank gap.
        holder.lblSinger.setVisibility(TextUtils.isEmpty(info.singerName) ? View.GONE : View.VISIBLE);

        // musicId and musicAlbumId must hold decimal integers, since Integer.parseInt throws
        // NumberFormatException otherwise.
        int songId = Integer.parseInt(info.musicId);
        // The tag records which song id this ImageView now shows, and the default art is set
        // before the request so a reused row shows none of its previous song's art.
        holder.imgIcon.setTag(songId);
        holder.imgIcon.setImageResource(R.drawable.gr_default_music);
        MusicManager.getInstance().requestLocalBitmap(ctx, songId, Integer.parseInt(info.musicAlbumId), holder.imgIcon);

        // The button shows the pause image while the song plays and the play image in every other
        // status.
        holder.btnPlay.setBackgroundResource(info.playerStatus == BTMuiscPlayStatus.BTMuiscPlayStatusPlaying
                ? R.drawable.btn_music_pause : R.drawable.btn_music_play);
        return convertView;
    }
}

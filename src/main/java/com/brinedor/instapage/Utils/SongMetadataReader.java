/*
 * Reads local MP3 tracks from the MediaStore on an AsyncTask and loads album artwork.
 * readLocalMusicListener starts a ReadTask whose background query builds one BTMusicModel per
 * qualifying row and publishes it. The listener therefore receives each track on the main thread
 * as it is found, then one end call. stopTask cancels the most recent task; a cancelled AsyncTask
 * skips onPostExecute, so readLocalMusicEnd does not fire after it.
 */
package com.brinedor.instapage.Utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.brinedor.instapage.R;
import com.brinedor.instapage.music.BTMuiscPlayStatus;
import com.brinedor.instapage.music.BTMusicModel;

import java.io.File;
import java.io.InputStream;

public class SongMetadataReader {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private Context context;
    private ReadTask task;

    public interface ReadLocalMusic {
        void readLocalMusic(BTMusicModel musicInfo);

        void readLocalMusicEnd();
    }

    /**
     * Leaves context null; readLocalMusicListener needs an instance made with the Context
     * constructor.
     */
    public SongMetadataReader() {
    }

    public SongMetadataReader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void readLocalMusicListener(ReadLocalMusic listener) {
        // A second call replaces the stored task, so stopTask can then cancel only the newer one.
        task = new ReadTask(listener);
        task.execute();
    }

    public void stopTask() {
        if (task != null) {
            task.cancel(true);
        }
    }

    public Bitmap getArtwork(Context context, int songId, int albumId, boolean allowDefault) {
        Uri uri = albumId >= 0 ? ContentUris.withAppendedId(ALBUM_ART_URI, albumId)
                : Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        Bitmap bitmap = null;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception e) {
            // Any failure to open or decode counts as no artwork, so the default image can still
            // be used.
            bitmap = null;
        }
        if (bitmap == null && allowDefault) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gr_default_music);
        }
        return bitmap;
    }

    private class ReadTask extends AsyncTask<Void, BTMusicModel, Void> {

        private final ReadLocalMusic listener;

        ReadTask(ReadLocalMusic listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA};
            // Only rows flagged as music are returned, sorted by title. A null cursor ends the
            // task at once, which still triggers readLocalMusicEnd with no tracks.
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                    MediaStore.Audio.Media.TITLE);
            if (cursor == null) {
                return null;
            }
            try {
                // Cancellation is checked before each row, so stopTask ends the loop at the next
                // row.
                while (cursor.moveToNext() && !isCancelled()) {
                    // Column 5 is DATA, the file path. A row is kept when its lowercased file name
                    // contains .mp3, so Track.MP3 passes.
                    if (!new File(cursor.getString(5)).getName().toLowerCase().contains(".mp3")) {
                        continue;
                    }
                    BTMusicModel model = new BTMusicModel();
                    // Indices 0 to 5 follow the projection order.
                    model.musicId = cursor.getString(0);
                    model.songName = cursor.getString(1);
                    model.singerName = cursor.getString(2);
                    model.ablumName = cursor.getString(3);
                    model.musicAlbumId = cursor.getString(4);
                    model.musicUrl = cursor.getString(5);
                    model.dataSource = "local";
                    model.playerStatus = BTMuiscPlayStatus.BTMuiscPlayStatusStop;
                    publishProgress(model);
                }
            } finally {
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(BTMusicModel... values) {
            listener.readLocalMusic(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.readLocalMusicEnd();
        }
    }
}

/*
 * Plays one background track at a time through a single MediaPlayer held by a lazily created
 * singleton. playBackgroundMusic picks a factory by source type, and the factory reuses the
 * current player or makes a new one, resets it, sets listeners and a data source, and prepares it.
 * Asset and file sources prepare synchronously and URL sources asynchronously. Playback starts in
 * the shared prepared listener, which reads isPathSame and the status set through
 * musicCurrentState. Pause, resume, stop and rewind act on the stored player and keep mIsPaused in
 * step. end() releases the player and restores the defaults.
 */
package com.brinedor.instapage.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TMusicPlayManager {
    /**
     * Tells how playBackgroundMusic reads its path: as an asset name, a file system path, or a
     * URL.
     */
    public enum MUSICTYPE{
        ASSET,
        LOCAL,
        ONLINE,
    };
    private static final String TAG = "AblumBackgroundMusic";
    /**
     * Singleton built on the first getInstance call; the context from that first call is the one
     * kept.
     */
    private static TMusicPlayManager backgroundMusic = null;
    /**
     * Used only to open asset files.
     */
    private Context mContext;
    private MediaPlayer mediaPlayer;
    private boolean isPrepareing;
    /**
     * Written by playBackgroundMusic and read by the prepared listener; false only when the new
     * path differs from an earlier non-null path.
     */
    private boolean isPathSame = false;
    //右边声道音量
    private float mRightVolume;
    //左边声道音量
    private float mLeftVolume;

    /**
     * The single live player; null means none exists, which isBackgroundMusicPlaying reports.
     */
    private MediaPlayer mBackgroundMediaPlayer;
    // Is background music paused
    private boolean mIsPaused;
    /**
     * Path from the last play call; null after construction or end(), which sends the next play
     * into the first branch.
     */
    private String  mCurrentPath;
    /**
     * Starts as Playing; decides whether a replay of the same path starts or resets once prepared,
     * and whether pause resets an idle player.
     */
    BTMuiscPlayStatus status = BTMuiscPlayStatus.BTMuiscPlayStatusPlaying;



    public static TMusicPlayManager getInstance(Context context) {
        if (backgroundMusic == null) {
            backgroundMusic = new TMusicPlayManager(context);
        }
        return backgroundMusic;
    }
    /**
     * Stops the player if it is playing, then releases it and drops the singleton, so the next
     * getInstance builds a fresh manager with a new context.
     */
    public static void destory(){
        if(backgroundMusic !=null && backgroundMusic.mBackgroundMediaPlayer != null){
            if(backgroundMusic.mBackgroundMediaPlayer.isPlaying()){
                backgroundMusic.mBackgroundMediaPlayer.stop();
            }
            backgroundMusic.mBackgroundMediaPlayer.release();
            backgroundMusic.mBackgroundMediaPlayer = null;
        }
        backgroundMusic = null;
    }

    private TMusicPlayManager(Context context) {
        mContext = context;
        initData();
    }
    // returns the current player, or a new one that is not stored in the field
    private MediaPlayer getMediaPlayer() {
        return mBackgroundMediaPlayer == null ? new MediaPlayer() : mBackgroundMediaPlayer;
    }

    /**
     * Sets both channels to 0.5 and drops the player reference without releasing it; end()
     * releases the player before calling this.
     */
    private void initData() {
        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;
        mBackgroundMediaPlayer = null;
        mIsPaused = false;
        mCurrentPath = null;
    }


    /**
     * Read later by the prepared listener and by pauseBackgroundMusic.
     */
    public void musicCurrentState(BTMuiscPlayStatus status){
        this.status =status;
    }


    /**
     * play background music
     * @param path The asset path, local file path or url, depending on type
     * @param isLoop Is loop
     * @param type Where the music comes from
     */
    public void playBackgroundMusic(String path, boolean isLoop ,  TMusicPlayManager.MUSICTYPE type) {

        // All three branches rebuild the player; only isPathSame differs. For example, playing
        // "a", then "a" again, gives true both times, and then "b" gives false.
        if(mCurrentPath == null){
            mBackgroundMediaPlayer = createMediaPlayerByType(type, path);
            mCurrentPath = path;
            isPathSame = true;

        }else if( !mCurrentPath .equals(path)){ //如果现在的和以前的不一样 那么久 切换歌曲
            mBackgroundMediaPlayer = createMediaPlayerByType(type, path);
            mCurrentPath = path;
            isPathSame = false;
        }else{
            mBackgroundMediaPlayer = createMediaPlayerByType(type, path);
            mCurrentPath = path;
            isPathSame = true;
        }

        // Null when creation failed or the type matched no branch, although mCurrentPath has
        // already been updated.
        if (mBackgroundMediaPlayer == null) {
            Log.e(TAG, "playBackgroundMusic: background media player is null");
        } else {
            // if the music is looping , it restarts each time it completes
            if (isLoop) {
                initOnCompletionListener(mBackgroundMediaPlayer);
            }
        }

    }

    /**
     * A null type matches no branch and returns null.
     */
    private MediaPlayer createMediaPlayerByType(TMusicPlayManager.MUSICTYPE type, String path) {
        MediaPlayer mdiaPlayer = null ;
        if(TMusicPlayManager.MUSICTYPE.ASSET ==type) {
               mdiaPlayer = createMediaplayerFromAssets(path);
        } else if (TMusicPlayManager.MUSICTYPE.LOCAL == type){
            mdiaPlayer = createMediaplayerFromFilePath(path);
        }else if (TMusicPlayManager.MUSICTYPE.ONLINE == type){
            mdiaPlayer  =  createMediaplayerFromUrl(path);
        }
        return mdiaPlayer;
    }



    /**
     * Stop background music
     */
    public void stopBackgroundMusic() {
        // A paused player is not playing, so this skips it and mIsPaused stays true.
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.stop();

            mIsPaused = false;
        }
    }

    /**
     * Pause background music
     */
    public void pauseBackgroundMusic() {
        // When the player is not playing and status is Stop, reset returns it to idle; it then
        // needs a new data source before it can play.
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.pause();
            mIsPaused = true;
        } else if(mBackgroundMediaPlayer != null && status ==BTMuiscPlayStatus.BTMuiscPlayStatusStop){
            mBackgroundMediaPlayer.reset();
        }
    }

    /**
     * Resume background music
     */
    public void resumeBackgroundMusic() {
        // Only resumes after this class paused the player; a stopped player cannot be restarted
        // here.
        if (mBackgroundMediaPlayer != null && mIsPaused) {
            mBackgroundMediaPlayer.start();
            mIsPaused = false;
        }
    }

    /**
     * Rewind background music
     */
    public void rewindBackgroundMusic() {
        // stop() leaves the player in the Stopped state, which needs prepare() before seekTo and
        // start can run.
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.stop();

            try {
                mBackgroundMediaPlayer.prepare();
                mBackgroundMediaPlayer.seekTo(0);
                mBackgroundMediaPlayer.start();
                mIsPaused = false;
            } catch (Exception e) {
                Log.e(TAG, "rewindBackgroundMusic: error state");
            }
        }
    }

    /**
     * Check whether or not a background media player exists.
     *
     * @return  <code>true</code> if a background media player exists, otherwise <code>false</code>
     */
    public boolean isBackgroundMusicPlaying() {
        // True whenever a player exists, even if it is paused, stopped or reset.
        boolean ret = mBackgroundMediaPlayer == null ? false : true;
        return ret;
    }



    /**
     * release the native resource and reset the state
     */

    public void end() {

        // The released player is dropped by initData, and the cleared path makes the next play
        // call take the first branch.
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.release();
        }
        initData();
    }

    /**
     * Get the volume of background music
     *
     * @return The volume value
     */
    public float getBackgroundVolume() {
        if (mBackgroundMediaPlayer != null) {
            // setBackgroundVolume always sets both channels to the same value, so this returns
            // that value; 0.5 and 0.5 give 0.5. With no player it returns 0 even though the stored
            // volume is kept.
            return (mLeftVolume + mRightVolume) / 2;
        }
        return 0.0f;
    }

    /**
     * Set the volume of background music
     *
     * @param volume
     */
    public void setBackgroundVolume(float volume) {
        // Stored even with no player, so each new player gets it when it is created.
        mLeftVolume = mRightVolume = volume;
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.setVolume(mLeftVolume, mRightVolume);
        }
    }

    /**
     * create mediaplayer from assets resource
     * @param path filePath  relative to the asset folder   e.g. "YourAudio.mp3"
     * @return the prepared player, or null on failure
     */

    private MediaPlayer createMediaplayerFromAssets(String path) {
        // The existing player is reused; reset returns it to idle so a new data source can be set,
        // and the listeners are set again each time.
        MediaPlayer mediaPlayer = getMediaPlayer();
        AssetFileDescriptor assetFileDescritor = null;
        try {
            mediaPlayer.reset();
            initPrepareLisener(mediaPlayer);
            initErrorListener(mediaPlayer);
            // openFd works only on assets stored uncompressed in the package; otherwise it throws,
            // and the catch returns null.
            assetFileDescritor = mContext.getAssets()
                    .openFd(path);
            mediaPlayer.setDataSource(
                    assetFileDescritor.getFileDescriptor(),
                    assetFileDescritor.getStartOffset(),
                    assetFileDescritor.getLength());
            mediaPlayer.prepare();
            mediaPlayer.setVolume(mLeftVolume, mRightVolume);
        } catch (Exception e) {
            // The released player may be the stored one; returning null makes playBackgroundMusic
            // store null.
            mediaPlayer.release();
            mediaPlayer = null;
            Log.e(TAG, "AblumBackgroundMusicerror: " + e.getMessage(), e);
        } finally {
            // The caller may close the descriptor once setDataSource returns, because the player
            // keeps its own reference to it.
            if (assetFileDescritor != null) {
                try {
                    assetFileDescritor.close();
                } catch (IOException e) {
                }
            }
        }
        return mediaPlayer;
    }

    private MediaPlayer createMediaplayerFromFilePath(String path) {
        MediaPlayer mediaPlayer = null;
        FileInputStream fis = null;
        try {
            File audioFile = new File(path);
            // A missing file returns null without touching any player.
            if (audioFile.exists()) {
                File file = new File(path);
                fis = new FileInputStream(file);
                mediaPlayer =getMediaPlayer();
                mediaPlayer.reset();
                initPrepareLisener(mediaPlayer);
                initErrorListener(mediaPlayer);
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.prepare();
                mediaPlayer.setVolume(mLeftVolume, mRightVolume);

            }
        } catch (IllegalStateException e) {
            // The player is reset but still returned, so the caller stores an idle player.
            mediaPlayer.reset();
            Log.e(TAG, "AblumBackgroundMusicerror: " + e.getMessage(), e);
        } catch (Exception e) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            Log.e(TAG, "AblumBackgroundMusicerror: " + e.getMessage(), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return mediaPlayer;
    }

    private MediaPlayer createMediaplayerFromUrl(String url) {
        MediaPlayer mdiaPlayer = null;
        // Null or empty URL gives no player.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            mdiaPlayer = getMediaPlayer();
            mdiaPlayer.reset();
            initPrepareLisener(mdiaPlayer);
            initErrorListener(mdiaPlayer);
            // The stream type has to be set before the data source.
            mdiaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mdiaPlayer.setDataSource(url);
            // Returns at once; the prepared listener starts playback when the stream is ready.
            mdiaPlayer.prepareAsync();
            mdiaPlayer.setVolume(mLeftVolume, mRightVolume);
        } catch (IllegalStateException ex) {
            mdiaPlayer.reset();
            Log.e(TAG, "AblumBackgroundMusicerror: " + ex.getMessage(), ex);
        } catch (IOException e) {
            mdiaPlayer.reset();
            e.printStackTrace();
        }
        return mdiaPlayer;
    }

    private void initPrepareLisener(MediaPlayer mediaPlayer){
        if(mediaPlayer != null){
            mediaPlayer.setOnPreparedListener(new  MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Replaying the same path while status is not Playing resets the player
                    // instead of starting it; a changed path always starts from zero.
                    if(isPathSame){
                        if(status == BTMuiscPlayStatus.BTMuiscPlayStatusPlaying){
                            mBackgroundMediaPlayer.seekTo(0);
                            mBackgroundMediaPlayer.start();
                        }else{
                            mBackgroundMediaPlayer.reset();
                        }
                    }else{
                        mBackgroundMediaPlayer.seekTo(0);
                        mBackgroundMediaPlayer.start();
                    }

                }
            });
        }
    }

    private void initErrorListener(MediaPlayer mediaPlayer){
        if(mediaPlayer != null){

            // Resets the stored player after an error; returning false makes MediaPlayer also call
            // its completion listener.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mBackgroundMediaPlayer.reset();


                    return false;
                }
            });

        }
    }
    private void initOnCompletionListener(MediaPlayer mediaPlayer){
        if(mediaPlayer != null){
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Calling start() after playback completes plays the track again from the
                    // beginning, which gives the loop.
                    mBackgroundMediaPlayer.start();
                }
            });
        }
    }
}

/*
 * Callbacks for a song row's play, stop and download actions, each receiving the song's model.
 */
package com.brinedor.instapage.music;

public interface MusicListener {

    void onPlayMusicClicked(BTMusicModel model, String whichFragment);

    void onStopMusicClicked(BTMusicModel model, String whichFragment);

    void onDownloadMusicClicked(BTMusicModel model);
}

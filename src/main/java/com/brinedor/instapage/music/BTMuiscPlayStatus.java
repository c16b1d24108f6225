/*
 * Play state of a music item; FragmentSearchOnlineMusic resets items to the stop state.
 */
package com.brinedor.instapage.music;

public enum BTMuiscPlayStatus {
    BTMuiscPlayStatusStop,
    BTMuiscPlayStatusPlaying
}

package com.elmemex.offline.okay;

/**
 * Receives a track's info, on the main thread, once it has been read.
 */
public interface DialogListener {
    void onTrackInfo(TrackInfo info);
}

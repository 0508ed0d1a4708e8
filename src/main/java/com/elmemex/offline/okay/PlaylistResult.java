package com.elmemex.offline.okay;

import java.util.List;

/**
 * The entries, URLs to play, that a PlaylistRequest read.
 */
public class PlaylistResult {
    public final List<String> entries;

    public PlaylistResult(List<String> entries) {
        this.entries = entries;
    }
}

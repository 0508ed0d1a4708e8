package com.elmemex.offline.okay;

import java.io.Serializable;

/**
 * One track of the audio cache: where its file is, whether the file is complete, and how its
 * download stands.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean complete;
    public State state = State.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

package com.elmemex.offline.okay;

import java.io.Serializable;

/**
 * One track of a playlist. A track of type "stream" has no metadata to read.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String title;
    public final String url;
    public final String type;

    public AudioItem(String title, String url, String type) {
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public boolean isStream() {
        return "stream".equals(type);
    }
}

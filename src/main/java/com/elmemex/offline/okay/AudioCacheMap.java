package com.elmemex.offline.okay;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key, the URI of each track, in least recently used order. It keeps
 * at most size items: past that, the least recently used complete item goes and its file is
 * deleted. The files lie in a folder of the temporary directory, which Android points at the
 * app's cache folder, so the map needs no Context.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDelete(String key, String fromPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient DeleteListener deleteListener;
    public transient AudioCacheManager.CacheStatusListener statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public String getCachedPath(String key) {
        return getItem(key).path;
    }

    /**
     * Tracks the key if it is not tracked yet; a change of its state is reported to
     * statusListener.
     */
    public void setItemState(String key, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(key);
            changed = item.state != state;
            item.state = state;
        }
        AudioCacheManager.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setItemComplete(String key, boolean complete) {
        track(key).complete = complete;
        trim();
    }

    public void setItemProgress(String key, int progress, CacheItem.State state) {
        synchronized (this) {
            track(key).progress = progress;
        }
        setItemState(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized void setDownloadPath(String key, String path) {
        track(key).path = path;
    }

    public String getDownloadPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    public String getTempPath(String key) {
        return getDownloadPath(key) + ".tmp";
    }

    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Takes over the other map's items; where both hold a key, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(merged);
            trim();
        }
    }

    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops least recently used complete items, deleting their files, while the map holds more
     * than size items.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        while (items.size() > size && entries.hasNext()) {
            Map.Entry<String, CacheItem> entry = entries.next();
            if (entry.getValue().complete) {
                entries.remove();
                String path = entry.getValue().path;
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), path, deleted);
                }
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}

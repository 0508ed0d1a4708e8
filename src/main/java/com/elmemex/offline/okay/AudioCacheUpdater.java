/*
 * Records a finished download in a named cache map, then writes the whole map back to its file
 * with the inherited write method and broadcasts SAVED or ERROR. The map comes from
 * AudioCacheService when it is registered there. Otherwise it is read from its file or created
 * empty. It keeps AudioCacheSaver's foreground notification from onCreate.
 */
package com.elmemex.offline.okay;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.elmemex.offline.okay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elmemex.offline.okay.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(name);
            if (map == null) {
                File file = getFileStreamPath(name);
                // With no file, the new map is empty and sized by
                // AudioCacheService.defaultCacheSize(). Registering it means that later findCache
                // calls for this name get this same map.
                map = file.isFile() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                AudioCacheService.registerCache(name, map);
            }
            // The path is set before the item is marked complete, because setItemComplete may trim
            // the map and delete the files of least recently used complete items.
            map.setDownloadPath(key, intent.getStringExtra("com.elmemex.offline.okay.extra.PATH"));
            map.setItemComplete(key, true);
            map.setItemState(key, CacheItem.State.DOWNLOADED);
            // The map is written even when the item's state was already DOWNLOADED.
            write(name, map);
            result = "SAVED";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.reply(this, "com.elmemex.offline.okay.AudioCacheUpdater.broadcast." + result, intent);
    }
}

package com.elmemex.offline.okay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file and answers
 * SAVED or ERROR, with the request's extras. It is started with startForegroundService, so it
 * shows its own notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification,
                        new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_saving))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(name);
        String result = "ERROR";
        if (map != null) {
            try {
                write(name, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheLoader.reply(this, "com.elmemex.offline.okay.AudioCacheSaver.broadcast." + result, intent);
    }

    final void write(String name, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(name, MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }
}

/*
 * Loads a serialized AudioCacheMap from the app-private file named by the FILENAME extra and
 * registers it with AudioCacheService under that same name. It then broadcasts the outcome locally
 * as an action that ends in LOADED, FILE_NOT_FOUND or ERROR. The static read and reply methods are
 * also used by AudioCacheUpdater and AudioCacheSaver. As an IntentService, it handles requests one
 * at a time on a worker thread.
 */
package com.elmemex.offline.okay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND or ERROR, with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
        File file = getFileStreamPath(name);
        // The result starts as FILE_NOT_FOUND, so a missing file is answered without any attempt
        // to read it.
        String result = "FILE_NOT_FOUND";
        if (file.isFile()) {
            try {
                // read runs before registerCache, so a file that fails to load registers nothing.
                AudioCacheService.registerCache(name, read(file));
                result = "LOADED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result word ends the action, for example
        // "com.elmemex.offline.okay.AudioCacheLoader.broadcast.LOADED".
        reply(this, "com.elmemex.offline.okay.AudioCacheLoader.broadcast." + result, intent);
    }

    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A file that holds another type throws ClassCastException here, and onHandleIntent
            // answers it with ERROR.
            return (AudioCacheMap) in.readObject();
        }
    }

    /**
     * Broadcasts action locally with the extras of the request it answers.
     */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the reply to the FILENAME it asked
        // for.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}

/*
 * Runs as an Android service that keeps one in-memory AudioCacheMap, tied to the cache file named
 * by currentFileName, and drives the downloading, loading, saving and merging of that map through
 * other services. Requests arrive as start intents or as AudioCacheManager calls and are handed to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their local broadcasts
 * come back to four inner receivers, which update item state and re-announce results as AudioCache
 * broadcasts. pendingDownloads and activeDownloadCount track downloads in flight: the foreground
 * notification stays up until the count returns to zero, and reaching zero also saves the map when
 * lastChangeTime is newer than lastSaveTime.
 */
package com.elmemex.offline.okay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by delegating item queries and updates to the current map. The
 * receivers below are inner classes, so they read and change this instance's fields directly.
 */
public class
    AudioCacheService
    extends Service
    implements AudioCacheManager
{
    // *************************************************************************
    //                               Local Classes
    // *************************************************************************

    public class
        FileDownloaderReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles the downloader's five broadcast actions. A broadcast counts for this service
         * when its cache file name equals currentFileName or its URI is tracked by the current
         * map. Others are ignored, except that a finished download for another cache file is
         * passed to AudioCacheUpdater so that file can record it.
         */
        @Override
        public void
        onReceive(
            Context context,
            Intent intent
        )
        {
            boolean inCurrentCache;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.elmemex.offline.okay.extra.AUDIO_CACHE_FILENAME");

            // A null name never matches. Two empty names do match, because enqueueDownload sends
            // currentFileName as it is, even before any file is selected.
            if ((cacheFileName != null) &&
                cacheFileName.equals(currentFileName))
            {
                inCurrentCache = true;
            }
            else
            {
                inCurrentCache = false;
            }

            if ("com.elmemex.offline.okay.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra("com.elmemex.offline.okay.extra.FROM_URI");

                // An empty URI is dropped. The URI is added to pendingDownloads here as well as in
                // enqueueDownload; since it is a set, a second add changes nothing, and
                // activeDownloadCount is not touched here.
                if ((fromURI != null) &&
                    (fromURI.length() > 0) &&
                    (inCurrentCache ||
                     cache.isTracked(fromURI)))
                {
                    String toPath = intent.getStringExtra("com.elmemex.offline.okay.extra.TO_PATH");
                    cache.setItemState(fromURI, CacheItem.State.DOWNLOADING);
                    addPendingDownload(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            }

            if ("com.elmemex.offline.okay.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.elmemex.offline.okay.extra.FROM_URI");

                if ((fromURI != null) &&
                    (fromURI.length() > 0))
                {
                    // Set only when this download was counted when it started, which means a
                    // broadcast for the current file or a URI still in pendingDownloads.
                    boolean decrementCounter = false;

                    if (inCurrentCache ||
                        cache.isTracked(fromURI))
                    {
                        String toPath = intent.getStringExtra("com.elmemex.offline.okay.extra.TO_PATH");
                        cache.setItemComplete(fromURI, true);
                        cache.setItemState(fromURI, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.elmemex.offline.okay.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            // The autoplay PendingIntent is fired as soon as the file is in place.
                            // If its owner has cancelled it, the CanceledException is dropped and
                            // the download still completes.
                            PendingIntent audioPendingIntent = intent.getParcelableExtra("com.elmemex.offline.okay.extra.AUTOPLAY_INTENT");

                            if (audioPendingIntent != null)
                            {
                                try
                                {
                                    audioPendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }

                        // isPending must be read before the removal below. Otherwise a counted
                        // download would look uncounted, and the count would never fall back to
                        // zero.
                        if (inCurrentCache ||
                            isPending(fromURI))
                        {
                            decrementCounter = true;
                        }

                        // pendingDownloads is set back to null once it is empty. isPending and
                        // addPendingDownload both accept null, so null and empty mean the same
                        // thing.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);

                        // The count is clamped at zero, so a duplicate or stray terminal broadcast
                        // cannot drive it negative. At zero the map is saved if it changed, and
                        // stopForeground(true) ends the foreground state and also removes the
                        // notification.
                        if (decrementCounter)
                        {
                            --activeDownloadCount;

                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the URI was also tracked by the current map.
                    // AudioCacheUpdater gets every extra of this broadcast, including any autoplay
                    // ones, plus the cache file name, key and path it needs. All three must be
                    // non-empty.
                    if (!inCurrentCache)
                    {
                        String toPath = intent.getStringExtra("com.elmemex.offline.okay.extra.TO_PATH");
                        if ((cacheFileName != null) &&
                            (cacheFileName.length() > 0) &&
                            (fromURI != null) &&
                            (fromURI.length() > 0) &&
                            (toPath != null) &&
                            (toPath.length() > 0))
                        {
                            Intent updateIntent = new Intent("com.elmemex.offline.okay.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.elmemex.offline.okay.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.elmemex.offline.okay.extra.KEY", fromURI);
                            updateIntent.putExtra("com.elmemex.offline.okay.extra.PATH", toPath);

                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and later, and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.elmemex.offline.okay.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURI = intent.getStringExtra("com.elmemex.offline.okay.extra.FROM_URI");

                if ((fromURI != null) &&
                    (fromURI.length() > 0) &&
                    (inCurrentCache ||
                     cache.isTracked(fromURI)))
                {
                    // Missing byte counts default to 0.
                    final long payload = intent.getLongExtra("com.elmemex.offline.okay.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.elmemex.offline.okay.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.elmemex.offline.okay.extra.TO_PATH");
                    // Only the last path segment is shown. A slash is tried first and a backslash
                    // only when there is no slash, so "/music/a/track.mp3" gives "track.mp3". A
                    // path with neither separator stays whole.
                    String toFileName = "";
                    if (toPath != null)
                    {
                        toFileName = toPath;
                        int ndx = toFileName.lastIndexOf('/');
                        if (ndx < 0)
                        {
                            ndx = toFileName.lastIndexOf('\\');
                        }
                        if (ndx >= 0)
                        {
                            toFileName = toFileName.substring(ndx + 1);
                        }
                    }
                    // The shared builder is changed in place, so this text and progress stay on it
                    // for later builds until they are overwritten. Notifying with the foreground
                    // notification's id replaces that notification rather than adding a new one.
                    Notification notification = getNotificationBuilder().setContentText(toFileName)
                                                    .setProgress((int)total, (int)payload, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Unlike DOWNLOADED, the pending entry is removed only when the download was counted,
            // and no AudioCache broadcast is sent for a cancel.
            if ("com.elmemex.offline.okay.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.elmemex.offline.okay.extra.FROM_URI");

                if ((fromURI != null) &&
                    (fromURI.length() > 0))
                {
                    if (inCurrentCache ||
                        cache.isTracked(fromURI))
                    {
                        cache.setItemState(fromURI, CacheItem.State.CANCELLED);

                        // Same counting rule as for DOWNLOADED: the count falls only for a
                        // download on the current file or one still in pendingDownloads.
                        if (inCurrentCache ||
                            isPending(fromURI))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);

                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;

                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.elmemex.offline.okay.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.elmemex.offline.okay.extra.FROM_URI");

                if ((fromURI != null) &&
                    (fromURI.length() > 0))
                {
                    if (inCurrentCache ||
                        cache.isTracked(fromURI))
                    {
                        cache.setItemState(fromURI, CacheItem.State.ERROR);
                        // A non-empty downloader message is re-sent in the FILE extra of an
                        // AudioCache ERROR broadcast, without the URI. Otherwise broadcastError
                        // sends an empty FILE.
                        String msg = intent.getStringExtra("com.elmemex.offline.okay.extra.ERROR_MESSAGE");
                        if ((msg != null) &&
                            (msg.length() > 0))
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.elmemex.offline.okay.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.elmemex.offline.okay.extra.FILE", msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Same release-and-count step as for CANCELLED.
                        if (inCurrentCache ||
                            isPending(fromURI))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);

                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;

                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class
        AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater results, keyed by the downloaded URI. Only SAVED announces the
         * download. For all three actions the count falls only while the key is still pending, so
         * a key already released by the DOWNLOADED handler is not counted twice.
         */
        @Override
        public void
        onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();

            if ("com.elmemex.offline.okay.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.elmemex.offline.okay.extra.KEY");

                if ((key != null) &&
                    (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.elmemex.offline.okay.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elmemex.offline.okay.extra.AUTOPLAY", false);

                    // Autoplay here runs for any SAVED broadcast that carries the flag and the
                    // intent, whether or not the key is pending.
                    if (autoplay)
                    {
                        PendingIntent audioPendingIntent = intent.getParcelableExtra("com.elmemex.offline.okay.extra.AUTOPLAY_INTENT");

                        if (audioPendingIntent != null)
                        {
                            try
                            {
                                audioPendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloadCount;

                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is not pending is still announced as downloaded, but the
                        // count is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.elmemex.offline.okay.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.elmemex.offline.okay.extra.KEY");

                if ((key != null) &&
                    (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;

                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An updater error is not re-broadcast. It only releases the pending key and its
            // count.
            if ("com.elmemex.offline.okay.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.elmemex.offline.okay.extra.KEY");

                if ((key != null) &&
                    (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;

                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class
        AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles loader results. The MERGE_AND_DELETE flag, which loadAndMerge sets, selects a
         * separate path. Any other result is acted on only for the current or loading file, so a
         * late result for a file that was switched away from is ignored.
         */
        @Override
        public void
        onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();

            if ("com.elmemex.offline.okay.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
                if ((fileName != null) &&
                    (fileName.length() > 0))
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elmemex.offline.okay.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // The inner checks repeat the outer ones and add that the loaded file must
                        // differ from currentFileName.
                        if ((fileName != null) &&
                            (fileName.length() > 0) &&
                            !fileName.equals(currentFileName))
                        {
                            // The loaded map is looked up in the registry by file name. If none is
                            // registered, nothing happens for this broadcast.
                            AudioCacheMap otherCache = findCache(fileName);
                            if (otherCache != null)
                            {
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusListener;

                                // The current map is passed to mergeFrom on the loaded map. The
                                // loaded map then becomes cache and is registered under
                                // currentFileName. Example: with currentFileName "b",
                                // loadAndMerge("a") ends with this map registered as "b" and the
                                // file "a" deleted and flagged.
                                if ((otherCache != cache) &&
                                    (cache != null))
                                {
                                    otherCache.mergeFrom(cache);
                                }

                                cache = otherCache;
                                registerCache(currentFileName, cache);

                                // Now delete the cache file
                                File path = getFileStreamPath(fileName);
                                final String filePath = path.getAbsolutePath();
                                if (path.exists())
                                {
                                    // The file is deleted through FileDeleteTask and the outcome
                                    // is not checked. The name is flagged and unregistered right
                                    // away, without waiting for the deletion.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        public void
                                        onResult(
                                            boolean deleted
                                        )
                                        {
                                            // The result of the deletion is ignored
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // Mark the file as not found
                                markNotFound(AudioCacheService.this, fileName);
                                // Now remove any registered cache, since it no longer exists
                                if ((cacheRegistry != null) &&
                                    (fileName.length() > 0))
                                {
                                    // Once removed, findCache("a") returns null, and the merged
                                    // map remains reachable only under the current name.
                                    cacheRegistry.remove(fileName);
                                }
                                // lastChangeTime moves forward so the merged map counts as
                                // unsaved, and the next saveIfChanged writes it under
                                // currentFileName.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                return;
                            }
                        }
                    }
                    else
                    {
                        // Only handle the loaded cache if it is the current one
                        if (fileName.equals(currentFileName))
                        {
                            // selectCache runs while loadingFileName still holds this name. If no
                            // map is registered for it, a new empty map is registered, and its
                            // startLoader call is skipped by the same-name guard. With reuse set,
                            // a different registered map receives the current map through
                            // mergeFrom before it is adopted.
                            selectCache(fileName, true);
                            if (fileName.equals(queuedFileName))
                            {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // loadingFileName is cleared last, after selectCache, for the reason
                            // above.
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.elmemex.offline.okay.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
                // A cancel for any name other than the one being loaded is ignored.
                if ((fileName != null) &&
                    fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.elmemex.offline.okay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elmemex.offline.okay.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is flagged in preferences, so loadAndMerge
                // skips that name from then on. Nothing is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // Otherwise an error is announced only for the file being loaded.
                if ((fileName != null) &&
                    fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.elmemex.offline.okay.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elmemex.offline.okay.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently. Unlike FILE_NOT_FOUND it is not
                // flagged, so a later loadAndMerge tries the same name again.
                if (mergeAndDelete)
                {
                    // There was an error loading the cache
                    return;
                }
                if ((fileName != null) &&
                    fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class
        AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles saver results for the name in savingFileName; results for any other name are
         * ignored. Every outcome frees savingFileName, which lets startSaver accept that name
         * again. It then starts the load held in queuedFileName, if there is one.
         */
        @Override
        public void
        onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();

            if ("com.elmemex.offline.okay.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
                if ((fileName != null) &&
                    fileName.equals(savingFileName))
                {
                    // Only a successful save advances lastSaveTime, to the time the save started,
                    // so a change made while it ran stays unsaved. After a cancel or error,
                    // hasPendingSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) &&
                        (queuedFileName.length() > 0))
                    {
                        // startLoader clears queuedFileName itself when the names match. The
                        // assignment after it also covers a load that the same-name guard skipped.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.elmemex.offline.okay.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
                if ((fileName != null) &&
                    fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) &&
                        (queuedFileName.length() > 0))
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.elmemex.offline.okay.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
                if ((fileName != null) &&
                    fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) &&
                        (queuedFileName.length() > 0))
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // *************************************************************************
    //                            Instance Variables
    // *************************************************************************

    private String currentFileName =                        "";
    /**
     * Name of a file whose load waits for the running save to end. Any saver result for the saving
     * file starts it and then clears it.
     */
    private String queuedFileName =                         "";
    /**
     * Set by status changes, loads and merges. A save is due while it is later than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts, and copied to lastSaveTime only if that save succeeds.
     */
    private long saveStartTime;
    /**
     * Name being saved. startSaver refuses a second save of the same name while it is set. It
     * starts as null until onCreate sets it to empty.
     */
    private String savingFileName;
    /**
     * Name being loaded. It blocks a repeat startLoader for that name and is cleared by that
     * name's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result.
     */
    private String loadingFileName;
    /**
     * URIs whose downloads were started here or seen starting for the current file, held until a
     * terminal broadcast. The set is null whenever it is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * One per foreground notification shown by enqueueDownload, minus terminal results. It is
     * clamped at zero, and reaching zero ends the foreground state.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate. The broadcast helpers below use it unchecked, so they must not run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheManager.CacheStatusListener listener;
    /**
     * Declared before cache, so it is already set when cache's initializer passes it to the first
     * map. It turns each deletion result from a map into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =   new AudioCacheMap.DeleteListener()
                                                            {
                                                                @Override
                                                                public void
                                                                onDelete(
                                                                    String key,
                                                                    String fromPath,
                                                                    boolean deleted
                                                                )
                                                                {
                                                                    if (deleted)
                                                                    {
                                                                        broadcastDeleted(key, fromPath);
                                                                    }
                                                                    else
                                                                    {
                                                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fromPath));
                                                                    }
                                                                }
                                                            };
    /**
     * The current map. It is built here with only the delete listener, because statusListener is
     * declared further down and is still null at this point; onCreate attaches it. Set to null by
     * onDestroy, which the accessors below check for.
     */
    private AudioCacheMap cache =                           new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Created on first use and then reused, so settings made for one notification stay on it.
     */
    private NotificationCompat.Builder notificationBuilder;

    // *************************************************************************
    //                            Class Variables
    // *************************************************************************

    private static Map<String,AudioCacheMap> cacheRegistry;

    // *************************************************************************
    //                              Class Methods
    // *************************************************************************

    static int defaultCacheSize() { return 1024; }

    // *************************************************************************
    //                            Instance Methods
    // *************************************************************************

    /*
     * Start or update the foreground notification associated
     * with the service. Provide a notification created by
     * getNotificationBuilder.build ().
     */
    private void
    showForegroundNotification(
        Notification notification
    )
    {
        // Each call counts one download. Every call must be matched by one decrementing terminal
        // broadcast, or the count stays above zero and the foreground state is kept.
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification,
                        notification);
    }

    private NotificationCompat.Builder
    getNotificationBuilder(
    )
    {
        if (notificationBuilder == null)
        {
            // Uses the "audio_cache" channel that onCreate creates on Android O and later. The
            // notification is ongoing, alerts only once and shows no timestamp.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public static void
    registerCache(
        String name,
        AudioCacheMap audio
    )
    {
        // Null or empty names are ignored, and a null map removes the name instead of storing it.
        // The registry is static, so registered maps outlive a destroyed service instance and are
        // shared by all callers in the process.
        if ((name != null) && (name.length() > 0))
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheRegistry != null)
            {
                if (audio != null)
                {
                    cacheRegistry.put(name, audio);
                }
                else
                {
                    cacheRegistry.remove(name);
                }
            }
        }
    }

    public static AudioCacheMap
    findCache(
        String name
    )
    {
        // Returns null for a null or empty name, before anything has been registered, or when the
        // name is not registered.
        AudioCacheMap ref = null;
        if ((name != null) && (name.length() > 0) &&
            (cacheRegistry != null))
        {
            ref = cacheRegistry.get(name);
        }
        return ref;
    }

    private static void
    markNotFound(
        Context context,
        String name
    )
    {
        if ((name != null) && (name.length() > 0))
        {
            // The flag is stored per name, under "notfound_" plus the name, in the same
            // preferences file that loadAndMerge reads. apply writes it in the background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    private void
    saveCache(
        String name
    )
    {
        // Saves the current map under the given name, which need not be currentFileName.
        // setCurrentFile uses this to write the outgoing map before switching.
        startSaver(name, cache);
    }

    /*
     * Broadcast to listeners that a download has started.
     */
    final void
    broadcastDownloading(
        String fromURI,
        String toPath
    )
    {
        // Every AudioCache broadcast here goes through the local broadcast manager, so only
        // receivers in this process see it, and each carries CATEGORY_DEFAULT to match filters
        // that require it.
        Intent i = new Intent();
        i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elmemex.offline.okay.extra.FROM_URI", fromURI);
        i.putExtra("com.elmemex.offline.okay.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /*
     * Broadcast to listeners that a cached file was deleted.
     */
    final void
    broadcastDeleted(
        String key,
        String toPath
    )
    {
        Intent i = new Intent();
        i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elmemex.offline.okay.extra.FROM_URI", key);
        i.putExtra("com.elmemex.offline.okay.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void
    addPendingDownload(
        String key
    )
    {
        // Created lazily, because the set is dropped whenever it becomes empty.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /*
     * Broadcast to listeners that a cached file was downloaded.
     */
    final void
    broadcastDownloaded(
        String fromURI,
        String toPath
    )
    {
        Intent i = new Intent();
        i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elmemex.offline.okay.extra.FROM_URI", fromURI);
        i.putExtra("com.elmemex.offline.okay.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /*
     * Broadcast to listeners that an error occurred.
     */
    final void
    broadcastErrorMessage(
        String key,
        String msg
    )
    {
        Intent i = new Intent();
        i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elmemex.offline.okay.extra.ERROR_MESSAGE", msg);
        // The key goes in FILE and the text in ERROR_MESSAGE, unlike the downloader-error path,
        // which puts the message itself in FILE.
        i.putExtra("com.elmemex.offline.okay.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    /*
     * Broadcast to listeners that an error occurred.
     */
    final void
    broadcastError(
    )
    {
        Intent i = new Intent();
        i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty here, so receivers cannot tell which file failed.
        i.putExtra("com.elmemex.offline.okay.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /*
     * Broadcast to listeners that the caching of the file
     * has been cancelled.
     */
    final void
    broadcastCancelled(
        String name
    )
    {
        Intent i = new Intent();
        i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elmemex.offline.okay.extra.FILENAME", name);
        broadcastManager.sendBroadcast(i);
    }

    /*
     * Broadcast to listeners that the cache file has been saved.
     */
    final void
    broadcastSaved(
        String name
    )
    {
        Intent i = new Intent();
        i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elmemex.offline.okay.extra.FILENAME", name);
        broadcastManager.sendBroadcast(i);
    }

    /*
     * Broadcast to listeners that the cache file has been loaded.
     */
    final void
    broadcastLoaded(
        String name
    )
    {
        Intent i = new Intent();
        i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elmemex.offline.okay.extra.FILENAME", name);
        broadcastManager.sendBroadcast(i);
    }

    private void
    startSaver(
        String name,
        AudioCacheMap data
    )
    {
        // Skips a null or empty name, a null map and a name already being saved. A different name
        // can start while another save runs; it replaces savingFileName, and the saver receiver
        // then ignores the first save's result.
        if ((name != null) &&
            (name.length() > 0) &&
            (data != null) &&
            !name.equals(savingFileName))
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so findCache can reach
            // it under that name.
            registerCache(name, data);
            i.putExtra("com.elmemex.offline.okay.extra.FILENAME", name);
            savingFileName = name;
            // The start time is taken just before the saver is launched, and it becomes
            // lastSaveTime on success.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    final void
    startLoader(
        String name
    )
    {
        if ((name != null) &&
            (name.length() > 0) &&
            !name.equals(loadingFileName))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.elmemex.offline.okay.extra.FILENAME", name);
            loadingFileName = name;
            // The loader is started with plain startService, unlike the saver and the updater.
            startService(i);
            if (name.equals(queuedFileName))
            {
                queuedFileName = "";
            }
        }
    }

    private void
    selectCache(
        String fileName,
        boolean reuse
    )
    {
        // A registered map is adopted with this service's listeners. Otherwise a new empty map is
        // registered and its file is loaded, with the entries arriving later through LOADED. The
        // current map goes through mergeFrom on the adopted map only with reuse set; without it
        // the old map is just dropped from cache, and setCurrentFile has already registered it
        // under its own name.
        AudioCacheMap otherCache = findCache(fileName);
        if (otherCache == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        }
        else
        {
            otherCache.deleteListener = deleteListener;
            otherCache.statusListener = statusListener;
            if (reuse &&
                (cache != null) &&
                (otherCache != cache))
            {
                otherCache.mergeFrom(cache);
            }
            cache = otherCache;
        }

        // Set in every case, so a later LOADED result for this name passes the current-file check
        // in AudioCacheLoaderReceiver.
        currentFileName = fileName;
    }

    private void
    saveIfChanged(
    )
    {
        // Saves only when a change is newer than the last successful save. With no current file,
        // startSaver ignores the empty name.
        if (hasPendingSave())
        {
            startSaver(currentFileName, cache);
        }
    }

    final boolean
    isPending(
        String key
    )
    {
        // A null set or a null key simply counts as not pending.
        return (pendingDownloads != null) &&
               (key != null) &&
               pendingDownloads.contains(key);
    }

    /**
     * path must not be null, and an empty path is ignored. Selecting the current file again does
     * nothing. With no file selected yet, selectCache with reuse carries the unnamed map into the
     * new file's map. Otherwise the outgoing map is registered and saved under its own name first,
     * and the new file is selected without merging. When cache is null, the new file is selected
     * directly.
     */
    public final void
    setCurrentFile(
        String path
    )
    {
        if (path.length() > 0)
        {
            if (cache != null)
            {
                if (path.equals(currentFileName))
                {
                    return;
                }

                if ((currentFileName == null) || (currentFileName.length() <= 0))
                {
                    selectCache(path, true);
                    return;
                }

                // Registering before saving keeps the outgoing map findable by its name, so
                // switching back to it adopts it instead of loading it.
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }

            selectCache(path, false);
        }
    }

    /**
     * path must not be null. Names flagged not found by an earlier merge are skipped, and so is
     * the current file. The loader runs with MERGE_AND_DELETE, so on LOADED the loaded map takes
     * over under currentFileName and the source file is deleted and flagged.
     */
    public final void
    loadAndMerge(
        String path
    )
    {
        if (path.length() > 0)
        {
            boolean doNotLoad = false;
            if ((path != null) && (path.length() > 0))
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                {
                    doNotLoad = prefs.getBoolean("notfound_" + path, false);
                }
            }
            if (!doNotLoad && !path.equals(currentFileName))
            {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.elmemex.offline.okay.extra.FILENAME", path);
                i.putExtra("com.elmemex.offline.okay.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    public final void
    setProgress(
        String key,
        int progress
    )
    {
        if (cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Returns true when a download is already pending, the file is already on disk, or a new
     * download was requested. Returns false for a null map, a null or empty key, or no network.
     * Requesting a new download shows or updates the foreground notification and adds one to
     * activeDownloadCount.
     */
    public final boolean
    enqueueDownload(
        String key,
        boolean forceReload,
        boolean autoplay,
        PendingIntent autoplayIntent
    )
    {
        // A key that is already pending returns true without a second request or a second count,
        // so repeated calls cannot raise activeDownloadCount.
        if (isPending(key))
        {
            return true;
        }

        if (cache != null &&
            (key != null) &&
            (key.length() > 0))
        {
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            // forceReload skips this check entirely.
            if (!forceReload &&
                cache.isCached(key))
            {
                String cachedPath = cache.getCachedPath(key);
                if ((new File(cachedPath)).exists())
                {
                    cache.setItemState(key, CacheItem.State.READY);
                    broadcastAlreadyInCache(key, cachedPath);
                    return true;
                }
            }

            // Without a connection nothing is queued, and the item state is left unchanged.
            if (NetworkChecker.isConnected())
            {
                cache.setItemState(key, CacheItem.State.QUEUED);
                // Make sure the directory exists before a download is requested
                final File directory = new File(cache.getCacheDirectory());
                directory.mkdirs();
                // The download path is stored on the map first, so the TO_PATH sent below is
                // whatever getCachedPath reports after that update.
                String toPath = cache.getDownloadPath(key);
                cache.setDownloadPath(key, toPath);
                Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                i.putExtra("com.elmemex.offline.okay.extra.FROM_URI", key);
                i.putExtra("com.elmemex.offline.okay.extra.TO_PATH", cache.getCachedPath(key));
                i.putExtra("com.elmemex.offline.okay.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.elmemex.offline.okay.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this same extra from the downloader's broadcasts
                // and compares it with currentFileName. If the file is switched before the
                // download ends, the result is sent on to AudioCacheUpdater.
                i.putExtra("com.elmemex.offline.okay.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.elmemex.offline.okay.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    i.putExtra("com.elmemex.offline.okay.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The extras ask for audio and list text/html as unacceptable. OVERWRITE is sent
                // as false even when forceReload is true.
                i.putExtra("com.elmemex.offline.okay.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                i.putStringArrayListExtra("com.elmemex.offline.okay.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Show the foreground notification before the download starts. Only a download
                // that starts counts, since only its broadcasts count activeDownloadCount down.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                startService(i);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    public final boolean
    download(
        String key
    )
    {
        // Same as enqueueDownload with forceReload and autoplay off and no autoplay intent, so a
        // file already on disk is reused.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request, and nothing is changed here. Pending
     * entries and the count are released only when a terminal downloader broadcast is handled.
     */
    public final void
    cancelDownload(
        String key
    )
    {
        if ((cache != null) &&
            (key != null) &&
            (key.length() > 0))
        {
            CacheItem.State state = cache.getState(key);
            if ((state == CacheItem.State.QUEUED) ||
                (state == CacheItem.State.DOWNLOADING))
            {
                Intent intent = new Intent("com.elmemex.offline.okay.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elmemex.offline.okay.extra.FROM_URI", key);
                intent.putExtra("com.elmemex.offline.okay.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elmemex.offline.okay.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean
    deleteCachedFile(
        String key
    )
    {
        // Requires a network connection as well as a cached entry. It returns true whenever those
        // hold, even if the path is empty or the file is already gone.
        if ((cache != null) &&
            (key != null) &&
            (key.length() > 0) &&
            NetworkChecker.isConnected() &&
            (cache.isCached(key)))
        {
            String toDeletePath = cache.getCachedPath(key);
            if ((toDeletePath != null) &&
                (toDeletePath.length() > 0))
            {
                File toDeleteFile = new File(toDeletePath);
                if (toDeleteFile.exists())
                {
                    final String cachedPath = toDeletePath;
                    final AudioCacheMap deletingCache = cache;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        public void
                        onResult(
                            boolean deleted
                        )
                        {
                            // Runs when the background deletion finishes, perhaps after onDestroy
                            // dropped cache, so the map the deletion began on is updated. On
                            // success the entry stays tracked but is marked incomplete and READY.
                            if (deleted)
                            {
                                deletingCache.setItemComplete(key, false);
                                deletingCache.setItemState(key, CacheItem.State.READY);
                                broadcastDeleted(key, cachedPath);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachedPath));
                            }
                        }
                    });
                    deleteTask.execute(toDeletePath);
                }
                else
                {
                    // A file that is already missing is recorded at once as incomplete and READY,
                    // with no DELETED broadcast.
                    cache.setItemComplete(key, false);
                    cache.setItemState(key, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Like the other delegates and getters below, this does nothing, or returns an empty default,
     * once onDestroy has set cache to null.
     */
    public final void
    setItemProgress(
        String key,
        int progress,
        CacheItem.State state
    )
    {
        if (cache != null)
        {
            cache.setItemProgress(key, progress, state);
        }
    }

    public final void
    setItemComplete(
        String key,
        boolean completed
    )
    {
        if (cache != null)
        {
            cache.setItemComplete(key, completed);
        }
    }

    public final void
    setItemState(
        String key,
        CacheItem.State state
    )
    {
        if (cache != null)
        {
            cache.setItemState(key, state);
        }
    }

    /*
     * Provide the cache directory where the file of the cache
     * has been downloaded.
     */
    public final String
    getCacheDirectory(
    )
    {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    public final CacheItem
    getCacheItem(
        String key
    )
    {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean
    isTracked(
        String key
    )
    {
        return (cache != null) ? cache.isTracked(key) : false;
    }

    public final boolean
    isCached(
        String key
    )
    {
        return (cache != null) ? cache.isCached(key) : false;
    }

    public final String
    getCachedPath(
        String key
    )
    {
        return (cache != null) ? cache.getCachedPath(key) : "";
    }

    public final String
    getTempPath(
        String key
    )
    {
        return (cache != null) ? cache.getTempPath(key) : "";
    }

    private boolean
    hasPendingSave(
    )
    {
        // The comparison is strict, so a change in the same millisecond as the save start counts
        // as saved. Example: a change at 5000 and a save started at 5000; SAVED sets lastSaveTime
        // to 5000, and 5000 > 5000 is false.
        return (lastChangeTime > lastSaveTime);
    }

    /*
     * Broadcast to listeners that the file is already in the cache.
     */
    private void
    broadcastAlreadyInCache(
        String key,
        String path
    )
    {
        Intent i = new Intent();
        i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elmemex.offline.okay.extra.FROM_URI", key);
        i.putExtra("com.elmemex.offline.okay.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Attached to every map this service adopts in onCreate, selectCache and the merge path. Each
     * status change stamps lastChangeTime, which makes a save due. It is then broadcast with the
     * state's enum name and passed on to listener when one is set.
     */
    private AudioCacheManager.CacheStatusListener statusListener =
        new AudioCacheManager.CacheStatusListener()
        {
            @Override
            public void onStatusChanged(String name, CacheItem.State newState)
            {
                lastChangeTime = System.currentTimeMillis();
                Intent i = new Intent();
                i.setAction("com.elmemex.offline.okay.AudioCache.broadcast.STATUS_CHANGE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.elmemex.offline.okay.extra.STATUS", newState.name());
                i.putExtra("com.elmemex.offline.okay.extra.FILE", name);
                broadcastManager.sendBroadcast(i);
                if (listener != null)
                {
                    listener.onStatusChanged(name, newState);
                }
            }
        };

    // *************************************************************************
    //              Android Service Implementation
    // *************************************************************************

    @Override
    public IBinder
    onBind(
        Intent intent
    )
    {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

	@Override
	public void
	onCreate(
	)
	{
        // Sets up the broadcast manager, network checker and notification channel, makes sure a
        // map exists, and then registers the four receivers, each only if it is not yet
        // registered.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels are required from Android O on. This one has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY one, then attaches statusListener, which was
        // still null when cache was initialized.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.elmemex.offline.okay.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elmemex.offline.okay.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elmemex.offline.okay.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elmemex.offline.okay.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elmemex.offline.okay.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.elmemex.offline.okay.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elmemex.offline.okay.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elmemex.offline.okay.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFileName and loadingFileName have no initializer, so they start null and
                // are set to empty here along with their receivers.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.elmemex.offline.okay.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elmemex.offline.okay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elmemex.offline.okay.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elmemex.offline.okay.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.elmemex.offline.okay.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elmemex.offline.okay.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elmemex.offline.okay.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
	}

	@Override
	public void
	onDestroy(
	)
	{
        // Receivers are unregistered first, so no later result reaches this instance.
        // savingFileName is cleared before saveIfChanged, so startSaver's same-name guard cannot
        // block this final save, whose result this instance will not see.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached because the map can stay reachable through the static registry
        // after this service is gone.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
	}

    @Override
    public void
    onLowMemory(
    )
    {
        super.onLowMemory();
    }

    @Override
    public int
    onStartCommand(
        Intent intent,
        int flags,
        int startId
    )
    {
        // intent and its action must be non-null. At most one of the four action checks can match,
        // and any other action is ignored. START_NOT_STICKY keeps the system from recreating the
        // service after it is killed while no start requests are pending.
        String action = intent.getAction();

        if (action.equals("com.elmemex.offline.okay.AudioCache.action.SAVE_CACHE"))
        {
            String name = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
            // A missing or empty name falls back to currentFileName. If that is empty too,
            // saveCache gets the empty name and startSaver ignores it.
            if (((name == null) || (name.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
            {
                name = currentFileName;
            }
            // ONLY_IF_CHANGED limits the save to a map with unsaved changes. Without it the map is
            // saved even if unchanged, under whatever name was given.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elmemex.offline.okay.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingSave())
            {
                saveCache(name);
            }
        }
        if (action.equals("com.elmemex.offline.okay.AudioCache.action.LOAD_CACHE"))
        {
            String name = intent.getStringExtra("com.elmemex.offline.okay.extra.FILENAME");
            if (((name == null) || (name.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
            {
                name = currentFileName;
            }
            startLoader(name);
        }
        if (action.equals("com.elmemex.offline.okay.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.elmemex.offline.okay.extra.FROM_URI");
            // OVERWRITE here is the forceReload flag, which bypasses the already-cached check.
            boolean forceReload = intent.getBooleanExtra("com.elmemex.offline.okay.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elmemex.offline.okay.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elmemex.offline.okay.extra.AUTOPLAY_INTENT");
            enqueueDownload(key, forceReload, autoplay, autoplayIntent);
        }
        if (action.equals("com.elmemex.offline.okay.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.elmemex.offline.okay.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean
    onUnbind(
        Intent intent
    )
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
}

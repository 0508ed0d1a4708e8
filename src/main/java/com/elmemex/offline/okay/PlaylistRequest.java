/*
 * Sends a URL through doInBackground, which either returns a result or returns null after
 * recording an error code and message. onPostExecute then passes the result or that error to the
 * listener. A cancelled task reports through onCancelled instead, with ERROR_CANCELLED and the
 * URL.
 */
package com.elmemex.offline.okay;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads a track's URL on a worker thread: a .m3u or .pls playlist is fetched and its entries make
 * the result, any other URL is its own single entry. Reports on the main thread.
 */
public class PlaylistRequest extends AsyncTask<Void, Void, PlaylistResult> {

    /**
     * Both callbacks run on the main thread, from onPostExecute or onCancelled.
     */
    public interface PlaylistListener {
        void onResult(PlaylistResult result);

        /**
         * code is one of the three ERROR_ constants below; for a cancel, message is the URL
         * itself.
         */
        void onError(String message, int code);
    }

    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NO_ENTRIES = -3;

    private final Context context;
    private final String url;
    private final PlaylistListener listener;
    /**
     * Written only on the worker just before it returns null. AsyncTask makes those writes visible
     * to onPostExecute, which reads them.
     */
    private String errorMessage;
    private int errorCode;

    PlaylistRequest(Context context, String url, PlaylistListener listener) {
        // Keeps the application context, so a running task holds no Activity; it is needed only
        // for message strings.
        this.context = context.getApplicationContext();
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(Void... none) {
        String path = url.split("[?#]")[0].toLowerCase(Locale.US);
        boolean pls = path.endsWith(".pls");
        if (!pls && !path.endsWith(".m3u")) {
            // Any other URL plays as it is, with no network read.
            return new PlaylistResult(Collections.singletonList(url));
        }
        List<String> entries = new ArrayList<>();
        try {
            URL base = new URL(url);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A .pls names its entries File1=..., File2=...; a .m3u lists them between
                    // comments. Relative entries are resolved against the playlist's URL.
                    if (pls && line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
                        entries.add(new URL(base, line.substring(line.indexOf('=') + 1).trim()).toString());
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new URL(base, line).toString());
                    }
                }
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL or a bad entry ends here too,
            // not just a failed read.
            errorCode = ERROR_UNREADABLE;
            errorMessage = context.getString(R.string.unable_to_read_playlist, url);
            return null;
        }
        // The playlist was read but held no entry.
        if (entries.isEmpty()) {
            errorCode = ERROR_NO_ENTRIES;
            errorMessage = context.getString(R.string.playlist_is_empty, url);
            return null;
        }
        return new PlaylistResult(entries);
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        // null always comes with errorCode and errorMessage set by doInBackground.
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(errorMessage, errorCode);
        }
    }

    @Override
    protected void onCancelled(PlaylistResult result) {
        // A cancelled task never reaches onPostExecute, so the listener hears about it only here.
        listener.onError(url, ERROR_CANCELLED);
    }
}

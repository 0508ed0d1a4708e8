/*
 * Runs PlaylistRequest against a local HTTP server started through Host and checks what its
 * listener reports. request() starts one request and blocks until the listener adds a line, so
 * each result sits at index 0: entries as list text, errors as "code message".
 */
package com.elmemex.offline.okay;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRequestTest {
    private final Host host = new Host();
    private final List<String> answers = new ArrayList<>();

    void request(String url) {
        // Clearing first keeps an earlier request's answer from ending the wait below.
        answers.clear();
        new PlaylistRequest(host.app, url, new PlaylistRequest.PlaylistListener() {
            @Override
            public void onResult(PlaylistResult result) {
                answers.add(result.entries.toString());
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        }).execute();
        host.await(() -> !answers.isEmpty());
    }

    @Test
    public void readsPlsEntriesAndReportsAnEmptyPlaylist() throws IOException {
        // The Title line yields no entry, the lowercase "file2" key is still read, and the
        // relative "b.mp3" resolves against the playlist server's root.
        byte[] pls = "[playlist]\nNumberOfEntries=2\nFile1=http://radio.example/a\nTitle1=A\nfile2=b.mp3\n".getBytes();
        HttpServer server = Host.serve(200, "audio/x-scpls", pls, "/radio.pls");
        request(Host.url(server, "/radio.pls"));
        assertEquals("[http://radio.example/a, " + Host.url(server, "/b.mp3") + "]", answers.get(0));

        HttpServer empty = Host.serve(200, "audio/x-mpegurl", "#EXTM3U\n\n".getBytes(), "/empty.m3u");
        String url = Host.url(empty, "/empty.m3u");
        request(url);
        // An M3U with only its header and a blank line gives error code -3, with a message naming
        // the URL.
        assertEquals("-3 " + host.app.getString(R.string.playlist_is_empty, url), answers.get(0));
        server.stop(0);
        empty.stop(0);
    }
}

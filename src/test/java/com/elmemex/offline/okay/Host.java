package com.elmemex.offline.okay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the device's part in the tests: starts the services the app asks for, one instance a
 * class as Android does, delivers local broadcasts, and serves files over HTTP on 127.0.0.1.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    private int startId;

    /**
     * Catches the app's local broadcasts of these actions, in the order they come.
     */
    Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
            }
            return controller.withIntent(intent).startCommand(0, ++startId).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts every service the app asked for since the last call.
     */
    void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /**
     * Runs the main thread and the started services until the condition holds.
     */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent awaitBroadcast(final String action) {
        await(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Serves each path's body with its status and content type until stopped.
     */
    static HttpServer serve(final int status, final String contentType, final byte[] body, String... paths) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : paths) {
            server.createContext(path, exchange -> {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

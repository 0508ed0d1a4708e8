package com.elmemex.offline.okay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the device's part in the tests: starts the services the app asks for, one instance a
 * class as Android does, delivers local broadcasts, and serves files over HTTP on 127.0.0.1.
 */
final class Host {
    static final byte[] BODY = "ID3 some audio".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Catches the app's local broadcasts of these actions, in the order they come.
     */
    Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return this;
    }

    /**
     * Starts the screen as Android does, up to resumed and visible.
     */
    <T extends Activity> T show(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Destroys the screens and services and stops listening: LocalBroadcastManager outlives a
     * test.
     */
    void close() {
        for (ActivityController<? extends Activity> controller : screens) {
            controller.destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * The running instance of the service, created when there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return service(type).withIntent(intent).startCommand(0, ++startId).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Destroys a service that stopped itself, as Android does, dropping the intents it still
     * queues.
     */
    void stop(Class<?> type) {
        services.remove(type).destroy();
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

    /**
     * Serves path with a body of twice BODY, sending the second half only once release counts
     * down, so that a download of it stays running.
     */
    static HttpServer serveSlowly(final CountDownLatch release, String path) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
                out.flush();
                release.await();
                out.write(BODY);
            } catch (InterruptedException | IOException e) {
                // The client is gone.
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

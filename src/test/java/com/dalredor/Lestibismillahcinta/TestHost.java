package com.dalredor.Lestibismillahcinta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the app under Robolectric, as Android would: one instance of each
 * service that the app starts or binds, each started intent handed to it, and the main looper run.
 * Also a local HTTP server for the app's URLs.
 */
final class TestHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    private HttpServer server;

    TestHost() {
        // The app's statics, and the broadcast manager's, outlive a test in the same sandbox.
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audioplayer_1617608752_211e346c3f_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(Audioplayer_1617608752_211e346c3f.CACHE_FILE, null);
        // Robolectric's media shadows stand in for the decoder: any source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    @SuppressWarnings("unchecked")
    void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                    .onStartCommand(intent, 0, ++startId);
        }
    }

    // Records the local broadcasts of these actions.
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    // Runs the started services and the main looper until the condition holds.
    void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    // Serves each path with its status, content type and body on 127.0.0.1; returns the base URL.
    String serve(String path, int status, String type, byte[] body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Serves the headers at once and the body only once released.
    String serveSlowly(String path, CountDownLatch release) throws Exception {
        String base = serve("/", 200, "audio/mpeg", new byte[0]);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1]);
                out.flush();
                release.await();
                out.write(new byte[(1 << 20) - 1]);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        return base;
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}

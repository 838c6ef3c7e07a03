/*
 * Makes Robolectric tests carry the app's services and broadcasts through to completion on the
 * test thread. reset clears the static state that earlier tests left behind, and idle drains the
 * main looper, where local broadcasts are delivered. runStartedServices alternates between running
 * recorded IntentService starts and idling until no start is left. serve and url give downloads a
 * real HTTP endpoint.
 */
package com.lorralio.nadirjardi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part where Robolectric only records: runs started services and delivers local
 * broadcasts. Also a small HTTP server on 127.0.0.1 for downloads.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh start for each test: the app's static registries and the broadcast manager's
     * instance outlive a test, and storage is mounted.
     */
    static void reset() throws Exception {
        // Nulling these static fields forces a fresh LocalBroadcastManager, an empty map registry
        // and no current playlist; reset throws if a holder class lacks the named field.
        for (String[] field : new String[][] {{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.lorralio.nadirjardi.AudioCacheService", "cacheMapsByName"},
                {"com.lorralio.nadirjardi.Audio573358_PlaylistManager", "currentPlaylist"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs inline on the calling thread, so it has finished by the time execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs every task queued on the main looper, including pending local broadcast deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The local broadcasts of these actions, from now on.
     */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter lists all of its categories, so this admits
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are delivered, which happens during idle or a service run.
        return received;
    }

    /**
     * Runs each started service, and what that starts in turn, until none is left.
     */
    static List<Intent> runStartedServices() throws Exception {
        List<Intent> ran = new ArrayList<>();
        // Idles first so that starts queued through the looper are recorded before polling begins.
        idle();
        // Idling after each run delivers that run's broadcasts, which may start more services,
        // before the next poll.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            ran.add(intent);
            run(intent);
        }
        return ran;
    }

    /**
     * Runs a started IntentService's work on this thread. A bound service, which Robolectric
     * records too, already runs as the test bound it.
     */
    static void run(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // Anything else, such as a bound service, is skipped.
        if (!IntentService.class.isAssignableFrom(type)) {
            return;
        }
        // The intent goes to the controller so the service sees it as its start intent.
        IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
        // getDeclaredMethod looks only at the class itself, so the service must declare
        // onHandleIntent; anything it throws surfaces wrapped in InvocationTargetException.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    /**
     * Serves body with that content type and status at every path; counts the requests.
     */
    static HttpServer serve(int status, String type, byte[] body, AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length sets a fixed Content-Length; the request count has already risen by
            // then, even for error statuses.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

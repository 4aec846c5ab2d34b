/*
 * The host's part in Robolectric runs. Its network, where a phone would give the app its own:
 * installs, once per JVM, OkHttp's HttpURLConnection (which accepts PATCH, as Android's does) and
 * sends requests for APP_URL's host to the backend stand-in at the address that the
 * "asistente.backend" system property holds. Also the web app's view of MainActivity, and waiting
 * for the app's background work while the main looper runs.
 */
package es.melmeria.asistente;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.BackendServer;

import es.melmeria.asistente.widgets.WidgetDataLoader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;

public final class Host {
    private static final String BACKEND = "asistente.backend";
    private static boolean installed;
    private static Path file;
    public static BackendServer server;

    private Host() {}

    /** Starts the stand-in on a copy of the given document and points the host's network at it. */
    public static void serve(String document) throws Exception {
        file = Files.createTempFile("backend", ".json");
        Files.writeString(file, document);
        server = BackendServer.start(file);
        System.setProperty(BACKEND, "127.0.0.1:" + server.address().getPort());
        install();
    }

    /** The stand-in's document as it stands in its file. */
    public static JSONObject stored() throws Exception {
        return new JSONObject(Files.readString(file));
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** The "Android" interface of a started MainActivity, as the web app sees it. */
    public static MainActivity.Bridge bridge() {
        return bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("Android");
    }

    public static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** OkHttp's URL connections drop a client's interceptors, so the route is taken before them. */
    private static synchronized void install() {
        if (installed) return;
        String appHost = HttpUrl.get(WidgetDataLoader.APP_URL).host();
        OkUrlFactory okHttp = new OkUrlFactory(new OkHttpClient());
        URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String[] backend = System.getProperty(BACKEND, "").split(":");
                if (backend.length == 2 && url.getHost().equals(appHost)) {
                    url = new URL("http", backend[0], Integer.parseInt(backend[1]), url.getFile());
                }
                return okHttp.open(url);
            }
        });
        installed = true;
    }
}

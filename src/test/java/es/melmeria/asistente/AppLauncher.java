/*
 * Starts the app as the host does: the backend stand-in on stubs/sample-data.json, the host's
 * network routed to it, and MainActivity under Robolectric at the page that the "page" system
 * property names. Not a test: run it with mvn -B test -Dtest=AppLauncher [-Dpage=trabajo].
 */
package es.melmeria.asistente;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Host.serve(Files.readString(Paths.get("stubs/sample-data.json")));
        Intent intent = new Intent();
        if (System.getProperty("page") != null) intent.putExtra("page", System.getProperty("page"));
        WebView web = Host.web(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        System.out.println("Backend stand-in at " + Host.server.address()
                + "; MainActivity loaded " + shadowOf(web).getLastLoadedUrl()
                + " with the Android interface " + shadowOf(web).getJavascriptInterface("Android"));
    }
}

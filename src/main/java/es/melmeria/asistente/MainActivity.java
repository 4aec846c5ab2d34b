/*
 * Shows the web app at WidgetDataLoader.APP_URL in a WebView, opening the page named by the "page"
 * extra (widgets and the Woffu reminder send one) as the URL fragment. The web app reaches the
 * native parts through the "Android" JavaScript interface. At start it asks for the permissions
 * the native parts check, and when it leaves the screen it flushes the cookies, refreshes the
 * widget data, then redraws the widgets and rebuilds the Woffu reminders from the new shifts.
 */
package es.melmeria.asistente;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import es.melmeria.asistente.widgets.HomeWidgetProvider;
import es.melmeria.asistente.widgets.WidgetDataLoader;

import java.util.ArrayList;
import java.util.List;

/** Web app container and the bridge from its pages to the native parts. */
public class MainActivity extends AppCompatActivity {
    private static final int ASK_PERMISSIONS = 1;
    private static final int ASK_BACKGROUND_LOCATION = 2;
    private static final int PICK_ALARM_SOUND = 3;
    private WebView web;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(getApplicationContext()), "Android");
        setContentView(web);
        load(getIntent().getStringExtra("page"));
        askPermissions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Without a page the web app stays where it is.
        String page = intent.getStringExtra("page");
        if (page != null) load(page);
    }

    private void load(@Nullable String page) {
        web.loadUrl(WidgetDataLoader.APP_URL + (page == null || page.isEmpty() ? "" : "#" + page));
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void askPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}) {
            if (!granted(permission)) missing.add(permission);
        }
        if (missing.isEmpty()) askBackgroundLocation();
        else ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), ASK_PERMISSIONS);
    }

    /** Android grants background location only on its own request, once fine location is held. */
    private void askBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && granted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, ASK_BACKGROUND_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ASK_PERMISSIONS) askBackgroundLocation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_ALARM_SOUND && resultCode == RESULT_OK && data != null) {
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            WorkAlarmSound.saveUri(this, picked);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loader reads the session cookie from the cookie store, so it is written out first.
        CookieManager.getInstance().flush();
        Context app = getApplicationContext();
        WidgetDataLoader.refresh(app, () -> {
            HomeWidgetProvider.updateAll(app);
            WoffuReminderScheduler.sync(app);
        });
    }

    /** The web app's "Android" object; its methods run on the WebView's bridge thread. */
    public final class Bridge {
        private final Context app;

        Bridge(Context app) {
            this.app = app;
        }

        @JavascriptInterface
        public void setWidgetToken(String token) {
            WidgetDataLoader.data(app).edit().putString("widget_token", token).apply();
        }

        @JavascriptInterface
        public void setParkingSettings(String endpoint, String token, String bluetooth) {
            app.getSharedPreferences("parking_native", MODE_PRIVATE).edit()
                    .putString("endpoint", endpoint).putString("token", token)
                    .putString("bluetooth", bluetooth).apply();
        }

        @JavascriptInterface
        public String getParkingStatus() {
            return app.getSharedPreferences("parking_native", MODE_PRIVATE).getString("status", "");
        }

        @JavascriptInterface
        public void setWorkAlertMode(String mode) {
            app.getSharedPreferences("work_alerts", MODE_PRIVATE).edit().putString("mode", mode).apply();
        }

        @JavascriptInterface
        public String getAlarmSoundName() {
            return WorkAlarmSound.getName(app);
        }

        @JavascriptInterface
        public void pickAlarmSound() {
            Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Sonido de las alarmas de trabajo")
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, WorkAlarmSound.getUri(app));
            runOnUiThread(() -> startActivityForResult(picker, PICK_ALARM_SOUND));
        }

        @JavascriptInterface
        public void showWorkAlarm(String title, String message) {
            WorkAlarmNotifier.show(app, title, message);
        }

        @JavascriptInterface
        public void showWorkChime(String title, String message) {
            WorkAlarmNotifier.showChime(app, title, message);
        }

        @JavascriptInterface
        public String woffuSummary() {
            return WoffuReminderScheduler.summary(app);
        }

        @JavascriptInterface
        public void woffuTest() {
            WoffuReminderScheduler.test(app);
        }
    }
}

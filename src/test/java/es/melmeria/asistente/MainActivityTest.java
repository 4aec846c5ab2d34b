/*
 * Checks MainActivity under Robolectric: the page extra becomes the URL fragment at start and on
 * later intents, permissions are asked in two rounds, and pausing runs the widget and
 * shift-reminder refresh against the backend that Host.serve starts.
 */
package es.melmeria.asistente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import es.melmeria.asistente.widgets.HomeWidgetProvider;
import es.melmeria.asistente.widgets.WidgetDataLoader;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Stops the backend after each test; Host.stop does nothing when a test never started one.
     */
    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void opensTheWebAppAtTheRequestedPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("page", "trabajo")).setup();
        ShadowWebView web = shadowOf(Host.web(controller.get()));
        assertEquals(WidgetDataLoader.APP_URL + "#trabajo", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("Android") instanceof MainActivity.Bridge);
        controller.newIntent(new Intent().putExtra("page", "compra"));
        assertEquals(WidgetDataLoader.APP_URL + "#compra", web.getLastLoadedUrl());
        // An intent with no page leaves the last loaded URL at #compra, because onNewIntent skips
        // the reload.
        controller.newIntent(new Intent());
        assertEquals(WidgetDataLoader.APP_URL + "#compra", web.getLastLoadedUrl());
    }

    @Test
    public void asksForThePermissionsThatTheNativePartsCheck() {
        // setup runs onCreate, which asks for all three permissions, in the order askPermissions
        // lists them, since none is granted yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // onRequestPermissionsResult ignores the results array, and askBackgroundLocation checks
        // the real grants, so this shadow grant is what allows the second request.
        shadowOf(context).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void leavingTheAppRefreshesTheWidgetsAndTheShiftReminders() throws Exception {
        // Tomorrow's morning shift keeps both of its reminders in the future, and a balance of 12
        // is what the widget must show.
        Host.serve("{\"credentials\": {\"session_cookie\": \"s=1\", \"widget_token\": \"w\", \"parking_token\": \"p\"},"
                + "\"summary\": {\"balance\": 12}, \"events\": [], \"competitions\": [], \"shoppingItems\": [],"
                + "\"shifts\": [{\"day\": \"" + LocalDate.now().plusDays(1) + "\", \"shift\": \"morning\"}]}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.bridge(controller.get()).setWidgetToken("w");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // A widget is bound before pausing so that HomeWidgetProvider.updateAll has one to draw.
        widgets.bindAppWidgetId(1, new ComponentName(context, HomeWidgetProvider.class));
        // WidgetDataLoader.refresh works in the background and only then runs the widget and
        // reminder updates, so the test waits for the widget view.
        controller.pause();
        Host.await(() -> widgets.getViewFor(1) != null);
        // A balance of 12 is shown as 12,00 € with a comma and two decimals. One morning shift
        // yields two alarms: its entry reminder and its exit reminder.
        assertEquals("12,00 €", ((TextView) widgets.getViewFor(1).findViewById(R.id.widget_balance)).getText().toString());
        assertEquals(2, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}

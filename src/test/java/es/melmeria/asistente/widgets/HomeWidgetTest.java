/*
 * Robolectric tests that drive the home-screen widgets against a local backend run through Host.
 * serve() gives Host a JSON document holding credentials and data, and place() binds widget ids
 * starting at 1 to HomeWidgetProvider and stores each id's type in the "home_widget_config"
 * preferences. update() or refresh() then makes the app fetch from that backend. The assertions
 * read the drawn views through ShadowAppWidgetManager or the loader's stored preferences. Each
 * test stops Host afterwards, so a test starts with no backend unless it calls serve().
 */
package es.melmeria.asistente.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import es.melmeria.asistente.Host;
import es.melmeria.asistente.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {
    /**
     * Passed whole to place(), this order makes widget 1 the summary, 2 the calendar, 3 sports, 4
     * shopping and 5 finances, which is the order the first test reads them in.
     */
    private static final String[] TYPES = {"summary", "calendar", "sports", "shopping", "finances"};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The loader's own preferences, which the tests read for results and write to set or clear the
     * widget token.
     */
    private final SharedPreferences data = WidgetDataLoader.data(context);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * ISO dates such as "2024-03-01" relative to today, the form the served events, shifts and
     * fixtures use; day(-1) is yesterday.
     */
    private static String day(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    /** The agenda's way of showing a day, as in "Lun 1 mar". */
    private static String shown(int days) {
        // Only the first character is upper-cased, with the Spanish locale; the rest stays as the
        // formatter gives it.
        String text = LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("EEE d MMM",
                new Locale("es", "ES")));
        return text.substring(0, 1).toUpperCase(new Locale("es", "ES")) + text.substring(1);
    }

    private static JSONObject item(int id, String name, String quantity, int checked) throws Exception {
        // "checked" is an int 0 or 1, the same form the backend writes back when an item is
        // toggled.
        return new JSONObject().put("id", id).put("name", name).put("quantity", quantity).put("checked", checked);
    }

    private static JSONObject fixture(String home, String away, int days, String competition) throws Exception {
        // Every fixture gets the same time, so their order depends on the date alone.
        return new JSONObject().put("home", home).put("away", away).put("date", day(days))
                .put("time", "21:00").put("competition", competition);
    }

    private void serve() throws Exception {
        // The data covers edge cases. "Ayer" is in the past and "Nunca" has an unparseable date,
        // and the assertions expect neither to show. Pan is the only checked item, so 4 of the 5
        // are pending. Getafe–Elche does not involve the team, and the home match in 4 days comes
        // before the away match in 6.
        Host.serve(new JSONObject()
                .put("credentials", new JSONObject().put("session_cookie", "sesion=abc")
                        .put("widget_token", "token-widget").put("parking_token", "p"))
                .put("team", "Villarreal CF")
                .put("summary", new JSONObject().put("balance", 1234.5).put("expense", 80)
                        .put("savings", 300.25).put("pendingTasks", 4))
                .put("events", new JSONArray()
                        .put(new JSONObject().put("event_date", day(-1)).put("start_time", "").put("title", "Ayer"))
                        .put(new JSONObject().put("event_date", day(2)).put("start_time", "10:30").put("title", "Dentista"))
                        .put(new JSONObject().put("event_date", "pronto").put("start_time", "").put("title", "Nunca")))
                .put("shifts", new JSONArray().put(new JSONObject().put("day", day(2)).put("shift", "night"))
                        .put(new JSONObject().put("day", day(1)).put("shift", "compensation")))
                .put("competitions", new JSONArray())
                .put("shoppingItems", new JSONArray().put(item(1, "Leche", "2", 0)).put(item(2, "Pan", "", 1))
                        .put(item(3, "Tomates", "1 kg", 0)).put(item(4, "Huevos", "12", 0)).put(item(5, "Café", "", 0)))
                .put("fixtures", new JSONArray().put(fixture("Real Betis", "Villarreal CF", 6, "LaLiga"))
                        .put(fixture("Villarreal CF", "Valencia CF", 4, "Copa del Rey"))
                        .put(fixture("Getafe", "Elche", 1, "LaLiga")))
                .toString());
    }

    /** Places widgets of the given types on the home screen, numbered from 1. */
    private void place(String... types) {
        for (int i = 0; i < types.length; i++) {
            widgets.bindAppWidgetId(i + 1, new ComponentName(context, HomeWidgetProvider.class));
            // Writes the same "type_<id>" key that the config screen writes, so widgets placed
            // here start with a type already chosen.
            context.getSharedPreferences("home_widget_config", Context.MODE_PRIVATE).edit().putString("type_" + (i + 1), types[i]).apply();
        }
    }

    private String text(int widget, int view) {
        // Fails with a NullPointerException if the widget has not been drawn yet, which is why
        // update() checks for a view first.
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    private void update() throws Exception {
        // Only id 1 is listed, yet the first test also expects widgets 2 to 5 to be drawn after
        // this broadcast.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, HomeWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        // "Actualizado ahora" is the status set after a successful fetch, so this waits for the
        // backend round trip and not only for the first draw.
        Host.await(() -> widgets.getViewFor(1) != null && text(1, R.id.widget_home_status).equals("Actualizado ahora"));
    }

    /** Runs a loader call and waits for its callback on the main looper. */
    private static void complete(Consumer<Runnable> call) throws Exception {
        // A one-element array serves as a flag that the lambda can set.
        boolean[] done = {false};
        call.accept(() -> done[0] = true);
        Host.await(() -> done[0]);
    }

    private void refresh() throws Exception {
        complete(done -> WidgetDataLoader.refresh(context, done));
    }

    @Test
    public void updateDrawsTheBackendDataInEachType() throws Exception {
        serve();
        // Gives the app the widget token the served backend expects, so the fetch authenticates
        // with the token and not with a session cookie.
        Host.bridge().setWidgetToken("token-widget");
        place(TYPES);
        update();
        // The next entry is the compensation shift tomorrow; the dentist appointment is two days
        // out and yesterday's event is skipped.
        String next = shown(1) + "  COMP · Compensación";
        // The balance 1234.5 is drawn as "1234,50 €": a comma for the decimal point, two decimals
        // and no thousands separator.
        assertEquals("MI ASISTENTE|1234,50 €|" + next + "|4 tareas", text(1, R.id.widget_home_title) + "|"
                + text(1, R.id.widget_balance) + "|" + text(1, R.id.widget_next_event) + "|" + text(1, R.id.widget_tasks));
        assertEquals(next, text(2, R.id.widget_next_event));
        assertEquals(shown(2) + " · 10:30  Dentista", text(2, R.id.widget_tasks));
        // The sports widget shows the earliest Villarreal fixture, which is the home match in 4
        // days against Valencia; the Betis match in 6 days comes later.
        assertEquals("Villarreal CF — Valencia CF|" + shown(4) + " · 21:00|Copa del Rey", text(3, R.id.widget_balance)
                + "|" + text(3, R.id.widget_next_event) + "|" + text(3, R.id.widget_tasks));
        assertEquals("4 pendientes", text(4, R.id.widget_home_subtitle));
        assertEquals(View.VISIBLE, widgets.getViewFor(4).findViewById(R.id.widget_shopping_list).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(4).findViewById(R.id.widget_balance).getVisibility());
        assertEquals("Gastos: 80,00 €|Ahorro: 300,25 €", text(5, R.id.widget_next_event) + "|" + text(5, R.id.widget_tasks));
        // Reads the PendingIntent that Robolectric keeps as a tag on the button, then the Intent
        // it wraps, to check which app page it opens.
        Intent open = shadowOf((PendingIntent) widgets.getViewFor(5).findViewById(R.id.widget_open_finances)
                .getTag(com.android.internal.R.id.pending_intent_tag)).getSavedIntent();
        assertEquals("finanzas", open.getStringExtra("page"));
    }

    @Test
    public void configScreenStoresTheTypeAndDrawsTheWidget() throws Exception {
        place("shopping");
        // Because the widget was placed as "shopping", the screen must open with that radio button
        // already checked.
        Activity screen = Robolectric.buildActivity(WidgetConfigActivity.class, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)).setup().get();
        assertEquals(R.id.widget_type_shopping,
                ((RadioGroup) screen.findViewById(R.id.widget_type_group)).getCheckedRadioButtonId());
        screen.findViewById(R.id.widget_type_sports).performClick();
        // Saving must rewrite type_1 and redraw widget 1 straight away with the sports title,
        // return RESULT_OK with the widget id, and finish.
        screen.findViewById(R.id.widget_config_save).performClick();
        assertEquals("sports", context.getSharedPreferences("home_widget_config", Context.MODE_PRIVATE).getString("type_1", ""));
        assertEquals("DEPORTE", text(1, R.id.widget_home_title));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
        // Started without EXTRA_APPWIDGET_ID, the screen must cancel and close at once.
        Activity unknown = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
        assertTrue(unknown.isFinishing());
    }

    /** A row as the home screen shows it, flagged as the service's adapter does. */
    private View row(RemoteViewsService.RemoteViewsFactory rows, int position) {
        RemoteViews row = rows.getViewAt(position);
        // Without this flag, applying the row would not store its fill-in intent as the
        // fillInIntent tag that the toggle test reads.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return row.apply(context, new FrameLayout(context));
    }

    private String rowText(RemoteViewsService.RemoteViewsFactory rows, int position) {
        View row = row(rows, position);
        // Gives "check mark|name"; a quantity goes before the name with " · ", and an empty one
        // leaves just the name, as in "☑|Pan".
        return ((TextView) row.findViewById(R.id.widget_shopping_check)).getText() + "|"
                + ((TextView) row.findViewById(R.id.widget_shopping_name)).getText();
    }

    @Test
    public void tappingAShoppingRowTogglesTheItemInTheBackend() throws Exception {
        serve();
        // Here the token is written straight into the loader's preferences, not set through the
        // bridge.
        data.edit().putString("widget_token", "token-widget").apply();
        place("shopping");
        update();
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ShoppingWidgetService.class)
                .onGetViewFactory(new Intent());
        // onCreate must run before getCount; all 5 items are rows, the checked one included.
        rows.onCreate();
        assertEquals(5, rows.getCount());
        assertEquals("☑|Pan", rowText(rows, 1));
        assertEquals("☐|2 · Leche", rowText(rows, 0));
        // A tap sends the list's template with the tapped row's fill-in merged in.
        View tapped = row(rows, 0);
        // The first element of the launch options is the row's fill-in intent, here the one for
        // Leche at position 0.
        Intent fillIn = ((RemoteViews.RemoteResponse) tapped.getTag(com.android.internal.R.id.fillInIntent))
                .getLaunchOptions(tapped).first;
        ListView list = widgets.getViewFor(1).findViewById(R.id.widget_shopping_list);
        ((PendingIntent) list.getTag()).send(context, 0, fillIn);
        Host.await(() -> text(1, R.id.widget_home_subtitle).equals("3 pendientes"));
        // The backend's stored document confirms that the change was saved there, not just drawn.
        assertEquals(1, Host.stored().getJSONArray("shoppingItems").getJSONObject(0).getInt("checked"));
        // As the host does on notifyAppWidgetViewDataChanged.
        rows.onDataSetChanged();
        assertEquals("☑|2 · Leche", rowText(rows, 0));
    }

    @Test
    public void loaderTakesTheSessionOrTheTokenAndReportsEachFailure() throws Exception {
        // With no backend served and no session, the loader asks the user to open the app.
        refresh();
        assertEquals("Abre la app para conectar", data.getString("status", ""));
        serve();
        // With only the session cookie and no widget token stored, the loader must still succeed
        // through the session.
        CookieManager.getInstance().setCookie(WidgetDataLoader.APP_URL, "sesion=abc");
        refresh();
        assertEquals("Actualizado ahora", data.getString("status", ""));
        assertEquals("Villarreal CF — Valencia CF", data.getString("sport_title", ""));
        // Pan is checked and so skipped, which makes Tomates the second line; each line is
        // "quantity name".
        assertEquals("4|2 Leche|1 kg Tomates|12 Huevos", data.getString("shopping_count", "") + "|"
                + data.getString("shopping_1", "") + "|" + data.getString("shopping_2", "") + "|"
                + data.getString("shopping_3", ""));
        // The night shift two days out lands in the third event slot as "TCC N · Noche".
        assertEquals(shown(2) + "  TCC N · Noche", data.getString("event_3", ""));
        CookieManager.getInstance().removeAllCookies(null);
        // A token the backend rejects, with the cookie gone, gives the expired-session status.
        data.edit().putString("widget_token", "caducado").apply();
        refresh();
        assertEquals("Sesión caducada · abre la app", data.getString("status", ""));
        data.edit().putString("widget_token", "").apply();
        // With an empty token the toggle fails, reports its own status and leaves the stored item
        // unchecked.
        complete(done -> WidgetDataLoader.setShoppingChecked(context, 1, true, done));
        assertEquals("No se pudo actualizar la compra", data.getString("status", ""));
        assertEquals(0, Host.stored().getJSONArray("shoppingItems").getJSONObject(0).getInt("checked"));
        // Once the backend is stopped, a refresh can't connect and reports that it is offline.
        Host.stop();
        refresh();
        assertEquals("Sin conexión · toca para abrir", data.getString("status", ""));
    }
}

/*
 * Draws home-screen widgets in one of five layouts (summary, calendar, sports, shopping,
 * finances), chosen per widget id in the "home_widget_config" preferences and filled from the
 * preferences that WidgetDataLoader.data returns. onUpdate asks WidgetDataLoader.refresh to reload
 * the data and only then redraws every instance. It keeps the broadcast open with goAsync until
 * that callback runs. A tap on a shopping row sends ACTION_TOGGLE_SHOPPING back to this receiver,
 * which stores the new checked state, invalidates the list adapters and redraws. The widget body
 * and both buttons open MainActivity with a "page" extra.
 */
package es.melmeria.asistente.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import es.melmeria.asistente.MainActivity;
import es.melmeria.asistente.R;

public class HomeWidgetProvider extends AppWidgetProvider {
    /**
     * Preferences file holding one "type_<widgetId>" key per widget; WidgetConfigActivity writes
     * the same file name as a literal, so the two must change together.
     */
    private static final String CONFIG = "home_widget_config";
    /**
     * Action set on the shopping-list click template; onReceive ignores every other action once
     * the base class has handled the standard widget broadcasts.
     */
    private static final String ACTION_TOGGLE_SHOPPING = "es.melmeria.asistente.widget.TOGGLE_SHOPPING";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // goAsync lets the broadcast outlive onUpdate; result.finish must run once from the
        // callback, or the broadcast is never marked as done.
        BroadcastReceiver.PendingResult result = goAsync();
        // appWidgetIds is not used: after the refresh, updateAll redraws every instance of this
        // provider.
        WidgetDataLoader.refresh(context, () -> { updateAll(context); result.finish(); });
    }

    /**
     * Redraws all instances from one snapshot of the data preferences; with no widgets placed, ids
     * is empty and nothing is drawn.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, HomeWidgetProvider.class));
        SharedPreferences data = WidgetDataLoader.data(context);
        for (int id : ids) updateOne(context, manager, data, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets AppWidgetProvider route the standard actions to onUpdate and
        // onDeleted before the custom check returns.
        super.onReceive(context, intent);
        if (!ACTION_TOGGLE_SHOPPING.equals(intent.getAction())) return;
        // Both extras come from the fill-in intent that ShoppingWidgetService merges into the
        // template set in updateOne; the -1 default, rejected below, drops broadcasts that carry
        // no item id.
        int id = intent.getIntExtra("shopping_item_id", -1);
        // The row already sends the negation of its current state, so this value is the state to
        // store and is passed on unchanged.
        boolean checked = intent.getBooleanExtra("shopping_checked", true);
        if (id < 0) return;
        BroadcastReceiver.PendingResult result = goAsync();
        WidgetDataLoader.setShoppingChecked(context, id, checked, () -> {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, HomeWidgetProvider.class));
            // Invalidating the list on every instance makes each factory reload "shopping_items";
            // updateAll then refreshes header texts such as the pending count.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_shopping_list);
            updateAll(context);
            result.finish();
        });
    }

    public static void updateOne(Context context, AppWidgetManager manager, int widgetId) {
        updateOne(context, manager, WidgetDataLoader.data(context), widgetId);
    }

    /**
     * A widget with no stored type, or with a type string no branch below matches, keeps the
     * summary values set in the declaration.
     */
    private static void updateOne(Context context, AppWidgetManager manager, SharedPreferences data, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        String type = prefs.getString("type_" + widgetId, "summary");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_home);
        // Summary defaults; each branch overwrites what its layout needs, so every view below
        // always receives a value, for example "— " balance and "0 tareas" when the data is empty.
        String title = "MI ASISTENTE", subtitle = "Saldo disponible", mainText = data.getString("balance", "—"), nextText = data.getString("next_event", "Sin próximas citas"), taskText = data.getString("tasks", "0") + " tareas", leftButton = "Finanzas", rightButton = "Calendario", page = "inicio", leftPage = "finanzas", rightPage = "calendario";
        float mainSize = 25f;
        if ("calendar".equals(type)) {
            title = "AGENDA"; subtitle = data.getString("today", "Hoy"); mainText = "Próximas citas";
            nextText = data.getString("event_1", "Sin próximas citas"); taskText = data.getString("event_2", "");
            leftButton = "Calendario"; rightButton = "Inicio"; page = "calendario"; leftPage = "calendario"; rightPage = "inicio"; mainSize = 18f;
        } else if ("sports".equals(type)) {
            title = "DEPORTE"; subtitle = "Próximo partido"; mainText = data.getString("sport_title", "Villarreal CF");
            nextText = data.getString("sport_detail", "Consultando calendario…"); taskText = data.getString("sport_extra", "");
            leftButton = "Deporte"; rightButton = "Inicio"; page = "deporte"; leftPage = "deporte"; rightPage = "inicio"; mainSize = 20f;
        } else if ("shopping".equals(type)) {
            title = "LISTA DE LA COMPRA"; subtitle = data.getString("shopping_count", "0") + " pendientes";
            // The three text fields are cleared and also hidden below; both buttons and the body
            // open the "compra" page.
            mainText = ""; nextText = ""; taskText = ""; leftButton = "Ver lista"; rightButton = "＋";
            page = "compra"; leftPage = "compra"; rightPage = "compra"; mainSize = 15f;
        } else if ("finances".equals(type)) {
            title = "FINANZAS"; subtitle = "Saldo disponible"; mainText = data.getString("balance", "—");
            nextText = data.getString("finance_expense", "Gastos: —"); taskText = data.getString("finance_savings", "Ahorro: —");
            leftButton = "Finanzas"; rightButton = "Inicio"; page = "finanzas"; leftPage = "finanzas"; rightPage = "inicio";
        }
        views.setTextViewText(R.id.widget_home_title, title);
        views.setTextViewText(R.id.widget_home_subtitle, subtitle);
        views.setTextViewText(R.id.widget_balance, mainText);
        views.setTextViewTextSize(R.id.widget_balance, android.util.TypedValue.COMPLEX_UNIT_SP, mainSize);
        views.setTextViewText(R.id.widget_next_event, nextText);
        views.setTextViewText(R.id.widget_tasks, taskText);
        views.setTextViewText(R.id.widget_open_finances, leftButton);
        views.setTextViewText(R.id.widget_open_calendar, rightButton);
        views.setTextViewText(R.id.widget_home_status, data.getString("status", "Abre la app para conectar"));
        // Shopping swaps the three text views for the list and its empty view; other types hide
        // the list, so a widget switched away from shopping shows no old rows.
        boolean shopping = "shopping".equals(type);
        views.setViewVisibility(R.id.widget_shopping_list, shopping ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_shopping_empty, shopping ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_balance, shopping ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_next_event, shopping ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_tasks, shopping ? View.GONE : View.VISIBLE);
        if (shopping) {
            Intent svc = new Intent(context, ShoppingWidgetService.class);
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Intent equality compares data but not extras, so encoding the intent with its widget
            // id into its data keeps each widget's adapter intent distinct.
            svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.widget_shopping_list, svc);
            views.setEmptyView(R.id.widget_shopping_list, R.id.widget_shopping_empty);
            Intent toggle = new Intent(context, HomeWidgetProvider.class).setAction(ACTION_TOGGLE_SHOPPING);
            // FLAG_MUTABLE lets each row's fill-in intent add its extras to this template; for
            // widget 5 the request codes are 15, 16 and 17 below and 32005 here.
            PendingIntent template = PendingIntent.getBroadcast(context, widgetId + 32_000, toggle, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.widget_shopping_list, template);
        }
        // The three intents differ only in their extras, which PendingIntent matching ignores;
        // with FLAG_UPDATE_CURRENT a shared request code would overwrite another target's page, so
        // each widget gets three codes of its own.
        views.setOnClickPendingIntent(R.id.widget_home_root, open(context, page, widgetId * 3));
        views.setOnClickPendingIntent(R.id.widget_open_finances, open(context, leftPage, widgetId * 3 + 1));
        views.setOnClickPendingIntent(R.id.widget_open_calendar, open(context, rightPage, widgetId * 3 + 2));
        manager.updateAppWidget(widgetId, views);
        // Notifying after updateAppWidget makes the list reload its data even when the adapter
        // intent has not changed.
        if (shopping) manager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_shopping_list);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the stored type of each deleted widget so the config preferences keep no keys
        // for widgets that no longer exist.
        SharedPreferences.Editor edit = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit();
        for (int id : appWidgetIds) edit.remove("type_" + id);
        edit.apply();
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Immutable because nothing fills these intents in; the request code is what keeps the
     * per-button intents apart.
     */
    private static PendingIntent open(Context context, String page, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("page", page);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

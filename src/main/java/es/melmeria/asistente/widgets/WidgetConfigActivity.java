/*
 * Configuration screen for a home widget. It preselects the widget's stored type and saves the
 * chosen one as "type_<id>" in "home_widget_config". It then draws the widget at once and again
 * after WidgetDataLoader.refresh, and returns RESULT_OK with the widget id.
 */
package es.melmeria.asistente.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;

import es.melmeria.asistente.R;

public class WidgetConfigActivity extends Activity {
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that backing out, or a missing widget id, returns a cancelled result to the
        // host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_config);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        SharedPreferences prefs = getSharedPreferences("home_widget_config", MODE_PRIVATE);
        String saved = prefs.getString("type_" + widgetId, "summary");
        RadioGroup group = findViewById(R.id.widget_type_group);
        // Unknown saved values select summary, matching the fallback in
        // HomeWidgetProvider.updateOne.
        group.check("calendar".equals(saved) ? R.id.widget_type_calendar : "sports".equals(saved) ? R.id.widget_type_sports : "shopping".equals(saved) ? R.id.widget_type_shopping : "finances".equals(saved) ? R.id.widget_type_finances : R.id.widget_type_summary);
        findViewById(R.id.widget_config_save).setOnClickListener(v -> {
            int checked = group.getCheckedRadioButtonId();
            // With no button checked (-1) or summary checked, "summary" is saved.
            String type = "summary";
            if (checked == R.id.widget_type_calendar) type = "calendar";
            else if (checked == R.id.widget_type_sports) type = "sports";
            else if (checked == R.id.widget_type_shopping) type = "shopping";
            else if (checked == R.id.widget_type_finances) type = "finances";
            prefs.edit().putString("type_" + widgetId, type).apply();
            // The first draw uses the data already stored so the widget is filled at once; the
            // refresh callback redraws it with fresh data, possibly after this activity has
            // finished.
            HomeWidgetProvider.updateOne(this, AppWidgetManager.getInstance(this), widgetId);
            WidgetDataLoader.refresh(this, () -> HomeWidgetProvider.updateOne(this, AppWidgetManager.getInstance(this), widgetId));
            // The result carries the same widget id the host passed in.
            Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, result);
            finish();
        });
    }
}

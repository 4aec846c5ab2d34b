/*
 * Supplies the rows of the shopping list shown inside the home widget. The system creates the
 * factory from the adapter intent that HomeWidgetProvider sets. The factory parses the JSON array
 * stored under "shopping_items" on creation and after every notifyAppWidgetViewDataChanged. Each
 * row carries a fill-in intent with the item id and the opposite of its checked state, which the
 * provider's toggle template turns into a broadcast.
 */
package es.melmeria.asistente.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import es.melmeria.asistente.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent and its widget id are not read, so every shopping widget shows the same list.
        return new Factory(getApplicationContext());
    }

    private static final class Factory implements RemoteViewsFactory {
        private final Context context;
        private final List<JSONObject> items = new ArrayList<>();

        Factory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
            load();
        }

        @Override
        public void onDataSetChanged() {
            load();
        }

        /**
         * Rebuilds the list from scratch; array entries that are not objects are skipped, so
         * "[{\"id\":3},5]" yields one row.
         */
        private void load() {
            items.clear();
            try {
                JSONArray array = new JSONArray(WidgetDataLoader.data(context).getString("shopping_items", "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) items.add(item);
                }
            } catch (Exception ignored) {
                // Malformed data leaves the list empty.
            }
        }

        @Override public void onDestroy() { items.clear(); }
        @Override public int getCount() { return items.size(); }

        @Override
        public RemoteViews getViewAt(int position) {
            // Out-of-range positions return null instead of throwing.
            if (position < 0 || position >= items.size()) return null;
            JSONObject item = items.get(position);
            // Any non-zero "checked" counts as checked; a missing field means unchecked.
            boolean checked = item.optInt("checked", 0) != 0;
            String quantity = item.optString("quantity", "");
            String name = item.optString("name", "Producto");
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_shopping_item);
            row.setTextViewText(R.id.widget_shopping_check, checked ? "☑" : "☐");
            row.setTextColor(R.id.widget_shopping_check,
                    checked ? Color.rgb(142, 154, 178) : Color.rgb(196, 243, 92));
            // Quantity "2" with name "Leche" shows "2 · Leche"; an empty quantity shows the name
            // alone.
            row.setTextViewText(R.id.widget_shopping_name,
                    (quantity.isEmpty() ? "" : quantity + " · ") + name);
            row.setTextColor(R.id.widget_shopping_name, checked ? Color.rgb(142, 154, 178) : Color.WHITE);
            // A missing id becomes 0, which passes the provider's id < 0 check; !checked is the
            // state the tap should store.
            Intent fill = new Intent().putExtra("shopping_item_id", item.optInt("id"))
                    .putExtra("shopping_checked", !checked);
            // Both the whole row and the check mark send the same toggle.
            row.setOnClickFillInIntent(R.id.widget_shopping_item_root, fill);
            row.setOnClickFillInIntent(R.id.widget_shopping_check, fill);
            return row;
        }

        /**
         * Returning null leaves the system's default loading row in place.
         */
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * The stored id serves as the stable id, falling back to the position when the item has
         * none or the position is out of range; hasStableIds relies on this.
         */
        @Override public long getItemId(int position) { return position < items.size()
                ? items.get(position).optLong("id", position) : position; }
        @Override public boolean hasStableIds() { return true; }
    }
}

/*
 * Loads dashboard data for home-screen widgets from the app's backend and caches it as
 * display-ready strings in a private preferences file that widget code reads through data().
 * refresh() and setShoppingChecked() take credentials from the WebView cookie store or the stored
 * widget token, then queue work on one background thread. That work calls download(), which
 * fetches the main JSON payload, turns it into text with save(), and then tries a separate sports
 * request handled by saveSports(). Every outcome, failures included, ends with a "status" string
 * being written and the caller's callback posted to the main thread.
 */
package es.melmeria.asistente.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetDataLoader {
    public static final String APP_URL = "https://asistente.app.example/";
    /**
     * A single worker thread runs all network jobs in the order they are submitted, so a refresh
     * and a shopping toggle never write the preferences at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private WidgetDataLoader() { }

    /**
     * This is the one preferences file shared by the loader and the widgets. Every key written
     * below lives here, including the cached cookie and the widget token.
     */
    public static SharedPreferences data(Context context) {
        return context.getSharedPreferences("widget_data", Context.MODE_PRIVATE);
    }

    /**
     * The cookie is read on the calling thread, and only the network work goes to the executor.
     * The done callback always runs on the main looper, even when the download fails, so a widget
     * can redraw either way.
     */
    public static void refresh(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        String cookie;
        // Any exception from the cookie store is treated the same as having no cookie.
        try {
            cookie = CookieManager.getInstance().getCookie(APP_URL);
        } catch (Exception ignored) {
            cookie = null;
        }
        // A fresh cookie overwrites the cached one. When no cookie is available, the last cached
        // value is used, so the widget keeps working while the WebView has no session.
        if (cookie == null || cookie.isEmpty()) {
            cookie = data(app).getString("session_cookie", "");
        } else {
            data(app).edit().putString("session_cookie", cookie).apply();
        }
        String session = cookie;
        String widgetToken = data(app).getString("widget_token", "");
        EXECUTOR.execute(() -> {
            try {
                download(app, session, widgetToken);
            } catch (Exception ignored) {
                // Only exceptions reach this point. Expired sessions and missing credentials set
                // their own status inside download() and return normally.
                data(app).edit().putString("status", "Sin conexión · toca para abrir").apply();
            }
            new Handler(Looper.getMainLooper()).post(done);
        });
    }

    /**
     * Sends a PATCH with body {"checked":true|false} for one shopping item, authenticated only by
     * the widget token. A non-200 answer or a missing token jumps to the catch block. On success
     * the whole dataset is reloaded, so the cached shopping keys show the change.
     */
    public static void setShoppingChecked(Context context, int id, boolean checked, Runnable done) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                String token = data(app).getString("widget_token", "");
                if (token.isEmpty()) throw new IllegalStateException("Widget no conectado");
                connection = (HttpURLConnection) new URL(APP_URL + "api/widget/shopping/" + id).openConnection();
                connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000); connection.setRequestMethod("PATCH");
                connection.setDoOutput(true); connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("Content-Type", "application/json");
                byte[] body = ("{\"checked\":" + checked + "}").getBytes(StandardCharsets.UTF_8);
                connection.getOutputStream().write(body);
                int status = connection.getResponseCode(); connection.disconnect();
                if (status != 200) throw new IllegalStateException("No se pudo actualizar");
                // The reload passes the cached cookie as well as the token, and applyAuth() sends
                // both headers when both are present.
                download(app, data(app).getString("session_cookie", ""), token);
            } catch (Exception ignored) {
                if (connection != null) connection.disconnect();
                data(app).edit().putString("status", "No se pudo actualizar la compra").apply();
            }
            new Handler(Looper.getMainLooper()).post(done);
        });
    }

    /**
     * With no credentials at all, no request is made. A non-200 main response writes a status and
     * returns without throwing, so the caller's catch message is not used in that case.
     */
    private static void download(Context context, String cookie, String widgetToken) throws Exception {
        if ((cookie == null || cookie.isEmpty()) && (widgetToken == null || widgetToken.isEmpty())) {
            data(context).edit().putString("status", "Abre la app para conectar").apply();
            return;
        }
        // A widget token selects the widget API; otherwise the web session cookie is used.
        boolean useWidgetApi = widgetToken != null && !widgetToken.isEmpty();
        HttpURLConnection connection = (HttpURLConnection) new URL(APP_URL + (useWidgetApi ? "api/widget/data" : "api/bootstrap")).openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000); applyAuth(connection, cookie, widgetToken);
        connection.setRequestProperty("Accept", "application/json");
        int code;
        try { code = connection.getResponseCode(); } catch (Exception e) { connection.disconnect(); throw e; }
        if (code != 200) {
            data(context).edit().putString("status", "Sesión caducada · abre la app").apply();
            connection.disconnect();
            return;
        }
        // Lines are joined without separators. JSON does not depend on line breaks, so parsing is
        // unaffected.
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line; while ((line = reader.readLine()) != null) response.append(line);
        } finally { connection.disconnect(); }
        // The main data is saved before the sports request. A sports failure therefore never
        // discards the summary, agenda or shopping data.
        save(context, new JSONObject(response.toString()));

        // The sports call is optional. Any error leaves the previously stored sport_* keys
        // unchanged.
        try {
            JSONObject sports = requestJson(APP_URL + (useWidgetApi ? "api/widget/sports" : "api/sports/football?team=" + URLEncoder.encode("Villarreal CF", "UTF-8")), cookie, widgetToken);
            saveSports(context, sports);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each header is sent only when its value is non-empty, so a request can carry the cookie, the
     * bearer token, or both.
     */
    private static void applyAuth(HttpURLConnection connection, String cookie, String widgetToken) {
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if (widgetToken != null && !widgetToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + widgetToken);
    }

    /**
     * This is the same read pattern as download(), but with a longer read timeout. Any non-200
     * answer becomes an exception, which is caught in the caller.
     */
    private static JSONObject requestJson(String url,String cookie,String widgetToken) throws Exception {
        HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection(); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); applyAuth(connection,cookie,widgetToken); connection.setRequestProperty("Accept","application/json");
        int code; try{code=connection.getResponseCode();}catch(Exception e){connection.disconnect();throw e;}
        if(code!=200){connection.disconnect();throw new IllegalStateException("Respuesta no válida");}
        StringBuilder response=new StringBuilder(); try(BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),StandardCharsets.UTF_8))){String line;while((line=reader.readLine())!=null)response.append(line);}finally{connection.disconnect();} return new JSONObject(response.toString());
    }

    /**
     * Only the first fixture is used. The title becomes "home — away", and the detail becomes the
     * formatted date plus " · time" when a time is present. If the date is not ISO, the raw string
     * is shown instead. With no fixtures, the team name and a "no confirmed match" text are
     * stored, and the extra text is empty.
     */
    private static void saveSports(Context context,JSONObject sports){JSONArray fixtures=sports.optJSONArray("fixtures");String detail="Sin próximo partido confirmado";String extra="";String title=sports.optString("team","Villarreal CF");if(fixtures!=null&&fixtures.length()>0){JSONObject match=fixtures.optJSONObject(0);if(match!=null){title=match.optString("home")+" — "+match.optString("away");LocalDate date=parse(match.optString("date"));detail=(date==null?match.optString("date"):format(date))+(match.optString("time").isEmpty()?"":" · "+match.optString("time"));extra=match.optString("competition");}}data(context).edit().putString("sport_title",title).putString("sport_detail",detail).putString("sport_extra",extra).apply();}

    /**
     * Dates arrive as yyyy-MM-dd. SHORT renders them as abbreviated weekday, day and abbreviated
     * month in Spanish.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter SHORT =
            DateTimeFormatter.ofPattern("EEE d MMM", new Locale("es", "ES"));

    /**
     * A missing summary gives zeros. Amounts use the Spanish locale without grouping, so 1234.5
     * becomes "1234,50 €".
     */
    private static void save(Context context, JSONObject root) {
        JSONObject summary = root.optJSONObject("summary");
        double balance = summary == null ? 0 : summary.optDouble("balance", 0);
        double expense = summary == null ? 0 : summary.optDouble("expense", 0);
        double savings = summary == null ? 0 : summary.optDouble("savings", 0);
        int tasks = summary == null ? 0 : summary.optInt("pendingTasks", 0);

        List<AgendaItem> agenda = new ArrayList<>();
        LocalDate today = LocalDate.now();
        JSONArray events = root.optJSONArray("events");
        // Events that are unparseable or earlier than today are dropped. Each entry reads "date ·
        // time  title", and the " · time" part is left out when start_time is empty.
        if(events!=null) for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i);if(e==null)continue;LocalDate d=parse(e.optString("event_date"));if(d==null||d.isBefore(today))continue;String time=e.optString("start_time");String title=e.optString("title","Evento");String text=format(d)+(time.isEmpty()?"":" · "+time)+"  "+title;agenda.add(new AgendaItem(d,text));}
        JSONArray shifts = root.optJSONArray("shifts");
        // Shifts go through the same date filter, and their codes are turned into labels by
        // shiftName().
        if (shifts != null) for (int i=0;i<shifts.length();i++) { JSONObject s=shifts.optJSONObject(i); if(s==null)continue; LocalDate d=parse(s.optString("day")); if(d==null||d.isBefore(today))continue; agenda.add(new AgendaItem(d, format(d)+"  "+shiftName(s.optString("shift"))));}
        JSONArray competitions = root.optJSONArray("competitions");
        // The sort is stable. Because events are added before shifts, an event and a shift on the
        // same day keep that order, and the three earliest entries fill event_1 to event_3.
        agenda.sort(Comparator.comparing(a -> a.day));

        JSONArray shoppingItems = root.optJSONArray("shoppingItems");
        List<String> pending = new ArrayList<>();
        int shoppingCount = 0;
        if (shoppingItems != null) {
            for (int i=0;i<shoppingItems.length();i++) {
                JSONObject item = shoppingItems.optJSONObject(i);
                // Items whose checked value is a nonzero number are skipped. shopping_count counts
                // every remaining item, but only the first three are kept as text. For example,
                // five unchecked items give a count of "5" and three lines.
                if (item == null || item.optInt("checked",0) != 0) continue;
                shoppingCount++;
                if (pending.size()<3) pending.add((item.optString("quantity").isEmpty()?"":item.optString("quantity")+" ")+item.optString("name","Producto"));
            }
        }

        // The raw arrays are also stored, with "[]" when absent, so readers can always parse these
        // keys as JSON arrays.
        data(context).edit()
                .putString("balance", String.format(new Locale("es", "ES"), "%.2f €", balance))
                .putString("finance_expense", String.format(new Locale("es", "ES"), "Gastos: %.2f €", expense))
                .putString("finance_savings", String.format(new Locale("es", "ES"), "Ahorro: %.2f €", savings))
                .putString("tasks", String.valueOf(tasks))
                .putString("today", today.format(DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", new Locale("es", "ES"))))
                .putString("next_event", agenda.isEmpty() ? "Sin próximas citas" : agenda.get(0).text)
                .putString("event_1", agenda.size()>0 ? agenda.get(0).text : "Sin próximas citas")
                .putString("event_2", agenda.size()>1 ? agenda.get(1).text : "")
                .putString("event_3", agenda.size()>2 ? agenda.get(2).text : "")
                .putString("shopping_count", String.valueOf(shoppingCount))
                .putString("shopping_1", pending.size()>0 ? pending.get(0) : "La lista está vacía")
                .putString("shopping_2", pending.size()>1 ? pending.get(1) : "")
                .putString("shopping_3", pending.size()>2 ? pending.get(2) : "")
                .putString("shopping_items", shoppingItems==null?"[]":shoppingItems.toString())
                .putString("calendar_events", events==null?"[]":events.toString())
                .putString("calendar_shifts", shifts==null?"[]":shifts.toString())
                .putString("calendar_competitions", competitions==null?"[]":competitions.toString())
                .putString("status", "Actualizado ahora")
                .apply();
    }

    /**
     * Any value that is not a valid ISO local date gives null, and callers use null to skip the
     * entry or fall back to the raw text.
     */
    private static LocalDate parse(String value) {
        try { return LocalDate.parse(value, ISO); } catch (Exception ignored) { return null; }
    }

    /**
     * Only the first character is uppercased, so the lowercase weekday abbreviation starts with a
     * capital letter.
     */
    private static String format(LocalDate day) {
        String s = day.format(SHORT);
        return s.substring(0, 1).toUpperCase(new Locale("es", "ES")) + s.substring(1);
    }

    /**
     * Codes that are not listed, including an empty value, map to the rest-day label.
     */
    private static String shiftName(String code) {
        switch(code) {
            case "morning": return "TCC M · Mañana";
            case "afternoon": return "TCC E · Tarde";
            case "night": return "TCC N · Noche";
            case "split": return "TCC Split · Partido";
            case "compensation": return "COMP · Compensación";
            case "weekend-morning": return "G12M · Finde mañana";
            case "weekend-night": return "G12N · Finde noche";
            case "holiday-work": return "GXE · Festivo trabajado";
            case "vacation": return "Vacaciones";
            default: return "Descanso";
        }
    }

    /**
     * The day is kept alongside the display text only so the agenda can be sorted chronologically.
     */
    private static final class AgendaItem { final LocalDate day; final String text; AgendaItem(LocalDate d, String t){day=d;text=t;} }
}

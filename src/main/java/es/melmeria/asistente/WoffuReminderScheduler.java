/*
 * Turns the shift list stored as JSON under "calendar_shifts" into two alarms per day: one ten
 * minutes before the first window opens and one ten minutes after the last window closes, each
 * firing WoffuAlarmReceiver. sync rebuilds this set within a 30-day horizon, cancels codes saved
 * by the previous run that were not scheduled again, and stores the new codes, their count and the
 * text of the earliest alarm; summary reads those stored values back. Request codes derive from
 * the day and the kind, so rerunning sync replaces alarms instead of duplicating them.
 */
package es.melmeria.asistente;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import es.melmeria.asistente.widgets.WidgetDataLoader;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Programa avisos para recordar fichar la entrada y la salida en Woffu. */
public final class WoffuReminderScheduler {
    public static final String ACTION = "es.melmeria.asistente.WOFFU_ALERT";

    private static final int MINUTES_BEFORE = 10;
    private static final int MINUTES_AFTER = 10;
    private static final int HORIZON_DAYS = 30;
    private static final String PREF_CODES = "woffu_alarm_codes";
    private static final String PREF_NEXT = "woffu_alarm_next";
    private static final String PREF_COUNT = "woffu_alarm_count";

    /**
     * Windows are minute offsets from the shift day's midnight and may pass 1440 to end on the
     * next day; a shift can have several windows, as "split" does.
     */
    private static final Map<String, int[][]> WINDOWS = new HashMap<>();
    private static final Map<String, String> LABELS = new HashMap<>();

    static {
        WINDOWS.put("morning", new int[][]{{360, 840}});
        WINDOWS.put("afternoon", new int[][]{{840, 1320}});
        WINDOWS.put("night", new int[][]{{1320, 1800}}); // 22:00-30:00 (termina 06:00 del día siguiente)
        WINDOWS.put("split", new int[][]{{480, 810}, {870, 1080}});
        WINDOWS.put("weekend-morning", new int[][]{{360, 1080}});
        WINDOWS.put("weekend-night", new int[][]{{1080, 1800}});
        WINDOWS.put("holiday-work", new int[][]{{840, 1320}});
        LABELS.put("morning", "mañana");
        LABELS.put("afternoon", "tarde");
        LABELS.put("night", "noche");
        LABELS.put("split", "partido");
        LABELS.put("weekend-morning", "fin de semana por la mañana");
        LABELS.put("weekend-night", "fin de semana por la noche");
        LABELS.put("holiday-work", "festivo");
    }

    private WoffuReminderScheduler() {}

    /** Alinea las alarmas con los turnos de los próximos 30 días. */
    public static void sync(Context context) {
        Context app = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Set<Integer> previous = readCodes(app);
        Set<Integer> scheduled = new HashSet<>();
        long now = System.currentTimeMillis();
        // The 30 days are converted to milliseconds with a long factor, so the product cannot
        // overflow int.
        long until = now + HORIZON_DAYS * 24L * 60 * 60 * 1000;
        long nextTime = 0;
        String nextText = "";
        try {
            JSONArray shifts = new JSONArray(WidgetDataLoader.data(app)
                    .getString("calendar_shifts", "[]"));
            for (int i = 0; i < shifts.length(); i++) {
                JSONObject item = shifts.optJSONObject(i);
                if (item == null) continue;
                LocalDate day;
                try {
                    day = LocalDate.parse(item.optString("day"));
                } catch (Exception ignored) {
                    continue;
                }
                String shift = item.optString("shift");
                String lookup = shift;
                // ISO day values 1 to 5 are Monday to Friday; a weekend shift placed on a weekday
                // borrows the morning or night windows, while the label still uses the original
                // shift name.
                if (day.getDayOfWeek().getValue() < 6) {
                    if ("weekend-morning".equals(shift)) lookup = "morning";
                    if ("weekend-night".equals(shift)) lookup = "night";
                }
                int[][] windows = WINDOWS.get(lookup);
                // Shift names with no windows, including an empty or missing shift, get no alarms.
                if (windows == null) continue;
                // Only the outer bounds matter for alarms: for "split", start is min(480, 870) =
                // 480 (08:00) and end is max(810, 1080) = 1080 (18:00).
                int start = Integer.MAX_VALUE;
                int end = Integer.MIN_VALUE;
                for (int[] window : windows) {
                    start = Math.min(start, window[0]);
                    end = Math.max(end, window[1]);
                }
                LocalDateTime startTime = day.atStartOfDay().plusMinutes(start);
                // plusMinutes rolls past midnight, so night's end of 1800 becomes 06:00 on the
                // following day.
                LocalDateTime endTime = day.atStartOfDay().plusMinutes(end);
                String label = LABELS.containsKey(shift) ? LABELS.get(shift) : shift;
                String interval = scheduleText(windows);
                String[] titles = {"Ficha la entrada", "Ficha la salida"};
                String[] bodies = {
                        "Tu turno de " + label + " empieza en " + MINUTES_BEFORE
                                + " min (" + interval + ").",
                        "Tu turno de " + label + " ha terminado (" + interval + ")."
                };

                // For a morning shift the entry alarm is 06:00 minus 10 = 05:50 and the exit alarm
                // is 14:00 plus 10 = 14:10. schedule returns 0 for a skipped time, and such a time
                // never becomes the next alarm.
                long entryAt = schedule(app, alarmManager, scheduled, day, "in",
                        startTime.minusMinutes(MINUTES_BEFORE), now, until,
                        titles[0], bodies[0]);
                if (entryAt > 0 && (nextTime == 0 || entryAt < nextTime)) {
                    nextTime = entryAt;
                    nextText = whenText(entryAt) + " · " + titles[0];
                }
                long exitAt = schedule(app, alarmManager, scheduled, day, "out",
                        endTime.plusMinutes(MINUTES_AFTER), now, until, titles[1], bodies[1]);
                if (exitAt > 0 && (nextTime == 0 || exitAt < nextTime)) {
                    nextTime = exitAt;
                    nextText = whenText(exitAt) + " · " + titles[1];
                }
            }
        } catch (Exception ignored) {
            // Si falla, no se actualiza la lista guardada.
            return;
        }
        // Las que ya no tienen turno se cancelan.
        for (int code : previous) {
            // Cancelling needs a PendingIntent that matches the stored one, so it is rebuilt with
            // the same component, action and code; extras are ignored in that match, which is why
            // baseIntent alone is enough.
            if (!scheduled.contains(code)) {
                alarmManager.cancel(PendingIntent.getBroadcast(app, code, baseIntent(app),
                        pendingFlags()));
            }
        }
        // Codes are saved comma-separated so that readCodes can recover them on the next sync.
        StringBuilder codes = new StringBuilder();
        for (int code : scheduled) {
            if (codes.length() > 0) codes.append(',');
            codes.append(code);
        }
        WidgetDataLoader.data(app).edit()
                .putString(PREF_CODES, codes.toString())
                .putString(PREF_NEXT, nextText)
                .putInt(PREF_COUNT, scheduled.size())
                .apply();
    }

    /** Resumen legible para la app. */
    public static String summary(Context context) {
        SharedPreferences preferences = WidgetDataLoader.data(context);
        int count = preferences.getInt(PREF_COUNT, 0);
        String next = preferences.getString(PREF_NEXT, "");
        String base;
        // The count and next text come from the last sync that finished; a sync that throws leaves
        // the older values in place.
        if (count <= 0) {
            base = "No hay avisos programados. Se crearán en cuanto el calendario tenga turnos.";
        } else {
            base = count + (count == 1 ? " aviso programado" : " avisos programados")
                    + ". El siguiente: " + next + ".";
        }
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Exact alarms need a grant only from API 31 on; when the manager is missing, the
            // check counts as passed and no warning is added.
            boolean exact = alarmManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || alarmManager.canScheduleExactAlarms();
            if (!exact) {
                base += " Están en modo aproximado: concede «Alarmas y recordatorios» para que "
                        + "lleguen a la hora exacta.";
            }
        } catch (Exception ignored) {
            // No se puede comprobar.
        }
        return base;
    }

    /** Dispara una notificación de prueba a los pocos segundos. */
    public static void test(Context context) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, WoffuAlarmReceiver.class)
                .setAction(ACTION)
                .putExtra("title", "Ficha la entrada")
                .putExtra("text", "Notificación de prueba: así te avisaré "
                        + MINUTES_BEFORE + " minutos antes de tu turno.")
                .putExtra("id", 99001);
        // The broadcast is posted 3 seconds later on the main looper, and its id 99001 differs
        // from the receiver's default of 99000.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> app.sendBroadcast(intent), 3000);
    }

    private static long schedule(Context app, AlarmManager alarmManager, Set<Integer> scheduled,
                                 LocalDate day, String kind, LocalDateTime when, long now,
                                 long until, String title, String text) {
        long time = when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // A time within 5 seconds from now, or beyond the horizon, is skipped and not added to
        // scheduled, so an older alarm with that code is cancelled by sync.
        if (time <= now + 5000 || time > until) return 0;
        int code = requestCode(day, kind);
        scheduled.add(code);
        Intent intent = baseIntent(app)
                .putExtra("title", title)
                .putExtra("text", text)
                .putExtra("id", code);
        PendingIntent pending = PendingIntent.getBroadcast(app, code, intent, pendingFlags());
        try {
            // Without exact-alarm access on API 31 and later, it uses the inexact
            // setAndAllowWhileIdle; a SecurityException from the exact call takes the same
            // fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
            }
        } catch (SecurityException ignored) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
        }
        return time;
    }

    private static Intent baseIntent(Context app) {
        return new Intent(app, WoffuAlarmReceiver.class).setAction(ACTION);
    }

    private static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private static int requestCode(LocalDate day, String kind) {
        // Each day gets two codes: epoch day 20000 gives 40000 for entry and 40001 for exit, so
        // days and kinds never share a code.
        return (int) (day.toEpochDay() * 2 + ("out".equals(kind) ? 1 : 0));
    }

    private static Set<Integer> readCodes(Context app) {
        Set<Integer> codes = new HashSet<>();
        String raw = WidgetDataLoader.data(app).getString(PREF_CODES, "");
        // An empty preference splits into one empty part, which is skipped, giving an empty set.
        for (String part : raw.split(",")) {
            try {
                if (!part.isEmpty()) codes.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
                // Valor no numérico: se ignora.
            }
        }
        return codes;
    }

    private static String scheduleText(int[][] windows) {
        StringBuilder text = new StringBuilder();
        for (int[] window : windows) {
            if (text.length() > 0) text.append(" y ");
            // For "split" this produces "08:00–13:30 y 14:30–18:00".
            text.append(clock(window[0])).append('–').append(clock(window[1]));
        }
        return text.toString();
    }

    private static String clock(int minutes) {
        // floorMod folds minutes past midnight back into one day, so 1800 becomes 360 and prints
        // as 06:00.
        minutes = Math.floorMod(minutes, 24 * 60);
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String whenText(long millis) {
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        LocalDate day = at.toLocalDate();
        LocalDate today = LocalDate.now();
        String time = String.format(Locale.ROOT, "%02d:%02d", at.getHour(), at.getMinute());
        if (day.equals(today)) return "Hoy " + time;
        if (day.equals(today.plusDays(1))) return "Mañana " + time;
        // Today and tomorrow are judged against LocalDate.now in the default zone; any other day
        // shows a Spanish short weekday, the day number and the month, then the time.
        return day.format(DateTimeFormatter.ofPattern("EEE d MMM", new Locale("es", "ES"))) + " · " + time;
    }
}

/*
 * Checks the Woffu shift reminders. Shifts are stored where the widget loader keeps them, and a
 * boot broadcast rebuilds the alarms. The tests then read the alarm times, the fired notice, the
 * bridge's summary and its test notice. The expected times put each entry reminder 10 minutes
 * before a shift starts and each exit reminder 10 minutes after it ends. For example, a morning
 * shift of 06:00–14:00 gives 05:50 and 14:10.
 */
package es.melmeria.asistente;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import es.melmeria.asistente.widgets.WidgetDataLoader;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WoffuReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** Stores shifts as the loader does, given as pairs of days from today and shift name. */
    private void storeShifts(Object... dayAndShift) throws Exception {
        JSONArray shifts = new JSONArray();
        // Integers become ISO dates counted from today and any other value is stored as given, so
        // a malformed day can be tested. For example, 1, "night" becomes tomorrow's date with the
        // shift night.
        for (int i = 0; i < dayAndShift.length; i += 2) {
            Object day = dayAndShift[i];
            shifts.put(new JSONObject().put("day", day instanceof Integer
                    ? LocalDate.now().plusDays((Integer) day).toString() : day).put("shift", dayAndShift[i + 1]));
        }
        // The scheduler reads the calendar_shifts key of the loader's preferences.
        WidgetDataLoader.data(context).edit().putString("calendar_shifts", shifts.toString()).apply();
    }

    private static long at(int days, int hour, int minute) {
        // Local wall-clock time in the system zone, matching how the expected trigger times are
        // worked out.
        return LocalDate.now().plusDays(days).atTime(hour, minute).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
    }

    private List<Long> times() {
        // Sorted, so the comparison does not depend on the order in which the alarms were
        // scheduled.
        return alarms.getScheduledAlarms().stream().map(ScheduledAlarm::getTriggerAtMs).sorted()
                .collect(Collectors.toList());
    }

    private void boot() {
        // Idling delivers the boot broadcast, and its receiver rebuilds the alarms.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void bootSchedulesTheEntryAndExitAlarmsOfEachShiftDay() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        storeShifts(1, "morning", 2, "afternoon");
        boot();
        // An afternoon shift runs 14:00–22:00, hence 13:50 and 22:10 on day 2. The summary counts
        // all four alarms and names the earliest one, tomorrow at 05:50.
        assertEquals(List.of(at(1, 5, 50), at(1, 14, 10), at(2, 13, 50), at(2, 22, 10)), times());
        assertEquals("4 avisos programados. El siguiente: Mañana 05:50 · Ficha la entrada.",
                Host.bridge().woffuSummary());
    }

    @Test
    public void firedAlarmPostsAReminderThatOpensTheWorkPage() throws Exception {
        storeShifts(1, "night");
        boot();
        // The earliest alarm is the night shift's entry reminder at 21:50, ten minutes before its
        // 22:00 start.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("⏰ Woffu · Ficha la entrada", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu turno de noche empieza en 10 min (22:00–06:00).",
                notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(WoffuAlarmReceiver.CHANNEL_ID).getImportance());
        // The notice's content intent opens MainActivity with page trabajo, which MainActivity
        // loads as the #trabajo fragment.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("trabajo", open.getStringExtra("page"));
    }

    @Test
    public void webAppReadsTheSummaryAndGetsATestNoticeAfterItsDelay() {
        // No shifts are stored and exact-alarm access is not granted in this test, so the summary
        // reports both.
        MainActivity.Bridge bridge = Host.bridge();
        assertEquals("No hay avisos programados. Se crearán en cuanto el calendario tenga turnos. Están en "
                + "modo aproximado: concede «Alarmas y recordatorios» para que lleguen a la hora exacta.",
                bridge.woffuSummary());
        bridge.woffuTest();
        // The test notice, id 99001, is posted between 2900 and 3000 ms after woffuTest: it is
        // absent after 2900 ms and present after 3000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, shadowOf(notifications).size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(notifications).getNotification(99001).extras
                .getString(Notification.EXTRA_TEXT).startsWith("Notificación de prueba"));
    }

    @Test
    public void shiftWindowsFollowTheShiftAndTheDay() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // weekday stops on a Monday to Thursday, so the day after it is also a weekday. Both loops
        // stop within seven days, so they never reach days 10 and 11.
        int weekday = 1, saturday = 1;
        while (LocalDate.now().plusDays(weekday).getDayOfWeek().getValue() > 4) weekday++;
        while (LocalDate.now().plusDays(saturday).getDayOfWeek().getValue() != 6) saturday++;
        // A weekend shift on a weekday takes the night window, ending the next day; on Saturday it
        // keeps its own. Split spans its outer bounds; unknown shifts and bad days get nothing.
        storeShifts(weekday, "weekend-night", saturday, "weekend-morning", 10, "split",
                11, "vacation", "mañana", "morning");
        boot();
        // The night window of 22:00–06:00 gives 21:50 and 06:10 the next day. Saturday's
        // weekend-morning runs 06:00–18:00. The split shift starts at 08:00 and ends at 18:00,
        // giving 07:50 and 18:10.
        assertEquals(List.of(at(weekday, 21, 50), at(weekday + 1, 6, 10), at(saturday, 5, 50),
                at(saturday, 18, 10), at(10, 7, 50), at(10, 18, 10)).stream().sorted()
                .collect(Collectors.toList()), times());
        ScheduledAlarm first = alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.getTriggerAtMs() == at(10, 7, 50)).findFirst().get();
        assertEquals("Tu turno de partido empieza en 10 min (08:00–13:30 y 14:30–18:00).",
                shadowOf(first.operation).getSavedIntent().getStringExtra("text"));
        // With exact-alarm access granted, the entry reminder is an exact alarm.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, first.getWindowLengthMs());
    }

    @Test
    public void pastAndFarTimesAreSkippedAndStaleAlarmsCancelled() throws Exception {
        // The shift two days back and the one 31 days ahead get no alarms while day 29 does, so
        // the horizon lies between 29 and 31 days.
        storeShifts(-2, "morning", 31, "morning", 3, "morning", 29, "afternoon");
        boot();
        assertEquals(List.of(at(3, 5, 50), at(3, 14, 10), at(29, 13, 50), at(29, 22, 10)), times());
        // Rebooting with only day 29 stored removes the alarms of day 3 rather than leaving them
        // scheduled.
        storeShifts(29, "afternoon");
        boot();
        assertEquals(List.of(at(29, 13, 50), at(29, 22, 10)), times());
        // Without exact-alarm access the alarms are inexact and the summary says so.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.peekNextScheduledAlarm().getWindowLengthMs());
        assertTrue(WoffuReminderScheduler.summary(context).startsWith("2 avisos programados."));
        assertTrue(WoffuReminderScheduler.summary(context).endsWith("para que lleguen a la hora exacta."));
    }
}

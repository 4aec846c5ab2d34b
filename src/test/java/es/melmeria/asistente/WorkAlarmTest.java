/*
 * Checks the work alarms end to end. The bridge or WorkAlarmNotifier posts a notice, a MediaPlayer
 * plays while the phone vibrates, and the full-screen intent opens a screen that must be answered
 * or acknowledged before the alarm stops. Helpers walk that screen's view tree to read texts and
 * tap buttons by their labels. The last test sets the sound and the mode through the bridge, as
 * the web app would, and checks that the alarm uses both.
 */
package es.melmeria.asistente;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkAlarmTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /**
     * Every MediaPlayer the app creates, in creation order, gathered by the create listener.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void playAnySound() {
        // Every sound source reports a length of 1000 ms and no preparation delay, so any URI can
        // be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void silence() {
        // Stops the alarm sound after each test so that it does not carry into the next one.
        WorkAlarmSound.stop();
    }

    private boolean ringing() {
        // Ringing means the newest player is started and the vibrator is on; both must hold.
        return !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == State.STARTED
                && shadowOf(context.getSystemService(Vibrator.class)).isVibrating();
    }

    /** The activity that the notice's full-screen intent opens. */
    private static <T extends Activity> T open(Class<T> type, Notification notice) {
        // The full-screen intent is what opens the alert screen, so the activity is built from it,
        // with its extras.
        Intent intent = shadowOf(notice.fullScreenIntent).getSavedIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The first view of the type whose text ends so. */
    private static TextView find(View view, String ending, Class<?> type) {
        // Searches depth-first in child order. Button is a TextView, so passing Button as the type
        // limits the search to buttons.
        if (type.isInstance(view) && ((TextView) view).getText().toString().endsWith(ending)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), ending, type);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView find(View root, String text) {
        // Takes the first TextView whose text ends with the given text and returns it only when
        // the whole text is equal.
        TextView found = find(root, text, TextView.class);
        return found != null && found.getText().toString().equals(text) ? found : null;
    }

    private static TextView operation(View root) {
        // The sum reads like 7 + 5 = ?, and the helper returns null when the screen shows no sum.
        return find(root, " = ?", TextView.class);
    }

    private static void tap(View root, String text) {
        // Idling runs whatever the click posts to the main looper.
        find(root, text, Button.class).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void urgentAlarmRingsUntilTheSumIsSolved() {
        Host.bridge().showWorkAlarm("Avería en Castellón", "Cliente sin servicio");
        shadowOf(getMainLooper()).idle();
        assertTrue(ringing());
        Notification notice = shadowOf(notifications).getNotification(WorkAlarmNotifier.NOTIFICATION_ID);
        assertEquals("🚨 Avería en Castellón", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        WorkAlertActivity screen = open(WorkAlertActivity.class, notice);
        View root = screen.getWindow().getDecorView();
        assertNotNull(find(root, "Avería en Castellón"));
        // Splitting 7 + 5 = ? on spaces gives 7, +, 5, =, ?. The answer 12 is then tapped digit by
        // digit, as 1 and then 2.
        String[] sum = operation(root).getText().toString().split(" ");
        int answer = sum[1].equals("+") ? Integer.parseInt(sum[0]) + Integer.parseInt(sum[2])
                : Integer.parseInt(sum[0]) - Integer.parseInt(sum[2]);
        for (char digit : String.valueOf(answer).toCharArray()) tap(root, String.valueOf(digit));
        tap(root, "CONFIRMAR Y DETENER ALARMA");
        assertFalse(ringing());
        // The first player reaching END shows the sound was released, not only paused.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertNull(shadowOf(notifications).getNotification(WorkAlarmNotifier.NOTIFICATION_ID));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongOrEmptyAnswerAndBackKeepTheAlarmRinging() {
        // A null title and a null message fall back to the title Aviso de empresa.
        WorkAlarmNotifier.show(context, null, null);
        shadowOf(getMainLooper()).idle();
        WorkAlertActivity screen = open(WorkAlertActivity.class,
                shadowOf(notifications).getNotification(WorkAlarmNotifier.NOTIFICATION_ID));
        View root = screen.getWindow().getDecorView();
        assertNotNull(find(root, "Aviso de empresa"));
        // Confirming with nothing typed counts as a wrong answer.
        tap(root, "CONFIRMAR Y DETENER ALARMA");
        assertEquals("Resultado incorrecto. Inténtalo de nuevo.", ShadowToast.getTextOfLatestToast());
        // 99 is never an answer; the pad takes two digits at most.
        for (int i = 0; i < 3; i++) tap(root, "9");
        assertNotNull(find(root, "99"));
        tap(root, "CONFIRMAR Y DETENER ALARMA");
        // After the wrong answer, a view whose text is exactly Resultado is on screen.
        assertNotNull(find(root, "Resultado"));
        // Back does not close an unsolved alarm; it only shows a hint.
        screen.onBackPressed();
        assertEquals("Resuelve la operación para cerrar la alarma", ShadowToast.getTextOfLatestToast());
        assertTrue(ringing());
        assertFalse(screen.isFinishing());
        // The failed tries did not create a second player.
        assertEquals(1, players.size());
    }

    @Test
    public void normalNoticeOpensItsScreenWhoseButtonClosesIt() {
        // A chime has its own notification id, and its title has no 🚨 prefix.
        Host.bridge().showWorkChime("Reunión de equipo", "A las 10 en la sala 2");
        shadowOf(getMainLooper()).idle();
        Notification notice = shadowOf(notifications).getNotification(WorkAlarmNotifier.CHIME_NOTIFICATION_ID);
        assertEquals("Reunión de equipo", notice.extras.getString(Notification.EXTRA_TITLE));
        WorkChimeActivity screen = open(WorkChimeActivity.class, notice);
        View root = screen.getWindow().getDecorView();
        assertNotNull(find(root, "A las 10 en la sala 2"));
        tap(root, "Cerrar aviso");
        assertNull(shadowOf(notifications).getNotification(WorkAlarmNotifier.CHIME_NOTIFICATION_ID));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alertModeAndSoundChosenInTheWebAppReachTheAlarm() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = Host.bridge(app);
        // runOnUiThread either runs the picker start at once or posts it, so idling makes sure it
        // has happened before the started activity is read.
        bridge.pickAlarmSound();
        shadowOf(getMainLooper()).idle();
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri siren = Uri.parse("content://sonidos/alarma/7");
        // The cursor answers every query on this URI with Sirena, the title getAlarmSoundName
        // should then return.
        shadowOf(context.getContentResolver()).setCursor(siren, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "Sirena"; }
            @Override public void close() {}
        });
        // Delivers the pick to onActivityResult, which saves the URI through
        // WorkAlarmSound.saveUri.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, siren));
        assertEquals("Sirena", bridge.getAlarmSoundName());
        // In the away mode the screen shows no sum, only an acknowledge button.
        bridge.setWorkAlertMode("away");
        bridge.showWorkAlarm("Avería", "Sin servicio");
        shadowOf(getMainLooper()).idle();
        // The expected channel id is CHANNEL_ID, an underscore and the hex hash code of the URI
        // string, so each chosen sound gets its own channel carrying that sound.
        assertEquals(siren, notifications.getNotificationChannel(WorkAlarmNotifier.CHANNEL_ID + "_"
                + Integer.toHexString(siren.toString().hashCode())).getSound());
        WorkAlertActivity screen = open(WorkAlertActivity.class,
                shadowOf(notifications).getNotification(WorkAlarmNotifier.NOTIFICATION_ID));
        View root = screen.getWindow().getDecorView();
        assertNull(operation(root));
        screen.onBackPressed();
        assertEquals("Pulsa «He visto el aviso» para detener la alarma", ShadowToast.getTextOfLatestToast());
        tap(root, "HE VISTO EL AVISO");
        assertFalse(ringing());
        assertTrue(screen.isFinishing());
    }
}

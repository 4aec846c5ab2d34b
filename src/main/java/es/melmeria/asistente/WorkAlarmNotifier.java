/*
 * Posts two kinds of work notice: a quiet chime that opens WorkChimeActivity and plays the default
 * notification tone once, and an urgent alarm that starts the looping WorkAlarmSound and posts an
 * ongoing full-screen notification opening WorkAlertActivity. Both paths create their channel
 * before every post. Each uses one fixed notification id, also used as the PendingIntent request
 * code, so a repeated call replaces the earlier notice and its extras instead of stacking. The
 * urgent channel id is derived from the chosen sound, because a channel's sound is fixed once
 * created. The looping sound is stopped only from WorkAlertActivity.
 */
package es.melmeria.asistente;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** Posts the urgent work alarm and the normal work chime, both with full-screen intents. */
public final class WorkAlarmNotifier {
    /**
     * Only a prefix: the real alarm channel id gets a hash suffix in show.
     */
    public static final String CHANNEL_ID = "work_alert_alarm";
    private static final String CHIME_CHANNEL_ID = "work_alert_chime";
    /**
     * WorkAlertActivity and WorkChimeActivity cancel their notices through these ids, so the
     * values must stay in step with those activities.
     */
    public static final int NOTIFICATION_ID = 88021;
    public static final int CHIME_NOTIFICATION_ID = 88022;
    private WorkAlarmNotifier() {}

    /**
     * Unlike show, no defaults are put in place of a null title or message here.
     */
    public static void showChime(Context context, String title, String message) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHIME_CHANNEL_ID, "Avisos normales de trabajo", NotificationManager.IMPORTANCE_HIGH);
        // The channel is silent so the only sound is the one-shot ringtone played below.
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        Intent screen = new Intent(context, WorkChimeActivity.class).putExtra("title", title).putExtra("message", message).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Reusing the request code with FLAG_UPDATE_CURRENT makes a later chime overwrite the
        // extras, so the activity opens with the newest text.
        PendingIntent pending = PendingIntent.getActivity(context, CHIME_NOTIFICATION_ID, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHIME_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setCategory(Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pending)
                .setFullScreenIntent(pending, true)
                .setAutoCancel(true);
        // If posting is refused, the chime is dropped without notice, but the tone below still
        // plays.
        try { manager.notify(CHIME_NOTIFICATION_ID, builder.build()); } catch (SecurityException ignored) {}
        // The application context is captured so the posted runnable does not hold on to the
        // caller's context.
        Context app = context.getApplicationContext();
        // Playback runs on the main looper, and any runtime failure only means no tone.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (ringtone != null) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    // Non-looping, because nothing in this code ever stops this ringtone.
                    ringtone.setLooping(false);
                    ringtone.play();
                }
            } catch (RuntimeException ignored) {}
        });
    }

    /**
     * The sound starts first, so it rings even if posting the notification fails.
     */
    public static void show(Context context, String title, String message) {
        Context app = context.getApplicationContext();
        // WorkAlarmSound.start does nothing while a player exists, so repeated alarms do not stack
        // sounds.
        new Handler(Looper.getMainLooper()).post(() -> WorkAlarmSound.start(app));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri selectedSound = WorkAlarmSound.getUri(context);
        // Example: a sound URI whose string hash is -1 gives "work_alert_alarm_ffffffff". Picking
        // another sound yields a new id, and so a new channel carrying that sound.
        String channelId = CHANNEL_ID + "_" + Integer.toHexString(selectedSound.toString().hashCode());

        NotificationChannel channel = new NotificationChannel(
                channelId,
                "Averías y avisos urgentes",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Alarmas a pantalla completa recibidas desde el móvil de empresa");
        channel.enableVibration(true);
        // Starts at once: 700 ms on, 350 off, 700 on, 350 off, 1000 on, the same waveform
        // WorkAlarmSound loops.
        channel.setVibrationPattern(new long[]{0, 700, 350, 700, 350, 1000});
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        // Alarm-usage attributes make the channel sound follow the alarm stream, not the
        // notification stream.
        channel.setSound(selectedSound, WorkAlarmSound.attributes());
        manager.createNotificationChannel(channel);

        // A null title or message is replaced with a Spanish default before it reaches the
        // activity.
        Intent alarmIntent = new Intent(context, WorkAlertActivity.class)
                .putExtra("title", title == null ? "Aviso de empresa" : title)
                .putExtra("message", message == null ? "Ha entrado un aviso urgente" : message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent fullScreenIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and not auto-cancelled, so the notice stays until WorkAlertActivity cancels
        // NOTIFICATION_ID.
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("🚨 " + (title == null ? "Aviso de empresa" : title))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullScreenIntent)
                // The important path: Android treats this notification as an alarm and opens the activity immediately.
                .setFullScreenIntent(fullScreenIntent, true);

        // The fallback launch works from a non-activity context only because alarmIntent carries
        // FLAG_ACTIVITY_NEW_TASK.
        try {
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException error) {
            // If notification permission is missing, opening the activity directly is still best effort.
            context.startActivity(alarmIntent);
        }
    }
}

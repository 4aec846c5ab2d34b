/*
 * Shows a high-priority reminder to clock in or out in Woffu. onReceive unpacks title, text and id
 * from the alarm intent and passes them to show. The scheduler's delayed test broadcast reaches
 * the same path.
 */
package es.melmeria.asistente;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

/** Muestra un recordatorio del turno de Woffu (fichar entrada o salida). */
public class WoffuAlarmReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "woffu_fichaje";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without "id" falls back to 99000; title and text may be null and get defaults
        // in show.
        show(context, intent.getStringExtra("title"), intent.getStringExtra("text"),
                intent.getIntExtra("id", 99000));
    }

    public static void show(Context context, String title, String text, int id) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // The channel is created on every call so it exists before notify. Android keeps the
        // settings of a channel that already exists, so changing the sound or vibration here does
        // not alter a channel already on the device.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Recordatorios de fichaje",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Avisos para fichar la entrada y la salida en Woffu");
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 350, 200, 350});
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
        manager.createNotificationChannel(channel);

        Intent open = new Intent(context, MainActivity.class)
                .putExtra("page", "trabajo")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id doubles as the request code, so each reminder keeps its own tap
        // intent; FLAG_UPDATE_CURRENT refreshes the extras of an earlier intent with the same id.
        PendingIntent pending = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same text fills both the collapsed and expanded views, and auto-cancel removes the
        // notification once it is tapped and the "trabajo" page opens.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("⏰ Woffu · " + (title == null ? "Ficha en Woffu" : title))
                .setContentText(text == null ? "Es hora de fichar en Woffu." : text)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text == null ? "Es hora de fichar en Woffu." : text))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build();
        try {
            manager.notify(id, notification);
        } catch (SecurityException ignored) {
            // Permiso de notificaciones denegado.
        }
    }
}

/*
 * Holds one process-wide MediaPlayer and Vibrator in static fields, so the alarm keeps sounding
 * across activity instances until stop is called. The chosen sound is kept as a URI string in the
 * "work_alerts" preferences. getUri falls back to the system default alarm tone, and getName turns
 * the URI into a readable label. start prepares the player asynchronously. playPrepared and
 * releasePlayer compare against the current player, so callbacks from a replaced or released
 * player do nothing. All state-changing methods synchronize on the class.
 */
package es.melmeria.asistente;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Shared looping sound and vibration for the full-screen work alarm. */
public final class WorkAlarmSound {
    private static final String PREFERENCES = "work_alerts";
    private static final String SOUND_URI = "alarm_sound_uri";
    /**
     * Non-null means a player is preparing or playing. start skips creating another while it is
     * set.
     */
    private static MediaPlayer player;
    private static Vibrator vibrator;

    private WorkAlarmSound() {}

    /**
     * A missing or empty stored value gives the default alarm URI, so callers always receive the
     * effective sound.
     */
    public static Uri getUri(@NonNull Context context) {
        String saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SOUND_URI, "");
        if (saved == null || saved.isEmpty()) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return Uri.parse(saved);
    }

    /**
     * A null URI is ignored, so the previous choice stays. apply writes asynchronously.
     */
    public static void saveUri(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) return;
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(SOUND_URI, uri.toString()).apply();
    }

    /**
     * Content URIs first ask their provider for DISPLAY_NAME. Otherwise, or if that is blank, the
     * Ringtone title is used. Any exception or missing ringtone gives the fixed default label.
     */
    public static String getName(@NonNull Context context) {
        try {
            Uri uri = getUri(context);
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                try (Cursor cursor = context.getContentResolver().query(
                        uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String name = cursor.getString(0);
                        if (name != null && !name.isEmpty()) return name;
                    }
                }
            }
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) return ringtone.getTitle(context);
        } catch (Exception ignored) {}
        return "Tono de alarma predeterminado";
    }

    public static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Each part starts only once: a second call while running restarts neither sound nor
     * vibration.
     */
    public static synchronized void start(@NonNull Context context) {
        Context app = context.getApplicationContext();
        if (player == null) {
            try {
                player = new MediaPlayer();
                player.setAudioAttributes(attributes());
                player.setDataSource(app, getUri(app));
                player.setLooping(true);
                player.setOnPreparedListener(WorkAlarmSound::playPrepared);
                // Returning true marks the error handled, so no completion callback follows the
                // release.
                player.setOnErrorListener((value, what, extra) -> {
                    releasePlayer(value);
                    return true;
                });
                player.prepareAsync();
            } catch (Exception ignored) {
                // Releasing the half-built player clears the field, letting a later start try
                // again.
                releasePlayer(player);
            }
        }
        try {
            // The field is set even without vibrator hardware, so later starts skip vibrating
            // until stop resets it.
            if (vibrator == null) {
                vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Repeat index 0 loops the whole waveform until cancel.
                    vibrator.vibrate(VibrationEffect.createWaveform(
                            new long[]{0, 700, 350, 700, 350, 1000}, 0), attributes());
                }
            }
        } catch (Exception ignored) {}
    }

    private static synchronized void playPrepared(@NonNull MediaPlayer value) {
        // A player that was replaced or released while preparing is not started.
        if (player != value) return;
        try {
            value.start();
        } catch (IllegalStateException ignored) {
            releasePlayer(value);
        }
    }

    private static synchronized void releasePlayer(@Nullable MediaPlayer value) {
        // Only the current player is released, and only once, which makes stop safe to call
        // repeatedly.
        if (value == null || player != value) return;
        player = null;
        value.release();
    }

    public static synchronized void stop() {
        releasePlayer(player);
        // Clearing the vibrator lets the next start vibrate again.
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
        vibrator = null;
    }
}

/*
 * Rebuilds every reminder alarm from the stored shifts by delegating to
 * WoffuReminderScheduler.sync whenever this receiver fires.
 */
package es.melmeria.asistente;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Vuelve a programar las alarmas del turno de Woffu. */
public class WoffuBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WoffuReminderScheduler.sync(context);
    }
}

/*
 * Displays a normal work notice over the lock screen, rebuilding the whole layout from whichever
 * intent arrived. WorkAlarmNotifier launches it with SINGLE_TOP, so a new chime reaching an open
 * instance comes through onNewIntent, which replaces the stored intent and redraws. The close
 * button cancels the chime notification and finishes. No sound is handled here.
 */
package es.melmeria.asistente;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/** Full-screen view of a normal work notice. */
public class WorkChimeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        showNotice(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the intent makes later getIntent calls return the newest notice.
        setIntent(intent);
        showNotice(intent);
    }

    /**
     * Builds fresh views on every call and replaces the content view, so nothing from the previous
     * notice remains.
     */
    private void showNotice(Intent intent) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        // 28 dp converted to pixels, truncated.
        int padding = (int) (28 * getResources().getDisplayMetrics().density);
        screen.setPadding(padding, padding, padding, padding);
        screen.setBackgroundColor(Color.rgb(23, 36, 67));
        scroll.addView(screen);

        addText(screen, "AVISO DE TRABAJO", 14, Color.rgb(196, 243, 92));
        String title = intent.getStringExtra("title");
        addText(screen, title == null ? "Aviso nuevo" : title, 28, Color.WHITE);
        String body = intent.getStringExtra("message");
        // A null or empty message adds no body line at all.
        if (body != null && !body.isEmpty()) addText(screen, body, 17, Color.WHITE);

        Button close = new Button(this);
        close.setText("Cerrar aviso");
        close.setOnClickListener(view -> {
            // The notice is closed here rather than from the notification, where auto-cancel would
            // clear it, so the notification is cancelled explicitly.
            getSystemService(NotificationManager.class).cancel(WorkAlarmNotifier.CHIME_NOTIFICATION_ID);
            finish();
        });
        screen.addView(close);
        setContentView(scroll);
    }

    private void addText(LinearLayout screen, String value, int size, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER);
        screen.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }
}

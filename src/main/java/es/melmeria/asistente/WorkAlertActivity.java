/*
 * Shows a full-screen alarm over the lock screen and keeps WorkAlarmSound running until the user
 * confirms. The "mode" value in the "work_alerts" preferences picks how: "away" shows a single
 * button, and anything else asks for a random sum or difference typed on an on-screen number pad.
 * Both paths end in stopAndClose, which stops the sound, cancels the ongoing alarm notification
 * and removes the task. Back only shows a reminder. onDestroy stops the sound only after
 * confirmation, so an activity destroyed for any other reason leaves the alarm ringing.
 */
package es.melmeria.asistente;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

/** Full-screen alarm that keeps ringing until confirmed: by button when away, otherwise by solving a sum. */
public class WorkAlertActivity extends AppCompatActivity {
    /**
     * Expected result, set only in the non-away path: 5 to 29 for a sum, 0 to 18 for a difference,
     * so always at most two digits.
     */
    private int answer;
    private boolean answeredCorrectly;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the screen on, showing over the keyguard and waking the display let the alarm
        // appear on a locked phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        buildView();
        // If WorkAlarmNotifier already started the sound, this call does nothing, so the sound is
        // not doubled.
        startAlarm();
    }

    private int dp(int value) {
        // Converts dp to pixels: at density 2.625, 24 dp rounds to 63 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    private GradientDrawable background(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private void buildView() {
        int navy = Color.rgb(23, 36, 67);
        int paleLime = Color.rgb(196, 243, 92);
        int white = Color.WHITE;
        int muted = Color.rgb(203, 213, 232);
        // Read once while building; a missing value counts as "off", so the sum path is the
        // default.
        boolean away = "away".equals(getSharedPreferences("work_alerts", MODE_PRIVATE).getString("mode", "off"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(38), dp(24), dp(28));
        root.setBackgroundColor(navy);

        TextView badge = text("AVISO URGENTE DE EMPRESA", 13, paleLime);
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(null, Typeface.BOLD);
        root.addView(badge, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView title = text(getIntent().getStringExtra("title") == null
                ? "Ha entrado una avería" : getIntent().getStringExtra("title"), 28, white);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.setMargins(0, dp(18), 0, dp(10));
        root.addView(title, titleParams);

        TextView message = text(getIntent().getStringExtra("message") == null
                ? "Revisa el aviso recibido" : getIntent().getStringExtra("message"), 16, muted);
        message.setGravity(Gravity.CENTER);
        message.setMaxLines(5);
        root.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The away layout has no ScrollView and returns early, leaving answer at 0 and unused.
        if (away) {
            TextView instruction = text("Estás fuera de casa. Confirma cuando hayas visto el aviso.", 17, muted);
            instruction.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            instructionParams.setMargins(0, dp(48), 0, dp(22));
            root.addView(instruction, instructionParams);

            Button received = new Button(this);
            received.setText("HE VISTO EL AVISO");
            received.setTextColor(navy);
            received.setTextSize(16);
            received.setTypeface(null, Typeface.BOLD);
            received.setBackground(background(paleLime, 14));
            received.setOnClickListener(v -> stopAndClose());
            root.addView(received, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));

            TextView instruction2 = text("El sonido continuará hasta que pulses el botón.", 12, muted);
            instruction2.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams instruction2Params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            instruction2Params.setMargins(0, dp(15), 0, 0);
            root.addView(instruction2, instruction2Params);
            setContentView(root, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            return;
        }

        Random random = new Random();
        // first is 4 to 19 and second 1 to 10.
        int first = 4 + random.nextInt(16);
        int second = 1 + random.nextInt(10);
        boolean add = random.nextBoolean();
        // The swap keeps differences non-negative, because the pad has no minus key: 5 − 8 becomes
        // 8 − 5 = 3.
        if (!add && second > first) { int swap = first; first = second; second = swap; }
        answer = add ? first + second : first - second;

        TextView instruction = text("Resuelve para confirmar que te has enterado", 15, muted);
        instruction.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        instructionParams.setMargins(0, dp(38), 0, dp(10));
        root.addView(instruction, instructionParams);

        TextView operation = text(first + (add ? " + " : " − ") + second + " = ?", 42, white);
        operation.setGravity(Gravity.CENTER);
        operation.setTypeface(null, Typeface.BOLD);
        root.addView(operation, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView entered = text("Resultado", 25, navy);
        entered.setGravity(Gravity.CENTER);
        entered.setBackground(background(white, 14));
        entered.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams enteredParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        enteredParams.setMargins(0, dp(12), 0, dp(8));
        root.addView(entered, enteredParams);

        // Shared by the pad and the confirm handler, so both see the same typed digits.
        StringBuilder digits = new StringBuilder();
        addNumberPad(root, entered, digits);

        Button confirm = new Button(this);
        confirm.setText("CONFIRMAR Y DETENER ALARMA");
        confirm.setTextColor(navy);
        confirm.setTextSize(14);
        confirm.setTypeface(null, Typeface.BOLD);
        confirm.setBackground(background(paleLime, 14));
        confirm.setOnClickListener(v -> {
            // Empty input maps to MIN_VALUE, which never matches an answer, so it counts as wrong
            // instead of making parseInt throw.
            int value = digits.length() == 0 ? Integer.MIN_VALUE : Integer.parseInt(digits.toString());
            if (value == answer) stopAndClose();
            else {
                // A wrong answer clears the input and keeps the alarm running.
                digits.setLength(0);
                entered.setText("Resultado");
                Toast.makeText(this, "Resultado incorrecto. Inténtalo de nuevo.", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(confirm, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));

        TextView instruction2 = text("La alarma seguirá activa hasta responder correctamente.", 12, muted);
        instruction2.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams instruction2Params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        instruction2Params.setMargins(0, dp(15), 0, 0);
        root.addView(instruction2, instruction2Params);

        // The ScrollView lets the pad and button fit on short screens.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.addView(root);
        setContentView(scrollView, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Each row is a horizontal layout of equal-weight buttons, so the last row's two keys take
     * half the width each. Input stops at two digits, enough for every answer. A leading zero such
     * as "05" still parses to 5.
     */
    private void addNumberPad(LinearLayout root, TextView output, StringBuilder digits) {
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"0", "Borrar"}};
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(this);
            root.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            for (String key : row) {
                Button button = new Button(this);
                button.setText(key);
                button.setOnClickListener(v -> {
                    if ("Borrar".equals(key)) {
                        if (digits.length() > 0) digits.setLength(digits.length() - 1);
                    } else if (digits.length() < 2) {
                        digits.append(key);
                    }
                    // An empty buffer shows the "Resultado" placeholder again.
                    output.setText(digits.length() == 0 ? "Resultado" : digits.toString());
                });
                line.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));
            }
        }
    }

    private void startAlarm() {
        WorkAlarmSound.start(this);
    }

    private void stopAndClose() {
        // Set before finishing, so onDestroy knows the close was confirmed.
        answeredCorrectly = true;
        WorkAlarmSound.stop();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(WorkAlarmNotifier.NOTIFICATION_ID);
        // Removing the task also drops the alarm screen from recent apps.
        finishAndRemoveTask();
    }

    /**
     * super is never called, so back never closes the alarm.
     */
    @Override
    public void onBackPressed() {
        boolean away = "away".equals(getSharedPreferences("work_alerts", MODE_PRIVATE)
                .getString("mode", "off"));
        Toast.makeText(this, away
                ? "Pulsa «He visto el aviso» para detener la alarma"
                : "Resuelve la operación para cerrar la alarma", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // When the activity is recreated, for example on rotation, the sound keeps playing and the
        // new instance's start leaves it as is.
        if (answeredCorrectly) WorkAlarmSound.stop();
        super.onDestroy();
    }
}

/*
 * Records where the car was left: when the configured Bluetooth device disconnects, it reads the
 * freshest last-known phone location and POSTs it as JSON to a stored endpoint with a bearer
 * token. onReceive filters the broadcast and the device, writes a status message to the
 * "parking_native" preferences, and on a disconnect hands off to saveParking on a background
 * thread. Every outcome, including each refusal, is reported only through the "status" preference.
 * The "endpoint", "token" and "bluetooth" values must already be in that same preferences file.
 */
package es.melmeria.asistente;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

public class ParkingBluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                && !BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) return;
        // On API 31 and later, reading the device name needs BLUETOOTH_CONNECT; without it the
        // event is dropped silently and no status is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) return;
        // API 33 added the typed getParcelableExtra overload; older releases only have the untyped
        // one.
        BluetoothDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) return;
        SharedPreferences preferences = context.getSharedPreferences(
                "parking_native", Context.MODE_PRIVATE);
        String configured = preferences.getString("bluetooth", "MI COCHE");
        String name;
        try { name = device.getName(); }
        catch (SecurityException exception) { return; }
        if (name == null) return;
        // Matching is by name only, trimmed and case-insensitive, so " mi coche " matches a stored
        // "MI COCHE"; any other device, or one without a name, leaves the status untouched.
        if (!name.trim().equalsIgnoreCase(configured.trim())) return;
        preferences.edit().putString("status", BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                ? "Coche conectado" : "Coche desconectado; buscando ubicación").apply();
        // Connect events stop after the status update; only a disconnect goes on to record the
        // location.
        if (!BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) return;
        // goAsync keeps the broadcast alive after onReceive returns, so the network call can run
        // off the main thread; finish sits in finally so the result is released even if
        // saveParking throws.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try { saveParking(context, preferences, name); }
            finally { pending.finish(); }
        }, "parking-location").start();
    }

    /**
     * Each failed precondition writes its own status and returns, checked in order: fine location,
     * then background location on API 29 and later, then a non-empty endpoint and token.
     */
    private static void saveParking(Context context, SharedPreferences preferences, String deviceName) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            preferences.edit().putString("status", "Falta permiso de ubicación").apply();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            preferences.edit().putString("status",
                    "Selecciona Permitir siempre para la ubicación").apply();
            return;
        }
        String endpoint = preferences.getString("endpoint", "");
        String token = preferences.getString("token", "");
        if (endpoint.isEmpty() || token.isEmpty()) {
            preferences.edit().putString("status",
                    "Abre Mi Asistente para terminar la configuración").apply();
            return;
        }
        HttpURLConnection connection = null;
        try {
            LocationManager manager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            // Keeps the newest fix across the GPS, network and passive providers by comparing
            // getTime; a provider that throws is skipped, so one unavailable provider does not end
            // the search.
            for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
                try {
                    @SuppressWarnings("MissingPermission")
                    Location candidate = manager.getLastKnownLocation(provider);
                    if (candidate != null && (location == null
                            || candidate.getTime() > location.getTime())) {
                        location = candidate;
                    }
                } catch (Exception ignored) {}
            }
            if (location == null) {
                preferences.edit().putString("status",
                        "No hay una ubicación disponible; activa la ubicación del móvil").apply();
                return;
            }
            // Latitude, longitude and accuracy go in as bare numbers, and parked_at is the current
            // UTC instant in ISO-8601 form from Instant.toString. The device name passes through
            // escape so a quote in it cannot close the JSON string early.
            String payload = "{" +
                    "\"latitude\":" + location.getLatitude() +
                    ",\"longitude\":" + location.getLongitude() +
                    ",\"accuracy\":" + location.getAccuracy() +
                    ",\"device_name\":\"" + escape(deviceName) + "\"" +
                    ",\"parked_at\":\"" + Instant.now().toString() + "\"}";
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(payload.getBytes(StandardCharsets.UTF_8));
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Any 2xx code counts as saved and other codes report a rejection, but last_saved is
            // stamped in both cases; an exception skips it and reports only the exception's class
            // name.
            preferences.edit()
                    .putString("status", responseCode >= 200 && responseCode < 300
                            ? "Ubicación del coche guardada"
                            : "El servidor rechazó la ubicación")
                    .putLong("last_saved", System.currentTimeMillis()).apply();
        } catch (Exception exception) {
            if (connection != null) connection.disconnect();
            preferences.edit().putString("status",
                    "No se pudo guardar la ubicación: " + exception.getClass().getSimpleName())
                    .apply();
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * for each quote would be doubled again. For example, a"b becomes a\"b.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

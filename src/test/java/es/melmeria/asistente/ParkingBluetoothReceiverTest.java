/*
 * Drives the parking receiver with Android's Bluetooth broadcasts and checks the status it leaves
 * for the web app and the location it sends to the backend. Each test serves a parking token of
 * coche-token, grants the three permissions the receiver checks, and sets an endpoint under
 * APP_URL, whose host Host routes to that backend.
 */
package es.melmeria.asistente;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import es.melmeria.asistente.widgets.WidgetDataLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ParkingBluetoothReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * getParkingStatus reads the status key of parking_native, or an empty string if the key is
     * absent.
     */
    private MainActivity.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        Host.serve("{\"credentials\": {\"session_cookie\": \"s=1\", \"widget_token\": \"w\", "
                + "\"parking_token\": \"coche-token\"}}");
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        bridge = Host.bridge();
        // The token matches the served parking_token, and MI COCHE is the Bluetooth name the
        // receiver treats as the car.
        bridge.setParkingSettings(WidgetDataLoader.APP_URL + "api/parking", "coche-token", "MI COCHE");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private void located() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.9864);
        location.setLongitude(-0.0513);
        // The test later reads these same coordinates and this accuracy back from the stored
        // document.
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The car's Bluetooth event as Android broadcasts it; returns the status it leaves. */
    private String car(String action, String name) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(getMainLooper()).idle();
        // The status reads Coche desconectado; buscando ubicación while the lookup and upload run,
        // so waiting for it to change gives the outcome. Any other status, including the empty
        // one, ends the wait at once.
        Host.await(() -> !bridge.getParkingStatus().equals("Coche desconectado; buscando ubicación"));
        return bridge.getParkingStatus();
    }

    private String disconnect() throws Exception {
        return car(BluetoothDevice.ACTION_ACL_DISCONNECTED, "MI COCHE");
    }

    @Test
    public void carDisconnectSavesTheLastKnownLocation() throws Exception {
        located();
        // A name that differs only in case and surrounding spaces still counts as the car, and
        // device_name keeps the name exactly as broadcast.
        assertEquals("Ubicación del coche guardada", car(BluetoothDevice.ACTION_ACL_DISCONNECTED, " mi coche "));
        JSONObject parking = Host.stored().getJSONObject("parking");
        assertEquals(39.9864, parking.getDouble("latitude"), 1e-9);
        assertEquals(-0.0513, parking.getDouble("longitude"), 1e-9);
        assertEquals(8.0, parking.getDouble("accuracy"), 1e-9);
        assertEquals(" mi coche ", parking.getString("device_name"));
    }

    @Test
    public void refusalsAreReportedInTheirOrder() throws Exception {
        // An unknown device leaves the status untouched, so it is still the empty default.
        assertEquals("", car(BluetoothDevice.ACTION_ACL_DISCONNECTED, "OTRO COCHE"));
        assertEquals("Coche conectado", car(BluetoothDevice.ACTION_ACL_CONNECTED, "MI COCHE"));
        // Each later step clears one cause or adds a denial, and the status shows which check
        // fires first. An empty token fails before the server call, and a denied background
        // location is reported ahead of the server's refusal.
        assertEquals("No hay una ubicación disponible; activa la ubicación del móvil", disconnect());
        located();
        bridge.setParkingSettings(WidgetDataLoader.APP_URL + "api/parking", "", "MI COCHE");
        assertEquals("Abre Mi Asistente para terminar la configuración", disconnect());
        bridge.setParkingSettings(WidgetDataLoader.APP_URL + "api/parking", "otro", "MI COCHE");
        assertEquals("El servidor rechazó la ubicación", disconnect());
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("Selecciona Permitir siempre para la ubicación", disconnect());
        // With both location grants now denied, the fine-location message wins, so that check runs
        // first.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Falta permiso de ubicación", disconnect());
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Fine location is still denied, so even a connect event reports the missing location
        // permission.
        assertEquals("Falta permiso de ubicación", car(BluetoothDevice.ACTION_ACL_CONNECTED, "MI COCHE"));
        // None of the refused disconnects reached the backend's parking entry.
        assertFalse(Host.stored().has("parking"));
    }

    @Test
    public void quoteInTheDeviceNameIsEscaped() throws Exception {
        located();
        // The name contains double quotes and a backslash, and it reads back unchanged, so the
        // request body escapes both for JSON.
        bridge.setParkingSettings(WidgetDataLoader.APP_URL + "api/parking", "coche-token", "Coche \"Rojo\" \\2");
        assertEquals("Ubicación del coche guardada", car(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Coche \"Rojo\" \\2"));
        assertEquals("Coche \"Rojo\" \\2", Host.stored().getJSONObject("parking").getString("device_name"));
    }
}

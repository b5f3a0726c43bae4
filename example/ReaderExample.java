/*
 * Drives one full session with a CardReader under Robolectric. It opens a gatt whose callback is a
 * GattCallbackRelay, lets the CardReader lay out the vendor profile on that gatt, and then has
 * GattServiceDiscoverer hand over a client. Each listener starts the next step, so the order is
 * handshake, authentication, an encrypted APDU, then a plain escape command, with each reply
 * printed. The CardReader posts its replies to the main looper, so nothing after the connection
 * arrives until the looper is idled at the end.
 */
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import app.bluetooth.GattCallbackRelay;
import app.bluetooth.GattServiceDiscoverer;
import cardreader.CardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's use of the library: connect, pick the client, turn notifications on, authenticate,
 * then send an APDU and an escape command to the reader stand-in, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    /**
     * Sixteen bytes, the length checkAuthentication requires. The same array goes to the
     * CardReader, so authentication succeeds.
     */
    private static final byte[] MASTER_KEY = "reader-master-16".getBytes();
    private static final byte[] APDU = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
    private static final byte[] ESCAPE = {(byte) 0xE0, 0x00, 0x00, 0x18, 0x00};

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55");
        GattCallbackRelay relay = new GattCallbackRelay();
        relay.setConnectionListener((gatt, status, newState) -> System.out.println("connection state: " + newState));
        // The relay must be the gatt's callback before the CardReader is built. Its constructor
        // takes that callback over and forwards to it, which is why the CardReader object is never
        // kept in a variable.
        BluetoothGatt gatt = device.connectGatt(context, false, relay);
        new CardReader(gatt, CardReader.Profile.VENDOR, MASTER_KEY, true);

        GattServiceDiscoverer discoverer = new GattServiceDiscoverer();
        discoverer.setReadyListener(client -> {
            System.out.println("client chosen: " + client.getClass().getSimpleName());
            client.setErrorListener((c, code) -> {
                System.out.println("notifications: " + code);
                c.checkAuthentication(MASTER_KEY);
            });
            client.setResultListener((c, result) -> {
                System.out.println("authentication: " + result);
                c.sendEncrypted(APDU);
            });
            client.setValueListener((c, data, status) -> {
                System.out.println("APDU reply: " + hex(data) + " status " + status);
                c.sendPlain(ESCAPE);
            });
            client.setReadListener((c, data, status) ->
                    System.out.println("escape reply: " + hex(data) + " status " + status));
            client.startHandshake(true);
        });
        gatt.connect();
        discoverer.connect(gatt, relay);
        // Runs every posted notification, which fires the listener chain above in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02X ", b));
        return text.toString().trim();
    }
}

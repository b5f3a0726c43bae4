/*
 * Gives each test a connected client the way an app gets one: a new gatt with the shared relay as
 * its callback, a CardReader laid over it, then discovery. Every listener the client offers
 * appends a string such as "value:<hex>:<status>" to events, so a test compares a single list.
 * ready and authenticated move the client through the handshake and authentication, assert the one
 * expected event and clear the list. Replies come through the main looper, so tests idle it before
 * reading events.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import cardreader.CardReader;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Joins the library as an app does, against the reader stand-in, and records what the listeners report. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderHarness {

    static final byte[] KEY = "reader-master-16".getBytes();
    static final byte[] APDU = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};

    final List<String> events = new ArrayList<>();
    /**
     * One relay serves all gatts of a test. Each CardReader takes it over as the gatt callback and
     * forwards to it.
     */
    final GattCallbackRelay relay = new GattCallbackRelay();
    BluetoothGatt gatt;
    CardReader reader;
    BaseGattClient client;

    BluetoothGatt newGatt() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55").connectGatt(context, false, relay);
    }

    /**
     * The CardReader must exist before discovery so that its services are found. listen(client)
     * right after relies on the ready listener having set client inside discoverer.connect.
     */
    BaseGattClient connect(CardReader.Profile profile, boolean withCccd) {
        gatt = newGatt();
        reader = new CardReader(gatt, profile, KEY, withCccd);
        GattServiceDiscoverer discoverer = new GattServiceDiscoverer();
        discoverer.setReadyListener(c -> client = c);
        discoverer.connect(gatt, relay);
        listen(client);
        return client;
    }

    BaseGattClient ready(CardReader.Profile profile) {
        connect(profile, true).startHandshake(true);
        idle();
        assertEquals(List.of("error:0"), events);
        events.clear();
        return client;
    }

    BaseGattClient authenticated(CardReader.Profile profile) {
        ready(profile).checkAuthentication(KEY);
        idle();
        assertEquals(List.of("result:0"), events);
        events.clear();
        return client;
    }

    /** The reader's success, retry and locked states reach the state listener as 1, 2 and 255. */
    void assertCardStatesReported() {
        // Flag 4 comes last and leaves the reader locked until another flag is pushed, which the
        // lock tests depend on.
        for (int flag = 2; flag <= 4; flag++)
            reader.pushCardState(flag);
        idle();
        assertEquals(List.of("state:1", "state:2", "state:255"), events);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the shared events list, so a comparison sees every event since the last clear, not
     * only this send's.
     */
    List<String> sent(byte[] apdu, boolean encrypted) {
        if (encrypted)
            client.sendEncrypted(apdu);
        else
            client.sendPlain(apdu);
        idle();
        return events;
    }

    /**
     * Appends 0x90 and a zero byte, the ending the CardReader adds to an APDU reply. For example,
     * {0x01} gives {0x01, 0x90, 0x00}.
     */
    static byte[] withStatus(byte[] apdu) {
        byte[] reply = java.util.Arrays.copyOf(apdu, apdu.length + 2);
        reply[apdu.length] = (byte) 0x90;
        return reply;
    }

    static String hex(byte[] bytes) {
        // Null data prints as "null", which gives events such as "value:null:6".
        if (bytes == null)
            return "null";
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02X", b));
        return text.toString();
    }

    private void listen(BaseGattClient c) {
        c.setErrorListener((x, code) -> events.add("error:" + code));
        c.setResultListener((x, result) -> events.add("result:" + result));
        c.setStateListener((x, state) -> events.add("state:" + state));
        c.setValueListener((x, data, status) -> events.add("value:" + hex(data) + ":" + status));
        c.setReadListener((x, data, status) -> events.add("read:" + hex(data) + ":" + status));
        c.setNotificationListener((x, data, tag) -> events.add("notification:" + hex(data) + ":" + tag));
        c.setCompleteListener((x, result) -> events.add("complete:" + result));
        c.setProgressListener((x, current, last) -> events.add("progress:" + current + ":" + last));
        // Names print as lowercase hex (0x2A24 as "2a24"). A byte-array value prints as hex, and
        // anything else by its toString.
        c.setReadFailureListener((x, name, value, status) -> events.add("readFailed:" + Integer.toHexString(name)
                + ":" + (value instanceof byte[] ? hex((byte[]) value) : value) + ":" + status));
        // Any client that is not an ApduGattClient is cast to SecureGattApdu. A client class that
        // is neither would therefore throw ClassCastException here.
        if (c instanceof ApduGattClient) {
            ((ApduGattClient) c).setStatusListener((x, value) -> events.add("status:" + value));
            ((ApduGattClient) c).setBatteryListener((x, value, error) -> events.add("battery:" + value + ":" + error));
        } else {
            ((SecureGattApdu) c).setStatusListener((x, value) -> events.add("status:" + value));
            ((SecureGattApdu) c).setDataListener((x, value, error) -> events.add("data:" + value + ":" + error));
        }
    }
}

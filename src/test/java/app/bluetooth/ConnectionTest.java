/*
 * Checks the connection stage through ReaderHarness: which client class discovery yields for each
 * profile, a null client when no profile matches, and the argument checks of connect. It also
 * covers connection events passed through the relay, the notification handshake with its result
 * codes, and refused sends while notifications are off. Listener output is compared as the
 * harness's event strings.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import cardreader.CardReader;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** Discovery, connection state, notifications, and sends before they are on. */
public class ConnectionTest extends ReaderHarness {

    @Test
    public void discoveryPicksTheClientOfEachProfile() {
        assertEquals(ApduGattClient.class, connect(CardReader.Profile.VENDOR, true).getClass());
        assertEquals(ServiceVariantClient.class, connect(CardReader.Profile.VARIANT, true).getClass());
        assertEquals(SecureGattApdu.class, connect(CardReader.Profile.SECURE, true).getClass());
    }

    @Test
    public void deviceMatchingNoProfileIsReadyWithNull() {
        BluetoothGatt other = newGatt();
        // A single service with a random UUID matches none of the profile layouts. The ready
        // listener is still called, once, with null, and already inside connect, since the looper
        // is never idled.
        shadowOf(other).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
        List<BaseGattClient> ready = new ArrayList<>();
        GattServiceDiscoverer discoverer = new GattServiceDiscoverer();
        discoverer.setReadyListener(ready::add);
        discoverer.connect(other, relay);
        assertEquals(Arrays.asList((BaseGattClient) null), ready);
    }

    @Test
    public void connectRefusesNullGattOrCallback() {
        GattServiceDiscoverer discoverer = new GattServiceDiscoverer();
        assertThrows(IllegalArgumentException.class, () -> discoverer.connect(null, relay));
        assertThrows(IllegalArgumentException.class, () -> discoverer.connect(newGatt(), null));
    }

    @Test
    public void relayReportsConnectAndDisconnect() {
        connect(CardReader.Profile.VENDOR, true);
        // Set after discovery, so only the two calls below are recorded. 2 and 0 are the
        // platform's connected and disconnected states, and the middle 0 is the success status.
        relay.setConnectionListener((g, status, newState) -> events.add(g + ":" + status + ":" + newState));
        gatt.connect();
        gatt.disconnect();
        assertEquals(List.of(gatt + ":0:2", gatt + ":0:0"), events);
    }

    @Test
    public void handshakeWritesEachCccdThenReportsZero() {
        // Checked without idling, so the code 0 arrives inside startHandshake. The secure profile
        // has three notify characteristics (status, notify and value), each given the descriptor,
        // hence three written descriptors.
        connect(CardReader.Profile.SECURE, true).startHandshake(true);
        assertEquals(List.of("error:0"), events);
        int written = 0;
        for (BluetoothGattService service : gatt.getServices())
            for (var characteristic : service.getCharacteristics())
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
                    written++;
                }
        assertEquals(3, written);
    }

    @Test
    public void handshakeAskedForTheStateItIsInStillRunsLater() {
        for (CardReader.Profile profile : new CardReader.Profile[] {CardReader.Profile.VENDOR, CardReader.Profile.SECURE}) {
            events.clear();
            // startHandshake(false) on a client whose notifications are already off returns false.
            // A later startHandshake(true) must still run and report 0, for both the vendor and
            // the secure client.
            assertFalse(connect(profile, true).startHandshake(false));
            client.startHandshake(true);
            idle();
            assertEquals(List.of("error:0"), events);
        }
    }

    @Test
    public void missingCccdOrRefusedNotificationIsAnError() {
        // Without descriptors, the vendor profile's two notify characteristics give two 1000
        // codes. With descriptors but notifications refused, they give two 1003 codes, and sends
        // stay refused.
        connect(CardReader.Profile.VENDOR, false).startHandshake(true);
        assertEquals(List.of("error:1000", "error:1000"), events);
        events.clear();
        connect(CardReader.Profile.VENDOR, true);
        reader.refuseNotifications();
        client.startHandshake(true);
        assertEquals(List.of("error:1003", "error:1003"), events);
        assertFalse(client.sendEncrypted(APDU));
    }

    @Test
    public void sendsBeforeNotificationsAreOnAreRefused() {
        connect(CardReader.Profile.VENDOR, true);
        assertFalse(client.sendEncrypted(APDU));
        assertFalse(client.sendPlain(APDU));
        connect(CardReader.Profile.SECURE, true);
        assertFalse(client.sendEncrypted(APDU));
        assertFalse(client.sendPlain(APDU));
        // The secure client also refuses authentication before the handshake, and idling shows
        // that no reply was produced by any of these calls.
        assertFalse(client.checkAuthentication(KEY));
        idle();
        assertEquals(List.of(), events);
    }
}

/*
 * Exercises the secure profile against the CardReader. It covers key checks, plain frames before
 * authentication and session-key frames after, and the dropping of an encrypted frame that is no
 * whole block. It also covers waiting for write acknowledgements, the reader's own frames, card
 * state and lock, and the status and read characteristics.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import cardreader.CardReader;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The secure profile. */
public class SecureProfileTest extends ReaderHarness {

    /**
     * Any bytes will do. The CardReader echoes escape data, so the read listener gets them back
     * unchanged.
     */
    private static final byte[] ESCAPE = {0x01, 0x02, 0x03};

    @Test
    public void wrongMasterKeyGivesEight() {
        ready(CardReader.Profile.SECURE).checkAuthentication("another-key-0016".getBytes());
        idle();
        assertEquals(List.of("result:8"), events);
        assertThrows(IllegalArgumentException.class, () -> client.checkAuthentication(null));
        assertThrows(IllegalArgumentException.class, () -> client.checkAuthentication(new byte[17]));
    }

    @Test
    public void plainFramesBeforeAuthentication() {
        ready(CardReader.Profile.SECURE);
        // sent returns the whole list, so the next assertion also holds this APDU's reply.
        sent(APDU, true);
        assertEquals(List.of("value:" + hex(withStatus(APDU)) + ":0", "read:" + hex(ESCAPE) + ":0"), sent(ESCAPE, false));
    }

    @Test
    public void framesAreWrappedOnceAuthenticated() {
        authenticated(CardReader.Profile.SECURE);
        // Fifty bytes make a 56-byte reply frame. It is padded to 64 bytes for encryption and
        // wrapped into a 68-byte frame, which arrives as notifications of 20, 20, 20 and 8 bytes
        // that must be reassembled.
        byte[] apdu = new byte[50];
        apdu[1] = (byte) 0xB0;
        sent(apdu, true);
        assertEquals(List.of("value:" + hex(withStatus(apdu)) + ":0", "read:" + hex(ESCAPE) + ":0"), sent(ESCAPE, false));
    }

    @Test
    public void encryptedFrameThatIsNoWholeBlockIsDropped() {
        authenticated(CardReader.Profile.SECURE);
        // Five bytes are not a multiple of 16, so the client drops the frame without an event, and
        // the next APDU still gets its reply.
        reader.pushUnwrappedFrame(0x22, new byte[] {1, 2, 3, 4, 5});
        idle();
        assertEquals(List.of("value:" + hex(withStatus(APDU)) + ":0"), sent(APDU, true));
    }

    @Test
    public void apduSentWhileAChunkIsInFlightWaitsForItsAcknowledgement() {
        ready(CardReader.Profile.SECURE);
        // As Android's stack does: each write is acknowledged later, and another write is refused until then.
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattCallback readerSide = shadow.getGattCallback();
        Handler handler = new Handler(Looper.getMainLooper());
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The value is copied because the next write may change the characteristic before
                // the posted acknowledgement runs. It is put back so the CardReader sees the chunk
                // that was actually written.
                byte[] chunk = c.getValue().clone();
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                handler.post(() -> {
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    c.setValue(chunk);
                    readerSide.onCharacteristicWrite(g, c, status);
                });
            }
        });
        byte[] first = new byte[40], second = new byte[40];
        second[1] = (byte) 0xB0;
        // No idle here, so the first APDU is still awaiting acknowledgement when the second is
        // sent. The second must wait for it rather than hit the busy result.
        client.sendEncrypted(first);
        assertEquals(List.of("value:" + hex(withStatus(first)) + ":0", "value:" + hex(withStatus(second)) + ":0"),
                sent(second, true));
    }

    @Test
    public void readerFramesReachTheirListeners() {
        authenticated(CardReader.Profile.SECURE);
        // Sent wrapped under the session key. Commands 0x12, 0x93 and 0x14 reach the notification,
        // complete and progress listeners.
        reader.pushFrame(0x12, new byte[] {0x0A, 0x0B});
        reader.pushFrame(0x93, new byte[] {5});
        reader.pushFrame(0x14, new byte[] {3});
        idle();
        assertEquals(List.of("notification:0A0B:0", "complete:5", "progress:3:0"), events);
    }

    @Test
    public void cardStateAndLock() {
        ready(CardReader.Profile.SECURE);
        assertCardStatesReported();
        // The last state pushed locks the reader. The client refuses the APDU, and the escape
        // still goes out but comes back with no data and status 4.
        assertFalse(client.sendEncrypted(APDU));
        events.clear();
        assertEquals(List.of("read:null:4"), sent(ESCAPE, false));
        reader.pushCardState(2);
        idle();
        assertTrue(client.sendEncrypted(APDU));
    }

    @Test
    public void statusByteAndReads() {
        ready(CardReader.Profile.SECURE);
        reader.pushStatus(7);
        idle();
        // Reads are delivered without idling. 0x2A19 reaches the data listener, while the text and
        // the all-0xFF serial reach the read-failure listener.
        reader.answerRead(0x2A19, new byte[] {9});
        reader.answerRead(0x2A24, "AB".getBytes());
        byte[] noSerial = new byte[10];
        Arrays.fill(noSerial, (byte) 0xFF);
        reader.answerRead(0x2A25, noSerial);
        assertEquals(List.of("status:7", "data:9:0", "readFailed:2a24:AB:0", "readFailed:2a25:No SN assigned:0"), events);
    }
}

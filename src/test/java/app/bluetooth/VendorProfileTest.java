/*
 * Exercises the vendor profile and the variant one, which sends the same frames. It covers
 * authentication with right and wrong keys, key-length checks, chunked and chained APDUs, and
 * escape replies. It also covers card state and the reader's error frame, status, battery and
 * device-information reads, and retries of failed writes.
 */
package app.bluetooth;

import cardreader.CardReader;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vendor profile, and the variant that runs the same frames. */
public class VendorProfileTest extends ReaderHarness {

    @Test
    public void authenticatedApduIsEncryptedBothWays() {
        authenticated(CardReader.Profile.VENDOR);
        assertEquals(List.of("value:" + hex(withStatus(APDU)) + ":0"), sent(APDU, true));
    }

    @Test
    public void variantProfileAuthenticatesAndSendsTheSameFrames() {
        authenticated(CardReader.Profile.VARIANT);
        // sendPlain takes the CardReader's escape path, which echoes data it does not recognise,
        // so the read listener gets the APDU bytes back.
        assertEquals(List.of("read:" + hex(APDU) + ":0"), sent(APDU, false));
    }

    @Test
    public void wrongMasterKeyGivesEight() {
        ready(CardReader.Profile.VENDOR).checkAuthentication("another-key-0016".getBytes());
        idle();
        assertEquals(List.of("result:8"), events);
    }

    @Test
    public void authenticationRefusedBeforeNotificationsRunsOnceTheyAreOn() {
        connect(CardReader.Profile.VENDOR, true);
        assertFalse(client.checkAuthentication(KEY));
        client.startHandshake(true);
        idle();
        events.clear();
        assertTrue(client.checkAuthentication(KEY));
        idle();
        assertEquals(List.of("result:0"), events);
    }

    @Test
    public void masterKeyMustBeSixteenBytes() {
        ready(CardReader.Profile.VENDOR);
        assertThrows(IllegalArgumentException.class, () -> client.checkAuthentication(null));
        assertThrows(IllegalArgumentException.class, () -> client.checkAuthentication(new byte[15]));
    }

    @Test
    public void apduIsWrittenInChunksAndItsReplyReassembled() {
        ready(CardReader.Profile.VENDOR);
        // Seven header bytes, forty data bytes and five outer bytes make a 52-byte frame. It is
        // written as 20, 20 and 12 bytes, hence three writes with 12 bytes last.
        byte[] apdu = new byte[40];
        apdu[1] = (byte) 0xB0;
        assertEquals(List.of("value:" + hex(withStatus(apdu)) + ":0"), sent(apdu, true));
        assertEquals(3, reader.writes());
        assertEquals(12, shadowOf(gatt).getLatestWrittenBytes().length);
    }

    @Test
    public void longApduAndLongReplyAreChained() {
        ready(CardReader.Profile.VENDOR);
        // 600 bytes exceed the reader's 256-byte limit, so the client must chain. The 602-byte
        // reply comes back as 256, 256 and 90 bytes, with each further part requested.
        byte[] apdu = new byte[600];
        for (int i = 0; i < apdu.length; i++)
            apdu[i] = (byte) i;
        assertEquals(List.of("value:" + hex(withStatus(apdu)) + ":0"), sent(apdu, true));
    }

    @Test
    public void emptyOrNullCommandsAreRefused() {
        ready(CardReader.Profile.VENDOR);
        assertThrows(IllegalArgumentException.class, () -> client.sendEncrypted(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> client.sendEncrypted(null));
        assertThrows(IllegalArgumentException.class, () -> client.sendPlain(new byte[0]));
    }

    @Test
    public void escapeReplyGoesToTheReadListener() {
        ready(CardReader.Profile.VENDOR);
        byte[] escape = {(byte) 0xE0, 0x00, 0x00, 0x18, 0x00};
        assertEquals(List.of("read:" + hex(escape) + ":0"), sent(escape, false));
    }

    @Test
    public void cardStateFramesAndTheReaderErrorFrame() {
        ready(CardReader.Profile.VENDOR);
        assertCardStatesReported();
        events.clear();
        // The locked reader answers with an error frame carrying status 4, which reaches the value
        // listener as null data and status 6.
        assertEquals(List.of("value:null:6"), sent(APDU, true));
    }

    @Test
    public void statusByteBatteryAndDeviceInfoReads() {
        ready(CardReader.Profile.VENDOR);
        // 0x5A prints as 90. The battery is reported as 77, and the other two reads reach the
        // read-failure listener.
        reader.pushStatus(0x5A);
        idle();
        assertTrue(reader.answerRead(0x2A19, new byte[] {77}));
        reader.answerRead(0x2A23, new byte[] {1, 2});
        reader.answerRead(0x2A29, "Maker".getBytes());
        assertEquals(List.of("status:90", "battery:77:0", "readFailed:2a23:0102:0", "readFailed:2a29:Maker:0"), events);
    }

    @Test
    public void failedWriteIsRetriedFiveTimesThenSkipped() {
        ready(CardReader.Profile.VENDOR);
        // A 7-byte APDU makes a 19-byte frame, which is one write. After five failures it is still
        // delivered, while six failures leave no event. The failure count is then used up, so the
        // next send is answered.
        reader.failWrites(5);
        assertEquals(List.of("value:" + hex(withStatus(APDU)) + ":0"), sent(APDU, true));
        events.clear();
        reader.failWrites(6);
        assertEquals(List.of(), sent(APDU, true));
        assertEquals(List.of("value:" + hex(withStatus(APDU)) + ":0"), sent(APDU, true));
    }
}

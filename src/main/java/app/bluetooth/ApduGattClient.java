/*
 * Implements a GATT client for a card reader that exchanges framed commands over a vendor write
 * characteristic and a notify characteristic, and also reads battery and device-information
 * characteristics. Outgoing commands are built by buildFrame, wrapped by encodeApdu (AES-encrypted
 * once authenticated), and queued as batch writes by sendFrame. Incoming notifications pass
 * through handleRawPacket, reassemble and handleReceived, which check, optionally decrypt and
 * parse them. handleReceived then routes each reply by the command of the oldest matching entry in
 * pendingBytePairs. checkAuthentication must succeed, through a two-reply handshake in
 * handleAuthReply, before traffic is encrypted, and long APDUs are split across several frames by
 * a small state machine in processResponse.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * GATT client for a Bluetooth APDU card reader. It performs the AES handshake
 * with the reader, frames (and, once authenticated, encrypts) APDU and escape
 * commands, and reassembles and dispatches the reader's responses.
 */
public class ApduGattClient extends BaseGattClient {

    // Device Information Service
    static final UUID DEVICE_INFO_SERVICE =
            UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    // SystemID
    static final UUID SYSTEM_ID_CHAR = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    // ModelNumberString
    static final UUID MODEL_NUMBER_CHAR =
            UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    // SerialNumberString
    static final UUID SERIAL_NUMBER_CHAR =
            UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");

    // FirmwareRevisionString
    static final UUID FIRMWARE_REV_CHAR =
            UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    // HardwareRevisionString
    static final UUID HARDWARE_REV_CHAR =
            UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    // ManufacturerNameString
    static final UUID MANUFACTURER_NAME_CHAR =
            UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");

    // Battery Service
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    // BatteryLevel
    static final UUID BATTERY_LEVEL_CHAR = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    // Vendor defined service and its characteristics
    private static UUID VENDOR_SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    /**
     * Commands are written here; replies arrive as notifications on VENDOR_NOTIFY_CHAR, which is
     * also set as indicateUuid.
     */
    private static UUID VENDOR_WRITE_CHAR = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static UUID VENDOR_NOTIFY_CHAR = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

    /**
     * In each row the service UUID comes first, followed by its characteristics; the table is
     * handed to the base class through serviceUuidGroups.
     */
    private static final UUID[][] SERVICE_UUID_GROUPS = {
            // Device information
            {
                    DEVICE_INFO_SERVICE, SYSTEM_ID_CHAR, MODEL_NUMBER_CHAR,
                    SERIAL_NUMBER_CHAR, FIRMWARE_REV_CHAR, HARDWARE_REV_CHAR,
                    MANUFACTURER_NAME_CHAR
            },

            // Battery status
            {BATTERY_SERVICE, BATTERY_LEVEL_CHAR},

            // Vendor defined service
            {VENDOR_SERVICE, VENDOR_NOTIFY_CHAR, VENDOR_WRITE_CHAR}
    };

    // For handshaking
    private static final byte[] KEY_QUERY_CMD = {(byte) 0xe0, (byte) 0x00, (byte) 0x00, 'E', (byte) 0x00};
    /**
     * Only bytes 0 and 3 of this array are compared against incoming replies, so the reply is
     * recognised by its first byte and the 'E' marker.
     */
    private static final byte[] KEY_QUERY_REPLY_CMD = {
            (byte) 0xe1, (byte) 0x00, (byte) 0x00, 'E', (byte) 0x00};
    /**
     * Prefix of the 37-byte handshake answer built in sendAuthResponse; 32 bytes of AES output
     * follow it.
     */
    private static final byte[] AUTH_CMD_HEADER = {(byte) 0xe0, (byte) 0x00, (byte) 0x00, 'F', (byte) 0x00};
    /**
     * handleAuthReply checks only index 3 ('F') of this header, after byte 0 has already matched
     * the shared first byte of KEY_QUERY_REPLY_CMD.
     */
    private static final byte[] AUTH_REPLY_HEADER = {(byte) 0xe1, (byte) 0x00, (byte) 0x00, 'F'};

    /**
     * Current TransferState value; processResponse reads it when an encrypted-command reply
     * (command 111) comes back.
     */
    private int state;
    /**
     * Copy of the APDU being sent in chunks, so later chunks still read the original bytes even if
     * the caller changes its array.
     */
    private byte[] pendingApdu;
    /**
     * Bytes of pendingApdu not yet sent; offset is the index of the next byte to send.
     */
    private int remainingBytes;
    private int offset;
    /**
     * Sequence byte stamped into each frame and its BytePair; reset sets it to -1 so the first
     * frame uses 0, and past 127 it wraps to -128 under byte arithmetic.
     */
    private byte frameCounter;
    /**
     * Accumulates response data across SEND_FINAL replies until the reader signals completion with
     * flag 0 or 2.
     */
    private ByteArrayOutputStream responseBuffer;

    // Reassembly of fragmented notifications
    private ByteArrayOutputStream receiveBuffer;
    /**
     * Number of further notifications still expected for the current message; 0 means the next
     * notification starts a new message.
     */
    private int expectedFrames;
    /**
     * Expected size of the final notification of a message, between 1 and 20 bytes.
     */
    private int lastBlockLength;

    private BatteryListener batteryListener;
    private StatusListener statusListener;

    /**
     * States of a (possibly chained) APDU transfer.
     */
    static final class TransferState {
        /**
         * Plain int constants rather than an enum, so the switch in processResponse works on the
         * int state field.
         */
        public static final int IDLE = 1;
        public static final int SEND_CHAINED = 2;
        public static final int SEND_FINAL = 3;

        /**
         * getValues returns a clone, so callers cannot change this shared array.
         */
        private static final int[] STATES = new int[]{IDLE, SEND_CHAINED, SEND_FINAL};

        public static int[] getValues() {
            return STATES.clone();
        }

        protected TransferState() {
        }
    }

    /**
     * Called from onCharacteristicReadResult with the first byte of the Battery Level value read
     * as unsigned, so the range is 0 to 255.
     */
    public interface BatteryListener {
        /**
         * Invoked when a battery level info is received.
         */
        void onBatteryLevel(BaseGattClient client, int value, int errorCode);
    }

    /**
     * Called from onStatusByte, which the base class invokes.
     */
    public interface StatusListener {
        /**
         * Invoked when a status byte is received.
         */
        void onStatus(BaseGattClient client, int value);
    }

    /**
     * Both constructors set the same UUIDs and buffers. reset runs last, so frameCounter starts at
     * -1 and stale queues are cleared where they exist.
     */
    public ApduGattClient() {
        serviceUuidGroups = SERVICE_UUID_GROUPS;
        // statusCharacteristic is this Battery Level characteristic
        statusUuid = BATTERY_LEVEL_CHAR;
        // Marks the vendor notify characteristic; discoverCharacteristics assigns the same value
        // again once the service is found.
        indicateUuid = VENDOR_NOTIFY_CHAR;

        // initializes member variables
        receiveBuffer = new ByteArrayOutputStream();
        state = TransferState.IDLE;
        responseBuffer = new ByteArrayOutputStream();
        reset();
    }

    /**
     * Package-private constructor that takes an existing BluetoothGatt and its discovered
     * services, then applies the same setup as the public one.
     */
    ApduGattClient(BluetoothGatt btGatt, List<BluetoothGattService> availableServices) {
        super(btGatt, availableServices);

        serviceUuidGroups = SERVICE_UUID_GROUPS;
        // statusCharacteristic is this Battery Level characteristic
        statusUuid = BATTERY_LEVEL_CHAR;
        indicateUuid = VENDOR_NOTIFY_CHAR;

        // initializes member variables
        receiveBuffer = new ByteArrayOutputStream();
        state = TransferState.IDLE;
        responseBuffer = new ByteArrayOutputStream();
        reset();
    }

    /**
     * Validates and stores the 16-byte master key, then starts the handshake with a key query. A
     * null key or a length other than 16 throws. It returns false when a handshake is already
     * running (authStep not 0) or when the query could not be sent, for example because the client
     * is not ready. The handshake result is reported later through resultListener, not through
     * this return value.
     */
    @Override
    public boolean checkAuthentication(byte[] key) {
        if (key == null) {
            throw new IllegalArgumentException("The master key is null.");
        } else if (key.length != 16) {
            throw new IllegalArgumentException("The master key length is not equal to 16.");
        } else {
            // Refuse while a handshake is already in progress.
            synchronized (this) {
                if (authStep != 0) {
                    return false;
                }
            }

            // The key is copied into masterKey rather than kept by reference, so later changes to
            // the caller's array do not affect the handshake.
            System.arraycopy(key, 0, masterKey, 0, 16);
            return sendKeyQuery();
        }
    }

    /**
     * Queues an enable-notifications operation for every characteristic in notifyCharacteristics.
     * It returns true immediately if enabling is already pending, and false if ready already
     * equals the requested flag or there is no GATT connection. Each queued operation passes true
     * regardless of isNotifyEnabled.
     */
    @Override
    public boolean startHandshake(boolean isNotifyEnabled) {
        // Now, the handshaking is in process.
        if (notifyPending) {
            return true;
        }

        if (ready == isNotifyEnabled) {
            return false;
        }

        // reset runs before the gatt null check, so pending requests and queued operations are
        // dropped even when the call then fails.
        reset();
        descriptorIndex = 0;
        if (null == gatt) {
            return false;
        }

        notifyPending = true;
        int count = 0;
        for (BluetoothGattCharacteristic c : notifyCharacteristics) {
            GattOperation op =
                    new GattOperation(GattOperation.GATT_ENABLE_NOTIFICATIONS, c, true);
            operationQueue.add(op);
            ++count;
        }
        processQueue();

        return (count == notifyCharacteristics.size());
    }

    /**
     * Sends an APDU as command 111, split into chunks of at most 256 bytes. Whether the bytes are
     * actually encrypted depends on authenticated when sendFrame runs, as it does for sendPlain.
     * Example: a 600-byte APDU sends 256 bytes with p3=1 here, then 256 with p3=3 and finally 88
     * with p3=2 from processResponse. Each later chunk waits for a reply flag of 16.
     */
    @Override
    public boolean sendEncrypted(byte[] apdu) {
        if (apdu == null) {
            throw new IllegalArgumentException("The APDU is null.");
        } else if (apdu.length == 0) {
            throw new IllegalArgumentException("The APDU length is equal to zero.");
        }

        if (!ready) {
            return false;
        }

        // A BytePair is queued for each frame so that matchesPendingRequest can pair the reply's
        // sequence byte with this command.
        ++frameCounter;
        BytePair bp = new BytePair((byte) 111, (byte) -128, frameCounter);
        pendingBytePairs.add(bp);

        pendingApdu = apdu.clone();
        remainingBytes = apdu.length;
        offset = 0;
        // Clears output left over from any previous transfer before this one starts collecting
        // response data.
        responseBuffer.reset();
        byte lastByte = 0;
        int blockLength = remainingBytes;
        if (blockLength > 256) {
            state = TransferState.SEND_CHAINED;
            lastByte = 1;
            blockLength = 256;
        } else {
            state = TransferState.SEND_FINAL;
        }
        boolean result =
                sendFrame(buildFrame((byte) 111, (byte) 0x00, frameCounter, lastByte,
                        apdu, 0, blockLength));
        // remainingBytes and offset are updated even if sendFrame failed, so the state machine
        // assumes the first chunk went out.
        remainingBytes -= blockLength;
        offset += blockLength;

        return result;
    }

    /**
     * Sends a command of type 107 as a single frame without chunking, and is also used for the
     * handshake messages. It fails with false while the client is not ready. Its reply is routed
     * to handleAuthReply.
     */
    @Override
    public boolean sendPlain(byte[] apdu) {
        if (apdu == null) {
            throw new IllegalArgumentException("The escape command is null.");
        } else if (apdu.length == 0) {
            throw new IllegalArgumentException(
                    "The escape command length is equal to zero.");
        }

        if (!ready) {
            return false;
        }

        ++frameCounter;
        BytePair bp = new BytePair((byte) 107, (byte) -125, frameCounter);
        pendingBytePairs.add(bp);

        // Escape command from the application
        return sendFrame(
                buildCommand((byte) 107, (byte) 0x00,
                        frameCounter, (byte) 0x00, apdu));
    }

    /**
     * Advances the chunked-transfer state machine after a successful reply to command 111, using
     * the reply's flag byte as status. It returns a Result whose data is set only when the full
     * response is complete, and whose status is 1007 when the reader reports an unexpected flag.
     * In every other case it sends the next frame and returns an empty Result.
     */
    private Result processResponse(byte[] response, byte status) {
        Result r = new Result();
        switch (state) {
            case TransferState.SEND_CHAINED: {
                // Flag 16 means the reader accepted the chunk and wants the next one; anything
                // else aborts the transfer.
                if (status != 16) {
                    r.status = 1007;
                    state = TransferState.IDLE;
                    break;
                }
                ++frameCounter;
                BytePair bp =
                        new BytePair((byte) 111,
                                (byte) -128, frameCounter);
                pendingBytePairs.add(bp);

                int blockLength = remainingBytes;
                // p3 is 3 for a middle chunk and 2 for the last one; only the last chunk moves the
                // state to SEND_FINAL.
                byte lastByte = 2;
                if (blockLength > 256) {
                    blockLength = 256;
                    lastByte = 3;
                } else {
                    state = TransferState.SEND_FINAL;
                }
                sendFrame(buildFrame((byte) 111, (byte) 0x00, frameCounter,
                        lastByte, pendingApdu, offset, blockLength));
                remainingBytes -= blockLength;
                offset += blockLength;
                break;
            }
            case TransferState.SEND_FINAL: {
                // Data from each SEND_FINAL reply is appended, so a response delivered in several
                // parts comes out as one array.
                if (response != null && response.length > 0) {
                    try {
                        responseBuffer.write(response);
                    } catch (IOException e) {
                        // discarded
                    }
                }

                switch (status) {
                    case 0:
                    case 2: {
                        r.data = responseBuffer.toByteArray();
                        state = TransferState.IDLE;
                        break;
                    }
                    case 1:
                    case 3:
                    case 16: {
                        // More output is pending: request the next part.
                        ++frameCounter;
                        BytePair bp =
                                new BytePair((byte) 111,
                                        (byte) -128, frameCounter);
                        pendingBytePairs.add(bp);
                        // Requests the next part of the response with p3=0x10 and no data, which
                        // gives a 7-byte frame.
                        sendFrame(buildFrame((byte) 111,
                                (byte) 0x00, frameCounter, (byte) 0x10, null, 0, 0));
                        break;
                    }
                    default: {
                        r.status = 1007;
                        state = TransferState.IDLE;
                        break;
                    }
                }
                break;
            }
            case TransferState.IDLE:
            default: {
                break;
            }
        }

        return r;
    }

    /**
     * Builds a single frame over the whole data array; p1 and p3 are sent as 0x00 whatever values
     * are passed in.
     */
    private byte[] buildCommand(byte ins, byte p1, byte p2, byte p3, byte[] data) {
        int len = data == null ? 0 : data.length;
        return buildFrame(ins, (byte) 0x00, p2, (byte) 0x00, data, 0, len);
    }

    /**
     * Builds a 7-byte header followed by len bytes of data taken from offset. The header holds the
     * instruction, a big-endian 16-bit length, p1, p2, p3 and a check byte. The check byte XORs
     * the header checksum with the checksum of the payload. Example: 3 data bytes give a 10-byte
     * frame with frame[1]=0 and frame[2]=3. A null data array still writes len into the length
     * bytes but appends nothing.
     */
    private byte[] buildFrame(byte ins, byte p1, byte p2, byte p3, byte[] data, int offset, int len) {
        byte[] frame = new byte[7 + ((data == null || len <= 0) ? 0 : len)];

        frame[0] = ins;
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        frame[3] = p1;
        frame[4] = p2;
        frame[5] = p3;
        frame[6] = xorChecksum(frame, 0, 6);
        if (data != null && len > 0) {
            frame[6] ^= xorChecksum(data, offset, len);
            System.arraycopy(data, offset, frame, 7, len);
        }

        return frame;
    }

    /**
     * Wraps a frame as [5][lenHi][lenLo][payload][checksum][10], returning null for empty input or
     * a cipher failure. When encrypting, the frame is padded with 0xFF bytes to a multiple of 16
     * and encrypted with AES-CBC under sessionKey with an all-zero IV. Example: a 10-byte frame
     * becomes 16 bytes, and the output is 21 bytes long with length bytes 0x00 and 0x10.
     */
    private byte[] encodeApdu(byte[] apdu, boolean encrypt) {
        if (null == apdu || apdu.length <= 0) {
            return null;
        }

        int len = apdu.length;
        if (encrypt) {
            try {
                // If the raw data is not block-length alignment, add padding to the last element.
                int remainder = apdu.length % 16;
                if (remainder != 0) {
                    len += (16 - remainder);
                    byte[] tmp = new byte[len];
                    Arrays.fill(tmp, (byte) -1);
                    System.arraycopy(apdu, 0, tmp, 0, apdu.length);
                    apdu = tmp;
                }

                // encrypt
                SecretKeySpec aesKey = new SecretKeySpec(sessionKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, aesKey,
                        new IvParameterSpec(new byte[16]));
                apdu = cipher.doFinal(apdu);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return null;
            }
        }

        // len is the padded length in the encrypting case, which equals the ciphertext length
        // because NoPadding leaves the size unchanged.
        int frameLen = len + 5;
        byte[] encodedData = new byte[frameLen];
        encodedData[0] = 5;
        encodedData[1] = (byte) (len >> 8);
        encodedData[2] = (byte) len;
        System.arraycopy(apdu, 0, encodedData, 3, apdu.length);
        // The checksum covers indices 1 through apdu.length+2, that is, the two length bytes and
        // the payload.
        encodedData[frameLen - 2] = (byte) checksum(
                encodedData, 1, apdu.length + 2);
        encodedData[frameLen - 1] = 10;

        return encodedData;
    }

    /**
     * XORs data[1] through data[len] inclusive; every caller here passes offset 1 so the range
     * starts right after the leading byte.
     */
    private static byte checksum(byte[] data, int offset, int len) {
        byte result = 0;
        for (int i = 1; i < len + 1; i++) {
            result ^= data[i];
        }
        return result;
    }

    /**
     * Decrypts the encrypted data using the specified key.
     *
     * @param key           Secret key
     * @param encryptedData Encrypted data
     * @return Decrypted data
     */
    private static byte[] aesDecrypt(byte[] key,
                                    byte[] encryptedData) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // decrypt
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        // NoPadding means the input length must be a multiple of 16, or doFinal throws
        // IllegalBlockSizeException; each call starts from an all-zero IV, so the same input
        // always gives the same output.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey,
                new IvParameterSpec(new byte[16]));
        return cipher.doFinal(encryptedData);
    }

    /**
     * Process the received data.
     *
     * @param data Input data
     * @return true: a whole frame was received, false: incomplete
     */
    private boolean handleReceived(byte[] data) {
        // Notifications are collected until reassemble reports a complete message; until then
        // nothing is parsed.
        if (!reassemble(data)) {
            return false;
        }
        // finishOperation is called once a full message is in, before it is checked, so even a
        // malformed reply ends the current operation.
        finishOperation();
        byte[] wholeData = receiveBuffer.toByteArray();

        // An outer frame has at least one leading byte, two length bytes, a payload, a checksum
        // and a trailer. The checksum over bytes 1 through length-3 must match the second-to-last
        // byte. Malformed frames are dropped but still return true.
        boolean wellFormed = (wholeData != null && wholeData.length > 5) && // 1 + 2 + ? + 1 + 1
                (xorChecksum(wholeData, 1, (wholeData.length - 3)) ==
                        wholeData[wholeData.length - 2]);
        if (!wellFormed) {
            return true;
        }

        byte[] content;
        // Payload length excludes the 3 leading bytes and the 2 trailing ones; after
        // authentication it is decrypted with sessionKey, so it must be a multiple of 16.
        int len = wholeData.length - 5;
        if (authenticated) {
            byte[] tmp = new byte[len];
            System.arraycopy(wholeData, 3, tmp, 0, len);
            try {
                content = aesDecrypt(sessionKey, tmp);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return true;
            }
        } else {
            content = new byte[len];
            System.arraycopy(wholeData, 3, content, 0, len);
        }

        // The inner frame needs its full 7-byte header: type, two length bytes, an unused byte,
        // the sequence byte, a flag and a check byte.
        if (content == null || content.length < 7) {
            return true;
        }

        int valueLen = ((content[1] & 0xFF) << 8) + (content[2] & 0xFF);
        byte headerNum = content[0];
        byte headerFlag = content[5];
        int status = 0;
        int stateCode = 0;
        // stateCode is derived from type and flag for state and progress reporting. 0x50 maps flag
        // 2 to 1 and flag 3 to 2, 0x52 always gives 255, and 0x81 maps flags 0, 1 and 2 to 3, 2
        // and 1. Any other combination leaves 0.
        switch (headerNum) {
            case 0x50: {
                if (headerFlag == (byte) 0x02) {
                    stateCode = 1;
                } else if (headerFlag == (byte) 0x03) {
                    stateCode = 2;
                }
                break;
            }
            case 0x52: {
                stateCode = 255;
                break;
            }
            case (byte) 0x81: {
                if (headerFlag == (byte) 0x00) {
                    stateCode = 3;
                } else if (headerFlag == (byte) 0x01) {
                    stateCode = 2;
                } else if (headerFlag == (byte) 0x02) {
                    stateCode = 1;
                }
                break;
            }
            default:
                break;
        }
        // Types 0x50 and 0x52 go straight to stateListener without the inner checksum or a
        // pending-request match.
        if (headerNum == 0x50 || headerNum == 0x52) {
            if (stateListener != null) {
                stateListener.onStateChanged(this, stateCode);
            }
        } else {
            boolean checksumValid;
            if (content.length >= 7) {
                // The declared length is capped at the bytes actually present, so a short frame is
                // checked over what arrived instead of reading past the end.
                int dataLength = ((content[1] & 0xFF) << 8) + (content[2] & 0xFF);
                if (dataLength > content.length - 7) {
                    dataLength = content.length - 7;
                }
                int sum = xorChecksum(content, 0, 6);
                if (dataLength > 0) {
                    sum ^= xorChecksum(content, 7, dataLength);
                }
                checksumValid = (sum == content[6]);
            } else {
                checksumValid = false;
            }

            if (checksumValid && matchesPendingRequest(content)) {
                byte[] responseData = null;
                // responseData stays null unless the full declared value is present, so a
                // truncated body is reported without data.
                if (valueLen > 0 && content.length >= 7 + valueLen) {
                    responseData = new byte[valueLen];
                    System.arraycopy(content, 7, responseData, 0, valueLen);
                }

                // For type 0x51 the flag becomes a status code, from 0x01 giving 1 to 0x06 giving
                // 1006, and unknown flags give 1007. For other types, a flag whose top two bits
                // are 01 (0x40 to 0x7F) is reported as 1007.
                if (headerNum == 0x51) {
                    switch (headerFlag) {
                        case 0x01:
                            status = 1;
                            break;
                        case 0x02:
                            status = 1002;
                            break;
                        case 0x03:
                            status = 3;
                            break;
                        case 0x04:
                            status = 6;
                            break;
                        case 0x05:
                            status = 1005;
                            break;
                        case 0x06:
                            status = 1006;
                            break;
                        default:
                            status = 1007;
                            break;
                    }
                } else if (((headerFlag >> 6) & 0x03) == 1) {
                    status = 1007;
                }

                // Dispatch by the command type of the oldest pending request.
                BytePair bp = pendingBytePairs.peek();
                if (bp != null) {
                    switch (bp.getCommand()) {
                        case 98: {
                            if (notificationListener != null) {
                                notificationListener.onNotification(this, responseData, status);
                            }
                            break;
                        }
                        case 99: {
                            if (completeListener != null) {
                                completeListener.onComplete(this, status);
                            }
                            break;
                        }
                        case 101: {
                            if (progressListener != null) {
                                progressListener.onProgress(this, stateCode, status);
                            }
                            break;
                        }
                        case 107: {
                            handleAuthReply(responseData, status);
                            break;
                        }
                        case 111: {
                            // A nonzero status ends a chunked transfer at once and reports the
                            // error; otherwise processResponse decides whether to send more or
                            // deliver the assembled data.
                            if (status != 0) {
                                state = TransferState.IDLE;
                                notifyData(responseData, status);
                            } else {
                                Result r = processResponse(responseData, headerFlag);
                                responseData = r.data;
                                status = r.status;
                                // processResponse returns neither data nor an error status while
                                // more frames are pending, so listeners only hear about complete
                                // or failed transfers.
                                if (responseData != null || status != 0) {
                                    notifyData(responseData, status);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Encodes the frame (encrypting only when authenticated) and queues it as one batch write,
     * then starts queue processing. Returning true means the write was queued, not that it was
     * delivered.
     */
    private boolean sendFrame(byte[] frame) {
        if (frame != null && frame.length > 0) {
            byte[] encoded = encodeApdu(frame, authenticated);
            if (encoded != null && encoded.length != 0) {
                GattOperation op = new GattOperation(GattOperation.GATT_BATCH_WRITE, encoded);
                operationQueue.add(op);
                processQueue();
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds a message that arrives split across notifications of up to 20 bytes. It uses the
     * length in the first notification to predict how many pieces follow and the size of the last
     * one. Example: length bytes 0x00 0x30 give 48+5=53 bytes. That is 53/20=2 full pieces plus a
     * final piece of 13, so 3 pieces, with 2 still expected after the first. It returns true only
     * once the last piece has been appended.
     */
    private boolean reassemble(byte[] data) {
        boolean result = false;
        if (0 == expectedFrames) {
            // Only the length field is read here; a first notification of 2 bytes or fewer cannot
            // hold it, so it is ignored.
            if (data.length <= 2) // 1 + 2 + ? + 1 + 1
            {
                return result;
            }

            int dataLength = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            // The 3 leading bytes and the 2 trailing bytes are added to the payload length to get
            // the full message size.
            dataLength += 3 + 2; // 3 = 1 + 2;2 = CRC byte + EOT byte
            lastBlockLength = dataLength % 20;
            if (lastBlockLength == 0) {
                lastBlockLength = 20;
            }

            expectedFrames = dataLength / 20;
            if (lastBlockLength != 20) {
                ++expectedFrames;
            }

            // A new message replaces anything left in the buffer from an earlier, incomplete one.
            receiveBuffer.reset();
            try {
                receiveBuffer.write(data);
            } catch (IOException e) {
                // discarded
            }

            if (1 == expectedFrames) {
                expectedFrames = 0;
                result = true;
            } else if (expectedFrames > 1) {
                --expectedFrames;
            }
        } else if (1 == expectedFrames) {
            expectedFrames = 0;
            // A final piece of the wrong size abandons the message; expectedFrames is already 0,
            // so the next notification is treated as a new message.
            result = (data.length == lastBlockLength);
            if (result) // There is a rare case: the last block lost in a fragmented packet.
            {
                try {
                    receiveBuffer.write(data);
                } catch (IOException e) {
                    // discarded
                }
            }
        } else if (expectedFrames > 1) {
            // Any middle piece shorter than 20 bytes also abandons the message, because a piece
            // must have been lost.
            if (data.length == 20) {
                --expectedFrames;
                try {
                    receiveBuffer.write(data);
                } catch (IOException e) {
                    // discarded
                }
            } else // There is a rare case: the middle blocks lost in a fragmented packet.
            {
                expectedFrames = 0;
            }
        }

        return result;
    }

    /**
     * Returns whether a value listener was present to receive the data.
     */
    final boolean notifyData(byte[] data, int status) {
        if (valueListener != null) {
            valueListener.onValue(this, data, status);
            return true;
        }

        return false;
    }

    /**
     * Clears the busy flag under the lock and drops pending request pairs and queued operations.
     * Setting frameCounter to -1 makes the next pre-incremented sequence 0.
     */
    final void reset() {
        synchronized (this) {
            busy = false;
        }
        if (null != pendingBytePairs) {
            pendingBytePairs.clear();
        }
        if (null != operationQueue) {
            operationQueue.clear();
        }
        frameCounter = -1;
    }

    /**
     * Moves authStep from 0 to 1 and sends the key query, restoring 0 if the send fails. Running
     * the check, the update and the send under one lock stops two handshakes from starting
     * together. An existing handshake counts as success.
     */
    private boolean sendKeyQuery() {
        // Do nothing if a handshake is already in progress.
        synchronized (this) {
            if (authStep != 0) {
                return true;
            }
            authStep = 1;
            if (sendPlain(KEY_QUERY_CMD))
                return true;
            authStep = 0;
            return false;
        }
    }

    /**
     * Builds the second handshake message from a fresh hostRandom followed by deviceRandom in a
     * 32-byte block. The block is passed through aesDecrypt with masterKey, and the output follows
     * AUTH_CMD_HEADER in a 37-byte frame. authStep becomes 2 before the send, so handleAuthReply
     * accepts the 'F' reply. On a cipher failure authStep returns to 0 and resultListener receives
     * 8.
     */
    private boolean sendAuthResponse() {
        SecureRandom rnd = new SecureRandom();
        byte[] rawData = new byte[37];
        byte[] data = new byte[32];
        rnd.nextBytes(hostRandom);
        System.arraycopy(AUTH_CMD_HEADER, 0, rawData, 0, 5);
        System.arraycopy(hostRandom, 0, data, 0, hostRandom.length);
        System.arraycopy(deviceRandom, 0, data, hostRandom.length, deviceRandom.length);

        byte[] result;
        try {
            result = aesDecrypt(masterKey, data);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            authenticated = false;
            synchronized (this) {
                authStep = 0;    // reset
            }
            if (resultListener != null) {
                resultListener.onResult(this, 8);
            }
            return false;
        }
        System.arraycopy(result, 0, rawData, 5, result.length);

        synchronized (this) {
            authStep = 2;
            return sendPlain(rawData);
        }
    }

    /**
     * Finds the pending request whose sequence equals the reply's sequence byte at index 4.
     * Entries before it are polled off as unanswered, and the matching entry stays at the head. At
     * most the starting queue size is examined. If none matches, every examined entry has been
     * removed and false is returned.
     */
    private boolean matchesPendingRequest(byte[] response) {
        int size = pendingBytePairs.size();
        if (response == null || response.length < 4) // 1 + 2 + ? + 1
        {
            return false;
        }

        int SW = response[4];
        for (int i = 0; i < size; ++i) {
            BytePair bp = pendingBytePairs.peek();
            if (bp == null) {
                break;
            }

            if (bp.getSequence() == SW) {
                return true;
            }

            pendingBytePairs.poll();
        }

        return false;
    }

    /**
     * Carries out the handshake while not authenticated. An 'E' reply (authStep must be 1)
     * supplies bytes 5 to 20, decrypted with masterKey into deviceRandom, then sendAuthResponse
     * runs. An 'F' reply (authStep must be 2) has its bytes 5 to 20 decrypted and compared with
     * hostRandom. resultListener receives 0 on success and 8 on any failure. Handshake branches
     * return false; other replies go to readListener.
     */
    final boolean handleAuthReply(final byte[] response, int status) {
        // Handshake replies are only expected before the session is authenticated.
        if (!authenticated) {
            // A missing or very short reply during the handshake aborts it and reports 8.
            if (response == null || response.length < 3) {
                synchronized (this) {
                    authStep = 0;    // reset
                }
                if (resultListener != null) {
                    resultListener.onResult(this, 8);
                }
                return false;
            }
            if (response[0] == KEY_QUERY_REPLY_CMD[0] && response.length > 3) {
                if (response[3] == KEY_QUERY_REPLY_CMD[3]) {
                    byte[] encrypted = new byte[16];
                    synchronized (this) {
                        // A key-query reply that arrives outside step 1 is ignored without
                        // resetting the handshake.
                        if (authStep != 1) {
                            return false;
                        }
                    }
                    if (response.length >= 21) {
                        System.arraycopy(response, 5, encrypted, 0, 16);
                        try {
                            deviceRandom = aesDecrypt(masterKey, encrypted);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                            authenticated = false;
                            synchronized (this) {
                                authStep = 0;    // reset
                            }
                            if (resultListener != null) {
                                resultListener.onResult(this, 8);
                            }
                            return false;
                        }
                        sendAuthResponse();
                        return false;
                    }
                    authenticated = false;
                    synchronized (this) {
                        authStep = 0;    // reset
                    }
                    if (resultListener != null) {
                        resultListener.onResult(this, 8);
                    }
                    return false;
                }
                if (response[3] == AUTH_REPLY_HEADER[3]) {
                    byte[] encrypted = new byte[16];
                    synchronized (this) {
                        if (authStep != 2) {
                            return false;
                        }
                    }
                    if (response.length < 21) {
                        authenticated = false;
                        synchronized (this) {
                            authStep = 0;    // reset
                        }
                        if (resultListener != null) {
                            resultListener.onResult(this, 8);
                        }
                        return false;
                    }

                    System.arraycopy(response, 5, encrypted, 0, 16);
                    byte[] signature;
                    try {
                        signature = aesDecrypt(masterKey, encrypted);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        authenticated = false;
                        synchronized (this) {
                            authStep = 0;    // reset
                        }
                        if (resultListener != null) {
                            resultListener.onResult(this, 8);
                        }
                        return false;
                    }

                    // The reader proves it knows masterKey by returning a block that decrypts to
                    // our hostRandom; on a match, later frames in both directions are encrypted
                    // with sessionKey.
                    authenticated = Arrays.equals(hostRandom, signature);
                    if (!authenticated) {
                        synchronized (this) {
                            authStep = 0;    // reset
                        }
                    } else {
                        // Session key: first half of the reader's random, first half of ours.
                        System.arraycopy(deviceRandom, 0, sessionKey, 0, 8);
                        System.arraycopy(hostRandom, 0, sessionKey, 8, 8);
                    }

                    if (resultListener != null) {
                        resultListener.onResult(this, authenticated ? 0 : 8);
                    }
                    return false;
                }
            }
        }

        // Replies that are not handshake messages, or that arrive after authentication, are passed
        // to readListener with the status from handleReceived.
        if (readListener != null) {
            readListener.onRead(this, response, status);
            return true;
        }

        return false;
    }

    public void setBatteryListener(BatteryListener listener) {
        batteryListener = listener;
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Maps the Device Information characteristics to their 16-bit assigned numbers and returns 0
     * for any other UUID, including Battery Level.
     */
    @Override
    final int mapUuidToCode(UUID uuid) {
        if (uuid.compareTo(SYSTEM_ID_CHAR) == 0) {
            return 0x2A23;
        } else if (uuid.compareTo(MODEL_NUMBER_CHAR) == 0) {
            return 0x2A24;
        } else if (uuid.compareTo(SERIAL_NUMBER_CHAR) == 0) {
            return 0x2A25;
        } else if (uuid.compareTo(FIRMWARE_REV_CHAR) == 0) {
            return 0x2A26;
        } else if (uuid.compareTo(HARDWARE_REV_CHAR) == 0) {
            return 0x2A27;
        } else if (uuid.compareTo(MANUFACTURER_NAME_CHAR) == 0) {
            return 0x2A29;
        } else {
            return 0;
        }
    }

    @Override
    final void onStatusByte(int status) {
        if (statusListener != null) {
            statusListener.onStatus(this, status);
        }
    }

    /**
     * Reports error code 0 to errorListener when a write completes while ready, or once the
     * operation queue has drained.
     */
    @Override
    final void onWriteComplete() {
        if (ready || operationQueue.size() == 0) {
            if (errorListener != null) {
                errorListener.onError(this, 0);
            }
        }
    }

    /**
     * Handles characteristic reads by UUID: Battery Level goes to batteryListener as an unsigned
     * first byte, and System ID goes to readFailureListener as raw bytes under 0x2A23. Other
     * characteristics are decoded as UTF-8 and passed on with their mapUuidToCode value. Empty
     * values and UUIDs that map to 0 are dropped.
     */
    @Override
    final void onCharacteristicReadResult(BluetoothGattCharacteristic characteristic,
                                          int status) {
        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();
        if (uuid == null || data == null || data.length <= 0) {
            return;
        }

        if (uuid.compareTo(BATTERY_LEVEL_CHAR) == 0) {
            int percent = data[0] & 0xFF;
            if (batteryListener != null) {
                batteryListener.onBatteryLevel(this, percent, status);
            }
        } else if (uuid.compareTo(SYSTEM_ID_CHAR) == 0) {
            if (readFailureListener != null) {
                readFailureListener.onReadFailed(this, 0x2A23,
                        data, status);
            }
        } else {
            String str = "";
            try {
                // UTF-8 is always supported on Java platforms, so the catch never runs and str
                // keeps the decoded text.
                str = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // discarded
            }

            int code = mapUuidToCode(uuid);
            if (code != 0 && readFailureListener != null) {
                readFailureListener
                        .onReadFailed(this, code, str, status);
            }
        }
    }

    /**
     * Value changes need no handling here because vendor notifications arrive through
     * handleRawPacket.
     */
    @Override
    final void onValueChanged(byte[] data) {
        // Do nothing
    }

    /**
     * Looks up the vendor, battery and device-information services on gatt directly; the passed
     * list is only checked for null. notifyCharacteristics is filled only while it is empty, so
     * repeated discovery does not add duplicates. The status characteristic goes in before the
     * data characteristic.
     */
    @Override
    void discoverCharacteristics(
            List<BluetoothGattService> services) {
        if (null == services || null == gatt) {
            return;
        }

        BluetoothGattService gattService =
                gatt.getService(VENDOR_SERVICE);
        if (null != gattService) {
            commandCharacteristic = gattService.getCharacteristic(VENDOR_WRITE_CHAR);
            dataCharacteristic = gattService.getCharacteristic(VENDOR_NOTIFY_CHAR);
            indicateUuid = VENDOR_NOTIFY_CHAR;
        }

        gattService = gatt.getService(BATTERY_SERVICE);
        if (null != gattService) {
            statusCharacteristic = gattService.getCharacteristic(BATTERY_LEVEL_CHAR);
            statusUuid = BATTERY_LEVEL_CHAR;
        }

        gattService = gatt.getService(DEVICE_INFO_SERVICE);
        if (null != gattService) {
            systemIdCharacteristic = gattService.getCharacteristic(SYSTEM_ID_CHAR);
            modelNumberCharacteristic = gattService.getCharacteristic(MODEL_NUMBER_CHAR);
            serialNumberCharacteristic = gattService.getCharacteristic(SERIAL_NUMBER_CHAR);
            firmwareRevisionCharacteristic = gattService.getCharacteristic(FIRMWARE_REV_CHAR);
            hardwareRevisionCharacteristic = gattService.getCharacteristic(HARDWARE_REV_CHAR);
            manufacturerNameCharacteristic = gattService.getCharacteristic(MANUFACTURER_NAME_CHAR);
        }

        if (null != notifyCharacteristics && 0 == notifyCharacteristics.size()) {
            if (null != statusCharacteristic) {
                notifyCharacteristics.add(statusCharacteristic);
            }

            if (null != dataCharacteristic) {
                notifyCharacteristics.add(dataCharacteristic);
            }
        }
    }

    /**
     * Entry point for raw notification bytes; null or empty packets are rejected before they reach
     * the reassembly state.
     */
    @Override
    final boolean handleRawPacket(byte[] data) {
        return (data != null && data.length != 0) && handleReceived(data);
    }

    /**
     * Return value of processResponse: data holds the full response once the transfer completes,
     * and status is 1007 on a protocol error; a Result with neither set means more frames are
     * pending.
     */
    class Result {
        public byte[] data;
        public int status;
    }
}

/*
 * Runs a framed command protocol over Bluetooth GATT and adds an optional AES session layer.
 * Outgoing commands are wrapped by buildFrame into a frame of command byte, 16-bit little-endian
 * length and XOR checksum, then queued through enqueueWrite. Incoming notification packets are
 * joined by assembleChunk into one frame. handleRawPacket then routes that frame to the handshake
 * or to the listeners by command. The handshake must run in order: startHandshake enables
 * notifications, checkAuthentication sends the key command, and handleHandshake moves through the
 * State values until the session key is set and encrypted becomes true. After that, sendEncrypted
 * and sendPlain encrypt each outgoing frame with the session key.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SecureGattApdu extends BaseGattClient {
    public interface StatusListener {
        void onStatus(BaseGattClient client, int status);
    }
    public interface DataListener {
        void onData(BaseGattClient client, int status, int errorCode);
    }
    /**
     * The sender uses SET_KEY, RANDOM, APDU, ESCAPE and ENCRYPTED as the first byte of outgoing
     * frames. VALUE, VERIFY, NORMAL, READ, CMD_COMPLETE, DATA, NOTIFICATION and PROGRESS are
     * matched against incoming frames.
     */
    private static final byte COMMAND_SET_KEY =    (byte) 0x70;
    private static final byte COMMAND_RANDOM =     (byte) 0x71;
    private static final byte COMMAND_VALUE =      (byte) 0x20;
    private static final byte COMMAND_VERIFY =     (byte) 0x21;
    private static final byte COMMAND_APDU =       (byte) 0x6F;
    private static final byte COMMAND_ESCAPE =     (byte) 0x6B;
    private static final byte COMMAND_NORMAL  =    (byte) 0x22;
    private static final byte COMMAND_ENCRYPTED =  (byte) 0x72;
    private static final byte COMMAND_READ =       (byte) 0x15;
    private static final byte COMMAND_CMD_COMPLETE = (byte) 0x13;
    private static final byte COMMAND_DATA      =  (byte) 0x11;
    private static final byte COMMAND_NOTIFICATION = (byte) 0x12;
    private static final byte COMMAND_PROGRESS   = (byte) 0x14;
    private static UUID DEVICE_INFO_SERVICE_UUID =  UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID MODEL_NUMBER_UUID =  UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID SERIAL_NUMBER_UUID = UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID FIRMWARE_REVISION_UUID =   UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID MANUFACTURER_NAME_UUID =    UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID NOTIFY_SERVICE_UUID = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID CONTROL_SERVICE_UUID = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID CONTROL_READ_UUID = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID CONTROL_WRITE_UUID = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID CONTROL_NOTIFY_UUID = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");
    /**
     * Each row holds a service UUID followed by the characteristic UUIDs that
     * discoverCharacteristics looks up inside that service.
     */
    private static final UUID[][] SERVICE_UUIDS = {{DEVICE_INFO_SERVICE_UUID, MODEL_NUMBER_UUID,
                                                   SERIAL_NUMBER_UUID, FIRMWARE_REVISION_UUID, MANUFACTURER_NAME_UUID},
                                                 {NOTIFY_SERVICE_UUID, NOTIFY_CHARACTERISTIC_UUID},
                                                 {CONTROL_SERVICE_UUID, CONTROL_READ_UUID,
                                                   CONTROL_WRITE_UUID, CONTROL_NOTIFY_UUID}};
    /**
     * onValueChanged compares these two-byte values against the whole value characteristic
     * payload, so a payload of any other length matches none of them.
     */
    private static final byte[] RESULT_SUCCESS = {0x50, 0x02};
    private static final byte[] RESULT_RETRY = {0x50, 0x03};
    private static final byte[] RESULT_LOCKED = {0x50, 0x04};
    /**
     * A serial number made of exactly these ten 0xFF bytes is reported as having no serial number
     * assigned.
     */
    private static final byte[] NO_SN_MARKER = {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
                                                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    /**
     * Set to true only after the handshake verifies, and it selects whether outgoing frames are
     * wrapped and whether NORMAL frames are decrypted.
     */
    private boolean encrypted;
    private boolean pending;
    /**
     * Set by a locked result on the value characteristic, and it makes sendEncrypted refuse until
     * a success or retry result arrives or reset runs.
     */
    private boolean locked;
    /**
     * Counts the 20-byte notification packets still expected for the frame being assembled; zero
     * means the next packet starts a new frame.
     */
    private int remainingPackets;
    /**
     * Expected size of the final packet of a frame, from 1 to 20 bytes.
     */
    private int lastPacketSize;
    private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    private StatusListener statusListener;
    private DataListener dataListener;
    enum State{IDLE, KEY_SENT, AWAITING_REPLY}
    /**
     * A value other than IDLE routes the next complete frame through handleHandshake before the
     * normal dispatch.
     */
    private State state = State.IDLE;

    public SecureGattApdu() {
        serviceUuidGroups = SERVICE_UUIDS;
        statusUuid = NOTIFY_CHARACTERISTIC_UUID;
        valueUuid = CONTROL_NOTIFY_UUID;
        indicateUuid = CONTROL_READ_UUID;
        // reset clears the busy flag and the queue but leaves state and encrypted at their field
        // defaults.
        reset();
    }

    SecureGattApdu(BluetoothGatt gatt, List<BluetoothGattService> services) {
        super(gatt, services);
        serviceUuidGroups = SERVICE_UUIDS;
        statusUuid = NOTIFY_CHARACTERISTIC_UUID;
        valueUuid = CONTROL_NOTIFY_UUID;
        indicateUuid = CONTROL_READ_UUID;
        reset();
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    /**
     * Example with two data bytes: length is 3 and frameLength is 6, giving {command, 3, 0, d0,
     * d1, checksum}. The length field counts the data bytes plus the checksum byte.
     */
    private byte[] buildFrame(byte command, byte[] data) {
        int length;
        int frameLength;

        if ((data != null) && (data.length > 0)) {
            length = data.length + 1;
            frameLength = data.length + 4;
        } else {
            length = 1;
            frameLength = 4;
        }
        byte[] buffer = new byte[frameLength];
        buffer[0] = command;
        buffer[1] = (byte) length;
        buffer[2] = (byte) (length >> 8);
        if ((data != null) && (data.length > 0))
            System.arraycopy(data, 0, buffer, 3, data.length);
        // The checksum is the XOR over every byte before it, which is exactly what isValidFrame
        // recomputes on receipt.
        buffer[frameLength - 1] = xorChecksum(buffer, 0, frameLength - 1);
        return buffer;
    }

    /**
     * Anything shorter than four bytes cannot hold a command, two length bytes and a checksum, so
     * it is rejected before the checksum is computed.
     */
    private boolean isValidFrame(byte[] frame) {
        if ((frame == null) || (frame.length < 4))
            return false;
        byte checksum = xorChecksum(frame, 0, frame.length - 1);
        return checksum == frame[frame.length - 1];
    }

    /**
     * Returns true only when a whole frame is in receiveBuffer. The header's length plus 3 gives
     * the total frame size, and that size is split into full 20-byte packets and one final packet.
     */
    private boolean assembleChunk(byte[] packet) {
        if (remainingPackets == 0) {
            if (packet.length <= 2)
                return false;
            int length = (packet[1] & 0xFF) | ((packet[2] & 0xFF) << 8);
            int size = length + 3;

            // Example: a length field of 40 gives size 43, lastPacketSize 3 and remainingPackets
            // 3, so the frame takes 20 + 20 + 3 bytes. A size of 40 gives lastPacketSize 20 and
            // remainingPackets 2.
            lastPacketSize = size % 20;
            if (lastPacketSize == 0) lastPacketSize = 20;
            remainingPackets = size / 20;
            if (lastPacketSize != 20) remainingPackets++;
            receiveBuffer.reset();

            try {
                receiveBuffer.write(packet);
            } catch (IOException e) {
                // This will never happen.
            }

            // A frame that fits in one packet is complete at once. Otherwise the first packet
            // counts as one of the expected packets.
            if (remainingPackets == 1) {
                remainingPackets = 0;
            } else if (remainingPackets > 1) {
                remainingPackets--;
                return false;
            } else {
                return false;
            }
        } else if (remainingPackets == 1) {
            remainingPackets = 0;

            // A final packet of the wrong size drops the whole frame, and the counter is already
            // zero, so the next packet is parsed as a new header.
            if (packet.length != lastPacketSize)
                return false;

            try {
                receiveBuffer.write(packet);
            } catch (IOException e) {
                // This will never happen.
            }
        } else if (remainingPackets > 1) {
            // A short middle packet aborts assembly, and the next packet is treated as a fresh
            // header.
            if (packet.length != 20) {
                remainingPackets = 0;
                return false;
            }

            remainingPackets--;

            try {
                receiveBuffer.write(packet);
            } catch (IOException e) {
                // This will never happen.
            }

            return false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs both steps of the mutual key check, and every outcome reports through resultListener.
     * Code 8 marks failure and 0 marks success, and any failure returns the state to IDLE.
     */
    private void handleHandshake(byte[] frame) {
        SecureRandom random = new SecureRandom();
        int result;
        byte[] key = new byte[32];
        byte[] deviceRandomNext = new byte[32];
        byte[] iv = new byte[16];

        switch (state) {
            case KEY_SENT:
                // Twenty bytes is the minimum for a 3-byte header, a 16-byte encrypted block and a
                // checksum.
                if (isValidFrame(frame) && (frame.length >= 20) && (frame[0] == COMMAND_VALUE)) {
                    try {
                        aesCbcDecrypt(masterKey, frame, 3, 16, deviceRandom, 0);
                    } catch (GeneralSecurityException e) {
                        state = State.IDLE;
                        if (resultListener != null)
                            resultListener.onResult(this, 8);
                        break;
                    }
                    // Fresh host random bytes are drawn on every attempt. They are placed before
                    // the device random in the 32-byte block that is transformed with the master
                    // key and sent back.
                    random.nextBytes(hostRandom);
                    System.arraycopy(hostRandom, 0, key, 0, hostRandom.length);
                    System.arraycopy(deviceRandom, 0, key, hostRandom.length, deviceRandom.length);

                    try {
                        aesCbcDecrypt(masterKey, key, 0, 32, deviceRandomNext, 0);
                    } catch (GeneralSecurityException e) {
                        state = State.IDLE;
                        if (resultListener != null)
                            resultListener.onResult(this, 8);
                        break;
                    }
                    // The state is advanced before the write is queued, so the device's reply is
                    // handled by the AWAITING_REPLY branch.
                    state = State.AWAITING_REPLY;
                    enqueueWrite(buildFrame(COMMAND_RANDOM, deviceRandomNext));
                } else {
                    state = State.IDLE;
                    if (resultListener != null)
                        resultListener.onResult(this, 8);
                }
                break;
            case AWAITING_REPLY:
                // Starts as failure, and only a verified reply sets it to 0.
                result = 8;

                if (isValidFrame(frame) && (frame.length >= 20) && (frame[0] == COMMAND_VERIFY)) {
                    try {
                        aesCbcDecrypt(masterKey, frame, 3, 16, iv, 0);
                    } catch (GeneralSecurityException e) {
                        // Do nothing.
                    }

                    // The device proves knowledge of the master key by returning the host random.
                    if (Arrays.equals(iv, hostRandom)) {
                        // The session key is built from the first 8 bytes of the device random
                        // followed by the first 8 bytes of the host random.
                        System.arraycopy(deviceRandom, 0, sessionKey, 0, 8);
                        System.arraycopy(hostRandom, 0, sessionKey, 8, 8);
                        encrypted = true;
                        result = 0;
                    }
                }

                // Both outcomes end the handshake here, so one reply is enough to leave
                // AWAITING_REPLY.
                state = State.IDLE;
                if (resultListener != null)
                    resultListener.onResult(this, result);
                break;
            default:
                break;
        }
    }

    // Calling this function never modifies the encrypted data itself.
    private byte[] decryptFrame(byte[] frame) {
        // The input is an outer frame. The 3 header bytes and the trailing checksum are skipped,
        // and only the bytes between them are decrypted.
        int decryptedLength = frame.length - 4;
        byte[] decryptedBuffer = new byte[decryptedLength];

        try {
            aesCbcDecrypt(sessionKey, frame, 3, decryptedLength, decryptedBuffer, 0);
        } catch (GeneralSecurityException e) {
            return null;
        }

        // The decrypted bytes form an inner frame whose own length field sets how many bytes are
        // kept. This drops trailing bytes beyond the frame and is capped at the decrypted size, so
        // a corrupt length cannot overrun. For example, an inner length of 3 over 16 decrypted
        // bytes keeps 6 bytes.
        int length = (decryptedBuffer[1] & 0xFF) | ((decryptedBuffer[2] & 0xFF) << 8);
        int size = length + 3;
        if (size > decryptedLength)
            size = decryptedLength;

        byte[] output = new byte[size];
        System.arraycopy(decryptedBuffer, 0, output, 0, size);
        return output;
    }

    /**
     * Called by both constructors and by startHandshake. It empties the pending operation queue
     * and clears the lock flag, but keeps the session key, encrypted and the handshake state.
     */
    final void reset() {
        synchronized (this) {
            busy = false;
        }

        if (operationQueue != null)
            operationQueue.clear();

        pending = false;
        locked = false;
    }

    @Override
    final int mapUuidToCode(UUID uuid) {
        int errorCode = 0;

        if (uuid.compareTo(MODEL_NUMBER_UUID) == 0) {
            errorCode = 10788;
        } else if (uuid.compareTo(SERIAL_NUMBER_UUID) == 0) {
            errorCode = 10789;
        } else if (uuid.compareTo(FIRMWARE_REVISION_UUID) == 0) {
            errorCode = 10790;
        } else if (uuid.compareTo(MANUFACTURER_NAME_UUID) == 0) {
            errorCode = 10793;
        }

        return errorCode;
    }

    @Override
    final void onWriteComplete() {
        // errorListener is told 0 once the client is ready or once the queue has drained after a
        // write.
        if (ready || (operationQueue.size() == 0)) {
            if (errorListener != null)
                errorListener.onError(this, 0);
        }
    }

    @Override
    final void onStatusByte(int status) {
        if (statusListener != null)
            statusListener.onStatus(this, status);
    }

    @Override
    final void onCharacteristicReadResult(BluetoothGattCharacteristic characteristic, int status) {
        // Reads of the status characteristic go to dataListener as their first byte read unsigned.
        // Any other characteristic's bytes are decoded as UTF-8 and forwarded only if
        // mapUuidToCode recognises it.
        UUID uuid = characteristic.getUuid();
        byte[] bytes = characteristic.getValue();

        if (pending)
            pending = false;

        if ((uuid != null) && (bytes != null) && (bytes.length > 0)) {
            if (uuid.compareTo(NOTIFY_CHARACTERISTIC_UUID) == 0) {
                if (dataListener != null)
                    dataListener.onData(this, bytes[0] & 0xFF, status);
            } else if (readFailureListener != null) {
                String value = "";

                try {
                    // If UTF-8 is unavailable, value stays empty and the read is still forwarded.
                    value = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Do nothing.
                }

                // 10789 is the code mapUuidToCode gives the serial number characteristic, so only
                // that characteristic gets the no-serial text.
                if (((mapUuidToCode(uuid) == 10789) && Arrays.equals(NO_SN_MARKER, bytes))) {
                    value = "No SN assigned";
                }

                if (mapUuidToCode(uuid) != 0)
                    readFailureListener.onReadFailed(this, mapUuidToCode(uuid), value, status);
            }
        }
    }

    @Override
    final void discoverCharacteristics(List<BluetoothGattService> services) {
        // The services argument only gates the lookup. The characteristics are fetched through
        // gatt.getService, and any service that is missing leaves its fields unchanged.
        if ((services != null) && (gatt != null)) {
            BluetoothGattService controlService = gatt.getService(CONTROL_SERVICE_UUID);

            if (controlService != null) {
                commandCharacteristic = controlService.getCharacteristic(CONTROL_WRITE_UUID);
                dataCharacteristic = controlService.getCharacteristic(CONTROL_READ_UUID);
                valueCharacteristic = controlService.getCharacteristic(CONTROL_NOTIFY_UUID);
                indicateUuid = CONTROL_READ_UUID;
            }

            BluetoothGattService notificationService = gatt.getService(NOTIFY_SERVICE_UUID);

            if (notificationService != null) {
                statusCharacteristic = notificationService.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                statusUuid = NOTIFY_CHARACTERISTIC_UUID;
            }

            BluetoothGattService deviceInfoService = gatt.getService(DEVICE_INFO_SERVICE_UUID);

            if (deviceInfoService != null) {
                modelNumberCharacteristic = deviceInfoService.getCharacteristic(MODEL_NUMBER_UUID);
                serialNumberCharacteristic = deviceInfoService.getCharacteristic(SERIAL_NUMBER_UUID);
                firmwareRevisionCharacteristic = deviceInfoService.getCharacteristic(FIRMWARE_REVISION_UUID);
                manufacturerNameCharacteristic = deviceInfoService.getCharacteristic(MANUFACTURER_NAME_UUID);
            }

            // The list is filled only when it is empty, so repeated discovery adds no duplicates.
            // The order (status, data, value) is the order in which startHandshake queues
            // notification enables.
            if ((notifyCharacteristics != null) && (notifyCharacteristics.size() == 0)) {
                if (statusCharacteristic != null)
                    notifyCharacteristics.add(statusCharacteristic);
                if (dataCharacteristic != null)
                    notifyCharacteristics.add(dataCharacteristic);
                if (valueCharacteristic != null)
                    notifyCharacteristics.add(valueCharacteristic);
            }
        }
    }

    @Override
    final boolean handleRawPacket(byte[] packet) {
        if (assembleChunk(packet)) {
            // The write operation is marked finished as soon as any complete frame arrives, before
            // the frame is checked.
            finishOperation();
            byte[] frame = receiveBuffer.toByteArray();

            // Handshake frames still fall through to the dispatch below, but VALUE and VERIFY
            // match no case there, so they reach no listener.
            if (state != State.IDLE)
                handleHandshake(frame);

            if (!isValidFrame(frame))
                 return true;

            // A NORMAL frame received before the handshake is dropped. Once a session exists, it
            // is replaced by its decrypted inner frame, and a failed decryption leaves frame null.
            if (frame[0] == COMMAND_NORMAL)
                if (!encrypted) return true; else frame = decryptFrame(frame);

            if (frame == null)
                return true;

            // Masking off the high bit lets error responses reach the same case as successes. For
            // example, 0x91 dispatches as DATA with nonSuccess true, so valueListener gets null
            // data and the first data byte as statusCode.
            int command = frame[0] & 0x7F;
            int statusCode = 0;
            // The payload excludes the 3 header bytes and the checksum, so a 4-byte frame carries
            // no data and data stays null.
            int length = frame.length - 3 - 1;
            byte data[] = length == 0 ? null : new byte[length];

            if (data != null)
                System.arraycopy(frame, 3, data, 0, length);

            // The high bit of the command marks an error response carrying a status code.
            boolean nonSuccess = ((frame[0] & 0x80) != 0);

            if (nonSuccess && (length > 0))
                statusCode = data[0] & 0xFF;

            switch (command) {
                case COMMAND_DATA:
                    if (valueListener != null)
                        valueListener.onValue(this, nonSuccess ? null : data, statusCode);
                    break;
                case COMMAND_NOTIFICATION:
                    if (notificationListener != null)
                        notificationListener.onNotification(this, nonSuccess ? null : data, statusCode);
                    break;
                case COMMAND_CMD_COMPLETE:
                    if (completeListener != null)
                        completeListener.onComplete(this, statusCode);
                    break;
                case COMMAND_PROGRESS:
                    // A successful progress frame reports its first data byte as the progress
                    // value. Error frames and empty frames report 0.
                    if (progressListener != null)
                        progressListener.onProgress(this, !nonSuccess && (length > 0) ? data[0] & 0xFF : 0, statusCode);
                    break;
                case COMMAND_READ:
                    if (readListener != null)
                        readListener.onRead(this, nonSuccess ? null : data, statusCode);
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Authenticates with the master key.
     * @param masterKey The master key.
     * @return Whether authentication can currently be done.
     */
    @Override
    public boolean checkAuthentication(byte[] masterKey) {
        // Key checks throw before readiness is tested, so a wrong key fails even when not
        // connected.
        if (masterKey == null)
            throw new IllegalArgumentException("The master key is null.");
        if (masterKey.length != 16)
            throw new IllegalArgumentException("The master key length is not equal to 16.");
        if (!ready)
            return false;

        // The key is copied into the inherited masterKey buffer, so later changes to the caller's
        // array do not affect the handshake.
        System.arraycopy(masterKey, 0, this.masterKey, 0, masterKey.length);
        state = State.KEY_SENT;
        // The key command carries no data, so the frame is the 4 bytes {0x70, 1, 0, checksum}, and
        // the device's reply enters handleHandshake in the KEY_SENT state.
        enqueueWrite(buildFrame(COMMAND_SET_KEY, null));
        return true;
    }

    @Override
    final void onValueChanged(byte[] value) {
        if ((value == null) || (value.length <= 0))
            return;

        // The three recognised results are reported to stateListener as 1, 2 and 255, and only the
        // last one sets locked. Any other payload is ignored.
        if (Arrays.equals(RESULT_SUCCESS, value)) {
            locked = false;

            if (stateListener != null)
                stateListener.onStateChanged(this, 1);
        } else if (Arrays.equals(RESULT_RETRY, value)) {
            locked = false;

            if (stateListener != null)
                stateListener.onStateChanged(this, 2);
        } else if (Arrays.equals(RESULT_LOCKED, value)) {
            locked = true;

            if (stateListener != null)
                stateListener.onStateChanged(this, 255);
        }
    }

    /**
     * Enables notifications on the device's characteristics.
     * @return Whether all notification requests have been queued.
     */
    @Override
    public boolean startHandshake(boolean enable) {
        // A notification setup already in progress counts as success without queuing anything
        // again.
        if (notifyPending) {
            return true;
        }

        // Returns false when the ready flag already equals the requested value, which leaves
        // nothing to do.
        if (ready == enable)
            return false;

        // The queue is cleared first, so leftover operations cannot run ahead of the notification
        // enables. descriptorIndex restarts at the first characteristic.
        reset();
        descriptorIndex = 0;

        if (gatt == null)
            return false;

        notifyPending = true;
        int counter = 0;

        // One enable operation is queued for each characteristic collected in
        // discoverCharacteristics, and processQueue then starts running them in list order.
        for (BluetoothGattCharacteristic characteristic : notifyCharacteristics) {
            GattOperation gattOperation = new GattOperation(GattOperation.GATT_ENABLE_NOTIFICATIONS,
                                                            characteristic, true);
            operationQueue.add(gattOperation);
            counter++;
        }

        processQueue();
        return counter == notifyCharacteristics.size();
    }

    /**
     * Enqueues an APDU to be sent to the device, encrypted once a session key is established.
     * @param apdu The APDU to be sent.
     * @return Whether this transaction can currently be done.
     */
    @Override
    public boolean sendEncrypted(byte[] apdu) {
        // The lock is checked before the arguments, so a locked device refuses even a null APDU
        // without throwing.
        if (locked)
            return false;
        if (apdu == null)
            throw new IllegalArgumentException("The APDU is null.");
        if (apdu.length == 0)
            throw new IllegalArgumentException("The APDU length is equal to zero.");
        if (!ready)
            return false;

        // Without a session, the APDU frame is sent as is. With a session, the whole frame
        // including its checksum is encrypted and then wrapped in an ENCRYPTED frame with its own
        // header and checksum.
        byte[] actualApdu = buildFrame(COMMAND_APDU, apdu);

        if (encrypted) {
            try {
                actualApdu = aesCbcEncrypt(sessionKey, actualApdu);
            } catch (GeneralSecurityException e) {
                // A failed encryption queues nothing and reports false, so no unencrypted frame is
                // sent once a session exists.
                return false;
            }

            actualApdu = buildFrame(COMMAND_ENCRYPTED, actualApdu);
        }

        enqueueWrite(actualApdu);
        return true;
    }

    /**
     * Enqueues an escape command to be sent to the device.
     * @param command The escape command to be sent.
     * @return Whether this transaction can currently be done.
     */
    @Override
    public boolean sendPlain(byte[] command) {
        // Unlike sendEncrypted, escape commands ignore the locked flag and are still sent while
        // the device reports itself locked.
        if (command == null)
            throw new IllegalArgumentException("The escape command is null.");
        if (command.length == 0)
            throw new IllegalArgumentException("The escape command length is equal to zero.");
        if (!ready)
            return false;

        // The escape frame gets the same two-layer wrapping as APDUs once encrypted is true.
        byte actualCommand[] = buildFrame(COMMAND_ESCAPE, command);

        if (encrypted) {
            try {
                actualCommand = aesCbcEncrypt(sessionKey, actualCommand);
            } catch (GeneralSecurityException e) {
                return false;
            }

            actualCommand = buildFrame(COMMAND_ENCRYPTED, actualCommand);
        }

        enqueueWrite(actualCommand);
        return true;
    }
}

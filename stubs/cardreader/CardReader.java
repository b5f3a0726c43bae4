/*
 * Stand-in for the Bluetooth LE APDU card reader, a device that is not here. It lays out one of the
 * reader's three GATT profiles on a Robolectric BluetoothGatt, sits between that gatt and the
 * app's callback, and answers the client's frames by notifications that it computes from what the
 * client wrote: the AES handshake under its master key, APDU and escape replies, chaining, and
 * frames encrypted with the session key once authenticated.
 */
package cardreader;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CardReader extends BluetoothGattCallback {

    private static final String SIG = "0000%04X-0000-1000-8000-00805F9B34FB";

    /** The reader's GATT profiles: services and characteristics by their 16-bit numbers. */
    public enum Profile {
        VENDOR(SIG, SIG, new int[] {0x2A23, 0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A29}, 0xFFF0, 0xFFF1, 0xFFF2, 0),
        VARIANT(SIG, "3C4A%04X-4783-3DE5-A983-D348718EF133",
                new int[] {0x2A23, 0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A29}, 0xFFF0, 0xFFF1, 0xFFF2, 0),
        SECURE("AE44%04X-6E87-DF33-ADB8-51DFD29BE725", "AE44%04X-6E87-DF33-ADB8-51DFD29BE725",
                new int[] {0x2A24, 0x2A25, 0x2A26, 0x2A29}, 0x8001, 0x8003, 0x8002, 0x8004);

        final String infoFormat, controlFormat;
        final int[] info;
        final int control, write, notify, value;

        Profile(String infoFormat, String controlFormat, int[] info, int control, int write, int notify, int value) {
            this.infoFormat = infoFormat;
            this.controlFormat = controlFormat;
            this.info = info;
            this.control = control;
            this.write = write;
            this.notify = notify;
            this.value = value;
        }
    }

    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback relay;
    private final Profile profile;
    private final byte[] masterKey;
    private final boolean withCccd;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ByteArrayOutputStream chainedApdu = new ByteArrayOutputStream();
    private final BluetoothGattService infoService, statusService, controlService;
    private final BluetoothGattCharacteristic statusCharacteristic, notifyCharacteristic, valueCharacteristic;
    private byte[] readerRandom, sessionKey, pendingReply;
    private boolean locked;
    private int failingWrites;
    private int writes;

    /**
     * Lays out the profile's table on the gatt and takes the gatt's callback (the app's relay) over.
     * @param withCccd whether the notify characteristics carry the 0x2902 descriptor
     */
    public CardReader(BluetoothGatt gatt, Profile profile, byte[] masterKey, boolean withCccd) {
        this.gatt = gatt;
        this.shadow = Shadow.extract(gatt);
        this.relay = shadow.getGattCallback();
        this.profile = profile;
        this.masterKey = masterKey.clone();
        this.withCccd = withCccd;
        infoService = service(profile.infoFormat, 0x180A);
        for (int number : profile.info)
            add(infoService, profile.infoFormat, number, BluetoothGattCharacteristic.PROPERTY_READ);
        statusService = service(profile.infoFormat, 0x180F);
        statusCharacteristic = add(statusService, profile.infoFormat, 0x2A19,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        controlService = service(profile.controlFormat, profile.control);
        add(controlService, profile.controlFormat, profile.write, BluetoothGattCharacteristic.PROPERTY_WRITE);
        notifyCharacteristic = add(controlService, profile.controlFormat, profile.notify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        valueCharacteristic = profile.value == 0 ? null : add(controlService, profile.controlFormat, profile.value,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (BluetoothGattService service : new BluetoothGattService[] {infoService, statusService, controlService})
            shadow.addDiscoverableService(service);
        shadow.setGattCallback(this);
    }

    private static BluetoothGattService service(String format, int number) {
        return new BluetoothGattService(UUID.fromString(String.format(format, number)),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, String format, int number, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(String.format(format, number)), properties, BluetoothGattCharacteristic.PERMISSION_READ);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            if (withCccd)
                characteristic.addDescriptor(new BluetoothGattDescriptor(
                        UUID.fromString(String.format(SIG, 0x2902)), BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The reader refuses to turn notifications on. */
    public void refuseNotifications() {
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {
                statusCharacteristic, notifyCharacteristic, valueCharacteristic})
            if (c != null)
                shadow.disallowCharacteristicNotification(c);
    }

    /** The next {@code count} writes of the client end with a failed status and reach no frame. */
    public void failWrites(int count) {
        failingWrites = count;
    }

    /** Characteristic writes that reached the reader. */
    public int writes() {
        return writes;
    }

    /** The card state changes: 2 success, 3 retry, 4 locked. */
    public void pushCardState(int flag) {
        locked = flag == 4;
        if (valueCharacteristic != null)
            notify(valueCharacteristic, new byte[] {0x50, (byte) flag});
        else
            replyVendor(flag == 4 ? 0x52 : 0x50, (byte) 0, flag, null);
    }

    /** A status byte on the status characteristic. */
    public void pushStatus(int status) {
        notify(statusCharacteristic, new byte[] {(byte) status});
    }

    /** A secure-profile frame of the reader's own (NOTIFICATION, CMD_COMPLETE, PROGRESS). */
    public void pushFrame(int command, byte[] data) {
        replySecure(command, data);
    }

    /** A secure-profile frame sent as it is, never wrapped, whatever the session. */
    public void pushUnwrappedFrame(int command, byte[] data) {
        notify(notifyCharacteristic, secureFrame(command, data));
    }

    /** Answers a read of the characteristic with this 16-bit number with the value. */
    public boolean answerRead(int number, byte[] value) {
        for (BluetoothGattService service : new BluetoothGattService[] {infoService, statusService})
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                if (c.getUuid().toString().substring(4, 8).equalsIgnoreCase(String.format("%04X", number))) {
                    c.setValue(value);
                    return shadow.readIncomingCharacteristic(c);
                }
        return false;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        relay.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        relay.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        relay.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        relay.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (failingWrites > 0) {
            failingWrites--;
            incoming.reset();
            relay.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
            return;
        }
        writes++;
        incoming.writeBytes(characteristic.getValue());
        byte[] bytes = incoming.toByteArray();
        int size = bytes.length < 3 ? Integer.MAX_VALUE : profile == Profile.SECURE
                ? (bytes[1] & 0xFF | (bytes[2] & 0xFF) << 8) + 3
                : ((bytes[1] & 0xFF) << 8 | bytes[2] & 0xFF) + 5;
        if (bytes.length >= size) {
            incoming.reset();
            handler.post(() -> {
                if (profile == Profile.SECURE)
                    answerSecure(bytes);
                else
                    answerVendor(bytes);
            });
        }
        relay.onCharacteristicWrite(gatt, characteristic, status);
    }

    private void answerVendor(byte[] outer) {
        byte[] content = Arrays.copyOfRange(outer, 3, outer.length - 2);
        if (sessionKey != null)
            content = aes(Cipher.DECRYPT_MODE, sessionKey, content);
        int length = (content[1] & 0xFF) << 8 | content[2] & 0xFF;
        byte sequence = content[4];
        int p3 = content[5];
        byte[] data = Arrays.copyOfRange(content, 7, 7 + length);
        if (content[0] == 0x6B)
            escapeVendor(sequence, data);
        else if (locked)
            replyVendor(0x51, sequence, 0x04, null);
        else if (length > 256)
            replyVendor(0x51, sequence, 0x05, null);
        else if (p3 == 0x10)
            replyPart(sequence, pendingReply);
        else {
            chainedApdu.writeBytes(data);
            if (p3 == 1 || p3 == 3) {
                replyVendor(0x80, sequence, 0x10, null);
                return;
            }
            chainedApdu.writeBytes(new byte[] {(byte) 0x90, 0x00});
            replyPart(sequence, chainedApdu.toByteArray());
            chainedApdu.reset();
        }
    }

    private void replyPart(byte sequence, byte[] reply) {
        boolean more = reply.length > 256;
        pendingReply = more ? Arrays.copyOfRange(reply, 256, reply.length) : null;
        replyVendor(0x80, sequence, more ? 1 : 0, more ? Arrays.copyOf(reply, 256) : reply);
    }

    private void escapeVendor(byte sequence, byte[] data) {
        boolean handshake = data.length >= 5 && data[0] == (byte) 0xE0 && data[1] == 0 && data[2] == 0;
        if (handshake && data[3] == 'E') {
            readerRandom = new byte[16];
            random.nextBytes(readerRandom);
            replyVendor(0x83, sequence, 0, concat(new byte[] {(byte) 0xE1, 0, 0, 'E', 0},
                    aes(Cipher.ENCRYPT_MODE, masterKey, readerRandom)));
        } else if (handshake && data[3] == 'F' && data.length == 37 && readerRandom != null) {
            byte[] plain = aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOfRange(data, 5, 37));
            byte[] hostRandom = Arrays.copyOf(plain, 16);
            if (!Arrays.equals(readerRandom, Arrays.copyOfRange(plain, 16, 32))) {
                replyVendor(0x83, sequence, 0, new byte[] {(byte) 0xE1, 0, 0, 'F', 1});
                return;
            }
            replyVendor(0x83, sequence, 0, concat(new byte[] {(byte) 0xE1, 0, 0, 'F', 0},
                    aes(Cipher.ENCRYPT_MODE, masterKey, hostRandom)));
            sessionKey = concat(Arrays.copyOf(readerRandom, 8), Arrays.copyOf(hostRandom, 8));
        } else if (locked)
            replyVendor(0x51, sequence, 0x04, null);
        else
            replyVendor(0x83, sequence, 0, data);
    }

    private void replyVendor(int command, byte sequence, int status, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] content = new byte[7 + length];
        content[0] = (byte) command;
        content[1] = (byte) (length >> 8);
        content[2] = (byte) length;
        content[4] = sequence;
        content[5] = (byte) status;
        if (data != null)
            System.arraycopy(data, 0, content, 7, length);
        content[6] = (byte) (xor(content, 0, 6) ^ xor(content, 7, length));
        if (sessionKey != null) {
            byte[] padded = Arrays.copyOf(content, (content.length + 15) / 16 * 16);
            Arrays.fill(padded, content.length, padded.length, (byte) 0xFF);
            content = aes(Cipher.ENCRYPT_MODE, sessionKey, padded);
        }
        byte[] outer = new byte[content.length + 5];
        outer[0] = 5;
        outer[1] = (byte) (content.length >> 8);
        outer[2] = (byte) content.length;
        System.arraycopy(content, 0, outer, 3, content.length);
        outer[outer.length - 2] = xor(outer, 1, content.length + 2);
        outer[outer.length - 1] = 10;
        notify(notifyCharacteristic, outer);
    }

    private void answerSecure(byte[] frame) {
        byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
        switch (frame[0]) {
            case 0x70:
                readerRandom = new byte[16];
                random.nextBytes(readerRandom);
                replySecure(0x20, aes(Cipher.ENCRYPT_MODE, masterKey, readerRandom));
                break;
            case 0x71: {
                byte[] plain = aes(Cipher.ENCRYPT_MODE, masterKey, data);
                byte[] hostRandom = Arrays.copyOf(plain, 16);
                if (readerRandom == null || !Arrays.equals(readerRandom, Arrays.copyOfRange(plain, 16, 32))) {
                    replySecure(0xA1, new byte[] {1});
                    break;
                }
                replySecure(0x21, aes(Cipher.ENCRYPT_MODE, masterKey, hostRandom));
                sessionKey = concat(Arrays.copyOf(readerRandom, 8), Arrays.copyOf(hostRandom, 8));
                break;
            }
            case 0x72: {
                byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, data);
                answerSecure(Arrays.copyOf(inner, (inner[1] & 0xFF | (inner[2] & 0xFF) << 8) + 3));
                break;
            }
            case 0x6F:
            case 0x6B: {
                int reply = frame[0] == 0x6F ? 0x11 : 0x15;
                if (locked)
                    replySecure(reply | 0x80, new byte[] {0x04});
                else
                    replySecure(reply, reply == 0x11 ? concat(data, new byte[] {(byte) 0x90, 0x00}) : data);
                break;
            }
            default:
                break;
        }
    }

    private void replySecure(int command, byte[] data) {
        byte[] frame = secureFrame(command, data);
        if (sessionKey != null)
            frame = secureFrame(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey,
                    Arrays.copyOf(frame, (frame.length + 15) / 16 * 16)));
        notify(notifyCharacteristic, frame);
    }

    private static byte[] secureFrame(int command, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) command;
        frame[1] = (byte) (data.length + 1);
        frame[2] = (byte) ((data.length + 1) >> 8);
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = xor(frame, 0, frame.length - 1);
        return frame;
    }

    /** Sends the bytes as notifications of at most 20 bytes, each after what runs now. */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        for (int offset = 0; offset < bytes.length; offset += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 20));
            handler.post(() -> {
                characteristic.setValue(chunk);
                relay.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    private static byte xor(byte[] bytes, int offset, int length) {
        byte result = 0;
        for (int i = offset; i < offset + length; i++)
            result ^= bytes[i];
        return result;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

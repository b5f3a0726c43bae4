/*
 * One entry of BaseGattClient's operationQueue: a characteristic read, a notification switch, or a
 * batch write. processQueue branches on the type, using the characteristic and enable flag or the
 * byte buffer.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class GattOperation {

    static final byte GATT_READ_CHARACTERISTIC     = 0x00;
    static final byte GATT_ENABLE_NOTIFICATIONS    = 0x01;
    static final byte GATT_BATCH_WRITE             = 0x02;

    private byte type;

    private ByteBuffer buffer;

    private BluetoothGattCharacteristic characteristic;

    private boolean enable;

    public GattOperation(byte type, BluetoothGattCharacteristic characteristic, boolean enable) {
        this.type = type;
        this.characteristic = characteristic;
        this.enable = enable;
    }

    /**
     * Wraps the array without a characteristic, so the operation can only go to the command
     * characteristic as a batch write.
     */
    public GattOperation(byte type, byte [] bb) {
        this.type = type;
        this.buffer = ByteBuffer.wrap(bb);
    }

    final BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    final ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Sets the position back to 0 so a retried batch write starts again from its first byte.
     */
    final void rewind() {
        if (buffer == null)
            return;
        ((Buffer) buffer).position(0);
    }

    final boolean isEnable() {
        return enable;
    }

    final byte getType() {
        return type;
    }
}

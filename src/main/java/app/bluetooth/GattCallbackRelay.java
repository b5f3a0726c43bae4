package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**

 <p>Bluetooth GATT event handler class. The Android framework invokes the callback methods of this class when notifications received and read operations (of type
 {@link BluetoothGattCharacteristic})
 finish.</p>

 <p>This class routes the callbacks into the underlying GATT client object, such as {@link ApduGattClient}.</p>

 *@see BluetoothGattCallback
 * @see ApduGattClient
 */

public class GattCallbackRelay extends BluetoothGattCallback {

    private BaseGattClient gattHandler;

    private GattServiceDiscoverer serviceDiscoverer;

    final void setGattHandler(BaseGattClient handler) {
        gattHandler = handler;
    }

    final void setServiceDiscoverer(GattServiceDiscoverer discoverer) {
        serviceDiscoverer = discoverer;
    }

    /**
     * <p>Connection state callback interface. This method is registered to the {@link #onConnectionStateChange} of {@link BluetoothGattCallback}.</p>
     * @see #setConnectionListener(ConnectionStateListener)
     * @see BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int) 
     */
    public interface ConnectionStateListener {
        /**
         * <p>This will be invoked by GATT callback connection state change.</p>
         * @param gatt       client gatt object
         * @param status     GATT status code
         * @param newState   new state
         */
        abstract void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState);
    }

    private ConnectionStateListener connectionListener;

    /**
     * <p>Set connection listener. The listener should implement the onConnectionStateChanged method of
     * {@link ConnectionStateListener}.</p>
     * @param listener ConnectionStateListener
     */
    public void setConnectionListener(ConnectionStateListener listener) {
        connectionListener = listener;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        if (gattHandler == null)
            return;

        byte[] bb = characteristic.getValue();
        UUID uuid = characteristic.getUuid();

        if (gattHandler.statusUuid != null && uuid.compareTo(gattHandler.statusUuid) == 0) {
            gattHandler.onStatusByte(bb[0] & 0xFF);
        }
        else if (gattHandler.valueUuid != null && uuid.compareTo(gattHandler.valueUuid) == 0) {
            gattHandler.onValueChanged(bb);
        }
        else if (gattHandler.indicateUuid != null && uuid.compareTo(gattHandler.indicateUuid) == 0) {
            gattHandler.handleRawPacket(bb);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (gattHandler == null)
            return;

        gattHandler.handleCharacteristicRead(characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (gattHandler == null)
            return;

        gattHandler.handleCharacteristicWrite(characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (connectionListener != null) {
            connectionListener.onConnectionStateChanged(gatt, status, newState);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        if (gattHandler == null)
            return;

        gattHandler.handleDescriptorWrite(descriptor, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (serviceDiscoverer != null) {
            serviceDiscoverer.chooseHandler(gatt, status);
        }
    }
}

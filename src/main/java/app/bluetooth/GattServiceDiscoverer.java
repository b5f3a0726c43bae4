package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *
 * <p>GATT service discoverer. This class discovers the services of a connected device and
 * activates the matching version of connection handler object for the GATT services found.</p>
 *
 * @see ApduGattClient#ApduGattClient()
 * @see ServiceVariantClient#ServiceVariantClient()
 */

public class GattServiceDiscoverer {

    private List<BaseGattClient> handlers = new ArrayList<>();

    private GattCallbackRelay callback;

    /**
     * <p>Default constructor of {@link GattServiceDiscoverer}. Registers the candidate handlers.</p>
     */
    public GattServiceDiscoverer() {
        handlers.add(new ApduGattClient());
        handlers.add(new ServiceVariantClient());
        handlers.add(new SecureGattApdu());
    }

    final void chooseHandler(BluetoothGatt gatt, int status) {

        if (gatt == null) {
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        List<BluetoothGattService> services = gatt.getServices();
        boolean found = false;

        if (services == null || services.size() <= 0) {
            return;
        }

        // "handler" refers to the GATT Client used later to talk to the service.

        BaseGattClient handler = null;

        for (BaseGattClient c : handlers) {
            if (c == null || c.serviceUuidGroups == null)
                continue;
            found = true;
            for (UUID[] entry : c.serviceUuidGroups) {
                BluetoothGattService gattService = null;
                UUID serviceUuid = entry[0];

                if (serviceUuid != null) {
                    for (BluetoothGattService candidate : services) {
                        if (candidate.getUuid().equals(serviceUuid)) {
                            gattService = candidate;
                            break;
                        }
                    }
                }

                if (gattService == null) {
                    found = false;
                    break;
                }

                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                if (characteristics == null) {
                    found = false;
                    break;
                }

                for (int index = 1; index < entry.length; index++) {
                    BluetoothGattCharacteristic gattCharacteristic = null;
                    UUID characteristicUuid = entry[index];
                    if (characteristicUuid != null) {
                        for (BluetoothGattCharacteristic candidate : characteristics) {
                            if (candidate.getUuid().equals(characteristicUuid)) {
                                gattCharacteristic = candidate;
                                break;
                            }
                        }
                    }
                    if (gattCharacteristic == null) {
                        found = false;
                        break;
                    }
                }
                if (!found)
                    break;
            }
            if (found) {
                handler = c;
                break;
            }
        }

        // Activate the selected handler by instantiating a child object of the specific type:

        BaseGattClient selected = null;

        if (handler instanceof SecureGattApdu)
            selected = new SecureGattApdu(gatt, services);
        else if (handler instanceof ServiceVariantClient)
            selected = new ServiceVariantClient(gatt, services);
        else if (handler instanceof ApduGattClient)
            selected = new ApduGattClient(gatt, services);

        if (callback != null) {
            callback.setGattHandler( selected );
        }

        if (readyListener != null) {
            readyListener.onReady( selected );
        }

    }

    /**
     * <p>Start service discovery on the device.</p>
     *
     * @param gatt               client gatt object
     * @param callback           callback for Bluetooth GATT interactions
     * @return true
     */
    public boolean connect(BluetoothGatt gatt, GattCallbackRelay callback) {
        if (gatt == null) {
            throw new IllegalArgumentException("gatt is null!");
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback is null!");
        }

        this.callback = callback;
        this.callback.setServiceDiscoverer(this);

        gatt.discoverServices();

        return true;
    }

    /**
     * <p>Readiness callback to receive notification of the {@link BaseGattClient} object chosen after
     * service discovery.</p>
     */
    public interface ReadyListener {
        /**
         * Callback notification of {@link BaseGattClient} object constructed.
         *
         * @param client     constructed Client object, or null if no handler matched.
         */
        abstract void onReady(BaseGattClient client);
    }

    private ReadyListener readyListener;

    /**
     * Set the readiness listener object. The listener should implement the onReady method of {@link ReadyListener}.
     * @param listener  readiness listener
     */
    public void setReadyListener(ReadyListener listener) {
        readyListener = listener;
    }
}

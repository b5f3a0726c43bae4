/*
 * Binds one device profile to the base client's characteristic fields: the device information
 * service, the battery service, and a custom service with a command and a data characteristic.
 * GattServiceDiscoverer checks serviceUuidGroups against the discovered services to pick this
 * class, then builds a new instance with the live gatt.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * <p>GATT client for a variant of GATT service profiles.</p>
 */
final class ServiceVariantClient extends ApduGattClient {

    private static final UUID snpService
            = UUID.fromString("3C4AFFF0-4783-3DE5-A983-D348718EF133");

    private static final UUID snpComm
            = UUID.fromString("3C4AFFF1-4783-3DE5-A983-D348718EF133");

    private static final UUID snpData
            = UUID.fromString("3C4AFFF2-4783-3DE5-A983-D348718EF133");

    /**
     * Each row gives a service UUID first and then the characteristics it must contain; a row
     * fails if the service or any listed characteristic is absent, and every row must pass for
     * this client to be chosen.
     */
    private static final UUID[][] profileUuidGroups = new UUID[][] {
            new UUID[] {  ApduGattClient.DEVICE_INFO_SERVICE,
                    ApduGattClient.SYSTEM_ID_CHAR,
                    ApduGattClient.MODEL_NUMBER_CHAR,
                    ApduGattClient.SERIAL_NUMBER_CHAR,
                    ApduGattClient.FIRMWARE_REV_CHAR,
                    ApduGattClient.HARDWARE_REV_CHAR,
                    ApduGattClient.MANUFACTURER_NAME_CHAR },
            new UUID[] { ApduGattClient.BATTERY_SERVICE,
                    ApduGattClient.BATTERY_LEVEL_CHAR },
            new UUID[] { snpService, snpData, snpComm },
    };

    @Override
    final void discoverCharacteristics(List<BluetoothGattService> serviceList) {
        // Services are looked up on gatt itself, so the list only serves as a guard here.
        if (serviceList != null && gatt != null) {
            BluetoothGattService batteryService;
            BluetoothGattService snpService = gatt.getService( ServiceVariantClient.snpService );

            // Batch writes in processQueue go to the command characteristic; data notifications
            // match indicateUuid and reach handleRawPacket.
            if (snpService != null) {
                commandCharacteristic = snpService.getCharacteristic(snpComm);
                dataCharacteristic = snpService.getCharacteristic(snpData);
                indicateUuid = snpData;
            }

            batteryService = gatt.getService( BATTERY_SERVICE );
            // Battery level notifications match statusUuid, so GattCallbackRelay hands their first
            // byte to onStatusByte.
            if (batteryService != null) {
                statusCharacteristic = batteryService.getCharacteristic(BATTERY_LEVEL_CHAR);
                statusUuid = BATTERY_LEVEL_CHAR;
            }

            BluetoothGattService deviceInfoService = gatt.getService( DEVICE_INFO_SERVICE );
            if (deviceInfoService != null) {
                systemIdCharacteristic = deviceInfoService.getCharacteristic(SYSTEM_ID_CHAR);
                modelNumberCharacteristic = deviceInfoService.getCharacteristic(MODEL_NUMBER_CHAR);
                serialNumberCharacteristic = deviceInfoService.getCharacteristic(SERIAL_NUMBER_CHAR);
                firmwareRevisionCharacteristic = deviceInfoService.getCharacteristic(FIRMWARE_REV_CHAR);
                hardwareRevisionCharacteristic = deviceInfoService.getCharacteristic(HARDWARE_REV_CHAR);
                manufacturerNameCharacteristic = deviceInfoService.getCharacteristic(MANUFACTURER_NAME_CHAR);
            }

            // The list is filled only while empty; with both characteristics present it holds 2,
            // and handleDescriptorWrite sets ready after 2 successful enable writes.
            if (notifyCharacteristics != null && notifyCharacteristics.size() == 0) {
                if (statusCharacteristic != null)
                    notifyCharacteristics.add(statusCharacteristic);
                if (dataCharacteristic != null)
                    notifyCharacteristics.add(dataCharacteristic);
            }
        }
    }

    /**
     * This form takes no gatt; GattServiceDiscoverer registers it as a candidate for matching by
     * its UUID groups.
     */
    ServiceVariantClient() {
        serviceUuidGroups = profileUuidGroups;
        statusUuid = BATTERY_LEVEL_CHAR;
        indicateUuid = snpData;
        reset();
    }

    /**
     * Used after matching succeeds; the assignments after super give the live instance the same
     * UUID setup as the candidate.
     */
    ServiceVariantClient(BluetoothGatt gatt, List<BluetoothGattService> gattServices) {
        super(gatt, gattServices);
        serviceUuidGroups = profileUuidGroups;
        statusUuid = BATTERY_LEVEL_CHAR;
        indicateUuid = snpData;
        reset();
    }
}

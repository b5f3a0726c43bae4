package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * <p>Base class for Android Bluetooth GATT Clients.
 * Derived classes handle characteristic read/write operations and notifications in specific protocol and byte format.</p>
 *
 * @see SecureGattApdu
 * @see ServiceVariantClient
 * @see ApduGattClient
 */

public abstract class BaseGattClient {

    private static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * <p>Set result listener. The listener should implement the onResult method of {@link ResultListener}.</p>
     * @param listener ResultListener
     * @see ResultListener
     */
    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * <p>Result callback interface.</p>
     * @see #setResultListener(ResultListener)
     */    
    public interface ResultListener {
        /**
         * @param client    client object on which this result is from. Useful when multiple clients receive the same events.
         * @param result    result code
         */
        abstract void onResult(BaseGattClient client, int result);
    }

    /**
     * <p>Set state listener. The listener should implement the onStateChanged method of
     * {@link StateListener}.</p>
     *
     * @param listener StateListener
     * @see StateListener
     */
    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    /**
     * <p>State callback interface.</p>
     * @see #setStateListener(StateListener)
     */
    public interface StateListener   {
        /**
         * @param client    client object on which this state is from. Useful when multiple clients receive the same events.
         * @param state     state code
         */
        abstract void onStateChanged(BaseGattClient client, int state);
    }

    /**
     * <p>Set error listener. The listener should implement the onError method of {@link ErrorListener}.</p>
     * @param listener ErrorListener
     * @see ErrorListener
     */
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * <p>General error callback interface.</p>
     * @see #setErrorListener(ErrorListener)
     */
    public interface ErrorListener {
        /**
         * <p>This is the callback method for general errors.</p>
         * @param client    client object on which this result is from. Useful when multiple clients receive the same events.
         * @param code      code number of this error
         */
        abstract void onError(BaseGattClient client, int code);
    }

    /**
     * <p>Set read listener. The listener should implement the onRead method of {@link ReadListener}.</p>
     * @param listener ReadListener
     * @see ReadListener
     */
    public void setReadListener(ReadListener listener) {
        readListener = listener;
    }

    /**
     * <p>Characteristic read callback interface.</p>
     * @see #setReadListener(ReadListener)
     * @see ReadFailureListener
     */
    public interface ReadListener {
        /**
         * @param client    client object on which this result is from. Useful when multiple clients receive the same events.
         * @param data      value bytes read
         * @param status    status code
         */
        abstract void onRead(BaseGattClient client, byte[] data, int status);
    }

    /**
     * <p>Set read failure listener. The listener should implement the onReadFailed method of {@link ReadFailureListener}.</p>
     * @param listener ReadFailureListener
     * @see ReadFailureListener
     */
    public void setReadFailureListener(ReadFailureListener listener) {
        readFailureListener = listener;
    }

    /**
     * <p>Characteristic read failure callback interface.</p>
     * @see ReadListener
     */
    public interface ReadFailureListener {
        /**
         * <p>This will be invoked when a characteristic read operation could not be started.</p>
         * @param client    client object on which this result is from. Useful when multiple clients receive the same events.
         * @param name      code mapped from the characteristic UUID
         * @param value     value object
         * @param datatype  code passed along with the failure
         */
        abstract void onReadFailed(BaseGattClient client, int name, Object value, int datatype);
    }

    protected boolean busy;

    /**
     * <p>Set value listener. The listener should implement the onValue method of {@link ValueListener}.</p>
     * @param listener ValueListener
     * @see ValueListener
     */
    public void setValueListener(ValueListener listener) {
        valueListener = listener;
    }

    /**
     * <p>Characteristic value callback interface.</p>
     * @see ReadListener
     */
    public interface ValueListener {
        /**
         * @param client    client object on which this result is from. Useful when multiple clients receive the same events.
         * @param data      raw value bytes
         * @param datatype  data representation hint
         */
        abstract void onValue(BaseGattClient client, byte[] data, int datatype);
    }

    /**
     * <p>Set progress listener. The listener should implement the onProgress method of {@link ProgressListener}.</p>
     * @param listener ProgressListener
     * @see ProgressListener
     */
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * <p>Progress callback interface.</p>
     * @see NotificationListener
     * @see ResultListener
     */
    public interface ProgressListener   {
        /**
         * @param client    client object on which this state is from. Useful when multiple clients receive the same events.
         * @param current   current index
         * @param last      last index
         */
        abstract void onProgress(BaseGattClient client, int current, int last);
    }

    /**
     * <p>Set complete listener. The listener should implement the onComplete method of {@link CompleteListener}.</p>
     * @param listener CompleteListener
     * @see CompleteListener
     */
    public void setCompleteListener(CompleteListener listener) {
        completeListener = listener;
    }

    /**
     * <p>Completion callback interface.</p>
     * @see NotificationListener
     * @see ResultListener
     */
    public interface CompleteListener  {
        /**
         * @param client    client object on which this state is from. Useful when multiple clients receive the same events.
         * @param result    result number
         */
        abstract void onComplete(BaseGattClient client, int  result);
    }

    /**
     * <p>Set notification listener. The listener should implement the onNotification method of {@link NotificationListener}.</p>
     * @param listener NotificationListener
     * @see NotificationListener
     */
    public void setNotificationListener(NotificationListener listener) {
        notificationListener = listener;
    }

    /**
     * <p>Notification callback interface.</p>
     * @see #setNotificationListener(NotificationListener)
     * @see ResultListener
     */
    public interface NotificationListener {
        /**
         *
         * @param client    client object on which this state is from. Useful when multiple clients receive the same events.
         * @param bb        raw byte array received
         * @param tag       number hint
         */
        abstract void onNotification(BaseGattClient client, byte[] bb, int tag);
    }

    protected final Queue<BytePair> pendingBytePairs = new ConcurrentLinkedQueue<>();

    protected final Queue<GattOperation> operationQueue = new ConcurrentLinkedQueue<>();

    private int retryCount;

    UUID[][] serviceUuidGroups;

    boolean notifyPending;

    boolean ready = false;

    int descriptorIndex = 0;

    BluetoothGatt gatt;

    BluetoothGattCharacteristic commandCharacteristic,          dataCharacteristic,
                                systemIdCharacteristic,         modelNumberCharacteristic,      serialNumberCharacteristic,
                                firmwareRevisionCharacteristic, statusCharacteristic,           valueCharacteristic,
                                hardwareRevisionCharacteristic, manufacturerNameCharacteristic;
    byte [] deviceRandom = new byte[16], hostRandom = new byte[16], masterKey = new byte[16];

    byte [] sessionKey = new byte[16];

    int authStep;
    boolean authenticated;

    UUID statusUuid,
            indicateUuid,
            valueUuid;

    StateListener stateListener;
    ReadFailureListener readFailureListener;
    ReadListener readListener;
    ValueListener valueListener;
    CompleteListener completeListener;
    ProgressListener progressListener;
    NotificationListener notificationListener;

    ErrorListener errorListener;

    ResultListener resultListener;

    List <BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();

    public BaseGattClient() {
    }

    BaseGattClient(BluetoothGatt gatt, List<BluetoothGattService> gattServices) {
        this.gatt = gatt;
        discoverCharacteristics(gattServices);
        descriptorIndex = 0;
    }

    /**
     * <p>The raw packet handling method. Derived classes will receive packet bytes in this method and parse the data.</p>
     * @param bb notification data
     * @return handling result
     */
    abstract boolean handleRawPacket(byte [] bb);

    private void retryOrSkip() {
        if (retryCount >= 5) {
            finishOperation();
            return;
        }

        retryCount++;

        synchronized (this) {
            busy = false;
        }

        // Try the current operation again
        GattOperation operation = operationQueue.peek();
        if (operation == null)
            return;
        operation.rewind();
        processQueue();
    }

    final boolean handleDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {

        if (status != BluetoothGatt.GATT_SUCCESS) {
            descriptorIndex = 0;
            ready = false;
        } else {
            byte [] bb = descriptor.getValue();
            if (bb == null || Arrays.equals( bb, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE )) {
                descriptorIndex++;
                ready = descriptorIndex == notifyCharacteristics.size();
                if (ready)
                    notifyPending = false;
            }
        }

        onWriteComplete();
        finishOperation();
        return ready;
    }

    abstract void onWriteComplete();

    final void handleCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {

        if (characteristic == null)
            return;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            retryOrSkip();
            return;
        }

        if (!ready) {
            notifyPending = false;
            startHandshake(true);
            return;
        }

        onCharacteristicReadResult(characteristic, status);

        finishOperation();
    }

    /**
     * @param characteristic BluetoothGattCharacteristic for which the read operation completes.
     * @param status Android GATT status code of completion
     */
    abstract void onCharacteristicReadResult(BluetoothGattCharacteristic characteristic, int status);

    final void finishOperation() {

        synchronized (this) {
            busy = false;
        }

        if (operationQueue.size() > 0) {
            operationQueue.remove();
        }

        retryCount = 0;

        processQueue();
    }

    final void handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == null)
            return;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            retryOrSkip();
            return;
        }

        /* Check if there is anything else to write */
        synchronized (this) {
            busy = false;
        }
        processQueue();
    }

    abstract void discoverCharacteristics(List<BluetoothGattService> gattServices);

    abstract int mapUuidToCode(UUID uuid);

    final void enqueueWrite(byte [] bb) {
        GattOperation operation = new GattOperation( GattOperation.GATT_BATCH_WRITE, bb );
        operationQueue.add( operation );
        processQueue();
    }

    final void processQueue() {
        if (gatt == null)
            return;

        GattOperation operation = operationQueue.peek();
        if (operation == null) {
            return;
        }

        switch (operation.getType()) {
            case GattOperation.GATT_READ_CHARACTERISTIC:
                synchronized (this) {
                    if (!busy) {
                        busy = true;

                        if (operation.getCharacteristic() != null && !gatt.readCharacteristic(operation.getCharacteristic())) {

                            if (readFailureListener != null) {
                                readFailureListener.onReadFailed(this, mapUuidToCode(operation.getCharacteristic().getUuid()), "", 1004);
                            }

                            finishOperation();
                        }
                    }
                }
                break;
            case GattOperation.GATT_ENABLE_NOTIFICATIONS:
                synchronized (this) {
                    if (!busy) {
                        busy = true;
                        if (operation.getCharacteristic() != null) {

                            if (!gatt.setCharacteristicNotification(operation.getCharacteristic(), operation.isEnable())) {

                                if (errorListener != null) {
                                    errorListener.onError(this, 1003);
                                }

                                finishOperation();

                            } else {

                                // Enable remote notifications for the ClientConfig Descriptor for this characteristic
                                BluetoothGattDescriptor descriptor = operation.getCharacteristic().getDescriptor(clientConfigUuid);

                                if (descriptor == null) {
                                    if (errorListener != null)
                                        errorListener.onError(this, 1000);
                                    finishOperation();
                                    break;
                                }

                                if (operation.isEnable()) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                } else {
                                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                }

                                if (!gatt.writeDescriptor(descriptor))
                                    finishOperation();

                            }

                        }
                    }
                }
                break;
            case GattOperation.GATT_BATCH_WRITE:
                synchronized (this) {
                    if (busy)
                        break;
                    busy = true;
                }

                ByteBuffer buffer = operation.getBuffer();
                if (buffer == null || buffer.remaining() <= 0)
                    break;

                if (gatt == null || commandCharacteristic == null)
                    break;

                // Writes are sent in chunks of at most 20 bytes
                int writeLength = buffer.remaining() > 20 ? 20 : buffer.remaining();

                byte[] data = new byte[writeLength];
                buffer.get(data, 0, writeLength);
                commandCharacteristic.setValue(data);
                gatt.writeCharacteristic(commandCharacteristic);
        }
    }

    /**
     * @param enable whether notifications are to be on
     * @return whether operation succeeds
     */
    public abstract boolean startHandshake(boolean enable);

    /**
     * @param masterKey the reader's 16-byte master key
     * @return whether the authentication could be started
     */
    public abstract boolean checkAuthentication(byte [] masterKey);

    /**
     * @param bb byte array representing characteristic value
     * @return whether operation succeeds
     */
    public abstract boolean sendEncrypted(byte[] bb);

    /**
     * @param bb byte array representing characteristic value
     * @return whether operation succeeds
     */
    public abstract boolean sendPlain(byte[] bb);

    abstract void onValueChanged(byte[] bb);

    /**
     * Handles the first byte of a notification on the status characteristic.
     * @param status unsigned value of the first byte
     */
    abstract void onStatusByte(int status);

    static byte xorChecksum(byte[] bb, int offset, int length) {
        byte checksum = 0;
        for (int index = 0; index < length; index++) {
            checksum ^= bb[offset + index];
        }
        return checksum;
    }

    static int aesCbcDecrypt(byte[] key, byte[] encrypted,
                               int encryptedOffset, int encryptedLength,
                               byte[] out, int outOffset)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException,
            ShortBufferException {

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(encrypted, encryptedOffset, encryptedLength, out, outOffset);
    }

    final byte[] aesCbcEncrypt(byte[] key, byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException,
            ShortBufferException {

        // Zero-pad the data to a whole number of 16-byte blocks
        int numberOfBlocks = (data.length + 0x0f) / 16;
        byte[] paddedData = new byte[numberOfBlocks << 4];
        byte[] encryptedData = new byte[numberOfBlocks << 4];

        System.arraycopy(data, 0, paddedData, 0, data.length);

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
        cipher.doFinal(paddedData, 0, paddedData.length, encryptedData, 0);
        return encryptedData;
    }
}

/*
 * Shared base for reader types. Subclasses bind characteristics and handle frames, while the base
 * holds the GATT connection, the bound characteristics, two queues and the listeners. GATT
 * operations pass through mBtQueue one at a time: processBtQueue starts the head under the
 * mReaderBusy flag. The GATT callbacks forwarded to onCharacteristicRead, onCharacteristicWrite
 * and onDescriptorWrite end that operation and start the next. Notifications come in through
 * onCharacteristicChanged and are routed by UUID to the subclass, which fills mCcidQueue with
 * commands awaiting replies and matches them.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The base of every Bluetooth reader. It runs the GATT operations one at a time from a queue
 * (characteristic reads, notification set-up, command frames written in 20-byte packets), counts
 * the notifications that were enabled, routes the reader's notifications to the reader type, and
 * keeps the listeners.
 */
public abstract class BluetoothReader {

    /*
     * Interface of card status change listener.
     */
    public interface OnCardStatusChangeListener {

        public void onCardStatusChange(BluetoothReader bluetoothReader, int cardStatus);
    }

    /*
     * Interface of authentication complete listener.
     */
    public interface OnAuthenticationCompleteListener {

        public void onAuthenticationComplete(BluetoothReader bluetoothReader, int errorCode);
    }

    /*
     * Interface of ATR available listener.
     */
    public interface OnAtrAvailableListener {

        public void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, int errorCode);
    }

    /*
     * Interface of card power off complete listener.
     */
    public interface OnCardPowerOffCompleteListener {

        public void onCardPowerOffComplete(BluetoothReader bluetoothReader, int result);
    }

    /*
     * Interface of response APDU available listener.
     */
    public interface OnResponseApduAvailableListener {

        public void onResponseApduAvailable(BluetoothReader bluetoothReader, byte[] apdu,
                int errorCode);
    }

    /*
     * Interface of escape response available listener.
     */
    public interface OnEscapeResponseAvailableListener {

        public void onEscapeResponseAvailable(BluetoothReader bluetoothReader, byte[] response,
                int errorCode);
    }

    /*
     * Interface of card status available listener.
     */
    public interface OnCardStatusAvailableListener {

        public void onCardStatusAvailable(BluetoothReader bluetoothReader, int cardStatus,
                int errorCode);
    }

    /*
     * Interface of enable notification complete listener.
     */
    public interface OnEnableNotificationCompleteListener {

        public void onEnableNotificationComplete(BluetoothReader bluetoothReader, int result);
    }

    /*
     * Interface of device information available listener. The value is a byte array for the
     * system ID and a string for the other items.
     */
    public interface OnDeviceInfoAvailableListener {

        public void onDeviceInfoAvailable(BluetoothReader bluetoothReader, int infoId,
                Object value, int status);
    }

    private static final String TAG = BluetoothReader.class.getSimpleName();

    /**
     * Client Characteristic Configuration descriptor, written to switch a characteristic's
     * notifications on or off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Set by the subclass constructor; mResponseUuid and mBatteryLevelUuid decide the routing in
     * onCharacteristicChanged.
     */
    UUID[][] mServiceUuids;
    UUID mBatteryLevelUuid;
    UUID mResponseUuid;

    /**
     * Null when the reader was built without a connection; startGattCommand then refuses every
     * operation.
     */
    BluetoothGatt mBluetoothGatt;
    BluetoothReader mReader;

    /**
     * Bound by bindCharacteristics; each may stay null if the reader lacks it.
     */
    BluetoothGattCharacteristic mCommandCharacteristic;
    BluetoothGattCharacteristic mResponseCharacteristic;
    BluetoothGattCharacteristic mBatteryLevelCharacteristic;
    BluetoothGattCharacteristic mSystemIdCharacteristic;
    BluetoothGattCharacteristic mModelNumberCharacteristic;
    BluetoothGattCharacteristic mSerialNumberCharacteristic;
    BluetoothGattCharacteristic mFirmwareRevisionCharacteristic;
    BluetoothGattCharacteristic mHardwareRevisionCharacteristic;
    BluetoothGattCharacteristic mManufacturerNameCharacteristic;
    /**
     * The characteristics to enable notifications on; its size is how many successful enabling
     * writes make mNotificationEnabled true.
     */
    List<BluetoothGattCharacteristic> mNotificationCharacteristics = new ArrayList<>();

    /**
     * GATT operations, with the head being the one running; a frame write stays at the head until
     * its last packet is written.
     */
    Queue<GattCommand> mBtQueue = new ConcurrentLinkedQueue<>();
    /**
     * Commands sent and still waiting for a reply, oldest first.
     */
    Queue<CcidMessage> mCcidQueue = new ConcurrentLinkedQueue<>();

    /**
     * Volatile because sendCommand reads it without the lock.
     */
    volatile boolean mNotificationEnabled;
    /**
     * Set by the first enableNotification call.
     */
    boolean mNotificationRequested;
    /**
     * Successful enabling descriptor writes since the last enableNotification that queued writes.
     */
    int mNotificationCount;
    /** A GATT operation is in progress; guarded by this. */
    boolean mReaderBusy;

    /** 0 idle, 1 waiting for the reader challenge, 2 waiting for the reader verification. */
    int mAuthState;
    /**
     * True after a verified authentication; from then on, frames are encrypted.
     */
    volatile boolean mAuthenticated;
    byte[] mMasterKey = new byte[16];
    byte[] mSessionKey = new byte[16];
    /**
     * Set from the decrypted challenge; RND_A and RND_B together form the session key.
     */
    byte[] mRandomA;
    byte[] mRandomB = new byte[16];

    OnCardStatusChangeListener mOnCardStatusChangeListener;
    OnAuthenticationCompleteListener mOnAuthenticationCompleteListener;
    OnAtrAvailableListener mOnAtrAvailableListener;
    OnCardPowerOffCompleteListener mOnCardPowerOffCompleteListener;
    OnResponseApduAvailableListener mOnResponseApduAvailableListener;
    OnEscapeResponseAvailableListener mOnEscapeResponseAvailableListener;
    OnCardStatusAvailableListener mOnCardStatusAvailableListener;
    OnEnableNotificationCompleteListener mOnEnableNotificationCompleteListener;
    OnDeviceInfoAvailableListener mOnDeviceInfoAvailableListener;

    BluetoothReader() {
        mReader = this;
    }

    BluetoothReader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        this();
        mBluetoothGatt = gatt;
        // This runs the subclass override before the subclass's own field initializers.
        bindCharacteristics(services);
    }

    abstract void bindCharacteristics(List<BluetoothGattService> services);

    abstract void resetState();

    abstract int getDeviceInfoId(UUID characteristic);

    abstract void dispatchCharacteristicValue(BluetoothGattCharacteristic characteristic, int status);

    abstract void notifyNotificationEnabled();

    abstract boolean handleResponse(byte[] data);

    abstract boolean dispatchResponseApdu(byte[] responseApdu, int status);

    abstract void handleIgnoredResponse(byte[] data);

    abstract boolean handleEscapeResponse(byte[] escapeResponse, int status);

    abstract void notifyBatteryLevel(int batteryLevel);

    public abstract boolean authenticate(byte[] masterKey);

    public abstract boolean enableNotification(boolean enabled);

    public abstract boolean getCardStatus();

    public abstract boolean getDeviceInfo(int infoId);

    public abstract boolean powerOffCard();

    public abstract boolean powerOnCard();

    public abstract boolean transmitApdu(byte[] apdu);

    public abstract boolean transmitEscapeCommand(byte[] escapeCommand);

    /**
     * XOR of buf[offset .. offset + length - 1].
     */
    byte calculateChecksum(byte[] buf, int offset, int length) {
        byte checksum = 0;
        for (int i = offset; i < offset + length; i++) {
            checksum ^= buf[i];
        }
        return checksum;
    }

    /**
     * Starts the command at the head of the queue unless a GATT operation is running. A command
     * that cannot be started is dropped and the next one is tried.
     */
    void processBtQueue() {
        // Loops only to skip commands that fail to start. It returns once one is running, the
        // queue is empty, or another operation is already running.
        while (true) {
            GattCommand command;
            synchronized (this) {
                command = mBtQueue.peek();
                if (mReaderBusy || command == null) {
                    return;
                }
                // The busy flag is claimed under the lock so two callers cannot start two
                // operations. The command stays at the head so that its callback can find it.
                mReaderBusy = true;
            }
            if (startGattCommand(command)) {
                return;
            }
            Log.w(TAG, "GATT operation " + command.getType() + " could not be started.");
            synchronized (this) {
                mReaderBusy = false;
                // The failed command is removed, not retried.
                mBtQueue.remove(command);
            }
            if (command.getType() == 1) {
                // A failed notification set-up still reports, so the listener hears once the queue
                // drains.
                notifyNotificationEnabled();
            }
        }
    }

    private boolean startGattCommand(GattCommand command) {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic = command.getCharacteristic();
        if (gatt == null) {
            return false;
        }
        switch (command.getType()) {
            case 0:
                // Type 0 is a read; its value comes back through onCharacteristicRead.
                return characteristic != null && gatt.readCharacteristic(characteristic);

            case 1:
                // Type 1 needs both the local notification switch and the descriptor write; the
                // descriptor write's callback ends the operation.
                if (characteristic == null
                        || !gatt.setCharacteristicNotification(characteristic, command.isEnabled())) {
                    return false;
                }
                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor == null) {
                    return false;
                }
                descriptor.setValue(command.isEnabled()
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);

            case 2:
                // Type 2 writes the packet nextPacket returns. The command stays at the head while
                // hasMorePackets reports more and is started again for them.
                if (mCommandCharacteristic == null) {
                    return false;
                }
                mCommandCharacteristic.setValue(command.nextPacket());
                return gatt.writeCharacteristic(mCommandCharacteristic);

            default:
                return false;
        }
    }

    /**
     * Ends the running GATT operation; a frame with packets left stays at the head of the queue.
     */
    private void finishGattCommand(boolean success) {
        synchronized (this) {
            GattCommand command = mBtQueue.peek();
            mReaderBusy = false;
            // A failed operation is removed outright, while a partly written frame is kept for its
            // next packet.
            if (command != null && (!success || !command.hasMorePackets())) {
                mBtQueue.remove(command);
            }
        }
    }

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        // A read always counts as finished; its status only goes on to the listener.
        finishGattCommand(true);
        dispatchCharacteristicValue(characteristic, status);
        processBtQueue();
    }

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // A failed packet write drops the rest of its frame, but its waiting command stays in
        // mCcidQueue.
        finishGattCommand(status == BluetoothGatt.GATT_SUCCESS);
        processBtQueue();
    }

    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        synchronized (this) {
            // The head is peeked before finishGattCommand removes it, so the count belongs to the
            // command that caused this write.
            GattCommand command = mBtQueue.peek();
            boolean enabling = command != null && command.getType() == 1 && command.isEnabled();
            if (status == BluetoothGatt.GATT_SUCCESS && enabling) {
                mNotificationCount++;
                // Example: with three notification characteristics, the third successful enabling
                // write sets it to true.
                mNotificationEnabled = mNotificationCount >= mNotificationCharacteristics.size();
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                // Any successful disabling write marks notifications off; a failed write changes
                // nothing here but is still removed.
                mNotificationEnabled = false;
            }
        }
        finishGattCommand(true);
        // Called after every descriptor write; the subclass decides whether completion has been
        // reached.
        notifyNotificationEnabled();
        processBtQueue();
    }

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        // Routing is by UUID. A battery value needs at least one byte; an empty one goes to
        // handleIgnoredResponse.
        if (uuid.equals(mResponseUuid)) {
            handleResponse(value);
        } else if (uuid.equals(mBatteryLevelUuid) && value != null && value.length > 0) {
            notifyBatteryLevel(value[0] & 0xFF);
        } else {
            handleIgnoredResponse(value);
        }
    }

    /**
     * Listeners are plain fields with no lock; each may be null, and the shown subclass then skips
     * the call.
     */
    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        mOnCardStatusChangeListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        mOnAuthenticationCompleteListener = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        mOnAtrAvailableListener = listener;
    }

    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        mOnCardPowerOffCompleteListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        mOnResponseApduAvailableListener = listener;
    }

    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        mOnEscapeResponseAvailableListener = listener;
    }

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        mOnCardStatusAvailableListener = listener;
    }

    public void setOnEnableNotificationCompleteListener(
            OnEnableNotificationCompleteListener listener) {
        mOnEnableNotificationCompleteListener = listener;
    }

    public void setOnDeviceInfoAvailableListener(OnDeviceInfoAvailableListener listener) {
        mOnDeviceInfoAvailableListener = listener;
    }
}

/*
 * Routes each GATT event from the Bluetooth stack to one of three receivers, each set at a
 * different time: the app sets the connection listener, detectReader sets the reader manager, and
 * the manager sets the reader once detection succeeds. The service and reader handlers copy the
 * current receiver into a local before the null check, so a receiver changed on another thread
 * between the check and the call cannot cause a null dereference. Until a reader is set,
 * characteristic and descriptor events are dropped.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT callback of a reader connection. Connection state changes go to the app's listener,
 * the service discovery to the reader manager that detects the reader, and the characteristic and
 * descriptor events to the detected reader. Events arrive on the Bluetooth binder thread.
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    /*
     * Interface of connection state change listener.
     */
    public interface OnConnectionStateChangeListener {

        /**
         * The second argument carries the GATT status that the stack passed, and the third the new
         * connection state.
         */
        public void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    private OnConnectionStateChangeListener mOnConnectionStateChangeListener;
    /**
     * Volatile because detectReader writes it on the caller's thread while the binder thread reads
     * it.
     */
    private volatile BluetoothReaderManager mReaderManager;
    /**
     * Stays null until service discovery identifies a reader, so reader events that arrive before
     * detection are ignored.
     */
    private volatile BluetoothReader mReader;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListener = listener;
    }

    void setReaderManager(BluetoothReaderManager readerManager) {
        mReaderManager = readerManager;
    }

    void setReader(BluetoothReader reader) {
        mReader = reader;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (mOnConnectionStateChangeListener != null) {
            // Status and new state are forwarded unchanged, and failures are not filtered out.
            mOnConnectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothReaderManager readerManager = mReaderManager;
        if (readerManager != null) {
            // Passes itself so that the manager can attach the detected reader to this same
            // callback.
            readerManager.onServicesDiscovered(gatt, status, this);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
            int status) {
        BluetoothReader reader = mReader;
        if (reader != null) {
            reader.onCharacteristicRead(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        BluetoothReader reader = mReader;
        if (reader != null) {
            reader.onCharacteristicWrite(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        BluetoothReader reader = mReader;
        if (reader != null) {
            reader.onCharacteristicChanged(characteristic);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
            int status) {
        BluetoothReader reader = mReader;
        if (reader != null) {
            reader.onDescriptorWrite(descriptor, status);
        }
    }
}

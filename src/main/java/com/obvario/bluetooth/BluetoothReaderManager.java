/*
 * Detects the reader type on a connected GATT in two steps. detectReader registers this manager
 * with the connection's callback and starts service discovery. The callback later calls
 * onServicesDiscovered on the binder thread, which tests the reader types in a fixed order against
 * the discovered services. The first type whose service groups all match is built, attached to the
 * callback so that later GATT events reach it, and then reported to the detection listener. A
 * failed discovery or an unknown device only logs a warning.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Detects which reader is behind a GATT connection: it discovers the services and compares them
 * with the service groups of each reader type. The reader found is handed to the connection's
 * callback and to the detection listener; an unknown device is not reported.
 */
public class BluetoothReaderManager {

    /*
     * Interface of reader detection listener.
     */
    public interface OnReaderDetectionListener {

        public void onReaderDetection(BluetoothReader reader);
    }

    private static final String TAG = BluetoothReaderManager.class.getSimpleName();

    private OnReaderDetectionListener mOnReaderDetectionListener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        mOnReaderDetectionListener = listener;
    }

    /**
     * Start the detection of the reader on a connected GATT.
     *
     * @return true if the service discovery is started; otherwise, false.
     */
    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        if (gatt == null || callback == null) {
            return false;
        }
        // Must come before discoverServices, otherwise the discovery result could arrive before
        // the callback knows where to send it.
        callback.setReaderManager(this);
        // Returns false when the stack refuses to start discovery.
        return gatt.discoverServices();
    }

    void onServicesDiscovered(BluetoothGatt gatt, int status,
            BluetoothReaderGattCallback callback) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Service discovery failed: " + status);
            return;
        }
        List<BluetoothGattService> services = gatt.getServices();
        BluetoothReader reader;
        // The types are tried in this order, so a device that offers the services of both is taken
        // as the first type. A throwaway instance is built only to read its service table.
        if (hasServices(gatt, new Acr1255uj1Reader().mServiceUuids)) {
            reader = new Acr1255uj1Reader(gatt, services);
        } else if (hasServices(gatt, new Acr3901us1Reader().mServiceUuids)) {
            reader = new Acr3901us1Reader(gatt, services);
        } else {
            Log.w(TAG, "The device is not a supported reader.");
            return;
        }
        // The reader is attached to the callback before the listener hears of it, so GATT events
        // triggered by the listener's reaction already reach the reader.
        callback.setReader(reader);
        if (mOnReaderDetectionListener != null) {
            mOnReaderDetectionListener.onReaderDetection(reader);
        }
    }

    /**
     * Each group is a service followed by its characteristics; all must be present.
     */
    private static boolean hasServices(BluetoothGatt gatt, UUID[][] serviceUuids) {
        for (UUID[] group : serviceUuids) {
            // group[0] is the service UUID, so every group must hold at least that entry. A group
            // with only that entry checks the service alone.
            BluetoothGattService service = gatt.getService(group[0]);
            if (service == null) {
                return false;
            }
            for (int i = 1; i < group.length; i++) {
                if (service.getCharacteristic(group[i]) == null) {
                    return false;
                }
            }
        }
        // An empty table matches any device.
        return true;
    }
}

package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * The ACR3901U-S1 Bluetooth Smart card reader. The reader must be bonded before its notifications
 * are enabled. Detection, bonding, notifications and the device information are handled here; the
 * reader's own command set (authentication, card and APDU commands) is not implemented.
 */
public class Acr3901us1Reader extends BluetoothReader {

    /*
     * Interface of battery status available listener.
     */
    public interface OnBatteryStatusAvailableListener {

        public void onBatteryStatusAvailable(BluetoothReader bluetoothReader, int batteryStatus,
                int errorCode);
    }

    private static final String TAG = Acr3901us1Reader.class.getSimpleName();

    private static final UUID DEVICE_INFO_SERVICE = UUID
            .fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID[] DEVICE_INFO_CHARACTERISTICS = {
        UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB")
    };

    private static final UUID READER_SERVICE = UUID
            .fromString("3C4AFFF0-4783-3DE5-A983-D348718EF133");
    private static final UUID READER_CHARACTERISTIC_1 = UUID
            .fromString("3C4AFFF1-4783-3DE5-A983-D348718EF133");
    private static final UUID READER_CHARACTERISTIC_2 = UUID
            .fromString("3C4AFFF2-4783-3DE5-A983-D348718EF133");

    private static final UUID[][] SERVICE_UUID_GROUPS = {
        {
            READER_SERVICE,
                READER_CHARACTERISTIC_2,
                READER_CHARACTERISTIC_1
        }
    };

    private static final String COMMAND_SET = "the ACR3901U-S1 command set is not implemented";

    private OnBatteryStatusAvailableListener batteryStatusAvailableListener;

    /**
     * The constructor of the class. Class properties are initialized.
     */
    public Acr3901us1Reader() {
        mServiceUuids = SERVICE_UUID_GROUPS;
        mResponseUuid = READER_CHARACTERISTIC_2;
    }

    Acr3901us1Reader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        super(gatt, services);
        mServiceUuids = SERVICE_UUID_GROUPS;
        mResponseUuid = READER_CHARACTERISTIC_2;
    }

    @Override
    final void bindCharacteristics(List<BluetoothGattService> services) {
        if (services == null || mBluetoothGatt == null) {
            return;
        }
        BluetoothGattService readerService = mBluetoothGatt.getService(READER_SERVICE);
        if (readerService != null) {
            mCommandCharacteristic = readerService.getCharacteristic(READER_CHARACTERISTIC_1);
            mResponseCharacteristic = readerService.getCharacteristic(READER_CHARACTERISTIC_2);
            if (mResponseCharacteristic != null && mNotificationCharacteristics.isEmpty()) {
                mNotificationCharacteristics.add(mResponseCharacteristic);
            }
        }
        BluetoothGattService deviceInfoService = mBluetoothGatt.getService(DEVICE_INFO_SERVICE);
        if (deviceInfoService != null) {
            mSystemIdCharacteristic = deviceInfoService.getCharacteristic(DEVICE_INFO_CHARACTERISTICS[0]);
            mModelNumberCharacteristic = deviceInfoService.getCharacteristic(DEVICE_INFO_CHARACTERISTICS[1]);
            mSerialNumberCharacteristic = deviceInfoService.getCharacteristic(DEVICE_INFO_CHARACTERISTICS[2]);
            mFirmwareRevisionCharacteristic = deviceInfoService.getCharacteristic(DEVICE_INFO_CHARACTERISTICS[3]);
            mHardwareRevisionCharacteristic = deviceInfoService.getCharacteristic(DEVICE_INFO_CHARACTERISTICS[4]);
            mManufacturerNameCharacteristic = deviceInfoService.getCharacteristic(DEVICE_INFO_CHARACTERISTICS[5]);
        }
    }

    /**
     * Start bonding with the reader; its notifications are enabled once it is bonded.
     *
     * @return true if the bonding is started; otherwise, false.
     */
    public boolean startBonding() {
        return mBluetoothGatt != null && mBluetoothGatt.getDevice().createBond();
    }

    public void setOnBatteryStatusAvailableListener(OnBatteryStatusAvailableListener listener) {
        this.batteryStatusAvailableListener = listener;
    }

    @Override
    final void resetState() {
        synchronized (this) {
            mReaderBusy = false;
        }
        mCcidQueue.clear();
        mBtQueue.clear();
    }

    /**
     * The information id is the 16-bit characteristic UUID, e.g. 10793 for 0x2A29.
     */
    @Override
    final int getDeviceInfoId(UUID characteristic) {
        for (UUID uuid : DEVICE_INFO_CHARACTERISTICS) {
            if (uuid.equals(characteristic)) {
                return (int) (uuid.getMostSignificantBits() >>> 32);
            }
        }
        return 0;
    }

    @Override
    final void dispatchCharacteristicValue(BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        int infoId = getDeviceInfoId(characteristic.getUuid());
        if (data == null || infoId == 0 || mOnDeviceInfoAvailableListener == null) {
            return;
        }
        Object value = infoId == 10787 ? data : new String(data, StandardCharsets.UTF_8);
        mOnDeviceInfoAvailableListener.onDeviceInfoAvailable(this, infoId, value, status);
    }

    @Override
    final void notifyNotificationEnabled() {
        if ((mNotificationEnabled || mBtQueue.size() == 0)
                && mOnEnableNotificationCompleteListener != null) {
            mOnEnableNotificationCompleteListener.onEnableNotificationComplete(this, 0);
        }
    }

    @Override
    final boolean handleResponse(byte[] data) {
        handleIgnoredResponse(data);
        return false;
    }

    @Override
    final boolean dispatchResponseApdu(byte[] responseApdu, int status) {
        if (mOnResponseApduAvailableListener == null) {
            return false;
        }
        mOnResponseApduAvailableListener.onResponseApduAvailable(this, responseApdu, status);
        return true;
    }

    @Override
    final void handleIgnoredResponse(byte[] data) {
        Log.d(TAG, "Reader data ignored: " + (data == null ? 0 : data.length) + " bytes");
    }

    @Override
    final boolean handleEscapeResponse(byte[] escapeResponse, int status) {
        if (mOnEscapeResponseAvailableListener == null) {
            return false;
        }
        mOnEscapeResponseAvailableListener.onEscapeResponseAvailable(this, escapeResponse, status);
        return true;
    }

    @Override
    final void notifyBatteryLevel(int batteryLevel) {
        Log.d(TAG, "Battery level: " + batteryLevel);
    }

    @Override
    public boolean authenticate(byte[] masterKey) {
        throw new UnsupportedOperationException(COMMAND_SET);
    }

    /**
     * Enable the reader response notification. Only the first call queues the request.
     */
    @Override
    public boolean enableNotification(boolean enabled) {
        if (mNotificationRequested) {
            return true;
        }
        mNotificationRequested = true;
        if (mNotificationEnabled == enabled || mBluetoothGatt == null) {
            return false;
        }
        resetState();
        mNotificationCount = 0;
        for (BluetoothGattCharacteristic characteristic : mNotificationCharacteristics) {
            mBtQueue.add(new GattCommand((byte) 1, characteristic, enabled));
        }
        processBtQueue();
        return true;
    }

    @Override
    public boolean getCardStatus() {
        throw new UnsupportedOperationException(COMMAND_SET);
    }

    @Override
    public boolean getDeviceInfo(int infoId) {
        for (BluetoothGattCharacteristic characteristic : new BluetoothGattCharacteristic[] {
                mSystemIdCharacteristic, mModelNumberCharacteristic, mSerialNumberCharacteristic,
                mFirmwareRevisionCharacteristic, mHardwareRevisionCharacteristic,
                mManufacturerNameCharacteristic }) {
            if (characteristic != null && getDeviceInfoId(characteristic.getUuid()) == infoId) {
                mBtQueue.add(new GattCommand((byte) 0, characteristic));
                processBtQueue();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean powerOffCard() {
        throw new UnsupportedOperationException(COMMAND_SET);
    }

    @Override
    public boolean powerOnCard() {
        throw new UnsupportedOperationException(COMMAND_SET);
    }

    @Override
    public boolean transmitApdu(byte[] apdu) {
        throw new UnsupportedOperationException(COMMAND_SET);
    }

    @Override
    public boolean transmitEscapeCommand(byte[] escapeCommand) {
        throw new UnsupportedOperationException(COMMAND_SET);
    }
}

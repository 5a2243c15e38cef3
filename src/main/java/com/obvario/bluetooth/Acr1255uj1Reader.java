/*
 * Drives a BLE smart-card reader through a vendor GATT service, on top of the shared
 * BluetoothReader plumbing. Commands are built as CCID-style frames (buildFrame,
 * buildFrameWithData), wrapped with a length, checksum and 0x0A trailer, AES-encrypted once
 * authenticated, and queued as GATT writes. Notifications flow back through handleResponse, are
 * reassembled from 20-byte packets and validated, then routed by the head of mCcidQueue to the
 * matching listener. Sequence numbers, the pending CCID queue, the APDU chaining state and the
 * authentication state are shared across these paths. Notifications must be enabled before any
 * card, escape or authentication command, and authentication must finish before traffic is
 * encrypted.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides the API for communicating with the ACR1255U-J1 Bluetooth
 * Smart Reader.
 * 
 * The class provides a set of method as follows.
 * <ul>
 * <li><code>{@link com.obvario.bluetooth.Acr1255uj1Reader#authenticate} </code>
 * Authenticate the device.</li>
 * <li><code>{@link com.obvario.bluetooth.Acr1255uj1Reader#enableNotification}</code>
 * Enable the battery level and reader response notifications.</li>
 * <li><code>{@link com.obvario.bluetooth.Acr1255uj1Reader#getBatteryLevel}</code>
 * Get the battery level.</li>
 * <li><code>{@link com.obvario.bluetooth.Acr1255uj1Reader#getCardStatus}</code>
 * Ask current card status.</li>
 * <li><code>{@link com.obvario.bluetooth.Acr1255uj1Reader#getDeviceInfo}</code>
 * Get a device information of the reader.</li>
 * <li><code>{@link com.obvario.bluetooth.Acr1255uj1Reader#powerOffCard}</code>
 * Power off the card.</li>
 * <li><code>{@link com.obvario.bluetooth.Acr1255uj1Reader#powerOnCard}</code> Power
 * on the card.</li>
 * <li><code>{@link com.obvario.bluetooth.Acr1255uj1Reader#transmitApdu}</code>
 * Transmit an APDU command and receive an APDU response.</li>
 * <li><code>{@link com.obvario.bluetooth.Acr1255uj1Reader#transmitEscapeCommand}</code>
 * Transmit an Escape command to the reader.</li>
 * </ul>
 * To receive the results, the interface,
 * <code>{@link com.obvario.bluetooth.BluetoothReader.OnResponseApduAvailableListener} </code>
 * and its related methods shall be implemented.
 * 
 * @see <code>{@link com.obvario.bluetooth.Acr1255uj1Reader.OnBatteryLevelAvailableListener}
 *      </code>
 * @see <code>{@link com.obvario.bluetooth.Acr1255uj1Reader.OnBatteryLevelChangeListener}
 *      </code>
 */
public class Acr1255uj1Reader extends BluetoothReader {

    /*
     * Transmit state constants
     */
    enum TransmitState {
        /**
         * Idle: no chained APDU exchange is in progress, so handleCcidResponse neither sends nor
         * collects anything.
         */
        INIT,
        /**
         * More APDU blocks remain to be sent; each reply must carry status 0x10 before the next
         * block goes out.
         */
        SEND,
        /**
         * All command blocks are sent and response data is being collected into responseBuffer.
         */
        RECEIVE
    }

    /*
     * Interface of battery level available listener.
     */
    public interface OnBatteryLevelAvailableListener {

        /**
         * Called from dispatchCharacteristicValue with the first byte of the battery
         * characteristic read as unsigned, so 0 to 255, and the GATT read status.
         */
        public void onBatteryLevelAvailable(BluetoothReader bluetoothReader, int batteryLevel,
                int status);
    }

    /*
     * Interface of battery level change listener.
     */
    public interface OnBatteryLevelChangeListener {

        /**
         * Called from notifyBatteryLevel with whatever level value the caller passes in.
         */
        public void onBatteryLevelChange(BluetoothReader bluetoothReader, int batteryLevel);

    }

    private static final String TAG = Acr1255uj1Reader.class.getSimpleName();

    /**
     * These are standard 16-bit Bluetooth SIG UUIDs expanded with the Bluetooth base UUID; the
     * device information characteristics map to ids in getDeviceInfoId.
     */
    private static final UUID DEVICE_INFO_SERVICE = UUID
            .fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID SYSTEM_ID_CHARACTERISTIC = UUID
            .fromString("00002A23-0000-1000-8000-00805F9B34FB");
    private static final UUID MODEL_NUMBER_CHARACTERISTIC = UUID
            .fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private static final UUID SERIAL_NUMBER_CHARACTERISTIC = UUID
            .fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private static final UUID FIRMWARE_REVISION_CHARACTERISTIC = UUID
            .fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private static final UUID HARDWARE_REVISION_CHARACTERISTIC = UUID
            .fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private static final UUID MANUFACTURER_NAME_CHARACTERISTIC = UUID
            .fromString("00002A29-0000-1000-8000-00805F9B34FB");

    /**
     * Standard Battery Service and Battery Level characteristic; the level characteristic is both
     * read on request and subscribed to for notifications.
     */
    private static final UUID BATTERY_SERVICE = UUID
            .fromString("0000180F-0000-1000-8000-00805F9B34FB");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID
            .fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * Vendor service: characteristic FFF1 receives written command frames and FFF2 delivers
     * response notifications.
     */
    private static final UUID VENDOR_SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID VENDOR_CHARACTERISTIC_1 = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static final UUID VENDOR_CHARACTERISTIC_2 = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

    /**
     * Each row starts with a service UUID followed by that service's characteristic UUIDs; the
     * table is handed to the base class through mServiceUuids.
     */
    private static final UUID[][] SERVICE_UUID_GROUPS = {
        {
            DEVICE_INFO_SERVICE,
                SYSTEM_ID_CHARACTERISTIC,
                MODEL_NUMBER_CHARACTERISTIC,
                SERIAL_NUMBER_CHARACTERISTIC,
                FIRMWARE_REVISION_CHARACTERISTIC,
                HARDWARE_REVISION_CHARACTERISTIC,
                MANUFACTURER_NAME_CHARACTERISTIC
        },
        {
            BATTERY_SERVICE,
                BATTERY_LEVEL_CHARACTERISTIC
        },
        {
            VENDOR_SERVICE,
                VENDOR_CHARACTERISTIC_2,
                VENDOR_CHARACTERISTIC_1
        }
    };

    /**
     * Lazily built by getStateSwitchMap and then reused for every later call.
     */
    private static int[] stateSwitchMap;
    /**
     * Escape command that opens authentication; the reader's reply is expected to start with 0xE1
     * and carry 0x45 in byte 3.
     */
    private static final byte[] AUTH_INIT_COMMAND;
    private static final byte[] AUTH_CHALLENGE_HEADER;
    /**
     * Prefix of the escape command that carries the 32-byte reply to the reader's challenge, 5 +
     * 32 = 37 bytes in all.
     */
    private static final byte[] AUTH_REPLY_HEADER;
    private static final byte[] AUTH_VERIFY_HEADER;
    private OnBatteryLevelAvailableListener batteryLevelAvailableListener;
    private OnBatteryLevelChangeListener batteryLevelChangeListener;
    /**
     * Signed byte; resetState sets it to -1 so the first command uses 0, and after 127 the next
     * increment wraps to -128.
     */
    private byte sequenceNumber;
    /**
     * Private copy of the APDU being chained, so later blocks read from apduOffset even if the
     * caller changes its array.
     */
    private byte[] apduBuffer;
    private int remainingApduLength;
    private int apduOffset;
    /**
     * Holds the notification packets of one wire frame until reassembleFrame reports it complete.
     */
    private ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();
    /**
     * Packets still expected for the current frame; 0 means the next packet starts a new frame.
     */
    private int remainingFrames;
    /**
     * Expected length of the final packet of the current frame, between 1 and 20.
     */
    private int lastFrameLength;
    private TransmitState transmitState = TransmitState.INIT;
    /**
     * Accumulates response data across chained receive steps; cleared at the start of each
     * transmitApdu.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    static {
        // The four arrays are only read, never modified, since they are copied into outgoing
        // commands or compared byte by byte.
        AUTH_INIT_COMMAND = new byte[] {
            (byte) 0xE0,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x45,
                (byte) 0x00
        };
        // Only its length (5) is used, as the offset of the 16 encrypted bytes in both the
        // challenge and the verification response.
        AUTH_CHALLENGE_HEADER = new byte[] {
            (byte) 0xE1,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x45,
                (byte) 0x00
        };
        AUTH_REPLY_HEADER = new byte[] {
            (byte) 0xE0,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x46,
                (byte) 0x00
        };
        AUTH_VERIFY_HEADER = new byte[] {
            (byte) 0xE1,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x46
        };
    }

    /**
     * The constructor of the class. Class properties are initialized.
     */
    public Acr1255uj1Reader() {
        // Both constructors set the same UUIDs and reset state; this one leaves the GATT and
        // services to the base class's own defaults.
        mServiceUuids = SERVICE_UUID_GROUPS;
        mBatteryLevelUuid = BATTERY_LEVEL_CHARACTERISTIC;
        mResponseUuid = VENDOR_CHARACTERISTIC_2;
        resetState();
    }

    /**
     * Package-private constructor that hands an already connected GATT and its discovered services
     * to the base class.
     */
    Acr1255uj1Reader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        super(gatt, services);
        mServiceUuids = SERVICE_UUID_GROUPS;
        mBatteryLevelUuid = BATTERY_LEVEL_CHARACTERISTIC;
        mResponseUuid = VENDOR_CHARACTERISTIC_2;
        resetState();
    }

    /**
     * Bind the services with the GATT Client.
     */
    @Override
    final void bindCharacteristics(List<BluetoothGattService> services) {
        // The services list is only null-checked; services are looked up again through
        // mBluetoothGatt, and a missing service leaves the related fields unchanged.
        if (services == null || mBluetoothGatt == null) {
            return;
        }

        // Commands are written to FFF1 and responses arrive on FFF2; if the vendor service is
        // absent, both stay as they were and sendCommand has nowhere to write.
        BluetoothGattService vendorService = mBluetoothGatt
                .getService(VENDOR_SERVICE);
        if (vendorService != null) {
            mCommandCharacteristic = vendorService.getCharacteristic(VENDOR_CHARACTERISTIC_1);
            mResponseCharacteristic = vendorService.getCharacteristic(VENDOR_CHARACTERISTIC_2);
            mResponseUuid = VENDOR_CHARACTERISTIC_2;
        }

        BluetoothGattService batteryService = mBluetoothGatt
                .getService(BATTERY_SERVICE);
        if (batteryService != null) {
            mBatteryLevelCharacteristic = batteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
            mBatteryLevelUuid = BATTERY_LEVEL_CHARACTERISTIC;
        }

        BluetoothGattService deviceInfoService = mBluetoothGatt
                .getService(DEVICE_INFO_SERVICE);
        if (deviceInfoService != null) {
            mSystemIdCharacteristic = deviceInfoService
                    .getCharacteristic(SYSTEM_ID_CHARACTERISTIC);
            mModelNumberCharacteristic = deviceInfoService
                    .getCharacteristic(MODEL_NUMBER_CHARACTERISTIC);
            mSerialNumberCharacteristic = deviceInfoService
                    .getCharacteristic(SERIAL_NUMBER_CHARACTERISTIC);
            mFirmwareRevisionCharacteristic = deviceInfoService
                    .getCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC);
            mHardwareRevisionCharacteristic = deviceInfoService
                    .getCharacteristic(HARDWARE_REVISION_CHARACTERISTIC);
            mManufacturerNameCharacteristic = deviceInfoService
                    .getCharacteristic(MANUFACTURER_NAME_CHARACTERISTIC);
        }

        // The subscription list is filled only once, while it is empty, so repeated binding does
        // not add duplicates; the battery level comes first, then the response characteristic, and
        // enableNotification queues them in that order.
        if (mNotificationCharacteristics != null) {
            if (mNotificationCharacteristics.size() == 0) {
                if (mBatteryLevelCharacteristic != null) {
                    mNotificationCharacteristics.add(mBatteryLevelCharacteristic);
                }
                if (mResponseCharacteristic != null) {
                    mNotificationCharacteristics.add(mResponseCharacteristic);
                }
            }
        }
    }

    private byte[] buildFrame(byte bTag, byte bSlot, byte bSequence, byte bLevelParam,
            byte[] data) {
        // The slot and level parameters are always sent as zero.
        if (data != null && data.length > 0) {
            return buildFrameWithData(bTag, (byte) 0, bSequence, (byte) 0, data, 0, data.length);
        } else {
            return buildFrameWithData(bTag, (byte) 0, bSequence, (byte) 0, null, 0, 0);
        }
    }

    /**
     * Frame layout: tag, 16-bit big-endian data length, slot, sequence, level parameter, checksum
     * byte, then the data. For example, 3 data bytes give a 10-byte frame with bytes 1..2 = 00 03.
     */
    private byte[] buildFrameWithData(byte bTag, byte bSlot, byte bSequence, byte bLevelParam,
            byte[] abData, int iOffset, int iDataLength) {
        int iUnitLength = 7;
        byte[] message = null;

        // A null array or non-positive length yields a bare 7-byte header whose length field is
        // still set from iDataLength, so callers pass 0 in that case.
        if (abData == null || iDataLength <= 0) {
            iUnitLength = 7;
            message = new byte[iUnitLength];
        } else {
            iUnitLength = 7 + iDataLength;
            message = new byte[iUnitLength];
        }

        message[0] = bTag;
        // The length is split into high and low bytes; values above 65535 would lose their upper
        // bits.
        message[1] = (byte) (iDataLength >> 8);
        message[2] = (byte) iDataLength;
        message[3] = bSlot;
        message[4] = bSequence;
        message[5] = bLevelParam;
        byte bBWI = 0x00;
        message[6] = bBWI;
        byte bCheckSum = 0x00;
        // Byte 6 becomes the header's calculateChecksum value XORed with that of the data slice;
        // parseResponseFrame repeats the same combination to check replies.
        bCheckSum = calculateChecksum(message, 0, 6);
        message[6] = (byte) (message[6] ^ bCheckSum);
        // The data checksum covers only abData[iOffset .. iOffset+iDataLength), which is what lets
        // chained blocks be framed straight from apduBuffer.
        if (abData != null && iDataLength > 0) {
            bCheckSum = calculateChecksum(abData, iOffset, iDataLength);
            message[6] = (byte) (message[6] ^ bCheckSum);
            System.arraycopy(abData, iOffset, message, 7, iDataLength);
        }

        return message;
    }

    /**
     * Produces the wire frame: 0x05, 16-bit length, payload, XOR checksum, 0x0A. An unencrypted
     * 10-byte command becomes 15 bytes: 05 00 0A, ten payload bytes, checksum, 0A. Returns null
     * for an empty message or a cipher failure.
     */
    private byte[] wrapMessage(byte[] msg, boolean encryption) {
        byte[] dataFrame = null;
        byte bCheckSum = 0;

        if (msg != null && msg.length > 0) {
            int iDataLength = msg.length;

            if (encryption) {
                try {
                    // AES/CBC/NoPadding needs whole 16-byte blocks, so the message is padded with
                    // 0xFF; 10 bytes become 16, and the length field then says 16.
                    int iRemainder = msg.length % 16;
                    if (iRemainder != 0) {
                        iDataLength += (16 - iRemainder);
                        byte[] tempBlock = new byte[iDataLength];
                        Arrays.fill(tempBlock, (byte) 0xFF);
                        System.arraycopy(msg, 0, tempBlock, 0, msg.length);
                        msg = tempBlock;
                    }
                    byte[] message = msg;

                    // The session key and an all-zero IV are used for every frame; the reader side
                    // of parseResponseFrame decrypts with the same key and IV.
                    SecretKeySpec secretKeySpec = new SecretKeySpec(mSessionKey, "AES");
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    IvParameterSpec ivspec = new IvParameterSpec(new byte[16]);
                    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivspec);
                    byte[] encryMessage = cipher.doFinal(message);

                    msg = encryMessage;
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Five bytes of framing around the (possibly padded) payload: three leading bytes,
            // then checksum and trailer at the end.
            dataFrame = new byte[5 + iDataLength];
            dataFrame[0] = 0x05;
            dataFrame[1] = (byte) (iDataLength >> 8);
            dataFrame[2] = (byte) iDataLength;

            System.arraycopy(msg, 0, dataFrame, 3, msg.length);

            // XORs bytes 1 through msg.length + 2, i.e. the two length bytes and the whole
            // payload, leaving out the 0x05 marker.
            bCheckSum = computeXorChecksum(dataFrame, 1, msg.length + 2);
            dataFrame[dataFrame.length - 2] = bCheckSum;
            dataFrame[dataFrame.length - 1] = 0x0A;
        }

        return dataFrame;
    }

    /**
     * Returns true once the frame is queued for writing, not when the reader answers; false for an
     * empty command or a failed encryption.
     */
    private boolean sendCommand(byte[] command) {
        boolean sent = false;

        if (command == null || command.length <= 0) {
            return false;
        }

        // Whether to encrypt is read from mAuthenticated at send time, so the authentication
        // exchange itself always goes out in plain form.
        byte[] message = wrapMessage(command, mAuthenticated);
        if (message == null || message.length == 0) {
            return sent;
        }

        // Type 2 marks a characteristic write; types 0 and 1 are used elsewhere for reads and
        // notification changes.
        GattCommand gattCommand = new GattCommand((byte) 2,
                message);

        mBtQueue.add(gattCommand);
        processBtQueue();
        sent = true;

        return sent;
    }

    /**
     * Called from both constructors and from enableNotification; it drops all pending CCID and
     * GATT commands, so replies to earlier commands will no longer match anything.
     */
    @Override
    final void resetState() {
        synchronized (this) {
            mReaderBusy = false;
        }
        if (mCcidQueue != null) {
            mCcidQueue.clear();
        }
        if (mBtQueue != null) {
            mBtQueue.clear();
        }
        // -1 so the pre-increment in the next command produces sequence 0.
        sequenceNumber = -1;
    }

    /**
     * Maps a device-information characteristic to the id used by listeners and by getDeviceInfo;
     * any other UUID, including battery and vendor ones, gives 0.
     */
    @Override
    final int getDeviceInfoId(UUID characteristic) {
        int deviceInfoId = 0;

        if (characteristic.compareTo(SYSTEM_ID_CHARACTERISTIC) == 0) {
            deviceInfoId = 10787;
        } else if (characteristic.compareTo(MODEL_NUMBER_CHARACTERISTIC) == 0) {
            deviceInfoId = 10788;
        } else if (characteristic.compareTo(SERIAL_NUMBER_CHARACTERISTIC) == 0) {
            deviceInfoId = 10789;
        } else if (characteristic.compareTo(FIRMWARE_REVISION_CHARACTERISTIC) == 0) {
            deviceInfoId = 10790;
        } else if (characteristic.compareTo(HARDWARE_REVISION_CHARACTERISTIC) == 0) {
            deviceInfoId = 10791;
        } else if (characteristic.compareTo(MANUFACTURER_NAME_CHARACTERISTIC) == 0) {
            deviceInfoId = 10793;
        }

        return deviceInfoId;
    }

    /**
     * Handle read and notify characteristic value.
     * 
     * @param characteristic the updated characteristic
     * @param status {@code android.bluetooth.BluetoothGatt.GATT_SUCCESS} for
     *            successful read
     */
    @Override
    final void dispatchCharacteristicValue(BluetoothGattCharacteristic characteristic, int status) {
        // An empty or missing value is dropped without notifying any listener, even for a failed
        // read.
        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();
        if (uuid == null || data == null || data.length <= 0) {
            return;
        }

        // The battery level is taken from the first byte only and masked to 0..255.
        if (uuid.compareTo(BATTERY_LEVEL_CHARACTERISTIC) == 0) {
            if (batteryLevelAvailableListener != null) {
                batteryLevelAvailableListener.onBatteryLevelAvailable(mReader, data[0] & 0xFF, status);
            }
        } else if (uuid.compareTo(SYSTEM_ID_CHARACTERISTIC) == 0) {
            if (mOnDeviceInfoAvailableListener != null) {
                mOnDeviceInfoAvailableListener.onDeviceInfoAvailable(mReader,
                        10787, data, status);
            }
        } else {
            // The system id is passed on as raw bytes; every other device-information value is
            // decoded as UTF-8 text.
            String deviceInfo = "";
            try {
                deviceInfo = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e1) {

            }
            // Values from characteristics without a device-information id are dropped here.
            if (getDeviceInfoId(uuid) != 0) {
                if (mOnDeviceInfoAvailableListener != null) {
                    mOnDeviceInfoAvailableListener.onDeviceInfoAvailable(mReader, getDeviceInfoId(uuid), deviceInfo, status);
                }
            }
        }
    }

    /**
     * Reports completion with status 0 at once when notifications are on; when they are off, it
     * reports only after the GATT queue has drained, so the last of the queued changes triggers
     * the callback.
     */
    @Override
    final void notifyNotificationEnabled() {
        if (mNotificationEnabled) {
            if (mOnEnableNotificationCompleteListener != null) {
                mOnEnableNotificationCompleteListener.onEnableNotificationComplete(mReader, 0);
            }
        } else {
            if (mBtQueue.size() == 0) {
                if (mOnEnableNotificationCompleteListener != null) {
                    mOnEnableNotificationCompleteListener.onEnableNotificationComplete(mReader, 0);
                }
            }
        }
    }

    /**
     * Handle characteristic notification and dispatch the response.
     *
     * @param data
     */
    @Override
    final boolean handleResponse(byte[] data) {
        // Returns true whenever a complete wire frame was reassembled, whether or not it later
        // passes checksum, decryption and sequence checks.
        if (data == null || data.length == 0) {
            return false;
        }
        return parseResponseFrame(data);
    }

    /**
     * Pipeline: reassemble packets, check the outer checksum, decrypt if authenticated, read the
     * 7-byte CCID header, handle card-change notices, check the inner checksum and sequence, then
     * route by the pending command at the head of mCcidQueue.
     */
    private boolean parseResponseFrame(byte[] data) {
        boolean isFrameReassembled = false;
        // A partial frame stops here and waits for the next notification packet.
        if (reassembleFrame(data)) {
            isFrameReassembled = true;
        } else {
            return isFrameReassembled;
        }

        // Wire frame: [0] marker, [1..2] payload length, payload, checksum at length-2, 0x0A at
        // length-1; at least 6 bytes are needed.
        byte[] response = frameBuffer.toByteArray();
        boolean isFrameValid = false;
        // The checksum is compared with the byte before the trailer; a mismatch drops the frame
        // silently.
        if (response != null && response.length > 5) {
            isFrameValid = calculateChecksum(response, 1, response.length - 3) == response[response.length - 2];
        }
        if (!isFrameValid) {
            return isFrameReassembled;
        }

        // The payload sits between the 3-byte prefix and the 2-byte suffix; when encrypted it must
        // be a multiple of 16 bytes, or decryption throws and the frame is dropped.
        int messageLength = response.length - 5;
        byte[] messages = null;
        if (mAuthenticated) {
            byte[] rawData = new byte[messageLength];
            System.arraycopy(response, 3, rawData, 0, messageLength);
            try {
                messages = aesDecrypt(mSessionKey, rawData);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return isFrameReassembled;
            }
        } else {
            messages = new byte[messageLength];
            System.arraycopy(response, 3, messages, 0, messageLength);
        }

        // After decryption the padding bytes remain at the end; the CCID length field in bytes
        // 1..2 is what limits how much is read as data.
        if (messages == null || messages.length < 7) {
            return isFrameReassembled;
        }

        // Big-endian 16-bit data length, e.g. bytes 01 04 give 260.
        int responseLength = (messages[2] & 0xFF) + ((messages[1] & 0xFF) << 8);

        byte bMessageType = messages[0];
        byte status = messages[5];

        // Card status codes: type 0x81 maps status 0,1,2 to 3,2,1; type 0x50 maps 2 to 1 and 3 to
        // 2; type 0x52 gives 255; anything else gives 0.
        int cardStatus;
        if (bMessageType == (byte) 0x81) {
            if (status == 0) {
                cardStatus = 3;
            } else if (status == 1) {
                cardStatus = 2;
            } else if (status == 2) {
                cardStatus = 1;
            } else {
                cardStatus = 0;
            }
        } else if (bMessageType == 0x50) {
            if (status == 2) {
                cardStatus = 1;
            } else if (status == 3) {
                cardStatus = 2;
            } else {
                cardStatus = 0;
            }
        } else if (bMessageType == 0x52) {
            cardStatus = 255;
        } else {
            cardStatus = 0;
        }

        // Message types 0x50 and 0x52 report a card status change.
        if (bMessageType == 0x50 || bMessageType == 0x52) {
            // Unsolicited card notices are reported without the inner checksum or sequence check
            // and without touching mCcidQueue.
            if (mOnCardStatusChangeListener != null) {
                mOnCardStatusChangeListener.onCardStatusChange(mReader, cardStatus);
            }
            return isFrameReassembled;
        }

        // The declared length is clamped to the bytes actually present; a header claiming 300 data
        // bytes with only 100 present is checked over 100.
        int checkLength = ((messages[1] & 0xFF) << 8) | (messages[2] & 0xFF);
        if (checkLength > (messages.length - 7)) {
            checkLength = messages.length - 7;
        }
        // Same combination as buildFrameWithData: the header value XORed with the data value,
        // compared with byte 6.
        byte bCheckSum = calculateChecksum(messages, 0, 6);
        if (checkLength > 0) {
            bCheckSum = (byte) (calculateChecksum(messages, 7, checkLength) ^ bCheckSum);
        }

        // Byte 4 must match a pending command's sequence; matchesPendingCommand may discard stale
        // entries from the queue head while searching.
        if (bCheckSum != messages[6] || !matchesPendingCommand(messages)) {
            return isFrameReassembled;
        }

        // responseData stays null when the length is 0 or the message is shorter than the declared
        // data; listeners then receive null.
        byte[] responseData = null;
        if (responseLength > 0 && messages.length >= responseLength + 7) {
            responseData = new byte[responseLength];
            System.arraycopy(messages, 7, responseData, 0, responseLength);
        }

        // Type 0x51 has its own status table, with unlisted values giving 1007; for other types a
        // status whose top two bits are 01 gives 1007. For example 0x40 gives 1007 and 0x80 gives
        // 0, since the sign extension of the byte is masked off.
        int errorCode;
        if (bMessageType == 0x51) {
            switch (status) {
                case 1:
                    errorCode = 1;
                    break;
                case 2:
                    errorCode = 1002;
                    break;
                case 3:
                    errorCode = 3;
                    break;
                case 4:
                    errorCode = 6;
                    break;
                case 5:
                    errorCode = 1005;
                    break;
                case 6:
                    errorCode = 1006;
                    break;
                default:
                    errorCode = 1007;
                    break;
            }
        } else if (((status >> 6) & 0x03) == 0x01) {
            errorCode = 1007;
        } else {
            errorCode = 0;
        }

        // The head of the queue decides which listener gets the result, so commands must be
        // answered in the order they were queued.
        CcidMessage msg = mCcidQueue.peek();
        if (msg != null) {
            switch (msg.getCommandType()) {
                case 98:
                    if (mOnAtrAvailableListener != null) {
                        mOnAtrAvailableListener.onAtrAvailable(this, responseData, errorCode);
                    }
                    break;

                case 99:
                    if (mOnCardPowerOffCompleteListener != null) {
                        mOnCardPowerOffCompleteListener.onCardPowerOffComplete(this,
                                errorCode);
                    }
                    break;

                case 101:
                    if (mOnCardStatusAvailableListener != null) {
                        mOnCardStatusAvailableListener.onCardStatusAvailable(mReader,
                                cardStatus, errorCode);
                    }
                    break;

                case 107:
                    handleEscapeResponse(responseData, errorCode);
                    break;

                // On a device error the chaining state is reset and the error goes straight to the
                // listener; otherwise handleCcidResponse may send another block and return nothing
                // yet.
                case 111:
                    if (errorCode != 0) {
                        transmitState = TransmitState.INIT;
                        dispatchResponseApdu(responseData, errorCode);
                        break;
                    }
                    // Data means the exchange finished; no data with a non-zero status means it
                    // failed; no data with status 0 means it is still in progress and nothing is
                    // dispatched.
                    ResponseResult result = handleCcidResponse(responseData, status);
                    if (result.data != null) {
                        dispatchResponseApdu(result.data, result.status);
                    } else {
                        if (result.status != 0) {
                            dispatchResponseApdu(result.data, result.status);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        return isFrameReassembled;
    }

    /**
     * Returns false when no APDU listener is registered, so the response is lost.
     */
    @Override
    final boolean dispatchResponseApdu(byte[] responseApdu, int status) {
        boolean dispatched;
        if (mOnResponseApduAvailableListener != null) {
            mOnResponseApduAvailableListener.onResponseApduAvailable(this, responseApdu, status);
            dispatched = true;
        } else {
            dispatched = false;
        }
        return dispatched;
    }

    @Override
    final void handleIgnoredResponse(byte[] data) {
    }

    /*
     * Authentication state: 0 idle, 1 waiting for the reader challenge, 2
     * waiting for the reader verification.
     */
    @Override
    final boolean handleEscapeResponse(byte[] escapeResponse, int status) {
        // Return value is true only when the escape listener received the response; authentication
        // replies are consumed without reaching it.
        boolean parsed = false;
        // Authentication replies are intercepted only while not yet authenticated and a handshake
        // is running; otherwise every escape response goes to the escape listener.
        if (!mAuthenticated && mAuthState != 0) {
            if (escapeResponse == null || escapeResponse.length < 4) {
                synchronized (this) {
                    mAuthState = 0;
                }
                if (mOnAuthenticationCompleteListener != null) {
                    mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                }
                return parsed;
            }
            // Responses that do not start with 0xE1 or lack byte 3 equal to 0x45 or 0x46 fall
            // through to the escape listener even during authentication.
            if (escapeResponse[0] == (byte) 0xE1) {
                if (escapeResponse[3] == (byte) 0x45) {
                    byte[] data = new byte[16];
                    synchronized (this) {
                        // A challenge that arrives when not waiting for one is consumed and
                        // ignored, without a callback and without resetting the state.
                        if (mAuthState != 1) {
                            return parsed;
                        }
                    }
                    // Needs the 5-byte header plus 16 encrypted bytes, at least 21 bytes; anything
                    // shorter fails authentication with status 8.
                    if (escapeResponse == null || escapeResponse.length < AUTH_CHALLENGE_HEADER.length + 16) {
                        mAuthenticated = false;
                        synchronized (this) {
                            mAuthState = 0;
                        }
                        if (mOnAuthenticationCompleteListener != null) {
                            mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                        }
                        return parsed;
                    }

                    // The 16 bytes after the header are decrypted with the master key into
                    // mRandomA, which sendAuthReply then sends back and which seeds the session
                    // key.
                    System.arraycopy(escapeResponse, AUTH_CHALLENGE_HEADER.length, data, 0, 16);
                    try {
                        mRandomA = aesDecrypt(mMasterKey, data);
                    } catch (GeneralSecurityException ex) {
                        ex.printStackTrace();
                        mAuthenticated = false;
                        synchronized (this) {
                            mAuthState = 0;
                        }
                        if (mOnAuthenticationCompleteListener != null) {
                            mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                        }
                        return parsed;
                    }
                    // The reply is sent from here, so state 2 is entered within this same
                    // callback.
                    sendAuthReply();
                    return parsed;
                } else if (escapeResponse[3] == (byte) 0x46) {
                    // Verification step: the reader returns mRandomB encrypted under the master
                    // key, and success depends on it matching the value just sent.
                    byte[] data = new byte[16];
                    synchronized (this) {
                        if (mAuthState != 2) {
                            return parsed;
                        }
                    }
                    // The encrypted data starts after the five-byte header.
                    if (escapeResponse == null || escapeResponse.length < AUTH_CHALLENGE_HEADER.length + 16) {
                        mAuthenticated = false;
                        synchronized (this) {
                            mAuthState = 0;
                        }
                        if (mOnAuthenticationCompleteListener != null) {
                            mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                        }
                        return parsed;
                    }

                    // Offset and size match the challenge step, since both headers are five bytes
                    // long.
                    System.arraycopy(escapeResponse, AUTH_CHALLENGE_HEADER.length, data, 0, 16);
                    byte[] rnb = null;
                    try {
                        rnb = aesDecrypt(mMasterKey, data);
                    } catch (GeneralSecurityException ex) {
                        ex.printStackTrace();
                        mAuthenticated = false;
                        synchronized (this) {
                            mAuthState = 0;
                        }
                        if (mOnAuthenticationCompleteListener != null) {
                            mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                        }
                        return parsed;
                    }
                    // mAuthenticated switches on here, and from this point sendCommand encrypts
                    // and parseResponseFrame decrypts with the session key built below.
                    mAuthenticated = Arrays.equals(mRandomB, rnb);
                    if (!mAuthenticated) {
                        synchronized (this) {
                            mAuthState = 0;
                        }
                    } else {
                        // The session key is RNA[0..8] followed by RNB[0..8].
                        System.arraycopy(mRandomA, 0, mSessionKey, 0, 8);
                        System.arraycopy(mRandomB, 0, mSessionKey, 8, 8);
                    }
                    if (mOnAuthenticationCompleteListener != null) {
                        mOnAuthenticationCompleteListener.onAuthenticationComplete(
                                this,
                                mAuthenticated ? 0 : 8);
                    }
                    return parsed;
                }
            }
        }
        // Reached for non-authentication escape responses and for any response once authenticated
        // or idle.
        if (mOnEscapeResponseAvailableListener != null) {
            mOnEscapeResponseAvailableListener.onEscapeResponseAvailable(
                    this, escapeResponse, status);
            parsed = true;
        }
        return parsed;
    }

    /**
     * Forwards a level change to the registered listener, doing nothing if none is registered.
     */
    @Override
    final void notifyBatteryLevel(int data) {
        if (batteryLevelChangeListener != null) {
            batteryLevelChangeListener.onBatteryLevelChange(mReader, data);
        }
    }

    /**
     * Authenticate the reader using the reader master key.
     * 
     * @param masterKey a 16-byte master key.
     * @return true if the authentication is initiated successfully; otherwise,
     *         false.
     */
    @Override
    public boolean authenticate(byte[] masterKey) {
        // Throws for a null or wrong-length key, but returns false without throwing when a
        // handshake is already under way.
        boolean returnValue;

        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {
            throw new IllegalArgumentException("The master key length is not equal to 16.");
        }

        returnValue = false;
        synchronized (this) {
            if (mAuthState != 0) {
                return returnValue;
            }
        }
        // The key is copied into mMasterKey, so later changes to the caller's array do not affect
        // the handshake.
        System.arraycopy(masterKey, 0, mMasterKey, 0, 16);
        returnValue = startAuthentication();
        return returnValue;
    }

    /**
     * Enable the battery level and reader response notifications. A call
     * queues the requests unless the notifications are already in the
     * requested state.
     * 
     * @param enabled compared with the current notification state; the
     *            requests are queued only if it differs.
     * @return true if the request is set successfully; otherwise, false.
     */
    @Override
    public boolean enableNotification(boolean enabled) {
        // The first call only records the request; later calls with an unchanged state return true
        // at once.
        boolean status = false;

        if (mNotificationRequested && mNotificationEnabled == enabled) {
            return true;
        } else {
            mNotificationRequested = true;
        }

        // On the first call, asking for the state already in effect returns false and queues
        // nothing.
        if (mNotificationEnabled == enabled) {
            return status;
        }

        // Reset reader state.
        resetState();

        // Changing the state first drops all pending commands through resetState, so any in-flight
        // card operation is abandoned.
        mNotificationCount = 0;
        int count = 0;
        GattCommand gattCommand;
        if (mBluetoothGatt != null) {
            // One GATT command of type 1 per characteristic gathered in bindCharacteristics; the
            // completion callback comes later through notifyNotificationEnabled.
            for (BluetoothGattCharacteristic characteristic : mNotificationCharacteristics) {
                gattCommand = new GattCommand((byte) 1, characteristic, enabled);
                mBtQueue.add(gattCommand);
                count += 1;
            }

            processBtQueue();

            // The count always equals the list size once the loop ends, so the result is true
            // whenever mBluetoothGatt is set.
            if (count == mNotificationCharacteristics.size()) {
                status = true;
            }
        }

        return status;
    }

    /**
     * Get the reader battery level.
     * 
     * @return true if the request is queued; otherwise, false.
     */
    public boolean getBatteryLevel() {
        // Requires notifications to be on; the level arrives later through the battery level
        // available listener, not as a return value.
        boolean status = false;

        if (!mNotificationEnabled) {
            return status;
        }

        // Type 0 is a read of the battery level characteristic.
        GattCommand gattCommand = new GattCommand(
                (byte) 0, mBatteryLevelCharacteristic);
        mBtQueue.add(gattCommand);
        processBtQueue();

        status = true;

        return status;
    }

    /**
     * Get the current card status. The response is sent back through a listener
     * registered before calling this method. See
     * <code>{@link com.obvario.bluetooth.BluetoothReader#setOnCardStatusAvailableListener}</code>
     * .
     * 
     * @return true if the request is sent successfully; otherwise, false.
     */
    @Override
    public boolean getCardStatus() {
        // Pattern shared by the card commands: require notifications, take the next sequence
        // number, queue a pending CcidMessage so the reply can be matched, then build and send the
        // frame.
        boolean status = false;

        if (!mNotificationEnabled) {
            return status;
        }

        sequenceNumber++;

        // Set CCID message.
        CcidMessage msg = new CcidMessage(
                (byte) 101, (byte) -127, sequenceNumber);
        // Queued before sending so it is already at hand when the reply is matched in
        // parseResponseFrame.
        mCcidQueue.add(msg);

        // Build IFD frame message.
        byte[] command = buildFrame((byte) 101,
                (byte) 0, sequenceNumber, (byte) 0, null);

        // Send command.
        status = sendCommand(command);

        return status;
    }

    @Override
    public boolean getDeviceInfo(int infoId) {
        // Ids match getDeviceInfoId; an unknown id, or a characteristic missing from the device,
        // returns false and queues nothing.
        boolean status = false;

        // The manufacturer name can be read before notifications are enabled; every other id
        // requires them.
        if (!mNotificationEnabled) {
            if (infoId != 10793) {
                return status;
            }
        }

        BluetoothGattCharacteristic characteristic = null;
        switch (infoId) {
            case 10787:
                characteristic = mSystemIdCharacteristic;
                break;

            case 10788:
                characteristic = mModelNumberCharacteristic;
                break;

            case 10789:
                characteristic = mSerialNumberCharacteristic;
                break;

            case 10790:
                characteristic = mFirmwareRevisionCharacteristic;
                break;

            case 10791:
                characteristic = mHardwareRevisionCharacteristic;
                break;

            case 10793:
                characteristic = mManufacturerNameCharacteristic;
                break;
        }

        // The value comes back through dispatchCharacteristicValue and the device info listener.
        if (characteristic != null) {
            GattCommand gattCommand;
            gattCommand = new GattCommand((byte) 0,
                    characteristic);
            mBtQueue.add(gattCommand);
            processBtQueue();
            status = true;
        }

        return status;
    }

    /**
     * Power off the card.
     * 
     * @return true if the request is sent successfully; otherwise, false.
     */
    @Override
    public boolean powerOffCard() {
        // The reply is routed by command type 99 to the power-off listener with the error code
        // from parseResponseFrame.
        boolean status = false;

        if (!mNotificationEnabled) {
            return status;
        }

        sequenceNumber++;

        // Set CCID message.
        CcidMessage msg = new CcidMessage((byte) 99,
                (byte) -127, sequenceNumber);
        mCcidQueue.add(msg);

        // Build IFD frame message.
        byte[] command = buildFrame((byte) 99,
                (byte) 0, sequenceNumber, (byte) 0, null);

        // Send command.
        status = sendCommand(command);

        return status;
    }

    /**
     * Power on the card.
     * 
     * @return true if the request is sent successfully; otherwise, false.
     */
    @Override
    public boolean powerOnCard() {
        boolean status = false;

        if (!mNotificationEnabled) {
            return status;
        }

        sequenceNumber++;

        // Set CCID message.
        CcidMessage msg = new CcidMessage((byte) 98,
                (byte) -128, sequenceNumber);
        // Command type 98 routes the reply to the ATR listener, with the response data as the ATR.
        mCcidQueue.add(msg);

        // Build IFD frame message.
        byte[] command = buildFrame((byte) 98,
                (byte) 0, sequenceNumber, (byte) 0, null);

        // Send command.
        status = sendCommand(command);

        return status;
    }

    /**
     * Register a listener to receive a result of the battery level.
     * 
     * @param listener
     */
    public void setOnBatteryLevelAvailableListener(
            OnBatteryLevelAvailableListener listener) {
        // Receives replies to getBatteryLevel through dispatchCharacteristicValue.
        this.batteryLevelAvailableListener = listener;
    }

    /**
     * Register a listener to receive battery level changes.
     * 
     * @param listener
     */
    public void setOnBatteryLevelChangeListener(OnBatteryLevelChangeListener listener) {
        this.batteryLevelChangeListener = listener;
    }

    /**
     * Transmit an APDU command to the card.
     * 
     * @param apdu the APDU command to send to the card.
     * @return true if the APDU is sent successfully; otherwise, false.
     */
    @Override
    public boolean transmitApdu(byte[] apdu) {
        // The argument checks throw before the notification check, so invalid input fails even
        // when the reader is not ready.
        boolean iRet = false;

        if (apdu == null) {
            throw new IllegalArgumentException("The APDU is null.");
        }

        if (apdu.length == 0) {
            throw new IllegalArgumentException("The APDU length is equal to zero.");
        }

        if (!mNotificationEnabled) {
            return iRet;
        }

        sequenceNumber++;

        // Set CCID message.
        CcidMessage msg = new CcidMessage((byte) 111,
                (byte) -128, sequenceNumber);
        // One pending entry is queued per block; each later block and each request for more data
        // adds its own entry with a fresh sequence.
        mCcidQueue.add(msg);

        int bChainParam = 0;
        int bXfrBlockLength = 0;
        // A copy, since later blocks are framed from apduBuffer after this call returns.
        apduBuffer = apdu.clone();
        remainingApduLength = apdu.length;
        apduOffset = 0;
        responseBuffer.reset();
        // APDUs longer than 256 bytes are sent in chained blocks.
        if (remainingApduLength > 256) {
            // Chain parameter 1 marks the first of several blocks. For a 600-byte APDU: 256 bytes
            // now, then 256 with parameter 3 and 88 with parameter 2 from handleCcidResponse.
            bXfrBlockLength = 256;
            bChainParam = 1;
            transmitState = TransmitState.SEND;
        } else {
            bXfrBlockLength = remainingApduLength;
            bChainParam = 0;
            transmitState = TransmitState.RECEIVE;
        }
        // The first block is framed from the caller's array at offset 0; its content is the same
        // as the copy.
        byte[] abCommand = buildFrameWithData((byte) 111,
                (byte) 0, sequenceNumber, (byte) bChainParam, apdu, 0, bXfrBlockLength);
        iRet = sendCommand(abCommand);

        // Updated even when sending failed, so a failed send leaves the counters as if the block
        // had gone out.
        remainingApduLength -= bXfrBlockLength;
        apduOffset += bXfrBlockLength;

        return iRet;
    }

    /**
     * Transmit an Escape command to the reader.
     * 
     * @param escapeCommand
     * @return true if the Escape command is sent successfully; otherwise,
     *         false.
     */
    @Override
    public boolean transmitEscapeCommand(byte[] escapeCommand) {
        // Also used internally for the authentication commands, so authentication depends on
        // notifications being enabled.
        boolean status = false;

        if (escapeCommand == null) {
            throw new IllegalArgumentException("The escape command is null.");
        }

        if (escapeCommand.length == 0) {
            throw new IllegalArgumentException("The escape command length is equal to zero.");
        }

        // Without notifications nothing is queued and false is returned, with no error callback.
        if (!mNotificationEnabled) {
            return status;
        }

        sequenceNumber++;

        // Set CCID message.
        CcidMessage msg = new CcidMessage(
                (byte) 107, (byte) -125, sequenceNumber);
        mCcidQueue.add(msg);

        // Build IFD frame message.
        byte[] command = buildFrame((byte) 107,
                (byte) 0, sequenceNumber, (byte) 0, escapeCommand);

        // Send command.
        status = sendCommand(command);

        return status;
    }

    /**
     * Moves the handshake from state 0 to 1 and sends the init command under the same lock; if the
     * send fails the state returns to 0 so authenticate can be called again.
     */
    private boolean startAuthentication() {
        boolean started = true;
        synchronized (this) {
            if (mAuthState == 0) {
                mAuthState = 1;
                started = transmitEscapeCommand(AUTH_INIT_COMMAND);
                if (!started) {
                    mAuthState = 0;
                }
            }
        }
        return started;
    }

    /**
     * Builds the challenge reply: a fresh random mRandomB followed by the decrypted mRandomA,
     * passed through aesDecrypt with the master key and sent after AUTH_REPLY_HEADER.
     */
    private boolean sendAuthReply() {
        boolean result = false;
        SecureRandom ran = new SecureRandom();
        // Five header bytes plus the 32 bytes produced by the cipher step.
        byte[] authcommand = new byte[5 + 32];

        System.arraycopy(AUTH_REPLY_HEADER, 0, authcommand, 0, AUTH_REPLY_HEADER.length);
        byte[] message = new byte[32];
        // mRandomB is regenerated for every handshake and kept so the verification step can
        // compare it with the reader's answer.
        ran.nextBytes(mRandomB);
        System.arraycopy(mRandomB, 0, message, 0, mRandomB.length);
        System.arraycopy(mRandomA, 0, message, mRandomB.length, mRandomA.length);

        byte[] cipher = null;
        try {
            // Any failure ends the handshake with status 8, the same code used for every other
            // authentication failure.
            cipher = aesDecrypt(mMasterKey, message);
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
            mAuthenticated = false;
            synchronized (this) {
                mAuthState = 0;
            }
            if (mOnAuthenticationCompleteListener != null) {
                mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
            }
            return result;
        }
        System.arraycopy(cipher, 0, authcommand, AUTH_REPLY_HEADER.length, cipher.length);
        // State 2 is set before sending so a fast reply is already accepted as the verification
        // response.
        synchronized (this) {
            mAuthState = 2;
            result = transmitEscapeCommand(authcommand);
        }
        return result;
    }

    /**
     * AES in CBC mode with an all-zero IV and no padding; data must be a multiple of 16 bytes, or
     * a GeneralSecurityException is thrown.
     */
    private static byte[] aesDecrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec ivspec = new IvParameterSpec(new byte[16]);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivspec);
        byte[] cipherText = cipher.doFinal(data);

        return cipherText;
    }

    /**
     * Maps each TransmitState ordinal to the case number used in handleCcidResponse: INIT to 1,
     * SEND to 2, RECEIVE to 3; INIT matches no case there.
     */
    private static int[] getStateSwitchMap() {
        int[] map = stateSwitchMap;
        if (map == null) {
            map = new int[TransmitState.values().length];
            try {
                map[TransmitState.INIT.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[TransmitState.RECEIVE.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[TransmitState.SEND.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }
            stateSwitchMap = map;
        }
        return map;
    }

    /*
     * XOR of abCommand[1..iSize]; the offset is not used.
     */
    private static byte computeXorChecksum(byte[] abCommand,
            int iOffset, int iSize) {
        // Starts at index 1 so the 0x05 marker in wrapMessage's frame is not included.
        byte result = 0x00;
        for (int i = 1; i < iSize + 1; i++) {
            result ^= abCommand[i];
        }
        return result;
    }

    /**
     * Looks for a pending CcidMessage with the sequence in response[4], discarding non-matching
     * entries from the head; the matched entry itself is not removed here.
     */
    private boolean matchesPendingCommand(byte[] response) {
        boolean matched = false;
        byte currentSeq;
        int queueSize = mCcidQueue.size();
        if (response == null || response.length < 4) {
            return matched;
        }
        currentSeq = response[4];
        // At most as many entries as were queued at the start are examined, so the search always
        // ends.
        for (int i = 0; i < queueSize; i++) {
            CcidMessage msg = mCcidQueue.peek();
            if (msg == null) {
                break;
            } else if (msg.getSequence() == currentSeq) {
                matched = true;
                break;
            } else {
                mCcidQueue.poll();
            }
        }

        return matched;
    }

    /*
     * Collects the 20-byte notification packets of a frame. Returns true once
     * the whole frame is in the frame buffer.
     */
    private boolean reassembleFrame(byte[] response) {
        // Uses the length field of the first packet to predict how many 20-byte packets make up
        // the frame, then accepts only full 20-byte packets and a final one of exactly the
        // predicted size.
        boolean isFrameReassembled = false;

        // A new frame begins; any bytes left in frameBuffer from an abandoned frame are discarded
        // by the reset below.
        if (remainingFrames == 0) {
            if (response.length > 2) {
                // Payload length plus 5 framing bytes. For payload 32: total 37, last packet 17
                // bytes, 2 packets. For payload 15: total 20, one full packet.
                int iMessageLength = ((response[1] & 0xFF) << 8) | (response[2] & 0xFF);
                iMessageLength += 5;
                lastFrameLength = (iMessageLength % 20);
                if (lastFrameLength == 0) {
                    lastFrameLength = 20;
                }
                // A final partial packet adds one more packet to the count.
                remainingFrames = iMessageLength / 20;
                if (lastFrameLength != 20) {
                    remainingFrames += 1;
                }
                frameBuffer.reset();
                try {
                    frameBuffer.write(response);
                } catch (IOException e) {
                }

                // A single-packet frame completes at once; otherwise this first packet is counted
                // off.
                if (remainingFrames == 1) {
                    remainingFrames = 0;
                    isFrameReassembled = true;
                } else if (remainingFrames > 1) {
                    remainingFrames--;
                }
            }
        } else if (remainingFrames == 1) {
            // The frame ends here either way; a final packet of the wrong size is dropped and the
            // frame is abandoned.
            remainingFrames = 0;
            if (response.length == lastFrameLength) {
                try {
                    frameBuffer.write(response);
                } catch (IOException e) {
                }
                isFrameReassembled = true;
            }
        } else if (remainingFrames > 1) {
            // A short packet where a full one was expected abandons the frame, and the next packet
            // is read as the start of a new one.
            if (response.length == 20) {
                remainingFrames--;
                try {
                    frameBuffer.write(response);
                } catch (IOException e) {
                }
            } else {
                remainingFrames = 0;
            }
        }

        return isFrameReassembled;
    }

    /**
     * Advances the chained APDU exchange using the status byte of the reply: in SEND it sends the
     * next block, in RECEIVE it collects data and either finishes or asks for more.
     */
    private ResponseResult handleCcidResponse(byte[] response, byte error) {
        ResponseResult result = new ResponseResult();
        switch (getStateSwitchMap()[transmitState.ordinal()]) {
            // SEND: the reader must answer 0x10 to accept a block; any other status ends the
            // exchange with 1007.
            case 2:
                byte bChainParam = 0;
                int bXfrBlockLength = 0;
                if (error != 0x10) {
                    result.status = 1007;
                    transmitState = TransmitState.INIT;
                    return result;
                }
                sequenceNumber++;

                CcidMessage msg = new CcidMessage(
                        (byte) 111, (byte) -128,
                        sequenceNumber);
                mCcidQueue.add(msg);

                // Parameter 3 marks a middle block and 2 the last; after the last block the state
                // becomes RECEIVE.
                if (remainingApduLength > 256) {
                    bXfrBlockLength = 256;
                    bChainParam = 3;
                } else {
                    bXfrBlockLength = remainingApduLength;
                    bChainParam = 2;
                    transmitState = TransmitState.RECEIVE;
                }
                byte[] abCommand = buildFrameWithData(
                        (byte) 111, (byte) 0, sequenceNumber,
                        bChainParam, apduBuffer, apduOffset, bXfrBlockLength);
                sendCommand(abCommand);

                // These counters are updated even if the send fails, the same as in transmitApdu.
                remainingApduLength -= bXfrBlockLength;
                apduOffset += bXfrBlockLength;

                break;

            // RECEIVE: the data of each reply is appended before the status decides whether the
            // exchange is complete.
            case 3:

                if (response != null && response.length > 0) {
                    try {
                        responseBuffer.write(response);
                    } catch (IOException e) {
                    }
                }
                boolean isChainContinue = false;
                // Status 0x00 or 0x02 finishes with the whole accumulated buffer; 0x01, 0x03 or
                // 0x10 means more data follows; anything else gives 1007.
                switch (error) {
                    case 0x00:
                    case 0x02:
                        result.data = responseBuffer.toByteArray();
                        transmitState = TransmitState.INIT;
                        return result;

                    case 0x01:
                    case 0x03:
                    case 0x10:
                        isChainContinue = true;
                        break;

                    default:
                        result.status = 1007;
                        transmitState = TransmitState.INIT;
                        return result;
                }

                if (isChainContinue) {
                    sequenceNumber++;

                    msg = new CcidMessage((byte) 111,
                            (byte) -128, sequenceNumber);
                    mCcidQueue.add(msg);

                    // An empty frame with level parameter 16 asks the reader for the next piece of
                    // the response, and its reply comes back into this same state.
                    abCommand = buildFrameWithData(
                            (byte) 111, (byte) 0, sequenceNumber,
                            (byte) 16, null, 0, 0);
                    sendCommand(abCommand);
                }
        }

        return result;
    }

    /**
     * data null with status 0 means the exchange is still in progress and nothing should be
     * dispatched.
     */
    class ResponseResult {
        public byte[] data;
        public int status;

    }
}

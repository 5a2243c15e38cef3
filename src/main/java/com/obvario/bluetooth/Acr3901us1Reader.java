/*
 * Drives one ACR3901U-S1 reader over GATT on top of BluetoothReader. Outgoing commands are framed
 * and, once authenticated, encrypted. Each is queued in mCcidQueue with the reply type it waits
 * for and handed to the base queue as a write. Notifications come back through the base's
 * onCharacteristicChanged into handleResponse, which reassembles packets and checks and decrypts
 * the frame; dispatchMessage then matches the frame to its waiting command and calls the listener.
 * Authentication is a two-step exchange driven by replies, with mAuthState shared under the object
 * lock. Notifications must be on before any command is sent.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ACR3901U-S1 Bluetooth Smart card reader. The reader must be bonded before its notifications
 * are enabled. A frame is the command identifier, the length of what follows it in two bytes (least
 * significant byte first), the payload and a checksum, the XOR of every byte before it; the base
 * writes it in packets of 20 bytes. The mutual authentication (70h/20h, then 71h/21h) with the
 * customer master key gives a session key; from then on each frame travels inside a 72h frame (22h
 * from the reader) as its AES-128 CBC encryption with the session key and a zero IV, padded with
 * FFh to whole blocks. Card presence and sleep come on the card status pipe, the battery status
 * (FEh full, FFh USB, 00h none, other values low) on its own pipe. Card power on/off and card
 * presence requests are not implemented: the app does not use them.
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

    /**
     * The order of DEVICE_INFO_CHARACTERISTICS matters: bindCharacteristics binds index 0 as the
     * system ID and index 5 as the manufacturer name.
     */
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
    /**
     * Characteristic 1 is the command pipe that framed commands are written to; characteristic 2
     * is the response pipe whose notifications go to handleResponse.
     */
    private static final UUID READER_CHARACTERISTIC_1 = UUID
            .fromString("3C4AFFF1-4783-3DE5-A983-D348718EF133");
    private static final UUID READER_CHARACTERISTIC_2 = UUID
            .fromString("3C4AFFF2-4783-3DE5-A983-D348718EF133");
    // The card status and battery status pipes; their UUIDs are taken to follow the two above.
    private static final UUID READER_CHARACTERISTIC_3 = UUID
            .fromString("3C4AFFF3-4783-3DE5-A983-D348718EF133");
    private static final UUID READER_CHARACTERISTIC_4 = UUID
            .fromString("3C4AFFF4-4783-3DE5-A983-D348718EF133");

    private static final UUID[][] SERVICE_UUID_GROUPS = {
        {
            READER_SERVICE,
                READER_CHARACTERISTIC_2,
                READER_CHARACTERISTIC_1
        }
    };

    /**
     * Message of the UnsupportedOperationException thrown by the card status and card power
     * requests.
     */
    private static final String COMMAND_SET = "not implemented for the ACR3901U-S1: the app does not use it";

    /**
     * Frame type codes, paired as command and awaited reply: 70h waits for 20h, 71h for 21h, 6Fh
     * for 11h and 6Bh for 15h.
     */
    private static final byte AUTH_REQUEST = 0x70;
    private static final byte AUTH_CHALLENGE = 0x20;
    private static final byte AUTH_REPLY = 0x71;
    private static final byte AUTH_VERIFY = 0x21;
    private static final byte DATA_REQUEST = 0x72;
    private static final byte DATA_RESPONSE = 0x22;
    private static final byte APDU_COMMAND = 0x6F;
    private static final byte APDU_RESPONSE = 0x11;
    private static final byte ESCAPE_COMMAND = 0x6B;
    private static final byte ESCAPE_RESPONSE = 0x15;
    /**
     * First byte of a message on the card status pipe; see handleIgnoredResponse.
     */
    private static final byte CARD_STATUS_NOTIFICATION = 0x50;

    /**
     * Set through setOnBatteryStatusAvailableListener; while it is null, battery updates are
     * dropped.
     */
    private OnBatteryStatusAvailableListener batteryStatusAvailableListener;
    /**
     * Holds the packets of a response frame received so far; it is emptied once a whole frame is
     * taken, and by resetState.
     */
    private final ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

    /**
     * The constructor of the class. Class properties are initialized.
     */
    public Acr3901us1Reader() {
        // With no GATT connection nothing is bound and no notification can be enabled, so
        // sendCommand refuses every command from this instance.
        mServiceUuids = SERVICE_UUID_GROUPS;
        mResponseUuid = READER_CHARACTERISTIC_2;
        mBatteryLevelUuid = READER_CHARACTERISTIC_4;
    }

    Acr3901us1Reader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        // The base constructor calls bindCharacteristics before this body runs and before
        // frameBuffer is initialized, so bindCharacteristics may use only static constants and
        // base fields.
        super(gatt, services);
        mServiceUuids = SERVICE_UUID_GROUPS;
        mResponseUuid = READER_CHARACTERISTIC_2;
        mBatteryLevelUuid = READER_CHARACTERISTIC_4;
    }

    /**
     * Looks services up through mBluetoothGatt; the list only has to be non-null. The notification
     * list is filled once, in the order response, card status, battery, skipping characteristics
     * the reader lacks. Its size is the count onDescriptorWrite waits for before notifications
     * count as enabled.
     */
    @Override
    final void bindCharacteristics(List<BluetoothGattService> services) {
        if (services == null || mBluetoothGatt == null) {
            return;
        }
        BluetoothGattService readerService = mBluetoothGatt.getService(READER_SERVICE);
        if (readerService != null) {
            mCommandCharacteristic = readerService.getCharacteristic(READER_CHARACTERISTIC_1);
            mResponseCharacteristic = readerService.getCharacteristic(READER_CHARACTERISTIC_2);
            mBatteryLevelCharacteristic = readerService.getCharacteristic(READER_CHARACTERISTIC_4);
            if (mNotificationCharacteristics.isEmpty()) {
                for (BluetoothGattCharacteristic characteristic : new BluetoothGattCharacteristic[] {
                        mResponseCharacteristic, readerService.getCharacteristic(READER_CHARACTERISTIC_3),
                        mBatteryLevelCharacteristic }) {
                    if (characteristic != null) {
                        mNotificationCharacteristics.add(characteristic);
                    }
                }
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
        // createBond only starts the pairing; its outcome is not reported here, and
        // enableNotification remains a separate call.
        return mBluetoothGatt != null && mBluetoothGatt.getDevice().createBond();
    }

    public void setOnBatteryStatusAvailableListener(OnBatteryStatusAvailableListener listener) {
        this.batteryStatusAvailableListener = listener;
    }

    /**
     * Drops every queued GATT operation, every waiting command and any partial frame. It also
     * clears the busy flag so the next queued operation can start.
     */
    @Override
    final void resetState() {
        synchronized (this) {
            mReaderBusy = false;
        }
        mCcidQueue.clear();
        mBtQueue.clear();
        frameBuffer.reset();
    }

    /**
     * The information id is the 16-bit characteristic UUID, e.g. 10793 for 0x2A29.
     */
    @Override
    final int getDeviceInfoId(UUID characteristic) {
        for (UUID uuid : DEVICE_INFO_CHARACTERISTICS) {
            if (uuid.equals(characteristic)) {
                // The 16-bit UUID is bits 32..47 of the most significant half: 0x00002A2900001000
                // shifted right by 32 gives 0x2A29. A characteristic not in the list gives 0.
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
        // 10787 is 0x2A23, the first entry of DEVICE_INFO_CHARACTERISTICS, which
        // bindCharacteristics binds as the system ID; its raw bytes are passed on, and every other
        // value is decoded as a UTF-8 string.
        Object value = infoId == 10787 ? data : new String(data, StandardCharsets.UTF_8);
        mOnDeviceInfoAvailableListener.onDeviceInfoAvailable(this, infoId, value, status);
    }

    @Override
    final void notifyNotificationEnabled() {
        // Reports completion when all notifications are on, or when the queue has drained, which
        // is how a disable request still ends. The result passed is always 0.
        if ((mNotificationEnabled || mBtQueue.size() == 0)
                && mOnEnableNotificationCompleteListener != null) {
            mOnEnableNotificationCompleteListener.onEnableNotificationComplete(this, 0);
        }
    }

    /**
     * Collects the packets of a frame from the response pipe; once it is whole and its checks pass,
     * it goes to the command waiting for it. Returns true once a whole frame was taken.
     */
    @Override
    final boolean handleResponse(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        // Example: a 25-byte frame arrives as a 20-byte and then a 5-byte packet. After the first
        // packet, frameLength reads 25 from bytes 1 and 2, and since 20 < 25 the method returns
        // false; the second packet completes the frame.
        frameBuffer.write(data, 0, data.length);
        byte[] frame = frameBuffer.toByteArray();
        if (frame.length < 3 || frame.length < frameLength(frame)) {
            return false;
        }
        // The buffer is emptied before the checks so that a bad frame does not hold up the next
        // one.
        frameBuffer.reset();
        byte[] message = checkFrame(frame);
        if (message == null) {
            Log.w(TAG, "Reader frame dropped: checksum or length wrong.");
            return true;
        }
        // The payload is the bytes between the 3-byte header and the checksum; for the frame 11h
        // 03h 00h 90h 00h cs, that is 90h 00h.
        dispatchMessage(message[0], Arrays.copyOfRange(message, 3, message.length - 1));
        return true;
    }

    private static int frameLength(byte[] frame) {
        // Bytes 1 and 2 count the payload plus the checksum, low byte first, so 06h 00h gives a
        // 9-byte frame.
        return 3 + ((frame[1] & 0xFF) | ((frame[2] & 0xFF) << 8));
    }

    /**
     * The frame cut to its length if its checksum is right; a 22h frame is decrypted with the
     * session key and its inner frame checked the same way. Null if a check fails.
     */
    private byte[] checkFrame(byte[] frame) {
        int length = frameLength(frame);
        // A length field of 0 gives 3 and leaves no checksum byte, so it is refused. The checksum,
        // the XOR of all bytes before it, is compared with the last byte.
        if (length < 4 || frame.length < length
                || calculateChecksum(frame, 0, length - 1) != frame[length - 1]) {
            return null;
        }
        // Before authentication a 22h frame is taken as a plain reply; after it, every 22h frame
        // must carry an encrypted inner frame.
        if (frame[0] != DATA_RESPONSE || !mAuthenticated) {
            return Arrays.copyOf(frame, length);
        }
        byte[] data = Arrays.copyOfRange(frame, 3, length - 1);
        try {
            // The ciphertext must be whole AES blocks. The decrypted data keeps its FFh padding,
            // and the recursive check cuts it to the inner frame's own length, e.g. a 6-byte inner
            // frame in a 16-byte block. An inner 22h frame is refused, so only one layer is ever
            // decrypted.
            byte[] inner = data.length % 16 == 0 ? aes(Cipher.DECRYPT_MODE, mSessionKey, data) : null;
            return inner == null || inner[0] == DATA_RESPONSE ? null : checkFrame(inner);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * A reply goes to the oldest command waiting for its type; the commands before it, left
     * unanswered, are dropped. An error reply has bit 7 of the type set and the reader's error code
     * as its payload.
     */
    private void dispatchMessage(byte type, byte[] data) {
        int errorCode = 0;
        // Example: type 91h becomes 11h with error code data[0], and an empty error payload gives
        // 1005. The payload is then dropped, so listeners get null together with a non-zero code.
        if ((type & 0x80) != 0) {
            errorCode = data.length > 0 ? data[0] & 0xFF : 1005;
            type &= 0x7F;
            data = null;
        }
        CcidMessage command;
        // Polls until a command waiting for this type turns up: with 11h and 15h waiting, a 15h
        // reply drops the 11h command and answers the 15h one. Every poll removes a command,
        // including the one that matches.
        do {
            command = mCcidQueue.poll();
        } while (command != null && command.getExpectedResponseType() != type);
        if (command == null) {
            Log.d(TAG, "Reply " + type + " to no waiting command ignored.");
            return;
        }
        // For any other reply type, the matching command is removed and nothing more happens.
        switch (type) {
            case AUTH_CHALLENGE:
            case AUTH_VERIFY:
                continueAuthentication(type, data, errorCode);
                break;

            case APDU_RESPONSE:
                dispatchResponseApdu(data, errorCode);
                break;

            case ESCAPE_RESPONSE:
                handleEscapeResponse(data, errorCode);
                break;

            default:
                break;
        }
    }

    @Override
    final boolean dispatchResponseApdu(byte[] responseApdu, int status) {
        // Returns whether a listener took the response; the status is the reader's error code, or
        // 0.
        if (mOnResponseApduAvailableListener == null) {
            return false;
        }
        mOnResponseApduAvailableListener.onResponseApduAvailable(this, responseApdu, status);
        return true;
    }

    /**
     * The card status pipe: 50h with 02h no card, 03h card present, 04h the reader went to sleep.
     * Anything else is ignored.
     */
    @Override
    final void handleIgnoredResponse(byte[] data) {
        // Messages on the card status pipe, and anything else that is neither the response pipe
        // nor the battery pipe, arrive here from the base.
        if (data == null || data.length < 2 || data[0] != CARD_STATUS_NOTIFICATION) {
            Log.d(TAG, "Reader data ignored: " + (data == null ? 0 : data.length) + " bytes");
        } else if (mOnCardStatusChangeListener != null) {
            // Maps 02h to 1, 03h to 2, 04h to 255, and any other status byte to 0.
            int cardStatus = data[1] == 2 ? 1 : data[1] == 3 ? 2 : data[1] == 4 ? 255 : 0;
            mOnCardStatusChangeListener.onCardStatusChange(this, cardStatus);
        }
    }

    @Override
    final boolean handleEscapeResponse(byte[] escapeResponse, int status) {
        // The response is null when the reply was an error, with the code in status.
        if (mOnEscapeResponseAvailableListener == null) {
            return false;
        }
        mOnEscapeResponseAvailableListener.onEscapeResponseAvailable(this, escapeResponse, status);
        return true;
    }

    /**
     * The battery status pipe's value: FEh full, FFh USB powered, 00h no battery, other values low.
     */
    @Override
    final void notifyBatteryLevel(int batteryStatus) {
        // The value arrives from the base unsigned, 0..255, and the error code passed is always 0.
        if (batteryStatusAvailableListener != null) {
            batteryStatusAvailableListener.onBatteryStatusAvailable(this, batteryStatus, 0);
        }
    }

    /**
     * Authenticate the reader with the customer master key. The result comes to the
     * authentication complete listener: 0, or 8 when the reader refused or did not prove the key.
     *
     * @param masterKey a 16-byte master key.
     * @return true if the request is sent; otherwise, false.
     */
    @Override
    public boolean authenticate(byte[] masterKey) {
        // Only the length is checked. The key is copied into mMasterKey, so later changes to the
        // caller's array do not affect a running exchange.
        if (masterKey == null || masterKey.length != 16) {
            throw new IllegalArgumentException("The master key must be 16 bytes.");
        }
        // The check and the set are under one lock, so only one authentication runs at a time; a
        // second call returns false until continueAuthentication resets the state.
        synchronized (this) {
            if (mAuthState != 0) {
                return false;
            }
            mAuthState = 1;
        }
        System.arraycopy(masterKey, 0, mMasterKey, 0, 16);
        // Clearing mAuthenticated first makes sendCommand send the 70h request in clear and
        // checkFrame take replies as plain, even after an earlier session.
        mAuthenticated = false;
        if (sendCommand(AUTH_REQUEST, AUTH_CHALLENGE, new byte[0])) {
            return true;
        }
        // If the request could not be queued, e.g. because notifications are off, the state goes
        // back to idle so authenticate can be called again.
        synchronized (this) {
            mAuthState = 0;
        }
        return false;
    }

    /**
     * 20h brings RND_A encrypted with the master key. The reply is RND_B followed by RND_A, run
     * through AES decryption with the master key (the reader encrypts it back). 21h brings RND_B
     * encrypted with the master key; if it is RND_B, the session key is RND_A[0..7] followed by
     * RND_B[0..7].
     */
    private void continueAuthentication(byte type, byte[] data, int errorCode) {
        // The state is read once under the lock. Each step runs only in the state it expects and
        // with a 16-byte payload; otherwise the exchange ends as failed.
        int state;
        synchronized (this) {
            state = mAuthState;
        }
        try {
            if (errorCode == 0 && type == AUTH_CHALLENGE && state == 1 && data.length == 16) {
                mRandomA = aes(Cipher.DECRYPT_MODE, mMasterKey, data);
                // A fresh RND_B is drawn for each challenge. The reply is 32 bytes, with RND_B in
                // bytes 0..15 and RND_A in bytes 16..31.
                new SecureRandom().nextBytes(mRandomB);
                byte[] randoms = Arrays.copyOf(mRandomB, 32);
                System.arraycopy(mRandomA, 0, randoms, 16, 16);
                synchronized (this) {
                    // The state moves to 2 before sending, so that a quick 21h reply finds it.
                    mAuthState = 2;
                }
                // Only a queued reply returns early and keeps the exchange open; if it cannot be
                // sent, the code falls through and reports failure.
                if (sendCommand(AUTH_REPLY, AUTH_VERIFY, aes(Cipher.DECRYPT_MODE, mMasterKey, randoms))) {
                    return;
                }
            } else if (errorCode == 0 && type == AUTH_VERIFY && state == 2 && data.length == 16
                    && Arrays.equals(aes(Cipher.DECRYPT_MODE, mMasterKey, data), mRandomB)) {
                // Session key example: with RND_A of 00h..0Fh and RND_B of 10h..1Fh, the key is
                // 00h..07h followed by 10h..17h.
                System.arraycopy(mRandomA, 0, mSessionKey, 0, 8);
                System.arraycopy(mRandomB, 0, mSessionKey, 8, 8);
                // From here on, sendCommand encrypts every command and checkFrame decrypts every
                // 22h reply.
                mAuthenticated = true;
            }
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Authentication failed: " + e);
        }
        // Every path that does not go on waiting for 21h returns to idle here, whether it
        // succeeded or failed.
        synchronized (this) {
            mAuthState = 0;
        }
        if (mOnAuthenticationCompleteListener != null) {
            // 8 covers a refusal, a wrong answer, a bad length and a crypto exception alike.
            mOnAuthenticationCompleteListener.onAuthenticationComplete(this, mAuthenticated ? 0 : 8);
        }
    }

    /**
     * Queues the frame of a command, inside an encrypted 72h frame once authenticated, and notes
     * the reply type it waits for.
     */
    private boolean sendCommand(byte commandType, byte responseType, byte[] data) {
        // Commands need notifications on, or their replies could not arrive; the caller gets
        // false.
        if (!mNotificationEnabled) {
            return false;
        }
        byte[] frame = buildFrame(commandType, data);
        if (mAuthenticated) {
            // Pads up to whole AES blocks with FFh: a 9-byte frame becomes 16 bytes, and a 17-byte
            // frame becomes 32.
            byte[] padded = new byte[(frame.length + 15) / 16 * 16];
            Arrays.fill(padded, (byte) 0xFF);
            System.arraycopy(frame, 0, padded, 0, frame.length);
            try {
                frame = buildFrame(DATA_REQUEST, aes(Cipher.ENCRYPT_MODE, mSessionKey, padded));
            } catch (GeneralSecurityException e) {
                Log.w(TAG, "Frame not encrypted: " + e);
                return false;
            }
        }
        // The waiting command is queued before the write starts, so the reply finds it even if it
        // arrives at once.
        mCcidQueue.add(new CcidMessage(commandType, responseType, (byte) 0));
        // Type 2 makes the base write the frame to the command pipe in packets.
        mBtQueue.add(new GattCommand((byte) 2, frame));
        processBtQueue();
        return true;
    }

    private byte[] buildFrame(byte type, byte[] data) {
        // Four bytes of overhead: the type, two length bytes and the checksum. Example: 5 data
        // bytes give a 9-byte frame with the length field 06h 00h.
        byte[] frame = new byte[data.length + 4];
        frame[0] = type;
        frame[1] = (byte) (data.length + 1);
        frame[2] = (byte) ((data.length + 1) >> 8);
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = calculateChecksum(frame, 0, frame.length - 1);
        return frame;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        // With no padding and a zero IV, the data must be whole 16-byte blocks or doFinal throws.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /**
     * Enable the reader response notification. A call queues the request unless the notifications
     * are already in the requested state.
     */
    @Override
    public boolean enableNotification(boolean enabled) {
        // Once a request has been made, a repeated request for the current state returns true.
        if (mNotificationRequested && mNotificationEnabled == enabled) {
            return true;
        }
        mNotificationRequested = true;
        // If nothing is to change, or there is no GATT connection, false is returned and nothing
        // is queued.
        if (mNotificationEnabled == enabled || mBluetoothGatt == null) {
            return false;
        }
        // Starting over drops pending commands and restarts the count that onDescriptorWrite
        // compares with the number of notification characteristics.
        resetState();
        mNotificationCount = 0;
        for (BluetoothGattCharacteristic characteristic : mNotificationCharacteristics) {
            // Queues one descriptor write per characteristic, as type 1 with the requested flag.
            mBtQueue.add(new GattCommand((byte) 1, characteristic, enabled));
        }
        processBtQueue();
        return true;
    }

    @Override
    public boolean getCardStatus() {
        // Always throws on this reader.
        throw new UnsupportedOperationException(COMMAND_SET);
    }

    @Override
    public boolean getDeviceInfo(int infoId) {
        // Finds the bound characteristic with this id and queues a read of it; the value later
        // reaches the device info listener through dispatchCharacteristicValue. Returns false if
        // no bound characteristic has the id.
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

    /**
     * Transmit an APDU command to the card; the response APDU comes to its listener.
     *
     * @return true if the APDU is sent; otherwise, false.
     */
    @Override
    public boolean transmitApdu(byte[] apdu) {
        // Empty input is refused with an exception, while a false return means the command could
        // not be queued.
        if (apdu == null || apdu.length == 0) {
            throw new IllegalArgumentException("The APDU is empty.");
        }
        return sendCommand(APDU_COMMAND, APDU_RESPONSE, apdu);
    }

    /**
     * Transmit a peripheral (escape) command: command code, length, data. The reader's answer
     * (response code, length, data) comes to the escape response listener.
     *
     * @return true if the command is sent; otherwise, false.
     */
    @Override
    public boolean transmitEscapeCommand(byte[] escapeCommand) {
        if (escapeCommand == null || escapeCommand.length == 0) {
            throw new IllegalArgumentException("The escape command is empty.");
        }
        // The command bytes become the payload of a 6Bh frame, and the reply is matched on 15h.
        return sendCommand(ESCAPE_COMMAND, ESCAPE_RESPONSE, escapeCommand);
    }
}

/*
 * Holds one entry of a GATT operation queue. The constructor used decides which fields are set, so
 * the queue's consumer must check the type before using the characteristic or the data. A write
 * command is sent packet by packet: each nextPacket call advances the offset, and hasMorePackets
 * tells when the frame is finished.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;

/**
 * One queued GATT operation: type 0 reads a characteristic, type 1 sets up its notification,
 * type 2 writes a command frame to the reader, one packet of at most 20 bytes per write.
 */
class GattCommand {

    private static final int MAX_PACKET_LENGTH = 20;

    private final byte mType;
    private final BluetoothGattCharacteristic mCharacteristic;
    private final boolean mEnabled;
    private final byte[] mData;
    /**
     * Index of the first byte not yet sent; only nextPacket moves it.
     */
    private int mOffset;

    GattCommand(byte type, BluetoothGattCharacteristic characteristic) {
        this(type, characteristic, false, null);
    }

    GattCommand(byte type, BluetoothGattCharacteristic characteristic, boolean enabled) {
        this(type, characteristic, enabled, null);
    }

    GattCommand(byte type, byte[] data) {
        this(type, null, false, data);
    }

    private GattCommand(byte type, BluetoothGattCharacteristic characteristic, boolean enabled,
            byte[] data) {
        mType = type;
        mCharacteristic = characteristic;
        mEnabled = enabled;
        mData = data;
    }

    byte getType() {
        return mType;
    }

    BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    boolean isEnabled() {
        return mEnabled;
    }

    /**
     * The next packet of the frame; the frame then moves on past it.
     */
    byte[] nextPacket() {
        // Only for commands built with data. For example, a 45-byte frame gives packets 0–19,
        // 20–39 and 40–44, the last one 5 bytes long. Once the frame is done, further calls return
        // an empty packet.
        int end = Math.min(mOffset + MAX_PACKET_LENGTH, mData.length);
        byte[] packet = Arrays.copyOfRange(mData, mOffset, end);
        mOffset = end;
        return packet;
    }

    boolean hasMorePackets() {
        // Commands built without data never have packets.
        return mData != null && mOffset < mData.length;
    }
}

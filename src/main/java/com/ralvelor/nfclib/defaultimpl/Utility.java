/*
 * Implements IUtility by forwarding every byte and hex helper to the static methods of Utilities
 * and every CRC method to one Crypto instance. That Crypto object is built with this Utility, so
 * the CRC code works with the same helpers callers get. Apart from that field nothing is stored,
 * and each call is a plain delegation.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.utils.Utilities;

/**
 * The default {@link IUtility}: the static helpers of {@link Utilities}, and the CRC code of
 * {@link Crypto}.
 */
public class Utility implements IUtility {

    /**
     * Created with this object as its utility while the Utility is still being constructed; it
     * serves only checkCRC16, checkCRC32 and crc32.
     */
    private final Crypto crc = new Crypto(this);

    @Override
    public byte[] append(byte first, byte second) {
        return Utilities.append(first, second);
    }

    @Override
    public byte[] append(byte first, byte second, byte[]... arrays) {
        return Utilities.append(first, second, arrays);
    }

    @Override
    public byte[] append(byte first, byte[]... arrays) {
        return Utilities.append(first, arrays);
    }

    @Override
    public byte[] append(byte[]... arrays) {
        return Utilities.append(arrays);
    }

    @Override
    public byte[] append(byte[] array, byte last) {
        return Utilities.append(array, last);
    }

    @Override
    public String byteToHexString(byte[] data) {
        // Gives the same output as dumpBytes below; both names lead to Utilities.dumpBytes.
        return Utilities.dumpBytes(data);
    }

    @Override
    public int bytesToInt(byte[] data) {
        return Utilities.bytesToInt(data);
    }

    @Override
    public boolean checkRange(int lowerLimit, int upperLimit, int value) {
        return Utilities.checkRange(lowerLimit, upperLimit, value);
    }

    @Override
    public byte[] concat(byte[] first, byte[] second) {
        return Utilities.concat(first, second);
    }

    @Override
    public String dumpBytes(byte[] data) {
        return Utilities.dumpBytes(data);
    }

    @Override
    public String dumpBytesAscii(byte[] data) {
        return Utilities.dumpBytesAscii(data);
    }

    @Override
    public String dumpHex(byte data, String prefix) {
        return Utilities.dumpHex(data, prefix);
    }

    @Override
    public String dumpHex(byte[] data, String prefix, String separator) {
        return Utilities.dumpHex(data, prefix, separator);
    }

    @Override
    public byte[] intToBytes(int value, int length) {
        return Utilities.intToBytes(value, length);
    }

    @Override
    public byte[] reverseBytes(byte[] data) {
        return Utilities.reverseBytes(data);
    }

    @Override
    public byte[] rotateOneByteLeft(byte[] data) {
        return Utilities.rotateOneByteLeft(data);
    }

    @Override
    public byte[] shiftOneBitLeft(byte[] data) {
        return Utilities.shiftOneBitLeft(data);
    }

    @Override
    public byte[] stringToBytes(String hex) {
        return Utilities.stringToBytes(hex);
    }

    @Override
    public byte[] xor(byte[] first, byte[] second) {
        return Utilities.xor(first, second);
    }

    @Override
    public boolean checkCRC16(byte[] crcBytes) {
        // DESFireEV1Impl passes the deciphered data followed by its two CRC16 bytes in one array
        // and expects true when they match.
        return crc.checkCRC16(crcBytes);
    }

    @Override
    public boolean checkCRC32(byte[] crcBytes) {
        // DESFireEV1Impl passes the data, the status byte and the four CRC32 bytes in one array.
        return crc.checkCRC32(crcBytes);
    }

    @Override
    public int crc32(byte[] data) {
        // DESFireEV1Impl uses this for the CRC32 that protects enciphered requests and key
        // changes, and stores the result with intToBytes(crc, 4).
        return crc.crc32(data);
    }
}

/*
 * Instance form of the byte helpers, so card code can receive them through an interface. The
 * append overloads join single bytes and arrays in argument order, and CRC checks sit alongside
 * them.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Byte array helpers used by the card classes. Multi-byte integers are little-endian (least
 * significant byte first).
 */
public interface IUtility {

    byte[] append(byte first, byte second);

    /**
     * The two single bytes come first, followed by the arrays in order.
     */
    byte[] append(byte first, byte second, byte[]... arrays);

    byte[] append(byte first, byte[]... arrays);

    byte[] append(byte[]... arrays);

    byte[] append(byte[] array, byte last);

    String byteToHexString(byte[] data);

    int bytesToInt(byte[] data);

    boolean checkRange(int lowerLimit, int upperLimit, int value);

    byte[] concat(byte[] first, byte[] second);

    String dumpBytes(byte[] data);

    String dumpBytesAscii(byte[] data);

    String dumpHex(byte data, String prefix);

    String dumpHex(byte[] data, String prefix, String separator);

    /**
     * By the little-endian rule above, intToBytes(0x1234, 2) gives {0x34, 0x12}.
     */
    byte[] intToBytes(int value, int length);

    byte[] reverseBytes(byte[] data);

    byte[] rotateOneByteLeft(byte[] data);

    byte[] shiftOneBitLeft(byte[] data);

    byte[] stringToBytes(String hex);

    byte[] xor(byte[] first, byte[] second);

    boolean checkCRC16(byte[] crcBytes);

    boolean checkCRC32(byte[] crcBytes);

    int crc32(byte[] data);
}

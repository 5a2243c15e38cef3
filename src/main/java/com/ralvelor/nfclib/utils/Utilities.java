/*
 * Pure static helpers over byte arrays: joining arrays, hex and ASCII text, little-endian integer
 * conversion, and the bit and byte moves used in key and MAC arithmetic. Every method returns a
 * new array or string and leaves its inputs unchanged. append, concat and the dump methods accept
 * null; the other array-taking methods throw NullPointerException on it.
 */
package com.ralvelor.nfclib.utils;

import java.util.Locale;

/**
 * Static byte array helpers. {@link com.ralvelor.nfclib.defaultimpl.Utility} offers the same code
 * through {@link com.ralvelor.nfclib.interfaces.IUtility}. Multi-byte integers are little-endian.
 */
public final class Utilities {

    private Utilities() {
        super();
    }

    /**
     * Joins the arrays in order. A null array counts as empty.
     */
    public static byte[] append(byte[]... arrays) {
        // The first pass sizes the result so it is allocated only once, and null arrays add
        // nothing. If the total length passes Integer.MAX_VALUE it wraps negative, and the
        // allocation throws NegativeArraySizeException.
        int length = 0;
        for (byte[] array : arrays) {
            if (array != null) {
                length += array.length;
            }
        }
        byte[] result = new byte[length];
        // offset is where the next array starts in result; after the loop it equals length.
        int offset = 0;
        for (byte[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, result, offset, array.length);
                offset += array.length;
            }
        }
        return result;
    }

    public static byte[] append(byte first, byte second) {
        return new byte[] { first, second };
    }

    public static byte[] append(byte first, byte second, byte[]... arrays) {
        // For example, append((byte) 1, (byte) 2, new byte[] {3}, null) gives {1, 2, 3}.
        return append(new byte[] { first, second }, append(arrays));
    }

    public static byte[] append(byte first, byte[]... arrays) {
        return append(new byte[] { first }, append(arrays));
    }

    public static byte[] append(byte[] array, byte last) {
        // A null array gives just {last}.
        return append(array, new byte[] { last });
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // The same as append of the two arrays, so either one may be null.
        return append(first, second);
    }

    /**
     * Upper-case hex, two characters per byte, no separators: {0x04, 0xA1} gives "04A1". A null
     * array gives "".
     */
    public static String dumpBytes(byte[] data) {
        return dumpHex(data, "", "");
    }

    /**
     * Hex text of the bytes: the prefix, then two upper-case characters per byte with the
     * separator between bytes. A null array gives the prefix only.
     */
    public static String dumpHex(byte[] data, String prefix, String separator) {
        // The prefix is written once, before the first byte, not before each byte.
        StringBuilder sb = new StringBuilder(prefix);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                // The separator goes only between bytes, so none trails: {0x04, 0xA1} with prefix
                // "0x" and separator " " gives "0x04 A1".
                if (i > 0) {
                    sb.append(separator);
                }
                // & 0xFF widens the byte as unsigned, so (byte) 0xA1 prints as A1. The fixed
                // locale keeps the text independent of the device default.
                sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
            }
        }
        return sb.toString();
    }

    public static String dumpHex(byte data, String prefix) {
        // For example, dumpHex((byte) 0x0F, "0x") gives "0x0F".
        return dumpHex(new byte[] { data }, prefix, "");
    }

    /**
     * The bytes as ASCII text; bytes outside the printable range show as '.'.
     */
    public static String dumpBytesAscii(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                // 0x20 through 0x7E print as themselves. Bytes 0x80 and up are negative in Java,
                // fail the first test and also show as '.'.
                sb.append((b >= 0x20 && b < 0x7F) ? (char) b : '.');
            }
        }
        return sb.toString();
    }

    /**
     * Parses hex text, two characters per byte ("04A1" gives {0x04, 0xA1}).
     */
    public static byte[] stringToBytes(String hex) {
        // With an odd length the last character is dropped, so "ABC" gives {0xAB}. A null string
        // throws NullPointerException.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // The high nibble comes from the even position and the low nibble from the character
            // after it.
            result[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return result;
    }

    /**
     * Little-endian: the first byte is the least significant. Bytes are unsigned.
     */
    public static int bytesToInt(byte[] data) {
        int value = 0;
        // Walks from the last, most significant byte down to the first: {0x34, 0x12} gives 0x12,
        // then 0x1234 = 4660. An empty array gives 0. With more than four bytes the higher-index
        // ones are shifted out, and a fourth byte of 0x80 or more gives a negative int.
        for (int i = data.length - 1; i >= 0; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * Little-endian: the least significant byte comes first.
     */
    public static byte[] intToBytes(int value, int length) {
        byte[] result = new byte[length];
        // The i < 4 stop matters because Java masks shift counts to five bits, so a shift of 32
        // would act as 0 and repeat the low byte. Bytes past the fourth stay 0, and a shorter
        // length drops the high bytes: intToBytes(0x1234, 3) gives {0x34, 0x12, 0x00}.
        for (int i = 0; i < length && i < 4; i++) {
            result[i] = (byte) (value >>> (8 * i));
        }
        return result;
    }

    public static boolean checkRange(int lowerLimit, int upperLimit, int value) {
        // Both limits are inclusive. If lowerLimit is above upperLimit, the result is false for
        // every value.
        return value >= lowerLimit && value <= upperLimit;
    }

    public static byte[] reverseBytes(byte[] data) {
        // Fills a new array, so data itself is not reversed in place.
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[data.length - 1 - i];
        }
        return result;
    }

    /**
     * Moves the first byte to the end: {1, 2, 3} gives {2, 3, 1}.
     */
    public static byte[] rotateOneByteLeft(byte[] data) {
        byte[] result = new byte[data.length];
        // The guard keeps an empty array from reading data[0]. A one-byte array comes back as a
        // copy.
        if (data.length > 0) {
            System.arraycopy(data, 1, result, 0, data.length - 1);
            result[data.length - 1] = data[0];
        }
        return result;
    }

    /**
     * Shifts the whole array, read as one big-endian number, one bit to the left. The top bit is
     * dropped.
     */
    public static byte[] shiftOneBitLeft(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The carry is the top bit of the next byte, and the last byte gets 0. & 0xFF is
            // needed because a negative byte would widen with sign bits, and >>> 7 would then set
            // many bits.
            int next = (i + 1 < data.length) ? (data[i + 1] & 0xFF) >>> 7 : 0;
            // For example, {0x01, 0x80} gives {0x03, 0x00}, and {0x80, 0x01} gives {0x00, 0x02}
            // with the top bit lost.
            result[i] = (byte) ((data[i] << 1) | next);
        }
        return result;
    }

    /**
     * XOR of the two arrays over the length of the shorter one.
     */
    public static byte[] xor(byte[] first, byte[] second) {
        // Extra bytes of the longer array are dropped: {1, 2, 3} xor {1} gives {0}.
        byte[] result = new byte[Math.min(first.length, second.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (first[i] ^ second[i]);
        }
        return result;
    }
}

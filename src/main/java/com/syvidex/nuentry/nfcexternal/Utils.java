package com.syvidex.nuentry.nfcexternal;

import com.ralvelor.nfclib.utils.Utilities;

/**
 * Hex text for the external reader's commands: bytes as upper-case pairs separated by spaces
 * ("FF B0 00 04 30"), and back.
 */
public class Utils {

    public static String toHexString(byte[] array) {
        return Utilities.dumpHex(array, "", " ");
    }

    /**
     * Spaces are skipped; the rest must be whole hex pairs, else IllegalArgumentException.
     */
    public static byte[] getStringinHexBytes(String string) {
        String hex = string.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + string);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

/*
 * Converts between byte arrays and the spaced hex text of the external reader's commands, in both
 * directions, through the library's Utilities helpers.
 */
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
     * Spaces are skipped; the rest is read as hex pairs.
     */
    public static byte[] getStringinHexBytes(String string) {
        // "\\s" removes every whitespace character before parsing, tabs and line breaks included.
        return Utilities.stringToBytes(string.replaceAll("\\s", ""));
    }
}

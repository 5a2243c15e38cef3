/*
 * Encodes and decodes the zero-separated UTF-8 fields of card records. Writing goes through
 * stringToUtf8BytesPadEndWithZeros, which first cuts the text at a character boundary with
 * stringToUtf8BytesMaxLength and then pads it to a fixed width. Reading goes through
 * splitBytesWithZeroSeparator, then utf8ToString on each part. A field that fills its whole width
 * gets no zero after it, so the split finds a boundary only where a zero byte was actually
 * written. All methods are static and share only the cached UTF-8 charset.
 */
package com.syvidex.nuentry.nfc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte helpers for the records stored on cards: UTF-8 text fields separated by zero bytes and
 * padded with zero bytes.
 */
public class NfcUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Splits the bytes at each zero byte. The zero padding at the end is dropped first, so an
     * all-zero block gives an empty list, while an empty field between two separators is kept.
     * For example "id\0date\0name\0\0\0" gives the three parts id, date and name.
     */
    public static List<byte[]> splitBytesWithZeroSeparator(byte[] bytes) {
        List<byte[]> parts = new ArrayList<>();
        int end = bytes.length;
        // Trailing zeros are stripped before splitting. For example, "a\0\0b\0\0" is cut to length
        // 4 and gives "a", an empty part and "b".
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        if (end == 0) {
            return parts;
        }
        int start = 0;
        for (int i = 0; i < end; i++) {
            if (bytes[i] == 0) {
                // Each part is a copy, so changing a part never changes the input array.
                parts.add(Arrays.copyOfRange(bytes, start, i));
                start = i + 1;
            }
        }
        // Once the padding is gone the last field has no separator after it, so it is added after
        // the loop.
        parts.add(Arrays.copyOfRange(bytes, start, end));
        return parts;
    }

    public static String utf8ToString(byte[] bytes) {
        // Malformed byte sequences come out as the replacement character rather than as an error.
        return new String(bytes, UTF8);
    }

    /**
     * A null string gives no bytes.
     */
    public static byte[] stringToUtf8Bytes(String string) {
        return string == null ? new byte[0] : string.getBytes(UTF8);
    }

    /**
     * Encodes at most maxLength bytes, cutting only between whole characters.
     */
    public static byte[] stringToUtf8BytesMaxLength(String string, int maxLength) {
        byte[] bytes = stringToUtf8Bytes(string);
        if (bytes.length <= maxLength) {
            return bytes;
        }
        // Reached only when the full encoding is too long. The encoder writes into a buffer of
        // exactly maxLength bytes and stops with an overflow before any character that would not
        // fit whole. For "héllo" and maxLength 2, "h" takes one byte and "é" needs two with only
        // one left, so the result is the single byte of "h".
        CharsetEncoder encoder = UTF8.newEncoder();
        // For a non-null string, a negative maxLength gets an empty buffer and so an empty result.
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(maxLength, 0));
        encoder.encode(CharBuffer.wrap(string), buffer, true);
        // position() counts the bytes written; copying up to it drops the unused end of the
        // buffer.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Exactly length bytes: the text, cut to fit, followed by zero bytes.
     */
    public static byte[] stringToUtf8BytesPadEndWithZeros(String string, int length) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] bytes = stringToUtf8BytesMaxLength(string, length);
        data.write(bytes, 0, bytes.length);
        // For "abc" and length 5 the output is 61 62 63 00 00. Text that already takes all length
        // bytes gets no zero, and a length of zero or below gives an empty array.
        while (data.size() < length) {
            data.write(0);
        }
        return data.toByteArray();
    }
}

/*
 * Encodes a customer's id, UTC birth date and name as a zero-separated, zero-padded 48-byte
 * record, and decodes it back. A missing date is written as "00000000", which dateFromBytes reads
 * back as null.
 */
package com.syvidex.nuentry.nfc;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NfcCustomer {
    /**
     * Fixed record size; one customer sector is written from it.
     */
    private static final int length = 48;
    private static final byte ZERO_BYTE = 0;

    private final String id;
    private final Date dateOfBirth;
    private final String name;

    public NfcCustomer(String id, Date dateOfBirth, String name) {
        this.id = id;
        this.dateOfBirth = dateOfBirth;
        this.name = name;
    }

    public static NfcCustomer create(byte[] bytes) {
        List<byte[]> result = NfcUtils.splitBytesWithZeroSeparator(bytes);
        // Fewer than three zero-separated fields means the sector holds no customer, so null is
        // returned.
        if (result.size() < 3) return null;

        String id = NfcUtils.utf8ToString(result.get(0));
        Date dateOfBirth = dateFromBytes(result.get(1));
        String name = NfcUtils.utf8ToString(result.get(2));

        return new NfcCustomer(id, dateOfBirth, name);
    }

    public static Date dateFromBytes(byte[] bytes) {
        String dateString = NfcUtils.utf8ToString(bytes);
        // The placeholder written for a missing date decodes to null; a string that will not parse
        // also yields null.
        if (dateString.equals("00000000")) return null;
        Date date = null;
        try {
            DateFormat pattern = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            pattern.setTimeZone(timeZone);
            date = pattern.parse(dateString);
        } catch (Exception e) {

        }
        return date;
    }

    public byte[] bytesFromDate(Date date) {
        byte[] result;
        try {
            result = new byte[0];
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            sdf.setTimeZone(timeZone);
            String stringDate = sdf.format(date);
            if (stringDate != null) result = NfcUtils.stringToUtf8Bytes(stringDate);
        } catch (Throwable e) {
            result = NfcUtils.stringToUtf8Bytes("00000000");
        }
        return result;
    }

    public byte[] toBytes() {
        byte[] idBytes = NfcUtils.stringToUtf8Bytes(id);
        byte[] dateBytes = bytesFromDate(dateOfBirth);

        // The name gets what is left after the id, the 8 date bytes and two separators: a 4-byte
        // id leaves 48 - 4 - 1 - 8 - 1 = 34 bytes.
        int nameLength = length - idBytes.length - 1 - dateBytes.length - 1;
        byte[] nameBytes = NfcUtils.stringToUtf8BytesMaxLength(name, nameLength);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            data.write(idBytes);
            data.write(ZERO_BYTE);
            data.write(dateBytes);
            data.write(ZERO_BYTE);
            data.write(nameBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pads to exactly 48 bytes so the whole fixed-size record is always written.
        while (data.size() < length) {
            data.write(ZERO_BYTE);
        }
        return data.toByteArray();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }
}

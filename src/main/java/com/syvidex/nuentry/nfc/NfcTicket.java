/*
 * Converts a card's 48-byte ticket record to and from an NfcTicket. create splits the first 32
 * bytes into text fields and reads the admitted flag and date from the last 16. toBytes writes the
 * same layout, and admittedPartToBytes builds the last 16 bytes alone. Dates go through a UTC
 * formatter, so every device reads the same time from a card.
 */
package com.syvidex.nuentry.nfc;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The ticket record kept on a card, 48 bytes (three 16-byte blocks). Bytes 0..31 hold the ticket
 * id, event id, barcode and ticket type id as zero-separated UTF-8, padded with zeros. Bytes
 * 32..47 are the admitted part, written alone when the ticket is admitted: the admitted flag, the
 * modification time as "yyyyMMddHHmmss" in UTC ("00000000000000" when unknown) and a zero byte.
 */
public class NfcTicket {
    /**
     * Total record size and where the admitted part starts; the text fields may use only bytes
     * 0..31.
     */
    private static final int length = 48;
    private static final int admittedPartOffset = 32;
    private static final int admittedPartLength = 16;
    private static final String datePattern = "yyyyMMddHHmmss";
    private static final String noDate = "00000000000000";
    private static final byte ZERO_BYTE = 0;

    String ticketId;
    String eventId;
    String barcode;
    /**
     * 1 when the ticket was admitted with this card, else 0
     */
    int admitted;
    String ticketTypeId;
    Date modifiedDate;

    public NfcTicket(String ticketId, String eventId, String barcode, int admitted, String ticketTypeId, Date modifiedDate) {
        this.ticketId = ticketId;
        this.eventId = eventId;
        this.barcode = barcode;
        this.admitted = admitted;
        this.ticketTypeId = ticketTypeId;
        this.modifiedDate = modifiedDate;
    }

    /**
     * Returns null for a card with no ticket (the text part holds fewer than three fields).
     */
    public static NfcTicket create(byte[] bytes) {
        // Only bytes 0..31 are split, so zeros in the admitted part never create extra fields.
        List<byte[]> parts = NfcUtils.splitBytesWithZeroSeparator(Arrays.copyOfRange(bytes, 0, admittedPartOffset));
        if (parts.size() < 3) return null;

        String ticketId = NfcUtils.utf8ToString(parts.get(0));
        String eventId = NfcUtils.utf8ToString(parts.get(1));
        String barcode = NfcUtils.utf8ToString(parts.get(2));
        // The type id is optional on the card; with only three fields it is null.
        String ticketTypeId = parts.size() > 3 ? NfcUtils.utf8ToString(parts.get(3)) : null;

        byte[] admittedPart = Arrays.copyOfRange(bytes, admittedPartOffset, length);
        // The flag byte widens as a signed byte, so 1 reads as 1 and 0 as 0.
        int admitted = admittedPart[0];
        // Bytes 1..14 of the admitted part hold the fourteen date characters; the zero byte after
        // them is left out.
        Date modifiedDate = dateFromBytes(Arrays.copyOfRange(admittedPart, 1, 1 + datePattern.length()));

        return new NfcTicket(ticketId, eventId, barcode, admitted, ticketTypeId, modifiedDate);
    }

    private static DateFormat dateFormat() {
        // A new formatter per call, since a SimpleDateFormat keeps parsing state in the instance.
        DateFormat format = new SimpleDateFormat(datePattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date dateFromBytes(byte[] bytes) {
        String dateString = NfcUtils.utf8ToString(bytes);
        Date date = null;
        // The all-zero date text, and any text that does not parse, give a null date.
        if (!dateString.equals(noDate)) {
            try {
                date = dateFormat().parse(dateString);
            } catch (Exception e) {
            }
        }
        return date;
    }

    /**
     * The four text fields are cut to fit their 32 bytes between whole characters, as NfcCustomer
     * cuts its name: a field is cut to the bytes left, and the fields after it are left out.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String[] fields = {ticketId, eventId, barcode, ticketTypeId};
        // The loop stops as soon as 32 bytes are written, so any fields after one that fills the
        // space are dropped. For example, ids "t1", "e1", "b1" and type "ty1" take 2+1+2+1+2+1+3 =
        // 12 bytes, and the next loop pads 20 zeros.
        for (int i = 0; i < fields.length && data.size() < admittedPartOffset; i++) {
            if (i > 0) data.write(ZERO_BYTE);
            // Each field may use only the bytes still free before offset 32.
            byte[] field = NfcUtils.stringToUtf8BytesMaxLength(fields[i], admittedPartOffset - data.size());
            data.write(field, 0, field.length);
        }
        while (data.size() < admittedPartOffset) {
            data.write(ZERO_BYTE);
        }
        byte[] admittedPart = admittedPartToBytes();
        data.write(admittedPart, 0, admittedPart.length);
        return data.toByteArray();
    }

    /**
     * Bytes 32..47 of the record.
     */
    public byte[] admittedPartToBytes() {
        String dateString = modifiedDate == null ? noDate : dateFormat().format(modifiedDate);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Only the low 8 bits of admitted are written.
        data.write((byte) admitted);
        byte[] dateBytes = NfcUtils.stringToUtf8Bytes(dateString);
        data.write(dateBytes, 0, dateBytes.length);
        // One flag byte plus 14 date bytes is 15, so one zero byte fills the part to 16.
        while (data.size() < admittedPartLength) {
            data.write(ZERO_BYTE);
        }
        return data.toByteArray();
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getTicketTypeId() {
        return ticketTypeId;
    }

    public int getAdmitted() {
        return admitted;
    }

    public void setAdmitted(int admitted) {
        this.admitted = admitted;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}

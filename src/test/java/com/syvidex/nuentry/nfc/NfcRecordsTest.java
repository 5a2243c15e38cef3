package com.syvidex.nuentry.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * The customer and ticket records kept on a card: 48 bytes each; the ticket's admitted part
 * (bytes 32..47) is written alone when a ticket is admitted.
 */
public class NfcRecordsTest {

    @Test
    public void ticketRecordAndItsAdmittedPart() {
        Date modified = new Date(1900000000000L); // 2030-03-17 17:46:40 UTC
        NfcTicket ticket = new NfcTicket("T41", "E4", "B4001", 0, "TT5", modified);
        byte[] record = ticket.toBytes();

        assertEquals(48, record.length);
        assertArrayEquals("T41\0E4\0B4001\0TT5".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(record, 16));
        assertArrayEquals(new byte[16], Arrays.copyOfRange(record, 16, 32));
        assertEquals(0, record[32]);
        assertEquals("20300317174640", new String(record, 33, 14, StandardCharsets.UTF_8));

        // admitting rewrites only the last block: the rest of the record is kept
        ticket.setAdmitted(1);
        ticket.setModifiedDate(null);
        byte[] admittedPart = ticket.admittedPartToBytes();
        assertEquals(16, admittedPart.length);
        System.arraycopy(admittedPart, 0, record, 32, 16);
        NfcTicket read = NfcTicket.create(record);
        assertEquals("T41", read.getTicketId());
        assertEquals("E4", read.getEventId());
        assertEquals("B4001", read.getBarcode());
        assertEquals("TT5", read.getTicketTypeId());
        assertEquals(1, read.getAdmitted());

        assertNull(NfcTicket.create(new byte[48]));
        // text longer than its 32 bytes is cut to fit: 19 bytes are left after "T42\0E4\0B4001\0"
        byte[] cut = new NfcTicket("T42", "E4", "B4001", 0, "type-0123456789-abcdef", null).toBytes();
        assertEquals(48, cut.length);
        assertEquals("type-0123456789-abc", NfcTicket.create(cut).getTicketTypeId());
    }

    @Test
    public void customerRecord() {
        NfcCustomer customer = new NfcCustomer("CU10", new Date(481248000000L), "Jo Kim"); // 1985-04-02
        byte[] record = customer.toBytes();
        assertEquals(48, record.length);
        assertArrayEquals("CU10\u000019850402\u0000Jo Kim".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(record, 20));
        NfcCustomer read = NfcCustomer.create(record);
        assertEquals("CU10", read.getId());
        assertEquals("Jo Kim", read.getName());
        assertEquals(481248000000L, read.getDateOfBirth().getTime());

        // a long name is cut to the bytes left, between whole characters; no birth date reads back
        // as none
        String name = "Zoë Ångström-Øberg Ünal Ékué Šťastný";
        NfcCustomer unknownBirth = NfcCustomer.create(new NfcCustomer("CU11", null, name).toBytes());
        assertNull(unknownBirth.getDateOfBirth());
        // 34 bytes are left after "CU11\0" and "00000000\0"; the two-byte 'é' would end at the 35th
        assertEquals(name.substring(0, 27), unknownBirth.getName());
        assertEquals(33, unknownBirth.getName().getBytes(StandardCharsets.UTF_8).length);

        assertNull(NfcCustomer.create(new byte[48]));
    }
}

/*
 * Holds the customer and ticket record kept on an NFC tag, converts it to and from JSON with Gson,
 * and fits it into a fixed byte width for writing. An instance comes either from parsing a tag's
 * JSON string or from a customer plus one ticket. Tickets are then looked up by barcode or event
 * id and marked admitted in place, and the changed object is serialized again. convertToBytes
 * shrinks the record step by step until its UTF-8 JSON fits, then pads it with spaces.
 */
package com.syvidex.nuentry.nfc;

import android.util.Log;

import com.google.gson.Gson;
import com.syvidex.nuentry.models.tickets.check.TicketCheckStatus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class NfcData implements ByteConvertible {

    /**
     * Returns null when Gson throws on the input. The exception is only logged, so callers must
     * check the result for null.
     */
    public static NfcData createFromString(String input) {
        Gson gson = new Gson();
        NfcData out = null;
        try {
            out = gson.fromJson(input, NfcData.class);
        } catch (Exception e) {
            Log.e("ExceptionNFC", ":", e);
        }
        return out;
    }

    /**
     * The new record starts with exactly one ticket. Credits stay 0.0 and transactionId stays null
     * until they are set.
     */
    public static NfcData createFromCustomerAndTicket(NfcCustomer customer, NfcTicket ticket) {
        NfcData out = new NfcData();
        out.customerId = customer.getId();
        out.name = customer.getName();
        out.dateOfBirth = customer.getDateOfBirth();
        out.tickets = new ArrayList<NfcTicket>();
        out.tickets.add(ticket);
        return out;
    }

    public String serializeToString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Kept oldest first. addTicket appends and drops index 0 past MAX_TICKETS_NUMBER, and
     * truncation level 0 keeps only the last entry.
     */
    protected List<NfcTicket> tickets;

    protected String transactionId;
    protected String name;
    protected String customerId;
    private Date dateOfBirth;
    protected double credits;
    private final static int MAX_TICKETS_NUMBER = 4;

    public String getName() {
        return name;
    }

    /**
     * Returns the barcode of the first ticket whose eventId matches. It returns null when eventId
     * is null or nothing matches. The list must be non-null here because this method has no null
     * check on tickets.
     */
    public String getBarcodeForEventId(String eventId) {
        String out = null;
        if (eventId != null) {
            for (NfcTicket ticket : tickets) {
                if (ticket.eventId.equals(eventId)) {
                    out = ticket.barcode;
                    break;
                }
            }
        }
        return out;
    }

    /**
     * An admitted value of 1 gives ALREADY_SCANNED and any other value gives VALID. A barcode with
     * no matching ticket gives INVALID.
     */
    public TicketCheckStatus getTicketCheckStatusWithBarcode(String barcode) {
        TicketCheckStatus out = TicketCheckStatus.INVALID;
        NfcTicket ticket = getTicketWithBarcode(barcode);
        if (ticket != null) {
            out = ticket.admitted == 1 ? TicketCheckStatus.ALREADY_SCANNED
                    : TicketCheckStatus.VALID;
        }
        return out;
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * Sets admitted to 1 only on this in-memory ticket, so the change exists only in this object
     * until it is serialized again.
     */
    public NfcAdmitBarcodeResult admitBarcode(String barcode) {
        NfcAdmitBarcodeResult out;
        if (barcode == null) {
            out = NfcAdmitBarcodeResult.BARCODE_NOT_FOUND;
        } else {
            NfcTicket ticket = getTicketWithBarcode(barcode);
            if (ticket != null) {
                if (ticket.admitted == 1) {
                    out = NfcAdmitBarcodeResult.ALREADY_ADMITTED;
                } else {
                    ticket.admitted = 1;
                    out = NfcAdmitBarcodeResult.ADMITTED;
                }

            } else {
                out = NfcAdmitBarcodeResult.BARCODE_NOT_FOUND;
            }
        }
        return out;
    }

    /**
     * Returns null for a null list or when no barcode matches. equals is called on the stored
     * barcode, so a null argument matches no non-null barcode.
     */
    public NfcTicket getTicketWithBarcode(String barcode) {
        NfcTicket out = null;
        if (tickets == null) {
            return null;
        }
        for (NfcTicket ticket : tickets) {
            if (ticket.barcode.equals(barcode)) {
                out = ticket;
                break;
            }
        }
        return out;
    }

    /**
     * Any entry with the same barcode is removed first, so adding it again replaces that entry and
     * moves it to the end. With the cap of 4, adding a fifth distinct ticket evicts the oldest one
     * at index 0.
     */
    public void addTicket(NfcTicket ticket) {
        if (tickets == null) {
            tickets = new ArrayList<>();
        }
        {
            ListIterator<NfcTicket> li = tickets.listIterator();
            while (li.hasNext()) {
                NfcTicket t = li.next();
                if (t.barcode.equals(ticket.barcode)) {
                    li.remove();
                }
            }
        }
        tickets.add(ticket);
        if (tickets.size() > MAX_TICKETS_NUMBER) {
            tickets.remove(0);
        }
    }

    public String getTransactionId() {
        return transactionId;
    }

    public double getCredits() {
        return credits;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCustomerId(String id) {
        this.customerId = id;
    }

    public void setCredits(double dif) {
        this.credits = dif;
    }

    public void setTransactionId(String id) {
        this.transactionId = id;
    }

    /**
     * Each pass re-serializes and, if the JSON is still too wide, applies truncateData(i) for i
     * from 5 down to 0. For example, with outWidth 200 and 230 bytes of JSON holding an
     * 80-character name, level 5 cuts the name to 50 characters. If that brings the JSON to 200
     * bytes, the loop stops with no padding. If even level 0 does not fit, rest is negative and
     * the unpadded result is longer than outWidth.
     */
    @Override
    public byte[] convertToBytes(int outWidth) {
        byte[] out = null;
        int truncationState = 5;
        for (int i = truncationState; i >= 0; i--) {
            out = getBytes();
            if (out.length > outWidth) {
                truncateData(i);
            } else {
                break;
            }
        }

        out = getBytes();
        int rest = outWidth - out.length;
        // Padding is counted in bytes but built from spaces, which are one UTF-8 byte each, so a
        // fitting record comes out exactly outWidth bytes long.
        String padding = "";
        for (int i = 0; i < rest; i++) {
            padding += " ";
        }
        Charset charset = Charset.forName("UTF-8");
        return (serializeToString() + padding).getBytes(charset);
    }

    /**
     * A level above 0 cuts the name to level × 10 characters, so level 5 gives 50 and level 1
     * gives 10. Level 0 keeps only the newest ticket.
     */
    protected void truncateData(int truncationState) {
        if (truncationState > 0) {
            name = truncateString(name, truncationState * 10);
            for (NfcTicket ticket : tickets) {
            }
        } else {
            if (tickets.size() > 0) {
                NfcTicket ticket = tickets.get(tickets.size() - 1);
                tickets.clear();
                tickets.add(ticket);
            }
        }
    }

    /**
     * Null stays null and shorter input is returned unchanged. The limit counts chars, not UTF-8
     * bytes.
     */
    protected String truncateString(String input, int length) {
        String out = input;
        if (input == null) {
            out = null;
        } else {
            if (input.length() > length) {
                out = input.substring(0, length);
            }
        }
        return out;
    }

    /**
     * Serializes anew on every call, so the size check in convertToBytes sees the effect of each
     * truncation step.
     */
    protected byte[] getBytes() {
        String full = serializeToString();
        Charset charset = Charset.forName("UTF-8");
        return full.getBytes(charset);
    }
}

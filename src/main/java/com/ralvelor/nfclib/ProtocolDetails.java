/*
 * Plain mutable record with public fields, filled by a reader's constructor and returned by
 * reference, so a change one caller makes is seen by every later caller of getProtocolDetails.
 * Array fields default to null and numeric fields to 0.
 */
package com.ralvelor.nfclib;

/**
 * The protocol data of the connected tag as a reader reports it. Fields a technology does not
 * have stay at their default.
 */
public class ProtocolDetails {

    /** UID in the order Android reports it. */
    public byte[] uid;

    /** Historical bytes of the ATS (ISO 14443-4 only). */
    public byte[] historicalBytes;

    /** ATQA (ISO 14443-3A). */
    public byte[] atqa;

    /** SAK (ISO 14443-3A). */
    public short sak;

    /** Maximum length of a frame the reader can send. */
    public int maxTransceiveLength;

    /** DSFID (ISO 15693). */
    public byte dsfid;

    /** Response flags (ISO 15693). */
    public byte nfcVResponseFlags;

    public ProtocolDetails() {
        super();
    }
}

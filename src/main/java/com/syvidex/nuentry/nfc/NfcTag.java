/*
 * Abstract card interface the app uses whatever the chip. Callers connect and close around reads
 * and writes, personalize or format the card, and get or set the customer, ticket, credits and
 * transaction id stored on it. Subclasses supply the chip access, while this class adds
 * fixed-width UTF-8 encoding and key hashing.
 */
package com.syvidex.nuentry.nfc;

import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class NfcTag {

    public static final String transactionIdPrefix = "0XrfZ2";
    /**
     * Whatever remains of 16 characters after the prefix, so that prefix plus suffix always make
     * 16.
     */
    public static int transactionIdSuffixLength = 16 - transactionIdPrefix.length();

    public abstract void personalize();

    public abstract void connect();

    /**
     * Pads with spaces to exactly length bytes, so "abc" with length 5 becomes "abc" plus two
     * spaces, 5 bytes. Input longer than length throws. A null input fails on getBytes before any
     * check.
     */
    protected byte[] stringToBytes(String input, int length) {
        byte[] out = null;
        Charset charset = Charset.forName("UTF-8");
        byte[] buffer = input.getBytes(charset);
        if (buffer != null) {
            int rest = length - buffer.length;
            if (rest >= 0) {
                String padding = "";
                for (int i = 0; i < rest; i++) {
                    padding += " ";
                }
                out = (input + padding).getBytes(charset);
            } else {
                throw new RuntimeException("message too long");
            }
        }
        return out;
    }


    /**
     * Returns the 20-byte SHA-1 digest of the string's UTF-8 bytes.
     */
    protected byte[] keyToBytes(String input) {
        return DigestUtils.sha1(input);
    }

    public abstract void close();

    public abstract NfcCustomer getCustomer();

    public abstract void setCustomer(NfcCustomer customer);

    public abstract NfcTicket getTicket();

    public abstract void setTicket(NfcTicket ticket);

    public abstract void setTicketAdmitted(NfcTicket ticket);

    public abstract double getCredits();

    public abstract void setCredits(double credits);

    public abstract void formatTag();

    public abstract String getIdWhileConnected();

    public abstract String getIdWhileNotConnected();

    public abstract String getTransactionId();

    public abstract void setTransactionId(String transactionId);
}

/*
 * Immutable serializable value that carries the customer name, the credits and the admission flag
 * to the success screen inside an intent, with the display texts that screen shows.
 */
package com.syvidex.nuentry.nfcentry.pairing;

import java.io.Serializable;

public class PairingSuccessStatus implements Serializable {

    private final String customerName;
    private final double credits;
    private final boolean admitted;

    public PairingSuccessStatus(String customerName, double credits, boolean admitted) {
        this.customerName = customerName;
        this.credits = credits;
        this.admitted = admitted;
    }

    public String getCustomerName() {
        return customerName;
    }

    public double getCredits() {
        return credits;
    }

    public String getCreditsText() {
        // Two decimals in the default locale, so 15.0 becomes "15.00 Credits", with a
        // locale-specific decimal separator.
        return String.format("%.2f Credits", credits);
    }

    public String getAdmittedText() {
        return admitted ? "Admitted" : "Not admitted";
    }

}

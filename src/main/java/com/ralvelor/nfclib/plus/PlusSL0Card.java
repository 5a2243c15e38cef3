/*
 * Builds a card details record for a Plus card in Security Level 0. It fills in fixed vendor data,
 * the delivery type and name, the protocol fields reported by the reader, the memory size and a
 * label for the detected security level.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

/**
 * This class represents an APDU session for Plus card in Security Level 0. Use
 * this class to establish a session to work with Plus in Security Level 0 mode
 */
final class PlusSL0Card extends AbstractPlus implements IPlusSL0 {

    PlusSL0Card(CustomModules customModules) {
        super(customModules);
    }

    @Override
    public final CardType getType() {
        return CardType.PlusSL0;
    }

    @Override
    public final IPlus.CardDetails getCardDetails() {
        IPlus.CardDetails carddetails = new IPlus.CardDetails();
        carddetails.vendorID = 4;
        carddetails.deliveryType = getDeliveryType();
        carddetails.cardName = getDescription();

        // Protocol fields are copied only when the reader reports details. Otherwise uid, atqa,
        // sak and the rest keep whatever a new CardDetails holds.
        ProtocolDetails details = getReader().getProtocolDetails();
        if (null != details) {
            carddetails.uid = details.uid;
            carddetails.atqa = details.atqa;
            carddetails.sak = details.sak;
            carddetails.maxTranscieveLength = details.maxTransceiveLength;
            carddetails.historicalBytes = details.historicalBytes;
        }

        // Only the 4K and 2K sizes set totalMemory; any other memory size leaves it unset.
        if (memorySize == TotalMemSize.FourK) {
            carddetails.totalMemory = 4 * 1024;
        } else if (memorySize == TotalMemSize.TwoK) {
            carddetails.totalMemory = 2 * 1024;
        }

        // Each call detects the security level again and stores it in the shared securityLevel
        // field. Only SL3 and SL0 get a label; any other level leaves the string unset.
        securityLevel = detectSecurityLevel();
           
        if (securityLevel == IPlus.SecurityLevel.SL3) {
            carddetails.securityLevel = "Security Level 3";
        } else if (securityLevel == IPlus.SecurityLevel.SL0) {
            carddetails.securityLevel = "Security Level 0";
        }
        return carddetails;

    }

}

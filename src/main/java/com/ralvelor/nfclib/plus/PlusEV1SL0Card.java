/*
 * Card object for a Plus EV1 card at security level 0. It is built on the shared EV1 base and
 * marks itself as EV1 when constructed. It reports a fixed card type and builds a CardDetails
 * snapshot from the reader's protocol data, the memory size and a freshly detected security level.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

/**
 * This is Card class for PlusEV1 SL0 and is final.
 * 
 */
final class PlusEV1SL0Card extends AbstractPlusEV1 implements IPlusEV1SL0 {

	PlusEV1SL0Card(CustomModules customModules) {
		super(customModules);
		// The EV1 flag is set after the base constructor returns, so it holds for every call made
		// on the finished object.
		isEv1 = true;
	}

	/**
	 * Gets the Card type.
	 *
	 * @return Card type
	 */
	@Override
	public final CardType getType() {
		return CardType.PlusEV1SL0;
	}

	/**
	 * Gets the card details.
	 * 
	 * @return CardDetails object
	 */
	@Override
	public final CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		cardDetails.vendorID = 4;
		cardDetails.deliveryType = getDeliveryType();
		cardDetails.cardName = getDescription();
		// Protocol fields are copied only when the reader reports protocol details; otherwise they
		// keep the defaults of a new CardDetails.
		ProtocolDetails pDetails = getReader().getProtocolDetails();
		if (pDetails != null) {
			cardDetails.uid = pDetails.uid;
			cardDetails.atqa = pDetails.atqa;
			cardDetails.sak = pDetails.sak;
			cardDetails.maxTranscieveLength = pDetails.maxTransceiveLength;
			cardDetails.historicalBytes = pDetails.historicalBytes;
		}
		// Only the 4K and 2K sizes map to a byte count (4096 and 2048); any other size leaves
		// totalMemory unassigned here.
		if (memorySize == TotalMemSize.FourK) {
			cardDetails.totalMemory = 4096;
		} else if (memorySize == TotalMemSize.TwoK) {
			cardDetails.totalMemory = 2048;
		}
		// The level is detected again on each call and stored in the inherited field. Only SL3 and
		// SL0 get a text label.
		securityLevel = detectSecurityLevel();
		if (securityLevel == SecurityLevel.SL3) {
			cardDetails.securityLevel = "Security Level 3";
		} else if (securityLevel == SecurityLevel.SL0) {
			cardDetails.securityLevel = "Security Level 0";
		}
		return cardDetails;
	}
}

/*
 * Card object for a Plus card at security level 3, built on the common Plus base. Its only
 * behavior of its own is building CardDetails from the reader's protocol data, the memory size and
 * a freshly detected security level.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

/**
 * This is Card class for Plus SL3 and is final.
 * 
 */
final class PlusSL3Card extends AbstractPlus implements IPlusSL3 {

	/**
	 * The class is final, so the protected constructor is reachable only from this package, as
	 * PlusFactory uses it.
	 */
	protected PlusSL3Card(CustomModules customModules) {
		super(customModules);
	}

	@Override
	public final CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		cardDetails.vendorID = 4;
		cardDetails.deliveryType = getDeliveryType();
		cardDetails.cardName = getDescription();
		ProtocolDetails pDetails = getReader().getProtocolDetails();
		if(pDetails != null) {
			cardDetails.uid = pDetails.uid;
			cardDetails.atqa = pDetails.atqa;
			cardDetails.sak = pDetails.sak;
			cardDetails.maxTranscieveLength = pDetails.maxTransceiveLength;
			cardDetails.historicalBytes = pDetails.historicalBytes;
		}
		// Only 4K and 2K give a byte count; any other size leaves totalMemory unassigned.
		if(memorySize == TotalMemSize.FourK) {
			cardDetails.totalMemory = 4096;
		}else if(memorySize == TotalMemSize.TwoK) {
			cardDetails.totalMemory = 2048;
		}
		// The level is detected again on each call and overwrites the inherited field. Levels
		// other than SL3 and SL0 get no label.
		securityLevel = detectSecurityLevel();
		if(securityLevel == SecurityLevel.SL3) {
			cardDetails.securityLevel = "Security Level 3";
		}else if(securityLevel == SecurityLevel.SL0) {
			cardDetails.securityLevel = "Security Level 0";
		}
		return cardDetails;
	}
}

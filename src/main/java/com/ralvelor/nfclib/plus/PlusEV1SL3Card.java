package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.PICCException;

/**
 * This class implemented {@link IPlusEV1SL3} interface.
 * 
 * @see CustomModules
 *
 */
final class PlusEV1SL3Card extends AbstractPlusEV1 
	implements IPlusEV1SL3{

	/**
	 * Constructor method.
	 * Creates an instance of PlusEV1SL3Card. The card instance is initialized with the custom modules passed to it.
	 * @param modules the custom modules
	 * @see CustomModules
	 */
	PlusEV1SL3Card(CustomModules modules) {
		super(modules);
		// Set after super(modules) so that it overrides whatever the shared base class
		// initializes. It marks this instance as EV1 for the base-class logic.
		isEv1 = true;
	}	
		
	@Override
	public final void commitReaderID(int rid_block, byte[] encrypted_rid_data) {
		// command code 0xC8, then the block number as 2 bytes, then the encrypted reader ID
		byte[] apdu = 
				CustomModules.getUtility().append(
					new byte[][] { 
						{(byte) 0xC8}, 
						CustomModules.getUtility().intToBytes(rid_block, 2), 
						encrypted_rid_data 
					});
		
		// An empty response would make response[0] throw ArrayIndexOutOfBoundsException before the
		// status check.
		byte[] response = transceive(apdu);
		// An unknown status byte yields "Response : null", because ackMessages has no entry for
		// it.
		if(response[0] != PlusResponseCodes.successCode)
			throw new PICCException("Response : "+PlusResponseCodes.ackMessages.get(response[0]));
	}

	@Override
	public final IPlus.CardDetails getCardDetails() {
		IPlus.CardDetails cd = new IPlus.CardDetails();
		// Vendor ID is a fixed constant, not read from the card.
		cd.vendorID = 4;
		cd.deliveryType = getDeliveryType();
		cd.cardName = getDescription();
		
		ProtocolDetails pd = getReader().getProtocolDetails();
		
		if(pd != null){
			cd.uid = pd.uid;
			cd.atqa = pd.atqa;
			cd.sak = pd.sak;
			cd.maxTranscieveLength = pd.maxTransceiveLength;
			cd.historicalBytes = pd.historicalBytes;									
		}
		
		// 4K gives 4 * 1024 = 4096 bytes and 2K gives 2048. Any other size leaves totalMemory at
		// its default.
		if(memorySize == TotalMemSize.FourK){
			cd.totalMemory = 4 * 1024;
		}
		else if(memorySize == TotalMemSize.TwoK){
			cd.totalMemory = 2 * 1024;
		}
		
		// Re-reads the level and stores it in the inherited field, overwriting any earlier value.
		securityLevel = detectSecurityLevel();
		
		// Only SL3 and SL0 get a label. Any other level leaves cd.securityLevel unset.
		if(securityLevel == IPlus.SecurityLevel.SL3){
			cd.securityLevel = "Security Level 3";
		}
		else if(securityLevel == IPlus.SecurityLevel.SL0){
			cd.securityLevel = "Security Level 0";
		}
		
		return cd;
	}	
}

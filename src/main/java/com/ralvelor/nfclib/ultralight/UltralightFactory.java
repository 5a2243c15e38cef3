package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * Class which provides instances of Ultralight which can be used to perform the supported operations.
 *<ul>
 * <li>
 *	<em>UltraLightEV1</em>
 *	[see {@link UltralightEV1}].
 *</li>
 *<li>
 *	<em>UltraLightC</em>
 * 	[see {@link UltralightC}].
 *</li>
 *<li>
 *	<em>Ultralight</em>
 *	[see {@link Ultralight}].
 *</li>
 *<li>
 *	<em>UltraLightNano</em> 
 *	[see {@link UltralightNano}].
 *</li>
 *</ul>
 */

public class UltralightFactory{
	protected static final short reserved = 0;
	private static UltralightFactory instance = null;
	private CardType cardType = null;
	
	
	UltralightFactory(){
		
	}
	
	/**
	 * Factory API to create an instance of UltraLightFactory
	 * @return  UltraLight Factory instance.
	 */
	public static UltralightFactory getInstance() {		
		// The license check runs on every call, so a license that becomes invalid blocks later
		// calls even after the singleton exists.
		if (!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException("Access for Ultralight Factory is not allowed.");	
		}
		
		// Lazy creation without synchronization, so two threads calling at once can each build an
		// instance.
		if(instance == null){
			instance = new UltralightFactory();
		}
		return instance;
	}
	
	/**
	 * 	Provides an instance of {@link UltralightEV1} interface.
	 * 
	 *	@param  customModules The customModules for Ultralight type card
	 *	@return UltraLightEV1 instance.
	 */
	public UltralightEV1 getUltralightEV1(CustomModules customModules) {
		// Each getter checks the Ultralight permission on its own, so holding a factory instance
		// does not by itself grant a card object.
		if (!LicenseManager.isUltralightAllowed()) {
			throw new NxpNfcLibException("Access for Ultralight EV1 module is not allowed.");	
		}
		UltralightEV1 ultraLight = new UltralightEV1(customModules);
		return ultraLight;
	}
	
	/**
	 * 	Provides an instance of {@link UltralightC} interface.
	 * 	
	 *	@param  customModules The customModules for Ultralight type card
	 *	@return UltraLightC instance.
	 */
	public UltralightC getUltralightC(CustomModules customModules) {
		if (!LicenseManager.isUltralightAllowed()) {
			throw new NxpNfcLibException("Access for Ultralight C module is not allowed.");	
		}		
		UltralightC ultraLightC = new UltralightC(customModules);
		return ultraLightC;
	}
	
	/**
	 * 	Provides an instance of {@link Ultralight} interface.
	 * 
	 *	@param  customModules The customModules for Ultralight type card
	 *	@return UltraLight instance.
	 */
	public Ultralight getUltralight(CustomModules customModules) {
		if (!LicenseManager.isUltralightAllowed()) {
			throw new NxpNfcLibException("Access for Ultralight  module is not allowed.");	
		}		
		Ultralight ultraLight = new Ultralight(customModules);
		return ultraLight;
	}
	
	/**
	 * 	Provides an instance of {@link UltralightNano} interface.
	 * 
	 *	@param  customModules The customModules for UltralightNano type card
	 *	@return UltraLightNano instance.
	 */
	public UltralightNano getUltralightNano(CustomModules customModules) {
		if (!LicenseManager.isUltralightAllowed()) {
			throw new NxpNfcLibException("Access for Ultralight Nano module is not allowed.");	
		}	
		UltralightNano ultraLightNano = new UltralightNano(customModules);
		return ultraLightNano;
	}
	
	/**
	 * 	Gives Ultralight type card detail.
	 * 	<p>Use this API to know the type of Ultralight type card.  
	 * 	<br> Example: UltralightEV1_21 
	 *				 <br>		   UltralightNano_40
	 *				 <br>		   UltralightNano_48
     *			     <br>		   Ultralight 
     *				 <br>		   UltralightC 
	 *				 <br>		   UnknownCard if type is not known.
	 *				 </p>
	 * @param customModules The customModules for the connected card
	 * @return The card type indicating which Ultralight type card detected
	 */
	
	public CardType getUltralightType(CustomModules customModules){
		
		// Reset first because cardType is shared instance state, and a value left over from an
		// earlier call must not leak into this result.
		cardType = CardType.UnknownCard;
		
		 byte[] ultralightVersion = null;
         try{
         	// 0x60 is the same GET_VERSION command that UltralightNano.getVersion sends. A card
         	// that rejects it takes the catch path, which is treated as an older Ultralight
         	// variant.
         	ultralightVersion = customModules.getTransceive().apduExchange(new byte[]{(byte) 0x60});
         	
			 customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NTagFactory", CustomModules.getUtility().dumpBytes(ultralightVersion));
         }catch(RuntimeException e){  
        	 try{
				// Closing the reader before each retry resets the tag, because a failed exchange
				// can leave it in a state where it won't answer the next command.
				customModules.getTransceive().getReader().close();				
				byte[] authResponse = null;
				cardType = CardType.UnknownCard;
 			 try{
 	        	 // Authenticate command 0x1A with key number 0. Only Ultralight C is expected to
 	        	 // answer it, with 0xAF followed by 8 bytes.
 	        	 authResponse = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x1A, (byte)(0x00))); 	        	 
 	        	  
 	         }catch(RuntimeException ex){ 				
 	         	// A failure here leaves authResponse null, so the card falls through to plain
 	         	// Ultralight below.
 	         	customModules.getTransceive().getReader().close();
 				
 	         }
 			 // a 9 byte answer starting with 0xAF to the authenticate command means Ultralight C
 			 if((authResponse != null) && (authResponse.length == 9) &&  authResponse[0] == (byte)(0xAF)){
 					// The authentication is left half done, so the reader is closed to abort it
 					// before the caller talks to the card.
 					customModules.getTransceive().getReader().close();
 				cardType = CardType.UltralightC;
 			 }
        	 }catch (RuntimeException ex) {
        	 	customModules.getTransceive().getReader().close();
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, UltralightFactory.class.getSimpleName(), ex.getMessage());	
			}

			 // Any card that refused GET_VERSION and did not answer as Ultralight C is reported as
			 // plain Ultralight, never as UnknownCard.
			 if(cardType == CardType.UnknownCard)
				 cardType = CardType.Ultralight;

			 return cardType;
         }

		 // The response must match one of the stored version arrays byte for byte (byte 3 aside for EV1). Any other
		 // response, including a null one, gives UnknownCard.
		 if (UltralightEV1.isVersion(ultralightVersion, UltralightEV1.getUltralightEV1Version_11())) {			 
			 cardType = CardType.UltralightEV1_11;
		 } else if (UltralightEV1.isVersion(ultralightVersion,UltralightEV1.getUltralightEV1Version_21())){			 
			 cardType = CardType.UltralightEV1_21;
		 }else if (Arrays.equals(ultralightVersion, UltralightNano.getUltralightNanoVersion_40_17pf()) || 
				 Arrays.equals(ultralightVersion, UltralightNano.getUltralightNanoVersion_40_50pf())) {			 
			 cardType = CardType.UltralightNano_40;
		 }else if (Arrays.equals(ultralightVersion, UltralightNano.getUltralightNanoVersion_48_17pf())  || 
				 Arrays.equals(ultralightVersion, UltralightNano.getUltralightNanoVersion_48_50pf())) {			 
			 cardType = CardType.UltralightNano_48;
		 }else{
			 cardType = CardType.UnknownCard;
		 }

		 return cardType;
	}
	
	/**
	 * Allows to check if the tag connected is Ultalight EV1.
	 * @param customModules The module for the Ultralight Card type
	 * @return true, if Ultralight EV1 card connected false otherwise.
	 */
	public boolean isTagUltralightEv1(CustomModules customModules) {
		// Each isTag method runs the full detection again, so it sends commands to the card and
		// may close the reader.
		cardType = getUltralightType(customModules);
		if(cardType == CardType.UltralightEV1_11 || cardType == CardType.UltralightEV1_21){
			return true;
		}
		return false;
	}
	
	/**
	 * Allows to check if the tag connected is Ultalight Nano.
	 * @param customModules The module  for the Ultralight Card type
	 * @return true, if Ultralight Nano card connected false otherwise.
	 */
	public boolean isTagUltralightNano(CustomModules customModules)	{
		cardType = getUltralightType(customModules);
		if(cardType == CardType.UltralightNano_40 || cardType == CardType.UltralightNano_48){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Allows to check if the tag connected is Ultalight C.
	 * @param customModules The module  for the Ultralight Card type
	 *  
	 * @return true, if Ultralight C card connected false otherwise.
	 */
	public boolean isTagUltralightC(CustomModules customModules){
		cardType = getUltralightType(customModules);
		if(cardType == CardType.UltralightC){
			return true;
		}
		return false;
	}
	

	/**
	 * Allows to check if the tag connected is Ultralight.
	 * @param customModules The module  for the Ultralight Card type
	 * @return true, if Ultralight card connected false otherwise.
	 */
	public boolean isTagUltralight(CustomModules customModules){
		cardType = getUltralightType(customModules);
		if(cardType == CardType.Ultralight){
			return true;
		}
		return false;
	}

}

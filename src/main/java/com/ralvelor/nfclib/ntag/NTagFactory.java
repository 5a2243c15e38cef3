package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * Factory Class for NTAG Cards. It gives the instance of the class base on the
 * card type
 */
public class NTagFactory {
	private static NTagFactory instance = null;
	private CardType cardType=null;
	protected NTagFactory() {
	}
	/**
	 * Gives the singleton instance of the NTagFactory Object
	 * @return NTagFactory
	 */
	public static NTagFactory getInstance() {
		// The license is checked on every call, not only on first creation, so an invalid license
		// makes this throw even after the instance exists.
		boolean licenseStatus = LicenseManager.isLicenseValid();
		if(licenseStatus) {
			if (instance == null) {
				instance = new NTagFactory();
			}
		}else {
			throw new NxpNfcLibException("Access for NTAG Factory is not allowed.");
		}
		return instance;
	}

	/**
	 * Gives the type of the NTag card
	 * @param customModules Custom Modules object
	 * @return card type
	 */
	public CardType getNTagType(CustomModules customModules) {
		// cardType is a shared field of the singleton, so concurrent callers overwrite each
		// other's result; the local return value is the one to rely on.
		cardType = CardType.UnknownCard;
		ILogger logger = customModules.getLogger();
		byte[] version; 

		// Any runtime failure while reading the version bytes is treated as an NTAG203x, which has
		// no version command, rather than as an unknown card.
		try {
			version = AbstractNTag.getVersionBytes(customModules);
			logger.log(ILogger.LogLevel.DEBUG, TAG, CustomModules.getUtility().dumpBytes(version));

		}catch (RuntimeException e) {
			//If card not working - default NTag203x
			cardType= CardType.NTag203X;
			return cardType;
		}

		// Exact byte-for-byte matches are tried first; a version that matches none of them falls
		// through to the NTAG210u checks and otherwise stays UnknownCard.
		if (Arrays.equals(version, NTag210.getDefaultVersion()))
			cardType = CardType.NTag210;
		else if (Arrays.equals(version, NTag212Card.getDefaultConfig()))
			cardType = CardType.NTag212;
		else if (Arrays.equals(version, NTag213215216.getEmptyBlockA()))
			cardType = CardType.NTag213;
		else if (Arrays.equals(version, NTag213215216.getEmptyBlockB()))
			cardType = CardType.NTag215;
		else if (Arrays.equals(version, NTag213215216.getEmptyBlockC()))
			cardType = CardType.NTag216;
		else if (Arrays.equals(version, NTag213215216.getEmptyBlockD()))
			cardType = CardType.NTag213F;
		else if (Arrays.equals(version, NTag213215216.getEmptyBlockE()))
			cardType = CardType.NTag216F;
		else if (Arrays.equals(version, NTag213215216.getEmptyBlockF()))
			cardType = CardType.NTag216F;
		else if(Arrays.equals(version, NTagI2C.getVersionBytes1K0()))
			cardType = CardType.NTagI2C1K;
		else if(Arrays.equals(version, NTagI2C.getVersionBytes1K1()))
			cardType = CardType.NTagI2C1K;
		else if(Arrays.equals(version, NTagI2C.getVersionBytes2K0()))
			cardType = CardType.NTagI2C2K;
		else if(Arrays.equals(version, NTagI2C.getVersionBytes2K1()))
			cardType = CardType.NTagI2C2K;
		else if(Arrays.equals(version, NTAGI2Cplus.getDefaultBytesA()))
			cardType = CardType.NTagI2CPlus1K;
		else if(Arrays.equals(version, NTAGI2Cplus.getDefaultBytesB()))
			cardType = CardType.NTagI2CPlus2K;
		

			else if(Arrays.equals(Arrays.copyOfRange(version, 0, version.length-1),
					Arrays.copyOfRange(NTag210u.getSignatureSetA(), 0, NTag210u.getSignatureSetA().length-1)))
				cardType = CardType.NTag210u;
			else if(Arrays.equals(Arrays.copyOfRange(version, 0, version.length-1),
					Arrays.copyOfRange(NTag210u.getSignatureSetB(), 0, NTag210u.getSignatureSetB().length-1)))
				cardType = CardType.NTag210u;
			else if(Arrays.equals(Arrays.copyOfRange(version, 0, version.length-1),
					Arrays.copyOfRange(NTag210u.getSignatureSetC(), 0, NTag210u.getSignatureSetC().length-1)))
				cardType = CardType.NTag210u;
			else if(Arrays.equals(Arrays.copyOfRange(version, 0, version.length-1),
					Arrays.copyOfRange(NTag210u.getSignatureSetD(), 0, NTag210u.getSignatureSetD().length-1)))
				cardType = CardType.NTag210u;

		// Returns UnknownCard when no pattern matched, never null.
		return cardType;
	}

	/**
	 * Gets the Object of NTAG203x Class
	 * @param customModules Custom Modules object
	 * @return Object of NTAG203x Class
	 */
	public INTag203x getNTAG203x(CustomModules customModules) {
		return new NTag203x(customModules);
	}

	/**
	 * Gets the Object of NTAG210 Class
	 * @param customModules Custom Modules object
	 * @return Object of NTAG210 Class
	 */
	public INTag210 getNTAG210(CustomModules customModules) {
		return new NTag210(customModules);
	}

	/**
	 * Gets the Object of NTAG212 Class
	 * @param customModules Custom Modules object
	 * @return Object of NTAG212 Class
	 */
	public INTag210Extension getNTAG212(CustomModules customModules) {
		INTag210Extension ntag212 = new NTag212Card(customModules);
		return ntag212;
	}

	/**
	 * Gets the Object of NTAG213 Class
	 * @param customModules Custom Modules object
	 * @return Object of NTAG213 Class
	 */
	public INTag213215216 getNTAG213(CustomModules customModules) {
		INTag213215216 ntag213 = new NTag213215216(customModules, CardType.NTag213);
		return ntag213;
	}

	/**
	 * Gets the Object of NTAG215 Class
	 * @param customModules Custom Modules object
	 * @return Object of NTAG215 Class
	 */
	public INTag213215216 getNTAG215(CustomModules customModules) {
		INTag213215216 ntag215 = new NTag213215216(customModules, CardType.NTag215);
		return ntag215;
	}

	/**
	 * Gets the Object of NTAG216 Class
	 * @param customModules Custom Modules object
	 * @return Object of NTAG216 Class
	 */
	public INTag213215216 getNTAG216(CustomModules customModules) {
		INTag213215216 ntag216 = new NTag213215216(customModules, CardType.NTag216);
		return ntag216;
	}

	/**
	 * Get NTAG213F
	 * @param customModules Custom Modules object
	 * @return NTAG213F object
	 */
	public INTag213F216F getNTAG213F(CustomModules customModules) {
		return new NTag213F216F(customModules, CardType.NTag213F);
	}

	/**
	 * Get NTAG216F
	 * @param customModules Custom Modules object
	 * @return NTAG216F object
	 */
	public INTag213F216F getNTAG216F(CustomModules customModules) {
		return new NTag213F216F(customModules, CardType.NTag216F);
	}

	/**
	 * Gets the {@link INTagI2C} for NTag I<sup>2</sup>C 1K Part
	 * @param customModules Custom Modules object
	 * @return Object of NTAG I<sup>2</sup>C
	 */
	public INTagI2C getNTAGI2C1K(CustomModules customModules){
		return new NTagI2C(customModules, CardType.NTagI2C1K);
	}

	/**
	 * Gets the {@link INTagI2C} for NTag I<sup>2</sup>C 2K Part
	 * @param customModules Custom Modules object
	 * @return Object of NTAG I<sup>2</sup>C
	 */
	public INTagI2C getNTAGI2C2K(CustomModules customModules){
		return new NTagI2C(customModules, CardType.NTagI2C2K);
	}
	
	/**
	 * Gets the {@link INTAGI2Cplus} for NTAG I<sup>2</sup>C plus 1K
	 * @param customModules Custom Modules object
	 * @return Object of NTAG I<sup>2</sup>C plus
	 */
	public INTAGI2Cplus getNTAGI2CPlus1K(CustomModules customModules){
		return new NTAGI2Cplus(customModules, CardType.NTagI2CPlus1K);
	}
	
	/**
	 * Gets the {@link INTAGI2Cplus} for NTAG I<sup>2</sup>C plus 2K
	 * @param customModules Custom Modules object
	 * @return Object of NTAG I<sup>2</sup>C plus
	 */
	public INTAGI2Cplus getNTAGI2CPlus2K(CustomModules customModules){
		return new NTAGI2Cplus(customModules, CardType.NTagI2CPlus2K);
	}
	/**
	 * Gets the Object of NTAG210u Class
	 * @param customModules Custom Modules object
	 * @return Object of NTAG210u Class
	 */
	public INTag210u getNTAG210u(CustomModules customModules){
		INTag210u ntag210u = new NTag210u(customModules);
		return ntag210u;
	}

	//------------ Tag Presence Checks ------------//

	/**
	 * Check whether a NTAG203x card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG203x, false otherwise
	 */
	public boolean isTagNTAG203x(CustomModules customModules) {
		ILogger logger = customModules.getLogger();
		cardType = getNTagType(customModules);
		if(cardType!=CardType.NTag203X)
			return false;

		try {
			// The reader is closed before each probe so every command starts on a freshly
			// activated tag rather than one left in an error state.
			customModules.getTransceive().getReader().close();
			byte[] readFeature = new byte[1];
			try {
				// AUTHENTICATE command (0x1A)
				readFeature = customModules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) 26, (byte) 0));
			} catch (RuntimeException e) {
				// The authenticate probe failed, so the tag is reset and a read of page 32 decides
				// the result: a reply of at least two bytes counts as NTAG203x.
				customModules.getTransceive().getReader().close();
				byte[] readFeatureRetry = null;
				try {
					// READ command (0x30) of page 32
					readFeatureRetry = customModules.getTransceive().apduExchange(
							CustomModules.getUtility().append((byte) 48, (byte) 32));
				} catch (RuntimeException e2) {
					// The logged message is from the first failure, not from the retry.
					logger.log(ILogger.LogLevel.DEBUG, TAG,e.getMessage());
				}
				if (readFeatureRetry != null && readFeatureRetry.length >= 2) {
					customModules.getTransceive().getReader().close();
					return true;
				}
				customModules.getTransceive().getReader().close();
				return false;
			}
			// A reply of exactly nine bytes to the authenticate probe means a different tag family
			// answered, so this is not an NTAG203x.
			if (readFeature != null && readFeature.length >= 2) {
				if (readFeature.length == 9) {
					customModules.getTransceive().getReader().close();
					return false;
				}
			} else {
				// The authenticate probe gave no usable reply; as after a failed probe, a successful
				// read of page 32 means NTAG203x, and a failed read means not NTAG203x.
				customModules.getTransceive().getReader().close();
				try {
					readFeature = customModules.getTransceive().apduExchange(
							CustomModules.getUtility().append((byte) 48, (byte) 32));
				} catch (RuntimeException e) {
					logger.log(ILogger.LogLevel.DEBUG, TAG,e.getMessage(),e);
				}
				if (readFeature != null && readFeature.length >= 2) {
					customModules.getTransceive().getReader().close();
					return true;
				} else {
					customModules.getTransceive().getReader().close();
					return false;
				}
			}
		} catch (RuntimeException e) {
			customModules.getTransceive().getReader().close();
			logger.log(ILogger.LogLevel.DEBUG, TAG,e.getMessage());
		}
		// Also reached when the authenticate reply had two or more bytes but not nine, and after
		// any unexpected failure, so both cases report NTAG203x.
		return true;
	}

	/**
	 * Check whether a NTAG210 card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG210, false otherwise
	 */
	public boolean isTagNTAG210(CustomModules customModules) {
		// Each presence check sends the version command again instead of reusing an earlier
		// result.
		cardType = getNTagType(customModules);
		if(cardType==CardType.NTag210)
			return true;
		return false;
	}

	/**
	 * Check whether a NTAG210u card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG210u, false otherwise
	 */
	public boolean isTagNTAG210u(CustomModules customModules) {
		cardType = getNTagType(customModules);
		if(cardType==CardType.NTag210u)
			return true;
		return false;
	}

	/**
	 * Check whether a NTAG212 card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG212, false otherwise
	 */
	public boolean isTagNTAG212(CustomModules customModules) {
		cardType = getNTagType(customModules);
		if(cardType==CardType.NTag212)
			return true;
		return false;
	}

	/**
	 * Check whether a NTAG213 card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG213, false otherwise
	 */
	public boolean isTagNTAG213(CustomModules customModules) {
		cardType = getNTagType(customModules);
		if(cardType==CardType.NTag213)
			return true;
		return false;
	}

	/**
	 * Check whether a NTAG215 card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG215, false otherwise
	 */
	public boolean isTagNTAG215(CustomModules customModules) {
		cardType = getNTagType(customModules);
		if(cardType==CardType.NTag215)
			return true;
		return false;
	}

	/**
	 * Check whether a NTAG216 card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG216, false otherwise
	 */
	public boolean isTagNTAG216(CustomModules customModules) {
		cardType = getNTagType(customModules);
		if(cardType==CardType.NTag216)
			return true;
		return false;
	}

	/**
	 * Check whether a NTAG213F card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG213F, false otherwise
	 */
	public boolean isTagNTAG213F(CustomModules customModules) {
		cardType = getNTagType(customModules);
		if(cardType==CardType.NTag213F)
			return true;
		return false;
	}

	/**
	 * Check whether a NTAG216F card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG216F, false otherwise
	 */
	public boolean isTagNTAG216F(CustomModules customModules) {
		cardType = getNTagType(customModules);
		if(cardType==CardType.NTag216F)
			return true;
		return false;
	}

	/**
	 * Check whether a NTAG I<sup>2</sup>C 1K card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG I<sup>2</sup>C 1K  card is present, false otherwise
	 */
	public boolean isTagNTAGI2C1K(CustomModules customModules){
		cardType = getNTagType(customModules);
		if(cardType==CardType.NTagI2C1K)
			return true;
		return false;
	}
	/**
	 * Check whether a NTAG I<sup>2</sup>C 2K card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG I<sup>2</sup>C 2K  card is present, false otherwise
	 */
	public boolean isTagNTAGI2C2K(CustomModules customModules){
		cardType=getNTagType(customModules);
		if(cardType==CardType.NTagI2C2K)
			return true;
		return false;
		
	}
	
	/**
	 * Check whether a NTAG I<sup>2</sup>C plus 1K card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG I<sup>2</sup>C plus 1K  card is present, false otherwise
	 */
	public boolean isTagNTAGI2CPlus1K(CustomModules customModules){
		cardType= getNTagType(customModules);
		if(cardType==CardType.NTagI2CPlus1K)
			return true;
		else
			return false;
	}
	/**
	 * Check whether a NTAG I<sup>2</sup>C plus 2K card is present
	 * @param customModules Custom Modules object
	 * @return true if the card is NTAG I<sup>2</sup>C plus 2K  card is present, false otherwise
	 */
	public boolean isTagNTAGI2CPlus2K(CustomModules customModules){
		cardType=getNTagType(customModules);
		if(cardType==CardType.NTagI2CPlus2K)
			return true;
		else
			return false;
	}
	
	private final static String TAG="NTagFactory";
}

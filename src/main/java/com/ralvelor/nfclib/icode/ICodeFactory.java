package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * 
 * ICode Factory class.
 * This class should be used to create specific card instance
 * 
 * @external
 */
public class ICodeFactory {

	/**
	 * Lazily created by getInstance and shared afterwards; the unsynchronized check means
	 * concurrent first calls may each build an instance.
	 */
	private static ICodeFactory instance = null;

	/**
	 * Constructor
	 */
	ICodeFactory(){

	}

	/**
	 * It gets ICode factory instance.
	 * 
	 * @external
	 * @return ICodeFactory instance.
	 */
	public static ICodeFactory getInstance(){
		// The license is checked on every call, before the cached instance is returned, so an
		// invalid license blocks access even after the factory exists.
		if (!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException("Invalid License");
		}
		if (instance == null) {
			instance = new ICodeFactory();
		}
		return instance;
	}

	/**
	 * Check whether card belongs to ICode family or Not.
	 * 
	 * @param pd of type ProtocolDetails
	 * @return boolean value of specifying whether card belongs to ICode family or not.
	 */
	public static boolean isICODE(ProtocolDetails pd) {
		if(pd !=null){
			// Only an 8-byte UID qualifies; bytes 6 and 7 must be 0x04 and 0xE0. A null pd yields
			// false, but a non-null pd with a null uid would throw.
			return (pd.uid.length == 8 && pd.uid[6] == (byte)0x04 && pd.uid[7] == (byte)0xE0 ) ? true : false;  
		}else{
			return false;
		}
	}

	/**
	 * It gets the ICODE card type.
	 * @param iCustomModules of type CustomModules
	 * @return CardType (out of supported ICode types)
	 * 
	 * @external
	 */
	public CardType getICodeType(CustomModules iCustomModules) {
		// Detection reads only the UID held by the reader's ProtocolDetails; no command is sent to
		// the tag.
		return detectCardType(iCustomModules);
	}


	/**
	 * Creates Card object of ICodeDNA type.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return IICodeDNA
	 */
	public IICodeDNA getICodeDNA(CustomModules iCustomModules) {
		ICodeDNA icodeDNA = new ICodeDNA(iCustomModules);
		return icodeDNA;
	}
	
	/**
	 * Creates Card object of ICodeSLIX type.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return IICodeSLIX
	 */
	public IICodeSLIX getICodeSLIX(CustomModules iCustomModules) {
		ICodeSLIX icodeSLIX = new ICodeSLIX(iCustomModules);
		return icodeSLIX;
	}


	/**
	 * Creates Card object of ICodeSLIX2 type.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return IICodeSLIX2
	 */
	public IICodeSLIX2 getICodeSLIX2(CustomModules iCustomModules) {
		ICodeSLIX2 icodeSLIX2 = new ICodeSLIX2(iCustomModules);
		return icodeSLIX2;
	}
	
	/**
	 * Creates Card object of ICodeSLI type.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return IICodeSLI
	 */
	public IICodeSLI getICodeSLI(CustomModules iCustomModules) {
		ICodeSLI icodeSLI = new ICodeSLI(iCustomModules);
		return icodeSLI;
	}


	/**
	 * Creates Card object of ICodeSLIXS type.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return IICodeSLIXS
	 */
	public IICodeSLIXS getICodeSLIXS(CustomModules iCustomModules) {
		ICodeSLIXS icodeSLIXS = new ICodeSLIXS(iCustomModules);
		return icodeSLIXS;
	}


	/**
	 * Creates Card object of ICodeSLIS type.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return IICodeSLIS
	 */
	public IICodeSLIS getICodeSLIS(CustomModules iCustomModules) {
		ICodeSLIS icodeSLIS = new ICodeSLIS(iCustomModules);
		return icodeSLIS;
	}


	/**
	 * Creates Card object of ICodeSLIXL type.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return IICodeSLIXL
	 */
	public IICodeSLIXL getICodeSLIXL(CustomModules iCustomModules) {
		ICodeSLIXL icodeSLIXL = new ICodeSLIXL(iCustomModules);
		return icodeSLIXL;
	}


	/**
	 * Creates Card object of ICodeSLIL type.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return IICodeSLIL
	 */
	public IICodeSLIL getICodeSLIL(CustomModules iCustomModules) {
		ICodeSLIL icodeSLIL = new ICodeSLIL(iCustomModules);
		return icodeSLIL;
	}

	/**
	 * The UID is read from index 4 upward, so anything of 4 bytes or fewer is reported as
	 * UnknownCard rather than indexed out of range.
	 */
	private static CardType detectCardType(CustomModules iCustomModules) {
		boolean isX = false;
		boolean isDNA = false;
		CardType detectedCardType = null;
		byte[] identifier = iCustomModules.getTransceive().getReader().getProtocolDetails().uid;
		int length = identifier.length;
		if (length <= 4) {
			/*
			 * we should be getting length more than 4!.. something seems to be
			 * wrong then
			 */
			detectedCardType = CardType.UnknownCard;
		} else {

			iCustomModules.getLogger().log(ILogger.LogLevel.DEBUG,"ID: =", CustomModules.getUtility().dumpHex(identifier, "rawCmd: cmd=0x", " "));
			// Bit 0x10 of byte 4 marks the X variants and bit 0x08 the DNA-capable ones; the two
			// bits are tested independently.
			isX = (identifier[4] & 0x10) != 0 ? true : false;
			iCustomModules.getLogger().log(ILogger.LogLevel.DEBUG,"isX  =", " " + isX);
			isDNA = (identifier[4] & 0x08) != 0 ? true : false;
			// This logs isX a second time; isDNA is not logged.
			iCustomModules.getLogger().log(ILogger.LogLevel.DEBUG,"isX  =", " " + isX);
			// Byte 5 selects the family. For example, byte 5 = 0x01 with byte 4 = 0x18 sets both
			// bits and gives ICodeDNA, while byte 4 = 0x08 alone gives ICodeSLIX2.
			switch (identifier[5]) {
			case (byte) 0x03:
				if (isX) {
					detectedCardType = CardType.ICodeSLIXL;
				} else {
					detectedCardType = CardType.ICodeSLIL;
				}
				break;
			case (byte) 0x02:
				if (isX) {
					detectedCardType = CardType.ICodeSLIXS;
				} else {
					detectedCardType = CardType.ICodeSLIS;
				}
				break;
			case (byte) 0x01:
				if ( isX && isDNA ) {
					detectedCardType = CardType.ICodeDNA;
				} else if ( isX ) {
					detectedCardType = CardType.ICodeSLIX;
				} else if ( isDNA ) {
					detectedCardType = CardType.ICodeSLIX2;
				} else {
					detectedCardType = CardType.ICodeSLI;
				}
				break;
			// Any other family byte gives UnknownCard, so null is never returned.
			default:
				detectedCardType = CardType.UnknownCard;
				break;
			}
		}
		return detectedCardType;
	}


	/**
	 * Checks whether given tag belongs of ICODE DNA or not.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return boolean value of specifying whether card belongs of ICODE DNA type or not.
	 */
	public boolean isTagICodeDNA(CustomModules iCustomModules) {
		// Each isTag check runs detection again on the current UID and compares with one type, so
		// results for the same tag cannot disagree.
		return (detectCardType(iCustomModules) == CardType.ICodeDNA);
	}

	/**
	 * Checks whether given tag belongs of ICODE SLI type or not.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return boolean value of specifying whether card belongs of ICODE SLI type or not.
	 */
	public boolean isTagICodeSLI(CustomModules iCustomModules) {
		return (detectCardType(iCustomModules) == CardType.ICodeSLI);
	}

	/**
	 * Checks whether given tag belongs of ICODE SLIS type or not.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return boolean value of specifying whether card belongs of ICODE SLIS type or not.
	 */
	public boolean isTagICodeSLIS(CustomModules iCustomModules) {
		return (detectCardType(iCustomModules) == CardType.ICodeSLIS);
	}

	/**
	 * Checks whether given tag belongs of ICODE SLIL type or not.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return boolean value of specifying whether card belongs of ICODE SLIL type or not.
	 */
	public boolean isTagICodeSLIL(CustomModules iCustomModules) {
		return (detectCardType(iCustomModules) == CardType.ICodeSLIL);
	}

	/**
	 * Checks whether given tag belongs of ICODE SLIX type or not.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return boolean value of specifying whether card belongs of ICODE SLIX type or not.
	 */
	public boolean isTagICodeSLIX(CustomModules iCustomModules) {
		return (detectCardType(iCustomModules) == CardType.ICodeSLIX);
	}


	/**
	 * Checks whether given tag belongs of ICODE SLIX2 type or not.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return boolean value of specifying whether card belongs of ICODE SLIX2 type or not.
	 */
	public boolean isTagICodeSLIX2(CustomModules iCustomModules) {
		return (detectCardType(iCustomModules) == CardType.ICodeSLIX2);
	}


	/**
	 * Checks whether given tag belongs of ICodeSLIXS type or not.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return boolean value of specifying whether card belongs of ICodeSLIXS type or not.
	 */
	public boolean isTagICodeSLIXS(CustomModules iCustomModules) {
		return (detectCardType(iCustomModules) == CardType.ICodeSLIXS);
	}

	/**
	 * Checks whether given tag belongs of ICodeSLIXL type or not.
	 * 
	 * @param iCustomModules of type CustomModules
	 * @return boolean value of specifying whether card belongs of ICodeSLIXL type or not.
	 */
	public boolean isTagICodeSLIXL(CustomModules iCustomModules) {
		return (detectCardType(iCustomModules) == CardType.ICodeSLIXL);
	}
}

/*
 * Drives an NTAG210 tag of 20 four-byte pages: user data on pages 4 to 15, config pages at 16 and
 * 17, and password and PACK on pages 18 and 19. The config pages are read once into cachedUid.
 * Most config setters copy that cache, change bytes, write the affected page and store the copy
 * back, so the cache must hold at least the eight config bytes. prepareWrite uses byte 3 (start of
 * protection) and bit 0x80 of byte 4 from the same cache to refuse unauthenticated access until
 * authenticatePwd succeeds. Originality is checked by verifying the tag's signature against its
 * UID with an ECDSA secp128 cryptogram.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

public class NTag210 extends AbstractNTag implements INTag210 {
	
	// Encoded NXP public key used for the originality signature check
	private static final byte[] nxpPublicKey = { 87, -32, 11, -128, 4, 0, 5, -5, 17, -20, 16, -14, 5, -2, 14, -17, 17,
		-17, 16, 3, -1, -18, 17, -1, -18, -1, 21, -16, 15, 1, -15, 2, 9, -13, 5, 0, 9, -17, 18, -17, -2, 2, 18, -2,
		-13, 13, -17, 2, -1, 1, 6, -6, 18, -13, 1, 12, -1, -19, 8, 13, -1, -16, 13, 3, -13, 10, 1, -13, -5 };
		
	private static int checkFlag = 1;
	
	/**
	 * Each constant carries a byte code from 0 to 3, which toByte returns.
	 */
	public enum MirrorType 
	{
		NO_ASCII_MIRROR((byte)0), 		///< No ASCII mirror.
		UID_ASCII_MIRROR((byte)1), 		///< Only the UID will mirrored.
		NFC_CNT_ASCII_MIRROR((byte)2), 	///< Only the NFC counter will be mirrored.
		UID_NFC_CNT_ASCII_MIRROR((byte)3); 	///< UID + NFC counter will be mirrored.
		
		private byte value = 0x00;
		
		private MirrorType(byte val) {
			this.value = val;
		}
		
		static byte toByte(MirrorType m) {
			return m.value;
			}
		}
	
	/**
	 * The GET_VERSION bytes of this card's type, set by the constructors.
	 */
	byte[] version = null;
	
	/**
	 * Every instance starts with this as its version, and getDefaultVersion hands out this same
	 * array rather than a copy, so writing into the result changes it for all.
	 */
	private static final byte[] defaultVersion = {0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0B, 0x03 };
	
	static byte[] getDefaultVersion() {
		return defaultVersion;
	}
	
	byte[] cachedCCPage = null;
	
	private int ccPage = 2;
	/**
	 * Pages 18 and 19 receive the password and PACK from programPWDPack.
	 */
	int pwdPage = 18;
	int packPage = 19;
	private int pageCount = 2;
	
	int configPage = 16;			// starting address of the config pages
	private int reserved = 0;
	
	/**
	 * Set only by a successful authenticatePwd and cleared nowhere in this class; while it is
	 * true, prepareWrite performs no checks at all.
	 */
	private boolean authenticated = false;
	
	NTag210(CustomModules mod) {
		
		super(mod);

		// 80 bytes is 20 pages of four (pages 0 to 0x13); 48 is the 12 user pages 4 to 15.
		pageSizeBytes = 80;
		maxNdefLength	= 48;
		unusedIntA = 0x14;
		unusedIntB = 0x0C;
		firstUserPage = 0x04;
		lastUserPage = 0x0F;	// last user page address is 0x0F == 15
		lastValidPage = 0x13;

		cardType = CardType.NTag210;
		
		lastErrorText = "NT2L1011G0DU[F/D]";
		
		version = defaultVersion;
		
	}
	
	@Override
	public CardDetails getCardDetails() {
		
		CardDetails cd = new CardDetails();
		
		cd.userMemory = maxNdefLength;
		cd.totalMemory = pageSizeBytes;
		cd.version = version;
		cd.cardName = cardType.getTagName();
		cd.deliveryType = lastErrorText;
		cd.vendorID = 4;
		
		ProtocolDetails pd = getReader().getProtocolDetails();
		
		if(pd != null ) {
			cd.uid = pd.uid;
			cd.atqa = pd.atqa;
			cd.sak = pd.sak;
			cd.maxTranscieveLength = pd.maxTransceiveLength;
		}
		
		return cd;
	}
	
	@Override
	public void programPWDPack(byte[] password, byte[] pack) {
		
		// The password must be 4 bytes and the PACK 2. copyOfRange pads the PACK with two zero
		// bytes to a full page, so {0x12,0x34} is written as 12 34 00 00.
		if (password.length != 4 || pack.length != 2) {
			throw new UsageException("Either Password length or Password Ack length is not valid "
					+ " Valid values for pwd is 32 bit and pack is 16 bit.");
		}

		writeConfigPage(pwdPage, password, false);
		writeConfigPage(packPage, Arrays.copyOfRange(pack, 0, 4), false);

	}


	@Override
	public void enableMirroring(MirrorType mirrorType, int mirrorPage,	byte bytePosition) {
		if(mirrorType == MirrorType.UID_ASCII_MIRROR || mirrorType == MirrorType.NO_ASCII_MIRROR) {
			
			// Range checks apply only when a UID mirror is requested: pages 3 to 12 and byte
			// positions 0 to 3 pass.
			if(mirrorType != MirrorType.NO_ASCII_MIRROR) {
				if(mirrorPage < 0x03 || mirrorPage > 0x0C) {
					throw new InvalidArgumentException("Mirror Page Address is invalid , "
							+ " accepted values are from 04h to 0Ch"); 
				}
				if(bytePosition > 0x03 || bytePosition < 0x00) {
					throw new InvalidArgumentException("Byte Position in a mirror page should be between 0 and 3");
				}
			}
			
			if(this.cachedUid == null) {
				cachedUid = readPage(configPage); // equivalent to page address 0x10 ;
			}
		
			byte[] b = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
	
			// For a UID mirror, byte 0 is replaced outright by the byte position in its upper
			// nibble (position 2 gives 0x20) and byte 2 takes the mirror page. Turning the mirror
			// off zeroes both bytes.
			if(mirrorType == MirrorType.UID_ASCII_MIRROR) {
				b[0] = 0;
				b[0] =(byte) (b[0] | (byte) (bytePosition << 4 ));
				b[2] = (byte) mirrorPage;
			}
			else {
				b[0] = 0 ;
				b[2] = 0;
			}
			
			// Only the first config page is written, and the cache is replaced after the write, so
			// if the write throws the cache keeps its old bytes.
			writeConfigPage(configPage, Arrays.copyOfRange(b, 0, 4), true);
			this.cachedUid = b;
		}
		
	}


	@Override
	public void setMirrorPage(int page) {
		if(page < 0x03 || page > 0x0C) {
			throw new InvalidArgumentException("Mirror Page Address is invalid , "
					+ " accepted values are from 04h to 0Ch"); 
		}
		if( this.cachedUid == null) {
			cachedUid = readPage(configPage); // equivalent to page address 0x10 ;
		}
		byte[] b = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
		// Only byte 2, the mirror page, changes; the rest of the first config page is written back
		// as cached.
		b[2] = (byte) page;
		writeConfigPage(configPage, Arrays.copyOfRange(b, 0, 4), true);
		cachedUid = b;

	}


	@Override
	public void enablePasswordProtection(boolean enable, int fromPageAddress) {
		
		if(fromPageAddress < 0x00 || fromPageAddress > 0xFF ) {
			throw new InvalidArgumentException("mFromPageAddress is Ivalid , acceptable values are from 00h to FFh"); 
		}
		
		if( this.cachedUid == null) {
			cachedUid = readPage(configPage); // equivalent to page address 0x10 ;
		}
				
		byte[] b = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
		
		// Byte 3 is the first page prepareWrite treats as protected; for example, 0x10 protects
		// the config pages and every page above them.
		b[3] = (byte)fromPageAddress;
		
		// Two separate writes: the start page goes to page 16 before the read-protection bit goes
		// to page 17.
		writeConfigPage(configPage, Arrays.copyOfRange(b, 0, 4), true);
		
		if(enable) {
			// Bit 0x80 of the second config page extends protection to reads; disabling clears
			// only that bit.
			b[4] = (byte) (b[4] |  (byte)0x80);
		}else {
			b[4] &= 0x7f ;
		}
		
		writeConfigPage(configPage+1, Arrays.copyOfRange(b, 4, 8), true);
		this.cachedUid = b;

	}


	@Override
	public void setNegativePwdLimit(byte limit) {
		
		if(limit < 0x00 || limit > 0x07) {
			throw new InvalidArgumentException("limit is Ivalid , acceptable values are from 00h to 07h"); 
		}
		
		if(this.cachedUid == null) {
			cachedUid = readPage(configPage); // equivalent to page address 0x10 ;
		}
		
		byte[] b = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
		
		// The limit bits are cleared first, so a lower limit replaces a higher one.
		b[4] = (byte) ((b[4] & ~0x07) | limit);
		
		writeConfigPage(configPage+1, Arrays.copyOfRange(b, 4, 8), true);
		this.cachedUid = b;
	}


	@Override
	public void authenticatePwd(byte[] password, byte[] pack) {
		if(password.length != 4) {
			throw new InvalidArgumentException("Password length is not valid "
					+ " Valid values for pwd is 32 bit."); 
		}
		
		
		// 0x1B is followed by the four password bytes, and the tag's two-byte reply must equal the
		// expected PACK. Otherwise SecurityException is thrown and authenticated keeps its
		// previous value.
		byte[] ack = exchangeApdu(CustomModules.getUtility().append(new byte[]{0x1B},password));
		
		if(ack.length != 2) {
			throw new SecurityException("PACK length Error."); 
		}
		
		if(!Arrays.equals(ack, pack)) {
			throw new SecurityException("Password Acknowledgement error."); 
		}
		
		this.authenticated = true;

	}


	@Override
	public byte[] getVersion() {
		// Returns the raw reply to 0x60 and leaves the version field unchanged.
		return exchangeApdu(new byte[] {(byte) 0x60} );
	}


	@Override
	public void enableConfigPwdProtection(boolean enable) {
		
		if( this.cachedUid == null) {
			cachedUid = readPage(configPage); // equivalent to page address 0x10 ;
		}
		
		byte[] b = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
		
		// aci is the current protection start page taken from byte 3.
		int aci =CustomModules.getUtility().bytesToInt(new byte[]{b[3]});
		
		// Enabling lowers the start to page 16 when it is above it, so the config pages fall under
		// protection. Disabling moves it to 20 (configPage + 4), one past the last valid page
		// 0x13, when it is at or below 16. A start already on the wanted side is written back
		// unchanged.
		if(enable) {
			
			if(aci > configPage) {
				b[3] = (byte)configPage;
			}
			writeConfigPage(configPage, Arrays.copyOfRange(b, 0, 4), true);
		} 
		else {
			
			if(aci <= configPage ) {
				b[3] = (byte)(configPage+4);
			}
			writeConfigPage(configPage, Arrays.copyOfRange(b, 0, 4), true);
		}
	
		this.cachedUid = b;
		
	}


	@Override
	public byte[] readSignature() {
		
		// 0x3C with address 0x00 requests the originality signature, and the reply is returned as
		// received.
		return exchangeApdu(new byte[] {(byte)0x3c, 0x00});	
	}


	@Override
	public byte[] fastRead(int fromPageAddress, int toPageAddress) {
		
		// Both end pages must be valid and pass the protection check as reads before 0x3A is sent
		// with the two addresses.
		validatePageAddress(fromPageAddress);
		validatePageAddress(toPageAddress);

		prepareWrite(fromPageAddress, true);
		prepareWrite(toPageAddress, true);
		
		return exchangeApdu(new byte[] {(byte)0x3a, (byte)fromPageAddress, (byte)toPageAddress });
	
	}
	
	
	@Override	
	public boolean doOriginalityCheck() {
		boolean result = false;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "doOriginalityCheck...");
		// This reason is kept when readSignature or another step throws NxpNfcLibException, and
		// the result then stays false.
		String reason = "Tag does not support Read Signature command";

		try {
			byte[] signature = readSignature();
			byte[] uid = getUID();
			// The key string handed to verifySignature is rebuilt from nxpPublicKey on every call.
			IAsymmetricCryptoGram crypt = modules.getCrypto().getECDSASecp128CryptoGram();
			int keyLength = nxpPublicKey[5];
			int attach = keyLength*2+0x30;
			byte[] key = new byte[keyLength*2 + 66];
			// decode the key text: each character is the previous one plus the next delta
			for(int i = 0,k = 3-keyLength*2;; ){
				key[i++] = (byte) attach;
				k++;
				if(i==key.length) break;
				attach+=(nxpPublicKey[k]);
				if(((checkFlag+0x6B) % 2 )!=0) {
					continue;
				}
			}
	
			// Only a positive verification of the signature against the UID sets result to true.
			boolean veryfied = crypt.verifySignature(new String(key,0).intern(), signature, uid);
			if (!veryfied) {
				reason = "Signature can't verified";
			}
			else {
				if(((checkFlag+0x3D) % 2 )!=0) ;
				reason = "signature verified with NXP Public key";
				result = true; 
			}
		
		} catch (NxpNfcLibException ex) {
			// reading the signature is not supported; keep the default reason
		}
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "doOriginalityCheck RESULT: verified" + reason);
		
		return result;
	}
	

	@Override
	public byte[] getConfigBytes() {
		
		byte[] b1;
		// Reads the config pages only when the cache is empty; the eight bytes returned are a
		// copy, so changing them leaves the cache untouched.
		if(this.cachedUid == null) {
			cachedUid = readPage(configPage); // equivalent to page address 0x10 ;
			b1 = Arrays.copyOfRange(cachedUid, 0, 8);
		} else {
		
			b1 =Arrays.copyOfRange(cachedUid, 0, 8);
		}
		
		return b1;
	}


	@Override
	public void writeConfigBytes(byte[] mConfigBytes) {
		// Exactly eight bytes are required; they are written as page 16 then page 17, and the
		// cache becomes a copy of them.
		if(mConfigBytes.length != 8 ) {
			throw new UsageException("Only 8 Byte ( 2 Pages ) configuration bytes are allowed.");
		}
		
		writeConfigPage(configPage, Arrays.copyOfRange(mConfigBytes, 0, 4), true);
		writeConfigPage(configPage+1, Arrays.copyOfRange(mConfigBytes, 4, 8), true);
		
		cachedUid = Arrays.copyOfRange(mConfigBytes,  0, mConfigBytes.length );

	}
	
	
	@Override
	final void prepareWrite(int pageAddress, boolean isRead) {		
		
		// Once authenticated, no check runs, not even the base-class one.
		if(!authenticated) {
			
			if(this.cachedUid == null) {
				// A raw READ (0x30) of page 16 fills the cache here instead of readPage.
				cachedUid = exchangeApdu(new byte[]{0x30, (byte)configPage});
			}
			
			byte[] b = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
					
			// A read allowed at or above the start page skips the base-class check, while pages
			// below the start go to it. With start 0x10 and byte 4 = 0x00, reading page 0x12
			// passes but writing it throws UsageException.
			if(pageAddress >= CustomModules.getUtility().bytesToInt(new byte[]{b[3]})) {
				
				// Writes at or above the protection start are refused; reads only when bit 0x80
				// (PROT) is set.
				if(isRead && (b[4] & 0x80) == 0x80 ) {
					throw new UsageException("Reading Page " + pageAddress + " Requires Authentication.");
				}
				if(!isRead) throw new UsageException("Writing Page " + pageAddress + " Requires Authentication.");

			}
			else {
				super.prepareWrite(pageAddress, isRead);
			}
		}
	}
	
	
	@Override
	public void makeCardReadOnly() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "Making Card Read Only :");
		
		// The CC page is read once per instance. Bytes 2 and 3 are ORed with 0xF8 and 0xFF and
		// written back to page 2, leaving the config pages untouched.
		if(cachedCCPage == null) {
			cachedCCPage = readPage(ccPage);
		}
		byte[] b = Arrays.copyOfRange(cachedCCPage, 0, cachedCCPage.length);
		b[2] |= 0xF8;
		b[3] |= (byte)0xFF;
		// write
		writeConfigPage(2, Arrays.copyOfRange(b, 0, 4), true);
		
		boolean result = true;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS " + result);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "lockPage RESULT" + (result ? "SUCCESS" : "FAILED"));
	}
	
	
	@Override
	public boolean isPageLocked(int pageAddress) {
		return super.isPageLocked(pageAddress);
	}
	
	
	@Override
	public void disableLockingAndConfiguration() {
		// The base class blocks static and CC locking first, then the configuration lock bit is
		// set.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheConfiguration();

	}
	
	
	@Override
	public void lockTheConfiguration() {

		// Set bit 0x40 of the first byte of the second config page.
		byte[] b0 = readPage(configPage + 1);   // Config Page 1
		// Reads page 17 fresh rather than using the cache, and does not update the cache after the
		// write.
		byte[] b = Arrays.copyOfRange(b0, 0, b0.length);
		b[0] |= 0x40; 
		writeConfigPage((byte)(configPage+1), Arrays.copyOfRange(b, 0, 4),true);

	}

	@Override
	public String getDeliveryType() {
		return lastErrorText;
	}

	@Override
	public int getTotalMemory() {
		return pageSizeBytes;
	}

	/**
	 * Value holder filled by getCardDetails; owner ties it to the creating NTag210, and version
	 * refers to that instance's version array.
	 */
	public class CardDetails {
		
		private NTag210 owner;
		
		public CardDetails() {
			
			owner = NTag210.this;
		}
		
		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		public byte[] uid = null;
		public int maxTranscieveLength = -1;
		public int totalMemory = -1;
		public byte[] version = null;
		public int userMemory = 0;
		public byte[] atqa = null;
		public short sak = 0;
	}
	
}

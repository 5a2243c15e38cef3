/*
 * Sends ICODE SLIX2 commands by building a payload for each operation and passing it, with a
 * command code and a flags byte, to the inherited rawCommand, whose response is returned or
 * dropped. The password methods share one layout: an identifier byte followed by the password. A
 * given password uses the same identifier across the set, write and lock commands. readCounter and
 * incrementCounter both read block counterBlock and treat its first three bytes as a little-endian
 * counter; the increment then writes the block back. doOriginalityCheck reads the signature and
 * UID, builds a string from originalityTable and checks them with the ECDSA cryptogram from
 * modules.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;

/**
 * This class encapsulates all the features supported by ICODE SLIX2 ICs
 * (card type <code>CardType.ICodeSLIX2</code>).
 * 
 * This class shall not be instantiated directly.
 * 
 */
@SuppressWarnings({ "deprecation","PMD"})
public class ICodeSLIX2 extends ICodeCommon implements IICodeSLIX2 {
	// Read only by the loop in doOriginalityCheck; with the value 1, (1 + 117) % 2 is 0, so the
	// continue there is not taken, and either way the loop moves on to the next byte.
	private static int parityGuard = 1;
	
	// Difference table for doOriginalityCheck: entry 6 fixes the length and first value of the
	// generated bytes, and each following byte is the previous one minus the next entry. Changing
	// any entry changes the string handed to verifySignature.
	private static final byte[] originalityTable = {
		0x6D, (byte) 0xB2, (byte) 0x94, 0x47, (byte) 0xFC, (byte) 0xFC, 0x00, 0x01,
		(byte) 0xFF, (byte) 0xF7, 0x0F, (byte) 0xF1, 0x0F, (byte) 0xEE, 0x11, (byte) 0xEE,    			
		0x00, 0x02, 0x10, 0x00, (byte) 0xFD, (byte) 0xF4, 0x0E, (byte) 0xEE,
		0x14, (byte) 0xFC, 0x05, (byte) 0xF0, 0x11, (byte) 0xF8, 0x06, (byte) 0xF0, 
		(byte) 0xFE, 0x0D, 0x06, (byte) 0xEB, 0x0D, (byte) 0xF7, (byte) 0xFD, 0x14,
		0x00, (byte) 0xEE, 0x0F, (byte) 0xEF, 0x13, (byte) 0xED, 0x0D, (byte) 0xFF, 
		0x03, 0x00, 0x02, (byte) 0xFC, (byte) 0xF6, 0x0F, 0x01, (byte) 0xED, 
		(byte) 0xFF, 0x05, 0x0C, (byte) 0xFC, (byte) 0xF6, (byte) 0xFE, 0x04, 0x0B, 
		(byte) 0xF1, 0x10, (byte) 0xFC, (byte) 0xF3, 0x16
	};

	//Config Block Counter
	private byte counterBlock = 79;

	/**
	 * Package-private constructor; instances are not created directly.
	 * @param modules CustomModules instance
	 */
	ICodeSLIX2(CustomModules modules){
		// The base class is built from the shared modules first; the fields below then overwrite
		// its geometry for this IC.
		super(modules);
		cardType = CardType.ICodeSLIX2;
		blockSize = 4;
		// 80 blocks of 4 bytes give 320 bytes; counterBlock, 79, is the highest block index when
		// blocks are numbered from 0.
		numBlocks = 80;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] writeEASId(byte[] easId){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "writeEasId easId: "+CustomModules.getUtility().dumpBytes(easId));    	
		// The EAS ID bytes go out unchanged as the payload of command 0xA7 with flags 0x20; no
		// length check is made here, and the response is returned.
		return rawCommand((byte)0xA7, (byte)0x20, easId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPasswordEASAFI(byte[] xorPassword){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "setPasswordEasAfi");
		byte[] transmitBuffer=new byte[xorPassword.length+1];
		// Identifier 0x10 selects the EAS/AFI password, the same value writePasswordEASAFI and
		// lockPasswordEASAFI use. The password follows at offset 1, so a 4-byte password gives a
		// 5-byte payload for command 0xB3.
		transmitBuffer[0] = 0x10;
		System.arraycopy(xorPassword, 0, transmitBuffer, 1, xorPassword.length);
		rawCommand((byte)0xB3, (byte)0x20, transmitBuffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPasswordDestroy(byte[] xorPassword){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "setPasswordDestroy");
		byte[] transmitBuffer=new byte[xorPassword.length+1];
		// Identifier 0x08, shared with writePasswordDestroy and lockPasswordDestroy.
		transmitBuffer[0] = 0x08;
		System.arraycopy(xorPassword, 0, transmitBuffer, 1, xorPassword.length);
		rawCommand((byte)0xB3, (byte)0x20, transmitBuffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPasswordPrivacy(byte[] xorPassword){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "setPasswordPrivacy");
		byte[] transmitBuffer=new byte[xorPassword.length+1];
		// Identifier 0x04, shared with writePasswordPrivacy and lockPasswordPrivacy.
		transmitBuffer[0] = 0x04;
		System.arraycopy(xorPassword, 0, transmitBuffer, 1, xorPassword.length);
		rawCommand((byte)0xB3, (byte)0x20, transmitBuffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPasswordRead(byte[] xorPassword){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "setPasswordRead");
		byte[] transmitBuffer=new byte[xorPassword.length+1];
		// Identifier 0x01, shared with writePasswordRead and lockPasswordRead.
		transmitBuffer[0] = 0x01;
		System.arraycopy(xorPassword, 0, transmitBuffer, 1, xorPassword.length);
		rawCommand((byte)0xB3, (byte)0x20, transmitBuffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPasswordWrite(byte[] xorPassword){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "setPasswordWrite");
		byte[] transmitBuffer=new byte[xorPassword.length+1];
		// Identifier 0x02, shared with writePasswordWrite and lockPasswordWrite.
		transmitBuffer[0] = 0x02;
		System.arraycopy(xorPassword, 0, transmitBuffer, 1, xorPassword.length);
		rawCommand((byte)0xB3, (byte)0x20, transmitBuffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPasswordSignature(byte[] xorPassword){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "setPasswordSignature");
		byte[] transmitBuffer=new byte[xorPassword.length+1];
		// Identifier 0x20; unlike the others, no matching write or lock method appears in this
		// class.
		transmitBuffer[0] = 0x20;
		System.arraycopy(xorPassword, 0, transmitBuffer, 1, xorPassword.length);
		rawCommand((byte)0xB3, (byte)0x20, transmitBuffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writePasswordRead(byte[] password){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "writePasswordRead");
		byte[] transmitBuffer=new byte[password.length+1];
		// Same identifier-then-password layout as setPasswordRead, but sent under command 0xB4.
		transmitBuffer[0] = 0x01;
		System.arraycopy(password, 0, transmitBuffer, 1, password.length);
		rawCommand((byte)0xB4, (byte)0x20, transmitBuffer);   
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writePasswordWrite(byte[] password){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "writePasswordWrite");
		byte[] transmitBuffer=new byte[password.length+1];
		transmitBuffer[0] = 0x02;
		System.arraycopy(password, 0, transmitBuffer, 1, password.length);
		rawCommand((byte)0xB4, (byte)0x20, transmitBuffer);   
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockPasswordRead(){
		// The lock command carries only the identifier byte, with no password data.
		rawCommand((byte)0xB5, (byte)0x20, new byte[]{0x01});   	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockPasswordWrite(){
		rawCommand((byte)0xB5, (byte)0x20, new byte[]{0x02});   	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writePasswordEASAFI(byte[] password){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "writePasswordEasAfi");
		byte[] transmitBuffer=new byte[password.length+1];
		transmitBuffer[0] = 0x10;
		System.arraycopy(password, 0, transmitBuffer, 1, password.length);
		rawCommand((byte)0xB4, (byte)0x20, transmitBuffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writePasswordDestroy(byte[] password){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "writePasswordDestroy");
		byte[] transmitBuffer=new byte[password.length+1];
		transmitBuffer[0] = 0x08;
		System.arraycopy(password, 0, transmitBuffer, 1, password.length);
		rawCommand((byte)0xB4, (byte)0x20, transmitBuffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writePasswordPrivacy(byte[] password){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "writePasswordPrivacy");
		byte[] transmitBuffer=new byte[password.length+1];
		transmitBuffer[0] = 0x04;
		System.arraycopy(password, 0, transmitBuffer, 1, password.length);
		rawCommand((byte)0xB4, (byte)0x20, transmitBuffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockPasswordEASAFI(){
		rawCommand((byte)0xB5, (byte)0x20, new byte[]{0x10});   	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockPasswordDestroy(){
		rawCommand((byte)0xB5, (byte)0x20, new byte[]{0x08}); 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockPasswordPrivacy(){
		rawCommand((byte)0xB5, (byte)0x20, new byte[]{0x04}); 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] inventoryRead(byte flags, byte afi, boolean useSecondByte, byte secondByte, byte[] mask,
			byte firstBlockNum, byte numBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "inventoryRead "+
				"PARAMETERS: flags :" + flags + "mask: "+CustomModules.getUtility().dumpBytes(mask) + "firstblocknumber "+
				firstBlockNum + "numberofblocks: "+numBlocks);

		// maskLength is the mask size in bits, held in a byte: a 2-byte mask gives 16, but a
		// 32-byte mask gives 256, which wraps to 0.
		byte maskLength=0;
		if(mask!=null)
			maskLength=(byte) (mask.length<<3);

		// Bit 0x10 of flags decides whether an AFI byte leads the payload; bit 0x10 of secondByte
		// decides later whether the block range is appended.
		boolean afiFlag = (( flags & (byte)0x10) != 0);
		boolean addressFlag = (( secondByte & (byte)0x10) != 0);

		// A null mask leaves maskLength at 0 and then throws here, before any buffer is built.
		if(mask == null){
			throw new InvalidResponseLengthException("invalid mask length error." );
		}

		// Room for the optional AFI byte, one mask-length byte and the mask; useSecondByte adds
		// one byte and sets bit 0x80 of the length byte. Example: AFI flag set, 2-byte mask,
		// second byte used gives 5 bytes.
		int bufferLength = (afiFlag)? (mask.length +2) : (mask.length + 1);
		if (useSecondByte){
			maskLength |= (byte)0x80;
			bufferLength++;
		}
		byte[] transmitBuffer = new byte[bufferLength];
		int pos = 0;
		if (afiFlag){
			transmitBuffer[0]=afi;
			pos++;
		}

		// When the length byte is zero, nothing is written below and its reserved slot keeps its
		// default 0, so a zero length byte is still sent.
		int iMaskLength = CustomModules.getUtility().bytesToInt(new byte[]{maskLength});

		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "maskLength: "+iMaskLength);
		if (iMaskLength > 0){
			transmitBuffer[pos]= maskLength;
			pos++;
			if (useSecondByte){
				transmitBuffer[pos]= secondByte;
				pos++;
			}
			// An empty mask with a nonzero length byte is rejected rather than sent.
			if (mask.length == 0)
				throw new InvalidResponseLengthException("invalid mask length error." );
			System.arraycopy(mask, 0, transmitBuffer, pos, mask.length);
		}

		// With bit 0x10 of secondByte set the payload ends after the mask; otherwise the block
		// range is appended.
		if (addressFlag){
			return rawCommand((byte)0xA0,flags,transmitBuffer);
		}else{
			// numBlocks is the parameter, shadowing the field, sent as a count minus one: first
			// block 2 and 3 blocks give bytes 02 02, and a count of 0 wraps to 0xFF.
			byte[] tempBuffer= CustomModules.getUtility().append(firstBlockNum,(byte)(numBlocks-1));
			return rawCommand((byte)0xA0,flags,CustomModules.getUtility().append(transmitBuffer,tempBuffer));
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] mask,
			byte firstBlockNum, byte numBlocks){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "inventoryRead "+
				"PARAMETERS: flags :" + flags + "mask: "+CustomModules.getUtility().dumpBytes(mask) + "firstblocknumber "+
				firstBlockNum + "numberofblocks: "+numBlocks);
		// Bit 0x04 is forced on in every request, whatever the caller passed.
		flags |=  (byte)0x04;
		boolean afiFlag = (( flags & (byte)0x10) != 0);
		// One byte is always reserved for the mask length, even when maskLength is not positive;
		// mask must be non-null since its length is read here.
		int bufferLength = (afiFlag)? 2 : 1;
		bufferLength += mask.length;

		byte[] transmitBuffer = new byte[bufferLength];
		int pos = 0;
		if (afiFlag){
			transmitBuffer[0]=afi;
			pos++;
		}		
		// maskLength is a signed byte, so 0 and values from 0x80 upward skip both the length byte
		// and the mask copy, leaving those slots zero. Example: AFI flag set, maskLength 16,
		// 2-byte mask, first block 0 and 4 blocks give afi, 16, m0, m1, 00, 03.
		if (maskLength > 0){
			transmitBuffer[pos]= maskLength;
			pos++;
			System.arraycopy(mask, 0, transmitBuffer, pos, mask.length);
		}
		return rawCommand((byte)0xA1,flags,CustomModules.getUtility().append(transmitBuffer,CustomModules.getUtility().append(firstBlockNum,(byte)(numBlocks-1))));
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlockNumber, int numberOfBlocks){  
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "getMultipleBlockSecurityStatus "+
				"flags: " + flags + "firstBlocknum: "+firstBlockNumber + " numBlocks: "+numberOfBlocks);
		// Both ints are cut to their low byte and the count goes out minus one, so first block 0
		// with 80 blocks becomes 00 4F.
		return rawCommand((byte)0x2C,flags,new byte[]{(byte)firstBlockNumber,(byte)(numberOfBlocks-1)});     	
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] readMultipleBlocks(byte flags, byte firstBlockNumber, byte numberOfBlocks) {

		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "readMultipleBlocks "+
				"flags: " + flags + "firstBlocknum: "+firstBlockNumber + " numBlocks: "+numberOfBlocks);

		if(numberOfBlocks==0) // if the number of blocks to read is zero
			return new byte[]{1,2}; // fixed response, no command is sent

		// Only a nonzero count reaches the tag, sent minus one as in the other multi-block
		// commands.
		return rawCommand((byte)0x23,flags,new byte[]{firstBlockNumber,(byte)(numberOfBlocks-1)});     	
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] passwordProtectAFI(){
		// Uses flags 0x60 rather than the fixed 0x20 used elsewhere here, with an empty payload.
		return rawCommand((byte)0xA6,(byte)0x60,new byte[]{});
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] destroy(byte[] xorPassword){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "destroy");  
		// The password is the whole payload, with no identifier byte, unlike the set and write
		// password commands.
		return rawCommand((byte)0xB9,(byte)0x20,xorPassword);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] enablePrivacy(byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "enablePrivacy");  
		// Same payload layout as destroy, under command 0xBA.
		return rawCommand((byte)0xBA,(byte)0x20,xorPassword);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sixtyFourBitPasswordProtection(){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "sixtyfourbitPasswordProtection");
		// Empty payload; the response is discarded.
		rawCommand((byte)0xBB,(byte)0x20,new byte[]{});
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void protectPage(byte pageAddress, byte accessCondition){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "protectPage: pageNum"+pageAddress +"protectionStatus: "+accessCondition);  
		// Two-byte payload: page address, then access condition, both unchanged.
		rawCommand((byte)0xB6,(byte)0x20,new byte[]{pageAddress,accessCondition});
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] lockPageProtectionCondition(byte pageAddress){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "lockPageProtectionCondition: pageNum" + pageAddress);  
		return rawCommand((byte)0xB7,(byte)0x20,new byte[]{pageAddress});
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getMultipleBlockProtectionStatus(int firstBlockNumber, int numberOfBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "getMultipleBlockProtectionStatus "+
				"firstBlocknum: "+firstBlockNumber + "numBlocks: "+numberOfBlocks);  
		// Same first-block and count-minus-one encoding as getMultipleBlockSecurityStatus, but
		// under command 0xB8 with fixed flags 0x20.
		return rawCommand((byte)0xB8,(byte)0x20,new byte[]{(byte)firstBlockNumber,(byte)(numberOfBlocks-1)});
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] readSignature(){
		// The response is returned unchanged; doOriginalityCheck passes it straight to
		// verifySignature.
		return rawCommand((byte)0xBD,(byte)0x20,new byte[]{});
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int readCounter(){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "readCounter ");  
		byte[] dummy = {0x00,0x00,0x00,0x00};

		// An empty response throws, and one shorter than three bytes makes the copy below throw.
		byte[] tempData = readBlockRaw((byte) 0x20, counterBlock);
		if (tempData.length == 0)
			throw new UsageException("Response length is zero");

		//This is to take care of the endian issues
		System.arraycopy(tempData, 0, dummy, 0, 3);
		// The swaps turn block bytes t0 t1 t2 into 00 t2 t1 t0, so the big-endian getInt reads a
		// little-endian 24-bit value. Example: block 05 01 00 xx gives 0x000105, 261; the fourth
		// byte is ignored and the result is never negative.
		dummy[3] = dummy[0];
		dummy[0] = dummy[2];
		dummy[2] = dummy[1];
		dummy[1] = dummy[0];
		dummy[0] = 0x00;
		ByteBuffer wrapped = ByteBuffer.wrap(dummy); // to take care of endian-ness
		int counterValue = wrapped.getInt(); 

		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "counterRead RESULT: counterValue"+counterValue);
		return counterValue; 

	}


	/**
	 * {@inheritDoc}
	 */  
	@Override
	public void incrementCounter(int incrVal){
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "incrementCounter : PARAM" + incrVal);  
		byte[] dummy = {0x00,0x00,0x00,0x00};

		// Same read and decoding as readCounter; here the block must hold at least four bytes,
		// since its fourth byte is copied back below.
		byte[] tempData = readBlockRaw((byte) 0x20, counterBlock);
		if (tempData.length == 0)
			throw new UsageException("Response length is zero");


		//This is to take care of the endian issues
		System.arraycopy(tempData, 0, dummy, 0, 3);
		dummy[3] = dummy[0];
		dummy[0] = dummy[2];
		dummy[2] = dummy[1];
		dummy[1] = dummy[0];
		dummy[0] = 0x00;
		ByteBuffer wrapped = ByteBuffer.wrap(dummy); // to take care of endian-ness
		int counterValue = wrapped.getInt();

		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "increment " + counterValue);
		// The sum is encoded big-endian, then reordered below to little-endian in the first three
		// bytes with the block's fourth byte kept. Example: 261 + 1 is 0x00000106, giving 06 01 00
		// and the old fourth byte. The top byte is dropped, so sums past 0xFFFFFF wrap, and 0 +
		// (-1) writes FF FF FF.
		byte[] buffer = ByteBuffer.allocate(4).putInt(counterValue + incrVal).array();
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "increment bytes: " + CustomModules.getUtility().dumpBytes(buffer));
		buffer[0] = buffer[3];
		buffer[3] = tempData[3];  // keeps the fourth byte of the block
		byte m = buffer[1];
		buffer[1] = buffer[2];
		buffer[2] = m;

		writeBlockRaw((byte) 0x20, counterBlock, buffer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean doOriginalityCheck() {

		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "originalityCheck  ");

		// The signature is read before the UID; both go to verifySignature with the generated
		// string.
		final byte[] resp = readSignature();
		final byte[] uid = getUID();

		final IAsymmetricCryptoGram pk = modules.getCrypto().getECDSASecp128CryptoGram();

		// builds the string passed to verifySignature from the table
		int seed = originalityTable[6];
		// Both the output length and where the table walk starts depend on seed, so entry 6 and
		// the rest of the table must change together; a j outside the table throws
		// ArrayIndexOutOfBoundsException.
		int checkLength = (seed*3)+66;
		byte[] sn_check = new byte[checkLength];
		int c = (seed*3) + 48;
		int j = 4 - seed*4;
		int i = 0;
		// Each pass stores the current value and stops once checkLength bytes are stored;
		// otherwise it subtracts the next entry. Because the stop test comes first, exactly
		// checkLength - 1 entries are read.
		while(true){
			sn_check[i++] = (byte) c;
			if(i == checkLength){
				break;
			}
			c -= originalityTable[j++];
			if((parityGuard+117)%2!=0){
				continue;
			}
		}

		// The deprecated String(byte[], int hibyte) constructor makes each char (hibyte << 8) | (b
		// & 0xFF); with hibyte 0 each byte maps to a char from 0 to 255, with no charset involved.
		// intern() returns the pooled instance.
		String orginalityCheck = new String(sn_check, 0).intern();

		// The verification result is logged and returned unchanged.
		boolean result = pk.verifySignature(orginalityCheck,resp, uid);

		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeSLIX2", "originalityCheck verification "+ result);
		return result;

	}

	// Forces flag bit 0x20 on. Only when bit 0x40 is set does the payload carry afi followed by
	// message; otherwise both are ignored and the payload is empty.
	@Override
	public byte[] easAlarm(byte flags, byte afi, byte[] message) {
		final byte[] params;
		flags = (byte)(flags|0x20);
		if ((flags & (byte)0x40) != 0){
			params = CustomModules.getUtility().append(afi, message);
		}else{
			params = new byte[]{};
		}
		return rawCommand((byte)0xA5, flags, params);
	}
}

/*
 * Extends the ICODE command helper with read and write password types (selectors 0x01 and 0x02),
 * 64-bit password protection, page protection and block protection status queries. Each method
 * logs under the ICodeSCommon tag where it logs at all, then hands rawCommand a command code,
 * flags 0x20 and a small payload. The EAS/AFI, destroy and privacy password methods here send the
 * same bytes as the inherited ones and differ only in their log tag.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

@SuppressWarnings("deprecation")
abstract class ICodeSCommon extends ICodeLCommon implements ICodeSOperations {

 	/**
	 * Constructor for ICodeSCommon
	 * 
	 * @param module
	 */
	public ICodeSCommon(CustomModules module) {
		super(module);
	}

	/**
	 * The payload is {0x10, password...}. A null password throws NullPointerException before any
	 * command is sent.
	 */
	public void setPasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordEasAfi");
		byte[] setPasswordEasAfi = new byte[password.length + 1];
		// password type: AFI/EAS
		setPasswordEasAfi[0] = 0x10;
		System.arraycopy(password, 0, setPasswordEasAfi, 1, password.length);

		// 0xB3: SET PASSWORD
		rawCommand((byte) 0xB3, (byte) 0x20,
				setPasswordEasAfi);
	}

	/**
	 * Type byte 0x08 selects the destroy password; the response from 0xB3 is discarded.
	 */
	public void setPasswordDestroy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordDestroy");
		byte[] setPasswordDestroy = new byte[password.length + 1];
		// password type: destroy
		setPasswordDestroy[0] = 0x08;
		System.arraycopy(password, 0, setPasswordDestroy, 1, password.length);

		rawCommand((byte) 0xB3, (byte) 0x20,
				setPasswordDestroy);
	}

	/**
	 * Type byte 0x04 selects the privacy password.
	 */
	public void setPasswordPrivacy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordPrivacy");
		byte[] setPasswordPrivacy = new byte[password.length + 1];
		// password type: privacy
		setPasswordPrivacy[0] = 0x04;
		System.arraycopy(password, 0, setPasswordPrivacy, 1, password.length);

		rawCommand((byte) 0xB3, (byte) 0x20,
				setPasswordPrivacy);
	}

    /**
     * {@inheritDoc}
     */
    public void setPasswordRead(byte[] password) {
        // Type byte 0x01 selects the read password. A 4-byte password yields the 5-byte payload
        // {0x01, p0, p1, p2, p3} for SET PASSWORD 0xB3.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordRead");
        byte[] setPasswordRead = new byte[password.length + 1];
        // password type: read
        setPasswordRead[0] = 0x01;
        System.arraycopy(password, 0, setPasswordRead, 1, password.length);
        
        rawCommand((byte) 0xB3, (byte) 0x20,
                setPasswordRead);
    }
    
    /**
     * Sends the read-password selector with WRITE PASSWORD 0xB4 instead of 0xB3, and discards the
     * card response.
     */
    public void writePasswordRead(byte[] password) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordRead");
        byte[] writePasswordRead = new byte[password.length + 1];
        writePasswordRead[0] = 0x01;
        System.arraycopy(password, 0, writePasswordRead, 1, password.length);
        
        // 0xB4: WRITE PASSWORD
        rawCommand((byte) 0xB4, (byte) 0x20,
                writePasswordRead);
    }
    
    /**
     * {@inheritDoc}
     */
    
    public void setPasswordWrite(byte[] password) {
        // Type byte 0x02 selects the write password, using the same one-byte-prefix layout as
        // setPasswordRead.
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordWrite");
        byte[] setPasswordWrite = new byte[password.length + 1];
        // password type: write
        setPasswordWrite[0] = 0x02;    
        System.arraycopy(password, 0, setPasswordWrite, 1, password.length);
        
        rawCommand((byte) 0xB3, (byte) 0x20,
                setPasswordWrite);
    }
    
    public void writePasswordWrite(byte[] password) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordWrite");
        byte[] writePasswordWrite = new byte[password.length + 1];
        writePasswordWrite[0] = 0x02;
        System.arraycopy(password, 0, writePasswordWrite, 1, password.length);
        rawCommand((byte) 0xB4, (byte) 0x20,
                writePasswordWrite);
    }

    /**
     * Sends only the selector byte (0x01 here, 0x02 in lockPasswordWrite) with no password bytes.
     */
    public void lockPasswordRead() {
        // 0xB5: LOCK PASSWORD
        rawCommand((byte) 0xB5, (byte) 0x20,
                new byte[] { 0x01 });
    }
  
    public void lockPasswordWrite () {

        rawCommand((byte) 0xB5, (byte) 0x20,
                new byte[] { 0x02 });
    }
 
	/**
	 * These overrides repeat the inherited byte layout. Changing a selector here does not change
	 * ICodeLCommon, which keeps its own copies.
	 */
	@Override
	public void writePasswordEASAFI(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordEasAfi");
		byte[] writePasswordEasAfi = new byte[password.length + 1];
		writePasswordEasAfi[0] = 0x10;
		System.arraycopy(password, 0, writePasswordEasAfi, 1, password.length);
		rawCommand((byte) 0xB4, (byte) 0x20,
				writePasswordEasAfi);
	}

	@Override
	public void writePasswordDestroy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordDestroy");
		byte[] writePasswordDestroy = new byte[password.length + 1];
		writePasswordDestroy[0] = 0x08;
		System.arraycopy(password, 0, writePasswordDestroy, 1, password.length);
		rawCommand((byte) 0xB4, (byte) 0x20,
				writePasswordDestroy);
	}

	@Override
	public void writePasswordPrivacy(byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordPrivacy");
		byte[] writePasswordPrivacy = new byte[password.length + 1];
		writePasswordPrivacy[0] = 0x04;
		System.arraycopy(password, 0, writePasswordPrivacy, 1, password.length);
		rawCommand((byte) 0xB4, (byte) 0x20,
				writePasswordPrivacy);
	}

	@Override
	public void lockPasswordEASAFI() {
		rawCommand((byte) 0xB5, (byte) 0x20,
				new byte[] { 0x10 });
	}

	@Override
	public void lockPasswordDestroy() {
		rawCommand((byte) 0xB5, (byte) 0x20,
				new byte[] { 0x08 });

	}

	@Override
	public void lockPasswordPrivacy() {
		rawCommand((byte) 0xB5, (byte) 0x20,
				new byte[] { 0x04 });
	}

	/**
	 * Sends 0xBB with an empty payload and discards the value that rawCommand returns.
	 */
	public void sixtyFourBitPasswordProtection() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "sixtyfourbitPasswordProtection");
		// 0xBB: 64-BIT PASSWORD PROTECTION
		rawCommand((byte) 0xBB,
				(byte) 0x20, new byte[] {});
	}

	/**
	 * The payload is exactly the two bytes {pageNum, protectionStatus}, with no range checks. For
	 * example, page 3 with status 0x11 sends {0x03, 0x11}.
	 */
	public void protectPage(byte pageNum, byte protectionStatus) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "protectPage: pageNum" + pageNum
				+ "protectionStatus: " + protectionStatus);
		// 0xB6: PROTECT PAGE
		rawCommand((byte) 0xB6,
				(byte) 0x20, new byte[] { pageNum,
						protectionStatus });
	}

	/**
	 * Sends the page number as a single byte and returns whatever rawCommand returns.
	 */
	public byte[] lockPageProtectionCondition(byte pageNum) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "lockPageProtectionCondition: pageNum"
				+ pageNum);
		// 0xB7: LOCK PAGE PROTECTION CONDITION
		return rawCommand((byte) 0xB7,
				(byte) 0x20, new byte[] { pageNum });
	}

	/**
	 * Takes a block count but sends count minus one, after narrowing both ints to a byte. For
	 * example, firstBlockNum 4 and numBlocks 3 give {0x04, 0x02}. Values above 255 lose their high
	 * bits, so 260 becomes 0x04.
	 */
	public byte[] getMultipleBlockProtectionStatus(int firstBlockNum,
			int numBlocks) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "getMultipleBlockProtectionStatus"
				+ " firstBlocknum: " + firstBlockNum + "numBlocks: " + numBlocks);
		// 0xB8: GET MULTIPLE BLOCK PROTECTION STATUS
		return rawCommand(
				(byte) 0xB8,
				(byte) 0x20, new byte[] {
						(byte) firstBlockNum, (byte) (numBlocks - 1) });
	}
}

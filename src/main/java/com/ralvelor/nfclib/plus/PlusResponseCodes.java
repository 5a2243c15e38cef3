/*
 * Holds the lookup tables that turn card status bytes into readable messages, filled once by the
 * two static initialisers when the class is first used. ackMessages maps a one-byte acknowledge
 * code, boxed as a Byte, to a label. PlusEV1SL3Card.commitReaderID compares the first response
 * byte with successCode and, on a mismatch, looks that byte up here to build its PICCException
 * message. statusMessages maps two-byte status words, held as AbstractPlusEV1.BytePair keys, to
 * descriptions.
 */
package com.ralvelor.nfclib.plus;

import java.util.HashMap;

final class PlusResponseCodes {
		
	private static byte nak1 = 0x01;
	private static byte nak4 = 0x04;
	private static byte nak5 = 0x05;
	
	private static byte ackIso3		 			= 0x0A;	
	
	/**
	 * The cast is needed because 0x90 (144) is above the byte range; the stored value is -112,
	 * which is also how a response byte 0x90 reads, so the != test in commitReaderID matches it.
	 */
	static byte successCode			 			= (byte)0x90;	
	
	private static byte authError 				= 0x06;
	private static byte commandOverflowError 	= 0x07;
    private static byte macError 				= 0x08;
    static byte blockNumberError 	            = 0x09;
    /**
     * Same value as ackIso3, and the ackMessages.put for this code runs after the ackIso3 one, so
     * 'Extension Error' is the only message left stored for 0x0A.
     */
    private static byte extensionError 	        = 0x0A;
    private static byte invalidCommandError 	= 0x0B;
    private static byte formatError 	        = 0x0C;
    private static byte genericError 	        = 0x0F;
	
	private static HashMap statusMessages = new HashMap();
	/**
	 * Raw map keyed by Byte. A byte passed to get is boxed to an equal Byte, and a code with no
	 * entry returns null, which then shows up as the text 'null' in the exception message that
	 * commitReaderID builds.
	 */
	static HashMap ackMessages = new HashMap();
	
	static{
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x62, (byte) 0x82), "End of file reached before reading Le bytes");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x65, (byte) 0x81), "Memory failure (unsuccessful updating)");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x67, (byte) 0x0), "Wrong length");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x69, (byte) 0x82), "File access not allowed");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x69, (byte) 0x85), "File empty / Access conditions not satisfied");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x6A, (byte) 0x82),
				"Wrong parameters P1 and/or P2 / Application not found / File not found");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x6A, (byte) 0x86), "Wrong parameters P1 and/or P2 / File not found");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x6A, (byte) 0x87), "Wrong parameters Lc inconsistent with P1-P2");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x6B, (byte) 0x0), "Wrong parameters P1 and/or P2 / Wrong length");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x6C, (byte) 0x0), "File not found / Wrong Le field");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x6D, (byte) 0x0), "Instruction not supported");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x6E, (byte) 0x0), "Wrong CLA");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x6F, (byte) 0x0), "No precise diagnostics");
		statusMessages.put(new AbstractPlusEV1.BytePair((byte) 0x90, (byte) 0x0), "Correct execution");		
		
	}
	
	static{
		ackMessages.put((byte) 0x0, "Not Acknowledge 0");
		ackMessages.put(nak1, "Not Acknowledge 1");
		ackMessages.put(nak4, "Not Acknowledge 4");
		ackMessages.put(nak5, "Not Acknowledge 5");
		ackMessages.put(ackIso3, "Acknowledge ISO3");
		ackMessages.put(successCode, "Acknowledge ISO4");
		
		ackMessages.put(authError, "Authentication Error");
		ackMessages.put(commandOverflowError, "Command Overflow Error");
		ackMessages.put(macError, "MAC Error");
		ackMessages.put(blockNumberError, "Blocknumber Error");
		ackMessages.put(extensionError, "Extension Error");
		ackMessages.put(invalidCommandError, "Invalid Command Error");
		ackMessages.put(formatError, "Format Error");
		ackMessages.put(genericError, "Generic Error");	
	}	
}

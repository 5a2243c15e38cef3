/*
 * Drives an ISO 15693 vicinity tag of the ICode family through a transceive channel held in
 * CustomModules. Typed command methods pass a command code, flags and parameters to rawCommand,
 * which frames them with the tag UID, sends them through transceive, checks the response flags
 * byte and strips it. The constructor reads the UID from the reader's protocol details and fetches
 * system information once to cache DSFID and AFI support. It leaves the card type UnknownCard
 * until setmType is called. Static tables map each card type to a delivery-type string and a user
 * memory size in bytes. On top of block reads and writes, formatT5T, isT5T, writeNDEF, readNDEF
 * and clear handle a capability container in block 0 and an NDEF TLV starting at block 1, with the
 * block arithmetic assuming four-byte blocks.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;

public class ICode implements IICode {

	/**
	 * Text for each error code the tag returns in the byte after an error response flag;
	 * rawCommand puts it in the PICCException message, and any code not listed becomes "Unknown
	 * Error.".
	 */
	private static HashMap<Byte, String> errorMessages;

	/**
	 * Lookup for getDeliveryType; EnumMap.get returns null for UnknownCard and any other unlisted
	 * type.
	 */
	private static EnumMap<CardType, String> deliveryTypes;

    /**
     * User memory in bytes per card type; each trailing comment is the same figure in bits, e.g.
     * 112 bytes times 8 gives 896.
     */
    private static EnumMap<CardType, Integer> memorySizes;

    /**
     * Package-private and UnknownCard after construction; setmType sets it, and the analytics
     * events, formatT5T, writeNDEF, clear and both lookup tables branch on it.
     */
    CardType cardType ;
    
    static {

        errorMessages = new HashMap<>();
        errorMessages.put((byte) 0x01,
                "The command is not supported, i.e. the request code is not recognised.");
        errorMessages
                .put((byte) 0x02,
                        "The command is not recognised, for example: a format error occurred.");
        errorMessages.put((byte) 0x03, "The option is not supported.");
        errorMessages.put((byte) 0x0F, "Unknown error.");
        errorMessages.put((byte) 0x10,
                "The specified block is not available (doesn't exist).");
        errorMessages
                .put((byte) 0x11,
                        "The specified block is already locked and thus cannot be locked again.");
        errorMessages.put((byte) 0x12,
                "The specified block is locked and its content cannot be changed.");
        errorMessages.put((byte) 0x13,
                "The specified block was not successfully programmed.");
        errorMessages
                .put((byte) 0x14,
                        "The specified block was not successfully locked.");
    }

    static {
    	deliveryTypes = null;
    	deliveryTypes = new EnumMap<CardType, String>(CardType.class);
    	deliveryTypes.put(CardType.ICodeSLI, "SL2ICS20");
        deliveryTypes.put(CardType.ICodeSLIL, "SL2ICS50");
        deliveryTypes.put(CardType.ICodeSLIS, "SL2ICS53");
        deliveryTypes.put(CardType.ICodeSLIX, "SL2S2002");
        deliveryTypes.put(CardType.ICodeSLIXL, "SL2S5002");
        deliveryTypes.put(CardType.ICodeSLIXS, "SL2S5302");
        deliveryTypes.put(CardType.ICodeSLIX2, "SL2S2602");
        deliveryTypes.put(CardType.ICodeDNA, "SL2S26002");
    }

    static {
    	memorySizes = null;
    	memorySizes = new EnumMap<CardType, Integer>(CardType.class);
    	memorySizes.put(CardType.ICodeSLI, 112);//896 bits
        memorySizes.put(CardType.ICodeSLIL, 32);//256
        memorySizes.put(CardType.ICodeSLIS, 160);//1280
        memorySizes.put(CardType.ICodeSLIX, 112);//896
        memorySizes.put(CardType.ICodeSLIXL, 32);//256
        memorySizes.put(CardType.ICodeSLIXS, 160);//1280
        memorySizes.put(CardType.ICodeSLIX2, 316);//2528
        memorySizes.put(CardType.ICodeDNA, 252);//2016
    }
    
	private byte[] defaultFlags = new byte[] { 0x04 };

	/**
	 * Taken from the reader's protocol details in the constructor and placed after the command
	 * code in every addressed frame; custom commands in rawCommand and isNXP index byte 6, so it
	 * must hold at least seven bytes.
	 */
	private byte[] uid = null;

	/**
	 * Get System Info answer as cached by the constructor, with the response flags byte already
	 * removed by rawCommand, so index 0 is the information flags byte; null if that request
	 * failed.
	 */
	private byte[] systemInfo = null;

	private boolean dsfidSupported = false;

	private byte dsfid = -1;

	/**
	 * afiSupported and afi describe the tag only as it was at construction; writeAFI and lockAFI
	 * send their commands without updating them.
	 */
	private boolean afiSupported = false;

	/**
	 * Stays -1 until the constructor finds the AFI bit set, then holds the AFI byte as an unsigned
	 * value from 0 to 255.
	 */
	private int afi = -1;

	/**
	 * Package-private, so code in the same package can set these; in this class they are only
	 * read, by the getters, writeBlockRaw, writeAddress, formatT5T, writeNDEF and clear.
	 */
	int blockSize = 0;

	int numBlocks = 0;
	
	/**
	 * Supplies the transceive channel, the reader and the logger used by every method.
	 */
	CustomModules modules;

	private int responseFlags = -1;

	private String tagName = null;

	private int blockOffset = 0;

    /* package */ICode(CustomModules modules2) {
        // Construction talks to the tag: it needs a connected reader whose protocol details carry
        // the UID, because rawCommand addresses the Get System Info request below to uid.
        this.modules = modules2;
        if(uid == null)
            uid = modules.getTransceive().getReader().getProtocolDetails().uid;

        // connect a tag
        // get the system info
        try
        {
	        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Iso15693Tag: connect");
	        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Iso15693Tag: getSystemInfo");
        	try {
                // Flag 0x02 is passed as the high data rate request; rawCommand adds 0x20, so the
                // request is addressed to uid.
                byte[] info = getCardInfo((byte) 0x02 /* high data rate */);
                getReader().close();
                modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "SystemInfo..... " + CustomModules.getUtility().dumpBytes(info));
                systemInfo = info;
                modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", CustomModules.getUtility().dumpHex(systemInfo, ".parseSystemInfo mSysInfo: 0x", " "));
                // the AFI byte moves one position further when a DSFID is present
                int afiIndex = 9;
                if (systemInfo != null && systemInfo.length > 0) {
                	modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", CustomModules.getUtility().dumpHex(new byte []{ systemInfo[0] }, "mSysInfo[0]: 0x", " "));
                	 // Example: information flags 0x03 set dsfidSupported, move afiIndex to 10 and
                	 // read the AFI from systemInfo[10]; flags 0x02 alone read it from
                	 // systemInfo[9]; flags 0x00 leave both false and afi at -1.
                	 if ((systemInfo[0] & 0x01) != 0) {
                		 afiIndex = 10;
                		 dsfidSupported = true;
                	 } else
                		 dsfidSupported = false;
                	 // The length check keeps a short answer from indexing past the end; AFI
                	 // support is then reported as false.
                	 if ((systemInfo[0] & 0x02) != 0 && systemInfo.length > afiIndex) {
                		 afi = systemInfo[afiIndex] & 0xff;
                		 afiSupported = true;
                	 } else
                		 afiSupported = false;
                }
        	}
        	 catch(RuntimeException e)
        	 {
      	        // Failures are logged rather than thrown, so the object is still built, keeping
      	        // the defaults for any field not yet set.
      	        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Iso15693Tag:" + e.getMessage(), e);
        	 }
        }
        catch(NxpNfcLibException e)
        {
	        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Iso15693Tag: Error, no response" + e.getMessage(), e);
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", CustomModules.getUtility().dumpHex(uid, "Iso15693Tag: mUid=0x", " "));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", CustomModules.getUtility().dumpHex(dsfid, "Iso15693Tag: mDsfid=0x"));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Iso15693Tag: numblocks=" + numBlocks);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Iso15693Tag: blocksize=" + blockSize);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Iso15693Tag: mDsfidSupported=" + dsfidSupported);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Iso15693Tag: mAfiSupported  =" + afiSupported);
        // Set last, so every object starts as UnknownCard whatever the tag reported; type-specific
        // behaviour needs a later setmType call.
        cardType = CardType.UnknownCard;
    }

	@Override
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}

    @Override
    public CardDetails getCardDetails() {
        // Combines table entries for the current type with live tag data: getSystemInfo below
        // sends a fresh Get System Info command with flags 0 instead of reusing the cached
        // systemInfo.
        CardDetails details = new CardDetails();
        details.deliveryType = getDeliveryType();
        details.cardName = cardType.getTagName();
        // The map has no entry for UnknownCard, so get returns null for that type.
        details.userMemory = memorySizes.get(getType());
        details.cardSystemInfo = getSystemInfo((byte)0);
        details.vendorID = 0x04;
        details.cardType = getType();

        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        // Without protocol details, the uid, transceive length, DSFID and response flags fields
        // are left unset here.
        if(protocolDetails != null)
        {
            details.uid = protocolDetails.uid;
            details.maxTranscieveLength = protocolDetails.maxTransceiveLength;
            details.dsfid = protocolDetails.dsfid;
            details.nfcVResponseFlags = protocolDetails.nfcVResponseFlags;
        }
        return details;
    }

	/**
	 * Central path for every tag command: builds the frame, sends it and turns an error answer
	 * into an exception. Example: cmd 0x20, flags 0x00, data {0x05} with an 8-byte uid gives an
	 * 11-byte frame 0x20, 0x20, the eight UID bytes, 0x05.
	 */
	final byte[] rawCommand(byte cmd, byte flags, byte[] data) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "rawCmd PARAMETERS: nfcVCmd :" + cmd + "flags: " + flags + " params: " + CustomModules.getUtility().dumpBytes(data));
		// Codes 0xA0 to 0xDF are custom commands, which carry one extra byte after the command
		// code, taken from uid[6] (the byte isNXP compares with 0x04). Frame layout: flags,
		// command, optional custom byte, UID (none in an inventory request), then data.
		boolean hasNxpPrefix = (cmd & 0xff) >= 0xa0 && (cmd & 0xff) < 0xe0;
		// Example: setEAS's 0xA2 gives prefixLen 3, so the UID starts at index 3 after flags,
		// command and uid[6]; a read with 0x20 gives 2.
		int prefixLen = hasNxpPrefix ? 3 : 2;
		// An inventory request (flag 0x04) carries no UID, and there 0x20 asks for one slot.
		byte[] address = (flags & 0x04) != 0 ? new byte[0] : uid;
		// Sized exactly for prefix, address and data, so nothing trails the parameters.
		byte[] cmdArray = new byte[prefixLen + address.length + data.length];
		// Outside inventory requests 0x20 sets the addressed flag, so the command is sent with the
		// UID, whatever flags the caller passed.
		cmdArray[0] = (byte) (flags | 0x20);
		cmdArray[1] = cmd;
		if(hasNxpPrefix) {
			cmdArray[2] = uid[6];
		}
		System.arraycopy(address, 0, cmdArray, prefixLen, address.length);
		int iCmd  = prefixLen + address.length;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "rawCmd: params.length=0x" + data.length);
		if (data.length > 0)
			System.arraycopy(data, 0, cmdArray, iCmd, data.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", CustomModules.getUtility().dumpHex(cmdArray, "rawCmd: cmd=0x", " "));
		byte[] resp = transceive(cmdArray);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", CustomModules.getUtility().dumpHex(resp, "rawCmd: rsp=0x", " "));
		// Handle the return stuff
		if(cmd == 0x02) // Stay quiet doesn't send a response flags
			return resp;
		// Every other command must answer with at least the response flags byte; a null or empty
		// answer raises InvalidResponseLengthException.
		if(resp == null || resp.length == 0){
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Response: [null]");
			throw new InvalidResponseLengthException	("invalidResponse:  resp object is equal to null");
		}
		// A response flags byte of 0x01 marks an error, and the next byte is the error code.
		// Example: 0x01 0x10 throws PICCException with the block-not-available text.
		if(resp[0] == (byte)0x01){
			if(errorMessages.containsKey(resp[1]))	{
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE","Response: " + errorMessages.get(resp[1]));
				throw new PICCException("invalidResponse: " + errorMessages.get(resp[1]));
			}
			else	{
				throw new PICCException("invalidResponse: Unknown Error.");
			}
		}
		// Strips the response flags byte so callers get only the payload, e.g. 0x00 0xAA 0xBB
		// becomes 0xAA 0xBB; a one-byte answer is returned unchanged, flags byte included.
		if(resp.length > 1)	{
			resp = Arrays.copyOfRange(resp, 1, resp.length);
		}
		return resp;
	}

    /**
     * Exchanges APDUs in a ISO15693 Compliant format.
     *
     * @param commandContent
     *            byte[] of the actual data passed as the payload
     *
     * @return Resultant response byte[] of the command traveled to the remote
     *         reader and back
     */
    @Override
    public byte[] transceive(byte[] commandContent) {
		// The frame built by rawCommand is passed on as it is; nothing is added here.
		return modules.getTransceive().apduExchange(commandContent);
    }

	/**
	 *
	 *
	 * @param flags   Flags to be set for sending the command
	 * @param afi     Application family identifier
	 *
	 * @return uid of the detected tags is returned
	 */
	@Override
	public byte[] inventory(byte flags, byte afi, byte maskLength, byte []mask) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "inventory flags: " + flags + "afi: " + afi + "maskLength: " + maskLength + "mask: " + CustomModules.getUtility().dumpBytes(mask));
		// Forces the inventory flag so rawCommand leaves the UID out of the frame.
		flags |= 0x04;
		// Flag 0x10 means an AFI byte comes before the mask length.
		boolean hasAFI = (flags & 0x10) != 0;

		// One byte for the mask length, one more for the AFI when flagged, plus the whole mask
		// array; mask must be non-null, since mask.length is read even when maskLength is 0.
		byte []cmd = new byte[(hasAFI ? 2 : 1) + mask.length];

		int iCmd = 0;
		if(hasAFI) {
			cmd[iCmd++] = afi;
		}

		// With maskLength 0 the mask-length byte keeps its array default of 0. Example: flags
		// 0x10, afi 0x07, maskLength 0 and an empty mask give {0x07, 0x00}, sent with flags 0x34
		// once rawCommand adds 0x20. A positive maskLength copies the whole mask array, whatever
		// its value.
		if (maskLength > 0) {
			cmd[iCmd++] = maskLength;
			System.arraycopy(mask, 0, cmd, iCmd, mask.length);
		}

		byte[] rawResponse = rawCommand((byte)0x01, flags, cmd);
		// The answer comes back with the response flags byte removed by rawCommand.
		return rawResponse;
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 */
	@Override
	public void stayQuiet(byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "stayQuiet flags: " + flags);
		// Sets 0x20 and clears 0x10 through the 0xef mask; for command 0x02 rawCommand returns the
		// raw answer without checking it.
		flags |= 0x20;
		flags &= 0xef;
		rawCommand((byte)0x02, flags, new byte[]{});
	}

	/**
	 *
	 * @param flags    Flags to be set for sending the command
	 * @param blocknum BlockNumber from where we should start reading
	 *
	 * @return Array of specified blocks is returned
	 */
	final byte[] readBlockRaw(byte flags, byte blocknum) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "readSingleBlock flags :" + flags + "blocknum: " + blocknum);

		// The block number is the single parameter; the result is the tag's answer after
		// rawCommand strips the response flags byte.
		return rawCommand((byte)0x20, flags, new byte[]{blocknum});

	}
	/**
	 *
	 * @param flags    Flags to be set for sending the command
	 * @param blocknum BlockNumber from where we should start reading
	 *
	 * @return Array of specified blocks is returned
	 */
	@Override
	public byte[] readSingleBlock(byte flags, byte blocknum) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "readSingleBlock flags :" + flags + "blocknum: " + blocknum);

        // One analytics event per known card type; UnknownCard and any other type send none and go
        // straight to the read. writeSingleBlock, writeNDEF and readNDEF repeat this pattern.
        if (cardType == CardType.ICodeSLI) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*ICode SLI");
        } else if (cardType == CardType.ICodeSLIL) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*ICode SLIL");
        } else if (cardType == CardType.ICodeSLIS) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*ICode SLIS");
        } else if (cardType == CardType.ICodeSLIX) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*ICode SLIX");
        } else if (cardType == CardType.ICodeSLIX2) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*ICode SLIX2");
        } else if (cardType == CardType.ICodeSLIXL) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*ICode SLIXL");
        } else if (cardType == CardType.ICodeSLIXS) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*ICode SLIXS");
        } else if (cardType == CardType.ICodeDNA) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*ICode DNA");
        }

		return readBlockRaw(flags, blocknum);
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 * @param blocknum Blocknumber to which data is to be written
	 * @param data Data to be written
	 */
	final void writeBlockRaw(byte flags, byte blocknum, byte []data) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "writeSingleBlock flags :" + flags + "blocknum: " + blocknum + "data: " + CustomModules.getUtility().dumpBytes(data));
		// The frame carries blockSize data bytes after the block number: shorter data is padded
		// with zeros by the new array, and data longer than blockSize makes System.arraycopy throw
		// IndexOutOfBoundsException.
		byte[] cmd = new byte[blockSize + 1];
		cmd[0] = blocknum;
		System.arraycopy(data, 0, cmd, 1, data.length);
		rawCommand((byte)0x21, flags, cmd);
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 * @param blocknum Blocknumber to which data is to be written
	 * @param data Data to be written
	 */
	@Override
	public void writeSingleBlock(byte flags, byte blocknum, byte[] data) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "writeSingleBlock flags :" + flags + "blocknum: " + blocknum + "data: " + CustomModules.getUtility().dumpBytes(data));

        if (cardType == CardType.ICodeSLI) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*ICode SLI");
        } else if (cardType == CardType.ICodeSLIL) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*ICode SLIL");
        } else if (cardType == CardType.ICodeSLIS) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*ICode SLIS");
        } else if (cardType == CardType.ICodeSLIX) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*ICode SLIX");
        } else if (cardType == CardType.ICodeSLIX2) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*ICode SLIX2");
        } else if (cardType == CardType.ICodeSLIXL) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*ICode SLIXL");
        } else if (cardType == CardType.ICodeSLIXS) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*ICode SLIXS");
        } else if (cardType == CardType.ICodeDNA) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*ICode DNA");
        }

		// Unlike writeAddress, no exact length check is made before writeBlockRaw.
		writeBlockRaw(flags, blocknum, data);
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 * @param blocknum BlockNumber which to be locked
	 */
    @Override
    public byte[] lockBlock(byte flags, byte blocknum) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "lockBlock flags :" + flags + "blocknum: " + blocknum);

		// Returns the tag's answer minus the response flags byte.
		return rawCommand((byte)0x22, flags, new byte[]{blocknum});
    }

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 */
	@Override
	public void select(byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "select flags: " + flags);
		// Same flag handling as stayQuiet: 0x20 set and 0x10 cleared, so the select is addressed
		// to uid.
		flags |= 0x20;
		flags &= 0xef;
		rawCommand((byte)0x25, flags, new byte[]{});
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 */
	@Override
	public void resetToReady(byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "resetToReady flags: " + flags);
		// Flags go through as given; rawCommand still adds 0x20, so the command is addressed.
		rawCommand((byte)0x26, flags , new byte[]{});
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 * @param afi AFI value which is to be wriiten
	 */
	@Override
	public void writeAFI(byte flags, byte afi) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "writeAfi flags: " + flags + "afi: " + afi);
		// The cached afi and afiSupported fields keep the values read at construction after this
		// write.
		rawCommand((byte)0x27, flags, new byte[]{afi});
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 */
	@Override
	public void lockAFI(byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "lockAfi flags: " + flags );
		rawCommand((byte)0x28, flags, new byte[]{});
	}


	/**
	 *
	 * @param flags Flags to be set for sending the command
	 * @param dsfid dsfid value which is to be wriiten
	 */
	@Override
	public void writeDSFID(byte flags, byte dsfid) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "writeDsfid flags: " + flags+ "dsfid: " + dsfid );
		// The cached dsfidSupported field is not refreshed by this write.
		rawCommand((byte)0x29, flags, new byte[]{dsfid});
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 */
	@Override
	public void lockDSFID(byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "lockDsfid flags: " + flags );
		rawCommand((byte)0x2A, flags, new byte[]{});
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 * @return  card info is returned
	 */
	@Override
	public byte[] getSystemInfo(byte flags) {

		// Sends a fresh request on each call; the constructor's cached systemInfo is neither used
		// nor updated.
		return getCardInfo(flags);
	}

	/**
	 *
	 * @param flags Flags to be set for sending the command
	 * @return  card info is returned
	 */
	private byte[] getCardInfo(byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "getCardInfo flags: " + flags );
		return rawCommand((byte)0x2B, flags, new byte[]{});
	}

	/**
	 *
	 * @return block size is returned
	 */
	@Override
	public int getBlocksize() {
		return blockSize;
	}

	/**
	 *
	 * @return number of blocks is returned
	 */
	@Override
	public int getNumBlocks() {
		return numBlocks;
	}


	/**
	 *
	 * @param flags Flags to be set for sending the command
	 */
	@Override
	public void setEAS(byte flags) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "setEas flags: " + flags );
		// Custom command 0xA2, so rawCommand inserts uid[6] after the command code; the 0x20 OR
		// here is repeated inside rawCommand, so it changes nothing in the frame.
		rawCommand((byte)0xA2, (byte) (flags | 0x20), new byte[]{});
	}

	/**
	 * Reset EAS  is called
	 */
	@Override
	public void resetEAS() {
		// Fixed flags 0x20 with no caller flags; 0xA3 to 0xA5 all fall in the custom range, so
		// each frame carries uid[6].
		rawCommand((byte)0xA3, (byte) 0x20, new byte[]{});
	}

	/**
	 * Locks EAS is called
	 */
	@Override
	public void lockEAS() {
		rawCommand((byte)0xA4, (byte)0x20, new byte[]{});
	}

	/**
	 * Gets the EAS Alarm
	 * @return Alarm is returned
	 */
	@Override
	public byte[] easAlarm() {

		// Returns the alarm answer minus the response flags byte.
		return rawCommand((byte)0xA5, (byte)0x20, new byte[]{});
	}

	/**
	 * Reads the single block at the address provided
	 *
	 * @param address
	 *            BlockNumber which is to be read
	 * @return data of the block is returned
	 */
	private byte[] readAddress(int address) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "read address: " + address );
		// Flags 0 become 0x20 inside rawCommand; the byte cast keeps only the low eight bits of
		// address, so 257 reads block 1.
		return readBlockRaw((byte)0, (byte)address);
	}

	/**
	 * Uses physical blockwriting to store data
	 *
	 * @param address
	 *            BlockNumber from where we should start writing
	 *
	 * @param data
	 *            byte[] data to be stored.
	 */
	private void writeAddress(int address, byte[] data) {

		if (data == null)
			throw new NullPointerException();

		// Requires exactly blockSize bytes, so formatT5T and writeNDEF, which always pass four
		// bytes, only succeed when blockSize is 4.
		if (data.length != blockSize)
			throw new IllegalArgumentException();

		writeBlockRaw((byte)0, (byte)address, data);
	}

	/**
	 * Gets the UID
	 *
	 * @return Uid of the card angainst which we are operating
	 */
	@Override
	public byte[] getUID() {
		return uid;
	}

	/**
	 * Checks whether the card with which we are connected is NXP or not
	 *
	 * @return True if the underlying card is NXP otherwise False
	 */
	@Override
	public boolean isNXP() {
		// Compares byte 6 of the UID with 0x04; a UID shorter than seven bytes throws
		// ArrayIndexOutOfBoundsException.
		return getUID()[6] == 0x04;
	}

    public void setmType(CardType cardType)
    {
    	// Also changes which analytics events fire and what getType, getDeliveryType and
    	// getTotalMemory return.
    	this.cardType = cardType;
    }

	@Override
	public void formatT5T() {
		// For four-byte blocks numBlocks / 2 equals total bytes divided by 8: 28 blocks is 112
		// bytes, giving 14 (0x0E), which writeNDEF multiplies back by 8.
		int NumBlockByte = getNumBlocks() / 2;
		// A local that shadows the blockSize field; it only sets the fourth capability container
		// byte, which stays 0 for ICodeDNA and UnknownCard.
		int blockSize = 0x00;
		switch (cardType) {
		case ICodeSLIL:
		case ICodeSLIXL:
		case ICodeSLIS:
		case ICodeSLIXS:
			blockSize = 0x02;
			break;
		case ICodeSLI:
		case ICodeSLIX:
			blockSize = 0x01;
			break;
		case ICodeSLIX2:
			blockSize = 0x03;
			break;
		default:
			blockSize = 0x00;
			break;
		}
		// Block 0 receives the capability container whose first byte 0xE1 is what isT5T tests.
		byte[] capabilityContainer = new byte[] { (byte) 0xE1, (byte) 0x40, (byte) NumBlockByte, (byte) blockSize };
		writeAddress(0, capabilityContainer);
		// Block 1 starts a TLV with tag 0x03 and length 0, the short header form that writeNDEF
		// writes and readNDEF parses.
		writeAddress(1, new byte[] { 0x03, 0x00, 0x00, 0x00 });
	}

	@Override
	public boolean isT5T() {

		// Flags 0x20 are passed directly; a failed read throws from rawCommand instead of
		// returning false.
		byte[] bytes = readBlockRaw((byte) 0x20, (byte) 0x00);
		// Only the first byte of block 0 is tested, and the answer must hold more than three
		// bytes.
		if (bytes != null && bytes.length > 3 && bytes[0] == (byte) 0xE1) {
			return true;

		}

		return false;
	}

	@Override
	public void writeNDEF(INdefMessage ndefMessage) {
        if (cardType == CardType.ICodeSLI) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*ICode SLI");
        } else if (cardType == CardType.ICodeSLIL) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*ICode SLIL");
        } else if (cardType == CardType.ICodeSLIS) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*ICode SLIS");
        } else if (cardType == CardType.ICodeSLIX) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*ICode SLIX");
        } else if (cardType == CardType.ICodeSLIX2) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*ICode SLIX2");
        } else if (cardType == CardType.ICodeSLIXL) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*ICode SLIXL");
        } else if (cardType == CardType.ICodeSLIXS) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*ICode SLIXS");
        } else if (cardType == CardType.ICodeDNA) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*ICode DNA");
        }
		// Checked after the analytics event, so an unformatted card still sends one before the
		// UsageException.
		if (!isT5T()) {
			throw new UsageException("Card is not T5T formatted");
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "writeNDEF read: " + CustomModules.getUtility().dumpBytes(readBlockRaw((byte) 0x20, (byte) 0x00)));
		// Block 0 is read a second time; the read inside the log call above is not reused.
		byte[] temp = readBlockRaw((byte) 0x20, (byte) 0x00);
		requireResponseLength(temp, 3);
		int[] Memory = new int[2];
		Memory[0] =CustomModules.getUtility().bytesToInt(new byte[] { temp[2] });
		// Shifting left by 1 then by 2 multiplies by 8. Example: capability byte 14 gives 112
		// bytes.
		int iMemSize0 = (Memory[0] << 1) << 2;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "iMemSize0: " + iMemSize0);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Number of blocks: " + this.getNumBlocks());
		int blocks = this.getNumBlocks();
		// For ICodeSLIX2 and ICodeDNA one block and four bytes are held back, matching clear,
		// which also leaves the last block of these types alone.
		if (this.getType() == CardType.ICodeSLIX2 || this.getType() == CardType.ICodeDNA) {
			blocks = (blocks - 1);
			iMemSize0 = iMemSize0-4;
		}
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Number of blocks if object is of card type SLIX2 or DNA : " + blocks);
		int iMemSize = 0;
		// Subtracts 8 bytes above 63 blocks and 6 otherwise. Example: 28 blocks with capability
		// byte 14 leave 112 - 6 = 106 bytes for the message.
		if(blocks > 63)		{
			iMemSize = iMemSize0 - 8;
		}
		else	{
			iMemSize = iMemSize0 - 6;
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "iMemSize: " + iMemSize);
		// Only the message length is compared; the TLV header is already allowed for by the
		// subtraction above.
		if (iMemSize < ndefMessage.toByteArray().length) {
			throw new UsageException("NDEF Message length is "
					+ ndefMessage.toByteArray().length
					+ " bytes, which exceeds the card memory size");
		}
		byte[] ndefTlv;
	
			
		// Messages at least as long as the value bytesToInt gives for 0xFF take the long header
		// 0x03 0xFF plus two length bytes, with the intToBytes result reversed; readNDEF reads
		// them back as tlv[3], tlv[2].
		if(ndefMessage.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[]{(byte)(0xFF)}))	{		
			ndefTlv = CustomModules
					.getUtility()
					.append(new byte[][] { { 0x03, (byte) 0xFF },
							CustomModules.getUtility().reverseBytes(
									CustomModules.getUtility().intToBytes(
											ndefMessage.toByteArray().length, 2)) });
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "NDEF TLV : " + CustomModules.getUtility().dumpBytes(ndefTlv));
		}
		else	{
			// Short header: tag 0x03 and a single length byte. Example: a 10-byte message gives
			// 0x03 0x0A.
			ndefTlv = new byte[]{0x03,
					(byte) ndefMessage.toByteArray().length };
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Else ndefTlv: " + CustomModules.getUtility().dumpBytes(ndefTlv));
		}

		ndefTlv = CustomModules.getUtility().append(
				new byte[][] { ndefTlv, ndefMessage.toByteArray() });
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "ndefTlv: " + CustomModules.getUtility().dumpBytes(ndefTlv));

		// write the TLV block by block, starting after the capability container
		int block = 0;
		// Each full four-byte chunk of the TLV goes to block i + 1, so block 0 keeps the
		// capability container. Example: a 10-byte message makes a 12-byte TLV written to blocks
		// 1, 2 and 3 with nothing left over.
		for (int i = 0; i < (ndefTlv.length / 4); i++) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "ndefTlv: " + CustomModules.getUtility().dumpBytes(ndefTlv));
			writeAddress(i + 1,
					Arrays.copyOfRange(ndefTlv, block, block + 4));
			block = block + 4;
		}
		// Example: a 13-byte TLV fills blocks 1 to 3 in the loop, then its last byte goes to block
		// 4, where copyOfRange past the end pads three zero bytes.
		block = ndefTlv.length % 4;
		if (block > 0) {
			block = ndefTlv.length % 4;
			byte[] tempbytes = Arrays.copyOfRange(ndefTlv,
					ndefTlv.length - block, ndefTlv.length);
			writeAddress((ndefTlv.length / 4) + 1,
					Arrays.copyOfRange(tempbytes, 0, 4));
		}

	}

	@Override
	public final INdefMessage readNDEF() {
        if (cardType == CardType.ICodeSLI) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*ICode SLI");
        } else if (cardType == CardType.ICodeSLIL) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*ICode SLIL");
        } else if (cardType == CardType.ICodeSLIS) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*ICode SLIS");
        } else if (cardType == CardType.ICodeSLIX) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*ICode SLIX");
        } else if (cardType == CardType.ICodeSLIX2) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*ICode SLIX2");
        } else if (cardType == CardType.ICodeSLIXL) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*ICode SLIXL");
        } else if (cardType == CardType.ICodeSLIXS) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*ICode SLIXS");
        } else if (cardType == CardType.ICodeDNA) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*ICode DNA");
        }
		// As in writeNDEF, the analytics event is sent before the format check.
		if (!isT5T()) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "Error: Tag is not T4T formatted. Use formatT4T()");
			throw new UsageException("Card is not T5T formatted");
		}

		byte[] bTlv = readAddress(0);
		requireResponseLength(bTlv, 4);
		// The high nibble of byte 3 of block 0 must be 0 for reading to go on; any other value
		// gives UsageException.
		int temp = bTlv[3] & 0xF0;
		boolean bIsReadable = (temp == 0) ? true : false;
		if (bIsReadable == false) {
			throw new UsageException("Read Access is Denied.");
		}

		bTlv = readAddress(0);
		requireResponseLength(bTlv, 2);
		if (bTlv[0] != (byte) 0xE1 && bTlv[1] != (byte) 0x00) {
			throw new UsageException(
					"No Ndef Message TLV is found , Card is not ndef formateed.");
		}
		byte[] tlv;
		byte[] tempData;
		tlv = readAddress(1);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "readNDEF data: " + CustomModules.getUtility().dumpBytes(tlv));
		// The short form needs only bytes 0 and 1; the long form checks for four bytes below.
		requireResponseLength(tlv, 2);
		int messageLength = 0;
		int TLV_SIZE = 0;
		// Length byte 0xFF marks the long form, with the real length in bytes 2 and 3 passed in
		// reverse order, undoing writeNDEF's reversal.
		if (tlv[1] == (byte) 0xFF) {
			requireResponseLength(tlv, 4);
			messageLength = 	 CustomModules.getUtility().bytesToInt(new byte[]{tlv[3],tlv[2]});
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "NDEF Message Length to be Read : " + messageLength);
		} else {
			messageLength = 	 CustomModules.getUtility().bytesToInt(new byte[]{tlv[1]});
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "NDEF Message Length to be Read : " + messageLength);

		}
		// Total TLV size is the message plus a 4-byte long header or a 2-byte short one, with 255
		// deciding which.
		TLV_SIZE = messageLength >= 255 ? (messageLength + 4) : (messageLength + 2);

		tlv = null;
		// Declared outside the loop because the extra read below uses its final value. Example:
		// length 11 gives TLV_SIZE 13; the loop reads blocks 1 to 3, leaves i at 4, and block 4 is
		// read for the last byte.
		int i = 1;
		for (i = 1; i <= (TLV_SIZE / 4); i++) {
			tempData = readAddress(i);
			tlv = CustomModules.getUtility().append(new byte[][] { tlv, tempData });
		}
		if ((TLV_SIZE % 4) > 0) {
			byte[] temp1 = readAddress(i);
			tlv = CustomModules.getUtility().append(new byte[][] { tlv, temp1 });

		}

		requireResponseLength(tlv, messageLength >= 255 ? 4 : 2);
		// Drops the header and any padding from the last block. Example: length 10 with 12 bytes
		// read copies bytes 2 to 11.
		byte[] ndef = Arrays.copyOfRange(tlv, (messageLength >= 255 ? 4 : 2),
				(messageLength >= 255 ? (messageLength + 4) : (messageLength + 2)));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "readNDEF final data: " + CustomModules.getUtility().dumpBytes(ndef));
		return new NdefMessageWrapper(ndef);
	}
	@Override
	public void clear() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "SLIX2 and DNA clear with out counter block");
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "SLIX2 and DNA clear with out counter block - DEBUG");
		// Number of trailing blocks left untouched: 1 for ICodeSLIX2 and ICodeDNA, 0 otherwise.
		// Example: 80 blocks on ICodeDNA clears blocks 0 to 78.
		int counterblock=0;
		if(cardType == CardType.ICodeSLIX2 ||cardType ==CardType.ICodeDNA)
        {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "SLIX2 and DNA clear with out counter block");
        	System.out.println("icodeType.SLIX2.............");
        	counterblock = 1;
        }
		for (int block = 0; block < (getNumBlocks() - counterblock); block++) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICODE", "BLOCK NUMBER:........... " + block+ "Total Block numbers........." + getNumBlocks());
			// Writes four zero bytes per block straight through rawCommand, bypassing
			// writeBlockRaw and blockSize. Block 0 is cleared too, so its first byte is no longer
			// 0xE1 and isT5T returns false until formatT5T runs again.
			rawCommand((byte)0x21, (byte)0x20, new byte[]{((byte)block),0x00,0x00,0x00,0x00});
		}
	}

	@Override
	public String getDeliveryType() {
		// Returns null for any type without an entry, including UnknownCard.
		return deliveryTypes.get(getType());
	}

	@Override
	public CardType getType() {
		return cardType;
	}

    @Override
    public int getTotalMemory() {
        // Unboxes the map value, so for UnknownCard or any unlisted type the null from get throws
        // NullPointerException.
        return memorySizes.get(getType());
    }

    @Override
    public byte[] getManufacturerUID() {
        // Returns the same array reference as getUID, so a caller that changes it changes this
        // object's uid.
        return uid;
    }

    private static void requireResponseLength(byte[] resp, int minLength) {
        // Used before indexing into tag answers so a short or missing response becomes
        // InvalidResponseLengthException instead of an array index error.
        if (resp == null || resp.length < minLength) {
            throw new InvalidResponseLengthException("invalidResponse: response is shorter than expected");
        }
    }
}

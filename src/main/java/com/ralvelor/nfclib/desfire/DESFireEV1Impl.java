package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.desfire.DESFireFile.BackupDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.CyclicRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.DataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.Ev2TransactionMacFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileType;
import com.ralvelor.nfclib.desfire.DESFireFile.LinearRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.RecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.StdDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.ValueFileSettings;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger.LogLevel;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * MIFARE DESFire EV1 card: authentication, application, key and file management, data, value
 * and record access with the three communication modes, and the ISO 7816-4 commands.
 * {@link DesfireEv2Session} extends it and overrides the package-private hooks.
 *
 * Native (legacy DES/2K3DES) sessions encipher with the "send" mode, MAC with 4 bytes and check
 * CRC16; ISO (3DES) and AES sessions chain one IV over CMACs and CBC ciphering, MAC with 8 bytes
 * and check CRC32.
 */
class DESFireEV1Impl implements IDESFireEV1 {

	/** Key-type bits of the key number byte of a PICC master key change: AES. */
	static final byte AES128_KEY_BITS = (byte) 0x80;

	/** Key-type bits of the key number byte of a PICC master key change: 3-key 3DES. */
	static final byte THREE_KEY_TRIPLE_DES_BITS = (byte) 0x40;

	/** DF name of the NFC Forum Type 4 Tag application (mapping version 2). */
	private static final byte[] NDEF_APPLICATION_NAME = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};

	/** ISO file identifier of the Type 4 Tag capability container. */
	private static final byte[] NDEF_CC_FILE_ID = {(byte) 0xE1, 0x03};

	/** Largest ISO data field sent or asked for at once, so a frame stays within 60 bytes. */
	private static final int ISO_CHUNK = 48;

	/**
	 * Direction of a session cipher operation.
	 */
	enum CryptMode {
		ENCRYPT,
		DECRYPT
	}

	CustomModules modules = null;
	IUtility utility = null;
	/** Random numbers for the authentication challenges. */
	ICrypto random = null;
	/** AES engine of the session. */
	ICryptoGram crypto = null;
	/** 3DES engine for the NIST CMAC of ISO sessions. */
	ICryptoGram nistCryptoGram = null;

	CardType cardType = CardType.DESFireEV1;
	IDESFireEV1.CommandSet commandSet = IDESFireEV1.CommandSet.Native;
	IDESFireEV1.AuthType authType = IDESFireEV1.AuthType.Native;

	/** Application selected last; 0 is the PICC level. */
	int selectedAppId = 0;
	boolean authenticated = false;
	int authKeyNo = -1;
	/** Session key after authentication. */
	IKeyData keyData = null;
	/** Session IV, chained over commands. */
	byte[] iv = null;

	/** Hardware major version of the card; cards below ev2Version have no EV2 commands. */
	int cardVersion = 0;
	int ev2Version = 0x12;

	/*
	 * EV2 secure messaging state. Only DesfireEv2Session sets it; it is kept here because the
	 * exchange loop, the CMAC and the padding below serve both card generations.
	 */
	boolean ev2Authenticated = false;
	byte[] transactionId = null;
	int commandCounter = 0;
	IKeyData sessionKeyData = null;
	byte[] commandIv = null;
	byte[] responseIv = null;

	DESFireEV1Impl(CustomModules modules) {
		this.modules = modules;
		this.utility = CustomModules.getUtility();
		this.random = modules.getCrypto();
		// ECB engines: the CBC chaining with the session IV is done here, block by block
		this.crypto = random.getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		this.nistCryptoGram = random.getTripleDESCrypto(ICrypto.CryptAlgoMode.ECB);
	}

	/**
	 * Checks the status of a processed response and throws on an error status.
	 */
	static void processResponse(ApduResponse response) {
		if ((response.sw1 == (byte) 0x91 || response.sw1 == (byte) 0x90) && response.sw2 == 0x00) {
			return;
		}
		// "no changes": a commit or abort with nothing pending
		if (response.sw1 == (byte) 0x91 && response.sw2 == 0x0C) {
			return;
		}
		throw new PICCException(statusMessage(response.sw1, response.sw2));
	}

	/**
	 * Text of a native status (SW1 0x91) or an ISO 7816 status word, with the status in hex.
	 */
	private static String statusMessage(byte sw1, byte sw2) {
		String text;
		switch (sw1 == (byte) 0x91 ? sw2 & 0xFF : -1) {
		case 0x0E: text = "Out of EEPROM"; break;
		case 0x1C: text = "Illegal command code"; break;
		case 0x1E: text = "Integrity error"; break;
		case 0x40: text = "No such key"; break;
		case 0x7E: text = "Length error"; break;
		case 0x9D: text = "Permission denied"; break;
		case 0x9E: text = "Parameter error"; break;
		case 0xA0: text = "Application not found"; break;
		case 0xAE: text = "Authentication error"; break;
		case 0xBE: text = "Boundary error"; break;
		case 0xCA: text = "Command aborted"; break;
		case 0xCD: text = "PICC disabled"; break;
		case 0xCE: text = "Count error"; break;
		case 0xDE: text = "Duplicate error"; break;
		case 0xEE: text = "EEPROM error"; break;
		case 0xF0: text = "File not found"; break;
		case 0xF1: text = "File integrity error"; break;
		default: text = "Error"; break;
		}
		return text + " (" + CustomModules.getUtility().dumpBytes(new byte[] {sw1, sw2}) + ")";
	}

	@Override
	public CardType getType() {
		return cardType;
	}

	/**
	 * The UID from GetCardUID once authenticated (the real UID also on a card with random ID),
	 * otherwise the anticollision UID.
	 */
	@Override
	public byte[] getUID() {
		if (authenticated) {
			return getCardUID();
		}
		return getReader().getProtocolDetails().uid;
	}

	@Override
	public int getTotalMemory() {
		return storageSize(getVersion());
	}

	@Override
	public boolean isNXP() {
		return getVersion()[0] == 0x04;
	}

	@Override
	public byte[] getManufacturerUID() {
		return Arrays.copyOfRange(getVersion(), 14, 21);
	}

	@Override
	public String getDeliveryType() {
		return deliveryType(getVersion());
	}

	/** Bytes of the storage size byte of GetVersion: 2 to the power of its upper seven bits. */
	private static int storageSize(byte[] version) {
		return 1 << ((version[5] & 0xFF) >> 1);
	}

	/** Order code of the card type and size, e.g. MF3ICD41 for a 4 KB EV1. */
	private String deliveryType(byte[] version) {
		int kb = storageSize(version) / 1024;
		return cardType == CardType.DESFireEV2 ? "MF3D" + kb + "2" : "MF3ICD" + kb + "1";
	}

	/**
	 * Writes the message into the NDEF file of the Type 4 Tag application: length 0, message,
	 * then the length, so an interrupted write leaves an empty message.
	 */
	@Override
	public void writeNDEF(INdefMessage ndefMessage) {
		byte[] message = ndefMessage.toByteArray();
		byte[] cc = selectNdefFile();
		int chunk = Math.min(ISO_CHUNK, ((cc[5] & 0xFF) << 8) | (cc[6] & 0xFF));
		isoUpdateBinary(null, 0, new byte[2]);
		for (int offset = 0; offset < message.length; offset += chunk) {
			isoUpdateBinary(null, 2 + offset,
					Arrays.copyOfRange(message, offset, Math.min(message.length, offset + chunk)));
		}
		isoUpdateBinary(null, 0, new byte[] {(byte) (message.length >> 8), (byte) message.length});
	}

	@Override
	public INdefMessage readNDEF() {
		byte[] cc = selectNdefFile();
		int chunk = Math.min(ISO_CHUNK, ((cc[3] & 0xFF) << 8) | (cc[4] & 0xFF));
		byte[] nlen = isoReadBinary(0, 2);
		int length = ((nlen[0] & 0xFF) << 8) | (nlen[1] & 0xFF);
		byte[] message = new byte[0];
		while (message.length < length) {
			message = utility.append(message,
					isoReadBinary(2 + message.length, Math.min(chunk, length - message.length)));
		}
		return new NdefMessageWrapper(message);
	}

	/**
	 * Selects the NDEF application and its NDEF file.
	 *
	 * @return the capability container
	 */
	private byte[] selectNdefFile() {
		isoSelectFile(NDEF_APPLICATION_NAME, (byte) 0x0C);
		isoSelectFile(NDEF_CC_FILE_ID, (byte) 0x0C);
		byte[] cc = isoReadBinary(0, 15);
		isoSelectFile(Arrays.copyOfRange(cc, 9, 11), (byte) 0x0C);
		return cc;
	}

	@Override
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}

	@Override
	public byte[] getCardUID() {
		return command((byte) 0x51, null, null, getCommunicationType((byte) 0x51),
				getCommunicationType((byte) 0x51), 7);
	}

	@Override
	public CardDetails getCardDetails() {
		byte[] version = getVersion();
		CardDetails details = new CardDetails();
		details.vendorID = version[0] & 0xFF;
		details.majorVersion = version[3] & 0xFF;
		details.minorVersion = version[4] & 0xFF;
		details.totalMemory = storageSize(version);
		details.uid = Arrays.copyOfRange(version, 14, 21);
		details.cardName = cardType.getTagName();
		details.deliveryType = deliveryType(version);
		details.freeMemory = getFreeMemory();
		ProtocolDetails protocol = getReader().getProtocolDetails();
		if (protocol != null) {
			details.atqa = protocol.atqa;
			details.sak = protocol.sak;
			details.historicalBytes = protocol.historicalBytes;
			details.maxTranscieveLength = protocol.maxTransceiveLength;
		}
		return details;
	}

	@Override
	public byte[] getVersion() {
		byte[] version = command((byte) 0x60, null);
		if (version.length > 3) {
			cardVersion = version[3] & 0xFF;
		}
		return version;
	}

	@Override
	public void authenticate(int keyNum, AuthType authType, KeyType keyType, IKeyData keyData) {
		if (authType == null || keyType == null || keyData == null) {
			throw new UsageException("authenticate - auth type, key type and key data must be given");
		}
		this.authType = authType;
		authenticateWithKey(keyNum, keyType, keyData);
	}

	@Override
	public void selectApplication(int appId) {
		if (appId < 0 || appId > 0xFFFFFF) {
			throw new UsageException("selectApplication - application ID has to be a 3 byte value");
		}
		command((byte) 0x5A, utility.intToBytes(appId, 3));
		selectedAppId = appId;
		authenticated = false;
		authKeyNo = -1;
	}

	@Override
	public void selectApplication(byte[] applicationNumber) {
		selectApplication(utility.bytesToInt(checkAid(applicationNumber)));
	}

	private static byte[] checkAid(byte[] aid) {
		if (aid == null || aid.length != 3) {
			throw new UsageException("application ID has to be 3 bytes");
		}
		return aid;
	}

	@Override
	public void format() {
		command((byte) 0xFC, null);
	}

	@Override
	public int[] getApplicationIDs() {
		return toInts(command((byte) 0x6A, null), 3);
	}

	@Override
	public int[] getISOFileIDs() {
		return toInts(command((byte) 0x61, null), 2);
	}

	/** Splits little-endian numbers of the given width. */
	private int[] toInts(byte[] data, int width) {
		int[] result = new int[data.length / width];
		for (int i = 0; i < result.length; i++) {
			result[i] = utility.bytesToInt(Arrays.copyOfRange(data, i * width, i * width + width));
		}
		return result;
	}

	/**
	 * Sends the settings byte (the first byte of the settings' encoding) enciphered.
	 */
	@Override
	public void changeKeySettings(EV1KeySettings keySetting) {
		command((byte) 0x54, null, new byte[] {keySetting.toByteArray()[0]},
				getCommunicationType((byte) 0x54), CommunicationType.Plain, -1);
	}

	@Override
	public void changeKey(int keyNum, KeyType keyType, byte[] oldKeyData, byte[] newKeyData, byte newKeyVersion) {
		computeRequestMacChange(keyNum, 0, oldKeyData, newKeyData, newKeyVersion, keyType);
	}

	@Override
	public void createApplication(byte[] aid, EV1ApplicationKeySettings appSett) {
		createApplication(aid, appSett, null, null);
	}

	/**
	 * The ISO file ID goes to the card as given (DESFire takes it least significant byte first).
	 */
	@Override
	public void createApplication(byte[] aid, EV1ApplicationKeySettings appSett, byte[] isoFileID, byte[] dfName) {
		command((byte) 0xCA, null, utility.append(checkAid(aid), appSett.toByteArray(), isoFileID, dfName),
				getCommunicationType((byte) 0xCA), CommunicationType.Plain, -1);
	}

	@Override
	public void deleteApplication(int aid) {
		command((byte) 0xDA, utility.intToBytes(aid, 3));
		if (aid == selectedAppId) {
			selectedAppId = 0;
			authenticated = false;
		}
	}

	@Override
	public void deleteApplication(byte[] aid) {
		deleteApplication(utility.bytesToInt(checkAid(aid)));
	}

	/**
	 * The card answers one application per frame (AID, ISO FID, DF name), so the frames are
	 * collected one by one.
	 */
	@Override
	public ArrayList<DirectoryFileNameInfo> getDFName() {
		ApduCommand ac = new ApduCommand((byte) 0x6D, CommunicationType.Plain, commandSet);
		if (authType != AuthType.Native && authenticated) {
			computeRequestMac(ac);
		}
		ApduResponse ar = new ApduResponse(CommunicationType.Plain, commandSet);
		ArrayList<Integer> ends = new ArrayList<>();
		ar.addFrame(modules.getTransceive().apduExchange(ac.nextChunk()));
		ends.add(ar.data.length);
		while (ar.complete) {
			ar.addFrame(modules.getTransceive().apduExchange(ar.buildHeader()));
			ends.add(ar.data.length);
		}
		if (authType != AuthType.Native && authenticated && ar.data.length > 0 && !verifyResponseMac(ar)) {
			throw new SecurityException("getDFName - Invalid MAC");
		}
		ar.process();
		ArrayList<DirectoryFileNameInfo> result = new ArrayList<>();
		int start = 0;
		for (int end : ends) {
			end = Math.min(end, ar.data.length);
			if (end - start >= 5) {
				result.add(new DirectoryFileNameInfo(
						utility.bytesToInt(Arrays.copyOfRange(ar.data, start, start + 3)),
						utility.bytesToInt(Arrays.copyOfRange(ar.data, start + 3, start + 5)),
						Arrays.copyOfRange(ar.data, start + 5, end)));
			}
			start = end;
		}
		return result;
	}

	@Override
	public byte[] getKeyVersion(int keyNum) {
		return command((byte) 0x64, new byte[] {(byte) keyNum});
	}

	@Override
	public EV1KeySettings getKeySettings() {
		byte[] data = command((byte) 0x45, null);
		if (data.length < 2) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		if (selectedAppId == 0) {
			return new EV1PICCKeySettings(data[0]);
		}
		return new EV1ApplicationKeySettings(data);
	}

	@Override
	public byte[] getFileIDs() {
		return command((byte) 0x6F, null);
	}

	@Override
	public FileSettings getFileSettings(int fileNo) {
		try{
		ApduCommand ac = new ApduCommand((byte) 0xf5, new byte[] { (byte) fileNo },
				getCommunicationType((byte) 0xF5), commandSet);
		ApduResponse ar = new ApduResponse(
				getCommunicationType((byte) 0xF5), commandSet);
		
		exchangeApdus(ac, ar);

		ar.process();

		byte[] data  = ar.data;		

		
		FileSettings result = null;
		switch (FileType.get(data[0])) {
		case DataStandard:
			if((data[1] & (byte)0x80) != 0){
				result =  new StdDataFileSettings(CommunicationType
						.fromCode((byte) (data[1] & 0x03)), (byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 7)),data[7],
						Arrays.copyOfRange(data,8,(data[7]*2)+8)
				);
			}else{
				result = new StdDataFileSettings(CommunicationType
						.fromCode(data[1]),
						(byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 7))
				);
			}		   

			break;
		case DataBackup:
			if((data[1] & (byte)0x80) != 0){
				result =  new BackupDataFileSettings(CommunicationType
						.fromCode((byte) (data[1] & 0x03)), (byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 7)),data[7],
						Arrays.copyOfRange(data,8,(data[7]*2)+8)
				);
			}else{
				result = new BackupDataFileSettings(CommunicationType
						.fromCode(data[1]),
						(byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 7))
				);
			}
			break;
		case Value:
			if((data[1] & (byte)0x80) != 0){
				result =  new ValueFileSettings(CommunicationType
						.fromCode((byte) (data[1] & 0x03)), (byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 8)),
						utility.bytesToInt(Arrays.copyOfRange(data, 8, 12)),
						utility.bytesToInt(Arrays.copyOfRange(data, 12, 16)),
						((data[16] & 1) == 1), ((data[16] & 2) == 2),data[17],
						Arrays.copyOfRange(data,18,(data[17]*2)+18));
			}else{
				result = new ValueFileSettings(CommunicationType
						.fromCode(data[1]),
						(byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 8)),
						utility.bytesToInt(Arrays.copyOfRange(data, 8, 12)),
						utility.bytesToInt(Arrays.copyOfRange(data, 12, 16)),
						((data[16] & 1) == 1), ((data[16] & 2) == 2));
			}
			break;
		case RecordCyclic:
			if((data[1] & (byte)0x80) != 0){
				result =  new CyclicRecordFileSettings(CommunicationType
						.fromCode((byte) (data[1] & 0x03)), (byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 7)),
						utility.bytesToInt(Arrays.copyOfRange(data, 7, 10)),
						utility.bytesToInt(Arrays.copyOfRange(data, 10, 13)),data[13],
						Arrays.copyOfRange(data,14,(data[13]*2)+14));
			}else{
				result = new CyclicRecordFileSettings(CommunicationType
						.fromCode(data[1]), (byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 7)),
						utility.bytesToInt(Arrays.copyOfRange(data, 7, 10)),
						utility.bytesToInt(Arrays.copyOfRange(data, 10, 13)));
			}
			
			break;
		case RecordLinear:
			if((data[1] & (byte)0x80) != 0){
				result =  new LinearRecordFileSettings(CommunicationType
						.fromCode((byte) (data[1] & 0x03)), (byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 7)),
						utility.bytesToInt(Arrays.copyOfRange(data, 7, 10)),
						utility.bytesToInt(Arrays.copyOfRange(data, 10, 13)),data[13],
						Arrays.copyOfRange(data,14,(data[13]*2)+14));
			}else{
				result = new LinearRecordFileSettings(CommunicationType
						.fromCode(data[1]), (byte) ((data[3] >> 4) & 0xf), (byte) (data[3] & 0xf),
						(byte) ((data[2] >> 4) & 0xf), (byte) (data[2] & 0xf),
						utility.bytesToInt(Arrays.copyOfRange(data, 4, 7)),
						utility.bytesToInt(Arrays.copyOfRange(data, 7, 10)),
						utility.bytesToInt(Arrays.copyOfRange(data, 10, 13)));
			}
			break;
		default:
			throw new UsageException(
					"getFileSettings - invalid file type. Should not happen.");
		}

		return result;
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		
	}

	@Override
	public void changeFileSettings(int fileNum, FileSettings fileSett) {
		changeFileSettings2(new byte[] {(byte) fileNum}, fileSett);
	}

	@Override
	public int getValue(int fileNum) {
		return getValue(fileNum, getFileCommunicationType(getFileSettings(fileNum), (byte) 0x6C));
	}

	@Override
	public int getValue(int fileNum, CommunicationType commType) {
		return utility.bytesToInt(command((byte) 0x6C, new byte[] {(byte) fileNum}, null, commType, commType, 4));
	}

	/**
	 * A count of 0 reads from the offset to the end of the file.
	 */
	@Override
	public byte[] readData(int fileNum, int offset, int dataCount) {
		FileSettings fs = getFileSettings(fileNum);
		if (dataCount == 0 && fs instanceof DataFileSettings) {
			dataCount = ((DataFileSettings) fs).mFileSize - offset;
		}
		return readData(fileNum, offset, dataCount,
				getFileCommunicationType(fs, mapFileCommandCode((byte) 0xBD)), 0);
	}

	/**
	 * The response frames are collected whatever the buffer size; it is not used.
	 */
	@Override
	public byte[] readData(int fileNum, int offset, int dataCount, CommunicationType commType, int buffSize) {
		return command(mapFileCommandCode((byte) 0xBD), fileHeader(fileNum, offset, dataCount), null, commType,
				commType, dataCount > 0 ? dataCount : -1);
	}

	/**
	 * Records are counted back from the newest (0); a count of 0 reads them all.
	 */
	@Override
	public byte[] readRecords(int fileNum, int startingRecNo, int noOfRecords) {
		FileSettings fs = getFileSettings(fileNum);
		int recordSize = fs instanceof RecordFileSettings ? ((RecordFileSettings) fs).mRecordSize : 0;
		return readRecords(fileNum, startingRecNo, noOfRecords, recordSize,
				getFileCommunicationType(fs, mapFileCommandCode((byte) 0xBB)), 0);
	}

	@Override
	public byte[] readRecords(int fileNum, int startingRecNo, int noOfRecords, int recSize, CommunicationType commType, int buffSize) {
		return command(mapFileCommandCode((byte) 0xBB), fileHeader(fileNum, startingRecNo, noOfRecords), null,
				commType, commType, noOfRecords > 0 && recSize > 0 ? noOfRecords * recSize : -1);
	}

	@Override
	public void writeData(int fileNum, int offset, byte[] data) {
		writeData(fileNum, offset, data,
				getFileCommunicationType(getFileSettings(fileNum), mapFileCommandCode((byte) 0x3D)));
	}

	@Override
	public void writeData(int fileNum, int offset, byte[] data, CommunicationType commType) {
		command(mapFileCommandCode((byte) 0x3D), fileHeader(fileNum, offset, data.length), data, commType,
				CommunicationType.Plain, -1);
	}

	@Override
	public void writeRecord(int fileNum, int recordNumber, byte[] data) {
		writeRecord(fileNum, recordNumber, data,
				getFileCommunicationType(getFileSettings(fileNum), mapFileCommandCode((byte) 0x3B)));
	}

	/**
	 * recordNumber is the offset within the new record.
	 */
	@Override
	public void writeRecord(int fileNum, int recordNumber, byte[] data, CommunicationType commType) {
		command(mapFileCommandCode((byte) 0x3B), fileHeader(fileNum, recordNumber, data.length), data, commType,
				CommunicationType.Plain, -1);
	}

	/** File number, then two 3-byte little-endian numbers (offset and length). */
	private byte[] fileHeader(int fileNum, int first, int second) {
		return utility.append(new byte[] {(byte) fileNum}, utility.intToBytes(first, 3), utility.intToBytes(second, 3));
	}

	@Override
	public byte[] isoReadBinary(int offset, int length) {
		return isoCommand(new ApduCommand((byte) 0xB0, (byte) ((offset >> 8) & 0x7F), (byte) offset, (byte) length,
				CommunicationType.Plain));
	}

	/**
	 * The short file ID is the low five bits of the ISO file ID (most significant byte first).
	 */
	@Override
	public byte[] isoReadBinary(byte[] isoFileIdentifier, int offset, int length) {
		return isoCommand(new ApduCommand((byte) 0xB0, shortFileId(isoFileIdentifier), (byte) offset, (byte) length,
				CommunicationType.Plain));
	}

	/**
	 * A null file ID writes into the file selected last, with a 15-bit offset.
	 */
	@Override
	public void isoUpdateBinary(byte[] isoFileIdentifier, int offset, byte[] data) {
		byte p1 = isoFileIdentifier == null ? (byte) ((offset >> 8) & 0x7F) : shortFileId(isoFileIdentifier);
		isoCommand(new ApduCommand((byte) 0xD6, p1, (byte) offset, data, CommunicationType.Plain));
	}

	private static byte shortFileId(byte[] isoFileIdentifier) {
		return (byte) (0x80 | (isoFileIdentifier[isoFileIdentifier.length - 1] & 0x1F));
	}

	/**
	 * One record (P2 0x04) or the records from startRecordNo on (P2 0x05) of the selected file.
	 */
	@Override
	public byte[] isoReadRecords(byte startRecordNo, byte noOfRecords, int recordSize) {
		return isoCommand(new ApduCommand((byte) 0xB2, startRecordNo, noOfRecords == 1 ? (byte) 0x04 : (byte) 0x05,
				(byte) (recordSize * noOfRecords), CommunicationType.Plain));
	}

	/**
	 * The short file ID goes to bits 8-4 of P2; 0 appends to the selected file.
	 */
	@Override
	public void isoAppendRecord(byte isoFileIdentifier, byte recordNo, byte[] data) {
		isoCommand(new ApduCommand((byte) 0xE2, recordNo, (byte) ((isoFileIdentifier & 0x1F) << 3), data,
				CommunicationType.Plain));
	}

	/**
	 * Two bytes select by file ID (P1 0x00), anything longer by DF name (P1 0x04); a DF name
	 * selects an application, whose AID it does not give (selectedAppId -1).
	 */
	@Override
	public void isoSelectFile(byte[] isoFileIdentifierOrName, byte p2) {
		isoCommand(new ApduCommand((byte) 0xA4, isoFileIdentifierOrName.length == 2 ? (byte) 0x00 : (byte) 0x04, p2,
				isoFileIdentifierOrName, CommunicationType.Plain));
		if (isoFileIdentifierOrName.length != 2) {
			selectedAppId = -1;
		}
		authenticated = false;
	}

	@Override
	public void isoSelectFileEFunderDF(byte[] dfName) {
		isoCommand(new ApduCommand((byte) 0xA4, (byte) 0x02, (byte) 0x0C, dfName, CommunicationType.Plain));
	}

	@Override
	public void isoSelectMasterFile() {
		isoCommand(new ApduCommand((byte) 0xA4, (byte) 0x00, (byte) 0x0C, new byte[] {0x3F, 0x00},
				CommunicationType.Plain));
		selectedAppId = 0;
		authenticated = false;
	}

	/**
	 * Authenticates with the ISO-type protocol of the key: ISO (3DES keys) or AES.
	 */
	@Override
	public void isoAuthenticate(int keyNum, KeyType keyType, IKeyData keyData) {
		authenticate(keyNum, keyType == KeyType.AES128 ? AuthType.AES : AuthType.ISO, keyType, keyData);
	}

	/** Sends an ISO 7816-4 command (class 0x00) and returns its data; no secure messaging. */
	private byte[] isoCommand(ApduCommand ac) {
		ApduResponse ar = new ApduResponse(CommunicationType.Plain, CommandSet.ISO);
		while (ac.hasMoreFrames) {
			ar.addFrame(modules.getTransceive().apduExchange(ac.nextChunk()));
		}
		ar.process();
		return ar.data;
	}

	@Override
	public void createFile(int fileNo, FileSettings fileSett) {
		createFile(fileNo, null, fileSett);
	}

	@Override
	public void createFile(int fileNum, byte[] isoFileId, FileSettings fileSett) {
		byte cmd;
		byte[] settings;
		switch (fileSett.mFileType) {
		case DataStandard:
			cmd = (byte) 0xCD;
			settings = StdDataFileSettings.toByteArray((DataFileSettings) fileSett);
			break;
		case DataBackup:
			cmd = (byte) 0xCB;
			settings = BackupDataFileSettings.toByteArray((DataFileSettings) fileSett);
			break;
		case Value:
			cmd = (byte) 0xCC;
			settings = ValueFileSettings.toByteArray((ValueFileSettings) fileSett);
			break;
		case RecordLinear:
			cmd = (byte) 0xC1;
			settings = LinearRecordFileSettings.toByteArray((RecordFileSettings) fileSett);
			break;
		case RecordCyclic:
			cmd = (byte) 0xC0;
			settings = CyclicRecordFileSettings.toByteArray((RecordFileSettings) fileSett);
			break;
		default:
			cmd = (byte) 0xCE;
			settings = Ev2TransactionMacFileSettings.toByteArray(fileSett);
			break;
		}
		command(cmd, null, utility.append(new byte[] {(byte) fileNum}, isoFileId, settings),
				getCommunicationType(cmd), CommunicationType.Plain, -1);
	}

	@Override
	public void deleteFile(int fileNum) {
		command((byte) 0xDF, new byte[] {(byte) fileNum});
	}

	@Override
	public void clearRecordFile(int fileNum) {
		clearRecordFile(fileNum, getFileCommunicationType(getFileSettings(fileNum), (byte) 0xEB));
	}

	@Override
	public void clearRecordFile(int fileNum, CommunicationType comMode) {
		command((byte) 0xEB, new byte[] {(byte) fileNum}, null, comMode, CommunicationType.Plain, -1);
	}

	@Override
	public void debit(int fileNum, int amount) {
		debit(fileNum, amount, getFileCommunicationType(getFileSettings(fileNum), (byte) 0xDC));
	}

	@Override
	public void debit(int fileNum, int amount, CommunicationType commType) {
		command((byte) 0xDC, new byte[] {(byte) fileNum}, utility.intToBytes(amount, 4), commType,
				CommunicationType.Plain, -1);
	}

	@Override
	public void commitTransaction() {
		command((byte) 0xC7, null);
	}

	@Override
	public void limitedCredit(int fileNum, int value) {
		limitedCredit(fileNum, value, getFileCommunicationType(getFileSettings(fileNum), (byte) 0x1C));
	}

	@Override
	public void limitedCredit(int fileNum, int value, CommunicationType commType) {
		command((byte) 0x1C, new byte[] {(byte) fileNum}, utility.intToBytes(value, 4), commType,
				CommunicationType.Plain, -1);
	}

	@Override
	public void credit(int fileNum, int value) {
		credit(fileNum, value, getFileCommunicationType(getFileSettings(fileNum), (byte) 0x0C));
	}

	@Override
	public void credit(int fileNum, int value, CommunicationType commType) {
		command((byte) 0x0C, new byte[] {(byte) fileNum}, utility.intToBytes(value, 4), commType,
				CommunicationType.Plain, -1);
	}

	@Override
	public void abortTransaction() {
		command((byte) 0xA7, null);
	}

	@Override
	public void setCommandSet(CommandSet command) {
		this.commandSet = command;
	}

	/**
	 * The option byte goes plain, the configuration data enciphered.
	 */
	@Override
	public void setConfigurationByte(EV1PICCConfigurationSettings config) {
		byte[] payload = config.buildPayload();
		command((byte) 0x5C, new byte[] {payload[0]}, Arrays.copyOfRange(payload, 1, payload.length),
				getCommunicationType((byte) 0x5C), CommunicationType.Plain, -1);
	}

	@Override
	public String getAuthStatus() {
		return authenticated ? "Authenticated with key " + authKeyNo + " (" + authType + ")" : "Not authenticated";
	}

	@Override
	public CommandSet getCommandSet() {
		return commandSet;
	}

	@Override
	public int getFreeMemory() {
		return utility.bytesToInt(command((byte) 0x6E, null));
	}

	/**
	 * Sends a command with no data in the mode the command has and returns the data of the
	 * answer.
	 */
	private byte[] command(byte cmd, byte[] header) {
		return command(cmd, header, null, getCommunicationType(cmd), CommunicationType.Plain, -1);
	}

	/**
	 * Sends a command (header plain, data in the request mode) and returns the data of the answer,
	 * checked in the response mode; expectedLength, when known, is the plain length of the answer.
	 */
	private byte[] command(byte cmd, byte[] header, byte[] data, CommunicationType requestType,
			CommunicationType responseType, int expectedLength) {
		ApduCommand ac;
		if (data != null) {
			ac = new ApduCommand(cmd, header, data, requestType, commandSet);
		} else if (header != null) {
			ac = new ApduCommand(cmd, header, requestType, commandSet);
		} else {
			ac = new ApduCommand(cmd, requestType, commandSet);
		}
		ApduResponse ar = new ApduResponse(responseType, commandSet);
		ar.frameCount = expectedLength;
		try {
			exchangeApdus(ac, ar);
			ar.process();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		} catch (PICCException e) {
			// an error status ends the card's authentication
			authenticated = false;
			ev2Authenticated = false;
			throw e;
		}
		return ar.data;
	}

	/**
	 * Authenticates with the key type's protocol (Native, ISO or AES).
	 */
	void authenticateWithKey(int cardKeyNo, KeyType keyType, IKeyData keyData) {
		boolean aes = keyType == KeyType.AES128;
		if (keyType == KeyType.UNKNOWN || aes != (authType == AuthType.AES)
				|| (keyType == KeyType.THREE_KEY_THREEDES && authType == AuthType.Native)) {
			throw new UsageException("authenticate - key type " + keyType + " does not suit auth type " + authType);
		}
		byte[] key = keyBytes(keyData);
		authenticateKeyNo(cardKeyNo, aes ? crypto.getKeyInfo(key) : nistCryptoGram.getKeyInfo(key));
	}

	/**
	 * Runs the authentication of the selected auth type for a key number: the card's enciphered
	 * RndB, then RndA and RndB rotated left, then the card's RndA rotated left.
	 */
	void authenticateKeyNo(int cardKeyNo, IKeyData keyData) {
		authenticated = false;
		ev2Authenticated = false;
		this.keyData = keyData;
		byte cmd = authType == AuthType.AES ? (byte) 0xAA : authType == AuthType.ISO ? (byte) 0x1A : (byte) 0x0A;
		try {
			byte[] encRndB = authFrame(cmd, new byte[] {(byte) cardKeyNo});
			iv = new byte[authType == AuthType.AES ? 16 : 8];
			byte[] rndB = decipher(encRndB);
			byte[] rndA = random.generateRandom(rndB.length);
			byte[] rndA1 = decipher(authFrame((byte) 0xAF, encipher(utility.concat(rndA, utility.rotateOneByteLeft(rndB)))));
			finishAuthentication(cardKeyNo, rndA, rndB, rndA1, keyBytes(keyData));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	/**
	 * Checks the card's answer and starts the session: session key from RndA and RndB, IV zero.
	 */
	private void finishAuthentication(int cardKeyNo, byte[] rndA, byte[] rndB, byte[] rndA1, byte[] key) {
		if (!Arrays.equals(utility.rotateOneByteLeft(rndA), rndA1)) {
			throw new SecurityException("authenticate - random numbers exchanged are not matching");
		}
		this.keyData = sessionKey(rndA, rndB, key);
		iv = new byte[authType == AuthType.AES ? 16 : 8];
		authKeyNo = cardKeyNo;
		authenticated = true;
	}

	/**
	 * Session key of the auth type: AES A0-3 B0-3 A12-15 B12-15; 3K3DES A0-3 B0-3 A6-9 B6-9
	 * A12-15 B12-15; 2K3DES A0-3 B0-3 A4-7 B4-7; single DES (both key halves equal) A0-3 B0-3.
	 */
	private IKeyData sessionKey(byte[] a, byte[] b, byte[] key) {
		if (authType == AuthType.AES) {
			return crypto.getKeyInfo(utility.append(Arrays.copyOfRange(a, 0, 4), Arrays.copyOfRange(b, 0, 4),
					Arrays.copyOfRange(a, 12, 16), Arrays.copyOfRange(b, 12, 16)));
		}
		if (a.length == 16) {
			return nistCryptoGram.getKeyInfo(utility.append(Arrays.copyOfRange(a, 0, 4), Arrays.copyOfRange(b, 0, 4),
					Arrays.copyOfRange(a, 6, 10), Arrays.copyOfRange(b, 6, 10),
					Arrays.copyOfRange(a, 12, 16), Arrays.copyOfRange(b, 12, 16)));
		}
		byte[] sessionKey = utility.append(Arrays.copyOfRange(a, 0, 4), Arrays.copyOfRange(b, 0, 4));
		if (!isSingleDes(key)) {
			sessionKey = utility.append(sessionKey, Arrays.copyOfRange(a, 4, 8), Arrays.copyOfRange(b, 4, 8));
		}
		return nistCryptoGram.getKeyInfo(sessionKey);
	}

	/** True for an 8-byte key or a 16-byte key whose halves differ only in the parity bits. */
	private static boolean isSingleDes(byte[] key) {
		if (key.length == 8) {
			return true;
		}
		for (int i = 0; i < 8; i++) {
			if (key.length != 16 || ((key[i] ^ key[i + 8]) & 0xFE) != 0) {
				return false;
			}
		}
		return true;
	}

	private static byte[] keyBytes(IKeyData keyData) {
		return ((KeyData) keyData).getKey().getEncoded();
	}

	/**
	 * Sends one authentication frame, native or wrapped, and returns its data.
	 */
	private byte[] authFrame(byte ins, byte[] data) {
		if (commandSet == CommandSet.ISO) {
			byte[] resp = modules.getTransceive().apduExchange(wrapIsoApdu(ins, data));
			checkStatus(resp);
			return Arrays.copyOfRange(resp, 0, resp.length - 2);
		}
		byte[] resp = modules.getTransceive().apduExchange(utility.append(ins, data));
		checkStatus(resp);
		return Arrays.copyOfRange(resp, 1, resp.length);
	}

	byte[] wrapIsoApdu(byte ins, byte[] frame){
		byte[] apdu = new byte[]{(byte) 0x90, ins};
		apdu = Arrays.copyOf(apdu, 4);
		apdu = utility.append(apdu , (byte)frame.length);
		apdu = utility.append(new byte[][]{apdu, frame});
		apdu = utility.append(new byte[][]{apdu, new byte[]{0}});	
		return apdu;
	}

	/**
	 * Builds the enciphered body of a ChangeKey-style command: the new key (XORed with the old one
	 * when another key than the authenticated one changes), the version where changeKey asks for
	 * it, the CRC (CRC16 over the key data in native sessions, CRC32 over command, header and key
	 * data otherwise) and, for another key, the CRC of the new key.
	 *
	 * @return header followed by the cryptogram
	 */
	byte[] buildSecureCommand(byte cmdCode, byte[] header, byte[] encKey, byte keyVersion, byte[] key, boolean changeKey) {
		boolean otherKey = (cmdCode & 0x0F) != (authKeyNo & 0x0F);
		boolean nativeSession = authType == AuthType.Native;
		byte[] newKeyCrc = null;
		if (otherKey) {
			newKeyCrc = nativeSession ? utility.intToBytes(random.crc16(encKey), 2)
					: utility.intToBytes(utility.crc32(encKey), 4);
			for (int i = 0; i < encKey.length; i++) {
				encKey[i] ^= key[i % key.length];
			}
		}
		byte[] body = changeKey ? utility.append(encKey, keyVersion) : encKey;
		byte[] crc = nativeSession ? utility.intToBytes(random.crc16(body), 2)
				: utility.intToBytes(utility.crc32(utility.append((byte) 0xC4, header, body)), 4);
		return utility.append(header, encipher(padData(utility.append(body, crc, newKeyCrc))));
	}

	/**
	 * Adds the key type bits to the key number of a PICC key change.
	 *
	 * @return the header of the ChangeKey command: the key number
	 */
	byte[] adjustKeyNo(byte keySetNo, byte keyNo, KeyType keyType) {
		if (selectedAppId == 0) {
			if (keyType == KeyType.AES128) {
				keyNo |= AES128_KEY_BITS;
			} else if (keyType == KeyType.THREE_KEY_THREEDES) {
				keyNo |= THREE_KEY_TRIPLE_DES_BITS;
			}
		}
		return new byte[] {keyNo};
	}

	/**
	 * Sends a command built by buildSecureCommand and returns the processed response; a MAC in
	 * the answer (another key changed in an ISO or AES session) is checked.
	 */
	ApduResponse sendSecureCommand(byte[] data) {
		ApduCommand ac = new ApduCommand((byte) 0xC4, data, CommunicationType.Plain, commandSet);
		ApduResponse ar = new ApduResponse(CommunicationType.Plain, commandSet);
		while (ac.hasMoreFrames) {
			ar.addFrame(modules.getTransceive().apduExchange(ac.nextChunk()));
		}
		while (ar.complete) {
			ar.addFrame(modules.getTransceive().apduExchange(ar.buildHeader()));
		}
		if (authType != AuthType.Native && authenticated && ar.data.length > 0 && !verifyResponseMac(ar)) {
			throw new SecurityException("changeKey - Invalid MAC");
		}
		ar.process();
		return ar;
	}

	/**
	 * Sends ChangeFileSettings for the encoded file number: enciphered unless the file's change
	 * access is free.
	 */
	void changeFileSettings2(byte[] fileNoByte, FileSettings settings) {
		FileSettings current = getFileSettings(fileNoByte[0]);
		command((byte) 0x5F, fileNoByte, FileSettings.toByteArray(settings),
				current.mChangeAccess == 0x0E ? CommunicationType.Plain : CommunicationType.Enciphered,
				CommunicationType.Plain, -1);
	}

	/**
	 * Communication mode of a command that does not address a file: GetCardUID answers
	 * enciphered; ChangeKeySettings and SetConfiguration send enciphered.
	 */
	CommunicationType getCommunicationType(byte cmdCode) {
		switch (cmdCode) {
		case (byte) 0x51:
		case (byte) 0x54:
		case (byte) 0x5C:
			return CommunicationType.Enciphered;
		default:
			return CommunicationType.Plain;
		}
	}

	/**
	 * Communication mode of a file command, from the file's settings and access rights: plain when
	 * an access right the command may use is free (0xE), else the file's mode.
	 */
	CommunicationType getFileCommunicationType(FileSettings fs, byte cmdCode) {
		boolean free;
		switch (cmdCode) {
		case (byte) 0xBD:
		case (byte) 0xBB:
			free = fs.mReadAccess == 0x0E || fs.mReadWriteAccess == 0x0E;
			break;
		case (byte) 0x3D:
		case (byte) 0x3B:
		case (byte) 0x1C:
			free = fs.mWriteAccess == 0x0E || fs.mReadWriteAccess == 0x0E;
			break;
		case (byte) 0x6C:
		case (byte) 0xDC:
			free = fs.mReadAccess == 0x0E || fs.mWriteAccess == 0x0E || fs.mReadWriteAccess == 0x0E;
			break;
		default:
			free = fs.mReadWriteAccess == 0x0E;
			break;
		}
		return free ? CommunicationType.Plain : fs.mCommType;
	}

	/**
	 * Maps a file command code to the one the card version understands; EV1 codes stay.
	 */
	byte mapFileCommandCode(byte cmdCode) {
		return cmdCode;
	}

	/**
	 * Command code, parameters and data of a command, without the ISO wrapping.
	 */
	private byte[] commandText(ApduCommand ac) {
		int skip = ac.commandSet == CommandSet.ISO ? 5 : 1;
		return utility.append(ac.getCommandByte(),
				Arrays.copyOfRange(ac.header, Math.min(skip, ac.header.length), ac.header.length), ac.data);
	}

	/**
	 * MAC over a request, chaining the session IV. ISO and AES sessions run a CMAC over every
	 * command (command code, parameters, data) to keep the IV in step; native sessions MAC the
	 * data only.
	 *
	 * @return the MAC to append to the data, or null for a command without data
	 */
	byte[] computeRequestMac(ApduCommand ac) {
		if (!authenticated) {
			return null;
		}
		boolean hasData = ac.data != null && ac.data.length > 0;
		if (authType == AuthType.Native) {
			return hasData ? computeNativeMac(ac.data) : null;
		}
		iv = computeCmac(commandText(ac));
		return hasData ? Arrays.copyOf(iv, 8) : null;
	}

	/**
	 * Checks the MAC of a response against the session (4 bytes over the data in native sessions,
	 * 8 bytes of the CMAC over data and status otherwise) and strips it.
	 */
	boolean verifyResponseMac(ApduResponse response) {
		int macLength = authType == AuthType.Native ? 4 : 8;
		if (response.data == null || response.data.length < macLength) {
			return false;
		}
		byte[] body = Arrays.copyOfRange(response.data, 0, response.data.length - macLength);
		byte[] mac;
		if (authType == AuthType.Native) {
			mac = computeNativeMac(body);
		} else {
			iv = computeCmac(utility.append(body, response.sw2));
			mac = Arrays.copyOf(iv, macLength);
		}
		if (!Arrays.equals(mac, Arrays.copyOfRange(response.data, body.length, response.data.length))) {
			return false;
		}
		response.data = body;
		return true;
	}

	/**
	 * Enciphers the data of a request in the session's mode: data and CRC16 (native) or data and
	 * CRC32 over command, parameters and data (ISO, AES), zero padded. A command without data only
	 * keeps the IV in step.
	 */
	void encryptRequest(ApduCommand ac) {
		if (!authenticated) {
			return;
		}
		if (ac.data == null || ac.data.length == 0) {
			computeRequestMac(ac);
			return;
		}
		byte[] crc = authType == AuthType.Native ? utility.intToBytes(random.crc16(ac.data), 2)
				: utility.intToBytes(utility.crc32(commandText(ac)), 4);
		ac.data = encipher(padData(utility.append(ac.data, crc)));
	}

	void exchangeApdus(ApduCommand ac, ApduResponse ar) {
		// send apdu command object to PICC

		// check communication type and enforce encryption/MAC
		switch (ac.communicationType) {

		case Plain:
			if (this.authType != AuthType.Native) {
				// if we are authenticated at all, we have to MAC this request (incl. data)
				if (authenticated) {
					if(this.ev2Authenticated == true){
						ac.tail = computeRequestMac(ac);
					}else{
						computeRequestMac(ac);
					}
				}
			}
			break;

		case MACed:
			// if already enabled, the MAC is already part of the data
			if (ac.enabled == false) {
				ac.tail = computeRequestMac(ac);
			}
			break;

		case Enciphered:
			encryptRequest(ac);
			break;

		default:
			break;
		}

		byte []rp;
		
		// loop while more command chunks
		while (ac.hasMoreFrames) {

			// get one frame of the APDU command (could be all of it)
			byte[] c = ac.nextChunk();
			
			modules.getLogger().log(LogLevel.DEBUG,"","cmd transmitting..."+utility.byteToHexString(c));
			
			rp = modules.getTransceive().apduExchange(c);
				
			modules.getLogger().log(LogLevel.DEBUG,"","rsp reciving..."+utility.byteToHexString(rp));
			// and add to APDU object
			ar.addFrame(rp);
		}
		
		if(ar.complete == false ||(ar.data != null && ar.data.length !=0)  ){
			// loop while more responses
			while (ar.complete) {
				// create / get the next frame
				byte[] c = ar.buildHeader();		
								
				modules.getLogger().log(LogLevel.DEBUG,"","requesting additional response..."+utility.byteToHexString(c));
				rp = modules.getTransceive().apduExchange(c);
				
				modules.getLogger().log(LogLevel.DEBUG,"","additional resp reciving..."+utility.byteToHexString(rp));
				ar.addFrame(rp);
			}
			
			if(this.ev2Authenticated == true){
				
				
				modules.getLogger().log(LogLevel.DEBUG,"","Befor Incrementing the Command Counter.." + commandCounter);
				// increment command counter
				this.commandCounter++;
				modules.getLogger().log(LogLevel.DEBUG,"","After Incrementing the Command Counter.." + commandCounter);
				
				byte[] ivIn = utility.append(new byte[][]{
						new byte[]{(byte) 0xa5, (byte) 0x5a},
						transactionId,
						utility.intToBytes(commandCounter, 2),
						new byte[] {0,0,0,0,0,0,0,0} });
				
				Arrays.fill(iv, (byte)0x00);
				//always encrypted only
				commandIv = cryptAes(ivIn, CryptMode.ENCRYPT);
				
				
				ivIn = utility.append(new byte[][]{
						new byte[]{(byte) 0x5a, (byte) 0xa5},
						transactionId,
						utility.intToBytes(commandCounter, 2),
						new byte[] {0,0,0,0,0,0,0,0} });
				
				// Includes Clear IV
				Arrays.fill(iv, (byte)0x00);
				//always encrypted only
				responseIv = cryptAes(ivIn,  CryptMode.ENCRYPT );				
			}			
			
			if(ar.data != null && ar.data.length !=0){
				switch (ar.communicationType) {
	
				case Plain: 				
					if (this.authType != AuthType.Native && this.authenticated && !this.verifyResponseMac(ar)) {		
						throw new SecurityException("transceive - Invalid MAC");
					}
					break;
	
				case MACed:	
					if(((ar.data.length == ( ar.frameCount- 8)) || (ar.data.length == (ar.frameCount - 4)) || 
							(commandSet != CommandSet.ISO) || (ar.sw1 == (byte) 0x91)) && !this.verifyResponseMac(ar)) {
						throw new SecurityException("transceive - Invalid MAC");
					}
					break;
	
				case Enciphered:
					if (this.ev2Authenticated == true) {
						// check mac
						if (!this.verifyResponseMac(ar)) {
							throw new SecurityException(
									"transceive - Invalid MAC");
						}
						
						ar.data = decipher(ar.data);
						int k = ar.data.length;
						if (k != 0) {
							do {							
								k--;
							} while (ar.data[k] == 0);						
						}
						ar.data = Arrays.copyOfRange(ar.data, 0, k);
						
						if (ar.frameCount != -1){
							ar.data = Arrays.copyOfRange(ar.data, 0, ar.frameCount);
						}

						
					} else {
						// decipher in place and strip padding
						ar.data = decipher(ar.data);
						byte[] deciphered = ar.data;
						int k = ar.data.length;
						if (k != 0) {
							do { 
								if (k <= 2 || ar.data[k - 1] != 0) {
									break;
								}
								k--; 
							} while (ar.data[k - 1] == 0);
						}
						ar.data = Arrays.copyOfRange(ar.data, 0, k);
						
						if(this.authType == AuthType.Native){
							// the expected length, where known, keeps CRC bytes that happen to be zero
							if (ar.frameCount != -1 && deciphered.length >= ar.frameCount + 2) {
								ar.data = Arrays.copyOfRange(deciphered, 0, ar.frameCount + 2);
							}
							if (!utility.checkCRC16(ar.data)) {
								throw new SecurityException(
										"transceive - Invalid Checksum");
							} else {
								ar.data = Arrays.copyOfRange(ar.data, 0,
										ar.data.length - 2);
							}
						}else{		
							if(!CustomModules.getUtility().checkCRC32(CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(ar.data, 0,ar.data.length - 4),
									new byte[] { ar.sw2 },Arrays.copyOfRange(ar.data, ar.data.length - 4, ar.data.length)}))){
								if (ar.frameCount != -1 && deciphered.length >= ar.frameCount + 4
										&& CustomModules.getUtility().checkCRC32(CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(deciphered, 0, ar.frameCount),
										new byte[] { ar.sw2 },Arrays.copyOfRange(deciphered, ar.frameCount, ar.frameCount + 4)}))){
									ar.data = Arrays.copyOfRange(deciphered, 0, ar.frameCount);
								} else {
									throw new SecurityException(
											"transceive - Invalid Checksum");
								}
									
							}else{
								ar.data = Arrays.copyOfRange(ar.data, 0,ar.data.length - 4);
							}
						
						}
					}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Throws when a native status byte or ISO status word reports an error; "additional frame"
	 * passes.
	 */
	void checkStatus(byte[] response) {
		boolean iso = commandSet == CommandSet.ISO;
		if (response == null || response.length < (iso ? 2 : 1)) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		byte sw1 = iso ? response[response.length - 2] : (byte) 0x91;
		byte sw2 = iso ? response[response.length - 1] : response[0];
		if (sw1 == (byte) 0x91 && sw2 == (byte) 0xAF) {
			return;
		}
		checkStatusWords(new byte[] {sw1, sw2});
	}

	/**
	 * Throws when the last two bytes are no success status word.
	 */
	void checkStatusWords(byte[] statusWords) {
		if (statusWords == null || statusWords.length < 2) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		byte sw1 = statusWords[statusWords.length - 2];
		byte sw2 = statusWords[statusWords.length - 1];
		if ((sw1 == (byte) 0x91 || sw1 == (byte) 0x90) && sw2 == 0x00) {
			return;
		}
		throw new PICCException(statusMessage(sw1, sw2));
	}

	/**
	 * AES-CBC over data with the session key and IV.
	 */
	byte[] cryptAes(byte[] data, CryptMode mode) {
		return cbc(crypto, data, mode);
	}

	/**
	 * DES/3DES in the legacy native (send-decipher) mode with the session key: the IV starts at
	 * zero for each call and both directions use the DES decipher operation (sending: XOR with
	 * the previous result, then decipher; receiving: decipher, then XOR with the previous block).
	 */
	byte[] cryptNative(byte[] data, CryptMode mode) {
		byte[] previous = new byte[8];
		byte[] out = new byte[(data.length + 7) / 8 * 8];
		for (int i = 0; i < out.length; i += 8) {
			byte[] block = Arrays.copyOfRange(data, i, i + 8);
			byte[] result = mode == CryptMode.ENCRYPT
					? nistCryptoGram.decrypt(keyData, null, utility.xor(block, previous))
					: utility.xor(nistCryptoGram.decrypt(keyData, null, block), previous);
			previous = mode == CryptMode.ENCRYPT ? result : block;
			System.arraycopy(result, 0, out, i, 8);
		}
		return out;
	}

	/**
	 * DES/3DES CBC in ISO mode with the session key and IV.
	 */
	byte[] cryptIso(byte[] data, CryptMode mode) {
		return cbc(nistCryptoGram, data, mode);
	}

	/** CBC with the session IV, which ends as the last ciphertext block. */
	private byte[] cbc(ICryptoGram engine, byte[] data, CryptMode mode) {
		int size = engine.getBlockSize();
		if (iv == null || iv.length != size) {
			iv = new byte[size];
		}
		byte[] out = new byte[(data.length + size - 1) / size * size];
		for (int i = 0; i < out.length; i += size) {
			byte[] block = Arrays.copyOfRange(data, i, i + size);
			byte[] result = mode == CryptMode.ENCRYPT ? engine.encrypt(keyData, null, utility.xor(block, iv))
					: utility.xor(engine.decrypt(keyData, null, block), iv);
			iv = mode == CryptMode.ENCRYPT ? result : block;
			System.arraycopy(result, 0, out, i, size);
		}
		return out;
	}

	/**
	 * Enciphers data according to the session's auth type; in EV2 secure messaging with the
	 * command IV.
	 */
	byte[] encipher(byte[] data) {
		switch (authType) {
		case AES:
			if (ev2Authenticated) {
				iv = Arrays.copyOf(commandIv, commandIv.length);
			}
			return cryptAes(data, CryptMode.ENCRYPT);
		case ISO:
			return cryptIso(data, CryptMode.ENCRYPT);
		default:
			return cryptNative(data, CryptMode.ENCRYPT);
		}
	}

	/**
	 * Deciphers data according to the session's auth type; in EV2 secure messaging with the
	 * response IV.
	 */
	byte[] decipher(byte[] data) {
		switch (authType) {
		case AES:
			if (ev2Authenticated) {
				iv = Arrays.copyOf(responseIv, responseIv.length);
			}
			return cryptAes(data, CryptMode.DECRYPT);
		case ISO:
			return cryptIso(data, CryptMode.DECRYPT);
		default:
			return cryptNative(data, CryptMode.DECRYPT);
		}
	}

	/**
	 * 4-byte MAC of the native (legacy) DES/3DES session: the first bytes of the last block of a
	 * CBC encipherment (IV zero) of the zero-padded data.
	 */
	byte[] computeNativeMac(byte[] data) {
		byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
		byte[] chain = new byte[8];
		for (int i = 0; i < padded.length; i += 8) {
			chain = nistCryptoGram.encrypt(keyData, null, utility.xor(chain, Arrays.copyOfRange(padded, i, i + 8)));
		}
		return Arrays.copyOf(chain, 4);
	}

	byte[] computeCmac(byte[] cmdText){
		
		byte[] mac = null;
		
		switch (authType) {
		case AES:
			if (this.ev2Authenticated == true) {
				this.iv = new byte[16];
				Arrays.fill(iv, (byte) 0x00);
				mac = this.crypto.getCMAC(sessionKeyData, cmdText);
			} else {				
				mac = crypto.getCMAC(keyData, cmdText, iv);
			}
			break;
		case Native:
			mac = computeNativeMac(cmdText);
			break;
		case ISO:
			mac = this.nistCryptoGram.getNISTCMAC(keyData, cmdText, iv);
			break;
		default:
			break;
		}
		
		return mac;
	}

	byte[] padData(byte[] data) {
		if (data == null || data.length == 0) {
			return data;
		}
		byte[] temp1 = null;
		int k = 0;
		//Based on Auth Type we have to pad data
		if (this.authType == AuthType.AES) {
			k = (16 - (data.length % 16)) % 16;			
		} else {
			k = (8 - (data.length % 8)) % 8;			
		}

		if (k > 0) {
			temp1 = new byte[k + data.length];
			System.arraycopy(data, 0, temp1, 0, data.length);
			if (this.ev2Authenticated == true) {
				// Code 80 Need to be added
				temp1[data.length] = (byte)0x80;
			}
			data = temp1;

		} else {
			if (this.ev2Authenticated == true) {
				// we have to add a complete block of data
				temp1 = new byte[data.length + 16];
				System.arraycopy(data, 0, temp1, 0, data.length);
				temp1[data.length] = (byte)0x80;
				data = temp1;
			}
		}
		return data;
	}

	/**
	 * Builds and sends a ChangeKey command for the given key. DES-type keys carry their version
	 * in the parity bits of the first eight bytes, AES keys as an extra byte. Changing the key the
	 * session runs on ends the session.
	 */
	ApduResponse computeRequestMacChange(int keyNo, int keySetNo, byte[] currKey, byte[] newKey, byte newKeyVersion, KeyType keyType) {
		if (newKey == null || currKey == null || keyType == null) {
			throw new UsageException("changeKey - keys and key type must be given");
		}
		byte[] header = adjustKeyNo((byte) keySetNo, (byte) keyNo, keyType);
		byte[] key = newKey.length == 8 ? utility.append(newKey, newKey) : Arrays.copyOf(newKey, newKey.length);
		if (keyType != KeyType.AES128) {
			for (int i = 0; i < 8; i++) {
				key[i] = (byte) ((key[i] & 0xFE) | ((newKeyVersion >> (7 - i)) & 0x01));
			}
		}
		ApduResponse ar = sendSecureCommand(buildSecureCommand((byte) keyNo, header, key, newKeyVersion, currKey,
				keyType == KeyType.AES128));
		if ((keyNo & 0x0F) == (authKeyNo & 0x0F)) {
			authenticated = false;
			ev2Authenticated = false;
		}
		return ar;
	}
}

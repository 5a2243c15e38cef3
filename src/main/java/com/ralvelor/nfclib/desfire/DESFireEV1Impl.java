package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.util.ArrayList;

/**
 * MIFARE DESFire EV1 card: authentication, application, key and file management, data, value
 * and record access with the three communication modes, and the ISO 7816-4 commands.
 * {@link DesfireEv2Session} extends it and overrides the package-private hooks.
 *
 * The implementation is issue 6; until then every operation throws.
 */
class DESFireEV1Impl implements IDESFireEV1 {

	/** Key-type bits of the key number byte of a PICC master key change: AES. */
	static final byte AES128_KEY_BITS = (byte) 0x80;

	/** Key-type bits of the key number byte of a PICC master key change: 3-key 3DES. */
	static final byte THREE_KEY_TRIPLE_DES_BITS = (byte) 0x40;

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

	DESFireEV1Impl(CustomModules modules) {
		this.modules = modules;
		this.utility = CustomModules.getUtility();
	}

	/**
	 * Checks the status of a processed response and throws on an error status.
	 */
	static void processResponse(ApduResponse response) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public CardType getType() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] getUID() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public int getTotalMemory() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public boolean isNXP() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] getManufacturerUID() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public String getDeliveryType() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void writeNDEF(INdefMessage ndefMessage) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public INdefMessage readNDEF() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public IReader getReader() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] getCardUID() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public CardDetails getCardDetails() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] getVersion() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void authenticate(int keyNum, AuthType authType, KeyType keyType, IKeyData keyData) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void selectApplication(int appId) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void selectApplication(byte[] applicationNumber) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void format() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public int[] getApplicationIDs() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public int[] getISOFileIDs() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void changeKeySettings(EV1KeySettings keySetting) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void changeKey(int keyNum, KeyType keyType, byte[] oldKeyData, byte[] newKeyData, byte newKeyVersion) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void createApplication(byte[] aid, EV1ApplicationKeySettings appSett) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void createApplication(byte[] aid, EV1ApplicationKeySettings appSett, byte[] isoFileID, byte[] dfName) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void deleteApplication(int aid) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void deleteApplication(byte[] aid) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public ArrayList<DirectoryFileNameInfo> getDFName() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] getKeyVersion(int keyNum) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public EV1KeySettings getKeySettings() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] getFileIDs() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public FileSettings getFileSettings(int fileNum) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void changeFileSettings(int fileNum, FileSettings fileSett) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public int getValue(int fileNum) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public int getValue(int fileNum, CommunicationType commType) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] readData(int fileNum, int offset, int dataCount) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] readData(int fileNum, int offset, int dataCount, CommunicationType commType, int buffSize) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] readRecords(int fileNum, int startingRecNo, int noOfRecords) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] readRecords(int fileNum, int startingRecNo, int noOfRecords, int recSize, CommunicationType commType, int buffSize) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void writeData(int fileNum, int offset, byte[] data) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void writeData(int fileNum, int offset, byte[] data, CommunicationType commType) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void writeRecord(int fileNum, int recordNumber, byte[] data) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void writeRecord(int fileNum, int recordNumber, byte[] data, CommunicationType commType) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] isoReadBinary(int offset, int length) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] isoReadBinary(byte[] isoFileIdentifier, int offset, int length) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void isoUpdateBinary(byte[] isoFileIdentifier, int offset, byte[] data) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public byte[] isoReadRecords(byte startRecordNo, byte noOfRecords, int recordSize) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void isoAppendRecord(byte isoFileIdentifier, byte recordNo, byte[] data) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void isoSelectFile(byte[] isoFileIdentifierOrName, byte p2) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void isoSelectFileEFunderDF(byte[] dfName) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void isoSelectMasterFile() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void isoAuthenticate(int keyNum, KeyType keyType, IKeyData keyData) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void createFile(int fileNo, FileSettings fileSett) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void createFile(int fileNum, byte[] isoFileId, FileSettings fileSett) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void deleteFile(int fileNum) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void clearRecordFile(int fileNum) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void clearRecordFile(int fileNum, CommunicationType comMode) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void debit(int fileNum, int amount) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void debit(int fileNum, int amount, CommunicationType commType) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void commitTransaction() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void limitedCredit(int fileNum, int value) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void limitedCredit(int fileNum, int value, CommunicationType commType) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void credit(int fileNum, int value) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void credit(int fileNum, int value, CommunicationType commType) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void abortTransaction() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void setCommandSet(CommandSet command) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void setConfigurationByte(EV1PICCConfigurationSettings config) {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public String getAuthStatus() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public CommandSet getCommandSet() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public int getFreeMemory() {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Authenticates with the key type's protocol (Native, ISO or AES).
	 */
	void authenticateWithKey(int cardKeyNo, KeyType keyType, IKeyData keyData) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Runs the authentication of the selected auth type for a key number.
	 */
	void authenticateKeyNo(int cardKeyNo, IKeyData keyData) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Builds the enciphered body of a ChangeKey-style command.
	 */
	byte[] buildSecureCommand(byte cmdCode, byte[] header, byte[] encKey, byte keyVersion, byte[] key, boolean changeKey) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Adds the key type bits to the key number of a PICC key change.
	 */
	byte[] adjustKeyNo(byte keyNo, byte keyVersion, KeyType keyType) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Sends a command built by buildSecureCommand and returns the processed response.
	 */
	ApduResponse sendSecureCommand(byte[] data) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Sends ChangeFileSettings for the encoded file number.
	 */
	void changeFileSettings2(byte[] fileNoByte, FileSettings settings) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Communication mode of a command that does not address a file.
	 */
	CommunicationType getCommunicationType(byte cmdCode) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Communication mode of a file command, from the file's settings and access rights.
	 */
	CommunicationType getFileCommunicationType(FileSettings fs, byte cmdCode) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Maps a file command code to the one the card version understands.
	 */
	byte mapFileCommandCode(byte cmdCode) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * MAC over a request, chaining the session IV.
	 */
	byte[] computeRequestMac(ApduCommand ac) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Checks the MAC of a response against the session.
	 */
	boolean verifyResponseMac(ApduResponse response) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Enciphers the data of a request in the session's mode.
	 */
	void encryptRequest(ApduCommand ac) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Sends a command in frames, collects the response frames, and applies the communication mode.
	 */
	void exchangeApdus(ApduCommand ac, ApduResponse ar) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Throws when a native status byte or ISO status word reports an error.
	 */
	void checkStatus(byte[] response) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Throws when the last two bytes are no success status word.
	 */
	void checkStatusWords(byte[] statusWords) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * AES-CBC over data with the session key and IV.
	 */
	byte[] cryptAes(byte[] data, CryptMode mode) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * DES/3DES in the legacy native (send-decipher) mode with the session key.
	 */
	byte[] cryptNative(byte[] data, CryptMode mode) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * DES/3DES CBC in ISO mode with the session key and IV.
	 */
	byte[] cryptIso(byte[] data, CryptMode mode) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Enciphers data according to the session's auth type.
	 */
	byte[] encipher(byte[] data) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Deciphers data according to the session's auth type.
	 */
	byte[] decipher(byte[] data) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * 4-byte MAC of the native (legacy) DES/3DES session.
	 */
	byte[] computeNativeMac(byte[] data) {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * Builds and sends a ChangeKey command for the given key.
	 */
	ApduResponse computeRequestMacChange(int keyNo, int keySetNo, byte[] currKey, byte[] newKey, byte newKeyVersion, KeyType keyType) {
		throw new UnsupportedOperationException("issue 6");
	}
}

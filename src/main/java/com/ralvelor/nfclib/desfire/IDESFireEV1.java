/*
 * Declares the operations a card object offers: reading identity and version, authentication,
 * selecting, creating and deleting applications and files, and reading and writing data, records
 * and values. It also covers transaction commit and abort, ISO-style file commands, and key and
 * configuration changes. Settings objects from this package are passed in, and their byte forms
 * come from toByteArray or buildPayload. Nested types describe card details, the command set, the
 * per-file communication mode and the authentication type.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.IDESFireNdefSupport;
import com.ralvelor.nfclib.ndef.INdefOperations;

import java.util.ArrayList;

public interface IDESFireEV1 extends ICard, IDESFireNdefSupport, INdefOperations  {

	
	IReader getReader();
	
	byte[] getCardUID();

	
	CardDetails getCardDetails();

	
	byte[] getVersion();

	
	void authenticate(int keyNum, AuthType authType, KeyType keyType, IKeyData keyData);


	void selectApplication(int appId);


	void selectApplication(byte[] applicationNumber);

	
	void format();

		
	int[] getApplicationIDs();
	
	
	int[] getISOFileIDs();
	
	
	/**
	 * Takes the common base type, so either card-level or application-level key settings can be
	 * passed.
	 */
	void changeKeySettings(EV1KeySettings keySetting);

	
	void changeKey(int keyNum, KeyType keyType,
			byte[] oldKeyData, byte[] newKeyData, byte newKeyVersion);
	
	
	/**
	 * Because the parameter is the EV1 type, EV2 application settings with their longer byte form
	 * are also accepted.
	 */
	void createApplication(byte[] aid, EV1ApplicationKeySettings appSett);
	
	
	void deleteApplication(int aid);

	
	void deleteApplication(byte[] aid);

	
	ArrayList<DirectoryFileNameInfo> getDFName();
	

	byte[] getKeyVersion(int keyNum);

	
	EV1KeySettings getKeySettings();

	
	byte[] getFileIDs();
	

	DESFireFile.FileSettings getFileSettings(int fileNum);
	

	void changeFileSettings(int fileNum, DESFireFile.FileSettings fileSett);
	
	
	int getValue(int fileNum);

	
	int getValue(int fileNum, CommunicationType commType);

	
	byte[] readData(int fileNum, int offset, int dataCount);

	
	byte[] readData(int fileNum, int offset, int dataCount,
			CommunicationType commType, int buffSize);
	
	
	byte[] readRecords(int fileNum, int startingRecNo, int noOfRecords);

	
	byte[] readRecords(int fileNum, int startingRecNo, int noOfRecords,
			int recSize, CommunicationType commType, int buffSize);

	
	void writeData(int fileNum, int offset, byte[] data);

	
	void writeData(int fileNum, int offset, byte[] data,
			CommunicationType commType);

	
	void writeRecord(int fileNum, int recordNumber, byte[] data);

	
	void writeRecord(int fileNum, int recordNumber, byte[] data,
			CommunicationType commType);

	
	byte[] isoReadBinary(int offset, int length);
	

	byte[] isoReadBinary(byte[] isoFileIdentifier, int offset, int length);
	


	void isoUpdateBinary(byte[] isoFileIdentifier, int offset, byte[] data);
	

	byte[] isoReadRecords(byte startRecordNo, byte noOfRecords, int recordSize);
	

	void isoAppendRecord(byte isoFileIdentifier,byte recordNo, byte[] data );
	

	void isoSelectFile(byte[] isoFileIdentifierOrName, byte p2);
	
	
	void isoSelectFileEFunderDF(byte[] dfName);
	

	void isoSelectMasterFile();

	
	void isoAuthenticate(int keyNum, KeyType keyType, IKeyData keyData);
	

	void createFile(int fileNo, DESFireFile.FileSettings fileSett);

	
	void createFile(int fileNum, byte[] isoFileId,
			DESFireFile.FileSettings fileSett);
	

	void deleteFile(int fileNum);

	
	void clearRecordFile(int fileNum);
	

	void clearRecordFile(int fileNum, CommunicationType comMode);
	

	void debit(int fileNum, int amount);
	

	void debit(int fileNum, int amount, CommunicationType commType);
	

	void commitTransaction();
	

	void createApplication(byte[] aid, EV1ApplicationKeySettings appSett,	byte[] isoFileID, byte[] dfName);
	

	void limitedCredit(int fileNum, int value);
	

	void limitedCredit(int fileNum, int value, CommunicationType commType);
	

	void credit(int fileNum, int value);
	

	void credit(int fileNum, int value, CommunicationType commType);
	

	void abortTransaction();
	

	void setCommandSet(CommandSet command);
	

	/**
	 * Also accepts the EV2 subclass, whose payload covers modes 3 to 6.
	 */
	void setConfigurationByte(EV1PICCConfigurationSettings config);
	

	String getAuthStatus();
	

	public CommandSet getCommandSet();

	
	public int getFreeMemory();

	/**
	 * Fields start at -1, empty strings or null, so a value that was never filled in can be told
	 * apart from a real zero or name.
	 */
	public static class CardDetails {
		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		public byte[] uid = null;
		public int maxTranscieveLength = -1;
		public int freeMemory = -1;
		public int totalMemory = -1;

		public int majorVersion = -1;
		public int minorVersion = -1;

		/* Applicable for ISO14443-A cards only. */
		public byte atqa[] = null;
		public short sak = 0;
		public byte[] historicalBytes = null;
	}
	
	public enum CommandSet {
		
		ISO,
		Native
	}
	
	/**
	 * Each constant carries a one-byte code: 0, 1 or 3.
	 */
	public enum CommunicationType {
		
		Plain((byte)0), MACed ((byte)1), Enciphered((byte)3);
		byte code;
		
		CommunicationType(byte c) {
			code = c;
		}
		
		/**
		 * Unknown codes fall back to Plain, so 2 or 0x7F returns Plain rather than failing.
		 */
		static CommunicationType fromCode(byte b) {
			for(CommunicationType ct : CommunicationType.values()) {
				if(ct.code == b)
					return ct;
			}
			
			return Plain;
		}
	}
	
	public enum AuthType {
		Native,
		ISO,
		AES
	}

}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * Builds the settings payloads used to create DESFire files; each toByteArray lays out the fields
 * in the byte order the card expects.
 */
public final class DESFireFile
{

	/**
	 * Set by every FileSettings constructor; the static toByteArray methods that read it need at
	 * least one settings object to have been built first.
	 */
	private static IUtility utility = null;

	private DESFireFile()
	{
	}

	public enum FileType
	{

		/**
		 * Standard data
		 */
		DataStandard((byte) 0x00),
		/**
		 * Backup data
		 */
		DataBackup((byte) 0x01),
		/**
		 * Value
		 */
		Value((byte) 0x02),
		/**
		 * Linear records
		 */
		RecordLinear((byte) 0x03),
		/**
		 * Cyclic records
		 */
		RecordCyclic((byte) 0x04),
		/**
		 * Transaction MAC file
		 */
		TransactionMac((byte) 0x05);

		public byte mValue;

		FileType(byte mbValue)
		{
			this.mValue = mbValue;
		}

		/**
		 * An unknown byte falls back to DataStandard instead of failing, so an unexpected file
		 * type code reads as a standard data file.
		 */
		public static FileType get(byte bValue)
		{
			for (FileType type : values()) {
				if (type.mValue == bValue) {
					return type;
				}
			}
			return FileType.DataStandard;
		}

	}

	/**
	 * A base class containing settings for all file types
	 */
	public static class FileSettings
	{

		final FileType mFileType;

		final CommunicationType mCommType;

		final int mReadAccess;

		final int mWriteAccess;

		final int mReadWriteAccess;

		final int mChangeAccess;

		/**
		 * Creates an object containing settings for a file
		 *
		 * @param fileType
		 *            the type of the file
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 */
		public FileSettings(FileType fileType, CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess)
		{
			mFileType = fileType;
			mCommType = commType;
			mReadAccess = readAccess;
			mWriteAccess = writeAccess;
			mReadWriteAccess = readWriteAccess;
			mChangeAccess = changeAccess;
			utility = CustomModules.getUtility();
		}

		/**
		 * Converts the settings to a byte array suitable to be sent to the card
		 * reader
		 *
		 * @return converted byte array
		 */
		public static byte[] toByteArray(FileSettings settings)
		{
			byte bAccess;
			// Packs two 4-bit key numbers into one byte with the first in the high nibble; for
			// example readWrite 0x3 and change 0x5 give 0x35.
			bAccess = (byte) (((settings.mReadWriteAccess << 4) & 0xF0) | (settings.mChangeAccess & 0x0F));
			// Enabling includes the following settings: CommSet=communication
			// mode; Access=access rights
			byte[] rspBytes = new byte[] { settings.mCommType.code,
					bAccess,
					(byte) (((settings.mReadAccess << 4) & 0xF0) | (settings.mWriteAccess & 0x0F)) };
			return rspBytes;

		}

	}

	/**
	 * A class containing the settings related to transaction MAC file It has
	 * {@link #FileSettings} as a super class
	 */
	public static class Ev2TransactionMacFileSettings extends FileSettings
	{

		/**
		 * These fields are held per settings object, so each toByteArray call emits the values of
		 * the object passed in.
		 */
		private byte mKeyNumber;

		private byte mFlag;

		private byte[] mExtraBytes;

		/**
		 * Creates an object containing the settings related to transaction MAC
		 * file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 *
		 * @param key_number
		 *            The number of the transaction MAC key.
		 */
		public Ev2TransactionMacFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, byte key_number, byte flag)
		{

			super(FileType.TransactionMac, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess);
			mKeyNumber = key_number;
			mFlag = flag;
			mExtraBytes = null;

		}

		/**
		 * Creates an object containing the settings related to transaction MAC
		 * file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 *
		 * @param key_number
		 *            The number of the transaction MAC key.
		 */
		public Ev2TransactionMacFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, byte key_number, byte[] key_option, byte flag)
		{

			super(FileType.TransactionMac, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess);
			mKeyNumber = key_number;
			mFlag = flag;
			mExtraBytes = key_option;

		}

		/**
		 * Converts the settings to a byte array suitable to be sent to the card
		 * reader
		 *
		 * @return converted byte array
		 */
		public static byte[] toByteArray(FileSettings settings)
		{

			byte bAccess;
			byte[] retArry;
			final Ev2TransactionMacFileSettings tmac = (Ev2TransactionMacFileSettings) settings;

			// Without option bytes the result is 5 bytes: mode, readWrite/change, read/write, key
			// number, flag.
			if (tmac.mExtraBytes == null) {

				bAccess = (byte) (((settings.mReadWriteAccess << 4) & 0xF0) | (settings.mChangeAccess & 0x0F));
				// Enabling includes the following settings: CommSet=communication
				// mode; Access=access rights
				retArry = new byte[] {
						settings.mCommType.code,
						bAccess,
						(byte) (((settings.mReadAccess << 4) & 0xF0) | (settings.mWriteAccess & 0x0F)),
						tmac.mKeyNumber, tmac.mFlag };

			} else {

				bAccess = (byte) (((settings.mReadWriteAccess << 4) & 0xF0) | (settings.mChangeAccess & 0x0F));
				// Enabling includes the following settings: CommSet=communication
				// mode; Access=access rights
				final byte[] arrTobeCom = new byte[] {
						settings.mCommType.code,
						bAccess,
						(byte) (((settings.mReadAccess << 4) & 0xF0) | (settings.mWriteAccess & 0x0F)),
						tmac.mKeyNumber };
				// With option bytes, they go between the key number and the flag.
				return retArry = CustomModules.getUtility().append(
						arrTobeCom,
						tmac.mExtraBytes, new byte[] { tmac.mFlag });

			}

			return retArry;

		}

	}

	/**
	 * A class containing the settings related to data files
	 */

	static class DataFileSettings extends FileSettings
	{

		final int mFileSize;

		/**
		 * Creates an object containing the settings related to data files
		 *
		 * @param fileType
		 *            the type of the file
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 * @param fileSize
		 *            the maximum size for the file
		 */
		public DataFileSettings(FileType fileType, CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int fileSize)
		{
			super(fileType, commType, readAccess, writeAccess, readWriteAccess,
					changeAccess);
			mFileSize = fileSize;
		}

		/**
		 * Converts the settings to a byte array suitable to be sent to the card
		 * reader
		 *
		 * @return converted byte array
		 */
		public static byte[] toByteArray(DataFileSettings settings)
		{
			// The file size is appended as 3 bytes after the 3 access bytes, giving 6 bytes; sizes
			// of 2^24 or more do not fit in 3 bytes.
			byte[] rspBytes = utility
					.append(FileSettings.toByteArray(settings),
							utility.intToBytes(settings.mFileSize, 3));
			return rspBytes;
		}

	}

	/**
	 * A class that contains settings related to standard data file It has
	 * {@link #DataFileSettings} as super class
	 */
	public static class StdDataFileSettings extends DataFileSettings
	{

		/**
		 * Held per object, so each standard data file settings object decides whether its extra
		 * key and rights bytes are emitted.
		 */
		private byte mKeyNo;
		protected byte[] mAddAccessRights;

		/**
		 * Creates an object containing the settings related to standard data
		 * file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 *
		 * @param fileSize
		 *            the maximum size for the file
		 */
		public StdDataFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int fileSize)
		{
			super(FileType.DataStandard, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess, fileSize);
			mKeyNo = 0;
			mAddAccessRights = null;

		}

		/**
		 * Creates an object containing the settings related to standard data
		 * file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 *
		 * @param fileSize
		 *            the maximum size for the file
		 */
		public StdDataFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int fileSize, byte keyNo,
				byte[] WRITE_ACCESS_RIGHTS)
		{
			super(FileType.DataStandard, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess, fileSize);
			mKeyNo = keyNo;
			mAddAccessRights = WRITE_ACCESS_RIGHTS;

		}

		/**
		 * Converts the settings to a byte array suitable to be sent to the card
		 * reader
		 *
		 * @return converted byte array
		 */
		public static byte[] toByteArray(DataFileSettings settings)
		{

			byte[] rspBytes;

			final StdDataFileSettings std = (StdDataFileSettings) settings;
			// With additional rights the layout becomes the 6 base bytes, then the key number,
			// then the rights bytes.
			if (std.mAddAccessRights != null) {

				final byte[] arrTobeAppnd = { std.mKeyNo };
				rspBytes = utility.append(
						FileSettings.toByteArray(settings),
						utility.intToBytes(settings.mFileSize, 3),
						arrTobeAppnd, std.mAddAccessRights);

			} else {
				rspBytes = CustomModules
						.getUtility()
						.append(FileSettings.toByteArray(settings),
								utility.intToBytes(
										settings.mFileSize, 3));
			}

			return rspBytes;

		}

	}

	/**
	 * A class that contains settings related to backup data file It has
	 * {@link #DataFileSettings} as super class
	 */
	public static class BackupDataFileSettings extends DataFileSettings
	{
		/**
		 * Held per object, so each backup data file settings object decides whether its extra key
		 * and rights bytes are emitted.
		 */
		private byte mKeyNo;
		protected byte[] mAddAccessRights;

		/**
		 * Creates an object containing the settings related to backup data file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 *
		 * @param fileSize
		 *            the maximum size for the file
		 */
		public BackupDataFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int fileSize)
		{
			super(FileType.DataBackup, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess, fileSize);

			mKeyNo = 0;
			mAddAccessRights = null;
		}

		/**
		 * Creates an object containing the settings related to backup data file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 *
		 * @param fileSize
		 *            the maximum size for the file
		 */
		public BackupDataFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int fileSize, byte keyNo,
				byte[] WRITE_ACCESS_RIGHTS)
		{
			super(FileType.DataBackup, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess, fileSize);

			mKeyNo = keyNo;
			mAddAccessRights = WRITE_ACCESS_RIGHTS;

		}

		/**
		 * Converts the settings to a byte array suitable to be sent to the card
		 * reader
		 *
		 * @return converted byte array
		 */
		public static byte[] toByteArray(DataFileSettings settings)
		{
			byte[] rspBytes;

			final BackupDataFileSettings backup = (BackupDataFileSettings) settings;
			if (backup.mAddAccessRights != null) {
				final byte[] arTobeApnd = { backup.mKeyNo };
				rspBytes = utility.append(
						FileSettings.toByteArray(settings),
						utility.intToBytes(settings.mFileSize, 3),
						arTobeApnd, backup.mAddAccessRights);

			} else {
				rspBytes = utility.append(
						FileSettings.toByteArray(settings),
						utility.intToBytes(settings.mFileSize, 3));
			}

			return rspBytes;
		}

	}

	/**
	 * A class containing the settings related to value file It has
	 * {@link #FileSettings} as super class
	 */

	public static class ValueFileSettings extends FileSettings
	{

		public final int mLowerLimit;

		public final int mUpperLimit;

		public final boolean mLimitedCreditValueEnabled;

		public final int mInitialValue;

		public final boolean mGetFreeValueEnabled;

		/**
		 * Held per object: each value file settings object decides whether its credit key and
		 * extra rights are emitted.
		 */
		private byte mCreditKeyNo;

		protected byte[] mAddAccessRights;

		/**
		 * Creates an object containing the settings related to value file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 *
		 * @param lowerLimit
		 *            the smallest value allowed for the value file
		 * @param upperLimit
		 *            the largest value allowed for the value file
		 * @param initialValue
		 *            the value initialized within the file
		 * @param limitedCreditValueEnabled
		 *            determines if the limited credit operation should be
		 *            enabled or not
		 * @param getFreeValueEnabled
		 *            determines if get value operation is free or requires
		 *            authentication
		 */
		public ValueFileSettings(CommunicationType commType, byte readAccess,
				byte writeAccess, byte readWriteAccess, byte changeAccess,
				int lowerLimit, int upperLimit, int initialValue,
				boolean limitedCreditValueEnabled, boolean getFreeValueEnabled)
		{
			super(FileType.Value, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess);
			mLowerLimit = lowerLimit;
			mUpperLimit = upperLimit;
			mLimitedCreditValueEnabled = limitedCreditValueEnabled;
			mInitialValue = initialValue;
			mGetFreeValueEnabled = getFreeValueEnabled;

			mCreditKeyNo = 0;
			mAddAccessRights = null;

		}

		/**
		 * Creates an object containing the settings related to value file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 *
		 * @param lowerLimit
		 *            the smallest value allowed for the value file
		 * @param upperLimit
		 *            the largest value allowed for the value file
		 * @param initialValue
		 *            the value initialized within the file
		 * @param limitedCreditValueEnabled
		 *            determines if the limited credit operation should be
		 *            enabled or not
		 * @param getFreeValueEnabled
		 *            determines if get value operation is free or requires
		 *            authentication
		 */
		public ValueFileSettings(CommunicationType commType, byte readAccess,
				byte writeAccess, byte readWriteAccess, byte changeAccess,
				int lowerLimit, int upperLimit, int initialValue,
				boolean limitedCreditValueEnabled, boolean getFreeValueEnabled,
				byte creditKeyNo, byte[] addRights)
		{
			super(FileType.Value, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess);
			mLowerLimit = lowerLimit;
			mUpperLimit = upperLimit;
			mLimitedCreditValueEnabled = limitedCreditValueEnabled;
			mInitialValue = initialValue;
			mGetFreeValueEnabled = getFreeValueEnabled;

			mCreditKeyNo = creditKeyNo;
			mAddAccessRights = addRights;
		}

		/**
		 * Converts the settings to a byte array suitable to be sent to the card
		 * reader
		 *
		 * @return converted byte array
		 */
		public static byte[] toByteArray(ValueFileSettings settings)
		{
			// Bit 0 marks limited credit and bit 1 marks free get value; both set gives 0x03.
			byte limitedCreditEnabled = 0x00;
			byte getFreeValueEnabled = 0x00;
			if (settings.mLimitedCreditValueEnabled) {
				limitedCreditEnabled = 0x01;
			}
			if (settings.mGetFreeValueEnabled) {
				getFreeValueEnabled = 0x02;
			}
			byte limitedCredFreeValue = (byte) (limitedCreditEnabled | getFreeValueEnabled);
			byte[] rspBytes;

			// Layout is 3 access bytes, then lower, upper and initial value at 4 bytes each, then
			// the flag byte: 16 bytes, or 17 plus the rights length when extra rights are present.
			if (settings.mAddAccessRights != null) {
				final byte[] arTobeApnd = { limitedCredFreeValue, settings.mCreditKeyNo };
				rspBytes = utility.append(
						FileSettings.toByteArray(settings),
						utility.intToBytes(settings.mLowerLimit, 4),
						utility.intToBytes(settings.mUpperLimit, 4),
						utility.intToBytes(settings.mInitialValue, 4),
						arTobeApnd, settings.mAddAccessRights);

			} else {
				final byte[] ArrTobeApnd = { limitedCredFreeValue };
				rspBytes = utility.append(
						FileSettings.toByteArray(settings),
						utility.intToBytes(settings.mLowerLimit, 4),
						utility.intToBytes(settings.mUpperLimit, 4),
						utility.intToBytes(settings.mInitialValue, 4),
						ArrTobeApnd);
			}
			return rspBytes;

		}
	}

	/**
	 * A class containing the settings related to record file It has
	 * {@link #FileSettings} as super class
	 */
	static class RecordFileSettings extends FileSettings
	{

		public final int mRecordSize;

		public final int mMaxNrOfRecords;

		public final int mcurrNoOfRecords;

		/**
		 * Creates an object containing the settings related to a record file
		 *
		 * @param fileType
		 *            the type of the file
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 * @param recordSize
		 *            the maximum size of each record
		 * @param maxNrOfRecords
		 *            the maximum number of records
		 * @param currNoOfRecords
		 *            the current number of available records
		 */
		public RecordFileSettings(FileType fileType,
				CommunicationType commType, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int recordSize,
				int maxNrOfRecords, int currNoOfRecords)
		{
			super(fileType, commType, readAccess, writeAccess, readWriteAccess,
					changeAccess);
			mRecordSize = recordSize;
			mMaxNrOfRecords = maxNrOfRecords;
			mcurrNoOfRecords = currNoOfRecords;
		}

		/**
		 * Converts the settings to a byte array suitable to be sent to the card
		 * reader
		 *
		 * @return converted byte array
		 */
		public static byte[] toByteArray(RecordFileSettings settings)
		{
			// Record size and maximum record count take 3 bytes each after the access bytes,
			// giving 9 bytes; the current record count is not sent.
			byte[] rspBytes = utility.append(
					FileSettings.toByteArray(settings),
					utility.intToBytes(settings.mRecordSize, 3),
					utility.intToBytes(settings.mMaxNrOfRecords, 3));
			return rspBytes;

		}
	}

	/**
	 * A class containing the settings related to linear record files It has
	 * {@link #RecordFileSettings} as super class
	 */
	public static class LinearRecordFileSettings extends RecordFileSettings
	{
		/**
		 * Held per linear record settings object; each object decides whether its access key and
		 * rights are appended.
		 */
		private byte mAccessKeyNo;
		protected byte[] mAddAccessRights;

		/**
		 * Creates an object containing the settings related to a record file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 * @param recordSize
		 *            the maximum size of each record
		 * @param maxNrOfRecords
		 *            the maximum number of records
		 * @param currNoOfRecords
		 *            the current number of available records
		 */
		public LinearRecordFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int recordSize, int maxNrOfRecords,
				int currNoOfRecords)
		{
			super(FileType.RecordLinear, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess, recordSize, maxNrOfRecords,
					currNoOfRecords);
			mAccessKeyNo = 0;
			mAddAccessRights = null;

		}

		/**
		 * Creates an object containing the settings related to a record file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 * @param recordSize
		 *            the maximum size of each record
		 * @param maxNrOfRecords
		 *            the maximum number of records
		 * @param currNoOfRecords
		 *            the current number of available records
		 */
		public LinearRecordFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int recordSize, int maxNrOfRecords,
				int currNoOfRecords, byte accessKeyNo, byte[] addRights)
		{
			super(FileType.RecordLinear, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess, recordSize, maxNrOfRecords,
					currNoOfRecords);
			mAccessKeyNo = accessKeyNo;
			mAddAccessRights = addRights;

		}

		/**
		 * Converts the settings to a byte array suitable to be sent to the card
		 * reader
		 *
		 * @return converted byte array
		 */
		public static byte[] toByteArray(RecordFileSettings settings)
		{
			byte[] rspBytes;

			final LinearRecordFileSettings linear = (LinearRecordFileSettings) settings;
			if (linear.mAddAccessRights != null) {
				final byte arrTobeApnd[] = { linear.mAccessKeyNo };
				rspBytes = utility.append(
						FileSettings.toByteArray(settings),
						utility.intToBytes(settings.mRecordSize, 3),
						utility.intToBytes(settings.mMaxNrOfRecords, 3),
						arrTobeApnd, linear.mAddAccessRights);

			} else {

				rspBytes = utility.append(
						FileSettings.toByteArray(settings),
						utility.intToBytes(settings.mRecordSize, 3),
						utility.intToBytes(settings.mMaxNrOfRecords, 3));
			}

			return rspBytes;

		}
	}

	/**
	 * A class containing the settings related to cyclic record file It has
	 * {@link #RecordFileSettings} as super class
	 */
	public static class CyclicRecordFileSettings extends RecordFileSettings
	{
		/**
		 * Held per cyclic record settings object; each object decides whether its access key and
		 * rights are appended.
		 */
		private byte mAccessKeyNo;

		protected byte[] mAddAccessRights;

		/**
		 * Creates an object containing the settings related to a record file
		 *
		 * @param commType
		 *            the {@link CommunicationType} of the file
		 * @param readAccess
		 *            the key to use for reading from the file
		 * @param writeAccess
		 *            the key to use for writing to the file
		 * @param readWriteAccess
		 *            the key to use for operations that both read and write the
		 *            file, such as value increase operations and transaction
		 *            execution operations
		 * @param changeAccess
		 *            the key to use for settings change operation on the file
		 * @param recordSize
		 *            the maximum size of each record
		 * @param maxNrOfRecords
		 *            the maximum number of records
		 * @param currNoOfRecords
		 *            the current number of available records
		 */
		public CyclicRecordFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int recordSize, int maxNrOfRecords,
				int currNoOfRecords)
		{
			super(FileType.RecordCyclic, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess, recordSize, maxNrOfRecords,
					currNoOfRecords);
			mAccessKeyNo = 00;
			mAddAccessRights = null;
		}

		public CyclicRecordFileSettings(CommunicationType commType,
				byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int recordSize, int maxNrOfRecords,
				int currNoOfRecords, byte accessKeyNo, byte[] addRights)
		{
			super(FileType.RecordCyclic, commType, readAccess, writeAccess,
					readWriteAccess, changeAccess, recordSize, maxNrOfRecords,
					currNoOfRecords);
			mAccessKeyNo = accessKeyNo;
			mAddAccessRights = addRights;
		}

		/**
		 * Converts the settings to a byte array suitable to be sent to the card
		 * reader
		 *
		 * @return converted byte array
		 */
		public static byte[] toByteArray(RecordFileSettings settings)
		{
			byte rspBytes[];

			final CyclicRecordFileSettings cyclic = (CyclicRecordFileSettings) settings;
			if (cyclic.mAddAccessRights != null) {
				final byte arTobeApnd[] = { cyclic.mAccessKeyNo };
				rspBytes = utility.append(
						FileSettings.toByteArray(settings),
						utility.intToBytes(settings.mRecordSize, 3),
						utility.intToBytes(settings.mMaxNrOfRecords, 3),
						arTobeApnd, cyclic.mAddAccessRights);
			} else {

				rspBytes = utility.append(
						FileSettings.toByteArray(settings),
						utility.intToBytes(settings.mRecordSize, 3),
						utility.intToBytes(settings.mMaxNrOfRecords, 3));
			}

			return rspBytes;

		}
	}

}

package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IDESFireEV2 extends IDESFireEV1 {

	/**
	 * This function activates secondary application.
	 */
	public boolean activateSecondaryApplication();

	/**
	 * Performs the first EV2 authentication with the given key.
	 *
	 * @param keyNo key number
	 * @param key key data
	 * @param pcdCapabilities PCD capabilities
	 */
	public void authenticateEV2First(int keyNo, IKeyData key, byte[] pcdCapabilities);

	/**
	 * Performs a subsequent EV2 authentication with the given key.
	 *
	 * @param keyNo key number
	 * @param key key data
	 * @param pcdCapabilities PCD capabilities
	 */
	public void authenticateEV2NonFirst(int keyNo, IKeyData key, byte[] pcdCapabilities);

	/**
	 * This function allows the PICC master key, application master key and application readwrite keys to be changed.
	 * One or more keys can be changed before the command is finalized using finalizeKeySet or rollKeySet
	 * @param piccKeyNumber picc key number to be changed
	 * @param keytype key type
	 * @param currentKey old KEY
	 * @param newKey new KEY
	 * @param newKeyVersion key version
	 */
	public void changePICCKeys(int piccKeyNumber, KeyType keytype,
			byte[] currentKey, byte[] newKey, byte newKeyVersion);

	/**
	 * This function reads the originality signature.
	 */
	public byte[] readSignature();

	/**
	 * This function allows creation of a new application on the PICC. Application settings are configured using application
	 * settings for EV2.
	 *
	 */
	public void createApplication(byte[] aid,EV2ApplicationKeySettings keySettings);

	/**
	 * Like createApplication above, and also sets an ISO application id and ISO file id.
	 */
	public void createApplication(byte[] aid,EV2ApplicationKeySettings keySettings, byte[] isoAppId, byte[] isoFileId);

	/**
	 * This function allows creation of a new delegated application on the PICC.
	 *
	 * @param aid
	 * @param appKeySettings
	 * @param misAppSettings
	 * @param damEncKey
	 * @param damMacKey
	 */
	public void createMISmartApplication(byte[] aid, EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings misAppSettings, byte[] damEncKey, byte[] damMacKey);

	/**
	 * Like createMISmartApplication above, and also passes ISO identifiers.
	 */
	public void createMISmartApplication(byte[] aid, EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings misAppSettings, byte[] damEncKey, byte[] damMacKey, byte[] isoId, byte[] isoFileId);

	/**
	 * This function sets the current application to the provided aid on the PICC.
	 * After a successful SELECT_APPLICATION, all the subsequent commands will act on the selected application.
	 *
	 */
	public void selectApplication(int aid, int commandBufferSize);

	/**
	 * This function finalizes the key set.
	 *
	 * @param keySetNumber
	 * @param piccMasterCard
	 */
	public void finalizeKeySet(byte keySetNumber, byte piccMasterCard);

	/**
	 * Returns the key set version for the given key slot; computeMAC selects whether a MAC is
	 * computed.
	 */
	public byte[] getKeySetVersion(byte keySlotNumber, byte keyDiv, boolean computeMAC);

	/**
	 * This function performs the asymmetric originality check for the provided uidPICC.
	 * @param uidPICC
	 */
	public boolean doAsymmetricOriginalityCheck(byte[] uidPICC);

	/**
	 * This function deactivates secondary application.
	 */
	public boolean deActivateSecondaryApplication();

	@Override
	public void format();

	/**
	 * This function initializes a key set.
	 *
	 * @param keyNumber key set number
	 * @param keyType key type
	 *
	 */
	public void initializeKeySet(byte keyNumber,  KeyType keyType);

	/**
	 * This function rolls to the given key set.
	 *
	 * @param keySetNumber key set number
	 */
	public void rollKeySet(byte keySetNumber);


	/**
	 * This function changes a key using the EV2 change key command.
	 */
	void ev2ChangeKey(int key, int keyTypePICCMaster, KeyType keyType,
					  byte[] cmac, byte[] cmacWriteModeKey, byte isVersionChanged);

	/**
	 * Produces the encrypted default key for a delegated application from the master key, app id
	 * and new key version.
	 */
	public byte[] generateEncryptedMISmartAppDefaultKey(IKeyData masterKey, KeyType keyType, byte[] appId, byte newKeyVersion);

	/**
	 * Computes the MAC that goes with a delegated application creation request.
	 */
	public byte[] generateMISmartAppMAC(byte[] appId,
										EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings miSmartAppSettings,
										byte[] damEncryptedDamMasterKey, IKeyData damMasterKey, KeyType keyType);

	/**
	 * Like the overload above, also covering the ISO application id and file id.
	 */
	public byte[] generateMISmartAppMAC(byte[] appId,
										EV2ApplicationKeySettings appKeySettings, MISmartApplicationSettings miSmartAppSettings,
										byte[] damEncryptedDamMasterKey, IKeyData damMasterKey, KeyType keyType,
										byte[] isoAppId, byte[] isoFileId);

	/**
	 * Returns delegated application information for the given delegated application id.
	 */
	public DelegatedInfo getDelegatedInfo(short delegatedaid);
	
	/**
	 * This class wraps Delegated Application Information
	 */
	public class DelegatedInfo {
		
		private byte damSlotVersion	= 0x00;
		private short quotaLimit	= 0x00;
		private short freeBlocks	= 0x00;
		private int appId	 		= 0x00;

		/**
		 * Constructor
		 *
		 * @param damSlotVersion
		 * @param quotaLimit
		 * @param freeBlocks
		 * @param appId
		 */
		public DelegatedInfo(byte damSlotVersion, short quotaLimit,
				short freeBlocks, int appId) {
			super();
			this.damSlotVersion = damSlotVersion;
			this.quotaLimit = quotaLimit;
			this.freeBlocks = freeBlocks;
			this.appId = appId;
		}

		/**
		 * Returns DAM Slot Version
		 *
		 * @return the damSlotVersion
		 */
		public final byte getDamSlotVersion() {
			return damSlotVersion;
		}

		/**
		 * Returns quotaLimit
		 *
		 * @return the quotaLimit
		 */
		public final short getQuotaLimit() {
			return quotaLimit;
		}

		/**
		 * Returns freeBlocks
		 *
		 * @return the freeBlocks
		 */
		public final short getFreeBlocks() {
			return freeBlocks;
		}

		/**
		 * Returns App Id
		 *
		 * @return the appId
		 */
		public final int getAppId() {
			return appId;
		}
	}
}

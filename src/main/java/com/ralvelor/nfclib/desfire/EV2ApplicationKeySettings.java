/*
 * Extends the application key settings with key-set options that travel in a third byte and, when
 * key sets are on, four more bytes. Decoding reuses the first two bytes through the base
 * constructor, then reads the optional third byte. Encoding starts from the base two bytes and
 * marks bit 0x10 of the second byte when any option is on. Then it appends the option byte and the
 * key-set values. The nested Builder extends the base Builder and repeats its field copying.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

public class EV2ApplicationKeySettings extends EV1ApplicationKeySettings {

	private boolean applicationCapabilityDataSet;
	private boolean applicationVCKeysSet;
	private boolean applicationKeySetsSet;
	private int applicationKeySetVersion;
	private int numberOfKeySets;
	private int maxKeySize;
	private byte rollKeysetAccessRight;
	
	public boolean isApplicationCapabilityDataSet() {
		return applicationCapabilityDataSet;
	}

	final void setApplicationCapabilityDataSet(boolean applicationCapabilityDataSet) {
		this.applicationCapabilityDataSet = applicationCapabilityDataSet;
	}

	public boolean isApplicationVCKeysSet() {
		return applicationVCKeysSet;
	}

	final void setApplicationVCKeysSet(boolean applicationVCKeysSet) {
		this.applicationVCKeysSet = applicationVCKeysSet;
	}

	public boolean isApplicationKeySetsSet() {
		return applicationKeySetsSet;
	}

	final void setApplicationKeySetsSet(boolean applicationKeySetsSet) {
		this.applicationKeySetsSet = applicationKeySetsSet;
	}

	public int getApplicationKeySetVersion() {
		return applicationKeySetVersion;
	}


	public int getNumberOfKeySets() {
		return numberOfKeySets;
	}


	public int getMaxKeySize() {
		return maxKeySize;
	}


	public byte getRollKeysetAccessRight() {
		return rollKeysetAccessRight;
	}

	/**
	 * The four trailing values are stored only when bit 0x01 of the third byte is set. They widen
	 * with sign, so 0x90 becomes -112, and toByteArray casts them back to the same byte. Flags are
	 * only ever switched on here, never off.
	 */
	public EV2ApplicationKeySettings(byte[] appkeysettings, byte appKeySetversion, byte maxNoKeysets, byte maxkeysize, byte rollkeysetsacessrights) {
		super(appkeysettings);
		byte appkeysetsettings = 0;
		if(appkeysettings.length > 2)
			appkeysetsettings = appkeysettings[2];

		if((appkeysetsettings & 0x04) == 0x04) {
			applicationCapabilityDataSet = true;
		}
		if((appkeysetsettings & 0x02) == 0x02) {
			applicationVCKeysSet= true;
		}
		if((appkeysetsettings & 0x01) == 0x01) {
			applicationKeySetsSet = true;
			applicationKeySetVersion = appKeySetversion;
			numberOfKeySets = maxNoKeysets;
			maxKeySize = maxkeysize;
			rollKeysetAccessRight = rollkeysetsacessrights;
		}
	}

	/**
	 * Leaves every key-set option false, but toByteArray still appends a zero option byte, giving
	 * three bytes.
	 */
	public EV2ApplicationKeySettings(byte[] appkeysettings) {
		super(appkeysettings);
	}
	
	/**
	 * Used only by the Builder; the base fields keep Java defaults, so the key type is null until
	 * build sets it.
	 */
	private EV2ApplicationKeySettings() {
		
	}
	
	/**
	 * Output is 3 bytes, or 7 when key sets are on. Example: Builder defaults plus key sets,
	 * version 1, 2 sets, size 16 and roll right 0 give {0x0F, 0x11, 0x01, 0x01, 0x02, 0x10, 0x00}.
	 */
	@Override
	public byte[] toByteArray() {

		byte[] defaultData = super.toByteArray();
		if(applicationCapabilityDataSet || applicationVCKeysSet || applicationKeySetsSet) {
			defaultData[1] |= 0x10;
		}
		
		// The int fields keep only their low 8 bits, so 256 encodes as 0x00.
		byte[] arData = new byte[]{(byte)applicationKeySetVersion, (byte)numberOfKeySets, (byte)maxKeySize,
				rollKeysetAccessRight};
		byte appkeysetsettings = 0;
		if(applicationCapabilityDataSet)
			appkeysetsettings |= 0x04;
		if(applicationVCKeysSet)
			appkeysetsettings |= 0x02;
		if(applicationKeySetsSet)
			appkeysetsettings |= 0x01;
		
		
		if(applicationKeySetsSet){
			defaultData = CustomModules.getUtility().append(new byte[][]{defaultData, new byte[]{appkeysetsettings}, arData});
			
		}else{
			defaultData = CustomModules.getUtility().append(new byte[][]{defaultData, new byte[]{appkeysetsettings}});			
		}
		return defaultData;
	}
	
	/**
	 * Setters inherited from the base Builder return the base type, so a chain must call these EV2
	 * setters before any inherited one to still reach them. The values here are not range-checked.
	 */
	public static class Builder extends EV1ApplicationKeySettings.Builder {
		
		private boolean applicationCapabilityData;
		private boolean applicationVCKeys;;
		private boolean applicationKeySets;
		private int applicationKeySetVersion;
		private int numberOfKeySets;
		private int maxKeySize;
		private byte rollKeysetAccessRight;
		
		public Builder setApplicationCapabilityData(boolean applicationCapabilityData) {
			this.applicationCapabilityData = applicationCapabilityData;
			return this;
		}

		public Builder setApplicationVCKeys(boolean applicationVCKeys) {
			this.applicationVCKeys = applicationVCKeys;
			return this;
		}

		public Builder setApplicationKeySets(boolean applicationKeySets) {
			this.applicationKeySets = applicationKeySets;
			return this;
		}

		public Builder setApplicationKeySetVersion(int applicationKeySetVersion) {
			this.applicationKeySetVersion = applicationKeySetVersion;
			return this;
		}

		public Builder setNumberOfKeySets(int numberOfKeySets) {
			this.numberOfKeySets = numberOfKeySets;
			return this;
		}

		public Builder setMaxKeySize(int maxKeySize) {
			this.maxKeySize = maxKeySize;
			return this;
		}

		public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
			this.rollKeysetAccessRight = rollKeysetAccessRight;
			return this;
		}
		
		/**
		 * Maps the inherited authentication fields the same way as the base build: application
		 * management goes to file management, and directory configuration goes to file
		 * configuration data.
		 */
		@Override
		public EV2ApplicationKeySettings build() {
			
			EV2ApplicationKeySettings appKeySettings = new EV2ApplicationKeySettings();
			appKeySettings.setApplicationVCKeysSet(applicationVCKeys);
			appKeySettings.setApplicationKeySetsSet(applicationKeySets);
			appKeySettings.setApplicationCapabilityDataSet(applicationCapabilityData);
			appKeySettings.applicationKeySetVersion = applicationKeySetVersion;
			appKeySettings.numberOfKeySets = numberOfKeySets;
			appKeySettings.maxKeySize = maxKeySize;
			appKeySettings.rollKeysetAccessRight = rollKeysetAccessRight;
			appKeySettings.setAuthenticationRequiredForFileManagement(authenticationRequiredForApplicationManagment);
			appKeySettings.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			appKeySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);
			appKeySettings.setAppMasterKeyChangeable(appMasterKeyChangeable);
			appKeySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			appKeySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			appKeySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			appKeySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return appKeySettings;
		
		}
	}
}

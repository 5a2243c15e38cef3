/*
 * Models the key settings of one application as flags plus an access-right byte, a key count, an
 * ISO-identifier flag and a key type, and converts them to and from a two-byte form. The
 * byte-array constructor decodes card bytes, and toByteArray encodes them. The nested Builder
 * fills the fields through the package-private setters, using the no-argument constructor. The
 * decoder reads no key type or ISO flag, and it forces the settings-changeable flag to true, so a
 * decoded object can encode differently from the bytes it came from.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;

public class EV1ApplicationKeySettings extends EV1KeySettings {
	
	private boolean appMasterKeyChangeable;
	private boolean authenticationRequiredForFileManagement;
	private boolean authenticationRequiredForFileConfigurationData;
	private boolean appKeySettingsChangeable;
	/**
	 * Holds the access right as it sits in the first byte, so values such as 0x10 or 0xE0 use the
	 * high nibble unshifted and can be ORed straight back in by toByteArray.
	 */
	private byte appKeyChangeAccessRight;
	/**
	 * Goes into the low nibble of the second byte; the Builder only accepts 0 to 14.
	 */
	private int maxNumberOfApplicationKeys;
	private boolean isoFileIdentifierPresent;
	/**
	 * Encoded in bits 0x40 and 0x80 of the second byte; the byte-array constructor always leaves
	 * it UNKNOWN.
	 */
	private KeyType keyTypeOfApplicationKeys;
	
	
	
	/**
	 * Used only by the Builders, which overwrite every field; until then the key type is UNKNOWN
	 * and the other fields keep Java defaults (false and zero).
	 */
	EV1ApplicationKeySettings() {
		keyTypeOfApplicationKeys = KeyType.UNKNOWN;
	}
	
		
	/**
	 * Needs at least two bytes, or indexing throws. In the low nibble of the first byte, bit 0x01
	 * set means the master key is changeable. The two authentication flags are true when their bit
	 * is clear: 0x04 for file management and 0x02 for configuration data. Bit 0x08 is not read.
	 * Example: {0x0F, 0x01} gives a changeable master key, no authentication needed for either,
	 * access right 0x00 and one key.
	 */
	public EV1ApplicationKeySettings(byte[] appkeysettings) {
		
		
		byte appKeysettings = (byte) (appkeysettings[0] & 0x0F);
		
		appKeySettingsChangeable = true;
		
		if((appKeysettings & 0x01) == 0x01) {
			appMasterKeyChangeable = true;
		} else {
			appMasterKeyChangeable = false;
		}
		
		if((appKeysettings & 0x04) != 0x04) {
			authenticationRequiredForFileManagement= true;
		} else {
			authenticationRequiredForFileManagement= false;
		}
		
		if((appKeysettings & 0x02) != 0x02) {
			authenticationRequiredForFileConfigurationData = true;
		} else {
			authenticationRequiredForFileConfigurationData = false;
		}
		// Keeps only the high nibble, unshifted: 0xE5 yields 0xE0.
		appKeyChangeAccessRight = (byte) (appkeysettings[0] & 0xF0);
		// Only the key count is taken from the second byte; its upper bits are dropped here.
		maxNumberOfApplicationKeys = appkeysettings[1] & 0x0F;
		
		keyTypeOfApplicationKeys = KeyType.UNKNOWN;
		isoFileIdentifierPresent = false;
		
		
	}


	public boolean isAppMasterKeyChangeable() {
		return appMasterKeyChangeable;
	}

	final void setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
		this.appMasterKeyChangeable = appMasterKeyChangeable;
	}

	public boolean isAuthenticationRequiredForFileConfigurationData() {
		return authenticationRequiredForFileConfigurationData;
	}

	final void setAuthenticationRequiredForFileConfigurationData(
			boolean authenticationRequiredForFileConfigurationData) {
		this.authenticationRequiredForFileConfigurationData = authenticationRequiredForFileConfigurationData;
	}

	public boolean isAuthenticationRequiredForFileManagement() {
		return authenticationRequiredForFileManagement;
	}

	final void setAuthenticationRequiredForFileManagement(
			boolean authenticationRequiredForFileManagement) {
		this.authenticationRequiredForFileManagement = authenticationRequiredForFileManagement;
	}

	public boolean isAppKeySettingsChangeable() {
		return appKeySettingsChangeable;
	}

	final void setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
		this.appKeySettingsChangeable = appKeySettingsChangeable;
	}

	public byte getAppKeyChangeAccessRight() {
		return appKeyChangeAccessRight;
	}

	final void setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
		this.appKeyChangeAccessRight = appKeyChangeAccessRight;
	}

	public int getMaxNumberOfApplicationKeys() {
		return maxNumberOfApplicationKeys;
	}

	final void setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
		this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
	}

	public boolean isIsoFileIdentifierPresent() {
		return isoFileIdentifierPresent;
	}

	final void setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
		this.isoFileIdentifierPresent = isoFileIdentifierPresent;
	}

	public KeyType getKeyTypeOfApplicationKeys() {
		return keyTypeOfApplicationKeys;
	}

	final void setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
		this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
	}

	/**
	 * Encodes the first byte as 0x08 when changeable, then 0x01, 0x04 and 0x02 for a changeable
	 * master key, no file-management authentication and no configuration authentication, ORed with
	 * the access right. The second byte is the key-type bits, 0x20 for the ISO flag, and the key
	 * count. Example with Builder defaults: 0x08|0x01|0x04|0x02 = 0x0F, and TWO_KEY_THREEDES with
	 * one key gives 0x01, so the result is {0x0F, 0x01}.
	 */
	@Override
	public byte[] toByteArray() {

		byte appKeysettings1 = (byte)0x00;
		byte appKeysettings2 = (byte)0x00;
		
		if(isAppKeySettingsChangeable())
			appKeysettings1 = (byte)0x08;
			
		if(isAppMasterKeyChangeable())
			appKeysettings1 |= (byte)0x01;
		
		if(!isAuthenticationRequiredForFileManagement())
			appKeysettings1 |= (byte)0x04;
		
		if(!isAuthenticationRequiredForFileConfigurationData())
			appKeysettings1 |= (byte)0x02;
		
		// THREEDES, TWO_KEY_THREEDES and UNKNOWN all encode as 0x00, so they cannot be told apart
		// in the output.
		switch(getKeyTypeOfApplicationKeys()) {
		
		case THREEDES:
		case TWO_KEY_THREEDES:
			appKeysettings2 = (byte)0x00;
			break;
			
		case THREE_KEY_THREEDES:
			appKeysettings2 = (byte)0x40;
			break;
		
		case AES128:
			appKeysettings2 = (byte)0x80;
			break;
		case UNKNOWN:
			appKeysettings2 = (byte)0x00;
			break;

		}
		
		if(isIsoFileIdentifierPresent()) {
			appKeysettings2 |= (byte)0x20;
		}
		
		// The count is ORed in without masking; the Builder's 0 to 14 check keeps it within the
		// low nibble.
		appKeysettings2 = (byte) (appKeysettings2 | getMaxNumberOfApplicationKeys());
		// The whole access-right byte is ORed in, so a value with low-nibble bits would add flag
		// bits. Values from the constructor or a high-nibble value such as 0x20 leave the flags as
		// computed.
		appKeysettings1 = (byte) (appKeysettings1 | getAppKeyChangeAccessRight());
		return new byte[]{appKeysettings1, appKeysettings2};		
	}
	
	/**
	 * Its fields are protected so the EV2 Builder can read them in its own build. Its defaults
	 * encode to {0x0F, 0x01}.
	 */
	public static class Builder {
		
		protected boolean appMasterKeyChangeable = true;
		protected boolean authenticationRequiredForDirectoryConfigurationData = false;
		protected boolean authenticationRequiredForApplicationManagment = false;
		protected boolean appKeySettingsChangeable = true;
		protected byte appKeyChangeAccessRight = 0x0;
		protected int maxNumberOfApplicationKeys = 1;
		protected boolean isoFileIdentifierPresent = false;
		protected KeyType keyTypeOfApplicationKeys = KeyType.TWO_KEY_THREEDES;
		
		
		public Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
			this.appMasterKeyChangeable = appMasterKeyChangeable;
			return this;
		}
		
		public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequiredForDirectoryConfigurationData) {
			this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
			return this;
		}
		
		public Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
			this.appKeySettingsChangeable = appKeySettingsChangeable;
			return this;
		}
		
		public Builder setAuthenticationRequiredForApplicationManagement(boolean authenticationRequiredForApplicationManagement) {
			this.authenticationRequiredForApplicationManagment = authenticationRequiredForApplicationManagement;
			return this;
		}
		
		public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
			this.appKeyChangeAccessRight = appKeyChangeAccessRight;
			return this;
		}
		
		/**
		 * Rejects anything outside 0 to 14 by throwing InvalidArgumentException and leaves the
		 * previous value in place; 15 is refused even though it would fit the nibble.
		 */
		public Builder setMaxNumberOfApplicationKeys(int maxNumberOfKeys) {
			if(maxNumberOfKeys > 14 || maxNumberOfKeys < 0) 
				throw new InvalidArgumentException("maximum number of keys should be between 0 and 14");
			this.maxNumberOfApplicationKeys = maxNumberOfKeys;
			return this;
		}
		
		public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
			this.isoFileIdentifierPresent = isoFileIdentifierPresent;
			return this;
		}
		
		public Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
			this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
			return this;
		}
		
		/**
		 * authenticationRequiredForApplicationManagment is stored as the file-management flag, and
		 * authenticationRequiredForDirectoryConfigurationData as the file-configuration-data flag.
		 */
		public EV1ApplicationKeySettings build() {
			
			EV1ApplicationKeySettings appKeySettings = 
					new EV1ApplicationKeySettings();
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

/*
 * Models the card-level key settings as four flags held in one byte. The byte constructor decodes
 * a card byte; toByteArray encodes the flags back. The Builder goes through the private
 * constructor and package-private setters. Unlike the application settings, a set bit here means
 * authentication is required, not that it is waived.
 */
package com.ralvelor.nfclib.desfire;

public class EV1PICCKeySettings extends EV1KeySettings {

	private boolean piccMasterKeyChangeable;
	private boolean authenticationRequiredForDirectoryConfigurationData;
	private boolean authenticationRequiredForApplicationManagement;
	private boolean piccKeySettingsChangeable;
		
	public boolean isAuthenticationRequiredForApplicationManagement() {
		return authenticationRequiredForApplicationManagement;
	}

	final void setAuthenticationRequiredForApplicationManagement(boolean authenticationRequiredForApplicationManagement) {
		this.authenticationRequiredForApplicationManagement = authenticationRequiredForApplicationManagement;
	}

	public boolean isPiccKeySettingsChangeable() {
		return piccKeySettingsChangeable;
	}

	final void setPiccKeySettingsChangeable(boolean piccKeySettingsChangeable) {
		this.piccKeySettingsChangeable = piccKeySettingsChangeable;
	}

	public boolean isAuthenticationRequiredForDirectoryConfigurationData() {
		return authenticationRequiredForDirectoryConfigurationData;
	}

	final void setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequiredForDirectoryConfigurationData) {
		this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
	}

	public boolean isPiccMasterKeyChangeable() {
		return piccMasterKeyChangeable;
	}

	final void setPiccMasterKeyChangeable(boolean piccMasterKeyChangeable) {
		this.piccMasterKeyChangeable = piccMasterKeyChangeable;
	}
	
	
	/**
	 * Reachable only through the Builder; all flags stay false until build sets them.
	 */
	private EV1PICCKeySettings() {
		
	}
		
	/**
	 * Reads only the low nibble and ignores bit 0x08, so the settings-changeable flag is always
	 * true. Example: 0x09 gives a changeable master key and no authentication required for
	 * application management or directory data, and toByteArray turns that back into {0x09}.
	 */
	public EV1PICCKeySettings(byte b) {
		
		byte keySettings = (byte) (b & 0x0F);
		
		piccKeySettingsChangeable = true;
		
		if((keySettings & 0x01) == 0x01) {
			piccMasterKeyChangeable = true;
		} else {
			piccMasterKeyChangeable = false;
		}
		
		if((keySettings & 0x04) == 0x04) {
			authenticationRequiredForApplicationManagement= true;
		} else {
			authenticationRequiredForApplicationManagement= false;
		}
		
		if((keySettings & 0x02) == 0x02) {
			authenticationRequiredForDirectoryConfigurationData = true;
		} else {
			authenticationRequiredForDirectoryConfigurationData = false;
		}
	}

	/**
	 * Returns one byte. With every flag true: 0x08|0x01|0x04|0x02 = 0x0F.
	 */
	@Override
	public byte[] toByteArray() {
		
		byte keySettings = (byte)0x00;
		if(isPiccKeySettingsChangeable())
			keySettings = (byte)0x08;
			
		if(isPiccMasterKeyChangeable())
			keySettings |= (byte)0x01;
		
		if(isAuthenticationRequiredForApplicationManagement())
			keySettings |= (byte)0x04;
		
		if(isAuthenticationRequiredForDirectoryConfigurationData())
			keySettings |= (byte)0x02;
	
		return new byte[]{keySettings};
	}
	
	
	/**
	 * Its defaults are all true, so building without setters encodes to {0x0F}.
	 */
	public static class Builder {
		
		private boolean piccMasterKeyChangeable = true;
		private boolean authenticationRequiredForDirectoryConfigurationData = true;
		private boolean authenticationRequiredForApplicationManagement = true;
		private boolean piccKeySettingsChangeable = true;
		
		public Builder setPiccMasterKeyChangeable(boolean piccMasterKeyChangeable) {
			this.piccMasterKeyChangeable = piccMasterKeyChangeable;
			return this;
		}
		
		public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequiredForDirectoryConfigurationData) {
			this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
			return this;
		}
		
		public Builder setPiccKeySettingsChangeable(boolean piccKeySettingsChangeable) {
			this.piccKeySettingsChangeable = piccKeySettingsChangeable;
			return this;
		}
		
		public Builder setAuthenticationRequiredForApplicationManagement(boolean authenticationRequiredForApplicationManagement) {
			this.authenticationRequiredForApplicationManagement = authenticationRequiredForApplicationManagement;
			return this;
		}
		
		public EV1PICCKeySettings build() {
			EV1PICCKeySettings piccKeySettings = 
					new EV1PICCKeySettings();
			piccKeySettings.setAuthenticationRequiredForApplicationManagement(authenticationRequiredForApplicationManagement);
			piccKeySettings.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			piccKeySettings.setPiccKeySettingsChangeable(piccKeySettingsChangeable);
			piccKeySettings.setPiccMasterKeyChangeable(piccMasterKeyChangeable);
			return piccKeySettings;
		}
		
	}
}

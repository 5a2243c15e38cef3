/*
 * Adds configuration modes 3 to 6 and a second pair of mode-0 flags, building on the inherited
 * flag, key and ATS modes. Each setter records its data and sets the mode, so the last call wins.
 * buildPayload reproduces modes 1 and 2 unchanged, emits all four mode-0 flags, and adds the new
 * modes.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Adds modes 3 to 6; mode 5 sends both PCD capability arrays after the mode byte.
 */
public class EV2PICCConfigurationSettings extends EV1PICCConfigurationSettings{
	
	private boolean secureMessagingPlainAllowed;
	private boolean secureMessagingMacAllowed;
	private boolean secureMessagingEncAllowed;
	private byte[] isoDfName;
	private byte[] pcdCapabilities1;
	private byte[] pcdCapabilities2;
	private byte sak1;
	private byte sak2;
	private byte[] vcIid;
	private boolean randomIdEnabled2;
	private boolean configurationChangeable2;

	/**
	 * Stores into the second pair of flags, which map to bits 0x08 and 0x04; the inherited pair
	 * (0x01, 0x02) keeps any earlier values.
	 */
	@Override
	public void setPICCConfigurations(boolean configurationChangeable, boolean randomIdEnabled){
		this.configurationChangeable2 = configurationChangeable;
		this.randomIdEnabled2 = randomIdEnabled;		
		this.configurationMode = 0;
	}
	
	/**
	 * buildPayload then yields {0x03, sak1, sak2}.
	 */
	public void setSAK(byte sak1, byte sak2) {
		this.sak1 = sak1;
		this.sak2 = sak2;
		this.configurationMode = 3;
	}
	
	public void setSecureMessagingConfig(boolean secureMessagingPlainAllowed, boolean secureMessagingMacAllowed,
			boolean secureMessagingEncAllowed) {
		this.secureMessagingPlainAllowed = secureMessagingPlainAllowed;
		this.secureMessagingMacAllowed = secureMessagingMacAllowed;
		this.secureMessagingEncAllowed = secureMessagingEncAllowed;
		this.configurationMode = 4;
	}
	
	public void setPCDCap(byte[] pcdCap1, byte[] pcdCap2) {
		this.pcdCapabilities1 = pcdCap1;
		this.pcdCapabilities2 = pcdCap2;
		this.configurationMode = 5;
	}
	
	/**
	 * Shares mode 6 with setISODFName; if both have been set, buildPayload sends this value.
	 */
	public void setVCIID(byte[] vciid) {
		this.vcIid = vciid;
		this.configurationMode = 6;
	}
	
	public void setISODFName(byte[] isodfName) {
		this.isoDfName = isodfName;
		this.configurationMode = 6;
	}
	
	/**
	 * Returns null when the mode is outside 0 to 6, or in mode 6 when neither identifier nor name
	 * is set.
	 */
	@Override
	final byte[] buildPayload(){
		byte[] _data = null;
		switch(configurationMode){
			// Example: with only this class's setter called with (true, true), configByte is
			// 0x08|0x04 = 0x0C, giving {0x00, 0x0C}.
			case 0:{
				byte configByte = 0x00;
				if(configurationChangeable2){
					configByte |= 0x08;
				}
				if(randomIdEnabled2){
					configByte |= 0x04;
				}
				
				if (configurationChangeable) {
					configByte |= 0x01;
				}
				if(randomIdEnabled){
					configByte |= 0x02;
				}
				_data = new byte[]{this.configurationMode,configByte};
				break;
			}
			case 1:{
				_data = new byte[26];
				_data[0] = this.configurationMode;
				for(int i = 1 ; i <= this.appDefaultKey.length ; i++){
					_data[i] = this.appDefaultKey[i-1];
				}
				_data[25] = this.appDefaultKeyVersion;
				break;
			}
			case 2:{
				_data = new byte[this.ats.length+1];
				_data[0] = this.configurationMode;
				for(int i = 1 ; i <= this.ats.length ; i++){
					_data[i] = this.ats[i-1];
				}
				break;
			}
			case 3:
				_data  = new byte[3];
				_data[0] = this.configurationMode;
				_data[1] = sak1;
				_data[2] = sak2;
				break;
			case 4:
				_data  = new byte[3];
				_data[0] = this.configurationMode;
				_data[1] = 0x00;
				_data[2] = 0x00;
				break;
			case 5:
				// One mode byte plus both arrays back to back: a 2-byte and a 3-byte array give 6
				// bytes, with the second array starting at index 3.
				_data = new byte[this.pcdCapabilities1.length + this.pcdCapabilities2.length + 1];
				_data[0] = this.configurationMode;
				for(int i = 1 ; i <= this.pcdCapabilities1.length ; i++){
					_data[i] = this.pcdCapabilities1[i-1];
				}
				for(int i = 1 ; i <= this.pcdCapabilities2.length ; i++){
					_data[this.pcdCapabilities1.length + i] = this.pcdCapabilities2[i-1];
				}
				break;
			case 6:{
				
				// The identifier is checked first, so a name set after it is not sent while the
				// identifier is non-null.
				if(vcIid != null) {
					_data = new byte[this.vcIid.length+1];
					_data[0] = this.configurationMode;
					for(int i = 1 ; i <= this.vcIid.length ; i++){
						_data[i] = this.vcIid[i-1];
					}
				} else if(isoDfName !=null) {
					_data = new byte[this.isoDfName.length+1];
					_data[0] = this.configurationMode;
					for(int i = 1 ; i <= this.isoDfName.length ; i++){
						_data[i] = this.isoDfName[i-1];
					}
				}
				
				break;
			}
		}
		return _data;
	}
}

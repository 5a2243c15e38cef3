/*
 * Collects one configuration change for the card and turns it into a byte payload whose first byte
 * is the mode. Each setter stores its data and switches the mode, so the last setter called
 * decides what buildPayload emits. Mode 0 carries a flag byte, mode 1 a default key and its
 * version, and mode 2 an ATS.
 */
package com.ralvelor.nfclib.desfire;

public class EV1PICCConfigurationSettings {

	boolean randomIdEnabled;
	boolean configurationChangeable;
	//Configuration mode can be 0 1 2
	byte configurationMode;
	byte[] appDefaultKey;
	byte appDefaultKeyVersion;
	byte[] ats;
	
	/**
	 * Example: changeable true and random ID false produce {0x00, 0x01} from buildPayload.
	 */
	public void setPICCConfigurations(boolean configurationChangeable, boolean randomIdEnabled){
		this.configurationChangeable = configurationChangeable;
		this.randomIdEnabled = randomIdEnabled;		
		this.configurationMode = 0;
	}
	
	public void setAppDefaultKey(byte[] appDefaultKey, byte appDefaultKeyVersion){
		this.appDefaultKey = appDefaultKey;
		this.appDefaultKeyVersion = appDefaultKeyVersion;
		this.configurationMode = 1;
	}
	
	public void setATS(byte[] ats){
		this.ats = ats;
		this.configurationMode = 2;
	}
	
	/**
	 * Returns null for any mode other than 0, 1 or 2.
	 */
	byte[] buildPayload(){
		byte[] _data = null;
		switch(configurationMode){
			case 0:{
				byte configByte = 0x00;
				if(configurationChangeable){
					configByte |= 0x01;
				}
				if(randomIdEnabled){
					configByte |= 0x02;
				}
				_data = new byte[]{this.configurationMode,configByte};
				break;
			}
			case 1:{
				// Fixed 26 bytes. Keys shorter than 24 bytes leave zero padding before the version
				// at index 25, and keys longer than 25 bytes overflow the array.
				_data = new byte[26];
				_data[0] = this.configurationMode;
				for(int i = 1 ; i <= this.appDefaultKey.length ; i++){
					_data[i] = this.appDefaultKey[i-1];
				}
				_data[25] = this.appDefaultKeyVersion;
				break;
			}
			case 2:{
				// The payload is one byte longer than the ATS, e.g. a 5-byte ATS gives 6 bytes.
				_data = new byte[this.ats.length+1];
				_data[0] = this.configurationMode;
				for(int i = 1 ; i <= this.ats.length ; i++){
					_data[i] = this.ats[i-1];
				}
				break;
			}
		}
		return _data;
	}
	
}

package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Map;

/**
 * Plus EV1 SL1 interface with all functionalities specific to PlusEV1 SL1.
 */
public interface IPlusEV1SL1 extends IPlusSL1{
				
	/**
	 * Method to Enable the Layer 4 communication.
	 */
	void enableLayer4Activation();
	/**
	 * Method to Disable the Layer 4 communication
	 */
	void disableLayer4Activation();
	/**
	 * Method to activate the layer 4 communication
	 */	
	void activateLayer4();

	/**
	 * Method to get the version information of the card
	 * @return version information ( 8 bytes of data ), 
	 * First 2 bytes = Protocol technology used
	 * Second 2 bytes = Hardware version
	 * Third 2 bytes = Software version
	 * Fourth 2 bytes = Information related to Storage Size
	 */
	byte[] getVersion();
	
	/**
	 * Helper method to perform tasks specific to SL3 sectors.
	 * Note : Authentication is required before accessing SL3 sectors using this methods
	 * 
	 * @return IPlusEV1SL3
	 */
	IPlusEV1SL3 getSL3SectorHelper();


	/*
	 * Methods section for the sectorswitch command (EV1 mode)
	 * Please note that Authentication MUST be done prior to issuing a sectorswitch cmd
	 */
	
	/**
	 * Sector(s) will be switched to SL3 mode (SL1 and SL3 sectors can be mixed on a card)
	 * If desired sector for the CompatibleSL3Switch is not available at all, then the card SHOULD
	 * find a not yet used sector and SHOULD use that.
	 * @param cardKey IKeyData for the AES-128 control key
	 * @param sectorNo int, sector number that should be switched (starts with first one at 0x00 and ends last one at 0x27 )
	 * @param sectorKeyA IKeyData for the AES-128 key A
	 */
	void sectorSwitchToSL3(IKeyData cardKey, int sectorNo, IKeyData sectorKeyA);

	/**
	 * Sector(s) will be switched to SL3 mode (SL1 and SL3 sectors can be mixed on a card)
	 * If desired sector for the CompatibleSL3Switch is not available at all, then the card SHOULD
	 * find a not yet used sector and SHOULD use that.
	 * @param cardKey IKeyData for the AES-128 control key 
	 * @param sectorNo int, sector number that should be switched (starts with first one at 0x00 and ends last one at 0x27 )
	 * @param authKeyMap Map<Integer, IKeyData> of keys, where 1st depicts the block no , and 2nd the key data. Can be NULL if no absolute blocks are needed
	 */
	void sectorSwitchToSL3(IKeyData cardKey, int sectorNo,	Map<Integer, IKeyData> authKeyMap);

	/**
	 * Sector(s) will be switched to SL1SL3Mix mode (SL1 and SL3 sectors can be mixed on a card)
	 * If desired sector for the CompatibleSL3Switch is not available at all, then the card SHOULD
	 * find a not yet used sector and SHOULD use that.
	 * @param cardKey IKeyData for the AES-128 control key 
	 * @param sectorNo int, sector number that should be switched (starts with first one at 0x00 and ends last one at 0x27 )
	 * @param sectorKeyB IKeyData for the AES-128 key B
	 */
	void sectorSwitchToSL1SL3Mix(IKeyData cardKey, int sectorNo, IKeyData sectorKeyB);	

	/**
	 * Sector(s) will be switched to SL1SL3Mix mode (SL1 and SL3 sectors can be mixed on a card)
	 * If desired sector for the CompatibleSL3Switch is not available at all, then the card SHOULD
	 * find a not yet used sector and SHOULD use that.
	 * @param cardKey IKeyData for the AES-128 control key
	 * @param sectorNo int, sector number that should be switched (starts with first one at 0x00 and ends last one at 0x27 )
	 * @param blockKeyMap Map<Integer, IKeyData> of keys, where 1st depicts the block no , and 2nd the key data. Can be NULL if no absolute blocks are needed
	 */
	void sectorSwitchToSL1SL3Mix(IKeyData cardKey, int sectorNo, Map<Integer, IKeyData> blockKeyMap);
}

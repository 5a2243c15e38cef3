package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PlusEV1SL1Wrapper acts as wrapper around Mifare classic for Plus EV1 in SL1 mode. 
 * It implements various methods to not only using Mifare classic as is but also 
 * supports switching a sector from SL1 to SL3. For this, switchToSL3 or sectorSwitchToSL3
 * methods can be used.
 */
final class PlusEV1SL1Wrapper implements IPlusEV1SL1 {
    private PlusEV1SL1Session sl1Session;
    private IMFClassic classic = null;

    public PlusEV1SL1Wrapper(CustomModules customModules) {
        sl1Session = new PlusEV1SL1Session(customModules);
    }

    public PlusEV1SL1Wrapper(CustomModules customModules, IMFClassic classic) {
        this.classic = classic;
        sl1Session = new PlusEV1SL1Session(customModules);
    }

    /**
     * Get the number of sectors in the card.
     * 
     * @return Number of sectors
     */
    @Override
    public final int getSectorCount() {
        return classic.getSectorCount();
    }

    /**
     * Get the number of blocks in the card.
     * 
     * @return Number of blocks
     */
    @Override
    public final int getBlockCount() {
        return classic.getBlockCount();
    }

    /**
     * Get the number of blocks in a sector
     * 
     * @param sectorIndex Sector index
     * @return Number of blocks in a sector
     */
    @Override
    public final int getBlockCountInSector(int sectorIndex) {
        return classic.getBlockCountInSector(sectorIndex);
    }

    /**
     * Get the sector number to which a block belongs
     * 
     * @param blockIndex Block index
     * @return Sector number
     */
    @Override
    public final int blockToSector(int blockIndex) {
        return classic.blockToSector(blockIndex);
    }

    /**
     * Get the first block of a sector
     * 
     * @param sectorIndex Sector index
     * @return Block index
     */
    @Override
    public final int sectorToBlock(int sectorIndex) {
        return classic.sectorToBlock(sectorIndex);
    }

    /**
     * Authenticate selected Mifare Classic sector with key 'A'.
     * 
     * @param nSectorIndex Sector index for authentication
     * @param key Key to use for authentication
     * @see IMFClassic
     */
    @Override
    public final void authenticateSectorWithKeyA(int nSectorIndex, byte[] key) {
        classic.authenticateSectorWithKeyA(nSectorIndex, key);
    }

    /**
     * Authenticate selected Mifare Classic sector with key 'B'.
     * 
     * @param nSectorIndex Sector index for authentication
     * @param key Key to use for authentication
     * @see IMFClassic
     */
    @Override
    public final void authenticateSectorWithKeyB(int nSectorIndex, byte[] key) {
        classic.authenticateSectorWithKeyB(nSectorIndex, key);
    }

    /**
    * Read a block of data from the card
    * 
    * @param blockIndex The Block index
    * @return Data byte array of read data
    * @see IMFClassic
    */
    @Override
    public final byte[] readBlock(int blockIndex) {
        return classic.readBlock(blockIndex);
    }

    /**
    * Write a block of data to a data block. 
    * 
    * @param blockIndex Block index to write to.
    * @param blockData Data to be written
    * @see IMFClassic
    */
    @Override
    public final void writeBlock(int blockIndex, byte[] blockData) {
        classic.writeBlock(blockIndex, blockData);
    }

    /**
     * Increment the value block pointed by the blockIndex by the 'value' parameter
     * 
     * @param blockIndex Block to be used for increment
     * @param value value to increment
     * @see IMFClassic
     */
    @Override
    public final void increment(int blockIndex, int value) {
        classic.increment(blockIndex, value);
    }

    /**
    * Decrement the value block pointed by the blockIndex by the 'value' parameter
    * 
    * @param blockIndex Block to be used for decrement
    * @param value value to decrement
    * @see IMFClassic
    */
    @Override
    public final void decrement(int blockIndex, int value) {
        classic.decrement(blockIndex, value);
    }

    /**
    * Transfer the value set using Increment/Decrement/Restore methods to a value block
    * 
    * @param blockIndex Block index where the value is to be transferred 
    * @see IMFClassic
    */
    @Override
    public final void transfer(int blockIndex) {
        classic.transfer(blockIndex);
    }
    
    /**
    * Restore a block.
    * 
    * @param blockIndex block to restore.
    * @see IMFClassic
    */
    @Override
    public final void restore(int blockIndex) {
        classic.restore(blockIndex);
    }

    /**
     * Transceive an APDU
     * 
     * @param apdu APDU to be sent
     * @return Response APDU
     */
    @Override
    public final byte[] transceive(byte[] apdu) {
        return classic.transceive(apdu);
    }

    /**
     * Get the max frame length (FSD)
     * 
     * @return Max frame length
     */
    @Override
    public final int getMaxTransceiveLength() {
        return classic.getMaxTransceiveLength();
    }

    /**
     * Set the authentication configuration of the block pointed by the blockindex
     * 
     * @param sectorIndex Sector index 
     * @param keyAforBlock Key A 
     * @param accessBits Access bits to write 
     * @param keyBforBlock Key B 
     * @see IMFClassic
     */
    @Override
    public final void setAuthConfig(int sectorIndex, byte[] keyAforBlock, byte[] accessBits, byte[] keyBforBlock) {
        classic.setAuthConfig(sectorIndex, keyAforBlock, accessBits, keyBforBlock);
    }

    /**
    * Personalize the UID using the given option
    * 
    * @param option UID option value
    * @see IMFClassic
    */
    @Override
    public final void personalizedUid(byte option) {
        classic.personalizedUid(option);
    }

    /**
     * Get the delivery type of this card
     * 
     * @return String w.r.t the delivery type
     */
    @Override
    public final String getDeliveryType() {
        return classic.getDeliveryType();
    }

    /**
     * Get the CardType type of this class
     * 
     * @return Type of card
     */
    @Override
    public final CardType getType() {
        return CardType.PlusEV1SL1;
    }

    /**
     * Get the total memory in the card
     * 
     * @return Total memory in the card
     */
    @Override
    public final int getTotalMemory() {
        return classic.getTotalMemory();
    }
    
    /**
    * Get the UID for the card
    * 
    * @return  byte array for the discovered card UID.
    * @see IMFClassic
    */
    @Override
    public final byte[] getUID() {
        return classic.getUID();
    }

    /**
    * Get the Manufacturer UID for the card.
    * 
    * @return  byte array for the Manufacturer UID for the card.
    * @see IMFClassic
    */
    @Override
    public final byte[] getManufacturerUID() {
        return classic.getManufacturerUID();
    }

    /**
     * Returns whether this card is an NXP classic type card or not
     * 
     * @return boolean whether card is NXP or not
     */
    @Override
    public final boolean isNXP() {
        return classic.isNXP();
    }
    
    /**
     * Get ATQA for the card
     * 
     * @return ATQA byte array
     */
    @Override
    public final byte[] getATQA() {
        return classic.getATQA();
    }

    /**
     * Get SAK for the card
     * 
     * @return SAK value
     */
    @Override
    public final short getSAK() {
        return classic.getSAK();
    }

    /**
     * Get the manufacturer data of the card
     * 
     * @return ManufacturerData byte array
     */
    @Override
    public final byte[] getManufacturerData() {
        return classic.getManufacturerData();
    }

    /**
    * Get card details from the card.
    * 
    * @return CardDetails object which has all the required details
    * @see IMFClassic
    */
    @Override
    public final IMFClassic.CardDetails getCardDetails() {
        return classic.getCardDetails();
    }

    /**
     * Get the reader used to connect to the card
     * 
     * @return The reader object
     */
    @Override
    public final IReader getReader() {
        return sl1Session.getReader();
    }

    /**
    * Check if the given UID is a fixed non-unique UID
    * 
    * @param uid UID to check
    * @return true  if UID is using NXP FNUID
    * @see IMFClassic
    */
    @Override
    public final boolean isFNUID(byte[] uid) {
        return classic.isFNUID(uid);
    }

    /**
    * Check if the given UID is a random UID
    * 
    * @param uid UID to check
    * @return true if uid is a random UID
    * @see IMFClassic
    */
    @Override
    public final boolean isRandomUID(byte[] uid) {
        return classic.isRandomUID(uid);
    }

    /**
     * Switch the card from SL1 to SL3 mode.
     * 
     * @param authKey key used for authentication
     */
    @Override
    public final void switchToSL3(IKeyData authKey) {
        sl1Session.switchToSL3(authKey);
    }

    /**
     * Get the sub type of this Plus card
     * 
     * @return Plus sub type
     */
    @Override
    public final IPlus.SubType getPlusType() {
        return IPlus.SubType.UNKNOWN;
    }

      /**
      * Not supported in this mode; does nothing.
      * 
      * @param authKey key used for authentication
      * @param sectorNo Sector to be switched
      * @param newDeviceKey the new Device key
      */
    @Override
    public final void sectorSwitchToSL3(IKeyData authKey, int sectorNo, IKeyData newDeviceKey) {
    }

    /**
     * Switches sectors of the Security Level 1 card to Security Level 3.
     * <p> The reader is reconnected and layer 4 is activated, then the numbers of all keys
     * in cardKeys are sent to the card. The card's response is decrypted with each of
     * those keys and with authKey, rotated and returned together with a random value,
     * encrypted the reverse way. The reader is reconnected afterwards.
     * 
     * @param authKey key used for authentication
     * @param sectorNo Sector to be switched
     * @param cardKeys KeyMap for all the existing keys in card, including Root key
     * @see IPlusSL3
     * @see IKeyData
     */
    @Override
    public final void sectorSwitchToSL3(IKeyData authKey, int sectorNo, Map<Integer, IKeyData> cardKeys) {
         sl1Session.modules.getTransceive().getReader().close();
         sl1Session.modules.getTransceive().getReader().connect();
         sl1Session.activateIso();
         
        byte[] cmdHeader = new byte[3];

        cmdHeader[1] = CustomModules.getUtility().intToBytes(36870, 2)[0];
        cmdHeader[2] = CustomModules.getUtility().intToBytes(36870, 2)[1];

        byte[] randA = sl1Session.modules.getCrypto().generateRandom(16);
        cmdHeader[0] = sl1Session.pendingCommand;
        byte[] cardKeyNos = new byte[0];
        Set<Integer> keySet = cardKeys.keySet();
        for (Integer index : keySet) {
            cardKeyNos = CustomModules.getUtility().append(new byte[][] {
                    cardKeyNos,
                    CustomModules.getUtility().intToBytes(index, 2) });
        }

        byte[] respApdu = sl1Session.transceive(CustomModules.getUtility().append(
                cmdHeader, new byte[] {
                    (byte) keySet.size()
                }, cardKeyNos));
        
        if (respApdu[0] != sl1Session.ack4Status) {
            throw new PICCException("Response : " + sl1Session.statusMessages.get(respApdu[0]));
        }

        byte[] ticket;
        try {
            ticket = Arrays.copyOfRange(respApdu, 1, sl1Session.blockSize + 1);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new InvalidResponseLengthException(
                    "unable to get adequate number of bytes, possible android.nfc middleware issue");
        }

        if (authKey == null) {
            throw new NullPointerException("Mifare Plus authenticate - authKey == null");
        }

        byte[] initVector = new byte[16];
        Arrays.fill(initVector, (byte) 0);

        // decrypt the card's challenge with each card key, then with authKey
        sl1Session.modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1",
                CustomModules.getUtility().dumpBytes(ticket));
        for (Integer index : keySet) {
            sl1Session.modules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1",
                    CustomModules.getUtility().dumpBytes(ticket));
            ticket = sl1Session.cbcCrypto2.decrypt(cardKeys.get(index), initVector, ticket);
        }
        ticket = sl1Session.cbcCrypto2.decrypt(authKey, initVector, ticket);

        byte[] randBrot = CustomModules.getUtility().rotateOneByteLeft(ticket);

        Arrays.fill(initVector, (byte) 0);

        byte[] encrypt = CustomModules.getUtility().concat(randA, randBrot);
        
        encrypt = sl1Session.cbcCrypto2.encrypt(authKey, initVector, encrypt);
        // the card keys are applied in the reverse order of the decryption above
        List<Integer> keysBack = new ArrayList<>(keySet);
        Collections.reverse(keysBack);
        for (Integer index : keysBack) {
            sl1Session.modules.getLogger().log(ILogger.LogLevel.ERROR, "PLUSEV1_SL1",
                    CustomModules.getUtility().dumpBytes(encrypt));
            encrypt = sl1Session.cbcCrypto2.encrypt(cardKeys.get(index), initVector, encrypt);
        }

        respApdu = sl1Session.transceive(CustomModules.getUtility().append(sl1Session.readCommand,
                encrypt));
        if (respApdu[0] != sl1Session.ack4Status) {
            throw new PICCException("Response : " + sl1Session.statusMessages.get(respApdu[0]));
        }
        sl1Session.modules.getTransceive().getReader().close();
        sl1Session.modules.getTransceive().getReader().connect();
    }
    
    /**
     * Not supported in this mode; does nothing.
     * 
     * @param authKey Key used for authentication
     * @param sectorsToShift Sectors to be switched
     * @param newKeys Key map for the keys in card
     */
    @Override
    public final void sectorSwitchToSL1SL3Mix(IKeyData authKey, int sectorsToShift, Map<Integer, IKeyData> newKeys) {
    }
    

    /**
     * Not supported in this mode; does nothing.
     * 
     * @param authKey key used for authentication
     * @param sectorNo Sector to be switched
     * @param cardKeys key for the card
     */
    @Override
    public final void sectorSwitchToSL1SL3Mix(IKeyData authKey, int sectorNo, IKeyData cardKeys) {
    }
    
    /**
     * Get the version information of the card including software/ hardware/ production details.
     * 
     * @return byte array containing version information
     */
    @Override
    public final byte[] getVersion() {
        return sl1Session.getVersion();
    }

    /**
     * This command enables the Layer 4 (or short for ISO:14443-4) mode of the card.
     * 
     * @see IPlusSL3#disableLayer4Activation
     */
    @Override
    public final void enableLayer4Activation() {
        byte[] apdu = new byte[] {};
        apdu = sl1Session.modules.getTransceive().apduExchange(apdu);
        if (apdu[0] != sl1Session.ack4Status) {
            throw new PICCException("Response : " + sl1Session.statusMessages.get(apdu[0]));
        }
    }
 
    /**
     * This command disables the Layer 4 (or short for ISO:14443-4) mode of the card.
     * 
     * @see IPlusSL3#enableLayer4Activation
     */
    @Override
    public final void disableLayer4Activation() {
        byte[] apdu = new byte[] {};
        apdu = sl1Session.modules.getTransceive().apduExchange(apdu);
        if (apdu[0] != sl1Session.ack4Status) {
            throw new PICCException("Response : " + sl1Session.statusMessages.get(apdu[0]));
        }
    }
    
    /**
     * Activates layer 4 (ISO:14443-4) on the card.
     */
    @Override
    public final void activateLayer4() {
        sl1Session.activateIso();
    }
    
    /**
     * Get the helper to perform the SL3 related operations. 
     * @return the SL3 helper
     */
    @Override
    public final IPlusEV1SL3 getSL3SectorHelper() {
        return sl1Session;
    }

    /**
     * Do Originality Check using Crypto modules available in android mobile
     * <p>
     * This method can be used to verify if the card is genuine NXP card or
     * not.
     * 
     * @return true - Valid NXP tag, false - invalid tag.
     */
    @Override
    public final boolean doOriginalityCheck() {
        return sl1Session.doOriginalityCheck();        
    }

}

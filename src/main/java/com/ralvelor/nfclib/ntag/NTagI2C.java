/*
 * Drives an NTAG I2C tag of either 1K or 2K size by exchanging raw commands with it: page reads
 * and writes, the NDEF message, lock bits and the 8 configuration bytes. The constructor fixes the
 * page map for the card type. sectorSelect both switches the tag's memory sector and rewrites the
 * page bounds that the address checks use, so currentSector must match the tag. On the 2K card
 * most methods first select sector 0 (NDEF data and capability container) or sector 1
 * (configuration and dynamic lock page), do their work, then select the saved sector again.
 * Configuration bytes, the dynamic lock page and the static lock page are cached after their first
 * read in cachedUid, cachedPageData and staticLockCache, and the single-field setters edit a copy,
 * write only the page holding the changed bytes, then store the copy back.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

public class NTagI2C extends AbstractNTag implements INTagI2C {

    /**
     * Page read as the static lock page by makeCardReadOnly; bytes 2 and 3 of that page receive
     * the lock bits.
     */
    private int ccPage = 2;
    /**
     * OR-masks applied to bytes 0 and 1 of the dynamic lock page by makeCardReadOnly; byte 0 uses
     * 0xFF, and the constructor sets byte 1's mask to 0x3F for the 1K card and 0x7F for the 2K
     * card.
     */
    private byte lockByte0Mask = (byte) 0xFF;
    byte lockByte1Mask = (byte) 0x3F;
    /**
     * Copy of the page read from ccPage, loaded on the first makeCardReadOnly call and reused
     * after that.
     */
    private byte[] staticLockCache = null;
    /**
     * Layout values filled in by the constructor; they stay 0 for any card type other than
     * NTagI2C1K and NTagI2C2K. configPage and configPage + 1 hold the 8 configuration bytes, and
     * sessionPage is read after selecting sector 3.
     */
    int configPage = 0;
    int sessionPage = 0;
    /**
     * blockSize is the number of pages covered by one bit of the dynamic lock bytes in
     * lockBlockOfPage and isBlockOfPageLocked; blockSize * pagesPerBlock is the number covered by
     * one bit of byte 2 in blockDynamicLocking.
     */
    int blockSize = 0;
    int pagesPerBlock = 0;
    /**
     * Page holding the dynamic lock bytes; on the 2K card it is read and written after selecting
     * sector 1, so the range checks compare addresses against dynamicLockPage + 0x100.
     */
    int dynamicLockPage = 0;
    /**
     * Version table reported by getCardDetails; the constructor picks the _1 table for the card
     * size.
     */
    private byte[] activeVersion = null;


    /**
     * Value holder returned by getCardDetails; fields keep their -1, empty or null defaults when
     * the reader has no protocol details to copy.
     */
    public class CardDetails {
        private NTagI2C owner = NTagI2C.this;

        public int vendorID = -1;
        public String cardName = "";
        public String deliveryType = "";
        public byte[] uid = null;
        public int maxTranscieveLength = -1;
        public int totalMemory = -1;
        public byte[] version = null;
        // User Memory is the free memory to write
        public int userMemory = 0;
        public byte[] atqa = null;
        public short sak = 0;

    }

    /**
     * Fixed 8-byte version tables; the constructor uses the _1 tables and the package-level
     * getters below expose all four. Each _0/_1 pair differs only at index 5, and the 1K and 2K
     * tables differ only at index 6.
     */
    private static final byte[] VERSION_1K_0 = new byte[] {
        0x00, 0x04, 0x04, 0x05, 0x02, 0x00, 0x13, 0x03
    };
    private static final byte[] VERSION_1K_1 = new byte[] {
        0x00, 0x04, 0x04, 0x05, 0x02, 0x01, 0x13, 0x03
    };
    private static final byte[] VERSION_2K_0 = new byte[] {
        0x00, 0x04, 0x04, 0x05, 0x02, 0x00, 0x15, 0x03
    };
    private static final byte[] VERSION_2K_1 = new byte[] {
        0x00, 0x04, 0x04, 0x05, 0x02, 0x01, 0x15, 0x03
    };

    /**
     * Returns the shared static array itself, so callers must not modify it.
     */
    static byte[] getVersionBytes1K0() {
        return VERSION_1K_0;
    }


    static byte[] getVersionBytes1K1() {
        return VERSION_1K_1;
    }

    static byte[] getVersionBytes2K0() {
        return VERSION_2K_0;
    }

    static byte[] getVersionBytes2K1() {
        return VERSION_2K_1;
    }

    /**
     * Sector the tag currently has selected, as recorded by sectorSelect; every save-and-restore
     * in this class reads it, so it should change only through sectorSelect.
     */
    int currentSector = 0;

    /**
     * @param owner the CustomModules instance this NTagI2C instance is associated with.
     * @param type 1K or 2K
     **/
    NTagI2C(CustomModules owner, CardType type) {
        super(owner);
        cardType = type;
        // Sets the page map for the chosen size. Both sizes share user pages 4 to 225,
        // configuration page 232 and session page 248; they differ in the dynamic lock page (226
        // or 224), the last valid page, byte 1's lock mask and the memory sizes. firstUserPage,
        // lastUserPage and lastValidPage match what sectorSelect sets for sector 0, since
        // currentSector starts at 0.
        if (cardType == CardType.NTagI2C1K) {
            currentSector = 0;
            blockSize = 16;
            pagesPerBlock = 2;
            dynamicLockPage = 226;
            lockByte1Mask = (byte) 0x3F;
            pageSizeBytes = 1024;
            maxNdefLength = 888;
            unusedIntA = 0xE3;
            unusedIntB = 0xDE;
            firstUserPage = 4;
            lastUserPage = 225;
            lastValidPage = 233;
            configPage = 232;
            sessionPage = 248;
            activeVersion = VERSION_1K_1;
            lastErrorText = "NT3H1101W0F[HK/TT]";
        } else if (cardType == CardType.NTagI2C2K) {
            currentSector = 0;
            blockSize = 16;
            pagesPerBlock = 2;
            lockByte1Mask = (byte) 0x7F;
            pageSizeBytes = 2048;
            maxNdefLength = 1904;
            unusedIntA = 0x200;
            dynamicLockPage = 224;
            configPage = 232;
            sessionPage = 248;
            unusedIntB = 0x1DC;
            firstUserPage = 4;
            lastUserPage = 225;
            lastValidPage = 255;
            activeVersion = VERSION_2K_1;
            lastErrorText = "NT3H1201W0F[HK/TT]";
        }
    }

    /**
     * Two-bit codes that setConfigFDON shifts into bits 2 and 3 of configuration byte 0.
     */
    public enum FieldDetectOnOptions {
        BY_FIELD_PRESENCE((byte)0),
        BY_VALID_SOF((byte)1),
        BY_SELECTION_OF_TAG((byte)2),
        IF_DATA_IS_READY_TO_READ((byte)3);

        byte value = 0;
        FieldDetectOnOptions(byte value) {
            this.value = value;
        }
    }

    /**
     * Two-bit codes that setConfigFDOFF shifts into bits 4 and 5 of configuration byte 0.
     */
    public enum FieldDetectOFFOptions {
        IF_FIELD_SWITHCED_OFF((byte)0),
        IF_TAG_IS_SET_TO_HALT((byte)1),
        FULL_NDEF_MESG_READ((byte)2),
        DATA_READ_WRITE_BY_I2C((byte)3),
        IF_FD_ON_EQUAL_TO_00_01_10((byte)3);

        byte value = 0;
        FieldDetectOFFOptions(byte value) {
            this.value = value;
        }
    }


    /**
     * Builds a fresh CardDetails from the size values set by the constructor, plus the UID, ATQA,
     * SAK and maximum transceive length when the reader reports protocol details; the vendor ID is
     * fixed at 4 and nothing is read from the tag.
     */
    @Override
    public  CardDetails getCardDetails() {
        CardDetails cardDet = new CardDetails();

        cardDet.userMemory = maxNdefLength;

        cardDet.totalMemory = pageSizeBytes;

        cardDet.version = activeVersion;
        cardDet.cardName = cardType.getTagName();

        cardDet.deliveryType = lastErrorText;

        // Read The VendorId
        cardDet.vendorID = 4;

        // Read the UID
        ProtocolDetails pd = this.getReader().getProtocolDetails();
        // Without protocol details the UID, ATQA, SAK and transceive length keep their defaults.
        if (pd != null) {
            cardDet.uid = pd.uid;
            cardDet.atqa = pd.atqa;
            cardDet.sak = pd.sak;
            cardDet.maxTranscieveLength = pd.maxTransceiveLength;
        }
        return cardDet;
    }

    /**
     * Sends the single command byte 0x60 and returns the raw response; it is not compared with the
     * version tables.
     */
    @Override
    public byte[] getVersion() {
        byte[] res;
        byte[] cmd = {(byte) 0x60};
        res = exchangeApdu(cmd);
        return res;
    }

    /**
     * Sends a 0x3A command carrying the first and last page and returns the raw response; each
     * address is cast to one byte.
     */
    @Override
    public byte[] fastRead(int firstPage, int lastPage) {
        byte[] res;
        byte[] cmd = {(byte) 0x3A, (byte) firstPage, (byte) lastPage };
        // Both addresses are checked before anything is sent, so an address that fails the check
        // never reaches the tag.
        validatePageAddress(firstPage);
        validatePageAddress(lastPage);
        res = exchangeApdu(cmd);
        return res;
    }

    /**
     * Selects a memory sector on the tag, then updates currentSector and the page bounds
     * (firstUserPage, lastUserPage, firstValidPage, lastValidPage, configStartPage) used by the
     * address checks. Nothing happens when the requested sector is already current, so callers may
     * call it unconditionally to restore a saved sector.
     */
    @Override
    public void sectorSelect(byte sectorNo) {
        // Sector 2 Is not used in this card 1K and 2 K
        if (NTagI2C.this.currentSector != sectorNo) {

            // The 1K card accepts sectors 0 and 3, the 2K card sectors 0, 1 and 3; a rejected
            // sector throws before any command is sent. For other card types the number is not
            // checked and the bounds below are left unchanged.
            if (getType() == CardType.NTagI2C1K) {
                if (sectorNo != 0x00 && sectorNo != 0x03) {
                    throw new UsageException("Switching to sector other than 0 and 3 is Not valid.");
                }

            } else if (getType() == CardType.NTagI2C2K) {
                if (sectorNo != 0x00 && sectorNo != 0x03 && sectorNo != 0x01) {
                    throw new UsageException("Switching to sector other than 0 , 3 and 1 is Not valid.");
                }
            }
            System.out.println("--------- Before First SS ---------");
            // First part of Sector Select
            {
                // First packet of the two-step select; an exception here propagates and
                // currentSector stays unchanged.
                byte[] cmd1 = {(byte) 0xC2, (byte) 0xFF};
                exchangeApdu(cmd1);
            }
            // Second part of Sector Select; a failure here is only logged
            try {
                try {
                    // Second packet: the sector number followed by three zero bytes. An exception
                    // from it is only logged, and the sector is recorded as selected either way.
                    byte[] cmd = {sectorNo, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                    exchangeApdu(cmd);
                } catch (Exception e) {
                    this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                            "Exception occured due to second part of sector select" + sectorNo);
                }
            } catch (NxpNfcLibException e) {
            }

            // Recorded before the bounds are set, so the branches below test the new sector.
            NTagI2C.this.currentSector = sectorNo;

            // Example: on the 2K card, sector 1 exposes pages 0 to 223 for user data and up to 233
            // in all, while sector 3 limits every bound to pages 248 and 249.
            if (getType() == CardType.NTagI2C2K) {

                if (currentSector == 0x00) {
                    firstUserPage = 4;
                    lastUserPage = 225;
                    lastValidPage = 255;
                    firstValidPage = 0;
                    configStartPage = 2;

                } else if (currentSector == 0x01) {
                    firstUserPage = 0;
                    lastUserPage = 223;
                    lastValidPage = 233;
                    firstValidPage = 0;
                    configStartPage = 0;

                } else if (currentSector == 0x03) {
                    firstUserPage = 248;
                    lastUserPage = 249;
                    lastValidPage = 249;
                    firstValidPage = 248;
                    configStartPage = 248;

                } else {
                    throw new UsageException("Switching to sector other than 0 , 3 and 1 is Not valid.");
                }

            } else if (getType() == CardType.NTagI2C1K) {
                if (currentSector == 0x00) {
                    firstUserPage = 4;
                    lastUserPage = 225;
                    lastValidPage = 233;
                    firstValidPage = 0;
                    configStartPage = 2;

                } else if (currentSector == 0x03) {
                    firstUserPage = 248;
                    lastUserPage = 249;
                    lastValidPage = 249;
                    firstValidPage = 248;
                    configStartPage = 248;

                } else {
                    throw new UsageException("Switching to sector other than 0 and 3 is Not valid.");
                }
            }
        }
    }

    /**
     * Erases user pages through the base class; on the 2K card that is done in sector 0 and then
     * sector 1, using the bounds each sectorSelect sets, and the starting sector is selected again
     * at the end.
     */
    @Override
    public void clear() {
        if (cardType == CardType.NTagI2C2K) {
            // Saved before the first select, because sectorSelect overwrites currentSector.
            int temp = currentSector;
            sectorSelect((byte) 0x00);
            super.clearUserPages();
            sectorSelect((byte) 0x01);
            super.clearUserPages();
            sectorSelect((byte) temp);
        } else {
            super.clearUserPages();
        }
    }

    /**
     * Sets the dynamic lock bit that covers the block holding address. The address is checked, the
     * lock page is taken from cachedPageData or read once, one bit is ORed into a copy, the first
     * 4 bytes are written back and the copy becomes the new cache.
     */
    @Override
    public void lockBlockOfPage(int address) {
        int tempSector = currentSector;
        boolean switchToSector1 = false;
        int maxPageCount = 0x00;

        // In sector 1 of the 2K card the address is moved into a 0x100-based numbering, so both
        // sectors share one bit map and one range check.
        if (getType() == CardType.NTagI2C2K) {
            maxPageCount = 0x100;
            if (currentSector == 0x01) { //sector 1
                address = address + 0x100;
            }
        }
        // Accepted: 16 up to the current sector's lastUserPage (plus 0x100 on the 2K card),
        // excluding the dynamic lock page; on the 1K card that is pages 16 to 225.
        if (address == dynamicLockPage + maxPageCount || address < 0x10 || address > maxPageCount + lastUserPage) {
            throw new InvalidArgumentException("Block of Page is only possible for page address from 16 to "
                    + lastUserPage + " , excluding Page No  " + dynamicLockPage);
        }
        // On the 2K card the dynamic lock page is in sector 1, so the sector is switched first
        // and switched back once the write is done.
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) { // In Sector 1
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        // Once loaded, the cache is reused by isBlockOfPageLocked, blockDynamicLocking and
        // makeCardReadOnly without reading the tag again.
        if (cachedPageData == null) {
            cachedPageData = readPage(dynamicLockPage);
        }
        byte[] dynamicLockPageBytes = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
        // Each bit stands for blockSize pages counted from page 16. Example: address 200 on the 1K
        // card gives (200 - 16) / 16 = 11, so byte 1, bit 3; address 0x10 in sector 1 of the 2K
        // card becomes 0x110 and gives 16, so byte 2, bit 0.
        byte bityOffset = (byte) ((((address - 0x10) / blockSize)) % 8);
        int byteNum = (((address - 0x10) / blockSize)) / 8;
        dynamicLockPageBytes[byteNum] = (byte) (((dynamicLockPageBytes[byteNum] | (1 << bityOffset))));

        // Only the first 4 bytes, one page, go to the tag.
        byte[] dataBlock = Arrays.copyOfRange(dynamicLockPageBytes, 0, 4);
        writeConfigPage(dynamicLockPage, dataBlock, true);

        // The cache is replaced only after the write returns, so a failed write leaves the old
        // cached bits.
        cachedPageData = dynamicLockPageBytes;

        if (switchToSector1) {
            // --- Switch to Old Sector
            sectorSelect((byte) tempSector);
        }
    }

    /**
     * Pages 3 to 15 are checked by the base class; every other address goes through the dynamic
     * block lock check.
     */
    @Override
    public boolean isPageLocked(int address) {
        boolean result = false;

        if ((address > 0x0F) || (address < 0x03)) {
            result = isBlockOfPageLocked(address);
        } else {
            result = super.isPageLocked(address);
        }
        return result;
    }


    /**
     * Reports whether the dynamic lock bit for the block holding query is set, using the same
     * address shift, range check and bit position as lockBlockOfPage. Unlike the writers, it
     * selects sector 1 only when the lock page still has to be read; with a cached page the tag is
     * not touched.
     */
    @Override
    public boolean isBlockOfPageLocked(int query) {
        boolean status = true;
        int tempSector = currentSector;
        boolean switchToSector1 = false;
        int maxPageCount = 0x00;

        if (getType() == CardType.NTagI2C2K) {
            maxPageCount = 0x100;
            if (currentSector == 0x01) { //sector 1
                query = query + 0x100;
            }
        }
        if (query == dynamicLockPage + maxPageCount || query < 0x10 || query > maxPageCount + lastUserPage) {
            throw new InvalidArgumentException(
                    "Checking Block of Page Status is only possible for page address from 16 to " + lastUserPage
                            + " , excluding Page No  " + dynamicLockPage);
        }
        if (cachedPageData == null) {
            if (getType() == CardType.NTagI2C2K && currentSector != 0x01) { // In Sector 1   
                sectorSelect((byte) 1);
                switchToSector1 = true;
            }
            cachedPageData = readPage(dynamicLockPage);
        }
        byte[] dynamicLockPageBytes = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
        // Example: query 48 on the 1K card gives (48 - 16) / 16 = 2, so the result is bit 2 (mask
        // 0x04) of byte 0.
        byte bityOffset = (byte) ((((query - 0x10) / blockSize)) % 8);
        int byteNum = (((query - 0x10) / blockSize)) / 8;
        byte byteAtByteNum = (byte) (1 << bityOffset);
        // True only when that single bit is set; other bits in the byte do not matter.
        if ((byte) (dynamicLockPageBytes[byteNum] & byteAtByteNum) == byteAtByteNum) {
            status = true;
        } else {
            status = false;
        }
        if (switchToSector1) {
            // --- Switch to Old Sector
            sectorSelect((byte) tempSector);
        }
        return status;
    }

    /**
     * Sets a bit in byte 2 of the dynamic lock page for the group of pages holding address, with
     * the same address checks, sector switch and cache handling as lockBlockOfPage.
     */
    @Override
    public void blockDynamicLocking(int address) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        int maxPageCount = 0x00;

        if (getType() == CardType.NTagI2C2K) {
            maxPageCount = 0x100;
            if (currentSector == 0x01) { //sector 1
                address = address + 0x100;
            }
        }
        if (address == dynamicLockPage + maxPageCount || address < 0x10 || address > maxPageCount + lastUserPage) {
            throw new InvalidArgumentException("Block of Page is only possible for page address from 16 to "
                    + lastUserPage + " , excluding Page No  " + dynamicLockPage);
        }
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) { // In Sector 1
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        if (cachedPageData == null) {
            cachedPageData = readPage(dynamicLockPage);
        }
        byte[] dynamicLockPageBytes = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
        // One bit per pagesPerBlock * blockSize = 32 pages from page 16. Example: address 100
        // gives (100 - 16) / 32 = 2, so byte 2 is ORed with 0x04.
        int dynamicLockPageBit = (address - 0x10) / (pagesPerBlock * blockSize);
        dynamicLockPageBytes[2] = (byte) ((1 << dynamicLockPageBit) | dynamicLockPageBytes[2]);
        byte[] dataBlock = Arrays.copyOfRange(dynamicLockPageBytes, 0, 4);
        writeConfigPage(dynamicLockPage, dataBlock, true);

        cachedPageData = dynamicLockPageBytes;

        if (switchToSector1) {
            // --- Switch to Old Sector
            sectorSelect((byte) tempReader);
        }
    }

    /**
     * Returns a copy of the 8 configuration bytes from configPage and configPage + 1, reading them
     * only when cachedUid is empty; on the 2K card that read happens in sector 1, and the saved
     * sector is selected again afterwards.
     */
    @Override
    public byte[] getConfigBytes() {
        byte[] rc = null;
        int tempReader = currentSector;
        boolean switchToSector1 = false;

        if (cachedUid == null) {
            if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
                sectorSelect((byte) 1);
                switchToSector1 = true;
            }
            // Command 0x30 reads from configPage; only the first 8 bytes of the response are kept.
            byte[] resPage = exchangeApdu(new byte[] {0x30, (byte) configPage});
            rc = Arrays.copyOfRange(resPage, 0, 8);

            cachedUid = rc;
        }
        // Returning a copy keeps caller edits out of cachedUid.
        byte[] configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);

        if (switchToSector1) {
            // --- Switch to Old Sector
            sectorSelect((byte) tempReader);
        }
        return configBytes;
    }

    /**
     * Writes all 8 configuration bytes as two pages and replaces the cache with them; any other
     * length throws before the sector is changed.
     */
    @Override
    public void writeConfigBytes(byte[] data) {
        if (data.length != 8) {
            throw new InvalidArgumentException("Only 8 Byte ( 2 Pages ) configuration bytes are allowed.");
        } else {
            int tempReader = currentSector;
            boolean switchToSector1 = false;

            // In Sector 1
            if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
                sectorSelect((byte) 1);
                switchToSector1 = true;
            }

            // Bytes 0 to 3 go to configPage and bytes 4 to 7 to configPage + 1.
            byte[] dataBlock = Arrays.copyOfRange(data, 0, 4);
            writeConfigPage(configPage, dataBlock, true);

            dataBlock = Arrays.copyOfRange(data, 4, 8);
            writeConfigPage(configPage + 1, dataBlock, true);

            cachedUid = data;

            if (switchToSector1) {
                // --- Switch to Old Sector
                sectorSelect((byte) tempReader);
            }
        }

    }

    /**
     * Reads 8 bytes starting at sessionPage in sector 3 on every call, with no cache, and selects
     * the previous sector afterwards; both card sizes accept sector 3.
     */
    @Override
    public byte[] getSessionBytes() {
        byte[] rc = null;
        int tempReader = currentSector;
        sectorSelect((byte) 0x03); // In Sector 3
        byte[] resPage = exchangeApdu(new byte[] {0x30, (byte) sessionPage});
        // The first 8 bytes of the response cover sessionPage and the page after it.
        rc = Arrays.copyOfRange(resPage, 0, 8);

        sectorSelect((byte) tempReader); // --- Switch to Old Sector
        return rc;
    }

    /**
     * Sets or clears bit 7 (0x80) of configuration byte 0 and writes only configPage. Like the
     * other single-field setters, it edits a copy of cachedUid, loading it from the tag if empty,
     * and stores the copy only after the write.
     */
    @Override
    public void enableSoftResetI2cRepeatedStart(boolean enable) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        // Sector 1 is selected before the cache check, so on the 2K card the switch happens even
        // when no read is needed.
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        if (cachedUid == null) {
            byte[] resPage = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] rc = Arrays.copyOfRange(resPage, 0, 8);

            cachedUid = rc;
        }
        byte[] configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
        if (enable) {
            // Example: byte 0x12 becomes 0x92 when enabled, and 0x92 becomes 0x12 when disabled.
            configBytes[0] = (byte) (configBytes[0] | (byte) 0x80);
        } else {
            configBytes[0] = (byte) (configBytes[0] & (byte) 0x7F);
        }

        byte[] dataBlock = Arrays.copyOfRange(configBytes, 0, 4);
        writeConfigPage(configPage, dataBlock, true);

        cachedUid = configBytes;

        if (switchToSector1) {
            // --- Switch to Old Sector
            sectorSelect((byte) tempReader);
        }
    }

    /**
     * Sets or clears bit 0 of configuration byte 5 and writes configPage + 1, the page holding
     * bytes 4 to 7.
     */
    @Override
    public void enableI2CClockStretching(boolean enable) {
        int tempReader = currentSector;

        byte[] configBytes;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }
        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
        if (enable) {
            configBytes[5] = (byte) (configBytes[5] | 0x01);
        } else {
            configBytes[5] = (configBytes[5] = 0);
        }

        // Only the second page changes, so only bytes 4 to 7 are written.
        byte[] dataBlock = Arrays.copyOfRange(configBytes, 4, 8);
        writeConfigPage(configPage + 1, dataBlock, true);

        cachedUid = configBytes;

        if (switchToSector1) {
            // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }
    }

    /**
     * Sets or clears bit 6 (0x40) of configuration byte 0 and writes configPage; writePage and
     * setSRamMirrorPage both test this same bit.
     */
    @Override
    public void enablePassMode(boolean enable) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }

        byte[] configBytes;

        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }

        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);

        // Enabling Pass Thru Mode                    
        if (enable) {
            // 0xBF clears only bit 6, leaving the other flags in byte 0 as they were.
            configBytes[0] = (byte) (configBytes[0] | (byte) 0x40);
        } else {
            configBytes[0] = (byte) (configBytes[0] & (byte) 0xBF);
        }

        byte[] dataBlock = Arrays.copyOfRange(configBytes, 0, 4);
        writeConfigPage(configPage, dataBlock, true);

        cachedUid = configBytes;

        if (switchToSector1) {
            // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }
    }

    /**
     * Sets or clears bit 1 (0x02) of configuration byte 0 and writes configPage.
     */
    @Override
    public void enableSRamMirroring(boolean enable) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }

        byte[] configBytes;
        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }
        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);

        // Enabling SRAM Mirroring Mode
        if (enable) {
            configBytes[0] = (byte) (configBytes[0] | (byte) 0x02);
        } else {
            configBytes[0] = (byte) (configBytes[0] & (byte) 0xFD);
        }

        byte[] dataBlock = Arrays.copyOfRange(configBytes, 0, 4);
        writeConfigPage(configPage, dataBlock, true);
        cachedUid = configBytes;

        if (switchToSector1) {
            // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }
    }

    /**
     * Stores page in configuration byte 2 and writes configPage, unless bit 6 of byte 0 is set; in
     * that case it selects the saved sector again and throws without writing.
     */
    @Override
    public void setSRamMirrorPage(int page) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }

        byte[] configBytes;

        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }

        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
        // The page is cast to one byte, so only its low 8 bits are kept; the change sits in a
        // copy, so the throw below leaves cachedUid as it was.
        configBytes[2] = (byte) page;

        // Pass through mode check
        if ((byte) (configBytes[0] & (byte) 0x40) == (byte) 0x40) {
            // Get Back to the current sector.
            if (switchToSector1) {
                // Restored before the throw, because no code after it runs to do so.
                sectorSelect((byte) tempReader);
            }

            throw new UsageException(
                    "Pass through Mode is Enablbed and Mirro Page address is Fixed to F0 to FFH in Sector 0 in I2C1K Or Sector 1 in I2C2K");

        } else {
            byte[] dataBlock = Arrays.copyOfRange(configBytes, 0, 4);
            writeConfigPage(configPage, dataBlock, true);

            cachedUid = configBytes;

            if (switchToSector1) {
                // Get Back to the current sector.
                sectorSelect((byte) tempReader);
            }
        }

    }

    /**
     * Replaces bits 2 and 3 of configuration byte 0 with the option code and writes configPage.
     */
    @Override
    public void setConfigFDON(FieldDetectOnOptions option) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        byte[] configBytes;

        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }

        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
        // 0xF3 clears bits 2 and 3 first, so the OR below cannot leave bits from the old code set.
        configBytes[0] = (byte) (configBytes[0] & (byte) 0xf3);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                "Clearing 2 and 3rd bits configBytes[0] : " + CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));
        // Example: byte 0x0C with BY_VALID_SOF (1) becomes 0x00 after the mask and 0x04 after
        // ORing 1 << 2.
        configBytes[0] = (byte) (configBytes[0] | (option.value << 2));

        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                "Configuring 2 and 3rd bits configBytes[0] : " + CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));

        byte[] dataBlock = Arrays.copyOfRange(configBytes, 0, 4);
        writeConfigPage(configPage, dataBlock, true);

        cachedUid = configBytes;

        if (switchToSector1) {
            // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }
    }

    /**
     * Replaces bits 4 and 5 of configuration byte 0 with the option code and writes configPage.
     */
    @Override
    public void setConfigFDOFF(FieldDetectOFFOptions option) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        byte[] configBytes;

        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }
        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
        configBytes[0] = (byte) (configBytes[0] & (byte) 0xcf);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                "Clearing 4 and 5 th bits configBytes[0] : " + CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));
        // Example: byte 0x31 with FULL_NDEF_MESG_READ (2) becomes 0x01 after the 0xCF mask and
        // 0x21 after ORing 2 << 4.
        configBytes[0] = (byte) (configBytes[0] | (option.value << 4));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                "Configuring 4 and 5 th bits configBytes[0] : " + CustomModules.getUtility().dumpBytes(new byte[] {configBytes[0]}));
        byte[] dataBlock = Arrays.copyOfRange(configBytes, 0, 4);
        writeConfigPage(configPage, dataBlock, true);
        cachedUid = configBytes;

        if (switchToSector1) {
            // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }

    }

    /**
     * Sets or clears bit 0 (0x01) of configuration byte 0 and writes configPage.
     */
    @Override
    public void enablePassModeDataDirection(boolean enable) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        byte[] configBytes;

        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }
        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);

        if (enable) {
            configBytes[0] = (byte) (configBytes[0] | (byte) 0x01);
        } else {
            configBytes[0] = (byte) (configBytes[0] & (byte) 0xFE);
        }

        byte[] dataBlock = Arrays.copyOfRange(configBytes, 0, 4);
        writeConfigPage(configPage, dataBlock, true);

        cachedUid = configBytes;

        if (switchToSector1) {
            // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }

    }

    /**
     * Reads from page 0xF0 up to 0xFF, in sector 1 on the 2K card or the current sector on the 1K
     * card, and returns the concatenated responses without caching them.
     */
    @Override
    public byte[] readFixedSramMirrorData() {
        int tempReader = currentSector;
        boolean switchToSector1 = false;

        byte[] res = null;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) { // In
                                                                        // Sector
                                                                        // 1
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }

        // i takes 0xF0, 0xF4, 0xF8 and 0xFC, so there are four reads, each starting four pages
        // after the last.
        for (int i = 0xF0; i < 0xFF; i += 4) {
            byte[] resPage = exchangeApdu(new byte[] {0x30, (byte) i});
            res = CustomModules.getUtility().append(res, resPage);

        }

        if (switchToSector1) { // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }
        return res;
    }

    /**
     * Stores NDEFPage in configuration byte 1 and writes configPage; the address check runs before
     * any sector change.
     */
    @Override
    public void setLastNDEFPage(int NDEFPage) {
        validateConfigPageAddress(NDEFPage);
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        byte[] configBytes;
        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }

        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);

        // Cast to one byte, so only the low 8 bits of the page number are kept.
        configBytes[1] = (byte) (NDEFPage);

        byte[] dataBlock = Arrays.copyOfRange(configBytes, 0, 4);
        writeConfigPage(configPage, dataBlock, true);

        cachedUid = configBytes;

        if (switchToSector1) {
            // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }

    }

    /**
     * Stores value1 in configuration byte 3 and value2 in byte 4.
     */
    @Override
    public void setWatchDogTimer(byte value1, byte value2) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        byte[] configBytes;

        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }

        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
        configBytes[3] = value1;
        configBytes[4] = value2;

        // Byte 3 sits in configPage and byte 4 in configPage + 1, so both pages are written, first
        // then second.
        byte[] dataBlock = Arrays.copyOfRange(configBytes, 0, 4);
        writeConfigPage(configPage, dataBlock, true);
        byte[] dataBlock2 = Arrays.copyOfRange(configBytes, 4, 8);
        writeConfigPage(configPage + 1, dataBlock2, true);

        cachedUid = configBytes;

        if (switchToSector1) {
            // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }

    }

    /**
     * Stores value in configuration byte 6 and writes only configPage + 1, the page holding bytes
     * 4 to 7.
     */
    @Override
    public void configRegLock(byte value) {
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        byte[] configBytes;

        if (cachedUid == null) {
            byte[] data = exchangeApdu(new byte[] {0x30, (byte) configPage});
            byte[] configPageBytes = Arrays.copyOfRange(data, 0, 8);

            cachedUid = configPageBytes;
        }

        configBytes = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
        configBytes[6] = value;

        byte[] dataBlock2 = Arrays.copyOfRange(configBytes, 4, 8);
        writeConfigPage(configPage + 1, dataBlock2, true);

        cachedUid = configBytes;

        if (switchToSector1) {
            // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }

    }

    /**
     * Reads the NDEF message from the TLV at firstUserPage and wraps it. The card must pass isT2T
     * and grant read access in the capability container. The method then reads the header, works
     * out the header size and message length, and reads 16-byte chunks until header and message
     * are covered; on the 2K card a message longer than sector 0 can hold continues from sector 1.
     */
    @Override
    public INdefMessage readNDEF() {
        byte[] readData = new byte[0];
        int toRead = 0;
        int tempReader = currentSector;
        boolean switchToSector1 = false;

        // NDEF data starts in sector 0, so the 2K card selects it first and the flag records that
        // the caller's sector must be restored.
        if (getType() == CardType.NTagI2C2K && currentSector != 0x00) { // In Sector 0
            sectorSelect((byte) 0);
            switchToSector1 = true;
        }

        if (isT2T()) {
            if (loadCapabilityContainer(true, false)) // Read Access
            {
                byte[] tlv = readPage(firstUserPage);

                // The first byte must be the NDEF TLV tag 3; anything else throws.
                if (tlv[0] == 3) {
                    int len;
                    // TLV Length > 0xFE
                    if (tlv[1] == (byte) 0xFF) {
                        // Three-byte length form: the length sits in bytes 2 and 3 and is passed
                        // to bytesToInt in reverse order, mirroring the reverseBytes used by
                        // writeNDEF.
                        toRead = CustomModules.getUtility().bytesToInt(new byte[] {tlv[3], tlv[2]});
                        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                                "NDEF Message Length to be Read : " + toRead);
                    } else {
                        toRead = CustomModules.getUtility().bytesToInt(new byte[] {tlv[1]});
                    }
                    // Size of the TLV header in front of the message
                    if (toRead >= 255) {
                        // Header size: 4 bytes for the three-byte length form (tag, 0xFF, two
                        // length bytes), otherwise 2 (tag and length).
                        len = 4;
                    } else {
                        len = 2;
                    }
                    // Pages from firstUserPage to 255 in sector 0; shifted left by 2 this is the
                    // byte count, 1008 when firstUserPage is 4.
                    int max = 256 - firstUserPage;

                    if (len + toRead > (max << 2)) {
                        // Read all user pages of sector 0
                        for (int i = firstUserPage; i <= lastValidPage; i = i + 4) {
                            // Sector 0 is read in 4-page steps from firstUserPage through
                            // lastValidPage.
                            byte[] buffer = readPage(i);
                            readData = CustomModules.getUtility().append(readData, buffer);
                        }
                        // Read Remaining from Sector 1
                        sectorSelect((byte) 1);
                        // After this select firstUserPage is 0, so the loops below continue from
                        // the start of sector 1.
                        switchToSector1 = true;
                    }

                    int maxBlockRead = 16; // Max 16 Byte read
                    // In the single-sector case readData is still empty, so remaining equals
                    // toRead and the loops cover the header plus the message.
                    int remaining = toRead - readData.length;
                    // Read Upto last n Bytes
                    int j;
                    // Example: toRead 100 with a 2-byte header needs 102 bytes, so six full
                    // 16-byte reads at pages 4, 8, 12, 16, 20 and 24, and, since 102 % 16 = 6, a
                    // seventh at page 28.
                    for (j = 0; j < (remaining + len) / maxBlockRead; j++) {
                        byte[] addBuffer = readPage(firstUserPage + (j << 2));
                        readData = CustomModules.getUtility().append(readData, addBuffer);
                    }
                    // Read last n Bytes
                    if ((remaining + len) % maxBlockRead > 0) {
                        byte[] addBuffer = readPage(firstUserPage + (j << 2));
                        readData = CustomModules.getUtility().append(readData, addBuffer);
                    }

                    this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                            "NDEF Message Read Data Length : " + readData.length);

                    // Drops the header; in the example above this copies bytes 2 to 101, the
                    // 100-byte message.
                    byte[] finalTLV = Arrays.copyOfRange(readData, len, toRead + len);

                    this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                            "NDEF Message Read Data Length Aftrer copy: " + finalTLV.length);

                    // Restores the sector current on entry, whether the switch came from the first
                    // select or the move into sector 1.
                    if (switchToSector1) {
                        sectorSelect((byte) tempReader); // Get Back to the current sector.
                    }

                    return new NdefMessageWrapper((finalTLV));
                } else {
                    throw new UsageException("No Ndef Message TLV is found , Card is not ndef formateed.");
                }

            } else {
                throw new SecurityException("Read Access is Denied.");
            }
        } else {
            throw new UsageException("Card is Not Ndef Formated.");
        }
    }
    

    /**
     * Wraps the message in an NDEF TLV, adds a terminator when there is room, checks the total
     * against maxNdefLength and writes it page by page from firstUserPage in sector 0; on the 2K
     * card writing moves into sector 1 once page 255 is passed.
     */
    @Override
    public void writeNDEF(INdefMessage NdefMessage) {
        byte[] dataBlock;
        // Switch to Sector 0
        int tempReader = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x00) { // In Sector 0
            sectorSelect((byte) 0);
            switchToSector1 = true;
        }
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                "write PARAMETERS: NdefMessage: " + CustomModules.getUtility().dumpBytes(NdefMessage.toByteArray()));
        if (isT2T()) {
            if (loadCapabilityContainer(false, true)) // Write Access
            {
                byte[] ndef_tlv;
                // Messages at or above the length given by bytesToInt of 0xFF get the long header;
                // shorter ones get a single length byte.
                if (NdefMessage.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[] {(byte) 0xFF})) {
                    // Long form: 0x03, 0xFF and the 2-byte length in reversed intToBytes order,
                    // matching how readNDEF reads it back.
                    byte[] len = {(byte) 0x03, (byte) 0xFF};
                    byte[] len2 = CustomModules.getUtility()
                            .reverseBytes(CustomModules.getUtility().intToBytes(NdefMessage.toByteArray().length, 2));
                    ndef_tlv = CustomModules.getUtility().append(len, len2);
                    this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG",
                            "NDEF TLV : " + CustomModules.getUtility().dumpBytes(ndef_tlv));
                } else {
                    // Example: a 20-byte message gets the header 0x03 0x14.
                    ndef_tlv = new byte[] {(byte) 0x03, (byte) NdefMessage.toByteArray().length};
                }
                byte[] fullMsg = CustomModules.getUtility().append(ndef_tlv, NdefMessage.toByteArray());

                // The 0xFE terminator is added only while the total is below the limit, so a TLV
                // exactly maxNdefLength bytes long is written without one.
                if (fullMsg.length < maxNdefLength) {
                    byte[] terminalBlock = new byte[] {(byte) 0xFE};
                    fullMsg = CustomModules.getUtility().append(fullMsg, terminalBlock);
                }
                // Example: 20 message bytes plus 2 header bytes plus the terminator make 23, so
                // five full pages go to pages 4 to 8 and the last 3 bytes to page 9.
                if (fullMsg.length <= maxNdefLength) {
                    byte[] buf;
                    int i, j, page;
                    // Write to the tag
                    for (i = 0, j = 0, page = 0; i < (fullMsg.length / 4); i++, j += 4, page++) {
                        // Crossing page 255 selects sector 1, whose firstUserPage is 0, and page
                        // restarts at 0, so writing continues at sector 1 page 0.
                        if (firstUserPage + page > 255) {
                            sectorSelect((byte) 0x01);
                            page = 0;
                            switchToSector1 = true;
                        }
                        buf = Arrays.copyOfRange(fullMsg, j, j + 4);
                        writePage(firstUserPage + page, buf);

                    }
                    if ((fullMsg.length % 4) > 0) {
                        if (firstUserPage + page > 255) {
                            sectorSelect((byte) 0x01);
                            page = 0;
                            switchToSector1 = true;
                        }
                        // The final partial page takes the last length % 4 bytes.
                        buf = Arrays.copyOfRange(fullMsg, (fullMsg.length) - (fullMsg.length % 4), fullMsg.length);
                        // copyOfRange pads beyond the source with zero bytes, so 3 leftover bytes
                        // become a 4-byte page ending in 0x00.
                        dataBlock = Arrays.copyOfRange(buf, 0, 4);
                        writePage(firstUserPage + page, dataBlock);

                    }

                } else {
                    throw new UsageException(String.format("NDEF TLV length should be less than %d bytes.", maxNdefLength));
                }
               
                this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "writeNDEF RESULT: SUCCESS ");

            } else {
                throw new SecurityException("Write Access is Denied.");
            }

            // Switch to Old Sector
            if (switchToSector1) {
                // Restores the sector current on entry, including after a move into sector 1.
                sectorSelect((byte) tempReader);
            }
        } else {
            throw new UsageException("Card is Not Ndef Formated.");
        }

    }

    /**
     * Requires both read and write access in the capability container, clears the user pages
     * through clear, then writes an empty NDEF TLV (tag 3, length 0) to firstUserPage; readNDEF
     * reads that back as a zero-length message.
     */
    @Override
    public void formatT2T() {
        boolean switchBackSector0 = false;
        int tempReader = currentSector;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x00) { // In Sector 0
            sectorSelect((byte) 0);
            switchBackSector0 = true;
        }
        if (loadCapabilityContainer(true, true)) {
            // On the 2K card sector 0 is current here, so clear ends back in sector 0 before the
            // TLV is written.
            clear();
            byte[] data = {(byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00};
            writePage(firstUserPage, data);
        } else {
            throw new SecurityException("Either Read or Write access denied in Capability Container");
        }
        if (switchBackSector0) { // Get Back to the current sector.
            sectorSelect((byte) tempReader);
        }
    }

    /**
     * Asks the base class about the capability container. While cachedCapabilityContainer is
     * empty, the 2K card selects sector 0 around that call, and any exception from the load
     * becomes false.
     */
    @Override
    boolean loadCapabilityContainer(boolean read, boolean write) {
        int tempReader = currentSector;

        boolean cc;
        if (cachedCapabilityContainer == null) {
            try {
                boolean switchBackSector0 = false;
                if (getType() == CardType.NTagI2C2K && currentSector != 0x00) { // In Sector 0
                    sectorSelect((byte) 0);
                    switchBackSector0 = true;
                }
                cc = super.loadCapabilityContainer(read, write);
                if (switchBackSector0 == true) { // Get Back to the current sector.
                    sectorSelect((byte) tempReader);
                }
            } catch (Exception e) {
                cc = false;
            }
        } else {
            // Once the container is cached, no sector switch is done here.
            cc = super.loadCapabilityContainer(read, write);
        }
        return cc;
    }

    /**
     * Passes the base isT2T result through, selecting sector 0 around it on the 2K card; any
     * exception yields false.
     */
    @Override
    public boolean isT2T() {
        boolean t2t = false;
        int tempReader = currentSector;
        try {
            boolean switchBackSector0 = false;
            if (getType() == CardType.NTagI2C2K && currentSector != 0x00) { // In Sector 0
                sectorSelect((byte) 0);
                switchBackSector0 = true;
            }
            t2t = super.isT2T();
            if (switchBackSector0 == true) { // Get Back to the current sector.
                sectorSelect((byte) tempReader);
            }
        } catch (Exception e) {
            t2t = false;
        }

        return t2t;
    }

    /**
     * Sets the static lock bits in the page at ccPage, then the dynamic lock bits in bytes 0 and 1
     * of dynamicLockPage. Each step edits a copy of a cached page and writes back its first 4
     * bytes.
     */
    @Override
    public void makeCardReadOnly() {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "Making Card Read Only :");
        
        // ----Static Lock Byte 

        if (staticLockCache == null) {
            // Read once and kept in staticLockCache for later calls.
            staticLockCache = readPage(ccPage);
        }

        // The copy gets the bits: byte 2 is ORed with 0xF8, so its low three bits keep their
        // value, and byte 3 with 0xFF.
        byte[] staticLock = Arrays.copyOfRange(staticLockCache, 0, staticLockCache.length);

        // Setting Static Lock Bytes
        staticLock[2] = (byte) (staticLock[2] | (byte) 0xF8);
        staticLock[3] = (byte) (staticLock[3] | (byte) 0xFF);

        // Write the updated static lock page
        byte[] dataBlock = Arrays.copyOfRange(staticLock, 0, 4);
        writeConfigPage(ccPage, dataBlock, true);

       
        
        //Dynamic lock Byte updated here!!
        int tempSector = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) { // In Sector 1
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        if (cachedPageData == null) {
            // Like the block lock methods, this reads the dynamic lock page from sector 1 on the
            // 2K card.
            cachedPageData = readPage(dynamicLockPage);
        }

        // The masks come from the constructor: 0xFF for byte 0, and 0x3F or 0x7F for byte 1 by
        // card size.
        byte[] dynamicLock = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);

        // Setting Dynamic Lock Bytes
        dynamicLock[0] = (byte) (dynamicLock[0] | lockByte0Mask);
        dynamicLock[1] = (byte) (dynamicLock[1] | lockByte1Mask);
        dataBlock = Arrays.copyOfRange(dynamicLock, 0, 4);
        writeConfigPage(dynamicLockPage, dataBlock, true);
        // The cache keeps the locked bits, so later block lock checks see them without a read.
        cachedPageData = dynamicLock;
        if (switchToSector1) {
            sectorSelect((byte) tempSector);
        }

        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS " + true);
        
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "lockPage RESULT" + "SUCCESS");
    }

    /**
     * Runs the static page step before the dynamic page step.
     */
    @Override
    public void disableLockingAndConfiguration() {
        // Lock the Static Lock pages
        lockTheBlockingOfAllStaticPagesAndCCPage();

        // Dynamic Locked
        lockTheBlockingOfAllDynamicPages();
    }

    /**
     * Sets byte 2 of the dynamic lock page to 0x7F on the 1K card or 0xFF on the 2K card, after a
     * fresh read that ignores cachedPageData; on the 2K card sector 1 is selected around this.
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() {
        int tempSector = currentSector;
        boolean switchToSector1 = false;
        if (getType() == CardType.NTagI2C2K && currentSector != 0x01) { // In Sector 1
            sectorSelect((byte) 1);
            switchToSector1 = true;
        }
        byte[] dynamicLock = readPage(dynamicLockPage);
        byte[] dynamicLockCache = Arrays.copyOfRange(dynamicLock, 0, dynamicLock.length);

        // Block all the dynamic pages 
        if (cardType == CardType.NTagI2C1K) {
            dynamicLockCache[2] = (byte) (dynamicLockCache[2] | (byte) 0x7F);

        } else if (cardType == CardType.NTagI2C2K) {
            dynamicLockCache[2] = (byte) (dynamicLockCache[2] | (byte) 0xFF);
        }
        byte[] writeData1 = Arrays.copyOfRange(dynamicLockCache, 0, 4);
        writeConfigPage(dynamicLockPage, writeData1, true);
        if (switchToSector1) {
            sectorSelect((byte) tempSector);
        }
    }

    /**
     * Writes one 4-byte page; writeNDEF, formatT2T and write all come through here. When bit 6 of
     * configuration byte 0 is set, the method checks the address against configStartPage and
     * lastValidPage itself and sends the 0xA2 write command directly; otherwise the base class
     * writePage handles the write.
     */
    @Override
    final void writePage(int pageAddress, byte[] data) {
        // Null data or any length other than 4 throws before the tag is touched.
        if (data == null || data.length != 4) {
            throw new UsageException("Data length Should be 4 bytes");
        } else {
            // On the 2K card the configuration bytes are read from sector 1, and the previous
            // sector is selected again afterwards.
            if (cachedUid == null) {
                // Loading the configuration cache needs sector 1 on the 2K card; the saved sector
                // is selected again straight after.
                int tempSector = currentSector;
                if (getType() == CardType.NTagI2C2K && currentSector != 0x01) {
                    sectorSelect((byte) 1);
                }
                byte[] resPage = exchangeApdu(new byte[] {0x30, (byte) configPage});
                byte[] rc = Arrays.copyOfRange(resPage, 0, 8);

                cachedUid = rc;
                // sectorSelect returns at once when the sector is already current, so this call
                // changes nothing on the 1K card.
                sectorSelect((byte) tempSector);
            }
            byte[] configPageData = Arrays.copyOfRange(cachedUid, 0, cachedUid.length);
            // Bit 6 of byte 0, the bit enablePassMode toggles.
            byte ncfgPageData = (byte) (configPageData[0] >> 6 & 1);

            // Example: in sector 0 of the 1K card, configStartPage 2 and lastValidPage 233 let
            // pages 2 to 233 through, while page 1 or 234 throws.
            if (ncfgPageData == 1) {

                if (((pageAddress >= 0x00) || (pageAddress < -16))
                        && ((pageAddress > lastValidPage) || (pageAddress < configStartPage))) {
                    throw new InvalidArgumentException(String.format("Page address is not valid , "
                            + "Valid page address is from %d to %d andUser " + "page address is from %d to %d",
                            configStartPage, lastValidPage, firstUserPage, lastUserPage));
                } else {
                    // The command is 0xA2, the page address as one byte, then the 4 data bytes.
                    byte[] cmd = CustomModules.getUtility().append(new byte[] {(byte) 0xA2, (byte) pageAddress}, data);
                    exchangeApdu(cmd);
                }
            } else {
                super.writePage(pageAddress, data);
            }
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write RESULT: SUCCESS ");
        }
    }

    /**
     * Logs the call, sends an analytics event naming the card family, and writes one page through
     * writePage; card types outside the four listed send no event.
     */
    @Override
    public void write(int address, byte[] data) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTAG", "write PARAMETERS: address: " + address + "data: "
                + CustomModules.getUtility().dumpBytes(data));
      
        if (cardType == CardType.NTagI2C1K || cardType == CardType.NTagI2C2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*NTagI2C");
        } else if (cardType == CardType.NTagI2CPlus1K || cardType == CardType.NTagI2CPlus2K) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*NTagI2C plus");
        }
        writePage(address, data);
    }

    /**
     * Returns pageSizeBytes, set to 1024 or 2048 by the constructor.
     */
    @Override
    public int getTotalMemory() {

        return pageSizeBytes;
    }

    /**
     * Returns the delivery-type text the constructor stored in lastErrorText.
     */
    @Override
    public String getDeliveryType() {

        return lastErrorText;
    }
}

/*
 * Stores customer, credit, transaction id and ticket data in fixed sectors 1 to 3 of a
 * sector-based tag. Subclasses supply the raw block and sector reads and writes and the key-A
 * authentication. Every accessor first authenticates its sector with newKey, which only the key
 * constructor sets; the no-arg constructor leaves newKey and classicSectors1k null. personalize
 * moves sectors that still open with the all-0xFF key over to newKey, and formatTag zeroes the
 * data blocks and writes defaultAccess back into each sector's fourth block.
 */
package com.syvidex.nuentry.nfc;

import com.ralvelor.nfclib.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseNfcTagClassicEV1 extends NfcTag {
    /**
     * readDataPart(0) covers sectors 1 to 7 and readDataPart(1) covers sectors 8 to 14.
     */
    protected static final int dataSectorsCnt = 7;

    protected static final int CUSTOMER_SECTOR = 1;
    protected static final int CREDIT_SECTOR = 2;
    protected static final int TICKET_SECTOR = 3;
    /**
     * personalize and formatTag touch sectors 1 through this value only.
     */
    protected static final int LAST_USED_SECTOR = 3;

    protected final int BLOCK_SIZE_IN_BYTES = 16;
    /**
     * Not final, so a subclass may change it; sectorIndexToBlockIndex and every block offset built
     * from it follow that change.
     */
    protected int BLOCKS_IN_SECTOR = 4;

    /**
     * Per sector, the block indices that hold data: blocks 0 to 2 of each sector, except block 0
     * of sector 0.
     */
    protected ArrayList<ArrayList<Integer>> classicSectors1k;
    protected byte[] newKey;
    int fileSize = 336;

    private byte[] defaultAccess = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            // access (next 4) bytes (default)
            (byte) 0xFF,(byte) 0x07, (byte) 0x80, (byte) 0x69,
            // key B
            (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
            (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
    };

    public BaseNfcTagClassicEV1() {
    }

    public BaseNfcTagClassicEV1(String key) {
        setupKeys(key);
        prepareClassicSectors1k();
    }

    private void setupKeys(String key){
        newKey = generateNfcKey(keyToBytes(key));
    }

    /**
     * Keeps the first 6 bytes; Arrays.copyOfRange pads a shorter input with zero bytes.
     */
    protected byte[] generateNfcKey(byte[] bytes){
        byte[] result = Arrays.copyOfRange(bytes, 0, 6);


        return result;
    }

    void prepareClassicSectors1k(){
        classicSectors1k = new ArrayList<>();
        // Sector 0 yields [1, 2] and sector 1 yields [4, 5, 6]; the fourth block of each sector is
        // never listed.
        for (int sectorIndex = 0; sectorIndex < 16; sectorIndex++) {
            int i = 0;
            classicSectors1k.add(new ArrayList());
            if (sectorIndex == 0) i = 1;
            for (; i < 3; i++) {
                int blockIndex = sectorIndex * 4 + i;
                classicSectors1k.get(sectorIndex).add(blockIndex);
            }
        }
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).order(ByteOrder.BIG_ENDIAN).putInt(value).array();
    }

    public static int bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    @Override
    public String getIdWhileConnected() {
        byte[] uid = getUID();
        String idString = Utilities.dumpBytes(uid);
        return idString;
    }

    @Override
    public String getIdWhileNotConnected() { return getIdWhileConnected(); }

    @Override
    public void personalize() {
        // Key tried when newKey fails, meaning the sector has not been personalized yet.
        byte[] newDefaultKey = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        byte[] newAccess = Arrays.copyOf(defaultAccess, defaultAccess.length);
        // replace keyA in writingAccess with newKey
        for (int i = 0; i < 6; i++) {
            newAccess[i] = newKey[i];
        }
        for (int sectorIndex = 1; sectorIndex <= LAST_USED_SECTOR; sectorIndex++) {
            boolean alreadySetToNewKey = false;
            // A successful newKey authentication means the sector was already personalized; the
            // exception is swallowed so the loop falls through to the all-0xFF key.
            try {
                authenticateSectorWithKeyA(sectorIndex, newKey);
                alreadySetToNewKey = true;
            } catch (Exception e) {
            }

            if (!alreadySetToNewKey) {
                authenticateSectorWithKeyA(sectorIndex, newDefaultKey);
                // The sector's fourth block, for example block 11 for sector 2, receives the new
                // keys and access bytes.
                int blockIndex = sectorIndexToBlockIndex(sectorIndex) + 3;
                writeBlock(blockIndex, newAccess);
            }
        }
    }

    protected byte[] readDataPartA() throws Exception {
        return readDataPart(0);
    }

    protected byte[] readDataPartB() throws Exception {
        return readDataPart(1);
    }

    protected byte[] readDataPart(int partIndex) throws Exception {
        int startSector = partIndex * dataSectorsCnt + 1;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (int sector = startSector; sector < startSector + dataSectorsCnt; sector++) {
            // Each sector is authenticated before it is streamed, so one failing sector throws and
            // stops the whole part.
            authenticateSectorWithKeyA(sector, newKey);
            writeSectorToStream(sector, outputStream);
        }

        return outputStream.toByteArray();
    }

    @Override
    public NfcCustomer getCustomer() {
        authenticateSectorWithKeyA(CUSTOMER_SECTOR, newKey);
        byte[] result = readSector(CUSTOMER_SECTOR);
        return NfcCustomer.create(result);
    }

    @Override
    public void setCustomer(NfcCustomer customer) {
        authenticateSectorWithKeyA(CUSTOMER_SECTOR, newKey);
        writeSector(CUSTOMER_SECTOR, customer.toBytes());
    }

    @Override
    public double getCredits() {
        authenticateSectorWithKeyA(CREDIT_SECTOR, newKey);
        // Credits live in the first block of sector 2, block 8, as an integer count of hundredths.
        int value = readValueBlock(sectorIndexToBlockIndex(CREDIT_SECTOR));
        return value / 100.0;
    }

    @Override
    public void setCredits(double creditsDouble) {
        // Rounds to whole hundredths: 12.34 becomes 1234.
        int credits = (int) Math.round(100.0 * creditsDouble);
        authenticateSectorWithKeyA(CREDIT_SECTOR, newKey);
        writeValueBlock(sectorIndexToBlockIndex(CREDIT_SECTOR), credits);
    }

    @Override
    public NfcTicket getTicket() {
        authenticateSectorWithKeyA(TICKET_SECTOR, newKey);
        byte[] result = readSector(TICKET_SECTOR);
        return NfcTicket.create(result);
    }

    @Override
    public void setTicket(NfcTicket ticket) {
        authenticateSectorWithKeyA(TICKET_SECTOR, newKey);
        writeSector(TICKET_SECTOR, ticket.toBytes());
    }

    @Override
    public void setTicketAdmitted(NfcTicket ticket) {
        authenticateSectorWithKeyA(TICKET_SECTOR, newKey);
        // write admitted part to blockIndex 2 of the ticket sector (0 based) (= block 14)
        int block = sectorIndexToBlockIndex(TICKET_SECTOR) + 2;
        writeBlock(block, ticket.admittedPartToBytes());
    }

    /**
     * Only the first 4 bytes are decoded, big-endian; the rest of the block is ignored.
     */
    protected int readValueBlock(int block) {
        byte[] bytes = readBlock(block);
        bytes = Arrays.copyOfRange(bytes, 0, 4);
        int intValue = bytesToInt(bytes);
        return intValue;
    }

    protected void writeValueBlock(int block, int value)  {
        byte[] bytes = intToBytes(value);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            // A 4-byte value fills the 16-byte block with four copies, so 1234 is written as 00 00
            // 04 D2 four times.
            while (data.size() < BLOCK_SIZE_IN_BYTES) {
                data.write(bytes);
            }
        } catch (Exception e) {
        }
        bytes = data.toByteArray();
        writeBlock(block, bytes);
    }

    @Override
    public String getTransactionId() {
        try {
            authenticateSectorWithKeyA(CREDIT_SECTOR, newKey);
            // The transaction id is the text before the first zero byte in block 9.
            byte[] blockBytes = readBlock(sectorIndexToBlockIndex(CREDIT_SECTOR) + 1);
            byte[] transactionBytes = NfcUtils.splitBytesWithZeroSeparator(blockBytes).get(0);
            String result = NfcUtils.utf8ToString(transactionBytes);
            // Only ids that start with this literal prefix are returned; a shorter string throws
            // in substring and the catch turns that into null.
            if (result.substring(0, "0XrfZ2".length()).equals("0XrfZ2"))
                return result;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setTransactionId(String transactionId) {
        // Padded with zeros to one 16-byte block.
        byte[] bytes = NfcUtils.stringToUtf8BytesPadEndWithZeros(transactionId, BLOCK_SIZE_IN_BYTES);
        authenticateSectorWithKeyA(CREDIT_SECTOR, newKey);
        writeBlock(sectorIndexToBlockIndex(CREDIT_SECTOR) + 1, bytes);
    }
    /**
     * Sector 3 maps to block 12.
     */
    protected int sectorIndexToBlockIndex(int sectorIndex) {
        return BLOCKS_IN_SECTOR * sectorIndex;
    }

    @Override
    public void formatTag() {
        // 48 zero bytes, which clears the three data blocks of a sector.
        byte[] bytes = new byte[3 * BLOCK_SIZE_IN_BYTES];
        for (int sectorIndex = 1; sectorIndex <= LAST_USED_SECTOR; sectorIndex++) {
            authenticateSectorWithKeyA(sectorIndex, newKey);
            writeSector(sectorIndex, bytes);
            int blockIndex = sectorIndexToBlockIndex(sectorIndex) + 3;
            writeBlock(blockIndex, defaultAccess);
        }
    }

    /**
     * Hooks for the concrete tag; authentication must come before the block and sector calls on
     * that sector.
     */
    protected abstract byte[] readBlock(int index);
    protected abstract byte[] getUID();
    protected abstract void writeBlock(int index, byte[] data);
    protected abstract byte[] readSector(int index);
    protected abstract void writeSector(int index, byte[] data);
    protected abstract void authenticateSectorWithKeyA(int sectorIndex, byte[] newKey);
    protected abstract void writeSectorToStream(int sectorIndex, ByteArrayOutputStream outputStream) throws Exception;
}

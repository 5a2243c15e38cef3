/*
 * Presents a DESFire EV1 card through the same block and sector interface BaseNfcTagClassicEV1
 * uses for MIFARE Classic. Each block or sector maps to a byte offset inside the enciphered
 * standard data files of one application. Two keys are used: a fixed default key for the card
 * level, and a company key made from the first 16 bytes of the SHA-1 of the company key string.
 * personalize creates the application, moves its key to the company key and creates up to three
 * files. Afterwards each block access selects the application and authenticates once per
 * connection, a state cleared by close, formatTag and authenticateWithDefaultOrCompanyKey.
 */
package com.syvidex.nuentry.nfc;

import android.util.Log;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.desfire.DESFireFile;
import com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

public class NfcTagDesFireEv1 extends BaseNfcTagClassicEV1 {
    private byte[] appId = {(byte) (0x12), (byte) (0x00), (byte) (0x00)};
    private KeyData keyDataDefault;
    private KeyData companyKey;
    /**
     * One sector is 3 blocks of 16 bytes, 48 bytes in all. This is also each file's size, so every
     * file holds exactly one sector.
     */
    protected int BLOCKS_IN_SECTOR = 3;
    protected final int SECTOR_SIZE_IN_BYTES = BLOCKS_IN_SECTOR * 16;
    int fileSize = SECTOR_SIZE_IN_BYTES;
    int timeOut = 2000;
    int fileNo = 0;
    /**
     * Lets authenticateWithCompanyKeyIfNeeded select and authenticate only once. Anything that
     * selects application 0 or closes the link must reset it.
     */
    private boolean applicationSelectedAndAuthenticated = false;
    private IDESFireEV1 desFireEV1;
    byte[] companyKeyBytes;
    byte[] defaultKeyBytes;

    public NfcTagDesFireEv1(IDESFireEV1 tag, String companyKey) {
        this.desFireEV1 = tag;
        setupKeys(companyKey);
    }

    private void setupKeys(String companyKey) {
        defaultKeyBytes = new byte[]{
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        SecretKeySpec keyDefault = new SecretKeySpec(defaultKeyBytes, "DESede");
        keyDataDefault = new KeyData();
        keyDataDefault.setKey(keyDefault);
        // The company key string is hashed to 20 bytes, then cut to 16 by generateNfcKey. Both
        // keys are wrapped as 16-byte DESede specs.
        companyKeyBytes = generateNfcKey(keyToBytes(companyKey));
        SecretKeySpec companyKeySpec = new SecretKeySpec(companyKeyBytes, "DESede");
        this.companyKey = new KeyData();
        this.companyKey.setKey(companyKeySpec);
    }

    /**
     * Keeps the first 16 bytes of the digest. Input shorter than 16 bytes would be zero-filled by
     * copyOfRange.
     */
    @Override
    protected byte[] generateNfcKey(byte[] input) {
        input = Arrays.copyOfRange(input, 0, 16);
        return input;
    }

    @Override
    public void connect() {
        if (!desFireEV1.getReader().isConnected()) {
            desFireEV1.getReader().connect();
        }
        // The timeout is set on every connect, including when the link was already open.
        desFireEV1.getReader().setTimeout(timeOut);
    }

    @Override
    public void close() {
        applicationSelectedAndAuthenticated = false;
        desFireEV1.getReader().close();
    }

    /**
     * If the application cannot be opened with the company key, the card is treated as
     * unpersonalized and formatted after a default-key login at card level. Creating the
     * application and changing its key from default to company both ignore failure, so a card
     * already in either state passes through. The final company-key login is not caught and throws
     * when the key is neither state. File creation stops at the first failure, for example when
     * the files already exist.
     */
    @Override
    public void personalize() {
        boolean needFormat = false;
        try {
            desFireEV1.selectApplication(appId);
            desFireEV1.authenticate(
                    0, IDESFireEV1.AuthType.Native, KeyType.TWO_KEY_THREEDES, companyKey);
        } catch (Exception e) {
            needFormat = true;
        }
        // Card-level selection and default-key login must come before format.
        desFireEV1.selectApplication(0);
        desFireEV1.authenticate(
                0, IDESFireEV1.AuthType.Native, KeyType.THREEDES, keyDataDefault);
        if (needFormat) {
            desFireEV1.format();
        }
        Log.e("nfc-log","personalize - authenticate works");
        EV1ApplicationKeySettings.Builder appsetbuilder = new EV1ApplicationKeySettings.Builder();
        EV1ApplicationKeySettings appsettings =
                appsetbuilder.setAppKeySettingsChangeable(true)
                        .setAppMasterKeyChangeable(true)
                        .setAuthenticationRequiredForApplicationManagement(true)
                        .setAuthenticationRequiredForDirectoryConfigurationData(true)
                        .setKeyTypeOfApplicationKeys(KeyType.TWO_KEY_THREEDES)
                        .build();
        try {
            desFireEV1.createApplication(
                    appId, appsettings);
        } catch (Exception e) {
        }

        desFireEV1.selectApplication(appId);
        try {
            desFireEV1.authenticate(
                    0, IDESFireEV1.AuthType.Native, KeyType.THREEDES, keyDataDefault);
            desFireEV1.changeKey(0, KeyType.THREEDES, defaultKeyBytes, companyKeyBytes, (byte) 0);
        } catch (Exception e) {

        }
        desFireEV1.authenticate(
                0, IDESFireEV1.AuthType.Native, KeyType.TWO_KEY_THREEDES, companyKey);

        // Creates files 0 to 2 of 48 bytes each, which the offset mapping reaches as sectors 1 to
        // 3.
        for (int fileNumber = 0; fileNumber < 3; fileNumber++) {
            try {
                desFireEV1.createFile(fileNumber, new DESFireFile.StdDataFileSettings(
                        IDESFireEV1.CommunicationType.Enciphered,
                        (byte) 0,
                        (byte) 0,
                        (byte) 0,
                        (byte) 0,
                        fileSize));
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * The flag is set only after authentication succeeds, so a failure leaves it false and the
     * next access tries again.
     */
    public void authenticateWithCompanyKeyIfNeeded() {
        if (!applicationSelectedAndAuthenticated) {
            Log.e("nfc-log","atenticateWithCompanyKeyIfNeeded");
            desFireEV1.selectApplication(appId);
            desFireEV1.authenticate(
                    0, IDESFireEV1.AuthType.Native, KeyType.TWO_KEY_THREEDES, companyKey);
            applicationSelectedAndAuthenticated = true;
        }
    }

    /**
     * Works at card level, first with the default key, then with the company key. The flag is
     * reset because selecting application 0 leaves the data application.
     */
    public void authenticateWithDefaultOrCompanyKey() {
        applicationSelectedAndAuthenticated = false;
        desFireEV1.selectApplication(0);
        try {
            desFireEV1.authenticate(
                    0, IDESFireEV1.AuthType.Native, KeyType.THREEDES, keyDataDefault);
        } catch (Throwable t) {
            desFireEV1.authenticate(
                    0, IDESFireEV1.AuthType.Native, KeyType.THREEDES, companyKey);
        }
    }

    /**
     * Opens and closes its own connection around the read, so the caller needs no open link.
     */
    @Override
    public String getIdWhileNotConnected() {
        connect();
        authenticateWithDefaultOrCompanyKey();
        String out = this.getIdWhileConnected();
        close();
        return out;
    }

    @Override
    public String getIdWhileConnected() {
        // Needs an open, authenticated connection. The text form is whatever Utilities.dumpBytes
        // returns.
        byte[] byteId = desFireEV1.getUID();
        String stringId = Utilities.dumpBytes(byteId);
        return stringId;
    }

    /**
     * Leaves the link open and authenticated at card level. Since the flag is now false, the next
     * block access selects the data application again.
     */
    @Override
    protected byte[] getUID() {
        connect();
        authenticateWithDefaultOrCompanyKey();
        return desFireEV1.getUID();
    }

    @Override
    protected void authenticateSectorWithKeyA(int sectorIndex, byte[] defaultKey) {
        authenticateWithCompanyKeyIfNeeded();
    }

    /**
     * Block 5 gives byte offset 80, file 80/48−1 = 0 and in-file offset 32. Because 48 is a
     * multiple of 16, a block never spans two files.
     */
    @Override
    protected void writeBlock(int blockIndex, byte[] buffer) {
        int offsetGlobal = blockIndexToByteOffset(blockIndex);
        int fileNumber = fileIndexFromOffset(offsetGlobal);
        int offset = offsetInFile(offsetGlobal);

        desFireEV1.writeData(fileNumber, offset, buffer);
    }

    /**
     * Integer division already floors. The −1 maps offsets 48–95 to file 0 and 96–143 to file 1;
     * for example 96 gives 2−1 = 1.
     */
    private int fileIndexFromOffset(int globalOffset) {
        return (int) Math.floor(globalOffset / fileSize) - 1;
    }

    /**
     * For example, offset 100 lands at 100 % 48 = 4 within its file.
     */
    private int offsetInFile(int globalOffset) {
        return globalOffset % fileSize;
    }

    @Override
    protected byte[] readBlock(int blockNumber) {
        int offsetGlobal = blockIndexToByteOffset(blockNumber);
        int fileNumber = fileIndexFromOffset(offsetGlobal);
        int offset = offsetInFile(offsetGlobal);
        // Uses the same mapping as writeBlock and reads one 16-byte block.
        return this.desFireEV1.readData(fileNumber, offset, 16);
    }

    @Override
    protected void writeSectorToStream(int sectorIndex, ByteArrayOutputStream sectorStream) throws Exception {
        // Always yields a whole 48-byte sector read from one file.
        byte[] sectorData = readSector(sectorIndex);
        sectorStream.write(sectorData);
    }

    @Override
    protected void writeSector(int sector, byte[] data) {
        int offsetGlobal = sectorIndexToByteOffset(sector);
        // copyOf zero-fills short data or cuts long data to exactly 48 bytes. Sector s starts at
        // offset 48s, so it fills file s−1 from offset 0; for example, sector 3 is file 2.
        byte[] dataAdjusted = Arrays.copyOf(data, SECTOR_SIZE_IN_BYTES);
        Log.e("nfc-log", "write Sector data.l=" + dataAdjusted.length + ", offset=" + offsetGlobal);
        int fileNumber = fileIndexFromOffset(offsetGlobal);
        int offset = offsetInFile(offsetGlobal);
        Log.e("nfc-log", "write Sector offset" + offset + ", file=" + fileNumber);
        desFireEV1.writeData(fileNumber, offset, (dataAdjusted));
    }

    @Override
    protected byte[] readSector(int sectorIndex) {
        int offsetGlobal = sectorIndexToByteOffset(sectorIndex);
        int fileNumber = fileIndexFromOffset(offsetGlobal);
        int offset = offsetInFile(offsetGlobal);
        // Reads the whole file that backs the sector, all 48 bytes.
        return this.desFireEV1.readData(fileNumber, offset, SECTOR_SIZE_IN_BYTES);
    }

    private int blockIndexToByteOffset(int blockIndex) {
        return blockIndex * 16;
    }

    private int sectorIndexToByteOffset(int sectorIndex) {
        return SECTOR_SIZE_IN_BYTES * sectorIndex;
    }

    /**
     * Here a sector spans 3 blocks, so sector 2 starts at block 6. Block 6 is offset 96, file 1,
     * the same file the sector mapping gives.
     */
    @Override
    protected int sectorIndexToBlockIndex(int sectorIndex) {
        return BLOCKS_IN_SECTOR * sectorIndex;
    }

    @Override
    public void formatTag() {
        // The flag is cleared because formatting removes the application. The default-key login
        // throws if the card-level key has been changed.
        applicationSelectedAndAuthenticated = false;
        desFireEV1.selectApplication(0);
        desFireEV1.authenticate(0, IDESFireEV1.AuthType.Native, KeyType.THREEDES, keyDataDefault);
        desFireEV1.format();
    }
}

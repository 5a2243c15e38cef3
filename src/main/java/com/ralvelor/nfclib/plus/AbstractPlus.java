/*
 * Drives a MIFARE Plus card at the APDU level: it builds command frames, sends them through the
 * transceive module held in CustomModules, and on most exchanges checks the leading status byte,
 * throwing on any code other than PlusResponseCodes.successCode. performAuthentication runs a
 * two-pass AES challenge that stores the transaction identifier, zeroes the read and write
 * counters and derives the session encryption and MAC keys, so the secured read, write and value
 * operations only work after it succeeds. readBlocks and sendWriteCommand then share that state:
 * they CMAC headers built from the counters and TI, encrypt or decrypt data under IVs built from
 * the same values, and advance a counter after each successful reply. Personalization,
 * security-level probing, memory sizing and sub-type detection use the card or reader directly,
 * without the session state.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger.LogLevel;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.plus.IPlusSL3.ReadMode;
import com.ralvelor.nfclib.plus.IPlusSL3.WriteMode;

import java.nio.ByteBuffer;
import java.util.Arrays;

abstract class AbstractPlus {

    /**
     * Last byte of the 16-byte input that deriveSessionKeys encrypts to form the MAC session key.
     */
    private static byte keyMacPadByte = 34;
    /**
     * Last byte of the 16-byte input that deriveSessionKeys encrypts to form the encryption
     * session key.
     */
    private static byte keyEncPadByte = 17;
    /**
     * Sixteen zero bytes sent as the data part of the personalization probes in getTotalMemory.
     */
    private static final byte[] zeroBlock = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Read only by doOriginalityCheck, which takes two entries as factors and then adds successive
     * entries to a running value to produce key characters.
     */
    private static final byte[] originalityTable = {
            126, -112, 31, -103, 12, 0, 2, 0, -21, 4, -4,
            16,

            -11, 15, 1, -16,
            11, -10, 15, -1, -15, 14, -20, 3, 0, 0, 14,

            -13, -2, 16, 3,
            -19, -1, 20, 0};

    /**
     * Historical bytes of Mifare Plus SE cards
     */
    private static final byte[] seHistoricalBytes = {-63, 5, 33, 48, 0, 119, -63};
    /**
     * Status byte that, when returned for the probe in detectSecurityLevel, marks the card as SL3.
     */
    static byte sl3StatusCode = 11;
    /**
     * Sent alone as a one-byte frame by commitPerso(), and followed by one more byte in
     * commitPerso(true).
     */
    static byte commitCommand = -86;
    /**
     * Takes precedence over subType when the public operations pick their analytics label.
     */
    boolean isEv1;
    /**
     * Recorded by getTotalMemory together with the byte count it returns.
     */
    TotalMemSize memorySize;
    /**
     * Null until detectSubType or getDescription sets it; the analytics branches treat null like
     * any unmatched type.
     */
    private IPlus.SubType subType;
    private String logTag = "AbstractPlus";

    /**
     * Historical bytes of Mifare Plus X cards
     */
    private byte[] plusXHistoricalBytes = {-63, 5, 47, 47, 1, -68, -42};

    /**
     * Historical bytes of Mifare Plus S cards
     */
    private byte[] plusSHistoricalBytes = {-63, 5, 47, 47, 0, 53, -57};
    /**
     * Command codes sent as the first frame byte; each ReadMode and WriteMode case in readBlocks,
     * write and multiBlockWrite maps to exactly one of the read or write codes below.
     */
    private byte authCmdA = 0x48;
    private byte firstAuthCmd = 0x70;
    private byte authCmdB = 0x76;
    private byte authFollowCmd = 0x72;
    private byte resetAuthCmd = 0x78;
    private byte readEncRespMacCmd = 0x30;
    private byte readEncRespMacCmdMac = 0x31;
    private byte readPlainRespNonMacCmd = 0x32;
    private byte readPlainRespMacCmdMac = 0x33;
    private byte readEncRespNonMacCmdNonMac = 0x34;
    private byte readEncRespMacCmdNonMac = 0x35;
    private byte readPlainRespNonMacCmdNonMac = 0x36;
    private byte readPlainRespMacCmdNonMac = 0x37;
    private byte writeEncRespNonMacCmd = (byte) 0xA0;
    private byte writeEncRespMacCmd = (byte) 0xA1;
    private byte writePlainRespNonMacCmd = (byte) 0xA2;
    private byte writePlainRespMacCmd = (byte) 0xA3;
    private byte persoCmd = (byte) 0xA8;

    // Value block related commands
    private byte incrementPlainCmd = (byte) 0xB0;
    private byte incrementMacCmd = (byte) 0xB1;
    private byte decrementPlainCmd = (byte) 0xB2;
    private byte decrementMacCmd = (byte) 0xB3;
    private byte transferPlainCmd = (byte) 0xB4;
    private byte transferMacCmd = (byte) 0xB5;
    private byte incrementTransferPlainCmd = (byte) 0xB6;
    private byte incrementTransferMacCmd = (byte) 0xB7;
    private byte decrementTransferPlainCmd = (byte) 0xB8;
    private byte decrementTransferMacCmd = (byte) 0xB9;
    private byte restorePlainCmd = (byte) 0xc2;
    private byte restoreMacCmd = (byte) 0xc3;
    /**
     * Supplies the crypto, utility, logger and transceive modules that every method goes through.
     */
    CustomModules customModules = null;
    /**
     * Used only for CMAC calculation over command and response headers.
     */
    ICryptoGram ecbCrypto = null;
    /**
     * Used for CBC encryption and decryption, padding and wrapping raw key bytes into IKeyData
     * objects.
     */
    ICryptoGram cbcCrypto = null;
    /**
     * Holds the caller's authentication key while performAuthentication runs, then is replaced by
     * the derived encryption session key in deriveSessionKeys.
     */
    IKeyData sessionKey = null;
    /**
     * Derived in deriveSessionKeys; keys every CMAC computed for reads and writes.
     */
    IKeyData macKey = null;
    /**
     * Null until performAuthentication allocates it; buildIv fills this same array in place and
     * several steps zero it, so its contents are scratch between calls.
     */
    private byte[] iv = null;
    byte[] transactionId = null; // TI 4 bytes. Received from authentication
    /**
     * Reset to zero by performAuthentication and advanced only after the card accepts a write, so
     * a rejected write leaves it unchanged.
     */
    private int writeCounter = 0x0000; // Increments after every write operation
    /**
     * Reset to zero by performAuthentication; readBlocks MACs the command with the value before
     * the increment and checks the response with the value after it.
     */
    int readCounter = 0x0000; // Increments after every read operation
    /**
     * Filled from bytes 20 to 25 of the decrypted second authentication response.
     */
    private byte[] pcdCap2Out = null;
    /**
     * Filled from bytes 26 to 31 of the decrypted second authentication response.
     */
    private byte[] pdCap2 = null;
    /**
     * Positive until the first read builds chainBuffer; readBlocks then sets it to zero.
     */
    private int chainStartFlag = 1;
    /**
     * Collects the bytes MACed for a read response; cleared on authentication and after a verified
     * response MAC.
     */
    private byte[] chainBuffer = null;
    private boolean unusedFlag = false;

    /**
     * Stays SL0 until detectSecurityLevel records the probe result.
     */
    IPlus.SecurityLevel securityLevel = IPlus.SecurityLevel.SL0;

    /**
     * Fetches both AES cryptograms once, so customModules must be non-null with a working crypto
     * module at construction; ecbCrypto later provides the CMACs and cbcCrypto the encryption and
     * key wrapping.
     */
    AbstractPlus(CustomModules customModules) {
        this.customModules = customModules;
        this.ecbCrypto = (this.customModules.getCrypto()).getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        this.cbcCrypto = (this.customModules.getCrypto()).getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    /**
     * Reader details come from the transceive module; detectSubType reads the historical bytes
     * through this.
     */
    public IReader getReader() {
        return customModules.getTransceive().getReader();
    }

    /**
     * Performs authentication of required key type on the {@link ITag}
     * 
     * @param keyNumber - Key Number/BlockNumber of the {@link ITag}.
     * @param keyData   - an instance of {@link SymmetricKey}.
     * @param pcdCap2In - The capability information for PCD.
     */

    public void authenticateFirst(int keyNumber, IKeyData keyData, byte[] pcdCap2In) {
        // A null PCDCap2 becomes an empty array so performAuthentication sends a zero length byte
        // and no capability bytes.
        byte[] divInput = pcdCap2In;
        if (null == divInput) {
            divInput = new byte[0];
        }
        // The key is checked here before anything is sent to the card.
        if (keyData == null)
            throw new NullPointerException();

        customModules.getLogger().log(LogLevel.INFO, logTag,
                "authenticateSL3  ->  blockNo : " + keyNumber + " pcdCap2In : "
                        + customModules.getUtility().byteToHexString(pcdCap2In));
        performAuthentication(keyData, keyNumber, divInput);
    }


    /**
     * Read from multiple Authenticated blocks of the {@link ITag}.
     *
     * @param mode   - Mode of read i.e. CMAC and/or Encryption.
     * @param blockNo - Block Number from which data need to be read.
     * @param numBlocks -     Number of blocks to be read.
     */

    public byte[] multiBlockRead(ReadMode mode, int blockNo, int numBlocks) {
        // isEv1 is tested first, then subType; because subType stays null until detectSubType
        // runs, an undetected card is reported under the SL3 label. The same branching recurs in
        // the other public operations.
        if (this.isEv1) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Multi block read!@#$%^&*!@#$%^&*Plus EV1");
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Multi block read!@#$%^&*!@#$%^&*Plus X");
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Multi block read!@#$%^&*!@#$%^&*Plus S");
        } else {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Multi block read!@#$%^&*!@#$%^&*Plus SL3");
        }
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "multiBlockRead  :  mode: " + mode.toString() + " blockNo : " + blockNo + "numBlock : " + numBlocks);
        // Accepts 0 to 256 before the count is narrowed to the single byte carried in the read
        // frame.
        if (numBlocks < 0 || numBlocks > 256) {
            throw new InvalidArgumentException("No of blocks should be within range ");
        }
        return readBlocks(mode, blockNo, (byte) numBlocks);
    }

    /**
     * Write to multiple Authenticated blocks of the {@link ITag}.
     *
     * @param mode    - Mode of write i.e. CMAC and/or Encryption.
     * @param blockNo - Block Number from which data need to be written.
     * @param numBlocks  - Number of blocks to be written.
     * @param data   - Data (byte array) which is required to write, less than 49 bytes.
     */

    public void multiBlockWrite(WriteMode mode, int blockNo, int numBlocks, byte[] data) {
        // Cleared for the plain modes so sendWriteCommand sends the data unencrypted, while the
        // data is still covered by the command MAC.
        boolean toEncrypt = true;
        byte cmd;
        if (this.isEv1) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Multi block write!@#$%^&*!@#$%^&*Plus EV1");
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Multi block write!@#$%^&*!@#$%^&*Plus X");
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Multi block write!@#$%^&*!@#$%^&*Plus S");
        } else {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Multi block write!@#$%^&*!@#$%^&*Plus SL3");
        }
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "multiBlockWrite :  mode : " + mode + " blockNo : " + blockNo
                        + " numBlocks " + numBlocks + " data : "
                        + customModules.getUtility().byteToHexString(data));
        // Rejects three or more blocks and data of 49 bytes or more; 48 bytes is the largest
        // accepted length.
        if (numBlocks >= 4 || data.length >= 49) {
            throw new UsageException("No of block should be less than 4");
        }
        // Only the four WriteMode values map to a command; the default case throws before anything
        // is sent.
        switch (mode) {
            case Encrypted_ResponseMACed:
                cmd = this.writeEncRespMacCmd;
                break;
            case Encrypted_ResponseNonMACed:
                cmd = this.writeEncRespNonMacCmd;
                break;
            case Plain_ResponseMACed:
                cmd = this.writePlainRespMacCmd;
                toEncrypt = false;
                break;
            case Plain_ResponseNonMACed:
                cmd = this.writePlainRespNonMacCmd;
                toEncrypt = false;
                break;
            default:
                throw new InvalidArgumentException("mode value not set correctly");
        }
        byte[] paddedData = data;
        // Only lengths that are not a multiple of 16 are padded, with METHOD1; for example 20
        // bytes are padded while 32 bytes go out unchanged.
        if (data.length % 16 != 0) {
            paddedData = (this.cbcCrypto).addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "paddedData : " + customModules.getUtility().byteToHexString(paddedData));
        }
        // The same block number is passed as destination and data block, so the frame carries one
        // address followed by the padded data.
        sendWriteCommand(cmd, blockNo, blockNo, paddedData, toEncrypt);
    }


    /**
     * Write to a single block on the {@link ITag}.
     *
     * @param mode      - Mode of write i.e. CMAC and/or Encryption.
     * @param blockNo   - Block Number from which data need to be written.
     * @param blockData - Data (byte array) which is required to write.
     */
    public void write(WriteMode mode, int blockNo, byte[] blockData) {
        boolean sessionEncrypted = true;
        if (this.isEv1) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Plus EV1");
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Plus X");
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Plus S");
        } else {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Plus SL3");
        }
        byte cmd;
        byte[] toSend = blockData;
        // More than 16 bytes is rejected because this call writes exactly one block.
        if (blockData != null && blockData.length > 16) {
            throw new UsageException("Only one block can be written at a time by write API ");
        }
        // A partial block is padded with METHOD1 before the mode is chosen; a null block skips
        // padding.
        if (blockData != null && blockData.length % 16 != 0) {
            toSend = (this.cbcCrypto).addPadding(blockData, ICryptoGram.PaddingMethod.METHOD1, 0);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "paddedData : " + customModules.getUtility().byteToHexString(toSend));
        }
        // Only the four WriteMode values map to a command; the default case throws before any
        // exchange.
        switch (mode) {
            case Encrypted_ResponseMACed:
                cmd = this.writeEncRespMacCmd;
                break;
            case Encrypted_ResponseNonMACed:
                cmd = this.writeEncRespNonMacCmd;
                break;
            case Plain_ResponseMACed:
                cmd = this.writePlainRespMacCmd;
                sessionEncrypted = false;
                break;
            case Plain_ResponseNonMACed:
                cmd = this.writePlainRespNonMacCmd;
                sessionEncrypted = false;
                break;
            default:
                throw new InvalidArgumentException("mode value not set correctly");
        }
        customModules.getLogger().log(LogLevel.INFO, logTag,
                "Pre writeExt input :  aCmd : " + cmd + " blockNo : " + blockNo + " destblock : " + blockNo + " data : "
                        + customModules.getUtility().byteToHexString(blockData) + " encrypted : " + sessionEncrypted);
        // toSend is the padded copy, while the log above prints the caller's unpadded data.
        sendWriteCommand(cmd, blockNo, blockNo, toSend, sessionEncrypted);
    }

    /**
     * Builds, MACs, sends and verifies every secured write and value command. Order matters: the
     * data is encrypted first under an IV from the current counters, the command MAC is then taken
     * over header plus ciphertext, and writeCounter is only advanced after the card accepts the
     * frame, so that any response MAC is checked against the new counter. Requires a prior
     * authentication because transactionId, iv, sessionKey and macKey all come from it.
     */
    private void sendWriteCommand(byte cmd, int destBlockNumber, int dataBlockNumber, byte[] writeData,
                                  boolean encrypted) {
        // Header scratch buffer: 9 bytes are used for ordinary writes and all 11 when a second
        // block number follows.
        byte[] unpaddedBlock = new byte[11];
        boolean dstBlockEnabled = false;
        // Value operations pass exactly 4 bytes; those are padded with METHOD2 before encryption
        // and MAC, while empty data from transfer and restore stays empty.
        if (writeData.length == 4) {
            writeData = (this.cbcCrypto).addPadding(writeData, ICryptoGram.PaddingMethod.METHOD2, 0);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "paddedData : " + customModules.getUtility().byteToHexString(writeData));
        }
        // Only the increment-transfer and decrement-transfer codes carry a second block number,
        // placed at header bytes 9 and 10 and later in the frame.
        if (cmd == this.incrementTransferPlainCmd || cmd == this.incrementTransferMacCmd
                || cmd == this.decrementTransferMacCmd || cmd == this.decrementTransferPlainCmd) {
            byte[] dstBlock = customModules.getUtility().intToBytes(dataBlockNumber, 2);
            unpaddedBlock[9] = dstBlock[0];
            unpaddedBlock[10] = dstBlock[1];
            dstBlockEnabled = true;
        }
        // Both fields are set only by performAuthentication, so this rejects use before
        // authentication.
        if (this.transactionId == null || this.iv == null) {
            throw new UsageException("authentication required!");
        }
        // The IV is TI followed by the read and write counters repeated three times, taken before
        // writeCounter advances; plain modes and empty data skip encryption.
        if (encrypted && writeData != null) {
            this.iv = buildIv(
                    customModules.getUtility().intToBytes(readCounter, 2),
                    customModules.getUtility().intToBytes(writeCounter, 2));
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "metaIV  : " + customModules.getUtility().byteToHexString((this.iv)));
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "Plain stream data  : " + customModules.getUtility().byteToHexString(writeData));
            writeData = this.cbcCrypto.encrypt(this.sessionKey, this.iv, writeData);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "encrypted stream data  : " + customModules.getUtility().byteToHexString(writeData));
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "enc Data : " + customModules.getUtility().byteToHexString(writeData));
        }
        // The IV array is zeroed once its value has been used, so nothing carries over into the
        // next crypto step.
        Arrays.fill(this.iv, (byte) 0);

        // MAC header layout: command, current write counter, the four TI bytes, then the
        // destination block number.
        unpaddedBlock[0] = cmd;
        byte[] counter = customModules.getUtility().intToBytes(writeCounter, 2);
        unpaddedBlock[1] = counter[0];
        unpaddedBlock[2] = counter[1];
        unpaddedBlock[3] = this.transactionId[0];
        unpaddedBlock[4] = this.transactionId[1];
        unpaddedBlock[5] = this.transactionId[2];
        unpaddedBlock[6] = this.transactionId[3];
        byte[] dstBlock = customModules.getUtility().intToBytes(destBlockNumber, 2);
        unpaddedBlock[7] = dstBlock[0];
        unpaddedBlock[8] = dstBlock[1];
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "aCmdBuff block : " + customModules.getUtility().byteToHexString(unpaddedBlock));
        byte[] paddedBlock;
        // The 11-byte header adds the second block number for the transfer variants; all other
        // commands use 9 bytes.
        if (dstBlockEnabled) {
            paddedBlock = Arrays.copyOf(unpaddedBlock, 11);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "final buffer : " + customModules.getUtility().byteToHexString(paddedBlock));
        } else {
            paddedBlock = Arrays.copyOf(unpaddedBlock, 9);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "final buffer : " + customModules.getUtility().byteToHexString(paddedBlock));
        }
        // MAC input is the header followed by the (possibly encrypted) data.
        byte[] paddedData = customModules.getUtility().append(
                new byte[][] { paddedBlock, writeData });
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "Meta block value : " + customModules.getUtility().byteToHexString(paddedData));
        byte[] mac = null;
        // For empty data from transfer or restore the MAC still covers the 9-byte header alone.
        if (writeData != null) {
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "MAC calc data : " + customModules.getUtility().byteToHexString(paddedData) + " length : "
                            + paddedData.length);
            // The full 16-byte CMAC is reduced to 8 bytes by truncateMac before it is sent.
            byte[] aBuffer = this.ecbCrypto.getCMAC(this.macKey, paddedData);
            mac = truncateMac(aBuffer);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "CMAC value : " + customModules.getUtility().byteToHexString(mac));
        }
        byte[] statusCode = null;
        // Transfer variants send command, destination block, second block, data and MAC; the other
        // commands omit the second block number.
        if (cmd == this.incrementTransferPlainCmd || cmd == this.incrementTransferMacCmd
                || cmd == this.decrementTransferPlainCmd || cmd == this.decrementTransferMacCmd) {
            byte[] commandBuffer = null;
            byte[] blockBytes2 = customModules.getUtility().intToBytes(dataBlockNumber, 2);
            if (writeData != null) {
                int index2 = 0 + 1;
                // Five header bytes precede the data: the command byte and two 2-byte block
                // numbers.
                commandBuffer = new byte[(writeData.length + 5)];
                commandBuffer[0] = cmd;
                int index3 = index2 + 1;
                commandBuffer[index2] = dstBlock[0];
                index2 = index3 + 1;
                commandBuffer[index3] = dstBlock[1];
                int index4 = index2 + 1;
                commandBuffer[index2] = blockBytes2[0];
                int index5 = index4 + 1;
                commandBuffer[index4] = blockBytes2[1];
                System.arraycopy(writeData, 0, commandBuffer, index5, writeData.length);
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "send to card : " + customModules.getUtility().byteToHexString(
                            customModules.getUtility().append(new byte[][] { commandBuffer, mac })));
            statusCode = transceive(
                    customModules.getUtility().append(new byte[][] { commandBuffer, mac }));
            // A rejected transfer command raises PICCException and leaves writeCounter unchanged.
            if (statusCode[0] != PlusResponseCodes.successCode) {
                throw new PICCException(
                        "Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(statusCode[0])));
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "Recv from card : " + customModules.getUtility().byteToHexString(statusCode));
        } else {
            byte[] commandBuffer2 = null;
            if (writeData != null) {
                // Three header bytes precede the data: the command byte and the 2-byte block
                // number.
                commandBuffer2 = new byte[(writeData.length + 3)];
                commandBuffer2[0] = cmd;
                commandBuffer2[1] = dstBlock[0];
                commandBuffer2[2] = dstBlock[1];
                System.arraycopy(writeData, 0, commandBuffer2, 3, writeData.length);
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "send to card : " + customModules.getUtility().byteToHexString(
                            customModules.getUtility().append(new byte[][] { commandBuffer2, mac })));
            statusCode = transceive(
                    customModules.getUtility().append(new byte[][] { commandBuffer2, mac }));
            // A rejected write raises NxpNfcLibException and leaves writeCounter unchanged.
            if (statusCode[0] != PlusResponseCodes.successCode) {
                throw new NxpNfcLibException(
                        "Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(statusCode[0])));
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "Recv from card : " + customModules.getUtility().byteToHexString(statusCode));
        }
        // Advanced only after success, so the response MAC below and the next command use the new
        // value; for example a first write after authentication goes out with counter 0 and is
        // verified with counter 1.
        this.writeCounter++;
        customModules.getLogger().log(LogLevel.DEBUG, logTag, "Write counter value : " + writeCounter);
        // A one-byte reply carries only the status; a longer reply carries a response MAC that
        // must be checked.
        if (statusCode.length != 1) {
            int indexVerify = 0 + 1;
            // Response MAC input is the status byte, the new write counter low byte then high
            // byte, and the four TI bytes: seven bytes in all.
            unpaddedBlock[0] = statusCode[0];
            int indexVerify2 = indexVerify + 1;
            unpaddedBlock[indexVerify] = (byte) this.writeCounter;
            int indexVerify3 = indexVerify2 + 1;
            unpaddedBlock[indexVerify2] = (byte) (this.writeCounter >> 8);
            int indexVerify4 = indexVerify3 + 1;
            unpaddedBlock[indexVerify3] = this.transactionId[0];
            int indexVerify5 = indexVerify4 + 1;
            unpaddedBlock[indexVerify4] = this.transactionId[1];
            int indexVerify6 = indexVerify5 + 1;
            unpaddedBlock[indexVerify5] = this.transactionId[2];
            unpaddedBlock[indexVerify6] = this.transactionId[3];
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "MAC response block : " + customModules.getUtility().byteToHexString(unpaddedBlock));
            Arrays.fill(this.iv, (byte) 0);
            // Only the first seven bytes of the reused header buffer go into the response CMAC.
            byte[] bBuffer = this.ecbCrypto.getCMAC(this.macKey, Arrays.copyOf(unpaddedBlock, 7));
            byte[] expectedMac = truncateMac(bBuffer);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "status code with MAC on response : " + customModules.getUtility()
                            .byteToHexString(customModules.getUtility().append(statusCode[0], expectedMac)));
            // Everything after the status byte is compared with the truncated 8-byte MAC; any
            // mismatch throws SecurityException after writeCounter has already advanced.
            byte[] responseMac = Arrays.copyOfRange(statusCode, 1, statusCode.length);
            if (!Arrays.equals(responseMac, expectedMac)) {
                throw new SecurityException("MAC Error !!!");
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag, "MAC Verified.");
            return;
        }
        customModules.getLogger().log(LogLevel.DEBUG, logTag, "status code : " + statusCode[0]);
    }

    /**
     * Writes TI into bytes 0 to 3, then the read and write counters alternately into bytes 4 to
     * 15, and returns the same iv array rather than a copy; r and w must each be two bytes and iv
     * must already exist.
     */
    byte[] buildIv(byte[] r, byte[] w) {
        System.arraycopy(this.transactionId, 0, this.iv, 0, 4);
        System.arraycopy(r, 0, this.iv, 4, 2);
        System.arraycopy(w, 0, this.iv, 6, 2);
        System.arraycopy(r, 0, this.iv, 8, 2);
        System.arraycopy(w, 0, this.iv, 10, 2);
        System.arraycopy(r, 0, this.iv, 12, 2);
        System.arraycopy(w, 0, this.iv, 14, 2);
        return this.iv;
    }

    /**
     * Write a value to a block of the {@link ITag}.
     *
     * @param mode               - Mode of write i.e. CMAC and/or Encryption.
     * @param blockNo            - Block Number from which data need to be written.
     * @param valueBlock         - Integer Value which is required to write.
     * @param defaultDestOfValue - address byte stored in the value block
     */

    public void writeValue(WriteMode mode, int blockNo, int valueBlock, byte defaultDestOfValue) {

        if (this.isEv1) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus EV1");
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus X");
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus S");
        } else {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus SL3");
        }
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "writeValue  :  writemode : " + mode + " blockNo : " + blockNo + " value : "
                        + valueBlock + " dstBlock : " + defaultDestOfValue);
        byte[] data = new byte[16];
        byte[] valueBlockBuffer = customModules.getUtility().intToBytes(valueBlock, 4);
        // The value becomes four bytes and is laid out as a 16-byte value block before being
        // written as a single block through write.
        data = createValueBlock(valueBlockBuffer, defaultDestOfValue, createValueBlock(valueBlockBuffer, defaultDestOfValue, data));
        write(mode, blockNo, data);
    }

    /**
     * Write a value to a block of the {@link ITag}.
     *
     * @param mode         - Mode of write i.e. CMAC and/or Encryption.
     * @param blockNo      - Block Number from which data needs to be written.
     * @param valueBlockInfo - {@link ValueBlockInfo} object containing value
     */

    public void writeValue(WriteMode mode, int blockNo, ValueBlockInfo valueBlockInfo) {
        if (this.isEv1) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus EV1");
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus X");
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus S");
        } else {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus SL3");
        }
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "writeValue  :  mode : " + mode + " blockNo : " + blockNo + " value : "
                        + valueBlockInfo.getDataValue() + " dstBlock : " + valueBlockInfo.getDestBlockNo());
        byte[] data = new byte[16];
        // Builds the same value-block layout from the ValueBlockInfo fields and writes it as one
        // block.
        write(mode, blockNo,
                createValueBlock(customModules.getUtility().intToBytes(valueBlockInfo.getDataValue(), 4), valueBlockInfo.getDestBlockNo(), data));
    }

    /**
     * Fills a 16-byte block as value, inverted value, value, then address, inverted address,
     * address, inverted address. For value bytes 00 00 00 05 and address 4 the result is 00000005
     * FFFFFFFA 00000005 04 FB 04 FB; readValue checks this same pattern.
     */
    private byte[] createValueBlock(byte[] value, int destAddr, byte[] valueBlock) {
        // Only a 4-byte value fits the layout; any other length throws before the block is
        // touched.
        if (value.length != 4) {
            throw new InvalidArgumentException("Length format is not appropiate");
        }
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "createValueBlock  :  value:" + customModules.getUtility().byteToHexString(value) + " addrData:"
                        + destAddr + " block:" + customModules.getUtility().byteToHexString(valueBlock));
        valueBlock[0] = value[0];
        valueBlock[1] = value[1];
        valueBlock[2] = value[2];
        valueBlock[3] = value[3];
        valueBlock[4] = (byte) ~valueBlock[0];
        valueBlock[5] = (byte) ~valueBlock[1];
        valueBlock[6] = (byte) ~valueBlock[2];
        valueBlock[7] = (byte) ~valueBlock[3];
        valueBlock[8] = valueBlock[0];
        valueBlock[9] = valueBlock[1];
        valueBlock[10] = valueBlock[2];
        valueBlock[11] = valueBlock[3];
        // Only the low byte of destAddr is stored.
        valueBlock[12] = (byte) destAddr;
        valueBlock[13] = (byte) ~destAddr;
        valueBlock[14] = (byte) destAddr;
        valueBlock[15] = (byte) ~destAddr;
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "create value block output : " + customModules.getUtility().byteToHexString(valueBlock));
        return valueBlock;
    }

    /**
     * Keeps the odd-indexed bytes of a 16-byte CMAC: for input bytes 00 01 02 ... 0F it returns 01
     * 03 05 07 09 0B 0D 0F. The first eight bytes of the passed array are overwritten in place, so
     * callers must not reuse it.
     */
    static byte[] truncateMac(byte[] mac) {
        int from = 1;
        int to = 0;
        while (from < 16) {
            mac[to] = mac[from];
            from += 2;
            to++;
        }
        return Arrays.copyOfRange(mac, 0, 8);
    }

    /**
     * Change Key of block no provided as parameter to changeKeyBlockNo for the authenticated key.
     * @param isMACed            - Mode of change, CMAC or not.
     * @param blockNo            - Block Number for which key need to be changed.
     * @param diversifiedCurrKey - Diversified key which is required to update the {@link ITag}
     */
    public void changeKey(boolean isMACed, int blockNo, byte[] diversifiedCurrKey) {
        // A key write is always sent encrypted; isMACed only chooses whether the card answers with
        // a MAC.
        byte cmd;
        if (isMACed) {
            cmd = this.writeEncRespMacCmd;
        } else {
            cmd = this.writeEncRespNonMacCmd;
        }

        if (null == diversifiedCurrKey) {
            throw new NullPointerException("MIFARE PLus changeKey, getDiversifiedKey - authKey == null");
        }

        // The key bytes are treated like block data, so a 4-byte input would be padded with
        // METHOD2 and other lengths go out as given.
        sendWriteCommand(cmd, blockNo, blockNo, diversifiedCurrKey, true);
    }


    /**
     * Read from a single block of {@link ITag}.
     *
     * @param mode    - Mode of read i.e. CMAC and/or Encryption.
     * @param blockNo - Block from which data to be read.
     * @return returns data of the block.
     */
    public byte[] read(ReadMode mode, int blockNo) {
        if (this.isEv1) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Plus EV1");
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Plus X");
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Plus S");
        } else {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Plus SL3");
        }
        // A single block is read through the same path as multi-block reads with a count of one.
        return readBlocks(mode, blockNo, (byte) 1);
    }

    /**
     * Sends a read command and returns the block data, decrypting and verifying it as the mode
     * demands. The command MAC uses readCounter before the increment, while the response MAC and
     * the decryption IV use it after the increment; iv and TI must come from a prior
     * authentication. For example the first read after authentication MACs the command with
     * counter 0 and checks the response with counter 1.
     */
    private byte[] readBlocks(ReadMode mode, int blockNo, byte noOfBlocks) {
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "read :  mode :" + mode.toString() + " blockNo :" + blockNo + " numBlocks :" + noOfBlocks);
        byte[] cmdBuffer = null;
        byte[] blockBuffer = null;
        byte[] iv2 = null;
        byte cmd;
        boolean macedCmd = false;
        boolean encrypted = false;
        boolean macResponse = false;
        cmdBuffer = new byte[10];
        blockBuffer = new byte[10];
        iv2 = new byte[16];
        // Both counters are captured before the exchange; the write counter is later used in the
        // decryption IV.
        byte[] currReadCounter = customModules.getUtility().intToBytes(this.readCounter, 2);
        byte[] currWriteCounter = customModules.getUtility().intToBytes(this.writeCounter, 2);

        // Each of the eight ReadMode values sets the three flags and picks one command code; the
        // default case throws before anything is sent.
        switch (mode) {
            case Plain_ResponseMACed_CommandMACed:
                macedCmd = true;
                macResponse = true;
                cmd = this.readPlainRespMacCmdMac;
                break;
            case Plain_ResponseNonMACed_CommandMACed:
                macedCmd = true;
                cmd = this.readPlainRespNonMacCmd;
                break;
            case Plain_ResponseMACed_CommandNonMACed:
                cmd = this.readPlainRespMacCmdNonMac;
                macResponse = true;
                break;
            case Plain_ResponseNonMACed_CommandNonMACed:
                cmd = this.readPlainRespNonMacCmdNonMac;
                break;
            case Encrypted_ResponseMACed_CommandMACed:
                cmd = this.readEncRespMacCmdMac;
                encrypted = true;
                macedCmd = true;
                macResponse = true;
                break;
            case Encrypted_ResponseMACed_CommandNonMACed:
                cmd = this.readEncRespMacCmdNonMac;
                encrypted = true;
                macResponse = true;
                break;
            case Encrypted_ResponseNonMACed_CommandMACed:
                macedCmd = true;
                encrypted = true;
                cmd = this.readEncRespMacCmd;
                break;
            case Encrypted_ResponseNonMACed_CommandNonMACed:
                cmd = this.readEncRespNonMacCmdNonMac;
                encrypted = true;
                break;

            default:
                throw new InvalidArgumentException(
                        "read mode value passed is not correct - it should be enum of type ReadMode");

        }
        byte[] blockNumberBytes = customModules.getUtility().intToBytes(blockNo, 2);

        byte[] tx;
        // With a MACed command the card expects a CMAC over a header that includes the read
        // counter and TI, which is why TI must exist here.
        if (macedCmd) {
            if (this.transactionId == null) {
                throw new UsageException("Please authenticate before calling this operation");
            }
            // MAC input layout: command, read counter, the four TI bytes, block number and block
            // count: ten bytes.
            int index4 = 0 + 1;
            cmdBuffer[0] = cmd;
            int index5 = index4 + 1;
            cmdBuffer[index4] = currReadCounter[0];
            int index6 = index5 + 1;
            cmdBuffer[index5] = currReadCounter[1];
            int index7 = index6 + 1;
            cmdBuffer[index6] = this.transactionId[0];
            int index8 = index7 + 1;
            cmdBuffer[index7] = this.transactionId[1];
            int index9 = index8 + 1;
            cmdBuffer[index8] = this.transactionId[2];
            int index10 = index9 + 1;
            cmdBuffer[index9] = this.transactionId[3];
            int index11 = index10 + 1;
            cmdBuffer[index10] = blockNumberBytes[0];
            cmdBuffer[index11] = blockNumberBytes[1];
            cmdBuffer[index11 + 1] = noOfBlocks;
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "txBuffer block : " + this.customModules.getUtility().dumpBytes(cmdBuffer));

            Arrays.fill(this.iv, (byte) 0);
            byte[] mac = this.ecbCrypto.getCMAC(this.macKey, cmdBuffer);
            byte[] commandMac = truncateMac(mac);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "truncated MAC value : " + this.customModules.getUtility().dumpBytes(commandMac));
            // The frame sent is command, block number, count and the 8-byte MAC: twelve bytes;
            // counter and TI are only MACed, not sent.
            cmdBuffer = new byte[(commandMac.length + 4)];
            int index12 = 0 + 1;
            cmdBuffer[0] = cmd;
            int index13 = index12 + 1;
            cmdBuffer[index12] = blockNumberBytes[0];
            int index14 = index13 + 1;
            cmdBuffer[index13] = blockNumberBytes[1];
            cmdBuffer[index14] = noOfBlocks;
            System.arraycopy(commandMac, 0, cmdBuffer, index14 + 1, commandMac.length);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "send to card : " + this.customModules.getUtility().dumpBytes(cmdBuffer));
            tx = transceive(cmdBuffer);
            if (tx[0] != PlusResponseCodes.successCode) {
                throw new PICCException(
                        "Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(tx[0])));
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "response from card : " + this.customModules.getUtility().dumpBytes(tx));
        } else {
            // Without a command MAC the frame is just command, block number and count.
            byte[] noMacCmdBuffer = new byte[4];
            int index15 = 0 + 1;
            noMacCmdBuffer[0] = cmd;
            int index16 = index15 + 1;
            noMacCmdBuffer[index15] = blockNumberBytes[0];
            int index17 = index16 + 1;
            noMacCmdBuffer[index16] = blockNumberBytes[1];
            noMacCmdBuffer[index17] = noOfBlocks;
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "No MAC ON CMD : " + this.customModules.getUtility().dumpBytes(noMacCmdBuffer));
            tx = transceive(noMacCmdBuffer);
            if (tx[0] != PlusResponseCodes.successCode) {
                throw new PICCException(
                        "Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(tx[0])));
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "response from card in case of NO Mac on command: " + this.customModules.getUtility().dumpBytes(tx));
        }
        // Advanced only after a successful status, so a rejected read leaves the counter
        // unchanged.
        this.readCounter++;
        customModules.getLogger().log(LogLevel.DEBUG, logTag, "read counter value : " + this.readCounter);
        byte[] newReadCounter = customModules.getUtility().intToBytes(this.readCounter, 2);
        // Response header: status byte, new read counter and TI in bytes 0 to 6, then block number
        // and count in bytes 7 to 9.
        int index18 = 0 + 1;
        blockBuffer[0] = tx[0];
        int index19 = index18 + 1;
        blockBuffer[index18] = newReadCounter[0];
        int index20 = index19 + 1;
        blockBuffer[index19] = newReadCounter[1];
        int index21 = index20 + 1;
        blockBuffer[index20] = this.transactionId[0];
        int index22 = index21 + 1;
        blockBuffer[index21] = this.transactionId[1];
        int index23 = index22 + 1;
        blockBuffer[index22] = this.transactionId[2];
        int index24 = index23 + 1;
        blockBuffer[index23] = this.transactionId[3];
        int index25 = index24 + 1;
        blockBuffer[index24] = blockNumberBytes[0];
        blockBuffer[index25] = blockNumberBytes[1];
        blockBuffer[index25 + 1] = noOfBlocks;


        // response decryption
        if (encrypted) {
            // Decryption IV is the new read counter and the write counter repeated three times,
            // followed by TI.
            iv2 = buildMetaIv(currWriteCounter, newReadCounter);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "meta IV : " + customModules.getUtility().dumpBytes(iv2));
        }
        // Clears the shared IV array.
        Arrays.fill(this.iv, (byte) 0);

        byte[] plainData;
        byte[] dataCopy;
        byte[] blockBufferCopy;
        byte[] blockRead;
        if (macResponse) {
            // With a MACed response the last 8 bytes are the MAC and the bytes between the status
            // and the MAC are the data.
            dataCopy = Arrays.copyOfRange(tx, 1, tx.length - 8);
            // The first read, or a read after chainBuffer was cleared, starts the buffer with
            // status, counter and TI.
            if (chainStartFlag > 0) {
                chainStartFlag = 0;
                chainBuffer = Arrays.copyOfRange(blockBuffer, 0, 7);
            }
            if (chainBuffer == null) {
                chainBuffer = Arrays.copyOfRange(blockBuffer, 0, 7);
            }
            // Appends block number, count and the returned data, so the MAC input becomes status,
            // counter, TI, block number, count, data.
            blockBufferCopy = customModules.getUtility().append(new byte[][]{blockBuffer, dataCopy});
            blockRead = Arrays.copyOfRange(blockBufferCopy, 7, blockBufferCopy.length);
            chainBuffer = customModules.getUtility().append(new byte[][]{chainBuffer, blockRead});
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "Encrypted stream(in) : " + customModules.getUtility().dumpBytes(dataCopy));
            byte[] rMac = Arrays.copyOfRange(tx, tx.length - 8, tx.length);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "previous MAC : " + customModules.getUtility().dumpBytes(rMac));
            byte[] blockBufferMAC = Arrays.copyOfRange(blockBuffer, 0, 7);
            customModules.getLogger().log(LogLevel.DEBUG, logTag, "MAC on response block : "
                    + customModules.getUtility().dumpBytes(customModules.getUtility().append(new byte[][]{blockBufferMAC, dataCopy})));
            // The CMAC is taken over the data as received, that is over the ciphertext in
            // encrypted modes, before decryption.
            byte[] cMAC = truncateMac(this.ecbCrypto.getCMAC(this.macKey, this.chainBuffer));
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "MAC on response calculated : " + customModules.getUtility().dumpBytes(cMAC));
            if (!Arrays.equals(rMac, cMAC)) {
                throw new SecurityException("MAC Error !!!");
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag, "MAC Verified.");
            // Cleared after a successful check so the next MACed response starts a fresh header.
            this.chainBuffer = null;
            if (encrypted) {
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Decrypted stream(out)  : " + customModules.getUtility().dumpBytes(iv2));
                // Decrypted with the session key under the counter-based IV built above.
                plainData = this.cbcCrypto.decrypt(this.sessionKey, iv2, dataCopy);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Decrypted stream(out)  : " + customModules.getUtility().dumpBytes(plainData));
            } else {
                plainData = Arrays.copyOfRange(tx, 1, tx.length - 8);
            }
        } else {
            // Without a response MAC everything after the status byte is data.
            dataCopy = Arrays.copyOfRange(tx, 1, tx.length);
            if (this.chainStartFlag > 0 || this.chainBuffer == null) {
                this.chainStartFlag = 0;
                this.chainBuffer = Arrays.copyOfRange(blockBuffer, 0, 7);
            }
            blockBufferCopy = Arrays.copyOfRange(blockBuffer, 7, 10);
            // Header bytes and data are appended to chainBuffer.
            this.chainBuffer = customModules.getUtility().append(new byte[][]{chainBuffer, blockBufferCopy, dataCopy});
            if (!encrypted) {
                plainData = Arrays.copyOfRange(tx, 1, tx.length);
            } else {
                plainData = this.cbcCrypto.decrypt(this.sessionKey, iv2, dataCopy);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Decrypted stream(out)  : " + customModules.getUtility().dumpBytes(plainData));
            }
        }

        return plainData;
    }

    /**
     * Layout is the read and write counters alternating in bytes 0 to 11, then TI in bytes 12 to
     * 15, unlike buildIv which puts TI first. Parameters must be two bytes each and a new array is
     * returned.
     */
    byte[] buildMetaIv(final byte[] wCount, final byte[] rCount) {
        final byte[] result = new byte[16];
        int i = 2;
        System.arraycopy(rCount, 0, result, 0, 2);
        int i2 = i + 2;
        System.arraycopy(wCount, 0, result, i, 2);
        int i3 = i2 + 2;
        System.arraycopy(rCount, 0, result, i2, 2);
        int i4 = i3 + 2;
        System.arraycopy(wCount, 0, result, i3, 2);
        int i5 = i4 + 2;
        System.arraycopy(rCount, 0, result, i4, 2);
        System.arraycopy(wCount, 0, result, i5, 2);
        System.arraycopy(this.transactionId, 0, result, i5 + 2, 4);
        return result;
    }

    /**
     * Read a value from a block of {@link ITag}.
     *
     * @param mode    - Mode of read i.e. CMAC and/or Encryption.
     * @param blockNo - Block from which data to be read.
     * @return returns the {@link ValueBlockInfo} object contained in the
     * block, or null if the block is not in value format
     */

    public ValueBlockInfo readValue(ReadMode mode, int blockNo) {
        if (this.isEv1) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Read value!@#$%^&*!@#$%^&*Plus EV1");
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read value!@#$%^&*!@#$%^&*Plus X");
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read value!@#$%^&*!@#$%^&*Plus S");
        } else {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read value!@#$%^&*!@#$%^&*Plus SL3");
        }
        try {
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "readValue  :  read mode :" + mode + " blockNo :" + blockNo);
            byte[] byteBlock = read(mode, blockNo);
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "data byte is : " + customModules.getUtility().byteToHexString(byteBlock));
            // Checks the layout createValueBlock writes: bytes 8 to 11 equal bytes 0 to 3, bytes 4
            // to 7 are their bitwise inverse, bytes 12 and 14 match, bytes 13 and 15 match, and
            // byte 12 is the inverse of byte 13.
            boolean validData = byteBlock.length >= 2
                    && ((short) (byteBlock[0] & 255)) == ((short) (byteBlock[8] & 255))
                    && ((short) (byteBlock[1] & 255)) == ((short) (byteBlock[9] & 255))
                    && ((short) (byteBlock[2] & 255)) == ((short) (byteBlock[10] & 255))
                    && ((short) (byteBlock[3] & 255)) == ((short) (byteBlock[11] & 255))
                    && ((short) (byteBlock[4] & 255)) == (((short) (byteBlock[0] & 255)) ^ 255)
                    && ((short) (byteBlock[5] & 255)) == (((short) (byteBlock[1] & 255)) ^ 255)
                    && ((short) (byteBlock[6] & 255)) == (((short) (byteBlock[2] & 255)) ^ 255)
                    && ((short) (byteBlock[7] & 255)) == (((short) (byteBlock[3] & 255)) ^ 255)
                    && ((short) (byteBlock[12] & 255)) == ((short) (byteBlock[14] & 255))
                    && ((short) (byteBlock[13] & 255)) == ((short) (byteBlock[15] & 255))
                    && ((short) (byteBlock[12] & 255)) == (((short) (byteBlock[13] & 255)) ^ 255);
            if (validData) {
                // Only the first four bytes are decoded as the value; the returned object carries
                // the block number that was read, not the stored address.
                byte[] value = Arrays.copyOfRange(byteBlock, 0, 4);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        " data read : " + this.customModules.getUtility().byteToHexString(value));
                return new ValueBlockInfo(customModules.getUtility().bytesToInt(value), blockNo);
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag, " block NOT in value format : ");
        } catch (Exception e) {
            customModules.getLogger().log(LogLevel.ERROR, this.logTag, e.getMessage(), e);
        }
        return null;
    }


    /**
     * Resets the authentication state on the {@link ITag}.
     */

    public void resetAuth() {
        // Sends the single reset byte; a non-success status throws PICCException.
        byte[] txBuffer = new byte[1];
        txBuffer[0] = this.resetAuthCmd;
        byte[] tx = transceive(txBuffer);
        if (tx[0] != PlusResponseCodes.successCode) {
            throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(tx[0])));
        } else {
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "resetAuth : " + customModules.getUtility().byteToHexString(tx));
        }
    }


    /**
     * Increments a value of a block of {@link ITag}.
     *
     * @param mode      - Mode of execution of increment (CMAC or not).
     * @param blockNo   - Block Number for which value need to be incremented.
     * @param valueToAdd - Value which is required to increment the value block
     */

    public void increment(boolean mode, int blockNo, int valueToAdd) {
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "increment :  incrementMACed : " + mode + " blockNo :" + blockNo + " value :" + valueToAdd);
        // Sends the 4-byte amount, padded with METHOD2 and encrypted, to the same block; mode
        // chooses the MACed command code.
        sendWriteCommand(mode ? incrementMacCmd : incrementPlainCmd, blockNo, blockNo, customModules.getUtility().intToBytes(valueToAdd, 4), true);
    }


    /**
     * Decrements a value from a block of {@link ITag}.
     *
     * @param mode      - Mode of Execution of decrement (CMAC)
     * @param blockNo   - Block Number for which value need to be decremented.
     * @param valueToSubtract - Value which is required to decrement from the value block
     */

    public void decrement(boolean mode, int blockNo, int valueToSubtract) {
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "decrement :  decrementMACed : " + mode + " blockNo : " + blockNo + " value : "
                        + valueToSubtract);
        // Same frame as increment, using the decrement codes.
        sendWriteCommand(mode ? decrementMacCmd : decrementPlainCmd, blockNo, blockNo,
                customModules.getUtility().intToBytes(valueToSubtract, 4), true);
    }


    /**
     * Increments a value from a block and copy result in another block.
     *
     * @param mode        - Mode of Execution of increment (CMAC)
     * @param srcBlockNo  - Source Block Number for which value need to be incremented.
     * @param destBlockNo - Destination Block Number to which resultant value needs to be
     *                    written.
     * @param value       - Value which is required to increment the value block
     */

    public void incrementTransfer(boolean mode, int srcBlockNo, int value, int destBlockNo) {
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "incrementTransfer :  incrementTransferMACed : " + mode + " sourceBlockNo : " + srcBlockNo
                        + " destBlockNo : " + destBlockNo
                        + " value : " + value);
        // srcBlockNo becomes the first block number in the frame and destBlockNo the second, and
        // both are covered by the command MAC.
        sendWriteCommand(mode ? incrementTransferMacCmd : incrementTransferPlainCmd,
                srcBlockNo, destBlockNo, customModules.getUtility().intToBytes(value, 4), true);
    }


    /**
     * Decrements a value from a block and copy result in another block.
     *
     * @param mode        - Mode of Execution of decrement (CMAC)
     * @param srcBlockNo  - Source Block Number for which value need to be decremented.
     * @param destBlockNo - Destination Block Number to which resultant value needs to be
     *                    written.
     * @param value       - Value which is required to decrement from the value block.
     */

    public void decrementTransfer(boolean mode, int srcBlockNo,
                                  int value, int destBlockNo) {
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "decrementTransfer :  decrementTransferMACed : " + mode + " sourceBlockNo : "
                        + srcBlockNo + " destBlockNo : " + destBlockNo + " value : " + value);
        sendWriteCommand(mode ? decrementTransferMacCmd : decrementTransferPlainCmd,
                srcBlockNo, destBlockNo, customModules.getUtility().intToBytes(value, 4), true);
    }


    /**
     * Transfers the decremented or incremented value to the given block.
     *
     * @param mode    - Mode of Execution of transfer operation(MAC or Non MAC)
     * @param blockNo - Block Number to which value needs to be transfer.
     */

    public void transfer(boolean mode, int blockNo) {
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "Transfer :  transferMACed : " + mode + " blockNo : " + blockNo);
        // Sends no data and no encryption; the frame is command, block number and the MAC over the
        // 9-byte header.
        sendWriteCommand(mode ? transferMacCmd : transferPlainCmd, blockNo, blockNo, new byte[]{}, false);
    }


    /**
     * Restore the value of a block of {@link ITag}.
     *
     * @param mode    - Mode of Execution of restore operation(MAC or Non MAC)
     * @param blockNo - Block Number to which value needs to be restored.
     */
    public void restore(boolean mode, int blockNo) {
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "restore :  restoreMACed : " + mode + " blockNo : " + blockNo);
        // Same empty-data frame as transfer, using the restore codes.
        sendWriteCommand(mode ? restoreMacCmd : restorePlainCmd, blockNo, blockNo, new byte[]{}, false);
    }

    /**
     * Runs the two-pass challenge: the card returns E(RndB), the reader answers E(RndA || RndB
     * rotated left one byte), and the card returns TI, RndA rotated, and capability bytes. Only
     * when the rotated RndA matches are session keys derived. Counters and chainBuffer are reset
     * before the first exchange, and sessionKey holds the caller's key until deriveSessionKeys
     * replaces it.
     */
    final void performAuthentication(IKeyData keyId, int blockNo, byte[] inPcdCap2) {
        byte[] rndA;
        byte[] rndB;
        byte[] command;
        byte[] cmdBuffer;

        byte[] response;
        byte[] rndAout;
        byte[] iv1;
        byte[] respBuffer;
        byte[] respData = null;

        // Abort processing of authentication request in case the PCDCap2
        // material exceeds 6 Bytes
        if (inPcdCap2 != null) {
            // Capability data longer than 6 bytes is rejected before anything is sent.
            if (inPcdCap2.length > 6) {
                throw new InvalidArgumentException("Parameter Error !!!");
            }
        } else {
            inPcdCap2 = new byte[0];
        }

        // Generate RndA using RNG
        rndA = customModules.getCrypto().generateRandom(16);
        // First frame: auth command, 2-byte key block number, capability length, then the
        // capability bytes.
        command = new byte[4];
        command[0] = this.firstAuthCmd;
        this.writeCounter = 0; // reset write counter on authentication
        this.readCounter = 0; // reset read counter on authentication

        this.chainBuffer = null;

        byte[] bBuffer2 = customModules.getUtility().intToBytes(blockNo, 2);
        command[1] = bBuffer2[0];
        command[2] = bBuffer2[1];
        command[3] = (byte) inPcdCap2.length;
        byte[] b2 = Arrays.copyOf(inPcdCap2, inPcdCap2.length);
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "send to card : " + customModules.getUtility().byteToHexString(
                        customModules.getUtility().append(new byte[][] { command, b2 })));
        // The same frame is built again here, so the logged and sent bytes match.
        cmdBuffer = transceive(customModules.getUtility().append(new byte[][] { command, b2 }));
        // A null reply means the reader returned nothing.
        if (cmdBuffer == null) {
            throw new InvalidResponseLengthException(
                    "response from card was null. please check whether reader communication");
        } else {
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "send to card : " + customModules.getUtility().byteToHexString(
                            customModules.getUtility().append(new byte[][] { command, b2 })));
            if (cmdBuffer[0] != PlusResponseCodes.successCode) {
                throw new PICCException(
                        "Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(cmdBuffer[0])));
            }
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "Recv from Card  : " + customModules.getUtility().byteToHexString(cmdBuffer));
            // Everything after the status byte is the encrypted RndB.
            rndB = Arrays.copyOfRange(cmdBuffer, 1, cmdBuffer.length); // Enc(rndB)
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "Recv from card : " + customModules.getUtility().byteToHexString(rndB));

            if (null == keyId) {
                throw new NullPointerException("Mifare Plus authenticate - authKey == null");
            } else {
                // The caller's key is used for the whole challenge and later to derive both
                // session keys.
                this.sessionKey = keyId;
                // A fresh zero IV is allocated here, which is also what makes later write and read
                // calls pass their iv checks.
                this.iv = new byte[16];
                Arrays.fill(this.iv, (byte) 0);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "IV  : " + customModules.getUtility().byteToHexString(this.iv));


                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "PICC-to->PCD E(Kx, RNDB)  : " + customModules.getUtility().byteToHexString(rndB));
                // decryptChain leaves the last ciphertext block in iv, so the fill below is needed
                // to start the reply at a zero IV.
                byte[] AuthOutA = decryptChain(rndB);

                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Plain RNDB  : " + customModules.getUtility().byteToHexString(AuthOutA));
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "RNDA  : " + customModules.getUtility().byteToHexString(rndA));
                // rotate rndB one position left
                byte[] outputB = customModules.getUtility().rotateOneByteLeft(AuthOutA);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "RNDB' : " + customModules.getUtility().byteToHexString(outputB));
                Arrays.fill(this.iv, (byte) 0);
                // Reply plaintext is RndA followed by the rotated RndB: 32 bytes for the two
                // 16-byte values.
                respData = customModules.getUtility().append(new byte[][] { rndA, outputB });
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "rndARndB1  : " + customModules.getUtility().byteToHexString(respData));
                respData = encryptChain(respData);

                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Encrypted rndARndB' : " + customModules.getUtility().byteToHexString(respData));
                // The encrypted challenge answer follows the single follow-up command byte.
                response = transceive(customModules.getUtility().append(authFollowCmd, respData));

                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Encrypted rndARndB' : " + customModules.getUtility().byteToHexString(response));

                if (response[0] != PlusResponseCodes.successCode) {
                    throw new PICCException(
                            "Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(response[0])));
                }

                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Send To Card  : " + customModules.getUtility().byteToHexString(
                                customModules.getUtility().append(authFollowCmd, respData)));
                // Everything after the status byte is the encrypted final message.
                respBuffer = Arrays.copyOfRange(response, 1, response.length);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Recv from Card  : " + customModules.getUtility().byteToHexString(respBuffer));
                // response will be E(PICC,TI || RndA' || PDCap2 || PCDCap2 )
                Arrays.fill(this.iv, (byte) 0);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "IV  : " + customModules.getUtility().byteToHexString(this.iv));
                // Decrypted under a zero IV, since iv was cleared just above.
                respData = decryptChain(respBuffer);

                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "PICC-to->PCD E(Kx, TI||RndA'||PICCcap2||PCDcap2)  : " + customModules.getUtility().byteToHexString(respBuffer));

                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Decrypt response  : " + customModules.getUtility().byteToHexString(respData));
                // The card must return RndA rotated left one byte, computed here for comparison.
                rndAout = customModules.getUtility().rotateOneByteLeft(rndA);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "RndA'  : " + customModules.getUtility().byteToHexString(rndAout));
                // Bytes 0 to 3 of the decrypted message become the TI used in every later MAC and
                // IV.
                this.transactionId = Arrays.copyOfRange(respData, 0, 4);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "Plain TI : " + customModules.getUtility().byteToHexString(this.transactionId));
                this.pcdCap2Out = Arrays.copyOfRange(respData, 20, 26);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "<< out pcdCap2Out : " + customModules.getUtility().byteToHexString(this.pcdCap2Out));
                this.pdCap2 = Arrays.copyOfRange(respData, 26, 32);
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "<< out pdCap2 : " + customModules.getUtility().byteToHexString(this.pdCap2));
                // Bytes 4 to 19 should hold the rotated RndA.
                iv1 = Arrays.copyOfRange(respData, 4, 20);

                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "decrypted RndA1  : " + customModules.getUtility().byteToHexString(iv1));

                // A mismatch throws SecurityException and no session keys are derived; sessionKey
                // still holds the caller's key.
                if (!Arrays.equals(rndAout, iv1)) {
                    throw new SecurityException("Authentication Error!");
                } else {
                    customModules.getLogger().log(LogLevel.DEBUG, logTag,
                            "Authenticate  Successful. ");
                    Arrays.fill(this.iv, (byte) 0);
                    // Uses the plain RndB, not the rotated copy.
                    deriveSessionKeys(rndA, AuthOutA);
                    // Counted only after a completed authentication.
                    LicenseManager.incrementCounter();
                    return;
                }
            }
        }

    }

    /**
     * Builds two 16-byte inputs from fixed slices of RndA and RndB and encrypts each under the
     * authentication key with a zero IV. The encryption input is RndA[11..15], RndB[11..15],
     * RndA[4..8] XOR RndB[4..8] and a pad byte; the MAC input is RndA[7..11], RndB[7..11],
     * RndA[0..4] XOR RndB[0..4] and a pad byte. Both arrays must be at least 16 bytes.
     */
    void deriveSessionKeys(byte[] rndA, byte[] rndB) {
        byte[] keyEnc = new byte[16];
        for (int i = 0; i < 5; i++) {
            keyEnc[i] = rndA[i + 11];
            keyEnc[i + 5] = rndB[i + 11];
            keyEnc[i + 10] = (byte) (rndA[i + 4] ^ rndB[i + 4]);
        }
        // Byte 15 is the fixed pad; bytes 0 to 14 come from the loop above.
        keyEnc[15] = keyEncPadByte;
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "keyEncIn : " + customModules.getUtility().byteToHexString(keyEnc));
        // iv was zeroed by the caller just before this call, so the key input is encrypted under a
        // zero IV.
        byte[] encKeyBytes = this.cbcCrypto.encrypt(this.sessionKey, this.iv, keyEnc);
        // The MAC key is derived with the key used for authentication
        IKeyData authKey = this.sessionKey;
        // sessionKey now holds the derived encryption key, so the MAC key must be encrypted with
        // the saved authKey.
        this.sessionKey = this.cbcCrypto.getKeyInfo(encKeyBytes);
        // The zero IV is restored in case the encryption changed the array.
        Arrays.fill(this.iv, (byte) 0);
        byte[] keyMac = new byte[16];
        for (int i = 0; i < 5; i++) {
            keyMac[i] = rndA[i + 7];
            keyMac[i + 5] = rndB[i + 7];
            keyMac[i + 10] = (byte) (rndA[i] ^ rndB[i]);
        }
        keyMac[15] = keyMacPadByte;

        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "keyMacIn : " + customModules.getUtility().byteToHexString(keyMac));
        // Encrypted with the saved authentication key, not the new session key.
        byte[] paddedKeyMac = this.cbcCrypto.encrypt(authKey, this.iv, keyMac);
        this.macKey = this.cbcCrypto.getKeyInfo(paddedKeyMac);
        return;
    }

    /**
     * Encrypts under the current IV and stores the last ciphertext block as the next IV, so data
     * must be at least 16 bytes.
     */
    private byte[] encryptChain(byte[] data) {
        byte[] encData = this.cbcCrypto.encrypt(this.sessionKey, this.iv, data);
        this.iv = Arrays.copyOfRange(encData, encData.length - 16, encData.length);
        return encData;
    }

    /**
     * Decrypts under the current IV and stores the last input ciphertext block as the next IV, so
     * data must be at least 16 bytes.
     */
    private byte[] decryptChain(byte[] data) {
        byte[] decData = this.cbcCrypto.decrypt(this.sessionKey, this.iv, data);
        this.iv = Arrays.copyOfRange(data, data.length - 16, data.length);
        return decData;
    }

    /**
     * returns the type of the {@link ITag}
     *
     * @return description of the {@link ITag}
     */
    public final String getDescription() {
        // Runs detection on every call, so the description follows the reader's current historical
        // bytes.
        detectSubType();
        if (this.subType == null) {
            this.subType = IPlus.SubType.UNKNOWN;
        }
        String mifarePlusDesc;
        // SE, X and S get their own names; UNKNOWN falls back to the plain family name. Each
        // string starts with a space.
        switch (this.subType) {
            case PLUS_X:
                mifarePlusDesc = " MIFARE Plus X";
                break;
            case PLUS_S:
                mifarePlusDesc = " MIFARE Plus S";
                break;
            case PLUS_SE:
                mifarePlusDesc = " MIFARE Plus SE";
                break;
            default:
                mifarePlusDesc = " MIFARE Plus";
                break;
        }
        return mifarePlusDesc;
    }

    /**
     * Returns the 7 byte UID of the {@link ITag}.
     *
     * @return the 7byte UID
     */

    public byte[] getUID() {
        // Reads block 0 with MACed command and response, which requires a prior authentication,
        // and keeps the first seven bytes.
        byte[] response = read(ReadMode.Plain_ResponseMACed_CommandMACed, 0);
        return Arrays.copyOfRange(response, 0, 7);
    }

    /**
     * Returns the total memory available on the {@link ITag}.
     *
     * @return the memory of the {@link ITag}
     */
    public int getTotalMemory() {
        int totalMemmory;
        byte[] aKeyCmd;
        // The probes differ by security level: in SL0 a personalization write is tried, otherwise
        // a first-authentication command for a key block number.
        if (detectSecurityLevel() != IPlus.SecurityLevel.SL0) {
            // Probes block 0x4040 with one capability byte of zero; a block-number error means the
            // card is smaller than 4K.
            byte[] resp = transceive(new byte[] { this.firstAuthCmd, (byte) 64, (byte) 64, (byte) 1, (byte) 0 });
            // A reply other than blockNumberError counts as 4K; a second probe of block 0x2040
            // then separates 2K from 1K.
            if (resp[0] == PlusResponseCodes.blockNumberError) {
                aKeyCmd = transceive(new byte[] { this.firstAuthCmd, (byte) 32, (byte) 64, (byte) 1, (byte) 0 });
                if (aKeyCmd[0] == PlusResponseCodes.blockNumberError) {
                    this.memorySize = TotalMemSize.OneK;
                    totalMemmory = 1024;
                } else {
                    this.memorySize = TotalMemSize.TwoK;
                    totalMemmory = 2048;
                }
            } else {
                this.memorySize = TotalMemSize.FourK;
                totalMemmory = 4096;
            }
        } else {
            // Personalization write of a zero block to 0x4040; a block-number error rules out 4K.
            aKeyCmd = transceive((this.customModules.getUtility()).append(
                new byte[][] { { this.persoCmd, (byte) 64, (byte) 64 }, zeroBlock }));
            if (aKeyCmd[0] == PlusResponseCodes.blockNumberError) {
                // Second probe at 0x2240; another block-number error means 1K, anything else 2K.
                aKeyCmd = transceive((this.customModules.getUtility()).append(
                    new byte[][] { { this.persoCmd, (byte) 34, (byte) 64 }, zeroBlock }));
                if (aKeyCmd[0] == PlusResponseCodes.blockNumberError) {
                    this.memorySize = TotalMemSize.OneK;
                    totalMemmory = 1024;
                } else {
                    this.memorySize = TotalMemSize.TwoK;
                    totalMemmory = 2048;
                }
            } else {
                this.memorySize = TotalMemSize.FourK;
                totalMemmory = 4096;
            }
        }
        return totalMemmory;
    }

    final IPlus.SecurityLevel detectSecurityLevel() {
        // Sends the personalization command followed by 16 zero bytes, so the block number is
        // 0x0000 and 14 zero data bytes follow.
        byte[] resp = transceive((this.customModules.getUtility()).append(
            new byte[][] { { persoCmd }, new byte[16] }));
        // Only this status value yields SL3; any other reply is recorded as SL0.
        if (resp[0] == sl3StatusCode) {
            this.securityLevel = IPlus.SecurityLevel.SL3;
            return IPlus.SecurityLevel.SL3;
        }
        this.securityLevel = IPlus.SecurityLevel.SL0;
        return IPlus.SecurityLevel.SL0;
    }

    /**
     * Converts a sector number to the block number of its AES key.
     *
     * @param sectorNo - sector Number which is to be converted.
     * @return blockNumber
     */

    public int sectorNumberToBlockNumberForAESKeys(byte sectorNo) {
        // Only 0 to 39 pass the range check below.
        byte[] secBytes = new byte[]{sectorNo};
        int secNum = customModules.getUtility().bytesToInt(secBytes);
        if (secNum > 39 || secNum < 0) {
            throw new InvalidArgumentException("Sector number out of range...");
        }
        // The block is 0x4000 plus twice the sector; for sector 5 the low byte is 10, giving
        // 0x400A.
        byte[] secNumBytes = customModules.getUtility().intToBytes(
                secNum << 1, 1);
        byte[] blockBytes = new byte[]{(byte) 0x40, secNumBytes[0]};
        // The two bytes are read big-endian into a short, then widened to int.
        return ByteBuffer.wrap(blockBytes).getShort();
    }

    /**
     * Verifies the originality of a tag.
     *
     * @return if {@link ITag} is genuine 'true' else 'false'.
     */

    public boolean doOriginalityCheck() {
        // Empty capability data for the authentication below.
        byte[] response1 = new byte[0];
        IUtility utility = customModules.getUtility();
        byte seedFactor = originalityTable[5];
        byte offsetFactor = originalityTable[19];
        byte lengthFactor = originalityTable[5];
        byte[] table = originalityTable;
        // Key length and starting value are derived from table entries, and each next character
        // adds the following table entry to the previous one.
        int keyLength = lengthFactor * 2 + 32;
        byte[] keyChars = new byte[keyLength];
        int lastIndex = keyLength - 1;
        int tableIndex = offsetFactor + 4;
        int current = seedFactor * 3 + 56;
        int index = 0;
        // Builds the originality key string from the encoded table
        while (true) {
            keyChars[index] = (byte) current;
            int next = index + 1;
            if (index == lastIndex) {
                // Once every character is set, the string is converted to key bytes and wrapped as
                // an AES key.
                byte[] key = utility.stringToBytes(new String(keyChars, 0).intern());
                // Authenticates against block 0x8000; any failure throws out of this method, so it
                // never returns false.
                performAuthentication(this.cbcCrypto.getKeyInfo(key), 32768, response1);
                customModules.getLogger().log(LogLevel.INFO, logTag,
                        "originalityCheck  ->  firstAuth : true divInput : " + customModules.getUtility().byteToHexString(null) + " pcdCap2In : "
                                + customModules.getUtility().byteToHexString(response1));
                // Reached only when the authentication completed and the rotated RndA matched.
                return true;
            }
            // The table is read sequentially from an offset, one entry per character.
            tableIndex++;
            current = table[tableIndex] + current;
            index = next;
        }
    }

    /**
     * Returns the delivery type of the tag
     *
     * @return delivery type
     */

    public String getDeliveryType() {
        // Only X and S variants get a delivery string; every other type returns null.
        detectSubType();
        String deliveryType = null;
        if (subType == IPlus.SubType.PLUS_X) {
            // getTotalMemory exchanges frames with the card, so this call is not side-effect free.
            switch (getTotalMemory()) {
                case 2048:
                    deliveryType = "MF1PLUS60";
                    break;
                case 4096:
                    deliveryType = "MF1PLUS80";
                    break;
                default:
                    deliveryType = "MF1PLUSx0";
            }
        } else if (subType == IPlus.SubType.PLUS_S) {
            switch (getTotalMemory()) {
                case 2048:
                    deliveryType = "MF1SPLUS60";
                    break;
                case 4096:
                    deliveryType = "MF1SPLUS80";
                    break;
                default:
                    deliveryType = "MF1SPLUSx0";
            }
        }
        return deliveryType;
    }

    /**
     * Decodes the type of the {@link ITag} i.e. 'PLUS X', 'PLUS S' or 'PLUS SE'
     * based on the historical bytes.
     */

    private void detectSubType() {
        // Missing historical bytes or a length other than seven keep any earlier sub-type and only
        // set UNKNOWN when none was set.
        if (getReader().getProtocolDetails().historicalBytes == null || getReader().getProtocolDetails()
                .historicalBytes.length != this.plusXHistoricalBytes.length) {
            if (this.subType == null) {
                this.subType = IPlus.SubType.UNKNOWN;
            }
        } else if (Arrays.equals(getReader().getProtocolDetails().historicalBytes, this.plusXHistoricalBytes)) {
            this.subType = IPlus.SubType.PLUS_X;
        } else if (Arrays.equals(getReader().getProtocolDetails().historicalBytes, this.plusSHistoricalBytes)) {
            this.subType = IPlus.SubType.PLUS_S;
        } else if (Arrays.equals(getReader().getProtocolDetails().historicalBytes, seHistoricalBytes)) {
            this.subType = IPlus.SubType.PLUS_SE;
        } else {
            this.subType = IPlus.SubType.UNKNOWN;
        }
    }

    /**
     * Returns the manufacturer data of the {@link ITag}.
     *
     * @return the manufacturer data
     */

    public byte[] getManufacturerData() {
        // Block 0 is read encrypted with MACs on both command and response, so a prior
        // authentication is required.
        byte[] response = read(
                ReadMode.Encrypted_ResponseMACed_CommandMACed, 0);
        return response;
    }

    /**
     * Single point through which every frame goes to the card.
     */
    byte[] transceive(byte[] data) {
        return customModules.getTransceive().apduExchange(data);
    }


    /**
     * Returns wheather the {@link ITag} manufacturer is NXP or not.
     *
     * @return true if Tag is from 'NXP', else returns false
     *
     */

    public boolean isNXP() {
        byte[] data = getManufacturerData();
        // Returns true only when byte 6 of the decrypted block 0 equals 4.
        if (data[6] == 4)
            return true;
        else
            return false;
    }

    /**
     * Returns the manufacturer UID of the {@link ITag}
     *
     * @return manufacturer UID
     */
    public byte[] getManufacturerUID() {
        byte[] data = getManufacturerData();
        // First four bytes of the decrypted block 0.
        return Arrays.copyOfRange(data, 0, 4);
    }

    /**
     * Returns wheather the {@link ITag} is MIFARE PLUS or not.
     *
     * @return true if Tag is MIFARE PLUS, else returns false.
     */
    public boolean isCardPlus() {
        boolean isplus = true;
        byte[] h3Status = null;
        // First-authentication command for block 0x0080 with no capability bytes.
        byte[] provData = {firstAuthCmd, 0, (byte) 0x80, 0};

        try {
            // Any exchange failure leaves h3Status null, which is reported as not a Plus card.
            h3Status = transceive(provData);
        } catch (Exception e) {
            customModules.getLogger().log(LogLevel.DEBUG,logTag,e.getMessage(),e);
        }
        // A reply longer than two bytes counts as a Plus card; resetAuth then abandons the
        // half-started authentication.
        if (h3Status != null && h3Status.length > 2) {
            try {
                // Errors from the reset are logged and ignored, so the result stays true.
                resetAuth();
            } catch (PICCException e) {
                customModules.getLogger().log(LogLevel.DEBUG,logTag,e.getMessage(),e);
            } catch (Exception e) {
                customModules.getLogger().log(LogLevel.DEBUG,logTag,e.getMessage(),e);
            }
        } else {
            isplus = false;
        }
        return isplus;
    }

    /**
     * Writes a personalization block of the {@link ITag}.
     *
     * @param blockNo   - Block Number for which data need to be written.
     * @param blockData - Data which is required to write in to the {@link ITag}
     * @return true if the block was written
     */

    public boolean writePerso(int blockNo, byte[] blockData) {
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "writePerso :  layer4Comm : true blockNumber : " + blockNo + " value : " + customModules.getUtility().byteToHexString(blockData));
        // Null data is rejected after it has already been logged.
        if (blockData == null)
            throw new NullPointerException();
        byte[] response;
        byte[] blockNumBytes = customModules.getUtility().intToBytes(blockNo, 2);
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "write perso block L4: " + customModules.getUtility().byteToHexString(
                        customModules.getUtility().append(new byte[][] { { persoCmd }, blockNumBytes, blockData })));
        // Frame is the personalization command, 2-byte block number and the data as given, with no
        // encryption or MAC and no authentication needed.
        response = transceive(
                customModules.getUtility().append(new byte[][] { { persoCmd }, blockNumBytes, blockData }));
        // A non-success status throws PICCException; otherwise the method always returns true.
        if (response[0] != PlusResponseCodes.successCode) {
            throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(response[0])));
        } else {
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "writePerso : " + customModules.getUtility().byteToHexString(response));
            return true;
        }
    }


    /**
     * Commits the perso data written to the {@link ITag}.
     */
    public void commitPerso() {
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "commitPerso :  layer4Comm : true");
        customModules.getLogger().log(LogLevel.DEBUG, logTag,
                "commit perso block L4: " + customModules.getUtility().byteToHexString(new byte[] { commitCommand }));
        // Frame is the commit command byte alone.
        byte[] response = transceive(new byte[] { commitCommand });
        if (response[0] != PlusResponseCodes.successCode) {
            throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(response[0])));
        } else {
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "commitPerso : " + customModules.getUtility().byteToHexString(response));
        }
    }

    /**
     * Detection runs first, so the result reflects the current historical bytes.
     */
    public IPlus.SubType getPlusType() {
        detectSubType();
        return this.subType;
    }

    /**
     * Returns the same card type for every sub-type.
     */
    public CardType getType() {
        return CardType.PlusSL3;
    }


    /**
     * true sends the commit byte followed by 3; false uses the one-byte commit above.
     */
    public void commitPerso(boolean layer4Comm) {
        if (layer4Comm) {
            customModules.getLogger().log(LogLevel.DEBUG, logTag,
                    "commit perso block L4: " + customModules.getUtility().byteToHexString(new byte[] { commitCommand }));
            // The log above prints only the commit byte, while the frame also carries the value 3.
            byte[] response = transceive(new byte[] { commitCommand, (byte) 3 });
            if (response[0] != PlusResponseCodes.successCode) {
                throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(Byte.valueOf(response[0])));
            } else {
                customModules.getLogger().log(LogLevel.DEBUG, logTag,
                        "commitPerso : " + customModules.getUtility().byteToHexString(response));
            }
        } else {
            commitPerso();
        }
    }

}

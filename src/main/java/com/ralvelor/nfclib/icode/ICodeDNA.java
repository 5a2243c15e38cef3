/*
 * Drives an ICODE DNA tag through raw commands inherited from ICodeSLIX2. It covers configuration
 * block access, two challenge-response authentications, buffer reads, protection commands, a
 * signature originality check and a 24-bit counter kept in block 63. Authentication and readBuffer
 * share one AES-ECB cryptogram created in the constructor. Before decryption, every encrypted tag
 * reply has its leading flag byte dropped and its byte order reversed. The counter methods and the
 * protection toggles each read block 63, change part of it and write it back, so counter bytes 0–2
 * and the byte-3 value set by the toggles stay separate.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * rawCommand, readBlockRaw, writeSingleBlock, getUID and readSignature are not declared here and
 * come from the superclass chain. Every tag command goes through rawCommand as command byte,
 * request flags, then parameters.
 */
public class ICodeDNA extends ICodeSLIX2 implements IICodeDNA {
    /**
     * Read only by doOriginalityCheck. Entry 6 sets the length and starting value of the string it
     * builds, and later entries are subtracted one at a time from a running value.
     */
    private static final byte[] signatureSeed = new byte[]{98, 51, 3, 58, -4, -4, 0, 1, -1, -9, 15, -15, 15, -18, 17, -18, 0, 2, 16, 0, -3, -12, 14, -18, 20, -4, 5, -16, 17, -8, 6, -16, -2, 13, 6, -21, 13, -9, -3, 20, 0, -18, 15, -17, 19, -19, 13, -1, 3, 0, 2, -4, -10, 15, 1, -19, -1, 5, 12, -4, -10, -2, 4, 11, -15, 16, -4, -13, 22};
    /**
     * Command byte shared by authenticateTAM and both steps of authenticateMAM. It is static and
     * not final, so a change to it affects every instance.
     */
    private static byte authCommand = (byte) 53;
    private byte[] pendingData = null;
    private byte[] scratchBuffer = null;
    /**
     * The first two bytes of the decrypted TAM reply must equal these two bytes, or
     * authenticateTAM throws.
     */
    private byte[] expectedTamConstant = new byte[]{(byte) -106, (byte) -59};
    /**
     * The first two bytes of the decrypted first MAM reply must equal these two bytes, or
     * authenticateMAM throws.
     */
    private byte[] expectedMamConstant = new byte[]{(byte) -38, (byte) -125};
    /**
     * The first byte of the reply to the second MAM step must equal this single byte.
     */
    private byte[] expectedMam2Flag = new byte[]{(byte) -89};
    /**
     * AES cryptogram in ECB mode, fetched once in the constructor. Every decrypt in this class
     * uses it with null as its second argument, and the key is supplied per call.
     */
    private ICryptoGram aesCrypto;

    ICodeDNA(CustomModules modules) {
        super(modules);
        // The cryptogram is obtained before any command can run, so modules.getCrypto() must
        // already be usable when the tag object is built.
        this.aesCrypto = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        this.cardType = CardType.ICodeDNA;
        // These values replace whatever the superclass constructor set. Block 63, the last of the
        // 64, is the block the counter and protection methods read and write.
        this.blockSize = 4;
        this.numBlocks = 64;
    }

    @Override
    public byte[] readConfigurationBlock(byte blocknoFlags, byte startIndex, byte noOfBlock) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Read Configuration Flags: " + blocknoFlags + "Block Address: " + startIndex + " Number of Blocks to reads: " + noOfBlock);
        // A count of zero returns the fixed bytes {1, 2} without contacting the tag. Otherwise
        // command 192 is sent with the start index and the count minus one; for example, noOfBlock
        // 3 sends [startIndex, 2].
        return noOfBlock == (byte) 0 ? new byte[]{(byte) 1, (byte) 2} : rawCommand((byte) 192, blocknoFlags, new byte[]{startIndex, (byte) (noOfBlock - 1)});
    }

    @Override
    public void writeConfigurationBlock(byte blocknoFlags, byte blockNo, byte[] data) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Write Configuration flags :" + blocknoFlags + " Block number: " + blockNo + " Data: " + CustomModules.getUtility().dumpBytes(data));
        // The buffer is blockSize + 1 bytes: the block number, then the data. Data shorter than
        // blockSize leaves trailing zeros. Longer data makes arraycopy throw
        // IndexOutOfBoundsException before anything is sent.
        byte[] background = new byte[(this.blockSize + 1)];
        background[0] = blockNo;
        System.arraycopy(data, 0, background, 1, data.length);
        // Sent as command 193, and any reply is ignored.
        rawCommand((byte) 193, blocknoFlags, background);
    }

    @Override
    public void authenticateTAM(byte flags, IKeyData key, byte tagNumber) {
        // Ten random bytes form the host challenge. They are kept so they can be compared with
        // what the tag returns encrypted.
        byte[] secureRandomNumber = this.modules.getCrypto().generateRandom(10);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Mutual Authentication :" + flags + "SecureRandomNumber: " + secureRandomNumber + "Data: " + CustomModules.getUtility().dumpBytes(secureRandomNumber));
        // The parameters are 13 bytes: two leading bytes (0, 0 here, while authenticateMAM uses 0,
        // 2), then the tag number, then the 10 random bytes at offsets 3 to 12.
        byte[] params = new byte[13];
        params[0] = (byte) 0;
        params[1] = (byte) 0;
        params[2] = tagNumber;
        System.arraycopy(secureRandomNumber, 0, params, 3, secureRandomNumber.length);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Mutual Authentication: " + flags + "Params: " + params + "Data :" + CustomModules.getUtility().dumpBytes(params));
        byte[] response = rawCommand(authCommand, flags, params);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " response: " + response + " data: " + CustomModules.getUtility().dumpBytes(response));
        // The first reply byte is a flag and is dropped. The rest arrives in reverse byte order
        // and is flipped before decryption.
        byte[] responseAfterRemovedFlag = Arrays.copyOfRange(response, 1, response.length);
        byte[] responseAfterReverse = CustomModules.getUtility().reverseBytes(responseAfterRemovedFlag);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " reverse: " + responseAfterReverse + " data: " + CustomModules.getUtility().dumpBytes(responseAfterReverse));
        byte[] decrypt = this.aesCrypto.decrypt(key, null, responseAfterReverse);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth :" + flags + " Decrypt: " + decrypt + " data: " + CustomModules.getUtility().dumpBytes(decrypt));
        // Bytes 0–1 of the plaintext are checked against expectedTamConstant. Bytes 6 onward,
        // reversed, are checked against the sent random. The second check can only pass for a
        // 16-byte plaintext, since 6 + 10 = 16. Bytes 2–5 are not examined.
        byte[] extractCTAM = Arrays.copyOfRange(decrypt, 0, 2);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth :" + flags + " extractCTAM: " + extractCTAM + " data: " + CustomModules.getUtility().dumpBytes(extractCTAM));
        byte[] extractIChallenge = Arrays.copyOfRange(decrypt, 6, decrypt.length);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth :" + flags + " extractIChallenge: " + extractIChallenge + " data: " + CustomModules.getUtility().dumpBytes(extractIChallenge));
        extractIChallenge = CustomModules.getUtility().reverseBytes(extractIChallenge);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth :" + flags + " extractIChallenge: " + extractIChallenge + " data: " + CustomModules.getUtility().dumpBytes(extractIChallenge));
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth :" + flags + " constantCTAM: " + this.expectedTamConstant + " data: " + CustomModules.getUtility().dumpBytes(this.expectedTamConstant));
        // Any mismatch throws SecurityException. Success only logs, so callers learn the outcome
        // solely from whether an exception was thrown.
        if (Arrays.equals(extractCTAM, this.expectedTamConstant) && Arrays.equals(extractIChallenge, secureRandomNumber)) {
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Authentication TAM:SUCCESS");
        } else {
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Authentication TAM :Failed");
            throw new SecurityException("Authentication TAM failed");
        }
    }

    @Override
    public void authenticateMAM(byte flags, IKeyData key, byte tagNumber) {
        // The challenge setup matches authenticateTAM except that params[1] is 2.
        byte[] secureRandomNumber = this.modules.getCrypto().generateRandom(10);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Mutual Authentication :" + flags + "SecureRandomNumber: " + secureRandomNumber + "Data: " + CustomModules.getUtility().dumpBytes(secureRandomNumber));
        byte[] params = new byte[13];
        params[0] = (byte) 0;
        params[1] = (byte) 2;
        params[2] = tagNumber;
        System.arraycopy(secureRandomNumber, 0, params, 3, secureRandomNumber.length);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Mutual Authentication: " + flags + "Params: " + params + "Data :" + CustomModules.getUtility().dumpBytes(params));
        byte[] response = rawCommand(authCommand, flags, params);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Mutual Authentication :" + flags + "Response: " + response + "Data: " + CustomModules.getUtility().dumpBytes(response));
        byte[] newResponse = Arrays.copyOfRange(response, 1, response.length);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " New Response: " + newResponse + " data: " + CustomModules.getUtility().dumpBytes(newResponse));
        byte[] responseAfterReverse = CustomModules.getUtility().reverseBytes(newResponse);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " responseAfterReverse : " + responseAfterReverse + " data: " + CustomModules.getUtility().dumpBytes(responseAfterReverse));
        // After the flag byte is dropped and the order reversed, the first 16 bytes are the
        // encrypted block. Everything after them is the second part of the tag challenge, used
        // without decryption.
        byte[] extractTChallengeSecondpart = Arrays.copyOfRange(responseAfterReverse, 16, responseAfterReverse.length);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " extracted TChallege Second Part : " + extractTChallengeSecondpart + " data: " + CustomModules.getUtility().dumpBytes(extractTChallengeSecondpart));
        byte[] plaintextAfterReverse = Arrays.copyOfRange(responseAfterReverse, 0, 16);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " plainTextAfterReverse : " + plaintextAfterReverse + " data: " + CustomModules.getUtility().dumpBytes(plaintextAfterReverse));
        byte[] decryptData = this.aesCrypto.decrypt(key, null, plaintextAfterReverse);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " Decrypted data : " + decryptData + " data: " + CustomModules.getUtility().dumpBytes(decryptData));
        // The same two checks as in TAM, against expectedMamConstant. Bytes 2–5 of the plaintext
        // are later kept as the first part of the tag challenge.
        byte[] extractCMAM = Arrays.copyOfRange(decryptData, 0, 2);
        byte[] extractIChallenge = Arrays.copyOfRange(decryptData, 6, decryptData.length);
        extractIChallenge = CustomModules.getUtility().reverseBytes(extractIChallenge);
        if (Arrays.equals(extractCMAM, this.expectedMamConstant) && Arrays.equals(extractIChallenge, secureRandomNumber)) {
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " CMAM : " + this.expectedMamConstant + " data: " + CustomModules.getUtility().dumpBytes(this.expectedMamConstant));
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " ReverseExtractIchallenge : " + extractIChallenge + " data: " + CustomModules.getUtility().dumpBytes(extractIChallenge));
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Authentication MAM:SUCCESS");
        } else {
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Authentication MAM Failed");
            throw new SecurityException("Authentication MAM failed");
        }
        // Reached only if the first check passed. The second step builds one 16-byte message from
        // a fixed prefix, part of the host challenge and the full tag challenge.
        byte[] extracttChallengeFirstPart = Arrays.copyOfRange(decryptData, 2, 6);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + " extractTChallengeFirstPart : " + extracttChallengeFirstPart + " data: " + CustomModules.getUtility().dumpBytes(extracttChallengeFirstPart));
        byte[] constantPurpose = new byte[]{(byte) -38, Byte.MIN_VALUE};
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + "constantPurpose : " + constantPurpose + " data: " + CustomModules.getUtility().dumpBytes(constantPurpose));
        byte[] reverseRandomNo = CustomModules.getUtility().reverseBytes(secureRandomNumber);
        // Takes the last four bytes of the reversed random, which are the first four bytes sent.
        // With random r0..r9, reversal gives r9..r0, and offset 6 yields r3, r2, r1, r0.
        byte[] MamIchallenge = Arrays.copyOfRange(reverseRandomNo, 6, reverseRandomNo.length);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + "mamIchallenge : " + MamIchallenge + " data: " + CustomModules.getUtility().dumpBytes(MamIchallenge));
        // The tag challenge is reassembled with the undecrypted second part first, then the
        // decrypted four bytes. For the message to be 16 bytes, 2 + 4 + this length must equal 16,
        // so the second part must be 6 bytes.
        byte[] completeTchallege = CustomModules.getUtility().concat(extractTChallengeSecondpart, extracttChallengeFirstPart);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + "completeTchallenge : " + completeTchallege + " data: " + CustomModules.getUtility().dumpBytes(completeTchallege));
        byte[] completeChallenge = CustomModules.getUtility().concat(MamIchallenge, completeTchallege);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + "completeChallenge : " + completeChallenge + " data: " + CustomModules.getUtility().dumpBytes(completeChallenge));
        byte[] mamtwoMessage = CustomModules.getUtility().concat(constantPurpose, completeChallenge);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + "mamtwoMessage : " + mamtwoMessage + " data: " + CustomModules.getUtility().dumpBytes(mamtwoMessage));
        // The outgoing message is passed through the cryptogram's decrypt operation with the same
        // key. The result is then reversed into the tag's byte order.
        byte[] decryptMam2 = this.aesCrypto.decrypt(key, null, mamtwoMessage);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + "  decryptMam2 : " + decryptMam2 + " data: " + CustomModules.getUtility().dumpBytes(decryptMam2));
        byte[] reversedMam2 = CustomModules.getUtility().reverseBytes(decryptMam2);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + "  reversedMam2 : " + reversedMam2 + " data: " + CustomModules.getUtility().dumpBytes(reversedMam2));
        // 18 bytes: 0 and 6 as the leading parameter bytes, then the 16 reversed bytes. A result
        // longer than 16 bytes would make arraycopy throw.
        byte[] mam2Data = new byte[18];
        mam2Data[0] = (byte) 0;
        mam2Data[1] = (byte) 6;
        System.arraycopy(reversedMam2, 0, mam2Data, 2, reversedMam2.length);
        byte[] responseMAM2 = rawCommand(authCommand, flags, mam2Data);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "auth:" + flags + "responseMAM2 : " + responseMAM2 + " data: " + CustomModules.getUtility().dumpBytes(responseMAM2));
        // Only the reply's first byte is checked. For an empty reply, copyOfRange pads with a zero
        // byte, which does not match, so SecurityException is thrown.
        if (Arrays.equals(Arrays.copyOfRange(responseMAM2, 0, 1), this.expectedMam2Flag)) {
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Authenticate MAM2: passed");
        } else {
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Authentication MAM2 :Failed");
            throw new SecurityException("Authentication MAM2 failed");
        }
    }

    @Override
    public void challenge(byte blocknoFlags, byte tagNumber) {
        // Builds the same 13-byte layout as authenticateTAM but sends command 57. The random is
        // not kept and the reply is only logged, so nothing is compared here.
        byte[] randVal = this.modules.getCrypto().generateRandom(10);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", " randno: " + randVal + " data: " + CustomModules.getUtility().dumpBytes(randVal));
        byte[] params = new byte[13];
        params[0] = (byte) 0;
        params[1] = (byte) 0;
        params[2] = tagNumber;
        System.arraycopy(randVal, 0, params, 3, randVal.length);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Message :" + params + "Data : " + CustomModules.getUtility().dumpBytes(params));
        byte[] response = rawCommand((byte) 57, blocknoFlags, params);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", " response: " + response + " data: " + CustomModules.getUtility().dumpBytes(response));
    }

    @Override
    public byte[] readBuffer(byte blocknoFlags, IKeyData key, byte tagNumber) {
        // Command 58 with no parameters. The reply is handled like an authentication reply: flag
        // byte dropped, order reversed, then decrypted with key and returned.
        byte[] response = rawCommand((byte) 58, blocknoFlags, new byte[0]);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "Read Buffer Response: :" + response + "Data : " + CustomModules.getUtility().dumpBytes(response));
        byte[] newResponse = Arrays.copyOfRange(response, 1, response.length);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "removed flag: :" + newResponse + "Data : " + CustomModules.getUtility().dumpBytes(newResponse));
        byte[] decryptData = CustomModules.getUtility().reverseBytes(newResponse);
        byte[] decryptResponse = this.aesCrypto.decrypt(key, null, decryptData);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", " Final Decryted data : " + decryptResponse + " data: " + CustomModules.getUtility().dumpBytes(decryptResponse));
        return decryptResponse;
    }

    @Override
    public void protectEAS() {
        // protectEAS and ProtectAfi send the same command byte and differ only in the flag byte:
        // 32 here, 96 there. The reply is discarded here.
        rawCommand((byte) -90, (byte) 32, new byte[0]);
    }

    @Override
    public byte[] getNXPSystemInformation() {
        // The reply is returned exactly as rawCommand gives it, with no byte dropped or reversed.
        return rawCommand((byte) -85, (byte) 32, new byte[0]);
    }

    @Override
    public byte[] ProtectAfi() {
        // Same command as protectEAS with flag byte 96, and here the reply is returned to the
        // caller.
        return rawCommand((byte) -90, (byte) 96, new byte[0]);
    }

    @Override
    public void enableCounterProtection() {
        // Read-modify-write of block 63: the block is read, byte 3 is set to 1, and the block is
        // written back, so counter bytes 0–2 are preserved. The block must hold at least 4 bytes,
        // or index 3 throws.
        byte[] counter = readBlockRaw((byte) 32, (byte) 63);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", " Response read from protection page : " + counter + " data: " + CustomModules.getUtility().dumpBytes(counter));
        if (counter.length != 0) {
            counter[3] = (byte) 1;
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", " Response read from protection page : " + counter + " data: " + CustomModules.getUtility().dumpBytes(counter));
            writeSingleBlock((byte) 32, (byte) 63, counter);
            // The re-read value is only logged.
            byte[] FinalResponse = readBlockRaw((byte) 32, (byte) 63);
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", " finalResponse read from protection page no 63 : " + FinalResponse + " data: " + CustomModules.getUtility().dumpBytes(FinalResponse));
            return;
        }
        // An empty read throws InvalidResponseLengthException, whereas the counter methods throw
        // UsageException for the same case.
        throw new InvalidResponseLengthException("Response length is zero");
    }

    @Override
    public void disableCounterProtection() {
        // Mirrors enableCounterProtection but writes 0 into byte 3 and leaves the other bytes as
        // read.
        byte[] counter = readBlockRaw((byte) 32, (byte) 63);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", " Response read from protection page : " + counter + " data: " + CustomModules.getUtility().dumpBytes(counter));
        if (counter.length != 0) {
            counter[3] = (byte) 0;
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", " Response read from protection page : " + counter + " data: " + CustomModules.getUtility().dumpBytes(counter));
            writeSingleBlock((byte) 32, (byte) 63, counter);
            byte[] FinalResponse = readBlockRaw((byte) 32, (byte) 63);
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", " finalResponse read from protection page no 63 : " + FinalResponse + " data: " + CustomModules.getUtility().dumpBytes(FinalResponse));
            return;
        }
        throw new InvalidResponseLengthException("Response length is zero");
    }

    @Override
    public boolean doOriginalityCheck() {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "originalityCheck  ");
        // The signature and UID are both read from the tag before the verification string is
        // built. An ECDSA secp128 cryptogram then checks them against that string.
        byte[] signature = readSignature();
        byte[] uid = getUID();
        IAsymmetricCryptoGram asymmetricCryptoGram = this.modules.getCrypto().getECDSASecp128CryptoGram();
        // Builds the string passed to the signature check from the seed table
        byte[] tempbuf = new byte[((signatureSeed[6] * 2) + 66)];
        // The loop fills every index from 0 to the last. Each byte is the running value plus 48,
        // and after each write except the last, the next table entry is subtracted. seedIndex
        // starts at loopCtrl + 3 and is incremented before use, so the first entry subtracted is
        // at loopCtrl + 4.
        int dataLen = tempbuf.length - 1;
        int seed = signatureSeed[6] * 3;
        int loopCtrl = (0 - 2) * signatureSeed[6];
        int index = 0;
        int seedIndex = loopCtrl + 3;
        while (true) {
            seedIndex++;
            tempbuf[index] = (byte) (seed + 48);
            if (index == dataLen) {
                break;
            }
            index++;
            seed -= signatureSeed[seedIndex];
        }
        // new String(bytes, 0) is the deprecated constructor that turns each byte into a char with
        // a zero high byte, and intern() returns the pooled instance. It is passed first, followed
        // by the signature and the UID.
        boolean result = asymmetricCryptoGram.verifySignature(new String(tempbuf, 0).intern(), signature, uid);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "originalityCheck verification " + result);
        return result;
    }

    @Override
    public int readCounter() {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "readCounter ");
        byte[] noOfTimesWrittenNXP = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};
        byte[] counter = readBlockRaw((byte) 32, (byte) 63);
        if (counter.length != 0) {
            // Block bytes 0–2 hold the counter little-endian. The swaps rebuild it big-endian
            // under a zero top byte, giving [0, c2, c1, c0]. Example: block 05 01 00 xx becomes 00
            // 00 01 05, which is 261. Byte 3 of the block is ignored.
            System.arraycopy(counter, 0, noOfTimesWrittenNXP, 0, 3);
            noOfTimesWrittenNXP[3] = noOfTimesWrittenNXP[0];
            noOfTimesWrittenNXP[0] = noOfTimesWrittenNXP[2];
            noOfTimesWrittenNXP[2] = noOfTimesWrittenNXP[1];
            noOfTimesWrittenNXP[1] = noOfTimesWrittenNXP[0];
            noOfTimesWrittenNXP[0] = (byte) 0;
            int counterValue = ByteBuffer.wrap(noOfTimesWrittenNXP).getInt();
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "counterRead RESULT: counterValue" + counterValue);
            return counterValue;
        }
        // An empty read throws UsageException before any decoding.
        throw new UsageException("Response length is zero");
    }

    @Override
    public void incrementCounter(int intValue) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "incrementCounter : PARAM" + intValue);
        byte[] noOfTimesWrittenNXP = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};
        byte[] counter = readBlockRaw((byte) 32, (byte) 63);
        if (counter.length != 0) {
            // Decodes the current value exactly as readCounter does.
            System.arraycopy(counter, 0, noOfTimesWrittenNXP, 0, 3);
            noOfTimesWrittenNXP[3] = noOfTimesWrittenNXP[0];
            noOfTimesWrittenNXP[0] = noOfTimesWrittenNXP[2];
            noOfTimesWrittenNXP[2] = noOfTimesWrittenNXP[1];
            noOfTimesWrittenNXP[1] = noOfTimesWrittenNXP[0];
            noOfTimesWrittenNXP[0] = (byte) 0;
            int currentvalue = ByteBuffer.wrap(noOfTimesWrittenNXP).getInt();
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "increment " + currentvalue);
            // The new value is current plus intValue as a big-endian int. The next swaps write its
            // low three bytes back little-endian and restore the block's original byte 3. Example:
            // 261 + 4 = 265 gives 00 00 01 09, written as 09 01 00 c3. The top byte is discarded,
            // so only the low 24 bits of the sum are stored.
            byte[] networkByteorderValue = ByteBuffer.allocate(4).putInt(currentvalue + intValue).array();
            this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeDNA", "increment bytes: " + CustomModules.getUtility().dumpBytes(networkByteorderValue));
            networkByteorderValue[0] = networkByteorderValue[3];
            networkByteorderValue[3] = counter[3];
            byte temp = networkByteorderValue[1];
            networkByteorderValue[1] = networkByteorderValue[2];
            networkByteorderValue[2] = temp;
            // Written to block 63 with the same flags 32 used for the read.
            writeSingleBlock((byte) 32, (byte) 63, networkByteorderValue);
            return;
        }
        throw new UsageException("Response length is zero");
    }
}

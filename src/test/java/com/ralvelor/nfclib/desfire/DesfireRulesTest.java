/*
 * Checks the low-level rules the DESFire code relies on, against a SimulatedDesfireCard driven
 * through DesfireOverSim: CRC16, CRC32 and AES CMAC values, how each authentication type builds
 * its session key, how padding is stripped from enciphered answers, how settings are laid out, and
 * which error paths refuse bad keys, MACs, checksums and statuses. Every test builds its own card,
 * so nothing carries over except UTILITY and the helpers imported from DesfireJobsTest. Within a
 * test the calls follow the card's order: select an application, authenticate with its key, then
 * create and use files. The card's lastAuthentication, corruptNextMac and dropNextMac hooks act on
 * the most recent or the next exchange.
 */
package com.ralvelor.nfclib.desfire;

import static com.ralvelor.nfclib.desfire.DesfireJobsTest.ENC;
import static com.ralvelor.nfclib.desfire.DesfireJobsTest.PLAIN;
import static com.ralvelor.nfclib.desfire.DesfireJobsTest.bytes;
import static com.ralvelor.nfclib.desfire.DesfireJobsTest.key;
import static com.ralvelor.nfclib.desfire.DesfireJobsTest.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.desfire.DESFireFile.Ev2TransactionMacFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.LinearRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.StdDataFileSettings;
import com.ralvelor.nfclib.desfire.IDESFireEV1.AuthType;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.sim.SimulatedDesfireCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rules the DESFire jobs rest on (CRCs, CMAC, session keys, padding) and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class DesfireRulesTest {

    /**
     * One utility instance, used for hex parsing, concatenation and the CRC checks.
     */
    private static final IUtility UTILITY = CustomModules.getUtility();

    /**
     * Spaces are removed before parsing, so "00 34 12" gives three bytes.
     */
    private static byte[] hex(String hex) {
        return UTILITY.stringToBytes(hex.replace(" ", ""));
    }

    /**
     * The cast assumes the library's KeyData; any other IKeyData fails with ClassCastException.
     */
    private static byte[] raw(IKeyData key) {
        return ((KeyData) key).getKey().getEncoded();
    }

    /**
     * Joins the arrays in argument order, for expected session keys and for CRC-suffixed inputs.
     */
    private static byte[] cat(byte[]... parts) {
        return UTILITY.append(parts);
    }

    @Test
    public void crcAndCmacMatchPublishedVectors() {
        Crypto crypto = new Crypto(UTILITY);
        byte[] check = "123456789".getBytes();
        // The two checks that follow append each CRC least significant byte first (05 BF and D9 C6
        // 0B 34), which is the order checkCRC16 and checkCRC32 must accept.
        assertEquals(0xBF05, crypto.crc16(check));
        assertEquals(0x340BC6D9, UTILITY.crc32(check));
        assertTrue(UTILITY.checkCRC16(cat(check, new byte[] {0x05, (byte) 0xBF})));
        assertTrue(UTILITY.checkCRC32(cat(check, new byte[] {(byte) 0xD9, (byte) 0xC6, 0x0B, 0x34})));

        ICryptoGram aes = crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        IKeyData key = aes.getKeyInfo(hex("2b7e151628aed2a6abf7158809cf4f3c"));
        byte[] message = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411");
        // The first CMAC covers 16 bytes, one whole block. The second covers all 40 bytes, which
        // is two blocks and a partial one. Both the complete and the padded last-block cases of
        // getCMAC are therefore checked.
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), aes.getCMAC(key, Arrays.copyOf(message, 16)));
        assertArrayEquals(hex("dfa66747de9ae63030ca32611497c827"), aes.getCMAC(key, message));
    }

    @Test
    public void sessionKeysFollowTheKeyTypeAndAgreeWithTheCard() {
        SimulatedDesfireCard card = new SimulatedDesfireCard(true);
        IDESFireEV2 desfire = DesfireOverSim.ev2(card);
        DESFireEV1Impl impl = (DESFireEV1Impl) desfire;
        desfire.authenticate(0, AuthType.Native, KeyType.THREEDES, key("DESede", new byte[16]));
        byte[][] a = card.lastAuthentication();
        // The native session key is bytes 0-3 of a[0] followed by bytes 0-3 of a[1], 8 bytes in
        // all.
        assertArrayEquals(cat(Arrays.copyOf(a[0], 4), Arrays.copyOf(a[1], 4)), raw(impl.keyData));
        // Both applications are created in the PICC-level session, one with three-key 3DES keys
        // and one with AES keys, so each later authentication uses another key type.
        desfire.createApplication(new byte[] {1, 0, 0}, settings(KeyType.THREE_KEY_THREEDES, 1));
        desfire.createApplication(new byte[] {2, 0, 0}, settings(KeyType.AES128, 1));

        desfire.selectApplication(1);
        desfire.authenticate(0, AuthType.ISO, KeyType.THREE_KEY_THREEDES, key("DESede", new byte[24]));
        a = card.lastAuthentication();
        // The three-key 3DES session key is bytes 0-3, then 6-9, then 12-15, each taken from a[0]
        // and then from a[1]. That gives 24 bytes.
        assertArrayEquals(cat(Arrays.copyOf(a[0], 4), Arrays.copyOf(a[1], 4), Arrays.copyOfRange(a[0], 6, 10),
                Arrays.copyOfRange(a[1], 6, 10), Arrays.copyOfRange(a[0], 12, 16), Arrays.copyOfRange(a[1], 12, 16)),
                raw(impl.keyData));

        desfire.selectApplication(2);
        desfire.authenticate(0, AuthType.AES, KeyType.AES128, key("AES", new byte[16]));
        a = card.lastAuthentication();
        // The AES session key is bytes 0-3 of each array, then bytes 12-15 of each, 16 bytes.
        assertArrayEquals(cat(Arrays.copyOf(a[0], 4), Arrays.copyOf(a[1], 4), Arrays.copyOfRange(a[0], 12, 16),
                Arrays.copyOfRange(a[1], 12, 16)), raw(impl.keyData));

        // After authenticateEV2First, keyData must equal the card's third value and sessionKeyData
        // its fourth, so host and card agree. Here the third argument is an empty array; the
        // padding test passes null.
        desfire.authenticateEV2First(0, key("AES", new byte[16]), new byte[0]);
        a = card.lastAuthentication();
        assertArrayEquals(a[2], raw(impl.keyData));
        assertArrayEquals(a[3], raw(impl.sessionKeyData));
    }

    @Test
    public void paddingIsStrippedWithoutLosingZeroCrcOrDataBytes() {
        // native session: a CRC16 whose high byte is zero must survive the padding strip
        SimulatedDesfireCard card = new SimulatedDesfireCard(true);
        IDESFireEV2 desfire = DesfireOverSim.ev2(card);
        desfire.authenticate(0, AuthType.Native, KeyType.THREEDES, key("DESede", new byte[16]));
        desfire.createApplication(new byte[] {1, 0, 0}, settings(KeyType.TWO_KEY_THREEDES, 1));
        desfire.createApplication(new byte[] {2, 0, 0}, settings(KeyType.AES128, 1));
        desfire.selectApplication(1);
        desfire.authenticate(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, key("DESede", new byte[16]));
        desfire.createFile(0, new StdDataFileSettings(ENC, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 16));
        Crypto crypto = new Crypto(UTILITY);
        int seed = 0;
        // Finds the first seed whose 16 bytes give a CRC16 with a zero high byte. That is the case
        // where stripping trailing zeros could also remove a CRC byte. bytes(16, seed) must return
        // the same bytes each time, or the write and the read would not match.
        while ((crypto.crc16(bytes(16, seed)) & 0xFF00) != 0) {
            seed++;
        }
        desfire.writeData(0, 0, bytes(16, seed));
        assertArrayEquals(bytes(16, seed), desfire.readData(0, 0, 16));

        // EV2 session: the 0x80 marker goes, zero data bytes before it stay
        desfire.selectApplication(2);
        desfire.authenticateEV2First(0, key("AES", new byte[16]), null);
        desfire.createFile(0, new StdDataFileSettings(ENC, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 24));
        desfire.writeData(0, 0, bytes(20, 1));
        // Twenty bytes go into a 24-byte file, read back with length 0 in ENC mode. The read
        // returns all 24 bytes, the four unwritten ones as zeros. Only the 0x80 marker and what
        // follows it may be stripped, not zero data bytes.
        assertArrayEquals(cat(bytes(20, 1), new byte[4]), desfire.readData(0, 0, 0, ENC, 0));
    }

    @Test
    public void allRecordsFillingWholeBlocksKeepTheirLastCrcByte() {
        // 6 record bytes and the CRC16 fill one DES block, so the card adds no padding
        IDESFireEV1 desfire = DesfireOverSim.ev1(new SimulatedDesfireCard(false));
        desfire.createApplication(new byte[] {1, 0, 0}, settings(KeyType.TWO_KEY_THREEDES, 1));
        desfire.selectApplication(1);
        desfire.authenticate(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, key("DESede", new byte[16]));
        // Record size 6, which with the 2-byte CRC16 makes exactly one 8-byte block.
        desfire.createFile(0, new LinearRecordFileSettings(ENC, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 6, 2, 0));
        desfire.writeRecord(0, 0, bytes(6, 3));
        // The commit is what makes the record write take effect before the read.
        desfire.commitTransaction();
        // Asking for 0 records returns every written record, here the single 6-byte one.
        assertArrayEquals(bytes(6, 3), desfire.readRecords(0, 0, 0));
    }

    @Test
    public void wrongKeyBadMacAndErrorStatusesAreRefused() {
        SimulatedDesfireCard card = new SimulatedDesfireCard(false);
        IDESFireEV1 desfire = DesfireOverSim.ev1(card);
        // A key other than the card's refuses authentication. The card's 91AE status is carried in
        // the message, and getAuthStatus goes back to not authenticated.
        PICCException wrongKey = assertThrows(PICCException.class, () -> desfire.authenticate(0, AuthType.Native,
                KeyType.TWO_KEY_THREEDES, key("DESede", bytes(16, 1))));
        assertTrue(wrongKey.getMessage().contains("91AE"));
        assertEquals("Not authenticated", desfire.getAuthStatus());
        // An application identifier that was never created gives status 91A0.
        PICCException missing = assertThrows(PICCException.class, () -> desfire.selectApplication(0x777777));
        assertTrue(missing.getMessage().contains("91A0"));

        desfire.authenticate(0, AuthType.Native, KeyType.THREEDES, key("DESede", new byte[16]));
        desfire.createApplication(new byte[] {3, 0, 0}, settings(KeyType.AES128, 1));
        desfire.selectApplication(3);
        desfire.authenticate(0, AuthType.AES, KeyType.AES128, key("AES", new byte[16]));
        desfire.createFile(0, new StdDataFileSettings(ENC, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 16));
        // The card damages the MAC of its next answer. getFreeMemory, the next MACed command,
        // fails with SecurityException rather than PICCException.
        card.corruptNextMac();
        SecurityException badMac = assertThrows(SecurityException.class, desfire::getFreeMemory);
        assertTrue(badMac.getMessage().contains("Invalid MAC"));

        // Each check first authenticates again, so it starts from a new session.
        desfire.authenticate(0, AuthType.AES, KeyType.AES128, key("AES", new byte[16]));
        // Offset 8 plus length 16 runs past the end of the 16-byte file. The card's error status
        // surfaces as PICCException.
        assertThrows(PICCException.class, () -> desfire.readData(0, 8, 16, ENC, 0));
        desfire.authenticate(0, AuthType.AES, KeyType.AES128, key("AES", new byte[16]));
        card.corruptNextMac();
        // On an enciphered read the same corruption is reported as an invalid checksum, not as an
        // invalid MAC.
        SecurityException badCrc = assertThrows(SecurityException.class, () -> desfire.readData(0, 0, 16, ENC, 0));
        assertTrue(badCrc.getMessage().contains("Invalid Checksum"));

        // an AES answer cut short of its MAC, in the EV2 session object
        IDESFireEV2 session = DesfireOverSim.ev2(card);
        // The new session object reuses the card, so application 3 and its file are still there.
        session.selectApplication(3);
        session.authenticate(0, AuthType.AES, KeyType.AES128, key("AES", new byte[16]));
        // A MAC removed from the answer is reported the same way as a wrong one.
        card.dropNextMac();
        assertTrue(assertThrows(SecurityException.class, session::getFreeMemory).getMessage().contains("Invalid MAC"));
    }

    /**
     * Ev2TransactionMacFileSettings(PLAIN, 1, 2, 3, 4, 5, 1) must give 00 34 12 05 01. The
     * communication byte comes first, then the access nibbles packed as 0x34 and 0x12, then 5 and
     * 1.
     */
    @Test
    public void settingsAreSentInTheCardsLayout() throws Exception {
        // access rights as for every file: readWrite/change, then read/write
        assertArrayEquals(hex("00 34 12 05 01"), Ev2TransactionMacFileSettings.toByteArray(
                new Ev2TransactionMacFileSettings(PLAIN, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 1)));
        // random ID is bit 1 of the PICC configuration byte
        EV1PICCConfigurationSettings config = new EV1PICCConfigurationSettings();
        // With the first flag off and the second on, only the second payload byte is set, to 2.
        config.setPICCConfigurations(false, true);
        assertArrayEquals(new byte[] {0, 2}, config.buildPayload());
    }

    @Test
    public void delegatedApplicationCryptogramsFollowTheirKeyNotTheSession() throws Exception {
        IDESFireEV2 desfire = DesfireOverSim.ev2(new SimulatedDesfireCard(true));
        MISmartApplicationSettings dam = new MISmartApplicationSettings();
        dam.setDamSlotNo(new byte[] {1, 0});
        dam.setQuotaLimit(new byte[] {4, 0});
        EV2ApplicationKeySettings keySettings = new EV2ApplicationKeySettings.Builder().build();
        byte[] damKey = bytes(16, 5), appKey = bytes(16, 9);

        // no session yet: the default key is enciphered with the AES DAM key
        byte[] encK = desfire.generateEncryptedMISmartAppDefaultKey(key("AES", damKey), KeyType.AES128, appKey, (byte) 3);
        // The test deciphers the cryptogram itself, with AES-CBC, a zero IV and no padding, under
        // the DAM key.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(damKey, "AES"), new IvParameterSpec(new byte[16]));
        byte[] plain = aes.doFinal(encK);
        // Bytes 7 to 23 must be the 16-byte application key followed by the last argument, 3. This
        // shows no session key took part in the enciphering.
        assertArrayEquals(cat(appKey, new byte[] {3}), Arrays.copyOfRange(plain, 7, 24));
        // the MAC, from a session object whose IV is still unset, and the same inside a session
        IDESFireEV2 fresh = DesfireOverSim.ev2(new SimulatedDesfireCard(true));
        // The MAC taken before any authentication must equal the one taken inside a native 3DES
        // session. The result therefore depends on the arguments and the DAM key only.
        byte[] mac = fresh.generateMISmartAppMAC(new byte[] {7, 0, 0}, keySettings, dam, encK, key("AES", damKey),
                KeyType.AES128);
        fresh.authenticate(0, AuthType.Native, KeyType.THREEDES, key("DESede", new byte[16]));
        assertArrayEquals(mac, fresh.generateMISmartAppMAC(new byte[] {7, 0, 0}, keySettings, dam, encK,
                key("AES", damKey), KeyType.AES128));
    }

    @Test
    public void selectingOneApplicationLeavesTheSecondaryOne() {
        IDESFireEV2 desfire = DesfireOverSim.ev2(new SimulatedDesfireCard(true));
        desfire.authenticate(0, AuthType.Native, KeyType.THREEDES, key("DESede", new byte[16]));
        desfire.createApplication(new byte[] {0x20, 0, 0}, settings(KeyType.AES128, 1));
        desfire.createApplication(new byte[] {0x30, 0, 0}, settings(KeyType.AES128, 1));
        // 0x20 is selected as primary and 0x21 as secondary, and activateSecondaryApplication
        // reports true.
        desfire.selectApplication(0x20, 0x21);
        assertTrue(desfire.activateSecondaryApplication());
        desfire.selectApplication(0x30);
        // key and file numbers of 0x30 itself, without the secondary application's bit 7
        desfire.authenticateEV2First(0, key("AES", new byte[16]), null);
        // The file is created, written and read in plain mode, all through numbers of application
        // 0x30.
        desfire.createFile(1, new StdDataFileSettings(PLAIN, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 8));
        desfire.writeData(1, 0, bytes(8, 2));
        assertArrayEquals(bytes(8, 2), desfire.readData(1, 0, 8));
    }
}

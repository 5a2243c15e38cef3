/*
 * Runs DESFire commands end to end against a simulated card and checks that each write, credit,
 * key change or personalization reads back unchanged. Each test builds its own card and wraps it
 * with DesfireOverSim, so no state is shared between tests. Within a test, the order of calls
 * matters: select an application, authenticate with a key of the application's key type, then
 * create files and read or write them. The helpers at the top build the keys, the deterministic
 * payloads and the key settings that the tests use.
 */
package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.desfire.DESFireFile.CyclicRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.StdDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.ValueFileSettings;
import com.ralvelor.nfclib.desfire.IDESFireEV1.AuthType;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommandSet;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.ndef.NdefRecordWrapper;
import com.ralvelor.nfclib.sim.SimulatedDesfireCard;
import com.ralvelor.nfclib.utils.Utilities;
import com.syvidex.nuentry.nfc.NfcCustomer;
import com.syvidex.nuentry.nfc.NfcTagDesFireEv1;
import com.syvidex.nuentry.nfc.NfcTicket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

/**
 * The DESFire jobs (EV1, EV2 session, the app's DESFire tag) on a simulated card, behind
 * the licence check: the card objects are built as DESFireFactory builds them after it.
 */
@RunWith(RobolectricTestRunner.class)
public class DesfireJobsTest {

    /**
     * Short aliases for the three communication modes, so that the file-settings constructors
     * below stay on one line.
     */
    static final CommunicationType PLAIN = CommunicationType.Plain, MACED = CommunicationType.MACed,
            ENC = CommunicationType.Enciphered;

    /**
     * Wraps the raw key bytes in a SecretKeySpec under a JCA algorithm name ("DESede" or "AES").
     * The array length chooses the variant: 16 or 24 bytes for DESede, 16 for AES.
     */
    static KeyData key(String algorithm, byte[] bytes) {
        KeyData key = new KeyData();
        key.setKey(new SecretKeySpec(bytes, algorithm));
        return key;
    }

    /**
     * Deterministic payload in which byte i is the low eight bits of seed + 37 * i, so the value
     * wraps past 255. For seed 5: 5, 42, 79, and so on, and i = 7 gives 264, which is stored as 8.
     * The same arguments always give equal arrays, so a read can be compared with a freshly built
     * copy.
     */
    static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (seed + 37 * i);
        }
        return b;
    }

    /**
     * Key settings with only the application key type and the maximum key count set.
     */
    static EV1ApplicationKeySettings settings(KeyType type, int keys) {
        return new EV1ApplicationKeySettings.Builder().setKeyTypeOfApplicationKeys(type)
                .setMaxNumberOfApplicationKeys(keys).build();
    }

    @Test
    public void ev1ApplicationFilesValuesRecordsAndKeysInNativeAndAesSessions() {
        SimulatedDesfireCard card = new SimulatedDesfireCard(false);
        IDESFireEV1 desfire = DesfireOverSim.ev1(card);
        // A card built with false is expected to report 0x01 in the fourth byte of its version
        // data.
        assertEquals(0x01, desfire.getVersion()[3]);
        desfire.selectApplication(0);
        desfire.authenticate(0, AuthType.Native, KeyType.THREEDES, key("DESede", new byte[16]));
        byte[] aid = {0x01, 0x02, 0x03};
        desfire.createApplication(aid, new EV1ApplicationKeySettings.Builder().setAppMasterKeyChangeable(false)
                .setKeyTypeOfApplicationKeys(KeyType.AES128).setMaxNumberOfApplicationKeys(2).build());
        // The AID bytes {01, 02, 03} come back as the integer 0x030201, so the first byte is the
        // least significant.
        assertArrayEquals(new int[] {0x030201}, desfire.getApplicationIDs());

        desfire.selectApplication(aid);
        desfire.authenticate(0, AuthType.AES, KeyType.AES128, key("AES", new byte[16]));
        EV1ApplicationKeySettings read = (EV1ApplicationKeySettings) desfire.getKeySettings();
        assertFalse(read.isAppMasterKeyChangeable());
        assertEquals(2, read.getMaxNumberOfApplicationKeys());
        // The file is 80 bytes long, and the 70-byte payload written at offset 3 ends at byte 73,
        // inside the file.
        desfire.createFile(1, new StdDataFileSettings(ENC, (byte) 1, (byte) 0, (byte) 0, (byte) 0, 80));
        desfire.createFile(2, new ValueFileSettings(MACED, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0, 1000, 10, false, false));
        desfire.createFile(3, new CyclicRecordFileSettings(PLAIN, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 8, 4, 0));
        byte[] data = bytes(70, 5);
        desfire.writeData(1, 3, data);
        assertArrayEquals(data, desfire.readData(1, 3, data.length));
        desfire.credit(2, 50);
        desfire.debit(2, 20);
        desfire.commitTransaction();
        // The value file starts at 10 (the third int argument), so the committed credit and debit
        // give 10 + 50 - 20 = 40.
        assertEquals(40, desfire.getValue(2));
        desfire.writeRecord(3, 0, bytes(8, 1));
        // The record write is committed before it is read back, in the same way as the value
        // changes above.
        desfire.commitTransaction();
        assertArrayEquals(bytes(8, 1), desfire.readRecords(3, 0, 1));

        byte[] newKey = bytes(16, 9);
        // Key 1 is changed while the session runs on key 0, so both the old key and the new key
        // are passed. The new key version 7 is what getKeyVersion reports.
        desfire.changeKey(1, KeyType.AES128, new byte[16], newKey, (byte) 7);
        assertEquals(7, desfire.getKeyVersion(1)[0]);
        desfire.authenticate(1, AuthType.AES, KeyType.AES128, key("AES", newKey));
        assertArrayEquals(data, desfire.readData(1, 3, data.length));
        assertArrayEquals(card.uid(), desfire.getUID());
    }

    @Test
    public void ev1IsoCommandSetWith3k3desSessionAndIso7816Files() {
        SimulatedDesfireCard card = new SimulatedDesfireCard(false);
        IDESFireEV1 desfire = DesfireOverSim.ev1(card);
        desfire.setCommandSet(CommandSet.ISO);
        desfire.selectApplication(0);
        desfire.authenticate(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, key("DESede", new byte[16]));
        byte[] aid = {0x10, 0x00, 0x00}, dfName = "SIMAPP".getBytes();
        desfire.createApplication(aid, new EV1ApplicationKeySettings.Builder().setIsoFileIdentifierPresent(true)
                .setKeyTypeOfApplicationKeys(KeyType.THREE_KEY_THREEDES).build(), new byte[] {0x01, (byte) 0xE1}, dfName);
        assertEquals(0x000010, desfire.getDFName().get(0).getAID());

        desfire.selectApplication(aid);
        desfire.authenticate(0, AuthType.ISO, KeyType.THREE_KEY_THREEDES, key("DESede", new byte[24]));
        desfire.createFile(4, new byte[] {0x04, (byte) 0xE1},
                new StdDataFileSettings(PLAIN, (byte) 14, (byte) 14, (byte) 0, (byte) 0, 32));
        desfire.createFile(5, new byte[] {0x05, (byte) 0xE1},
                new StdDataFileSettings(MACED, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 40));
        desfire.writeData(5, 0, bytes(40, 3));
        // A read length of 0 returns the whole 40-byte file.
        assertArrayEquals(bytes(40, 3), desfire.readData(5, 0, 0));

        byte[] newKey = bytes(24, 11);
        // Key 0 is the key of the current session. The test authenticates again with the new key
        // before it reads the key version or any file data.
        desfire.changeKey(0, KeyType.THREE_KEY_THREEDES, new byte[24], newKey, (byte) 3);
        desfire.authenticate(0, AuthType.ISO, KeyType.THREE_KEY_THREEDES, key("DESede", newKey));
        assertEquals(3, desfire.getKeyVersion(0)[0]);
        // An explicit length of 40 returns the same bytes as the earlier read with length 0.
        assertArrayEquals(bytes(40, 3), desfire.readData(5, 0, 40));

        desfire.isoSelectFile(dfName, (byte) 0x0C);
        // The file was created with the ISO identifier bytes {0x04, 0xE1}. Here the same
        // identifier E104 is given in the opposite byte order.
        desfire.isoSelectFileEFunderDF(new byte[] {(byte) 0xE1, 0x04});
        // A null file identifier writes to the EF selected just above, starting at offset 2.
        desfire.isoUpdateBinary(null, 2, bytes(5, 7));
        assertArrayEquals(bytes(5, 7), desfire.isoReadBinary(2, 5));
        // Reading through the short file identifier from offset 0 returns 7 bytes. Bytes 2 to 6
        // hold the 5 bytes written at offset 2.
        assertArrayEquals(bytes(5, 7), Arrays.copyOfRange(desfire.isoReadBinary(new byte[] {(byte) 0xE1, 0x04}, 0, 7), 2, 7));
    }

    @Test
    public void applicationKeySettingsReadFromTheCardKeepTheirFreeAccessFlags() {
        IDESFireEV1 desfire = DesfireOverSim.ev1(new SimulatedDesfireCard(false));
        // The application is created without authenticating first. The only key-setting flag set
        // is the one for application management.
        desfire.createApplication(new byte[] {1, 0, 0}, new EV1ApplicationKeySettings.Builder()
                .setAuthenticationRequiredForApplicationManagement(true).build());
        // The integer 1 selects the AID {1, 0, 0}, because the first byte is the least
        // significant.
        desfire.selectApplication(1);
        EV1ApplicationKeySettings read = (EV1ApplicationKeySettings) desfire.getKeySettings();
        assertTrue(read.isAuthenticationRequiredForFileManagement());
        assertFalse(read.isAuthenticationRequiredForFileConfigurationData());
    }

    @Test
    public void ndefMessageWrittenIntoType4ApplicationReadsBack() {
        IDESFireEV1 desfire = DesfireOverSim.ev1(new SimulatedDesfireCard(false));
        byte[] aid = {0x01, 0x00, 0x00};
        desfire.createApplication(aid, new EV1ApplicationKeySettings.Builder().setIsoFileIdentifierPresent(true).build(),
                new byte[] {0x10, (byte) 0xE1}, new byte[] {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01});
        desfire.selectApplication(aid);
        desfire.createFile(1, new byte[] {0x03, (byte) 0xE1},
                new StdDataFileSettings(PLAIN, (byte) 14, (byte) 14, (byte) 0, (byte) 0, 15));
        desfire.createFile(2, new byte[] {0x04, (byte) 0xE1},
                new StdDataFileSettings(PLAIN, (byte) 14, (byte) 14, (byte) 0, (byte) 0, 128));
        // capability container: mapping 2.0, MLe 59, MLc 52, NDEF file E104 of 128 bytes, free access
        desfire.writeData(1, 0, new byte[] {0, 15, 0x20, 0, 59, 0, 52, 4, 6, (byte) 0xE1, 4, 0, (byte) 128, 0, 0});
        NdefMessageWrapper message = new NdefMessageWrapper(NdefRecordWrapper.createMime("a/b", bytes(70, 1)));
        desfire.writeNDEF(message);
        // After the switch back to the PICC level, readNDEF must still find the message by itself.
        desfire.selectApplication(0);
        assertArrayEquals(message.toByteArray(), desfire.readNDEF().toByteArray());
        // the NDEF application is selected by its DF name: its own key settings are read
        assertTrue(desfire.getKeySettings() instanceof EV1ApplicationKeySettings);
    }

    @Test
    public void ev2SessionWritesReadsCountsAndChangesKeys() {
        SimulatedDesfireCard card = new SimulatedDesfireCard(true);
        IDESFireEV2 desfire = DesfireOverSim.ev2(card);
        desfire.selectApplication(0);
        desfire.authenticate(0, AuthType.Native, KeyType.THREEDES, key("DESede", new byte[16]));
        byte[] aid = {0x20, 0x00, 0x00};
        desfire.createApplication(aid, settings(KeyType.AES128, 2));
        // The integer 0x20 names the AID {0x20, 0, 0}.
        desfire.selectApplication(0x20);
        desfire.authenticateEV2First(0, key("AES", new byte[16]), null);
        desfire.createFile(1, new StdDataFileSettings(ENC, (byte) 1, (byte) 0, (byte) 0, (byte) 0, 40));
        desfire.createFile(2, new ValueFileSettings(MACED, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0, 500, 0, false, false));
        desfire.writeData(1, 0, bytes(32, 2));
        assertArrayEquals(bytes(32, 2), desfire.readData(1, 0, 32));
        DESFireFile.FileSettings fs = desfire.getFileSettings(1);
        // The settings read back from the card keep the size and the communication mode that
        // createFile was given.
        assertEquals(40, ((StdDataFileSettings) fs).mFileSize);
        assertEquals(ENC, fs.mCommType);
        desfire.credit(2, 75);
        desfire.debit(2, 25);
        desfire.commitTransaction();
        // The value file starts at 0, so 0 + 75 - 25 = 50.
        assertEquals(50, desfire.getValue(2));

        byte[] newKey = bytes(16, 4);
        desfire.changeKey(1, KeyType.AES128, new byte[16], newKey, (byte) 2);
        // A non-first EV2 authentication with the changed key 1 continues the EV2 session.
        // Encrypted file 1 stays readable under that key.
        desfire.authenticateEV2NonFirst(1, key("AES", newKey), null);
        assertArrayEquals(bytes(32, 2), desfire.readData(1, 0, 32));
        desfire.setCommandSet(CommandSet.ISO);
        // After switching to the ISO command set, a new first authentication opens a new session,
        // and the data from the earlier session is still there.
        desfire.authenticateEV2First(0, key("AES", new byte[16]), null);
        assertArrayEquals(bytes(32, 2), desfire.readData(1, 0, 32));
    }

    @Test
    public void appTagPersonalizesAndKeepsCustomerTicketAndCredits() {
        SimulatedDesfireCard card = new SimulatedDesfireCard(false);
        NfcTagDesFireEv1 tag = new NfcTagDesFireEv1(DesfireOverSim.ev1(card), "company secret");
        // Personalization runs on a connected tag, before any customer, ticket or credit data is
        // stored.
        tag.connect();
        tag.personalize();
        // Date(0) is the epoch, used as a fixed date for both the customer and the ticket.
        Date born = new Date(0);
        tag.setCustomer(new NfcCustomer("C-17", born, "Ada Lovelace"));
        tag.setTicket(new NfcTicket("T-1", "E-9", "BAR123", 1, "VIP", born));
        tag.setCredits(12.5);

        NfcCustomer customer = tag.getCustomer();
        NfcTicket ticket = tag.getTicket();
        assertEquals("C-17", customer.getId());
        assertEquals("Ada Lovelace", customer.getName());
        assertEquals("BAR123", ticket.getBarcode());
        assertEquals(1, ticket.getAdmitted());
        // A delta of 0 works here because 12.5 is exact in binary floating point.
        assertEquals(12.5, tag.getCredits(), 0);
        // The id read while not connected must equal the UID of the simulated card as formatted by
        // Utilities.dumpBytes.
        assertEquals(Utilities.dumpBytes(card.uid()), tag.getIdWhileNotConnected());
    }
}

/*
 * Runs four Robolectric tests, each against its own PlusCardSim reached through SimModules, so no
 * card state carries from one test to the next; the only setup they share is the BouncyCastle
 * provider installed before each test. Two tests drive an EV1 card in SL3: version, originality
 * signature, and authenticated encrypted and MACed block and value commands. One test drives SL1
 * sector commands through MFClassic, and one moves an SL1 card through layer 4 into SL3. Most
 * assertions read the simulator's fields (blocks, value, level) directly, so results are checked
 * against card memory and not only through the library.
 */
package com.ralvelor.nfclib.plus;

import static com.ralvelor.nfclib.plus.PlusCardSim.cat;
import static com.ralvelor.nfclib.plus.PlusCardSim.hex;
import static com.ralvelor.nfclib.plus.PlusSL3Test.KEY;
import static com.ralvelor.nfclib.plus.PlusSL3Test.assertFails;
import static com.ralvelor.nfclib.plus.PlusSL3Test.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.SimModules;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.plus.IPlusSL3.ReadMode;
import com.ralvelor.nfclib.plus.IPlusSL3.WriteMode;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

/**
 * MIFARE Plus EV1 (version, originality signature, EV1 secure messaging) and SL1 (MIFARE Classic
 * access through the Plus card, layer 4, switch to SL3) on a simulated card. Cards are created as
 * PlusFactory and PlusSL1Factory create them once their licence checks have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusEV1AndSL1Test {

    /**
     * The provider is removed first because insertProviderAt leaves an already installed provider
     * of the same name where it is, and BC would then not become the first choice.
     */
    @Before
    public void ecdsaProvider() {
        // secp224r1 is not in the JDK's providers; Android's platform brings one.
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @Test
    public void readsVersionAndChecksOriginality() throws Exception {
        PlusCardSim sim = new PlusCardSim(true, true, 3);
        CustomModules modules = SimModules.over(sim);
        assertTrue(new PlusFactory().isCardPlusEV1SL3(modules));
        PlusEV1SL3Card card = new PlusEV1SL3Card(modules);

        // hardware, software, then UID, batch and production week, with no MAC outside a session
        assertArrayEquals(hex("0402011100180504020111001805045162738495A6BA7C4011221019"), card.getVersion());
        assertEquals(4096, card.getTotalMemory());
        // the built-in key, a point of the curve, stands for the card's test key
        PlusEV1SL3Card checked = new PlusEV1SL3Card(SimModules.withTestKey(sim, sim.publicKeyHex));
        assertTrue(checked.doAsymmetricOriginalityCheck(sim.uid));
        // The same card signature checked against a different UID must fail.
        assertFalse(checked.doAsymmetricOriginalityCheck(hex("04000000000000")));

        // A simulator built with false as its first argument is not recognised as EV1.
        assertFalse(new PlusFactory().isCardPlusEV1(SimModules.over(new PlusCardSim(false, true, 3))));
    }

    @Test
    public void usesEv1SecureMessaging() throws Exception {
        PlusCardSim sim = new PlusCardSim(true, false, 3);
        // The key is stored under key number 0x4004, which authenticateFirst names below; the
        // clone keeps the shared KEY array out of the simulator's map.
        sim.keys.put(0x4004, KEY.clone());
        CustomModules modules = SimModules.over(sim);
        PlusEV1SL3Card card = new PlusEV1SL3Card(modules);
        byte[] data = hex("000102030405060708090A0B0C0D0E0F");

        card.authenticateFirst(0x4004, key(modules, KEY), new byte[] {1});
        card.write(WriteMode.Encrypted_ResponseMACed, 9, data);
        // The block is read straight from the simulator, so the encrypted write is checked against
        // card memory and not only through the library's own decryption.
        assertArrayEquals(data, sim.blocks[9]);
        assertArrayEquals(data, card.read(ReadMode.Encrypted_ResponseMACed_CommandMACed, 9));
        card.writeValue(WriteMode.Plain_ResponseMACed, 10, 7, (byte) 10);
        card.incrementTransfer(true, 10, 3, 8);
        // Block 10 holds 7, which is incremented by 3 and transferred to block 8: 7 + 3 = 10.
        assertEquals(Integer.valueOf(10), sim.value(8));
    }

    @Test
    public void accessesClassicSectorsInSL1() throws Exception {
        PlusCardSim sim = new PlusCardSim(false, true, 1);
        CustomModules modules = SimModules.over(sim);
        IPlusSL1 card = new PlusSL1Card(modules, new MFClassic(MifareClassic.get(sim.androidTag())));
        card.getReader().connect();
        byte[] transportKey = hex("FFFFFFFFFFFF"), keyA = hex("A0A1A2A3A4A5"), keyB = hex("B0B1B2B3B4B5");
        byte[] data = hex("00112233445566778899AABBCCDDEEFF");

        card.authenticateSectorWithKeyA(1, transportKey);
        card.writeBlock(4, data);
        assertArrayEquals(data, card.readBlock(4));
        card.writeBlock(5, PlusCardSim.valueBlock(50, (byte) 5));
        card.increment(5, 10);
        card.transfer(5);
        // 50 plus the increment of 10, transferred back to block 5, gives 60.
        assertEquals(Integer.valueOf(60), sim.value(5));

        card.setAuthConfig(1, keyA, hex("7F0788"), keyB);
        // The trailer, block 7 of sector 1, holds key A, then the three access bytes followed by a
        // fourth byte that setAuthConfig adds, then key B.
        assertArrayEquals(cat(keyA, hex("7F078869"), keyB), sim.blocks[7]);
        card.authenticateSectorWithKeyB(1, keyB);
        assertArrayEquals(data, card.readBlock(4));
        // After the trailer change, the transport key no longer opens sector 1 as key A.
        assertFails(SecurityException.class, () -> card.authenticateSectorWithKeyA(1, transportKey));
    }

    @Test
    public void activatesLayer4AndSwitchesEv1FromSL1ToSL3() throws Exception {
        PlusCardSim sim = new PlusCardSim(true, true, 1);
        sim.keys.put(0x9003, KEY.clone());
        CustomModules modules = SimModules.withTestKey(sim, sim.publicKeyHex);
        IPlusEV1SL1 card = new PlusEV1SL1Wrapper(modules);

        card.activateLayer4();
        assertArrayEquals(hex("0402011100180504020111001805045162738495A6BA7C4011221019"), card.getVersion());
        IPlusEV1SL3 session = card.getSL3SectorHelper();
        // the built-in key, a point of the curve, stands for the card's test key
        assertTrue(session.doAsymmetricOriginalityCheck(sim.uid));
        assertFalse(session.doAsymmetricOriginalityCheck(hex("04000000000000")));

        // A wrong key fails the switch and leaves the card at level 1; only the key stored under
        // 0x9003 raises it to 3.
        assertFails(NxpNfcLibException.class, () -> card.switchToSL3(key(modules, new byte[16])));
        assertEquals(1, sim.level);
        card.switchToSL3(key(modules, KEY));
        assertEquals(3, sim.level);
    }
}

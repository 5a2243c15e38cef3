/*
 * Each test builds a SimulatedClassicCard and shapes its sectors directly through the card object.
 * It then drives MFClassic or MFClassicEV1 over the tag the card provides. Results are checked
 * both through the library and in the card's own blocks. The third constructor argument is true
 * only for the EV1 card.
 */
package com.ralvelor.nfclib.classic;

import static com.ralvelor.nfclib.sim.SimulatedClassicCard.DEFAULT_KEY;
import static com.ralvelor.nfclib.sim.SimulatedClassicCard.TRANSPORT_ACCESS;
import static com.ralvelor.nfclib.sim.SimulatedClassicCard.valueOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.sim.RawSignature;
import com.ralvelor.nfclib.sim.SimulatedClassicCard;
import com.ralvelor.nfclib.utils.Utilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

/**
 * MIFARE Classic and Classic EV1 over Android's MifareClassic, on a simulated card. The card
 * objects are made as ClassicFactory makes them once its licence check has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class MFClassicTest {

    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33};
    private static final byte[] KEY_A = {1, 2, 3, 4, 5, 6};
    private static final byte[] KEY_B = {11, 12, 13, 14, 15, 16};
    /**
     * Exactly 16 bytes, one block.
     */
    private static final byte[] DATA = "sixteen byte txt".getBytes();

    /**
     * connect on the reader must run before any authentication or block command.
     */
    private static MFClassic connected(SimulatedClassicCard card) {
        MFClassic classic = new MFClassic(MifareClassic.get(card.tag()));
        classic.getReader().connect();
        return classic;
    }

    @Test
    public void blocksAreWrittenAndReadInTheAuthenticatedSectorOnly() {
        SimulatedClassicCard card = new SimulatedClassicCard(UID, 0x08, false);
        card.setTrailer(1, KEY_A, TRANSPORT_ACCESS, KEY_B);
        MFClassic classic = connected(card);

        // Sector 1 holds blocks 4 to 7, so block 5 lies inside it and block 8 does not.
        classic.authenticateSectorWithKeyA(1, KEY_A);
        classic.writeBlock(5, DATA);
        assertArrayEquals(DATA, card.block(5));
        assertArrayEquals(DATA, classic.readBlock(5));

        // another sector's block, then a wrong key A or B: refused, and nothing is readable after
        assertThrows(RuntimeException.class, () -> classic.readBlock(8));
        classic.authenticateSectorWithKeyA(1, KEY_A);
        assertThrows(SecurityException.class, () -> classic.authenticateSectorWithKeyA(1, KEY_B));
        assertThrows(SecurityException.class, () -> classic.authenticateSectorWithKeyB(1, KEY_A));
        assertThrows(RuntimeException.class, () -> classic.readBlock(5));
    }

    @Test
    public void valueBlocksAreIncrementedDecrementedRestoredAndTransferred() {
        SimulatedClassicCard card = new SimulatedClassicCard(UID, 0x08, false);
        // Block 4 starts as a value block holding 100.
        card.setBlock(4, SimulatedClassicCard.valueBlock(100, 4));
        MFClassic classic = connected(card);

        classic.authenticateSectorWithKeyA(1, DEFAULT_KEY);
        // block 5 is not in value format
        assertThrows(RuntimeException.class, () -> classic.increment(5, 1));

        classic.authenticateSectorWithKeyA(1, DEFAULT_KEY);
        // Worked through: 100 + 25 is stored back into block 4 as 125. decrement reads 125, and 95
        // goes into block 5. restore loads block 4's 125 again, and it goes into block 6.
        classic.increment(4, 25);
        classic.transfer(4);
        classic.decrement(4, 30);
        classic.transfer(5);
        classic.restore(4);
        classic.transfer(6);
        assertEquals(Integer.valueOf(125), valueOf(classic.readBlock(4)));
        assertEquals(Integer.valueOf(95), valueOf(classic.readBlock(5)));
        assertEquals(Integer.valueOf(125), valueOf(classic.readBlock(6)));
    }

    @Test
    public void setAuthConfigWritesKeysAndAccessBitsIntoTheSectorTrailer() {
        SimulatedClassicCard card = new SimulatedClassicCard(UID, 0x08, false);
        MFClassic classic = connected(card);
        // data blocks: read with key A or B, write with key B only
        byte[] readAWriteB = {0x78, 0x77, (byte) 0x88};

        classic.authenticateSectorWithKeyA(2, DEFAULT_KEY);
        classic.setAuthConfig(2, KEY_A, readAWriteB, KEY_B);
        assertThrows(SecurityException.class, () -> classic.authenticateSectorWithKeyA(2, DEFAULT_KEY));
        classic.authenticateSectorWithKeyA(2, KEY_A);
        // A fresh block reads back as 16 zero bytes.
        assertArrayEquals(new byte[16], classic.readBlock(8));
        // Under these access bits key A may read but not write.
        assertThrows(RuntimeException.class, () -> classic.writeBlock(8, DATA));
        classic.authenticateSectorWithKeyB(2, KEY_B);
        classic.writeBlock(8, DATA);
        assertArrayEquals(DATA, card.block(8));

        // a 4K card's 16-block sector keeps its trailer in its last block
        SimulatedClassicCard card4k = new SimulatedClassicCard(UID, 0x18, false);
        MFClassic classic4k = connected(card4k);
        // From sector 32 on, a 4K card has 16-block sectors starting at block 128. Sector 32
        // therefore spans blocks 128 to 143, with its trailer in 143. Block 131 is a data block
        // and stays zero.
        classic4k.authenticateSectorWithKeyA(32, DEFAULT_KEY);
        classic4k.setAuthConfig(32, KEY_A, TRANSPORT_ACCESS, KEY_B);
        assertArrayEquals(new byte[16], card4k.block(131));
        // Succeeding with the new key A shows the trailer was written.
        classic4k.authenticateSectorWithKeyA(32, KEY_A);
    }

    @Test
    public void ev1SetsLoadModulationAndRefusesASignatureByAnotherKey() throws Exception {
        byte[] uid7 = {0x04, 0x51, 0x62, 0x73, (byte) 0x84, (byte) 0x95, (byte) 0xA6};
        // A 7-byte UID; true makes the card an EV1.
        SimulatedClassicCard card = new SimulatedClassicCard(uid7, 0x08, true);
        MFClassicEV1 ev1 = new MFClassicEV1(MifareClassic.get(card.tag()));

        assertTrue(ev1.setLoadModulationStrength(DEFAULT_KEY,
                IMFClassicEV1.EnumLoadModulation.EnumLoadModulationHigh));
        assertEquals(0x20, card.loadModulation());
        // A wrong key gives false and leaves the strength unchanged.
        assertFalse(ev1.setLoadModulationStrength(KEY_A,
                IMFClassicEV1.EnumLoadModulation.EnumLoadModulationLow));
        assertEquals(0x20, card.loadModulation());

        // Signature sector 17, opened with the key the library itself holds, signed by a test key.
        Field sectorKey = MFClassicEV1.class.getDeclaredField("sectorKeyHex");
        sectorKey.setAccessible(true);
        card.setTrailer(17, KEY_A, new byte[] {0x7F, 0x07, (byte) 0x88},
                Utilities.stringToBytes((String) sectorKey.get(null)));
        // The provider is added at most once per JVM; it is needed for secp128r1 key generation
        // below.
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("secp128r1"));
        // Signs the 7-byte UID from block 0 with a freshly made key. The 32-byte signature is then
        // split over blocks 69 and 70 of sector 17.
        byte[] signature = RawSignature.sign(generator.generateKeyPair().getPrivate(),
                Arrays.copyOf(card.block(0), 7), 16);
        card.setBlock(69, Arrays.copyOf(signature, 16));
        card.setBlock(70, Arrays.copyOfRange(signature, 16, 32));

        ev1.getReader().connect();
        ev1.authenticateSectorWithKeyA(0, DEFAULT_KEY);
        // The check runs against the library's built-in key, not the fresh one, so it fails.
        // blocksRead shows it still read the UID block and both signature blocks, in that order.
        assertFalse(ev1.doOriginalityCheck());
        assertEquals(Arrays.asList(0, 69, 70), card.blocksRead);
    }
}

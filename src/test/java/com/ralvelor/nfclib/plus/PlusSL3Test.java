/*
 * Covers MIFARE Plus SL0 personalisation and SL3 authenticated reads, writes and value operations
 * on the simulator. It also supplies the helpers that PlusEV1AndSL1Test imports: KEY, key(),
 * sl3Card() and assertFails. Tamper is placed as the IReader between card object and simulator so
 * a single command or answer can be corrupted, and the test checks that both sides notice. Most
 * assertions compare the card object's results with the simulator's raw blocks, or read back
 * through a different mode than the one used to write.
 */
package com.ralvelor.nfclib.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.SimModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.plus.IPlusSL3.ReadMode;
import com.ralvelor.nfclib.plus.IPlusSL3.WriteMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * MIFARE Plus SL0 personalisation and SL3 work (AES authentication, reads and writes in the MAC
 * and encryption modes, value operations) on a simulated card. The cards are created as
 * PlusFactory creates them once its licence check has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusSL3Test {

    /**
     * Every key stored in a simulator is this value. It is cloned on insertion so the map never
     * shares this array.
     */
    static final byte[] KEY = PlusCardSim.hex("00112233445566778899AABBCCDDEEFF");

    /**
     * Turns raw bytes into the IKeyData the card objects take, using the AES ECB crypto of the
     * same modules the card runs on.
     */
    static IKeyData key(CustomModules modules, byte[] key) {
        return modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB).getKeyInfo(key);
    }

    /**
     * A level 3 simulator with KEY at 0x4004 and 0x4008. The tests authenticate with 0x4004 before
     * touching blocks 8 to 10 and with 0x4008 before blocks 16 to 18. Block 16 is refused under
     * 0x4004.
     */
    static PlusCardSim sl3Card() {
        PlusCardSim sim = new PlusCardSim(false, false, 3);
        sim.keys.put(0x4004, KEY.clone());
        sim.keys.put(0x4008, KEY.clone());
        return sim;
    }

    /**
     * Only RuntimeException is caught. The AssertionError from fail() therefore escapes when
     * nothing is thrown, and a wrong exception type fails with that exception's text.
     */
    static void assertFails(Class<? extends RuntimeException> type, Runnable action) {
        try {
            action.run();
            fail("expected " + type.getSimpleName());
        } catch (RuntimeException e) {
            assertTrue(e.toString(), type.isInstance(e));
        }
    }

    @Test
    public void personalisesInSL0AndCommitsToSL3() throws Exception {
        PlusCardSim sim = new PlusCardSim(false, false, 0);
        CustomModules modules = SimModules.over(sim);
        PlusSL0Card card = new PlusSL0Card(modules);
        assertEquals(IPlus.SecurityLevel.SL0, card.detectSecurityLevel());
        byte[] data = PlusCardSim.hex("0102030405060708090A0B0C0D0E0F10");

        // Personalisation writes keys by number and data by block. 0x4002 later authenticates the
        // read of block 5.
        assertTrue(card.writePerso(0x4002, KEY));
        assertTrue(card.writePerso(5, data));
        assertTrue(card.writePerso(0x9000, KEY));
        // Without the card configuration and level 3 switch keys the card refuses to commit.
        assertFails(NxpNfcLibException.class, card::commitPerso);
        assertTrue(card.writePerso(0x9001, KEY));
        assertTrue(card.writePerso(0x9003, KEY));
        // The card refuses a write to this key number during personalisation.
        assertFails(NxpNfcLibException.class, () -> card.writePerso(0x5000, data));
        card.commitPerso();

        assertEquals(IPlus.SecurityLevel.SL3, card.detectSecurityLevel());
        PlusSL3Card sl3 = new PlusSL3Card(modules);
        // Authenticates with the key written during personalisation and reads back the data stored
        // in block 5 before the commit.
        sl3.authenticateFirst(0x4002, key(modules, KEY), null);
        assertArrayEquals(data, sl3.read(ReadMode.Encrypted_ResponseMACed_CommandMACed, 5));
    }

    @Test
    public void authenticatesAndReadsAndWritesInMacAndEncryptedModes() throws Exception {
        PlusCardSim sim = sl3Card();
        CustomModules modules = SimModules.over(sim);
        IPlusSL3 card = new PlusSL3Card(modules);
        card.authenticateFirst(0x4004, key(modules, KEY), null);
        byte[] first = PlusCardSim.hex("A1A2A3A4A5A6A7A8A9AAABACADAEAFB0");
        // A two-byte payload. The simulator stores it padded with zeros to one 16-byte block.
        byte[] second = PlusCardSim.hex("CAFE");

        card.write(WriteMode.Encrypted_ResponseMACed, 8, first);
        card.write(WriteMode.Plain_ResponseNonMACed, 9, second);
        assertArrayEquals(first, sim.blocks[8]);
        assertArrayEquals(Arrays.copyOf(second, 16), sim.blocks[9]);
        assertArrayEquals(first, card.read(ReadMode.Encrypted_ResponseMACed_CommandMACed, 8));
        assertArrayEquals(sim.blocks[9], card.read(ReadMode.Plain_ResponseMACed_CommandNonMACed, 9));
        // Reading 2 blocks from 8 returns block 8 followed by block 9.
        assertArrayEquals(PlusCardSim.cat(first, sim.blocks[9]),
                card.multiBlockRead(ReadMode.Encrypted_ResponseMACed_CommandMACed, 8, 2));
        // Writes the 32 bytes across blocks 9 and 10, so both end up holding first.
        card.multiBlockWrite(WriteMode.Encrypted_ResponseNonMACed, 9, 2, PlusCardSim.cat(first, first));
        assertArrayEquals(first, sim.blocks[10]);
        assertArrayEquals(first, card.read(ReadMode.Encrypted_ResponseNonMACed_CommandNonMACed, 9));
    }

    @Test
    public void computesValueBlocks() throws Exception {
        PlusCardSim sim = sl3Card();
        CustomModules modules = SimModules.over(sim);
        IPlusSL3 card = new PlusSL3Card(modules);
        card.authenticateFirst(0x4008, key(modules, KEY), null);

        // Block 16 starts at 100, increment adds 25 in the card's buffer, and transfer stores 125
        // back into 16.
        card.writeValue(WriteMode.Encrypted_ResponseMACed, 16, 100, (byte) 16);
        card.increment(true, 16, 25);
        card.transfer(true, 16);
        assertEquals(125, card.readValue(ReadMode.Plain_ResponseMACed_CommandMACed, 16).getDataValue());
        // 125 + 7 = 132 goes into block 17, then 132 - 32 = 100 goes into block 18.
        card.incrementTransfer(true, 16, 7, 17);
        card.decrementTransfer(false, 17, 32, 18);
        assertEquals(Integer.valueOf(132), sim.value(17));
        assertEquals(Integer.valueOf(100), sim.value(18));
        // The decrement only changes the buffer. restore then loads 132 from block 17 and transfer
        // writes that into 18, so block 16 keeps 125.
        card.decrement(false, 16, 5);
        card.restore(true, 17);
        card.transfer(false, 18);
        assertEquals(132, card.readValue(ReadMode.Encrypted_ResponseMACed_CommandMACed, 18).getDataValue());
        assertEquals(Integer.valueOf(125), sim.value(16));
    }

    @Test
    public void refusesWrongKeyBadMacsAndInvalidBlocks() throws Exception {
        PlusCardSim sim = sl3Card();
        Tamper tamper = new Tamper(sim);
        CustomModules modules = SimModules.over(tamper);
        PlusSL3Card card = new PlusSL3Card(modules);
        IKeyData good = key(modules, KEY);

        // A wrong key and a key number the simulator does not hold must both fail before a session
        // exists.
        assertFails(NxpNfcLibException.class, () -> card.authenticateFirst(0x4004, key(modules, new byte[16]), null));
        assertFails(NxpNfcLibException.class, () -> card.authenticateFirst(0x4100, good, null));
        card.authenticateFirst(0x4004, good, null);
        // A command MAC changed on the way: the card answers MAC error and keeps the block.
        tamper.command = true;
        assertFails(NxpNfcLibException.class, () -> card.write(WriteMode.Plain_ResponseMACed, 8, new byte[16]));
        // A response MAC changed on the way: the reader refuses the data.
        tamper.response = true;
        assertFails(SecurityException.class, () -> card.read(ReadMode.Plain_ResponseMACed_CommandMACed, 8));
        // A new authentication precedes the next read. Block 8 still holds zeros because the
        // tampered write was not stored.
        card.authenticateFirst(0x4004, good, null);
        assertArrayEquals(new byte[16], card.read(ReadMode.Plain_ResponseMACed_CommandMACed, 8));
        // Block 200 is outside the card, and block 16 is not covered by the 0x4004 session.
        assertFails(NxpNfcLibException.class, () -> card.read(ReadMode.Plain_ResponseMACed_CommandMACed, 200));
        assertFails(NxpNfcLibException.class, () -> card.read(ReadMode.Plain_ResponseMACed_CommandMACed, 16));
        // Four blocks are requested but only 16 bytes are given, which the library rejects as
        // misuse rather than sending.
        assertFails(UsageException.class,
                () -> card.multiBlockWrite(WriteMode.Plain_ResponseMACed, 8, 4, new byte[16]));
        assertEquals(2048, card.getTotalMemory());
    }

    /** Sits between reader and card and flips the last byte of the next command or answer. */
    static final class Tamper implements IReader {
        final PlusCardSim sim;
        /**
         * One-shot switches. Each is cleared after it has corrupted a single frame.
         */
        boolean command, response;

        Tamper(PlusCardSim sim) {
            this.sim = sim;
        }

        @Override public byte[] transceive(byte[] frame) {
            if (command) {
                // The frame is cloned so the caller's array stays unchanged when the last byte is
                // flipped.
                frame = frame.clone();
                frame[frame.length - 1] ^= 1;
                command = false;
            }
            byte[] answer = sim.transceive(frame);
            if (response) {
                // The answer's last byte is flipped after the simulator has already processed the
                // command.
                answer[answer.length - 1] ^= 1;
                response = false;
            }
            return answer;
        }

        @Override public void connect() {
            sim.connect();
        }

        @Override public void close() {
            sim.close();
        }

        @Override public boolean isConnected() {
            return sim.isConnected();
        }

        @Override public long getTimeout() {
            return sim.getTimeout();
        }

        @Override public void setTimeout(long timeout) {
        }

        @Override public ProtocolDetails getProtocolDetails() {
            return sim.getProtocolDetails();
        }
    }
}

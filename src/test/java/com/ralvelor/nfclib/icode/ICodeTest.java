/*
 * Exercises the ICODE card objects from ICodeFactory against ICodeTagSim. Each check looks at what
 * a call returns and at what it leaves in the simulated tag's fields (uid, mem, passwords,
 * signature). Every test gets its card through over(), which puts in a fresh simulated tag, so
 * tests share only the factory and no tag state. Refusals are checked in two ways. A tag that
 * answers with an error surfaces as PICCException, and expect() matches its message. A tag that
 * stays silent shows up as InvalidResponseLengthException.
 */
package com.ralvelor.nfclib.icode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.SimModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.ndef.NdefRecordWrapper;
import com.ralvelor.nfclib.sim.SimType2Tag;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * ICODE cards built as ICodeFactory builds them past the licence check, over a simulated tag.
 */
@RunWith(RobolectricTestRunner.class)
public class ICodeTest {

    /**
     * Passed with a mask length of 0, so inventory commands select on no UID bits.
     */
    private static final byte[] NO_MASK = new byte[0];

    private final ICodeFactory factory = ICodeTagSim.factory();

    /**
     * Set by over(); after a second over() it names the newest tag, while cards built earlier
     * still talk to the previous one.
     */
    private ICodeTagSim sim;

    /**
     * Replaces sim before wrapping it, so a test builds its card through this call first and reads
     * sim afterwards.
     */
    private CustomModules over(CardType type) {
        sim = ICodeTagSim.of(type);
        return SimModules.over(sim);
    }

    /**
     * Requires a PICCException whose message contains text; the message is also the assertion
     * message, so a mismatch shows what the tag reported.
     */
    private static void expect(String text, ThrowingRunnable call) {
        PICCException e = assertThrows(PICCException.class, call);
        assertTrue(e.getMessage(), e.getMessage().contains(text));
    }

    /** The XOR password of SET PASSWORD, ENABLE PRIVACY and DESTROY, from a fresh tag random. */
    private static byte[] xor(ICodeRandom card, byte[] password) {
        // Each call fetches a new random, so the result must go into the very next password
        // command; the random is joined to itself by append before the XOR.
        byte[] random = card.getRandomNumber();
        return CustomModules.getUtility().xor(CustomModules.getUtility().append(random, random), password);
    }

    @Test
    public void typeComesFromUid() {
        for (CardType type : new CardType[]{CardType.ICodeSLI, CardType.ICodeSLIS, CardType.ICodeSLIL,
                CardType.ICodeSLIX, CardType.ICodeSLIXS, CardType.ICodeSLIXL, CardType.ICodeSLIX2, CardType.ICodeDNA}) {
            CustomModules modules = over(type);
            // Both checks read only the protocol details and UID that the sim reports.
            assertTrue(ICodeFactory.isICODE(sim.getProtocolDetails()));
            assertEquals(type, factory.getICodeType(modules));
        }
        // A changed UID byte 5 makes getICodeType answer UnknownCard, and a changed byte 6 makes
        // isICODE false; both act on the tag of the loop's last round.
        sim.uid[5] = 0x05;
        assertEquals(CardType.UnknownCard, factory.getICodeType(SimModules.over(sim)));
        sim.uid[6] = 0x07;
        assertFalse(ICodeFactory.isICODE(sim.getProtocolDetails()));
    }

    @Test
    public void blocksAreReadWrittenAndLocked() {
        IICodeSLIX card = factory.getICodeSLIX(over(CardType.ICodeSLIX));
        IICode.CardDetails details = card.getCardDetails();
        assertEquals("SL2S2002", details.deliveryType);
        // 112 bytes of user memory at 4 bytes per block give blocks 0 to 27, which is why block 28
        // is refused below.
        assertEquals(Integer.valueOf(112), details.userMemory);
        // Bytes 1 to 8 of the system info carry the eight-byte UID.
        assertArrayEquals(sim.uid, Arrays.copyOfRange(details.cardSystemInfo, 1, 9));
        assertTrue(card.isNXP());

        card.writeSingleBlock((byte) 0, (byte) 3, new byte[]{1, 2, 3, 4});
        card.writeSingleBlock((byte) 0, (byte) 4, new byte[]{5, 6, 7, 8});
        assertArrayEquals(new byte[]{1, 2, 3, 4}, card.readSingleBlock((byte) 0, (byte) 3));
        // Blocks 2, 3 and 4 sit at offsets 8 to 19 of sim.mem, so a count of 3 from block 2 yields
        // those 12 bytes.
        assertArrayEquals(Arrays.copyOfRange(sim.mem, 8, 20), card.readMultipleBlocks((byte) 0, 2, 3));
        card.lockBlock((byte) 0, (byte) 3);
        // One status byte per block, nonzero only for block 3, the one just locked.
        assertArrayEquals(new byte[]{0, 1, 0}, card.getMultipleBlockSecurityStatus((byte) 0, 2, 3));
        // with the option flag the block security status comes first
        assertArrayEquals(new byte[]{1, 1, 2, 3, 4}, card.readSingleBlock((byte) 0x40, (byte) 3));

        expect("locked and its content", () -> card.writeSingleBlock((byte) 0, (byte) 3, new byte[4]));
        expect("already locked", () -> card.lockBlock((byte) 0, (byte) 3));
        // Block 28 lies just past the 112-byte user memory.
        expect("not available", () -> card.readSingleBlock((byte) 0, (byte) 28));
        expect("not available", () -> card.writeSingleBlock((byte) 0, (byte) 28, new byte[4]));
        // None of the refused writes reached the tag: block 3 still holds its first content at
        // offsets 12 to 15.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOfRange(sim.mem, 12, 16));
    }

    @Test
    public void inventoryQuietSelectAndReset() {
        IICodeSLI card = factory.getICodeSLI(over(CardType.ICodeSLI));
        // The inventory answer is the DSFID byte followed by the UID, 9 bytes in all.
        assertArrayEquals(ICodeTagSim.cat(new byte[]{sim.dsfid}, sim.uid), card.inventory((byte) 0, (byte) 0, (byte) 0, NO_MASK));
        // a mask over the low UID bits is answered only when it matches
        assertEquals(9, card.inventory((byte) 0, (byte) 0, (byte) 16, Arrays.copyOf(sim.uid, 2)).length);
        // Flipping the top bit of the first UID byte makes the 16-bit mask miss; the tag stays
        // silent, which the library reports as a wrong response length.
        byte[] other = {(byte) (sim.uid[0] ^ 0x80), sim.uid[1]};
        assertThrows(InvalidResponseLengthException.class, () -> card.inventory((byte) 0, (byte) 0, (byte) 16, other));

        // After stayQuiet the tag ignores inventory but still answers the block read.
        card.stayQuiet((byte) 0);
        assertThrows(InvalidResponseLengthException.class, () -> card.inventory((byte) 0, (byte) 0, (byte) 0, NO_MASK));
        assertEquals(4, card.readSingleBlock((byte) 0, (byte) 0).length);
        // The select state is checked through the sim's selected flag; resetToReady also ends the
        // quiet state, as the last inventory answers again.
        card.select((byte) 0);
        assertTrue(sim.selected);
        card.resetToReady((byte) 0);
        assertFalse(sim.selected);
        assertEquals(9, card.inventory((byte) 0, (byte) 0, (byte) 0, NO_MASK).length);
    }

    @Test
    public void inventoryReadsAskForTheBlockCountMinusOne() {
        IICodeSLI sli = factory.getICodeSLI(over(CardType.ICodeSLI));
        // First block 2 and count 3 give three four-byte blocks; per the test name the frame
        // carries the count minus one.
        assertEquals(12, sli.fastInventoryRead((byte) 0, (byte) 0, (byte) 0, NO_MASK, (byte) 2, (byte) 3).length);
        IICodeSLIX slix = factory.getICodeSLIX(over(CardType.ICodeSLIX));
        assertEquals(12, slix.inventoryRead((byte) 0, (byte) 0, (byte) 0, NO_MASK, (byte) 2, (byte) 3).length);
        assertEquals(12, slix.fastInventoryRead((byte) 0, (byte) 0, (byte) 0, NO_MASK, (byte) 2, (byte) 3).length);
        IICodeSLIX2 slix2 = factory.getICodeSLIX2(over(CardType.ICodeSLIX2));
        assertEquals(12, slix2.inventoryRead((byte) 0x04, (byte) 0, false, (byte) 0, NO_MASK, (byte) 2, (byte) 3).length);
        assertEquals(12, slix2.fastInventoryRead((byte) 0, (byte) 0, (byte) 0, NO_MASK, (byte) 2, (byte) 3).length);
    }

    @Test
    public void afiDsfidAndEas() {
        IICodeSLIX card = factory.getICodeSLIX(over(CardType.ICodeSLIX));
        card.writeAFI((byte) 0, (byte) 0x42);
        card.writeDSFID((byte) 0, (byte) 0x17);
        // Byte 9 of the system info is the DSFID and byte 10 the AFI, after the UID at bytes 1 to
        // 8.
        byte[] info = card.getSystemInfo((byte) 0);
        assertEquals(0x17, info[9]);
        assertEquals(0x42, info[10]);
        // With flag 0x10 the inventory carries an AFI, and the tag answers only when it equals the
        // one written: 0x42 answers, 0x41 leaves it silent.
        assertEquals(9, card.inventory((byte) 0x10, (byte) 0x42, (byte) 0, NO_MASK).length);
        assertThrows(InvalidResponseLengthException.class, () -> card.inventory((byte) 0x10, (byte) 0x41, (byte) 0, NO_MASK));
        // After both locks the writes fail with a tag error, and a second lockAFI reports the lock
        // as already set.
        card.lockAFI((byte) 0);
        card.lockDSFID((byte) 0);
        expect("locked", () -> card.writeAFI((byte) 0, (byte) 1));
        expect("locked", () -> card.writeDSFID((byte) 0, (byte) 1));
        expect("already locked", () -> card.lockAFI((byte) 0));

        card.setEAS((byte) 0);
        // An armed EAS makes easAlarm return the sim's EAS sequence; after resetEAS the alarm gets
        // no answer.
        assertArrayEquals(sim.easSequence, card.easAlarm());
        card.resetEAS();
        assertThrows(InvalidResponseLengthException.class, card::easAlarm);
        // The EAS is locked while reset, so setEAS is refused afterwards.
        card.lockEAS();
        expect("locked", () -> card.setEAS((byte) 0));
    }

    @Test
    public void passwordsPrivacyAndDestroy() {
        IICodeSLIX2 card = factory.getICodeSLIX2(over(CardType.ICodeSLIX2));
        byte[] password = {0x0F, 0x1E, 0x2D, 0x3C};
        // WRITE PASSWORD before any SET PASSWORD fails with an error message containing Unknown.
        expect("Unknown", () -> card.writePasswordEASAFI(password));
        // The tag's current EAS/AFI password, XORed with a fresh random, is what lets
        // writePasswordEASAFI through.
        card.setPasswordEASAFI(xor(card, new byte[4]));
        card.writePasswordEASAFI(password);
        // Once the password is locked, further writes fail, and the sim keeps the written password
        // under 0x10.
        card.lockPasswordEASAFI();
        expect("Unknown", () -> card.writePasswordEASAFI(new byte[4]));
        assertArrayEquals(password, sim.passwords.get(0x10));

        // Passwords 0x04 and 0x08 are given the same value, so both enablePrivacy and destroy
        // below accept it.
        sim.passwords.put(0x04, password);
        sim.passwords.put(0x08, password);
        // A wrong password is met with silence, not an error code.
        assertThrows(InvalidResponseLengthException.class, () -> card.enablePrivacy(xor(card, new byte[4])));
        card.enablePrivacy(xor(card, password));
        // In privacy mode the tag answers no block read until setPasswordPrivacy is sent with the
        // privacy password.
        assertThrows(InvalidResponseLengthException.class, () -> card.readSingleBlock((byte) 0, (byte) 0));
        card.setPasswordPrivacy(xor(card, password));
        assertEquals(4, card.readSingleBlock((byte) 0, (byte) 0).length);

        assertThrows(InvalidResponseLengthException.class, () -> card.destroy(xor(card, new byte[4])));
        card.destroy(xor(card, password));
        // After destroy the tag answers nothing, not even the random number request.
        assertThrows(InvalidResponseLengthException.class, card::getRandomNumber);
    }

    @Test
    public void countersOfSlix2AndDna() {
        IICodeSLIX2 slix2 = factory.getICodeSLIX2(over(CardType.ICodeSLIX2));
        // Block 79 starts at offset 316. The counter reads as the little-endian value of bytes 0
        // to 2, here FF FF 00 = 0xFFFF, while byte 3 stays apart.
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x00, 0x01}, 0, sim.mem, 79 * 4, 4);
        assertEquals(0xFFFF, slix2.readCounter());
        // Adding 2 gives 0x10001, stored as 01 00 01 with byte 3 still 01.
        slix2.incrementCounter(2);
        assertArrayEquals(new byte[]{1, 0, 1, 1}, Arrays.copyOfRange(sim.mem, 316, 320));
        assertEquals(0x10001, slix2.readCounter());

        IICodeDNA dna = factory.getICodeDNA(over(CardType.ICodeDNA));
        // The DNA counter is block 63 at offset 252; enableCounterProtection sets its byte 3 to 1,
        // and disableCounterProtection clears it again without touching the count of 5.
        dna.enableCounterProtection();
        dna.incrementCounter(5);
        assertArrayEquals(new byte[]{5, 0, 0, 1}, Arrays.copyOfRange(sim.mem, 252, 256));
        dna.disableCounterProtection();
        assertEquals(5, dna.readCounter());
        assertEquals(0, sim.mem[255]);
    }

    @Test
    public void originalitySignature() {
        for (CardType type : new CardType[]{CardType.ICodeSLIX2, CardType.ICodeDNA}) {
            sim = ICodeTagSim.of(type);
            // The sim signs its own UID, so flipping one signature bit afterwards must fail the
            // check.
            sim.signUid();
            // the built-in key, a point of the curve, stands for the test key
            CustomModules modules = SimModules.withTestKey(sim, SimType2Tag.originalityKeyHex());
            // The DNA object is checked through IICodeSLIX2, which the cast requires it to
            // implement.
            IICodeSLIX2 card = type == CardType.ICodeDNA ? (IICodeSLIX2) factory.getICodeDNA(modules) : factory.getICodeSLIX2(modules);
            assertTrue(card.doOriginalityCheck());
            sim.signature[3] ^= 0x01;
            assertFalse(card.doOriginalityCheck());
        }
    }

    @Test
    public void dnaTagAuthenticationAndBuffer() {
        IICodeDNA dna = factory.getICodeDNA(over(CardType.ICodeDNA));
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (0x31 * i);
        }
        sim.aesKeys[1] = key;
        dna.authenticateTAM((byte) 0, aes(key), (byte) 1);
        dna.authenticateMAM((byte) 0, aes(key), (byte) 1);
        // The right key under key number 2, or number 1 with a key the sim does not hold, ends in
        // SecurityException.
        assertThrows(SecurityException.class, () -> dna.authenticateTAM((byte) 0, aes(key), (byte) 2));
        assertThrows(SecurityException.class, () -> dna.authenticateMAM((byte) 0, aes(new byte[16]), (byte) 1));

        // The buffer read back is decrypted with key 1, and its first two bytes are compared with
        // a fixed pair.
        dna.challenge((byte) 0, (byte) 1);
        byte[] plain = dna.readBuffer((byte) 0, aes(key), (byte) 1);
        assertArrayEquals(new byte[]{(byte) 0x96, (byte) 0xC5}, Arrays.copyOf(plain, 2));
    }

    /**
     * Wraps raw key bytes as an AES SecretKeySpec in the KeyData that the DNA authentication calls
     * take.
     */
    private static KeyData aes(byte[] key) {
        KeyData data = new KeyData();
        data.setKey(new SecretKeySpec(key, "AES"));
        return data;
    }

    @Test
    public void ndefOnType5() {
        IICodeSLIX card = factory.getICodeSLIX(over(CardType.ICodeSLIX));
        NdefMessageWrapper message = new NdefMessageWrapper(NdefRecordWrapper.createUri("https://example.com/t/42"));
        // isT5T is false on a fresh tag, and writeNDEF refuses the tag until formatT5T has run.
        assertFalse(card.isT5T());
        assertThrows(UsageException.class, () -> card.writeNDEF(message));
        card.formatT5T();
        // formatT5T writes the capability container into block 0; its third byte, 14, times 8 is
        // the 112 bytes of user memory.
        assertArrayEquals(new byte[]{(byte) 0xE1, 0x40, 14, 0x01}, Arrays.copyOf(sim.mem, 4));
        card.writeNDEF(message);
        assertEquals(message, card.readNDEF());
        // A 100-byte payload with its 15-character type and record header comes to at least 118
        // bytes, more than the 108 left after the 4-byte container.
        NdefMessageWrapper tooLong = new NdefMessageWrapper(NdefRecordWrapper.createMime("application/x-t", new byte[100]));
        assertThrows(UsageException.class, () -> card.writeNDEF(tooLong));

        // from 255 bytes on the TLV takes the three-byte length
        IICodeSLIX2 slix2 = factory.getICodeSLIX2(over(CardType.ICodeSLIX2));
        slix2.formatT5T();
        NdefMessageWrapper big = new NdefMessageWrapper(NdefRecordWrapper.createMime("application/x-t", new byte[280]));
        // The expected length comes from the encoded message, so the check follows whatever the
        // record encoding adds.
        int length = big.toByteArray().length;
        slix2.writeNDEF(big);
        // The NDEF TLV starts at offset 4, right after the container: tag 03, marker FF, then the
        // length high byte first.
        assertArrayEquals(new byte[]{0x03, (byte) 0xFF, (byte) (length >> 8), (byte) length}, Arrays.copyOfRange(sim.mem, 4, 8));
        assertEquals(big, slix2.readNDEF());
    }
}

/*
 * Runs each Ultralight class against its own SimType2Tag, which SimModules.over wraps so that
 * every command goes to an in-memory tag that either answers or NAKs the way a card would. The
 * assertions check two things: what the library returns, and, through tag.page, tag.uid and
 * tag.version, what the simulated tag now holds. A command the tag refuses surfaces as
 * NxpNfcLibException, which assertNak expects. Argument checks made in the library throw
 * IllegalArgumentException or InvalidArgumentException before anything reaches the tag. No state
 * is shared between tests.
 */
package com.ralvelor.nfclib.ultralight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.SimModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.ndef.NdefRecordWrapper;
import com.ralvelor.nfclib.sim.SimType2Tag;
import com.ralvelor.nfclib.sim.SimType2Tag.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * MIFARE Ultralight, Ultralight C, EV1 and Nano, their NDEF and originality,
 * each card built as UltralightFactory builds it past the licence check, over a simulated tag.
 */
@RunWith(RobolectricTestRunner.class)
public class UltralightTest {

    /**
     * One four-byte page, the unit that WRITE stores.
     */
    private static final byte[] DATA = {1, 2, 3, 4};

    /**
     * Wraps the string's bytes as a DESede key. The 16 ASCII characters used here give a 16-byte
     * key.
     */
    private static KeyData key(String key) {
        KeyData keyData = new KeyData();
        keyData.setKey(new SecretKeySpec(key.getBytes(), "DESede"));
        return keyData;
    }

    /**
     * Passes only when the command throws NxpNfcLibException. The AssertionError from fail is not
     * caught here, so a command that completes fails the test.
     */
    private static void assertNak(Runnable command) {
        try {
            command.run();
            fail("the tag accepted the command");
        } catch (NxpNfcLibException expected) {
            // the simulated tag answered NAK
        }
    }

    @Test
    public void detectsTheUltralightType() {
        UltralightFactory factory = new UltralightFactory();
        // The factory tells the types apart by the simulated tag's answers alone. The NTAG213
        // answers as a Type 2 tag but matches no Ultralight type, so it comes back as UnknownCard.
        assertEquals(CardType.Ultralight, factory.getUltralightType(SimModules.over(new SimType2Tag(Type.ULTRALIGHT))));
        assertEquals(CardType.UltralightC, factory.getUltralightType(SimModules.over(new SimType2Tag(Type.ULTRALIGHT_C))));
        assertEquals(CardType.UltralightEV1_21, factory.getUltralightType(SimModules.over(new SimType2Tag(Type.UL_EV1_21))));
        assertEquals(CardType.UltralightNano_40, factory.getUltralightType(SimModules.over(new SimType2Tag(Type.NANO_40))));
        assertEquals(CardType.UnknownCard, factory.getUltralightType(SimModules.over(new SimType2Tag(Type.NTAG213))));

        // the 50 pF "H" type differs in byte 3 of GET_VERSION only
        SimType2Tag tag = new SimType2Tag(Type.UL_EV1_11);
        // Edits in place the array the simulated tag answers with, so the same modules see the
        // change on the next detection.
        tag.version[3] = 0x02;
        CustomModules modules = SimModules.over(tag);
        assertEquals(CardType.UltralightEV1_11, factory.getUltralightType(modules));
        UltralightEV1 ev1 = new UltralightEV1(modules);
        assertEquals("MF0ULH11", ev1.getDeliveryType());
        assertEquals(80, ev1.getTotalMemory());
        // The constructor reads the version again, so a byte 6 that the class has no layout for
        // makes construction throw.
        tag.version[6] = 0x13;
        try {
            new UltralightEV1(modules);
            fail("unknown version accepted");
        } catch (NxpNfcLibException expected) {
            // no EV1 layout for this version
        }
    }

    @Test
    public void ultralightPagesAndLocks() {
        SimType2Tag tag = new SimType2Tag(Type.ULTRALIGHT);
        final Ultralight ul = new Ultralight(SimModules.over(tag));
        ul.write(5, DATA);
        // READ answers more than the one page asked for, so only the first four bytes are
        // compared.
        assertArrayEquals(DATA, Arrays.copyOf(ul.read(5), 4));
        assertArrayEquals(tag.uid, ul.getManufacturerUID());
        // 16 pages of 4 bytes each give 64 bytes.
        assertEquals(64, ul.readAll().length);

        // Once the lock bit is set, the tag NAKs writes to page 5 and the page keeps its data, as
        // the next two asserts show.
        ul.lockPage(5);
        assertTrue(ul.isPageLocked(5));
        assertFalse(ul.isPageLocked(6));
        assertNak(() -> ul.write(5, new byte[4]));
        assertArrayEquals(DATA, Arrays.copyOf(ul.read(5), 4));
        try {
            // The highest page is 15, so page 16 is rejected by the library.
            ul.write(16, DATA);
            fail("write past the last page");
        } catch (IllegalArgumentException expected) {
            // refused before anything is sent
        }
        try {
            ul.lockPage(1);
            fail("page 1 has no lock bit");
        } catch (IllegalArgumentException expected) {
            // The refused lockPage(1) left the lock byte exactly as lockPage(5) set it, 0x20, so a
            // bad page number changes nothing on the tag.
            assertEquals(0x20, tag.page(0, 2)[2]); // page 5's lock bit, no block-locking bit
        }
    }

    @Test
    public void ndefWrittenThenReadBack() {
        Ultralight ul = new Ultralight(SimModules.over(new SimType2Tag(Type.ULTRALIGHT)));
        // A fresh tag reads as not T2T until formatT2T writes its header, and the NDEF calls below
        // rely on that header.
        assertFalse(ul.isT2T());
        ul.formatT2T();
        assertTrue(ul.isT2T());
        NdefMessageWrapper uri = new NdefMessageWrapper(NdefRecordWrapper.createUri("https://example.com/t/42"));
        ul.writeNDEF(uri);
        // The message is parsed back from the tag pages and compares equal to the one written.
        assertEquals(uri, ul.readNDEF());

        // 46 bytes fill the 48-byte user memory with the TLV header and leave no room for 0xFE
        NdefMessageWrapper full = new NdefMessageWrapper(NdefRecordWrapper.createMime("a/b", new byte[40]));
        // User pages 4 to 15 hold 48 bytes, and the TLV type and length bytes take 2 of them, so
        // 46 + 2 = 48 leaves no byte for the terminator.
        assertEquals(46, full.toByteArray().length);
        ul.writeNDEF(full);
        assertEquals(full, ul.readNDEF());
        try {
            // A 41-byte payload makes a 47-byte message, 49 bytes with the TLV header, which is
            // more than the 48 bytes available.
            ul.writeNDEF(new NdefMessageWrapper(NdefRecordWrapper.createMime("a/b", new byte[41])));
            fail("message larger than the user memory");
        } catch (InvalidArgumentException expected) {
            // 47 bytes do not fit
        }
    }

    @Test
    public void ultralightCAuthenticationKeysAndCounter() {
        final UltralightC ulc = new UltralightC(SimModules.over(new SimType2Tag(Type.ULTRALIGHT_C)));
        // A fresh simulated Ultralight C accepts this key. Authenticating first is what lets the
        // key and the access configuration be written.
        ulc.authenticate(key("BREAKMEIFYOUCAN!"));
        ulc.program3DESkey("0123456789ABCDEF".getBytes());
        ulc.configurationMemoryAccess(0x10, (byte) 0); // pages from 10h: read and write need the key

        // After close the tag no longer counts the earlier authentication. The protected read then
        // NAKs, and the replaced key is refused.
        ulc.getReader().close();
        assertNak(() -> ulc.read(0x10));
        assertNak(() -> ulc.authenticate(key("BREAKMEIFYOUCAN!")));
        // The newly programmed key authenticates and opens the pages from 10h again.
        ulc.authenticate(key("0123456789ABCDEF"));
        ulc.write(0x10, DATA);
        assertArrayEquals(DATA, Arrays.copyOf(ulc.read(0x10), 4));

        // One lock bit covers a block of four pages here, so locking 14h also locks 17h while 18h
        // stays writable.
        ulc.lockPage(0x14);
        assertTrue(ulc.isPageLocked(0x17));
        assertFalse(ulc.isPageLocked(0x18));
        assertNak(() -> ulc.write(0x15, DATA));

        // 5 + 15 = 20. An increment of 15 is the largest the library sends.
        ulc.counterIncrement(5);
        ulc.counterIncrement(15);
        assertEquals(20, ulc.counterRead());
        try {
            ulc.counterIncrement(16);
            fail("increment above 15");
        } catch (IllegalArgumentException expected) {
            // refused before anything is sent
        }
    }

    @Test
    public void ev1CountersLocksAndPassword() {
        SimType2Tag tag = new SimType2Tag(Type.UL_EV1_21);
        final UltralightEV1 ev1 = new UltralightEV1(SimModules.over(tag));
        assertEquals("MF0UL21", ev1.getDeliveryType());
        assertEquals(128, ev1.getUserMemory());
        // The EV1 counter holds 24 bits: 0x010203 + 1 = 0x010204, and counter 0 stays untouched.
        ev1.counterIncrement(1, 0x010203);
        ev1.counterIncrement(1, 1);
        assertEquals(0x010204, ev1.counterRead(1));
        assertEquals(0, ev1.counterRead(0));
        // Both increments completed, so counter 1 reports no tearing event.
        assertFalse(ev1.checkTearingEvent(1));
        try {
            ev1.counterRead(3);
            fail("counter 3 does not exist");
        } catch (IllegalArgumentException expected) {
            // refused before anything is sent
        }
        // The next answer comes back empty. counterRead checks the length and throws instead of
        // reading counter bytes that are not there.
        tag.cutNextAnswer(0);
        try {
            ev1.counterRead(0);
            fail("empty answer taken for a counter");
        } catch (InvalidResponseLengthException expected) {
            // no counter bytes
        }

        // On this type one lock bit covers a pair of pages, so locking 20 also locks 21 but leaves
        // 22 open.
        ev1.lockPage(20);
        assertTrue(ev1.isPageLocked(21));
        assertFalse(ev1.isPageLocked(22));
        assertNak(() -> ev1.write(20, DATA));

        byte[] pwd = {0x11, 0x22, 0x33, 0x44};
        byte[] pack = {0x55, 0x66};
        // PWD and PACK are written before protection is enabled. authenticatePwd returns the PACK
        // the tag answers with.
        ev1.programPwd(pwd);
        ev1.programPack(pack);
        assertArrayEquals(pack, ev1.authenticatePwd(pwd));
        // With true, reads from page 4 on also need the password, which the NAK on read(4) after
        // close confirms.
        ev1.enablePasswordProtection(true, 4);
        ev1.getReader().close();
        assertNak(() -> ev1.read(4));
        // A wrong password NAKs. The right one then opens the protected pages again.
        assertNak(() -> ev1.authenticatePwd(new byte[] {9, 9, 9, 9}));
        assertArrayEquals(pack, ev1.authenticatePwd(pwd));
        // FAST_READ covers both end pages: pages 4 to 6 are 3 × 4 = 12 bytes.
        assertEquals(12, ev1.fastRead(4, 6).length);
    }

    @Test
    public void ev1ReadOnlyLocksEveryPageAndUnprotectingKeepsTheLimit() {
        SimType2Tag tag = new SimType2Tag(Type.UL_EV1_21);
        final UltralightEV1 ev1 = new UltralightEV1(SimModules.over(tag));
        // 0x85 is 0x80, the PROT bit, combined with 0x05, the AUTHLIM value.
        ev1.write(38, new byte[] {(byte) 0x85, 0, 0, 0}); // ACCESS: PROT and AUTHLIM 5
        ev1.enablePasswordProtection(false, 0xFF);
        // Disabling protection cleared only PROT: 0x85 became 0x05, and the limit of 5 stays.
        assertEquals(0x05, tag.page(0, 38)[0]);
        // Every user page must end up locked. The loop samples pages across the memory, and each
        // write must NAK.
        ev1.makeCardReadOnly();
        for (int page : new int[] {16, 24, 32, 35}) {
            assertNak(() -> ev1.write(page, DATA));
        }
    }

    @Test
    public void originalitySignatures() {
        SimType2Tag tag = new SimType2Tag(Type.NANO_48);
        final UltralightNano nano = new UltralightNano(SimModules.over(tag));
        assertEquals(CardType.UltralightNano_48, nano.getType());
        // The simulated tag's signature verifies against the public key SimType2Tag supplies.
        assertTrue(nano.doOriginalityCheck(SimType2Tag.originalityKeyHex()));
        // the built-in key, a point of the curve, stands for the test key
        assertTrue(new UltralightNano(SimModules.withTestKey(tag, SimType2Tag.originalityKeyHex())).doOriginalityCheck());
        try {
            nano.doOriginalityCheck(new byte[32]);
            fail("a key must be 33 bytes");
        } catch (InvalidArgumentException expected) {
            // refused before reading the signature
        }

        byte[] other = new byte[32];
        Arrays.fill(other, (byte) 0x5A);
        // The new 32 bytes read back unchanged. They no longer match the UID, so the check now
        // fails.
        nano.writeSignature(other);
        assertArrayEquals(other, nano.readSignature());
        assertFalse(nano.doOriginalityCheck(SimType2Tag.originalityKeyHex()));
        // Once the signature is locked, the tag NAKs any further signature write.
        nano.lockSignature(UltralightNano.LockSignatureType.Lock);
        assertNak(() -> nano.writeSignature(new byte[32]));

        SimType2Tag ev1Tag = new SimType2Tag(Type.UL_EV1_11);
        // withTestKey makes the test key the built-in key, so the no-argument check verifies
        // against it.
        UltralightEV1 ev1 = new UltralightEV1(SimModules.withTestKey(ev1Tag, SimType2Tag.originalityKeyHex()));
        assertTrue(ev1.doOriginalityCheck());
        // The check runs over the UID the tag reports, so flipping one bit makes the stored
        // signature no longer match.
        ev1Tag.uid[6] ^= 1; // the signature is another tag's
        assertFalse(ev1.doOriginalityCheck());
    }
}

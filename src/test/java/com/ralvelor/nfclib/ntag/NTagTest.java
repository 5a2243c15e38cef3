/*
 * Tests the NTAG card classes against SimType2Tag, a simulated Type 2 tag. After each library call
 * the tests read the tag's memory directly with tag.page(sector, page). SimModules.over wraps a
 * tag in the modules the card classes take. A second card object over the same tag or modules sees
 * what the first one wrote. Each test builds new tags, so no state passes between tests. Where a
 * test closes the reader, the commands after it run without the password authentication made
 * before, which is how protected reads and writes are made to fail.
 */
package com.ralvelor.nfclib.ntag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.SimModules;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.ndef.NdefRecordWrapper;
import com.ralvelor.nfclib.sim.SimType2Tag;
import com.ralvelor.nfclib.sim.SimType2Tag.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * NTAG 203x, 210, 210u, 212, 213/215/216, 213F/216F, I2C and I2C plus, their NDEF and
 * originality, each card built as NTagFactory builds it past the licence check, over a
 * simulated tag.
 */
@RunWith(RobolectricTestRunner.class)
public class NTagTest {

    /**
     * One page holds four bytes, so read results, which cover four pages, are cut to four bytes
     * before comparing.
     */
    private static final byte[] DATA = {9, 8, 7, 6};
    /** The secp128r1 generator point: a valid key, but not the one that signed the tags. */
    private static final String OTHER_KEY =
            "04161FF7528B899B2D0C28607CA52C5B86CF5AC8395BAFEB13C02DA292DDED7A83";

    /**
     * Each call makes new modules. Card objects built from separate calls still share the tag's
     * memory.
     */
    private static CustomModules over(SimType2Tag tag) {
        return SimModules.over(tag);
    }

    /**
     * The payload is zeros of the given size, so two calls with equal sizes give equal messages,
     * which the readNDEF comparisons rely on.
     */
    private static NdefMessageWrapper mime(int size) {
        return new NdefMessageWrapper(NdefRecordWrapper.createMime("a/b", new byte[size]));
    }

    @Test
    public void detectsTheTypeFromGetVersion() {
        NTagFactory factory = new NTagFactory();
        // UL_EV1_11 is not an NTAG, so getNTagType must report UnknownCard for it.
        Object[][] cases = {
                {Type.NTAG203, CardType.NTag203X}, {Type.NTAG210, CardType.NTag210},
                {Type.NTAG210U, CardType.NTag210u}, {Type.NTAG212, CardType.NTag212},
                {Type.NTAG213, CardType.NTag213}, {Type.NTAG215, CardType.NTag215},
                {Type.NTAG216, CardType.NTag216}, {Type.NTAG213F, CardType.NTag213F},
                {Type.NTAG216F, CardType.NTag216F}, {Type.I2C_1K, CardType.NTagI2C1K},
                {Type.I2C_2K, CardType.NTagI2C2K}, {Type.I2C_PLUS_1K, CardType.NTagI2CPlus1K},
                {Type.I2C_PLUS_2K, CardType.NTagI2CPlus2K}, {Type.UL_EV1_11, CardType.UnknownCard}};
        for (Object[] c : cases) {
            assertEquals(c[0].toString(), c[1], factory.getNTagType(over(new SimType2Tag((Type) c[0]))));
        }
        SimType2Tag cut = new SimType2Tag(Type.NTAG213);
        // The next answer, to GET_VERSION, is cut to 7 bytes, one short of the full 8. Detection
        // then falls back to UnknownCard instead of throwing.
        cut.cutNextAnswer(7);
        assertEquals(CardType.UnknownCard, factory.getNTagType(over(cut)));

        // no GET_VERSION: the AUTHENTICATE and page-32 probes tell NTAG203 from the Ultralights
        assertTrue(factory.isTagNTAG203x(over(new SimType2Tag(Type.NTAG203))));
        assertFalse(factory.isTagNTAG203x(over(new SimType2Tag(Type.ULTRALIGHT_C))));
        assertFalse(factory.isTagNTAG203x(over(new SimType2Tag(Type.ULTRALIGHT))));
        // a reader that hands the NAK to AUTHENTICATE on as its one byte: page 32 decides alike
        assertTrue(factory.isTagNTAG203x(over(authNakAsByte(Type.NTAG203))));
        assertFalse(factory.isTagNTAG203x(over(authNakAsByte(Type.ULTRALIGHT))));
    }

    /**
     * A refused AUTHENTICATE (first byte 0x1A) comes back as the single byte 0 instead of an
     * exception. Every other refused command still throws.
     */
    private static SimType2Tag authNakAsByte(Type type) {
        return new SimType2Tag(type) {
            @Override
            public byte[] transceive(byte[] cmd) {
                try {
                    return super.transceive(cmd);
                } catch (NxpNfcLibException nak) {
                    if (cmd[0] == 0x1A) {
                        return new byte[] {0};
                    }
                    throw nak;
                }
            }
        };
    }

    @Test
    public void ntag213PagesLocksCounterAndVersion() {
        SimType2Tag tag = new SimType2Tag(Type.NTAG213);
        CustomModules modules = over(tag);
        NTag213215216 ntag = (NTag213215216) new NTagFactory().getNTAG213(modules);
        NTag213215216 ntag215 = new NTag213215216(modules, CardType.NTag215);
        NTag213F216F ntag213f = new NTag213F216F(modules, CardType.NTag213F);
        // All three objects share one NTAG213 tag. The factory-built one reports the tag's
        // version. The NTag215 built directly reports getEmptyBlockB. The NTag213F216F reports the
        // NTAG213F version, so its version does not come from the tag.
        assertArrayEquals(tag.version, ntag.getCardDetails().version);
        assertArrayEquals(NTag213215216.getEmptyBlockB(), ntag215.getCardDetails().version);
        assertArrayEquals(new SimType2Tag(Type.NTAG213F).version, ntag213f.getCardDetails().version);
        assertEquals("NT2H1311G0DU[F/D]", ntag.getDeliveryType());

        ntag.write(20, DATA);
        assertArrayEquals(DATA, Arrays.copyOf(ntag.read(20), 4));
        ntag.lockBlockOfPage(20);
        // Locking page 20 sets 0x04 in byte 0 of page 0x28. Its block also holds page 21 but not
        // page 22.
        assertEquals(0x04, tag.page(0, 0x28)[0]);
        // A new object over the same modules reads the lock bits from the tag, not from the
        // locking object.
        assertTrue(new NTag213215216(modules, CardType.NTag213).isBlockOfPageLocked(21));
        assertFalse(ntag.isBlockOfPageLocked(22));
        try {
            ntag.write(21, DATA);
            fail("locked page written");
        } catch (UsageException expected) {
            // refused from the lock bits
        }
        try {
            // Page 45 is one past page 44, the last page of an NTAG213.
            ntag.write(45, DATA);
            fail("write past the last page");
        } catch (InvalidArgumentException expected) {
            // refused before anything is sent
        }

        ntag.enableCounter(true);
        ntag.getReader().close();
        ntag.read(4);
        // After the new connection, the first read increments the enabled counter to 1.
        assertEquals(1, ntag.counterRead());
    }

    @Test
    public void ntag203CounterAndBlockLocksNtag210ProtectedRange() {
        NTag203x ntag203 = (NTag203x) new NTagFactory().getNTAG203x(over(new SimType2Tag(Type.NTAG203)));
        ntag203.counterIncrement(0x1234);
        ntag203.counterIncrement(2);
        // The first increment sets the value, and later ones add to it: 0x1234 + 2 = 0x1236.
        assertEquals(0x1236, ntag203.counterRead());
        try {
            ntag203.counterIncrement(16);
            fail("increment above 15 once the counter is set");
        } catch (InvalidArgumentException expected) {
            // refused before anything is sent
        }
        ntag203.lockBlockOfPage(0x14);
        // Locking page 0x14 locks the four pages 0x14-0x17, so 0x18 opens the next block.
        assertTrue(ntag203.isBlockOfPageLocked(0x17));
        assertFalse(ntag203.isBlockOfPageLocked(0x18));
        try {
            ntag203.write(0x15, DATA);
            fail("locked page written");
        } catch (UsageException expected) {
            // refused from the lock bits
        }

        SimType2Tag tag = new SimType2Tag(Type.NTAG210);
        NTag210 ntag210 = (NTag210) new NTagFactory().getNTAG210(over(tag));
        // The simulated NTAG210 accepts an all-FF password with this PACK.
        ntag210.authenticatePwd(new byte[] {-1, -1, -1, -1}, new byte[] {0, 0});
        ntag210.enablePasswordProtection(false, 8); // pages from 8: write needs the password
        NTag210 fresh = new NTag210(over(tag));
        fresh.write(7, DATA);
        // fresh is a new, unauthenticated object. Page 7 lies below AUTH0, so it can be written,
        // and fastRead(6, 9) returns four pages, 16 bytes.
        assertEquals(16, fresh.fastRead(6, 9).length); // PROT 0: reads from AUTH0 on pass
        try {
            fresh.write(8, DATA);
            fail("protected page written without the password");
        } catch (UsageException expected) {
            // refused from AUTH0 of the configuration pages
        }
    }

    @Test
    public void ndefWrittenThenReadBack() {
        NTag213215216 ntag213 = new NTag213215216(over(new SimType2Tag(Type.NTAG213)), CardType.NTag213);
        assertTrue(ntag213.isT2T());
        NdefMessageWrapper uri = new NdefMessageWrapper(NdefRecordWrapper.createUri("https://example.com/t/42"));
        ntag213.writeNDEF(uri);
        assertEquals(uri, ntag213.readNDEF());
        try {
            ntag213.writeNDEF(mime(300));
            fail("message larger than the user memory");
        } catch (InvalidArgumentException expected) {
            // 144 bytes at most
        }

        // 309 bytes take the three-byte TLV length: 03 FF 01 35
        SimType2Tag tag = new SimType2Tag(Type.NTAG215);
        NTag213215216 ntag215 = new NTag213215216(over(tag), CardType.NTag215);
        // The message is 309 bytes: 300 payload bytes plus a 9-byte header (1 flag byte, 1 type
        // length, 4 payload length bytes for a payload over 255, and 3 type bytes).
        ntag215.writeNDEF(mime(300));
        assertArrayEquals(new byte[] {0x03, (byte) 0xFF, 0x01, 0x35}, tag.page(0, 4));
        assertEquals(mime(300), ntag215.readNDEF());
    }

    @Test
    public void ntag212LockBytesAndPasswordPages() {
        SimType2Tag tag = new SimType2Tag(Type.NTAG212);
        CustomModules modules = over(tag);
        final NTag212Card ntag = (NTag212Card) new NTagFactory().getNTAG212(modules);
        assertArrayEquals(tag.version, ntag.getCardDetails().version);
        ntag.lockPage(5);
        assertTrue(ntag.isPageLocked(5));
        // The static lock bit for page 5 is 0x20 in byte 2 of page 2.
        assertEquals(0x20, tag.page(0, 2)[2]);

        byte[] pwd = {0x11, 0x22, 0x33, 0x44};
        byte[] pack = {0x12, 0x34};
        ntag.programPWDPack(pwd, pack);
        // The password is stored whole in page 39.
        assertArrayEquals(pwd, tag.page(0, 39));
        ntag.authenticatePwd(pwd, pack);
        // With the first argument true, reads from page 4 are protected as well. After the close,
        // the read fails.
        ntag.enablePasswordProtection(true, 4);
        ntag.getReader().close();
        try {
            ntag.read(4);
            fail("protected page read without the password");
        } catch (NxpNfcLibException expected) {
            // NAK
        }
        try {
            ntag.authenticatePwd(new byte[] {1, 1, 1, 1}, pack);
            fail("wrong password accepted");
        } catch (NxpNfcLibException expected) {
            // NAK
        }
        try {
            // The password is right but the expected PACK is wrong. The library compares the PACK
            // the tag returns and throws.
            ntag.authenticatePwd(pwd, new byte[] {0, 0});
            fail("wrong PACK accepted");
        } catch (SecurityException expected) {
            // the tag answered with another PACK
        }
        // The protected page reads, so the tag kept the authentication from the call above
        // although the library threw.
        ntag.read(4);
    }

    @Test
    public void ntag212LowerPwdLimitAndReadOnlyLocks() {
        SimType2Tag tag = new SimType2Tag(Type.NTAG212);
        NTag212Card ntag = (NTag212Card) new NTagFactory().getNTAG212(over(tag));
        ntag.setNegativePwdLimit((byte) 7);
        ntag.setNegativePwdLimit((byte) 2);
        // The second, lower limit replaces the first, so the AUTHLIM bits end at 2.
        assertEquals(2, tag.page(0, 38)[0]); // AUTHLIM of the ACCESS byte
        ntag.makeCardReadOnly();
        assertEquals((byte) 0xF8, tag.page(0, 2)[2]); // pages 4-7 and the capability container
        // Pages past the static lock range, such as page 20, are locked as well.
        assertTrue(ntag.isPageLocked(20));
    }

    @Test
    public void originalitySignatures() {
        NTag210u ntag210u = new NTag210u(over(new SimType2Tag(Type.NTAG210U)));
        assertTrue(ntag210u.doOriginalityCheck(SimType2Tag.originalityKeyHex()));
        // NTag210u checks against a key given as hex: the simulator's key verifies, and OTHER_KEY
        // does not.
        assertFalse(ntag210u.doOriginalityCheck(OTHER_KEY));
        // the built-in key, a point of the curve, stands for the test key
        SimType2Tag tag = new SimType2Tag(Type.NTAG216);
        NTag213215216 ntag216 = new NTag213215216(SimModules.withTestKey(tag, SimType2Tag.originalityKeyHex()), CardType.NTag216);
        // withTestKey puts the simulator's key in place of the built-in one, so the check without
        // arguments verifies.
        assertTrue(ntag216.doOriginalityCheck());
        tag.uid[6] ^= 1; // the signature is another tag's
        assertFalse(ntag216.doOriginalityCheck());
        NTAGI2Cplus plus = new NTAGI2Cplus(over(new SimType2Tag(Type.I2C_PLUS_1K)), CardType.NTagI2CPlus1K);
        // The I2C plus signature comes back as 32 bytes.
        assertEquals(32, plus.readSignature().length);
    }

    @Test
    public void ntagI2CSectorsAndNdef() {
        SimType2Tag tag = new SimType2Tag(Type.I2C_2K);
        NTagI2C i2c = (NTagI2C) new NTagFactory().getNTAGI2C2K(over(tag));
        i2c.sectorSelect((byte) 1);
        i2c.write(0x10, DATA);
        // With sector 1 selected, page 0x10 addresses sector 1, while page 0x10 of sector 0 stays
        // zero.
        assertArrayEquals(DATA, tag.page(1, 0x10));
        assertArrayEquals(new byte[4], tag.page(0, 0x10));
        try {
            i2c.sectorSelect((byte) 2);
            fail("the 2K part has no sector 2");
        } catch (UsageException expected) {
            // refused before anything is sent
        }
        NdefMessageWrapper uri = new NdefMessageWrapper(NdefRecordWrapper.createUri("https://example.com/t/42"));
        // writeNDEF and readNDEF are called with sector 1 still selected.
        i2c.writeNDEF(uri);
        assertEquals(uri, i2c.readNDEF());

        INTAGI2Cplus plus = new NTagFactory().getNTAGI2CPlus1K(over(new SimType2Tag(Type.I2C_PLUS_1K)));
        // The tag is formatted before the 300-byte message, whose TLV takes 313 bytes.
        plus.formatT2T();
        plus.writeNDEF(mime(300));
        assertEquals(mime(300), plus.readNDEF());
    }

    @Test
    public void ntagI2C2KLockAndConfigBytesGoToSector1BesideALongNdef() {
        SimType2Tag tag = new SimType2Tag(Type.I2C_2K);
        NTagI2C i2c = (NTagI2C) new NTagFactory().getNTAGI2C2K(over(tag));
        i2c.writeNDEF(mime(996)); // 252 full pages fill sector 0 up to page 255, two bytes go to sector 1
        // The TLV is 996 + 9 + 4 = 1009 bytes. Pages 4-255 hold 252 × 4 = 1008 of them. The last
        // data byte (0) and the FE terminator land in page 0 of sector 1.
        assertArrayEquals(new byte[] {0, (byte) 0xFE, 0, 0}, tag.page(1, 0));
        i2c.writeNDEF(mime(1100)); // sector 0 up to page 255, the rest in sector 1
        i2c.lockBlockOfPage(0x20); // lock and configuration bytes cached by the write
        i2c.enablePassModeDataDirection(true);
        // The long message still reads back after the lock and config bytes were written to sector
        // 1.
        assertEquals(mime(1100), i2c.readNDEF());
        assertArrayEquals(new byte[] {2, 0, 0, 0}, tag.page(1, 0xE0));
        assertEquals(1, tag.page(1, 0xE8)[0]);
        i2c.write(4, DATA); // still in sector 0
        assertArrayEquals(DATA, tag.page(0, 4));
    }

    @Test
    public void ntagI2CPlusConfigAndProtectionPagesKeepApart() {
        SimType2Tag tag = new SimType2Tag(Type.I2C_PLUS_1K);
        NTAGI2Cplus plus = (NTAGI2Cplus) new NTagFactory().getNTAGI2CPlus1K(over(tag));
        plus.enablePwdI2CProtection(NTAGI2Cplus.ProtectionI2C.RWNAK_I2C_PROT);
        plus.enablePasswordProtection(true, 0xF0);
        plus.setNegativePwdLimit((byte) 3);
        // AUTH0 0xF0 is byte 3 of page 0xE3. PROT and the limit share one ACCESS byte: 0x80 | 3 =
        // 0x83.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 0xF0}, tag.page(0, 0xE3)); // AUTH0
        assertArrayEquals(new byte[] {(byte) 0x83, 5, 0, 0}, tag.page(0, 0xE4)); // ACCESS: PROT, limit 3
        // getProtectionBits returns page 0xE7, whose byte 0 holds 2 for RWNAK_I2C_PROT.
        assertArrayEquals(tag.page(0, 0xE7), plus.getProtectionBits());
        assertEquals(2, tag.page(0, 0xE7)[0]);

        // SRAM mirroring off leaves pass-through mode on
        plus.enablePassMode(true);
        plus.enableSRamMirroring(true);
        plus.enableSRamMirroring(false);
        // Turning mirroring on and off must clear only its own bit, so byte 0 of page 0xE8 ends at
        // 0x40.
        assertEquals(0x40, tag.page(0, 0xE8)[0]);
    }

    @Test
    public void ntagI2CPlus2KNdefPastSector0LeavesTheSectorAsFound() {
        SimType2Tag tag = new SimType2Tag(Type.I2C_PLUS_2K);
        NTAGI2Cplus plus = (NTAGI2Cplus) new NTagFactory().getNTAGI2CPlus2K(over(tag));
        plus.formatT2T();
        // TLV of 890 bytes: 222 full pages fill sector 0, the last two bytes go to sector 1
        plus.writeNDEF(mime(876));
        assertArrayEquals(new byte[] {0, (byte) 0xFE, 0, 0}, tag.page(1, 0));
        // Page 0xE2 of sector 0 follows pages 4-0xE1 and stays zero, because the write goes on in
        // sector 1 instead.
        assertArrayEquals(new byte[4], tag.page(0, 0xE2));
        plus.writeNDEF(mime(1000));
        assertEquals(mime(1000), plus.readNDEF());
        plus.write(0x10, DATA);
        // A later plain write to page 0x10 lands in sector 0, so writeNDEF leaves sector 0
        // selected.
        assertArrayEquals(DATA, tag.page(0, 0x10));
    }

    @Test
    public void ntagI2CPlus2KAccessBitsAndARefusedDynamicLock() {
        SimType2Tag tag = new SimType2Tag(Type.I2C_PLUS_2K);
        NTAGI2Cplus plus = (NTAGI2Cplus) new NTagFactory().getNTAGI2CPlus2K(over(tag));
        plus.setNegativePwdLimit((byte) 3);
        plus.enableNfcDisSector1(NTAGI2Cplus.NfcDisSec1.NO_ACCESS_SECTOR_1);
        // 0x23 = 0x20 | 3: the sector 1 setting sits beside the limit in byte 0 of page 0xE4.
        assertEquals(0x23, tag.page(0, 0xE4)[0]); // NFC_DIS_SEC1 beside the limit
        // the lock page write-protected by the password: the refused write is reported
        byte[] pwd = {0x11, 0x22, 0x33, 0x44};
        byte[] pack = {0x12, 0x34};
        plus.programPWDPack(pwd, pack);
        plus.authenticatePwd(pwd, pack);
        plus.enablePasswordProtection(false, 0xE0);
        plus.getReader().close();
        // Write protection from page 0xE0 covers the lock page, and the close ended the session,
        // so the refusal becomes an exception.
        assertThrows(NxpNfcLibException.class, plus::lockTheBlockingOfAllDynamicPages);
    }

    @Test
    public void ntagI2CPlus2KLocksInSector0FromSector1() {
        SimType2Tag tag = new SimType2Tag(Type.I2C_PLUS_2K);
        NTAGI2Cplus plus = (NTAGI2Cplus) new NTagFactory().getNTAGI2CPlus2K(over(tag));
        plus.lockBlockOfPage(0x10); // the dynamic lock bytes are cached
        plus.sectorSelect((byte) 1);
        plus.lockBlockOfPage(0x10);
        plus.blockDynamicLocking(0x10);
        // Although sector 1 was selected, both locks and blockDynamicLocking write page 0xE2 of
        // sector 0, giving 01 01 10 00.
        assertArrayEquals(new byte[] {1, 1, 0x10, 0}, tag.page(0, 0xE2));
        // The page of the same number in sector 1 is left zero.
        assertArrayEquals(new byte[4], tag.page(1, 0xE2));
    }
}

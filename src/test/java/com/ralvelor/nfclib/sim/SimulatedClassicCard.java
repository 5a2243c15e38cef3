/*
 * Simulates a sector-based card for tests. exchange takes each command frame, and answer checks
 * authentication and the access conditions decoded from the sector trailer; a null answer means a
 * NAK and also drops the authenticated sector. Value commands compute into register, which a later
 * transfer stores, so increment, decrement or restore must come before 0xB0. tag wraps the card in
 * an android.nfc.Tag whose service calls reset on every connect and exchange on every transceive;
 * the shadows below let Android's real connection code reach that service. The personalisation
 * methods write memory directly and bypass all access rules.
 */
package com.ralvelor.nfclib.sim;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Test helper standing in for a MIFARE Classic 1K (SAK 0x08) or 4K (SAK 0x18) chip, optionally
 * EV1 (hidden signature sector 17 on a 1K, SET_MOD_TYPE 0x43). It answers from its own blocks,
 * sector trailers (key A, access bits, key B) and value register the commands Android's
 * MifareClassic hands to the NFC controller: authenticate 0x60/0x61 (block, last 4 UID bytes,
 * key), read 0x30, write 0xA0, increment 0xC1, decrement 0xC0, restore 0xC2, transfer 0xB0.
 * The controller does Crypto1, so authentication compares the key itself. Access bits are
 * enforced as the datasheet tables give them; a refused command (NAK) halts the card, so the
 * authentication is lost, as on the chip.
 *
 * Use: {@code card = new SimulatedClassicCard(uid, 0x08, true)}, personalise with setBlock /
 * setTrailer, then {@code MifareClassic.get(card.tag())} (or NfcA.get) in a Robolectric test
 * (robolectric.properties names the TagConnection and IsoDepConnection shadows for all tests);
 * or exchange() for raw commands (e.g. from a reader stand-in).
 */
public class SimulatedClassicCard {

    public static final byte[] DEFAULT_KEY = {-1, -1, -1, -1, -1, -1};
    /** Access bytes 6-8 as delivered: key A may do everything, key B is readable. */
    public static final byte[] TRANSPORT_ACCESS = {(byte) 0xFF, 0x07, (byte) 0x80};

    // Rights per access condition C1C2C3 (index 0-7), a nibble per right, key A = 1, key B = 2.
    // Data blocks: read, write, increment, decrement/transfer/restore.
    private static final int[] DATA = {0x3333, 0x3003, 0x3000, 0x2200, 0x3200, 0x2000, 0x3223, 0};
    // Trailer: write key A, read access bits, write access bits, read key B, write key B.
    private static final int[] TRAILER = {0x11011, 0x11111, 0x01010, 0x23202, 0x23002, 0x03200,
            0x03000, 0x03000};

    private final byte[] uid;
    private final short sak;
    private final byte[] atqa;
    private final int sectors;
    private final boolean ev1;
    private final byte[][] blocks;
    /**
     * The sector authenticated in this session, or -1 for none; keyB records which key was used.
     */
    private int authSector = -1;
    private boolean keyB;
    /**
     * The result of the last increment, decrement or restore, waiting for a transfer; reset clears
     * it, but a NAK does not.
     */
    private byte[] register;
    private int loadModulation = -1;

    /** Data blocks read so far, in order. */
    public final List<Integer> blocksRead = new ArrayList<>();

    public SimulatedClassicCard(byte[] uid, int sak, boolean ev1) {
        this.uid = uid.clone();
        this.sak = (short) sak;
        this.ev1 = ev1;
        boolean fourK = sak == 0x18;
        sectors = fourK ? 40 : 16;
        atqa = new byte[] {(byte) ((fourK ? 0x02 : 0x04) | (uid.length == 7 ? 0x40 : 0)), 0};
        // A 1K has 72 blocks (18 sectors of four), so sector 17 at blocks 68-71 exists for EV1; a
        // 4K has 32 × 4 + 8 × 16 = 256.
        blocks = new byte[fourK ? 256 : 72][16];
        // The trailers of sectors 16 and 17 are filled even on a 1K without EV1, though exists
        // refuses authentication there.
        for (int s = 0; s < (fourK ? 40 : 18); s++) {
            setTrailer(s, DEFAULT_KEY, TRANSPORT_ACCESS, DEFAULT_KEY);
        }
        // Manufacturer block: UID (and BCC for a 4-byte UID), SAK, ATQA, manufacturer data.
        byte[] b0 = blocks[0];
        // A 7-byte UID takes bytes 0-6, with SAK at 7 and ATQA at 8-9; a 4-byte UID takes bytes
        // 0-3, with the BCC at 4, SAK at 5 and ATQA at 6-7.
        System.arraycopy(uid, 0, b0, 0, uid.length);
        int i = uid.length;
        if (uid.length == 4) {
            b0[i++] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        }
        b0[i++] = (byte) sak;
        b0[i++] = atqa[0];
        b0[i] = atqa[1];
    }

    public byte[] uid() {
        return uid.clone();
    }

    public static int firstBlock(int sector) {
        // Sectors 0-31 have 4 blocks; sectors 32-39 have 16 blocks each, starting at block 128.
        // Sector 33 starts at block 144, and its trailer is block 159.
        return sector < 32 ? sector * 4 : 128 + (sector - 32) * 16;
    }

    public static int trailerBlock(int sector) {
        return firstBlock(sector) + (sector < 32 ? 3 : 15);
    }

    private static int sectorOf(int block) {
        // The inverse of firstBlock: block 159 gives 32 + 31 / 16 = 33.
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    /** The 16-byte value block format: value, its inverse, value, address bytes. */
    public static byte[] valueBlock(int value, int address) {
        // Value 1 at address 4 gives 01 00 00 00 FE FF FF FF 01 00 00 00 04 FB 04 FB.
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(value).putInt(~value).putInt(value);
        return b.put((byte) address).put((byte) ~address).put((byte) address).put((byte) ~address)
                .array();
    }

    /** @return the value of a well-formed value block, else null */
    public static Integer valueOf(byte[] b) {
        // Checks the second value copy and the inverted copy, then the four address bytes; an
        // all-zero block fails the inverse test and gives null.
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) {
                return null;
            }
        }
        if (b[12] != b[14] || b[13] != b[15] || b[12] != (byte) ~b[13]) {
            return null;
        }
        return ByteBuffer.wrap(b, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Personalisation: sets a block's memory directly. */
    public void setBlock(int block, byte[] data) {
        // Shorter data is padded with zeros to 16 bytes; trailers can be set this way too, with
        // nothing checked.
        blocks[block] = Arrays.copyOf(data, 16);
    }

    /** The block's memory as stored (keys included). */
    public byte[] block(int block) {
        return blocks[block].clone();
    }

    /** Personalisation: key A, access bytes 6-8, general purpose byte 0x69, key B. */
    public void setTrailer(int sector, byte[] keyA, byte[] access, byte[] keyB) {
        byte[] t = blocks[trailerBlock(sector)];
        System.arraycopy(keyA, 0, t, 0, 6);
        System.arraycopy(access, 0, t, 6, 3);
        t[9] = 0x69;
        System.arraycopy(keyB, 0, t, 10, 6);
    }

    /** @return the last SET_MOD_TYPE value accepted, -1 if none */
    public int loadModulation() {
        return loadModulation;
    }

    /** The card leaves and re-enters the field (or is re-selected): no sector is authenticated. */
    public void reset() {
        // Called by the tag service on every connect and reconnect.
        authSector = -1;
        register = null;
    }

    /**
     * One command as Android's MifareClassic sends it.
     *
     * @return the answer (16 bytes for a read, ACK 0x0A for SET_MOD_TYPE, empty otherwise), or
     *         null for a NAK or no answer
     */
    public byte[] exchange(byte[] cmd) {
        // Frames shorter than two bytes are NAKed, and every NAK clears authentication, as a
        // halted card would.
        byte[] answer = cmd.length < 2 ? null : answer(cmd);
        if (answer == null) {
            authSector = -1;
        }
        return answer;
    }

    private boolean exists(int sector) {
        // Sector 17 is the extra sector of an EV1 card.
        return sector < sectors || (ev1 && sector == 17);
    }

    private byte[] answer(byte[] c) {
        int op = c[0] & 0xFF;
        int block = c[1] & 0xFF;
        int sector = sectorOf(block);
        if (op == 0x60 || op == 0x61) {
            // The frame is 60 or 61, the block, the last four UID bytes and six key bytes. The key
            // is compared as plain bytes with key A (bytes 0-5) or key B (bytes 10-15) of the
            // sector's trailer.
            int at = op == 0x60 ? 0 : 10;
            if (c.length != 12 || !exists(sector)
                    || !Arrays.equals(Arrays.copyOfRange(c, 2, 6),
                            Arrays.copyOfRange(uid, uid.length - 4, uid.length))
                    || !Arrays.equals(Arrays.copyOfRange(c, 6, 12),
                            Arrays.copyOfRange(blocks[trailerBlock(sector)], at, at + 6))) {
                return null;
            }
            authSector = sector;
            keyB = op == 0x61;
            // An empty answer means success for commands that return no data.
            return new byte[0];
        }
        if (op == 0x43) {
            // Needs sector 0 authenticated on an EV1 card; the stored value is the byte in the
            // block position, c[1].
            if (!ev1 || authSector != 0 || c.length != 2) {
                return null;
            }
            loadModulation = c[1];
            return new byte[] {0x0A};
        }
        // Every other command must address a block of the authenticated sector. For example, after
        // authenticating sector 1 (blocks 4-7), a read of block 8 is a NAK and ends the
        // authentication.
        if (authSector < 0 || sector != authSector) {
            return null;
        }
        boolean trailer = block == trailerBlock(sector);
        switch (op) {
            case 0x30:
                if (trailer) {
                    return readTrailer(block);
                }
                if (!may(DATA, 4, block, 0)) {
                    return null;
                }
                // Trailer reads are not recorded here.
                blocksRead.add(block);
                return blocks[block].clone();
            case 0xA0:
                // The frame is A0, the block and 16 data bytes; block 0 is never written.
                if (c.length != 18 || block == 0) {
                    return null;
                }
                byte[] data = Arrays.copyOfRange(c, 2, 18);
                if (trailer) {
                    return writeTrailer(block, data);
                }
                if (!may(DATA, 4, block, 1)) {
                    return null;
                }
                blocks[block] = data;
                return new byte[0];
            case 0xC0:
            case 0xC1:
            case 0xC2:
                // The source must be a well-formed value block. Increment needs right 2; decrement
                // and restore need right 3. Restore takes no operand and copies the value with n =
                // 0.
                Integer v = trailer ? null : valueOf(blocks[block]);
                if (v == null || !may(DATA, 4, block, op == 0xC1 ? 2 : 3)
                        || (op != 0xC2 && c.length != 6)) {
                    return null;
                }
                int n = op == 0xC2 ? 0 : ByteBuffer.wrap(c, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // The address byte comes from the source block, which stays unchanged until a
                // transfer. For example, value 10 incremented by 3 puts 13 only in register.
                register = valueBlock(op == 0xC0 ? v - n : v + n, blocks[block][12]);
                return new byte[0];
            case 0xB0:
                // Transfer needs right 3 on the target, which may differ from the source block;
                // register stays set after it.
                if (trailer || register == null || !may(DATA, 4, block, 3)) {
                    return null;
                }
                blocks[block] = register.clone();
                return new byte[0];
            default:
                return null;
        }
    }

    /** C1C2C3 of the block (0-7), or -1 when the access bytes are malformed (sector blocked). */
    private int condition(int block) {
        int sector = sectorOf(block);
        byte[] t = blocks[trailerBlock(sector)];
        int off = block - firstBlock(sector);
        // Access group: data blocks 0-2 of a small sector use groups 0-2, and the trailer uses
        // group 3. In 16-block sectors, blocks 0-4, 5-9 and 10-14 share groups 0, 1 and 2.
        int g = block == trailerBlock(sector) ? 3 : sector < 32 ? off : off / 5;
        int b6 = t[6] & 0xFF, b7 = t[7] & 0xFF, b8 = t[8] & 0xFF;
        // Byte 6 must be the inverse of the C1 and C2 nibbles, and byte 7's low nibble must be the
        // inverse of C3 in byte 8's high nibble; otherwise the whole sector is blocked.
        if ((b6 ^ ((b8 & 0x0F) << 4 | b7 >> 4)) != 0xFF || ((b7 & 0x0F) ^ (b8 >> 4)) != 0x0F) {
            return -1;
        }
        // C1 comes from byte 7 bit 4+g, C2 from byte 8 bit g and C3 from byte 8 bit 4+g. Access
        // bytes 78 77 88 give data condition 4 (100) and trailer condition 3 (011); FF 07 80 gives
        // 0 and 1.
        return ((b7 >> (4 + g)) & 1) << 2 | ((b8 >> g) & 1) << 1 | ((b8 >> (4 + g)) & 1);
    }

    private boolean may(int[] table, int rights, int block, int right) {
        int c = condition(block);
        // Where key B is readable (trailer conditions 0-2) it serves for no memory access.
        int t = condition(trailerBlock(sectorOf(block)));
        if (c < 0 || (keyB && t <= 2)) {
            return false;
        }
        // Selects the right's nibble, leftmost first, and tests bit 1 for key A or bit 2 for key
        // B. For example, right 3 of TRAILER's 5 rights shifts by 4.
        return ((table[c] >> (4 * (rights - 1 - right))) & (keyB ? 2 : 1)) != 0;
    }

    private byte[] readTrailer(int block) {
        if (!may(TRAILER, 5, block, 1)) {
            return null;
        }
        byte[] t = blocks[block].clone();
        // Key A always reads as zeros; key B is shown only where its read right is granted.
        Arrays.fill(t, 0, 6, (byte) 0);
        if (!may(TRAILER, 5, block, 3)) {
            Arrays.fill(t, 10, 16, (byte) 0);
        }
        return t;
    }

    /** Writes the parts the key may write (key A, access bytes 6-9, key B); NAK if none. */
    private byte[] writeTrailer(int block, byte[] data) {
        byte[] t = blocks[block].clone();
        // Each part gives its right index in TRAILER, its first byte and its end byte. Rights are
        // judged against the old access bits, because blocks[block] is replaced only after the
        // loop.
        int[][] parts = {{0, 0, 6}, {2, 6, 10}, {4, 10, 16}};
        boolean any = false;
        for (int[] p : parts) {
            if (may(TRAILER, 5, block, p[0])) {
                System.arraycopy(data, p[1], t, p[1], p[2] - p[1]);
                any = true;
            }
        }
        blocks[block] = t;
        // When no part is allowed, t equals the old trailer and the answer is a NAK.
        return any ? new byte[0] : null;
    }

    /** An android.nfc.Tag (NfcA + MifareClassic) whose tag service is this card. */
    public Tag tag() {
        return tag(uid, sak, atqa, this::reset, this::exchange);
    }

    /**
     * An android.nfc.Tag (NfcA + MifareClassic) whose tag service runs connect on each
     * (re)connection and hands every frame to exchange (a null answer is a NAK); also used by
     * other simulated cards that MifareClassic reaches.
     */
    public static Tag tag(byte[] uid, short sak, byte[] atqa, Runnable connect, UnaryOperator<byte[]> exchange) {
        return tag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[] {nfcA(sak, atqa), new Bundle()}, connect, exchange);
    }

    /** The extras of NfcA: SAK and ATQA. */
    public static Bundle nfcA(short sak, byte[] atqa) {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, sak);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, atqa);
        return nfcA;
    }

    /** An android.nfc.Tag of the given technologies and extras, its tag service as above. */
    public static Tag tag(byte[] uid, int[] techs, Bundle[] extras, Runnable connect,
            UnaryOperator<byte[]> exchange) {
        // Both connect and reconnect run the hook. isPresent and isTagUpToDate always accept, so
        // the platform never sees the tag leave.
        return new Tag(uid.clone(), techs, extras, 1, 0L,
                new INfcTag.Default() {
                    @Override
                    public int connect(int handle, int technology) {
                        connect.run();
                        return 0;
                    }

                    @Override
                    public int reconnect(int handle) {
                        connect.run();
                        return 0;
                    }

                    @Override
                    public boolean isPresent(int handle) {
                        return true;
                    }

                    @Override
                    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
                        // A null answer becomes RESULT_FAILURE, which the platform reports to the
                        // caller as a failed transceive.
                        byte[] r = exchange.apply(data);
                        return new TransceiveResult(r == null ? TransceiveResult.RESULT_FAILURE
                                : TransceiveResult.RESULT_SUCCESS, r);
                    }

                    @Override
                    public int getMaxTransceiveLength(int technology) {
                        return 253;
                    }

                    @Override
                    public boolean isTagUpToDate(long cookie) {
                        return true;
                    }
                });
    }

    /**
     * Robolectric's own shadow only flags a tag technology as connected, so transceive() would
     * find no connection; this one runs Android's connect/close/isConnected, which go to the
     * tag's service, i.e. the card.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class TagConnection {

        /**
         * Robolectric injects the BasicTagTechnology instance this shadow stands behind.
         */
        @RealObject
        private TagTechnology real;

        @Implementation
        protected void connect() throws IOException {
            // @Direct calls Android's own method and bypasses this shadow, so the call does not
            // loop back into it.
            Reflector.reflector(Real.class, real).connect();
        }

        @Implementation
        protected void close() throws IOException {
            Reflector.reflector(Real.class, real).close();
        }

        @Implementation
        protected boolean isConnected() {
            return Reflector.reflector(Real.class, real).isConnected();
        }

        @ForType(className = "android.nfc.tech.BasicTagTechnology")
        interface Real {
            @Direct
            void connect() throws IOException;

            @Direct
            void close() throws IOException;

            @Direct
            boolean isConnected();
        }
    }

    /** In place of Robolectric's IsoDep shadow (canned answers): Android's own IsoDep runs too. */
    @Implements(IsoDep.class)
    public static class IsoDepConnection extends TagConnection {
    }
}

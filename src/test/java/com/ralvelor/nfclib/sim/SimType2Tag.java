/*
 * Simulates a Type 2 tag for tests. transceive passes each frame to answer, which keeps the
 * two-frame commands (COMPAT_WRITE, SECTOR_SELECT, the 3DES authentication) as pending state
 * between calls and dispatches the rest by opcode to the read, write, counter, signature and
 * authentication handlers. All of these work on the byte arrays in sectors and decode the UID,
 * lock and configuration pages on each access rather than caching them. Authentication and the
 * first-read flag last until close, while memory, counters and the signature last for the object's
 * life. connect must come before any transceive.
 */
package com.ralvelor.nfclib.sim;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: a simulated NFC Forum Type 2 tag (MIFARE Ultralight family, NTAG) behind the
 * library's {@link IReader}. It answers the native commands from its own page memory, lock bytes,
 * configuration pages, password, counters, 3DES key (Ultralight C) and ECDSA key pair (READ_SIG),
 * as the datasheets describe. A NAK, or the missing answer of a passive ACK, is thrown as
 * {@link NxpNfcLibException}, the way NfcAReader reports the platform's IOException. Closing the
 * reader is a field reset: authentication, sector and pending two-part commands are cleared.
 */
public class SimType2Tag implements IReader {

    public enum Type {
        ULTRALIGHT, ULTRALIGHT_C, UL_EV1_11, UL_EV1_21, NANO_40, NANO_48, NTAG203, NTAG210, NTAG210U,
        NTAG212, NTAG213, NTAG215, NTAG216, NTAG213F, NTAG216F, I2C_1K, I2C_2K, I2C_PLUS_1K, I2C_PLUS_2K
    }

    private static final byte[] ACK = {0x0A};
    /**
     * Shared by every instance and created once on first use, so the key from originalityKeyHex
     * verifies the signature of any simulated tag.
     */
    private static KeyPair keyPair;

    public final Type type;
    public final byte[] uid = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    /** GET_VERSION answer, null where the chip has no GET_VERSION. */
    public byte[] version;
    /** Page memory per sector (only I2C types have sectors other than 0). */
    private final byte[][] sectors = new byte[4][];
    private final int pages;       // pages of sector 0
    private int readable;          // pages a READ may address
    private int cfg = -1;          // CFG0 page: AUTH0 in byte 3, ACCESS at cfg+1, PWD +2, PACK +3
    private int dynLock = -1;      // dynamic lock page
    private int perBit;            // pages per dynamic lock bit from page 16; 0: 4-page groups (UL C, NTAG203)
    private int lastLockable;      // last page covered by the dynamic lock bits
    private int ccSize;            // data area size in the factory capability container, 8-byte units
    /**
     * Set only by the constructor: ulc selects the 3DES key and the page 2Ah/2Bh protection
     * layout, ev1Counters enables counters 0-2, nfcCounter enables only counter 2 (which counts
     * reads), and sigWritable allows WRITE_SIG and LOCK_SIG.
     */
    private boolean ulc, ev1Counters, nfcCounter, signature, sigWritable, i2c;
    private final int[] counters = new int[3];
    private byte[] sig;
    /**
     * 0 leaves WRITE_SIG open and 1 or 2 refuse it; once the value is 2, LOCK_SIG is refused too,
     * so 2 is final.
     */
    private int sigLock;

    /**
     * authenticated and readSinceReset describe one field session and are cleared by close.
     */
    private boolean connected, authenticated, readSinceReset;
    /**
     * -1 means nothing pending; cutNext is a one-shot answer length that close does not clear.
     */
    private int sector, pendingSectorSelect = -1, pendingCompatWrite = -1, cutNext = -1;
    private byte[] authStep1; // the 0xAF || ek(RndB) answer of a pending Ultralight C authentication

    public SimType2Tag(Type type) {
        this.type = type;
        int n;
        switch (type) {
        case ULTRALIGHT: n = 16; break;
        // 48 pages, but READ stops before the key pages 2Ch-2Fh, which only writes reach.
        case ULTRALIGHT_C: n = 48; readable = 0x2C; ulc = true; dynLock = 0x28; lastLockable = 0x27; break;
        case UL_EV1_11: n = 20; version = v(3, 1, 1, 0x0B); cfg = 0x10; ev1Counters = signature = true; break;
        // dyn(0x24, 2, 35) makes each dynamic lock bit, kept in page 24h, cover two pages from
        // page 16 up to 35.
        case UL_EV1_21: n = 41; version = v(3, 1, 1, 0x0E); cfg = 0x25; dyn(0x24, 2, 35); ev1Counters = signature = true; break;
        case NANO_40: n = 14; version = v(3, 1, 2, 0x0B); signature = sigWritable = true; break;
        case NANO_48: n = 16; version = v(3, 1, 3, 0x0B); signature = sigWritable = true; break;
        case NTAG203: n = 42; dynLock = 0x28; lastLockable = 0x27; ccSize = 0x12; break;
        case NTAG210: n = 20; version = v(4, 1, 1, 0x0B); cfg = 0x10; ccSize = 6; break;
        case NTAG210U: n = 32; version = v(4, 1, 2, 0x0B); signature = sigWritable = true; ccSize = 6; break;
        case NTAG212: n = 41; version = v(4, 1, 1, 0x0E); cfg = 0x25; dyn(0x24, 2, 35); ccSize = 0x10; break;
        case NTAG213: case NTAG213F: n = 45; cfg = 0x29; dyn(0x28, 2, 39); ccSize = 0x12; break;
        case NTAG215: n = 135; cfg = 0x83; dyn(0x82, 16, 129); ccSize = 0x3E; break;
        case NTAG216: case NTAG216F: n = 231; cfg = 0xE3; dyn(0xE2, 16, 225); ccSize = 0x6D; break;
        // The remaining constants are the I2C types, with 256 pages in sector 0; their version,
        // and cfg for the PLUS types, come from the second switch.
        default: n = 256; i2c = true; ccSize = type.name().endsWith("2K") ? 0xEA : 0x6D; break;
        }
        pages = n;
        // Only ULTRALIGHT_C sets a smaller readable count above.
        if (readable == 0) {
            readable = n;
        }
        // Versions for the types whose first case is shared or falls to the default branch.
        switch (type) {
        case NTAG213: version = v(4, 2, 1, 0x0F); break;
        case NTAG215: version = v(4, 2, 1, 0x11); break;
        case NTAG216: version = v(4, 2, 1, 0x13); break;
        case NTAG213F: version = v(4, 4, 1, 0x0F); break;
        case NTAG216F: version = v(4, 4, 1, 0x13); break;
        case I2C_1K: version = new byte[] {0, 4, 4, 5, 2, 1, 0x13, 3}; break;
        case I2C_2K: version = new byte[] {0, 4, 4, 5, 2, 1, 0x15, 3}; break;
        case I2C_PLUS_1K: version = new byte[] {0, 4, 4, 5, 2, 2, 0x13, 3}; cfg = 0xE3; break;
        case I2C_PLUS_2K: version = new byte[] {0, 4, 4, 5, 2, 2, 0x15, 3}; cfg = 0xE3; break;
        default: break;
        }
        // NTAG210U is already flagged in its case. nfcCounter goes to the types whose CFG0 sits at
        // 29h, 83h or E3h, that is NTAG213/213F, NTAG215 and NTAG216/216F; the name test keeps
        // I2C_PLUS out despite its E3h.
        if (type.name().startsWith("NTAG21") && type != Type.NTAG210U) {
            signature = true;
            nfcCounter = cfg == 0x29 || cfg == 0x83 || cfg == 0xE3;
        }
        signature |= type.name().startsWith("I2C_PLUS");
        sectors[0] = new byte[pages * 4];
        if (i2c) {
            sectors[3] = new byte[pages * 4];
            if (type.name().endsWith("2K")) {
                sectors[1] = new byte[pages * 4];
            }
        }
        byte[] m = sectors[0];
        // Bytes 0-8 hold uid0-2, a check byte, uid3-6 and a second check byte; both check bytes
        // are XORs, so changing any single UID byte changes one of them.
        System.arraycopy(uid, 0, m, 0, 3);
        m[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        System.arraycopy(uid, 3, m, 4, 4);
        m[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
        // Capability container in page 3: E1 10, the data size in 8-byte units, then 00; for
        // example, 0x12 declares 144 bytes.
        if (ccSize != 0) {
            System.arraycopy(new byte[] {(byte) 0xE1, 0x10, (byte) ccSize, 0}, 0, m, 12, 4);
        }
        // Factory configuration over three pages from cfg. CFG0 has AUTH0 = FFh, so only pages
        // from FFh need authentication. Next come the ACCESS page and the password FF FF FF FF;
        // the PACK page after them stays zero.
        if (cfg >= 0) {
            System.arraycopy(new byte[] {0, 0, 0, (byte) 0xFF, 0, 5, 0, 0, -1, -1, -1, -1}, 0, m, cfg * 4, 12);
        }
        if (ulc) {
            m[0x2A * 4] = 0x30; // AUTH0 above the last page: no protection
            setUlcKey("BREAKMEIFYOUCAN!".getBytes());
        }
    }

    /**
     * GET_VERSION layout: 00 04, product type, subtype, major version, 00, storage size byte, 03.
     */
    private static byte[] v(int productType, int subtype, int major, int storage) {
        return new byte[] {0x00, 0x04, (byte) productType, (byte) subtype, (byte) major, 0x00, (byte) storage, 0x03};
    }

    private void dyn(int page, int pagesPerBit, int last) {
        dynLock = page;
        perBit = pagesPerBit;
        lastLockable = last;
    }

    /** Stores a 16-byte Ultralight C key in pages 2Ch-2Fh, each 8-byte half byte-reversed. */
    public void setUlcKey(byte[] key) {
        for (int i = 0; i < 8; i++) {
            sectors[0][0x2C * 4 + 7 - i] = key[i];
            sectors[0][0x2E * 4 + 7 - i] = key[8 + i];
        }
    }

    /** Cuts the next answer to the given length, as a transmission fault would. */
    public void cutNextAnswer(int length) {
        // transceive applies this to the next answer it returns, then clears it; an answer that
        // throws leaves it armed.
        cutNext = length;
    }

    /** The uncompressed secp128r1 public key ("04" x y, hex) of the tags' originality key pair. */
    public static String originalityKeyHex() {
        // Each secp128r1 coordinate fits in 128 bits, so hex16 pads it to 32 digits and the result
        // is 66 characters long.
        ECPublicKey key = (ECPublicKey) keyPair().getPublic();
        return "04" + hex16(key.getW().getAffineX()) + hex16(key.getW().getAffineY());
    }

    private static String hex16(BigInteger value) {
        return String.format("%032X", value);
    }

    /** Registers BouncyCastle (as the Android platform does) and makes the test key pair. */
    private static synchronized KeyPair keyPair() {
        if (keyPair == null) {
            // Position 1 gives BouncyCastle precedence, and it must be registered before
            // getInstance looks it up by the name BC; inserting a provider name that is already
            // installed has no effect.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
                generator.initialize(new ECGenParameterSpec("secp128r1"), new SecureRandom());
                keyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair;
    }

    /** The 32-byte r || s ECDSA signature of a UID, made with the test key pair. */
    public static byte[] signUid(byte[] uid) {
        // Length 16 matches secp128r1 and gives 32 bytes.
        return RawSignature.sign(keyPair().getPrivate(), uid, 16);
    }

    @Override
    public byte[] transceive(byte[] cmd) {
        if (!connected) {
            throw new NxpNfcLibException("Tag is not connected");
        }
        // Refusals come out of answer as NxpNfcLibException, so the cut only shortens answers that
        // are actually returned.
        byte[] answer = answer(cmd);
        if (cutNext >= 0) {
            answer = Arrays.copyOf(answer, Math.min(cutNext, answer.length));
            cutNext = -1;
        }
        return answer;
    }

    private static NxpNfcLibException nak() {
        return new NxpNfcLibException("Transceive failed (NAK)");
    }

    private byte[] answer(byte[] c) {
        int op = c[0] & 0xFF;
        int a = c.length > 1 ? c[1] & 0xFF : -1;
        // Second frame of SECTOR_SELECT, whose first byte is the sector. Any frame clears the
        // pending state, so after a wrong one the reader must start again with C2 FF.
        if (pendingSectorSelect >= 0) {
            pendingSectorSelect = -1;
            if (c.length == 4 && op < 4 && sectors[op] != null) {
                sector = op;
                // passive ACK: the tag does not answer
                throw new NxpNfcLibException("Tag was lost (no answer)");
            }
            throw nak();
        }
        // Second frame of COMPAT_WRITE: 16 bytes are required, but only the first four reach the
        // page, and write checks the page again.
        if (pendingCompatWrite >= 0) {
            int page = pendingCompatWrite;
            pendingCompatWrite = -1;
            if (c.length != 16) {
                throw nak();
            }
            return write(page, Arrays.copyOf(c, 4));
        }
        // Any command other than AF abandons a started ULTRALIGHT_C authentication, so its two
        // steps must be consecutive frames.
        if (authStep1 != null && op != 0xAF) {
            authStep1 = null;
        }
        switch (op) {
        // READ always returns four pages and wraps past the last readable page.
        case 0x30: return read(a, a);
        // FAST_READ covers pages a to c[2], both inclusive.
        case 0x3A: return c.length == 3 ? read(a, c[2] & 0xFF) : nakAnswer();
        case 0xA2: return c.length == 6 ? write(a, Arrays.copyOfRange(c, 2, 6)) : nakAnswer();
        case 0xA0:
            // Checked on the first frame, so a refused page is NAKed before any ACK; the 16-byte
            // second frame is handled at the top of answer.
            checkWritable(a);
            pendingCompatWrite = a;
            return ACK;
        // A clone, so a caller cannot change what later GET_VERSION calls return.
        case 0x60: return version != null && c.length == 1 ? version.clone() : nakAnswer();
        case 0x3C:
            if (!signature || a != 0) {
                throw nak();
            }
            // The signature is made lazily and cached. If WRITE_SIG came first, sig is the written
            // buffer, and READ_SIG returns that instead.
            if (sig == null) {
                sig = signUid(uid);
            }
            return sig.clone();
        case 0xA9:
            if (!sigWritable || sigLock != 0 || a > 7 || c.length != 6) {
                throw nak();
            }
            if (sig == null) {
                sig = new byte[32];
            }
            // Block a (0-7) fills bytes 4a to 4a+3 of the 32-byte signature.
            System.arraycopy(c, 2, sig, a * 4, 4);
            return ACK;
        case 0xAC:
            if (!sigWritable || sigLock == 2 || a > 2) {
                throw nak();
            }
            sigLock = a;
            return ACK;
        case 0x1B: return pwdAuth(c);
        case 0x39:
            // Counters 0-2 on EV1 types, or only counter 2 on NFC-counter types. The value is sent
            // least significant byte first, so 0x010203 goes out as 03 02 01.
            if (ev1Counters && a < 3 || nfcCounter && a == 2) {
                int value = ev1Counters ? counters[a] : counters[2];
                return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16)};
            }
            throw nak();
        case 0xA5:
            if (!ev1Counters || a > 2 || c.length != 6) {
                throw nak();
            }
            // The 3-byte little-endian increment is added in int. A sum past 24 bits, such as
            // 0xFFFFFE + 2, is refused and leaves the counter unchanged.
            int sum = counters[a] + ((c[2] & 0xFF) | (c[3] & 0xFF) << 8 | (c[4] & 0xFF) << 16);
            if (sum > 0xFFFFFF) {
                throw nak();
            }
            counters[a] = sum;
            return ACK;
        case 0x3E:
            if (!ev1Counters || a > 2) {
                throw nak();
            }
            // The same one-byte answer for each of the three counters.
            return new byte[] {(byte) 0xBD};
        case 0x1A: return ulcAuthStep1(a);
        case 0xAF: return ulcAuthStep2(c);
        case 0xC2:
            if (!i2c || a != 0xFF) {
                throw nak();
            }
            // Arms the second frame, which is handled at the top of answer.
            pendingSectorSelect = 0;
            return ACK;
        default: throw nak();
        }
    }

    /**
     * Has a return type so it fits the conditional expressions in answer; it never returns.
     */
    private byte[] nakAnswer() {
        throw nak();
    }

    private byte[] mem() {
        return sectors[sector];
    }

    /**
     * The first page needing authentication. 0x100 lies above every page 0-255, so it means no
     * protection; it applies to types without configuration pages and to every sector but 0.
     */
    private int auth0() {
        if (ulc) {
            return sectors[0][0x2A * 4] & 0xFF;
        }
        return cfg < 0 || sector != 0 ? 0x100 : sectors[0][cfg * 4 + 3] & 0xFF;
    }

    private boolean readProtected(int page) {
        // ULTRALIGHT_C also protects reads when bit 0 of page 2Bh is clear; the other types do so
        // when ACCESS bit 7 is set. Without this, AUTH0 only limits writes.
        boolean prot = ulc ? (sectors[0][0x2B * 4] & 1) == 0 : cfg >= 0 && (sectors[0][cfg * 4 + 4] & 0x80) != 0;
        return !authenticated && prot && page >= auth0();
    }

    private byte[] read(int from, int to) {
        if (from < 0 || from >= readable || to >= readable || to < from || readProtected(from)) {
            throw nak();
        }
        // Only the first READ or FAST_READ after close counts, and only while ACCESS bit 4 is set.
        // The flag is raised either way, so a counter enabled mid-session starts counting in the
        // next session.
        if (!readSinceReset) {
            readSinceReset = true;
            if (nfcCounter && (sectors[0][cfg * 4 + 4] & 0x10) != 0) {
                counters[2]++;
            }
        }
        // READ gives 16 bytes; FAST_READ from 10 to 12 gives three pages, 12 bytes.
        int count = from == to ? 4 : to - from + 1;
        byte[] out = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            // Wraps at readable: on NTAG213 (45 pages), READ 44 returns pages 44, 0, 1 and 2.
            int page = (from + i) % readable;
            // The PWD and PACK pages always read as zeros.
            boolean secret = cfg >= 0 && sector == 0 && (page == cfg + 2 || page == cfg + 3);
            if (!secret) {
                System.arraycopy(mem(), page * 4, out, i * 4, 4);
            }
        }
        return out;
    }

    private void checkWritable(int page) {
        // ULTRALIGHT_C may write its key pages 2Ch-2Fh even though READ cannot reach them; I2C
        // writes may address any page of a 256-page sector.
        int last = ulc ? 0x2F : (i2c ? 255 : pages - 1);
        // Pages 0-1 of sector 0 hold the UID and are never writable. Pages from AUTH0 need
        // PWD_AUTH or, on ULTRALIGHT_C, the 3DES authentication.
        if (page < 2 && sector == 0 || page > last || !authenticated && page >= auth0() || locked(page)) {
            throw nak();
        }
    }

    /**
     * Lock state exists only for sector 0, so other I2C sectors are never locked.
     */
    private boolean locked(int page) {
        byte[] m = sectors[0];
        if (sector != 0) {
            return false;
        }
        if (page >= 3 && page <= 15) {
            // The static lock bits are bytes 2-3 of page 2. Byte 10 bit n locks page n for pages
            // 3-7, and byte 11 bit n locks page 8+n; for example, page 10 is bit 2 of byte 11.
            return page < 8 ? (m[10] & (1 << page)) != 0 : (m[11] & (1 << (page - 8))) != 0;
        }
        // CFGLCK locks the CFG0 and ACCESS pages. PWD and PACK lie past lastLockable on every
        // type, so they are never locked.
        if (cfg >= 0 && (page == cfg || page == cfg + 1)) {
            return (m[cfg * 4 + 4] & 0x40) != 0; // CFGLCK
        }
        if (dynLock < 0 || page < 16 || page > lastLockable) {
            return false;
        }
        // Pages 16-39 form six groups of four, mapped to bits 1-3 and 5-7; for example, page 39 is
        // group 5, bit 7.
        if (perBit == 0) {
            int group = (page - 16) / 4; // bits 1-3 and 5-7 of the first lock byte
            return (m[dynLock * 4] & (1 << (group < 3 ? group + 1 : group + 2))) != 0;
        }
        // One bit covers perBit pages, counted from page 16 across the dynamic lock bytes. On
        // NTAG213, page 39 gives (39 - 16) / 2 = 11, which is bit 3 of byte 1.
        int bit = (page - 16) / perBit;
        return (m[dynLock * 4 + bit / 8] & (1 << (bit % 8))) != 0;
    }

    private byte[] write(int page, byte[] data) {
        checkWritable(page);
        byte[] m = mem();
        int at = page * 4;
        // Page 2 (from byte 2), page 3 and the dynamic lock page are ORed, so bits can be set but
        // never cleared. For example, writing 00 00 00 0F over E1 10 12 00 gives E1 10 12 0F.
        if (sector == 0 && (page == 2 || page == 3 || page == dynLock)) {
            // lock bits and the OTP / capability container bits can only be set
            for (int i = page == 2 ? 2 : 0; i < 4; i++) {
                m[at + i] |= data[i];
            }
        } else if (sector == 0 && page == 0x29 && (ulc || type == Type.NTAG203)) {
            // 16-bit little-endian counter in bytes 0-1 of page 29h. While it is zero, any value
            // is accepted; after that, each increment may be at most 15. For example, 5 + 10 gives
            // 15, but adding 16 is refused, as is any sum past 0xFFFF. Bytes 2-3 are never
            // written.
            int value = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
            int current = (m[at] & 0xFF) | (m[at + 1] & 0xFF) << 8;
            if (current != 0 && value > 15 || current + value > 0xFFFF) {
                throw nak();
            }
            m[at] = (byte) (current + value);
            m[at + 1] = (byte) ((current + value) >> 8);
        } else {
            // All other pages, including those of sectors 1 and 3, are replaced whole.
            System.arraycopy(data, 0, m, at, 4);
        }
        return ACK;
    }

    private byte[] pwdAuth(byte[] c) {
        // The frame is 1B plus four bytes, compared with the PWD page.
        if (cfg < 0 || c.length != 5) {
            throw nak();
        }
        byte[] m = sectors[0];
        // A wrong password is NAKed and leaves an earlier authentication in place.
        if (!Arrays.equals(Arrays.copyOfRange(c, 1, 5), Arrays.copyOfRange(m, (cfg + 2) * 4, (cfg + 3) * 4))) {
            throw nak();
        }
        authenticated = true;
        // Answers with the first two bytes of the PACK page.
        return Arrays.copyOfRange(m, (cfg + 3) * 4, (cfg + 3) * 4 + 2);
    }

    private byte[] des(int mode, byte[] iv, byte[] data) {
        // Rebuilds the key from pages 2Ch-2Fh by undoing setUlcKey's reversal, and repeats the
        // first half as the third DES key, giving the two-key form of DESede.
        byte[] key = new byte[24];
        for (int i = 0; i < 8; i++) {
            key[i] = key[16 + i] = sectors[0][0x2C * 4 + 7 - i];
            key[8 + i] = sectors[0][0x2E * 4 + 7 - i];
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] ulcAuthStep1(int keyNo) {
        if (!ulc || keyNo != 0) {
            throw nak();
        }
        byte[] rndB = new byte[8];
        new SecureRandom().nextBytes(rndB);
        // RndB is encrypted with a zero IV. The full answer is kept for step 2, and a copy is
        // returned.
        byte[] enc = des(Cipher.ENCRYPT_MODE, new byte[8], rndB);
        byte[] out = new byte[9];
        out[0] = (byte) 0xAF;
        System.arraycopy(enc, 0, out, 1, 8);
        authStep1 = out;
        return out.clone();
    }

    private byte[] ulcAuthStep2(byte[] c) {
        byte[] step1 = authStep1;
        // Taken and cleared first, so any failed step 2 needs a new step 1.
        authStep1 = null;
        if (step1 == null || c.length != 17) {
            throw nak();
        }
        byte[] encB = Arrays.copyOfRange(step1, 1, 9);
        // Recovers RndB. The reader's 16 bytes are then deciphered with IV = ek(RndB), continuing
        // the CBC chain from the tag's last block.
        byte[] plainB = des(Cipher.DECRYPT_MODE, new byte[8], encB);
        byte[] data = Arrays.copyOfRange(c, 1, 17);
        byte[] ab = des(Cipher.DECRYPT_MODE, encB, data);
        // RndB' is RndB rotated left by one byte, so 01 02 .. 08 becomes 02 .. 08 01. It must
        // match the second half of the decrypted data; the first half is RndA.
        byte[] rotB = Arrays.copyOfRange(plainB, 1, 9);
        rotB[7] = plainB[0];
        if (!Arrays.equals(rotB, Arrays.copyOfRange(ab, 8, 16))) {
            throw nak();
        }
        byte[] rotA = Arrays.copyOfRange(ab, 1, 9);
        rotA[7] = ab[0];
        authenticated = true;
        // RndA' is encrypted with the last 8 bytes the reader sent as IV. The answer is a zero
        // byte followed by that block.
        byte[] enc = des(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(data, 8, 16), rotA);
        byte[] out = new byte[9];
        System.arraycopy(enc, 0, out, 1, 8);
        return out;
    }

    /** A page of the given sector as the chip holds it (secrets included). */
    public byte[] page(int sectorNo, int page) {
        // Reads memory directly, with no access rules, for test assertions.
        return Arrays.copyOfRange(sectors[sectorNo], page * 4, page * 4 + 4);
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public void close() {
        // A field reset only: memory, counters, the signature, its lock and any cutNextAnswer
        // length are kept.
        connected = authenticated = readSinceReset = false;
        sector = 0;
        pendingSectorSelect = pendingCompatWrite = -1;
        authStep1 = null;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public long getTimeout() {
        // A fixed value; setTimeout has no effect.
        return 500L;
    }

    @Override
    public void setTimeout(long timeout) {
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        ProtocolDetails details = new ProtocolDetails();
        details.uid = uid.clone();
        details.atqa = new byte[] {0x44, 0x00};
        details.sak = 0;
        details.maxTransceiveLength = 253;
        return details;
    }
}

/*
 * Simulates an ICODE tag in memory. transceive checks the frame header and then filters by
 * addressing, select, quiet, privacy and destroyed state. It hands the command and body to
 * inventory or answer, which read and change the public fields; tests set those fields directly to
 * stage a tag and inspect them afterwards. Commands are linked by shared state: 0xB2 stores the
 * tag random that later XOR passwords are checked against, and a verified password type joins
 * open, which lifts protection. A MAM1 step leaves a key and an expected value that only the next
 * MAM2 can use.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.sim.SimType2Tag;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: a simulated ICODE tag behind the IReader the card classes talk through. It takes
 * complete ISO 15693 frames (flags, command, IC manufacturer code 0x04 for custom commands, UID
 * when addressed) and answers them from its own blocks, lock bits, AFI/DSFID, EAS, passwords,
 * page protection, signature and AES keys. Errors come back as {0x01, code}; a silent tag gives
 * an empty answer. The UID is kept in wire order (least significant byte first, as Android
 * reports it).
 */
public class ICodeTagSim implements IReader {

    private static final byte[] NONE = new byte[0];
    private static final byte[] OK = {0x00};

    /**
     * The constructor fills this array and hands the same array to ProtocolDetails, so a change
     * shows in both.
     */
    public final byte[] uid = new byte[8];
    public final int blocks;
    /**
     * Four bytes per block: block b sits at offsets 4b to 4b+3.
     */
    public final byte[] mem;
    public final boolean[] locked;
    public final byte[] easSequence = new byte[32];
    public byte afi, dsfid;
    public boolean afiLocked, dsfidLocked, afiProtected, easProtected, eas, easLocked;
    public boolean quiet, selected, privacy, destroyed;
    /** Passwords by type: 0x01 read, 0x02 write, 0x04 privacy, 0x08 destroy, 0x10 EAS/AFI. */
    public final Map<Integer, byte[]> passwords = new HashMap<>();
    /**
     * Password types verified by 0xB3; no command removes one.
     */
    public final Set<Integer> open = new HashSet<>();
    /**
     * Types locked by 0xB5, which 0xB4 then refuses to change.
     */
    public final Set<Integer> lockedPasswords = new HashSet<>();
    /** Page protection: blocks below the pointer form the low page; bits 0x01/0x02 (low), 0x10/0x20 (high). */
    public int protPointer;
    public byte protCondition;
    public byte[] signature = new byte[32];
    /**
     * Four 16-byte keys, picked by the low two bits of the key byte in an authentication request.
     */
    public final byte[][] aesKeys = new byte[4][16];

    private final SecureRandom random = new SecureRandom();
    private final ProtocolDetails details = new ProtocolDetails();
    /**
     * Set by 0xB2 and never cleared, so one random serves every password check until the next
     * 0xB2.
     */
    private byte[] tagRandom;
    /**
     * mamKey and mamExpected are left by MAM1 for the next MAM2; buffer keeps the last 0x39
     * response for 0x3A.
     */
    private byte[] mamKey, mamExpected, buffer;
    private boolean connected;
    private long timeout;

    /**
     * The UID is random apart from its top bytes: byte 7 is 0xE0, byte 6 is 0x04, byte 5 is the
     * family and bits 3–4 of byte 4 are the variant. The 0xE7 mask keeps the other random bits, so
     * a variant outside 0x18 would also change them.
     */
    public ICodeTagSim(int family, int variant, int blocks) {
        random.nextBytes(uid);
        uid[7] = (byte) 0xE0;
        uid[6] = 0x04;
        uid[5] = (byte) family;
        uid[4] = (byte) ((uid[4] & 0xE7) | variant);
        this.blocks = blocks;
        mem = new byte[blocks * 4];
        locked = new boolean[blocks];
        random.nextBytes(easSequence);
        // One entry for each of 0x01, 0x02, 0x04, 0x08 and 0x10, each starting as four zero bytes.
        for (int type = 1; type <= 0x10; type <<= 1) {
            passwords.put(type, new byte[4]);
        }
        details.uid = uid;
        details.maxTransceiveLength = 253;
    }

    /**
     * For example, SLIX2 gives family 1, variant 0x08 and 80 blocks (320 bytes); any type not
     * listed gets family 1, variant 0 and 28 blocks.
     */
    public static ICodeTagSim of(CardType type) {
        switch (type) {
            case ICodeSLIX: return new ICodeTagSim(1, 0x10, 28);
            case ICodeSLIX2: return new ICodeTagSim(1, 0x08, 80);
            case ICodeDNA: return new ICodeTagSim(1, 0x18, 64);
            case ICodeSLIS: return new ICodeTagSim(2, 0, 40);
            case ICodeSLIXS: return new ICodeTagSim(2, 0x10, 40);
            case ICodeSLIL: return new ICodeTagSim(3, 0, 8);
            case ICodeSLIXL: return new ICodeTagSim(3, 0x10, 8);
            default: return new ICodeTagSim(1, 0, 28);
        }
    }

    /** The factory as ICodeFactory.getInstance hands it out once the licence check has passed. */
    public static ICodeFactory factory() {
        return new ICodeFactory();
    }

    /** Signs the UID with the simulated tags' test key (secp128r1), as the originality signature. */
    public void signUid() {
        signature = SimType2Tag.signUid(uid);
    }

    @Override
    public byte[] transceive(byte[] f) {
        if (destroyed || f.length < 2) {
            return NONE;
        }
        int flags = f[0] & 0xFF, cmd = f[1] & 0xFF, p = 2;
        // Custom commands 0xA0–0xDF must carry 0x04 in the third byte, and p then steps past it;
        // without it the tag stays silent.
        if (cmd >= 0xA0 && cmd < 0xE0 && (f.length < 3 || f[p++] != 0x04)) {
            return NONE;
        }
        try {
            // Inventory frames skip the addressing checks below.
            if ((flags & 0x04) != 0) {
                return inventory(cmd, flags, f, p);
            }
            // Addressed frames are answered only on an exact 8-byte UID match. Unaddressed frames
            // with the select flag need a prior select, and all other frames are refused while
            // quiet.
            if ((flags & 0x20) != 0) {
                if (!Arrays.equals(Arrays.copyOfRange(f, p, p + 8), uid)) {
                    return NONE;
                }
                p += 8;
            } else if ((flags & 0x10) != 0 ? !selected : quiet) {
                return NONE;
            }
            byte[] d = Arrays.copyOfRange(f, p, f.length);
            // In privacy mode only 0xB2, and 0xB3 for type 0x04, get through; an empty body makes
            // d[0] throw, and the catch turns that into error 0x02.
            if (privacy && cmd != 0xB2 && !(cmd == 0xB3 && d[0] == 0x04)) {
                return NONE;
            }
            return answer(cmd, (flags & 0x40) != 0, d);
        } catch (ArrayIndexOutOfBoundsException e) {
            return err(0x02);
        }
    }

    private byte[] inventory(int cmd, int flags, byte[] f, int p) {
        if (cmd != 0x01 && cmd != 0xA0 && cmd != 0xA1) {
            return err(0x01);
        }
        // In an inventory, flag 0x10 means an AFI byte follows; a request AFI of 0 matches any
        // tag.
        byte requestAfi = (flags & 0x10) != 0 ? f[p++] : 0;
        if (quiet || privacy || requestAfi != 0 && requestAfi != afi) {
            return NONE;
        }
        // Mask bits are compared least significant bit first across the UID bytes: a 12-bit mask
        // checks all of uid[0] and the low four bits of uid[1].
        int bits = f[p++] & 0xFF;
        for (int i = 0; i < bits; i++) {
            if ((((f[p + i / 8] ^ uid[i / 8]) >> (i % 8)) & 1) != 0) {
                return NONE;
            }
        }
        if (cmd != 0x01) {
            // (FAST) INVENTORY READ: first block, then the block count minus one; silent on an error
            p += (bits + 7) / 8;
            byte[] data = read(f[p] & 0xFF, (f[p + 1] & 0xFF) + 1, false);
            return data[0] == 0 ? data : NONE;
        }
        // Status 0, DSFID, then the UID: 10 bytes.
        return cat(new byte[]{0x00, dsfid}, uid);
    }

    private byte[] answer(int cmd, boolean option, byte[] d) {
        switch (cmd) {
            // Also clears select; only 0x25 or 0x26 end the quiet state.
            case 0x02: quiet = true; selected = false; return NONE;
            // The option flag adds a lock-status byte before each block's data.
            case 0x20: return read(d[0] & 0xFF, 1, option);
            case 0x23: return read(d[0] & 0xFF, (d[1] & 0xFF) + 1, option);
            case 0x21: return write(d[0] & 0xFF, Arrays.copyOfRange(d, 1, 5));
            case 0x22:
                if ((d[0] & 0xFF) >= blocks) return err(0x10);
                if (locked[d[0] & 0xFF]) return err(0x11);
                locked[d[0] & 0xFF] = true;
                return OK;
            case 0x25: selected = true; quiet = false; return OK;
            case 0x26: selected = false; quiet = false; return OK;
            case 0x27:
                // A protected AFI needs password type 0x10 opened first; a locked AFI is refused
                // regardless.
                if (afiLocked || afiProtected && !open.contains(0x10)) return err(0x12);
                afi = d[0];
                return OK;
            case 0x28: if (afiLocked) return err(0x11); afiLocked = true; return OK;
            case 0x29: if (dsfidLocked) return err(0x12); dsfid = d[0]; return OK;
            case 0x2A: if (dsfidLocked) return err(0x11); dsfidLocked = true; return OK;
            case 0x2B:
                // Status, info byte, UID, DSFID, AFI, the highest block number (27 for 28 blocks)
                // and two fixed bytes.
                return cat(new byte[]{0x00, 0x0F}, cat(uid, new byte[]{dsfid, afi, (byte) (blocks - 1), 0x03, 0x01}));
            case 0x2C: {
                // The count arrives minus one: first 2 with count byte 1 covers blocks 2 and 3 and
                // returns status 0 plus two lock bytes.
                int first = d[0] & 0xFF, n = (d[1] & 0xFF) + 1;
                if (first + n > blocks) return err(0x10);
                byte[] out = new byte[n + 1];
                for (int i = 0; i < n; i++) out[i + 1] = (byte) (locked[first + i] ? 1 : 0);
                return out;
            }
            case 0xA2: case 0xA3:
                if (easLocked || easProtected && !open.contains(0x10)) return err(0x12);
                // 0xA2 sets the EAS state and 0xA3 clears it; 0xA5 answers only while it is set.
                eas = cmd == 0xA2;
                return OK;
            case 0xA4: if (easLocked) return err(0x11); easLocked = true; return OK;
            case 0xA5: return eas ? cat(OK, easSequence) : NONE;
            case 0xA6:
                if (!open.contains(0x10)) return err(0x0F);
                // The option flag picks which protection is switched on: AFI with it, EAS without.
                if (option) afiProtected = true; else easProtected = true;
                return OK;
            case 0xB2:
                // Each call replaces the random, so an XOR password built from an earlier random
                // no longer matches.
                tagRandom = new byte[2];
                random.nextBytes(tagRandom);
                return cat(OK, tagRandom);
            case 0xB3:
                // A wrong password gives silence, not an error code. A match opens that type for
                // good, and type 0x04 also ends privacy mode.
                if (!passwordMatches(d[0], Arrays.copyOfRange(d, 1, d.length))) return NONE;
                open.add((int) d[0]);
                if (d[0] == 0x04) privacy = false;
                return OK;
            case 0xB4:
                if (!open.contains((int) d[0]) || lockedPasswords.contains((int) d[0])) return err(0x0F);
                // The new password is stored as sent, without the XOR that passwordMatches
                // applies.
                passwords.put((int) d[0], Arrays.copyOfRange(d, 1, 5));
                return OK;
            case 0xB5:
                if (!open.contains((int) d[0])) return err(0x0F);
                lockedPasswords.add((int) d[0]);
                return OK;
            case 0xB6:
                // Changing page protection needs both the read (0x01) and write (0x02) passwords
                // opened.
                if (!open.contains(0x01) || !open.contains(0x02)) return err(0x0F);
                protPointer = d[0] & 0xFF;
                protCondition = d[1];
                return OK;
            case 0xB9: case 0xBA: {
                int type = cmd == 0xB9 ? 0x08 : 0x04;
                // An empty body relies on an earlier 0xB3 for this type; otherwise the body must
                // be the XOR password. Destroy silences every later frame.
                if (d.length == 0 ? !open.contains(type) : !passwordMatches((byte) type, d)) return NONE;
                destroyed = cmd == 0xB9;
                privacy = cmd == 0xBA;
                return OK;
            }
            case 0xBD: return cat(OK, signature);
            case 0x35: case 0x39: return authenticate(cmd, d);
            // The buffered response stays until the next 0x39, so it can be fetched more than
            // once.
            case 0x3A: return buffer == null ? err(0x0F) : cat(new byte[]{0x00, 0x00}, reverse(buffer));
            default: return err(0x01);
        }
    }

    /**
     * A read-protected block anywhere in the range drops the partial output and returns 0x15.
     * read(1, 2, true) gives 1 + 2 × 5 = 11 bytes.
     */
    private byte[] read(int first, int n, boolean option) {
        if (first + n > blocks) {
            return err(0x10);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        for (int b = first; b < first + n; b++) {
            if (protectedFor(b, 0x01)) {
                return err(0x15);
            }
            if (option) {
                out.write(locked[b] ? 1 : 0);
            }
            out.write(mem, b * 4, 4);
        }
        return out.toByteArray();
    }

    private byte[] write(int b, byte[] data) {
        if (b >= blocks) {
            return err(0x10);
        }
        // Lock bits and write-protected pages give the same 0x12.
        if (locked[b] || protectedFor(b, 0x02)) {
            return err(0x12);
        }
        System.arraycopy(data, 0, mem, b * 4, 4);
        return OK;
    }

    private boolean protectedFor(int block, int bit) {
        // The low nibble of protCondition covers blocks below protPointer and the high nibble
        // covers the rest; bit is 0x01 for reads or 0x02 for writes, the password type that lifts
        // it. With protPointer 4 and protCondition 0x20, block 6 is write-protected until password
        // 0x02 is open, and block 2 is not protected.
        int condition = (protCondition >> (block < protPointer ? 0 : 4)) & bit;
        return condition != 0 && !open.contains(bit);
    }

    /** The XOR password of SET PASSWORD, ENABLE PRIVACY and DESTROY: password ^ (random || random). */
    private boolean passwordMatches(byte type, byte[] xorPassword) {
        // Needs a prior 0xB2 and exactly four bytes.
        if (tagRandom == null || xorPassword.length != 4) {
            return false;
        }
        byte[] plain = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The two random bytes alternate: with random AB CD, password 11 22 33 44 is sent as
            // BA EF 98 89.
            plain[i] = (byte) (xorPassword[i] ^ tagRandom[i % 2]);
        }
        return Arrays.equals(plain, passwords.get((int) type));
    }

    /**
     * AES authentication (ISO 29167-10) as ICODE DNA answers it: TAM1 (0x00), MAM1 (0x02), MAM2
     * (0x06). Values go MSB first inside the cipher blocks and reversed on the wire.
     */
    private byte[] authenticate(int cmd, byte[] d) {
        // d[1] selects the step: 0x06 finishes the mutual exchange, 0x02 starts it, and any other
        // value takes the single-response path.
        if (d[1] == 0x06) {
            if (mamKey == null) {
                return err(0x0F);
            }
            // The reader's 16 bytes, put back into cipher order, are encrypted with the MAM1 key
            // and must equal the stored value; the key is cleared before the comparison, so each
            // MAM1 allows one try.
            byte[] plain = aes(mamKey, reverse(Arrays.copyOfRange(d, 2, 18)));
            mamKey = null;
            return Arrays.equals(plain, mamExpected) ? new byte[]{0x00, (byte) 0xA7} : err(0x0F);
        }
        // The 10 challenge bytes follow at d[3] to d[12].
        byte[] key = aesKeys[d[2] & 3];
        byte[] iChallenge = reverse(Arrays.copyOfRange(d, 3, 13));
        byte[] tRandom = new byte[d[1] == 0x02 ? 10 : 4];
        random.nextBytes(tRandom);
        if (d[1] == 0x02) {
            // The cipher block is 2 fixed bytes, random bytes 0–3 and the 10-byte challenge, 16 in
            // all; random bytes 4–9 follow in clear, and the 22 bytes are reversed for the wire.
            byte[] block = aes(key, cat(new byte[]{(byte) 0xDA, (byte) 0x83},
                    cat(Arrays.copyOfRange(tRandom, 0, 4), iChallenge)));
            mamKey = key;
            // Expected MAM2 plaintext: 2 fixed bytes, challenge bytes 6–9, random bytes 4–9, then
            // random bytes 0–3, again 16 bytes.
            mamExpected = cat(new byte[]{(byte) 0xDA, (byte) 0x80}, cat(Arrays.copyOfRange(iChallenge, 6, 10),
                    cat(Arrays.copyOfRange(tRandom, 4, 10), Arrays.copyOfRange(tRandom, 0, 4))));
            return cat(new byte[]{0x00, 0x00}, reverse(cat(block, Arrays.copyOfRange(tRandom, 4, 10))));
        }
        // 2 fixed bytes, 4 random bytes and the 10-byte challenge fill exactly one block.
        byte[] response = aes(key, cat(new byte[]{(byte) 0x96, (byte) 0xC5}, cat(tRandom, iChallenge)));
        if (cmd == 0x39) {
            buffer = response;
            return OK;
        }
        return cat(new byte[]{0x00, 0x00}, reverse(response));
    }

    private static byte[] aes(byte[] key, byte[] data) {
        try {
            // No padding, so every input must be a whole 16-byte block; each caller above builds
            // exactly one.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] err(int code) {
        return new byte[]{0x01, (byte) code};
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] reverse(byte[] a) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = a[a.length - 1 - i];
        }
        return out;
    }

    @Override
    public void close() {
        // Only the flag changes; transceive never checks it.
        connected = false;
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setTimeout(long timeout) {
        // Kept only for getTimeout; no answer is delayed by it.
        this.timeout = timeout;
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        return details;
    }
}

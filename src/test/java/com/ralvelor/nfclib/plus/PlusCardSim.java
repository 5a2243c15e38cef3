/*
 * Every frame from the reader goes through transceive and frame, which pick a handler by security
 * level. SL1 frames go to layer3 until RATS; after that, like SL0 and SL3 frames, they go to
 * command, which dispatches on the first byte. Handlers share the session state set by firstAuth
 * and followingAuth. That state is the authenticated key, which fixes the one sector that reads,
 * writes and value operations may touch, together with the TI, the read and write counters, and
 * the session keys behind every IV and MAC. A session lasts from a successful FOLLOWING AUTH until
 * connect, RESET AUTH or the next FIRST AUTH. connect also applies a pending change to SL3.
 */
package com.ralvelor.nfclib.plus;

import android.nfc.Tag;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.sim.RawSignature;
import com.ralvelor.nfclib.sim.SimulatedClassicCard;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: a simulated MIFARE Plus card (Plus X, or Plus EV1) of 2K or 4K, reached through
 * {@link IReader}. It keeps its own blocks, AES keys (by key number: 0x4000 + 2 * sector for key A,
 * + 1 for key B, 0x9000..0x9004 card keys, 0x8000 originality) and security level, and answers
 * the native commands from them: SL0 write/commit perso; SL3 first authentication (EV0, or EV1
 * secure messaging when PCDCap2 starts with 01) with session keys, counters, CMACs and
 * encryption, reads, writes, value operations; SL1 MIFARE Classic commands on layer 3 (keys in
 * the sector trailers), RATS and then I-blocks on layer 4; GET_VERSION and READ_SIG on EV1, the
 * signature being made over the UID with the card's own secp224r1 test key pair. Errors are
 * answered with the card's status codes; a MIFARE Classic NAK makes {@link #transceive} throw.
 * New cards have all AES keys zero and MIFARE Classic transport keys (FF..FF) in the trailers;
 * tests read and set {@code blocks}, {@code keys} and {@code level} directly.
 */
public class PlusCardSim implements IReader {

    /**
     * One-byte status answers; OK also starts every successful native answer.
     */
    static final byte OK = (byte) 0x90, AUTH_ERROR = 6, MAC_ERROR = 8, BLOCK_ERROR = 9,
            INVALID_COMMAND = 0x0B, FORMAT_ERROR = 0x0C;
    static final byte[] HISTORICAL = {(byte) 0xC1, 5, 0x2F, 0x2F, 1, (byte) 0xBC, (byte) 0xD6};

    /**
     * Only ev1 cards answer GET_VERSION and READ_SIG and can run EV1 secure messaging.
     */
    final boolean ev1;
    final int sectors;
    /**
     * Copied into block 0; bytes 3 to 6 must appear in a layer-3 authentication frame.
     */
    final byte[] uid = {4, 0x51, 0x62, 0x73, (byte) 0x84, (byte) 0x95, (byte) 0xA6};
    final byte[][] blocks;
    /**
     * Key number to 16-byte AES key; firstAuth, perso and key writes accept only numbers already
     * present.
     */
    final Map<Integer, byte[]> keys = new HashMap<>();
    /**
     * Numbers written by WRITE PERSO; COMMIT PERSO needs 0x9000, 0x9001 and 0x9003 among them.
     */
    final Set<Integer> persoWritten = new HashSet<>();
    /**
     * 0, 1 or 3; it decides how frame and command dispatch, and COMMIT PERSO or a reconnect after
     * the 0x9003 authentication in SL1 changes it.
     */
    int level;
    /**
     * Uncompressed point: 04, then X and Y as 56 hex digits each, for tests to check READ_SIG
     * with.
     */
    String publicKeyHex;
    private byte[] signature;
    private final ProtocolDetails details = new ProtocolDetails();
    private final SecureRandom random = new SecureRandom();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /**
     * layer4 is set by RATS and cleared by connect; switchToSL3 waits for the next connect; ev1Sm
     * holds for the session, pendingSm between the two authentication steps.
     */
    private boolean connected, layer4, switchToSL3, ev1Sm, pendingSm;
    /**
     * pendingKey lives from FIRST AUTH to FOLLOWING AUTH and authKey for the session, both -1 when
     * unset; classicSector is the sector of the last successful layer-3 authentication.
     */
    private int pendingKey = -1, authKey = -1, classicSector = -1, versionFrame, rCtr, wCtr;
    private byte[] rndB, pcdCap, ti, kEnc, kMac;
    /**
     * Result of the last value operation, null until one runs; transferAddr is the address byte of
     * its source block.
     */
    private Integer transferValue;
    private byte transferAddr;

    public PlusCardSim(boolean ev1, boolean fourK, int level) {
        this.ev1 = ev1;
        this.level = level;
        sectors = fourK ? 40 : 32;
        blocks = new byte[fourK ? 256 : 128][16];
        System.arraycopy(uid, 0, blocks[0], 0, 7);
        // Every sector trailer gets the transport key bytes, and both AES keys of each sector
        // start zeroed.
        for (int s = 0; s < sectors; s++) {
            blocks[trailer(s)] = hex("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
            keys.put(0x4000 + 2 * s, new byte[16]);
            keys.put(0x4001 + 2 * s, new byte[16]);
        }
        for (int k : new int[] {0x8000, 0x9000, 0x9001, 0x9002, 0x9003, 0x9004}) {
            // The 0x8000 key is random, and perso refuses to replace it.
            keys.put(k, k == 0x8000 ? random(16) : new byte[16]);
        }
        details.uid = uid;
        details.atqa = new byte[] {0x42, 0};
        // The SAK reflects the level at construction only.
        details.sak = (short) (level == 1 ? 0x18 : 0x20);
        details.historicalBytes = HISTORICAL;
        details.maxTransceiveLength = 253;
        // Each card has its own key pair, and the signature covers the UID as it was at
        // construction.
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", BC);
            gen.initialize(new ECGenParameterSpec("secp224r1"));
            KeyPair pair = gen.generateKeyPair();
            ECPublicKey pub = (ECPublicKey) pair.getPublic();
            publicKeyHex = "04" + fixed(pub.getW().getAffineX()) + fixed(pub.getW().getAffineY());
            signature = RawSignature.sign(pair.getPrivate(), uid, 28);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- IReader ----

    @Override public void connect() {
        // A new connection drops layer 4, any authentication, a kept value and a half-read
        // version, but keeps level, blocks, keys and counters; a change to SL3 earned in SL1 takes
        // effect here.
        connected = true;
        layer4 = false;
        pendingKey = authKey = classicSector = -1;
        transferValue = null;
        versionFrame = 0;
        if (switchToSL3) {
            level = 3;
            switchToSL3 = false;
        }
    }

    @Override public void close() {
        // Only clears connected; every frame until the next connect becomes a NAK.
        connected = false;
    }

    @Override public boolean isConnected() {
        return connected;
    }

    @Override public long getTimeout() {
        return 500;
    }

    @Override public void setTimeout(long timeout) {
    }

    @Override public ProtocolDetails getProtocolDetails() {
        return details;
    }

    @Override public byte[] transceive(byte[] frame) {
        // A null from frame becomes NxpNfcLibException, so callers see a NAK as an exception.
        byte[] answer = frame(frame);
        if (answer == null) {
            throw new NxpNfcLibException("NAK");
        }
        return answer;
    }

    /**
     * An Android tag (NfcA and MifareClassic, SAK 0x18) whose tag service hands every frame to
     * this card, so that android.nfc.tech.MifareClassic reaches it in SL1. Robolectric only.
     */
    public Tag androidTag() {
        // The tag carries SAK 0x18 whatever the current level.
        return SimulatedClassicCard.tag(uid, (short) 0x18, details.atqa, this::connect, this::frame);
    }

    /** One frame as the RF field carries it; null stands for a NAK or no answer. */
    byte[] frame(byte[] c) {
        // A disconnected card, an empty frame, or a layer-4 frame with no room for a command after
        // its block header gets no answer.
        if (!connected || c.length == 0 || (level == 1 && layer4 && c.length == 1)) {
            return null;
        }
        // On layer 4 the first byte is the block header; it is stripped before the native command
        // and put back in front of the answer, so {0x02, 0x78} answers {0x02, OK}.
        if (level == 1 && layer4) {
            byte[] r = command(Arrays.copyOfRange(c, 1, c.length));
            return r == null ? null : cat(new byte[] {c[0]}, r);
        }
        if (level == 1) {
            return layer3(c);
        }
        return command(c);
    }

    // ---- SL1, ISO 14443-3: MIFARE Classic and the AES probe ----

    private byte[] layer3(byte[] c) {
        int cmd = c[0] & 0xFF;
        // RATS switches to layer 4 and answers a fixed ATS start followed by the historical bytes.
        if (cmd == 0xE0 && c.length == 2) {
            layer4 = true;
            return cat(hex("0C75778002"), HISTORICAL);
        }
        // The three AES authentication commands are taken on layer 3 too, so SL1 can authenticate
        // with AES keys.
        if (cmd == 0x70 || cmd == 0x72 || cmd == 0x78) {
            return command(c);
        }
        // Every other command needs a block number that exists; a frame without one is a NAK.
        int b = c.length > 1 ? c[1] & 0xFF : -1;
        if (b < 0 || b >= blocks.length) {
            return null;
        }
        int s = sectorOf(b);
        // Command, block, UID bytes 3 to 6, then the 6-byte key in clear; key A is trailer bytes 0
        // to 5, key B bytes 10 to 15. Success answers an empty array, which is not a NAK, and
        // opens the sector; failure closes any sector opened before.
        if ((cmd == 0x60 || cmd == 0x61) && c.length == 12) {
            byte[] t = blocks[trailer(s)];
            byte[] key = cmd == 0x60 ? Arrays.copyOf(t, 6) : Arrays.copyOfRange(t, 10, 16);
            boolean ok = Arrays.equals(key, Arrays.copyOfRange(c, 6, 12))
                    && Arrays.equals(Arrays.copyOfRange(c, 2, 6), Arrays.copyOfRange(uid, 3, 7));
            classicSector = ok ? s : -1;
            return ok ? new byte[0] : null;
        }
        // Reads, writes and value operations reach only the sector opened last.
        if (s != classicSector) {
            return null;
        }
        if (cmd == 0x30 && c.length == 2) {
            byte[] data = blocks[b].clone();
            // Key A reads back as zeros from a trailer; key B and the other bytes come back as
            // stored.
            if (b == trailer(s)) {
                Arrays.fill(data, 0, 6, (byte) 0);
            }
            return data;
        }
        if (cmd == 0xA0 && c.length == 18) {
            blocks[b] = Arrays.copyOfRange(c, 2, 18);
            return new byte[0];
        }
        // C0 decrements, C1 increments and C2 restores (adds 0) a value block by a 4-byte
        // little-endian operand, keeping the result and the address byte for TRANSFER; the block
        // itself does not change. Value 10 incremented by 5 keeps 15.
        if ((cmd == 0xC0 || cmd == 0xC1 || cmd == 0xC2) && c.length == 6 && value(b) != null) {
            int operand = le(c, 2);
            transferValue = value(b) + (cmd == 0xC1 ? operand : cmd == 0xC0 ? -operand : 0);
            transferAddr = blocks[b][12];
            return new byte[0];
        }
        // TRANSFER writes the kept value into block b, which may differ from the source; the value
        // stays kept, so a second transfer repeats it.
        if (cmd == 0xB0 && c.length == 2 && transferValue != null) {
            blocks[b] = valueBlock(transferValue, transferAddr);
            return new byte[0];
        }
        return null;
    }

    // ---- native commands (SL0, SL3, and SL1 on layer 4) ----

    private byte[] command(byte[] c) {
        int cmd = c[0] & 0xFF;
        // GET_VERSION and its continuation are handled before versionFrame is cleared, so any
        // other command in between breaks the sequence.
        if (cmd == 0x60 || cmd == 0xAF) {
            return version(cmd);
        }
        versionFrame = 0;
        // READ_SIG exists only on EV1; on other cards 0x3C falls through to INVALID_COMMAND.
        if (cmd == 0x3C && ev1) {
            return cat(new byte[] {OK}, signature);
        }
        if (cmd == 0x70) {
            return firstAuth(c);
        }
        if (cmd == 0x72) {
            return followingAuth(c);
        }
        if (cmd == 0x78) {
            // RESET AUTH ends the session; the session keys stay, but without authKey no access
            // passes.
            authKey = pendingKey = -1;
            return new byte[] {OK};
        }
        if (level == 0 && cmd == 0xA8) {
            return perso(c);
        }
        if (level == 0 && cmd == 0xAA) {
            // A parameter byte of 1 commits to SL1, anything else to SL3.
            if (!persoWritten.containsAll(Arrays.asList(0x9000, 0x9001, 0x9003))) {
                return new byte[] {FORMAT_ERROR};
            }
            level = c.length > 1 && c[1] == 1 ? 1 : 3;
            return new byte[] {OK};
        }
        if (level == 3 && cmd >= 0x30 && cmd <= 0x37) {
            return read(c);
        }
        if (level == 3 && cmd >= 0xA0 && cmd <= 0xA3) {
            return write(c);
        }
        if (level == 3 && (cmd >= 0xB0 && cmd <= 0xB9 || cmd == 0xC2 || cmd == 0xC3)) {
            return valueOperation(c);
        }
        return new byte[] {INVALID_COMMAND};
    }

    private byte[] version(int cmd) {
        // 0x60 and the first 0xAF each answer AF with seven bytes whose sixth differs between 4K
        // and 2K; the next 0xAF answers OK, the UID and fixed bytes and ends the sequence. 0xAF
        // with no 0x60 before it is refused.
        if (!ev1 || (cmd == 0xAF && versionFrame == 0)) {
            return new byte[] {INVALID_COMMAND};
        }
        versionFrame = cmd == 0x60 ? 1 : versionFrame + 1;
        byte[] hwSw = {4, 2, 1, 0x11, 0, (byte) (sectors == 40 ? 0x18 : 0x16), 5};
        if (versionFrame < 3) {
            return cat(new byte[] {(byte) 0xAF}, hwSw);
        }
        versionFrame = 0;
        return cat(new byte[] {OK}, uid, hex("BA7C401122"), new byte[] {0x10, 0x19});
    }

    private byte[] perso(byte[] c) {
        // Command, 2-byte little-endian number, 16 bytes. Blocks 1 up to the last are written,
        // keys other than 0x8000 replaced, and 0xB000 to 0xB003 only recorded. Block 0 and other
        // numbers give BLOCK_ERROR. A8 00 40 plus 16 bytes replaces key 0x4000.
        if (c.length != 19) {
            return new byte[] {FORMAT_ERROR};
        }
        int bn = le2(c, 1);
        byte[] data = Arrays.copyOfRange(c, 3, 19);
        if (bn > 0 && bn < blocks.length) {
            blocks[bn] = data;
        } else if (keys.containsKey(bn) && bn != 0x8000) {
            keys.put(bn, data);
        } else if (bn < 0xB000 || bn > 0xB003) {
            return new byte[] {BLOCK_ERROR};
        }
        persoWritten.add(bn);
        return new byte[] {OK};
    }

    private byte[] firstAuth(byte[] c) {
        // Command, 2-byte little-endian key number, capability length up to 6, then those
        // capability bytes; missing ones are zero-filled to 6. A new FIRST AUTH ends any session,
        // and the answer is OK and RndB under the key in ECB.
        int bn = le2(c, 1);
        if (c.length < 4 || (c[3] & 0xFF) > 6 || c.length != 4 + c[3]) {
            return new byte[] {FORMAT_ERROR};
        }
        if (!keys.containsKey(bn) || level == 0) {
            return new byte[] {BLOCK_ERROR};
        }
        authKey = -1;
        pendingKey = bn;
        pcdCap = Arrays.copyOfRange(c, 4, 10);
        // EV1 secure messaging is chosen when the first capability byte is 1, on EV1 cards only.
        pendingSm = ev1 && c.length > 4 && c[4] == 1;
        rndB = random(16);
        return cat(new byte[] {OK}, aes(true, keys.get(bn), null, rndB));
    }

    private byte[] followingAuth(byte[] c) {
        // The 32 bytes after the command are RndA and RndB rotated left by one byte, CBC-encrypted
        // with a zero IV; a mismatch drops the pending key, so a retry must restart with FIRST
        // AUTH.
        if (pendingKey < 0 || c.length != 33) {
            return new byte[] {INVALID_COMMAND};
        }
        byte[] key = keys.get(pendingKey);
        byte[] plain = aes(false, key, new byte[16], Arrays.copyOfRange(c, 1, 33));
        byte[] rndA = Arrays.copyOf(plain, 16);
        if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotate(rndB))) {
            pendingKey = -1;
            return new byte[] {AUTH_ERROR};
        }
        authKey = pendingKey;
        pendingKey = -1;
        ev1Sm = pendingSm;
        // Each session gets a new TI, and both counters restart at 0.
        ti = random(4);
        rCtr = wCtr = 0;
        if (ev1Sm) {
            // EV1 session keys are CMACs under the authentication key over a 6-byte label and a
            // 26-byte SV of 2 + 6 + 10 + 8 bytes from RndA and RndB.
            byte[] sv = cat(Arrays.copyOf(rndA, 2), xor(Arrays.copyOfRange(rndA, 2, 8), Arrays.copyOf(rndB, 6)),
                    Arrays.copyOfRange(rndB, 6, 16), Arrays.copyOfRange(rndA, 8, 16));
            kEnc = cmac(key, cat(hex("A55A00010080"), sv));
            kMac = cmac(key, cat(hex("5AA500010080"), sv));
        } else {
            // EV0 session keys encrypt 16 bytes: 5 from RndA, 5 from RndB, 5 XORed from both and a
            // constant, 0x11 for the encryption key and 0x22 for the MAC key.
            kEnc = aes(true, key, null, cat(Arrays.copyOfRange(rndA, 11, 16), Arrays.copyOfRange(rndB, 11, 16),
                    xor(Arrays.copyOfRange(rndA, 4, 9), Arrays.copyOfRange(rndB, 4, 9)), new byte[] {0x11}));
            kMac = aes(true, key, null, cat(Arrays.copyOfRange(rndA, 7, 12), Arrays.copyOfRange(rndB, 7, 12),
                    xor(Arrays.copyOf(rndA, 5), Arrays.copyOf(rndB, 5)), new byte[] {0x22}));
        }
        // Authenticating with 0x9003 in SL1 raises the card to SL3, but only from the next
        // connect.
        if (level == 1 && authKey == 0x9003) {
            switchToSL3 = true;
        }
        // 32 bytes: TI, RndA rotated, 6 zero bytes and the capabilities echoed, then CBC-encrypted
        // with a zero IV.
        byte[] answer = cat(ti, rotate(rndA), new byte[6], Arrays.copyOf(pcdCap, 6));
        return cat(new byte[] {OK}, aes(true, key, new byte[16], answer));
    }

    private byte[] read(byte[] c) {
        int cmd = c[0] & 0xFF;
        // Of 0x30 to 0x37, bit 0 asks for a response MAC, 0x30 to 0x33 carry a command MAC, and
        // 0x30, 0x31, 0x34 and 0x35 encrypt the data.
        boolean macCmd = cmd <= 0x33, macResp = (cmd & 1) == 1, enc = cmd == 0x30 || cmd == 0x31
                || cmd == 0x34 || cmd == 0x35;
        // Command, 2-byte block number, block count, and an 8-byte MAC when macCmd.
        if (c.length != (macCmd ? 12 : 4)) {
            return new byte[] {FORMAT_ERROR};
        }
        if (authKey < 0) {
            return new byte[] {AUTH_ERROR};
        }
        // The command MAC uses the read counter before this read, the IV and response MAC the
        // incremented one, so a session's first read is checked with 0 and answered with 1.
        if (macCmd && !Arrays.equals(mac(c[0], rCtr, Arrays.copyOfRange(c, 1, 4)), Arrays.copyOfRange(c, 4, 12))) {
            return new byte[] {MAC_ERROR};
        }
        int bn = le2(c, 1), n = c[3] & 0xFF;
        byte[] status = access(bn, n);
        if (status != null) {
            return status;
        }
        byte[] data = new byte[0];
        for (int i = 0; i < n; i++) {
            data = cat(data, blocks[bn + i]);
        }
        rCtr++;
        if (enc) {
            data = aes(true, kEnc, responseIv(), data);
        }
        byte[] answer = cat(new byte[] {OK}, data);
        // The response MAC covers block number, count and the data as sent, encrypted or not.
        return macResp ? cat(answer, mac(OK, rCtr, cat(Arrays.copyOfRange(c, 1, 4), data))) : answer;
    }

    private byte[] write(byte[] c) {
        int cmd = c[0] & 0xFF;
        // 27 bytes are command, block number, one block and the MAC; each further block adds 16,
        // so (length - 11) must divide by 16.
        if (c.length < 27 || (c.length - 11) % 16 != 0) {
            return new byte[] {FORMAT_ERROR};
        }
        if (authKey < 0) {
            return new byte[] {AUTH_ERROR};
        }
        byte[] sent = Arrays.copyOfRange(c, 1, c.length - 8);
        // MAC over block number and data with the write counter before this write.
        if (!Arrays.equals(mac(c[0], wCtr, sent), Arrays.copyOfRange(c, c.length - 8, c.length))) {
            return new byte[] {MAC_ERROR};
        }
        int bn = le2(c, 1);
        byte[] data = Arrays.copyOfRange(sent, 2, sent.length);
        // 0xA0 and 0xA1 carry encrypted data, 0xA2 and 0xA3 plain.
        if (cmd <= 0xA1) {
            data = aes(false, kEnc, commandIv(), data);
        }
        if (bn >= 0x4000 && keys.containsKey(bn)) {
            // A key write must be encrypted and one block long, and must be made under 0x9000 or a
            // key differing from the target only in bit 0. After 0x4002, writing 0x4003 passes
            // (XOR 1), while 0x4004 gives XOR 6 and AUTH_ERROR.
            if (cmd > 0xA1 || data.length != 16 || (authKey != 0x9000 && (authKey ^ bn) > 1)) {
                return new byte[] {AUTH_ERROR};
            }
            keys.put(bn, data);
        } else {
            byte[] status = access(bn, data.length / 16);
            if (status != null) {
                return status;
            }
            for (int i = 0; i < data.length / 16; i++) {
                blocks[bn + i] = Arrays.copyOfRange(data, 16 * i, 16 * i + 16);
            }
        }
        return writeDone(cmd);
    }

    private byte[] valueOperation(byte[] c) {
        int cmd = c[0] & 0xFF;
        boolean withTransfer = cmd >= 0xB6 && cmd <= 0xB9;
        boolean withValue = cmd <= 0xB3 || withTransfer;
        // B6 to B9 name a destination, and B0 to B3 and B6 to B9 carry an encrypted value. Frame
        // lengths are 29 for B6 to B9, 27 for B0 to B3, and 11 for B4, B5, C2 and C3.
        if (c.length != (withTransfer ? 5 : 3) + (withValue ? 16 : 0) + 8) {
            return new byte[] {FORMAT_ERROR};
        }
        if (authKey < 0) {
            return new byte[] {AUTH_ERROR};
        }
        byte[] sent = Arrays.copyOfRange(c, 1, c.length - 8);
        if (!Arrays.equals(mac(c[0], wCtr, sent), Arrays.copyOfRange(c, c.length - 8, c.length))) {
            return new byte[] {MAC_ERROR};
        }
        // Without a transfer the destination is the source, and both must pass the sector check.
        int src = le2(c, 1), dst = withTransfer ? le2(c, 3) : src;
        byte[] status = access(src, 1);
        if (status == null) {
            status = access(dst, 1);
        }
        if (status != null) {
            return status;
        }
        // B4 and B5 write the kept value into the source block, so a value operation must have run
        // since the last connect.
        if (cmd == 0xB4 || cmd == 0xB5) {
            if (transferValue == null) {
                return new byte[] {FORMAT_ERROR};
            }
            blocks[src] = valueBlock(transferValue, transferAddr);
            return writeDone(cmd);
        }
        if (value(src) == null) {
            return new byte[] {FORMAT_ERROR};
        }
        int operand = 0;
        if (withValue) {
            // The operand is the first 4 bytes, little endian, of the decrypted 16-byte value
            // field.
            operand = le(aes(false, kEnc, commandIv(), Arrays.copyOfRange(sent, sent.length - 16, sent.length)), 0);
        }
        // B2, B3, B8 and B9 subtract; the rest add, C2 and C3 with an operand of 0.
        boolean down = cmd == 0xB2 || cmd == 0xB3 || cmd == 0xB8 || cmd == 0xB9;
        transferValue = value(src) + (down ? -operand : operand);
        transferAddr = blocks[src][12];
        if (withTransfer) {
            blocks[dst] = valueBlock(transferValue, transferAddr);
        }
        return writeDone(cmd);
    }

    private byte[] writeDone(int cmd) {
        // The write counter steps before the response MAC that odd commands ask for, so that MAC
        // uses the new count.
        wCtr++;
        return (cmd & 1) == 1 ? cat(new byte[] {OK}, mac(OK, wCtr, new byte[0])) : new byte[] {OK};
    }

    /** Blocks bn..bn+n-1 must exist and lie in the sector of the key authenticated with. */
    private byte[] access(int bn, int n) {
        // Only a sector key opens blocks, and only in its own sector: 0x4003 gives (0x4003 -
        // 0x4000) / 2 = 1, blocks 4 to 7. Card and 0x8000 keys map to sector numbers far above 39,
        // the highest sectorOf returns, so they open nothing.
        if (n < 1 || bn + n > blocks.length) {
            return new byte[] {BLOCK_ERROR};
        }
        for (int b = bn; b < bn + n; b++) {
            if (authKey < 0x4000 || sectorOf(b) != (authKey - 0x4000) / 2) {
                return new byte[] {AUTH_ERROR};
            }
        }
        return null;
    }

    // ---- helpers ----

    int sectorOf(int block) {
        // Blocks 0 to 127 form 4-block sectors 0 to 31, and blocks 128 to 255 form 16-block
        // sectors 32 to 39; block 200 is in 32 + 72 / 16 = 36.
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    int trailer(int sector) {
        // The last block of a sector; sector 36 ends at 128 + 4 * 16 + 15 = 207.
        return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
    }

    /** The value of a block in value format, else null. */
    Integer value(int b) {
        byte[] d = blocks[b];
        for (int i = 0; i < 4; i++) {
            // Bytes 0 to 3 hold the value, 4 to 7 its complement and 8 to 11 a copy; bytes 12 and
            // 14 hold the address, 13 and 15 its complement.
            if (d[i] != d[i + 8] || d[i] != (byte) ~d[i + 4]) {
                return null;
            }
        }
        return d[12] == d[14] && d[13] == d[15] && d[12] == (byte) ~d[13] ? le(d, 0) : null;
    }

    static byte[] valueBlock(int v, byte addr) {
        // Builds the layout value() accepts: 5 with address 0x10 gives 05 00 00 00 FA FF FF FF 05
        // 00 00 00 10 EF 10 EF.
        byte[] d = new byte[16];
        for (int i = 0; i < 4; i++) {
            d[i] = d[i + 8] = (byte) (v >> (8 * i));
            d[i + 4] = (byte) ~d[i];
        }
        d[12] = d[14] = addr;
        d[13] = d[15] = (byte) ~addr;
        return d;
    }

    private byte[] commandIv() {
        // EV1 IVs encrypt a 2-byte label, TI, counters and 6 zeros, 16 bytes; EV0 uses TI then
        // three copies of the counters for commands, and the reverse order for responses.
        return ev1Sm ? aes(true, kEnc, null, cat(hex("A55A"), ti, ctrs(), new byte[6]))
                : cat(ti, ctrs(), ctrs(), ctrs());
    }

    private byte[] responseIv() {
        return ev1Sm ? aes(true, kEnc, null, cat(hex("5AA5"), ti, ctrs(), new byte[6]))
                : cat(ctrs(), ctrs(), ctrs(), ti);
    }

    private byte[] ctrs() {
        // Read counter then write counter, each as 2 little-endian bytes.
        return new byte[] {(byte) rCtr, (byte) (rCtr >> 8), (byte) wCtr, (byte) (wCtr >> 8)};
    }

    /** Truncated CMAC (the odd bytes) over code || counter || TI || rest. */
    private byte[] mac(byte code, int counter, byte[] rest) {
        // Only the low two bytes of the counter enter the MAC input; bytes 1, 3, up to 15 of the
        // CMAC are kept.
        byte[] full = cmac(kMac, cat(new byte[] {code, (byte) counter, (byte) (counter >> 8)}, ti, rest));
        byte[] t = new byte[8];
        for (int i = 0; i < 8; i++) {
            t[i] = full[2 * i + 1];
        }
        return t;
    }

    static byte[] cmac(byte[] key, byte[] data) {
        // AES CMAC from Bouncy Castle, 16 bytes out.
        CMac m = new CMac(AESEngine.newInstance());
        m.init(new KeyParameter(key));
        m.update(data, 0, data.length);
        byte[] out = new byte[16];
        m.doFinal(out, 0);
        return out;
    }

    /** AES-CBC (ECB when iv is null) without padding. */
    static byte[] aes(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        try {
            // Without padding, data must be a whole number of 16-byte blocks; any failure becomes
            // IllegalStateException.
            Cipher c = Cipher.getInstance(iv == null ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) {
                c.init(mode, new SecretKeySpec(key, "AES"));
            } else {
                c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] random(int length) {
        byte[] r = new byte[length];
        random.nextBytes(r);
        return r;
    }

    static byte[] rotate(byte[] b) {
        // Rotates left by one byte, {1, 2, 3} becoming {2, 3, 1}; the zero that copyOfRange adds
        // at the end is overwritten by the first byte.
        byte[] r = Arrays.copyOfRange(b, 1, b.length + 1);
        r[b.length - 1] = b[0];
        return r;
    }

    static byte[] xor(byte[] a, byte[] b) {
        // The result has a's length, so b must be at least as long.
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    static byte[] cat(byte[]... parts) {
        // Joins the parts in order; with no parts it returns an empty array.
        byte[] r = new byte[0];
        for (byte[] p : parts) {
            int n = r.length;
            r = Arrays.copyOf(r, n + p.length);
            System.arraycopy(p, 0, r, n, p.length);
        }
        return r;
    }

    static int le(byte[] b, int off) {
        // Four bytes little endian into a signed int.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static int le2(byte[] b, int off) {
        // Two bytes little endian, or -1 when the frame is too short: 00 40 gives 0x4000.
        return b.length < off + 2 ? -1 : (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static byte[] hex(String s) {
        // Two hex digits per byte; an odd trailing digit is ignored.
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    private static String fixed(BigInteger v) {
        // Pads to 56 hex digits, the 28 bytes of a secp224r1 coordinate, so that a short
        // coordinate keeps its place in the point.
        String h = v.toString(16);
        while (h.length() < 56) {
            h = "0" + h;
        }
        return h.toUpperCase();
    }
}
